/*
 * Returns the service object it was built with to clients that bind to a local service.
 */
package com.tormemex.primex1jt;

import android.os.Binder;

public class ServiceBinder<T> extends Binder {
	private final T service;
	
	public ServiceBinder(T service) {
		this.service = service;
	}
	
	public final T getService() {
		return service;
	}
}
