/*
 * Asks the user for screen-capture consent, then mirrors the real display into a virtual display
 * backed by an ImageReader and keeps the newest frame as a static bitmap, which other code copies
 * through getCachedBitmap. onCreate registers a broadcast receiver for stop, finish and
 * removeBitMap commands and launches the consent intent. onActivityResult obtains the
 * MediaProjection, sets projectionState, builds the virtual display, watches orientation and sends
 * the task to the background. The static projection, cache, projectionState and running flag are
 * read by callers outside the activity. getScreenshotBitmap draws placeholders: an alert when
 * there is no projection and the state is false, otherwise a "capturing" screen. Orientation
 * changes rebuild the reader after a 600 ms debounce, and a projection stop releases everything
 * and finishes the activity.
 */
package com.lordalia.capture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.lordalia.R;

import app.services.ScreenUtils;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCaptureImageActivity extends Activity
{

    private MediaProjectionManager projectionManager;
    /**
     * Static so it outlives the activity instance; null means no capture is active, which
     * getScreenshotBitmap, onResume and onWindowFocusChanged test.
     */
    private static MediaProjection mediaProjection;
    /**
     * Bound to the main looper, whichever thread first loads this class (a remote-support session's
     * thread asks whether the activity runs). Projection, virtual display and image callbacks all
     * run on it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last converted frame; written on the handler thread by ImageAvailableHandler and read
     * through copyCachedBitmap.
     */
    private static Bitmap cachedBitmap = null;
    /**
     * Three states: null means cancelled, destroyed or not yet decided; true means a projection
     * was obtained; false means getMediaProjection returned null or resetStateRunnable ran.
     */
    private static Boolean projectionState = null;
    /**
     * Volatile so that a write on the main thread is seen by other threads calling
     * isActivityRunning.
     */
    private static volatile boolean activityRunning = false;
    private int densityDpi;
    /**
     * Real display size in pixels, refreshed by createVirtualDisplay and used by
     * ImageAvailableHandler to size and crop bitmaps.
     */
    private int screenWidth;
    private int screenHeight;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private OrientationHandler orientationListener;
    private BroadcastReceiver receiver = null;
    /**
     * Last rotation seen by orientationRunnable; starts at 0, which is Surface.ROTATION_0.
     */
    private int rotation;
    private Display display;

    /**
     * onActivityResult removes any pending run of this, so it cannot mark the state false after a
     * result has arrived.
     */
    private final Runnable resetStateRunnable = new Runnable ()
    {
        @Override
        public void run ()
        {
            projectionState = false;
        }
    };

    private Runnable orientationRunnable = new Runnable ()
    {
        @Override public void run ()
        {
            runOnUiThread(new Runnable ()
            {
                @Override
                public void run ()
                {
                    // display is assigned in onActivityResult before the orientation listener that
                    // schedules this runnable is enabled.
                    int newRotation = display.getRotation();

                    if (newRotation != rotation)
                    {
                        rotation = newRotation;

                        try
                        {
                            if (virtualDisplay != null)
                            {
                                // The surface is detached before the reader closes so the virtual
                                // display does not keep rendering into a closed surface.
                                virtualDisplay.setSurface(null);
                            }

                            if (imageReader != null)
                            {
                                // The listener is cleared first so no frame callback runs against
                                // the reader being closed.
                                imageReader.setOnImageAvailableListener(null, null);
                                imageReader.close();
                            }

                            // Reuses the existing virtual display through resize and setSurface,
                            // with the new size and a new reader.
                            createVirtualDisplay();
                        }
                        catch (Throwable e)
                        {
                            Logger.logException(e);
                        }
                    }
                }
            });
        }
    };

    /**
     * Example: an 800x1000 (h x w) image with a 248x235 request halves to 400 and 500; at sample 1
     * both exceed the request, so the sample becomes 2; at 2, 200 is not above 248, so 2 is
     * returned.
     */
    private static int calculateInSampleSize (BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth)
            {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Returns a private copy, or null when nothing usable is cached, so the caller owns the
     * result.
     */
    public static Bitmap getCachedBitmap (Context context)
    {
        return copyCachedBitmap(context);
    }

    private static Bitmap decodeSampledResource (Resources res, int resourceId, int reqWidth, int reqHeight)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, so
        // calculateInSampleSize can choose the sample before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resourceId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resourceId, options);
    }


    private void setCachedBitmap (Bitmap bitmap)
    {
        cachedBitmap = bitmap;
    }

    /** True from onCreate until onDestroy. */
    public static boolean isActivityRunning ()
    {
        return activityRunning;
    }

    public static boolean hasHandler ()
    {
        return handler != null;
    }

    public static Bitmap getScreenshotBitmap (Context context)
    {
        // The alert is shown only when no projection exists and the state is explicitly false; a
        // null state or a live projection gives the "capturing" placeholder.
        if (mediaProjection == null && (projectionState != null && !projectionState))
        {
            return createLollipopAlertBitmap(context);
        }
        else
        {
            return createCapturingScreenBitmap(context);
        }
    }

    public static Boolean getProjectionState ()
    {
        // A null state is reported as false.
        return projectionState == null ? false : projectionState;
    }

    public static Bitmap createCapturingScreenBitmap (Context context)
    {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT);
        int textSize = 20;
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, context.getResources().getDisplayMetrics()));

        // Create a black screen-sized bitmap.
        Bitmap bitmap = Bitmap.createBitmap(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);

        // Center text vertically within the target image
        int heightPos = (int) (canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2);

        canvas.drawText(context.getString(R.string.capturingScreen), canvas.getWidth() / 2, heightPos, textPaint);

        // The placeholder is rotated only when the metrics report landscape, using the current
        // display rotation.
        if (context.getResources().getDisplayMetrics().widthPixels > context.getResources().getDisplayMetrics().heightPixels)
        {
            bitmap = ScreenUtils.rotateBitmap(bitmap, getDisplayRotationDegrees(context), false);
        }

        return bitmap;
    }

    private static Bitmap copyCachedBitmap (Context context)
    {
        // The copy is mutable and separate from the shared cache; a missing or recycled cache
        // yields null.
        return cachedBitmap != null && !cachedBitmap.isRecycled() ? cachedBitmap
                .copy(cachedBitmap.getConfig(), true) : null;
    }

    /**
     * Draws a black screen-sized alert: a bold 14dp header, a regular 12dp footer below it, then a
     * sampled drawable centred under the text.
     */
    private static Bitmap createLollipopAlertBitmap (Context context)
    {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);

        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        int headerTextSize = 14;

        textPaint
                .setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, headerTextSize, context.getResources().getDisplayMetrics()));

        // Create a black screen-sized bitmap.
        Bitmap bitmap = Bitmap.createBitmap(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        // Create a layout to hold the text and apply various text formatting styles

        int headerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        // The text box spans from 0 to the width minus 20dp, so centred lines sit half that
        // padding left of the true centre.
        Rect headerBoxBounds = new Rect(0, 0, canvas.getWidth() - headerPadding, canvas.getHeight());

        StaticLayout headerTextObject = new StaticLayout(context.getString(R.string.lollipopAlertForSureMDMRemoteScreen1), textPaint,
                headerBoxBounds.width(), android.text.Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);

        canvas.save();
        float padding1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());

        textPaint.setTypeface(Typeface.DEFAULT);
        int textSize1 = 12;
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize1, context.getResources().getDisplayMetrics()));

        Rect textBounds = new Rect();
        // The height of the header string measured at the 12dp size serves as the per-line height
        // used to place the header.
        textPaint.getTextBounds(context.getString(R.string.lollipopAlertForSureMDMRemoteScreen1), 0,
                context.getString(R.string.lollipopAlertForSureMDMRemoteScreen1).length(), textBounds);

        float textHeight = textBounds.height();
        // Example: 3 header lines, a 30 px line height and 60 px of padding give 3 * 30 / 2 + 60 =
        // 105 px from the top.
        float yTranslationHeader = (headerTextObject.getLineCount() * textHeight / 2.0f) + padding1;
        canvas.translate(headerBoxBounds.left, yTranslationHeader);
        headerTextObject.draw(canvas);
        canvas.restore();

        StaticLayout footerTextObject = new StaticLayout(context.getString(R.string.lollipopAlertForSureMDMRemoteScreen2), textPaint,
                headerBoxBounds.width(), android.text.Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);

        canvas.save();

        // The footer starts below the header's full laid-out height plus the same padding.
        float yTranslationFooter = yTranslationHeader + headerTextObject.getHeight() + padding1;
        canvas.translate(headerBoxBounds.left, yTranslationFooter);
        footerTextObject.draw(canvas);
        canvas.restore();


        int alertImageWidth;
        int alertImageHeight;
        float padding;
        // Portrait uses a 235x248dp image with an 80dp gap above it; landscape uses 200x211dp with
        // a 60dp gap.
        if (context.getResources().getDisplayMetrics().widthPixels < context.getResources().getDisplayMetrics().heightPixels)
        {
            alertImageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 235, context.getResources().getDisplayMetrics());
            alertImageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 248, context.getResources().getDisplayMetrics());
            padding = 80;
        }
        else
        {
            alertImageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, context.getResources().getDisplayMetrics());
            alertImageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 211, context.getResources().getDisplayMetrics());
            padding = 60;
        }

        float yTranslationAlertImage = yTranslationFooter + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, context.getResources().getDisplayMetrics());

        // Draw the alert image centered horizontally below the text.
        Bitmap backgroundImage = decodeSampledResource(context.getResources(), R.drawable.remote_support_lolli_alert, alertImageWidth, alertImageHeight);
        // The whole decoded bitmap is scaled into a destination rectangle of the requested size,
        // centred horizontally.
        canvas.drawBitmap(backgroundImage, new Rect(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight()), new Rect(canvas.getWidth() / 2 - alertImageWidth / 2,
                (int) yTranslationAlertImage, canvas.getWidth() / 2 - alertImageWidth / 2 + alertImageWidth,
                (int) yTranslationAlertImage + alertImageHeight), null);

        if (context.getResources().getDisplayMetrics().widthPixels > context.getResources().getDisplayMetrics().heightPixels)
        {
            bitmap = ScreenUtils.rotateBitmap(bitmap, getDisplayRotationDegrees(context), false);
        }

        return bitmap;
    }

    private void requestScreenCapture ()
    {
        // Request code 100 is the one onActivityResult accepts as a projection grant.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 100);
    }

    /**
     * Both branches of every case assign the same value, so the result depends only on the
     * rotation: 0, 90, 180 or 270, and 0 for any other value.
     */
    private static int getDisplayRotationDegrees (Context context)
    {
        int degrees = 0;
        int rotation = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        boolean isTablet = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height);
        switch (rotation)
        {
            case Surface.ROTATION_0:
                if (isTablet)
                {
                    degrees = 0;
                }
                else
                {
                    degrees = 0;
                }

                break;
            case Surface.ROTATION_90:
                if (isTablet)
                {
                    degrees = 90;
                }
                else
                {
                    degrees = 90;
                }

                break;
            case Surface.ROTATION_180:
                if (isTablet)
                {
                    degrees = 180;
                }
                else
                {
                    degrees = 180;
                }

                break;
            case Surface.ROTATION_270:
                if (isTablet)
                {
                    degrees = 270;
                }
                else
                {
                    degrees = 270;
                }

                break;
        }

        return degrees;
    }

    private void stopProjection ()
    {
        // Runs on the main-looper handler; nulling the static projection makes later calls here
        // and from other classes see that no capture is active.
        handler.post(new Runnable ()
        {
            @Override
            public void run ()
            {
                try
                {
                    if (mediaProjection != null)
                    {
                        mediaProjection.stop();
                        mediaProjection = null;
                        Logger.log("ScreenCaptureImageActivity stopProjection: Stopped!");
                    }
                    else
                    {
                        Logger.log("ScreenCaptureImageActivity stopProjection: Cannot Stop, sMediaProjection is null");
                    }
                }
                catch (Exception e)
                {
                    Logger.logException(e);
                }
            }
        });
    }


    /**
     * Copies each newest RGBA frame into a bitmap, removes row padding or rotates landscape frames
     * to portrait, and stores it as the shared cached bitmap.
     */
    private class ImageAvailableHandler implements ImageReader.OnImageAvailableListener
    {
        @Override
        public void onImageAvailable (ImageReader reader)
        {
            Image image = null;
            Bitmap bitmap = null;
            try
            {
                if (imageReader != null)
                {
                    synchronized (imageReader)
                    {

                        // Takes the newest frame and drops older ones; the reader holds at most
                        // one image.
                        image = imageReader.acquireLatestImage();

                        if (image != null)
                        {
                            Image.Plane[] planes = image.getPlanes();
                            ByteBuffer buffer = planes[0].getBuffer();
                            int pixelStride = planes[0].getPixelStride();
                            int rowStride = planes[0].getRowStride();
                            // Example: width 1080, pixel stride 4 and row stride 4352 give 4352 -
                            // 4320 = 32 bytes, i.e. 8 extra pixels, so the bitmap is 1088 wide and
                            // copyPixelsFromBuffer consumes each padded row exactly.
                            int rowPadding = rowStride - pixelStride * screenWidth;

                            try
                            {
                                bitmap = Bitmap.createBitmap(screenWidth + rowPadding / pixelStride, screenHeight, Bitmap.Config.ARGB_8888);
                            }
                            catch (Throwable error)
                            {
                                Logger.logException(error);
                            }

                            if (bitmap != null && !bitmap.isRecycled())
                            {
                                try
                                {
                                    bitmap.copyPixelsFromBuffer(buffer);
                                    Matrix matrix = new Matrix();

                                    if (screenWidth > screenHeight)
                                    {
                                        // Rotate landscape frames into portrait
                                        matrix.preRotate(270);
                                        // The crop to screenWidth and the 270° rotation happen in
                                        // one step, which also drops the padding columns.
                                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenWidth, bitmap.getHeight(), matrix, true);
                                    }
                                    else
                                    {
                                        // Crop off the row padding
                                        if (bitmap.getWidth() > screenWidth)
                                        {
                                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenWidth, bitmap.getHeight());
                                        }
                                    }
                                }
                                catch (Throwable error)
                                {
                                    Logger.logException(error);
                                }

                                setCachedBitmap(bitmap);
                            }
                        }

                        // Only a produced bitmap replaces the cache, so the last valid frame is
                        // kept when no image was acquired.
                        if (bitmap != null)
                        {
                            setCachedBitmap(bitmap);
                        }
                    }
                }
            }
            catch (Throwable ex)
            {
                Logger.logException(ex);
            }
            finally
            {
                if (image != null)
                {
                    // The image must be closed, or a reader limited to one image cannot deliver
                    // the next frame.
                    image.close();
                }
            }
        }
    }

    /**
     * Debounces sensor events: each one cancels the pending rebuild and reschedules it 600 ms
     * later, so the rebuild runs only after changes stop.
     */
    private class OrientationHandler extends OrientationEventListener
    {
        public OrientationHandler (Context context)
        {
            super(context);
        }

        @Override
        public void onOrientationChanged (int paramInt)
        {
            handler.removeCallbacks(orientationRunnable);
            handler.postDelayed(orientationRunnable, 600);
        }
    }

    private class ProjectionCallback extends MediaProjection.Callback
    {
        @Override
        public void onStop ()
        {
            // Cleanup is posted to the handler, then moved onto the UI thread: it releases the
            // display, closes the reader, stops orientation tracking, unregisters this callback
            // and finishes.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if(virtualDisplay!=null)
                                    virtualDisplay.release();
                                if(imageReader != null)
                                {
                                    imageReader.setOnImageAvailableListener(null, null);
                                    imageReader.close();
                                }
                                if (orientationListener != null)
                                    orientationListener.disable();

                                if (mediaProjection != null)
                                {
                                    if (ProjectionCallback.this != null)
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                try
                                                {
                                                    if (ProjectionCallback.this != null && mediaProjection != null)
                                                    {
                                                        mediaProjection.unregisterCallback(ProjectionCallback.this);
                                                    }
                                                    finish();
                                                }
                                                catch (Throwable e)
                                                {
                                                    Logger.logException(e);
                                                }
                                            }
                                        });
                                    }
                                }
                                else
                                {
                                    // With no projection left, the activity finishes directly.
                                    finish();
                                }
                            }
                            catch (Throwable e)
                            {
                                Logger.logException(e);
                            }
                        }
                    });
                }
            });
        }
    }

    private void createVirtualDisplay ()
    {
        // Does nothing without a projection, so it is safe to call only after onActivityResult has
        // stored one.
        if (mediaProjection != null)
        {
            Point screenSize = new Point();
            // getRealSize includes areas covered by system bars, so frames cover the whole
            // physical screen.
            display.getRealSize(screenSize);
            screenWidth = screenSize.x;
            screenHeight = screenSize.y;

            try
            {
                // A single-image RGBA_8888 reader matches the ARGB_8888 bitmap that
                // ImageAvailableHandler fills from plane 0.
                imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);
                // The first call creates the virtual display; later calls from orientationRunnable
                // resize it and switch to the new reader's surface.
                if (virtualDisplay != null)
                {
                    virtualDisplay.resize(screenWidth, screenHeight, densityDpi);
                    virtualDisplay.setSurface(imageReader.getSurface());
                }
                else
                {
                    virtualDisplay = mediaProjection.createVirtualDisplay("screencap", screenWidth, screenHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
                            | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                            imageReader.getSurface(), null, handler);
                }

                imageReader.setOnImageAvailableListener(new ImageAvailableHandler(), handler);
            }
            catch (Throwable e)
            {
                // Any setup failure stops the projection and finishes the activity, even if
                // stopping itself throws.
                Logger.logException(e);
                try
                {
                    stopProjection();
                    ScreenCaptureImageActivity.this.finish();
                }
                catch (Throwable e1)
                {
                    Logger.logException(e1);
                    ScreenCaptureImageActivity.this.finish();
                }

            }
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        handler.removeCallbacks(resetStateRunnable);

        // 0 is RESULT_CANCELED: the state resets to null and execution falls through to finish.
        if (resultCode == 0)
        {
            projectionState = null;
        }
        else if (requestCode == 100 && resultCode == Activity.RESULT_OK)
        {
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);

            if (mediaProjection != null)
            {
                projectionState = true;
                densityDpi = getResources().getDisplayMetrics().densityDpi;
                display = getWindowManager().getDefaultDisplay();
                ProjectionCallback callback = new ProjectionCallback();
                // The callback runs on the main-looper handler, the same thread that cleanup and
                // frame handling use.
                mediaProjection.registerCallback(callback, handler);
                createVirtualDisplay();

                orientationListener = new OrientationHandler(this);
                if (orientationListener.canDetectOrientation())
                {
                    orientationListener.enable();
                }

                Logger.log("Starting lollipop screen capture");

                // Hides the activity without finishing it, so the projection stays alive; the
                // return skips the finish below.
                moveTaskToBack(true);
                return;
            }
            else
            {
                // Falls through to finish with the state marked false, which makes
                // getScreenshotBitmap draw the alert.
                projectionState = false;
            }
        }
        else
        {
            // Any other result leaves the activity open without changing the state.
            return;
        }
        ScreenCaptureImageActivity.this.finish();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activityRunning = true;
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        try
        {
            if (receiver != null)
            {
                unregisterReceiver(receiver);
                receiver = null;
            }
            else if (receiver == null)
            {
                // Each of the three extras stops the projection and finishes; removeBitMap also
                // clears the cached frame first.
                receiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        try
                        {
                            String action = "com.lordalia.action.ScreenCaptureImageMsg";
                            if (intent != null && intent.getAction() != null && intent.getAction().equals(action))
                            {
                                if (intent.getBooleanExtra("stop", false))
                                {
                                    intent.removeExtra("stop");
                                    stopProjection();
                                    ScreenCaptureImageActivity.this.finish();
                                }
                                else if (intent.getBooleanExtra("finish", false))
                                {
                                    intent.removeExtra("finish");
                                    stopProjection();
                                    ScreenCaptureImageActivity.this.finish();
                                }
                                else if (intent.getBooleanExtra("removeBitMap", false))
                                {
                                    setCachedBitmap(null);
                                    stopProjection();
                                    ScreenCaptureImageActivity.this.finish();
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            Logger.logException(ex);
                        }
                    }
                };

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.lordalia.action.ScreenCaptureImageMsg");
                registerReceiver(receiver, intentFilter);
            }
        }
        catch (Throwable e)
        {
            Logger.logException(e);
        }

        // Consent is requested on every creation; the result arrives in onActivityResult.
        requestScreenCapture();
    }

    @Override
    protected void onDestroy ()
    {
        super.onDestroy();
        activityRunning = false;

        if (receiver != null)
        {
            unregisterReceiver(receiver);
            receiver = null;
        }

        // The projection is stopped only when this activity is destroyed while one is still
        // active.
        if (mediaProjection != null)
        {
            stopProjection();
        }

        // Resets the state so that a later session starts undecided.
        projectionState = null;
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
        if (mediaProjection != null)
        {
            // Whenever the activity comes forward while capturing, it is pushed back behind other
            // apps.
            moveTaskToBack(true);
        }
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mediaProjection != null)
        {
            moveTaskToBack(true);
        }
    }
}
