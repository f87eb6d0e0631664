/*
 * Builds a closed outline for a rectangle from four corner shapes and the four straight edges
 * between them, running clockwise from the top-right corner. buildPath first fills every corner
 * path and its transform, then derives each edge transform from where its corner ends, and only
 * then appends corner, edge, corner, edge into the output path. Edges that overlap a neighbouring
 * corner are gathered in a separate path and unioned in at the end. The arrays and scratch paths
 * are shared fields reused on every call, so builds on one instance must not overlap.
 */
package app.shape;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

import app.corner.CornerTreatment;
import app.settings.ClipStateListener;

/** Caches the edge and corner paths to be used to create the outline path. */
public final class RoundRectPathBuilder {
  // Resulting corner shapes to apply clips.
  public final ShapePath[] cornerPaths = new ShapePath[4];
  // Cached corner Matrix for each rotation.
  public final Matrix[] cornerTransforms = new Matrix[4];
  // Cached edge Matrix for each rotation.
  public final Matrix[] edgeTransforms = new Matrix[4];
  /**
   * Scratch point that receives a corner's coordinates before they go into its transform.
   */
  public final PointF pointF = new PointF();
  /**
   * Collects edges that crossed a corner; buildPath unions it into the result only when it is not
   * empty.
   */
  public final Path overlappedEdgePath = new Path();
  /**
   * Rectangle of the current bounds, rebuilt at the start of each build.
   */
  public final Path boundsPath = new Path();
  /**
   * Reused for every edge, so anything kept from it must be copied before the next edge resets it.
   */
  public final ShapePath shapePath = new ShapePath();
  /**
   * Two-element x,y buffers passed to Matrix.mapPoints, which overwrites them in place.
   */
  public final float[] pointsCompute1 = new float[2];
  public final float[] pointsCompute2 = new float[2];
  public final Path edgeIntersectionCheckPath = new Path();
  public final Path cornerIntersectionCheckPath = new Path();
  /**
   * The only constructor sets this to true, so the overlap test always runs.
   */
  public final boolean edgeIntersectionCheckEnabled;

  public RoundRectPathBuilder() {
    edgeIntersectionCheckEnabled = true;

    for (int i = 0; i < 4; i++) {
      cornerPaths[i] = new ShapePath();
      cornerTransforms[i] = new Matrix();
      edgeTransforms[i] = new Matrix();
    }
  }

  /**
   * Multiples of 90 degrees; index 4 wraps to 0, so angleOfEdge(4) equals angleOfEdge(0).
   */
  private float angleOfEdge(int edgeIndex) {
    return 90 * (edgeIndex % 4);
  }

  private int getCorner(int i) {
    return i;
  }

  /**
   * Index 0 is top-right and the order runs clockwise: 1 bottom-right, 2 bottom-left, 3 top-left;
   * any other value falls back to top-right.
   */
  private void getCoordinatesOfCorner(int cornerIndex, RectF bounds, PointF out) {
    switch (getCorner(cornerIndex)) {
      case 1:
        out.set(bounds.right, bounds.bottom);
        break;
      case 2:
        out.set(bounds.left, bounds.bottom);
        break;
      case 3:
        out.set(bounds.left, bounds.top);
        break;
      default:
        out.set(bounds.right, bounds.top);
        break;
    }
  }

  /**
   * Uses the same index-to-corner order as getCoordinatesOfCorner, so a corner's size, treatment
   * and position always refer to the same corner.
   */
  private CornerSize getCornerSizeForIndex(
      int index, ShapeAppearanceModel shapeAppearanceModel) {
    switch (getCorner(index)) {
      case 1:
        return shapeAppearanceModel.bottomRightCornerSize;
      case 2:
        return shapeAppearanceModel.bottomLeftCornerSize;
      case 3:
        return shapeAppearanceModel.topLeftCornerSize;
      default:
        return shapeAppearanceModel.topRightCornerSize;
    }
  }

  private CornerTreatment getCornerTreatmentForIndex(
      int index, ShapeAppearanceModel shapeAppearanceModel) {
    switch (getCorner(index)) {
      case 1:
        return shapeAppearanceModel.bottomRightCorner;
      case 2:
        return shapeAppearanceModel.bottomLeftCorner;
      case 3:
        return shapeAppearanceModel.topLeftCorner;
      default:
        return shapeAppearanceModel.topRightCorner;
    }
  }

