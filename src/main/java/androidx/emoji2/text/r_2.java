package androidx.emoji2.text;

public final class r_2 {

    // RWC device role (RwcDevice.mRefHolder): g = WeakReference to the device, h = its RwcListener or null.
    public Object g;
    public Object h;

    public r_2(int kind, boolean flag) {
    }
}
