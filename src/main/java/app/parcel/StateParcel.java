/*
 * Parcelable carrying an integer code and a flag in SafeParcel layout. Field 1 is the code and
 * field 2 is the flag as an int 0 or 1, each with a four-byte header. This is the reverse field
 * order of StatusParcel, so the two layouts are not interchangeable.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import creator.ParcelCreator;

import safeparcel.SafeParcel;

import support.ParcelWriter;

public final class StateParcel extends SafeParcel {
    public static final Parcelable.Creator<StateParcel> CREATOR = new ParcelCreator(4);
    public final boolean enabled;
    public final int code;

    public StateParcel(int code, boolean enabled) {
        this.code = code;
        this.enabled = enabled;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The position returned here must be handed to finishObjectHeader after both fields are
        // written.
        int start = ParcelWriter.beginObjectHeader(out, 20293);
        ParcelWriter.writeHeader(out, 1, 4);
        out.writeInt(this.code);
        ParcelWriter.writeHeader(out, 2, 4);
        out.writeInt(this.enabled ? 1 : 0);
        ParcelWriter.finishObjectHeader(out, start);
    }
}
