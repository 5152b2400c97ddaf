package com.zallaren.common.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.util.AndroidUtils;
import app.util.FileLogger;
import app.util.MessageHandler;
import app.util.WeakMessageHandler;

import com.zallaren.common.tool.SettingsStore;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

import res.DrawableIds;
import res.ViewIds;
import res.LayoutIds;
import res.StyleIds;

/**
 * This handle displaying of screensaver.
 * This will allign the default image in the center and have to stop the screensaver once user is touching the screen
 */
public class ScreensaverActivity extends Activity implements MessageHandler, OnTouchListener, OnClickListener {

    private static WeakMessageHandler<ScreensaverActivity> handler = new WeakMessageHandler<ScreensaverActivity>();
    /**
     * This is the outer and inner Layout where the Images are placed
     */
    private LinearLayout layout = null;
    private FrameLayout frameLayout = null;
    private int height = 0;
    private int width = 0;

    private WebView webView = null;
    private ImageView imageView = null;


    /**
     * Read orientation value from {@link Activity} intent.
     * Set the {@link Activity} {@link ActivityInfo} using the orientation value
     */
    private void configureOrientation() {
        FileLogger.logEntering();
        try {
            //Read orientation value given in intent to override the value of this Activity.
            //If no orientation was given, just use the default orientation value
            if (null != getIntent().getExtras()) {
                // A missing key gives -1, and that or any value outside 0 to 6 keeps the manifest
                // orientation and only logs a warning.
                switch (getIntent().getExtras().getInt("orientation", -1)) {
                    case 0:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        break;
                    case 1:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case 2:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case 3:// SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        // The reverse and sensor-restricted orientations exist only from API 9, so
                        // older devices fall back to plain landscape or portrait.
                        if (Build.VERSION.SDK_INT < 9) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        }
                        break;
                    case 4:// SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        if (Build.VERSION.SDK_INT < 9) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        }
                        break;
                    case 5:
                        if (Build.VERSION.SDK_INT < 9) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        }
                        break;
                    case 6:
                        if (Build.VERSION.SDK_INT < 9) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                        break;
                    default:
                        FileLogger.logWarning("No orientaiton value found for Screensaver");
                        break;
                }
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        FileLogger.logExiting();
    }

    /**
     * To close the screensaver
     */
    private void closeScreensaver() {
        // The activity is unregistered before finish so it is no longer tracked once it closes.
        AndroidUtils.unregisterActivity(this);
        finish();
    }

