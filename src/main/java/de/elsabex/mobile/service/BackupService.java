/*
 * Writes every stored day as a CSV backup to a local file, a Google Drive file or both, running
 * each request on the IntentService worker thread so the blocking Drive and connection calls are
 * allowed. onHandleIntent reads the targets from the intent extras or, for an auto backup,
 * resolves a fixed ElsaBex/AutoBackup.csv location locally or on Drive. It then opens a writer and
 * hands it to writeCSV, which delegates to CSVParser. Progress goes to an optional ResultReceiver
 * through sendResult, outcomes go to EventLog, and the time of each run is stored in the
 * preferences.
 */
package de.elsabex.mobile.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.preferences.PreferenceProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.List;

public class BackupService extends IntentService {
	/**
	 * Status codes sent to the result receiver: RUNNING at the start of each request, ERROR on a
	 * failure, and FINISHED at the end of every request, so a failed run delivers ERROR followed
	 * by FINISHED.
	 */
	public static final int STATUS_RUNNING=0;
	public static final int STATUS_FINISHED=1;
	public static final int STATUS_ERROR=2;
	public static final String AUTO_BACKUP_FILENAME = "AutoBackup.csv";
	public static final String AUTO_BACKUP_FOLDER = "ElsaBex";
	
    public BackupService() {
        super(BackupService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in a field so that sendResult, including its calls from getGoogleApiClient, reports
        // to the receiver of the current request; it may be null.
        mResultReceiver = intent.getParcelableExtra("resultreceiver");
        String uriString = intent.getStringExtra("file");
        String driveFileId = intent.getStringExtra("drivefile");
        // Only read when isAutoBackup is true: 0 selects local storage, 1 selects Drive, and any
        // other value resolves no target.
        int backupTarget = intent.getIntExtra("backuptarget", 0);
        boolean isAutoBackup = intent.getBooleanExtra("isAutoBackup", false);
        
        Writer writer = null;
        GoogleApiClient client = null;
        DriveContents driveContents = null;
        
        sendResult(STATUS_RUNNING, null);
        try {
        	// For an auto backup the resolved location overwrites any file URI or Drive id passed
        	// in the intent.
        	if (isAutoBackup) {
	        	switch (backupTarget) {
				case 0: // local storage
					// When external storage is not mounted, the error is logged and uriString
					// keeps its value from the intent, which may be null.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						File backupFolder = new File(Environment.getExternalStorageDirectory(), AUTO_BACKUP_FOLDER);
						if (!backupFolder.exists()) {
							backupFolder.mkdirs();
						}
						File backupFile = new File(backupFolder.getAbsolutePath(), AUTO_BACKUP_FILENAME);
						uriString = Uri.fromFile(backupFile).toString();
					} else {
	        			EventLog.log(getString(R.string.event_backup), getString(R.string.error_nomedia), R.drawable.ic_event_error_32);
	        		}
					break;
				case 1: // Google Drive
					client = getGoogleApiClient();
					// create folder and file if they are not available.
					if (client.isConnected()) {
						DriveFolder driveFolder = getOrCreateDriveFolder(client, AUTO_BACKUP_FOLDER);
						DriveFile driveFile = getOrCreateDriveFile(client, driveFolder, AUTO_BACKUP_FILENAME);
						driveFileId = driveFile.getDriveId().encodeToString();
					}
					break;
				default:
					break;
				}
        	}
        	// If a Drive writer is opened below, it replaces this writer, so the CSV goes to only
        	// one target per run.
        	if (uriString != null) {
				File file = new File(Uri.parse(uriString).getPath());
				writer = new FileWriter(file);
			}
			if (driveFileId != null) {
				client = getGoogleApiClient();
				if (client.isConnected()) {
					DriveId driveId = DriveId.decodeFromString(driveFileId);
					DriveFile file = Drive.DriveApi.getFile(client, driveId);
					// await blocks until Drive returns the contents; opening in write-only mode
					// means the CSV replaces the whole file content.
					DriveApi.DriveContentsResult contentsResult = file.open(client, DriveFile.MODE_WRITE_ONLY, null).await();
					driveContents = contentsResult.getDriveContents();
					writer = new OutputStreamWriter(driveContents.getOutputStream());
				}
			}
            // The writer is null when no target could be resolved; nothing is written, but the
            // date is still stored and FINISHED is still sent below.
            if (writer != null) {
            	writeCSV(writer);
            	if (isAutoBackup) {
            		EventLog.log(getString(R.string.event_backup), getString(R.string.autobackup_success), R.drawable.ic_event_backup_32);
            	} else {
            		EventLog.log(getString(R.string.event_backup), getString(R.string.backup_success), R.drawable.ic_event_backup_32);
            	}
            }
        } catch (Exception ex) {
        	String errorMsg = String.format("%s %s", getString(R.string.backup_error), ex.getLocalizedMessage());
			EventLog.log(getString(R.string.event_backup), errorMsg, R.drawable.ic_event_error_32);
        	sendResult(STATUS_ERROR, errorMsg);
        	// A failed write is discarded, so it does not replace the previous Drive backup.
        	if (driveContents != null) {
        		driveContents.discard(client);
        		driveContents = null;
        	}
        } finally {
        	// Drive keeps written data only after commit, which must finish before the client
        	// disconnects.
        	if (driveContents != null) {
				driveContents.commit(client, null).await();
			}
        	if (client != null) {
        		client.disconnect();
        	}
        }
        
        PreferenceProvider.storePreference("BackupService.BackupDate", new Date().getTime());
        sendResult(STATUS_FINISHED, null);
        stopSelf();
    }
    
