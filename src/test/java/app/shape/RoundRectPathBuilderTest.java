/*
 * Native-graphics Robolectric tests of RoundRectPathBuilder. The builder turns a
 * ShapeAppearanceModel and bounds into a Path by asking each corner treatment for its corner path
 * and joining the corners with edges. When a listener holding a ShapeClipState is given, the
 * corner and edge operations are recorded into it. Outputs are compared by XOR against a rectangle
 * or by region membership. checkCornerOverlap is checked for clipping a path to a corner's area.
 */
package app.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.corner.CornerTreatment;
import app.midi.MidiSessionState;
import app.settings.ClipStateListener;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundRectPathBuilderTest {

    /** Cuts its corner straight and notes the call. */
    static final class Chamfer extends CornerTreatment {
        final String name;
        final List<String> calls;

        Chamfer(String name, List<String> calls) {
            this.name = name;
            this.calls = calls;
        }

        @Override
        public void getCornerPath(ShapePath shapePath, float interpolation, float size) {
            // Recording the name makes the builder's corner order visible. The length of the
            // straight cut scales with size × interpolation.
            calls.add(name);
            shapePath.reset(size * interpolation, 180.0F, 90.0F);
            shapePath.lineTo(size * interpolation, 0.0F);
        }
    }

    private static Region region(Path path) {
        Region region = new Region();
        // The clip region reaches 10 past each side of the 100 × 100 bounds, so the whole outline
        // turns into the region.
        region.setPath(path, new Region(-10, -10, 110, 110));
        return region;
    }

    @Test
    public void defaultShapeWithZeroCornersIsTheBoundsRectangle() {
        Path out = new Path();
        // A fresh MidiSessionState snapshot gives the default model with zero-size corners. The
        // null listener means nothing is recorded.
        new RoundRectPathBuilder().buildPath(new MidiSessionState().snapshot(), 1.0F,
                new RectF(0, 0, 100, 100), null, out);

        Path rect = new Path();
        rect.addRect(0, 0, 100, 100, Path.Direction.CW);
        Path difference = new Path();
        assertTrue(difference.op(out, rect, Path.Op.XOR));
        // The XOR of the two paths is empty only when they cover exactly the same area.
        assertTrue(difference.isEmpty());
    }

    @Test
    public void cornersRunClockwiseFromTopRightAndEveryPartIsRecorded() {
        List<String> calls = new ArrayList<>();
        ShapeAppearanceModel model = new MidiSessionState().snapshot();
        model.topLeftCorner = new Chamfer("topLeft", calls);
        model.topRightCorner = new Chamfer("topRight", calls);
        model.bottomRightCorner = new Chamfer("bottomRight", calls);
        model.bottomLeftCorner = new Chamfer("bottomLeft", calls);
        model.topLeftCornerSize = model.topRightCornerSize = model.bottomRightCornerSize =
                model.bottomLeftCornerSize = new AbsoluteCornerSize(10.0F);
        ShapeClipState state = new ShapeClipState();
        // All eight operation bits are set before the build, and the build clears every one of
        // them.
        state.operationFlags.set(0, 8);
        ClipStateListener listener = new ClipStateListener();
        listener.clipState = state;
        Path out = new Path();

        new RoundRectPathBuilder().buildPath(model, 1.0F, new RectF(0, 0, 100, 100), listener, out);

        assertEquals(Arrays.asList("topRight", "bottomRight", "bottomLeft", "topLeft"), calls);
        Region outline = region(out);
        // The 10-unit cuts remove the corner points (1, 1) and (98, 98), while the center stays
        // inside.
        assertTrue(outline.contains(50, 50));
        assertFalse(outline.contains(1, 1));
        assertFalse(outline.contains(98, 98));
        assertTrue(state.operationFlags.isEmpty());
        // Edge 0 starts where the top-right chamfer ends, (100, 10), and runs 80 down to (100, 90).
        float[] start = {0, 0};
        state.edgeOperations[0].matrix.mapPoints(start);
        assertEquals(100.0F, start[0], 1e-3F);
        assertEquals(10.0F, start[1], 1e-3F);
        assertEquals(1, state.cornerOperations[3].operations.size());
    }

    @Test
    public void cornerOverlapIsTheIntersectionWithTheCorner() {
        ShapeAppearanceModel model = new MidiSessionState().snapshot();
        // Only the top-right corner gets a size, 20. Corner index 0 below is that corner, in line
        // with a build order that starts at the top right.
        model.topRightCornerSize = new AbsoluteCornerSize(20.0F);
        RoundRectPathBuilder builder = new RoundRectPathBuilder();
        builder.buildPath(model, 1.0F, new RectF(0, 0, 100, 100), null, new Path());

        Path touching = new Path();
        touching.addRect(70, 0, 100, 30, Path.Direction.CW);
        // The 30-unit square is cut down to the corner's 20-unit square, and the call returns
        // true. The bounds check shows that the passed path itself is changed.
        assertTrue(builder.checkCornerOverlap(touching, 0));
        RectF bounds = new RectF();
        touching.computeBounds(bounds, true);
        assertEquals(new RectF(80, 0, 100, 20), bounds);

        Path away = new Path();
        away.addRect(40, 40, 60, 60, Path.Direction.CW);
        // A square in the middle never reaches the corner, so the result is false.
        assertFalse(builder.checkCornerOverlap(away, 0));
    }
}
