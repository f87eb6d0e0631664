/*
 * Registers a MIDI client in a shared MidiSessionState and owns its ConnectionRecord and
 * MidiClientHandle. Both hold only weak references back to this object. release undoes the
 * registration and must come after construction; it leaves every reference null.
 */
package app.midi;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public final class MidiDeviceRegistration {
    public Object callback = null;
    public ConnectionRecord input = null;
    public MidiClientHandle output = null;
    public final MidiSessionState session;

    public MidiDeviceRegistration(MidiSessionState session) {
        this.session = session;
        // Membership in registrations is changed under the session's own lock, the same lock that
        // ConnectionRecord takes.
        synchronized (session) {
            ((HashSet) session.registrations).add(this);
        }

        final ConnectionRecord input = new ConnectionRecord();
        input.owner = new WeakReference(this);
        input.sink = null;
        this.input = input;

        final MidiClientHandle output = new MidiClientHandle();
        output.owner = new WeakReference(this);
        this.output = output;
    }

    public final void release() {
        MidiSessionState session = this.session;
        synchronized (session) {
            ((HashSet) session.registrations).remove(this);
        }
        this.input.sink = null;
        // Runs before input is cleared, because the record reaches the session through its
        // weak owner reference to this registration.
        this.input.disconnectAll();
        this.output.close();
        this.input = null;
        this.output = null;
        this.callback = null;
    }
}
