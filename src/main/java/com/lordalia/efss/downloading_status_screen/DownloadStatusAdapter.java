/*
 * Shows each queued download as a row with its name, extension badge, size, progress and state,
 * and lets the user retry a failed download or cancel one. Each recycled holder is fully re-set
 * from its EFSSFileModel in bind. Retry writes WAITING to DownloadQueueDb, updates the model and
 * rebinds the row. It starts EFSSTaskService only when the database reports no active download.
 * Cancel deletes the database row, then passes the position to OnCancelListener, which must remove
 * the item from the shared list.
 */
package com.lordalia.efss.downloading_status_screen;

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
import app.efss.EfssConstants;
import app.efss.FileUtils;
import com.lordalia.efss.models.EFSSFileModel;
import app.database.DownloadQueueDb;
import com.lordalia.efss.service.EFSSTaskService;
import com.lordalia.enterpriseppstore.util.AppStoreUtils;

import java.util.ArrayList;

public class DownloadStatusAdapter extends RecyclerView.Adapter {
	private final Context context;
	/**
	 * The fragment owns this list and changes it through getFiles, so it must stay in the same
	 * order as the fragment's id list; setFiles swaps the reference.
	 */
	private ArrayList<EFSSFileModel> files;
	private final OnCancelListener listener;
	/**
	 * Set once from the context in the constructor, then only through setNetworkAvailable; rows
	 * show a change only after they are rebound.
	 */
	public boolean networkAvailable;

	public DownloadStatusAdapter(Context context, ArrayList<EFSSFileModel> files, OnCancelListener listener) {
		this.context = context;
		this.files = files;
		this.listener = listener;
		networkAvailable = AppStoreUtils.isNetworkAvailable(context);
	}

