package base;

import androidx.fragment.app.Fragment;

/** Base of the app store's fragments (tabs, tab host, details). */
public abstract class BaseFragment extends Fragment {
}
