/*
 * Keeps one client's MIDI connections in the MidiSessionState reached through its weakly held
 * owner registration. Every method takes that state's monitor and works on its drivers set and its
 * outputConnections map, which is keyed by client. open collects and opens every driver's connections,
 * connect adds one made by the first willing driver, disconnect and close close them and drop
 * them, and send passes bytes to all of them. Because send and disconnect only read the map entry
 * that open or connect created, a client that was never opened or connected sends nothing.
 */
package app.midi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A MIDI client. Its connections are kept in the shared {@link MidiSessionState}
 * of the {@link MidiDeviceRegistration} it belongs to, and every operation
 * locks that state.
 */
public final class MidiClientHandle {

    /** The {@link MidiDeviceRegistration} this client belongs to. */
    public WeakReference owner;

    /** Open the connections of every driver and map this client to them. */
    public final void open() {
        MidiSessionState session = ((MidiDeviceRegistration) owner.get()).session;
        synchronized (session) {
            Set<MidiConnection> conns = new HashSet<MidiConnection>();
            for (MidiTransport driver : (HashSet<MidiTransport>) session.drivers) {
                HashSet driverConnections = driver.getConnections();
                for (MidiConnection c : (HashSet<MidiConnection>) driverConnections) {
                    if (c != null) c.open();
                }
                // Null connections are skipped when opening but addAll still puts them in the set,
                // which is why every later loop checks for null; the put replaces any set this
                // client already had.
                conns.addAll(driverConnections);
            }
            ((HashMap<MidiClientHandle, Set<MidiConnection>>) session.outputConnections).put(this, conns);
        }
    }

    /**
     * Attach {@code endpoint} as one of this client's connections. A no-op if it
     * is already connected; notifies the registration's {@link MidiCallback} when
     * no driver can create a connection for it.
     */
    public final void connect(java.util.HashMap endpoint) {
        MidiSessionState session = ((MidiDeviceRegistration) owner.get()).session;
        synchronized (session) {
            // The endpoint must have a MIDIEndpointUIDKey entry; its toString value is the uid
            // that is compared with each connection's properties, and a match makes the call a
            // no-op.
            String uid = endpoint.get("MIDIEndpointUIDKey").toString();
            Set<MidiConnection> conns =
                    ((HashMap<MidiClientHandle, Set<MidiConnection>>) session.outputConnections).get(this);
            if (conns != null) {
                for (MidiConnection c : conns) {
                    if (c != null && uid.equals(c.getProperties().get("MIDIEndpointUIDKey")))
                        return;
                }
            } else {
                // A fresh set for a client that has no entry yet is stored only if some driver
                // actually creates a connection.
                conns = new HashSet<MidiConnection>();
            }
            MidiConnection connection = null;
            // Drivers are tried in HashSet order and the first non-null result wins, so when
            // several drivers accept the endpoint, which one serves it is not fixed.
            for (MidiTransport driver : (HashSet<MidiTransport>) session.drivers) {
                connection = driver.createConnection(endpoint);
                if (connection != null) break;
            }
            if (connection != null) {
                connection.open();
                conns.add(connection);
                ((HashMap<MidiClientHandle, Set<MidiConnection>>) session.outputConnections).put(this, conns);
                // Returning inside the lock skips the callback below, which runs after the lock is
                // released and only when every driver returned null, for example when no drivers
                // are bound.
                return;
            }
        }
        ((MidiCallback) ((MidiDeviceRegistration) owner.get()).callback).onEndpointUnmatched(endpoint);
    }

    /** Close everything this client holds and forget its connections. */
    public final void close() {
        MidiSessionState session = ((MidiDeviceRegistration) owner.get()).session;
        synchronized (session) {
            Set<MidiConnection> conns =
                    ((HashMap<MidiClientHandle, Set<MidiConnection>>) session.outputConnections).get(this);
            if (conns != null) {
                for (MidiConnection c : conns) {
                    if (c != null) c.close();
                }
            }
            ((HashMap<MidiClientHandle, Set<MidiConnection>>) session.outputConnections).remove(this);
        }
    }

    /** Close and drop this client's connections to {@code endpoint}. */
    public final void disconnect(java.util.HashMap endpoint) {
        MidiSessionState session = ((MidiDeviceRegistration) owner.get()).session;
        synchronized (session) {
            String uid = endpoint.get("MIDIEndpointUIDKey").toString();
            // Only this client's key gets past the check, so the body runs at most once; an
            // emptied set stays in the map.
            for (MidiClientHandle client : ((HashMap<MidiClientHandle, Set<MidiConnection>>) session.outputConnections).keySet()) {
                if (client != this) continue;
                Set<MidiConnection> conns =
                        ((HashMap<MidiClientHandle, Set<MidiConnection>>) session.outputConnections).get(this);
                if (conns == null) continue;
                // Removing through the iterator lets every matching connection be dropped while
                // the set is walked; a plain remove would make the next step throw
                // ConcurrentModificationException.
                Iterator<MidiConnection> iterator = conns.iterator();
                while (iterator.hasNext()) {
                    MidiConnection c = iterator.next();
                    if (c != null && uid.equals(c.getProperties().get("MIDIEndpointUIDKey"))) {
                        c.close();
                        iterator.remove();
                    }
                }
            }
        }
    }

    /** The inputs every driver exposes. */
    public final ArrayList getEndpoints() {
        MidiSessionState session = ((MidiDeviceRegistration) owner.get()).session;
        synchronized (session) {
            // A new list is built on every call, with driver inputs in driver order and no
            // deduplication.
            ArrayList endpoints = new ArrayList<Object>();
            for (MidiTransport driver : (HashSet<MidiTransport>) session.drivers) {
                endpoints.addAll(driver.getInputs());
            }
            return endpoints;
        }
    }

    /** Send {@code data} through each of this client's connections. */
    public final void send(byte[] data) {
        MidiSessionState session = ((MidiDeviceRegistration) owner.get()).session;
        synchronized (session) {
            if (data != null && data.length != 0) {
                Set<MidiConnection> conns =
                        ((HashMap<MidiClientHandle, Set<MidiConnection>>) session.outputConnections).get(this);
                if (conns != null) {
                    for (MidiConnection c : conns) {
                        if (c != null) c.send(data);
                    }
                }
            }
        }
    }
}
