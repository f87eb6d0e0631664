package androidx.activity;

import com.google.android.material.carousel.CarouselLayoutManager;

/** Work posted to a view's queue; kind 6 refreshes a carousel layout manager's keylines. */
public final class PostedTask implements Runnable {
    public final int kind;
    public final Object target;

    public PostedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 6:
                ((CarouselLayoutManager) target).refreshKeylineState();
                break;
        }
    }
}
