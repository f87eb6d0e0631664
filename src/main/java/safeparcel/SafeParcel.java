package safeparcel;

import android.os.Parcelable;

/**
 * Base of the parcels written in SafeParcel layout (see support.ParcelWriter).
 */
public abstract class SafeParcel implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
