/*
 * Registers a MIDI client in a shared MidiSessionState and owns its ConnectionRecord and
 * MidiClientHandle. Both hold only weak references back to this object. release undoes the
 * registration and must come after construction; it leaves every reference null.
 */
package app.midi;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public final class MidiDeviceRegistration {
    public Object attachment = null;
    public ConnectionRecord ownerRef = null;
    public MidiClientHandle receiverRef = null;
    public final MidiSessionState registry;

    public MidiDeviceRegistration(MidiSessionState midiSessionState) {
        this.registry = midiSessionState;
        // Membership in registrations is changed under the registry's own lock, the same lock that
        // ConnectionRecord takes.
        synchronized (midiSessionState) {
            ((HashSet) midiSessionState.registrations).add(this);
        }

        final ConnectionRecord owner = new ConnectionRecord();
        owner.owner = new WeakReference(this);
        owner.sink = null;
        this.ownerRef = owner;

        final MidiClientHandle receiver = new MidiClientHandle();
        receiver.owner = new WeakReference(this);
        this.receiverRef = receiver;
    }

    public final void release() {
        MidiSessionState midiSessionState = this.registry;
        synchronized (midiSessionState) {
            ((HashSet) midiSessionState.registrations).remove(this);
        }
        this.ownerRef.sink = null;
        // Runs before ownerRef is cleared, because the record reaches the registry through its
        // weak owner reference to this registration.
        this.ownerRef.disconnectAll();
        this.receiverRef.close();
        this.ownerRef = null;
        this.receiverRef = null;
        this.attachment = null;
    }
}
