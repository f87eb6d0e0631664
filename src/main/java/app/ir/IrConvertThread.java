/*
 * Runs one conversion on its own thread: reads the source audio through ConverterSession, hands
 * its samples and format to the native converter under converterId, and writes the two resulting
 * cab data channels to temporary files. Progress and the final result go to the bridge as
 * form-feed separated messages. Every branch of run ends in finish, which stops the timer,
 * releases the native converter and removes the task from the bridge's map. All public fields must
 * be set before start().
 */
package app.ir;

import android.media.MediaFormat;

import app.audio.ConverterSession;
import app.midi2.DelayedTask;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;

import quattro.app.IRConvert.IrConverterJni;

public final class IrConvertThread extends Thread {
  public IrBridge callback;
  public int progress;
  public Timer timer;
  public String converterId;
  public String sourceType;
  public String sourcePath;
  public File cacheDir;
  public int stereoProc;
  public IrConverterJni converter;

  public final void reportProgress(int progress) {
    if (callback != null) {
      // Fields are separated by form-feed characters: scheme, event name, task id and value.
      callback.enqueue("bssIr\fonProgress\f" + converterId + "\f" + progress);
    }
  }

  /**
   * The task id leaves the bridge map before the result is sent, so a later cancel for this id
   * finds no entry.
   */
  public final void finish(int resultCode, String cabDataPath, String cabDataRPath) {
    timer.cancel();
    converter.releaseIrConverter(converterId);
    if (callback != null) {
      callback.tasks.remove(converterId);
      callback.enqueue(
          "bssIr\fonResult\f"
              + converterId
              + "\f"
              + resultCode
              + "\f"
              + cabDataPath
              + "\f"
              + cabDataRPath);
    }
  }

  /**
   * Writes one float per cab table entry for channel as four little-endian bytes, which
   * DataOutputStream.writeFloat would not do since it writes big-endian; 1024 entries give a
   * 4096-byte file.
   */
  public final void writeCabData(File file, int channel) throws IOException {
    String id = converterId;

    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
      for (int i = 0; i < converter.getCabTableSize(id); i++) {
        float value = converter.getObjCabData(id, i, channel);
        ByteBuffer byteBuffer = ByteBuffer.allocate(Float.BYTES);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putFloat(value);
        out.write(byteBuffer.array());
      }
    }
  }

  @Override
  public final void run() {
    String id = converterId;
    progress = 0;
    reportProgress(progress);

    // An empty source path ends the task with 4097 before createIrConverter is ever called.
    // check param.
    if (sourcePath.isEmpty()) {
      // result code ERROR
      finish(4097, "", "");
      return;
    }

    ConverterSession session = new ConverterSession(1);
    session.listener = null;
    session.tracker = null;
    session.decoder = null;

    // Every branch ends in break, so the body runs once and the loop only gives a way to leave
    // early.
    do {
      try {
        // ir converter create
        converter.createIrConverter(id, sourceType);

        // file load & format check
        if (!session.open(sourcePath)) {
          // A source that cannot be opened ends with 4099, as does one with more than two channels
          // below.
          finish(4099, "", "");
          break;
        }

        MediaFormat format = session.getFormat();

        int bitFormat = format.getInteger(MediaFormat.KEY_PCM_ENCODING);

        final int stereoChannels = 2;

        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int actualBitRate =
            format.getInteger(MediaFormat.KEY_BIT_RATE) / channels / sampleRate;
        if (channels > stereoChannels) {
          finish(4099, "", "");
          break;
        }

        double durationUs =
            format.getLong(MediaFormat.KEY_DURATION); // microsecond - long integer.
        // Sample count is rate times duration in seconds; 48000 Hz and 2,500,000 µs give 120000
        // samples, with any fraction dropped by the cast.
        long samples = (long) (sampleRate * (durationUs / 1e6));
        int bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);

        // get wave data
        double[] waveData = session.getWaveData();

        // Scheduled at once and then every 200 ms on this task's Timer until finish cancels it.
        DelayedTask progressTask = new DelayedTask(1, this);
        timer.schedule(progressTask, 0, 200);

        // set wave data (include setWaveCh(), setSamples())
        converter.setWaveFs(id, sampleRate);
        converter.setWaveCh(id, channels);
        converter.setSamples(id, samples);
        converter.setWaveBuf(id, waveData);

        // convert
        converter.convert(id, stereoProc);

        // A cancel flag of 1, as set through IrBridge.cancel, ends the task with 8192 and writes
        // no files.
        if (converter.getCancel(id) == 1) {
          // report canceled status 8192.
          finish(8192, "", "");
          break;
        }

        // Convert - Progress
        // The last progress read from the converter is stored in the field as well as reported.
        reportProgress(progress = converter.getProgress(id));

        // File names embed the task id, so parallel tasks write separate files; channel 0 goes to
        // the first file and channel 1 to the _R file.
        try {
          // save L and R cab data to temporary files
          File fileL = new File(cacheDir, "RLD" + id + ".tmp");
          File fileR = new File(cacheDir, "RLD" + id + "_R.tmp");
          // get cab data
          writeCabData(fileL, 0);
          writeCabData(fileR, 1);

          finish(0, fileL.getPath(), fileR.getPath());
        } catch (IOException e) {
          // A write failure on either file reports 4098 with empty paths.
          finish(4098, "", "");
        }
        break;
      } catch (FileNotFoundException e) {
        // result code ERROR
        finish(4097, "", "");
        break;
      }
    } while (true);
  }
}
