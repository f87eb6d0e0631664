/*
 * Exercises delayed transitions on a laid-out frame that holds one 10×10 child. Beginning a
 * transition marks the root pending, the next pre-draw captures the new layout and starts the
 * transition, and idling the main looper plays it to its end. The static pending set and the
 * running-transitions map are read directly to follow a scene from pending to running to finished.
 */
package app.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.ArrayMap;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransitionManagerTest {

    private Activity activity;
    private FrameLayout root;
    private View child;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        child = new View(activity);
        root.addView(child, new FrameLayout.LayoutParams(10, 10));
        activity.setContentView(root);
        // Idling runs the pending layout pass, so the root counts as laid out before any
        // transition begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void laidOutRootIsPendingUntilPreDrawThenItsTransitionPlays() {
        // Fetched before the transition begins; the later lookups rely on this being the same map
        // that the manager fills for the root.
        ArrayMap running = TransitionManager.getRunningTransitions();
        TransitionManager.beginDelayedTransition(root, new ChangeBounds());
        assertTrue(TransitionManager.PENDING_SCENES.contains(root));
        child.layout(0, 0, 40, 40);
        root.getViewTreeObserver().dispatchOnPreDraw();

        assertFalse(TransitionManager.PENDING_SCENES.contains(root));
        assertEquals(1, ((ArrayList) running.get(root)).size());
        // The child still shows its start width of 10 because the animation has not advanced; one
        // second of looper time brings it to the end width of 40.
        assertEquals(10, child.getWidth());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(40, child.getWidth());
        assertTrue(((ArrayList) running.get(root)).isEmpty());
    }

    @Test
    public void defaultTransitionFadesAHiddenViewOutBeforeItDisappears() {
        ArrayMap running = TransitionManager.getRunningTransitions();
        TransitionManager.beginDelayedTransition(root, null);
        child.setVisibility(View.INVISIBLE);
        root.getViewTreeObserver().dispatchOnPreDraw();

        TransitionSet set = (TransitionSet) ((ArrayList) running.get(root)).get(0);
        assertTrue(set.playing);
        // While the fade-out plays, the child is kept visible. Only when the set ends does it take
        // its new INVISIBLE state, with its transition alpha back at 1.
        assertEquals(View.VISIBLE, child.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(set.playing);
        assertEquals(View.INVISIBLE, child.getVisibility());
        assertEquals(1.0F, child.getTransitionAlpha(), 0.0F);
        assertTrue(((ArrayList) running.get(root)).isEmpty());
    }

    @Test
    public void rootNeverLaidOutIsIgnored() {
        FrameLayout detached = new FrameLayout(activity);
        TransitionManager.beginDelayedTransition(detached, new ChangeBounds());
        // A root that has had no layout pass yet is not queued at all.
        assertFalse(TransitionManager.PENDING_SCENES.contains(detached));
    }
}
