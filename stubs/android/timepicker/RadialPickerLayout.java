// Stand-in: replaces RadialPickerLayout of the android.timepicker time picker library, which no
// registry serves. Here it is the platform TimePicker that TimePickerDialog shows and passes to
// OnTimeSetListener.onTimeSet.
package android.timepicker;

import android.content.Context;
import android.widget.TimePicker;

public class RadialPickerLayout extends TimePicker
{
    public RadialPickerLayout(Context context)
    {
        super(context);
    }
}
