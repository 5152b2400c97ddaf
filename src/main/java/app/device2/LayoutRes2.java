/*
 * Holds one int constant that other code refers to by name.
 */
package app.device2;

/** @noinspection ALL*/
public final class LayoutRes2 {

  public static final int LAYOUT_MAIN = 0x7f0d0047;

}
