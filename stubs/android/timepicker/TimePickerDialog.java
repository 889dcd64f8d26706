// Stand-in: replaces TimePickerDialog of the android.timepicker time picker library, which no
// registry serves. A DialogFragment (framework, as the callers show it with getFragmentManager())
// with the platform TimePicker; OK reports the chosen hour and minute to
// OnTimeSetListener.onTimeSet, cancel does nothing.
package android.timepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class TimePickerDialog extends DialogFragment
{
    public interface OnTimeSetListener
    {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener mListener;
    private int mHour;
    private int mMinute;
    private boolean mIs24Hour;

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode)
    {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.mListener = listener;
        dialog.mHour = hourOfDay;
        dialog.mMinute = minute;
        dialog.mIs24Hour = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final RadialPickerLayout picker = new RadialPickerLayout(getActivity());
        picker.setIs24HourView(mIs24Hour);
        picker.setCurrentHour(mHour);
        picker.setCurrentMinute(mMinute);
        return new AlertDialog.Builder(getActivity())
            .setView(picker)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (mListener != null)
                    {
                        mListener.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute());
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }
}
