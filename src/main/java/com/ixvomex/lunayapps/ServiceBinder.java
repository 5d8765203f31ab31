package com.ixvomex.lunayapps;

import android.os.Binder;

/**
 * The binder a local service gives from onBind: it hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
