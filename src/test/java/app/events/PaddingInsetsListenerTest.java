/*
 * Checks how the main activity handles system bar insets. In the default mode, the web view's
 * parent is padded by the bar sizes. The web view's layout algorithm stays NARROW_COLUMNS until
 * the activity's content width and height are set, then becomes TEXT_AUTOSIZING on the next
 * dispatch. The second test calls a PaddingInsetsListener in mode 1 directly on the web view. The
 * class-level qualifiers fix the screen size for both tests.
 */
package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import quattro.app.BossAppMainActivity;
import view.WindowInsetsCompat;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h2400dp-mdpi")
public class PaddingInsetsListenerTest {

    /**
     * Only top and bottom system bar insets are set; left and right stay zero.
     */
    static WindowInsets bars(int top, int bottom) {
        return new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, top, 0, bottom)).build();
    }

    @Test
    public void rootIsPaddedBySystemBarsAndThePageFitsOnceItsSizeIsKnown() {
        BossAppMainActivity activity = Robolectric.buildActivity(BossAppMainActivity.class).setup().get();
        View root = (View) activity.webView.getParent();
        root.dispatchApplyWindowInsets(bars(100, 50));
        assertEquals(100, root.getPaddingTop());
        assertEquals(50, root.getPaddingBottom());
        // The content size is still unset here, so the layout algorithm keeps its NARROW_COLUMNS
        // value.
        assertEquals(WebSettings.LayoutAlgorithm.NARROW_COLUMNS, activity.webView.getSettings().getLayoutAlgorithm());

        activity.contentWidth = 540;
        activity.contentHeight = 900;
        // The same insets are dispatched again. With the content size now known, the layout
        // algorithm switches.
        root.dispatchApplyWindowInsets(bars(100, 50));
        assertEquals(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING, activity.webView.getSettings().getLayoutAlgorithm());
    }

    @Test
    public void otherModeFitsWithoutPaddingAndPassesInsetsOn() {
        BossAppMainActivity activity = Robolectric.buildActivity(BossAppMainActivity.class).setup().get();
        activity.contentWidth = 540;
        activity.contentHeight = 900;
        WindowInsetsCompat insets = new WindowInsetsCompat(bars(100, 50));
        // In mode 1 the listener returns the very insets object it received and leaves the web
        // view unpadded, yet it still fits the page once the size is known.
        assertSame(insets, new PaddingInsetsListener(1, activity).onApplyWindowInsets(activity.webView, insets));
        assertEquals(0, activity.webView.getPaddingTop());
        assertEquals(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING, activity.webView.getSettings().getLayoutAlgorithm());
    }
}
