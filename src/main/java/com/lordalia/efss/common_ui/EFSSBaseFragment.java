package com.lordalia.efss.common_ui;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lordalia.R;

/**
 * Base of the file store's fragments (the folder lists, the download status list and the splash):
 * view lookup in the fragment's own view, and opening a child level on top of it.
 */
public abstract class EFSSBaseFragment extends Fragment {

    /** A view of this fragment's layout; valid from onViewCreated on. */
    protected View findView(int id) {
        return getView().findViewById(id);
    }

    /**
     * Adds the fragment on top of this one in the container, on the back stack: the levels stay
     * in the fragment list (the screens look for the last one) and back pops to this level.
     */
    protected void openChildFragment(Fragment fragment, int containerId) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.add(containerId, fragment, fragment.getClass().getSimpleName());
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.commit();
    }
}
