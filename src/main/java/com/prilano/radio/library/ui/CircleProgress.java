/*
 * Draws a white filled wedge that grows clockwise from the top as progress rises. init must be
 * called with the target image's position and size before anything shows, because onDraw draws
 * nothing while the oval is null. After that, onProgressChanged sets the sweep angle and asks for
 * a redraw.
 */
package com.prilano.radio.library.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgress extends View implements UpdateProgressListener {

  private static final float STROKE_WIDTH = 40f;

  private double sweepAngle;
  private float imageX;
  private float imageY;

  private int imageWidth;
  private int imageHeight;

  private Paint done;
  private RectF oval;


  public CircleProgress(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setUp();
  }

  public CircleProgress(Context context, AttributeSet attrs) {
    super(context, attrs);
    setUp();
  }

  public CircleProgress(Context context) {
    super(context);
    setUp();
  }

  @Override
  public void onProgressChanged(double progress) {
    // Progress is a fraction of a full turn, so 0.25 gives 90 degrees and 1.0 gives a full circle.
    sweepAngle = progress * 360.0;
    invalidate();
  }

  @SuppressWarnings("PMD.ConfusingTernary")
  public void init(float imageViewX, float imageViewY, int width, int height) {
    imageX = imageViewX;
    imageY = imageViewY;
    imageHeight = height;
    imageWidth = width;

    oval = new RectF();
    // The oval extends half the stroke width beyond the image on every side. An image at (100,
    // 100) that is 200 by 200 gives an oval from 80 to 320 on both axes.
    oval.top = imageY - (STROKE_WIDTH / 2);
    oval.left = imageX - (STROKE_WIDTH / 2);
    oval.right = oval.left + imageWidth + STROKE_WIDTH;
    oval.bottom = oval.top + imageHeight + STROKE_WIDTH;
  }

  private void setUp() {
    setBackgroundColor(Color.TRANSPARENT);

    done = new Paint(Paint.ANTI_ALIAS_FLAG);
    done.setStyle(Style.FILL);
    done.setColor(Color.WHITE);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (oval != null) {
      // Android angles start at 3 o'clock and increase clockwise, so 270 is the top. useCenter
      // true fills a pie wedge rather than an arc.
      canvas.drawArc(oval, 270f, (float) sweepAngle, true, done);
    }
  }
}
