/*
 * Exposes conversion to the WebView's JavaScript: convert parses JSON parameters, starts an
 * IrConvertThread under a fresh task id and records it in tasks, and cancel sets the native cancel
 * flag of a running task. The threads report back through this bridge and remove themselves from
 * the map when they finish.
 */
package app.ir;

import android.webkit.JavascriptInterface;

import app.bridge.TransportBridge;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import quattro.app.BossAppMainActivity;
import quattro.app.IRConvert.IrConverterJni;

public final class IrBridge extends TransportBridge {
  static {
    // Loaded when the class initializes, before any bridge method can reach IrConverterJni.
    System.loadLibrary("IRDataConverter");
  }

  public final Map<String, IrConvertThread> tasks = Collections.synchronizedMap(new HashMap<>());

  public IrBridge(BossAppMainActivity app) {
    super(app);
  }

  @JavascriptInterface
  public void cancel(String taskId) {
    IrConvertThread task = tasks.get(taskId);
    // Throws NullPointerException for an unknown id, or for one whose task has already finished
    // and been removed.
    Objects.requireNonNull(task);
    task.converter.setCancel(task.converterId, 1);
  }

  @Override
  public final String getScheme() {
    return "bssIr";
  }

  /**
   * Starts a conversion on a new thread and returns its task id, or an empty string when the
   * parameters cannot be read.
   */
  @JavascriptInterface
  public String convert(String params) {
    try {
      JSONObject root = new JSONObject(params);
      String sourcePath = root.getString("path");
      int stereoMode = root.getInt("stereoProc");
      String irType = root.getString("type");
      // On a clash with a task still in the map, nothing is started and the empty string is
      // returned.
      String taskId = UUID.randomUUID().toString().toUpperCase();

      if (!tasks.containsKey(taskId)) {
        File cacheDir = this.getActivity().getExternalCacheDir();
        IrConvertThread thread = new IrConvertThread();
        thread.converterId = taskId;
        thread.sourceType = irType;
        thread.sourcePath = sourcePath;
        thread.cacheDir = cacheDir;
        thread.stereoProc = stereoMode;
        thread.converter = new IrConverterJni();
        thread.timer = new Timer();
        // The task is put in the map before start, so the thread's finish, which removes it,
        // cannot run first.
        tasks.put(taskId, thread);
        thread.callback = this;
        thread.start();
        return taskId;
      }
    } catch (JSONException e) {
      // invalid parameters
    }
    return "";
  }

  @Override
  public final void release() {
    // Only forgets the tasks; running threads keep converting and still report through this
    // bridge.
    tasks.clear();
  }
}
