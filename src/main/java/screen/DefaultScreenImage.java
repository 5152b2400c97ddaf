package screen;

import android.graphics.Bitmap;

/** A screen image sent as JPEG (also named app.screen.BitmapScreenImage by its callers). */
public class DefaultScreenImage extends ScreenImage {

    public DefaultScreenImage(Bitmap bitmap) {
        super(bitmap);
    }

    @Override
    public Bitmap.CompressFormat getFormat() {
        return Bitmap.CompressFormat.JPEG;
    }
}
