/*
 * Lets the user export bookings for a date range, taken from the FROM and TO intent extras, to
 * external storage, to a share target, or to a Drive file, and hands the work to ExportService.
 * The storage and send choices write a timestamped .xls into an ElsaBex folder. The Drive choice
 * connects a GoogleApiClient, opens Drive's create-file screen and passes the new file's encoded
 * DriveId. Both routes go through startService, whose result receiver shows a progress dialog on
 * RUNNING and dismisses it on ERROR or FINISHED. onFinish reads mFile and mSendFile, which only
 * the storage route sets, then either shares the file or shows a toast.
 */
package de.elsabex.mobile.presentation.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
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
import de.elsabex.mobile.service.EventLog;
import de.elsabex.mobile.service.ExportService;
import de.elsabex.mobile.service.ServiceResultReceiver;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** @desc Handles user input to export time booking for a given time span */
public class ExportActivity extends ActionBarActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {
	/**
	 * These request codes let onActivityResult tell a connection resolution apart from a Drive
	 * file creation.
	 */
	public static final int DRIVE_CONNECTION_REQUEST = 87654321;
	public static final int DRIVE_FILE_REQUEST_CODE = 987654321;
	/**
	 * These keys name epoch-millisecond extras, both in the incoming intent and in the intent sent
	 * to ExportService.
	 */
	public static final String FROM = "from", TO = "to";
	ProgressDialog mProgressDialog;
	ServiceResultReceiver mServiceResultReceiver;
	File mFile;
	boolean mSendFile;
	Date mFrom, mTo;
	GoogleApiClient mGoogleApiClient;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		setContentView(R.layout.activity_export);
		mFrom = new Date();
		mTo = new Date();
		
