/*
 * Groups a key, a timestamp and a bitmap as one entry, through fields visible only within this
 * package.
 */
package app.util;

import android.graphics.Bitmap;

public class BitmapEntry {
	String key			= null;
	long timestamp		= 0;
	Bitmap bitmap		= null;

	public BitmapEntry ( String key, long timestamp, Bitmap bitmap ) {
		this.key = key;
		this.timestamp = timestamp;
		this.bitmap = bitmap;
	}
}