  public final void buildPath(
      ShapeAppearanceModel shapeAppearanceModel,
      float interpolation,
      RectF bounds,
      ClipStateListener listener,
      Path path) {
    // The output is rewound, not replaced, so the caller's own Path object receives the new
    // outline.
    path.rewind();
    overlappedEdgePath.rewind();
    boundsPath.rewind();
    boundsPath.addRect(bounds, Path.Direction.CW);

    // All corners are prepared before any drawing because edge i ends at corner i+1, whose path
    // and transform must already exist when appendEdgePath runs.
    for (int i = 0; i < 4; i++) {
      setCornerPathAndTransform(shapeAppearanceModel, interpolation, bounds, i);
      setEdgePathAndTransform(i);
    }

    // Appending corner 0, edge 0, corner 1 and so on keeps one contour going clockwise; edge 3
    // leads back to corner 0, which close() then joins.
    for (int i = 0; i < 4; i++) {
      appendCornerPath(i, path, listener);
      appendEdgePath(i, bounds, path, listener);
    }

    path.close();
    overlappedEdgePath.close();
    // Merge in the edges that overlapped a corner, if there are any.
    if (!overlappedEdgePath.isEmpty()) {
      path.op(overlappedEdgePath, Path.Op.UNION);
    }
  }

  private void setCornerPathAndTransform(
      ShapeAppearanceModel shapeAppearanceModel, float interpolation, RectF bounds, int index) {
    CornerSize cornerSize = getCornerSizeForIndex(index, shapeAppearanceModel);
    CornerTreatment cornerTreatment = getCornerTreatmentForIndex(index, shapeAppearanceModel);
    // The treatment fills this corner's ShapePath in local coordinates, using the size resolved
    // against the current bounds.
    cornerTreatment.getCornerPath(
        cornerPaths[index], interpolation, cornerSize.getCornerSize(bounds));
    // Rotation for corner i is 90 times (i+1) mod 4: 90, 180, 270 and then 0 for corner 3.
    float angle = angleOfEdge(index + 1);
    cornerTransforms[index].reset();
    getCoordinatesOfCorner(index, bounds, pointF);
    // setTranslate followed by preRotate rotates local points first and then moves them onto the
    // corner; with bounds right 100 and top 0, corner 0 is rotated by 90 degrees and placed at
    // (100, 0).
    cornerTransforms[index].setTranslate(pointF.x, pointF.y);
    cornerTransforms[index].preRotate(angle);
  }

  private void setEdgePathAndTransform(int index) {
    pointsCompute1[0] = cornerPaths[index].endX;
    pointsCompute1[1] = cornerPaths[index].endY;
    // The edge starts where the corner path ends, found by mapping the corner's local end point
    // into shape coordinates.
    cornerTransforms[index].mapPoints(pointsCompute1);
    float angle = angleOfEdge(index + 1);
    edgeTransforms[index].reset();
    // Same rotation as its corner, so the edge continues in the direction the corner finished.
    edgeTransforms[index].setTranslate(pointsCompute1[0], pointsCompute1[1]);
    edgeTransforms[index].preRotate(angle);
  }

  private void appendCornerPath(int index, Path path, ClipStateListener clipStateListener) {
    ShapePath shapePath = cornerPaths[index];
    // A corner's local start is taken as (0, startY); mapping it gives the point where the outline
    // enters this corner.
    pointsCompute1[0] = 0.0F;
    pointsCompute1[1] = shapePath.startY;
    cornerTransforms[index].mapPoints(pointsCompute1);
    // Only corner 0 opens the contour; the others draw a straight line from the end of the
    // previous edge, which also bridges an edge that was moved to overlappedEdgePath.
    if (index == 0) {
      path.moveTo(pointsCompute1[0], pointsCompute1[1]);
    } else {
      path.lineTo(pointsCompute1[0], pointsCompute1[1]);
    }
    shapePath.applyToPath(cornerTransforms[index], path);
    // With a listener, this corner's flag (indices 0 to 3; edges use 4 to 7) is cleared and a
    // copied matrix and copied operation list are stored, so later builds that reuse
    // cornerTransforms leave the stored clip unchanged.
    if (clipStateListener != null) {
      ShapeClipState clipState = (ShapeClipState) clipStateListener.clipState;
      clipState.operationFlags.set(index, false);
      shapePath.rotateTo(shapePath.currentAngle);
      Matrix transform = new Matrix(cornerTransforms[index]);
      ArrayList operations = new ArrayList<>(shapePath.operations);
      clipState.cornerOperations[index] = new MatrixClipOperation(operations, transform);
    }
  }

