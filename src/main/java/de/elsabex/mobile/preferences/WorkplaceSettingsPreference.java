/*
 * A preference that, when clicked, opens a dialog for editing a copy of the stored workplaces and
 * writes that copy back only when Save is pressed. Adding a workplace asks for a name, then
 * connects a location client whose onConnected fills in the last known coordinates and appends the
 * workplace. Editing opens a second dialog whose radio group swaps in a detail panel for location,
 * wifi, NFC or all. The wifi and NFC panels start scans whose results land in mCurrentWorplace.
 * onClick() must run first, because every view handler relies on mWorkplaces, mWorkplacesRootView
 * and, for the edit views, mEditWorkplaceRootView.
 */
package de.elsabex.mobile.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.preference.Preference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Workplace;
import de.elsabex.mobile.service.EventLog;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One instance serves as the click, seek bar, radio group and location client listener, so every
 * handler shares the fields below and tells its source apart by view id or by callback type.
 */
public class WorkplaceSettingsPreference extends Preference implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * Built lazily on the first add click and reused for every later add, so its callbacks always
     * point at this instance.
     */
    private GoogleApiClient mGoogleApiClient;
    Context mContext;

    LayoutInflater mInflater;
    ViewGroup mWorkplacesRootView;
    ViewGroup mRootView;

    /**
     * Root of the most recently opened edit dialog; onProgressChanged, onCheckedChanged and the
     * wifi remove handler look up their views here, so they only work after an edit dialog has
     * been opened.
     */
    View mEditWorkplaceRootView;
    ArrayList<Workplace> mWorkplaces;
    /**
     * The workplace being added or edited; wifi scan results, scanned NFC ids and saved location
     * values are all written into it.
     */
    Workplace mCurrentWorplace;
    /**
     * Each of these panels holds only the latest inflation for its mode, replaced every time the
     * matching radio button is checked.
     */
    View mLocationView;
    View mNFCView;
    View mWifiView;

    WifiManager mWifiManager;
    ProgressDialog mProgressDialog;

    /**
     * True from the start of a wifi or NFC scan until its result is handled; it blocks a second
     * wifi scan and gates onNFCTagScanned.
     */
    boolean mScanPending;

    /**
     * Registered only by startWifiScan and unregistered on the first results broadcast, so each
     * scan is handled once.
     */
    BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                mContext.unregisterReceiver(mWifiReceiver);

                List<ScanResult> wifiScanresults = mWifiManager.getScanResults();

                // Merges by BSSID, and existing entries win: if the map holds a BSSID mapped to
                // "Office" and the scan reports the same BSSID as "Guest", "Office" stays.
                for (ScanResult result : wifiScanresults) {
                    if (!mCurrentWorplace.mWIFIAccessPoints.containsKey(result.BSSID)) {
                        mCurrentWorplace.mWIFIAccessPoints.put(result.BSSID, result.SSID);
                    }
                }

                // Rebuilds the whole list from the merged map, so earlier entries and new ones are
                // shown together in the wifi panel inflated most recently.
                ViewGroup wifiList = (ViewGroup) mWifiView.findViewById(R.id.wifiList);
                wifiList.removeAllViews();
                // Add wifi access points
                for (Map.Entry<String, String> accessPoint : mCurrentWorplace.mWIFIAccessPoints.entrySet()) {
                    addAccessPoint2WorkplaceView(accessPoint, wifiList);
                }

                mProgressDialog.dismiss();
                mScanPending = false;
            }
        }
    };

    /**
     * Caches the inflater and WifiManager once; every later inflation and scan goes through them.
     */
    public WorkplaceSettingsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected void onClick() {
        // Inflated fresh with no parent on each click, so no views from an earlier dialog are
        // reused.
        View preferenceView = mInflater.inflate(R.layout.preference_workplace_settings, null);
        mRootView = (ViewGroup) preferenceView.findViewById(R.id.contentLayout);
        mWorkplacesRootView = (ViewGroup) preferenceView.findViewById(R.id.workplaceLayout);

        // Clone the workplaces to edit them
        mWorkplaces = new ArrayList<>(PreferenceProvider.mStoredWorkplaceSettings.mWorkplaces.size());
        for(Workplace workplace : PreferenceProvider.mStoredWorkplaceSettings.mWorkplaces) {
            mWorkplaces.add(workplace.clone());
        }

        // Must run after mWorkplaces is filled, since it draws one row per entry.
        updateLayoutContent();

        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.preference_workplacesettings_title))
                .setPositiveButton(mContext.getString(R.string.label_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only this path replaces the stored list. Dismissing the dialog leaves it
                    // untouched, although edits were already made to the objects returned by
                    // clone().
                    storeSettings();
                }
            }).setView(preferenceView).show();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.addWorkplace:
                // Created once per preference and reused for every later add.
                if (mGoogleApiClient == null) {
                    mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
                }

                final EditText input = new EditText(mContext);
                input.setText(mContext.getString(R.string.preference_workplacesettings_workplace_name_default));
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getString(R.string.preference_workplacesettings_workplace_name));
                builder.setView(input);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new workplace is only put into the list by onConnected, so if the
                        // connection fails the name is dropped.
                        mCurrentWorplace = new Workplace();
                        mCurrentWorplace.mName = input.getText().toString();
                        // Connecting is asynchronous; the result arrives in onConnected or
                        // onConnectionFailed.
                        mGoogleApiClient.connect();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                break;

            case R.id.removeWorkplace:
                // Use the tag to get the workplace which should be removed
                View currentWorkplaceView = (View) view.getParent().getParent().getParent();
                mWorkplaces.remove(currentWorkplaceView.getTag());
                mWorkplacesRootView.removeView(currentWorkplaceView);
                break;

            case R.id.editWorkplace:
                // Use tag to identify the current workplace
                View workplaceView = (View) view.getParent().getParent().getParent();
                // The tag is the same object held in mWorkplaces, so every edit below changes the
                // list entry directly.
                mCurrentWorplace = (Workplace) workplaceView.getTag();

                mEditWorkplaceRootView = mInflater.inflate(R.layout.preference_workplace_item_edit, null);
                final RadioGroup detectionMode = (RadioGroup) mEditWorkplaceRootView.findViewById(R.id.detectionMode);
                // The listener is attached before check(), so the check fires onCheckedChanged and
                // loads the panel for the stored mode. A mode other than 0, 1, 2 or 999 leaves
                // nothing checked and the frame empty.
                detectionMode.setOnCheckedChangeListener(this);
                // Detection modes: 0 = location, 1 = wifi, 2 = nfc, 999 = all
                switch (mCurrentWorplace.mDetectionMode) {
                    case 0:
                        detectionMode.check(R.id.location);
                        break;
                    case 2:
                        detectionMode.check(R.id.nfc);
                        break;
                    case 1:
                        detectionMode.check(R.id.wifi);
                        break;
                    case 999:
                        detectionMode.check(R.id.all);
                        break;
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
                dialogBuilder.setTitle(mCurrentWorplace.mName);
                dialogBuilder.setView(mEditWorkplaceRootView);
                dialogBuilder.setPositiveButton(R.string.label_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Only location mode reads fields here. Wifi access points and NFC ids
                            // were already written into mCurrentWorplace while those panels were
                            // used, so those cases only record the mode.
                            switch (detectionMode.getCheckedRadioButtonId()) {
                                case R.id.location:
                                    mCurrentWorplace.mDetectionMode = 0;
                                    EditText latitude = (EditText) mLocationView.findViewById(R.id.latitude);
                                    EditText longitude = (EditText) mLocationView.findViewById(R.id.longitude);
                                    // Parsing uses the default locale's symbols, so with a comma
                                    // decimal separator the text reads "52,520008" and parses to
                                    // 52.520008.
                                    DecimalFormat deciamlFormat = new DecimalFormat("#.000000");
                                    mCurrentWorplace.mLatitude = deciamlFormat.parse(latitude.getText().toString()).doubleValue();
                                    mCurrentWorplace.mLongitude = deciamlFormat.parse(longitude.getText().toString()).doubleValue();
                                    SeekBar seekBar = (SeekBar) mLocationView.findViewById(R.id.seekBar);
                                    // The progress is normally at least 100 because of the clamp
                                    // in onProgressChanged, but an untouched bar keeps the value
                                    // it was loaded with.
                                    mCurrentWorplace.mRadius = seekBar.getProgress();
                                    break;

                                case R.id.wifi:
                                    mCurrentWorplace.mDetectionMode = 1;
                                    break;

                                case R.id.nfc:
                                    mCurrentWorplace.mDetectionMode = 2;
                                    break;

                                case R.id.all:
                                    mCurrentWorplace.mDetectionMode = 999;
                                    break;
                            }
                        } catch (ParseException e) {
                            // On a parse failure the mode is already 0, and the fields after the
                            // failing one keep their previous values. The user is told so.
                            e.printStackTrace();
                            Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                dialogBuilder.show();
                break;

            case R.id.scan4wifi:
                startWifiScan();
                break;

            case R.id.scan4nfc:
                startNFCScan();
                break;

            case R.id.removeWifi:
                // Use the tag to get the accesspoint which should be removed
                View accesspointView= (View) view.getParent().getParent().getParent();
                Map.Entry<String, String> accessPoint = (Map.Entry<String, String>) accesspointView.getTag();
                mCurrentWorplace.mWIFIAccessPoints.remove(accessPoint.getKey());

                // Searched from the edit dialog root, which contains the wifi panel while it is
                // shown.
                ViewGroup wifiList = (ViewGroup) mEditWorkplaceRootView.findViewById(R.id.wifiList);
                wifiList.removeView(accesspointView);
                break;

            case R.id.removeNFC:
                // Use the displayed id to get the nfc id which should be removed
                View nfcIdView = (View) view.getParent().getParent().getParent();
                TextView nfcId = (TextView)nfcIdView.findViewById(R.id.nfcId);
                mCurrentWorplace.mNFCIds.remove(nfcId.getText());
                ViewGroup nfcIdList = (ViewGroup) mNFCView.findViewById(R.id.nfcList);
                nfcIdList.removeView(nfcIdView);
                break;
        }
    }

    /**
     * Called once per opened dialog, after mWorkplacesRootView has been looked up.
     */
    private void updateLayoutContent() {
        // Add workplaces
        for(Workplace workplace : mWorkplaces) {
            addWorkplace2Root(workplace);
        }

        ImageButton addWorkplace = (ImageButton) mRootView.findViewById(R.id.addWorkplace);
        addWorkplace.setOnClickListener(this);
    }

    private void storeSettings() {
        // The stored settings now hold the edited list itself, and the whole settings object is
        // persisted.
        PreferenceProvider.mStoredWorkplaceSettings.mWorkplaces = mWorkplaces;
        PreferenceProvider.storeWorkplaceSettings(mContext, PreferenceProvider.mStoredWorkplaceSettings);
    }

    private void addWorkplace2Root(Workplace workplace) {
        View workplaceView = mInflater.inflate(R.layout.preference_workplace_item, null);
        // This tag is how the remove and edit handlers find the Workplace behind a row.
        workplaceView.setTag(workplace);

        mWorkplacesRootView.addView(workplaceView);

        TextView workplaceName = (TextView) workplaceView.findViewById(R.id.workplaceName);
        workplaceName.setText(workplace.mName);

        ImageButton removeWorkplace = (ImageButton) workplaceView.findViewById(R.id.removeWorkplace);
        ImageButton editWorkplace = (ImageButton) workplaceView.findViewById(R.id.editWorkplace);
        removeWorkplace.setOnClickListener(this);
        editWorkplace.setOnClickListener(this);
    }

    private void addAccessPoint2WorkplaceView(Map.Entry<String, String> accessPoint, ViewGroup wifiList) {
        View workplaceWifiView = mInflater.inflate(R.layout.preference_workplace_wifi_item, null);
        // The entry stored as a tag is later read by the removeWifi case to find the BSSID.
        workplaceWifiView.setTag(accessPoint);

        TextView wifiName = (TextView) workplaceWifiView.findViewById(R.id.wifiName);
        // The SSID is shown as the name and the BSSID as the address.
        wifiName.setText(accessPoint.getValue());

        TextView wifiAdress = (TextView) workplaceWifiView.findViewById(R.id.wifiAdress);
        wifiAdress.setText(accessPoint.getKey());

        ImageButton removeWifi = (ImageButton) workplaceWifiView.findViewById(R.id.removeWifi);
        removeWifi.setOnClickListener(this);
        wifiList.addView(workplaceWifiView);
    }

    /**
     * Unlike wifi rows, no tag is set; removal relies on the text in nfcId.
     */
    private void addNFCId2WorkplaceView(String id, ViewGroup nfcIdList) {
        View workplaceNFCIdView = mInflater.inflate(R.layout.preference_workplace_nfc_item, null);

        TextView nfcId = (TextView) workplaceNFCIdView.findViewById(R.id.nfcId);
        nfcId.setText(id);

        ImageButton removeNFC = (ImageButton) workplaceNFCIdView.findViewById(R.id.removeNFC);
        removeNFC.setOnClickListener(this);
        nfcIdList.addView(workplaceNFCIdView);
    }

    private void startWifiScan() {
        // RadioGroup.check() reports its change twice; a scan that waits for its results is kept.
        if (mScanPending) {
            return;
        }
        if (mWifiManager.isWifiEnabled()) {
            // The receiver is registered before startScan so a quick results broadcast is not
            // missed.
            mContext.registerReceiver(mWifiReceiver, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

            mProgressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.app_name), mContext.getString(R.string.preference_workplacesettings_scan_inprogress));

            mWifiManager.startScan();
            // Set only on the enabled path, so a disabled radio shows a toast and leaves later
            // scans free to start.
            mScanPending = true;
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.preference_workplacesettings_scan_wifi_disabled),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts no hardware action itself. It only shows the progress dialog and sets the flag that
     * lets onNFCTagScanned accept the next id.
     */
    private void startNFCScan() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mContext);

        if ((nfcAdapter != null) && nfcAdapter.isEnabled()) {
            mProgressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.app_name), mContext.getString(R.string.preference_workplacesettings_scan_nfc));
            mScanPending = true;
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.preference_workplacesettings_scan_nfc_disabled),
                    Toast.LENGTH_LONG).show();
        }
    }

    public void onNFCTagScanned(String nfcId) {
        // All three must hold: a scan was started, an NFC panel exists and a workplace is being
        // edited. Otherwise the id is ignored and any progress dialog stays open.
        if(mScanPending && (mNFCView != null) && (mCurrentWorplace != null)) {
            // Add nfc id
            if(!mCurrentWorplace.mNFCIds.contains(nfcId)) {
                mCurrentWorplace.mNFCIds.add(nfcId);

                ViewGroup nfcIdList = (ViewGroup) mNFCView.findViewById(R.id.nfcList);
                addNFCId2WorkplaceView(nfcId, nfcIdList);
            }

            mProgressDialog.dismiss();
            mScanPending = false;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The last known fix may be null. In that case the new workplace keeps whatever
        // coordinates Workplace starts with, and it is still added.
        Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (currentLocation != null) {
            mCurrentWorplace.mLatitude = currentLocation.getLatitude();
            mCurrentWorplace.mLongitude = currentLocation.getLongitude();
        }

        // Add the current workplace to the list
        mWorkplaces.add(mCurrentWorplace);
        // Add the workplace to the view
        addWorkplace2Root(mCurrentWorplace);

        // Make the connection end
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Both branches cast mContext to Activity, so this preference needs an Activity as its
        // context.
        if (!result.hasResolution()) {
            // Show a localized error dialog.
            GooglePlayServicesUtil.getErrorDialog(
                    result.getErrorCode(), (Activity) mContext, 0).show();
        } else {
            // The resolution result goes back to the activity with request code 0; the pending
            // workplace is not added here.
            try {
                // Try reason can be resolved...
                result.startResolutionForResult((Activity) mContext, 0);
            } catch (IntentSender.SendIntentException e) {
                // Unable to resolve show eror
                e.printStackTrace();
                // The failure is recorded in the app's event log with the error icon.
                EventLog.log(mContext.getString(R.string.event_error),
                        e.getLocalizedMessage(),
                        R.drawable.ic_event_error_32);
            }
        }
    }

    /**
     * Nothing is done on suspension, so a pending add waits for a later onConnected.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Keep the radius at a minimum of 100
        if (progress <= 100) {
            // setProgress triggers this listener again with 100; dragging to 40 ends with the bar
            // and label both at 100.
            seekBar.setProgress(100);
        }

        // The label is found from the edit dialog root, which contains the location panel while
        // the bar can be moved.
        TextView seekBarValue = (TextView) mEditWorkplaceRootView.findViewById(R.id.seekBarValue);
        seekBarValue.setText(Integer.toString(seekBar.getProgress()));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Each selection throws away the previous panel, so coordinates typed but not saved are
        // lost when the mode is switched.
        FrameLayout detailContent = (FrameLayout) mEditWorkplaceRootView.findViewById(R.id.content_frame);
        detailContent.removeAllViews();
        switch(checkedId) {
            case R.id.location:
                mLocationView = mInflater.inflate(R.layout.preference_workplace_location, null);
                EditText latitude = (EditText) mLocationView.findViewById(R.id.latitude);
                EditText longitude = (EditText) mLocationView.findViewById(R.id.longitude);
                // The same pattern as the save path, so the text round-trips: a latitude of 52.52
                // shows as 52.520000.
                DecimalFormat deciamlFormat = new DecimalFormat("#.000000");
                latitude.setText(deciamlFormat.format(mCurrentWorplace.mLatitude));
                longitude.setText(deciamlFormat.format(mCurrentWorplace.mLongitude));
                SeekBar seekBar = (SeekBar) mLocationView.findViewById(R.id.seekBar);
                // The listener is attached only after this call, so loading does not clamp: a
                // radius of 50 shows as 50 until the bar is moved.
                seekBar.setProgress((int) mCurrentWorplace.mRadius);
                seekBar.setOnSeekBarChangeListener(this);

                TextView seekBarValue = (TextView) mLocationView.findViewById(R.id.seekBarValue);
                seekBarValue.setText(Integer.toString(seekBar.getProgress()));

                detailContent.addView(mLocationView);
                break;
            case R.id.wifi:
                mWifiView = mInflater.inflate(R.layout.preference_workplace_wifi, null);

                // An empty map starts a scan right away, and the receiver later fills this panel's
                // list. The wifi list is left as inflated until then.
                if (mCurrentWorplace.mWIFIAccessPoints.isEmpty()) {
                    startWifiScan();
                } else {
                    ViewGroup wifiList = (ViewGroup) mWifiView.findViewById(R.id.wifiList);
                    wifiList.removeAllViews();
                    // Add wifi access points
                    for (Map.Entry<String, String> accessPoint : mCurrentWorplace.mWIFIAccessPoints.entrySet()) {
                        addAccessPoint2WorkplaceView(accessPoint, wifiList);
                    }
                }

                // The scan button is wired on every inflation because the panel is always new.
                mWifiView.findViewById(R.id.scan4wifi).setOnClickListener(this);

                detailContent.addView(mWifiView);
                break;
            case R.id.nfc:
                mNFCView = mInflater.inflate(R.layout.preference_workplace_nfc, null);

                ViewGroup nfcIdList = (ViewGroup) mNFCView.findViewById(R.id.nfcList);
                nfcIdList.removeAllViews();

                // One row per stored id, in list order.
                for (String nfcId : mCurrentWorplace.mNFCIds) {
                    addNFCId2WorkplaceView(nfcId, nfcIdList);
                }

                mNFCView.findViewById(R.id.scan4nfc).setOnClickListener(this);

                detailContent.addView(mNFCView);
                break;
            case R.id.all:
                // The combined panel has no handlers attached here; it only marks the mode chosen
                // on save.
                View allView = mInflater.inflate(R.layout.preference_workplace_all, null);
                detailContent.addView(allView);
                break;
        }
    }
}
