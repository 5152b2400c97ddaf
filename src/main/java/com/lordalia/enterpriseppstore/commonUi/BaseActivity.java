/*
 * Gives subclasses a shared layout with a toolbar. onCreate inflates activity_base, makes the
 * toolbar the support action bar, and only then calls setupContent. The title and back-button
 * helpers rely on that order, because they read the action bar or toolbar set up first.
 */
package com.lordalia.enterpriseppstore.commonUi;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lordalia.R;

public abstract class BaseActivity extends AppCompatActivity {
    private Toolbar toolbar;

    /**
     * Called once from onCreate after the toolbar is ready, so implementations may use the title
     * helpers.
     */
    protected abstract void setupContent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        initToolbar();
        setupContent();
    }


    private void initToolbar() {
        final FrameLayout contentFrame = findViewById(R.id.fragment_container);
        toolbar = findViewById(R.id.toolbar_id);
        setSupportActionBar(toolbar);
    }

    /**
     * Needs initToolbar to have run, because getSupportActionBar() is only set after
     * setSupportActionBar.
     */
    protected void enableBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_red);
    }

    /**
     * Clears the action bar title and writes directly to the toolbar, so only the toolbar's own
     * title shows.
     */
    protected void setToolbarTitle(String title) {
        getSupportActionBar().setTitle("");
        toolbar.setTitle(title);
    }

    /**
     * Sets the title through the action bar instead of the toolbar, unlike setToolbarTitle.
     */
    protected void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }
}
