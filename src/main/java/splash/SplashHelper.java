package splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Keeps an activity's starting window (its theme background) on screen while a condition holds,
 * by holding back the first draw of its content.
 */
public class SplashHelper {

    public interface Condition {
        boolean shouldKeep();
    }

    private final Activity activity;

    private SplashHelper(Activity activity) {
        this.activity = activity;
    }

    public static SplashHelper install(Activity activity) {
        return new SplashHelper(activity);
    }

    public void keepOnScreenWhile(final Condition condition) {
        final View content = activity.getWindow().getDecorView();
        content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (condition.shouldKeep()) {
                    return false;
                }
                content.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }
}
