/*
 * Converts between the dashed "yyyy-MM-dd HH:mm:ss" text, the compact "yyyyMMddHHmmss" and
 * "yyyyMMdd" forms, a form labelled with Chinese unit characters and java.sql.Timestamp, and
 * builds current or day-shifted values from the system clock. Every method creates its own
 * SimpleDateFormat on each call, so no formatter object is shared between callers. All methods
 * work in the default time zone and locale. Most parsing methods catch ParseException and report
 * failure through a sentinel: an empty string, null or -1, depending on the method. Day shifts
 * call Calendar.set on DAY_OF_MONTH and rely on the lenient calendar to roll out-of-range days
 * into the neighbouring month.
 */
package selsavan.reader.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatUtil
{
    /**
     * Reads the dashed form and writes the same instant in the 14-digit compact form, or returns
     * an empty string when parsing fails. DateFormat.parse(String) stops once the pattern is
     * matched, so text after the seconds is ignored rather than rejected.
     */
    public static String toCompactTimestamp(String timestamp)
    {
        String compactTimeStamp = "";
        
        SimpleDateFormat compactFormat = new SimpleDateFormat(
        		"yyyyMMddHHmmss");
        
        SimpleDateFormat format = new SimpleDateFormat(
        		"yyyy-MM-dd HH:mm:ss");
        
        try
        {
            Date date = (Date)format.parse(timestamp);
            if (date != null)
            {
                compactTimeStamp = compactFormat.format(date);
            }
        }
        catch (ParseException e)
        {
        	
        }
        
        return compactTimeStamp;
    }
    
    /**
     * Instance method, so callers need a DateFormatUtil object; the result is today minus d days
     * as yyyyMMdd, and a negative d moves forward.
     */
    public String getDateDaysAgo(int d)
    {
        Date theDay = new Date();
        
        SimpleDateFormat format = new SimpleDateFormat(
        		"yyyyMMdd");
        Calendar cal = Calendar.getInstance();
        cal.setTime(theDay);
        // The day field may go out of range here: with day-of-month 3 and d = 5 it is set to -2,
        // and the lenient Calendar normalises that to the third-to-last day of the previous month.
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - d);
        
        return format.format(cal.getTime());
    }
    
    /**
     * Same shift as getDateDaysAgo, but the current time of day is kept and printed down to the
     * second.
     */
    public static String getCompactTimestampDaysAgo(int d)
    {
        Date theDay = new Date();
        
        SimpleDateFormat format = new SimpleDateFormat(
        		"yyyyMMddHHmmss");
        Calendar cal = Calendar.getInstance();
        cal.setTime(theDay);
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - d);
        
        return format.format(cal.getTime());
    }
    
    /**
     * Whole minutes from start to end, both in the 14-digit form. Integer division truncates
     * toward zero, so 150 seconds apart gives 2 and an end 150 seconds before the start gives -2.
     * A parse failure returns -1, which is also what an end 60 to 119 seconds before the start
     * gives.
     */
    public static long minutesBetween(String start, String end)
    {
        SimpleDateFormat format = new SimpleDateFormat(
        		"yyyyMMddHHmmss");
        
        long minutes = -1;
        try
        {
            Date startDate = format.parse(start);
            Date endDate = format.parse(end);
            minutes = (endDate.getTime() - startDate.getTime()) / (1000 * 60);
        }
        catch (ParseException e)
        {
        	
        }
        
        return minutes;
    }
    
    /**
     * Both dates parse to local midnight, so consecutive days give 1 and the same day gives 0; -1
     * when either string fails to parse. The divisor 1000*3600*24 = 86,400,000 ms fits in an int.
     */
    public static long daysBetween(String start, String end)
    {
        SimpleDateFormat format = new SimpleDateFormat(
        		"yyyyMMdd");
        
        
        
        long days = -1;
        try
        {
            Date startDate = format.parse(start);
            Date endDate = format.parse(end);
            days = (endDate.getTime() - startDate.getTime()) / (1000 * 3600 * 24);
        }
        catch (ParseException e)
        {
            
        }
        
        return days;
    }
    
    /**
     * Like daysBetween, but the time of day counts and the result is truncated: 36 hours apart
     * gives 1 and 47 hours apart still gives 1.
     */
    public static long daysBetweenTimestamps(String start, String end)
    {
    	SimpleDateFormat format = new SimpleDateFormat(
        		"yyyyMMddHHmmss");
        
        
        
        long days = -1;
        try
        {
            Date startDate = format.parse(start);
            Date endDate = format.parse(end);
            days = (endDate.getTime() - startDate.getTime()) / (1000 * 3600 * 24);
        }
        catch (ParseException e)
        {
            
        }
        
        return days;
    }
    
    /**
     * Parses, shifts by d days through the lenient day-of-month field and formats again in the
     * same 14-digit pattern; returns null instead of an empty string when parsing fails.
     */
    public static String addDaysToTimestamp(String timestamp, int d)
    {
        String formatedTimestamp = null;
        SimpleDateFormat format = new SimpleDateFormat(
        		"yyyyMMddHHmmss");
        
        try
        {
            Date date = (Date)format.parse(timestamp);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + d);
            formatedTimestamp = format.format(cal.getTime());
        }
        catch (ParseException e)
        {
        	
        }
        
        return formatedTimestamp;
    }
    
    public static String getDateTimeDaysAgo(int d)
    {
        Date theDay = new Date();
        
        SimpleDateFormat format = new SimpleDateFormat(
        		"yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        cal.setTime(theDay);
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - d);
        
        return format.format(cal.getTime());
    }
    
    /**
     * Appends two zero characters to the 8-character yyyyMMdd text, giving 10 characters; like
     * getDateDaysAgo, it needs an instance.
     */
    public String getDateDaysAgoMidnight(int d)
    {
        return getDateDaysAgo(d) + "00";
    }
    
    public static String getCurrentCompactTimestamp()
    {
        SimpleDateFormat format = new SimpleDateFormat(
        		"yyyyMMddHHmmss");
        Date date = new Date();
        return format.format(date);
    }
    
    public static String getCurrentYearMonth()
    {
    	SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
    	Date date = new Date();
    	return format.format(date);
    }
    
    /**
     * The 8-digit yyyyMMdd text is below Integer.MAX_VALUE, so Integer.valueOf cannot overflow
     * here.
     */
    public static int getTodayAsInt()
    {
    	Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat(
        	"yyyyMMdd");
        String s =  format.format(date);
        return Integer.valueOf(s==null?"":s);
    }
    
    /**
     * Turns the 6-digit yyyyMM into a number equal to year*100+month, so month 3 of year Y gives
     * Y*100+3.
     */
    public static int getCurrentYearMonthAsInt()
    {
    	String ym = getCurrentYearMonth();
    	return Integer.valueOf(ym==null?"":ym);
    }
    
    public static String getCurrentDateTime()
    {
        SimpleDateFormat format = new SimpleDateFormat(
        		"yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return format.format(date);
    }
    
    public static String getCurrentYearMonthDashed()
    {
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
    	Date date = new Date();
    	return format.format(date);
    }
    
    public static String getCurrentDate()
    {
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    	Date date = new Date();
    	return format.format(date);
    }
    
    public static String getCurrentMonth()
    {
    	SimpleDateFormat format = new SimpleDateFormat("MM");
    	Date date = new Date();
    	return format.format(date);
    }
    
    /**
     * Each number in the current time is followed by its Chinese unit character, from the year
     * down to the second.
     */
    public static String getCurrentChineseDateTime()
    {
    	SimpleDateFormat format = new SimpleDateFormat(
    			"yyyy年MM月dd日HH时mm分ss秒");
        Date date = new Date();
        return format.format(date);
    }
    
    public static String getCurrentTimestampMinutes()
    {
    	SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
    	Date date = new Date();
    	return format.format(date);
    }
    
    /**
     * Input must be the 14-digit compact form; the output uses the same unit-labelled pattern as
     * getCurrentChineseDateTime.
     */
    public static String toChineseDateTime(String timestamp)
    {
        SimpleDateFormat format = new SimpleDateFormat(
        		"yyyyMMddHHmmss");
        Date date = null;
        try
        {
            date = new Date(format.parse(timestamp).getTime());
        }
        catch (ParseException e)
        {
        	
        }
        SimpleDateFormat toFormat = new SimpleDateFormat(
        		"yyyy年MM月dd日HH时mm分ss秒");
        return toFormat.format(date);
    }
    
    /**
     * Same parsing as toChineseDateTime, but only the year, month and day are printed.
     */
    public static String toChineseDate(String timestamp)
    {
        SimpleDateFormat format = new SimpleDateFormat(
        		"yyyyMMddHHmmss");
        Date date = null;
        try
        {
            date = new Date(format.parse(timestamp).getTime());
        }
        catch (ParseException e)
        {
        }
        SimpleDateFormat toFormat = new SimpleDateFormat(
        		"yyyy年MM月dd日");
        return toFormat.format(date);
    }
    
    /**
     * Takes the dashed date-time form, unlike the two methods above, and keeps only its date part.
     */
    public static String toDateOnly(String timestamp)
    {
        SimpleDateFormat format = new SimpleDateFormat(
        		"yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try
        {
            date = new Date(format.parse(timestamp).getTime());
        }
        catch (ParseException e)
        {
        }
        SimpleDateFormat toFormat = new SimpleDateFormat(
        		"yyyy-MM-dd");
        return toFormat.format(date);
    }
    
    public static Timestamp getNowTimestamp()
    {
        java.util.Date date = new Date();
        return new Timestamp(date.getTime());
    }
    
    /**
     * Reverses formatCompactTimestamp down to whole seconds, so the result has zero milliseconds
     * and nanoseconds; returns null when parsing fails.
     */
    public static Timestamp parseTimestamp(String timestamp)
    {
        SimpleDateFormat format = new SimpleDateFormat(
        		"yyyyMMddHHmmss");
        Timestamp ts = null;
        try
        {
            ts = new Timestamp(format.parse(timestamp).getTime());
        }
        catch (ParseException e)
        {
        	
        }
        return ts;
    }
    
    /**
     * Timestamp extends Date, so SimpleDateFormat formats it directly; the pattern drops
     * fractional seconds.
     */
    public static String formatCompactTimestamp(Timestamp timestamp)
    {
        SimpleDateFormat format = new SimpleDateFormat(
        		"yyyyMMddHHmmss");
        return format.format(timestamp);
    }
    
    public static String formatDateTime(Timestamp timestamp)
    {
        SimpleDateFormat format = new SimpleDateFormat(
        		"yyyy-MM-dd HH:mm:ss");
        return format.format(timestamp);
    }
}
