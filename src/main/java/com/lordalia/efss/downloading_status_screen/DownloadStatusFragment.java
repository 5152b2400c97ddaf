/*
 * Shows the download queue stored in DownloadQueueDb and keeps it current from EFSSTaskService
 * callbacks. onResume reloads the rows from the database and then registers under sessionId;
 * onPause and onDestroy unregister. fileIds holds the file ids in the same order as the adapter's
 * list, so an id from the service becomes a row index. Every removal is done on both lists.
 * Progress callbacks patch the visible row views directly, while state callbacks change the model
 * and rebind rows.
 */
package com.lordalia.efss.downloading_status_screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordalia.NixSettings;
import com.lordalia.R;
import app.efss.EfssConstants;
import app.efss.FileUtils;
import com.lordalia.efss.common_ui.EFSSBaseFragment;
import com.lordalia.efss.listeners.DownloadListener;
import com.lordalia.efss.models.EFSSFileModel;
import app.database.DownloadQueueDb;
import com.lordalia.efss.service.EFSSTaskService;
import com.lordalia.enterpriseppstore.util.AppStoreUtils;
import storeutil.FileIdList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloadStatusFragment extends EFSSBaseFragment implements DownloadListener, DownloadStatusAdapter.OnCancelListener {
    /**
     * The time-based key is fixed for this instance, so the same value is used to add and remove
     * the service listener.
     */
    private final String sessionId = String.valueOf(System.currentTimeMillis());
    /**
     * Kept parallel to adapter.getFiles(): index i of both refers to the same file.
     */
    private final FileIdList fileIds = new FileIdList();
    private TextView emptyText;
    private RecyclerView listView;
    private DownloadStatusAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * For progress 40 and a total that bytesToMegabytes turns into 25.0, the text is built from
     * 0.4 × 25 = 10 and 25, each rounded with AppStoreUtils.round to 1, then " (40%)" is added.
     */
    private static String formatProgress(int progress, long total) {
        double totalMegabytes = FileUtils.bytesToMegabytes(total);
        return AppStoreUtils.round(progress / 100.0 * totalMegabytes, 1) + "MB/" + AppStoreUtils.round(totalMegabytes, 1) + " MB (" + progress + "%)";
    }

    private void setupList() {
        emptyText = (TextView) findView(R.id.status_textView);
        listView = (RecyclerView) findView(R.id.recyclerview_parent);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        // The list starts empty; onResume fills it through reloadFiles.
        ArrayList<EFSSFileModel> files = new ArrayList<>();
        adapter = new DownloadStatusAdapter(getActivity(), files, this);
        listView.setAdapter(adapter);
    }

    /**
     * index is the first row visible before the reload. If the new list is shorter, for example 5
     * files with index 7, then 5 >= 8 fails and the view scrolls to the last row, 4. In the empty
     * case the adapter keeps its own list, which reloadFiles has already cleared.
     */
    private void updateList(ArrayList<EFSSFileModel> files, int index) {
        if (files.size() == 0) {
            listView.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
            adapter.setFiles(files);
            adapter.notifyDataSetChanged();
            if (adapter.getFiles().size() >= index + 1) {
                layoutManager.scrollToPosition(index);
            } else {
                layoutManager.scrollToPosition(adapter.getFiles().size() - 1);
            }
        }
    }

    private void reloadFiles() {
        // Read before clearing, because after the clear no row is visible and the scroll position
        // is lost.
        int index = layoutManager.findFirstVisibleItemPosition();
        fileIds.clear();
        // The adapter's list is cleared in place and notified before the database read, so the
        // view shows no stale rows.
        adapter.getFiles().clear();
        adapter.notifyDataSetChanged();
        ArrayList<EFSSFileModel> files = DownloadQueueDb.getAllDownloads();
        for (EFSSFileModel fileModel : files) {
            // fileIds is rebuilt in the database order, which is the order of the list passed to
            // the adapter.
            fileIds.add(fileModel.getFileId());
        }
        updateList(files, index);
    }

    /**
     * Same visibility switch as updateList, without replacing data; used after rows are removed.
     */
    private void updateEmptyState() {
        if (adapter.getFiles().size() == 0) {
            listView.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.efss_downloading_status_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EFSSTaskService.removeListener(sessionId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed on pause and added again on resume, so callbacks arrive only while the fragment
        // is in the foreground.
        EFSSTaskService.removeListener(sessionId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt before registering, so early callbacks find the ids in fileIds.
        reloadFiles();
        EFSSTaskService.addListener(sessionId, this);
    }

    @Override
    public void onProgress(String fileId, int progress) {
        int position = fileIds.indexOf(fileId);
        EfssConstants.log("******************progress***************   " + progress);
        // A null activity means the fragment is detached; -1 means the id is not in this list.
        if (getActivity() == null || position == -1) {
            return;
        }

        // Only the visible row views are updated, without a rebind.
        // The model keeps the new progress so a later bind shows the same value.
        adapter.getFiles().get(position).setProgressAmount(progress);
        // findViewByPosition returns null for rows off screen; those rows take the stored progress
        // for their bar at their next bind.
        View itemView = layoutManager.findViewByPosition(position);
        if (itemView != null) {
            ProgressBar progressBar = itemView.findViewById(R.id.progressBar);
            TextView downloadSizeTextView = itemView.findViewById(R.id.textViewDownloadSizeDetails);
            progressBar.setProgress(progress);
            downloadSizeTextView.setText(formatProgress(progress, adapter.getFiles().get(position).getFileSize()));
        }
    }

    @Override
    public void onStatusChanged(String action, EFSSFileModel file) {
        // A completed file is removed from the list and from fileIds at the same index, so the two
        // stay aligned.
        if (action.equals(EFSSTaskService.ACTION_DOWNLOAD_COMPLETED)) {
            int index = fileIds.indexOf(file.getFileId());
            if (index != -1) {
                adapter.getFiles().remove(adapter.getFiles().get(index));
                fileIds.remove(index);
                adapter.notifyDataSetChanged();
                updateEmptyState();
                return;
            }
            return;
        }
        // The model is marked FAILED and only that row is rebound, which shows the failed and
        // retry labels.
        if (action.equals(EFSSTaskService.ACTION_TASK_FAILED)) {
            int index = fileIds.indexOf(file.getFileId());
            if (index != -1) {
                adapter.getFiles().get(index).setFileState(EfssConstants.DownloadState.FAILED);
                adapter.notifyItemChanged(index);
                return;
            }
            return;
        }
        if (action.equals(EFSSTaskService.ACTION_DOWNLOAD_STARTED)) {
            int index = fileIds.indexOf(file.getFileId());
            if (index != -1) {
                adapter.getFiles().get(index).setFileState(EfssConstants.DownloadState.DOWNLOADING);
                adapter.notifyItemChanged(index);
                return;
            }
            return;
        }
        // Connectivity is read again here, and every row is rebound because each one's status text
        // depends on it; the scroll position is then restored the same way as in updateList.
        if (action.equals(EFSSTaskService.ACTION_NETWORK_STATE_CHANGE)) {
            if (adapter.getFiles().size() == 0) return;

            int index = layoutManager.findFirstVisibleItemPosition();
            adapter.setNetworkAvailable(AppStoreUtils.isNetworkConnected(getActivity()));

            adapter.notifyDataSetChanged();
            if (adapter.getFiles().size() >= index + 1) {
                layoutManager.scrollToPosition(index);
            } else {
                layoutManager.scrollToPosition(adapter.getFiles().size() - 1);
            }
            return;
        }
        // An empty folder array shows a toast and closes the screen, and a non-empty one reloads
        // the queue. Missing or unparsable data falls through to closing the screen.
        if (action.equals(EFSSTaskService.ACTION_APPSTORE_PROFILE_UPDATE)) {
            String efssJsonData = NixSettings.getEfssFolderData();
            if (efssJsonData != null) {
                try {
                    JSONArray filesArray = new JSONArray(efssJsonData);
                    if (filesArray.length() == 0) {
                        AppStoreUtils.showToast(getString(R.string.no_files_available), getActivity());
                        getActivity().finish();
                    } else {
                        reloadFiles();
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            getActivity().finish();
        }
    }

    @Override
    public void onCancelClick(int position) {
        // The id is read before removal, and the same position is removed from fileIds and the
        // adapter list; the adapter has already deleted the database row.
        String id = (adapter.getFiles().get(position)).getFileId();
        fileIds.remove(position);
        adapter.getFiles().remove(position);
        adapter.notifyItemRemoved(position);

        Intent intent = new Intent(getActivity(), EFSSTaskService.class);
        intent.setAction(EFSSTaskService.ACTION_CANCEL_DOWNLOAD);
        intent.putExtra("fileId", id);

        getActivity().startService(intent);
        updateEmptyState();
    }
}
