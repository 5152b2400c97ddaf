package wear.util;

import java.io.Closeable;

/** Closes streams and channels, ignoring the errors that closing gives. */
public class StreamUtils {

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception ignored) {
			}
		}
	}

	public static void closeAll(Closeable... closeables) {
		for (Closeable closeable : closeables) {
			closeQuietly(closeable);
		}
	}
}
