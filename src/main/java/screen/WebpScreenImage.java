package screen;

import android.graphics.Bitmap;

/** A screen image sent as WebP. */
public class WebpScreenImage extends ScreenImage {

    public WebpScreenImage(Bitmap bitmap) {
        super(bitmap);
    }

    @Override
    @SuppressWarnings("deprecation")
    public Bitmap.CompressFormat getFormat() {
        return Bitmap.CompressFormat.WEBP;
    }
}
