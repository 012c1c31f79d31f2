/*
 * Wraps a service in a Binder for local binding; callers read service.get(), which gives null once
 * the service has been collected.
 */
package seven.turkish.music.sh;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by this app's services so a bound activity in the same process can reach the
 * service object itself. The reference is weak, so a connection never keeps a destroyed service
 * alive.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