    /**
     * To set the background image for the screensaver
     *
     * @param isDefaultImageIntended
     */
    private void setGridBackground(Bitmap bitmap, boolean isDefaultImageIntended) {
        FileLogger.logEntering();
        try {
            // A transparent screensaver keeps no background drawable at all.
            if (!ImportExportSettings.settingsManager.isScreensaverTransparent()) {
                BitmapDrawable drawable = null;
                if (isDefaultImageIntended) {
                    drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), DrawableIds.screensaverDefault));
                    // The default image is centred rather than stretched to the layout.
                    drawable.setGravity(Gravity.CENTER);
                } else {
                    if (bitmap == null) {
                        FileLogger.logInfo("Bitmap is null");
                        frameLayout.setVisibility(View.VISIBLE);
                        //Showing the Screensaver Empty image
                    } else {
                        drawable = new BitmapDrawable(getResources(), bitmap);
                    }
                }
                // When drawable is still null, this clears any earlier background.
                layout.setBackgroundDrawable(drawable);
            }
        } catch (Exception e) {
            FileLogger.logInfo("Exception in setGridBackground method" + e.getMessage());
            FileLogger.logError(e);
        }
        FileLogger.logExiting();
    }

    /**
     * TO Set the background image for our App, Either the default image or the image from the setting file
     */
    private void loadContent() {
        //Load Background


        FileLogger.logEntering();
        if (null != ImportExportSettings.settingsManager) {
            // In transparent mode, both content views are hidden and only the clear layout
            // remains.
            if (ImportExportSettings.settingsManager.isScreensaverTransparent()) {
                layout.setBackgroundColor(Color.TRANSPARENT);
                imageView.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
            } else {
                String path = ImportExportSettings.settingsManager.getScreensaverSource();
                //First try to load a bitmap.
                Bitmap bitmap = null;
                try {
                    bitmap = AndroidUtils.loadScaledBitmap(path, width, height, this, "screensaverImage");
                } catch (Throwable myerror) {
                    FileLogger.logError(myerror);

                }
                // The choice between image and web content rests only on whether a scaled bitmap
                // could be loaded from the path.
                if (null != bitmap) {
                    //We can load a bitmap. Its not a url. Its a file
                    webView = (WebView) findViewById(ViewIds.screensaverWebView);
                    webView.setVisibility(View.GONE);
                    imageView = (ImageView) findViewById(ViewIds.screensaverImageView);
                    Bitmap b = null;
                    // The full-size decode can run out of memory, which is an Error rather than an
                    // Exception, so Throwable is caught and the scaled load is used instead.
                    try {
                        b = BitmapFactory.decodeFile(path);
                    } catch (Throwable ERR) {
                        b = AndroidUtils.loadScaledBitmap(path, width, height, this, "screensaverImage");
                        FileLogger.logError(ERR);
                    }
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(b);
                } else {
                    //We cannot load a bitmap. Its not a pic or large size
                    //We need to load in webview.
                    //It could be an url. It could be filepath of a video file
                    imageView = (ImageView) findViewById(ViewIds.screensaverImageView);
                    imageView.setVisibility(View.GONE);
                    webView = (WebView) findViewById(ViewIds.screensaverWebView);
                    webView.setVisibility(View.VISIBLE);
                    layout.setBackgroundColor(Color.WHITE);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setAllowFileAccess(true);
                    webView.setWebChromeClient(new WebChromeClient());
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                    });
                    webView.getSettings().setJavaScriptEnabled(true);
                    if (AndroidUtils.isHttpUrl(ImportExportSettings.settingsManager.getScreensaverSource())) {
                        //if its already a valid url,we can load the webview with it.
                        webView.loadUrl(ImportExportSettings.settingsManager.getScreensaverSource());
                        webView.setOnTouchListener(new OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Loading stops and an empty URL is loaded before closing, so the
                                // page does not keep running. Returning false leaves the touch
                                // unconsumed.
                                webView.stopLoading();
                                webView.invalidate();
                                webView.loadUrl("");
                                closeScreensaver();
                                return false;
                            }
                        });
                        //Touching anywhere on the webview, will terminate the screensaver
                    } else if (AndroidUtils.isVideoFile(ImportExportSettings.settingsManager.getScreensaverSource())) {
                        //The url is not a qualified url. No need to try to load the same to save time
                        //may be, its a video file?
                        String url = "file://" + path;
                        String frameVideo =
                                "<html><head></head><body><video controls autobuffer src= \"" + url + "\"></body></html>";
                        webView.loadDataWithBaseURL("", frameVideo, "text/html", "utf-8", "");
                        //We call load after setting the appropriate parameters
                        webView.setOnTouchListener(new OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                closeScreensaver();
                                return false;
                            }
                        });
                        //Touching anywhere on the webview, will terminate the screensaver
                    }
                }
            }
        }
        FileLogger.logExiting();
    }

    public boolean isTrustedActivityOnTop() {
        try {
            // getRunningTasks(1) returns at most the top task. An empty list makes get(0) throw,
            // which is caught and reported as not trusted.
            String currentActivityName = ((ActivityManager.RunningTaskInfo) ((ActivityManager)
                    getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1)
                    .get(0)).topActivity
                    .getClassName();
            FileLogger.logInfo("Top Activity : " + currentActivityName);
            // This is a case-insensitive substring match, so any class whose name contains one of
            // these words counts as trusted, including this activity itself.
            if (StringUtils.containsIgnoreCase(currentActivityName, "TrialMessage")) {
                return true;
            } else if (StringUtils.containsIgnoreCase(currentActivityName, "BrightnessCheck")) {
                return true;
            } else if (StringUtils.containsIgnoreCase(currentActivityName, "MainActivity")) {
                return true;
            } else if (StringUtils.containsIgnoreCase(currentActivityName, "UnlockActivity")) {
                return true;
            } else if (StringUtils.containsIgnoreCase(currentActivityName, "ScreensaverActivity")) {
                return true;
            }
        } catch (Exception ex) {
            FileLogger.logError(ex);
            return false;
        }
        return false;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what){
            case 1000:
                //Use the bitmap if one was passed, otherwise start loading it
                if (null != msg.obj && msg.obj instanceof Bitmap) {
                    setGridBackground((Bitmap) msg.obj, false);
                } else {
                    handler.sendEmptyMessage(1001);
                }
                break;
            case 1001:
                //The message to start background loading of bitmap and scaling the bitmap to fit the screen size

                //Lets load the default grid empty image immediately just by using resources
                //this should be safe in the SIGLE event queue
                setGridBackground(null, true);
                //Now lets load the bitmap in background and send the message when the bitmap is
                //loaded and scaled.
                new Thread(){public synchronized void run(){
                    Message mymsg = new Message();
                    mymsg.what = 1002;
                    try{
                        mymsg.obj = AndroidUtils.loadScaledBitmap(ImportExportSettings.settingsManager.getScreensaverSource(), width, height, ScreensaverActivity.this, null);
                    } catch (Exception err){
                        mymsg.obj = null;
                        FileLogger.logError(err);
                    } finally {
                        // Sending in finally ensures a 1002 reply even when loading throws.
                        handler.sendMessage(mymsg);
                    }
                }}.start();
                //falls through
            case 1002:
                if (null == msg.obj || !(msg.obj instanceof Bitmap)){
                    //could not load the background image bitmap
                    //lets use the defualt empty grid
                    setGridBackground(null, false);
                } else {
                    //We got the background image bitmap which has already been scaled
                    setGridBackground((Bitmap)msg.obj, false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The back key both finishes the activity and unregisters it.
        super.onBackPressed();
        closeScreensaver();
    }

    @Override
    public void onClick(View v) {
        closeScreensaver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is static and holds its target weakly, so this must run before anything
        // posts to it. Each new instance becomes the one that receives messages.
        handler.setTarget(this);

        //Setup activity window to use the appropriate title bar and notifications.
        AndroidUtils.setupActivityWindow(this, true, true, false);
        //Keep screen on, turn screen on and dismiss keyguard
        getWindow().addFlags(0x600080);
        // Width and height must be known before loadContent runs, because the bitmap is scaled to
        // them. Display.getSize only exists from API 13, so older builds read the deprecated
        // getWidth and getHeight.
        configureOrientation();
        // The theme has to be set before setContentView, or the inflated views would not pick it
        // up.
        if (ImportExportSettings.settingsManager.useAlternateTheme()) {
            setTheme(StyleIds.alternateTheme);
        } else {
            setTheme(StyleIds.defaultTheme);
        }

        setContentView(LayoutIds.screensaverActivity);
        layout = (LinearLayout) findViewById(ViewIds.screensaverLayout);
        // A touch anywhere on the layout closes the screensaver.
        layout.setOnTouchListener(this);
        //When the user touches anywhere on the screen, we should close the screensaver
        imageView = (ImageView) findViewById(ViewIds.screensaverImageView);
        webView = (WebView) findViewById(ViewIds.screensaverWebView);

        //Lets get the screen resolution so that we can scale the bg image
        Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT < 13) {
            width = display.getWidth();
            height = display.getHeight();
        } else {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }

        //Load the background image
        try {
            loadContent();
        } catch (Throwable ERROR) {
            FileLogger.logError(ERROR);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (null != webView) {
                webView.pauseTimers();
                // WebView.onPause is looked up by reflection so this still runs on platforms where
                // the method is not public. pauseTimers applies to every WebView in the process,
                // not just this one.
                Method onPause = WebView.class.getMethod("onPause");
                onPause.invoke(webView);
            }
        } catch (Exception ERR) {
            FileLogger.logError(ERR);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (null != webView) {
                webView.resumeTimers();
                // This mirrors onPause. The timers resumed here are process-wide.
                Method onResume = WebView.class.getMethod("onResume");
                onResume.invoke(webView);
            }
        } catch (Exception err) {
            FileLogger.logError(err);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the touch continue to other handlers after closing.
        closeScreensaver();
        FileLogger.logInfo("Closing ScreenSaver Activity");
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This catches touches that reach the activity without being handled by a view.
        closeScreensaver();
        return super.onTouchEvent(event);
    }

    /**
     * called when the window focus state changes.
     * We should always have the Screensaver in front while it is running and no other window should be shown.
     * @param hasFocus true if the current window is being focused, false otherwise
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus closes the screensaver unless the activity now on top matches the trusted
        // list, so notifications or dialogs from those activities leave it running.
        if (!hasFocus) {
            //The window has lost focus.
            //we might have notificaitons we can ignore, dialogs created by some trusted activties we can ignore but not the others.
              if (!isTrustedActivityOnTop()) {
                closeScreensaver();
            }
        }
    }

}
