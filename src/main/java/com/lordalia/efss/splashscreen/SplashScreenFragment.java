/*
 * Inflates the efss_splash_screen layout as this fragment's view, and passes along any extras
 * given by the caller as the fragment's arguments.
 */
package com.lordalia.efss.splashscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordalia.R;
import com.lordalia.efss.common_ui.EFSSBaseFragment;

/**
 * Splash screen.
 */
public class SplashScreenFragment extends EFSSBaseFragment {

    /**
     * Extras are set as fragment arguments so that they survive when the system recreates the
     * fragment.
     */
    public static SplashScreenFragment newInstance(Bundle extras) {
        SplashScreenFragment fragment = new SplashScreenFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.efss_splash_screen, container, false);
        bindViews(v);
        return v;
    }

    private void bindViews(View v) {

    }
}
