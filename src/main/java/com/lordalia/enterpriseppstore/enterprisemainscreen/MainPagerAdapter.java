/*
 * Supplies the main screen pager's two pages: position 0 builds a new HomeTabFragment and position
 * 1 a new StoreTabFragment, each created fresh whenever the pager asks.
 */
package com.lordalia.enterpriseppstore.enterprisemainscreen;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.tabs.HomeTabFragment;
import app.tabs.StoreTabFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 or 1 yields null, and getCount keeps the pager from asking for
        // one.
        Fragment result = null;
        if (position == 0) {
            result = new HomeTabFragment();
        } else if (position == 1) {
            result = new StoreTabFragment();
        }
        return result;
    }

    @Override
    public int getCount() {
        // Must equal the number of positions getItem(int) handles.
        return 2;
    }
}
