package com.lorrira.library.seleredlibrary.date;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Utils for manipulating and transform date format.
 */

public class DateUtils {

    /** it's for English date format [yyyy/MM/dd] */
    public static final int DATE_EN = 1;
    /** it's for Spanish date format [dd/MM/yyyy]*/
    public static final int DATE_ES = 2;

    /**
     * Captured once in the constructor, so every "current" method reports the moment this object
     * was created, not the moment of the call.
     */
    private final Calendar currentDate;

    public DateUtils(){
        currentDate = Calendar.getInstance();
    }

    /**
     * Get the timestamp of current date [milliseconds].
     * @return
     *      the timestamp in milliseconds.
     */
    public long getCurrentTimestamp(){
        // Milliseconds since the epoch, fixed at construction time.
        return currentDate.getTimeInMillis();
    }

    /**
     * Get the current date with the especified format, if the format is not
     * correct will be returned a empty date.
     * @param format
     *      used to transform the date format.
     * @return
     *      the string with a date if there is a date, empty string in another case.
     */
    public String getDate(int format){
        DateFormat dateFormat = getDateFormat(format, "");
        return dateFormat != null ? dateFormat.format(currentDate.getTime()) : "";
    }

    /**
     * Get the current date with hours with the defined format, if the format is not correct will
     * be returned an empty string.
     * @param format
     *      used to transform the date format.
     * @return
     *      the string with a date if there is a date, empty string in another case.
     */
    public String getDateWithTime(int format){
        // Empty separators keep the default '/' and ':'.
        DateFormat dateFormat = getDateFormatTime(format, "", "");
        return dateFormat != null ? dateFormat.format(currentDate.getTime()) : "";
    }

    /**
     * Get the current date with hours with the defined format and the separator used,
     * if the format is not correct will be returned an empty string.
     * @param format
     *      used to transform the date format:
     *      - DATE_EN -> [yyyy/MM/dd HH:mm:ss]
     *      - DATE_ES -> [dd/MM/yyyy HH:mm:ss]
     * @param separator
     *      used for replace the '/'.
     * @return
     *      the string with a date if there is a date, empty string in another case.
     */
    public String getDateWithTime(int format, String separator){
        DateFormat dateFormat = getDateFormatTime(format, separator, "");
        return dateFormat != null ? dateFormat.format(currentDate.getTime()) : "";
    }

    /**
     * Get the current date with hours with the defined format and the separator used,
     * if the format is not correct will be returned an empty string.
     * @param format
     *      used to transform the date format:
     *      - DATE_EN -> [yyyy/MM/dd HH:mm:ss]
     *      - DATE_ES -> [dd/MM/yyyy HH:mm:ss]
     * @param separatorDate
     *      used for replace the '/'.
     * @param separatorTime
     *      used for replace the ':'.
     * @return
     *      the string with a date if there is a date, empty string in another case.
     */
    public String getDateWithTime(int format, String separatorDate, String separatorTime){
        DateFormat dateFormat = getDateFormatTime(format, separatorDate, separatorTime);
        // Null or empty separators keep the defaults. For example, DATE_EN with "-" and "."
        // formats as yyyy-MM-dd HH.mm.ss.
        return dateFormat != null ? dateFormat.format(currentDate.getTime()) : "";
    }

    /**
     * Get the date of another Calendar object with hours with the defined format,
     * if the format is not correct will be returned an empty string.
     * @param calendar
     *      the Calendar object with the date and time preferences.
     * @param format
     *      used to transform the date format:
     *      - DATE_EN -> [yyyy/MM/dd HH:mm:ss]
     *      - DATE_ES -> [dd/MM/yyyy HH:mm:ss]
     * @return
     *      the string with a date if there is a date, empty string in another case.
     */
    public String getDateWithTime(Calendar calendar, int format){
        DateFormat dateFormat = getDateFormatTime(format, "", "");
        // Only the calendar's instant is used, and it is formatted in the default time zone, not
        // the calendar's own zone.
        return dateFormat != null ? dateFormat.format(calendar.getTime()) : "";
    }

    /**
     * Get the date of another Calendar object with hours with the defined format
     * and the separator used,
     * if the format is not correct will be returned an empty string.
     * @param calendar
     *      the Calendar object with the date and time preferences.
     * @param format
     *      used to transform the date format:
     *      - DATE_EN -> [yyyy/MM/dd HH:mm:ss]
     *      - DATE_ES -> [dd/MM/yyyy HH:mm:ss]
     * @param separator
     *      used for replace the '/'.
     * @return
     *      the string with a date if there is a date, empty string in another case.
     */
    public String getDateWithTime(Calendar calendar, int format, String separator){
        DateFormat dateFormat = getDateFormatTime(format, separator, "");
        return dateFormat != null ? dateFormat.format(calendar.getTime()) : "";
    }

