/*
 * Holds one workplace's detection settings: a position with a geofence radius, a name, Wi-Fi
 * access points and NFC ids, serialized as a whole.
 */
package de.elsabex.mobile.data;

import de.elsabex.mobile.preferences.PreferenceProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Workplace implements Serializable {
	private static final long serialVersionUID = 2L;

	public long mAvailableTimeSpan;

	public int mDetectionMode;

	public double mLatitude;
	public double mLongitude;
	public float mRadius = PreferenceProvider.DEFAULT_GEOFENCE_RADIUS;

	public String mName;

	public HashMap<String, String> mWIFIAccessPoints = new HashMap<String, String>();
	public ArrayList<String> mNFCIds = new ArrayList<String>();

	@Override
	public Workplace clone() {
		Workplace w = new Workplace();

		w.mDetectionMode = this.mDetectionMode;

		w.mName = this.mName;

		w.mLatitude = this.mLatitude;
		w.mLongitude = this.mLongitude;
		w.mRadius = this.mRadius;

		// The map and list are copied into new containers, so the copy's collections can change
		// without touching this object, while their String entries are shared.
		w.mWIFIAccessPoints = (HashMap<String, String>) this.mWIFIAccessPoints
				.clone();
		// A null NFC list is replaced on this object itself, not only on the copy.
		if (this.mNFCIds == null) {
			this.mNFCIds = new ArrayList<String>();
		}
		w.mNFCIds = (ArrayList<String>) this.mNFCIds.clone();

		w.mAvailableTimeSpan = this.mAvailableTimeSpan;

		return w;

	}

}
