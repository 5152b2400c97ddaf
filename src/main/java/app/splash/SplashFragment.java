/*
 * Shows a splash screen by inflating a fixed layout into a fragment, with its arguments supplied
 * through newInstance.
 */
package app.splash;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordalia.R;
import com.lordalia.efss.common_ui.EFSSBaseFragment;

public class SplashFragment extends EFSSBaseFragment {

    private void initViews(View view) {
    }

    /**
     * Stored arguments are kept by the framework, so the extras survive when the fragment is
     * recreated.
     */
    public static SplashFragment newInstance(Bundle extras) {
        SplashFragment fragment = new SplashFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.efss_splash_screen, container, false);
        initViews(view);
        return view;
    }
}
