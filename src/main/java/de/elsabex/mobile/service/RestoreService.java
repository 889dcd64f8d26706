/*
 * Reads a backup or holiday file named by the incoming intent, either a local file given as a URI
 * string or a Google Drive file given as an encoded DriveId, and writes the resulting days through
 * the ElsaBexService instance. The file type comes from the local file name's extension or from
 * the Drive metadata, and selects the parser: CSV rows become days, while ICS events become public
 * holidays. Progress goes back through the intent's ResultReceiver: STATUS_RUNNING first,
 * STATUS_ERROR with an "error" string for each failure, then STATUS_FINISHED once the finally
 * block has released the reader and Drive resources.
 */
package de.elsabex.mobile.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.Presence;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.RRule;

/**
 * Restores days from a CSV backup or imports public holidays from an ICS file,
 * read either from a local file or from Google Drive.
 */
public class RestoreService extends IntentService {

    // Public macros.
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_FINISHED = 1;
    /**
     * A failed run sends STATUS_ERROR and afterwards still sends STATUS_FINISHED, so a listener
     * must not treat FINISHED alone as success.
     */
    public static final int STATUS_ERROR = 2;

    // Private macros.
    private static final String[] SUPPORTED_FILE_TYPES = new String[]{"csv", "ics"};

    /**
     * Instantiate.
     */
    public RestoreService() {
        super(RestoreService.class.getName());
    }

    /**
     * Restores from given *.csv or *.ics file.
     *
     * @param intent is the Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The caller must put a ResultReceiver under "resultreceiver"; it is used without a null
        // check right below.
        ResultReceiver receiver = intent.getParcelableExtra("resultreceiver");
        // Either extra may be absent; when both are set, the Drive branch runs second and its
        // reader and type replace the local ones.
        String localFile = intent.getStringExtra("file");
        String driveFileId = intent.getStringExtra("drivefile");
        // This value is not in SUPPORTED_FILE_TYPES, so if no source sets a type the invalid-file
        // error below is reported.
        String fileType = "UNDEFINED";
        Reader reader = null;
        GoogleApiClient googleDriveClient = null;
        DriveContents driveContents = null;

        // Notify user and notify status.
        Log.d("ElsaBexService.RestoreService", "Begin Restore.");
        receiver.send(STATUS_RUNNING, Bundle.EMPTY);

        try {
            // Perform local file restore?
            if (localFile != null) {
                // Get file reader.
                File file = new File(Uri.parse(localFile).getPath());
                String fileName = file.getName();
                // Takes the text after the last dot, lower-cased, so "days.backup.CSV" gives
                // "csv"; a name without a dot yields the whole name, which fails the type check.
                fileType = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
                reader = new FileReader(file);
            }

            // Perform Google Drive file restore?
            if (driveFileId != null) {
                // Connect to Google Drive API.
                googleDriveClient = new GoogleApiClient.Builder(this).addApi(Drive.API).addScope(Drive.SCOPE_FILE).build();
                // Blocks until connected, which is acceptable because onHandleIntent runs on the
                // IntentService worker thread.
                ConnectionResult connectionResult = googleDriveClient.blockingConnect();
                if (connectionResult.getErrorCode() == ConnectionResult.SUCCESS && googleDriveClient.isConnected()) {
                    // Get drive file.
                    DriveId id = DriveId.decodeFromString(driveFileId);
                    DriveFile driveFile = Drive.DriveApi.getFile(googleDriveClient, id);
                    DriveResource.MetadataResult metadataResult = driveFile.getMetadata(googleDriveClient).await();
                    fileType = metadataResult.getMetadata().getFileExtension().toLowerCase();

                    // Get drive file content and open reader.
                    DriveApi.DriveContentsResult contentsResult = driveFile.open(googleDriveClient, DriveFile.MODE_READ_ONLY, null).await();
                    driveContents = contentsResult.getDriveContents();
                    reader = new InputStreamReader(driveContents.getInputStream());
                } else {
                    // Connection unsuccessful.
                    String errorMsg = String.format("%s %s", getString(R.string.restore_error), ConnectionErrorMessages.getErrorString(this, connectionResult.getErrorCode()));
                    EventLog.log(getString(R.string.event_restore), errorMsg, R.drawable.ic_event_error_32);
                    Bundle bundle = new Bundle();
                    bundle.putString("error", errorMsg);
                    receiver.send(STATUS_ERROR, bundle);
                }
            }

            // Supported file type?
            if (Arrays.asList(SUPPORTED_FILE_TYPES).contains(fileType) && reader != null) {
                // Read file and store days in database to restore archive or import public holidays.
                if (fileType.equals(SUPPORTED_FILE_TYPES[0])) {
                    readCSV(reader);
                    EventLog.log(this.getString(R.string.event_restore), this.getString(R.string.restore_success), R.drawable.ic_event_restore_32);
                }
                if (fileType.equals(SUPPORTED_FILE_TYPES[1])) {
                    readICS(reader);
                    EventLog.log(this.getString(R.string.event_import), this.getString(R.string.import_success), R.drawable.ic_event_import_32);
                }
            } else {
                String errorString = String.format("%s %s", getString(R.string.restore_error), getString(R.string.error_invalidfile));
                EventLog.log(getString(R.string.event_restore), errorString, R.drawable.ic_event_error_32);
                Bundle bundle = new Bundle();
                bundle.putString("error", errorString);
                receiver.send(STATUS_ERROR, bundle);
            }
        } catch (UnsupportedClassVersionError e) {
            // Compatibility error.
            String errorString = String.format("%s %s", getString(R.string.restore_error), getString(R.string.error_version_mismatch));
            EventLog.log(getString(R.string.event_restore), errorString, R.drawable.ic_event_error_32);
            Bundle bundle = new Bundle();
            bundle.putString("error", errorString);
            receiver.send(STATUS_ERROR, bundle);
        } catch (Exception e) {
            // Error while opening or parsing restorable file.
            String errorString = String.format("%s %s", getString(R.string.restore_error), e.getLocalizedMessage());
            EventLog.log(getString(R.string.event_restore), errorString, R.drawable.ic_event_error_32);
            Bundle bundle = new Bundle();
            bundle.putString("error", errorString);
            receiver.send(STATUS_ERROR, bundle);
        } finally {
            // Release resources.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // The file was only read, so nothing is lost.
                }
            }
            if (driveContents != null) {
                // The contents were opened read-only, so discarding them only releases them
                // without committing anything.
                driveContents.discard(googleDriveClient);
            }
            if (googleDriveClient != null) {
                googleDriveClient.disconnect();
            }
        }

        // Notify user and notify status.
        receiver.send(STATUS_FINISHED, Bundle.EMPTY);
        Log.d("ElsaBexService.RestoreService", "End Restore.");

        // Stop service.
        stopSelf();
    }

    /**
     * Reads CSV file from given reader.
     *
     * @param reader is the reader for the CSV file.
     */
    private void readCSV(Reader reader) {
        // The whole reader is parsed into a list first, then all days are handed to the service in
        // a single call.
        CSVParser parser = new CSVParser();
        List<Day> days = parser.readFromReader(reader);
        ElsaBexService.getInstance().storeDays(days);
    }

