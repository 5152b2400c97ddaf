package app.capture;

/**
 * Plain holder for a horizontal and a vertical scale pair.
 */
class ScaleFactors {

    float scaleX;
    float scaleY;
}
