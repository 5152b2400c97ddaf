package app.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.details.AppDetailsFragment;
import app.model2.DownloadingAppModel;

import com.lordalia.R;

import java.util.ArrayList;

import storeutil.DebugLog;

/**
 * Rows of the store tab: an app with its action button, whose text and action follow the app's
 * action flag ("0" install, "1" installing, "2"/"3"/"6" uninstall, "4"/"7" update, "5" updating),
 * and a progress bar with a cancel button while it is installed or updated (the row is bound again
 * after a button's action). A tap on the row opens the app's details.
 */
public class StoreAppsAdapter extends RecyclerView.Adapter<StoreAppsAdapter.AppViewHolder> {

    /** The store tab's answers to the row buttons. */
    public interface ActionListener {
        void onInstallClicked(View view, int position, ProgressBar progressBar);

        void onUpdateClicked(View view, int position, ProgressBar progressBar);

        void onCancelClicked(int position);

        void onUninstallClicked(View view, int position, ProgressBar progressBar);
    }

    final ArrayList<DownloadingAppModel> items;
    private final ActionListener listener;
    private final Context context;
    private final String[] actionTexts;

    public StoreAppsAdapter(ActionListener listener, ArrayList<DownloadingAppModel> items, Context context) {
        this.listener = listener;
        this.items = new ArrayList<>(items);
        this.context = context;
        this.actionTexts = context.getResources().getStringArray(R.array.progressText);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.store_app_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        DownloadingAppModel app = items.get(position);
        holder.name.setText(app.getAppCategory());
        holder.version.setText("Version: " + app.getAppVersion());
        holder.icon.setImageResource(R.drawable.default_icon);
        if (app.getAppIcon() != null && !app.getAppIcon().equals("null")) {
            try {
                byte[] bytes = Base64.decode(app.getAppIcon(), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    holder.icon.setImageBitmap(bitmap);
                }
            } catch (IllegalArgumentException e) {
                DebugLog.log("icon of " + app.getAppPackage() + " is not Base64");
            }
        }
        int flag = flagOf(app);
        holder.button.setVisibility(flag < 0 ? View.INVISIBLE : View.VISIBLE);
        if (flag >= 0) {
            holder.buttonText.setText(actionTexts[flag]);
        }
        boolean busy = flag == 1 || flag == 5;
        holder.progressLayout.setVisibility(busy ? View.VISIBLE : View.GONE);
        holder.progressBar.setProgress(app.getProgressAmount());
    }

    /** The action flag as a number, -1 when the app's state is not known yet. */
    private static int flagOf(DownloadingAppModel app) {
        try {
            int flag = Integer.parseInt(app.getActionProgressFlag());
            return flag >= 0 && flag <= 7 ? flag : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Shows the app's details in the screen's fragment container; back returns to the tabs. */
    private void openDetails(DownloadingAppModel app) {
        DebugLog.currentApp = app;
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, AppDetailsFragment.newInstance(new Bundle()))
                .addToBackStack(null)
                .commit();
    }

    class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView version;
        final View button;
        final TextView buttonText;
        final View progressLayout;
        final ProgressBar progressBar;

        AppViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.app_image);
            name = view.findViewById(R.id.app_name);
            version = view.findViewById(R.id.app_Version);
            button = view.findViewById(R.id.relative_install_button);
            buttonText = view.findViewById(R.id.textViewInstallText);
            progressLayout = view.findViewById(R.id.relative_progress);
            progressBar = view.findViewById(R.id.progressBarStoreTab);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        openDetails(items.get(position));
                    }
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    switch (flagOf(items.get(position))) {
                        case 0:
                            listener.onInstallClicked(v, position, progressBar);
                            break;
                        case 2:
                        case 3:
                        case 6:
                            listener.onUninstallClicked(v, position, progressBar);
                            break;
                        case 4:
                        case 7:
                            listener.onUpdateClicked(v, position, progressBar);
                            break;
                        default:
                            break;
                    }
                    notifyItemChanged(position);
                }
            });
            view.findViewById(R.id.image_button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onCancelClicked(position);
                    }
                }
            });
        }
    }
}
