/*
 * Reports whether external storage is mounted with read and write access, that is, in state
 * MEDIA_MOUNTED.
 */
package com.tormemex.primex1jt;

import android.os.Environment;

public final class StorageUtils {
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
