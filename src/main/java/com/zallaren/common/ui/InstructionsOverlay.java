/*
 * Displays a one-off instruction message over a background image and closes at the first touch.
 * onCreate reads the message and gravity from the intent. showInstruction picks the image and text
 * size from the screen's diagonal in inches. The touch listener on the root view finishes the
 * activity. Without a message extra, nothing is drawn beyond the layout.
 */
package com.zallaren.common.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.AndroidUtils;
import app.util.FileLogger;

import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

public class InstructionsOverlay extends Activity implements View.OnTouchListener {

    private BitmapDrawable backgroundDrawable;

    // views
    private RelativeLayout root;
    private FrameLayout container;

    private TextView messageView;
    private ImageView imageView;

    /**
     * finds the diagonal length of the screen in inches.
     */
    private int getScreenDiagonal() {
        // Converts each pixel dimension to inches using that axis's own density, then takes the
        // hypotenuse, truncated to a whole inch. For 1080x1920 pixels at 480 dpi both ways, that
        // is 2.25 and 4 inches, giving sqrt(21.06) ≈ 4.59, returned as 4.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        float dpiX = dm.xdpi;
        float dpiY = dm.ydpi;
        float width = (screenWidth / dpiX);
        float height = (screenHeight / dpiY);
        return (int) Math.sqrt(width * width + height * height);
    }

    private void showInstruction(String message, int position) {
        try {
            FileLogger.logEntering();
            messageView.setText(message);

            int screenDiag = getScreenDiagonal();
            // Screens of 7 inches or more get the large image and 40 sp text. Smaller screens get
            // the medium image and 25 sp text.
            if (screenDiag >= 7) {
                backgroundDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), DrawableIds.instructionLarge));
                messageView.setTextSize(40);
            } else {
                backgroundDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), DrawableIds.instructionMedium));
                messageView.setTextSize(25);
            }

            // The gravity from the intent positions the bitmap inside the image view instead of
            // stretching it to fill.
            backgroundDrawable.setGravity(position);

            imageView.setBackgroundDrawable(backgroundDrawable);
            imageView.setPadding(0, 50, 20, 0);
            container.addView(imageView);
        } catch (Exception ex) {
            FileLogger.logError(ex);
        }
        FileLogger.logExiting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AndroidUtils.setupActivityWindow(this, true, false, false);
        setContentView(LayoutIds.instructionsLayout);
        root = (RelativeLayout) findViewById(ViewIds.overlayRoot);
        container = (FrameLayout) findViewById(ViewIds.overlayContainer);
        messageView = (TextView) findViewById(ViewIds.overlayMessage);
        imageView = new ImageView(this);
        root.setOnTouchListener(this);

        String message = getIntent().getStringExtra("message");
        // default gravity is top | end
        int position = getIntent().getIntExtra("position", 8388661);
        if (message != null)
            showInstruction(message, position);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Any touch on the root closes the overlay. Returning false lets the event continue to
        // other handlers.
        finish();
        return false;
    }

}
