/*
 * Reads the parcels that support.ParcelWriter lays out. Kind 2 builds a StatusParcel (field 1 the
 * flag, 2 the code), 3 a PendingIntentParcel (field 1 the PendingIntent), 4 a StateParcel (field 1
 * the code, 2 the flag). Unknown fields are skipped.
 */
package creator;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.PendingIntentParcel;
import app.parcel.StateParcel;
import app.parcel.StatusParcel;

public final class ParcelCreator implements Parcelable.Creator {
    /**
     * Any kind other than 2 or 3 falls through to StateParcel, in both methods.
     */
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        int header = in.readInt();
        // The low 16 bits of the first int must hold the object header marker; anything else is
        // rejected.
        if ((header & 0xFFFF) != 20293) {
            throw new IllegalArgumentException("Expected object header. Got 0x" + Integer.toHexString(header));
        }
        // Absolute position just past the object's body, so the loop stops there even if more data
        // follows.
        int end = readSize(in, header) + in.dataPosition();
        // Indexed by field id, so slots 1 and 2 hold the two ints; a missing field stays 0, which
        // reads as false.
        int[] ints = new int[3];
        PendingIntent pendingIntent = null;
        while (in.dataPosition() < end) {
            int field = in.readInt();
            int size = readSize(in, field);
            int start = in.dataPosition();
            int id = field & 0xFFFF;
            if (kind == 3 && id == 1) {
                pendingIntent = PendingIntent.CREATOR.createFromParcel(in);
            } else if (kind != 3 && id <= 2) {
                ints[id] = in.readInt();
            }
            // Jumps to the field's end whatever was read, which skips unknown fields.
            in.setDataPosition(start + size);
        }
        switch (kind) {
            case 2:
                return new StatusParcel(ints[2], ints[1] != 0);
            case 3:
                return new PendingIntentParcel(pendingIntent);
            default:
                return new StateParcel(ints[1], ints[2] != 0);
        }
    }

    private static int readSize(Parcel in, int header) {
        // All-ones high bits mean the size follows as its own int; otherwise the high 16 bits are
        // the size, e.g. header 0x00080001 gives size 8 for field 1.
        return (header & 0xFFFF0000) == 0xFFFF0000 ? in.readInt() : header >>> 16;
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 2:
                return new StatusParcel[size];
            case 3:
                return new PendingIntentParcel[size];
            default:
                return new StateParcel[size];
        }
    }
}
