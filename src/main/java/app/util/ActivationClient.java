/*
 * Builds XML request bodies describing this device and posts them to a licensing server for
 * activation, deactivation and trial sign-up, then hands the parsed XML reply to an
 * ActivationCallback. Each public method opens an HTTP POST to getServerUrl() plus an endpoint
 * name, writes the body from the matching build method, and parses the reply only on HTTP 200. The
 * build methods gather device identifiers through AndroidUtils and stored values through
 * SettingsStore. The server base address can be replaced by a file on external storage, and that
 * file is read again on every request.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Xml;

import com.zallaren.common.tool.SettingsStore;
import com.zallaren.common.ui.ImportExportSettings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import res.StringIds;

public class ActivationClient {

	/**
	 * Serializes the activation request into a string. Which device identifiers are included
	 * depends on prefIdType. Any serializer or lookup exception is logged, and the method then
	 * returns the empty string instead of partial XML.
	 */
	private static String buildActivationRequest(final String actCode, final int prefIdType, final String appVersion,
			final String buildDate, final Context context, final SettingsStore settingsManager) {

		String response = "";
		final XmlSerializer xmlSerializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();

		try {
			xmlSerializer.setOutput(writer);
			// A null encoding with standalone true produces an XML declaration marked standalone
			// and without an encoding attribute.
			xmlSerializer.startDocument(null, Boolean.valueOf(true));
			xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			xmlSerializer.startTag(null, "Request");
			xmlSerializer.startTag(null, "ActivationCode");
			xmlSerializer.text(actCode);
			xmlSerializer.endTag(null, "ActivationCode");

			xmlSerializer.startTag(null, "ApplicationVersion");
			xmlSerializer.text(appVersion);
			xmlSerializer.endTag(null, "ApplicationVersion");

			xmlSerializer.startTag(null, "BuildDate");
			xmlSerializer.text(buildDate);
			xmlSerializer.endTag(null, "BuildDate");

			xmlSerializer.startTag(null, "PlayStore");
			// Concatenating with the empty string turns the boolean into the text "true" or
			// "false".
			xmlSerializer.text("" + isPlayStoreInstall(context, settingsManager));
			xmlSerializer.endTag(null, "PlayStore");

			xmlSerializer.startTag(null, "OS");
			xmlSerializer.text("Android " + Build.VERSION.RELEASE);
			xmlSerializer.endTag(null, "OS");

			xmlSerializer.startTag(null, "Model");
			xmlSerializer.text(Build.MODEL);
			xmlSerializer.endTag(null, "Model");

			// One variable is reused by every identifier block below, and each block overwrites it
			// before reading it.
			String mdmPrefIdentifer = null;
			// Write IMEI if prefIdType = 0 and IMEI is available
			if (prefIdType < 0 || prefIdType > 4 || prefIdType == 0) {
				mdmPrefIdentifer = AndroidUtils.getUnknownIdentifier(context);
				// The helpers signal a missing identifier with the text "Not Available", compared
				// case-insensitively. In that case the tag is left out entirely rather than
				// written empty.
				if (!mdmPrefIdentifer.equalsIgnoreCase("Not Available")) {
					xmlSerializer.startTag(null, "IMEI");
					FileLogger.logInfo("imei = " + PbeCipher.encrypt(mdmPrefIdentifer));
					xmlSerializer.text(mdmPrefIdentifer);
					xmlSerializer.endTag(null, "IMEI");
				}
			}

			// Write IMSI if prefIdType = 1 and IMSI is available
			if (prefIdType < 0 || prefIdType > 4 || prefIdType == 1) {
				mdmPrefIdentifer = AndroidUtils.getUnknownSerial(context);
				if (!mdmPrefIdentifer.equalsIgnoreCase("Not Available")) {
					// The IMSI element name comes from a string resource, so the start and end
					// tags must both use the same resource for the XML to stay well formed.
					xmlSerializer.startTag(null, context.getString(StringIds.imsiTagName));
					FileLogger.logInfo("imsi = " + mdmPrefIdentifer);
					xmlSerializer.text(mdmPrefIdentifer);
					xmlSerializer.endTag(null, context.getString(StringIds.imsiTagName));
				}
			}

			// Write WIFI MAC if prefIdType = 2 and WIFI MAC is available
			if (prefIdType < 0 || prefIdType > 4 || prefIdType == 2) {
				mdmPrefIdentifer = AndroidUtils.getMacAddress2(context);
				if (!mdmPrefIdentifer.equalsIgnoreCase("Not Available")) {
					xmlSerializer.startTag(null, "WIFI_MAC");
					FileLogger.logInfo("wifimac = " + mdmPrefIdentifer);
					xmlSerializer.text(mdmPrefIdentifer);
					xmlSerializer.endTag(null, "WIFI_MAC");
				}
			}

			// Write BT MAC if prefIdType = 3 and BT MAC address is available
			if (prefIdType < 0 || prefIdType > 4 || prefIdType == 3) {
				mdmPrefIdentifer = AndroidUtils.getBluetoothAddress(context);
				if (!mdmPrefIdentifer.equalsIgnoreCase("Not Available")) {
					xmlSerializer.startTag(null, "BT_MAC");
					xmlSerializer.text(mdmPrefIdentifer);
					xmlSerializer.endTag(null, "BT_MAC");
				}
			}

			// Write GUID if prefIdType = 4 or not specified (show GUID as well
			// in other ids provided)
			if (prefIdType < 0 || prefIdType > 4 || prefIdType == 4) {
				xmlSerializer.startTag(null, "GUID");
				xmlSerializer.text(settingsManager.getOrCreateGuid());
				xmlSerializer.endTag(null, "GUID");
			}
			// The FCM token goes through the writeTag helper and is written for every prefIdType.
			AndroidUtils.writeTag(xmlSerializer, "FCMTOKEN", settingsManager.getFcmToken());

			xmlSerializer.startTag(null, "Product");
			xmlSerializer.text(settingsManager.getServerUrl());
			xmlSerializer.endTag(null, "Product");

			// The verifier version is a fixed literal sent with every activation request.
			xmlSerializer.startTag(null, "KeyVerifierVersion");
			xmlSerializer.text("3");
			xmlSerializer.endTag(null, "KeyVerifierVersion");

			xmlSerializer.endTag(null, "Request");
			xmlSerializer.endDocument();
			xmlSerializer.flush();
			// The writer holds the text only after endDocument and flush, which is why it is read
			// last.
			response = writer.toString();
		} catch (final Exception e) {
			FileLogger.logError(e);
		}

		return response;

	}

	/**
	 * Builds the deactivation body. It has the same header and identifier selection as activation,
	 * but it drops the version, build date, store flag, FCM token and verifier fields, and it adds
	 * Name and LicKey. On any exception it returns the empty string.
	 */
	private static String buildDeactivationRequest(final String actCode, final int prefIdType, final Context context,
			final SettingsStore settingsManager) {
		final XmlSerializer xmlSerializer = Xml.newSerializer();
		String response;
		final StringWriter writer = new StringWriter();
		try {
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument(null, Boolean.valueOf(true));
			xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			xmlSerializer.startTag(null, "Request");
			xmlSerializer.startTag(null, "ActivationCode");
			xmlSerializer.text(actCode);
			xmlSerializer.endTag(null, "ActivationCode");

			xmlSerializer.startTag(null, "OS");
			xmlSerializer.text("Android " + Build.VERSION.RELEASE);
			xmlSerializer.endTag(null, "OS");

			xmlSerializer.startTag(null, "Model");
			xmlSerializer.text(Build.MODEL);
			xmlSerializer.endTag(null, "Model");

			// Write IMEI if prefIdType = 0 and IMEI is available
			String mdmPrefIdentifer = null;
			if (prefIdType < 0 || prefIdType > 4 || prefIdType == 0) {
				mdmPrefIdentifer = AndroidUtils.getUnknownIdentifier(context);
				if (!mdmPrefIdentifer.equalsIgnoreCase("Not Available")) {
					xmlSerializer.startTag(null, "IMEI");
					xmlSerializer.text(mdmPrefIdentifer);
					xmlSerializer.endTag(null, "IMEI");
				}
			}

			// Write IMSI if prefIdType = 1 and IMSI is available
			if (prefIdType < 0 || prefIdType > 4 || prefIdType == 1) {
				mdmPrefIdentifer = AndroidUtils.getUnknownSerial(context);
				if (!mdmPrefIdentifer.equalsIgnoreCase("Not Available")) {
					xmlSerializer.startTag(null, context.getString(StringIds.imsiTagName));
					xmlSerializer.text(mdmPrefIdentifer);
					xmlSerializer.endTag(null, context.getString(StringIds.imsiTagName));
				}
			}

			// Write WIFI MAC if prefIdType = 2 and WIFI MAC is available
			if (prefIdType < 0 || prefIdType > 4 || prefIdType == 2) {
				mdmPrefIdentifer = AndroidUtils.getMacAddress2(context);
				if (!mdmPrefIdentifer.equalsIgnoreCase("Not Available")) {
					xmlSerializer.startTag(null, "WIFI_MAC");
					xmlSerializer.text(mdmPrefIdentifer);
					xmlSerializer.endTag(null, "WIFI_MAC");
				}
			}

			// Write BT MAC if prefIdType = 3 and BT MAC address is available
			if (prefIdType < 0 || prefIdType > 4 || prefIdType == 3) {
				mdmPrefIdentifer = AndroidUtils.getBluetoothAddress(context);
				if (!mdmPrefIdentifer.equalsIgnoreCase("Not Available")) {
					xmlSerializer.startTag(null, "BT_MAC");
					xmlSerializer.text(mdmPrefIdentifer);
					xmlSerializer.endTag(null, "BT_MAC");
				}
			}

			// Write GUID if prefIdType = 4 or not specified (show GUID as well
			// in other ids provided)
			if (prefIdType < 0 || prefIdType > 4 || prefIdType == 4) {
				xmlSerializer.startTag(null, "GUID");
				xmlSerializer.text(settingsManager.getOrCreateGuid());
				xmlSerializer.endTag(null, "GUID");
			}

			xmlSerializer.startTag(null, "Product");
			xmlSerializer.text(settingsManager.getServerUrl());
			xmlSerializer.endTag(null, "Product");
			xmlSerializer.startTag(null, "Name");
			xmlSerializer.text(settingsManager.getActivationName());
			xmlSerializer.endTag(null, "Name");
			xmlSerializer.startTag(null, "LicKey");
			// LicKey is filled from getBuildVersion, not from a separate key value.
			xmlSerializer.text(settingsManager.getBuildVersion());
			xmlSerializer.endTag(null, "LicKey");
			xmlSerializer.endTag(null, "Request");
			xmlSerializer.endDocument();
			xmlSerializer.flush();
			response = writer.toString();
		} catch (final Exception e) {
			FileLogger.logError(e);
			response = "";
		}

		return response;
	}

	/**
	 * Builds the trial sign-up body. Unlike the other two builders it ignores any preference type:
	 * every available identifier and the GUID are always included. All identifiers are read before
	 * the try block, so a failure there is not caught here.
	 */
	private static String buildRegistrationRequest(final RegistrationInfo info, final Context context, final SettingsStore settingsManager) {
		final String mdmPrefIdentifer = AndroidUtils.getUnknownIdentifier(context);
		final String imsi = AndroidUtils.getUnknownSerial(context);
		final String wifiMac = AndroidUtils.getMacAddress2(context);
		final String btMac = AndroidUtils.getBluetoothAddress(context);
		final String guid = settingsManager.getOrCreateGuid();
		final String fcmToken = settingsManager.getFcmToken();

		// The contact details are also copied into the shared static settings manager, when one
		// exists, before any XML is written.
		if (null != ImportExportSettings.settingsManager) {
			ImportExportSettings.settingsManager.setGoogleInAppOrgName(info.companyName);
			ImportExportSettings.settingsManager.setGoogleInAppEmailAddress(info.email);
			ImportExportSettings.settingsManager.setGoogleInAppPhone(info.phone);
			ImportExportSettings.settingsManager.setGoogleInAppCountry(info.country);
		}
		String appVersion = settingsManager.getAppId();
		// The flag is never changed, so the request always asks for email verification.
		boolean requiresEmailVerification = true;
		
		// The app version defaults to getAppId and is replaced by the versionName of the named
		// package. If that package is not installed, the error is logged and the default is kept.
		try {
            appVersion = context.getPackageManager().getPackageInfo("com.zallaren.surelockwear", PackageManager.GET_META_DATA).versionName;
        } catch (final Throwable exception) {
            FileLogger.logError(exception);
        }

		String response;
		final XmlSerializer xmlSerializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();

		try {
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument(null, Boolean.valueOf(true));
			xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			xmlSerializer.startTag(null, "Request");

			AndroidUtils.writeTag(xmlSerializer, "MsgType", "Registration");
			AndroidUtils.writeTag(xmlSerializer, "SubMsgType", "SignUp");
			AndroidUtils.writeTag(xmlSerializer, "RequiresEmailVerification", String.valueOf(requiresEmailVerification));
			AndroidUtils.writeTag(xmlSerializer, "CompanyName", info.companyName);
			AndroidUtils.writeTag(xmlSerializer, "Country", info.country);
			AndroidUtils.writeTag(xmlSerializer, "Email", info.email);
			AndroidUtils.writeTag(xmlSerializer, "Phone", info.phone);
			AndroidUtils.writeTag(xmlSerializer, "ApplicationVersion", appVersion);
			// The BuildDate element carries the value of getCloudId.
			AndroidUtils.writeTag(xmlSerializer, "BuildDate", settingsManager.getCloudId());
			// This request always reports false for PlayStore, whereas activation asks
			// isPlayStoreInstall.
			AndroidUtils.writeTag(xmlSerializer, "PlayStore", String.valueOf(false));
			AndroidUtils.writeTag(xmlSerializer, "OS", "Android " + Build.VERSION.RELEASE);
			AndroidUtils.writeTag(xmlSerializer, "Model", Build.MODEL);
			if (!mdmPrefIdentifer.equalsIgnoreCase("Not Available")) {
				AndroidUtils.writeTag(xmlSerializer, "IMEI", mdmPrefIdentifer);
			}
			if (!imsi.equalsIgnoreCase("Not Available")) {
				AndroidUtils.writeTag(xmlSerializer, context.getString(StringIds.imsiTagName), imsi);
			}
			if (!wifiMac.equalsIgnoreCase("Not Available")) {
				AndroidUtils.writeTag(xmlSerializer, "WIFI_MAC", wifiMac);
			}
			if (!btMac.equalsIgnoreCase("Not Available")) {
				AndroidUtils.writeTag(xmlSerializer, "BT_MAC", btMac);
			}

			// Here the GUID is written unconditionally.
			AndroidUtils.writeTag(xmlSerializer, "GUID", guid);

			AndroidUtils.writeTag(xmlSerializer, "FCMTOKEN", fcmToken);

			// String.valueOf turns a null server URL into the text "null" instead of passing null
			// to writeTag.
			AndroidUtils.writeTag(xmlSerializer, "Product", String.valueOf(settingsManager.getServerUrl()));
			AndroidUtils.writeTag(xmlSerializer, "KeyVerifierVersion", "3");

			xmlSerializer.endTag(null, "Request");
			xmlSerializer.endDocument();
			xmlSerializer.flush();
			response = writer.toString();
		} catch (final Exception e) {
			FileLogger.logError(e);
			response = "";
		}

		FileLogger.logExiting();
		return response;
	}

	/**
	 * Posts the activation request. On HTTP 200 the reply is parsed and passed to onSuccess. Any
	 * other status code calls neither callback method. Any exception, including one thrown by
	 * callback.onSuccess itself, is delivered to onError.
	 */
	public static void activateDevice(final String actCode, final int prefIdType, final String appVersion,
			final String buildDate, final Context context, final SettingsStore settingsManager,
			final ActivationCallback callback) {
		try {
			final HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl() + "activatedevice.ashx")
					.openConnection();

			conn.setUseCaches(false);
			conn.setRequestProperty("connection", context.getString(StringIds.connectionHeaderValue));
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);

			// Getting the output stream opens the connection before the body is built. A builder
			// failure therefore still sends a request, just with an empty body.
			final DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

			final String requestString = buildActivationRequest(actCode, prefIdType, appVersion, buildDate, context,
					settingsManager);

			// DataOutputStream.writeBytes keeps only the low byte of each char, so only characters
			// up to U+00FF reach the server unchanged.
			dos.writeBytes(requestString);

			// The logged size is the request length in chars.
			logging.FileLogger.log("activate", 0, requestString.length());

			dos.flush();
			dos.close();

			if (conn.getResponseCode() == 200) {
				final BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				final StringBuffer strBuffer = new StringBuffer();
				String line;

				// readLine drops line terminators, so the reply is rebuilt as one line before XML
				// parsing.
				while ((line = in.readLine()) != null) {
					strBuffer.append(line);
				}

				final String response = strBuffer.toString();
				in.close();

				final Hashtable<String, List<String>> parsedResponse = new Hashtable<>();
				// parseXmlInto fills the table with element names mapped to their values. The
				// table is passed to the callback as a Dictionary.
				AndroidUtils.parseXmlInto(parsedResponse, response);
				callback.onSuccess(parsedResponse);
			}

			// Disconnect connection
			conn.disconnect();
		} catch (final Exception e) {
			callback.onError(e);
		}
	}

	/**
	 * Deactivation reads the identifier preference from getActPrefIdType in settings, because no
	 * prefIdType is passed in. Status and error handling match activateDevice.
	 */
	public static void deactivateDevice(final String actCode, final Context context,
			final SettingsStore settingsManager, final ActivationCallback callback) {
		try {
			final HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl() + "deactivatedevice.ashx")
					.openConnection();

			conn.setUseCaches(false);
			conn.setRequestProperty("connection", context.getString(StringIds.connectionHeaderValue));
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);

			final DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			final String requestString = buildDeactivationRequest(actCode, settingsManager.getActPrefIdType(),
					context, settingsManager);

			dos.writeBytes(requestString);

			logging.FileLogger.log("deactivate", 0, requestString.length());

			dos.flush();
			dos.close();

			if (conn.getResponseCode() == 200) {
				final BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				final StringBuffer strBuffer = new StringBuffer();
				String line;

				while ((line = in.readLine()) != null) {
					strBuffer.append(line);
				}

				final String response = strBuffer.toString();
				in.close();
				final Hashtable<String, List<String>> parsedResponse = new Hashtable<>();
				AndroidUtils.parseXmlInto(parsedResponse, response);
				callback.onSuccess(parsedResponse);
			}

			// Disconnect connection
			conn.disconnect();
		} catch (final Exception e) {
			callback.onError(e);
		}
	}

	// The server URL may be overridden by a kernel.sys file on external storage
	public static String getServerUrl() {
		// Every endpoint name is appended directly to this base, so the base must end with a
		// slash.
		final String defServerUrl = "https://activate.example/";
		final File kernel = new File(Environment.getExternalStorageDirectory(), "kernel.sys");

		// The override file is read again on every call, and its presence alone decides which
		// branch is taken.
		if (kernel.exists()) {
			final StringBuilder sb = new StringBuilder();
			String url = null;
			try {
				final BufferedReader br = new BufferedReader(new FileReader(kernel));
				String line;
				// Lines are joined without separators and the result is trimmed, so a URL split
				// over several lines is glued back together.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
				url = sb.toString().trim();
				// A file that is empty or blank after trimming falls back to the default.
				url = AndroidUtils.isBlank(url) ? defServerUrl : url;
			} catch (final Exception exception) {
				// A read failure also falls back to the default rather than propagating.
				url = defServerUrl;
			}

			return url;
		} else {
			return defServerUrl;
		}

	}

	/**
	 * Receives the outcome of the network calls on the thread that made the request. onSuccess may
	 * get null from trialSignUp when the status is not 200.
	 */
	public interface ActivationCallback {
		void onSuccess(Dictionary<String, List<String>> parsedResponse);

		void onError(Exception e);
	}

	/**
	 * Returns true only when the recorded installer package matches the store package named below,
	 * ignoring case. A null or empty installer, or any exception, yields false.
	 */
	private final static boolean isPlayStoreInstall(final Context context, final SettingsStore settingsManager) {

		String installer;
		try {
			// The package name is taken from the Java package of the settings object's class, not
			// from the Context.
			final String packageName = settingsManager.getClass().getPackage().getName();
			installer = context.getPackageManager().getInstallerPackageName(packageName);
			if (!AndroidUtils.isNullOrEmpty(installer) && installer.compareToIgnoreCase("com.android.vending")==0)
				return true;
		} catch (final Exception e) {
			FileLogger.logError(e);
		}

		return false;
	}

	/**
	 * Posts the sign-up request with a 30 second connect timeout, a setting the other two requests
	 * do not make. Unlike them, a status other than 200 still calls onSuccess, passing null.
	 */
	public static void trialSignUp(final RegistrationInfo info, final Context context,
			final SettingsStore settingsManager, final ActivationCallback callback) {
		try {
			final String url = getServerUrl() + "Trialsignup.ashx";
			final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

			conn.setUseCaches(false);
			conn.setRequestProperty("connection", context.getString(StringIds.connectionHeaderValue));
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(30 * 1000);

			final DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			final String requestString = buildRegistrationRequest(info, context, settingsManager);

			dos.writeBytes(requestString);

			logging.FileLogger.log("activate", 0, requestString.length());

			dos.flush();
			dos.close();			

			if (conn.getResponseCode() == 200) {
				final BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				final StringBuffer strBuffer = new StringBuffer();
				String line;

				while ((line = in.readLine()) != null) {
					strBuffer.append(line);
				}

				final String response = strBuffer.toString();
				in.close();

				final Hashtable<String, List<String>> parsedResponse = new Hashtable<>();
				AndroidUtils.parseXmlInto(parsedResponse, response);
				callback.onSuccess(parsedResponse);
			}
			else {
				callback.onSuccess(null);
			}

			// Disconnect connection
			conn.disconnect();
		} catch (final Exception e) {
			// Failures here are logged before onError is called, which the other two requests do
			// not do.
			FileLogger.logError(e);
			callback.onError(e);
		}
	}
}
