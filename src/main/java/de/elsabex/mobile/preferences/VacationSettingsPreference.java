/*
 * Shows a dialog with four whole-number day counts for vacation, vacation carryover, shift
 * carryover and shift add-extra, filled from PreferenceProvider on click. The save button calls
 * storeSettings, which writes each field that has text under its own key through storePreference.
 * Closing the dialog any other way writes nothing.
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
import android.widget.EditText;

import de.elsabex.mobile.R;

/*
 * Preference for configuration of vacation and shift settings
 */
public class VacationSettingsPreference extends Preference {
	
	/**
	 * Set on each click; storeSettings reads from it, so it only works after onClick has inflated
	 * a layout.
	 */
	ViewGroup mRootView;
	
	Context mContext;
	LayoutInflater mInflater;
	
	
	public VacationSettingsPreference(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	protected void onClick() {
		
		// Inflated anew each time, so the fields always start from the stored values.
		View layout = mInflater.inflate(R.layout.preference_vacation_settings, null);
		mRootView = (ViewGroup)layout.findViewById(R.id.contentLayout);
		
		updateLayoutContent();
		
		new AlertDialog.Builder(mContext)
			.setTitle( mContext.getString(R.string.preference_vacationsettings) )
			.setPositiveButton( mContext.getString(R.string.label_save), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					storeSettings();
				}
			})
			.setView(layout)
			.show();
	}

	/**
	 * The same four field ids are read back in storeSettings, so the two methods must name the
	 * same views.
	 */
	private void updateLayoutContent() {
		
		EditText e = (EditText)mRootView.findViewById(R.id.vaction);
		e.setText( Integer.toString(PreferenceProvider.getNumberOfVacationDays()) );
		
		e = (EditText)mRootView.findViewById(R.id.carryover);
		e.setText( Integer.toString(PreferenceProvider.getNumberOfVacationCarryoverDays()) );
		
		e = (EditText)mRootView.findViewById(R.id.shiftdayoff);
		e.setText( Integer.toString(PreferenceProvider.getNumberOfShiftCarryoverDays()) );
		
		e = (EditText)mRootView.findViewById(R.id.addextra);
		e.setText( Integer.toString(PreferenceProvider.getNumberOfShiftDaysAddExtra()) );
	}
	
	private void storeSettings() {
		
		EditText vacation = (EditText)mRootView.findViewById(R.id.vaction);
		EditText carryover = (EditText)mRootView.findViewById(R.id.carryover);
		EditText shiftdayoff = (EditText)mRootView.findViewById(R.id.shiftdayoff);
		EditText addextra = (EditText)mRootView.findViewById(R.id.addextra);
		
		// empty fields keep their stored value
		String str = vacation.getText().toString();
		// Each key is written only when its own field has text, so clearing one field leaves the
		// others unaffected; Integer.parseInt turns "12" into 12.
		if(!str.isEmpty())
			PreferenceProvider.storePreference("vacationsettings_vacation",  Integer.parseInt(str));
		str = carryover.getText().toString();
		if(!str.isEmpty())
			PreferenceProvider.storePreference("vacationsettings_carryover", Integer.parseInt(str));
		str = shiftdayoff.getText().toString();
		if(!str.isEmpty())
			PreferenceProvider.storePreference("vacationsettings_shift_carryover", Integer.parseInt(str));
		str = addextra.getText().toString();
		if(!str.isEmpty())
			PreferenceProvider.storePreference("vacationsettings_shift_addextra", Integer.parseInt(str));
	}
	
}
