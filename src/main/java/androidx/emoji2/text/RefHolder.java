package androidx.emoji2.text;

public final class RefHolder {

    // RWC device role (RwcDevice.mRefHolder): a WeakReference to the device, and its RwcListener or null.
    public Object deviceRef;
    public Object listener;

    public RefHolder(int kind, boolean flag) {
    }
}
