/*
 * Animation that turns a view about its vertical axis using a Camera, combining a Y rotation with
 * a depth translation. Each frame interpolates the angle linearly and builds the camera matrix. It
 * then shifts the matrix so the turn pivots on (centerX, centerY) instead of the top-left corner.
 */
package com.ixtavia.android.ads;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view about its Y axis, moving it back in depth as it turns.
 */
final class FlipAnimation extends Animation {

    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depth;
    private final boolean reverse;
    /**
     * One Camera per animation, reused on every frame.
     */
    private final Camera camera = new Camera();

    FlipAnimation(final float fromDegrees, final float toDegrees, final float centerX, final float centerY,
            final float depth, final boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depth = depth;
        this.reverse = reverse;
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        // Linear in interpolatedTime; for example, going from 90 to 0, at t = 0.25 the angle is
        // 67.5 degrees.
        final float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        final Matrix matrix = t.getMatrix();

        // save and restore undo this frame's translate and rotate, so the reused Camera starts
        // clean on the next frame.
        camera.save();
        // With reverse false, depth starts full and comes forward to 0; with true it goes from 0
        // back to full. With depth 160 at t = 0.25 this gives 120 or 40.
        camera.translate(0.0f, 0.0f, reverse ? depth * interpolatedTime : depth * (1.0f - interpolatedTime));
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // preTranslate moves the pivot to the origin before the rotation, and postTranslate moves
        // it back afterwards.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
