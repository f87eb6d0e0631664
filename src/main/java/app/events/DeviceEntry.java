/*
 * Holds one Bluetooth device's display name, address and connection state, and shows that state in
 * its string form.
 */
package app.events;

public final class DeviceEntry {
    public String name = null;
    public String address = null;
    public int state = STATUS_DISCONNECTED;
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_CONNECTED = 2;

    public DeviceEntry(String name, String address) {
        // A null name is stored as the literal "(null)", so name is never null after construction.
        this.name = (name != null)? name: "(null)";
        this.address = address;
    }
    
    @Override
    public final String toString() {
        // Connected adds " *", connecting adds a progress note, and any other value, including
        // undefined ones, shows only the name.
        switch (state) {
        case STATUS_CONNECTED:
            return name + " *";
        case STATUS_CONNECTING:
            return name + " (Connecting ...)";
        default:
            return name;
        }
    }
}
