/*
 * Shows one folder level of EFSS entries in a RecyclerView, lets the user select entries and queue
 * them for download, and keeps each row's state in step with EFSSTaskService events. The caller
 * fills files through loadFileList before showing the fragment. onViewCreated builds the views and
 * an adapter over that list. Each onResume re-reads the arguments, recomputes states from disk and
 * DownloadQueueDb, and registers for events until onPause or onDestroy. Opening a folder pushes a
 * new instance loaded with that folder's children. SearchFilter narrows the adapter, and the two
 * id lists map a file id back to its adapter row and to its index in files.
 */
package com.lordalia.efss.main_screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.FileListAdapter;
import app.database.DownloadQueueDb;
import app.efss.EfssConstants;
import app.efss.FileUtils;
import app.util.FileLogger;

import com.lordalia.NixSettings;
import com.lordalia.R;
import com.lordalia.efss.common_ui.EFSSBaseFragment;
import com.lordalia.efss.models.EFSSFileModel;
import com.lordalia.efss.service.EFSSTaskService;

import com.lordalia.efss.listeners.DownloadListener;
import com.lordalia.efss.listeners.ItemClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import storeutil.FileIdList;
import util.UiUtils;

public class MainScreenFragment extends EFSSBaseFragment implements ItemClickListener,
        DownloadListener {

    private FileListAdapter adapter;

    private TextView emptyRecordsView;

    private LinearLayout emptyStateLayout;

    private RecyclerView fileRecyclerView;

    private Activity mActivity;

    private Button downloadButton;

    /**
     * Key under which this instance adds itself to EFSSTaskService's listeners and later removes
     * itself, built from the creation time in milliseconds.
     */
    private final String mTag = String.valueOf(System.currentTimeMillis());

    /**
     * Full listing of this folder level, filled by loadFileList and passed to the adapter in
     * initViews; SearchFilter reads it and allFileIds mirrors its order.
     */
    private final List<EFSSFileModel> files = new ArrayList<>();

    /**
     * Scratch list rebuilt on every startDownloads call with each file under the selection whose
     * target file is missing on disk.
     */
    private final List<EFSSFileModel> downloadingQueue = new ArrayList<>();

    private LinearLayoutManager layoutManager = null;

    /**
     * File ids in the same order as files, rebuilt by refreshFileStates, so an id's index here is
     * its index in files.
     */
    private final FileIdList allFileIds = new FileIdList();

    /**
     * Ids of the last search result in adapter order; while it is empty, updateFileState falls
     * back to allFileIds.
     */
    private final FileIdList filteredFileIds = new FileIdList();

    public FileListAdapter getAdapter() {
        return adapter;
    }

    public FileIdList getAllFileIds() {
        return allFileIds;
    }

    /**
     * Must run after the layout is inflated and before onResume, because refreshFileStates
     * attaches the layoutManager and adapter created here.
     */
    private void initViews() {
        downloadButton = (Button) findView(R.id.efss_available_downloads);
        emptyRecordsView = (TextView) findView(R.id.efss_empty_records);
        emptyStateLayout = (LinearLayout) findView(R.id.empty_files_folders);
        fileRecyclerView = (RecyclerView) findView(R.id.card_recycler_view);
        layoutManager = new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false);
        adapter = new FileListAdapter(getActivity(), this, files);
        // Queue the selected items for download.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownloads();
            }
        });
    }

    /**
     * The caller must set arguments before the fragment resumes, since onResume reads them without
     * a check.
     */
    private static Fragment newInstance() {
        return new MainScreenFragment();
    }

    /**
     * Builds downloadingQueue from selected rows that are not DOWNLOADED, expanding folders
     * recursively. Each entry with no queue row is inserted as WAITING; a row in FAILED is reset
     * to WAITING; rows in any other state are left alone. Only inserts are counted, so re-queuing
     * three failed files still shows the "No new files" toast.
     */
    private void startDownloads() {
        int newDownloads = 0;
        adapter.setAllSelected(false);
        // Select downloadable files using the recursive method.
        downloadingQueue.clear();
        // Walks the adapter's items rather than files, so the rows it checks are the ones the
        // adapter currently holds.
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (((EFSSFileModel) adapter.getItems().get(i)).isSelected() &&
                    ((EFSSFileModel) adapter.getItems().get(i)).getFileState() != EfssConstants.DownloadState.DOWNLOADED) {
                getDownloadingQueue((EFSSFileModel) adapter.getItems().get(i));
            }
        }

        for (int i = 0; i < downloadingQueue.size(); i++) {
            EFSSFileModel file = downloadingQueue.get(i);

            // No queue row yet, so the entry is stored as WAITING and its visible row is updated
            // to match.
            if (DownloadQueueDb.getDownloadById(file.getFileId()) == null) {
                file.setFileState(EfssConstants.DownloadState.WAITING);
                DownloadQueueDb.insertDownload(file);
                updateFileState(file, EfssConstants.DownloadState.WAITING);
                newDownloads++;
            } else {
                /**
                 * Send this signal of resume download only when there is a failed download.
                 */
                if (DownloadQueueDb.getDownloadState(file.getFileId()) == EfssConstants.DownloadState.FAILED) {
                    DownloadQueueDb.updateColumn("fileState",
                            EfssConstants.DownloadState.WAITING.toString(), file.getFileId());
                    updateFileState(file, EfssConstants.DownloadState.WAITING);
                }
            }
        }

        // The start action is sent only when DownloadQueueDb reports no active downloads, so a
        // call made while downloads run sends nothing to the service.
        if (!DownloadQueueDb.hasActiveDownloads()){
            Intent intent = new Intent(getActivity().getBaseContext(), EFSSTaskService.class);
            intent.setAction(EFSSTaskService.ACTION_START_DOWNLOAD);
            getActivity().getBaseContext().startService(intent);
        }

        if (newDownloads == 0) {
            UiUtils.showToast("No new files to download!", getActivity());
        } else {
            UiUtils.showToast("Downloading " + newDownloads + " new " + (newDownloads == 1 ? " file" : " files"),
                    getActivity());
        }
        // Runs after every attempt, even when nothing was queued, so checkboxes and toolbars
        // always return to their normal state.
        resetSelection();
    }

    /**
     * We will check recursively if the order in not in downloads.
     *
     * @param file to be checked.
     */
    private void getDownloadingQueue(EFSSFileModel file) {
        // A file is queued when nothing exists at destinationPath/fileId.extension, for example
        // "a1.pdf" for id a1 and extension pdf. Unlike refreshFileStates, the size is not
        // compared, so a file that is present but short is not queued again here.
        if (file.isFile()) {
            String key = file.getFileId() + "." + file.getFileExtension();
            File dst = new File(file.getDestinationPath(), key);

            if (!dst.exists()) {
                downloadingQueue.add(file);
            }
        } else {
            // Folders are expanded by building a model for each child JSON object and recursing. A
            // child that throws is logged and skipped, and its siblings are still processed.
            JSONArray subItems = file.getSubItems();
            if (subItems != null && subItems.length() != 0) {
                for (int i = 0; i < subItems.length(); i++) {
                    try {
                        getDownloadingQueue(new EFSSFileModel(subItems.getJSONObject(i)));
                    } catch (Throwable e) {
                        FileLogger.logError(e);
                    }
                }
            }
        }
    }

    /**
     * A file on disk whose length equals fileSize is DOWNLOADED. Otherwise the queue decides: no
     * row gives AVAILABLE, WAITING or DOWNLOADING both show DOWNLOADING, and FAILED stays FAILED.
     * Any other stored state leaves the entry's previous state unchanged.
     */
    private void refreshFileStates() {
        allFileIds.clear();
        for (int i = 0; i < files.size(); i++) {
            String key = files.get(i).getFileId() + "." + files.get(i).getFileExtension();
            File order = new File(files.get(i).getDestinationPath(), key);

            // File.length() returns 0 for a missing file, so the exists() check stops a missing
            // zero-size entry from counting as downloaded.
            long length = order.length();

            if (order.exists() && files.get(i).getFileSize() == length) {
                files.get(i)
                        .setFileState(EfssConstants.DownloadState.DOWNLOADED);
            } else {
                EfssConstants.DownloadState state =
                        DownloadQueueDb.getDownloadState(files.get(i).getFileId());
                if (state == null) {
                    files.get(i).setFileState(EfssConstants.DownloadState.AVAILABLE);
                } else if (state == EfssConstants.DownloadState.DOWNLOADING
                        || state == EfssConstants.DownloadState.WAITING) {
                    // Queued downloads are shown as downloading.
                    files.get(i).setFileState(EfssConstants.DownloadState.DOWNLOADING);
                } else if (state == EfssConstants.DownloadState.FAILED) {
                    files.get(i).setFileState(EfssConstants.DownloadState.FAILED);
                }
            }
        }
        // Rebuilt in files order after the state pass, so indexOf on this list gives the entry's
        // index in files.
        for (EFSSFileModel file : files) {
            allFileIds.add(file.getFileId());
        }
        // The adapter is attached only when there are entries. An empty folder hides the list and
        // shows the empty-state layout instead.
        if (files.size() != 0) {
            fileRecyclerView.setLayoutManager(layoutManager);
            fileRecyclerView.setAdapter(adapter);
        } else {
            fileRecyclerView.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter row is found through filteredFileIds when a search result is set, otherwise
     * through allFileIds, and the entry in files is always found through allFileIds. Example:
     * files hold ids a, b, c and the search shows only c; for c the adapter row is 0 and the files
     * index is 2. Ids outside this folder, such as files inside a subfolder, match neither list
     * and change nothing.
     */
    private void updateFileState(EFSSFileModel file, EfssConstants.DownloadState state) {
        FileIdList relevantFileIds =
                (filteredFileIds.size() != 0) ? filteredFileIds : allFileIds;
        int filePosition = relevantFileIds.indexOf(file.getFileId());
        int globalFilePosition = allFileIds.indexOf(file.getFileId());
        if (filePosition != -1 && filePosition < adapter.getItems().size()) {
            ((EFSSFileModel) adapter.getItems().get(filePosition)).setFileState(state);
            adapter.notifyItemChanged(filePosition);
        }
        if (globalFilePosition != -1) {
            files.get(globalFilePosition).setFileState(state);
        }
    }


    /**
     * Returns a new filter on each call; all instances share files and filteredFileIds.
     */
    public Filter getFilter() {
        return new MainScreenFragment.SearchFilter();
    }

    /**
     * Replaces files with one model per element. An element that is not a JSON object is logged
     * and skipped. States and the adapter are not refreshed here; that happens in onResume.
     */
    void loadFileList(JSONArray subItemsJsonArray) {
        files.clear();

        for (int i = 0; i < subItemsJsonArray.length(); i++) {
            try {
                files.add(new EFSSFileModel(subItemsJsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // FILTER CLASS
    private class SearchFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Case-insensitive substring match on the file name, so "rep" matches "Report.pdf". An
            // empty query returns files itself rather than a copy.
            String text = constraint.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();
            if (constraint.toString().length() > 0) {
                ArrayList<EFSSFileModel> filteredNumList = new ArrayList<>();
                synchronized (this) {
                    for (EFSSFileModel number : files) {
                        if (number.getFileName().toLowerCase().contains(text)) {
                            filteredNumList.add(number);
                        }
                    }
                    filterResults.count = filteredNumList.size();
                    filterResults.values = filteredNumList;
                }
            } else {
                synchronized (this) {
                    filterResults.count = files.size();
                    filterResults.values = files;
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // filteredFileIds is rebuilt in result order so updateFileState can map ids to adapter
            // rows. After an empty query it holds every id in files order.
            ArrayList<EFSSFileModel> records = (ArrayList<EFSSFileModel>) results.values;
            filteredFileIds.clear();
            for (EFSSFileModel file : records) {
                filteredFileIds.add(file.getFileId());
            }
            // With no match, the adapter gets the empty list and the view is hidden.
            if (records.size() == 0) {
                emptyRecordsView.setVisibility(View.VISIBLE);
                fileRecyclerView.setVisibility(View.GONE);
                adapter.updateList(records);
                adapter.notifyDataSetChanged();
            } else {
                emptyRecordsView.setVisibility(View.GONE);
                fileRecyclerView.setVisibility(View.VISIBLE);
                adapter.updateList(records);
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Progress events are ignored; rows change only on the state events handled in
     * onStatusChanged.
     */
    @Override
    public void onProgress(String fileId, int progressAmount) {
    }

    /**
     * Files open directly. A folder with children pushes a child fragment whose hierarchy extends
     * the current one, so "Home" plus folder "Docs" gives "Home > Docs". The child shows the back
     * button, hides the sync icon and is loaded from the folder's subitems. A folder whose
     * subItems is null does nothing.
     */
    @Override
    public void onFileClick(View view, EFSSFileModel item) {
        if (item.isFile()) {
            FileUtils.openFile(getActivity(), item);
        } else {
            if (item.getSubItems() != null) {
                String text = ((MainScreenActivity) getActivity()).hierarchyText.getText()
                        .toString();
                ((MainScreenActivity) getActivity()).hierarchyText.setText(
                        text +
                                " > " + item.getFileName());

                Fragment fragment = MainScreenFragment.newInstance();
                Bundle arguments = new Bundle();
                arguments.putString("hierarchy", text + " > " + item.getFileName());
                arguments.putBoolean("backButton", true);
                arguments.putBoolean("syncIcon", false);
                arguments.putString("Title", item.getFileName());
                fragment.setArguments(arguments);
                ((MainScreenFragment) fragment).loadFileList(item.getSubItems());
                openChildFragment(fragment, R.id.fragmentContent);
            }

        }
    }

    /**
     * Any row tap switches to the selection toolbar and shows the download button; the position is
     * not used.
     */
    @Override
    public void onItemClick(View view, int position) {
        ((MainScreenActivity) getActivity()).toolbar.setVisibility(View.GONE);
        ((MainScreenActivity) getActivity()).selectedToolbarLayout.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the activity's select-all checkbox and its label in step with the adapter's selection.
     */
    @Override
    public void onSelectionChanged(boolean isSelected) {
        ((MainScreenActivity) getActivity()).selectAllCheckBox.setChecked(isSelected);
        if (isSelected) {
            ((MainScreenActivity) getActivity()).selectAllText.setText(
                    getResources().getString(R.string.efss_select_none));
        } else {
            ((MainScreenActivity) getActivity()).selectAllText.setText(
                    getResources().getString(R.string.efss_select_all));
        }
    }

    /**
     * Maps service actions to row states: completed gives DOWNLOADED, failed gives FAILED, and
     * started gives DOWNLOADING. A profile update reloads the folder data. If it is null, empty or
     * unparsable, the activity finishes, and the first two cases also show a toast. A non-empty
     * array clears the fragment stack and recreates the activity. Network changes and unknown
     * actions are ignored.
     */
    @Override
    public void onStatusChanged(String action, EFSSFileModel item) {
        EfssConstants.DownloadState newState;
        if (action.equals(EFSSTaskService.ACTION_DOWNLOAD_COMPLETED)) {
            newState = EfssConstants.DownloadState.DOWNLOADED;
        } else if (action.equals(EFSSTaskService.ACTION_TASK_FAILED)) {
            newState = EfssConstants.DownloadState.FAILED;
        } else if (action.equals(EFSSTaskService.ACTION_NETWORK_STATE_CHANGE)) {
            return;
        } else if (action.equals(EFSSTaskService.ACTION_DOWNLOAD_STARTED)) {
            newState = EfssConstants.DownloadState.DOWNLOADING;
        }
        else if (action.equals(EFSSTaskService.ACTION_APPSTORE_PROFILE_UPDATE)) {
            String profileObj = NixSettings.getEfssFolderData();

            if (profileObj == null) {
                UiUtils.showToast(getString(R.string.no_files_available),
                        getActivity());
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(profileObj);

                    if (jsonArray.length() == 0) {
                        UiUtils.showToast(getString(R.string.no_files_available),
                                getActivity());
                        getActivity().finish();
                        return;
                    } else {
                        ((MainScreenActivity) getActivity()).clearFragmentStack();
                        mActivity.recreate();
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            getActivity().finish();

            return;
        } else {
            return;
        }

        // Reached only for the three download actions, which are the branches that assign
        // newState.
        updateFileState(item, newState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so that a profile update can recreate the activity that hosts this fragment.
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.efss_main_screen_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also removed here, in case the fragment is destroyed while still registered.
        EFSSTaskService.removeListener(mTag);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addListener in onResume, so a paused fragment receives no events.
        EFSSTaskService.removeListener(mTag);
    }

    /**
     * States are recomputed on every resume because events that arrive while paused are not
     * received, and downloads may finish during that time.
     */
    @Override
    public void onResume() {
        super.onResume();

        Bundle arguments = getArguments();

        // Keys must match those written in onFileClick.
        String getHierarchy = arguments.getString("hierarchy");
        String title = arguments.getString("Title");
        boolean syncIconValue = arguments.getBoolean("syncIcon");

        ((MainScreenActivity) getActivity()).hierarchyText.setText(getHierarchy);

        if (arguments.getBoolean("backButton")) {
            ((MainScreenActivity) getActivity()).showBackButton();
        } else
            ((MainScreenActivity) getActivity()).hideBackButton();

        ((MainScreenActivity) getActivity()).syncButton.setVisibility(syncIconValue ? View.VISIBLE : View.GONE);
        ((MainScreenActivity) getActivity()).showTitle(title);

        refreshFileStates();
        EFSSTaskService.addListener(mTag, this);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * Reset the ui status.
     */
    public void resetSelection() {

        // Clears the adapter-wide flag and then each row, hides the download button, and switches
        // back to the normal toolbar before the list is redrawn.
        adapter.setAllSelected(false);
        downloadButton.setVisibility(View.GONE);
        ((MainScreenActivity) getActivity()).selectedToolbarLayout.setVisibility(View.GONE);
        ((MainScreenActivity) getActivity()).toolbar.setVisibility(View.VISIBLE);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.setItemSelected(i, false);
        }
        adapter.notifyDataSetChanged();
    }
}
