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

@RunWith(RobolectricTestRunner.class)
public class MenuItemForwardingListenerTest {

    static final class Popup implements c0_2 {
        boolean showing;

        @Override
        public boolean b() {
            return showing;
        }

        @Override
        public void show() {
            showing = true;
        }

        @Override
        public void dismiss() {
            showing = false;
        }

        @Override
        public ListView getListView() {
            return null;
        }
    }

    private static w_2 holder(c0_2 popup) {
        w_2 holder = new w_2();
        holder.popup = popup;
        return holder;
    }

    @Test
    public void actionItemHooksReachTheSubmenuPopup() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionMenuItemView item = new ActionMenuItemView(activity);
        MenuItemForwardingListener listener = new MenuItemForwardingListener(item);
        assertNull(listener.b());
        k.k_2 presenter = new k.k_2();
        k.h callback = new k.h();
        callback.a = presenter;
        item.r = callback;
        assertNull(listener.b());
        Popup popup = new Popup();
        presenter.y = holder(popup);
        assertSame(popup, listener.b());

        assertFalse(listener.c());
        item.p = menuItem -> false;
        assertFalse(listener.c());
        item.p = menuItem -> true;
        assertFalse(listener.c());
        popup.showing = true;
        assertTrue(listener.c());
        assertTrue(listener.d());
        assertFalse(popup.showing);
    }

    @Test
    public void overflowHooksReachTheOverflowPopupAndHoldWhileItOpens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        k.k_2 presenter = new k.k_2();
        MenuItemForwardingListener listener =
                new MenuItemForwardingListener(new k.j_2(activity, presenter), new k.j_2(activity, presenter));
        assertNull(listener.b());
        Popup overflow = new Popup();
        presenter.x = holder(overflow);
        assertSame(overflow, listener.b());

        presenter.z = new Object();
        assertFalse(listener.d());
        presenter.z = null;
        overflow.showing = true;
        assertTrue(listener.d());
        assertFalse(overflow.showing);
    }

    @Test
    public void longPressOnOverflowButtonOpensTheMenuAndReleaseClosesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        k.k_2 presenter = new k.k_2();
        Popup overflow = new Popup();
        presenter.x = holder(overflow);
        k.j_2 button = new k.j_2(activity, presenter);
        presenter.menuView = button;
        activity.setContentView(button);
        shadowOf(Looper.getMainLooper()).idle();

        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        assertTrue(overflow.showing);
        assertNull(presenter.z);

        now = SystemClock.uptimeMillis();
        assertTrue(button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0)));
        assertFalse(overflow.showing);
    }
}
