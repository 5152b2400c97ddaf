package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.efss.FileUtils;

import com.lordalia.R;
import com.lordalia.efss.listeners.ItemClickListener;
import com.lordalia.efss.models.EFSSFileModel;

import java.util.List;

/**
 * Rows of one folder level of the file store. A tap opens the entry; a long press starts
 * selection mode, where taps tick entries for download or delete.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    private final Context context;
    private final ItemClickListener listener;
    private List<EFSSFileModel> items;
    private boolean selectionMode;

    public FileListAdapter(Context context, ItemClickListener listener, List<EFSSFileModel> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
    }

    public List<EFSSFileModel> getItems() {
        return items;
    }

    /** Shows another list (a search result); the caller notifies. */
    public void updateList(List<EFSSFileModel> items) {
        this.items = items;
    }

    public boolean isInSelectionMode() {
        return selectionMode;
    }

    /** Enters or leaves selection mode; the entries keep their ticks. */
    public void setAllSelected(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setItemSelected(int position, boolean selected) {
        items.get(position).setSelected(selected);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.efss_file_item, parent, false));
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        EFSSFileModel item = items.get(position);
        holder.name.setText(item.getFileName());
        holder.icon.setImageResource(item.isFile() ? R.drawable.file_icon : R.drawable.h_folder_icon);
        holder.details.setText(item.isFile() ? FileUtils.bytesToMegabytes(item.getFileSize()) + " MB" : "");
        holder.state.setText(item.isFile() ? stateText(item) : "");
        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(item.isSelected());
    }

    private String stateText(EFSSFileModel item) {
        if (item.getFileState() == null) {
            return "";
        }
        switch (item.getFileState()) {
            case WAITING:
                return context.getString(R.string.waiting);
            case DOWNLOADING:
                return context.getString(R.string.downloading);
            case DOWNLOADED:
                return context.getString(R.string.efss_state_downloaded);
            case FAILED:
                return context.getString(R.string.efss_state_failed);
            default:
                return context.getString(R.string.efss_state_available);
        }
    }

    private boolean allSelected() {
        for (EFSSFileModel item : items) {
            if (!item.isSelected()) {
                return false;
            }
        }
        return true;
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView details;
        final TextView state;
        final CheckBox checkBox;

        FileViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.efss_item_icon);
            name = view.findViewById(R.id.efss_item_name);
            details = view.findViewById(R.id.efss_item_details);
            state = view.findViewById(R.id.efss_item_state);
            checkBox = view.findViewById(R.id.efss_item_checkbox);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (selectionMode) {
                        setItemSelected(position, !items.get(position).isSelected());
                        notifyItemChanged(position);
                        listener.onSelectionChanged(allSelected());
                    } else {
                        listener.onFileClick(v, items.get(position));
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION || selectionMode) {
                        return false;
                    }
                    selectionMode = true;
                    setItemSelected(position, true);
                    notifyDataSetChanged();
                    listener.onItemClick(v, position);
                    listener.onSelectionChanged(allSelected());
                    return true;
                }
            });
        }
    }
}
