/*
 * Animates a view by interpolating three rotation angles on each frame and turning them into the
 * transformation matrix through a Camera. initialize must run before the first frame: it resolves
 * the pivot against the view and parent sizes and creates the camera that applyTransformation
 * uses.
 */
package com.welvelia.android.theme.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view in 3D around its X, Y and Z axes, from the start angles to the end angles (in
 * degrees), around a pivot given as in {@link android.view.animation.RotateAnimation}.
 */
public class Rotate3dAnimation extends Animation {

    private final float fromX, toX, fromY, toY, fromZ, toZ;
    private final int pivotXType, pivotYType;
    private final float pivotXValue, pivotYValue;
    private float pivotX, pivotY;
    private Camera camera;

    public Rotate3dAnimation(float fromX, float toX, float fromY, float toY, float fromZ, float toZ,
                             int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
        this.fromZ = fromZ;
        this.toZ = toZ;
        this.pivotXType = pivotXType;
        this.pivotXValue = pivotXValue;
        this.pivotYType = pivotYType;
        this.pivotYValue = pivotYValue;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // resolveSize turns the pivot into pixels according to its type, e.g. RELATIVE_TO_SELF
        // with 0.5 on a 200 px wide view gives 100.
        pivotX = resolveSize(pivotXType, pivotXValue, width, parentWidth);
        pivotY = resolveSize(pivotYType, pivotYValue, height, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final Matrix matrix = t.getMatrix();
        // save and restore keep rotations from piling up across frames, so each frame rotates from
        // zero. For example, fromY 0 and toY 90 at interpolatedTime 0.5 gives 45 degrees.
        camera.save();
        camera.rotateX(fromX + (toX - fromX) * interpolatedTime);
        camera.rotateY(fromY + (toY - fromY) * interpolatedTime);
        camera.rotateZ(fromZ + (toZ - fromZ) * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the pivot to the origin before the rotation and back after it makes the view turn
        // around the pivot rather than its top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }
}
