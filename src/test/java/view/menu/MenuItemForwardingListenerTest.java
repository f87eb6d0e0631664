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

    static final class Popup implements c0_2 {
        boolean showing;

        @Override public boolean b() { return showing; }

        @Override public void show() { showing = true; }

        @Override public void dismiss() { showing = false; }

        @Override public ListView getListView() { return null; }
    }

    private static w_2 holder(c0_2 popup) {
        w_2 holder = new w_2();
        holder.popup = popup;
        return holder;
    }

    @Test
    public void actionItemHooksReachTheSubmenuPopup() {
        ActionMenuItemView item = new ActionMenuItemView(RuntimeEnvironment.getApplication());
        MenuItemForwardingListener listener = new MenuItemForwardingListener(item);
        k.k_2 presenter = new k.k_2();
        k.h callback = new k.h();
        callback.a = presenter;
        item.r = callback;
        assertNull(listener.b());
        Popup popup = new Popup();
        presenter.y = holder(popup);
        assertSame(popup, listener.b());

        item.p = menuItem -> true;
        assertFalse(listener.c());
        popup.showing = true;
        assertTrue(listener.c());
        assertTrue(listener.d());
        assertFalse(popup.showing);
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
