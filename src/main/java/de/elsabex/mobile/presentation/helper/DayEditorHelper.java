package de.elsabex.mobile.presentation.helper;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.timepicker.RadialPickerLayout;
import android.timepicker.TimePickerDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.elsabex.mobile.R;
import de.elsabex.mobile.data.Day;
import de.elsabex.mobile.data.TimeRecord;
import de.elsabex.mobile.data.TimeSpan;
import de.elsabex.mobile.data.Verification;

import java.util.Calendar;
import java.util.Date;

// helper class for editing day related settings and work time entries
public class DayEditorHelper implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    // day to edit
    private Day mDay;
    // context of edit activity
    private Context mContext;
    // content view of edit activity
    private View mContentView;
    // the text fields are filled from the day once, so later refills keep what the user typed
    private boolean mTextFilled;


    /**
     * Edits go to the clone returned by day.clone(), so the Day passed in is not changed here;
     * callers read the edited result through getDay().
     */
    public DayEditorHelper(final Context context, final Day day)
    {
        mContext = context;
        // Inflated once without a parent and refilled in place by fillContentView after every
        // change.
        mContentView = View.inflate(mContext, R.layout.dialog_day, null);
        mDay = day.clone();
    }


    /**
     * Picker, add, remove, merge and checkbox changes are already in the returned day; the text
     * fields only reach it after readUserInput has run.
     */
    public Day getDay()
    {
        return mDay;
    }


    // read input of editor dialog and refresh day object
    public void readUserInput()
    {
        // get ui reference from edit dialog
        EditText worktimeHours = (EditText) mContentView.findViewById(R.id.worktimeHours);
        EditText worktimeMinutes = (EditText) mContentView.findViewById(R.id.worktimeMinutes);

        // get worktime
        String input = worktimeHours.getText().toString();
        // The field is parsed as a double, so "1.5" gives one and a half hours; text that is not a
        // number makes Double.parseDouble throw NumberFormatException out of this method.
        if(null != input && !input.isEmpty())
        {
            mDay.mWorkingHours = TimeSpan.FromHours(Double.parseDouble(input));
        }
        input = worktimeMinutes.getText().toString();
        if(null != input && !input.isEmpty())
        {
            // Minutes are added on top of the hours just set, so the hours field must be read
            // first: hours "8" and minutes "30" give 8 hours plus 30 minutes.
            mDay.mWorkingHours = mDay.mWorkingHours.Add(TimeSpan.FromMinutes(Double.parseDouble(input)));
        }

        // get references to view elements of dialog
        EditText workbreakHours = (EditText) mContentView.findViewById(R.id.workbreakHours);
        EditText workbreakMinutes = (EditText) mContentView.findViewById(R.id.workbreakMinutes);

        // get workbreak
        input = workbreakHours.getText().toString();
        if(null != input && !input.isEmpty())
        {
            mDay.mWorkBreak = TimeSpan.FromHours(Double.parseDouble(input));
        }
        input = workbreakMinutes.getText().toString();
        if(null != input && !input.isEmpty())
        {
            // Same rule as the work time: the hours field replaces the break, the minutes field is
            // added to it.
            mDay.mWorkBreak = mDay.mWorkBreak.Add(TimeSpan.FromMinutes(Double.parseDouble(input)));
        }

        // get notes
        EditText notes = (EditText) mContentView.findViewById(R.id.notes);
        // Always overwritten; an empty field stores an empty string.
        mDay.mNotes = notes.getText().toString();

        // verification
        CheckBox verification = (CheckBox) mContentView.findViewById(R.id.verification);
        // Unchecked always stores Undefined, whatever verification state the day had before.
        if(verification.isChecked())
        {
            mDay.mDayVerification = Verification.Verified;
        }
        else
        {
            mDay.mDayVerification = Verification.Undefined;
        }
    }


    // handle click events from edit dialog
    @Override
    public void onClick(View view)
    {
        // Each row child carries its record index as tag, set in fillContentView; every branch
        // that changes the list calls fillContentView so the tags match positions again.
        switch (view.getId())
        {
            // remove single work time record
            case R.id.remove:
                // The cast picks List.remove(int index); with the boxed Integer tag,
                // remove(Object) would look for an equal element instead of removing by position.
                mDay.mTimeRecords.remove((int) view.getTag());
                // update ui
                fillContentView();
                break;

            case R.id.arrivaldate:
                // The index is read now but used later inside the callback, so it must still point
                // at the same record when the date is set.
                final int iarrival = (int)view.getTag();
                // draw dialog to choose date
                Calendar cal = Calendar.getInstance();
                cal.setTime(mDay.mDate);
                int yearA = cal.get(Calendar.YEAR);
                int monthA = cal.get(Calendar.MONTH);
                int dayA = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog adp = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
                    {
                        // Starts from the current instant and overwrites every field down to
                        // milliseconds, keeping the record's hour and minute and dropping seconds.
                        Calendar calA = Calendar.getInstance();
                        calA.set(Calendar.YEAR, year );
                        calA.set(Calendar.MONTH, month);
                        calA.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        calA.set(Calendar.HOUR_OF_DAY, mDay.mTimeRecords.get(iarrival).mArrivalTime.getHours());
                        calA.set(Calendar.MINUTE, mDay.mTimeRecords.get(iarrival).mArrivalTime.getMinutes());
                        calA.set(Calendar.SECOND, 0);
                        calA.set(Calendar.MILLISECOND, 0);

                        mDay.mTimeRecords.get(iarrival).mArrivalTime = calA.getTime();
                        // update ui
                        fillContentView();
                    }
                }, yearA, monthA, dayA);
                adp.show();
                break;

            case R.id.arrivaltime:
                final int iarrivaltime = (int) view.getTag();
                // The callback starts from this Date, so only hour and minute change and the
                // calendar date of the record is kept.
                final Date dateA = mDay.mTimeRecords.get(iarrivaltime).mArrivalTime;
                TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute)
                    {
                        Calendar calA = Calendar.getInstance();
                        calA.setTime(dateA);
                        calA.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calA.set(Calendar.MINUTE, minute);
                        calA.set(Calendar.SECOND, 0);
                        calA.set(Calendar.MILLISECOND, 0);

                        mDay.mTimeRecords.get(iarrivaltime).mArrivalTime = calA.getTime();
                        // update ui
                        fillContentView();
                    }
                }, dateA.getHours(), dateA.getMinutes(), DateFormat.is24HourFormat(mContext)).show(((Activity)mContext).getFragmentManager(),"");
                break;

            case R.id.leavingdate:
                final int ileaving = (int)view.getTag();
                // draw dialog to choose date
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(mDay.mDate);
                int yearL = cal2.get(Calendar.YEAR);
                int monthL = cal2.get(Calendar.MONTH);
                int dayL = cal2.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog ldp = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
                    {
                        Calendar calL = Calendar.getInstance();
                        calL.set(Calendar.YEAR, year );
                        calL.set(Calendar.MONTH, month);
                        calL.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        calL.set(Calendar.HOUR_OF_DAY, mDay.mTimeRecords.get(ileaving).mLeavingTime.getHours());
                        calL.set(Calendar.MINUTE, mDay.mTimeRecords.get(ileaving).mLeavingTime.getMinutes());
                        calL.set(Calendar.SECOND, 0);
                        calL.set(Calendar.MILLISECOND, 0);

                        mDay.mTimeRecords.get(ileaving).mLeavingTime = calL.getTime();
                        // update ui
                        fillContentView();
                    }
                }, yearL, monthL, dayL);
                ldp.show();
                break;

            case R.id.leavingtime:
                final int ileavingtime = (int) view.getTag();
                final Date dateL = mDay.mTimeRecords.get(ileavingtime).mLeavingTime;
                TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute)
                    {
                        Calendar calL = Calendar.getInstance();
                        calL.setTime(dateL);
                        calL.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calL.set(Calendar.MINUTE, minute);
                        calL.set(Calendar.SECOND, 0);
                        calL.set(Calendar.MILLISECOND, 0);

                        mDay.mTimeRecords.get(ileavingtime).mLeavingTime = calL.getTime();
                        // update ui
                        fillContentView();
                    }
                }, dateL.getHours(), dateL.getMinutes(), DateFormat.is24HourFormat(mContext)).show(((Activity)mContext).getFragmentManager(),"");
                break;

            // add new work time record
            case R.id.add:
                // A new record begins with arrival and leaving both set to the day's date, with no
                // span between them.
                mDay.mTimeRecords.add(new TimeRecord(mDay.mDate, mDay.mDate));
                // update ui
                fillContentView();
                break;

            // merge all work time records into one
            case R.id.merge:
                // Merging takes the first record's arrival and the last record's leaving, so it
                // relies on list order; an empty list is left unchanged and a single record is
                // replaced by one with the same times.
                if(mDay.mTimeRecords.size() > 0)
                {
                    // create merged work time record
                    TimeRecord tmp2 = new TimeRecord(mDay.mTimeRecords.get(0).mArrivalTime, mDay.mTimeRecords.get(mDay.mTimeRecords.size() - 1).mLeavingTime);
                    // clear all existing work time records
                    mDay.mTimeRecords.clear();
                    // add merged work time record
                    mDay.mTimeRecords.add(tmp2);
                    // update ui
                    fillContentView();
                }
                break;
        }
    }


    // handle onCheckedChanged event for verification checkbox
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
    {
        // check if verification checkbox changed
        if(R.id.verification == compoundButton.getId())
        {
            // update day verification according to checkbox state
            if(checked)
            {
                // Written at once, so getDay reflects the checkbox even before readUserInput runs.
                mDay.mDayVerification = Verification.Verified;
            }
            else
            {
                mDay.mDayVerification = Verification.Undefined;
            }
        }
    }


    // fill and return content view of edit dialog
    public View getContentView()
    {
        // Refilled on every call, so the returned view matches the current copy of the day; the
        // text fields keep what the user has typed since the first fill.
        fillContentView();
        return mContentView;
    }


    // fill edit dialog content with day and work time information
    private void fillContentView()
    {
        // get ui reference from edit dialog
        EditText worktimeHours = (EditText) mContentView.findViewById(R.id.worktimeHours);
        EditText worktimeMinutes = (EditText) mContentView.findViewById(R.id.worktimeMinutes);
        EditText workbreakHours = (EditText) mContentView.findViewById(R.id.workbreakHours);
        EditText workbreakMinutes = (EditText) mContentView.findViewById(R.id.workbreakMinutes);

        // update ui
        if(!mTextFilled)
        {
            worktimeHours.setText(Integer.toString(mDay.mWorkingHours.Hours()));
            worktimeMinutes.setText(Integer.toString(mDay.mWorkingHours.Minutes()));
            workbreakHours.setText(Integer.toString(mDay.mWorkBreak.Hours()));
            workbreakMinutes.setText(Integer.toString(mDay.mWorkBreak.Minutes()));

            EditText notes = (EditText) mContentView.findViewById(R.id.notes);
            notes.setText(mDay.mNotes);
            mTextFilled = true;
        }

        // clear and restore ui of work time record list
        TableLayout dayLayout = (TableLayout) mContentView.findViewById(R.id.dayLayout);
        // Removes the header as well; header and rows are rebuilt from the list below.
        dayLayout.removeAllViews();

        // With no records the table stays empty, without a header.
        if(mDay.mTimeRecords.size() > 0)
        {
            // add header of work time record list
            TableRow rowHeader = (TableRow) View.inflate(mContext, R.layout.day_timerecord_edit_header, null);
            dayLayout.addView(rowHeader);

            // add all work time records to ui
            for(int i = 0; i < mDay.mTimeRecords.size(); ++i)
            {
                TableRow row = (TableRow) View.inflate(mContext, R.layout.day_timerecord_edit, null);
                TimeRecord tmp = mDay.mTimeRecords.get(i);

                // display format for arrival
                DisplayHelper.formatDate(mContext, tmp.mArrivalTime, (TextView) row.getChildAt(0));
                DisplayHelper.formatTime(mContext, tmp.mArrivalTime, (TextView) row.getChildAt(1));

                // display format for leaving
                DisplayHelper.formatDate(mContext, tmp.mLeavingTime, (TextView) row.getChildAt(2));
                DisplayHelper.formatTime(mContext, tmp.mLeavingTime, (TextView) row.getChildAt(3));

                // set edit actions to all elements of row
                for(int j = 0; j < row.getChildCount(); j++)
                {
                    // Every child, the remove button included, gets the tag and this listener, so
                    // onClick can find the record by index.
                    row.getChildAt(j).setTag(i);
                    row.getChildAt(j).setOnClickListener(this);
                }

                // Offset by one because the header occupies position 0.
                dayLayout.addView(row, i + 1);
            }
        }

        // checkbox state reflects verification state of day
        CheckBox verification = (CheckBox) mContentView.findViewById(R.id.verification);
        // On the first fill no checked listener is attached yet; on later fills onCheckedChanged
        // fires with the state the day already holds.
        verification.setChecked(Verification.Verified == mDay.mDayVerification);

        // set edit actions to all buttons of dedicated table
        mContentView.findViewById(R.id.merge).setOnClickListener(this);
        mContentView.findViewById(R.id.add).setOnClickListener(this);
        // set edit action to checkbox
        ((CheckBox)mContentView.findViewById(R.id.verification)).setOnCheckedChangeListener(this);
    }
}
