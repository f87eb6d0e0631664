/*
 * Lets JavaScript start HTTP downloads and uploads and cancel them, all through a TransferManager
 * built in the constructor. Tasks are kept in the manager's tasks map, keyed by the decimal string
 * of their id, and the map's lock guards both id allocation and lookups. release cancels every
 * task and drops the manager, so it must be the last call: after it, the other methods fail with a
 * NullPointerException.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import transfer.TransferManager;
import transfer.TransferTask;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public final class HttpTransportBridge extends TransportBridge {

	public TransferManager manager;
	
	@Override
	public final String getScheme() {
		return "http";
	}

	@Override
	public final void release() {
		TransferManager manager = this.manager;
		manager.listener = null;
		synchronized (manager.tasks) {
			// Holding the map's lock while cancelling keeps any new task from being registered
			// partway through the loop.
			for (TransferTask task : manager.tasks.values()) {
				task.cancel(true);
			}
		}
		manager.listener = null;
		manager.context = null;
		this.manager = null;
	}
	
	@JavascriptInterface
	public void cancel(int taskId) {
		TransferManager manager = this.manager;
		synchronized (manager.tasks) {
			// The key is the id as text, so id 7 is looked up as "7". An unknown id does nothing.
			TransferTask task = manager.tasks.get(String.valueOf(taskId));
			if (task != null) {
				task.cancel(true);
				manager.tasks.remove(String.valueOf(taskId));
			}
		}
	}
	
	@JavascriptInterface
	public int download(String url) throws MalformedURLException {
		return manager.startDownload(new URL(url), null);
	}	
	
	@JavascriptInterface
	public int upload(String url, String localPath) throws MalformedURLException {
		TransferManager manager = this.manager;
		URL target = new URL(url);
		File file = new File(localPath);
		TransferTask task = new TransferTask(manager, 1);
		// ids are handed out and registered under the task map's lock
		synchronized (manager.tasks) {
			// The counter is read and advanced inside the lock, so two concurrent uploads cannot
			// get the same id.
			int id = manager.nextId;
			manager.nextId = id + 1;
			task.id = id;
			manager.tasks.put(String.valueOf(id), task);
		}
		// The target and file are set after the task is registered but before execute, so the task
		// has them when it starts.
		task.url = target;
		task.file = file;
		task.execute();
		return task.id;
	}
	
	@JavascriptInterface
	public int download(String url, String localPath) throws MalformedURLException {
		// A null localPath passes a null file, which is the same call the one-argument download
		// makes.
		return manager.startDownload(new URL(url), localPath != null ? new File(localPath) : null);
	}
	
	public HttpTransportBridge(BridgeHost host) {
		super(host);
		manager = new TransferManager(getActivity(), this);
	}
}
