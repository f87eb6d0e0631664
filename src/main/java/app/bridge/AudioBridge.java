/*
 * Exposes audio operations to a WebView's JavaScript under the "audio" scheme. format probes a
 * file synchronously and returns its properties as JSON. convert, reverse and split check their
 * arguments, then start background tasks that report back through enqueue. Any error before a task
 * starts is reported as a convertfailed event carrying the caller's event id.
 */
package app.bridge;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.webkit.JavascriptInterface;

import app.audio.AudioDecoder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AudioBridge extends TransportBridge {
	public AudioBridge(BridgeHost host) {
		super(host);
	}

	@Override
	public final String getScheme() {
		return "audio";
	}

	@Override
	public final void release() {
	}
	
	@JavascriptInterface
	public String inputs() {
		return "[]";
	}

	@JavascriptInterface
	public String outputs() {
		return "[]";
	}
	
	@JavascriptInterface
	public String format(String path) {
		// The decoder is closed only if open succeeded; when open fails, fmt stays null, format
		// stays "error" and every number is 0, so the wav branch never runs on a null fmt.
		var decoder = new AudioDecoder();
		MediaFormat fmt = null;
		if(decoder.open(path)) {
			fmt = decoder.getFormat();
			decoder.release();
		}
		var format = "error";
		if(fmt!=null) {
			format = fmt.getString(MediaFormat.KEY_MIME);
		}
		var samplerate = (fmt!=null?fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE):0);
		var nchannels = (fmt!=null?fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT):0);
		var bitrate = (fmt!=null?fmt.getInteger(MediaFormat.KEY_BIT_RATE, 0):0);
		// KEY_DURATION is in microseconds, so the division below gives seconds: 2500000 becomes
		// 2.5.
		var durationUs = (fmt!=null?fmt.getLong(MediaFormat.KEY_DURATION, 0):0);
		var bitdepth = 0;

		if(format.equals("audio/wav")) {
			// Encodings not listed here leave bitdepth at 0.
			switch(fmt.getInteger(MediaFormat.KEY_PCM_ENCODING)) {
				case AudioFormat.ENCODING_PCM_32BIT:
					bitdepth = 32;
					break;
				case AudioFormat.ENCODING_PCM_24BIT_PACKED:
					bitdepth = 24;
					break;
				case AudioFormat.ENCODING_PCM_16BIT:
					bitdepth = 16;
					break;
				case AudioFormat.ENCODING_PCM_8BIT:
					bitdepth = 8;
					break;
			}
			format = "PCM";
		}
		else if(format.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
			format = "AAC";
		}
		var props = new JSONObject();
		try {
			props.put("format", format);
			props.put("channels", nchannels);
			props.put("samplerate", samplerate);
			props.put("bitdepth", bitdepth);
			props.put("bitrate", bitrate);
			props.put("duration", Float.valueOf(((float)durationUs)/1000000));
		} catch(JSONException e) {
		}
		return props.toString();
	}
	
	@JavascriptInterface
	public void convert(String eventid, String dataJson) {
		try {
			var props = new JSONObject(dataJson);
			var outpath = props.getString("file");
			var format = props.getString("format");
			// Missing keys or input that is not JSON throw, and the catch turns that into a
			// failure event.
			var nchannels = (int)props.getLong("channels");
			var samplerate = (int)props.getLong("samplerate");				
			var bitdepth = (int)props.getLong("bitdepth");				
			var bitrate = (int)props.getLong("bitrate");				
			MediaFormat fmt;
			if(format.equals("wav")) {
				fmt = MediaFormat.createAudioFormat(
					"audio/wav",
					samplerate,
					nchannels
				);
				switch(bitdepth) {
					case 32:
						fmt.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_32BIT);
						break;
					case 24:
						fmt.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_24BIT_PACKED);
						break;
					case 16:
						fmt.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
						break;
					case 8:
						fmt.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_8BIT);
						break;
					// A bitdepth of 0 selects float PCM; any other unlisted depth fails before a
					// task is started.
					case 0:
						fmt.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT);
						break;
					default:
						enqueue("audio\fconvertfailed\f"+eventid);
						return;
				}
			}
			else if(format.equals("m4a")) {
				// m4a output is AAC-LC at the requested bit rate; bitdepth is not used here.
				fmt = MediaFormat.createAudioFormat(
					MediaFormat.MIMETYPE_AUDIO_AAC,
					samplerate,
					nchannels
				);
				fmt.setInteger(
					MediaFormat.KEY_AAC_PROFILE,
					MediaCodecInfo.CodecProfileLevel.AACObjectLC
				);
				fmt.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			}
			else {
				throw new Exception();
			}
			(new AudioConvertTask(this, eventid, outpath, fmt)).start();
		} catch(Exception e) {
			enqueue("audio\fconvertfailed\f"+eventid);
		}
	}

	@JavascriptInterface
	public void reverse(String eventid, String outpath) {
		// The worker uses the eventid argument as its input path and echoes it back in the result
		// event.
		new BridgeWorker(this, eventid, outpath).start();
	}

	@JavascriptInterface
	public void split(String eventid, String outpaths) {
		try {
			// Every element must be a string, and any parse error sends the failure event; the
			// task receives both the parsed paths and the original JSON text.
			var stringarray = new JSONArray(outpaths);
			var paths = new String[stringarray.length()];
			for(var p = 0; p<stringarray.length(); p++) {
				paths[p] = stringarray.getString(p);
			}
			(new AudioConvertTask(this, eventid, paths, outpaths)).start();
			return;
		} catch(Exception e) {
		}
		enqueue("audio\fconvertfailed\f"+eventid);
	}

}
