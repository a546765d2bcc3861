/*
 * Wraps a service in a Binder for local binding. Clients call serviceReference.get() and must
 * handle null once the service has been collected.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance, held weakly so the binder does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
