/*
 * Shows LogEvents in a list: each row, inflated once and then reused, gets the event's time,
 * description, detail and icon, and one formatter serves all rows.
 */
package de.elsabex.mobile.presentation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.LogEvent;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * List adapter of the event log. EventLog stores the events newest first, so they are shown in
 * list order.
 */
public class EventLogViewAdapter extends ArrayAdapter<LogEvent> {

    private int mLayoutResourceId;
    /**
     * Short date with medium time, so seconds are shown; the default locale is read once, when the
     * adapter is built, so a later locale change shows only in a new adapter.
     */
    private DateFormat mFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT,
            DateFormat.MEDIUM, Locale.getDefault());

    public EventLogViewAdapter(Context context, int layoutResourceId, ArrayList<LogEvent> events) {
        super(context, layoutResourceId, events);
        mLayoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row already holds all four views; only when none is offered is one inflated,
        // unattached, as the list adds it.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(mLayoutResourceId, parent, false);
        }

        LogEvent event = getItem(position);
        ((TextView) row.findViewById(R.id.logTime)).setText(mFormatter.format(event.mTime));
        ((TextView) row.findViewById(R.id.logDescription)).setText(event.mDescription);
        ((TextView) row.findViewById(R.id.logDetail)).setText(event.mDetail);
        ((ImageView) row.findViewById(R.id.logIcon)).setImageResource(event.mImageResourceId);
        return row;
    }
}
