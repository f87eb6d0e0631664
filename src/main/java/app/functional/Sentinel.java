package app.functional;

/**
 * Tagged marker objects compared by identity. Tag 1 prints as kotlin.Unit, and any other tag uses
 * Object's default text.
 */
public final class Sentinel {

    /**
     * LazyValue compares against this instance to detect a value not yet computed.
     */
    public static final Sentinel UNINITIALIZED = new Sentinel(0);
    public static final Sentinel UNIT = new Sentinel(1);

    public Sentinel(int tag) {
        this.tag = tag;
    }

    public final int tag;

    @Override
    public String toString() {

        switch (this.tag) {
            case 1:
                return "kotlin.Unit";
            default:
                return super.toString();
        }
    }
}
