/*
 * Holds one int constant that other code refers to by name.
 */
package app.res;

/** @noinspection ALL*/
public final class StyleRes {

  public static final int APP_THEME = 0x7f130268;

}
