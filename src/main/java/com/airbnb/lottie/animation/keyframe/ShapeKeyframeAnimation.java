/*
 * Interpolates between the start and end shapes of a keyframe, vertex by vertex, and turns the
 * result into an Android Path. Each call writes into the same tempShapeData and tempPath, so the
 * returned Path is overwritten by the next call and must not be kept. Shapes with different curve
 * counts are interpolated only over the shorter count, after a logged warning. Drawing tracks the
 * pen position in the static MiscUtils.pathFromDataCurrentPoint, which is shared with other code
 * and holds the last vertex afterwards.
 */
package com.airbnb.lottie.animation.keyframe;

import android.graphics.Path;
import android.graphics.PointF;

import com.airbnb.lottie.model.CubicCurveData;
import com.airbnb.lottie.model.content.ShapeData;
import com.airbnb.lottie.utils.Logger;
import com.airbnb.lottie.utils.MiscUtils;
import com.airbnb.lottie.value.Keyframe;

import java.util.ArrayList;
import java.util.List;

public final class ShapeKeyframeAnimation extends BaseKeyframeAnimation<ShapeData, Path> {
    /**
     * Scratch shape reused by every getValue call; its curve list is resized to match each
     * keyframe pair.
     */
    public final ShapeData   tempShapeData = new ShapeData();
    /**
     * Returned from every call, so all callers hold this one instance.
     */
    public final Path        tempPath      = new Path();

    public ShapeKeyframeAnimation(List<Keyframe<ShapeData>> keyframes) {
        super(keyframes);
    }

    @Override
    public final Path getValue(Keyframe<ShapeData> keyframe, float progress) {
        ShapeData startValue       = keyframe.startValue;
        ShapeData endValue         = keyframe.endValue;
        ShapeData tempShapeData    = this.tempShapeData;
        if (tempShapeData.initialPoint == null) tempShapeData.initialPoint = new PointF();
        boolean                                    startClosed    = startValue.closed;
        // The result is closed if either keyframe shape is closed.
        tempShapeData.closed = startClosed || endValue.closed;
        ArrayList startCurves      = startValue.curves;
        int startSize      = startCurves.size();
        int endSize = endValue.curves.size();
        ArrayList endCurves        = endValue.curves;
        if (startSize != endSize) {
            Logger.warning(
                    "Curves must have the same number of control points. Shape 1: " + startCurves.size() + "\tShape 2: " + endCurves.size());
        }
        // With 4 start curves and 6 end curves, only curves 0 to 3 are interpolated and the last
        // two end curves are ignored.
        int    minPoints  = Math.min(startCurves.size(), endCurves.size());
        ArrayList curves       = tempShapeData.curves;
        // Grow or trim the reused curve list to exactly minPoints entries; for example, 5 cached
        // curves with a minimum of 3 lose indices 4 and 3, removed from the end.
        if (curves.size() < minPoints) {
            for (int i = curves.size(); i < minPoints; i++) {
                curves.add(new CubicCurveData());
            }
        }
        else if (curves.size() > minPoints) {
            for (int index = curves.size() - 1; index >= minPoints; index--) {
                int lastIndex = curves.size() - 1;
                curves.remove(lastIndex);
            }
        }
        PointF initialPoint  = startValue.initialPoint;
        PointF initialPoint2 = endValue.initialPoint;
        float  startX        = initialPoint.x;
        float  initialX      = MiscUtils.lerp(startX, initialPoint2.x, progress);
        float  initialY      = MiscUtils.lerp(initialPoint.y, initialPoint2.y, progress);
        if (tempShapeData.initialPoint == null) tempShapeData.initialPoint = new PointF();
        tempShapeData.initialPoint.set(initialX, initialY);
        // Each index is independent, so the reverse order has no effect; controlCurve1,
        // controlCurve2 and vertexCurve are the same element, whose two control points and vertex
        // are set in place.
        for (int index = curves.size() - 1; index >= 0; index--) {
            CubicCurveData    startCurve        = (CubicCurveData) startCurves.get(index);
            CubicCurveData    endCurve          = (CubicCurveData) endCurves.get(index);
            PointF            startControl1     = startCurve.controlPoint1;
            PointF            endControl1       = endCurve.controlPoint1;
            CubicCurveData    controlCurve1     = (CubicCurveData) curves.get(index);
            float             startControl1X    = startControl1.x;
            float             control1X         = MiscUtils.lerp(startControl1X, endControl1.x, progress);
            float             control1Y         = MiscUtils.lerp(startControl1.y, endControl1.y, progress);
            controlCurve1.controlPoint1.set(control1X, control1Y);
            CubicCurveData    controlCurve2     = (CubicCurveData) curves.get(index);
            PointF            startControl2     = startCurve.controlPoint2;
            float             startControl2X    = startControl2.x;
            PointF            endControl2       = endCurve.controlPoint2;
            float             control2X         = MiscUtils.lerp(startControl2X, endControl2.x, progress);
            float             control2Y         = MiscUtils.lerp(startControl2.y, endControl2.y, progress);
            controlCurve2.controlPoint2.set(control2X, control2Y);
            CubicCurveData    vertexCurve       = (CubicCurveData) curves.get(index);
            PointF            startVertex       = startCurve.vertex;
            float             startVertexX      = startVertex.x;
            PointF            endVertex         = endCurve.vertex;
            float             vertexX           = MiscUtils.lerp(startVertexX, endVertex.x, progress);
            float             vertexY           = MiscUtils.lerp(startVertex.y, endVertex.y, progress);
            vertexCurve.vertex.set(vertexX, vertexY);
        }
        Path    path    = this.tempPath;
        // Clear what the previous call drew, since the Path object is reused.
        path.reset();
        PointF        pathStart    = tempShapeData.initialPoint;
        float         pathStartX   = pathStart.x;
        float         pathStartY   = pathStart.y;
        path.moveTo(pathStartX, pathStartY);
        // The shared static point tracks where the pen is, starting at the interpolated initial
        // point.
        PointF        currentPoint = MiscUtils.pathFromDataCurrentPoint;
        currentPoint.set(pathStartX, pathStartY);
        for (int i = 0; i < curves.size(); i++) {
            CubicCurveData curveData       = (CubicCurveData) curves.get(i);
            PointF         controlPoint1   = curveData.controlPoint1;
            boolean        equals          = controlPoint1.equals(currentPoint);
            PointF         controlPoint2   = curveData.controlPoint2;
            PointF         vertex          = curveData.vertex;
            // A segment is drawn with lineTo when its first control point equals the pen position
            // and its second equals its vertex. For example, pen (0,0), controls (0,0) and (5,5)
            // and vertex (5,5) give lineTo(5,5). Any other segment is drawn as a cubic curve.
            if (!equals || !controlPoint2.equals(vertex)) {
                float control1X = controlPoint1.x;
                float control1Y = controlPoint1.y;
                float control2X = controlPoint2.x;
                float control2Y = controlPoint2.y;
                float vertexX = vertex.x;
                float vertexY = vertex.y;
                path.cubicTo(control1X, control1Y, control2X, control2Y, vertexX, vertexY);
            }
            else {
                float vertexX = vertex.x;
                float vertexY = vertex.y;
                path.lineTo(vertexX, vertexY);
            }
            // The vertex becomes the pen position for the next segment's straight-line test.
            currentPoint.set(vertex.x, vertex.y);
        }
        if (tempShapeData.closed) path.close();
        return path;
    }
}
