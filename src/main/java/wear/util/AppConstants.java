/*
 * Holds process-wide static values: a shared package-name list whose contents stay mutable despite
 * the final reference, one ThreadRegistry instance, character sets, a privacy policy link and two
 * tile intent actions.
 */
package wear.util;

import com.lordalia.ThreadRegistry;

import java.util.ArrayList;
import java.util.List;

public class AppConstants {

	public static final List<String> packageList = new ArrayList<String>();

	public static final ThreadRegistry store = new ThreadRegistry();

	public static String uppercaseLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public static String symbols = "1234567890@#$%&*()_-.';!?/,";

	public static String privacyPolicyUrl = "https://www.mdmvendor.example/trust-center/privacy/privacy-policy/";

	public static String[] wearTileActions = { "com.google.android.clockwork.ACTION_TILE_UPDATE_REQUEST",
			"androidx.wear.tiles.action.BIND_TILE_PROVIDER" };
}
