package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter for the device-name options: the items are the full option names (the
 * spinner's listener compares them), the closed spinner shows the short label at the same
 * position, and the drop-down list shows the full names.
 */
public class NameAdapter extends ArrayAdapter<String> {
    private final List<String> displayTexts;

    public NameAdapter(Context context, List<String> displayTexts, List<String> names) {
        super(context, android.R.layout.simple_spinner_item, names);
        this.displayTexts = displayTexts;
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        if (position < displayTexts.size()) {
            view.setText(displayTexts.get(position));
        }
        return view;
    }
}
