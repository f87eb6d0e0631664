/*
 * Holds one view's captured transition values as a string-keyed map, along with the transitions
 * that touched the view. Two instances are equal only for the very same view object and equal
 * maps. hashCode mixes the same two parts, which keeps it consistent with equals. toString prints
 * each key and value on its own line.
 */
package app.transition;

import android.view.View;

import androidx.fragment.app.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class TransitionValues {
    public final View view;
    public final ArrayList transitions = new ArrayList();
    public final HashMap values = new HashMap();

    public TransitionValues(View view) {
        this.view = view;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof TransitionValues) {
            TransitionValues transitionValues = (TransitionValues) obj;
            // The view is compared by reference, while the values are compared through
            // HashMap.equals.
            if (this.view == transitionValues.view && this.values.equals(transitionValues.values)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.values.hashCode() + (this.view.hashCode() * 31);
    }

    @Override
    public final String toString() {
        String header = "TransitionValues@" + Integer.toHexString(hashCode()) + ":\n";
        String text = Strings.concat(header + "    view = " + this.view + "\n", "    values:");
        for (String key : (Set<String>) values.keySet()) {
            text = text + "    " + key + ": " + values.get(key) + "\n";
        }
        return text;
    }
}
