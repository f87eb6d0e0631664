/*
 * Checks two touch-forwarding paths of the menu code under Robolectric, using Popup as a fake menu
 * that only tracks whether it is showing. The first test resolves an action item's popup through
 * its callback, presenter and popup helper, then calls the forwarding start and stop hooks
 * directly. The second presses and holds the overflow button past the long-press timeout and then
 * releases it. Both tests wire the presenter and helpers by hand through their fields.
 */
package view.menu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuItemForwardingListenerTest {

    static final class Popup implements ShowableListMenu {
        boolean showing;

        @Override public boolean isShowing() { return showing; }

        @Override public void show() { showing = true; }

        @Override public void dismiss() { showing = false; }

        @Override public ListView getListView() { return null; }
    }

    /**
     * Returns a helper whose popup field is set directly to the given fake.
     */
    private static MenuPopupHelper holder(ShowableListMenu popup) {
        MenuPopupHelper holder = new MenuPopupHelper();
        holder.popup = popup;
        return holder;
    }

    @Test
    public void actionItemHooksReachTheSubmenuPopup() {
        // The item's constructor already installs its own forwarding listener; the test drives a
        // second one built on the same item.
        ActionMenuItemView item = new ActionMenuItemView(RuntimeEnvironment.getApplication());
        MenuItemForwardingListener listener = new MenuItemForwardingListener(item);
        ActionMenuPresenter presenter = new ActionMenuPresenter();
        ActionMenuPopupCallback callback = new ActionMenuPopupCallback();
        callback.presenter = presenter;
        item.popupCallback = callback;
        // The popup is looked up on each call: null while the presenter has no action-button
        // helper, and the fake once one is set.
        assertNull(listener.getPopup());
        Popup popup = new Popup();
        presenter.actionButtonPopup = holder(popup);
        assertSame(popup, listener.getPopup());

        item.itemInvoker = menuItem -> true;
        // Even with an invoker that returns true, start returns false while the popup is hidden,
        // and true once it shows.
        assertFalse(listener.onForwardingStarted());
        popup.showing = true;
        assertTrue(listener.onForwardingStarted());
        // Stopping returns true and dismisses the popup.
        assertTrue(listener.onForwardingStopped());
        assertFalse(popup.showing);
    }

    @Test
    public void longPressOnOverflowButtonOpensTheMenuAndReleaseClosesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionMenuPresenter presenter = new ActionMenuPresenter();
        Popup overflow = new Popup();
        presenter.overflowPopup = holder(overflow);
        OverflowMenuButton button = new OverflowMenuButton(activity, presenter);
        presenter.menuView = button;
        activity.setContentView(button);
        // Idling lets the content view be laid out before touches are sent.
        shadowOf(Looper.getMainLooper()).idle();

        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing the clock 10 ms past the long-press timeout fires the long press, which shows
        // the overflow popup and leaves no open runnable posted on the presenter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        assertTrue(overflow.showing);
        assertNull(presenter.postedOpenRunnable);

        now = SystemClock.uptimeMillis();
        // The release is consumed, so dispatch returns true, and it closes the popup that the long
        // press opened.
        assertTrue(button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0)));
        assertFalse(overflow.showing);
    }
}