	/**
	 * viewType is ignored because every row uses the one layout.
	 */
	public DownloadStatusAdapter.FileViewHolder createItemHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_status_item, parent, false);
		return new DownloadStatusAdapter.FileViewHolder(view);
	}

	public ArrayList<EFSSFileModel> getFiles() {
		return this.files;
	}

	public void bindItemHolder(DownloadStatusAdapter.FileViewHolder holder, int position) {
		holder.bind(files.get(position));
	}

	public void setFiles(ArrayList<EFSSFileModel> files) {
		this.files = files;
	}

	public void setNetworkAvailable(boolean networkAvailable) {
		this.networkAvailable = networkAvailable;
	}

	@Override
	public int getItemCount() {
		return files.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// The cast holds because onCreateViewHolder creates only FileViewHolder instances.
		this.bindItemHolder((DownloadStatusAdapter.FileViewHolder) viewHolder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return this.createItemHolder(parent, viewType);
	}

	/**
	 * Called after the row's database entry is already deleted; the implementer removes the item
	 * and notifies the adapter.
	 */
	public interface OnCancelListener {
		void onCancelClick(int position);
	}

	public class FileViewHolder extends RecyclerView.ViewHolder {
		public final TextView titleText;
		public final TextView retryText;
		public final TextView failedText;
		public final TextView badgeText;
		public final TextView sizeText;
		public final ImageView iconView;
		public final LinearLayout cancelLayout;
		public final ProgressBar progressBar;
		public final TextView statusText;

		public FileViewHolder(View itemView) {
			super(itemView);
			this.titleText = itemView.findViewById(R.id.textViewTitle);
			this.retryText = itemView.findViewById(R.id.textViewRetry);
			this.failedText = itemView.findViewById(R.id.textViewFailed);
			this.badgeText = itemView.findViewById(R.id.badge);
			this.sizeText = itemView.findViewById(R.id.textViewDownloadSizeDetails);
			this.iconView = itemView.findViewById(R.id.imageViewFileIcon);
			this.cancelLayout = itemView.findViewById(R.id.buttonCancel);
			this.progressBar = itemView.findViewById(R.id.progressBar);
			this.statusText = itemView.findViewById(R.id.textViewDownloadStatus);
		}

		/**
		 * Visibility and listeners are set on every bind because holders are reused, so a row that
		 * last showed a FAILED file would otherwise keep its retry and failed labels.
		 */
		public void bind(EFSSFileModel file) {
			this.titleText.setText(file.getFileName());
			this.badgeText.setText(file.getFileExtension().toUpperCase());
			// Matches exact lowercase strings, so an extension such as "PDF" falls to the grey
			// default even though the badge shows it in upper case.
			switch (file.getFileExtension()) {
				case "doc":
					this.badgeText.setTextColor(context.getResources().getColor(R.color.efss_text_darkBlue));
					break;
				case "xls":
					this.badgeText.setTextColor(context.getResources().getColor(R.color.efss_text_green));
					break;
				case "mp3":
					this.badgeText.setTextColor(context.getResources().getColor(R.color.efss_text_blue));
					break;
				case "pdf":
					this.badgeText.setTextColor(context.getResources().getColor(R.color.efss_text_red));
					break;
				case "mp4":
					this.badgeText.setTextColor(context.getResources().getColor(R.color.efss_text_orange));
					break;
				default:
					this.badgeText.setTextColor(context.getResources().getColor(R.color.efss_text_grey));
			}

			iconView.setImageResource(R.drawable.file_icon);

			failedText.setVisibility(View.INVISIBLE);
			retryText.setVisibility(View.INVISIBLE);
			statusText.setVisibility(View.VISIBLE);

			// A rebind always writes this size line, replacing any progress text that the fragment
			// wrote straight into the view.
			sizeText.setText("Size :" + FileUtils.bytesToMegabytes(file.getFileSize()) + "MB");

			progressBar.setProgress(file.getProgressAmount());
			// Only these three states set anything here; any other state leaves the status text as
			// it is.
			switch (file.getFileState()) {
				case WAITING:
					statusText.setText(context.getString(R.string.waiting));
					break;
				case DOWNLOADING:
					statusText.setText(context.getString(R.string.downloading));
					break;
				case FAILED:
					statusText.setVisibility(View.INVISIBLE);
					retryText.setVisibility(View.VISIBLE);
					failedText.setVisibility(View.VISIBLE);
					retryText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The position is read at click time, not captured at bind time,
							// because rows shift when items are removed; NO_POSITION means the row
							// is being removed or laid out.
							final int position = getAdapterPosition();
							if (position == RecyclerView.NO_POSITION) {
								return;
							}
							// The database is updated first, then the model, so the rebind from
							// notifyItemChanged shows WAITING and a later reload agrees.
							DownloadQueueDb.updateColumn(
									"fileState",
									EfssConstants.DownloadState.WAITING.toString(),
									files.get(position).getFileId());

							files.get(position).setFileState(EfssConstants.DownloadState.WAITING);

							notifyItemChanged(position);

							// The service is started with the start action only when no download
							// is active; otherwise nothing more is sent.
							if (!DownloadQueueDb.hasActiveDownloads()) {
								Intent intent = new Intent(context, EFSSTaskService.class);
								intent.setAction(EFSSTaskService.ACTION_START_DOWNLOAD);
								context.startService(intent);
							}
						}
					});
					break;
			}
			// Without network, a FAILED row keeps its retry label, and every other row shows the
			// waiting-for-network text instead of its state text.
			if (!networkAvailable) {
				if (file.getFileState().equals(EfssConstants.DownloadState.FAILED)) {
					statusText.setVisibility(View.INVISIBLE);
					retryText.setVisibility(View.VISIBLE);
				} else statusText.setText(context.getString(R.string.waiting_for_network));
			}
			cancelLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final int position = getAdapterPosition();
					if (position == RecyclerView.NO_POSITION) {
						return;
					}
					// The entry is deleted before the listener runs, because the listener removes
					// the item and its id from the list.
					DownloadQueueDb.deleteDownload(files.get(position).getFileId());
					listener.onCancelClick(position);
				}
			});
		}
	}
}