		// check parameters
		Intent i = getIntent();
		// Both extras must be present; if either is missing, both dates stay at the current time.
		if (i.hasExtra(FROM) && i.hasExtra(TO)) {
			mFrom = new Date(i.getLongExtra(FROM, new Date().getTime()));
			mTo = new Date(i.getLongExtra(TO, new Date().getTime()));
		}
		DateFormat dateformatter = SimpleDateFormat.getDateInstance(
				DateFormat.MEDIUM, Locale.getDefault());
		((TextView) findViewById(R.id.from)).setText(dateformatter
				.format(mFrom));
		((TextView) findViewById(R.id.to)).setText(dateformatter.format(mTo));
		findViewById(R.id.ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		RadioGroup rg = (RadioGroup) findViewById(R.id.target);
		// Send and sdcard fall through to the same storage route and differ only in mSendFile. Any
		// other id, including -1 when nothing is checked, closes the activity.
		switch (rg.getCheckedRadioButtonId()) {
		case R.id.send:
		case R.id.sdcard:
			// check presence of external media first
			String storageState = Environment.getExternalStorageState();
			if (storageState.equals(Environment.MEDIA_MOUNTED)) {
				// check folder, create if non-existent
				File folder = new File(
						Environment.getExternalStorageDirectory(), "ElsaBex");
				if (!folder.exists()) {
					folder.mkdirs();
				}
				// prepare filename with timestamp
				DateFormat dateformatter = new SimpleDateFormat(
						"yyyyMMdd_HHmmss", Locale.getDefault());
				// The pattern gives names of the form Export.yyyyMMdd_HHmmss.xls, with a
				// resolution of one second.
				String filename = "Export." + dateformatter.format(new Date())
						+ ".xls";
				// create file
				mFile = new File(folder.getAbsolutePath(), filename);
				// keep for later intent
				mSendFile = (R.id.send == rg.getCheckedRadioButtonId());
				// call service
				startService("file", Uri.fromFile(mFile).toString());
			} else {
				Toast.makeText(this,
						this.getString(R.string.error_nomedia),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.drive:
			// connect to drive
			if (mGoogleApiClient == null) { 
				// The client is built once and reused, so a repeated tap reconnects the same
				// client. The outcome arrives in onConnected or onConnectionFailed.
				mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Drive.API)
				.addScope(Drive.SCOPE_FILE)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
			}
			mGoogleApiClient.connect();
			break;
		default:
			finish();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// This runs after Drive has created empty contents. It hands them to Drive's create-file
		// screen so the user picks a name and folder, and the chosen file comes back to
		// onActivityResult under DRIVE_FILE_REQUEST_CODE.
		final ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
			@Override
			public void onResult(DriveApi.DriveContentsResult result) {
				MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
						.setMimeType(
								MimeTypeMap
										.getSingleton()
										.getMimeTypeFromExtension(
												"xls")).build();
				IntentSender intentSender = Drive.DriveApi
						.newCreateFileActivityBuilder()
						.setInitialMetadata(metadataChangeSet)
						.setInitialDriveContents(result.getDriveContents())
						.build(mGoogleApiClient);
				try {
					startIntentSenderForResult(intentSender,
							DRIVE_FILE_REQUEST_CODE, null, 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
					// A launch failure is only logged, and the activity stays open.
					EventLog.log(
							ExportActivity.this
									.getString(R.string.event_error),
							e.getLocalizedMessage(),
							R.drawable.ic_event_error_32);
				}
			}
		};
		// The request is asynchronous, so onConnected returns before the callback runs.
		Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(
				driveContentsCallback);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Google Play services in user interface
		if (!result.hasResolution()) {
			// This dialog uses request code 0, which onActivityResult does not match, although a
			// cancelled result still closes the activity.
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this,
					0).show();
		} else {
			try {
				// The user's resolution comes back under DRIVE_CONNECTION_REQUEST and leads to
				// onConnectionErrorResolved.
				result.startResolutionForResult(this, DRIVE_CONNECTION_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
				EventLog.log(this.getString(R.string.event_error),
						e.getLocalizedMessage(),
						R.drawable.ic_event_error_32);
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// do nothing
	}

	/**
	 * It reconnects only when the client is neither connecting nor connected, so connect is not
	 * called twice.
	 */
	public void onConnectionErrorResolved() {
		if (!mGoogleApiClient.isConnecting()
				&& !mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK
				&& requestCode == DRIVE_CONNECTION_REQUEST) {
			onConnectionErrorResolved();
		}
		if (resultCode == RESULT_OK
				&& requestCode == DRIVE_FILE_REQUEST_CODE) {
			// The create-file screen returns the new file's DriveId in this extra.
			DriveId driveId = data
					.getParcelableExtra("response_drive_id");
			onDriveFileSelected(driveId);
		}
		// RESULT_CANCELED from any request closes the activity.
		if(resultCode == RESULT_CANCELED) {
			finish();
		}
	}
	
	private void onDriveFileSelected(DriveId driveFileId) {
		// The Drive route passes the encoded DriveId under "drivefile", while the storage route
		// passes a file URI under "file".
		startService("drivefile", driveFileId.encodeToString());
	}

	private void onFinish() {
		if (mSendFile) {
			// create intent to send file
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFile));
			// The read grant lets the app the user chooses open the exported file.
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			sendIntent.setType(MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension("xls"));
			startActivity(Intent.createChooser(sendIntent,
					getString(R.string.export_send_with)));
		} else {
			Toast.makeText(ExportActivity.this,
					this.getString(R.string.operation_done),
					Toast.LENGTH_LONG).show();
		}
		// The activity closes in both branches.
		finish();
	}

	private void startService(String fileTpe, String fileUri) {
		// A Handler built with no arguments binds to the calling thread's looper. Here that is the
		// UI thread, so results arrive where dialogs and toasts can be shown.
		mServiceResultReceiver = new ServiceResultReceiver(new Handler());
		final Context activity = this;
		mServiceResultReceiver.setReceiver(new ServiceResultReceiver.Receiver() {
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				// process result data
				switch (resultCode) {
				// Finished and error dismiss the dialog that running created, so running must
				// arrive first.
				case ExportService.STATUS_RUNNING:
					// show progress
					mProgressDialog = ProgressDialog
							.show(activity,
									ExportActivity.this
											.getString(R.string.app_name),
									ExportActivity.this
											.getString(R.string.preference_backuprestore_inprogress));
					break;
				case ExportService.STATUS_ERROR:
					// remove progress
					mProgressDialog.dismiss();
					// error
					Toast.makeText(activity,
							resultData.getString("error"), Toast.LENGTH_LONG)
							.show();
					break;
				case ExportService.STATUS_FINISHED:
					// remove progress
					mProgressDialog.dismiss();
					onFinish();
					break;
				}
			}
		});
		// start service
		Intent i = new Intent(this, ExportService.class);
		// The service reports RUNNING, ERROR or FINISHED back through this receiver.
		i.putExtra("resultreceiver", mServiceResultReceiver);
		i.putExtra(fileTpe, fileUri);
		i.putExtra(FROM, mFrom.getTime());
		i.putExtra(TO, mTo.getTime());
		startService(i);
	}
}
