/*
 * Animates the change of a view hierarchy between two captures: captureValues records each view's
 * values before and after the change, createAnimators makes one animator per view whose values
 * differ, and runAnimators starts them. Listeners hear of the start when the first run begins and
 * of the end when the last animator of every run has ended.
 */
package app.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class Transition implements Cloneable {
    /** TransitionListenerAdapter objects. */
    public ArrayList listeners = new ArrayList();
    /** TransitionValues by view, captured before and after the change. */
    public HashMap startValues = new HashMap();
    public HashMap endValues = new HashMap();
    /** Animators created and not yet started, then those started and not yet ended. */
    public ArrayList animators = new ArrayList();
    public ArrayList running = new ArrayList();
    /** Runs started and not yet ended. */
    public int instances;

    /** Stores in values.values what this transition animates of values.view. */
    public void captureViewValues(TransitionValues values) {
    }

    /** An animator from start (null for a view that appeared) to end, or null for no change. */
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues start, TransitionValues end) {
        return null;
    }

    /** A copy with the same listeners and settings, and no captured values or animators. */
    @Override
    public Transition clone() {
        try {
            Transition clone = (Transition) super.clone();
            clone.listeners = new ArrayList(listeners);
            clone.startValues = new HashMap();
            clone.endValues = new HashMap();
            clone.animators = new ArrayList();
            clone.running = new ArrayList();
            clone.instances = 0;
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public void addListener(TransitionListenerAdapter listener) {
        listeners.add(listener);
    }

    public void removeListener(TransitionListenerAdapter listener) {
        listeners.remove(listener);
    }

    /** Captures sceneRoot and every view below it, as start values or as end values. */
    public void captureValues(ViewGroup sceneRoot, boolean start) {
        HashMap values = start ? startValues : endValues;
        values.clear();
        captureHierarchy(sceneRoot, values);
    }

    private void captureHierarchy(View view, HashMap values) {
        TransitionValues viewValues = new TransitionValues(view);
        captureViewValues(viewValues);
        viewValues.transitions.add(this);
        values.put(view, viewValues);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                captureHierarchy(group.getChildAt(i), values);
            }
        }
    }

    /** Creates the animators for the views that are there at the end. */
    public void createAnimators(ViewGroup sceneRoot) {
        for (Object view : endValues.keySet()) {
            Animator animator = createAnimator(sceneRoot,
                    (TransitionValues) startValues.get(view), (TransitionValues) endValues.get(view));
            if (animator != null) {
                animators.add(animator);
            }
        }
    }

    public void playTransition(ViewGroup sceneRoot) {
        createAnimators(sceneRoot);
        runAnimators();
    }

    /** Starts the created animators; with none, the transition starts and ends at once. */
    public void runAnimators() {
        startTransitions();
        for (Object animator : animators) {
            startTransitions();
            running.add(animator);
            ((Animator) animator).addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animation.removeListener(this);
                    running.remove(animation);
                    end();
                }
            });
            ((Animator) animator).start();
        }
        animators.clear();
        end();
    }

    /** Begins a run; the first one tells the listeners that the transition starts. */
    public void startTransitions() {
        if (instances++ == 0) {
            notifyListeners(true);
        }
    }

    /** Ends a run; the last one tells the listeners that the transition ended. */
    public void end() {
        if (--instances == 0) {
            notifyListeners(false);
        }
    }

    private void notifyListeners(boolean start) {
        for (Object listener : new ArrayList(listeners)) {
            if (start) {
                ((TransitionListenerAdapter) listener).onTransitionStart(this);
            } else {
                ((TransitionListenerAdapter) listener).onTransitionEnd(this);
            }
        }
    }

    public void pause(View sceneRoot) {
        for (Object animator : running) {
            ((Animator) animator).pause();
        }
    }

    public void resume(View sceneRoot) {
        for (Object animator : running) {
            ((Animator) animator).resume();
        }
    }
}
