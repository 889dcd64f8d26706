package de.elsabex.mobile.data;

/**
 * Day.isPresent and getEffectiveWorkingHours branch on these values; Business, Vacation, Sick and
 * PublicHoliday credit the day's target hours.
 */
public enum Presence {
    /** No information available = not set*/
    Undefined,
    /** Employee is doing extra work - all worked time counts as overtime*/
    ExtraWork,
    /** Employee is taking flextime off*/
    Flextime,
    /** Employee is doing vacation*/
    Vacation,
    /** Employee is working in office*/
    InTheOffice,
    /** Employee is not working in office*/
    OutOfOffice,
    /** Employee is doing sick leave*/
    Sick,
    /** Employee is doing business trip*/
    Business,
    /** Personalized public holiday */
    PublicHoliday,
    /** Employee is working an early shift*/
    EarlyShift,
    /** Employee is working a late shift*/
    LateShift,
    /** Employee is working a night shift*/
    NightShift,
    /** Employee takes half a day off*/
    HalfDayOff,
    /** Employee has a shift aware day off*/
    ShiftDayOff,
    /** Employee is working a double shift*/
    DoubleShift
}
