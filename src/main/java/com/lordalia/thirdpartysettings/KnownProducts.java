/*
 * Package names of the three known products, indexed by product index 0 to 2.
 */
package com.lordalia.thirdpartysettings;

public class KnownProducts {
	
	public static final String[] productPackages = { "com.zallaren.surelockwear",
													 "com.zallaren.surefox",
													 "com.zallaren.surevideo" };

}
