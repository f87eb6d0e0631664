package app.ui.carousel;

/** One keyline of a carousel: a place where items take a set size. */
public final class KeylineInfo {
}
