/*
 * The http bridge's transfers: the running tasks by id (the map is also the lock for nextId), the
 * bridge they report to (listener) and the Context whose cache directory takes a download that is
 * given no path.
 */
package transfer;

import android.content.Context;

import app.bridge.TransportBridge;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

public final class TransferManager {
    public final HashMap<String, TransferTask> tasks = new HashMap<>();
    public int nextId;
    public TransportBridge listener;
    public Context context;

    public TransferManager(Context context, TransportBridge listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Starts fetching url into file (or into the cache directory under the URL's file name). */
    public int startDownload(URL url, File file) {
        TransferTask task = new TransferTask(this, 0);
        synchronized (tasks) {
            task.id = nextId++;
            tasks.put(String.valueOf(task.id), task);
        }
        if (file == null) {
            String name = new File(url.getPath()).getName();
            file = new File(context.getCacheDir(), name.isEmpty() ? "download" + task.id : name);
        }
        task.url = url;
        task.file = file;
        task.execute();
        return task.id;
    }
}
