/*
 * Flips one view to another by rotating around the X or Y axis through a pivot given as fractions
 * of the view's size, hiding the front view and showing the back one at the halfway point.
 * initialize sets the pivot and camera that applyTransformation uses, so it must run before the
 * first frame. The animation lasts 300 ms and keeps its final state.
 */
package com.privatro.android.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {

    private View frontView;
    private View backView;
    private double relativeX;
    private double relativeY;
    private Axis axis;
    private float pivotX;
    private float pivotY;
    private Camera camera;
    /**
     * reversed starts true and nothing in this class changes it, so the rotation always runs in
     * the negative direction.
     */
    private boolean reversed = true;

    public FlipAnimation(View frontView, View backView, double relativeX, double relativeY, Axis axis) {
        this.frontView = frontView;
        this.backView = backView;
        this.relativeX = relativeX;
        this.relativeY = relativeY;
        this.axis = axis;

        this.setDuration(300);
        this.setFillAfter(true);
        this.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation tforms) {
        // The PI factors cancel, leaving 180 degrees times progress. After the midpoint 180 is
        // subtracted, so the back view turns from -90 to 0; e.g. 0.25 gives 45 and 0.75 gives -45
        // before negation.
        float degrees = (float) (interpolatedTime * Math.PI * 180.0 / Math.PI);
        if (interpolatedTime >= 0.5f) {
            degrees -= 180.f;
            frontView.setVisibility(View.GONE);
            backView.setVisibility(View.VISIBLE);
        }

        if (reversed) {
            degrees = -degrees;
        }

        final Matrix transformationMatrix = tforms.getMatrix();

        camera.save();
        switch (axis) {
            case X_AXIS: {
                camera.rotateX(degrees);
                break;
            }

            case Y_AXIS: {
                camera.rotateY(degrees);
                break;
            }
        }
        camera.getMatrix(transformationMatrix);
        camera.restore();

        // Shifting by the pivot before and back after makes the rotation turn around the pivot
        // instead of the view's top-left corner.
        transformationMatrix.preTranslate(-pivotX, -pivotY);
        transformationMatrix.postTranslate(pivotX, pivotY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

        // The pivot scales the relative fractions by the measured size, e.g. relativeX 0.5 on a
        // 400px-wide view puts pivotX at 200.
        this.pivotX = (float) (width * this.relativeX);
        this.pivotY = (float) (height * this.relativeY);
        this.camera = new Camera();
    }

    public enum Axis {
        X_AXIS,
        Y_AXIS
    }
}