    /**
     * Get the date of another Calendar object with hours with the defined format,
     * if the format is not correct will be returned an empty string.
     * @param calendar
     *      the Calendar object with the date and time preferences.
     * @param format
     *      used to transform the date format:
     *      - DATE_EN -> [yyyy/MM/dd HH:mm:ss]
     *      - DATE_ES -> [dd/MM/yyyy HH:mm:ss]
     * @param separatorDate
     *      used for replace the '/'.
     * @param separatorTime
     *      used for replace the ':'.
     * @return
     *      the string with a date if there is a date, empty string in another case.
     */
    public String getDateWithTime(Calendar calendar, int format, String separatorDate,
		    String separatorTime) {
        DateFormat dateFormat = getDateFormatTime(format, separatorDate, separatorTime);
        return dateFormat != null ? dateFormat.format(calendar.getTime()) : "";
    }

    /**
     * Get the date from a Calendar object with the defined format, if the format is not
     * correct will be returned an empty string.
     * @param calendar
     *      the Calendar object with the date and time preferences.
     * @param format
     *      used to transform the date format:
     *      - DATE_EN -> [yyyy/MM/dd]
     *      - DATE_ES -> [dd/MM/yyyy]
     * @return
     *      the string with a date if there is a date, empty string in another case.
     */
    public String getDate(Calendar calendar, int format){
        DateFormat dateFormat = getDateFormat(format, "");
        return dateFormat != null ? dateFormat.format(calendar.getTime()) : "";
    }

    /**
     * Get the date from a Calendar object with the defined format, if the format is not
     * correct will be returned an empty string.
     * @param calendar
     *      the Calendar object with the date and time preferences.
     * @param format
     *      used to transform the date format:
     *      - DATE_EN -> [yyyy/MM/dd]
     *      - DATE_ES -> [dd/MM/yyyy]
     * @param separator
     *      used for replace the '/'.
     * @return
     *      the string with a date if there is a date, empty string in another case.
     */
    public String getDate(Calendar calendar, int format, String separator){
        DateFormat dateFormat = getDateFormat(format, separator);
        return dateFormat != null ? dateFormat.format(calendar.getTime()) : "";
    }

    /**
     * Get the current date with the defined format if the format is not correct will
     * be returned an empty string.
     * @param format
     *      used to transform the date format:
     *      - DATE_EN -> [yyyy/MM/dd]
     *      - DATE_ES -> [dd/MM/yyyy]
     * @return
     *      the string with a date if there is a date, empty string in another case.
     */
    public String getCurrentDate(int format){
        DateFormat dateFormat = getDateFormat(format, "");
        return dateFormat != null ? dateFormat.format(currentDate.getTime()) : "";
    }

    /**
     * Get the current date with the defined format if the format is not correct will
     * be returned an empty string.
     * @param format
     *      used to transform the date format:
     *      - DATE_EN -> [yyyy/MM/dd]
     *      - DATE_ES -> [dd/MM/yyyy]
     * @param separator
     *      used for replace the '/'.
     * @return
     *      the string with a date if there is a date, empty string in another case.
     */
    public String getCurrentDate(int format, String separator){
        DateFormat dateFormat = getDateFormat(format, separator);
        return dateFormat != null ? dateFormat.format(currentDate.getTime()) : "";
    }

