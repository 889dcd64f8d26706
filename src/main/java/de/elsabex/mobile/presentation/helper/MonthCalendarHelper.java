package de.elsabex.mobile.presentation.helper;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import de.elsabex.mobile.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A helper class for the monthly calendar to reduce code smell.
 */
public final class MonthCalendarHelper {

  /**
   * Exactly one of mView and mRemoteViews is set, depending on the constructor used. Every fill
   * method checks both, so the same helper serves an activity layout or an app widget.
   */
  View mView;
  RemoteViews mRemoteViews;
  Context mContext;
  DateFormat mDayFormatter;
  DateFormat mDateFormatter;

  /**
   * Creates a new instance of the {@code MonthCalendarHelper} class.
   *
   * @param context
   *     The context in which the application runs in.
   * @param view
   *     The views of which should be filled.
   */
  public MonthCalendarHelper(final Context context, final View view) {
    mContext = context;
    mView = view;
    // "EE" yields the locale's abbreviated weekday name for the header, and "d" yields the day of
    // month without zero padding.
    mDayFormatter = new SimpleDateFormat("EE", Locale.getDefault());
    mDateFormatter = new SimpleDateFormat("d", Locale.getDefault());
    // This runs last because it reads mContext, the target view and mDayFormatter, which must
    // already be assigned.
    fillHeader();
  }

  /**
   * Creates a new instance of the {@code MonthCalendarHelper} class.
   *
   * @param context
   *     The context in which the application runs in.
   * @param remoteViews
   *     The views of which should be filled.
   */
  public MonthCalendarHelper(final Context context, final RemoteViews remoteViews) {
    mContext = context;
    mRemoteViews = remoteViews;
    mDayFormatter = new SimpleDateFormat("EE", Locale.getDefault());
    mDateFormatter = new SimpleDateFormat("d", Locale.getDefault());
    fillHeader();
  }

  /**
   * Sets the date to the specified row and column in the monthly calendar.
   *
   * @param date
   *     The date which should be applied.
   * @param isInMonth
   *     Identifies whether this date to add is in the processed month or not.
   * @param onDateClickListener
   *     The event listener for click events.
   * @param row
   *     The row number of the calendar view.
   * @param column
   *     The column number of the calendar view.
   */
  public void setDate(final Date date, final boolean isInMonth, final View.OnClickListener
      onDateClickListener, final int row, final int column) {
    // Ids are looked up by name from row and column digits written next to each other. For
    // example, row 2, column 5 resolves "day25". Each index must therefore be a single digit to
    // map to a distinct id.
    int dayResId = mContext.getResources()
        .getIdentifier(String.format("day%d%d", row, column), "id", mContext.getPackageName());
    int dateResId = mContext.getResources()
        .getIdentifier(String.format("date%d%d", row, column), "id", mContext.getPackageName());

    if (mView != null) {
      View dayView = mView.findViewById(dayResId);
      TextView dateTextView = (TextView) mView.findViewById(dateResId);

      // A date outside the month keeps its layout text, background and click state. It only gets
      // the holiday and today colours below.
      if (isInMonth) {
        dateTextView.setTextColor(mContext.getResources().getColor(R.color.primary_text_default_material_light));
        dateTextView.setText(mDateFormatter.format(date));

        if (DisplayHelper.isToday(date)) {
          dayView.setBackgroundResource(R.drawable.item_selector_solid_background);
        } else {
          dayView.setBackgroundResource(R.drawable.item_selector_shaped_background);
        }

        // The tag carries the date to the shared click listener, which can tell the clicked cell
        // from it.
        dayView.setTag(date);
        dayView.setClickable(true);
        dayView.setOnClickListener(onDateClickListener);
      }

      // The text colour is set in increasing priority: month default, then holiday red, then today
      // blue. The last call wins, so today shows blue even on a Sunday or holiday.
      if (DisplayHelper.isSundayOrPublicHoliday(date)) {
        dateTextView.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_light));
      }

