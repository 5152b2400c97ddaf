/*
 * Binds a list of DownloadingAppModel entries into grid cells, each with an icon and a label, and
 * picks the source of both by the entry's app order. Order 0 entries are installed packages: their
 * icon and name come from AppInstallUtils, and a click on the icon launches the package. Order 1
 * entries carry a Base64 icon string, and a click opens WebViewScreenActivity. Every cell uses one
 * holder type inflated from home_ui.
 */
package app.tabs;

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

import app.model2.DownloadingAppModel;

import com.lordalia.R;
import com.lordalia.enterpriseppstore.web_view_screen.WebViewScreenActivity;

import storeutil.AppInstallUtils;

import java.util.ArrayList;

public class AppListAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static class AppViewHolder extends RecyclerView.ViewHolder {

		private final TextView label;
		private final ImageView icon;

		private AppViewHolder(View view) {
			super(view);

			icon = (ImageView) view.findViewById(R.id.app_image);
			label = (TextView) view.findViewById(R.id.app_name);

		}
	}

	private final Context context;
	/**
	 * The list passed in is stored as given, and both the item count and each bind read it
	 * directly.
	 */
	private final ArrayList<DownloadingAppModel> apps;

	public AppListAdapter(Context context,
			ArrayList<DownloadingAppModel> downloadingApps) {

		this.context = context;
		this.apps = downloadingApps;
	}

	@Override
	public int getItemCount() {
		return apps.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
			final int position) {

		String label;
		final DownloadingAppModel app = apps.get(position);
		
		// Order 0 looks up the icon and visible name from the installed package. Any order other
		// than 0 or 1 sets neither view, so a recycled holder keeps its earlier icon and label.
		if (app.getAppOrder() == 0) {
			String packageName = apps.get(position).getAppPackage();
			Drawable drawable = AppInstallUtils.getAppIcon(packageName, context);
			label = AppInstallUtils.getAppName(packageName, context);
			((AppViewHolder) viewHolder).icon.setImageDrawable(drawable);
			((AppViewHolder) viewHolder).label.setText(label);

		} else if(app.getAppOrder()==1){
			
			// An icon string that is null or the literal text "null" falls back to default_icon;
			// any other string is Base64-decoded and drawn as a bitmap.
			if (app.getAppIcon() != null
					&& !app.getAppIcon().equals("null")) {
				byte[] decodedString = Base64.decode(app.getAppIcon(), Base64.DEFAULT);
				Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
						decodedString.length);
				((AppViewHolder) viewHolder).icon.setImageBitmap(decodedByte);

			} else {
				((AppViewHolder) viewHolder).icon.setImageResource(R.drawable.default_icon);
			}
			label = app.getAppCategory();
			((AppViewHolder) viewHolder).label.setText(label);
		}

		((AppViewHolder) viewHolder).icon
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = null;
						// The captured entry's order is read at click time. Order 0 asks the
						// package manager for the package's launch intent, order 1 passes the
						// whole entry as the "selectedWebApp" extra, and any other order returns
						// before startActivity.
						if (app.getAppOrder() == 0) {

							String packageName = apps.get(position).getAppPackage();

							intent = v
									.getContext()
									.getPackageManager()
									.getLaunchIntentForPackage(packageName);
						} else if (app.getAppOrder() == 1) {

							intent = new Intent(v.getContext(),
									WebViewScreenActivity.class);

							intent.putExtra("selectedWebApp", app);
						} else {
							return;
						}
						v.getContext().startActivity(intent);

					}
				});

		 
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {

		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.home_ui, parent, false);
		return new AppViewHolder(view);
	}

}