  private void appendEdgePath(
      int pathIndex,
      RectF bounds,
      Path path,
      ClipStateListener clipStateListener) {
    // Edge i joins corner i to corner i+1, wrapping so edge 3 runs to corner 0.
    int nextPathIndex = (pathIndex + 1) % 4;
    pointsCompute1[0] = cornerPaths[pathIndex].endX;
    pointsCompute1[1] = cornerPaths[pathIndex].endY;
    cornerTransforms[pathIndex].mapPoints(pointsCompute1);
    pointsCompute2[0] = 0.0F;
    pointsCompute2[1] = cornerPaths[nextPathIndex].startY;
    cornerTransforms[nextPathIndex].mapPoints(pointsCompute2);
    // Edge length is the gap between the mapped end of this corner and the mapped start of the
    // next; points (100, 10) and (100, 90) give 80, so edgeBound is 79.999, while corners that
    // touch give 0 after the clamp.
    float distanceBetweenEdges =
        (float) Math.hypot(pointsCompute1[0] - pointsCompute2[0], pointsCompute1[1] - pointsCompute2[1]);
    float edgeBound = Math.max(distanceBetweenEdges - 0.001f, 0.0f);
    pointsCompute1[0] = cornerPaths[pathIndex].endX;
    pointsCompute1[1] = cornerPaths[pathIndex].endY;
    cornerTransforms[pathIndex].mapPoints(pointsCompute1);
    float distanceToEdge;
    if (pathIndex == 1 || pathIndex == 3) {
      distanceToEdge = Math.abs(bounds.centerX() - pointsCompute1[0]);
    } else {
      distanceToEdge = Math.abs(bounds.centerY() - pointsCompute1[1]);
    }

    // The shared shapePath is cleared so it holds only this edge's segment.
    shapePath.reset(0.0F, 270.0F, 0.0F);
    // Straight edge between the two corners.
    shapePath.lineTo(edgeBound, 0.0F);
    // The edge is first drawn into a scratch path so it can be tested against both neighbouring
    // corners without touching the outline.
    edgeIntersectionCheckPath.reset();
    shapePath.applyToPath(edgeTransforms[pathIndex], edgeIntersectionCheckPath);
    // An edge that overlaps either neighbour goes into overlappedEdgePath as its own subpath
    // instead of the outline, to be merged by the union in buildPath.
    if (edgeIntersectionCheckEnabled
        && (checkCornerOverlap(edgeIntersectionCheckPath, pathIndex)
        || checkCornerOverlap(edgeIntersectionCheckPath, nextPathIndex))) {
      edgeIntersectionCheckPath.op(edgeIntersectionCheckPath, boundsPath, Path.Op.DIFFERENCE);
      pointsCompute1[0] = 0.0F;
      pointsCompute1[1] = shapePath.startY;
      edgeTransforms[pathIndex].mapPoints(pointsCompute1);
      overlappedEdgePath.moveTo(pointsCompute1[0], pointsCompute1[1]);
      shapePath.applyToPath(edgeTransforms[pathIndex], overlappedEdgePath);
    } else {
      shapePath.applyToPath(edgeTransforms[pathIndex], path);
    }

    // Same recording as for corners, using flag index pathIndex + 4 and copies of the edge
    // transform and of the shared shapePath's operations.
    if (clipStateListener != null) {
      ShapeClipState clipState = (ShapeClipState) clipStateListener.clipState;
      clipState.operationFlags.set(pathIndex + 4, false);
      shapePath.rotateTo(shapePath.currentAngle);
      Matrix transform = new Matrix(edgeTransforms[pathIndex]);
      ArrayList operations = new ArrayList<>(shapePath.operations);
      clipState.edgeOperations[pathIndex] = new MatrixClipOperation(operations, transform);
    }
  }

  /**
   * The given path is overwritten with its intersection with this corner drawn in place; the
   * result is true when that intersection's bounds have positive width and height.
   */
  public final boolean checkCornerOverlap(Path path, int cornerIndex) {
    cornerIntersectionCheckPath.reset();
    cornerPaths[cornerIndex].applyToPath(cornerTransforms[cornerIndex], cornerIntersectionCheckPath);
    RectF bounds = new RectF();
    path.computeBounds(bounds, true);
    cornerIntersectionCheckPath.computeBounds(bounds, true);
    path.op(cornerIntersectionCheckPath, Path.Op.INTERSECT);
    path.computeBounds(bounds, true);
    return !bounds.isEmpty() || bounds.width() > 1.0F && bounds.height() > 1.0F;
  }
}
