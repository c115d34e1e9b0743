package com.elrerex.kirkfranklinsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens that bind a service; serviceRef gives them the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		// Weak, so holding the binder does not keep the service alive; get() may give null.
		serviceRef = new WeakReference<T>(service);
	}
}
