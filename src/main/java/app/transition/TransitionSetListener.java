/*
 * Drives transition sets through listener callbacks, with the behaviour chosen by mode. In mode 0,
 * each end runs the owner's animators, which chains one transition to the next. In mode 1, the
 * first child start begins the set, and each child end counts down the set's activeCount. Every
 * listener removes itself once its transition ends.
 */
package app.transition;

public final class TransitionSetListener extends TransitionListenerAdapter {
    // 0: starts the next transition of a sequence, 1: tracks the running children of a set
    public final int mode;
    /**
     * In mode 0 this may be any Transition; in mode 1 it must be a TransitionSet, or the casts
     * below throw.
     */
    public Transition owner;

    public TransitionSetListener() {
        this.mode = 1;
    }

    @Override
    public final void onTransitionEnd(Transition transition) {
        switch (this.mode) {
            case 0:
                this.owner.runAnimators();
                transition.removeListener(this);
                return;
            default:
                TransitionSet transitionSet = (TransitionSet) this.owner;
                // With activeCount 3, the first two ends leave 2 and 1, and only the third clears
                // playing and calls end().
                int remaining = transitionSet.activeCount - 1;
                transitionSet.activeCount = remaining;
                if (remaining == 0) {
                    transitionSet.playing = false;
                    transitionSet.end();
                }
                transition.removeListener(this);
                return;
        }
    }

    @Override
    public void onTransitionStart(Transition transition) {
        switch (this.mode) {
            case 1:
                TransitionSet transitionSet = (TransitionSet) this.owner;
                // The playing flag ensures that only the first child start calls startTransitions.
                if (!transitionSet.playing) {
                    transitionSet.startTransitions();
                    transitionSet.playing = true;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public TransitionSetListener(Transition owner) {
        this.mode = 0;
        this.owner = owner;
    }
}