    /**
     * Reads ICS file from given reader.
     *
     * @param reader is the reader for the ICS file.
     */
    private void readICS(Reader reader) throws IOException, ParserException {
        // Builds the iCalendar model from the reader; the loop reads only VEVENT components and
        // ignores any other kind.
        ElsaBexService service = ElsaBexService.getInstance();
        CalendarBuilder builder = new CalendarBuilder();
        Calendar calendar = builder.build(reader);
        Date dayStart;
        Day day;
        List<Day> holidays = new ArrayList<Day>();

        // For every item in calendar:
        ComponentList events = calendar.getComponents("VEVENT");
        // Each event contributes one day from its start date; later occurrences of a recurring
        // event are not expanded.
        for (Object event : events) {
            VEvent holiday = (VEvent) event;
            RRule recurrenceRule = (RRule) holiday.getProperty("RRULE");
            dayStart = holiday.getStartDate().getDate();

            // Does the holiday repeat yearly?
            if (recurrenceRule != null) {
                Recur recur = recurrenceRule.getRecur();

                // Yes. Override year to the current one.
                if (recur.getFrequency().equals("YEARLY")) {
                    // Month and day are kept and only the year is replaced by the current one;
                    // with the default lenient Calendar, February 29 moved into a non-leap year
                    // rolls over to March 1.
                    java.util.Calendar dayCalendar = java.util.Calendar.getInstance();
                    java.util.Calendar currentYearCal = java.util.Calendar.getInstance();
                    dayCalendar.setTime(dayStart);
                    dayCalendar.set(java.util.Calendar.YEAR, currentYearCal.get(java.util.Calendar.YEAR));
                    dayStart = dayCalendar.getTime();
                }
            }

            // Mark day as public holiday.
            day = service.getDayAt(new Date(dayStart.getTime()));
            day.mDayPresence = Presence.PublicHoliday;
            day.mNotes = holiday.getSummary().getValue();
            holidays.add(day);
        }
        // All holidays are written in one batch after the loop, so a parse failure above stores
        // none of them.
        service.storeDays(holidays);
    }
}
