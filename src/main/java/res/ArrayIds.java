package res;

/**
 * Arrays of com.lordalia.R used by the app through this holder; each names a resource in src/main/res.
 */
public final class ArrayIds {

    private ArrayIds() {
    }

    public static final int countries = com.lordalia.R.array.countries;
    public static final int eighthTypeSuffixes = com.lordalia.R.array.eighthTypeSuffixes;
    public static final int fifthTypeSuffixes = com.lordalia.R.array.fifthTypeSuffixes;
    public static final int firstTypeSuffixes = com.lordalia.R.array.firstTypeSuffixes;
    public static final int fourthTypeSuffixes = com.lordalia.R.array.fourthTypeSuffixes;
    public static final int secondTypeSuffixes = com.lordalia.R.array.secondTypeSuffixes;
    public static final int seventhTypeSuffixes = com.lordalia.R.array.seventhTypeSuffixes;
    public static final int sixthTypeSuffixes = com.lordalia.R.array.sixthTypeSuffixes;
    public static final int thirdTypeSuffixes = com.lordalia.R.array.thirdTypeSuffixes;
}