      if (DisplayHelper.isToday(date)) {
        dateTextView.setTextColor(mContext.getResources().getColor(android.R.color.holo_blue_light));
      }
    }

    if (mRemoteViews != null) {
      // Unlike the view branch, the widget always shows the day number, including days outside the
      // month.
      mRemoteViews.setTextViewText(dateResId, mDateFormatter.format(date));
      if (isInMonth) {
        mRemoteViews.setTextColor(dateResId, mContext.getResources().getColor(android.R.color.white));
        mRemoteViews.setInt(dayResId, "setBackgroundResource", R.drawable.background_calendar_item_shape);
      } else {
        mRemoteViews.setTextColor(dateResId, Color.DKGRAY);
        // A resource id of 0 removes the cell background for days outside the month.
        mRemoteViews.setInt(dayResId, "setBackgroundResource", 0);
      }

      if (DisplayHelper.isSundayOrPublicHoliday(date)) {
        mRemoteViews.setTextColor(dateResId, mContext.getResources().getColor(android.R.color.holo_red_light));
      }

      if (DisplayHelper.isToday(date)) {
        mRemoteViews.setTextColor(dateResId, mContext.getResources().getColor(android.R.color.holo_blue_light));
      }
    }
  }

  /**
   * Sets an icon which represents that some notes exists for a specific day.
   *
   * @param imageResource
   *     The image resource id.
   * @param row
   *     The row number of the calendar view.
   * @param column
   *     The column number of the calendar view.
   */
  public void setNotesImage(final int imageResource, final int row, final int column) {
    int notesResId = mContext.getResources()
        .getIdentifier(String.format("notes%d%d", row, column), "id", mContext.getPackageName());

    if (mView != null) {
      ImageView imageView = (ImageView) mView.findViewById(notesResId);

      // Any negative value clears the icon instead of loading a resource.
      if (imageResource > -1) {
        imageView.setImageResource(imageResource);
      } else {
        imageView.setImageDrawable(null);
      }
    }

    if (mRemoteViews != null) {
      mRemoteViews.setImageViewResource(notesResId, imageResource);
    }
  }

  /**
   * Sets an icon which represents whether the clock user was present at this day or not.
   *
   * @param imageResource
   *     The image resource id.
   * @param row
   *     The row number of the calendar view.
   * @param column
   *     The column number of the calendar view.
   */
  public void setPresence(final int imageResource, final int row, final int column) {
    int presenceResId = mContext.getResources()
        .getIdentifier(String.format("presence%d%d", row, column), "id", mContext.getPackageName());

    if (mView != null) {
      ImageView imageView = (ImageView) mView.findViewById(presenceResId);

      if (imageResource > -1) {
        imageView.setImageResource(imageResource);
      } else {
        imageView.setImageDrawable(null);
      }
    }

    if (mRemoteViews != null) {
      mRemoteViews.setImageViewResource(presenceResId, imageResource);
    }
  }

  /**
   * Sets an icon which represents whether the clock user was verified at this day or not.
   *
   * @param imageResource
   *     The image resource id.
   * @param row
   *     The row number of the calendar view.
   * @param column
   *     The column number of the calendar view.
   */
  public void setVerification(final int imageResource, final int row, final int column) {
    int verifyResId = mContext.getResources()
        .getIdentifier(String.format("verification%d%d", row, column), "id", mContext.getPackageName());

    if (mView != null) {
      ImageView imageView = (ImageView) mView.findViewById(verifyResId);

      if (imageResource > -1) {
        imageView.setImageResource(imageResource);
      } else {
        imageView.setImageDrawable(null);
      }
    }

    if (mRemoteViews != null) {
      mRemoteViews.setImageViewResource(verifyResId, imageResource);
    }
  }

  /**
   * Fills the calendar header with day names.
   */
  private void fillHeader() {
    // Steps back to the locale's first day of the week, so the header begins there. For example,
    // with Monday first and today a Thursday, it goes back three days.
    Calendar cal = Calendar.getInstance();

    while (cal.getFirstDayOfWeek() != cal.get(Calendar.DAY_OF_WEEK)) {
      cal.add(Calendar.DAY_OF_MONTH, -1);
    }

    if (mView != null) {
      // With a Gregorian calendar the maximum is 7, filling dayHeader0 through dayHeader6. The
      // calendar advances one day per header.
      for (int i = 0; i < cal.getActualMaximum(Calendar.DAY_OF_WEEK); i++) {
        int headerResId = mContext.getResources()
            .getIdentifier(String.format("dayHeader%d", i), "id", mContext.getPackageName());

        TextView textView = (TextView) mView.findViewById(headerResId);
        textView.setText(mDayFormatter.format(cal.getTime()));
        cal.add(Calendar.DAY_OF_MONTH, 1);
      }
    }

    if (mRemoteViews != null) {
      // The calendar is not reset here, so this loop assumes the view loop above did not run.
      for (int i = 0; i < cal.getActualMaximum(Calendar.DAY_OF_WEEK); i++) {
        int headerResId = mContext.getResources()
            .getIdentifier(String.format("dayHeader%d", i), "id", mContext.getPackageName());

        mRemoteViews.setTextViewText(headerResId, mDayFormatter.format(cal.getTime()));
        cal.add(Calendar.DAY_OF_MONTH, 1);
      }
    }
  }
}
