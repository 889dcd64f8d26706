/*
 * Provides a settings entry whose dialog edits the backup period and backup target, shows the last
 * backup time, and starts backups or restores from a local file or from Drive. Choosing backup or
 * restore sets mCurrentMode. onConnected reads it to create a Drive file or open a Drive picker,
 * and startService reads it to launch BackupService or RestoreService. File, Drive and
 * connection-resolution requests go to the hosting activity, and their results come back through
 * onFileSelected, onDriveFileSelected and onConnectionErrorResolved. The context is cast to
 * PreferencesActivity, so this preference only works inside that activity.
 */
package de.elsabex.mobile.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

import de.elsabex.mobile.R;
import de.elsabex.mobile.presentation.activities.PreferencesActivity;
import de.elsabex.mobile.service.BackupService;
import de.elsabex.mobile.service.EventLog;
import de.elsabex.mobile.service.RestoreService;
import de.elsabex.mobile.service.ServiceResultReceiver;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BackupRestoreSettingsPreference extends Preference implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener
{
	/**
	 * Says which action the next Drive connection or service launch serves; with Undefined,
	 * onConnected only disconnects and startService launches nothing.
	 */
	public enum Mode {
		Undefined,
		Backup,
        Restore
	}

	Context mContext;
	LayoutInflater mInflater;
	/**
	 * Content layout of the most recently opened dialog; onClick replaces it and storeSettings
	 * reads the radio groups from it.
	 */
	ViewGroup mRootView;
	ServiceResultReceiver mServiceResultReceiver;
    /**
     * Built lazily on the first dialog and reused afterwards; it holds the file scope that both
     * the backup and restore flows need.
     */
    GoogleApiClient mGoogleApiClient;
	/**
	 * Assigned only when a service reports STATUS_RUNNING.
	 */
	ProgressDialog mProgressDialog;
    Mode mCurrentMode;

	/**
	 * Passed with startActivityForResult or startIntentSenderForResult so the host activity can
	 * tell which request a result belongs to.
	 */
	public static int FILE_REQUEST_CODE = 54321;
	public static int DRIVE_CONNECTION_REQUEST = 654321;
	public static int DRIVE_FILE_REQUEST_CODE = 7654321;

	public BackupRestoreSettingsPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCurrentMode = Mode.Undefined;
	}

	@Override
	protected void onClick()
	{
		// A fresh layout is inflated on every click, so the timestamp format pattern below always
		// starts from the layout text.
		View layout = mInflater.inflate(R.layout.preference_backuprestore_settings, null);
		mRootView = (ViewGroup) layout.findViewById(R.id.contentLayout);
		updateLayoutContent();

		new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.preference_backuprestoresettings))
                .setPositiveButton(mContext.getString(R.string.label_save), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						storeSettings();
					}
				})
                .setView(layout).show();

        if ( mGoogleApiClient == null ) {
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        // Reset so that a connection started before backup or restore is chosen just disconnects
        // in onConnected.
        mCurrentMode = Mode.Undefined;
	}

	@Override
	public void onClick(View view) {
		if ( view.getId() == R.id.backupButton ) {
			showBackupOptions();
		}

		// The holiday button opens the same restore choices as the restore button.
		if ( view.getId() == R.id.restoreButton || view.getId() == R.id.holidayButton ) {
            showRestoreOptions();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// Picking Drive connects at once while the mode is Undefined, so onConnected only
		// disconnects again; any account or permission resolution then happens through
		// onConnectionFailed before a backup is attempted.
		if ( R.id.drive == checkedId ) {
            mCurrentMode = Mode.Undefined;
			mGoogleApiClient.connect();
		}
	}

	private void updateLayoutContent() {
		RadioGroup backupPeriod = (RadioGroup)mRootView.findViewById(R.id.backupperiod);
		// The stored period is in days: 1, 7 and 30 map to daily, weekly and monthly, and any
		// other value leaves the layout's default selection.
		switch ( PreferenceProvider.getBackupPeriod() ) {
		case 1:
			backupPeriod.check(R.id.daily);
			break;
		case 7:
			backupPeriod.check(R.id.weekly);
			break;
		case 30:
			backupPeriod.check(R.id.monthly);
			break;
		}
		RadioGroup backupTarget = (RadioGroup)mRootView.findViewById(R.id.backuptarget);
		switch ( PreferenceProvider.getBackupTarget() ) {
		case 0:
			backupTarget.check(R.id.local);
			break;
		case 1:
			backupTarget.check(R.id.drive);
			break;
		}
		// The listener is attached after check(), so restoring the stored Drive target does not
		// trigger a connection.
		backupTarget.setOnCheckedChangeListener(this);

        // Set info box text
        String timeStamp = mContext.getString(R.string.default_novalue);
		// A value of 0 means no backup has been recorded, and the default no-value text is shown
		// instead.
		long timeStampLong = PreferenceProvider.getPreferenceInLong("BackupService.BackupDate", 0);
        if ( timeStampLong > 0 ) {
            timeStamp = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(new Date(timeStampLong));
        }
        TextView lastBackupTimestamp = (TextView) mRootView.findViewById(R.id.timestamp);
        // The layout text is used as the format pattern, with the timestamp filling its
        // placeholder; the cast expects plain String text.
        lastBackupTimestamp.setText(String.format((String) lastBackupTimestamp.getText(), timeStamp));

		ImageButton backupButton = (ImageButton)mRootView.findViewById(R.id.backupButton);
		backupButton.setOnClickListener(this);
		ImageButton restoreButton = (ImageButton)mRootView.findViewById(R.id.restoreButton);
		restoreButton.setOnClickListener(this);
		ImageButton holidaysButton = (ImageButton)mRootView.findViewById(R.id.holidayButton);
		holidaysButton.setOnClickListener(this);
    }

	/**
	 * Reverses the mapping in updateLayoutContent; if no radio button in a group is checked, that
	 * setting is left unchanged.
	 */
	private void storeSettings() {
		RadioGroup backupPeriod = (RadioGroup)mRootView.findViewById(R.id.backupperiod);
		switch ( backupPeriod.getCheckedRadioButtonId() ) {
		case R.id.daily:
			PreferenceProvider.storePreference("backuprestoresettings_period", 1);
			break;
		case R.id.weekly:
			PreferenceProvider.storePreference("backuprestoresettings_period", 7);
			break;
		case R.id.monthly:
			PreferenceProvider.storePreference("backuprestoresettings_period", 30);
			break;
		}
		RadioGroup backupTarget = (RadioGroup)mRootView.findViewById(R.id.backuptarget);
		switch ( backupTarget.getCheckedRadioButtonId() ) {
		case R.id.local:
			PreferenceProvider.storePreference("backuprestoresettings_target", 0);
			break;
		case R.id.drive:
			PreferenceProvider.storePreference("backuprestoresettings_target", 1);
			break;
		}
	}

	/**
	 * Item 0 writes a timestamped CSV to external storage at once, and item 1 goes through the
	 * Drive connection.
	 */
	private void showBackupOptions() {
        mCurrentMode = Mode.Backup;

        AlertDialog.Builder backupTargetBuilder = new AlertDialog.Builder(mContext);

		backupTargetBuilder.setTitle(mContext.getString(R.string.preference_backuprestore_target));

		backupTargetBuilder.setItems(R.array.backup_entries, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch ( which ) {
                    case 0:
						// "mounted" is the value of Environment.MEDIA_MOUNTED, meaning external
						// storage can be read and written.
						if ( Environment.getExternalStorageState().equals("mounted") ) {
							// Get folder
							File externalFolder = new File(Environment.getExternalStorageDirectory(), "ElsaBex");
							if ( !externalFolder.exists() ) {
								externalFolder.mkdirs();
							}

							// Get filename
							DateFormat dateTimeFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
							// The name has the form Backup.<yyyyMMdd_HHmmss>.csv, so backups taken
							// in different seconds get different files.
							String fileName = "Backup." + dateTimeFormatter.format(new Date()) + ".csv";
							File file = new File(externalFolder.getAbsolutePath(), fileName);

							startService("file", Uri.fromFile(file).toString());
						}
						else {
							Toast.makeText(mContext, mContext.getString(R.string.error_nomedia), Toast.LENGTH_LONG).show();
						}
						break;
					case 1:
                        // onConnected sees Mode.Backup and requests new Drive contents.
                        mGoogleApiClient.connect();
						break;
				}
			}
		});
		backupTargetBuilder.show();
	}

	private void showRestoreOptions() {
        mCurrentMode = Mode.Restore;

        AlertDialog.Builder restoreSourceBuilder = new AlertDialog.Builder(mContext);

		restoreSourceBuilder.setTitle(mContext.getString(R.string.preference_backuprestore_source));

		restoreSourceBuilder.setItems(R.array.restore_entries, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch ( which ) {
				case 0:
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // Text files: CSV backups and ICS holiday calendars both pass.
                    intent.setType("text/*");
                    // Limits the picker to documents that can be opened as a stream.
                    intent.addCategory(Intent.CATEGORY_OPENABLE);

                    // Force a chooser so a file manager is shown
                    try {
                        ((PreferencesActivity) mContext).startActivityForResult(
                                Intent.createChooser(intent, mContext.getString(R.string.preference_backuprestore_source)),
                                FILE_REQUEST_CODE);
                    }
                    catch (ActivityNotFoundException e) {
                        // Reached when no activity can handle the chooser.
                        Toast.makeText(mContext, mContext.getString(R.string.error_nofilemanager), Toast.LENGTH_LONG).show();
                    }
					break;
				case 1:
                    // onConnected sees Mode.Restore and opens the Drive file picker.
                    mGoogleApiClient.connect();
					break;
				}
			}
		});
		restoreSourceBuilder.show();
	}

	/**
	 * fileTpe becomes the extra key ("file" or "drivefile") and fileUri its value; the service is
	 * chosen from mCurrentMode.
	 */
	private void startService(String fileTpe, String fileUri) {
		// The Handler binds to the calling thread's looper, so results arrive on that thread and
		// can update dialogs and toasts.
		mServiceResultReceiver = new ServiceResultReceiver(new Handler());
		mServiceResultReceiver.setReceiver(new ServiceResultReceiver.Receiver() {
			public void onReceiveResult(int resultCode, Bundle resultData) {
				// Result codes from the services (RestoreService sends the same values): running
				// opens the progress dialog, finished ends it with a done toast, and error ends it
				// with the message under "error". The done toast appears only while the dialog is
				// still showing.
				switch ( resultCode ) {
				case BackupService.STATUS_RUNNING:
					mProgressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.app_name), mContext.getString(R.string.preference_backuprestore_inprogress));
					break;
				case BackupService.STATUS_FINISHED:
					if ( mProgressDialog.isShowing() ) {
						mProgressDialog.dismiss();
						Toast.makeText(mContext, mContext.getString(R.string.operation_done), Toast.LENGTH_LONG).show();
					}
					break;
				case BackupService.STATUS_ERROR:
					mProgressDialog.dismiss();
					Toast.makeText(mContext, resultData.getString("error"), Toast.LENGTH_LONG).show();
					break;
				}
			}
		});

		// With Mode.Undefined the intent stays null and no service is started.
		Intent startServiceIntent = null;
		switch ( mCurrentMode ) {
			case Backup:
				startServiceIntent = new Intent(mContext, BackupService.class);
				break;
			case Restore:
				startServiceIntent = new Intent(mContext, RestoreService.class);
				break;
		}

		if ( startServiceIntent != null ) {
			startServiceIntent.putExtra("resultreceiver", mServiceResultReceiver);
			startServiceIntent.putExtra(fileTpe, fileUri);
			mContext.startService(startServiceIntent);
		}
	}

	/**
	 * Connects again only if the client is neither connecting nor connected; mCurrentMode is left
	 * unchanged, so the pending backup or restore goes on once the connection succeeds.
	 */
	public void onConnectionErrorResolved() {
        if ( !mGoogleApiClient.isConnecting() && ! mGoogleApiClient.isConnected() ) {
            mGoogleApiClient.connect();
        }
	}

	public void onFileSelected(Uri fileUri) {
		startService("file", fileUri.toString());
	}

	public void onDriveFileSelected(DriveId driveFileId) {
		// The DriveId is encoded to a string so it can travel as an intent extra.
		startService("drivefile", driveFileId.encodeToString());
	}

    @Override
    public void onConnected(Bundle connectionHint) {
        // In backup mode, empty contents are requested and handled in driveContentsCallback. In
        // restore mode, the Drive open-file picker is launched.
        switch ( mCurrentMode ) {
            case Backup:
                Drive.DriveApi.newDriveContents(mGoogleApiClient)
                        .setResultCallback(driveContentsCallback);
                break;
            case Restore:
                // Show google drive file dialog
                IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder().build(mGoogleApiClient);
                try {
                    ((PreferencesActivity)mContext).startIntentSenderForResult(intentSender, DRIVE_FILE_REQUEST_CODE, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    EventLog.log(mContext.getString(R.string.event_error), e.getLocalizedMessage(), R.drawable.ic_event_error_32);
                }

                // Intent is started, disconnect now
                mGoogleApiClient.disconnect();
                break;
            default:
                mGoogleApiClient.disconnect();
                break;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // When the failure has no resolution, the error dialog is shown and no further connection
        // is attempted.
        if (!connectionResult.hasResolution()) {
            // Show the localized error dialog.
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), (Activity) mContext, 0).show();
            return;
        }

        try {
            // Launches the resolution activity; its result arrives under DRIVE_CONNECTION_REQUEST.
            connectionResult.startResolutionForResult((Activity)mContext, DRIVE_CONNECTION_REQUEST);
        }
        catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            EventLog.log(mContext.getString(R.string.event_error), e.getLocalizedMessage(), R.drawable.ic_event_error_32);
        }
    }

    /**
     * Prepares a Drive create-file screen with a timestamped CSV name and the new contents, so the
     * user picks where to save it. Its result uses DRIVE_FILE_REQUEST_CODE, the same code as the
     * restore picker, so mCurrentMode decides which service runs when the file comes back.
     */
    final ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            // Create dialog to ask for file name
            MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                    .setTitle("Backup." + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".csv")
                    .setMimeType("text/plain").build();
            IntentSender intentSender = Drive.DriveApi
                    .newCreateFileActivityBuilder()
                    .setInitialMetadata(metadataChangeSet)
                    .setInitialDriveContents(result.getDriveContents())
                    .build(mGoogleApiClient);

            try {
                ((PreferencesActivity) mContext).startIntentSenderForResult(intentSender, DRIVE_FILE_REQUEST_CODE, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                EventLog.log(mContext.getString(R.string.event_error), e.getLocalizedMessage(), R.drawable.ic_event_error_32);
            }

            // Intent is started, disconnect from google API now
            mGoogleApiClient.disconnect();
        }
    };
}
