/*
 * Hosts the main screen's two-tab layout by joining a TabLayout to a ViewPager fed by
 * MainPagerAdapter. onCreateView inflates the layout and binds both views. setupTabs runs later,
 * in onActivityCreated, so it depends on bindViews having already filled viewPager and tabLayout.
 * Swiping a page moves the tab indicator through the page-change listener, and tapping a tab moves
 * the pager through onTabSelected.
 */
package com.lordalia.enterpriseppstore.enterprisemainscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lordalia.R;
import base.BaseFragment;

public class MainTabsFragment extends BaseFragment implements TabLayout.OnTabSelectedListener {

    private static final String TAG = "b";

    // region Members
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    // endregion

    // region Init helpers
    private void bindViews(View v) {
        viewPager = (ViewPager) v.findViewById(R.id.view_pager);
        tabLayout = (TabLayout) v.findViewById(R.id.pager_tabs);
    }

    private void setupTabs() {
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than to the activity's.
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(this);
        tabLayout.setSelectedTabIndicatorHeight(3);
        // Titles are set after setupWithViewPager, which creates one tab per adapter page, so
        // getTabAt(1) exists only because getCount returns 2.
        tabLayout.getTabAt(0).setText("Home");
        tabLayout.getTabAt(1).setText("Store");
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.Yellow));
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#ffff8c"));
    }
    // endregion

    // region Fragment Overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_home_detail, container, false);
        bindViews(v);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupTabs();
    }
    // endregion

    // region TabLayout.OnTabSelectedListener overrides
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab positions match page positions one to one, so tapping tab 1 shows page 1;
        // unselecting or reselecting a tab needs no action.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
    // endregion
}
