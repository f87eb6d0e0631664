/*
 * Holds the shared state as untyped public fields that readers cast as needed: the MIDI classes
 * treat drivers as a HashSet and outputConnections as a HashMap and lock on the instance itself. The
 * no-argument constructor instead assigns shape defaults to the twelve shape fields, and snapshot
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
        firstCornerTreatment = new app.corner.RoundedCornerTreatment();
        secondCornerTreatment = new app.corner.RoundedCornerTreatment();
        thirdCornerTreatment = new app.corner.RoundedCornerTreatment();
        fourthCornerTreatment = new app.corner.RoundedCornerTreatment();
        firstCornerSize = new app.shape.AbsoluteCornerSize(0.0F);
        secondCornerSize = new app.shape.AbsoluteCornerSize(0.0F);
        thirdCornerSize = new app.shape.AbsoluteCornerSize(0.0F);
        fourthCornerSize = new app.shape.AbsoluteCornerSize(0.0F);
        firstEdge = new app.shape.EdgeTreatment();
        secondEdge = new app.shape.EdgeTreatment();
        thirdEdge = new app.shape.EdgeTreatment();
        fourthEdge = new app.shape.EdgeTreatment();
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
        snapshot.topEdge = (app.shape.EdgeTreatment) firstEdge;
        snapshot.rightEdge = (app.shape.EdgeTreatment) secondEdge;
        snapshot.bottomEdge = (app.shape.EdgeTreatment) thirdEdge;
        snapshot.leftEdge = (app.shape.EdgeTreatment) fourthEdge;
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
    public MidiSessionState(int unused) {
        drivers = new HashSet();
        outputConnections = new HashMap();
        inputConnections = new HashMap();
        registrations = new HashSet();
        sources = new HashMap();
        destinations = new HashMap();
    }
}
