/*
 * Fills the base layout's fragment container with the main tabs fragment and titles the toolbar
 * with the store name. It relies on BaseActivity having set up the toolbar before setupContent
 * runs.
 */
package com.lordalia.enterpriseppstore.enterprisemainscreen;

import com.lordalia.R;
import com.lordalia.enterpriseppstore.commonUi.BaseActivity;

import helpers.FragmentNavigator;

public class EnterpriseMainActivity extends BaseActivity {

    @Override
    protected void setupContent() {
        FragmentNavigator.replaceFragment(this, R.id.fragment_container,
                new MainTabsFragment());
        setToolbarTitle(getResources().getString(R.string.eam_app_name));
    }
}
