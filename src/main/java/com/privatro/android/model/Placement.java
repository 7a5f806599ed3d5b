/*
 * Tracks where an element sits on a design: scale, top-left offset, rotation in radians, and
 * unrotated width and height. getTransform turns these into a Transform matrix. scale and
 * translate change the current values relative to what they are, and setRotation replaces the
 * rotation. reset returns scale and offset to the values given at construction, and
 * getRotatedWidth and getRotatedHeight report the box size after quarter-turn rotation.
 */
package com.privatro.android.model;

import java.util.Locale;

public class Placement {
  @SuppressWarnings("unused")
  private static final String TAG = Placement.class.getSimpleName();

  private double currentHeight;
  private double currentLeft;
  private double currentRotation;
  private double currentScale;
  private double currentTop;
  private double currentWidth;

  /**
   * Only scale and offset keep originals; rotation, width and height have nothing to reset to.
   */
  private double originalLeft;
  private double originalScale;
  private double originalTop;

  public Placement(double originalScale, double originalLeft, double originalTop,
                   double originalRotation, double originalWidth, double originalHeight) {
    this.originalScale = originalScale;
    this.originalLeft = originalLeft;
    this.originalTop = originalTop;

    currentScale = originalScale;
    currentLeft = originalLeft;
    currentTop = originalTop;
    currentRotation = originalRotation;
    currentWidth = originalWidth;
    currentHeight = originalHeight;
  }

  private double degreesToRadians(double degrees) {
    return (Math.PI * degrees) / 180.0;
  }

  /**
   * Rotation is bucketed into quarter turns. In [90°,180°) or at 270° and above, width and height
   * swap, so 2 radians (about 115°) returns currentWidth. A negative rotation falls through to
   * currentHeight, and values past 360° count as the last quarter.
   */
  public double getRotatedHeight() {
    if (currentRotation >= 0.0 && currentRotation < degreesToRadians(90.0)) {
      return currentHeight;
    } else if (currentRotation >= degreesToRadians(90.0) && currentRotation < degreesToRadians(180.0)) {
      return currentWidth;
    } else if (currentRotation >= degreesToRadians(180.0) && currentRotation < degreesToRadians(270.0)) {
      return currentHeight;
    } else if (currentRotation >= degreesToRadians(270.0)) {
      return currentWidth;
    }

    return currentHeight;
  }

  /**
   * Multiplies, so scale(2) then scale(0.5) returns to the starting scale.
   */
  public void scale(double scale) {
    currentScale *= scale;
  }

  public void translate(double x, double y) {
    currentLeft += x;
    currentTop += y;
  }

  public double getScale() {
    return currentScale;
  }

  public void setRotation(double rotationInRadians) {
    currentRotation = rotationInRadians;
  }

  /**
   * Builds the matrix in (a, b, c, d, e, f) order: a = d = scale·cos, b = scale·sin and c =
   * −scale·sin, with e and f the offset. The offset has width and/or height added by quadrant;
   * rotation 0 gives a = d = scale, b = c = 0, e = left, f = top, while 2 radians gives e = left +
   * width. The added width and height are not multiplied by scale.
   */
  public Transform getTransform() {
    double a;
    double d;
    double translateX = currentLeft;
    double translateY = currentTop;

    double radians = currentRotation;

    if (radians >= degreesToRadians(90.0) && radians < degreesToRadians(180.0)) {
      translateX += currentWidth;
    } else if (radians >= degreesToRadians(180.0) && radians < degreesToRadians(270.0)) {
      translateX += currentWidth;
      translateY += currentHeight;
    } else if (radians >= degreesToRadians(270.0)) {
      translateY += currentHeight;
    }

    a = currentScale * Math.cos(radians);
    double b = currentScale * Math.sin(radians);
    double c = -1.0 * currentScale * Math.sin(radians);
    d = currentScale * Math.cos(radians);
    double e = translateX;
    double f = translateY;

    return new Transform(a, b, c, d, e, f);
  }

  public double getRotatedWidth() {
    if (currentRotation >= 0.0 && currentRotation < degreesToRadians(90.0)) {
      return currentWidth;
    } else if (currentRotation >= degreesToRadians(90.0) && currentRotation < degreesToRadians(180.0)) {
      return currentHeight;
    } else if (currentRotation >= degreesToRadians(180.0) && currentRotation < degreesToRadians(270.0)) {
      return currentWidth;
    } else if (currentRotation >= degreesToRadians(270.0)) {
      return currentHeight;
    }

    return currentWidth;
  }

  /**
   * Leaves the rotation untouched.
   */
  public void reset() {
    currentScale = originalScale;
    currentLeft = originalLeft;
    currentTop = originalTop;
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "Original Scale: %f, Original Left: " +
                    "%f, Original Top: %f, Current Scale: %f, Current Left: " +
                    "%f, Current Top: %f, Current Rotation: %f, Current " +
                    "Width: %f, Current Height: %f",
            originalScale, originalLeft, originalTop, currentScale,
            currentLeft, currentTop, currentRotation, currentWidth,
            currentHeight);
  }
}
