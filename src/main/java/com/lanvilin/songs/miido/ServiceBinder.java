package com.lanvilin.songs.miido;

import android.os.Binder;

/**
 * The binder that a service returns from onBind; a bound client in this process takes the service
 * from it.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
