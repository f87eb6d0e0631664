/*
 * Tracks the MidiConnections opened for one MidiDeviceRegistration as a set stored in the
 * session's inputConnections map, keyed by this record. Every method reaches the MidiSessionState through
 * the weak owner reference and locks it, so the owner must still be reachable. connectAll and
 * connectEndpoint open connections and record them. disconnectEndpoint and disconnectAll close
 * them. getEndpoints lists the output endpoints of every transport.
 */
package app.midi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class ConnectionRecord {
    public WeakReference owner;
    public Object sink;

    public final void connectAll() {
        MidiSessionState session = ((MidiDeviceRegistration) this.owner.get()).session;
        synchronized (session) {
            HashSet connections = new HashSet();

            Iterator it = ((HashSet) session.drivers).iterator();
            while (it.hasNext()) {
                HashSet devices = ((MidiTransport) it.next()).getDevices();
                Iterator it2 = devices.iterator();
                while (it2.hasNext()) {
                    MidiConnection midiConnection = (MidiConnection) it2.next();
                    if (midiConnection != null) {
                        midiConnection.open();
                    }
                }
                // Every device of every transport is opened and recorded. The put below replaces
                // any set previously stored for this record.
                connections.addAll(devices);
            }
            ((HashMap) session.inputConnections).put(this, connections);
        }
    }

    public final void connectEndpoint(HashMap properties) {
        MidiSessionState session = ((MidiDeviceRegistration) this.owner.get()).session;
        synchronized (session) {
            String uid = properties.get("MIDIEndpointUIDKey").toString();
            Set set = (Set) ((HashMap) session.inputConnections).get(this);
            if (set != null) {
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    MidiConnection midiConnection = (MidiConnection) it.next();
                    // An endpoint whose uid is already in this record's set is left as it is, and
                    // no callback is made.
                    if (midiConnection != null && uid.equals(midiConnection.getProperties().get("MIDIEndpointUIDKey"))) {
                        return;
                    }
                }
            } else {
                set = new HashSet();
            }

            MidiConnection found = null;

            // The first transport whose findConnection returns non-null wins. HashSet order is
            // unspecified, so the choice is arbitrary when several transports match.
            Iterator it2 = ((HashSet) session.drivers).iterator();
            while (it2.hasNext()) {
                found = ((MidiTransport) it2.next()).findConnection(properties);
                if (found != null) {
                    break;
                }
            }

            if (found != null) {
                found.open();
                set.add(found);
                ((HashMap) session.inputConnections).put(this, set);
                return;
            }
        }
        ((MidiCallback) ((MidiDeviceRegistration)this.owner.get()).callback).onEndpointUnmatched(properties);
    }

    public final void disconnectAll() {
        MidiSessionState session = ((MidiDeviceRegistration) this.owner.get()).session;
        synchronized (session) {
            Set set = (Set) ((HashMap) session.inputConnections).get(this);
            if (set != null) {
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    MidiConnection midiConnection = (MidiConnection) it.next();
                    if (midiConnection != null) {
                        midiConnection.close();
                    }
                }
            }
            ((HashMap) session.inputConnections).remove(this);
        }
    }

    public final void disconnectEndpoint(HashMap properties) {
        MidiSessionState session = ((MidiDeviceRegistration) this.owner.get()).session;
        synchronized (session) {
            String uid = properties.get("MIDIEndpointUIDKey").toString();
            Iterator it = ((HashMap) session.inputConnections).keySet().iterator();
            while (it.hasNext()) {
                // Identity match on this record. Matching connections are closed and removed from
                // the set, but the record stays in inputConnections even when its set becomes empty.
                if (it.next() == this) {
                    Set set = (Set) ((HashMap) session.inputConnections).get(this);
                    if (set == null) {
                        return;
                    }
                    Iterator it2 = set.iterator();
                    while (it2.hasNext()) {
                        MidiConnection midiConnection = (MidiConnection) it2.next();
                        if (midiConnection != null && uid.equals(midiConnection.getProperties().get("MIDIEndpointUIDKey"))) {
                            midiConnection.close();
                            it2.remove();
                        }
                    }
                }
            }
        }
    }

    public final ArrayList getEndpoints() {
        MidiSessionState session = ((MidiDeviceRegistration) this.owner.get()).session;
        synchronized (session) {
            ArrayList endpoints = new ArrayList();

            Iterator it = ((HashSet) session.drivers).iterator();
            while (it.hasNext()) {
                // Collects output endpoints from every transport into a new list; the endpoint
                // objects themselves are shared, not copied.
                endpoints.addAll(((MidiTransport) it.next()).getOutputs());
            }
            return endpoints;
        }
    }
}
