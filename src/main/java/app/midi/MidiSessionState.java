/*
 * Holds the shared state as untyped public fields that readers cast as needed: the MIDI classes
 * treat drivers as a HashSet and connections as a HashMap and lock on the instance itself. The
 * no-argument constructor instead assigns new s3 objects to all twelve fields, and snapshot casts
 * each field and stores the same reference in a new s3.j_2, so the snapshot shares those objects.
 */
package app.midi;

import java.util.HashMap;
import java.util.HashSet;

import r2.t7;

/**
 * Shared state of the MIDI drivers: {@link #drivers} holds the bound drivers and
 * {@link #connections} maps each {@link MidiClientHandle} to its connections.
 * The no-argument constructor instead fills all fields with default corner
 * treatments, corner sizes and edge treatments, which {@link #snapshot} copies.
 */
public final class MidiSessionState {

    /**
     * The MIDI classes cast this to HashSet<MidiTransport>, while snapshot casts it to t7.
     */
    public Object drivers;
    public Object secondCornerTreatment;
    public Object thirdCornerTreatment;
    public Object fourthCornerTreatment;
    public Object firstCornerSize;
    /**
     * The MIDI classes read this as a HashMap from client to connection set, while snapshot reads
     * it as an s3.c_2.
     */
    public Object connections;
    public Object thirdCornerSize;
    public Object fourthCornerSize;
    public Object firstEdge;
    public Object secondEdge;
    public Object thirdEdge;
    public Object fourthEdge;

    public MidiSessionState() {
        drivers = new s3.i_2();
        secondCornerTreatment = new s3.i_2();
        thirdCornerTreatment = new s3.i_2();
        fourthCornerTreatment = new s3.i_2();
        firstCornerSize = new s3.a_2(0.0F);
        connections = new s3.a_2(0.0F);
        thirdCornerSize = new s3.a_2(0.0F);
        fourthCornerSize = new s3.a_2(0.0F);
        firstEdge = new s3.e_2();
        secondEdge = new s3.e_2();
        thirdEdge = new s3.e_2();
        fourthEdge = new s3.e_2();
    }

    public s3.j_2 snapshot() {
        s3.j_2 snapshot = new s3.j_2(0);
        snapshot.a = (t7) drivers;
        snapshot.b = (t7) secondCornerTreatment;
        snapshot.c = (t7) thirdCornerTreatment;
        snapshot.d = (t7) fourthCornerTreatment;
        snapshot.e = (s3.c_2) firstCornerSize;
        snapshot.f = (s3.c_2) connections;
        snapshot.g = (s3.c_2) thirdCornerSize;
        snapshot.h = (s3.c_2) fourthCornerSize;
        snapshot.i = (s3.e_2) firstEdge;
        snapshot.j = (s3.e_2) secondEdge;
        snapshot.k = (s3.e_2) thirdEdge;
        snapshot.l = (s3.e_2) fourthEdge;
        return snapshot;
    }

    // MIDI role: the session collections, created by the MIDI constructor.
    /** ConnectionRecord (receiving side) -> its set of source MidiConnections. */
    public Object inputConnections;
    /** Every live MidiDeviceRegistration. */
    public Object registrations;
    /** Source and destination MidiConnections by MIDIEndpointUIDKey, kept by MultiReceiver(4). */
    public Object sources;
    public Object destinations;

    /**
     * The MIDI session: drivers (the bound MidiTransports), connections (MidiClientHandle -> its
     * destination set) and the collections above start empty.
     */
    public MidiSessionState(int i) {
        drivers = new HashSet();
        connections = new HashMap();
        inputConnections = new HashMap();
        registrations = new HashSet();
        sources = new HashMap();
        destinations = new HashMap();
    }
}
