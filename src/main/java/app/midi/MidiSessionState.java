/*
 * Holds the shared state as untyped public fields that readers cast as needed: the MIDI classes
 * treat drivers as a HashSet and outputConnections as a HashMap and lock on the instance itself. The
 * no-argument constructor instead assigns new s3 objects to the twelve shape fields, and snapshot
 * stores the same references in a new ShapeAppearanceModel, so the snapshot shares those objects.
 */
package app.midi;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Shared state of the MIDI drivers: {@link #drivers} holds the bound drivers and
 * {@link #outputConnections} maps each {@link MidiClientHandle} to its connections.
 * The no-argument constructor instead fills the shape fields with default corner
 * treatments, corner sizes and edge treatments, which {@link #snapshot} copies.
 */
public final class MidiSessionState {

    /**
     * The MIDI classes cast this to HashSet<MidiTransport>.
     */
    public Object drivers;
    public Object secondCornerTreatment;
    public Object thirdCornerTreatment;
    public Object fourthCornerTreatment;
    public Object firstCornerSize;
    /**
     * The MIDI classes read this as a HashMap from client to connection set.
     */
    public Object outputConnections;
    public Object thirdCornerSize;
    public Object fourthCornerSize;
    public Object firstEdge;
    public Object secondEdge;
    public Object thirdEdge;
    public Object fourthEdge;

    // The shape fields get defaults from the no-argument constructor; snapshot() builds the model.
    public Object firstCornerTreatment;
    public Object secondCornerSize;

    public MidiSessionState() {
        firstCornerTreatment = new s3.i_2();
        secondCornerTreatment = new s3.i_2();
        thirdCornerTreatment = new s3.i_2();
        fourthCornerTreatment = new s3.i_2();
        firstCornerSize = new s3.a_2(0.0F);
        secondCornerSize = new s3.a_2(0.0F);
        thirdCornerSize = new s3.a_2(0.0F);
        fourthCornerSize = new s3.a_2(0.0F);
        firstEdge = new s3.e_2();
        secondEdge = new s3.e_2();
        thirdEdge = new s3.e_2();
        fourthEdge = new s3.e_2();
    }

    public app.shape.ShapeAppearanceModel snapshot() {
        app.shape.ShapeAppearanceModel snapshot = new app.shape.ShapeAppearanceModel();
        snapshot.topLeftCorner = (app.corner.CornerTreatment) firstCornerTreatment;
        snapshot.topRightCorner = (app.corner.CornerTreatment) secondCornerTreatment;
        snapshot.bottomRightCorner = (app.corner.CornerTreatment) thirdCornerTreatment;
        snapshot.bottomLeftCorner = (app.corner.CornerTreatment) fourthCornerTreatment;
        snapshot.topLeftCornerSize = (app.shape.CornerSize) firstCornerSize;
        snapshot.topRightCornerSize = (app.shape.CornerSize) secondCornerSize;
        snapshot.bottomRightCornerSize = (app.shape.CornerSize) thirdCornerSize;
        snapshot.bottomLeftCornerSize = (app.shape.CornerSize) fourthCornerSize;
        snapshot.topEdge = (s3.e_2) firstEdge;
        snapshot.rightEdge = (s3.e_2) secondEdge;
        snapshot.bottomEdge = (s3.e_2) thirdEdge;
        snapshot.leftEdge = (s3.e_2) fourthEdge;
        return snapshot;
    }

    /** ConnectionRecord (receiving side) -> its set of source MidiConnections. */
    public Object inputConnections;
    /** Every live MidiDeviceRegistration. */
    public Object registrations;
    /** Source and destination MidiConnections by MIDIEndpointUIDKey, kept by MultiReceiver(4). */
    public Object sources;
    public Object destinations;

    /**
     * The MIDI session: drivers (the bound MidiTransports), outputConnections (MidiClientHandle -> its
     * destination set) and the collections above start empty.
     */
    public MidiSessionState(int i) {
        drivers = new HashSet();
        outputConnections = new HashMap();
        inputConnections = new HashMap();
        registrations = new HashSet();
        sources = new HashMap();
        destinations = new HashMap();
    }
}
