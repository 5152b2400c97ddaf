/*
 * Holds four int constants; the screenshot annotator passes three of them to Context.getString.
 */
package app.device2;

/** @noinspection ALL*/
public final class StringRes {

  public static final int STRING_ONE = 0x7f12005d;

  public static final int STRING_TWO = 0x7f12009a;

  public static final int STRING_THREE = 0x7f120263;

  public static final int STRING_FOUR = 0x7f120264;

}