    /**
     * Get the timestamp milliseconds of a date.
     * @param date
     *      the date.
     * @param format
     *      used to transform the date format:
     *      - DATE_EN -> [yyyy/MM/dd]
     *      - DATE_ES -> [dd/MM/yyyy]
     * @return
     *      the timestamp in milliseconds of the especified date, or of the current date
     *      if it can't be parsed.
     */
    public long getTimestamp(String date, int format){
        DateFormat dateFormat = getDateFormat(format, "");
        // Starts at the moment of this call, not currentDate. An unparseable string therefore
        // yields that moment instead of an error.
        Calendar calendar = Calendar.getInstance();
        try {
            // Parsing is lenient and reads only a leading match. "31/02/2020" as DATE_ES gives 2
            // March 2020, and trailing text is ignored. A parsed date lands at midnight in the
            // default time zone.
            calendar.setTime(dateFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Get a date as a Calendar object from a date string.<br/></>
     * Note: if the date can't be parsed, the returned date
     * will be the current date.
     * @param date
     *      to get the calendar object.
     * @param format
     *      used to transform the date format:
     *      - DATE_EN -> [yyyy/MM/dd]
     *      - DATE_ES -> [dd/MM/yyyy]
     * @return
     *      the Calendar if there is a date, Calendar with current date if the format is not
     *      correct.
     */
    public Calendar getCalendar(String date, int format){
        DateFormat dateFormat = getDateFormat(format, "");
        // On a ParseException the calendar keeps the time of this call.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(dateFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    /**
     * Get a date as a Calendar object from a date string.<br/></>
     * Note: if the date can't be parsed, the returned date
     * will be the current date.
     * @param date
     *      to get the calendar object.
     * @param format
     *      used to transform the date format:
     *      - DATE_EN -> [yyyy/MM/dd]
     *      - DATE_ES -> [dd/MM/yyyy]
     * @param separator
     *      used for replace the '/'.
     * @return
     *      the Calendar if there is a date, Calendar with current date if the format is not
     *      correct.
     */
    public Calendar getCalendar(String date, int format, String separator){
        // The separator must match the one used in the string, e.g. "-" for "25-12-2020" with
        // DATE_ES.
        DateFormat dateFormat = getDateFormat(format, separator);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(dateFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    /**
     * Transform a English or Spanish date to spanish format, if the date can't be parsed
     * the current date is returned in spanish format.
     * @param date
     *      the date to transform.
     * @param format
     *      used to transform the date format:
     *      - DATE_EN -> [yyyy/MM/dd]
     *      - DATE_ES -> [dd/MM/yyyy]
     * @return
     *      the date in Spanish format.
     */
    public String transformDateToEs(String date, int format){
        DateFormat dateFormat = getDateFormat(format, "");
        // On a ParseException this stays at the time of this call, and that date is what gets
        // returned.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(dateFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Output always uses '/', whatever separator the input had.
        return getDate(calendar, DATE_ES);
    }

    /**
     * Transform a English or Spanish date to spanish format, if the date can't be parsed
     * the current date is returned in spanish format.
     * @param date
     *      the date to transform.
     * @param format
     *      used to transform the date format:
     *      - DATE_EN -> [yyyy/MM/dd]
     *      - DATE_ES -> [dd/MM/yyyy]
     * @param separator
     *      used for replace the '/'.
     * @return
     *      the date in Spanish format.
     */
    public String transformDateToEs(String date, int format, String separator){
        DateFormat dateFormat = getDateFormat(format, separator);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(dateFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Example: "2020-12-25" with DATE_EN and "-" returns "25/12/2020".
        return getDate(calendar, DATE_ES);
    }

    private DateFormat getDateFormat(int format, String separator){
        // Any format other than DATE_EN or DATE_ES leaves this pattern empty, and the separator
        // then has nothing to replace.
        String dateFormat = "";
        if(format == DATE_EN){
            dateFormat = "yyyy/MM/dd";
        }else if(format == DATE_ES){
            dateFormat = "dd/MM/yyyy";
        }
        // String.replace swaps every '/'. The separator goes in unquoted, so any letters in it are
        // read as pattern letters. "-" with DATE_ES gives dd-MM-yyyy.
        if(separator != null && separator.length() > 0) dateFormat = dateFormat.replace("/", separator);
        // A new SimpleDateFormat is built per call, so no instance is shared between calls or
        // threads.
        return new SimpleDateFormat(dateFormat);
    }

    private DateFormat getDateFormatTime(int format, String separatorDate, String separatorTime){
        String dateFormat = "";
        if(format == DATE_EN){
            dateFormat = "yyyy/MM/dd HH:mm:ss";
        }else if(format == DATE_ES){
            dateFormat = "dd/MM/yyyy HH:mm:ss";
        }
        if(separatorDate != null && separatorDate.length() > 0) dateFormat = dateFormat.replace("/", separatorDate);
        // Replaces both colons, so "." gives HH.mm.ss. This runs after the date replacement, so a
        // ':' inside a date separator is replaced as well.
        if(separatorTime != null && separatorTime.length() > 0) dateFormat = dateFormat.replace(":", separatorTime);
        return new SimpleDateFormat(dateFormat);
    }
}
