/*
 * Turns a track's events into output bytes for a MidiPlayer. A negative type marks a channel
 * message. Note on and off messages are dropped while seeking or when their channel is muted, and
 * they are transposed except on channel 9. While seeking, other channel messages are recorded by
 * storeControllerState instead of being sent. Type 88 updates the time signature and position.
 * Type 81 rebuilds a 24-bit value and passes it to setTempo.
 */
package app.midi2;

import androidx.emoji2.text.StateHolder;

import java.io.IOException;

public final class MidiEventFilter extends EventReader {
    public final MidiPlayer owner;

    public MidiEventFilter(MidiPlayer midiPlayer) {
        this.owner = midiPlayer;
    }

    @Override
    public final void handleEvent(RawEvent rawEvent) {
        int type = rawEvent.type;
        byte[] data = rawEvent.data;
        MidiPlayer midiPlayer = this.owner;
        if (type < 0) {
            // Channel message: the high nibble of the status byte is the command, the low one the channel
            byte status = data[0];
            int command = status & 0xf0;
            // In MIDI, 128 (0x80) is note off and 144 (0x90) is note on.
            if (command == 128 || command == 144) {
                if (midiPlayer.seeking) {
                    return;
                }
                int channel = status & 0xf;
                // mutedChannels is a bit mask indexed by channel. For example, 5 mutes channels 0
                // and 2.
                if ((midiPlayer.mutedChannels & 1 << channel) != 0) {
                    return;
                }
                int transpose = midiPlayer.transpose;
                if (transpose != 0 && channel != 9) {
                    // A new array is built, so the stored event keeps its original note. A note of
                    // 60 with transpose 2 is sent as 62; the note stays within 0-127.
                    data = new byte[]{status, (byte) Math.max(0, Math.min(127, data[1] + transpose)), data[2]};
                }
            } else if (midiPlayer.seeking && storeControllerState(midiPlayer.controllerState, command, status & 0xf, data)) {
                return;
            }
            try {
                this.output.write(data);
                return;
            } catch (IOException unused) {
                return;
            }
        }
        // 88 (0x58) and 81 (0x51) are the standard MIDI meta types for time signature and tempo.
        if (type == 88) {
            midiPlayer.position = this.time + 1;
            midiPlayer.setTimeSignature(data[0] & 0xff, data[1] & 0xff, data[2] & 0xff);
            return;
        }
        if (type == 81) {
            // Bytes 0x07, 0xA1 and 0x20 combine to 0x07A120, which is 500000.
            int tempo = (data[0] & 0xff) << 16 | (data[1] & 0xff) << 8;
            MidiPlayer.setTempo(midiPlayer, data[2] & 0xff | tempo);
        }
    }

    // Records the controller state while seeking; returns true when the event must not be sent
    private static boolean storeControllerState(StateHolder state, int command, int channel, byte[] data) {
        byte[][] controllers = (byte[][]) state.controllersOrStream;
        // 160 (0xA0) is stored per channel and key.
        if (command == 160) {
            int key = data[1] & 0x7f;
            ((byte[][]) state.pressureOrFile)[channel][key] = data[2];
            return true;
        }
        // 224 (0xE0) keeps both data bytes for the channel.
        if (command == 224) {
            byte[] bend = ((byte[][]) state.pitchBendOrHeader)[channel];
            bend[0] = data[1];
            bend[1] = data[2];
            return true;
        }
        // Only 176 (0xB0) continues. Any other command is written out even while seeking.
        if (command != 176) {
            return false;
        }
        int controller = data[1] & 0x7f;
        switch (controller) {
            case 1:
            case 2:
            case 4:
            case 10:
            case 11:
            case 16:
            case 17:
            case 18:
            case 19: {
                // Coarse value: the paired fine value is reset unless it is unset
                byte[] values = controllers[channel];
                values[controller] = data[2];
                // For example, controller 1 stores its value at index 1 and zeroes index 33,
                // unless index 33 holds -1.
                if (values[controller + 32] != -1) {
                    values[controller + 32] = 0;
                }
                return true;
            }
            case 33:
            case 34:
            case 36:
            case 42:
            case 43:
            case 48:
            case 49:
            case 50:
            case 51:
            case 64:
            case 66:
            case 67:
            case 80:
            case 81:
            case 82:
            case 83:
            case 88:
                // These controllers are stored exactly as received, with no paired slot touched.
                controllers[channel][controller] = data[2];
                return true;
            case 121:
                // Controller 121 resets the stored controllers and returns false, so the
                // event is still written.
                state.resetControllers();
                return false;
            default:
                return false;
        }
    }
}
