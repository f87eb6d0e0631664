/*
 * A transition made of others: they capture, pause and resume together and run either all at once
 * or one after the other. The set starts when its first child starts and ends when every child
 * has ended.
 */
package app.transition;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class TransitionSet extends Transition {
    public ArrayList transitions = new ArrayList();
    /** True from the first child's start until the last child's end. */
    public boolean playing;
    /** Flags of the settings given to the set; nothing here reads them. */
    public int changeFlags;
    public boolean playTogether = true;
    /** Children that have not ended yet. */
    public int activeCount;

    public TransitionSet addTransition(Transition transition) {
        transitions.add(transition);
        return this;
    }

    @Override
    public Transition clone() {
        TransitionSet clone = (TransitionSet) super.clone();
        clone.transitions = new ArrayList();
        for (Object transition : transitions) {
            clone.addTransition(((Transition) transition).clone());
        }
        return clone;
    }

    @Override
    public void captureValues(ViewGroup sceneRoot, boolean start) {
        for (Object transition : transitions) {
            ((Transition) transition).captureValues(sceneRoot, start);
        }
    }

    @Override
    public void createAnimators(ViewGroup sceneRoot) {
        for (Object transition : transitions) {
            ((Transition) transition).createAnimators(sceneRoot);
        }
    }

    @Override
    public void runAnimators() {
        if (transitions.isEmpty()) {
            startTransitions();
            end();
            return;
        }
        TransitionSetListener listener = new TransitionSetListener();
        listener.owner = this;
        for (Object transition : transitions) {
            ((Transition) transition).addListener(listener);
        }
        activeCount = transitions.size();
        if (playTogether) {
            for (Object transition : transitions) {
                ((Transition) transition).runAnimators();
            }
        } else {
            // Each child's end runs the next one's animators.
            for (int i = 1; i < transitions.size(); i++) {
                ((Transition) transitions.get(i - 1))
                        .addListener(new TransitionSetListener((Transition) transitions.get(i)));
            }
            ((Transition) transitions.get(0)).runAnimators();
        }
    }

    @Override
    public void pause(View sceneRoot) {
        for (Object transition : transitions) {
            ((Transition) transition).pause(sceneRoot);
        }
    }

    @Override
    public void resume(View sceneRoot) {
        for (Object transition : transitions) {
            ((Transition) transition).resume(sceneRoot);
        }
    }
}
