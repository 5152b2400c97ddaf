package com.zallaren.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spannable;
import android.widget.ListView;
import android.widget.SearchView;

import com.lordalia.NixService;
import com.lordalia.NixSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.AgentHost;
import res.StringIds;
import res.ViewIds;

/** Settings search: screens index their rows; picking a result opens the owning screen at that row. */
@RunWith(RobolectricTestRunner.class)
public class MainSearchActivityTest {

    @Test
    public void searchOpensOwningScreenAtTheRow() {
        // ImportExportSettings indexes its rows when SettingsFrm2 opens it
        ImportExportSettings.settingsManager = NixSettings.instance;
        ImportExportSettings.databaseHelper = NixService.dbHelper;
        Robolectric.buildActivity(ImportExportSettings.class).setup();

        MainSearchActivity search = Robolectric.buildActivity(MainSearchActivity.class).setup().get();
        SearchView query = search.findViewById(ViewIds.searchView);
        ListView results = search.findViewById(android.R.id.list);
        query.setQuery("no such setting", false);
        assertEquals(0, results.getAdapter().getCount());
        query.setQuery("EXPORT", false);
        assertTrue(results.getAdapter().getCount() > 0);
        String picked = (String) results.getAdapter().getItem(0);
        assertTrue(picked.toLowerCase().contains("export"));

        shadowOf(results).performItemClick(0);
        Intent opened = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(ImportExportSettings.class.getName(), opened.getComponent().getClassName());
        String key = opened.getStringExtra(search.getString(StringIds.preferenceKeyExtra));
        assertTrue(key != null && !key.isEmpty());

        // the screen opened with that intent highlights the row
        ImportExportSettings screen = Robolectric.buildActivity(ImportExportSettings.class, opened).setup().get();
        AgentHost.pump(100);
        CharSequence title = ImportExportSettings.getActiveFragment().findPreference(key).getTitle();
        assertTrue(title instanceof Spannable);
        assertFalse(search.isFinishing());
    }
}
