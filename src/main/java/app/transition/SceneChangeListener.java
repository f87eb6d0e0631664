/*
 * Waits for the scene root's next pre-draw, when the change that beginDelayedTransition announced
 * has been laid out: the root stops being pending, its transition captures the end values and
 * plays, and is kept among the root's running transitions until it ends. If the root is detached
 * first, it stops being pending and the transitions it paused resume.
 */
package app.transition;

import android.util.ArrayMap;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;

public final class SceneChangeListener extends TransitionListenerAdapter
        implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
    public Transition transition;
    public FrameLayout sceneRoot;

    private void removeListeners() {
        sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
        sceneRoot.removeOnAttachStateChangeListener(this);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        removeListeners();
        TransitionManager.PENDING_SCENES.remove(sceneRoot);
        resumeAll((ArrayList) TransitionManager.getRunningTransitions().get(sceneRoot));
    }

    @Override
    public boolean onPreDraw() {
        removeListeners();
        if (!TransitionManager.PENDING_SCENES.remove(sceneRoot)) {
            return true;
        }
        ArrayMap runningTransitions = TransitionManager.getRunningTransitions();
        ArrayList running = (ArrayList) runningTransitions.get(sceneRoot);
        ArrayList previous = null;
        if (running == null) {
            running = new ArrayList();
            runningTransitions.put(sceneRoot, running);
        } else if (!running.isEmpty()) {
            previous = new ArrayList(running);
        }
        running.add(transition);
        transition.addListener(this);
        transition.captureValues(sceneRoot, false);
        resumeAll(previous);
        transition.playTransition(sceneRoot);
        return true;
    }

    private void resumeAll(ArrayList transitions) {
        if (transitions != null) {
            for (Object paused : transitions) {
                ((Transition) paused).resume(sceneRoot);
            }
        }
    }

    @Override
    public void onTransitionEnd(Transition ended) {
        ArrayList running = (ArrayList) TransitionManager.getRunningTransitions().get(sceneRoot);
        if (running != null) {
            running.remove(ended);
        }
        ended.removeListener(this);
    }
}
