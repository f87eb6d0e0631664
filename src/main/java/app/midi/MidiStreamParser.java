/*
 * Splits the raw byte stream from a device output port into whole MIDI messages and forwards each
 * one, with its timestamp, to MIDIDriver.sendInputData under the endpoint's uid. Parser state
 * lives in the owning OutputEndpoint (runningStatus, sysexLength, sysexBuffer), so a message or
 * running status carries over from one onSend call to the next. Channel and system-common messages
 * are sent as 1 to 3 byte arrays. System exclusive bytes build up in sysexBuffer until 0xF7 and
 * are then sent as one array.
 */
package app.midi;

import android.media.midi.MidiReceiver;

import quattro.MIDIClient.MIDIDriver;

public final class MidiStreamParser extends MidiReceiver{
    public final OutputEndpoint owner;

    public MidiStreamParser(OutputEndpoint owner) {
        this.owner = owner;
    }

    @Override // android.media.midi.MidiReceiver
    public final void onSend(byte[] data, int offset, int len, long timestamp) {
        final OutputEndpoint endpoint = this.owner;
        final String uid = endpoint.uid;
        final MidiDeviceWrapper device = endpoint.device;
        final byte[] sysexBuffer = endpoint.sysexBuffer;

        int messageLength;

        // offset and len advance together; each branch consumes the status byte or the data bytes
        // it uses.
        while (len > 0) {
            byte status = data[offset];
            // A byte with its top bit set is a status byte and is consumed here. For a data byte,
            // offset stays put, so the data is read below as part of the message.
            if ((status & 128) != 0) {
                offset++;
                len--;
            } else {
                // data byte without a status byte: reuse the running status
                status = endpoint.runningStatus;
            }
            // Channel messages (0x80 to 0xE0) store their status for running status. Program
            // change and channel pressure take one data byte; the others take two.
            switch (status & 240) {
                case 128:
                    endpoint.runningStatus = status;
                    messageLength = 3;
                    break;
                case 144:
                    endpoint.runningStatus = status;
                    messageLength = 3;
                    break;
                case 160:
                    endpoint.runningStatus = status;
                    messageLength = 3;
                    break;
                case 176:
                    endpoint.runningStatus = status;
                    messageLength = 3;
                    break;
                case 192:
                    endpoint.runningStatus = status;
                    messageLength = 2;
                    break;
                case 208:
                    endpoint.runningStatus = status;
                    messageLength = 2;
                    break;
                case 224:
                    endpoint.runningStatus = status;
                    messageLength = 3;
                    break;
                case 240:
                    // System common and real-time messages never set runningStatus, so a real-time
                    // byte such as 0xFE inside a sysex is sent on its own and does not end the
                    // sysex.
                    switch (status & 255) {
                        case 240:
                            // start of exclusive: 1 marks "inside sysex"
                            endpoint.runningStatus = (byte) 1;
                            messageLength = 0;
                            break;
                        case 241:
                            messageLength = 2;
                            break;
                        case 242:
                            messageLength = 3;
                            break;
                        case 243:
                            messageLength = 2;
                            break;
                        case 246:
                        case 250:
                        case 251:
                        case 252:
                        case 255:
                            messageLength = 1;
                            break;
                        case 247:
                            endpoint.runningStatus = 0;
                            messageLength = 0;
                            break;
                        // Other system bytes, such as 0xF8 and 0xF4, are dropped; their status
                        // byte was already consumed above.
                        default:
                            continue;
                    }
                    break;
                default:
                    messageLength = 0;
                    break;
            }
            // A message whose data bytes have not all come yet is not sent; the data bytes of the
            // next onSend complete a channel message under runningStatus.
            if (len < messageLength - 1) return;
            // For a three-byte note-on 0x90 0x3C 0x64, the array is filled as [0x90, 0x3C, 0x64]
            // and offset moves past both data bytes.
            if (messageLength > 0) {
                byte[] midiMessage = new byte[messageLength];
                midiMessage[0] = status;
                if (messageLength > 1) {
                    midiMessage[1] = data[offset];
                    --len; ++offset;
                }
                if (messageLength > 2) {
                    midiMessage[2] = data[offset];
                    --len; ++offset;
                }
                MIDIDriver.sendInputData(device.driver, uid, midiMessage, timestamp);
            } else {
                // Only 0xF0, 0xF7 and bytes read under running status 0 or the sysex marker 1
                // arrive here.
                switch (status & 255) {
                    case 240:
                        // Starts a new sysex, discarding any unfinished one. The buffer holds 0xF0
                        // at index 0.
                        endpoint.sysexLength = 1;
                        sysexBuffer[0] = status;
                        break;
                    case 247: {
                        int sysexLen = endpoint.sysexLength;
                        // An 0xF7 with no sysex in progress is ignored. Example: F0 41 10 F7
                        // leaves sysexLength 3, so 0xF7 goes to index 3 and four bytes are sent.
                        if (sysexLen > 0) {
                            int fullLength = sysexLen + 1;
                            endpoint.sysexLength = fullLength;
                            // 0xF7, end of exclusive
                            sysexBuffer[sysexLen] = -9;
                            byte[] sysexMsg = new byte[fullLength];
                            System.arraycopy(sysexBuffer, 0, sysexMsg, 0, fullLength);
                            endpoint.sysexLength = 0;
                            MIDIDriver.sendInputData(device.driver, uid, sysexMsg, timestamp);
                        }
                        break;
                    }
                    default:
                        // runningStatus is a signed byte. Channel statuses such as 0x90 are
                        // negative, so only the sysex marker 1 is greater than zero; with status 0
                        // the data byte is just skipped.
                        if (endpoint.runningStatus > 0) {
                            int sysexLen = endpoint.sysexLength;
                            // Stops at 511 stored bytes so that index 511 is always free for the
                            // closing 0xF7; later data bytes are dropped.
                            if (sysexLen < sysexBuffer.length - 1) {
                                endpoint.sysexLength = sysexLen + 1;
                                sysexBuffer[sysexLen] = data[offset];
                            }
                        }
                        ++offset; --len;
                        break;
                }
            }
        }
    }
}
