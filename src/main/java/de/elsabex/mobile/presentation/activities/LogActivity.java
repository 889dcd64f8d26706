/*
 * Shows the stored system events in a list. The list is rebuilt on every resume from
 * EventLog.readEvents, so events logged while the screen was away appear.
 */
package de.elsabex.mobile.presentation.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.LogEvent;
import de.elsabex.mobile.presentation.adapter.EventLogViewAdapter;
import de.elsabex.mobile.service.EventLog;

import java.util.ArrayList;

/** @desc Activity that displays system events to the user */
public class LogActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		setContentView(R.layout.activity_log);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reading here instead of in onCreate keeps the list current after returning to this
		// screen.
		ArrayList<LogEvent> events = EventLog.readEvents(this);
		ListView lv = (ListView) findViewById(R.id.events);
		EventLogViewAdapter adapter = new EventLogViewAdapter(this,
				R.layout.event_log_item, events);
		lv.setAdapter(adapter);
	}
}
