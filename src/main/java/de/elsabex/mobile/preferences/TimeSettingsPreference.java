/*
 * Shows a dialog for per-weekday working time and break, maximum worktime, initial flextime and
 * two switches, and writes the edited values back. A click inflates the layout,
 * updateLayoutContent fills it from PreferenceProvider, and the save button runs
 * storeSettingsFromUI and then persists PreferenceProvider.mStoredTimeSettings. Weekday values
 * live in that shared object, indexed 0 to 6 from the calendar's first day of the week. The other
 * values go straight through storePreference, as milliseconds or booleans.
 */
package de.elsabex.mobile.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableRow;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.TimeSpan;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/*
 * Preference for the configuration of time spans for each day
 */
public class TimeSettingsPreference extends Preference {
	
	/**
	 * Set again on every click; both the fill and the store method read from it, so they only work
	 * after onClick has inflated a layout.
	 */
	ViewGroup mRootView;
	
	Context mContext;
	LayoutInflater mInflater;
	
	
	public TimeSettingsPreference(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		mContext = context;
		// The inflater is fetched once here and reused for every dialog opened.
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	protected void onClick() {
		
		// A fresh layout is built per click, so edits from a dialog closed without saving are not
		// carried over.
		View layout = mInflater.inflate(R.layout.preference_time_settings, null);
		mRootView = (ViewGroup)layout.findViewById(R.id.contentLayout);
		
		updateLayoutContent();
		
		new AlertDialog.Builder(mContext)
			.setTitle( mContext.getString(R.string.preference_timesettings) )
			.setPositiveButton( mContext.getString(R.string.label_save), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// The weekday fields only change the shared in-memory object, so they must be
					// copied in before the next line persists it; the other settings are already
					// written inside storeSettingsFromUI.
					storeSettingsFromUI();
					PreferenceProvider.storeTimeSettings(mContext, PreferenceProvider.mStoredTimeSettings);
				}
			})
			.setView(layout)
			.show();
	}
	
	/**
	 * Weekday rows are children 1 to 7 of timeLayout, in week order from the locale's first day;
	 * child 8 holds the maximum worktime and child 9 the initial flextime.
	 */
	private void updateLayoutContent() {
		
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		
		// rewind to the first day of the current week
		while(c.getFirstDayOfWeek()!=c.get(Calendar.DAY_OF_WEEK))
			c.add(Calendar.DAY_OF_MONTH, -1);
		
		ViewGroup timeLayout = (ViewGroup)mRootView.findViewById(R.id.timeLayout);
		// Day index 0 is the first day of the week, matching mWorkdays and the mTimeSettings list;
		// with Monday first, day 2 is Wednesday, shown in row 3.
		for(int day=0; day<7; day++) {
			
			TableRow row = (TableRow)timeLayout.getChildAt(day+1);
			
			CheckBox cb = (CheckBox)row.findViewById(R.id.day);
			cb.setText(c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
			cb.setChecked(PreferenceProvider.mStoredTimeSettings.mWorkdays[day]);
			
			EditText t = (EditText)row.findViewById(R.id.workinghours);
			// The duration is split into a whole-hours field here and a minutes field below;
			// storeSettingsFromUI adds the two back together.
			t.setText(Long.toString(PreferenceProvider.getWorkingHours(c.getTime()).TotalHours()));
			
			t = (EditText)row.findViewById(R.id.workingminutes);
			t.setText(Integer.toString(PreferenceProvider.getWorkingHours(c.getTime()).Minutes()));
			
			t = (EditText)row.findViewById(R.id.workbreak);
			t.setText(Long.toString(PreferenceProvider.getWorkBreak(c.getTime()).TotalMinutes()));
			
			// Moving one day per row keeps the row label and the date passed to the getters
			// aligned.
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		TableRow row = (TableRow)timeLayout.getChildAt(8);
		EditText t = (EditText)row.findViewById(R.id.maxworkinghours);
		t.setText(Long.toString(PreferenceProvider.getMaxWorktime().TotalHours()));
		
		t = (EditText)row.findViewById(R.id.maxworkingminutes);
		t.setText(Integer.toString(PreferenceProvider.getMaxWorktime().Minutes()));
		
		row = (TableRow)timeLayout.getChildAt(9);
		t = (EditText)row.findViewById(R.id.flextimehours);
		t.setText(Long.toString(PreferenceProvider.getInitialFlextime().TotalHours()));
		
		t = (EditText)row.findViewById(R.id.flextimeminutes);
		t.setText(Integer.toString(PreferenceProvider.getInitialFlextime().Minutes()));
		
		Switch s = (Switch)mRootView.findViewById(R.id.breakDeduction);
		s.setChecked(PreferenceProvider.getFlatBreakDeduction());
		
		s = (Switch)mRootView.findViewById(R.id.ignoreInterrupts);
		s.setChecked(PreferenceProvider.getIgnoreDayInterrupts());
	}
	
	/**
	 * Hours fields are parsed as decimals and stored in milliseconds, then the minutes field is
	 * added on top; hours 7 and minutes 30 give 25,200,000 + 1,800,000 = 27,000,000 ms. When both
	 * hours and minutes are empty, the old value stays untouched.
	 */
	private void storeSettingsFromUI() {
		
		ViewGroup timeLayout = (ViewGroup)mRootView.findViewById(R.id.timeLayout);
		for(int day=0; day<7; day++) {
			
			TableRow row = (TableRow)timeLayout.getChildAt(day+1);
			
			CheckBox cb = (CheckBox)row.findViewById(R.id.day);
			PreferenceProvider.mStoredTimeSettings.mWorkdays[day] = cb.isChecked();
			
			EditText t = (EditText)row.findViewById(R.id.workinghours);
			String str = t.getText().toString();
			
			if(str!=null && !str.isEmpty()) {
				
				TimeSpan ts = TimeSpan.FromHours(Double.parseDouble(str));
				// Index 0 of each day's entry holds the working time and index 1 the break, both
				// in milliseconds.
				PreferenceProvider.mStoredTimeSettings.mTimeSettings.get(day)[0] = ts.TotalMilliseconds();
			}
			else if(((EditText)row.findViewById(R.id.workingminutes)).length() > 0) {
				
				// An empty hours field beside minutes counts as 0 hours, so the minutes are not
				// added to the stored worktime.
				PreferenceProvider.mStoredTimeSettings.mTimeSettings.get(day)[0] = 0;
			}
			
			t = (EditText)row.findViewById(R.id.workingminutes);
			str = t.getText().toString();
			
			if(str!=null && !str.isEmpty()) {
				
				TimeSpan minutes = TimeSpan.FromMinutes(Double.parseDouble(str));
				// The minutes are added to whatever index 0 holds after the hours step, so that
				// step has to come first.
				TimeSpan worktime = TimeSpan.FromMilliseconds(PreferenceProvider.mStoredTimeSettings.mTimeSettings.get(day)[0]).Add(minutes);
				
				PreferenceProvider.mStoredTimeSettings.mTimeSettings.get(day)[0] = worktime.TotalMilliseconds();
			}
			
			t = (EditText)row.findViewById(R.id.workbreak);
			str = t.getText().toString();
			
			if(str!=null && !str.isEmpty()) {
				
				TimeSpan ts = TimeSpan.FromMinutes(Double.parseDouble(str));
				// The break is entered in minutes only; 45 becomes 2,700,000 ms.
				PreferenceProvider.mStoredTimeSettings.mTimeSettings.get(day)[1] = ts.TotalMilliseconds();
			}
		}
		
		//Max worktime
		TableRow row = (TableRow)timeLayout.getChildAt(8);
		EditText t = (EditText)row.findViewById(R.id.maxworkinghours);
		String str = t.getText().toString();
		
		if(str!=null && !str.isEmpty()) {
			
			TimeSpan ts = TimeSpan.FromHours(Double.parseDouble(str));
			PreferenceProvider.storePreference("timesettings_max_worktime", ts.TotalMilliseconds());
		}
		else if(((EditText)row.findViewById(R.id.maxworkingminutes)).length() > 0) {
			
			// As for the days, an empty hours field beside minutes counts as 0 hours.
			PreferenceProvider.storePreference("timesettings_max_worktime", 0L);
		}
		
		t = (EditText)row.findViewById(R.id.maxworkingminutes);
		str = t.getText().toString();
		
		if(str!=null && !str.isEmpty()) {
			
			TimeSpan ts = TimeSpan.FromMinutes(Double.parseDouble(str));
			// Relies on getMaxWorktime returning the hours value stored just above, so that write
			// must stay before this one.
			PreferenceProvider.storePreference("timesettings_max_worktime", 
										       PreferenceProvider.getMaxWorktime().Add(ts).TotalMilliseconds());
		}
		
		//Initial flextime
		row = (TableRow)timeLayout.getChildAt(9);
		t = (EditText)row.findViewById(R.id.flextimehours);
		str = t.getText().toString();
		
		if(str!=null && !str.isEmpty()) {
			
			TimeSpan ts = TimeSpan.FromHours(Double.parseDouble(str));
			PreferenceProvider.storePreference("timesettings_initial_flextime", ts.TotalMilliseconds());
		}
		else if(((EditText)row.findViewById(R.id.flextimeminutes)).length() > 0) {
			
			// An empty hours field beside filled minutes resets the flextime to 0 before the
			// minutes are added below.
			PreferenceProvider.storePreference("timesettings_initial_flextime", 0L);
		}
		
		t = (EditText)row.findViewById(R.id.flextimeminutes);
		str = t.getText().toString();
		
		if(str!=null && !str.isEmpty()) {
			
			TimeSpan ts = TimeSpan.FromMinutes(Double.parseDouble(str));
			PreferenceProvider.storePreference("timesettings_initial_flextime", 
										       PreferenceProvider.getInitialFlextime().Add(ts).TotalMilliseconds());
		}
		
		Switch s = (Switch)mRootView.findViewById(R.id.breakDeduction);
		// Switch states are stored directly as booleans, not through mStoredTimeSettings.
		PreferenceProvider.storePreference("timesettings_flat_break_deduction", s.isChecked());
		
		s = (Switch)mRootView.findViewById(R.id.ignoreInterrupts);
		PreferenceProvider.storePreference("timesettings_ignore_day_interrupts", s.isChecked());
	}
}
