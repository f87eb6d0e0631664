/*
 * Draws one line per keyline entry over a carousel RecyclerView during onDraw. The carousel layout
 * manager's orientation helper decides how far each line reaches and whether it runs vertically or
 * horizontally. The paint is created once, and its width and colour are set again on every draw
 * pass.
 */
package app.ui.carousel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import app.support.RecyclerDecoration;
import app.support.RecyclerLayout;

import com.google.android.material.carousel.CarouselLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.roland.boss_dual_cube_bass_lx_editor.R;

public final class CarouselDebugDecoration extends RecyclerDecoration {

    public final Paint linePaint;
    /**
     * Wraps an empty ArrayList as unmodifiable, so adding through this reference throws
     * UnsupportedOperationException and the draw loop draws nothing while it stays empty.
     */
    public final List keylines;

    public CarouselDebugDecoration() {
        linePaint = new Paint();
        keylines = Collections.unmodifiableList(new ArrayList());
        linePaint.setStrokeWidth(5);
        linePaint.setColor(Color.MAGENTA);
    }

    @Override
    public final void onDraw(Canvas c, RecyclerView parent) {
        // The width comes from a dimension resource and replaces the 5 pixels set in the
        // constructor on every pass.
        float strokeWidth = parent.getResources().getDimension(R.dimen.m3_carousel_debug_keyline_width);
        linePaint.setStrokeWidth(strokeWidth);
        for (KeylineInfo keyline : (List<KeylineInfo>) keylines) {
            // Blend magenta towards blue with a ratio of 0.
            float ratio = 0.0F;
            float inverseRatio = 1.0F - ratio;
            // With ratio 0 each channel takes magenta's value, so the result is opaque magenta:
            // alpha 255, red 255, green 0, blue 255.
            float alpha = Color.alpha(Color.MAGENTA) * inverseRatio + Color.alpha(Color.BLUE) * ratio;
            float red = Color.red(Color.MAGENTA) * inverseRatio + Color.red(Color.BLUE) * ratio;
            float green = Color.green(Color.MAGENTA) * inverseRatio + Color.green(Color.BLUE) * ratio;
            float blue = Color.blue(Color.MAGENTA) * inverseRatio + Color.blue(Color.BLUE) * ratio;
            linePaint.setColor(Color.argb((int) alpha, (int) red, (int) green, (int) blue));

            CarouselLayoutManager carouselLayoutManager = (CarouselLayoutManager) parent.getLayoutManager();
            if (carouselLayoutManager.isHorizontal()) {
                CarouselOrientation helper = carouselLayoutManager.orientationHelper;
                RecyclerLayout layout = helper.layoutManager;
                // This vertical line sits at x 0. Orientation 0 spans the full height, and any
                // other orientation stays inside the top and bottom padding.
                int top = helper.orientation == 0 ? 0 : layout.getPaddingTop();
                int bottom = helper.orientation == 0
                        ? layout.height
                        : layout.height - layout.getPaddingBottom();
                c.drawLine(
                        0,
                        top,
                        0,
                        bottom,
                        linePaint
                );
            } else {
                CarouselOrientation helper = carouselLayoutManager.orientationHelper;
                RecyclerLayout layout = helper.layoutManager;
                // This horizontal line sits at y 0. Orientation 0 is inset by the left and right
                // padding, and any other orientation spans the full width.
                int start = helper.orientation == 0 ? layout.getPaddingLeft() : 0;
                int end = helper.orientation == 0
                        ? layout.width - layout.getPaddingRight()
                        : layout.width;
                c.drawLine(
                        start,
                        0,
                        end,
                        0,
                        linePaint
                );
            }

        }
    }
}
