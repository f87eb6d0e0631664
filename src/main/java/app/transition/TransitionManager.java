/*
 * Starts a delayed transition on a FrameLayout. It marks the root as pending, clones the given
 * transition or the default one, pauses any transitions already running on that root, captures the
 * starting values, and hooks a listener for the next pre-draw or detach. The default is a
 * TransitionSet with playTogether cleared, holding two Fade transitions around a ChangeBounds.
 * Running transitions are kept per thread in a map that is held only through a WeakReference.
 */
package app.transition;

import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import jp.co.roland.boss_dual_cube_bass_lx_editor.R;

import android.util.ArrayMap;

public abstract class TransitionManager {
    public static final Transition DEFAULT_TRANSITION;
    public static final ThreadLocal RUNNING_TRANSITIONS;
    public static final ArrayList PENDING_SCENES;

    static {
        TransitionSet transitionSet = new TransitionSet();
        transitionSet.transitions = new ArrayList();
        transitionSet.playing = false;
        transitionSet.nextIndex = 0;
        transitionSet.playTogether = false;
        transitionSet.addTransition(new Fade(2));
        transitionSet.addTransition(new ChangeBounds());
        transitionSet.addTransition(new Fade(1));
        DEFAULT_TRANSITION = transitionSet;
        RUNNING_TRANSITIONS = new ThreadLocal();
        PENDING_SCENES = new ArrayList();
    }

    public static void beginDelayedTransition(FrameLayout sceneRoot, Transition transition) {
        ArrayList arrayList = PENDING_SCENES;
        // A root that is already pending is skipped, so a second call before its listener runs
        // does nothing. A root that has not been laid out is also skipped and is never added.
        if (!arrayList.contains(sceneRoot)) {
            if (sceneRoot.isLaidOut()) {
                arrayList.add(sceneRoot);
                if (transition == null) {
                    transition = DEFAULT_TRANSITION;
                }
                // The clone, not the passed instance, receives the captured values and is handed
                // to the listener.
                Transition clone = transition.clone();
                ArrayList arrayList2 = (ArrayList) getRunningTransitions().get(sceneRoot);
                // Every transition already running on this root is paused before the new start
                // values are captured.
                if (arrayList2 != null && arrayList2.size() > 0) {
                    Iterator it = arrayList2.iterator();
                    while (it.hasNext()) {
                        ((Transition) it.next()).pause(sceneRoot);
                    }
                }
                clone.captureValues(sceneRoot, true);
                if (sceneRoot.getTag(R.id.transition_current_scene) != null) {
                    throw new ClassCastException();
                }
                sceneRoot.setTag(R.id.transition_current_scene, null);
                SceneChangeListener listener = new SceneChangeListener();
                listener.transition = clone;
                listener.sceneRoot = sceneRoot;
                sceneRoot.addOnAttachStateChangeListener(listener);
                // One listener object serves both the attach-state change and the pre-draw
                // callback for the same clone and root.
                sceneRoot.getViewTreeObserver().addOnPreDrawListener(listener);
            }
        }
    }

    /**
     * Returns this thread's map, creating a fresh empty one when the reference is unset or its map
     * has been collected. The new map is stored only weakly, so it survives only while something
     * else holds it.
     */
    public static ArrayMap getRunningTransitions() {
        ArrayMap arrayMap;
        ThreadLocal threadLocal = RUNNING_TRANSITIONS;
        WeakReference weakReference = (WeakReference) threadLocal.get();
        if (weakReference != null && (arrayMap = (ArrayMap) weakReference.get()) != null) {
            return arrayMap;
        }
        ArrayMap arrayMap2 = new ArrayMap(0);
        threadLocal.set(new WeakReference(arrayMap2));
        return arrayMap2;
    }
}
