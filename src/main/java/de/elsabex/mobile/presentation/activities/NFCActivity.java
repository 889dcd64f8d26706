/*
 * Acts as a pass-through activity for NFC tag intents. On each resume it checks whether it was
 * launched by ACTION_TAG_DISCOVERED with automatic workplace detection enabled. If so, it turns
 * the tag id into an uppercase hex string and looks for it among the NFC ids of the workplaces set
 * up for detection. On a match it records an event and sends the start/stop action to
 * ElsaBexService; in every case the activity then finishes without showing anything.
 */
package de.elsabex.mobile.presentation.activities;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Workplace;
import de.elsabex.mobile.preferences.PreferenceProvider;
import de.elsabex.mobile.service.EventLog;
import de.elsabex.mobile.service.ElsaBexService;

import java.util.List;

public class NFCActivity extends Activity
{
    private static final String LOG_TAG = "ElsaBex.NFC";

    @Override
	public void onCreate(Bundle instance)
    {
        super.onCreate(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Sets the context first so that the preference reads below have one.
        PreferenceProvider.setContext(this);

        Intent intent = getIntent();
        String action = intent.getAction();
        if (action.equals(NfcAdapter.ACTION_TAG_DISCOVERED) &&
            PreferenceProvider.getAutomaticWorkplaceDetection())
        {
            byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            String tagAsString = ByteArrayToHexString(id);

            List<Workplace> workplaces = PreferenceProvider.getWorkplaces4NFCDetection();
            boolean isWorkplaceDetected = false;

            for ( Workplace coWorkplace : workplaces )
            {
                if ( isWorkplaceDetected )
                    break;

                for ( String coNFCId : coWorkplace.mNFCIds )
                {
                    // This is a plain equals, so a stored id matches only if it is written as
                    // uppercase hex pairs with no separators, which is the form
                    // ByteArrayToHexString produces.
                    if ( coNFCId.equals(tagAsString) )
                    {
                        isWorkplaceDetected = true;
                        break;
                    }
                }
            }

            if ( isWorkplaceDetected )
            {
                Log.d(LOG_TAG, "NFC.TAG_DISCOVERED");
                EventLog.log(this,
                        getString(R.string.event_nfc_tag_discovered),
                        tagAsString,
                        R.drawable.ic_event_nfc_32);

                // Start/stop logging
                Intent serviceIntent = new Intent(this, ElsaBexService.class);
                serviceIntent.setAction("de.elsabex.mobile.ACTION_ELSABEX_TOGGLE_START_STOP");
                startService(serviceIntent);
            }
        }

        // finish dummy activity
        finish();
    }

    /**
     * Builds two hex digits per byte, high nibble first; for example {0x04, (byte)0xA1} gives
     * "04A1", and an empty array gives "".
     */
    static String ByteArrayToHexString(byte [] inarray) {
        int i, j, in;
        String [] hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
        String out= "";

        for(j = 0 ; j < inarray.length ; ++j)
        {
            in = inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }
}
