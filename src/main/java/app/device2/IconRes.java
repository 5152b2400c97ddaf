/*
 * Holds two int constants that other code refers to by name.
 */
package app.device2;

/** @noinspection ALL*/
public final class IconRes {

  public static final int ICON_PRIMARY = 0x7f0800b3;

  public static final int ICON_SECONDARY = 0x7f08010f;

}
