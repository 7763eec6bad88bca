/*
 * Lets a client reach the service object through the binder without the binder keeping that object
 * from being garbage collected.
 */
package net.mivorio.dev260045.app406940;

import android.os.Binder;

import java.lang.ref.WeakReference;

/*
 * The binder a local service hands to its clients: it only holds a weak reference to the service,
 * so a client reads serviceReference.get() and may find null there.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
