/*
 * Walks PreferenceScreens and builds a search index. Nested categories are followed recursively,
 * and only non-category preferences become entries. Each entry holds the text "title\nsummary",
 * the preference key and the screen title. It is added only if that exact text has not been
 * indexed before, by any fragment, since both lists are static. Subclasses call indexScreen with
 * their screen and title. Separately, the fragment installs an adapter that hides dividers around
 * category rows.
 */
package com.zallaren.common.ui;

import android.annotation.SuppressLint;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import app.util.FileLogger;

import search.SearchEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Base preference fragment that collects its preferences into a search index.
 */
public abstract class SearchablePreferenceFragment extends PreferenceFragmentCompat {
    /**
     * Shared by every subclass and instance; nothing here clears it, so it grows with each screen
     * indexed.
     */
    static List<SearchEntry> searchIndex = new ArrayList<>();

    // title and summary texts already added to the search index
    private static ArrayList<String> indexedTexts = new ArrayList<>();
    /**
     * Adapter that sets up category rows differently from other rows.
     */
    @SuppressLint("RestrictedApi")
    static class CategoryAwareAdapter extends androidx.preference.PreferenceGroupAdapter {

        /**
         * Wraps the framework's PreferenceGroupAdapter, adding only the divider rules in
         * onBindViewHolder.
         */
        CategoryAwareAdapter(PreferenceGroup preferenceGroup) {
            super(preferenceGroup);
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            try {
                boolean isSelectable;

                // A category row gets no divider above or below it, and every other row allows
                // both. An exception while setting dividers is swallowed, leaving the default
                // binding from super in place.
                if (getItem(position) instanceof PreferenceCategory) {
                    isSelectable = false;
                    holder.setDividerAllowedAbove(false);
                } else {
                    isSelectable = true;
                    holder.setDividerAllowedAbove(true);
                }
                holder.setDividerAllowedBelow(isSelectable);
            } catch(Exception e) {

            }
        }
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // Called by PreferenceFragmentCompat when it builds the list, so every subclass gets the
        // divider rules.
        return new CategoryAwareAdapter(preferenceScreen);
    }

    /**
     * An exception is logged and stops the loop for this screen, but entries already added stay in
     * the index.
     */
    protected void indexScreen(PreferenceScreen preferenceScreen, String screenTitle) {
        try {
            for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                final Preference preference = preferenceScreen.getPreference(i);
                // A category is not indexed by itself; indexCategory goes through its children
                // with the same screen title.
                if (!(preference instanceof PreferenceCategory))
                    addSearchEntry(preference, screenTitle);
                else
                    indexCategory((PreferenceCategory) preference, screenTitle);
            }
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    /**
     * Recursion follows the nesting depth, so a category inside a category is handled the same
     * way. A failure at one level is logged there and the parent loop continues.
     */
    private void indexCategory(PreferenceCategory category, String screenTitle) {
        try {
            for (int i = 0; i < category.getPreferenceCount(); i++) {
                final Preference preference = category.getPreference(i);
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
            // A missing title or summary becomes "", so a preference with title "Sound" and no
            // summary is indexed as "Sound\n".
            String title = "";
            String summary = "";
            if(preference.getTitle() != null)
                title = preference.getTitle().toString();
            if(preference.getSummary() != null)
                summary = preference.getSummary().toString();
            // Matching is on text only. If two preferences both read "Sound" / "On", only the
            // first one indexed keeps its key and screen title, and the second is skipped.
            if(!indexedTexts.contains(title + "\n" + summary)) {
                indexedTexts.add(title + "\n" + summary);
                searchIndex.add(new SearchEntry(title + "\n" + summary, preference.getKey(), screenTitle));
            }
        } catch(Exception e) {
            FileLogger.logError(e);
        }
    }
}
