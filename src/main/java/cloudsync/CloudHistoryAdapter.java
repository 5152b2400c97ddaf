/*
 * Displays cloud access history rows, each with an icon and a caption chosen by the item's access
 * type. super.getView inflates the row layout and fills cloudIdText with the item's toString().
 * Both text views are then overwritten with labelled text.
 */
package cloudsync;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import res.DrawableIds;
import res.ViewIds;
import res.LayoutIds;

/**
 * Custom adapter to handle how the Cloud Access History List is displayed
 */
public class CloudHistoryAdapter extends ArrayAdapter<CachedItem> {

    public CloudHistoryAdapter(Context context, CachedItem[] objects) {
        super(context, LayoutIds.cloudHistoryItem , ViewIds.cloudIdText, objects);
    }


    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View view = super.getView(position, convertView, parent);

        ImageView item = (ImageView)view.findViewById(ViewIds.accessIcon);
        TextView cloudText = (TextView)view.findViewById(ViewIds.cloudIdText);
        TextView dateText = (TextView)view.findViewById(ViewIds.accessTimeText);

        // Rows are filled in only when the position is within the adapter's count. Otherwise the
        // inflated view is returned as it is.
        if (this.getCount() > position)
        {
            CachedItem cachedObj = (CachedItem)this.getItem(position);
            // access type: 0 = import, 1 = export, anything else = auto import
            if (cachedObj.accessType == 1)
            {
                item.setImageResource(DrawableIds.exportIcon);
                dateText.setText("Exported At: " + cachedObj.timeAt);
            }
            else if (cachedObj.accessType == 0)
            {
                item.setImageResource(DrawableIds.importIcon);
                dateText.setText("Imported At: " + cachedObj.timeAt);
            }
            else
            {
                item.setImageResource(DrawableIds.autoImportIcon);
                dateText.setText("Auto Imported At: " + cachedObj.timeAt);
            }

            cloudText.setText("Cloud ID: " + cachedObj.cloudId);
        }

        return view;
    }

}
