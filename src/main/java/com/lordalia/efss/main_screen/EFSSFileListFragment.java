/*
 * Shows one level of an EFSS file and folder tree in a RecyclerView, lets the user select items
 * and queue their downloads, and keeps each row's download state in step with callbacks from
 * EFSSTaskService. A caller fills the list with loadFiles before the fragment is shown.
 * onViewCreated then builds the views and the adapter over the shared files list. onResume copies
 * the bundle arguments into the host MainScreenActivity, recomputes states from disk and
 * DownloadQueueDb, and registers this fragment as a listener under sessionId; onPause and
 * onDestroy unregister it. The id lists fileIds and filteredFileIds, together with
 * noFilterMatches, map a file id to its row both in the full list and in the current search
 * result.
 */
package com.lordalia.efss.main_screen;

import static app.efss.EfssConstants.DownloadState.AVAILABLE;
import static app.efss.EfssConstants.DownloadState.DOWNLOADED;
import static app.efss.EfssConstants.DownloadState.DOWNLOADING;
import static app.efss.EfssConstants.DownloadState.FAILED;
import static app.efss.EfssConstants.DownloadState.WAITING;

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

import com.lordalia.capture.Logger;
import com.lordalia.NixSettings;
import com.lordalia.R;
import app.efss.EfssConstants.DownloadState;
import app.efss.FileUtils;
import com.lordalia.efss.common_ui.EFSSBaseFragment;
import com.lordalia.efss.listeners.DownloadListener;
import com.lordalia.efss.listeners.ItemClickListener;
import com.lordalia.efss.models.EFSSFileModel;
import app.database.DownloadQueueDb;
import com.lordalia.efss.service.EFSSTaskService;
import com.lordalia.enterpriseppstore.util.AppStoreUtils;
import storeutil.FileIdList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EFSSFileListFragment extends EFSSBaseFragment implements DownloadListener, ItemClickListener {

    private LinearLayout emptyFilesLayout;
    /**
     * Full item list for this level, filled by loadFiles. The adapter is built on this list, and
     * refreshFileStates and setFileState change state on its models.
     */
    private final List<EFSSFileModel> files = new ArrayList<>();
    private RecyclerView recyclerView;
    private FileListAdapter adapter;
    private Button downloadsButton;
    private TextView emptyRecordsText;
    private Activity activity;
    /**
     * Millisecond timestamp used only as the key under which this fragment is added to and removed
     * from EFSSTaskService's listeners.
     */
    private final String sessionId = String.valueOf(System.currentTimeMillis());
    /**
     * Rebuilt by each startDownloads call; collectDownloads adds only file entries to it, never
     * folders.
     */
    private final List<EFSSFileModel> filesToDownload = new ArrayList<>();
    private LinearLayoutManager layoutManager = null;
    /**
     * Ids in the same order as files, rebuilt by refreshFileStates, so indexOf gives an item's
     * position in the full list.
     */
    private final FileIdList fileIds = new FileIdList();
    /**
     * Ids of the last search result in displayed order. It is empty both when no search has run
     * and when a search matched nothing, so noFilterMatches tells those cases apart.
     */
    private final FileIdList filteredFileIds = new FileIdList();
    private boolean noFilterMatches = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so a profile update in onStatusChanged can recreate the activity.
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.efss_main_screen_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here as well as in onPause leaves no callback targeting a destroyed
        // fragment.
        EFSSTaskService.removeListener(sessionId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops status callbacks while the fragment is not visible; onResume registers it again.
        EFSSTaskService.removeListener(sessionId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Arguments must be set before the fragment resumes; onFileClick supplies all four keys
        // for child folders. A missing boolean reads as false.
        Bundle bundle = getArguments();

        String hierarchy = bundle.getString("hierarchy");
        String title = bundle.getString("Title");
        boolean backButton = bundle.getBoolean("backButton");
        boolean syncIcon = bundle.getBoolean("syncIcon");

        ((MainScreenActivity) getActivity()).hierarchyText.setText(hierarchy);

        if (backButton){
            ((MainScreenActivity)getActivity()).showBackButton();
        }
        else {
            ((MainScreenActivity)getActivity()).hideBackButton();
        }

        if (syncIcon){
            ((MainScreenActivity)getActivity()).syncButton.setVisibility(View.VISIBLE);
        }
        else {
            ((MainScreenActivity)getActivity()).syncButton.setVisibility(View.GONE);
        }

        ((MainScreenActivity)getActivity()).showTitle(title);

        // States are recomputed before registering, so later service callbacks apply on top of
        // current disk and queue state.
        refreshFileStates();
        EFSSTaskService.addListener(sessionId, this);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews() {
        downloadsButton = (Button) findView(R.id.efss_available_downloads);
        emptyRecordsText = (TextView) findView(R.id.efss_empty_records);
        emptyFilesLayout = (LinearLayout) findView(R.id.empty_files_folders);
        recyclerView = (RecyclerView) findView(R.id.card_recycler_view);
        // The manager and adapter are attached to recyclerView only in refreshFileStates, and only
        // when files is non-empty.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        adapter = new FileListAdapter(getActivity(), this, files);

        downloadsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownloads();
            }
        });

    }

    private void startDownloads() {

        adapter.setAllSelected(false);
        filesToDownload.clear();
        int downloadCount = 0;
        // Each selected item that is not yet DOWNLOADED is expanded by collectDownloads; folders
        // contribute the files they contain.
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (((EFSSFileModel) adapter.getItems().get(i)).isSelected()
                    && ((EFSSFileModel) adapter.getItems().get(i)).getFileState() != DownloadState.DOWNLOADED) {
                collectDownloads((EFSSFileModel) adapter.getItems().get(i));
            }
        }

        for (int j=0;j<filesToDownload.size();j++){
            EFSSFileModel fileModel = filesToDownload.get(j);

            // Ids not in the queue are inserted as WAITING and counted. Queued ids in FAILED state
            // are reset to WAITING but not counted. Any other queued state is left alone. For
            // example, one new file, one failed file and one already waiting file give a count of
            // 1.
            if (DownloadQueueDb.getDownloadById(fileModel.getFileId())==null) {
                fileModel.setFileState(WAITING);
                DownloadQueueDb.insertDownload(fileModel);
                setFileState(fileModel, WAITING);
                downloadCount++;
            }
            else if (DownloadQueueDb.getDownloadState(fileModel.getFileId()) == FAILED) {
                DownloadQueueDb.updateColumn("fileState", DownloadState.WAITING.toString(), fileModel.getFileId());
                setFileState(fileModel, WAITING);
            }

        }

        // The service is started only when the queue reports no active downloads.
        if (!DownloadQueueDb.hasActiveDownloads()) {
            Intent intent = new Intent(getActivity().getBaseContext(), EFSSTaskService.class);
            intent.setAction(EFSSTaskService.ACTION_START_DOWNLOAD);
            getActivity().getBaseContext().startService(intent);
        }

        String toastMsg = "No new files to download!";

        // A count of 0 keeps the "no new files" message, a count of 1 uses the singular word, and
        // larger counts use the plural.
        if (downloadCount!=0){
            String fileOrFiles = " files";

            if (downloadCount==1){
                fileOrFiles = " file";
            }

            toastMsg = "Downloading " + downloadCount + " new " + fileOrFiles;
        }

        AppStoreUtils.showToast(toastMsg, getActivity());
        // Clears the selection and restores the normal toolbar once downloads are queued.
        exitSelectionMode();

    }

    /**
     * Recursively gathers the files that need downloading. A file is stored as fileId.extension in
     * its destination path, so id 42 with extension pdf maps to 42.pdf. Here any existing file is
     * skipped whatever its length, unlike refreshFileStates, which also compares sizes.
     */
    private void collectDownloads(EFSSFileModel efssFileModel) {

        if (efssFileModel.isFile()){
            String savedFileName = efssFileModel.getFileId() + "." + efssFileModel.getFileExtension();
            File savedFile = new File(efssFileModel.getDestinationPath(),savedFileName);

            if (!savedFile.exists()){
                filesToDownload.add(efssFileModel);
            }

        }
        else {

            // folders are walked recursively to collect the files inside
            JSONArray array = efssFileModel.getSubItems();
            // A folder with null or empty sub-items adds nothing.
            if (array == null || array.length() == 0) {
            } else {

                for (int i = 0; i < array.length(); i++) {
                    try {
                        // A failing sub-item is logged and skipped, so the remaining siblings are
                        // still collected.
                        collectDownloads(new EFSSFileModel(array.getJSONObject(i)));
                    } catch (Throwable e) {
                        Logger.log(e);
                    }
                }
            }

        }

    }

    private static Fragment newInstance() {
        return new EFSSFileListFragment();
    }

    /**
     * Derives each item's state. DOWNLOADED means the saved file exists and its length equals the
     * expected size. Otherwise the queue state is mapped: absent gives AVAILABLE, DOWNLOADING or
     * WAITING give DOWNLOADING, and FAILED gives FAILED. Any other queue state leaves the model
     * unchanged.
     */
    private void refreshFileStates() {

        fileIds.clear();

        for (int i=0;i<files.size();i++){

            File savedFile = new File(files.get(i).getDestinationPath(),files.get(i).getFileId() + "." + files.get(i).getFileExtension());
            // File.length() returns 0 for a missing file, so the exists() check keeps an absent
            // file from matching an expected size of 0.
            long savedFileLength = savedFile.length();

            if (savedFile.exists() && files.get(i).getFileSize() == savedFileLength){
                files.get(i).setFileState(DOWNLOADED);
            }else {

                DownloadState queuedState = DownloadQueueDb.getDownloadState(files.get(i).getFileId());
                if (queuedState == null){
                    files.get(i).setFileState(AVAILABLE);
                }
                else if (queuedState == DOWNLOADING ||
                        queuedState == WAITING){
                        files.get(i).setFileState(DOWNLOADING);
                }
                else if (queuedState == FAILED){
                files.get(i).setFileState(FAILED);
                }
            }

        }

        // Rebuilt after the clear above so positions match the current contents of files.
        for (EFSSFileModel efssFileModel: files) {

            fileIds.add(efssFileModel.getFileId());

        }

        // With no items, the list is hidden and the empty-folder layout is shown in its place.
        if (files.size() != 0) {

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyFilesLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Leaves selection mode: deselects every row, hides the download button and the selection
     * toolbar, and shows the normal toolbar again.
     */
    public void exitSelectionMode() {

        adapter.setAllSelected(false);
        downloadsButton.setVisibility(View.GONE);
        ((MainScreenActivity) getActivity()).selectedToolbarLayout.setVisibility(View.GONE);
        ((MainScreenActivity) getActivity()).toolbar.setVisibility(View.VISIBLE);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.setItemSelected(i, false);
        }
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onProgress(String id, int progress) {
    }

    /**
     * Maps a service action to a row state. A cancel is ignored. A profile update reloads folder
     * data from NixSettings: null data shows a toast and finishes the activity, an empty array
     * does the same, and a non-empty array clears the fragment stack and recreates the activity.
     * Any other status only returns.
     */
    @Override
    public void onStatusChanged(String status, EFSSFileModel efssFileModel) {

        DownloadState fileState = null;

        if (status.equals(EFSSTaskService.ACTION_DOWNLOAD_COMPLETED)) {
            fileState = DOWNLOADED;

        }else if (status.equals(EFSSTaskService.ACTION_TASK_FAILED)) {
            fileState = FAILED;
        }else if (status.equals(EFSSTaskService.ACTION_CANCEL_DOWNLOAD)) {
            return;
        }
        else if (status.equals(EFSSTaskService.ACTION_DOWNLOAD_STARTED)) {
            fileState = DOWNLOADING;
        }
        else {
            if (status.equals(EFSSTaskService.ACTION_APPSTORE_PROFILE_UPDATE)){


                String allGroupsString = NixSettings.getEfssFolderData();

                if (allGroupsString == null) {
                    AppStoreUtils.showToast(getString(R.string.no_files_available),getActivity());
                } else {
                    JSONArray groupsArray = null;

                    try {
                        groupsArray = new JSONArray(allGroupsString);
                        if (groupsArray.length() == 0) {
                            AppStoreUtils.showToast(getString(R.string.no_files_available),getActivity());
                            getActivity().finish();
                            return;
                        }
                        else {
                            ((MainScreenActivity)getActivity()).clearFragmentStack();
                            activity.recreate();
                            return;
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                // Reached when the stored data is null or fails to parse as JSON.
                getActivity().finish();
            }
            return;
        }

        setFileState(efssFileModel, fileState);

    }

    /**
     * Applies a state to both the visible row and the full list. While a search result is
     * non-empty, positions come from filteredFileIds to match the adapter's current rows. For
     * example, with files A, B, C and a search showing only C, C is row 0 in the adapter and index
     * 2 in files.
     */
    private void setFileState(EFSSFileModel efssFileModel, DownloadState fileState) {

        FileIdList listToGet = fileIds;

        if (filteredFileIds.size() != 0) {
            listToGet = filteredFileIds;
        }

        // position in the shown (possibly filtered) list and in the full list
        int position = listToGet.indexOf(efssFileModel.getFileId());
        int actualPosition = fileIds.indexOf(efssFileModel.getFileId());

        // When a search matched nothing, filteredFileIds is empty and listToGet falls back to
        // fileIds. Its positions would not match the hidden list, so the adapter is not touched.
        if (position != -1 && !noFilterMatches) {
            ((EFSSFileModel) adapter.getItems().get(position)).setFileState(fileState);
            adapter.notifyItemChanged(position);
        }

        if (actualPosition != -1) {
            files.get(actualPosition).setFileState(fileState);
        }
    }

    /**
     * Called on a new fragment before it is opened. JSON entries that fail to parse are skipped.
     * fileIds is not updated here; refreshFileStates rebuilds it on resume.
     */
    void loadFiles(JSONArray jsonArray) {

        files.clear();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                files.add(new EFSSFileModel(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Any item click enters selection mode by swapping the toolbar and showing the download
     * button.
     */
    @Override
    public void onItemClick(View view, int position) {

        ((MainScreenActivity) getActivity()).toolbar.setVisibility(View.GONE);
        ((MainScreenActivity) getActivity()).selectedToolbarLayout.setVisibility(View.VISIBLE);
        downloadsButton.setVisibility(View.VISIBLE);

    }

    @Override
    public void onFileClick(View view, EFSSFileModel efssFileModel) {

        // Files are opened directly. A folder with sub-items opens a child fragment for the next
        // level, and a folder whose sub-items are null does nothing.
        if (efssFileModel.isFile()) {
            FileUtils.openFile(getActivity(), efssFileModel);
        } else {
            if (efssFileModel.getSubItems() != null) {

                String hierarchyText = ((MainScreenActivity) getActivity()).hierarchyText.getText().toString();

                ((MainScreenActivity) getActivity()).hierarchyText.setText(hierarchyText + " > " + efssFileModel.getFileName());

                EFSSFileListFragment fragment = (EFSSFileListFragment) newInstance();
                Bundle bundle = new Bundle();
                // The child gets the current path plus " > name", a back button and no sync icon.
                // The same path is also written to the header right away.
                bundle.putString("hierarchy",hierarchyText + " > " + efssFileModel.getFileName());
                bundle.putBoolean("backButton",true);
                bundle.putBoolean("syncIcon",false);
                bundle.putString("Title",efssFileModel.getFileName());
                fragment.setArguments(bundle);
                fragment.loadFiles(efssFileModel.getSubItems());
                openChildFragment(fragment, R.id.fragmentContent);
            }
        }

    }

    /**
     * Mirrors the adapter's all-selected flag in the host's select-all checkbox and switches its
     * label between select none and select all.
     */
    @Override
    public void onSelectionChanged(boolean flag) {

        ((MainScreenActivity) getActivity()).selectAllCheckBox.setChecked(flag);

        if (flag) {
            ((MainScreenActivity) getActivity()).selectAllText.setText(getResources().getString(R.string.efss_select_none));
        } else {
            ((MainScreenActivity) getActivity()).selectAllText.setText(getResources().getString(R.string.efss_select_all));
        }


    }

    public FileListAdapter getAdapter(){
        return adapter;
    }

    /**
     * Each call returns a new filter that works on this fragment's files and its adapter.
     */
    public Filter getFilter() {

        return new SearchFilter();

    }

    public FileIdList getFileIds() {
        return fileIds;
    }

    private class SearchFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Matching is a case-insensitive substring test on the file name.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();

            if (constraint != null && constraint.toString().length() > 0) {
                ArrayList<EFSSFileModel> filterList = new ArrayList<>();

                synchronized (this) {
                    for (EFSSFileModel efssFileModel : files) {
                        if (efssFileModel.getFileName().toLowerCase().contains(filterString)) {
                            filterList.add(efssFileModel);
                        }
                    }
                    results.count = filterList.size();
                    results.values = filterList;
                }

            } else {

                synchronized (this) {
                    results.count = files.size();
                    // An empty query returns the full files list itself as the result.
                    results.values = files;
                }
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // The cast holds because both branches of performFiltering store an ArrayList.
            ArrayList<EFSSFileModel> fillist = (ArrayList<EFSSFileModel>) results.values;
            filteredFileIds.clear();
            // Recorded for setFileState, which cannot tell an empty match from no search by
            // looking at filteredFileIds alone.
            noFilterMatches = fillist.size() == 0;

            for (EFSSFileModel efssFileModel : fillist) {
                filteredFileIds.add(efssFileModel.getFileId());
            }

            // On no matches, only the visibility changes and the adapter keeps its previous rows;
            // otherwise the adapter is given the matched list.
            if (fillist.size() == 0) {
                emptyRecordsText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyRecordsText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                adapter.updateList(fillist);
                adapter.notifyDataSetChanged();
            }

        }
    }

}
