/*
 * Reads a license XML file from a fixed system path, decrypts and checksums the entry meant for
 * the running app, and parses it into a LicenseConfig. Entry text and each field inside it are
 * encrypted with a password-based DES cipher whose password is the tag name of that element. A
 * license is rejected when its decrypted manufacturer differs from the device's, or its signature
 * id matches no signature of the android package. The result is cached in a static field, and
 * getLicenseName and getLocalizedString read it through getLicenseConfig.
 */
package license;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import app.util.AndroidUtils;
import app.util.FileLogger;

import com.zallaren.common.ui.ImportExportSettings;

import java.io.File;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.regex.Pattern;
import java.util.zip.Adler32;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import res.StringIds;

public class LicenseLoader {

	/**
	 * Stays null until a load succeeds, so while no valid license exists every getLicenseConfig
	 * call reads and parses the file again.
	 */
	private static LicenseConfig cachedConfig = null;

	/**
	 * Absolute path of the license file, stored as byte values.
	 */
	private static final String licenseFilePath = new String(new byte[] {
			0x2F, 0x73, 0x79, 0x73, 0x74, 0x65, 0x6D, 0x2F, 0x65, 0x74, 0x63, 0x2F, 0x4F, 0x45, 0x4D
			, 0x53, 0x65, 0x74, 0x74, 0x69, 0x6E, 0x67, 0x73, 0x2E, 0x78, 0x6D, 0x6C });

	/**
	 * Salt shared by every decrypt call. PBEWithMD5AndDES requires exactly 8 salt bytes.
	 */
	private static final byte[] passwordSalt = "#SaltVal".getBytes();

	/**
	 * Adler32 over the string's platform-default-charset bytes, compared with an entry's checksum
	 * attribute to confirm the decrypted text. The reset does not change the value already read.
	 */
	private static long checksum(String val) {
		Adler32 adler32 = new Adler32();
		adler32.update(val.getBytes());
		long chk = adler32.getValue();
		adler32.reset();
		return chk;
	}

