/*
 * Holds the download state of one key: file path, status, percentage progress and whether the file
 * is on disk; path starts empty rather than null, and status starts as READY.
 */
package com.tormemex.primex1jt;

public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }
	
	String path = "";
	Status status = Status.READY;
	int progress;
	boolean downloaded;
	
	/**
	 * a new instance on each call, so a caller changing it cannot affect other callers
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
	
	public final Status getStatus() {
		return status;
	}
	
	public final int getProgress() {
		return progress;
	}
}
