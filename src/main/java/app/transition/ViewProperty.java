/*
 * Exposes one of two View properties to animators through a single Property class, with the kind
 * given at construction choosing which getter and setter both get and set use.
 */
package app.transition;

import android.graphics.Rect;
import android.util.Property;
import android.view.View;

/** A view property for animators: kind 5 is the transition alpha, kind 6 the clip bounds. */
public final class ViewProperty extends Property {
    public final int kind;

    public ViewProperty(Class type, String name, int kind) {
        super(type, name);
        this.kind = kind;
    }

    @Override
    public Object get(Object view) {
        switch (kind) {
            case 5:
                return ((View) view).getTransitionAlpha();
            // Every kind other than 5, not just 6, reads and writes the clip bounds.
            default:
                return ((View) view).getClipBounds();
        }
    }

    @Override
    public void set(Object view, Object value) {
        switch (kind) {
            // The value is cast to Float, so kind 5 needs Float values, as ObjectAnimator.ofFloat
            // gives.
            case 5:
                ((View) view).setTransitionAlpha((Float) value);
                break;
            default:
                ((View) view).setClipBounds((Rect) value);
        }
    }
}
