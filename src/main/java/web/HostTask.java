/*
 * Work posted to the main thread for an activity host. Kind 3 hands every queued bridge message to
 * the page, in order, by calling the page's receiving function with the message as a JSON string,
 * if the page has finished loading; otherwise the queue waits for the next onPageFinished.
 */
package web;

import org.json.JSONObject;

import app.events.BridgeHostActivity;

public final class HostTask implements Runnable {

    /** The page's function that receives each "scheme\fevent\f..." message. */
    public static final String RECEIVER = "onNativeMessage";

    public final BridgeHostActivity host;
    public final int kind;

    public HostTask(BridgeHostActivity host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 3) {
            Object[] messages;
            synchronized (host.scriptQueue) {
                host.flushPosted = false;
                // A page that started loading again keeps the queue for its onPageFinished.
                if (!host.ready)
                    return;
                messages = host.scriptQueue.toArray();
                host.scriptQueue.clear();
            }
            for (Object message : messages) {
                host.webView.evaluateJavascript(RECEIVER + "(" + JSONObject.quote((String) message) + ")", null);
            }
        }
    }
}
