package geometry;

/**
 * An integer point or size. As a size, x is the width and y the height.
 */
public class Point2 {

    /** Largest difference on either axis that almostEqual still accepts, in pixels. */
    private static final int TOLERANCE = 5;

    private final int x;
    private final int y;

    public Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return x;
    }

    public int getHeight() {
        return y;
    }

    /** True when both coordinates differ by at most TOLERANCE; false for null. */
    public boolean almostEqual(Point2 other) {
        return other != null && Math.abs(x - other.x) <= TOLERANCE && Math.abs(y - other.y) <= TOLERANCE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point2 && ((Point2) o).x == x && ((Point2) o).y == y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
