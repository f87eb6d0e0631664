/*
 * Exposes a fixed set of sample-playback channels to JavaScript in a WebView, one AudioPlayer per
 * channel index, under the "sampler" scheme. create must run first to build the channel array, and
 * every per-channel call checks the index through hasChannel. A call on a missing channel returns
 * a neutral default. open decodes a file, builds a streaming AudioTrack whose position callbacks
 * run on a dedicated HandlerThread, and starts playback. The setters validate their input and
 * return the value that is in effect afterwards. status reports time, state and two dB levels for
 * every channel as one JSON array.
 */
package app.bridge;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.JavascriptInterface;

import java.util.Arrays;

import callback.SampleListener;
import app.audio.AudioDecoder;
import app.audio.AudioLevelBuffer;
import app.audio.PlaybackListener;
import playback.AudioPlayer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SamplerInterface  extends TransportBridge {
	@Override
	public final String getScheme() { return "sampler"; }

	public SamplerInterface(final BridgeHost host) { super(host); }

	@Override
	public final void release() {
		// Each player is detached from its listener before and after reset, and each slot is
		// nulled. Setting players back to null also lets a later create build a fresh set of
		// channels.
		if (players != null) {
			for (int i=0; i<players.length; ++i) {
				players[i].listener = null;

				players[i].reset();

				players[i].listener = null;
				players[i] = null;
			}
			players = null;
		}
	}

	public AudioPlayer[] players;

	/**
	 * Reads the field once into a local, so the null test and the bounds test see the same array
	 * even if release clears the field in between.
	 */
	private boolean hasChannel(final int ch) {
		final AudioPlayer[] current = players;
		return current != null && ch >= 0 && ch < current.length;
	}

	@JavascriptInterface
	public void create(final int maxchannels) {
		// A second create is ignored while channels exist. A count of 0 gives an empty array, so
		// every channel call then fails the bounds check.
		if (players == null && maxchannels >= 0) {
			players = new AudioPlayer[maxchannels];
			for (int i=0; i<maxchannels; ++i) {
				getActivity( );
				final AudioPlayer player = new AudioPlayer( );
				player.listener = null;
				player.decoder = null;
				player.codec = null;
				player.trackIndex = 0;
				player.file = null;
				player.duration = 0;
				player.position = 0;
				player.sampleTime = 0;
				player.offset = 0;
				player.loopStart = 0;
				player.end = 0;
				player.stopping = false;
				player.playing = false;
				player.paused = false;
				player.framesPlayed = 0;
				player.inputEnded = false;
				player.outputEnded = false;
				player.volume = 1;
				player.speed = 1;
				player.pitch = 0;
				player.fadeInTime = 0;
				player.fadeOutTime = 0;
				player.currentGain = 0;
				player.track = null;
				player.renderThread = null;
				player.minBufferSize = 0;
				player.buffer = null;
				player.sampleRate = 0;
				player.channels = 0;
				player.frameSize = 0;
				player.levels = new AudioLevelBuffer( );
				players[i] = player;
				// The listener gets the channel index, which ties callbacks back to this bridge
				// slot.
				players[i].listener = new SampleListener(i, this);
			}
		}
	}

	@JavascriptInterface public void   close(final int ch) { if (!hasChannel( ch )) return; players[ch].reset(); }
	@JavascriptInterface public String  file(final int ch) { if (!hasChannel( ch )) return ""; return players[ch].file != null ? players[ch].file : ""; }
	@JavascriptInterface public String device(final int ch) { return ""; }
	@JavascriptInterface public String device(final int ch,final String s) { return ""; }

	@JavascriptInterface
	public boolean open(final int ch, final String file) {
		if (!hasChannel( ch )) return false;
		final AudioPlayer player = players[ch];
		// Any earlier file, track and thread on this channel are torn down before the new decoder
		// is opened.
		player.reset( );
		player.decoder = new AudioDecoder( );
		if (player.decoder.open( file )) {
			player.file = file;
			final MediaFormat format = player.decoder.getFormat( );
			// The duration is converted from microseconds to seconds; for example 2,500,000
			// becomes 2.5.
			player.duration  = format.getLong( MediaFormat.KEY_DURATION ) / 1e6f;
			player.sampleRate= format.getInteger( MediaFormat.KEY_SAMPLE_RATE );
			player.channels  = format.getInteger( MediaFormat.KEY_CHANNEL_COUNT );
			// Each frame holds one 16-bit sample per channel, so stereo gives 4 bytes.
			player.frameSize = 2 * player.channels;
			format.setInteger( MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT );

			player.prepare( );

			int channelMask;
			switch (player.channels) {
			case 1: channelMask = AudioFormat.CHANNEL_OUT_MONO; break;
			case 2: channelMask = AudioFormat.CHANNEL_OUT_STEREO; break;
			case 3: channelMask = AudioFormat.CHANNEL_OUT_STEREO|AudioFormat.CHANNEL_OUT_FRONT_CENTER; break;
			case 4: channelMask = AudioFormat.CHANNEL_OUT_QUAD; break;
			case 5: channelMask = AudioFormat.CHANNEL_OUT_QUAD|AudioFormat.CHANNEL_OUT_FRONT_CENTER; break;
			case 6: channelMask = AudioFormat.CHANNEL_OUT_5POINT1; break;
			case 7: channelMask = AudioFormat.CHANNEL_OUT_5POINT1|AudioFormat.CHANNEL_OUT_BACK_CENTER; break;
			case 8: channelMask = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND; break;
			// Channel counts outside 1 to 8 have no output mask, so open fails and the decoder is
			// dropped.
			default:
				player.decoder = null;
				return false;
			}
			player.minBufferSize = AudioTrack.getMinBufferSize( player.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT );
			// The stream buffer is five times the platform minimum, and the same size is passed to
			// the AudioTrack.
			player.buffer = new byte[5 * player.minBufferSize];
			player.track = new AudioTrack( new AudioAttributes.Builder( ).setLegacyStreamType(AudioManager.STREAM_MUSIC ).build( ),
										   new AudioFormat.Builder( ).setSampleRate( player.sampleRate ).setChannelMask( channelMask ).setEncoding( AudioFormat.ENCODING_PCM_16BIT ).build( ),
										   player.buffer.length,
										   AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE );

			final float speed = player.speed;
			final float pitch = player.pitch;
			// A track whose params were never set plays at the platform's defaults.
			PlaybackParams params = player.track.getPlaybackParams( );
			if (params == null) params = new PlaybackParams( );
			// Pitch is stored in cents and converted to a frequency ratio: 1200 gives 2.0 and
			// -2400 gives 0.25.
			float pitchMul = (float) Math.pow( 2., pitch/1200.f );
			params.setSpeed( speed );
			params.setPitch( pitchMul );
			player.track.setPlaybackParams( params );

			final float rate = player.sampleRate;
			// The level meter's rate is only replaced when the format reports a positive sample
			// rate.
			if (rate > 0) {
				player.levels.reset( );
				player.levels.sampleRate = rate;
			}

			player.renderThread = new HandlerThread( "SamplePlayerRenderThread" );
			player.renderThread.start( );
			// The period is given in frames. For example, a 4096-byte minimum with 4-byte stereo
			// frames fires the listener every 1024 frames.
			player.track.setPositionNotificationPeriod( player.minBufferSize / player.frameSize );
			player.track.setPlaybackPositionUpdateListener( new PlaybackListener( player ), new Handler( player.renderThread.getLooper( ) ) );
			player.stopping = false;

			// The whole buffer is primed with silence and written before play. If that write
			// returns an error, open fails and nothing is played.
			Arrays.fill( player.buffer, 0, player.buffer.length, (byte)0 );
			if (player.track.write( player.buffer, 0, player.buffer.length ) >= 0) {
				player.track.play( );
				return true;
			}
		}
		// This is reached when the decoder cannot open the file or the priming write fails.
		players[ch].decoder = null;
		return false;
	}

	@JavascriptInterface public void play(final int ch) { if (!hasChannel( ch )) return; players[ch].play( ); }
	@JavascriptInterface public void pause(final int ch) {
		if (!hasChannel( ch )) return;
		final AudioPlayer player = players[ch];
		// Pause only raises flags, and only for a player that is playing and not already paused.
		if (player.playing && !player.paused) {
			player.paused = true;
			player.stopping = true;
		}
	}
	@JavascriptInterface public void locate(final int ch, final float offset) {
		if (!hasChannel( ch )) return;
		float aimedTime = offset;
		final AudioPlayer player = players[ch];
		// The target is clamped to the playable window. With duration 10, start 1 and end 2, an
		// offset of 9 becomes 8.
		if (aimedTime < player.loopStart)
			aimedTime = player.loopStart;
		if (aimedTime > player.duration - player.end)
			aimedTime = player.duration - player.end;
		// The state is remembered before pausing, so playback resumes after the seek only if it
		// was running.
		final boolean wasPlaying = player.playing && !player.paused;
		if (wasPlaying) {
			if (player.playing && !player.paused) {
				player.paused = true;
				player.stopping = true;
			}
			try {
				// Waits 100 ms after raising the pause flags before seeking. An interrupt just
				// cuts the wait short.
				Thread.sleep( 100 );
			}
			catch (final InterruptedException e) {}
		}
		player.seekTo( aimedTime );
		if (wasPlaying)
			player.play( );
	}

	@JavascriptInterface public void stop(final int ch, final boolean immediate) { if (!hasChannel( ch )) return; players[ch].stop( immediate ); }
	@JavascriptInterface public void stop(final int ch) { if (!hasChannel( ch )) return; players[ch].stop( false ); }
	@JavascriptInterface public void stop( ) {
		if (players == null) return;
		// Stops every channel immediately. Unlike the single-channel form without a flag, which
		// stops non-immediately.
		for (int i=0; i<players.length; ++i) players[i].stop( true );
	}

	@JavascriptInterface public float volume(final int ch) { if (!hasChannel( ch )) return 1; return players[ch].volume; }
	@JavascriptInterface
	public float volume(final int ch, final float value) {
		if (!hasChannel( ch )) return 1;
		// Values outside 0 to 1 are ignored and the current volume is kept.
		players[ch].volume = 0 <= value && value <= 1 ? value : players[ch].volume;
		return players[ch].volume;
	}

	@JavascriptInterface public float fadein(final int ch) { if (!hasChannel( ch )) return 0; return players[ch].fadeInTime; }
	@JavascriptInterface
	public float fadein(final int ch, final float value) {
		if (!hasChannel( ch )) return 0;
		// Negative fade lengths are ignored. Zero is accepted.
		players[ch].fadeInTime = 0 <= value ? value : players[ch].fadeInTime;
		return players[ch].fadeInTime;
	}

	@JavascriptInterface public float fadeout(final int ch) { if (!hasChannel( ch )) return 0; return players[ch].fadeOutTime; }
	@JavascriptInterface
	public float fadeout(final int ch, final float value) {
		if (!hasChannel( ch ))  return 0;
		players[ch].fadeOutTime = 0 <= value ? value : players[ch].fadeOutTime;
		return players[ch].fadeOutTime;
	}

	@JavascriptInterface public int repeat(final int ch) { if (!hasChannel( ch )) return 0; return players[ch].repeat; }
	@JavascriptInterface
	public int repeat(final int ch, final int value) {
		if (!hasChannel( ch )) return 0;
		// -1 and above are accepted. The value seeds both repeat and loopsRemaining, so setting it
		// also resets the remaining loops.
		if (value >= -1)
			players[ch].repeat = players[ch].loopsRemaining = value;
		return players[ch].repeat;
	}

	@JavascriptInterface public float totaltime(final int ch) { if (!hasChannel( ch )) return 0; return players[ch].duration; }
	@JavascriptInterface
	public String control(final int ch, final String cmd) {
		// Commands are not interpreted. The result is always an empty string.
		if (players == null) return "";
		return "";
	}

	@JavascriptInterface
	public String status( ) throws JSONException {
		if (players == null) return "";

		final JSONArray all = new JSONArray();
		for (int ch=0; ch<players.length; ++ch) {
			final JSONObject obj = new JSONObject();
			obj.put( "time", Float.valueOf( players[ch].position ) );
			// The state is 0 when not playing, 3 when paused, 1 when playing with a nonzero
			// framesPlayed, and 2 otherwise.
			obj.put( "state", Integer.valueOf( players[ch].playing ? (players[ch].paused ? 3 : players[ch].framesPlayed != 0 ? 1 : 2) : 0 ) );

			final JSONArray array = new JSONArray();
			final AudioLevelBuffer levels = players[ch].levels;
			final float result[] = new float[2];
			// RMS level per channel, decaying from the held peak, converted to dB (floor -120)
			for (int c=0; c<2; ++c) {
				float level;
				final int count;
				if (c < 2 && (count = levels.frameTotals[c]) > 0) {
					level = (float) Math.sqrt( levels.squareSums[c] / count );
					if (level < levels.peaks[c]) {
						// The decay factor comes from the accumulated sample time. For 4410
						// samples at 44100 Hz, 0.1 s gives 1 - e^-0.6, about 0.45. The held peak
						// then moves 45 percent toward the new RMS.
						final float decay = (float) (1.0 - Math.exp( levels.frameTotals[c] / levels.sampleRate * -6.0f ));
						final float held = levels.peaks[c];
						level = Math.max( 0.0f, levels.peaks[c] = (level - held) * decay + held );
					}
					else {
						levels.peaks[c] = level;
					}
					// Marks the accumulated sums as read by this poll.
					levels.consumed = true;
				}
				else {
					level = 0.0f;
				}
				// Levels are scaled against the 16-bit full scale. 32768 gives 0 dB, 3276.8 gives
				// -20 dB, and silence or anything below -120 dB reports -120.
				final float ratio = level / 32768.0f;
				float dB = -120.0f;
				if (ratio != 0.0f) {
					final float value = (float) (Math.log10( ratio ) * 20.0);
					if (value > -120.0f)
						dB = value;
				}
				result[c] = dB;
			}
			for (final float peak : result)
				array.put( Float.valueOf( peak ) );
			obj.put( "peakpower", array );

			all.put( obj );
		}
		return all.toString( );
	}

	@JavascriptInterface
	public float speed(final int ch) { if (!hasChannel( ch )) return 1; return players[ch].speed; }

	@JavascriptInterface
	public float speed(final int ch, final float value) {
		if (!hasChannel( ch )) return 1;
		// Speeds outside 0.5 to 2 are ignored. Before open there is no track, so the value is only
		// stored and applied by the next open.
		if (0.5f <= value && value <= 2.f) {
			players[ch].speed = value;
			if (players[ch].track != null)
				players[ch].track.setPlaybackParams( players[ch].track.getPlaybackParams( ).setSpeed( value ) );
		}
		return players[ch].speed;
	}

	@JavascriptInterface
	public float pitch(final int ch) { if (!hasChannel( ch )) return 0; return players[ch].pitch; }

	@JavascriptInterface
	public float pitch(final int ch, final float value) {
		if (!hasChannel( ch )) return 0;
		final AudioPlayer player = players[ch];
		// The range is ±2400 cents, two octaves each way. Out-of-range values keep the current
		// pitch.
		if (-2400 <= value && value <= 2400) {
			player.pitch = value;
			if (player.track != null) {
				float pitchMul = (float) Math.pow( 2., value/1200.f );
				player.track.setPlaybackParams( player.track.getPlaybackParams( ).setPitch( pitchMul ) );
			}
		}
		return players[ch].pitch;
	}

	@JavascriptInterface public float begin(final int ch) { if (!hasChannel( ch )) return 0; return players[ch].loopStart; }
	@JavascriptInterface
	public float begin(final int ch, final float value) {
		if (!hasChannel( ch )) return 0;
		// Validation is left to setStart. The getter reads back whatever start it kept.
		players[ch].setStart( value );
		return players[ch].loopStart;
	}

	@JavascriptInterface public float end(final int ch) { if (!hasChannel( ch )) return 0; return players[ch].end; }
	@JavascriptInterface
	public float end(final int ch, final float value) {
		if (!hasChannel( ch )) return 0;
		final AudioPlayer player = players[ch];
		// Negative values are ignored. The end is then cut so the window never closes past start.
		// With duration 10 and start 3, an end of 8 becomes 7.
		if (value >= 0) {
			player.end = value;
			final float duration = player.duration;
			final float start = player.loopStart;
			if (duration - value < start)
				player.end = duration - start;
			// When the current time lies beyond the new end point, setStart is called again with
			// the unchanged start.
			if (duration - player.end < player.position)
				player.setStart( start );
		}
		return players[ch].end;
	}
}
