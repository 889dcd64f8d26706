/*
 * Exports the recorded days in a date range as an XLS workbook, on the IntentService worker
 * thread. The output is either a local file given by URI or an existing Google Drive file given by
 * an encoded DriveId. onHandleIntent reads the request from the intent extras, picks the output
 * stream and hands it to writeXls. It then closes the stream and commits the Drive contents before
 * it disconnects the client. An optional ResultReceiver gets STATUS_RUNNING first and
 * STATUS_FINISHED last, with STATUS_ERROR between them when connecting or writing fails, and each
 * outcome is also written to the EventLog.
 */
package de.elsabex.mobile.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import jxl.write.WriteException;

public class ExportService extends IntentService {

    /**
     * Result codes sent to the caller's ResultReceiver; an error also carries its message in the
     * bundle under the key "error".
     */
    public final static int STATUS_RUNNING = 0;
    public final static int STATUS_FINISHED = 1;
    public final static int STATUS_ERROR = 2;

    private ResultReceiver mResultReceiver;
    /**
     * Built on first use and reused while this service instance lives; onHandleIntent disconnects
     * it after each Drive export, and getGoogleApiClient connects it again on the next.
     */
    private GoogleApiClient mGoogleApiClient;

    public ExportService() {
        super(ExportService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DriveContents driveContents = null;
        mResultReceiver = intent.getParcelableExtra("resultreceiver");
        String fileUri = intent.getStringExtra("file");
        String fileId = intent.getStringExtra("drivefile");
        // The range bounds are epoch milliseconds, and a missing bound defaults to 0, the epoch
        // itself.
        long from = intent.getLongExtra("from", 0);
        long to = intent.getLongExtra("to", 0);
        OutputStream outputStream = null;
        sendResult(STATUS_RUNNING, null);
        GoogleApiClient driveClient = null;
        try {
            if (fileUri != null) {
                File file = new File(Uri.parse(fileUri).getPath());
                outputStream = new FileOutputStream(file);
            }
            // If the client fails to connect, getGoogleApiClient has already reported the error
            // and outputStream keeps its earlier value, so without a file extra nothing is written
            // and no success is logged.
            if (fileId != null) {
                driveClient = getGoogleApiClient();
                if (driveClient.isConnected()) {
                    // The extra holds a DriveId in encoded string form; the file is opened
                    // write-only, and await blocks this worker thread until the contents are
                    // available.
                    DriveId id = DriveId.decodeFromString(fileId);
                    DriveFile file = Drive.DriveApi.getFile(driveClient, id);
                    DriveApi.DriveContentsResult result =
                            file.open(driveClient, DriveFile.MODE_WRITE_ONLY, null).await();
                    driveContents = result.getDriveContents();
                    outputStream = driveContents.getOutputStream();
                }
            }
            // With neither extra given there is no stream, so nothing is exported or logged, yet
            // the caller still gets STATUS_RUNNING and STATUS_FINISHED.
            if (outputStream != null) {
                writeXls(outputStream, from, to);
                EventLog.log(getString(R.string.event_export),
                        getString(R.string.export_success),
                        R.drawable.ic_event_export_32);
            }
        } catch (Exception e) {
            String errorMessage = String.format("%s %s",
                    getString(R.string.export_error),
                    e.getLocalizedMessage());
            EventLog.log(getString(R.string.event_export),
                    errorMessage,
                    R.drawable.ic_event_error_32);
            sendResult(STATUS_ERROR, errorMessage);
            // A failed write is discarded, so it does not replace the Drive file's contents.
            if (driveContents != null) {
                driveContents.discard(driveClient);
                driveContents = null;
            }
        } finally {
            // jxl leaves the stream open, so it is closed here, also after an error.
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                // Nothing more is written to it.
            }
            // commit is what saves the written bytes to Drive. It runs and finishes before
            // disconnect because it needs the connected client.
            if (driveContents != null)
                driveContents.commit(driveClient, null).await();
            if (driveClient != null)
                driveClient.disconnect();
        }
        // Sent on every path, also after STATUS_ERROR, so a receiver can treat it as the end of
        // the request.
        sendResult(ExportService.STATUS_FINISHED, null);
        stopSelf();
    }

    private GoogleApiClient getGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .build();
        }
        // blockingConnect waits on this worker thread. On failure the error is logged and sent,
        // but the unconnected client is still returned, so the caller must check isConnected
        // before using it.
        if (!mGoogleApiClient.isConnected()) {
            ConnectionResult connectionResult = mGoogleApiClient.blockingConnect();
            if (connectionResult.getErrorCode() != ConnectionResult.SUCCESS) {
                String errorMessage = String.format("%s %s",
                        getString(R.string.export_error),
                        ConnectionErrorMessages.getErrorString(
                                this, connectionResult.getErrorCode()));
                EventLog.log(getString(R.string.event_export),
                        errorMessage,
                        R.drawable.ic_event_error_32);
                sendResult(STATUS_ERROR, errorMessage);
            }
        }
        return mGoogleApiClient;
    }

    private void sendResult(int resultCode, String errorMessage) {
        if (mResultReceiver != null) {
            // Without a message, the shared empty bundle is sent and no new bundle is allocated.
            Bundle b = Bundle.EMPTY;
            if (errorMessage != null) {
                b = new Bundle();
                b.putString("error", errorMessage);
            }
            mResultReceiver.send(resultCode, b);
        }
    }

    private void writeXls(OutputStream outputStream, long start, long end) throws IOException, WriteException {

        // Start and end become Date values for the service's day query, and XlsWriter writes the
        // resulting days as one workbook.
        List<Day> days = ElsaBexService.getInstance().getDays(new Date(start), new Date(end));
        XlsWriter xlsWriter = new XlsWriter(this);
        xlsWriter.writeToStream(outputStream, days);
    }

}
