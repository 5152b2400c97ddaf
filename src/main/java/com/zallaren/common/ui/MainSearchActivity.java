/*
 * Searches the settings index held in SearchablePreferenceFragment.searchIndex and lets the user
 * jump to the matching screen. Each keystroke in the search view updates resultItems, the list
 * behind resultsAdapter, from the index entries whose text contains the query. Each entry text
 * holds a title and a summary split at its first newline, which the adapter shows in two text
 * views. Tapping a result finds its index entry again by text, loads the class that entry names
 * and starts it for a result. A result code of 1 from that screen then closes this one as well.
 */
package com.zallaren.common.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import app.util.AndroidUtils;
import app.util.FileLogger;

import java.util.ArrayList;
import java.util.Locale;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class MainSearchActivity extends PreferenceActivityWithToolbar {
    /**
     * Entry texts currently shown, in the order they first matched. The adapter reads this same
     * list, so every change to it must be followed by notifyDataSetChanged.
     */
    private ArrayList<String> resultItems = new ArrayList<String>();
    private ArrayAdapter<String> resultsAdapter;
    private SearchView searchView;
    private ImageView closeButton;
    /**
     * Set to the newest instance on every onCreate, so it can be reached statically.
     */
    public static MainSearchActivity instance;

    /**
     * Finishes the activity, logging any Throwable instead of letting it reach the caller.
     */
    public void closeActivity() {
        try {
            finish();
        } catch (Throwable e) {
            FileLogger.logError(e);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used when a search result is opened. Result code 1 from that
        // screen closes the search screen too, with transitions turned off.
        if(requestCode == 1){
            if(resultCode == 1 ){
                Intent intent = getIntent();
                overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            instance = this;
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(LayoutIds.searchActivity);
            closeButton = (ImageView) findViewById(ViewIds.closeButton);
            final ListView result = (ListView) findViewById(android.R.id.list);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            // Items are inflated from searchResultItem, which must contain both itemTitle and
            // itemSummary views.
            resultsAdapter = new ArrayAdapter<String>(MainSearchActivity.this, LayoutIds.searchResultItem, ViewIds.itemTitle, resultItems) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View itemView = super.getView(position, convertView, parent);
                    TextView itemHeader = (TextView) itemView.findViewById(ViewIds.itemTitle);
                    TextView itemDescription = (TextView) itemView.findViewById(ViewIds.itemSummary);
                    // An item such as "Sound\nAdjust volume" shows "Sound" as the title and
                    // "Adjust volume" as the summary. An item without a newline makes indexOf
                    // return -1, and substring(0, -1) then throws.
                    itemHeader.setText(resultItems.get(position).substring(0,resultItems.get(position).indexOf("\n")));
                    itemDescription.setText(resultItems.get(position).substring(resultItems.get(position).indexOf("\n")+1));
                    return itemView;
                }
            };
            result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView < ? > parent, View view, int position, long id) {
                    try {
                        String summary = resultsAdapter.getItem(position).toString();
                        // Stays -1 when no index entry matches the tapped text; get(index) below
                        // then throws, so the tap only ends in a log entry. When several entries
                        // share a text, the first case-insensitive match wins.
                        int index = -1;
                        for (int i = 0; i < SearchablePreferenceFragment.searchIndex.size(); i ++) {
                            if (summary.equalsIgnoreCase((SearchablePreferenceFragment.searchIndex.get(i).entryText).toString())){
                                index = i;
                                break;
                            }
                        }
                        // The target screen's preference store is set before that screen starts.
                        LicenseKeyInfo.prefs = ImportExportSettings.settingsManager;
                        // The index entry names the activity to open by its fully qualified class
                        // name. CLEAR_TOP drops any activities above an existing instance of that
                        // class, and the entry's extraValue travels under the key from
                        // searchExtraKey.
                        Intent intent = new Intent(getApplicationContext(), Class.forName((SearchablePreferenceFragment.searchIndex.get(index).activityClassName).toString())).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS).putExtra(getString(StringIds.searchExtraKey), SearchablePreferenceFragment.searchIndex.get(index).extraValue);
                        // Request code 1 is what onActivityResult checks before closing this
                        // screen.
                        startActivityForResult(intent, 1);
                    } catch (Exception e) {
                        FileLogger.logError(e);
                    }
                }
            });
            result.setAdapter(resultsAdapter);
            searchView = (SearchView) findViewById(ViewIds.searchView);
            // Expands the search field right away instead of showing only the search icon.
            searchView.setIconified(false);
            searchView.setFocusable(true);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(final String newText) {
                    // Walks the whole index on every change. Matching entries are appended once
                    // and entries that no longer match are removed, so the list is updated in
                    // place rather than rebuilt.
                    for (int i = 0; i < SearchablePreferenceFragment.searchIndex.size(); i ++) {
                        // Matching is a case-insensitive substring test under Locale.ROOT, so
                        // typing "VOL" keeps "Sound\nAdjust volume". An empty query matches every
                        // entry, which the clear below undoes.
                        if ((SearchablePreferenceFragment.searchIndex.get(i).entryText).toLowerCase(Locale.ROOT).contains(newText.toLowerCase(Locale.ROOT))) {
                            if (!resultItems.contains(SearchablePreferenceFragment.searchIndex.get(i).entryText)){
                                resultItems.add(SearchablePreferenceFragment.searchIndex.get(i).entryText);
                            }
                        } else if (resultItems.contains(SearchablePreferenceFragment.searchIndex.get(i).entryText)){
                            resultItems.remove(SearchablePreferenceFragment.searchIndex.get(i).entryText);
                        }

                        //When user deletes all the characters after searching
                        if (AndroidUtils.isNullOrEmpty(newText)) {
                            // This check sits inside the loop, so an empty query empties the list
                            // on every pass, and the list is empty when the loop ends.
                            resultItems.clear();
                        }

                        //When the KNOX "Disable Hardware Keys" entry is listed, the other "Disable Hardware Keys" entries are dropped
                        if (resultItems.contains("Disable Hardware Keys\nRequires Samsung KNOX")) {
                            resultItems.remove("Disable Hardware Keys\nConfigure Hardware Keys to be disabled(For Kyocera signed devices only)");
                            resultItems.remove("Disable Hardware Keys\nTap to disable Hardware Keys");
                        }
                        // The adapter is notified once per index entry, not once per query.
                        resultsAdapter.notifyDataSetChanged();
                    }
                    // Returning false lets the SearchView apply its own default handling.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String name) {
                    return false;
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Closing the search view empties the results. Returning false keeps the
                    // view's default close behaviour of clearing and collapsing the field.
                    resultItems.clear();
                    resultsAdapter.notifyDataSetChanged();
                    return false;
                }
            });
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }
}
