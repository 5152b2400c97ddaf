/*
 * Finds a NixSettings.xml file on the device's storage mounts and keeps its text and SHA-512 hex
 * checksum in static fields. loadSettings gets candidate directories from getMountPoints, reads
 * each with readStream and parses it through DeviceUtils. hasSettingsChanged later compares the
 * stored checksum with the one NixSettings reports.
 */
package wear.util;

import android.os.Environment;

import app.util.FileLogger;

import com.lordalia.DeviceUtils;
import com.lordalia.NixSettings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class SettingsLoader {

	public static String activeSettings = "";
	public static String activeSettingsXml = "";
	
	/**
	 * Lines are joined with no separators. The caller keeps ownership of the stream and must close
	 * it.
	 */
	public static String readStream(InputStream iStream) {
		WearLog.debugStart();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
						iStream));
		StringBuffer sb = new StringBuffer();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			FileLogger.logError(e);
		}
		String xml = sb.toString();
		WearLog.debugEnd();
		return xml;
	}

	private static String[] getMountPoints() {
		WearLog.debugStart();
		Set<String> mounts = new HashSet<String>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/mounts"));
			String line = null;
			while ((line = br.readLine()) != null) {
				String dir;
				// Only lines naming vfat or /mnt are examined, and the second space-separated
				// field is the mount directory. A directory is kept if it is the external storage
				// directory, or a vold block device outside the secure, asec, obb, device-mapper
				// and tmpfs mounts.
				if (line.contains("vfat") || line.contains("/mnt")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					// Device
					tokens.nextToken();

					dir = tokens.nextToken();

					if (dir.equals(Environment
							.getExternalStorageDirectory().getPath())) {
						mounts.add(dir);
					} else {
						if (line.contains("/dev/block/vold")
								&& !line.contains("/mnt/secure")
								&& !line.contains("/mnt/asec")
								&& !line.contains("/mnt/obb")
								&& !line.contains("/dev/mapper")
								&& !line.contains("tmpfs")) {
							mounts.add(dir);
						}
					}
				}
			}
			// These three entries are added only if reading /proc/mounts succeeds. The set drops
			// duplicates, but its iteration order, which decides which file is read first, is not
			// fixed.
			mounts.add(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
			mounts.add("/system");
			mounts.add("/sdcard");
		} catch (Exception e) {
			FileLogger.logError(e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {

				}
			}
		}
		WearLog.debugEnd();
		return mounts.toArray(new String[0]);
	}

	public static boolean hasSettingsChanged() {
		return activeSettings != null && !NixSettings.getSettingsXmlChecksum().equals(activeSettings);
	}

	public static void loadSettings() {
		WearLog.debugStart();
		String[] mounts = getMountPoints();
		if (mounts != null && mounts.length > 0) {
			double version, maxValue = -1;
			Hashtable<String, List<String>> table;
			String xml;
			for (String mount : mounts) {
				try {
					// /system yields null and is skipped. Other mounts read mount +
					// "//NixSettings.xml", and a missing or unparsable file is logged before the
					// next mount is tried.
					if (mount.equalsIgnoreCase("/system")) {
						xml = readSystemSettings();
					}
					else {
						FileInputStream fis = new FileInputStream(
								mount + "//NixSettings.xml");
						try {
							xml = SettingsLoader.readStream(fis);
						} finally {
							fis.close();
						}
					}
					if (xml == null) {
						continue;
					}
					table = new Hashtable<String, List<String>>();
					DeviceUtils.parseResponse(table, xml);
					version = Double.parseDouble(DeviceUtils
							.getResponseValue(table, "SettingsVersion", 0));
					// maxValue starts at -1, so the first file whose version parses above -1 wins
					// at once.
					if (version > maxValue) {
						maxValue = version;
						// The first settings file that can be read is used
						activeSettings = DeviceUtils.sha512Hex(xml);
						activeSettingsXml = xml;
						return;
					}
				} catch (Exception e) {
					FileLogger.logError(e);
				}
			}
			// A settings file was read, but its checksum could not be computed
			if (maxValue > -1) {
				activeSettings = "";
				activeSettingsXml = "";
				return;
			}
			WearLog.debugEnd();
		}
	}

	private static String readSystemSettings() {
		FileLogger.logInfo("Removed this functionality as per Google policy");
		return null;
	}
}
