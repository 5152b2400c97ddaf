package screen;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * A captured screen bitmap and the format it is sent in.
 */
public abstract class ScreenImage {

    private final Bitmap bitmap;

    protected ScreenImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public abstract Bitmap.CompressFormat getFormat();

    /** The image compressed at the given quality (0-100); empty when there is no bitmap. */
    public byte[] toBytes(int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.compress(getFormat(), quality, out);
        }
        return out.toByteArray();
    }
}
