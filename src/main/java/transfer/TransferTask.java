/*
 * One http transfer on AsyncTask's executor. Kind 1 posts file to url as the request body; any other
 * kind fetches url into file. When it ends it leaves the manager's map and sends
 * "http\fcompleted\f<id>\f<file>" or "http\ffailed\f<id>\f<file>"; a cancelled task stops between
 * blocks and sends nothing.
 */
package transfer;

import android.os.AsyncTask;

import app.bridge.TransportBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The Boolean result is true only when every block was copied and the server answered with a 2xx
 * status.
 */
public final class TransferTask extends AsyncTask<Void, Void, Boolean> {
    public final TransferManager manager;
    public final int kind;
    public int id;
    public URL url;
    public File file;

    public TransferTask(TransferManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            // A URL whose connection is not an HttpURLConnection throws ClassCastException here.
            // The catch below turns that into a failure.
            connection = (HttpURLConnection) url.openConnection();
            if (kind == 1) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // The file's length is sent as the Content-Length, and the body is streamed
                // without being buffered whole.
                connection.setFixedLengthStreamingMode(file.length());
                try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                    if (!copy(in, out)) {
                        return false;
                    }
                }
                // Dividing by 100 tests for 200 to 299. For example, 204 gives 2 and counts as
                // done, while 404 gives 4 and fails.
                return connection.getResponseCode() / 100 == 2;
            }
            // The status is checked before the FileOutputStream is opened, so a failed response
            // leaves any existing file untouched.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                return copy(in, out);
            }
        } catch (IOException | ClassCastException e) {
            return false;
        } finally {
            // Placed in finally, this disconnect runs after every return above, early ones
            // included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read gives -1 only at end of stream, so a zero-byte read keeps the loop going.
        for (int n; (n = in.read(buffer)) >= 0; ) {
            if (isCancelled()) {
                return false;
            }
            out.write(buffer, 0, n);
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean done) {
        // This uses the same lock under which startDownload adds tasks, because this runs on the
        // main thread while downloads may start elsewhere.
        synchronized (manager.tasks) {
            manager.tasks.remove(String.valueOf(id));
        }
        TransportBridge listener = manager.listener;
        if (listener != null) {
            // Fields are separated by form feeds, so the id and path are the third and fourth
            // fields.
            listener.enqueue("http\f" + (done ? "completed" : "failed") + "\f" + id + "\f" + file.getPath());
        }
    }
}
