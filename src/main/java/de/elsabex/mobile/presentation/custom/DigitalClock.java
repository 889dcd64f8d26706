/*
 * Shows a time of day as separate hour, separator, minute and AM/PM text views inside a layout
 * picked by XML size attributes. The constructor reads the colour and size, inflates the layout
 * into itself, and then loadViews looks up and tints the four views, so the layout must contain
 * all four ids. setTime chooses 24-hour or 12-hour output from the device setting and shows a
 * placeholder for dates at or before the epoch. toString joins the four texts.
 */
package de.elsabex.mobile.presentation.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.elsabex.mobile.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DigitalClock extends LinearLayout {

    private Context mContext;

    private int mColor;

    private TextView mHoursTextView;
    private TextView mHoursSeparatorTextView;
    private TextView mMinutesTextView;
    private TextView mAmPmTextView;

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // Get all custom attributes from XML
        TypedArray custom = context.obtainStyledAttributes(attrs, R.styleable.clockOptions, 0, 0);

        // Without a clockColor attribute, the text falls back to the platform holo_blue_light
        // colour.
        mColor = custom.getColor(R.styleable.clockOptions_clockColor, context.getResources().getColor(android.R.color.holo_blue_light));
        boolean small = custom.getBoolean(R.styleable.clockOptions_small, false);
        boolean medium = custom.getBoolean(R.styleable.clockOptions_medium, false);
        // The normal-size layout is used only when neither small nor medium is set.
        boolean normal = (!small && !medium);

        // The TypedArray must be recycled after reading, which is why its values are copied into
        // locals first.
        custom.recycle();

        // Get Layout Inflater
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Set View size
        if (small) inflater.inflate(R.layout.digital_clock_small, this);
        if (medium) inflater.inflate(R.layout.digital_clock_medium, this);
        if (normal) inflater.inflate(R.layout.digital_clock, this);

        // Load Views
        loadViews();
    }

    /**
     * Must run after inflation, because findViewById only finds views inside the layout inflated
     * into this LinearLayout.
     */
    private void loadViews()
    {
        // Get TextViews
        mHoursTextView = (TextView)(findViewById(R.id.clockHours));
        mHoursSeparatorTextView = (TextView)(findViewById(R.id.clockHoursSeparator));
        mMinutesTextView = (TextView)(findViewById(R.id.clockMinutes));
        mAmPmTextView = (TextView)(findViewById(R.id.clockAmPm));

        mHoursTextView.setTextColor(mColor);
        mHoursSeparatorTextView.setTextColor(mColor);
        mMinutesTextView.setTextColor(mColor);
        mAmPmTextView.setTextColor(mColor);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(mHoursTextView.getText());
        text.append(mHoursSeparatorTextView.getText());
        text.append(mMinutesTextView.getText());
        text.append(mAmPmTextView.getText());

        return text.toString();
    }

    public void setTime(Date modifiedValue) {
        // Any date not after new Date(0), including the epoch itself, counts as no value and takes
        // the else branch.
        if (modifiedValue.after(new Date(0))) {
            SimpleDateFormat dateFormat;
            if (DateFormat.is24HourFormat(mContext)) {
                dateFormat = new SimpleDateFormat("HH", Locale.getDefault());
                mHoursTextView.setText(dateFormat.format(modifiedValue));
                mAmPmTextView.setText("");
                mAmPmTextView.setPadding(0,0,0,0);
            } else {
                // In 12-hour mode, 14:05 shows "2" here. The AM/PM marker of the default locale
                // goes in its own view, with 2 pixels of left padding.
                dateFormat = new SimpleDateFormat("h", Locale.getDefault());
                mHoursTextView.setText(dateFormat.format(modifiedValue));
                dateFormat.applyLocalizedPattern("a");
                mAmPmTextView.setText(dateFormat.format(modifiedValue));
                mAmPmTextView.setPadding(2, 0, 0, 0);
            }
            mHoursSeparatorTextView.setText(":");
            // The same formatter is reused by swapping its pattern, so minutes always come out as
            // two digits, for example "05".
            dateFormat.applyLocalizedPattern("mm");
            mMinutesTextView.setText(dateFormat.format(modifiedValue));
        }
        else {
            // The placeholder string goes in the minutes view and the other views are emptied, so
            // toString then returns just that string.
            mHoursTextView.setText("");
            mHoursSeparatorTextView.setText("");
            mMinutesTextView.setText(mContext.getString(R.string.default_novalue));
            mAmPmTextView.setText("");
            mAmPmTextView.setPadding(0,0,0,0);
        }
    }
}
