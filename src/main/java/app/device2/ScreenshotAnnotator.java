/*
 * Produces a black, screen-sized placeholder bitmap that carries a status message.
 * captureScreenBitmap creates the bitmap. drawErrorWatermark picks one of three strings from the
 * lock state and timing. drawWatermarkText draws the message in place as centered white lines
 * above a black band. Failures are logged through RemoteLogger rather than thrown.
 */
package app.device2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.TypedValue;

import app.util.AndroidUtils;

import geometry.Point2;

import app.services.ScreenUtils;

public class ScreenshotAnnotator {

  /**
   * Draws on the passed bitmap itself, so the bitmap must be mutable. On any exception the error
   * is logged and the same bitmap is returned as drawn so far.
   */
  public static Bitmap drawWatermarkText(Context activityRef,Bitmap bitmap, String multiline) {
    try {
      float mScreenDensity = activityRef.getResources().getDisplayMetrics().density;

      Bitmap.Config bitmapConfig = bitmap.getConfig();
      // set default bitmap config if none
      if (bitmapConfig == null) {
        bitmapConfig = Bitmap.Config.ARGB_8888;
      }

      Canvas canvas = new Canvas(bitmap);

      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(Color.WHITE);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTypeface(Typeface.DEFAULT);
      // 22 px per density unit, truncated; e.g. density 2.75 gives 60 px.
      paint.setTextSize((int) (22 * mScreenDensity));
      paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

      Rect constraintBound = new Rect();
      String[] allLines=multiline.split("\n");
      int length=0;
        for (String line:allLines)
            length++;
      // Bounds are measured over the whole string, and that height serves as the per-line unit for
      // the background band.
      paint.getTextBounds(multiline, 0, multiline.length(), constraintBound);

      // Calculate x and y position of text
      int xPos = (canvas.getWidth() / 2);
      // Subtracting half of descent plus ascent (ascent is negative) centers the first line on the
      // bitmap's middle; later lines go below it.
      int yPos = (int) ((canvas.getHeight() / 2.0) - ((paint.descent() + paint.ascent()) / 2.0f));

      // Add a "black" background before
      Paint paintBackground = new Paint();
      paintBackground.setColor(Color.BLACK);

      // The band spans the full width up from the bottom edge, (lines + 1) measured heights tall;
      // e.g. two lines measured 30 px give 90 px.
      canvas.drawRect(0, bitmap.getHeight() - constraintBound.height() * (length + 1), bitmap.getWidth(), bitmap.getHeight(), paintBackground);

      for (String line:allLines)
      {
          canvas.drawText(line,  xPos,  yPos, paint);
          yPos+= (paint.descent() - paint.ascent());
      }

    } catch (Exception ex) {
      RemoteLogger.logMessage("Error in Capturing default image :: "+ex);
    }
    return bitmap;
  }

  private static void drawErrorWatermark(Bitmap bitmap, Context context) {
    try {
      String message = "";
      // Uptime minus this thread's CPU time, compared to 120 000 ms. The lock check runs first, so
      // a locked device always gets STRING_THREE.
      boolean isDeviceInAwakeState = (SystemClock.uptimeMillis() - SystemClock.currentThreadTimeMillis()) > (1000 * 120);
      if (AndroidUtils.isDeviceLocked(context)) {
        message = context.getString(StringRes.STRING_THREE);
      } else if (isDeviceInAwakeState) {
        message = context.getString(StringRes.STRING_TWO);
      } else
        message = context.getString(StringRes.STRING_FOUR);

      drawWatermarkText(context, bitmap, message);
    } catch (Exception e) {
      RemoteLogger.logException(e);
    }
  }

  public static Bitmap captureScreenBitmap(Context context) {
    Point2 screenSize = ScreenUtils.getCurrentSize().getCurrentSize();
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaint.setColor(Color.WHITE);
    mPaint.setTextAlign(Paint.Align.CENTER);
    mPaint.setTypeface(Typeface.DEFAULT);
    mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics()));

    RemoteLogger.logMessage("Screen Height " + context.getResources().getDisplayMetrics().widthPixels + "x" + context.getResources().getDisplayMetrics().heightPixels);

    RemoteLogger.logMessage("Screen Height Size" + screenSize.getWidth() + "x" + screenSize.getHeight());
    // createBitmap returns a mutable bitmap, which drawWatermarkText needs to draw on.
    Bitmap bitmap = Bitmap.createBitmap(screenSize.getWidth(), screenSize.getHeight(), Bitmap.Config.ARGB_8888);
    // Draw Black Background as a Default
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.BLACK);

    drawErrorWatermark(bitmap, context);

    return bitmap;
  }

}