	/**
	 * Derives a DES key from the password with MD5, the shared salt and 8 iterations, then
	 * decrypts URL-safe, unpadded Base64 into UTF-8 text. Any failure, such as a wrong password,
	 * bad padding or bad Base64, is printed and gives null. Callers then read null flags as false,
	 * and null integer fields throw.
	 */
	private static String decrypt(String base64, char[] password) {
		try {
			KeySpec keySpec = new PBEKeySpec(password);
			SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");

			AlgorithmParameterSpec paramSpec = new PBEParameterSpec(passwordSalt, 8);
			cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

			byte[] raw = Base64.decode(base64, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
			byte[] stringBytes = cipher.doFinal(raw);
			String clearText = new String(stringBytes, "UTF-8");
			return clearText;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when the attribute is absent, so callers that parse the value as a number throw
	 * and abandon the whole parse.
	 */
	private static String getAttributeValue(Node root, String attributeName) {
		NamedNodeMap attrs = root.getAttributes();
		Node node = attrs.getNamedItem(attributeName);
		if (node != null && node.getNodeValue() != null) {
			return node.getNodeValue();
		}
		return null;
	}

	public static LicenseConfig getLicenseConfig() {
		if (cachedConfig != null) {
			return cachedConfig;
		}
		// android.util.Base64, which decrypt uses, exists only from API 8. On older releases no
		// license is ever loaded.
		if (Build.VERSION.SDK_INT >= 8) {
			cachedConfig = loadLicense();
		}
		return cachedConfig;
	}

	/**
	 * Parses the decrypted basic-license XML. Any field may be absent, unknown tags are skipped,
	 * and a license exists only if a non-empty name decrypts. A manufacturer or signature mismatch
	 * returns null at once, whatever order the children appear in.
	 */
	private static LicenseConfig.BasicLicense parseBasicLicense(String xml) {
		try {
			Document doc = AndroidUtils.parseXmlDocument(xml);
			Node root = doc.getFirstChild();
			if (root != null) {
				// Skips only one leading non-element node, such as a comment or processing
				// instruction, before testing the tag.
				if (root.getNodeName() != null && (root.getNodeType() != Node.ELEMENT_NODE)) {
					root = root.getNextSibling();
				}
				if (root.getNodeName() != null && root.getNodeName().equals(ConfigKeys.basicProductTag)) {
					NodeList childNodes = root.getChildNodes();
					if (childNodes != null) {
						String name = null;
						Bitmap image = null;
						boolean defaultOnFlag     = true;
						boolean defaultOffFlag = false;
						String manufacturer    = null;
						int signature          = 0;
						// Stays -1 when no limit tag is present.
						int limit = -1;
						for (int i = 0; i < childNodes.getLength(); i++) {
							Node child = childNodes.item(i);
							if (child.getNodeType() != Node.ELEMENT_NODE) {
								continue;
							}

							String nodeName = child.getNodeName();
							if (nodeName == null || nodeName.length() <= 0) {
								continue;
							}

							if (nodeName.equals(ConfigKeys.nameTag)) {
								// Each field's password is its own tag name.
								name = decrypt(getNodeText(child), ConfigKeys.nameTag.toCharArray());
							} else if (nodeName.equals(ConfigKeys.imageTag)) {
								String base64 = getNodeText(child);
								if (base64 != null && base64.length() > 0) {
									image = decodeBitmap(base64);
								}
							} else if (nodeName.equals(ConfigKeys.defaultOnFlagTag)) {
								String val = decrypt(getNodeText(child), ConfigKeys.defaultOnFlagTag.toCharArray());
								// A decrypt failure yields null, which parseBoolean reads as
								// false.
								defaultOnFlag = Boolean.parseBoolean(val);
							} else if (nodeName.equals(ConfigKeys.defaultOffFlagTag)) {
								String val = decrypt(getNodeText(child), ConfigKeys.defaultOffFlagTag.toCharArray());
								defaultOffFlag = Boolean.parseBoolean(val);
							} else if (nodeName.equals(ConfigKeys.manufacturerTag)) {
								manufacturer = decrypt(getNodeText(child), ConfigKeys.manufacturerTag.toCharArray());
								// Requires an exact, case-sensitive match with the device
								// manufacturer. A null decrypt result also fails.
								if (!Build.MANUFACTURER.equals(manufacturer)) {
									FileLogger.logInfo("Invalid DeviceManufacturer " + Build.MANUFACTURER + "," + manufacturer);
									return null;
								}
							} else if (nodeName.equals(ConfigKeys.signatureTag)) {
								String val = decrypt(getNodeText(child), ConfigKeys.signatureTag.toCharArray());
								// A missing or non-numeric value throws NumberFormatException,
								// which is caught below and gives null.
								signature = Integer.parseInt(val);

								if(!isValidSignature(signature)) {
									FileLogger.logInfo("Invalid Signature "+signature);
									return null;
								}
							} else if (nodeName.equals(ConfigKeys.basicLimitTag)) {
								String val = decrypt(getNodeText(child), ConfigKeys.basicLimitTag.toCharArray());
								limit = Integer.parseInt(val);
							}
						}
						// Without a decrypted name, every other field is discarded.
						if (name != null && name.length() > 0) {
							LicenseConfig.BasicLicense license = new LicenseConfig.BasicLicense(name, image, defaultOnFlag
									, defaultOffFlag, manufacturer, signature,limit);
							return license;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Follows the same steps as parseBasicLicense under the extended product tag, adding two more
	 * flags, a limit and a package list.
	 */
	private static LicenseConfig.ExtendedLicense parseExtendedLicense(String xml) {
		try {
			Document doc = AndroidUtils.parseXmlDocument(xml);
			Node root = doc.getFirstChild();
			// Package list used when the entry has no package list tag.
			String[] packages = new String[] { "android" };
			if (root != null) {
				if (root.getNodeName() != null && (root.getNodeType() != Node.ELEMENT_NODE)) {
					root = root.getNextSibling();
				}
				if (root.getNodeName() != null && root.getNodeName().equals(ConfigKeys.extendedProductTag)) {
					NodeList childNodes = root.getChildNodes();
					if (childNodes != null) {
						String name = null;
						Bitmap image = null;
						boolean defaultOnFlag = true;
						boolean defaultOffFlag = false;
						String manufacturer = null;
						int signature = 0;
						int limit = -1;
						boolean extendedOnFlag = true;
						boolean extendedOffFlag = false;
						for (int i = 0; i < childNodes.getLength(); i++) {
							Node child = childNodes.item(i);
							if (child.getNodeType() != Node.ELEMENT_NODE) {
								continue;
							}

							String nodeName = child.getNodeName();
							if (nodeName == null || nodeName.length() <= 0) {
								continue;
							}

							if (nodeName.equals(ConfigKeys.nameTag)) {
								name = decrypt(getNodeText(child), ConfigKeys.nameTag.toCharArray());
							} else if (nodeName.equals(ConfigKeys.imageTag)) {
								String base64 = getNodeText(child);
								if (base64 != null && base64.length() > 0) {
									image = decodeBitmap(base64);
								}
							} else if (nodeName.equals(ConfigKeys.defaultOnFlagTag)) {
								String val = decrypt(getNodeText(child), ConfigKeys.defaultOnFlagTag.toCharArray());
								defaultOnFlag = Boolean.parseBoolean(val);
							} else if (nodeName.equals(ConfigKeys.defaultOffFlagTag)) {
								String val = decrypt(getNodeText(child), ConfigKeys.defaultOffFlagTag.toCharArray());
								defaultOffFlag = Boolean.parseBoolean(val);
							} else if (nodeName.equals(ConfigKeys.manufacturerTag)) {
								manufacturer = decrypt(getNodeText(child), ConfigKeys.manufacturerTag.toCharArray());
								if(!Build.MANUFACTURER.equals(manufacturer)) {
									FileLogger.logInfo("Invalid DeviceManufacturer " + Build.MANUFACTURER + "," + manufacturer);
									return null;
								}
							} else if (nodeName.equals(ConfigKeys.signatureTag)) {
								String val = decrypt(getNodeText(child), ConfigKeys.signatureTag.toCharArray());
								signature = Integer.parseInt(val);

								if(!isValidSignature(signature)) {
									FileLogger.logInfo("Invalid Signature "+signature);
									return null;
								}
							} else if (nodeName.equals(ConfigKeys.extendedOffFlagTag)) {
								String val = decrypt(getNodeText(child), ConfigKeys.extendedOffFlagTag.toCharArray());
								extendedOffFlag = Boolean.parseBoolean(val);
							} else if (nodeName.equals(ConfigKeys.extendedLimitTag)) {
								String val = decrypt(getNodeText(child), ConfigKeys.extendedLimitTag.toCharArray());
								limit = Integer.parseInt(val);
							} else if (nodeName.equals(ConfigKeys.packageListTag)) {
								String val = decrypt(getNodeText(child), ConfigKeys.packageListTag.toCharArray());
								// Splits on commas with no trimming, so "a, b" gives "a" and " b".
								// A failed decrypt makes val null, which throws here and drops the
								// license.
								packages = val.split(",");
							} else if(nodeName.equals(ConfigKeys.extendedOnFlagTag)) {
								String val = decrypt(getNodeText(child), ConfigKeys.extendedOnFlagTag.toCharArray());
								extendedOnFlag = Boolean.parseBoolean(val);
							}
						}
						if (name != null && name.length() > 0) {
							LicenseConfig.ExtendedLicense license = new LicenseConfig.ExtendedLicense(name, image, defaultOnFlag
									, defaultOffFlag, manufacturer, signature, limit, packages, extendedOnFlag,extendedOffFlag);
							return license;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The returned text is the node's getTextContent, which for an element joins the text of all
	 * its descendants.
	 */
	private static String getNodeText(Node root) {
		if (root.getNodeType() == Node.TEXT_NODE) {
			return root.getTextContent();
		} else if (root.getNodeType() == Node.ELEMENT_NODE) {
			NodeList children = root.getChildNodes();
			if (children != null) {
				for (int ix = 0; ix < children.getLength(); ++ix) {
					if (root.getNodeType() == Node.TEXT_NODE) {
						return root.getTextContent();
					}
				}
			}
		}
		return root.getTextContent();
	}

	/**
	 * Returns null for empty input, bad Base64, or bytes that BitmapFactory cannot decode.
	 */
	private static Bitmap decodeBitmap(String base64) {
		byte []raw = null;
		try {
			if (base64 != null && base64.length() > 0) {
				raw = Base64.decode(base64, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
				return BitmapFactory.decodeByteArray(raw, 0, raw.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The extended license wins over the basic one. "" comes back when neither exists, or when the
	 * chosen one has an empty name even if the other has a name.
	 */
	public static String getLicenseName() {
		String licenseName = "";
		try {
			if (LicenseLoader.getLicenseConfig() != null) {
				LicenseConfig.LicenseInfo license = null;
				if (LicenseLoader.getLicenseConfig().extended != null) {
					license = LicenseLoader.getLicenseConfig().extended;
				} else if (LicenseLoader.getLicenseConfig().basic != null) {
					license = LicenseLoader.getLicenseConfig().basic;
				}

				if (license != null && !AndroidUtils.isNullOrEmpty(license.name)) {
					licenseName = license.name;
				}
			}
		} catch (Exception e) {
			FileLogger.logError(e);
		}
		return licenseName;
	}

	/**
	 * Looks up the signatures of the package named android and accepts the id if it equals the
	 * hashCode of any of them. Returns false when the settings context is not yet set or the
	 * lookup throws.
	 */
	private static boolean isValidSignature(int signatureId) {
		try {
			Context context = ImportExportSettings.settingsManager.context;
			if (context != null) {
				PackageManager packageManager = context.getPackageManager();
				PackageInfo info = packageManager.getPackageInfo("android", PackageManager.GET_SIGNATURES);
				for (Signature signature : info.signatures) {
					if(signature.hashCode() == signatureId) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			FileLogger.logError(e);
		}

		return false;
	}

	/**
	 * Reads the outer file. The root tag must carry a number attribute, and each entry child with
	 * a target attribute and non-empty text is decrypted with its product tag as password. An
	 * entry is used only when the running app's package name contains the lowercased product tag
	 * and the target names that product, and the extended branch is tried first. A later matching
	 * entry replaces an earlier one.
	 */
	private static LicenseConfig parseLicenseXml(String xml) {
		int number = 0;
		LicenseConfig.ExtendedLicense extended = null;
		LicenseConfig.BasicLicense basic = null;

		try {
			Document xdoc = AndroidUtils.parseXmlDocument(xml);
			Node root = xdoc.getFirstChild();
			if (root != null) {
				if (root.getNodeName() != null && (root.getNodeType() != Node.ELEMENT_NODE)) {
					root = root.getNextSibling();
				}
				if (root.getNodeName() != null && root.getNodeName().equals(ConfigKeys.rootTag)) {
					// A missing or non-numeric number attribute throws, and the whole file yields
					// null.
					number = Integer.parseInt(getAttributeValue(root, ConfigKeys.rootNumberAttr));
					NodeList childNodes = root.getChildNodes();
					if (childNodes != null) {
						for (int i = 0; i < childNodes.getLength(); i++) {
							Node child = childNodes.item(i);
							if (child.getNodeType() != Node.ELEMENT_NODE) {
								continue;
							}
							if (!child.getNodeName().equals(ConfigKeys.entryTag)) {
								continue;
							}
							String targetApp = getAttributeValue(child, ConfigKeys.targetAppAttr);
							if (targetApp != null) {
								String text = getNodeText(child);
								if (text != null && text.length() > 0) {
									// The checksum attribute is required once the entry has text.
									// Without it the whole file yields null.
									long chk = Long.parseLong(getAttributeValue(child, ConfigKeys.checksumAttr));
									if (ImportExportSettings.settingsManager.context != null
											&& ImportExportSettings.settingsManager.context.getPackageName().contains(ConfigKeys.extendedProductTag.toLowerCase())
											&& targetApp.equals(ConfigKeys.extendedProductTag)) {
										String val = decrypt(text, ConfigKeys.extendedProductTag.toCharArray());
										// A failed decrypt gives null, which throws inside
										// checksum and abandons the whole file, not just this
										// entry.
										if (checksum(val) == chk) {
											extended = parseExtendedLicense(val);
										}
									} else if (ImportExportSettings.settingsManager.context != null
											&& ImportExportSettings.settingsManager.context.getPackageName().contains(ConfigKeys.basicProductTag.toLowerCase())
											&& targetApp.equals(ConfigKeys.basicProductTag)) {
										String val = decrypt(text, ConfigKeys.basicProductTag.toCharArray());
										if (checksum(val) == chk) {
											basic = parseBasicLicense(val);
										}
									}
								}
							}
						}
					}
				}
			}

			// For example, number 3 with only a valid basic entry gives a config whose extended is
			// null. Number 0 gives null even with both entries valid.
			if (number > 0 && (extended != null || basic != null)) {
				return new LicenseConfig(number, extended, basic);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns null when the file is missing, unreadable or empty, or fails to parse.
	 */
	private static LicenseConfig loadLicense() {
		File mFile = null;
		try {
			mFile = new File(licenseFilePath);
			if (mFile.exists() && mFile.canRead()) {
				String xml = AndroidUtils.readFileText(mFile.getAbsolutePath(), false);
				if (xml != null && xml.length() > 0) {
					return parseLicenseXml(xml);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Looks up the string and, when a license name exists, replaces every case-insensitive "trial"
	 * with that name and deletes every occurrence of the removedWhenLicensed string. Pattern.quote
	 * makes both searched texts literal. For example, "Trial Version" with license name Pro
	 * becomes "Pro Version". If the lookup itself throws, "" is returned.
	 */
	public static String getLocalizedString(int id, Context ctx) {
		String result = "";

		try {
			Resources resources = ctx.getResources();
			result = resources.getString(id);

			if (!AndroidUtils.isNullOrEmpty(getLicenseName())) {
				result = result.replaceAll("(?i)" + Pattern.quote("trial"), getLicenseName())
						.replaceAll("(?i)" + Pattern.quote(ctx.getString(StringIds.removedWhenLicensed)), "");
			}

		} catch (Exception e) {
			FileLogger.logError(e);
		}

		return result;
	}
}
