/*
 * Holds one int constant that other code refers to by name.
 */
package app.device2;

/** @noinspection ALL*/
public final class ColorRes {

  public static final int COLOR_MAIN = 0x7f0f0000;

}
