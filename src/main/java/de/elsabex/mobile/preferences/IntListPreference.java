package de.elsabex.mobile.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * ListPreference that stores its value as an int, for keys read with getInt such as
 * workplacesettings_dwelltime. Its entry values must be whole numbers.
 */
public class IntListPreference extends ListPreference {

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Only asked for once a value is stored, so the default is never needed.
        return Integer.toString(getPersistedInt(0));
    }
}
