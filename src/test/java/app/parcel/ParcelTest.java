/*
 * Round-trips the app's parcelables through an Android Parcel under Robolectric. StatusParcel's
 * exact layout is checked int by int. StateParcel and PendingIntentParcel are written, rewound and
 * read back through their CREATORs.
 */
package app.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinding is required. Without it the creator would start reading at the end of the
        // written data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void statusParcelWritesFlagThenCodeAndReadsBack() {
        Parcel parcel = Parcel.obtain();
        new StatusParcel(7, true).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        int[] ints = new int[6];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = parcel.readInt();
        }
        // The header is followed by a size of 16, which covers the four ints after it. Each field
        // is a tag of 4 << 16 | field number followed by its value. Field 1 holds the flag as 1,
        // and field 2 holds the code 7, so the flag comes first.
        assertArrayEquals(new int[]{0xFFFF0000 | 20293, 16, 4 << 16 | 1, 1, 4 << 16 | 2, 7}, ints);
        // The read position equals the data size, so nothing was written past these six ints.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();

        StatusParcel copy = roundTrip(new StatusParcel(7, true), StatusParcel.CREATOR);
        assertEquals(7, copy.code);
        assertTrue(copy.enabled);
    }

    @Test
    public void stateParcelReadsBack() {
        StateParcel copy = roundTrip(new StateParcel(9, false), StateParcel.CREATOR);
        assertEquals(9, copy.code);
        assertFalse(copy.enabled);
        // A true flag survives the round trip as well as false does.
        assertTrue(roundTrip(new StateParcel(3, true), StateParcel.CREATOR).enabled);
    }

    @Test
    public void pendingIntentParcelReadsBack() {
        PendingIntent intent = PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 1,
                new Intent("a.b"), PendingIntent.FLAG_IMMUTABLE);
        // The PendingIntent read back equals the one that was written.
        assertEquals(intent, roundTrip(new PendingIntentParcel(intent), PendingIntentParcel.CREATOR).pendingIntent);
    }
}
