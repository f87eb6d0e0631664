package app.shape;

/** The default, straight edge; the outline builder draws it as a line between two corners. */
public final class EdgeTreatment {
}
