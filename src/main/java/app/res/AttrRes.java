/*
 * Holds mode and index int constants and two int arrays for other code to reference by name.
 */
package app.res;

/** @noinspection ALL*/
public final class AttrRes {

  public static final int ATTR_MODE_NONE = 0;

  public static final int ATTR_MODE_SINGLE = 1;

  public static final int ATTR_INDEX_0 = 0;

  public static final int ATTR_INDEX_1 = 1;

  public static final int ATTR_INDEX_2 = 2;

  public static final int ATTR_INDEX_3 = 3;

  public static final int ATTR_INDEX_4 = 4;

  public static final int ATTR_INDEX_5 = 5;

  public static final int ATTR_INDEX_6 = 6;

  public static final int[] ATTR_IDS =
    { 0x7f040181, 0x7f040284
  };
  /**
   * Its seven entries line up with ATTR_INDEX_0 through ATTR_INDEX_6.
   */
  public static final int[] STYLEABLE_IDS =
    { 0x010100b3, 0x7f040186, 0x7f040187,
    0x7f040189, 0x7f0401b6, 0x7f0401c2, 0x7f0401c3
  };

}
