/*
 * Shows a QR image with the static qrContent appended to its label, and saves that image as a PNG
 * in external storage. onCreate first checks ImportExportSettings.settingsManager; when it is null
 * the app's launch activity is started and this screen finishes.
 */
package com.zallaren.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AndroidUtils;
import app.util.FileLogger;

import java.io.File;
import java.io.FileOutputStream;

import res.ViewIds;
import res.LayoutIds;

public class CloudQRCodeGenerator extends Activity {

    /**
     * Set by the caller before starting this activity; it forms both the label text and the saved
     * file name.
     */
    public static String qrContent = "";

    private ImageView qrImageView;

    private void initViews() {
    }

    /**
     * A BitmapDrawable returns its own bitmap; other drawables are drawn at their intrinsic size
     * onto a new ARGB_8888 bitmap.
     */
    private final Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // A drawable with no intrinsic size reports -1, and createBitmap throws; saveToFile
        // catches that.
        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ImportExportSettings.settingsManager == null) {
            try {
                FileLogger.logInfo("Pref was null so going back to package launch><");
                String packagemName = getApplicationContext().getPackageName();
                Intent intent = getPackageManager().getLaunchIntentForPackage(packagemName);
                startActivity(intent);
            } catch (Exception e) {
                // Do nothing
            }
            // Finishes even when no launch intent was found or starting it threw.
            finish();
        } else {
            AndroidUtils.setupActivityWindow(this, ImportExportSettings.settingsManager.isServerSyncPending(), ImportExportSettings.settingsManager.isDriverSafetyActive(), false);
            // Content shorter than 9 characters triggers Back, yet the rest of onCreate still runs
            // in this call.
            if (qrContent.length() < 9)
                onBackPressed();
            setContentView(LayoutIds.cloudQrCodeGenerator);

            qrImageView = (ImageView) findViewById(ViewIds.qrImage);
            TextView textView = (TextView) findViewById(ViewIds.qrLabel);
            // Appends to the label's existing text, so the layout's label text stays in front of
            // the content.
            textView.setText(textView.getText() + " " + qrContent);
            initViews();
        }

    }

    public void onGoBackClick(View v) {
        onBackPressed();
    }

    public void saveToFile(View v) {
        try {
            Bitmap b = toBitmap(qrImageView.getDrawable());
            // Saved as "qr_<content>.png" at the external storage root, overwriting any file of
            // that name.
            java.io.File f = new File(Environment.getExternalStorageDirectory(), "qr_" + qrContent + ".png");
            java.io.FileOutputStream fo = new FileOutputStream(f);
            try {
                // PNG is lossless, so the quality value 90 has no effect.
                b.compress(Bitmap.CompressFormat.PNG, 90, fo);
            } finally {
                // Closed in finally, so the stream is released even when compress throws.
                fo.close();
            }
            FileLogger.logInfo("Successfully exported to:" + f.getAbsolutePath());
            Toast.makeText(this, "Successfully exported to:" + f.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // A failed save is printed, and the user is told that the export failed.
            e.printStackTrace();
            Toast.makeText(this, "Export failed", Toast.LENGTH_SHORT).show();
        }
    }
}