    /**
     * Builds the client lazily once per service instance and reuses it for later intents; every
     * request disconnects it in its finally block, so it is reconnected on each call.
     */
    private GoogleApiClient getGoogleApiClient() {
    	if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addApi(Drive.API)
					.addScope(Drive.SCOPE_FILE)
					.build();
		}
		// Connect the client synchronously and report a failed connection.
        if (!mGoogleApiClient.isConnected())  {
        	ConnectionResult result = mGoogleApiClient.blockingConnect();
        	// On failure the unconnected client is still returned after reporting, so callers must
        	// check isConnected before using it.
        	if (result.getErrorCode() != ConnectionResult.SUCCESS) {
        		String errorMsg = String.format("%s %s", getString(R.string.backup_error), 
        				ConnectionErrorMessages.getErrorString(this, result.getErrorCode()));
        		EventLog.log(getString(R.string.event_backup), errorMsg, R.drawable.ic_event_error_32);
        		sendResult(STATUS_ERROR, errorMsg);
        	}
        }
        return mGoogleApiClient;
    }
    
    private ResultReceiver mResultReceiver;
    
	private void sendResult(int resultCode, String error) {
		if (mResultReceiver != null) {
			// Without an error the receiver gets the shared empty bundle; otherwise the message is
			// stored under the key "error".
			Bundle bundle = Bundle.EMPTY;
			if (error != null) {
				bundle = new Bundle();
				bundle.putString("error", error);
			}
			mResultReceiver.send(resultCode, bundle);
		}
	}
	
	/**
	 * Exports every day held by ElsaBexService; the CSV writer closes the given writer.
	 */
	private void writeCSV(Writer writer) {
		ElsaBexService service = ElsaBexService.getInstance();
		List<Day> allDays = service.getAllDays();
		CSVParser parser = new CSVParser();
		parser.writeToWriter(writer, allDays);
	}
	
	/**
	 * Looks only among the children of the Drive root for a folder with this exact title and takes
	 * the first one that is not trashed. If the query fails or finds none, a new folder with that
	 * title is created in the root.
	 */
	private DriveFolder getOrCreateDriveFolder(GoogleApiClient client, String folderName) {
		DriveFolder folder = null;
		final DriveFolder rootFolder = Drive.DriveApi.getRootFolder(client);
		Query query = new Query.Builder()
				.addFilter(Filters.eq(SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE))
				.addFilter(Filters.eq(SearchableField.TITLE, folderName))
				.build();
		PendingResult<DriveApi.MetadataBufferResult> pendingResult = rootFolder.queryChildren(client, query);
		DriveApi.MetadataBufferResult result = pendingResult.await();
		if (result.getStatus().isSuccess()) {
			for (Metadata metaData : result.getMetadataBuffer()) {
				if (!metaData.isTrashed()) {
					folder = Drive.DriveApi.getFolder(client, metaData.getDriveId());
					break;
				}
			}
		}
		
        if (folder == null) {
			MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
					.setTitle(folderName)
					.build();
			PendingResult<DriveFolder.DriveFolderResult> folderPendingResult = rootFolder.createFolder(client, changeSet);
			DriveFolder.DriveFolderResult driveFolderResult = folderPendingResult.await();
			folder = driveFolderResult.getDriveFolder();
        }
        return folder;
	}
	
	/**
	 * Matches children of the folder by title alone, without a MIME filter. The loop does not
	 * stop, so the last non-trashed match wins. When nothing matches, it creates an empty
	 * text/plain file, whose contents onHandleIntent later fills through the file's encoded id.
	 */
	private DriveFile getOrCreateDriveFile(GoogleApiClient client, DriveFolder folder, String fileName) {
		DriveFile file = null;
		
		Query query = new Query.Builder()
		.addFilter(Filters.eq(SearchableField.TITLE, fileName))
		.build();
		PendingResult<DriveApi.MetadataBufferResult> pendingResult = folder.queryChildren(client, query);
		DriveApi.MetadataBufferResult result = pendingResult.await();
		if (result.getStatus().isSuccess()) {
			for (Metadata metaData : result.getMetadataBuffer()) {
				if (!metaData.isTrashed()) {
					file = Drive.DriveApi.getFile(client, metaData.getDriveId());
				}
			}
		}
		
		if (file == null) {
			DriveApi.DriveContentsResult newContentsResult = Drive.DriveApi.newDriveContents(client).await();
			DriveContents newContents = newContentsResult.getDriveContents();
			MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
			    .setTitle(fileName)
			    .setMimeType("text/plain")
			    .build();
			PendingResult<DriveFolder.DriveFileResult> filePendingResult = folder.createFile(client, changeSet, newContents);
			file = filePendingResult.await().getDriveFile();
		}
		
		return file;
	}

	private GoogleApiClient mGoogleApiClient;

}
