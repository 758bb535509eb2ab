/*
 * Holds static helpers used elsewhere: stripping a URL scheme, moving a server time onto the
 * current date, building a few fixed time zones, a bounded random int and string/boolean
 * conversion. alignDate depends on timeZoneFor, which reads the default zone name from AppData and
 * falls back to the device calendar when the name is unknown. Each zone timeZoneFor returns is an
 * anonymous FixedZone with a constant raw offset. Those with daylight on add one hour for months
 * April through October. The Random instance is created on first use and shared by all later
 * calls.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public final class CoreUtils {
    /**
     * Created lazily by randomInt and reused after that.
     */
    private static Random random = null;

    static {
        char[] hexChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a','b', 'c', 'd', 'e', 'f'};
    }

    // removes the scheme portion of a url
    public static String stripScheme(String url) {
        if (url == null) {
            return null;
        }
        int index;
        if ((index = url.indexOf("://")) == -1) {
            return url;
        }

        // cut out the 'xyx://" part
        return url.substring(index + 3);
    }

    /**
     * Keeps the hour, minute and millisecond of server but takes year, month, day and second from
     * current. For example, server 03:15:40 on the 1st and current 22:05:12 on the 9th give
     * 03:15:12 on the 9th. Both calendars use the AppData default zone when timeZoneFor knows it,
     * and the device default otherwise.
     */
    public static long alignDate(Date current, Date server) {
        TimeZone serverTz;
        Calendar currentCal;
        Calendar serverCal;

        if ((serverTz = timeZoneFor(AppData.getDefaultTimezone())) != null) {
            currentCal = Calendar.getInstance(serverTz);
            serverCal = Calendar.getInstance(serverTz);
        } else {
            currentCal = Calendar.getInstance();
            serverCal = Calendar.getInstance();
        }

        currentCal.setTime(current);
        serverCal.setTime(server);

        // Month is set before day so the day is applied within the current month, and the second
        // is copied too, so only hour, minute and millisecond keep the server's value.
        serverCal.set(Calendar.MONTH, currentCal.get(Calendar.MONTH));
        serverCal.set(Calendar.DAY_OF_MONTH, currentCal.get(Calendar.DAY_OF_MONTH));
        serverCal.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));

        serverCal.set(Calendar.SECOND, currentCal.get(Calendar.SECOND));

        return serverCal.getTime().getTime();
    }

    /**
     * Returns null for a null or unrecognised name, which makes alignDate fall back to the device
     * default calendar.
     */
    public static TimeZone timeZoneFor(final String tzName) {
        if (tzName == null) {
            return null;
        }
        // GMT and UTC have a zero offset and daylight off, so their getOffset always returns 0.
        if (tzName.equals("GMT")) { // GMT
            return new FixedZone() {
                private String zoneId = tzName;
                public int offset = 0;
                public boolean daylight = false;

                public final String getID() {
                    return zoneId;
                }

                public final int getOffset(int era, int year, int month, int day,
                                           int dayOfWeek, int milliseconds) {
                    // Daylight applies by month alone, April to October inclusive, with no
                    // day-of-month or transition-hour rule; year, day and time are ignored.
                    if (!daylight || (month < Calendar.APRIL) || (month > Calendar.OCTOBER)) {
                        return offset;
                    } else {
                        return offset + 3600000;
                    }
                }

                public final boolean useDaylightTime() {
                    return daylight;
                }

                public final int getRawOffset() {
                    return offset;
                }
            };
        } else if (tzName.equals("UTC")) { // UTC
            return new FixedZone() {
                private String zoneId = tzName;
                public int offset = 0;
                public boolean daylight = false;

                public final String getID() {
                    return zoneId;
                }

                public final int getOffset(int era, int year, int month, int day,
                                           int dayOfWeek, int milliseconds) {
                    if (!daylight || (month < Calendar.APRIL) || (month > Calendar.OCTOBER)) {
                        return offset;
                    } else {
                        return offset + 3600000;
                    }
                }

                public final boolean useDaylightTime() {
                    return daylight;
                }

                public final int getRawOffset() {
                    return offset;
                }
            };
        } else if (tzName.equals("NST")) {
            return new FixedZone() {
                private String zoneId = tzName;
                // A raw offset of -3 hours, or -10800000 ms, which the daylight months move to -2
                // hours.
                public int offset = -3 * 3600 * 1000;
                public boolean daylight = true;

                public final String getID() {
                    return zoneId;
                }

                public final int getOffset(int era, int year, int month, int day,
                                           int dayOfWeek, int milliseconds) {
                    if (!daylight || (month < Calendar.APRIL) || (month > Calendar.OCTOBER)) {
                        return offset;
                    } else {
                        return offset + 3600000;
                    }
                }

                public final boolean useDaylightTime() {
                    return daylight;
                }

                public final int getRawOffset() {
                    return offset;
                }
            };
        } else if (tzName.equals("AST")) {
            return new FixedZone() {
                private String zoneId = tzName;
                // For example, AST in July gives -14400000 + 3600000 = -10800000 ms.
                public int offset = -4 * 3600 * 1000;
                public boolean daylight = true;

                public final String getID() {
                    return zoneId;
                }

                public final int getOffset(int era, int year, int month, int day,
                                           int dayOfWeek, int milliseconds) {
                    if (!daylight || (month < Calendar.APRIL) || (month > Calendar.OCTOBER)) {
                        return offset;
                    } else {
                        return offset + 3600000;
                    }
                }

                public final boolean useDaylightTime() {
                    return daylight;
                }

                public final int getRawOffset() {
                    return offset;
                }
            };
        } else if (tzName.equals("EST")) {
            return new FixedZone() {
                private String zoneId = tzName;
                // EST in January gives -18000000 ms, and in June gives -14400000 ms.
                public int offset = -5 * 3600 * 1000;
                public boolean daylight = true;

                public final String getID() {
                    return zoneId;
                }

                public final int getOffset(int era, int year, int month, int day,
                                           int dayOfWeek, int milliseconds) {
                    if (!daylight || (month < Calendar.APRIL) || (month > Calendar.OCTOBER)) {
                        return offset;
                    } else {
                        return offset + 3600000;
                    }
                }

                public final boolean useDaylightTime() {
                    return daylight;
                }

                public final int getRawOffset() {
                    return offset;
                }
            };
        } else if (tzName.equals("CST")) {
            return new FixedZone() {
                private String zoneId = tzName;
                public int offset = -6 * 3600 * 1000;
                public boolean daylight = true;

                public final String getID() {
                    return zoneId;
                }

                public final int getOffset(int era, int year, int month, int day,
                                           int dayOfWeek, int milliseconds) {
                    if (!daylight || (month < Calendar.APRIL) || (month > Calendar.OCTOBER)) {
                        return offset;
                    } else {
                        return offset + 3600000;
                    }
                }

                public final boolean useDaylightTime() {
                    return daylight;
                }

                public final int getRawOffset() {
                    return offset;
                }
            };
        } else if (tzName.equals("MST")) {
            return new FixedZone() {
                private String zoneId = tzName;
                public int offset = -7 * 3600 * 1000;
                public boolean daylight = true;

                public final String getID() {
                    return zoneId;
                }

                public final int getOffset(int era, int year, int month, int day,
                                           int dayOfWeek, int milliseconds) {
                    if (!daylight || (month < Calendar.APRIL) || (month > Calendar.OCTOBER)) {
                        return offset;
                    } else {
                        return offset + 3600000;
                    }
                }

                public final boolean useDaylightTime() {
                    return daylight;
                }

                public final int getRawOffset() {
                    return offset;
                }
            };
        } else if (tzName.equals("PST")) {
            return new FixedZone() {
                private String zoneId = tzName;
                // PST: -28800000 ms raw and -25200000 ms from April to October.
                public int offset = -8 * 3600 * 1000;
                public boolean daylight = true;

                public final String getID() {
                    return zoneId;
                }

                public final int getOffset(int era, int year, int month, int day,
                                           int dayOfWeek, int milliseconds) {
                    if (!daylight || (month < Calendar.APRIL) || (month > Calendar.OCTOBER)) {
                        return offset;
                    } else {
                        return offset + 3600000;
                    }
                }

                public final boolean useDaylightTime() {
                    return daylight;
                }

                public final int getRawOffset() {
                    return offset;
                }
            };
        } else if (tzName.equals("AKST")) {
            return new FixedZone() {
                private String zoneId = tzName;
                public int offset = -9 * 3600 * 1000;
                public boolean daylight = true;

                public final String getID() {
                    return zoneId;
                }

                public final int getOffset(int era, int year, int month, int day,
                                           int dayOfWeek, int milliseconds) {
                    if (!daylight || (month < Calendar.APRIL) || (month > Calendar.OCTOBER)) {
                        return offset;
                    } else {
                        return offset + 3600000;
                    }
                }

                public final boolean useDaylightTime() {
                    return daylight;
                }

                public final int getRawOffset() {
                    return offset;
                }
            };
        } else if (tzName.equals("HAST")) {
            return new FixedZone() {
                private String zoneId = tzName;
                // -10 hours, giving -36000000 ms, or -32400000 ms in the daylight months.
                public int offset = -10 * 3600 * 1000;
                public boolean daylight = true;

                public final String getID() {
                    return zoneId;
                }

                public final int getOffset(int era, int year, int month, int day,
                                           int dayOfWeek, int milliseconds) {
                    if (!daylight || (month < Calendar.APRIL) || (month > Calendar.OCTOBER)) {
                        return offset;
                    } else {
                        return offset + 3600000;
                    }
                }

                public final boolean useDaylightTime() {
                    return daylight;
                }

                public final int getRawOffset() {
                    return offset;
                }
            };
        }
        // What time zone is this?
        return null;
    }

    /**
     * Java SE asks every zone for these two as well; the month rule lives in getOffset.
     */
    private abstract static class FixedZone extends TimeZone {
        /**
         * Adds the raw offset to the instant and reads the month in a GMT calendar, so the local
         * month decides. Daylight is in effect exactly when getOffset differs from the raw offset,
         * which is always false for zones with daylight off.
         */
        public boolean inDaylightTime(Date date) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.setTime(new Date(date.getTime() + getRawOffset()));
            return getOffset(1, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.DAY_OF_WEEK), 0) != getRawOffset();
        }

        /**
         * Ignores the argument, so each zone keeps the offset from its field initializer.
         */
        public void setRawOffset(int offsetMillis) {
            // The offset of these zones is fixed.
        }
    }

    /**
     * Takes nextInt, flips a negative value to positive, and reduces it modulo max - min before
     * adding min. For example, min 10, max 15 and nextInt -7 give 7, then 7 % 5 = 2, then 12.
     */
    public static int randomInt(int min, int max) {
        int retval = 0;

        if (random == null) {
            random = new Random();
        }
        retval = random.nextInt();
        if (retval < 0) {
            retval = -retval;
        }
        retval = min + (retval % (max-min));

        return retval;
    }

    public static boolean parseBoolean(String value) {
        boolean retval = false;

        if (value == null) {
            return false;
        }
        // Case and surrounding whitespace are ignored, so " Yes " counts as true; any text other
        // than on, true, yes or 1, and null, gives false.
        value = value.toLowerCase().trim();

        if (value.equals("on") || value.equals("true") || value.equals("yes") || value.equals("1")) {
            retval = true;
        }

        return retval;
    }

    public static String booleanToString(boolean value) {
        // Always one of the exact strings "true" or "false", which parseBoolean reads back to the
        // same value.
        String retval = "false";

        if (value) {
            retval = "true";
        }

        return retval;
    }
}
