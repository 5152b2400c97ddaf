/*
 * Holds one int constant that other code refers to by name.
 */
package app.res;

/** @noinspection ALL*/
public final class LayoutRes {

  public static final int CONTENT_LAYOUT = 0x7f0400d4;

}
