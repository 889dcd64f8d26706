/*
 * Provides a settings entry whose dialog edits the notification ringtone, volume, vibration,
 * lock-screen display and the week and month work-time switches. Each click reloads the stored
 * ringtone, fills the widgets from PreferenceProvider, and writes every value back when Save is
 * pressed. The ringtone comes from the system ringtone picker, launched on the hosting
 * PreferencesActivity with REQUEST_CODE. Its result enters through onRingtoneChanged, which
 * changes only the pending URI and its label until Save.
 */
package de.elsabex.mobile.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import de.elsabex.mobile.R;
import de.elsabex.mobile.presentation.activities.PreferencesActivity;

public class NotificationSettingsPreference extends Preference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
	Context mContext;
	LayoutInflater mInflater;
	ViewGroup mRootView;
	/**
	 * Pending ringtone choice; Uri.EMPTY stands for silent. It is saved only by storeSettings.
	 */
	Uri mRingtoneUri;

	public static int REQUEST_CODE = 4321;

	public NotificationSettingsPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRingtoneUri = PreferenceProvider.getRingtone();
	}

	@Override
	protected void onClick()
	{
		View layout = mInflater.inflate(R.layout.preference_notification_settings, null);
		mRootView = (ViewGroup) layout.findViewById(R.id.contentLayout);
		// Reloaded so that a ringtone picked in an earlier, unsaved dialog is discarded.
		mRingtoneUri = PreferenceProvider.getRingtone();

		updateLayoutContent();

		new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.preference_notificationsettings)).setPositiveButton(mContext.getString(R.string.label_save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				storeSettings();
			}
		}).setView(layout).show();
	}

	private void updateLayoutContent() {
		View ringtoneSelector = mRootView.findViewById(R.id.ringtoneSelectorLayout);
		ringtoneSelector.setOnClickListener(this);

		String ringtoneText = mContext.getString(R.string.preference_notificationsettings_ringtone_silent);
		// An empty URI, or one RingtoneManager cannot resolve, keeps the silent label.
		if ( ! mRingtoneUri.equals(Uri.EMPTY) ) {
			Ringtone ringtone = RingtoneManager.getRingtone(getContext(), mRingtoneUri);
			if ( ringtone != null ) {
				ringtoneText = ringtone.getTitle(mContext);
			}
		}
		TextView ringtoneTextView = (TextView)mRootView.findViewById(R.id.ringtone);
		ringtoneTextView.setText(ringtoneText);

		SeekBar seekBar = (SeekBar) mRootView.findViewById(R.id.seekBar);
		seekBar.setProgress(PreferenceProvider.getRingtoneVolume());
		seekBar.setOnSeekBarChangeListener(this);

		TextView seekBarValue = (TextView) mRootView.findViewById(R.id.seekBarValue);
		// The label is read back from the bar, so it shows the value the bar actually holds.
		seekBarValue.setText(Integer.toString(seekBar.getProgress()));

        Switch vibrate = (Switch)mRootView.findViewById(R.id.vibrate);
        vibrate.setChecked(PreferenceProvider.getVibrate());

        Switch showOnLockScreen = (Switch)mRootView.findViewById(R.id.showOnLockScreen);
        showOnLockScreen.setChecked(PreferenceProvider.getShowOnLockScreen());

        Switch weekworktime = (Switch)mRootView.findViewById(R.id.weekworktime);
        weekworktime.setChecked(PreferenceProvider.getWeekWorkReached());
        Switch monthworktime = (Switch)mRootView.findViewById(R.id.monthworktime);
        monthworktime.setChecked(PreferenceProvider.getMonthWorkReached());
	}

	private void storeSettings() {
		PreferenceProvider.storePreference("notificationsettings_ringtone", mRingtoneUri.toString());
		SeekBar seekBar = (SeekBar) mRootView.findViewById(R.id.seekBar);
		PreferenceProvider.storePreference("notificationsettings_ringtone_volume", seekBar.getProgress());
        Switch vibrate = (Switch)mRootView.findViewById(R.id.vibrate);
        PreferenceProvider.storePreference("notificationsettings_vibrate", vibrate.isChecked());
        Switch showOnLockScreen = (Switch)mRootView.findViewById(R.id.showOnLockScreen);
        PreferenceProvider.storePreference("notificationsettings_show_on_lockscreen", showOnLockScreen.isChecked());
        Switch weekworktime = (Switch)mRootView.findViewById(R.id.weekworktime);
        PreferenceProvider.storePreference("notificationsettings_week_work_reached", weekworktime.isChecked());
        Switch monthworktime = (Switch)mRootView.findViewById(R.id.monthworktime);
        PreferenceProvider.storePreference("notificationsettings_month_work_reached", monthworktime.isChecked());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress 0 is raised to 1, so the lowest stored volume is 1. setProgress(1) calls this
		// listener again, and dragging to 0 ends with the bar and label at 1.
		if ( progress == 0 ) {
			seekBar.setProgress(1);
		}

		TextView seekBarValue = (TextView) mRootView.findViewById(R.id.seekBarValue);
		seekBarValue.setText(Integer.toString(seekBar.getProgress()));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// NOOP
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// NOOP
	}

	@Override
	public void onClick(View view) {
		if ( view.getId() == R.id.ringtoneSelectorLayout ) {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			// The current URI preselects the matching entry, and the silent and default entries
			// are offered too.
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mRingtoneUri);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			((PreferencesActivity)mContext).startActivityForResult(intent, REQUEST_CODE);
		}
	}

	public void onRingtoneChanged(Uri ringtone) {
		mRingtoneUri = ringtone;
		// A null ringtone is treated as silent, which matches the Uri.EMPTY convention used
		// elsewhere.
		if ( mRingtoneUri == null ) {
			mRingtoneUri = Uri.EMPTY;
		}
		// Only the ringtone label is redrawn, so unsaved edits of volume and switches stay.
		Ringtone picked = mRingtoneUri.equals(Uri.EMPTY) ? null : RingtoneManager.getRingtone(getContext(), mRingtoneUri);
		((TextView)mRootView.findViewById(R.id.ringtone)).setText(picked != null ? picked.getTitle(mContext)
				: mContext.getString(R.string.preference_notificationsettings_ringtone_silent));
	}
}
