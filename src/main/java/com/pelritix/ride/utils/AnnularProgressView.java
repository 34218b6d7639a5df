/*
 * Custom view that draws a grey ring, a green arc for elapsed progress and the elapsed time as
 * "mm:ss" in the centre. setProgress stores the elapsed seconds and requests a redraw.
 * setSumProgress sets the total, which decides how far the arc sweeps on the next draw.
 */
package com.pelritix.ride.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.pelritix.ride.R;

public class AnnularProgressView extends View {

  private Context myContext;
  private Paint paint;
  private int progress;
  private int sumProgress;

  /**
   * onDraw needs myContext and paint, and every constructor sets them.
   */
  public AnnularProgressView(Context context) {
    super(context);
    myContext = context;
    paint = new Paint();
  }

  public AnnularProgressView(Context context, AttributeSet attrs) {
    super(context, attrs);
    myContext = context;
    paint = new Paint();
  }

  public AnnularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    myContext = context;
    paint = new Paint();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int circleColor = ContextCompat.getColor(myContext, R.color.seek_bar_bg);
    int annularColor = ContextCompat.getColor(myContext, R.color.main_colors);
    int textColor = ContextCompat.getColor(myContext, R.color.black);
    // The centre comes from the width alone, so the ring assumes a square view. The radius is
    // inset by 5, half of the 10px stroke, so the stroke stays inside the bounds.
    int center = getWidth() / 2;
    int circleRadius = center - 5;
    paint.setColor(circleColor);
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(10);
    canvas.drawCircle(center, center, circleRadius, paint);

    //画时间文字（分:秒）
    paint.setColor(textColor);
    paint.setStrokeWidth(0);
    paint.setTextSize(CommonUtils.dip2px(myContext, 17));
    paint.setTextAlign(Paint.Align.CENTER);
    // progress is treated as seconds: 125 becomes "02:05".
    long minuteLong = progress / 60;
    long secondLong = progress % 60;
    String minute = setTimeFormat(minuteLong);
    String second = setTimeFormat(secondLong);

    String str = String.format("%s:%s", minute, second);

    paint.measureText(str);
    Paint.FontMetrics fm = paint.getFontMetrics();
    // Moves the baseline by half of ascent+descent so the text is centred vertically rather than
    // sitting on the midline.
    float y = getHeight() / 2 - (fm.ascent + fm.descent) / 2;
    canvas.drawText(str, getWidth() / 2, y, paint);

    paint.setColor(annularColor);
    paint.setStrokeWidth(10);
    paint.setStyle(Paint.Style.STROKE);

    RectF oval = new RectF(center - circleRadius, center - circleRadius, center + circleRadius,
        center + circleRadius);
    // Guarding against a zero total avoids a division by zero. The sweep uses integer math
    // starting at 3 o'clock, so 30 of 120 gives a 90-degree arc.
    if (sumProgress != 0) {
      canvas.drawArc(oval, 0, 360 * progress / sumProgress, false, paint); //根据进度画圆弧
    } else {
      canvas.drawArc(oval, 0, 0, false, paint); //根据进度画圆弧
    }
  }

  /**
   * Pads values below 10 with a leading zero; values of 100 or more keep all their digits.
   */
  private String setTimeFormat(long count) {
    String str;
    if (count < 10) {
      str = "0" + count;
    } else {
      str = "" + count;
    }
    return str;
  }

  public void setProgress(int progress) {
    // Zero or negative values leave the previous progress in place and trigger no redraw.
    if (progress <= 0) {
      progress = 0;
    }
    if (progress > 0) {
      this.progress = progress;
      postInvalidate();
    }
  }

  /**
   * No redraw is requested here; the new total shows on the next draw, such as the one after
   * setProgress.
   */
  public void setSumProgress(int sumProgress) {
    this.sumProgress = sumProgress;
  }
}
