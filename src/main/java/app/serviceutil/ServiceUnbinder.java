/*
 * Unbinds a service connection while quietly dropping IllegalArgumentException,
 * IllegalStateException and NoSuchElementException. An unbind of a connection that is not
 * registered therefore returns normally.
 */
package app.serviceutil;

import android.content.Context;

import service.BoundServiceConnection;

import java.util.NoSuchElementException;

public final class ServiceUnbinder {
    public static volatile ServiceUnbinder INSTANCE;
    public static final Object LOCK = new Object();

    public final void unbindServiceQuietly(Context context, BoundServiceConnection connection) {
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException ignored) {
        } catch (IllegalStateException ignored) {
        } catch (NoSuchElementException ignored) {
        }
    }
}
