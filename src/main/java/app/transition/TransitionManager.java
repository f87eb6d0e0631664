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
        transitionSet.changeFlags = 0;
        transitionSet.playTogether = false;
        transitionSet.addTransition(new Fade(2));
        transitionSet.addTransition(new ChangeBounds());
        transitionSet.addTransition(new Fade(1));
        DEFAULT_TRANSITION = transitionSet;
        RUNNING_TRANSITIONS = new ThreadLocal();
        PENDING_SCENES = new ArrayList();
    }

    public static void beginDelayedTransition(FrameLayout sceneRoot, Transition transition) {
        // A root that is already pending is skipped, so a second call before its listener runs
        // does nothing. A root that has not been laid out is also skipped and is never added.
        if (!PENDING_SCENES.contains(sceneRoot)) {
            if (sceneRoot.isLaidOut()) {
                PENDING_SCENES.add(sceneRoot);
                if (transition == null) {
                    transition = DEFAULT_TRANSITION;
                }
                // The clone, not the passed instance, receives the captured values and is handed
                // to the listener.
                Transition clone = transition.clone();
                ArrayList running = (ArrayList) getRunningTransitions().get(sceneRoot);
                // Every transition already running on this root is paused before the new start
                // values are captured.
                if (running != null && running.size() > 0) {
                    Iterator it = running.iterator();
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
        ArrayMap runningTransitions;
        WeakReference reference = (WeakReference) RUNNING_TRANSITIONS.get();
        if (reference != null && (runningTransitions = (ArrayMap) reference.get()) != null) {
            return runningTransitions;
        }
        ArrayMap created = new ArrayMap(0);
        RUNNING_TRANSITIONS.set(new WeakReference(created));
        return created;
    }
}
