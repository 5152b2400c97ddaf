/*
 * Holds the license that LicenseLoader parsed: an extended and a basic entry, either of which may
 * be null, each exposing its name.
 */
package license;

import android.graphics.Bitmap;

public class LicenseConfig {
	public final ExtendedLicense extended;
	public final BasicLicense basic;

	/**
	 * number is not stored. LicenseLoader only builds a config when it is greater than zero.
	 */
	public LicenseConfig(int number, ExtendedLicense extended, BasicLicense basic) {
		this.extended = extended;
		this.basic = basic;
	}

	public static class LicenseInfo {
		public final String name;

		/**
		 * Only name becomes a field, and getLicenseName reads it.
		 */
		public LicenseInfo(String name, Bitmap image, boolean defaultOnFlag, boolean defaultOffFlag,
				String deviceManufacturer, int signature) {
			this.name = name;
		}
	}

	public static class ExtendedLicense extends LicenseInfo {

		public ExtendedLicense(String name, Bitmap image, boolean defaultOnFlag, boolean defaultOffFlag,
							   String deviceManufacturer, int signature, int limit, String[] packages, boolean extendedOnFlag
				,boolean extendedOffFlag) {
			super(name, image, defaultOnFlag, defaultOffFlag, deviceManufacturer, signature);
		}
	}

	public static class BasicLicense extends LicenseInfo {
		public BasicLicense(String name, Bitmap image, boolean defaultOnFlag, boolean defaultOffFlag,
							  String deviceManufacturer, int signature,int limit) {
			super(name, image, defaultOnFlag,defaultOffFlag,deviceManufacturer,signature);
		}
	}
}
