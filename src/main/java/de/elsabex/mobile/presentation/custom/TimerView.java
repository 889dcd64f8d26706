/*
 * Shows a duration from a TimeSpan as hour and minute numbers with unit labels, using one of three
 * layouts picked by XML size attributes. Whether durations appear as decimal hours or as hours and
 * minutes is read from PreferenceProvider once, in the constructor. setTime writes the value with
 * a minus sign only for negatives. setTimeSigned also adds a plus sign and colours the text green
 * or red by sign. setColor changes only the text colour, leaving the XML colour in mColor for
 * setTimeSigned to restore.
 */
package de.elsabex.mobile.presentation.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.TimeSpan;
import de.elsabex.mobile.preferences.PreferenceProvider;

public class TimerView extends LinearLayout {

    private Context mContext;

    private int mColor;
    /**
     * Read once at construction, so a later change of the preference affects only newly created
     * views.
     */
    private boolean mIsDecimalFormat;

    private TextView mHoursTextView;
    private TextView mHoursUnitTextView;
    private TextView mMinutesTextView;
    private TextView mMinutesUnitTextView;

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // Get all custom attributes from XML
        TypedArray custom = context.obtainStyledAttributes(attrs, R.styleable.clockOptions, 0, 0);

        mColor = custom.getColor(R.styleable.clockOptions_clockColor, context.getResources().getColor(android.R.color.holo_blue_light));
        boolean small = custom.getBoolean(R.styleable.clockOptions_small, false);
        boolean medium = custom.getBoolean(R.styleable.clockOptions_medium, false);
        boolean normal = (!small && !medium);

        custom.recycle();

        // Get Layout Inflater
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Set View size
        if (small) inflater.inflate(R.layout.digital_timer_small, this);
        if (medium) inflater.inflate(R.layout.digital_timer_medium, this);
        if (normal) inflater.inflate(R.layout.digital_timer, this);

        mIsDecimalFormat = PreferenceProvider.getDisplayAsDecimalFormat();

        // Load Views
        loadViews();
    }

    /**
     * The inflated layout must contain all four ids; otherwise findViewById returns null and the
     * setTextColor calls fail.
     */
    private void loadViews()
    {
        // Get TextViews
        mHoursTextView = (TextView)(findViewById(R.id.clockHours));
        mHoursUnitTextView = (TextView)(findViewById(R.id.clockHoursText));
        mMinutesTextView = (TextView)(findViewById(R.id.clockMinutes));
        mMinutesUnitTextView = (TextView)(findViewById(R.id.clockMinutesText));

        mHoursTextView.setTextColor(mColor);
        mHoursUnitTextView.setTextColor(mColor);
        mMinutesTextView.setTextColor(mColor);
        mMinutesUnitTextView.setTextColor(mColor);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(mHoursTextView.getText());
        text.append(mHoursUnitTextView.getText());
        text.append(mMinutesTextView.getText());
        text.append(mMinutesUnitTextView.getText());

        return text.toString();
    }

    /**
     * Unlike the constructor colour, this does not update mColor.
     */
    public void setColor(int color) {
        mHoursTextView.setTextColor(color);
        mHoursUnitTextView.setTextColor(color);
        mMinutesTextView.setTextColor(color);
        mMinutesUnitTextView.setTextColor(color);
    }

    public void setTime(TimeSpan modifiedValue) {
        // In decimal mode, the whole value and the unit "h" go in the hour views and the minute
        // views are cleared.
        if (mIsDecimalFormat) {
            mHoursTextView.setText(modifiedValue.toDecimalString());
            mHoursUnitTextView.setText("h");
            mMinutesTextView.setText("");
            mMinutesUnitTextView.setText("");
        }
        else {
            StringBuilder str = new StringBuilder();
            // The sign is taken from the total, not from the truncated hours. A span of minus half
            // an hour therefore shows "−0", even though the cast below gives 0.
            if (modifiedValue.TotalMilliseconds() < 0) {
                str.append('\u2212');
            }
            // The int cast truncates toward zero, so a TotalHours of 2.75 shows "2". Minutes are
            // shown as the absolute value of Minutes(), padded to two digits.
            str.append(String.format("%d", Math.abs((int) modifiedValue.TotalHours())));
            mHoursTextView.setText(str.toString());
            mHoursUnitTextView.setText("H");
            mMinutesTextView.setText(String.format("%02d", Math.abs(modifiedValue.Minutes())));
            mMinutesUnitTextView.setText("MIN");
        }
    }

    public void setTimeSigned(TimeSpan modifiedValue) {
        // Resetting to mColor first means a value of zero, which matches neither check below, does
        // not keep the green or red from an earlier call.
        setColor(mColor);
        if (mIsDecimalFormat) {
            mHoursTextView.setText(modifiedValue.toDecimalSignedString());
            mHoursUnitTextView.setText("h");
            mMinutesTextView.setText("");
            mMinutesUnitTextView.setText("");
        }
        else {
            StringBuilder str = new StringBuilder();
            // Positive values get '+' and negative ones the U+2212 minus sign; zero gets neither.
            if (modifiedValue.TotalSeconds() > 0) {
                str.append('+');
            }
            if (modifiedValue.TotalSeconds() < 0) {
                str.append('\u2212');
            }
            str.append(String.format("%d", Math.abs((int) modifiedValue.TotalHours())));
            mHoursTextView.setText(str.toString());
            mHoursUnitTextView.setText("H");
            mMinutesTextView.setText(String.format("%02d", Math.abs(modifiedValue.Minutes())));
            mMinutesUnitTextView.setText("MIN");
        }

        // The colour follows the same sign test as the prefix and is applied after the texts in
        // both formats.
        if (modifiedValue.TotalSeconds() > 0) {
            setColor(getResources().getColor(R.color.material_green_500));
        }
        if (modifiedValue.TotalSeconds() < 0) {
            setColor(getResources().getColor(R.color.material_red_500));
        }
    }
}
