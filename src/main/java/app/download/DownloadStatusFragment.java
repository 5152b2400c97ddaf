/*
 * Shows the download queue from DownloadQueueDb as a RecyclerView list and keeps it in step with
 * EFSSTaskService callbacks. onViewCreated builds the views, and each onResume reloads the queue
 * and then registers the fragment as listener under sessionId; onPause and onDestroy remove it.
 * fileIds mirrors the adapter's list by index, so callbacks that carry only a file id can find
 * their row. Progress patches visible rows in place, state changes edit the model and notify the
 * adapter, and a cancelled row is removed here before a cancel intent goes to the service.
 */
package app.download;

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
import com.lordalia.efss.common_ui.EFSSBaseFragment;
import com.lordalia.efss.listeners.DownloadListener;
import com.lordalia.efss.models.EFSSFileModel;
import com.lordalia.efss.service.EFSSTaskService;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

import storeutil.FileIdList;
import storeutil.NetworkUtils;
import app.database.DownloadQueueDb;
import app.efss.EfssConstants;
import app.efss.FileUtils;

public class DownloadStatusFragment extends EFSSBaseFragment implements FileDownloadAdapter.OnFileActionListener, DownloadListener {
    private FileDownloadAdapter adapter;
    /**
     * Index i holds the id of adapter.getFiles().get(i); each removal from one list is mirrored at
     * the same index in the other, or id lookups would hit the wrong row.
     */
    private final FileIdList fileIds = new FileIdList();
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Creation time in milliseconds, used as the key for both addListener and removeListener so
     * the same registration is removed.
     */
    private final String sessionId = String.valueOf(System.currentTimeMillis());
    private TextView statusText;

