package widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

/**
 * Time picker dialog working in hours*100+minutes (905 = 09:05). OK hands the chosen time to
 * onTimeSet(true, time); Cancel only closes.
 */
public abstract class TimeChooserDialog extends Dialog {
    private final TimePicker picker;

    @SuppressWarnings("deprecation")
    public TimeChooserDialog(Context context, boolean is24HourView, int time) {
        super(context);
        picker = new TimePicker(context);
        picker.setIs24HourView(is24HourView);
        picker.setCurrentHour(time / 100);
        picker.setCurrentMinute(time % 100);

        Button okButton = new Button(context);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimeSet(true, getTime());
            }
        });
        Button cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(cancelButton);
        buttons.addView(okButton);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(picker);
        content.addView(buttons);
        setContentView(content);
    }

    /** The picker's current time as hours*100+minutes. */
    @SuppressWarnings("deprecation")
    private int getTime() {
        return picker.getCurrentHour() * 100 + picker.getCurrentMinute();
    }

    public abstract void onTimeSet(boolean okButton, int time);
}
