/*
 * Resolves the session's found services one at a time and reports each resolved one as
 * "netservice\ffound\f<name>\f<type>\f<host address>\f<port>"; one that fails to resolve is skipped.
 */
package app.nsd;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app.bridge.NsdBridge;

public final class ResolveListener implements NsdManager.ResolveListener {
    public final NsdSession session;

    public ResolveListener(NsdSession session) {
        this.session = session;
    }

    /** Starts resolving the next waiting service unless one is being resolved. */
    void resolveNext() {
        while (session.busy.compareAndSet(false, true)) {
            NsdServiceInfo next = session.pending.poll();
            if (next != null) {
                session.nsdManager.resolveService(next, this);
                return;
            }
            session.busy.set(false);
            if (session.pending.isEmpty()) {
                return;
            }
        }
    }

    @Override
    public void onServiceResolved(NsdServiceInfo info) {
        if (session.channel != null) {
            ((NsdBridge) session.channel.bridge).enqueue("netservice\ffound\f" + info.getServiceName() + "\f"
                    + info.getServiceType() + "\f" + info.getHost().getHostAddress() + "\f" + info.getPort());
        }
        session.busy.set(false);
        resolveNext();
    }

    @Override
    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
        session.busy.set(false);
        resolveNext();
    }
}
