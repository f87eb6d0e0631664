/*
 * Parcelable wrapping one PendingIntent in SafeParcel layout. It is written as field 1 between an
 * object header and its finish call, and the write flags are passed through unchanged.
 */
package app.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import creator.ParcelCreator;

import safeparcel.SafeParcel;

import support.ParcelWriter;

public final class PendingIntentParcel extends SafeParcel {
    public static final Parcelable.Creator<PendingIntentParcel> CREATOR = new ParcelCreator(3);
    public final PendingIntent pendingIntent;

    public PendingIntentParcel(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int start = ParcelWriter.beginObjectHeader(out, 20293);
        // The PendingIntent is written as a nested parcelable under field number 1.
        ParcelWriter.writeParcelable(out, 1, this.pendingIntent, flags);
        ParcelWriter.finishObjectHeader(out, start);
    }
}
