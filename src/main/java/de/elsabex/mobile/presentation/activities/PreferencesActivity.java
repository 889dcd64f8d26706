package de.elsabex.mobile.presentation.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.google.android.gms.drive.DriveId;

import de.elsabex.mobile.R;
import de.elsabex.mobile.preferences.BackupRestoreSettingsPreference;
import de.elsabex.mobile.preferences.NotificationSettingsPreference;
import de.elsabex.mobile.preferences.PreferenceProvider;
import de.elsabex.mobile.preferences.WorkplaceSettingsPreference;

/**
 * Hosts the preference screen. The custom preferences use this activity as their context, and
 * the results of the pickers and Drive dialogs they start come back here and are passed on to
 * them.
 */
public class PreferencesActivity extends PreferenceActivity {

    private NfcAdapter mNfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NotificationSettingsPreference reads the stored ringtone in its constructor.
        PreferenceProvider.setContext(this);
        addPreferencesFromResource(R.xml.preferences);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While this screen is shown, tags come to onNewIntent instead of NFCActivity, so a tag
        // being registered does not toggle logging.
        if (mNfcAdapter != null) {
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mNfcAdapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, 0), null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * The tag id goes to the workplace preference, which takes it only while it waits for a scan.
     * It is written as NFCActivity writes it, so the stored id matches what NFCActivity compares.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id != null) {
            ((WorkplaceSettingsPreference) findPreference(PreferenceProvider.WORKPLACE_SETTINGS))
                    .onNFCTagScanned(NFCActivity.ByteArrayToHexString(id));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        BackupRestoreSettingsPreference backupRestore =
                (BackupRestoreSettingsPreference) findPreference(PreferenceProvider.BACKUPRESTORE_SETTINGS);

        if (requestCode == NotificationSettingsPreference.REQUEST_CODE) {
            Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            ((NotificationSettingsPreference) findPreference(PreferenceProvider.NOTIFICATION_SETTINGS))
                    .onRingtoneChanged(ringtone);
        } else if (requestCode == BackupRestoreSettingsPreference.FILE_REQUEST_CODE) {
            backupRestore.onFileSelected(data.getData());
        } else if (requestCode == BackupRestoreSettingsPreference.DRIVE_FILE_REQUEST_CODE) {
            DriveId driveId = data.getParcelableExtra("response_drive_id");
            backupRestore.onDriveFileSelected(driveId);
        } else if (requestCode == BackupRestoreSettingsPreference.DRIVE_CONNECTION_REQUEST) {
            backupRestore.onConnectionErrorResolved();
        }
    }
}