    private void updateEmptyState() {
        if (this.adapter.getFiles().size() == 0) {
            this.recyclerView.setVisibility(View.INVISIBLE);
            this.statusText.setVisibility(View.VISIBLE);
        } else {
            this.statusText.setVisibility(View.INVISIBLE);
            this.recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void showFiles(ArrayList<EFSSFileModel> arrayList, int scrollPosition) {
        // On an empty list this returns before setFiles, so the adapter keeps its previous list;
        // refreshFiles clears that list first so it ends up empty.
        if (arrayList.size() == 0) {
            this.recyclerView.setVisibility(View.INVISIBLE);
            this.statusText.setVisibility(View.VISIBLE);
            return;
        }
        this.statusText.setVisibility(View.INVISIBLE);
        this.recyclerView.setVisibility(View.VISIBLE);
        this.adapter.setFiles(arrayList);
        this.adapter.notifyDataSetChanged();
        // Keeps the saved position when it is still a valid index, otherwise scrolls to the last
        // row: with 3 files and scrollPosition 5, 3 >= 6 fails and it scrolls to 2.
        if (this.adapter.getFiles().size() >= scrollPosition + 1) {
            this.layoutManager.scrollToPosition(scrollPosition);
        } else {
            this.layoutManager.scrollToPosition(this.adapter.getFiles().size() - 1);
        }
    }

    /**
     * Builds a row's progress label from downloaded megabytes, total megabytes and percent, both
     * megabyte values rounded to one decimal by NetworkUtils.roundTo.
     */
    private static String formatProgressText(int percent, long totalBytes) {
        double bytesToMegabytes = FileUtils.bytesToMegabytes(totalBytes);
        StringBuilder sb = new StringBuilder();
        // The downloaded amount is percent × total. For example, percent=40 with 12.5 MB gives 0.4 ×
        // 12.5 = 5.0 before rounding.
        sb.append(NetworkUtils.roundTo(((percent / 100.0d) * bytesToMegabytes), 1));
        sb.append("MB/");
        sb.append(NetworkUtils.roundTo(bytesToMegabytes, 1));
        sb.append(" MB (");
        sb.append(percent);
        sb.append("%)");
        return sb.toString();
    }

    /**
     * Must run before refreshFiles, which reads layoutManager and adapter; onViewCreated comes
     * before onResume, so the order holds.
     */
    private void setupViews() {
        this.statusText = (TextView) findView(R.id.status_textView);
        this.recyclerView = (RecyclerView) findView(R.id.recyclerview_parent);
        this.layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.adapter = new FileDownloadAdapter(getActivity(), new ArrayList<>(), this);
        this.recyclerView.setAdapter(this.adapter);
    }

    private void refreshFiles() {
        int savedPosition = this.layoutManager.findFirstVisibleItemPosition();
        this.fileIds.clear();
        // getFiles returns the adapter's own list, so this clears it in place.
        this.adapter.getFiles().clear();
        this.adapter.notifyDataSetChanged();
        ArrayList<EFSSFileModel> allDownloads = DownloadQueueDb.getAllDownloads();
        Iterator<EFSSFileModel> it = allDownloads.iterator();
        while (it.hasNext()) {
            this.fileIds.add(it.next().getFileId());
        }
        showFiles(allDownloads, savedPosition);
    }

    @Override
    public void onProgress(String fileId, int progress) {
        // Gives -1 when the id is not in the current list; such updates are dropped, as are
        // updates once the fragment has no activity.
        int indexOf = this.fileIds.indexOf(fileId);
        EfssConstants.log("******************progress***************   " + progress);
        if (getActivity() != null && indexOf != -1) {
            // The model's progress is always stored; the row's views are updated only when a
            // view is laid out for this adapter position.
            this.adapter.getFiles().get(indexOf).setProgressAmount(progress);
            // Off-screen rows return null here and show the stored progress when next bound. Views
            // are written directly, without notifying the adapter, so the row is not rebound on
            // each update.
            View childAt = this.layoutManager.findViewByPosition(indexOf);
            if (childAt != null) {
                ProgressBar progressBar = (ProgressBar) childAt.findViewById(R.id.progressBar);
                TextView textView = (TextView) childAt.findViewById(R.id.textViewDownloadSizeDetails);
                progressBar.setProgress(progress);
                textView.setText(formatProgressText(progress, this.adapter.getFiles().get(indexOf).getFileSize()));

            }
        }
    }

    @Override
    public void onStatusChanged(String action, EFSSFileModel file) {
        if (action.equals(EFSSTaskService.ACTION_DOWNLOAD_COMPLETED)) {
            int indexOf = this.fileIds.indexOf(file.getFileId());
            if (indexOf != -1) {
                // Removes the entry from both lists at the same index, then rebinds and shows the
                // empty text if it was the last row.
                this.adapter.getFiles().remove(this.adapter.getFiles().get(indexOf));
                this.fileIds.remove(indexOf);
                this.adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        } else if (action.equals(EFSSTaskService.ACTION_TASK_FAILED)) {
            int index = this.fileIds.indexOf(file.getFileId());
            if (index == -1) {
                return;
            }
            // Only the model changes and one row is rebound; bind turns FAILED into the retry and
            // failed views.
            this.adapter.getFiles().get(index).setFileState(EfssConstants.DownloadState.FAILED);
            this.adapter.notifyItemChanged(index);
        } else if (action.equals(EFSSTaskService.ACTION_DOWNLOAD_STARTED)) {
            int index = this.fileIds.indexOf(file.getFileId());
            if (index == -1) {
                return;
            }
            this.adapter.getFiles().get(index).setFileState(EfssConstants.DownloadState.DOWNLOADING);
            this.adapter.notifyItemChanged(index);
        } else if (action.equals(EFSSTaskService.ACTION_NETWORK_STATE_CHANGE)) {
            // With no rows there is nothing to rebind. Otherwise the network flag is refreshed,
            // every row is rebound so offline rows read as waiting for network, and the scroll
            // position is restored with the same clamp as showFiles.
            if (this.adapter.getFiles().size() == 0) {
                return;
            }
            int savedPosition = this.layoutManager.findFirstVisibleItemPosition();
            this.adapter.setNetworkAvailable(NetworkUtils.isNetworkConnected(getActivity()));
            this.adapter.notifyDataSetChanged();
            if (this.adapter.getFiles().size() >= savedPosition + 1) {
                this.layoutManager.scrollToPosition(savedPosition);
            } else {
                this.layoutManager.scrollToPosition(this.adapter.getFiles().size() - 1);
            }
        } else if (action.equals(EFSSTaskService.ACTION_APPSTORE_PROFILE_UPDATE)) {
            // Stored folder data must parse as a JSON array: an empty array shows a toast and
            // closes the activity, a non-empty one reloads the list, and null or unparsable data
            // falls through to finish below.
            String storedValue = NixSettings.getEfssFolderData();
            if (storedValue != null) {
                try {
                    if (new JSONArray(storedValue).length() == 0) {
                        NetworkUtils.showToast(getString(R.string.no_files_available), getActivity());
                        getActivity().finish();
                        return;
                    }
                    refreshFiles();
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.efss_downloading_status_fragment, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EFSSTaskService.removeListener(this.sessionId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The fragment is registered only while resumed.
        EFSSTaskService.removeListener(this.sessionId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads before registering so callbacks index into the rebuilt fileIds.
        refreshFiles();
        EFSSTaskService.addListener(this.sessionId, this);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        setupViews();
    }

    /**
     * Called by the adapter after it has deleted the download from DownloadQueueDb. The file id is
     * read before the entry is removed from both lists at the same position; the service then gets
     * ACTION_CANCEL_DOWNLOAD with that id under "fileId".
     */
    @Override
    public void onItemCancel(int position) {
        String fileId = this.adapter.getFiles().get(position).getFileId();
        this.fileIds.remove(position);
        this.adapter.getFiles().remove(position);
        this.adapter.notifyItemRemoved(position);
        Intent intent = new Intent(getActivity(), EFSSTaskService.class);
        intent.setAction(EFSSTaskService.ACTION_CANCEL_DOWNLOAD);
        intent.putExtra("fileId", fileId);
        getActivity().startService(intent);
        updateEmptyState();
    }
}
