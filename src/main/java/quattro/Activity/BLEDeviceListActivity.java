/*
 * Placeholder for the BLE area (its issue completes it): the members that MultiReceiver branch 0
 * uses.
 */
package quattro.Activity;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class BLEDeviceListActivity extends Activity {
    /** DeviceEntry items shown in the list. */
    public final ArrayList deviceEntries = new ArrayList();
    public BaseAdapter deviceListAdapter;
}
