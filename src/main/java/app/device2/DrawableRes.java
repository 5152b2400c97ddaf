/*
 * Holds one int constant that other code refers to by name.
 */
package app.device2;

/** @noinspection ALL*/
public final class DrawableRes {

  public static final int DRAWABLE_MAIN = 0x7f0a00c8;

}
