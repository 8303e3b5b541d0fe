/*
 * Turns JSON configurations into dates. It builds SimpleDateFormat patterns from option words such
 * as "2-digit" or "long", and it runs date and time pickers or direct conversions that store a
 * value in a PropertyManager property. showCalendarDialog dispatches on the "pick" key to a
 * dialog, to the current moment, or to convertFromDate for a number or a property name. The
 * "format" key selects epoch seconds, epoch milliseconds (the default) or a SimpleDateFormat
 * pattern for the stored value. Completion is signalled through event.prepareNextFunction(): at
 * once when input is missing, or from a one-shot listener on the "into" property after
 * PropertyManager.set.
 */
package com.ralrorio.baseproject.util;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.data.PropertyManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class DateUtil {

    /**
     * Per-field lookup tables from option words to SimpleDateFormat letters; they are filled once
     * in the static block below and only read afterwards.
     */
    private static JSONObject yearFormats = new JSONObject();
    private static JSONObject monthFormats = new JSONObject();
    private static JSONObject dayFormats = new JSONObject();
    private static JSONObject hourFormats = new JSONObject();
    private static JSONObject minuteFormats = new JSONObject();
    private static JSONObject secondFormats = new JSONObject();
    private static JSONObject weekdayFormats = new JSONObject();

    static {
        // JSONObject.put declares the checked JSONException, which is why the filling is wrapped
        // in a try.
        try {
            yearFormats.put("2-digit", "yy");
            yearFormats.put("numeric", "yyyy");

            monthFormats.put("2-digit", "MM");
            monthFormats.put("numeric", "M");
            monthFormats.put("narrow", "MMMMM");
            monthFormats.put("short", "MMM");
            monthFormats.put("long", "MMMM");

            dayFormats.put("2-digit", "dd");
            dayFormats.put("numeric", "d");

            hourFormats.put("2-digit", "hh");
            hourFormats.put("numeric", "h");

            minuteFormats.put("2-digit", "mm");
            minuteFormats.put("numeric", "m");

            secondFormats.put("2-digit", "ss");
            secondFormats.put("numeric", "s");

            weekdayFormats.put("narrow", "EEEEEE");
            weekdayFormats.put("short", "EEE");
            weekdayFormats.put("long", "EEEE");
        } catch (Exception err) {

        }
    }

    /**
     * Appends one fragment per key that is present, in the fixed order year, month, day, hour,
     * minute, second, weekday, each followed by its separator, and an unknown option word falls
     * back to the two-digit form (short name for weekday). Example: {year:"numeric",
     * month:"short", day:"2-digit"} gives "yyyy-MMM-dd " with its trailing space, and an empty
     * configuration gives an empty pattern.
     */
    public static String generateSimpleDateFormatPattern(JSONObject configuration) {
        StringBuilder pattern = new StringBuilder();

        // The null fallback lets an absent key be told apart from a present one, so only keys
        // actually given contribute to the pattern.
        String year = configuration.optString("year", null);
        String month = configuration.optString("month", null);
        String day = configuration.optString("day", null);

        String hour = configuration.optString("hour", null);
        String minute = configuration.optString("minute", null);
        String second = configuration.optString("second", null);

        String weekday = configuration.optString("weekday", null);

        if (year != null) {
            pattern.append(yearFormats.optString(year, "yyyy")).append("-");
        }

        if (month != null) {
            pattern.append(monthFormats.optString(month, "MM")).append("-");
        }

        if (day != null) {
            pattern.append(dayFormats.optString(day, "dd")).append(" ");
        }

        if (hour != null) {
            pattern.append(hourFormats.optString(hour, "hh")).append(":");
        }

        if (minute != null) {
            pattern.append(minuteFormats.optString(minute, "mm")).append(":");
        }

        if (second != null) {
            pattern.append(secondFormats.optString(second, "ss")).append(" ");
        }

        if (weekday != null) {
            pattern.append(weekdayFormats.optString(weekday, "EEE"));
        }

        return pattern.toString();
    }

    /**
     * Formats epochMs in the device's default time zone, using the pattern built from the same
     * configuration.
     */
    public static String convertEpochToDateString(long epochMs, JSONObject configuration) {
        SimpleDateFormat sdf = new SimpleDateFormat();

        // Set current timezone
        sdf.setTimeZone(TimeZone.getDefault());

        // Set corresponding formatting
        String lang = configuration.optString("lang", "local");

        // With "lang" missing or equal to "local", the pattern is applied as a localized pattern,
        // whose letters are read per the default locale's symbols; any other value applies the
        // standard pattern letters.
        if (lang.equals("local")) {
            sdf.applyLocalizedPattern(generateSimpleDateFormatPattern(configuration));

        } else {
            sdf.applyPattern(generateSimpleDateFormatPattern(configuration));
        }

        // Return formatted String
        return sdf.format(new Date(epochMs));
    }

    /**
     * A missing "pick" continues the event at once without writing anything. The strings "date",
     * "time" and "datetime" open pickers, and "now" stores the current moment. Any other string,
     * or a non-string value, goes to convertFromDate, where a string is treated as a property name
     * and a number as an epoch value.
     */
    public static void showCalendarDialog(Context context, JSONObject configuration, Event event) {
        Object from = configuration.opt("pick");

        if (from == null) {
            event.prepareNextFunction();
            return;
        }

        if (from instanceof String) {
            String fromOption = (String) from;

            switch (fromOption) {
                case "date":
                    // begin android dialog
                    showDateDialog(context, configuration, event);
                    break;
                case "time":
                    // begin android dialog
                    showTimeDialog(context, configuration, event);
                    break;
                case "datetime":
                    // begin android dialog
                    showDatetimeDialog(context, configuration, event);
                    break;
                case "now":
                    getCurrentDate(context, Calendar.getInstance().getTime(), configuration, event);
                    break;
                default:
                    convertFromDate(context, from, configuration, event);
                    break;
            }
        } else {
            convertFromDate(context, from, configuration, event);
        }
    }

    /**
     * Opens a date picker preset to today and, when a day is chosen, stores it converted per
     * "format" into the "into" property. The listener is registered before set so that
     * prepareNextFunction runs once the write is reported; it removes itself first, so later
     * writes to the same property do not advance the event again.
     */
    public static void showDateDialog(Context context, final JSONObject configuration, final Event event) {
        final String into = configuration.optString("into", null);

        if (into == null) {
            event.prepareNextFunction();
            return;
        }

        Calendar cal = Calendar.getInstance();

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int date = cal.get(Calendar.DATE);

        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                try {
                    // DatePicker months are zero-based, hence month+1: month index 2 with day 5 is
                    // parsed as "<year>-3-5", and the result is midnight of that day in the
                    // default time zone.
                    Date date = new SimpleDateFormat("yyyy-MM-dd").parse(year + "-" + (month+1) + "-" + dayOfMonth);
                    String format = configuration.optString("format", null);

                    if (format == null) {
                        format = "epoch.milliseconds";
                    }

                    Object o = date;

                    // "epoch" and "epoch.seconds" store whole seconds as a Long through integer
                    // division (1500 ms becomes 1), "epoch.milliseconds" stores the raw Long, and
                    // any other string is used as a SimpleDateFormat pattern that yields a String.
                    if (format.equals("epoch") || format.equals("epoch.seconds")) {
                        o = date.getTime()/1000;
                    } else if (format.equals("epoch.milliseconds")) {
                        o = date.getTime();
                    } else {
                        o = new SimpleDateFormat(format).format(date);
                    }


                    PropertyManager.addPropertyListener(into, new PropertyManager.PropertyListener() {
                        @Override
                        public void onPropertyReady(String identifier, Object o) {
                            PropertyManager.removeListener(into, identifier);
                            event.prepareNextFunction();
                        }
                    }, "datePicker");

                    PropertyManager.set(into, o, null, context);
                } catch (Exception err) {
                    // Any failure, including an invalid "format" pattern, skips the write and
                    // still advances the event.
                    event.prepareNextFunction();
                }
            }
        }, year, month, date);

        dialog.show();
    }

    /**
     * Reads the property named by "default" first. Only when that value is reported does it open a
     * time picker, preset to the hour and minute of that value or to the current time.
     */
    public static void showTimeDialog(Context context, final JSONObject configuration, final Event event) {
        final String into = configuration.optString("into", null);

        if (into == null) {
            event.prepareNextFunction();
            return;
        }

        String defaultProperty = configuration.optString("default");

        PropertyManager.get(defaultProperty, context, new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String identifier, Object date) {
                try {
                    Calendar cal = Calendar.getInstance();

                    if (date != null) {
                        try {
                            long time = 0;

                            // Numbers and numeric strings are accepted. Any other type leaves time
                            // at 0, which sets the calendar to the epoch. A non-numeric string
                            // throws, the exception is logged, and the calendar stays at the
                            // current time.
                            if (date instanceof Number) {
                                time = ((Number) date).longValue();
                            } else if (date instanceof String) {
                                time = Long.parseLong("" + date);
                            }

                            // Values below this are treated as seconds
                            if (time < 9999999999L) {
                                // Example: 1000 seconds becomes 1000000 ms, while a millisecond
                                // value at or above 9999999999 passes through unchanged.
                                time = time * 1000L;
                            }

                            cal.setTimeInMillis(time);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);

                    // The picker opens at the derived hour and minute in 12-hour mode, which the
                    // final false argument selects.
                    TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            try {
                                // Only hour and minute are parsed, so the Date falls on January 1,
                                // 1970 in the default time zone; in UTC, 14:30 would be stored as
                                // 52200000 ms in the milliseconds format.
                                Date date = new SimpleDateFormat("H:mm").parse(hourOfDay + ":" + minute);
                                String format = configuration.optString("format", null);

                                if (format == null) {
                                    format = "epoch.milliseconds";
                                }

                                Object o = date;

                                // Same format conversion as the date picker's.
                                if (format.equals("epoch") || format.equals("epoch.seconds")) {
                                    o = date.getTime()/1000;
                                } else if (format.equals("epoch.milliseconds")) {
                                    o = date.getTime();
                                } else {
                                    o = new SimpleDateFormat(format).format(date);
                                }


                                PropertyManager.addPropertyListener(into, new PropertyManager.PropertyListener() {
                                    @Override
                                    public void onPropertyReady(String identifier, Object o) {
                                        PropertyManager.removeListener(into, identifier);
                                        event.prepareNextFunction();
                                    }
                                }, "datePicker");

                                PropertyManager.set(into, o, null, context);
                            } catch (Exception err) {
                                event.prepareNextFunction();
                            }
                        }
                    }, hour, minute, false);

                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "timeDialog");
    }

    /**
     * Chains a date picker into a time picker. The date callback keeps the chosen year, month and
     * day and opens the time picker, whose callback parses all of them together as one local Date.
     * The time picker starts at the hour and minute held by the Calendar created when this method
     * was called.
     */
    public static void showDatetimeDialog(Context context, final JSONObject configuration, final Event event) {
        final String into =configuration.optString("into", null);

        if (into == null) {
            event.prepareNextFunction();
            return;
        }

        Calendar cal = Calendar.getInstance();

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int date = cal.get(Calendar.DATE);

        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(final DatePicker datePickerView, final int year, final int month, final int dayOfMonth) {
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);

                TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        try {
                            // Month is made one-based again, so month index 11, day 31, 9:05
                            // becomes text like "<year>-12-31 9:05", which the lenient pattern
                            // accepts.
                            Date date = new SimpleDateFormat("yyyy-MM-dd H:mm").parse(year + "-" + (month+1) + "-" + dayOfMonth + " " + hourOfDay + ":" + minute);
                            String format = configuration.optString("format", null);

                            if (format == null) {
                                format = "epoch.milliseconds";
                            }

                            Object o = date;

                            // Same format conversion as in showDateDialog.
                            if (format.equals("epoch") || format.equals("epoch.seconds")) {
                                o = date.getTime()/1000;
                            } else if (format.equals("epoch.milliseconds")) {
                                o = date.getTime();
                            } else {
                                o = new SimpleDateFormat(format).format(date);
                            }


                            PropertyManager.addPropertyListener(into, new PropertyManager.PropertyListener() {
                                @Override
                                public void onPropertyReady(String identifier, Object o) {
                                    PropertyManager.removeListener(into, identifier);
                                    event.prepareNextFunction();
                                }
                            }, "datePicker");

                            PropertyManager.set(into, o, null, context);
                        } catch (Exception err) {
                            event.prepareNextFunction();
                        }
                    }
                }, hour, minute, false);

                dialog.show();
            }
        }, year, month, date);

        dialog.show();
    }

    /**
     * A Number is converted directly. A String is read as a property whose value must be a Number.
     * A non-numeric property value, or any other type of from, skips the conversion and advances
     * the event without writing.
     */
    public static void convertFromDate(final Context context, final Object from, final JSONObject configuration, final Event event) {
        // from: a number or a property name

        if (from instanceof Number) {
            // date in seconds or millis
            convertFromNumber(context, (Number) from, configuration, event);
        } else if (from instanceof String) {
            // property name
            PropertyManager.get((String) from, context, new PropertyManager.PropertyListener() {
                @Override
                public void onPropertyReady(String identifier, Object o) {
                    try {
                        if (o instanceof Number) {
                            convertFromNumber(context, (Number) o, configuration, event);
                        } else {
                            event.prepareNextFunction();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        event.prepareNextFunction();
                    }
                }
            }, "calendar_event");
        } else {
            event.prepareNextFunction();
        }
    }

    /**
     * Normalises a seconds-or-milliseconds number to a Date and hands it to getCurrentDate for
     * storing. Example: 1700000000 is below 10000000000, so it is taken as seconds and becomes
     * 1700000000000 ms, while 1700000000000 is kept as it is. longValue truncates fractions, so
     * 1.5 becomes 1 and then 1000 ms.
     */
    public static void convertFromNumber(final Context context, final Number from, final JSONObject configuration, Event event) {
        long millis = from.longValue();

        // Values below this are treated as seconds
        if (millis < 10000000000L) {
            millis = millis*1000;
        }

        Date date = new Date(millis);

        getCurrentDate(context, date, configuration, event);
    }

    /**
     * Stores the given date, converted per "format", into the "into" property and advances the
     * event once PropertyManager reports the write; with no "into" it advances at once. Unlike the
     * picker callbacks, an invalid pattern here throws out of the method instead of being caught.
     */
    public static void getCurrentDate(final Context context, final Date date, final JSONObject configuration, final Event event) {
        String into = configuration.optString("into", null);

        if (into == null) {
            event.prepareNextFunction();
            return;
        }

        String format = configuration.optString("format", null);

        if (format == null) {
            format = "epoch.milliseconds";
        }

        Object o;

        // Same conversion as the pickers: seconds by integer division, raw milliseconds, or a
        // formatted String.
        if (format.equals("epoch") || format.equals("epoch.seconds")) {
            o = date.getTime()/1000;
        } else if (format.equals("epoch.milliseconds")) {
            o = date.getTime();
        } else {
            o = new SimpleDateFormat(format).format(date);
        }


        PropertyManager.addPropertyListener(into, new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String identifier, Object o) {
                PropertyManager.removeListener(into, identifier);
                event.prepareNextFunction();
            }
        }, "datePicker");

        PropertyManager.set(into, o, null, context);
    }
}
