/*
 * Checks that the carousel layout manager asks for a keyline refresh only when the RecyclerView's
 * bounds really change, and only once the posted request runs on the main looper. It also checks
 * that the debug decoration sizes its line paint from a density-scaled dimension.
 */
package app.ui.carousel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CarouselTest {

    /**
     * Counts each refresh request and skips the real work, so the test sees only how often one is
     * asked for.
     */
    static final class CountingManager extends CarouselLayoutManager {
        int refreshes;

        CountingManager() {
            super(0);
        }

        @Override
        public void refreshKeylineState() {
            refreshes++;
        }
    }

    @Test
    public void boundsChangePostsOneRefreshAndUnchangedBoundsNone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(activity);
        CountingManager manager = new CountingManager();
        rv.setLayoutManager(manager);
        activity.setContentView(rv);
        shadowOf(Looper.getMainLooper()).idle();
        // Baseline taken after the first layout, whose own refreshes are not under test.
        int before = manager.refreshes;

        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        shadowOf(Looper.getMainLooper()).idle();
        // Laying out again at identical bounds posts nothing.
        assertEquals(before, manager.refreshes);

        rv.layout(0, 0, 10, 10);
        // New bounds do not refresh at once: the count rises by exactly one only after the looper
        // runs the posted work.
        assertEquals(before, manager.refreshes);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, manager.refreshes);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void debugDecorationDrawsWithTheKeylineWidthDimension() {
        RecyclerView rv = new RecyclerView(RuntimeEnvironment.getApplication());
        CarouselDebugDecoration decoration = new CarouselDebugDecoration();
        rv.addItemDecoration(decoration);

        // Drawing the list invokes the decoration; the 10×10 bitmap only gives the canvas a
        // surface.
        rv.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));

        // 2dp at xhdpi
        assertEquals(4.0F, decoration.linePaint.getStrokeWidth(), 0.0F);
    }
}
