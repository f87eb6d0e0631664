/*
 * Lets a drag that starts on a view go on into the popup it opens: once the press has lasted a long
 * press, onForwardingStarted() opens the popup, the view's own touch is cancelled, and the rest of
 * the gesture goes to the popup's list until it ends there, when onForwardingStopped() stops it.
 */
package view.menu;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public abstract class ForwardingListener implements View.OnTouchListener {
    public final View src;
    public boolean forwarding;
    public final Runnable longPress = this::onLongPress;

    public ForwardingListener(View src) {
        this.src = src;
    }

    /** The popup to forward to, or null. */
    public abstract ShowableListMenu getPopup();

    /** Forwarding starts: shows the popup; true to forward. */
    public boolean onForwardingStarted() {
        ShowableListMenu popup = getPopup();
        if (popup != null && !popup.isShowing()) {
            popup.show();
        }
        return true;
    }

    /** Forwarding stops: dismisses a showing popup; true to stop. */
    public boolean onForwardingStopped() {
        ShowableListMenu popup = getPopup();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean wasForwarding = forwarding;
        int action = event.getActionMasked();
        if (wasForwarding) {
            forwarding = forward(event) || !onForwardingStopped();
        } else if (action == MotionEvent.ACTION_DOWN) {
            src.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            src.removeCallbacks(longPress);
        }
        return forwarding || wasForwarding;
    }

    private void onLongPress() {
        if (!src.isEnabled() || !onForwardingStarted()) {
            return;
        }
        if (src.getParent() != null) {
            src.getParent().requestDisallowInterceptTouchEvent(true);
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        src.onTouchEvent(cancel);
        cancel.recycle();
        forwarding = true;
    }

    /** Hands the event to the popup's list in the list's coordinates; false once it has ended. */
    private boolean forward(MotionEvent event) {
        ShowableListMenu popup = getPopup();
        ListView list = popup == null || !popup.isShowing() ? null : popup.getListView();
        if (list == null || !list.isShown()) {
            return false;
        }
        MotionEvent listEvent = MotionEvent.obtainNoHistory(event);
        int[] location = new int[2];
        src.getLocationOnScreen(location);
        listEvent.offsetLocation(location[0], location[1]);
        list.getLocationOnScreen(location);
        listEvent.offsetLocation(-location[0], -location[1]);
        boolean handled = list.dispatchTouchEvent(listEvent);
        listEvent.recycle();
        int action = event.getActionMasked();
        return handled && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
    }
}
