package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeUtils implements AppCallbacks
{
    /**
     * Fetches the nearest future date/time of today's midnight + the delta
     * specified, moving on by one day if that time has already passed.
     *
     * @param millisAfterMidnight the number of milliseconds after midnight you wish to advance the date/time by
     * @param timeZone the time zone to apply while calculating
     *
     * @return a valid date/time matching the hour-of-day criteria in the future
     */
    public static long getNextDayStart(final long millisAfterMidnight, final TimeZone timeZone)
    {
        long time = 0L;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        // A null zone keeps the default zone from Calendar.getInstance().
        if (null != timeZone)
        {
            cal.setTimeZone(timeZone);
        }

        // Advance the time to midnight (midnight is 12:00:00:000AM).
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE,      0);
        cal.set(Calendar.SECOND,      0);
        cal.set(Calendar.MILLISECOND, 0);
        time = cal.getTime().getTime();
        // millisAfterMidnight is in milliseconds after midnight, so 30600000 means 08:30.
        time += millisAfterMidnight;

        // Time rolled over already to the next day...
        if ((60000L * (time / 60000L)) <= System.currentTimeMillis())
        {
            // The check floors the target to the minute, so a target inside the current minute
            // counts as passed: at 10:00:30 a 10:00:45 target moves to tomorrow. A day is a fixed
            // 86400000 ms, so across a daylight-saving change the wall-clock time shifts.
            time += 86400000L;
        }

        // whichever time was not-passed the nearest...
        return time;
    }

    /**
     * Creates a token describing the user's auto sync period and when it will
     * start.
     * <p>Returned string format:</p>
     * <p><i>s</i><i>dd</i><i>hh</i><i>mm</i></p>
     * <p>where <i>s</i> is the schedule type (0=disabled)</p>
     * <p>where <i>dd</i> is the day number if appropriate, otherwise 00</p>
     * <p>where <i>hhmm</i> is the time in 24 hour format.</p>
     *
     * @return the token describing the user's current auto-sync configuration
     */
    public static String formatSyncTime()
    {
        final Calendar calendar = Calendar.getInstance();
        // Uses the default time zone, so the token shows local wall-clock time.
        calendar.setTime(new Date(AppData.getAutoSyncScheduleTime()));

        String token = "";
        int type = AppData.getAutoSyncSchedule();

        if (false == (AppData.isAutoSyncEnabled()))
        {
            type = 0;
        }
        // Examples: weekly on a Tuesday at 07:05 gives "2030705" (DAY_OF_WEEK is 3), type 3 on the
        // 15th at 18:30 gives "3151830", and a disabled schedule gives "000" plus the time.
        token += type;

        int day              = calendar.get(Calendar.DAY_OF_WEEK);
        final int hour       = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute     = calendar.get(Calendar.MINUTE);

        // Switch on type
        switch (type)
        {
            case 3:
                day = calendar.get(Calendar.DAY_OF_MONTH);
                // Fall-through intended.
            case 2:
                token += ((day < 10) ? "0" : "") + day;
                break;
            case 1:
            default:
                token += "00"; // Dummy 'day-of-week'
                break;
        }

        // Finally add the time as HHMM
        token += ((hour < 10) ? "0" : "") + hour;
        token += ((minute < 10) ? "0" : "") + minute;

        return token;
    }

    /**
     * Detects the next sync time based on the value of the current time vrs.
     * the specified time, and the current recurrence period.
     *
     * @param syncMillis the scheduled sync time in milliseconds
     * @return the next time that the sync should take place
     */
    public static long getNextSyncTime(final long syncMillis)
    {
        if (false == (AppData.isAutoSyncEnabled()))
        {
            // 0 means no sync is scheduled.
            return 0L;
        }

        final int recurrence = AppData.getAutoSyncSchedule();
        long nextSyncMillis = syncMillis;
        final long now = System.currentTimeMillis();

        // Switch on type
        switch (recurrence)
        {
            // Daily
            case 1:
            {
                // Steps one period at a time until strictly after now, so a value equal to now
                // also moves forward. The loop runs once per missed period.
                while (nextSyncMillis <= now)
                {
                    nextSyncMillis += 86400000L;
                }
                break;
            }

            // Weekly
            case 2:
            {
                while (nextSyncMillis <= now)
                {
                    nextSyncMillis += 604800000L;
                }
                break;
            }

            // Any other recurrence, type 3 included, is logged and the input is returned
            // unchanged.
            default:
            {
                Log.log(3, "CBUtils.gNAST: Invalid sync recurrence: " + recurrence);
                break;
            }
        }

        return nextSyncMillis;
    }
    
    /**
     * Fetches the nearest future date/time of a specified day of the week. The
     * time offset specifies an additional amount of time.
     *
     * @param dayOfWeek the day of the week to use (<code>Calendar</code> constant: SUN, MON, TUE etc)
     * @param timeOffset the time offset to add to midnight
     * @param timeZone the time zone to apply while calculating
     *
     * @return a valid date/time matching the servicing criteria and nearest in the future
     */
    public static long getNextWeekdayTime(final int dayOfWeek, final long timeOffset, final TimeZone timeZone)
    {
        long time = 0L;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        if (null != timeZone)
        {
            cal.setTimeZone(timeZone);
        }

        // Advance the time to midnight (midnight is 12:00:00:000AM).
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE,      0);
        cal.set(Calendar.SECOND,      0);
        cal.set(Calendar.MILLISECOND, 0);
        // The day-of-week step below can go backwards. Example: on a Thursday (5), asking for
        // Monday (2) goes back 3 days, then the passed check adds one week, giving next Monday.
        // The target is floored to the minute as in getNextDayStart.
        time = cal.getTime().getTime();

        // Move to the requested week day of the current week.
        time += (dayOfWeek - cal.get(Calendar.DAY_OF_WEEK)) * 86400000L;

        // Advance the time by the offset.
        time += timeOffset;

        // That time has already passed...
        if ((60000L * (time / 60000L)) <= System.currentTimeMillis())
        {
            // ...so advance a week.
            time += 604800000L;
        }

        // whichever time was not-passed the nearest...
        return time;
    }

    /**
     * Returns the number of milliseconds into the date (relative to midnight)
     * specified by the given date/time value.
     *
     * @param date a given date to fetch time-of-day from
     * @param timeZone the time zone to apply while calculating
     *
     * @return the number of milliseconds past midnight for that date.
     */
    public static long getTimeOfDayMillis(final long date, final TimeZone timeZone)
    {
        long time = 0;
        Calendar cal = Calendar.getInstance();

        if (null != timeZone)
        {
            cal.setTimeZone(timeZone);
        }

        cal.setTime(new Date(date));
        int hours   = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        int seconds = cal.get(Calendar.SECOND);
        int millis  = cal.get(Calendar.MILLISECOND);

        // Example: 13:45:10.250 gives 49510250.
        time = (hours * 3600000L) + (minutes * 60000L)
             + (seconds * 1000L) + millis;

        return time;
    }

    /**
     * Formats a time of day as HH:MM [AM|PM].
     *
     * @param time a time of day in milliseconds to be formatted.
     *
     * @return a valid String with time in hours and minute format.
     */
    public static String formatTimeOfDay12h(final long time)
    {
        long modTime = time;
        String ampm = "AM";
        final long TWELVE_HOURS = 43200000L;

        // Examples: 0 gives "12:00 AM", 45000000 (12:30) gives "12:30 PM" and 47100000 (13:05)
        // gives "1:05 PM".
        if (modTime >= TWELVE_HOURS)
        {
            ampm = "PM";
            modTime -= TWELVE_HOURS;
        }

        // Hour 0 of either half is shown as 12.
        if (modTime < 3600000L)
        {
            modTime += TWELVE_HOURS;
        }

        String text = formatHourMinute(modTime);
        text += " " + ampm;

        return text;
    }

    /**
     * Hours are not zero-padded and seconds are dropped. Example: 3900000 gives "1:05".
     */
    private static String formatHourMinute(final long time)
    {
        String text = "";

        // Compute hours and minutes
        long modTime = time;
        final int hours = (int) (modTime / 3600000L);
        modTime -= hours * 3600000L;
        final int minutes = (int) (modTime / 60000L);

        // Format as HH:MM
        text += hours;
        text += ":";

        if (minutes < 10)
        {
            text += "0";
        }
        text += minutes;

        return text;
    }
}
