/*
 * Serves as the abstract BroadcastReceiver base for detectors, holding the context, a Location
 * object and the workplace list. The constructor calls readWorkplaces before any subclass field
 * initializers have run.
 */
package de.elsabex.mobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;

import de.elsabex.mobile.data.Workplace;

import java.util.List;

public abstract class DetectionBase extends BroadcastReceiver {
	protected Context mContext;
	protected List<Workplace> mWorkplaces;
	protected Location mLocation; 
	
	public DetectionBase(Context context, Location location) {
		mContext = context;
		mLocation = location;
		readWorkplaces();
	}
	
	protected abstract void stopDetection();
	
	protected abstract void startDetection();
	
	protected abstract void readWorkplaces();

}
