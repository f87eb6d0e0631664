package androidx.emoji2.text;

public final class RefHolder {

    // Held by an RwcDevice as mRefHolder: a WeakReference to the device, and its RwcListener or null.
    public Object deviceRef;
    public Object listener;

    public RefHolder(int kind, boolean flag) {
    }
}
