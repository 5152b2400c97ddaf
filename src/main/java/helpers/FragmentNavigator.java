package helpers;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/** Puts a screen's first fragment in its container. */
public class FragmentNavigator {

    public static void replaceFragment(AppCompatActivity activity, int containerId, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, fragment.getClass().getSimpleName())
                .commit();
    }
}
