/*
 * Binds grid tiles, each an icon above a name, and makes each icon launch something. The model's
 * app order picks the source. Order 0 tiles describe an installed package: their icon and label
 * come from AppInstallUtils, and a tap starts that package's launch intent. Order 1 tiles carry a
 * Base64 icon and a category label, and a tap opens WebViewScreenActivity with the model as an
 * extra. The list is kept as the caller passed it, so getItemCount and binding read the caller's
 * own list.
 */
package com.lordalia.enterpriseppstore.enterprisemainscreen.storetab;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordalia.R;
import app.model2.DownloadingAppModel;
import storeutil.AppInstallUtils;
import com.lordalia.enterpriseppstore.web_view_screen.WebViewScreenActivity;

import java.util.ArrayList;

public class AppTileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final ArrayList<DownloadingAppModel> apps;

    public AppTileAdapter(Context ctx, ArrayList<DownloadingAppModel> apps) {
        this.context = ctx;
        this.apps = apps;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DownloadingAppModel appInfo = apps.get(position);
        String appName;
        // An order other than 0 or 1 leaves the recycled icon and name as they were, and a tap on
        // that tile does nothing.
        if (appInfo.getAppOrder() == 0) {
            String packageName = apps.get(position).getAppPackage();
            final Drawable appIcon = AppInstallUtils.getAppIcon(packageName, context);
            appName = AppInstallUtils.getAppName(packageName, context);
            ((AppViewHolder) holder).icon.setImageDrawable(appIcon);
            ((AppViewHolder) holder).name.setText(appName);
        } else if (appInfo.getAppOrder() == 1) {

            // A missing icon may arrive as null or as the literal text "null"; both skip decoding,
            // and the recycled image view is cleared.
            if (appInfo.getAppIcon() == null || appInfo.getAppIcon().equals("null")) {
                ((AppViewHolder) holder).icon.setImageResource(R.drawable.default_icon);
            } else {
                Bitmap bmp;
                // Base64.decode throws IllegalArgumentException on malformed text. BitmapFactory
                // returns null for bytes that are not an image, and setImageBitmap then shows an
                // empty image.
                byte[] decodedString = Base64.decode(appInfo.getAppIcon(), Base64.DEFAULT);
                bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                ((AppViewHolder) holder).icon.setImageBitmap(bmp);
            }
            // Order 1 tiles are labelled with the model's category rather than a package label.
            appName = appInfo.getAppCategory();
            ((AppViewHolder) holder).name.setText(appName);

        }
        ((AppViewHolder) holder).icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appInfo.getAppOrder() == 0) {
                    String packageName = appInfo.getAppPackage();
                    // getLaunchIntentForPackage returns null when the package has no launchable
                    // activity, and the tap is then ignored.
                    Intent smsIntent = v.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
                    if (smsIntent != null) {
                        v.getContext().startActivity(smsIntent);
                    }
                } else if (appInfo.getAppOrder() == 1) {
                    Intent i = new Intent(v.getContext(), WebViewScreenActivity.class);
                    // Passing DownloadingAppModel as an extra requires it to be Serializable or Parcelable.
                    i.putExtra("selectedWebApp", appInfo);
                    v.getContext().startActivity(i);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every tile uses one layout and one holder type, and viewType is not consulted, so the
        // AppViewHolder cast in onBindViewHolder always holds.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_ui, parent, false);
        return new AppViewHolder(view);
    }

    private static class AppViewHolder extends RecyclerView.ViewHolder {

        private static final String TAG = "b$a";
        private final ImageView icon;
        private final TextView name;

        private AppViewHolder(View ll) {
            super(ll);
            // Both views are looked up once per holder, so binding avoids repeated findViewById
            // searches.
            this.icon = (ImageView) ll.findViewById(R.id.app_image);
            this.name = (TextView) ll.findViewById(R.id.app_name);
        }
    }
}
