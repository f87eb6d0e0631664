/*
 * Writes SafeParcel layout. An object opens with the header 0xFFFF0000|id and a size int, which
 * finishObjectHeader fills in. A field opens with a four-byte header (size<<16)|id when its size is
 * below 0xFFFF, else 0xFFFF0000|id followed by the size.
 */
package support;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelWriter {
    /** Opens an object or long field; returns the position finishObjectHeader needs. */
    public static int beginObjectHeader(Parcel out, int id) {
        out.writeInt(0xFFFF0000 | id);
        out.writeInt(0);
        return out.dataPosition();
    }

    public static void writeHeader(Parcel out, int id, int size) {
        if (size >= 0xFFFF) {
            out.writeInt(0xFFFF0000 | id);
            out.writeInt(size);
        } else {
            out.writeInt(size << 16 | id);
        }
    }

    /** Writes the parcelable as field id; a null parcelable writes nothing. */
    public static void writeParcelable(Parcel out, int id, Parcelable value, int flags) {
        if (value != null) {
            int start = beginObjectHeader(out, id);
            value.writeToParcel(out, flags);
            finishObjectHeader(out, start);
        }
    }

    /** Fills in the size of what was written since start. */
    public static void finishObjectHeader(Parcel out, int start) {
        int end = out.dataPosition();
        out.setDataPosition(start - 4);
        out.writeInt(end - start);
        out.setDataPosition(end);
    }
}
