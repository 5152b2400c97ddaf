/*
 * Renders each queued EFSSFileModel as a row with title, extension badge, size, progress bar and a
 * status that depends on the download state and on networkAvailable. The files list is shared by
 * reference: getFiles hands out the same list the adapter draws from, and callers mutate it and
 * then call a notify method. Row buttons act on DownloadQueueDb directly: retry marks a failed
 * file WAITING and starts EFSSTaskService when no download is active, while cancel deletes the
 * stored download and hands the position to OnFileActionListener.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordalia.R;
import com.lordalia.efss.models.EFSSFileModel;
import com.lordalia.efss.service.EFSSTaskService;

import java.util.ArrayList;

import storeutil.NetworkUtils;
import app.database.DownloadQueueDb;
import app.efss.EfssConstants;
import app.efss.FileUtils;

public class FileDownloadAdapter extends RecyclerView.Adapter<FileDownloadAdapter.FileViewHolder> {
    private final Context context;
    private ArrayList<EFSSFileModel> files;
    private final OnFileActionListener listener;
    /**
     * Read only during bind, so a change shows on rows only after they are rebound.
     */
    public boolean networkAvailable;

    public interface OnFileActionListener {
        /**
         * Receives the position after the download has been deleted from DownloadQueueDb; the
         * implementer must remove that position from the list and notify.
         */
        void onItemCancel(int position);
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout cancelButton;
        public final TextView failedText;
        public final TextView retryButton;
        public final ProgressBar progressBar;
        public final TextView sizeDetails;
        public final TextView statusText;
        public final TextView textTitle;
        public final TextView badge;

        public final ImageView thumbnail;

        public FileViewHolder(View view) {
            super(view);
            this.textTitle = view.findViewById(R.id.textViewTitle);
            this.retryButton = view.findViewById(R.id.textViewRetry);
            this.failedText = view.findViewById(R.id.textViewFailed);
            this.badge = view.findViewById(R.id.badge);
            this.sizeDetails = view.findViewById(R.id.textViewDownloadSizeDetails);
            this.thumbnail = view.findViewById(R.id.imageViewFileIcon);
            this.cancelButton = view.findViewById(R.id.buttonCancel);
            this.progressBar = view.findViewById(R.id.progressBar);
            this.statusText = view.findViewById(R.id.textViewDownloadStatus);
        }

        /**
         * Every visibility is reset at the start because holders are recycled: a holder that last
         * showed a FAILED row would otherwise keep its retry button visible.
         */
        public void bind(EFSSFileModel eFSSFileModel) {
            this.textTitle.setText(eFSSFileModel.getFileName());
            // getFileExtension must not return null, since both toUpperCase and the string switch
            // would throw.
            this.badge.setText(eFSSFileModel.getFileExtension().toUpperCase());
            String fileExtension = eFSSFileModel.getFileExtension();
            // Badge color by file type
            int colorRes;
            // Matching is case-sensitive, so "PDF" falls to the default grey.
            switch (fileExtension) {
                case "doc":
                    colorRes = R.color.efss_text_darkBlue;
                    break;
                case "mp3":
                    colorRes = R.color.efss_text_blue;
                    break;
                case "mp4":
                    colorRes = R.color.efss_text_orange;
                    break;
                case "pdf":
                    colorRes = R.color.efss_text_red;
                    break;
                case "xls":
                    colorRes = R.color.efss_text_green;
                    break;
                default:
                    colorRes = R.color.efss_text_grey;
                    break;
            }
            this.badge.setTextColor(FileDownloadAdapter.this.context.getResources().getColor(colorRes));
            this.thumbnail.setImageResource(R.drawable.file_icon);
            this.failedText.setVisibility(View.INVISIBLE);
            this.retryButton.setVisibility(View.INVISIBLE);
            this.statusText.setVisibility(View.VISIBLE);
            TextView textView = this.sizeDetails;
            // Unlike formatProgressText, the megabyte value is not rounded here; a progress update
            // later replaces this text on visible rows.
            textView.setText("Size :" + FileUtils.bytesToMegabytes(eFSSFileModel.getFileSize()) + "MB");
            ProgressBar progressBar = this.progressBar;
            // Restores the progress stored by the fragment's onProgress, so rows scrolled back
            // into view show it.
            progressBar.setProgress(eFSSFileModel.getProgressAmount());
            switch (eFSSFileModel.getFileState()) {
                case DOWNLOADING:
                    statusText.setText(context.getString(R.string.downloading));
                    break;
                case WAITING:
                    this.statusText.setText(FileDownloadAdapter.this.context.getString(R.string.waiting));
                    break;
                case FAILED:
                    this.statusText.setVisibility(View.INVISIBLE);
                    this.retryButton.setVisibility(View.VISIBLE);
                    this.failedText.setVisibility(View.VISIBLE);
                    this.retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Read at click time, not captured at bind, so the position stays
                            // correct after earlier rows are removed; NO_POSITION means the row is
                            // gone or not yet laid out.
                            int adapterPosition = getAdapterPosition();
                            if (adapterPosition == RecyclerView.NO_POSITION) {
                                return;
                            }
                            // The database is updated before the model, so the WAITING state is
                            // stored before the service is started below.
                            DownloadQueueDb.updateColumn("fileState", EfssConstants.DownloadState.WAITING.toString(), ((EFSSFileModel) files.get(adapterPosition)).getFileId());
                            files.get(adapterPosition).setFileState(EfssConstants.DownloadState.WAITING);
                            FileDownloadAdapter.this.notifyItemChanged(adapterPosition);
                            // Restart the download service if nothing is currently downloading
                            if (!DownloadQueueDb.hasActiveDownloads()) {
                                Intent intent = new Intent(context, EFSSTaskService.class);
                                intent.setAction(EFSSTaskService.ACTION_START_DOWNLOAD);
                                context.startService(intent);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
            // Offline overrides the state text: failed rows keep the retry button, all others read
            // as waiting for network.
            if (!FileDownloadAdapter.this.networkAvailable) {
                if (eFSSFileModel.getFileState().equals(EfssConstants.DownloadState.FAILED)) {
                    this.statusText.setVisibility(View.INVISIBLE);
                    this.retryButton.setVisibility(View.VISIBLE);
                } else {
                    this.statusText.setText(FileDownloadAdapter.this.context.getString(R.string.waiting_for_network));
                }
            }
            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Deletes the stored download before telling the listener, which removes the
                    // list entry, so the file id is read here first.
                    DownloadQueueDb.deleteDownload(files.get(adapterPosition).getFileId());
                    listener.onItemCancel(adapterPosition);
                }
            });
        }
    }

    /**
     * The given list is kept by reference, not copied; the network flag starts from
     * NetworkUtils.isNetworkAvailable.
     */
    public FileDownloadAdapter(Context context, ArrayList<EFSSFileModel> arrayList, OnFileActionListener onFileActionListener) {
        this.context = context;
        this.files = arrayList;

        this.listener = onFileActionListener;
        this.networkAvailable = NetworkUtils.isNetworkAvailable(context);
    }

    @Override
    public int getItemCount() {
        return this.files.size();
    }

    /**
     * Returns the live list; changes to it appear after the next notify.
     */
    public ArrayList<EFSSFileModel> getFiles() {
        return this.files;
    }

    @Override
    public void onBindViewHolder(FileViewHolder fileViewHolder, int position) {
        fileViewHolder.bind(this.files.get(position));
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new FileViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.download_status_item, viewGroup, false));
    }

    /**
     * Replaces the list reference without notifying; the caller must notify afterwards, as
     * showFiles does.
     */
    public void setFiles(ArrayList<EFSSFileModel> arrayList) {
        this.files = arrayList;
    }

    public void setNetworkAvailable(boolean available) {
        this.networkAvailable = available;
    }
}
