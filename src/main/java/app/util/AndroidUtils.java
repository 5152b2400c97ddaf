/*
 * Static helpers for an Android app: reading device identity (network and Bluetooth addresses),
 * querying device, screen-lock and package state, setting up activity windows with a shared
 * registry of open activities, building dialogs, reading and writing files, URLs and XML, handling
 * strings, and loading scaled bitmaps. Many methods catch exceptions, log them through FileLogger
 * and return a fallback such as null, an empty string, false or "Not Available". Two static maps
 * hold shared state: the activity registry, which setupActivityWindow fills, and a bitmap cache.
 * loadScaledBitmap uses that cache and, on a miss, calls loadBitmap, which measures the image with
 * getImageBounds, picks a sample size with calculateInSampleSize and decodes with decodeBitmap.
 */
package app.util;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.perm.PermissionChecker;
import cloudsync.CachedItem;
import cloudsync.CloudAccessTable;
import com.zallaren.common.tool.SettingsStore;
import com.zallaren.common.ui.ImportExportSettings;
import com.zallaren.exceptionhandler.ExceptionHandlerApplication;
import res.DrawableIds;
import res.StringIds;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class AndroidUtils {
	/**
	 * Registry of live activities keyed by class name, so at most one instance per class is held
	 * and a later registration of the same class replaces the earlier one. The synchronized
	 * wrapper lets several threads put and remove entries.
	 */
	public static final Map<String, Activity> activities = Collections
			.synchronizedMap(new HashMap<String, Activity>());

	/**
	 * Cache read and filled only by loadScaledBitmap, keyed by the caller's key. Each entry
	 * remembers its source URL and a last-modified-plus-size stamp, so a changed source is
	 * detected and reloaded.
	 */
	private static final Map<String, BitmapEntry> bitmapCache = Collections
			.synchronizedMap(new HashMap<String, BitmapEntry>());
	
	static {
		new ArrayList<String>(Arrays.asList("222187175", "-1367694193", "1446345413"));
		new ArrayList<String>(Arrays.asList("833950656", "1733792447"));
		new ArrayList<String>(Arrays.asList("Datalogic_ADC_Inc", "Datalogic ADC"));
	}
	
	/**
	 * Returns null instead of throwing if the platform call fails; the failure is logged.
	 */
	public static File getExternalStorageDir() {
        try {
            return Environment.getExternalStorageDirectory();
        } catch (Exception e) {
            FileLogger.logError(e);
        }
        return null;
    }
	
	/**
	 * Reflection targets for collapsing the status bar. collapseStatusBar resolves them on first
	 * use and keeps them for later calls, and it resolves them again whenever either one is still
	 * null.
	 */
	private static Object statusBarService = null;
    private static Method collapsePanelsMethod = null;
    
    /**
     * Returns the device MAC address, preferring Wi-Fi and falling back to getEthernetMacAddress
     * when Wi-Fi gives nothing usable or anything throws. A usable Wi-Fi value is trimmed and
     * upper-cased, so "aa:bb:cc:dd:ee:ff" comes back as "AA:BB:CC:DD:EE:FF".
     */
    public static String getMacAddress2(Context ctx) {
        try {
            String result = null;
            
            
            // Up to and including Lollipop the address comes from the Wi-Fi connection info. Newer
            // releases read the wlan0 network interface directly.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            	WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            	result = wifiInfo.getMacAddress();
            } else {
            	result = getWlanMacAddress();
            }
                        
            FileLogger.logInfo("result:" + result);
            
            // Blank values and values containing "UNKNOWN" go to the Ethernet fallback. The fixed
            // "02:00:00:00:00:00" that getWlanMacAddress returns when wlan0 is absent is not
            // blank, so it is returned as is.
            if (isBlank(result) || result.contains("UNKNOWN")) {
            	FileLogger.logInfo("WiFi not found trying Ethernet mac now");
            	return getEthernetMacAddress(ctx);
            }
            
            return result.trim().toUpperCase();
        } catch (Exception e) {
            FileLogger.logError(e);
            FileLogger.logInfo("WiFi not found trying ethernet now(ex)");
            return getEthernetMacAddress(ctx);
        }
    }
    
    /**
     * Scans the network interfaces for wlan0 and formats its hardware address as colon-separated
     * lowercase hex. Returns "" when wlan0 has no hardware address, and "02:00:00:00:00:00" when
     * no wlan0 exists or enumeration throws.
     */
    public static String getWlanMacAddress() {
        try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			    if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
		
			    byte[] macBytes = nif.getHardwareAddress();
			    if (macBytes == null) {
			        return "";
			    }
		
			    StringBuilder res1 = new StringBuilder();
			    for (byte b : macBytes) {
			        // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff"
			        // rather than a sign-extended value. Octets are not zero-padded, so bytes 0A
			        // and 1B give "a:1b".
			        res1.append(Integer.toHexString(b & 0xFF) + ":");
			    }
		
			    // Drops the trailing colon left by the loop.
			    if (res1.length() > 0) {
			        res1.deleteCharAt(res1.length() - 1);
			    }
			    return res1.toString();
			} 
		} catch (Exception ex) {
		}
        return "02:00:00:00:00:00";
    }
    
    public static String getEthernetMacAddress(Context ctx) {
		FileLogger.logEntering();
		FileLogger.logInfo("Reading Ethernet mac");
		try {
			// On this one model the address is read from another package's shared preferences, and
			// "No Value" comes back when the key is missing. If that package context cannot be
			// created, the failure is logged and the sysfs file is tried next.
			if (Build.MODEL.equals("samsung-printer-tablet")) {
				try {
					return ctx.createPackageContext("com.sec.android.ngen.app.settings", 0)
							.getSharedPreferences("MAC_PREF", 0).getString("macAddress", "No Value");
				} catch (Exception e) {
					FileLogger.logError(e);
				}
			}
			
			FileLogger.logInfo("Reading Ethernet mac: manufacturer is: "+Build.MANUFACTURER + " model is: " + Build.MODEL);
			
			File file = new File("/sys/class/net/eth0/address");
			FileLogger.logInfo("Looking out for Ethernet mac");
			if (file.exists() && file.isFile()) 
			{
				FileLogger.logInfo("Reading Ethernet mac: found file");
				// 17 bytes fits exactly one six-octet address in the form 00:11:22:33:44:55, which
				// is 12 hex digits plus 5 colons.
				byte[] result = new byte[17];
				FileInputStream fis = new FileInputStream(file);
				fis.read(result);
				fis.close();

				FileLogger.logInfo("Reading Ethernet mac: read file: " + new String(result));
				FileLogger.logInfo("Read Ethernet mac: file with no data");
			} else {
				FileLogger.logInfo("Look up failed for Ethernet mac");
			}
		} catch (Exception e) {
			FileLogger.logInfo("Error in reading Ethernet mac");
			FileLogger.logError(e);
		}
		FileLogger.logInfo("Reading Ethernet mac: read file complete sending result: null");
		return "";
	}
    
    /**
     * Loads cached records through CloudAccessTable when the shared database helper has been set,
     * and returns them as a fresh ArrayList. An unset helper or any failure gives an empty list,
     * never null.
     */
    public static ArrayList<CachedItem> loadDatabaseItems() {
		try {
			if (ImportExportSettings.databaseHelper != null) {
				
				List<CachedItem> list = CloudAccessTable.loadRecords(ImportExportSettings.databaseHelper.getReadableDatabase());
				
				return new ArrayList<CachedItem>(list);
			}
		} catch (Exception e) {
			FileLogger.logError(e);
		}
		return new ArrayList<CachedItem>();
	}

	/**
	 * Builds a dialog holding a one-line text field and a browse icon side by side. Tapping the
	 * icon opens the file browser through BrowseClickListener, which writes the chosen path back
	 * into the field. The field gets the id android.R.id.edit and the icon android.R.id.text1, so
	 * code that has the dialog can look them up by those ids. Cancel has no listener and only
	 * dismisses the dialog.
	 */
	public static AlertDialog buildBrowseDialog(Context context,
			String initialText, boolean showTitleBar,
			boolean transparentBackground, boolean largeIcons,
			DialogInterface.OnClickListener yesButtonListener, boolean showHint) {
		EditText text = new EditText(context);
		text.setId(android.R.id.edit);
		text.setMaxLines(1);
		text.setSingleLine(true);
		if (showHint) 
			text.setHint("  Browse media file/website");
		else
		text.setHint("");
		text.setTextSize(15.0f);
		text.setText((initialText == null) ? "" : initialText);
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.HORIZONTAL);
		// The two gravity constants use separate bits, so adding them gives the same value as
		// OR-ing them.
		box.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
		ImageView browse = new ImageView(context);
		browse.setId(android.R.id.text1);
		browse.setImageResource(DrawableIds.browse);
		browse.setPadding(3, 1, 1, 1);
		browse.setOnClickListener(new BrowseClickListener(text, largeIcons,
				showTitleBar, transparentBackground, context));
		// The weight of 1.0 lets the text field take all the width the icon leaves free.
		box.addView(text, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		box.addView(browse, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		return new AlertDialog.Builder(context)
				.setPositiveButton(StringIds.ok, yesButtonListener)
				.setNegativeButton("Cancel", null).setView(box).create();
	}
	
	/**
	 * Same dialog as buildBrowseDialog, always without a hint.
	 */
	public static AlertDialog createBrowseDialog(Context context,
			String initialText, boolean showTitleBar,
			boolean transparentBackground, boolean largeIcons,
			DialogInterface.OnClickListener yesButtonListener) {
		return buildBrowseDialog(context, initialText, showTitleBar, transparentBackground, largeIcons, yesButtonListener, false);
	}

	/**
	 * Registers the activity by its class name.
	 */
	public static final void registerActivity(Activity a) {
		// Unlike unregisterActivity, this does not accept null: a null activity throws when its
		// class is read.
		activities.put(a.getClass().getName(), a);
	}

	/**
	 * Removes by class name, so it drops whatever instance of that class is registered, even if it
	 * is not the one passed in. A null activity is ignored.
	 */
	public static final void unregisterActivity(Activity a) {
		if (a != null && activities != null) {
			activities.remove(a.getClass().getName());
		}
	}

	/**
	 * Size of a remote or local file, used by loadScaledBitmap in its cache stamp. HTTP URLs
	 * report the Content-Length header, which is -1 when the server omits it. Local paths use
	 * File.length, which is 0 for a missing file. Any failure is logged and gives 0.
	 */
	private static long getFileSize(String fileUrl) 
	{
		long fileSize = 0L;
		HttpURLConnection connection = null;
		try {
			if (isHttpUrl(fileUrl)) {
				logging.FileLogger.log("getFileSize", 0, 0);

				URL url = new URL(fileUrl);
				connection = (HttpURLConnection) url.openConnection();

				// Waits at most 30000 ms, that is 30 seconds, for the connection to open.
				connection.setConnectTimeout(30000);
				connection.connect();

				fileSize = connection.getContentLength();
			} else {
				File file = new File(fileUrl);

				fileSize = file.length();
			}
		} catch (Exception e) {
			FileLogger.logError(e);
		} finally {
			// The connection is released on every path, including after an exception.
			if (null != connection) {
				connection.disconnect();
			}
		}
		return fileSize;
	}

	/**
	 * Applies window flags for the activity and then registers it in the activity map. Full screen
	 * plus keep-on adds dismiss-keyguard, full-screen and show-when-locked. Keep-on alone adds
	 * only the two keyguard flags, plus full screen on API 21. Full screen alone adds only full
	 * screen. With neither option set, no flags are added.
	 */
	public static final void setupActivityWindow(Activity a,
			boolean fullScreenMode, boolean keepScreenOn, boolean hasTitleBar) {
		int flags;


		flags = 0;

		if (!hasTitleBar) {
			// requestWindowFeature must run before the activity sets its content view, so this
			// method has to be called before that point.
			a.requestWindowFeature(Window.FEATURE_NO_TITLE); // Hides the title
																// bar
		}

		if (fullScreenMode && keepScreenOn) {
			flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
			a.getWindow().addFlags(flags);
			// FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it is cleared wherever full
			// screen is wanted.
			a.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else if (!fullScreenMode) {
			if (keepScreenOn) {
				
				flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
				a.getWindow().addFlags(flags);
				// Only API level 21 also gets full screen in the keep-on-only branch.
				if (Build.VERSION.SDK_INT == 21) {
					a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					a.getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				}
			}
		} else {
			flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
			a.getWindow().addFlags(flags);
			a.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		registerActivity(a);
	}

	public static Uri getFileUri(Context context, File f) {
		try {
			if (Build.VERSION.SDK_INT < 24) {
				return Uri.fromFile(f);
			} else {
				if (f != null) {
					Uri apkURI = FileProvider.getUriForFile(context,
							(context.getApplicationContext().getPackageName() + ".fileprovider"), f);
					return apkURI;
				}
			}
		} catch (Throwable t) {
			try {
				return Uri.fromFile(f);
			} catch (Exception e) {
				FileLogger.logError(e);
			}
		}
		return null;
	}

	/**
	 * Scrolls the fragment to the preference 500 ms later. new Handler() binds to the calling
	 * thread's looper, so this must be called from a thread that has one, such as the main thread.
	 */
	public static void refreshPreference(final androidx.preference.PreferenceFragmentCompat psFragment, final Preference pref) {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				psFragment.scrollToPreference(pref);
			}
		}, 500);
	}

	/**
	 * Builds a log file path in external storage from the app label and version. For example,
	 * label "Tool" and version "2.1" give "<external>/Tool(2.1)_LOG.txt", and a null versionName
	 * gives "Tool(null)_LOG.txt". If either lookup throws, the name stays empty and only the
	 * directory plus "/" is returned.
	 */
	public static String getLogFilePath(Context context) {
		String logFilePath = "";
		try {
			String ver = context
					.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							PackageManager.GET_META_DATA).versionName;
			logFilePath = (String) context.getApplicationInfo().loadLabel(
					context.getPackageManager());
			logFilePath += "(" + ver + ")_LOG.txt";
			return Environment.getExternalStorageDirectory() + "/"
					+ logFilePath;
		} catch (Exception ex) {
			FileLogger.logError(ex);
		}
		return Environment.getExternalStorageDirectory() + "/" + logFilePath;
	}

	/**
	 * Passes createOnly as both of FileLogger.configure's first two flags, with 8192 for both
	 * numeric arguments. sendDefaultLog makes the same call with true for both flags and the path
	 * from getLogFilePath.
	 */
	public static void sendLogFile(boolean createOnly, Context context, String logFilePath) {
		FileLogger.configure(createOnly, createOnly, 8192, 8192,
				logFilePath, context.getPackageName());

	}

	public static void sendDefaultLog(Context context) {
		String logFilePath = getLogFilePath(context);
		FileLogger.configure(true, true, 8192, 8192,
				logFilePath, context.getPackageName());
	}

	/**
	 * Prepares a looper on the calling thread, then queues message 3008 with no delay on a new
	 * Handler after removing any pending copy. Looper.prepare throws if the thread already has a
	 * looper, so this only works on a thread without one.
	 */
	public static void sendDelayedHandlerMessage(boolean delayHandler) {
		Looper.prepare();
		Handler _handler = new Handler(Looper.myLooper());
		_handler.removeMessages(3008);
		_handler.sendEmptyMessageDelayed(3008, 0);
	}

	/**
	 * Inserts the app version before "_LOG" in the configured log file name and places the file in
	 * the settings' log folder. For example, "app_LOG.txt" with version "3.0" becomes
	 * "<folder>/app(3.0)_LOG.txt". If anything in the try throws, the name as it stands at that
	 * point is placed in the external storage root instead.
	 */
	public static String getLogFilePathFor(SettingsStore ss) {
		// Create log files with package name and version
		// appended
		String logFilePath = ss.context.getString(StringIds.logFileName);
		try {
			logFilePath = logFilePath.replace(
					"_LOG",
					"("
							+ ss.context
									.getPackageManager()
									.getPackageInfo(ss.context.getPackageName(),
											PackageManager.GET_META_DATA).versionName
							+ ")_LOG");
			return ss.getLogFolderPath() + "/" + logFilePath;
		} catch (Exception ex) {
			FileLogger.logError(ex);
		}
		return Environment.getExternalStorageDirectory() + "/" + logFilePath;
	}

	/**
	 * Sends an implicit broadcast with a fixed action and command name, carrying the app label,
	 * subject and message body as extras. Any receiver registered for that action gets it, and no
	 * result comes back.
	 */
	public static void notifyFailedLogin(Context context, String subject,
			String messageBody) {
		Intent intent = new Intent();
		intent.setAction("com.zallaren.suremdm.NixCommand");
		intent.putExtra("sent-by", getAppLabel(context));
		intent.putExtra("command", "notifySureMDMOnFailedLogin");
		intent.putExtra("message", messageBody);
		intent.putExtra("subject", subject);
		context.sendBroadcast(intent);
	}

	/**
	 * Returns "(Unknown)" when the package itself cannot be found. Returns "Unknown" when anything
	 * else fails, such as a label that is not a String and fails the cast.
	 */
	public static String getAppLabel(Context context) {
		try {
			final PackageManager pm = context.getPackageManager();
			ApplicationInfo ai;
			try {
				ai = pm.getApplicationInfo(context.getPackageName(),
						0);
			} catch (final PackageManager.NameNotFoundException e) {
				ai = null;
			}
			final String applicationName = (String) (ai != null ? pm
					.getApplicationLabel(ai) : "(Unknown)");
			return applicationName;
		} catch (Exception ex) {
			return "Unknown";
		}
	}

	/**
	 * Builds a non-cancelable dialog whose text is the message, a newline and the footer string
	 * resource. The OK button is the only way to close it.
	 */
	public static AlertDialog createMessageDialog(Context context,
			String message) {
		final Context ctx = context;
		final Resources res = ctx.getResources();
		String copyright = res.getString(StringIds.messageFooter);
		return new AlertDialog.Builder(context)
				.setTitle(StringIds.messageTitle)
				.setCancelable(false)
				.setMessage(message + "\n" + copyright)
				.setPositiveButton(StringIds.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final synchronized void onClick(
									DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
	}

	/**
	 * Writes content to the file, replacing any existing contents, and creates missing parent
	 * folders first. A bare file name has no parent, so the folder step throws, is logged, and
	 * writing still goes on. Closing the BufferedWriter in finally also flushes it and closes the
	 * FileWriter under it. Null content throws inside the try, is logged and gives false.
	 */
	public static boolean writeFile(String fileName, String content) {
		BufferedWriter fbw = null;
		try {
			FileWriter fw = null;
			File file = new File(fileName);

			try {
				File parent = new File(file.getParent());
				if (!parent.exists()) {
					parent.mkdirs();
				}
			} catch (Exception e) {
				FileLogger.logError(e);
			}

			fw = new FileWriter(file);
			// The buffer size must be positive, also for empty content
			fbw = new BufferedWriter(fw, Math.max(content.length(), 1));
			fbw.write(content);

			return true;
		} catch (Exception e) {
			FileLogger.logError(e);
		} finally {
			closeQuietly(fbw);
		}
		return false;
	}

	/**
	 * Fetches the URL with GET and returns the body only for HTTP 200; any other code or a failure
	 * gives null. Lines are joined without their line breaks, so a body of "a\nb" comes back as
	 * "ab".
	 */
	public static String fetchRemoteFile(String fileUrl) {
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		try {
			URL url = new URL(fileUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			connection.setRequestProperty("connection", "close");
			connection.setRequestMethod("GET");

			logging.FileLogger.log("getRemoteFile", 0, 0);

			int responseCode = connection.getResponseCode();
			if (responseCode == 200) {
				reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));
				StringBuffer sb = new StringBuffer();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				String result = sb.toString();
				reader.close();
				logging.FileLogger.log("getRemoteFile", result.length(), 0);

				connection.disconnect();
				return result;
			}
			connection.disconnect();
		} catch (Exception e) {
			FileLogger.logError(e);
		} finally {
			closeQuietly(reader);
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	/**
	 * Indeterminate, non-cancelable progress dialog. The caller must show it and dismiss it.
	 */
	public static ProgressDialog createProgressDialog(Context context) {

		ProgressDialog x = new ProgressDialog(context);
		x.setTitle(StringIds.progressTitle);
		x
				.setMessage(context.getResources()
						.getText(StringIds.progressMessage));
		x.setCancelable(false);
		x.setIndeterminate(true);

		return x;
	}

	public static String readFileOrUrl(String filePath) {
		try {
			if (filePath.startsWith("/") || filePath.startsWith("\\")) {
				File f = new File(filePath);
				if (f.isFile() && f.exists()) {
					return readFileText(new File(filePath).getAbsolutePath(),
							false);
				}
			} else if (filePath.toLowerCase().startsWith("http://")
					|| filePath.toLowerCase().startsWith("https://")) {
				return fetchRemoteFile(filePath);
			} else {
				File f = new File(Environment.getExternalStorageDirectory(),
						filePath);
				if (f.isFile() && f.exists()) {
					return readFileText((new File(Environment
							.getExternalStorageDirectory(), filePath))
							.getAbsolutePath(), false);
				}
			}
		} catch (Exception ex) {
			FileLogger.logError(ex);
		}
		return null;
	}

	/**
	 * Reads a text file line by line. With trim false every line gets a trailing "\n", so a last
	 * line without a newline gains one. With trim true the lines are trimmed and joined with no
	 * separator, so " a \n b " gives "ab". A missing file or a read error gives "".
	 */
	public static String readFileText(String filePath, boolean trim) {
		BufferedReader buffer = null;
		try {
			File f = new File(filePath);
			StringBuilder text = new StringBuilder();
			if (f.exists() && f.isFile()) {
				buffer = new BufferedReader(new FileReader(f), 8192);
				String line = null;
				while ((line = buffer.readLine()) != null) {
					line = trim ? line.trim() : (line + "\n");
					text.append(line);
				}
			}
			return text.toString();
		} catch (Exception ex) {
		} finally {
			closeQuietly(buffer);
		}
		return "";
	}

	/**
	 * Repeatedly trims the string and strips one pair of outer double quotes, so the input  ""x""
	 * (with spaces around it) becomes x. A string not wrapped in quotes is returned untouched,
	 * spaces included. A lone quote character also stays, since at least two characters are
	 * needed.
	 */
	public static String stripQuotes(String str) {
		if (str == null)
			return null;
		while (str.trim().length() >= 2 && str.trim().startsWith("\"")
				&& str.trim().endsWith("\""))
			str = str.trim().substring(1, str.trim().length() - 1);
		return str;
	}

	/**
	 * Returns the trimmed text of a text node, or of an element whose children are all text nodes,
	 * joined in order. An element with any other kind of child, such as CDATA or a nested element,
	 * gives "". Null and other node types also give "".
	 */
	public static String getNodeText(Node node) {
		String result = "";
		if (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				NodeList list = node.getChildNodes();
				if (list != null && list.getLength() == 1) {
					Node child = list.item(0);
					if (child != null && child.getNodeType() == Node.TEXT_NODE) {
						if (child.getNodeValue() != null)
							result = child.getNodeValue().trim();
					}
				} else if (list != null && list.getLength() > 1) {
					StringBuilder text = new StringBuilder();
					for (int i = 0; i < list.getLength(); i++) {
						Node child = list.item(i);
						if (child != null) {
							if (child.getNodeType() == Node.TEXT_NODE) {
								text.append(child.getNodeValue() == null ? ""
										: child.getNodeValue().trim());
							} else {
								return "";
							}
						} else {
							return "";
						}
					}
					result = text.toString();
				}
			} else if (node.getNodeType() == Node.TEXT_NODE) {
				if (node.getNodeValue() != null)
					result = node.getNodeValue().trim();
			}
		}
		return result;
	}

	/**
	 * Writes <tag>value</tag> using String.valueOf, so a null value is written as the text "null".
	 * Serializer errors are logged instead of thrown.
	 */
	public static void writeValueTag(XmlSerializer serializer, String tag, Object value) {
		try {
			serializer.startTag(null, tag);
			serializer.text(String.valueOf(value));
			serializer.endTag(null, tag);
		} catch (Exception e) {
			FileLogger.logError(e);
		}
	}

	/**
	 * Returns 0 without a configuration, 3 for WPA-PSK, 4 for EAP or
	 * IEEE 802.1X, 2 for WEP and 1 otherwise.
	 */
	public static int getSecurityType(WifiConfiguration config) {
		if (config == null) {
			return 0;
		}
		BitSet keyManagement = config.allowedKeyManagement;
		if (keyManagement != null && keyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			return 3;
		}
		if (keyManagement != null && (keyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| keyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))) {
			return 4;
		}
		String[] wepKeys = config.wepKeys;
		// Only the first WEP key slot decides between the WEP result and the fallback.
		return wepKeys != null && wepKeys[0] != null ? 2 : 1;
	}

	public static String getLogsZipPath() {
		return Environment.getExternalStorageDirectory() + "/logs.zip";
	}

	public static final boolean isNullOrEmpty(String str) {
		return str == null || str.length() < 1;
	}

	/**
	 * Walks the DOM depth first and records every non-blank text or CDATA value under a path
	 * formed by joining the names of the enclosing elements with no separator. For
	 * <a><b>x</b><b>y</b></a> the key "ab" maps to ["x", "y"], and values that share a path keep
	 * document order.
	 */
	private static void collectTextNodes(
			Dictionary<String, List<String>> xmlData, NodeList nodes,
			String nodePath) {

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);

			NodeList subNodes = node.getChildNodes();

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (subNodes != null)
					collectTextNodes(xmlData, subNodes, nodePath
							+ node.getNodeName());
			} else if ((node.getNodeType() == Node.TEXT_NODE || node
					.getNodeType() == Node.CDATA_SECTION_NODE)
					&& node.getNodeValue() != null) {
				String nodeValue = node.getNodeValue().trim();
				// Whitespace-only text, such as the indentation between tags, is skipped.
				if (nodeValue.length() <= 0)
					continue;

				List<String> values = xmlData.get(nodePath);
				if (values == null) {
					values = new ArrayList<String>();
					xmlData.put(nodePath, values);
				}

				values.add(nodeValue);
			}
		}
	}

	public static final List<String> splitByComma(String str) {
		return splitString(str, ",");
	}

	public static final boolean isCollectionEmpty(Collection<?> list) {
		return list == null || list.size() < 1;
	}

	/**
	 * String.split treats separator as a regular expression. The parts are then trimmed and blank
	 * ones dropped, so " a, ,b " split on "," gives ["a", "b"]. A null str throws inside the try,
	 * is logged, and gives an empty list.
	 */
	public static final List<String> splitString(String str, String separator) {
		List<String> list = new ArrayList<String>();
		try {
			String[] strs = str.split(separator);
			if (strs != null) {
				for (String s : strs) {
					if (!isBlank(s)) {
						list.add(s.trim());
					}
				}
			}
		} catch (Exception ex) {
			FileLogger.logError(ex);
		}
		return list;
	}

	public static final boolean isBlank(String str) {
		return str == null || str.trim().length() < 1;
	}

	/**
	 * Closes the object if it is non-null. A failure while closing is logged at info level, not
	 * thrown.
	 */
	public static final void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (final Exception e) {
				FileLogger.logInfo(e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Parses XML text and adds its text values to xmlData through collectTextNodes. Empty input
	 * returns at once. Input with no '<' makes substring fail with index -1. That failure, like a
	 * parse failure, is logged and ends the call with xmlData unchanged.
	 */
	public static void parseXmlInto(Dictionary<String, List<String>> xmlData,
			String inputData) {
		Document document = null;

		try {
			// Skip anything before the first opening tag.
			if (inputData.equals("")) // blank input
				return;
			try {
				document = parseXmlDocument(inputData.substring(inputData
						.indexOf('<')));
			} catch (SAXException ex) {
				FileLogger.logError(ex);
			} catch (IOException ex) {
				FileLogger.logError(ex);
			}
			collectTextNodes(xmlData, document.getChildNodes(), "");
		} catch (Exception ex) {
			FileLogger.logError(ex);
		}
	}

	/**
	 * Writes the value as a CDATA section when cdata is true, and as escaped text otherwise.
	 * Serializer exceptions propagate to the caller.
	 */
	public static void writeTagWithCdata(XmlSerializer serializer, String tag,
			String value, boolean cdata) throws IOException {
		serializer.startTag(null, tag);
		if (cdata)
			serializer.cdsect(value);
		else
			serializer.text(value);
		serializer.endTag(null, tag);
	}

	public static void writeTag(XmlSerializer serializer, String tag,
			String value) throws IOException {
		writeTagWithCdata(serializer, tag, value, false);
	}

	/**
	 * Parses an in-memory XML string with a new factory and builder on each call. Setup and parse
	 * errors propagate to the caller.
	 */
	public static Document parseXmlDocument(String xml) throws IOException,
			ParserConfigurationException, SAXException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Keep external entities out of parsed documents where the parser allows it
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ex) {
			// The parser does not support these features
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		InputSource is = new InputSource(new StringReader(xml));
		return db.parse(is);
	}

	/**
	 * Two nulls count as equal, and a null never equals a non-null value.
	 */
	public static boolean equalsNullSafe(String value1, String value2) {
		if (value1 == null && value2 == null) {
			return true;
		} else if ((value1 == null && value2 != null)
				|| (value1 != null && value2 == null)) {
			return false;
		}

		return value1.equals(value2);
	}

	public static boolean equalsIgnoreCaseNullSafe(String value1, String value2) {
		if (value1 == null && value2 == null) {
			return true;
		} else if ((value1 == null && value2 != null)
				|| (value1 != null && value2 == null)) {
			return false;
		}

		return value1.equalsIgnoreCase(value2);
	}

	public static boolean isReferenceAlive(WeakReference<?> ref) {
		if (ref != null) {
			if (ref.get() != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Any input parseInt rejects, null included, returns def; for example, " 5" returns def
	 * because the space is not allowed.
	 */
	public static int parseIntOrDefault(String value, int def) {
		try {
			return Integer.parseInt(value);
		} catch (Exception ex) {
			return def;
		}
	}

	/**
	 * True only when both the read and the write external storage permissions are granted to the
	 * application context.
	 */
	public static boolean hasStoragePermission() {
		return PermissionChecker.checkPermission(ExceptionHandlerApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && PermissionChecker.checkPermission(ExceptionHandlerApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns the element at index for key. Returns null when dict is null, the key is absent or
	 * the list is too short.
	 */
	public static String getListItem(Dictionary<String, List<String>> dict,
			String key, int index) {
		if (dict == null) {
			return null;
		}

		List<String> items = dict.get(key);
		if (items != null && items.size() > index) {
			return items.get(index);
		}

		return null;
	}

	public static String getListItemOrDefault(Dictionary<String, List<String>> dict,
			String key, int index, String def) {
		String item = getListItem(dict, key, index);
		return item != null ? item : def;
	}

	/**
	 * Blank input becomes "". Text that parses as a JSON object or array is left unchanged.
	 * Anything else is HTML-escaped by TextUtils.htmlEncode, so "a<b" becomes "a&lt;b".
	 */
	public static String encodeHtmlText(String content) {
		try {
			if (!isBlank(content)) {
				if (!isJson(content))
					content = TextUtils.htmlEncode(content);
			} else
				content = "";
		} catch (Exception e) {
			FileLogger.logError(e);
		}
		return content;

	}

	/** Whether the device is navigated by keys (a D-pad or trackball, or no touch screen). */
	public static boolean hasKeyNavigation() {
		android.content.res.Configuration config = ExceptionHandlerApplication.getAppContext().getResources().getConfiguration();
		return config.navigation == android.content.res.Configuration.NAVIGATION_DPAD
				|| config.navigation == android.content.res.Configuration.NAVIGATION_TRACKBALL
				|| config.touchscreen == android.content.res.Configuration.TOUCHSCREEN_NOTOUCH;
	}

	public static boolean isKeyguardSecure(Context ctx) {
		KeyguardManager km = (KeyguardManager) ctx
				.getSystemService(Context.KEYGUARD_SERVICE);
		return km.isKeyguardSecure();
	}

	/**
	 * Scans every installed package for either of two fixed package names. Any failure gives
	 * false.
	 */
	public static boolean isPlayStoreInstalled(Context context) {
		try {
			PackageManager pm = context.getPackageManager();

			List<PackageInfo> packages = pm.getInstalledPackages(0);

			for (PackageInfo pi : packages) {
				if (pi.packageName.equals("com.google.market")
						|| pi.packageName.equals("com.android.vending")) {
					return true;
				}
			}
		} catch (Exception ex) {

		}
		return false;
	}

	/**
	 * Returns the smaller of the rounded width and height ratios, or 1 when the image already
	 * fits. A 4000×3000 image for 1000×1000 gives round(4.0)=4 and round(3.0)=3, so 3 is returned,
	 * which BitmapFactory then rounds down to the power of two 2. Because of rounding, a 1400×800
	 * image for 1000×1000 gives round(1.4)=1 and is not reduced.
	 */
	public static int calculateInSampleSize(int width, int height,
			int reqWidth, int reqHeight) {
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = Math.round((float) height
					/ (float) reqHeight);

			final int halfWidth = Math.round((float) width / (float) reqWidth);

			inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
		}

		return inSampleSize;
	}

	/**
	 * Decodes only the image header, so the returned options carry outWidth and outHeight but no
	 * pixels. A blank fileUrl reads from fileUri through the content resolver; otherwise the URL
	 * is opened directly. Stream errors propagate to the caller.
	 */
	public static BitmapFactory.Options getImageBounds(Uri fileUri,
			String fileUrl, Context ctx) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;

		InputStream in;
		if (isBlank(fileUrl)) {
			in = ctx.getContentResolver().openInputStream(fileUri);
		} else {
			URL url = new URL(fileUrl);
			in = url.openStream();
		}

		BufferedInputStream buffer = new BufferedInputStream(in,
				8 * 1024);

		BitmapFactory.decodeStream(buffer, null, options);
		buffer.close();
		in.close();
		return options;
	}

	public static final boolean isFile(String path) {
		File f = new File(path);
		return f.exists() && f.isFile();
	}

	/**
	 * Below KitKat this checks for SystemUI.apk in /system/app, and on KitKat in /system/priv-app.
	 * From Lollipop it is true unless /system/build.prop.backup exists.
	 */
	public static boolean hasSystemUiApk() {
		int apiVersion = Build.VERSION.SDK_INT;
		if (apiVersion < Build.VERSION_CODES.KITKAT) {
			return isFile("/system/app/SystemUI.apk");
		} else if (apiVersion < Build.VERSION_CODES.LOLLIPOP) {
			return isFile("/system/priv-app/SystemUI.apk");
		} else {
			return !isFile("/system/build.prop.backup");
		}
	}
	
	/**
	 * Any exception from the package lookup marks the package as missing and is logged as a
	 * warning.
	 */
	public static boolean isPackageInstalled(Context c, String uri) {
		try {
			PackageManager pm = c.getPackageManager();
			boolean installed = true;
			try {
				pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			} catch (Exception e) {
				installed = false;
				FileLogger.logWarning(uri + " : " + e.getMessage());
			}
			return installed;
		} catch (Exception ex) {
			FileLogger.logError(ex);
		}
		return false;
	}
	
	public static boolean isGoogleDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("google");
	}
	
	/**
	 * Starts the home screen in a new task; failures are logged.
	 */
	public static void goToHome(Context mContext) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			mContext.startActivity(intent);
		} catch (Exception ex) {
			FileLogger.logError(ex);
		}
	}

	public static boolean isRoundScreen(Context mContext) {
		return mContext.getResources().getConfiguration().isScreenRound();
	}

	/**
	 * password must not be null. matches requires the whole string to fit the pattern.
	 */
	public static boolean isStrongPassword(String password) {
		/*
		 *  At least 8 chars long, containing a digit, a lower and upper case
		 *  letter and one of !%&@#$^*?_~ in the string, space is not allowed.
		 */
		return password.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!%&@#$^*?_~])(?=\\S+$).{8,}$");
	}
	
	/**
	 * Collapses the status bar panels by calling StatusBarManager.collapsePanels through
	 * reflection on the "statusbar" system service. Does nothing for a null context or when the
	 * system UI package is disabled or missing. The service and the Method are looked up once and
	 * cached in the static fields; all errors are logged.
	 */
	@SuppressLint("WrongConstant")
	public static void collapseStatusBar(Context context) {
		try {
			if(context == null)
				return;

			if(!isPackageEnabled(context,"com.android.systemui"))
				return;
			if (statusBarService == null || collapsePanelsMethod == null) {
				statusBarService = context.getSystemService("statusbar");
				
				Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
				collapsePanelsMethod = statusbarManager.getMethod("collapsePanels");
				collapsePanelsMethod.setAccessible(true);
			}
			
			if (statusBarService != null && collapsePanelsMethod != null)
				collapsePanelsMethod.invoke(statusBarService);
		} catch (Exception e) {
			FileLogger.logError(e);
		}
	}
	
	/**
	 * Returns null on failure, after logging it.
	 */
	public static File getExternalFilesDir(Context context, String type) {
		try {
			return context.getExternalFilesDir(type);
		} catch (Exception e) {
			FileLogger.logError(e);
		}
		return null;
	}
	
	/**
	 * True only when the lock_pattern_autolock secure setting equals 1. Returns false when the
	 * setting is missing or unreadable, or when anything throws.
	 */
	public static boolean isLockPatternEnabled(Context context) {
	    ContentResolver contentResolver = context.getContentResolver();
	    try {
	        return (Settings.Secure.getInt(contentResolver, "lock_pattern_autolock") == 1);
	    } catch (Settings.SettingNotFoundException e) {
	    	FileLogger.logError(e);
	    } catch (SecurityException e) {
	    	FileLogger.logError(e);
	    } catch (Exception e) {
	    	FileLogger.logError(e);
	    }
	    return false;
	}

	/**
	 * True only when the recorded installer package equals "com.android.vending", ignoring case. A
	 * null or empty installer gives false.
	 */
	public static final boolean isInstalledFromPlayStore(Context context) {
		try {
			String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
			if (!AndroidUtils.isNullOrEmpty(installer) && installer.compareToIgnoreCase("com.android.vending") == 0)
				return true;
		} catch (Exception e) {
			FileLogger.logError(e);
		}
		
		return false;
	}

	/**
	 * Returns a bitmap for fileUrl scaled toward width×height. The cached bitmap under key is
	 * reused when its URL (ignoring case) and its stamp still match. The stamp is lastModified
	 * plus getFileSize: a local file modified at 1000 ms with 200 bytes stamps 1200. For an HTTP
	 * URL lastModified is 0, so the stamp is just the content length. A null key skips caching,
	 * and any Throwable, OutOfMemoryError included, is logged instead of thrown.
	 */
	public static Bitmap loadScaledBitmap(String fileUrl, int width, int height,
			Context context, String key) {
		Bitmap b = null;
		try {
			final File f = new File(fileUrl);
			final long lastModified = f.lastModified();
			final long fileSize = getFileSize(fileUrl);

			if (bitmapCache.containsKey(key)) {
				BitmapEntry bitmapEntry = bitmapCache.get(key);

				if (bitmapEntry.key.equalsIgnoreCase(fileUrl)
						&& bitmapEntry.timestamp == (lastModified + fileSize)) {
					return bitmapEntry.bitmap;
				}

				// Recycle bitmap associated with this entry
				try {
					// Recycling frees the stale bitmap's pixels, so nothing that still holds the
					// old Bitmap may draw it afterwards.
					bitmapEntry.bitmap.recycle();
				} catch (final Exception e) {
					FileLogger.logError(e);
				}
				
				bitmapCache.remove(key);
			}

			// get bitmap
			if (isHttpUrl(fileUrl) || !f.exists() || f.isDirectory()) {
				// Remote URLs, missing paths and directories all go through the URL branch; only
				// existing regular files are opened as files. A missing local path has no
				// protocol, so new URL fails inside loadBitmap, which returns null.
				b = loadBitmap(null, fileUrl, width, height, context);
			} else {
				b = loadBitmap(f, "", width, height, context);
			}

			// store image
			if (key != null && b != null) {
				// The stored stamp must be computed the same way as the lookup check above, or
				// cached entries would never match.
				BitmapEntry bitmapEntry = new BitmapEntry(fileUrl, lastModified
						+ fileSize, b);
				bitmapCache.put(key, bitmapEntry);
			}
		} catch (Throwable e) {
			FileLogger.logError(e);
		}

		return b;
	}

	/**
	 * Reads the source twice. getImageBounds gets the dimensions, calculateInSampleSize turns them
	 * into a sample size, and decodeBitmap opens the source again to decode at that size. A
	 * non-null file is used in preference to fileUrl, and errors are logged and give null.
	 */
	public static Bitmap loadBitmap(File f, String fileUrl, int width,int height, Context context) {
		FileLogger.logEntering();

		Bitmap b = null;
		try 
		{
			BitmapFactory.Options opts = null;
			if (f != null) {
				opts = getImageBounds(Uri.fromFile(f), "", context);
			} else {
				opts = getImageBounds(null, fileUrl, context);
			}

			int inSampleSize = calculateInSampleSize(opts.outWidth, opts.outHeight, width, height);

			if (f != null) {
				b = decodeBitmap(f, "", inSampleSize, context);
			} else {
				b = decodeBitmap(null, fileUrl, inSampleSize, context);
			}
		} catch (Exception ex) {
			FileLogger.logError(ex);
		}
		FileLogger.logExiting();
		return b;
	}

	public static Bitmap decodeBitmap(File file, String fileUrl, int inSampleSize, Context context) throws IOException {
		// Bitmap processing
		final BitmapFactory.Options bmfOptions = new BitmapFactory.Options();

		bmfOptions.inJustDecodeBounds = false;
		bmfOptions.inSampleSize = inSampleSize;

		InputStream in;
		if (file != null)
			in = context.getContentResolver().openInputStream(Uri.fromFile(file));
		else {
			URL url = new URL(fileUrl);
			in = url.openStream();
		}

		final BufferedInputStream buffer = new BufferedInputStream(in,8 * 1024);
		final Bitmap image = BitmapFactory.decodeStream(buffer, null, bmfOptions);

		buffer.close();
		in.close();
		return image;
	}

	/**
	 * Tries a JSON object first and then a JSON array. For example, "{}" and "[1]" count as JSON,
	 * while "abc" does not.
	 */
	public static boolean isJson(String strJson) {
		try {
			new JSONObject(strJson);
		} catch (final JSONException ex1) {
			try {
				new JSONArray(strJson);
			} catch (final JSONException ex2) {
				// not a json string
				return false;
			}
		}
		return true;
	}

	public static boolean isHttpUrl(String url) {
		if (isBlank(url))
			return false;
		url = url.trim();
		url = url.toLowerCase();
		return url.startsWith("http://") || url.startsWith("https://");
	}
	
	/**
	 * True when any enabled accessibility service belongs to this app's package. When the manager
	 * reports none at all, the check falls back to isSureAccessibilityEnabled, which reads the
	 * secure settings string instead. A non-empty list with no match gives false.
	 */
	public static boolean isAccessibilityServiceEnabled(Context context) {
		try {
    		AccessibilityManager accessibilityManager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    		List<AccessibilityServiceInfo> accessibilityServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
    		if (accessibilityServices != null && !accessibilityServices.isEmpty()) {
    			Iterator<AccessibilityServiceInfo> iterator = accessibilityServices.iterator();
    			while (iterator.hasNext()) {
    				if (iterator.next().getResolveInfo().serviceInfo.packageName.equals(context.getPackageName())) 
    					return true;
    			}
    		} else {
    			return isSureAccessibilityEnabled(context);
    		}
    	} catch(Exception ex) {
    		FileLogger.logError(ex);
    	}
    	return false;
	}
	
	
	/**
	 * True when the enabled_accessibility_services secure setting contains this package name
	 * joined to a fixed service class name by "/".
	 */
	public static boolean isSureAccessibilityEnabled(Context context) {
		try {
			String service = context.getPackageName() + "/com.lordalia.sureprotect.service.SureAccessibilityService";
			String prop = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
			return prop != null && prop.contains(service);
		} catch (Exception e) {
			FileLogger.logError(e);
		}
		return false;
	}
	
	/**
	 * Reads a preference key from the intent extra named by a string resource. Unless the
	 * preference's title is already spannable, the title is wrapped in a full-alpha foreground
	 * color span. refreshPreference then scrolls to it after a delay. A key with no matching
	 * preference throws and is logged.
	 */
	public static void highlightPreference(final androidx.preference.PreferenceFragmentCompat psFragment, final PreferenceScreen ps, final Intent intent) {
		try {
			String key = intent.getStringExtra(ps.getContext().getString(StringIds.preferenceKeyExtra));
			if (!isNullOrEmpty(key)) {
				Preference pref = ps.findPreference(key);
				if (!(pref.getTitle() instanceof SpannableString) && !(pref.getTitle() instanceof SpannableStringBuilder)) {
					String summary = (String) pref.getTitle();
					Spannable spannablePref = new SpannableString(summary);
					spannablePref.setSpan(new ForegroundColorSpan(0xFFFFF000),
					        0, spannablePref.length(), 0);
					pref.setTitle(spannablePref);
				}
				refreshPreference(psFragment, pref);
			}
		} catch (Exception e) {
			FileLogger.logError(e);
		}
	}

	/**
	 * Reports locked when the keyguard restricts input or, failing that, when the screen is not
	 * interactive. A missing KeyguardManager or an exception leaves the result unlocked, and the
	 * result is logged on every call.
	 */
	public static boolean isDeviceLocked(Context context) {
		boolean isLocked = false;
		try {
			// First we check the locked state
			KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			if (keyguardManager != null) {
				isLocked = keyguardManager.inKeyguardRestrictedInputMode();
				if (!isLocked) {
					// Not in keyguard mode: treat a non-interactive
					// screen as locked
					PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					if (powerManager != null) {
						isLocked = !powerManager.isInteractive();
					}
				}
			}
		} catch (Exception ex) {
			FileLogger.logError(ex);
		}
		FileLogger.logInfo(String.format("Now device is %s.", isLocked ? "locked" : "unlocked"));
		return isLocked;
	}
	
	/**
	 * True only when the package exists and its ApplicationInfo is enabled; a missing package
	 * gives false.
	 */
	public static boolean isPackageEnabled(Context context, String packageName) {
		boolean enabled = false;
		try {
			ApplicationInfo applicationInfo  = context.getPackageManager().getApplicationInfo(packageName, 0);
			if (applicationInfo != null && applicationInfo.enabled) {
				enabled = true;
			}
		} catch (Exception ex) {
			
		}
		return enabled;
	}
	
	
	
	/**
	 * Reads the class name of the top activity from getRunningTasks(1). Since Lollipop the
	 * platform limits that list to the caller's own tasks. Any failure, including an empty list,
	 * returns "Unknown".
	 */
	public static String getTopActivityName(Context context) {
		try {
			ActivityManager am = (ActivityManager)context.getSystemService( Activity.ACTIVITY_SERVICE );
	        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
	        String topActivity = taskInfo.get(0).topActivity.getClassName();
	        FileLogger.logInfo("Top Activity : " + topActivity);
	        return topActivity;
		} catch (Exception e) {
			FileLogger.logError(e);
		}
		return "Unknown";
	}
	
	/**
	 * Broadcasts ACTION_CLOSE_SYSTEM_DIALOGS; a null context is ignored.
	 */
	public static void closeSystemDialogs(Context context) {
		if (context != null) {
			try {
				context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			} catch (Exception e) {
				FileLogger.logError(e);
			}
		}
	}

	public static boolean isFeatureUnavailable()
	{
		return false;
	}
	
	public static String getUnknownIdentifier(Context context) {
	    return "Not Available";
	}

	/**
	 * Reads the bluetooth_address secure setting. Blank values, values containing "UNKNOWN", the
	 * fixed "02:00:00:00:00:00" and any failure all become "Not Available"; any other value is
	 * trimmed and upper-cased.
	 */
	public static String getBluetoothAddress(Context ctx) {
		try {
			String result = Settings.Secure.getString(ctx.getContentResolver(), "bluetooth_address");
			
			if (isBlank(result) || result.contains("UNKNOWN") || result.equals("02:00:00:00:00:00")) {
				return "Not Available";
			}
			
			return result.trim().toUpperCase();
		} catch (Exception e) {
			FileLogger.logError(e);
		}
		return "Not Available";
	}

	public static String getUnknownSerial(Context context) {
		return "Not Available";
	}

	/**
	 * Always false below Lollipop. From Lollipop it asks DevicePolicyManager whether this package
	 * is the profile owner.
	 */
	public static boolean isProfileOwner(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}

		DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager)
				context.getSystemService(Context.DEVICE_POLICY_SERVICE);

		return mDevicePolicyManager.isProfileOwnerApp(context.getPackageName());
	}

	public static boolean isDeviceSecured(Context context) {
		return isLockPatternEnabled(context) || isKeyguardSecure(context);
	}
	
	/**
	 * Reads the global ADB setting through Settings.Secure. A missing setting is logged and
	 * treated as enabled, and other exceptions propagate.
	 */
	public static boolean isAdbEnabled(Context context) {
		try {
			return  Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED) == 1;
		} catch (Settings.SettingNotFoundException e) {
			FileLogger.logError(e);
			return true;
		}
	}
	
	/**
	 * Checks only .mp4, .avi and .flv, case-insensitively after trimming.
	 */
	public static boolean isVideoFile(String filePath) {
		if (isBlank(filePath))
			return false;
		filePath = filePath.trim();
		filePath = filePath.toLowerCase();
		return filePath.endsWith(".mp4") || filePath.endsWith(".avi") || filePath.endsWith(".flv");
	}

	public final static boolean isDirectory(String path) {
		final File f = new File(path);
		return f.exists() && f.isDirectory();
	}

	/**
	 * Logs the path and the outcome. Returns false when delete fails or throws, for example for a
	 * null file.
	 */
	public static boolean deleteFile(File f) {
		boolean success = false;
		try {
			final String filePath = f.getPath();
			success = f.delete();
			FileLogger.logInfo("isFileDeleted -> FilePath :: " + filePath + " isDeleted :: " + success);
		} catch (final Exception ex) {
			FileLogger.logError(ex);
		}
		return success;
	}

	public static final String joinWithComma(Collection<String> a) {
		return joinStrings(a, ",");
	}

	/**
	 * Puts glue before every element and then drops the first glue, so ["a","b"] with "," builds
	 * ",a,b" and returns "a,b". Null elements appear as "null". A null or empty collection, or a
	 * result no longer than glue (such as a single empty string), gives "".
	 */
	public static final String joinStrings(Collection<String> a, String glue) {
		final StringBuilder b = new StringBuilder();
		if (a != null) {
			for (final String s : a) {
				b.append(glue);
				b.append(s);
			}
			if (b.length() > glue.length())
				return b.substring(glue.length());
		}
		return "";
	}

	/**
	 * Exceptions from destroy are ignored.
	 */
	public static final void destroyProcess(Process process) {
		if (process != null){
			try {
				process.destroy();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * True when the file decodes as an image. An OutOfMemoryError while decoding counts as valid,
	 * while a missing file or any other failure counts as invalid.
	 */
	public static boolean isValidImage(String path){
		try {
			File file = new File(path);
			if(!file.exists() || !file.isFile())
				return false;
			
			return BitmapFactory.decodeFile(file.getAbsolutePath()) != null;
		} catch (OutOfMemoryError e){
			return true;
		} catch (Throwable t){
			return false;
		}
	}

	/**
	 * Returns the SHA-512 hash of input's bytes in the platform default charset as 128 lowercase
	 * hex digits. Adding 256 forces three digits, so substring(1) keeps a zero-padded pair: byte 5
	 * gives "105" and then "05", and byte -1 gives 511, "1ff" and then "ff".
	 */
	public static final String sha512Hex(String input) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-512");
			digest.update(input.getBytes());
			byte[] hash = digest.digest();
			StringBuilder hex = new StringBuilder(128);
			for (byte value : hash) {
				hex.append(Integer.toString((value & 0xff) + 256, 16).substring(1));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			FileLogger.logError(e);
			return null;
		}
	}

	
}
