/*
 * Base activity for the EFSS screens, sharing one toolbar, a multi-select bar and a fragment
 * container with its subclasses. onCreate inflates the shared layout, binds a few views and then
 * calls the subclass's initScreen. Subclasses call bindViews there before any toolbar method,
 * because those methods use the fields bindViews assigns. Toolbar clicks go through onClick, which
 * acts on the topmost EFSSBaseFragment found by getCurrentFragment. Deleting gathers the fully
 * downloaded files among the selected items into selectedFiles, asks for confirmation, removes
 * them from disk and marks the matching list rows available again.
 */
package com.lordalia.efss.common_ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import adapters.FileListAdapter;
import app.efss.EfssConstants;
import app.efss.FileUtils;
import app.util.FileLogger;

import com.lordalia.R;
import com.lordalia.efss.downloading_status_screen.DownloadStatusActivity;
import com.lordalia.efss.main_screen.MainScreenFragment;
import com.lordalia.efss.models.EFSSFileModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public abstract class EFSSBaseActivity extends AppCompatActivity implements View.OnClickListener {
    public Toolbar toolbar;

    /**
     * Filled by the delete action and read by the confirmation dialog; it is cleared at the start
     * of each delete click so earlier picks do not carry over.
     */
    private final List<EFSSFileModel> selectedFiles = new ArrayList();
    protected RelativeLayout emptyFolderLayout;
    protected FrameLayout fragmentContainer;
    public RelativeLayout selectedToolbarLayout;
    public TextView selectAllText;
    private LinearLayout deleteLayout;
    private LinearLayout selectAllLayout;
    private LinearLayout cancelLayout;
    public CheckBox selectAllCheckBox;
    protected ImageView backButton;
    protected ImageView statusButton;
    protected ImageView bottomShadow;
    public ImageView syncButton;
    protected SearchView searchView;
    protected TextView titleView;
    public TextView hierarchyText;

    private void hideSyncButton() {
        this.syncButton.setVisibility(8);
    }

    // Collects files whose local copy is complete, descending into folders.
    private void addDownloadedFiles(EFSSFileModel entry) {
        // File.length returns 0 for a file that does not exist, so a missing file counts only when
        // its recorded size is 0, and a partial download whose length is still smaller is skipped.
        if (entry.isFile()) {
            if (new File(entry.getDestinationPath() + "/" + entry.getFileId() + "." + entry.getFileExtension()).length() == entry.getFileSize()) {
                this.selectedFiles.add(entry);
            }
        } else {
            // Folders recurse into every child; a child that fails to parse is logged and skipped,
            // so the rest of the folder is still collected.
            JSONArray children = entry.getSubItems();
            if (children != null && children.length() != 0) {
                for (int i = 0; i < children.length(); i++) {
                    try {
                        addDownloadedFiles(new EFSSFileModel(children.getJSONObject(i)));
                    } catch (Throwable ex) {
                        FileLogger.logError(ex);
                    }
                }
            }
        }
    }

    private void showDeleteConfirmation(final MainScreenFragment fragment) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // With nothing collected the dialog still appears, and confirming it only resets the
        // selection because the delete loop runs zero times.
        String message = this.selectedFiles.size() == 0 ? "No files are there to delete." : "Are you sure you want to delete " + this.selectedFiles.size() + " downloaded files?";
        alertDialogBuilder.setTitle("Delete");
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(17039379, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < EFSSBaseActivity.this.selectedFiles.size(); i++) {
                    EFSSFileModel model = (EFSSFileModel) EFSSBaseActivity.this.selectedFiles.get(i);
                    // The local copy's path is built the same way as in addDownloadedFiles, from
                    // destination path, file id and extension.
                    FileUtils.deleteRecursive(new File(model.getDestinationPath() + "/" + model.getFileId() + "." + model.getFileExtension()));
                    // Relies on getAllFileIds listing ids in the same order as the adapter's
                    // items, so the found index addresses the matching row; a file not in the
                    // current list gives -1 and only loses its local copy.
                    int index = fragment.getAllFileIds().indexOf(model.getFileId());
					if (index != -1) {
                        ((EFSSFileModel) fragment.getAdapter().getItems().get(index)).setFileState(EfssConstants.DownloadState.AVAILABLE);
                    }
                }
                // Both buttons end by resetting the selection, so multi-select mode is left
                // whether or not anything was deleted.
                fragment.resetSelection();
            }
        });
        alertDialogBuilder.setNegativeButton(17039369, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                fragment.resetSelection();
            }
        });
        alertDialogBuilder.create().show();
    }

    private void showSyncButton() {
        this.syncButton.setVisibility(0);
    }

    protected void showToolbarIcons() {
        this.statusButton.setVisibility(0);
        this.titleView.setVisibility(0);
        // The sync icon returns only when the current fragment was created with a true syncIcon
        // argument, as MainScreenActivity sets for its root list.
        if (getCurrentFragment() != null && getCurrentFragment().getArguments().getBoolean("syncIcon")) {
            this.syncButton.setVisibility(0);
        }
    }

    protected abstract void performSync();

    protected abstract void initScreen();

    /**
     * Tags the fragment and names its back stack entry with its class simple name, and adds the
     * entry so a back press returns to the previous fragment with the reverse slide animations.
     */
    protected void replaceFragment(Fragment fragment, int fragmentContainer) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.setTransition(4097);
        fragmentTransaction.setTransitionStyle(0);
        fragmentTransaction.replace(fragmentContainer, fragment, fragment.getClass().getSimpleName());
        fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
        fragmentTransaction.commit();
    }

    public void onClick(View v) {
        int i = 0;
        MainScreenFragment currentFragment = getCurrentFragment();
        if (v.getId() == R.id.toolbar_Back) {
            // An expanded search is collapsed first; only a later press navigates back.
            if (!this.searchView.isIconified()) {
                this.searchView.onActionViewCollapsed();
                this.titleView.setVisibility(0);
            } else {
                onBackPressed();
            }
        } else if (v.getId() == R.id.toolbar_status) {
            startActivity(new Intent(this, DownloadStatusActivity.class));
        } else if (v.getId() == R.id.efss_cancel) {
            // Cancel puts the select-all controls back to the unchecked state and the select-all
            // label before clearing the fragment's selection.
            this.selectAllCheckBox.setChecked(false);
            this.selectAllText.setText(getResources().getString(R.string.efss_select_all));
            currentFragment.resetSelection();
        } else if (v.getId() == R.id.efss_toolbar_selectall || v.getId() == R.id.efss_toolbar_checkbox) {
            // The direction of the toggle is read from the label text, not from the checkbox; the
            // checkbox is then set explicitly and its state is copied to every adapter item.
            if (this.selectAllText.getText().toString().equalsIgnoreCase(getResources().getString(R.string.efss_select_all))) {
                this.selectAllCheckBox.setChecked(true);
                this.selectAllText.setText(getResources().getString(R.string.efss_select_none));
            } else {
                this.selectAllCheckBox.setChecked(false);
                this.selectAllText.setText(getResources().getString(R.string.efss_select_all));
            }
            while (i < currentFragment.getAdapter().getItemCount()) {
                currentFragment.getAdapter().setItemSelected(i, this.selectAllCheckBox.isChecked());
                i++;
            }
            currentFragment.getAdapter().notifyDataSetChanged();
        } else if (v.getId() == R.id.efss_toolbar_delete) {
            // Only selected rows are scanned, and for folders only their fully downloaded
            // descendants are gathered, so the dialog's count is of files, not of selected rows.
            this.selectedFiles.clear();
            FileListAdapter adapter = currentFragment.getAdapter();
            while (i < adapter.getItems().size()) {
                if (((EFSSFileModel) adapter.getItems().get(i)).isSelected()) {
                    addDownloadedFiles((EFSSFileModel) adapter.getItems().get(i));
                }
                i++;
            }
            showDeleteConfirmation(currentFragment);
        } else if (v.getId() == R.id.imageViewSync) {
            performSync();
        }
    }

    /**
     * Only the views shared by every screen are bound here; initScreen runs last so the subclass
     * finds them set.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.efss_main_screen);
        this.emptyFolderLayout = (RelativeLayout) findViewById(R.id.empty_folder);
        this.fragmentContainer = (FrameLayout) findViewById(R.id.fragmentContent);
        this.hierarchyText = (TextView) findViewById(R.id.textview_hierarchy);
        this.searchView = (SearchView) findViewById(R.id.searchView);
        this.bottomShadow = (ImageView) findViewById(R.id.bottom_shadow);
        initScreen();
    }

    /**
     * Removes every attached fragment in one transaction, then pops the back stack entry by entry
     * until it is empty; commitAllowingStateLoss lets the commits go through even after the
     * activity state has been saved.
     */
    public void clearFragmentStack() {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            FragmentTransaction ft = fm.beginTransaction();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment f = (Fragment) fragments.get(i);
                if (f != null) {
                    ft.remove(f);
                }
            }
            ft.commitAllowingStateLoss();
        }
        while (fm.getBackStackEntryCount() != 0) {
            fm.popBackStackImmediate();
        }
        fm.beginTransaction().commitAllowingStateLoss();
    }

    /**
     * showBackButton and hideBackButton keep the back and sync icons apart: changing the back
     * button's visibility changes the sync icon the opposite way.
     */
    protected void showBackButton() {
        this.backButton.setVisibility(0);
        hideSyncButton();
    }

    /**
     * Walks from the most recently added fragment down and returns the first EFSSBaseFragment,
     * cast to MainScreenFragment; it returns null when there is none, which the search listener
     * checks for.
     */
    protected MainScreenFragment getCurrentFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (!(fragments == null || fragments.size() == 0)) {
            for (int i = fragments.size() - 1; i >= 0; i--) {
                Fragment f = (Fragment) fragments.get(i);
                if (!(f == null || !(f instanceof EFSSBaseFragment))) {
                    return (MainScreenFragment) f;
                }
            }
        }
        return null;
    }

    public void hideBackButton() {
        this.backButton.setVisibility(8);
        showSyncButton();
    }

    protected void hideToolbarIcons() {
        this.statusButton.setVisibility(8);
        this.titleView.setVisibility(8);
        this.syncButton.setVisibility(8);
    }

    /**
     * Must run before the toolbar show and hide methods and before any click reaches onClick,
     * since it assigns the views they use and registers this activity as the click listener for
     * the toolbar controls.
     */
    protected void bindViews() {
        this.selectAllText = (TextView) findViewById(R.id.efss_select_all);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar_id);
        this.selectedToolbarLayout = (RelativeLayout) findViewById(R.id.toolbar_selected_id);
        this.titleView = (TextView) findViewById(R.id.toolbar_Title);
        this.backButton = (ImageView) findViewById(R.id.toolbar_Back);
        this.statusButton = (ImageView) findViewById(R.id.toolbar_status);
        this.selectAllLayout = (LinearLayout) findViewById(R.id.efss_toolbar_selectall);
        this.deleteLayout = (LinearLayout) findViewById(R.id.efss_toolbar_delete);
        this.cancelLayout = (LinearLayout) findViewById(R.id.efss_cancel);
        this.selectAllCheckBox = (CheckBox) findViewById(R.id.efss_toolbar_checkbox);
        this.selectAllCheckBox.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.selectAllLayout.setOnClickListener(this);
        this.deleteLayout.setOnClickListener(this);
        this.cancelLayout.setOnClickListener(this);
        this.statusButton.setOnClickListener(this);
        this.syncButton = (ImageView) findViewById(R.id.imageViewSync);
        this.syncButton.setOnClickListener(this);
        this.syncButton.setVisibility(0);
        setSupportActionBar(this.toolbar);
    }

    /**
     * Blanks the action bar's own title so that only the custom title view shows the text.
     */
    public void showTitle(String title) {
        this.toolbar.setVisibility(0);
        getSupportActionBar().setTitle("");
        this.titleView.setText(title);
    }
}
