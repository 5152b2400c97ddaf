package com.zallaren.common.ui;

import android.annotation.SuppressLint;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.g_2;
import androidx.preference.l_2;
import androidx.recyclerview.widget.RecyclerView;

import app.util.FileLogger;

import search.SearchEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Base preference fragment that collects its preferences into a search index.
 */
public abstract class SearchablePreferenceFragment extends g_2 {
    static List<SearchEntry> searchIndex = new ArrayList<>();

    // title and summary texts already added to the search index
    private static ArrayList<String> indexedTexts = new ArrayList<>();
    /**
     * Adapter that sets up category rows differently from other rows.
     */
    @SuppressLint("RestrictedApi")
    static class CategoryAwareAdapter extends androidx.preference.h_2 {

        CategoryAwareAdapter(PreferenceGroup preferenceGroup) {
            super(preferenceGroup);
        }

        @Override
        public void onBindViewHolder(l_2 holder, int position) {
            super.onBindViewHolder(holder, position);
            try {
                boolean isSelectable;

                if (h(position) instanceof PreferenceCategory) {
                    isSelectable = false;
                    holder.d(false);
                } else {
                    isSelectable = true;
                    holder.d(true);
                }
                holder.e(isSelectable);
            } catch(Exception e) {

            }
        }
    }

    @Override
    protected RecyclerView.g_2 w(PreferenceScreen preferenceScreen) {
        return new CategoryAwareAdapter(preferenceScreen);
    }

    protected void indexScreen(PreferenceScreen preferenceScreen, String screenTitle) {
        try {
            for (int i = 0; i < preferenceScreen.P0(); i++) {
                final Preference preference = preferenceScreen.O0(i);
                if (!(preference instanceof PreferenceCategory))
                    addSearchEntry(preference, screenTitle);
                else
                    indexCategory((PreferenceCategory) preference, screenTitle);
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    private void indexCategory(PreferenceCategory category, String screenTitle) {
        try {
            for (int i = 0; i < category.P0(); i++) {
                final Preference preference = category.O0(i);
                if (!(preference instanceof PreferenceCategory))
                    addSearchEntry(preference, screenTitle);
                else
                    indexCategory((PreferenceCategory) preference, screenTitle);
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    private void addSearchEntry(Preference preference, String screenTitle) {
        try {
            String title = "";
            String summary = "";
            if(preference.B() != null)
                title = preference.B().toString();
            if(preference.z() != null)
                summary = preference.z().toString();
            if(!indexedTexts.contains(title + "\n" + summary)) {
                indexedTexts.add(title + "\n" + summary);
                searchIndex.add(new SearchEntry(title + "\n" + summary, preference.o(), screenTitle));
            }
        } catch(Exception e) {
            FileLogger.logError(e);
        }
    }
}
