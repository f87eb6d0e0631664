/*
 * Parcelable carrying a flag and an integer code in SafeParcel layout. writeToParcel opens an
 * object header, writes field 1 as the flag (as an int 0 or 1) and field 2 as the code, each with
 * a four-byte header, then finishes the header. The constructor takes the code first, even though
 * the flag is field 1.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import creator.ParcelCreator;

import safeparcel.SafeParcel;

import support.ParcelWriter;

public final class StatusParcel extends SafeParcel {
    public static final Parcelable.Creator<StatusParcel> CREATOR = new ParcelCreator(2);
    public final boolean enabled;
    public final int code;

    public StatusParcel(int code, boolean enabled) {
        this.enabled = enabled;
        this.code = code;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The position returned here must be passed to finishObjectHeader once every field is
        // written.
        int start = ParcelWriter.beginObjectHeader(out, 20293);
        ParcelWriter.writeHeader(out, 1, 4);
        out.writeInt(enabled ? 1 : 0);
        ParcelWriter.writeHeader(out, 2, 4);
        out.writeInt(code);
        ParcelWriter.finishObjectHeader(out, start);
    }
}
