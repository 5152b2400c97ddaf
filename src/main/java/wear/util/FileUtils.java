/*
 * Static file helpers for channel-based copying, recursive deletion, stripping a file extension
 * and reading a whole file in the platform default charset. copyFile logs any failure and returns
 * false, while readFileText wraps I/O errors in a RuntimeException.
 */
package wear.util;

import app.util.AndroidUtils;
import app.util.FileLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public class FileUtils {

	public static boolean copyFile(String from, String to) {
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		FileChannel fromChannel = null;
		FileChannel toChannel = null;
		try {
			inStream = new FileInputStream(new File(from));
			outStream = new FileOutputStream(new File(to));
			fromChannel = inStream.getChannel();
			toChannel = outStream.getChannel();
			// Each pass reads up to 1 MiB, flip exposes the bytes just read for writing, and clear
			// readies the buffer for the next read. The destination is truncated first, because
			// FileOutputStream opens it without append.
			ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
			while (fromChannel.read(buffer) != -1) {
				buffer.flip();
				toChannel.write(buffer);
				buffer.clear();
			}
			return true;
		} catch (Throwable t) {
			FileLogger.logError(t);
			return false;
		} finally {
			StreamUtils.closeAll(fromChannel, toChannel,
					inStream, outStream);
		}
	}

	public static void deleteRecursively(File path) {
		if (path == null)
			return;
		if (path.exists()) {
			// A plain file yields no children, so only the final delete runs. Directories are
			// emptied depth-first before being deleted themselves.
			for (File f : path.isDirectory() ? path.listFiles() : new File[0]) {
				if (f.isDirectory()) {
					deleteRecursively(f);
				}
				f.delete();
			}
			path.delete();
		}
	}

	public static String getFileNameWithoutExtension(String value) {
		if (AndroidUtils.isNullOrEmpty(value))
			return value;
		int lastDotPos = value.lastIndexOf(".");
		int lastSlashPos = value.lastIndexOf(File.separator);
		String name;
		if (lastSlashPos == -1) {
			if (lastDotPos != -1) {
				name = value.substring(0, lastDotPos);
			} else {
				name = value;
			}

		} else {
			if (lastDotPos == -1) {
				name = value.substring(lastSlashPos + 1);
			} else {
				// A dot before the last separator belongs to a directory name, so "/a/b.c/file"
				// gives "file" while "/x/y.tar.gz" gives "y.tar".
				if (lastSlashPos < lastDotPos) {
					name = value.substring(lastSlashPos + 1, lastDotPos);
				} else {
					name = value.substring(lastSlashPos + 1);
				}
			}
		}
		return name;
	}

	public static String readFileText(String filename) {
		return readFileWithEncoding(filename, Charset.defaultCharset().name());
	}

	private static String readFileWithEncoding(String filename,
			String encodingType) {
		File file = new File(filename);
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String line;
		if (file.isFile()) {
			try {
				br = new BufferedReader(new InputStreamReader(
						new FileInputStream(file), encodingType));
				while ((line = br.readLine()) != null) {
					sb.append(line);
					// Lines are rejoined with "\r\n" whatever separator the file used, and the
					// trailing pair is cut after the loop. A path that is not a regular file
					// returns null.
					sb.append("\r\n");
				}
				if (sb.length() > 2) {
					sb.delete(sb.length() - 2, sb.length());
				}
			} catch (IOException e) {
				throw new RuntimeException("IOException ", e);
			} finally {
				StreamUtils.closeQuietly(br);
			}
			return sb.toString();
		} else {
			return null;
		}
	}
}
