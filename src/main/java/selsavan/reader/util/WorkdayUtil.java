/*
 * Computes weekday indexes, week numbers, and calendar-day or working-day offsets from today or
 * from a given date. Weekday indexes run from 0 for Sunday to 6 for Saturday. getWorkdayAdjustment
 * uses them to turn a count of working days into a count of calendar days that skips weekends.
 * getWorkdayOffsetDate and shiftWorkdays then apply that count through addDaysToCompactDate. The
 * add-days methods parse strictly but add days leniently, so impossible input dates throw
 * RuntimeException while overflow past a month or year end rolls over. Everything uses the default
 * time zone and locale.
 */
package selsavan.reader.util;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 日期相关的工具类
 * 
 */
public class WorkdayUtil
{
    /**
     * These formatters are shared by every caller; SimpleDateFormat keeps internal state while it
     * formats or parses, so callers on several threads must synchronize on their own.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd");
    
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    
    /**
     * 获取指定日期是星期几，0：星期日；1：星期一；2：星期二
     * 
     * @param dateString
     *            yyyyMMdd
     * @return
     */
    public static int getWeekdayIndex(String dateString)
    {
        int weekday = 0;
        try
        {
            DateFormat formatterYMD = new java.text.SimpleDateFormat(
                    "yyyyMMdd");
            Calendar cal = Calendar.getInstance();
            // This formatter is lenient by default, so an out-of-range month or day rolls over
            // instead of failing.
            cal.setTime(formatterYMD.parse(dateString));
            weekday = cal.get(Calendar.DAY_OF_WEEK);
        }
        catch (Exception ee)
        {
            
        }
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives 0 to 6. When
        // parsing fails, weekday is still 0 at this point and the method returns -1.
        weekday -= 1;
        return weekday;
    }
    
    /**
     * 获取今天的星期Index。返回0-6，分别对应"星期日","星期一","星期二","星期三","星期四","星期五","星期六"。
     * 
     * @return
     */
    public static int getTodayWeekdayIndex()
    {
        int weekday = 0;
        try
        {
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            weekday = cal.get(Calendar.DAY_OF_WEEK);
        }
        catch (Exception ee)
        {
            
        }
        weekday -= 1;
        return weekday;
    }
    
    /**
     * 获取本周周一的日期，格式：yyyy-MM-dd HH:mm:ss
     * 
     * @return
     */
    public static String getMondayOfThisWeek()
    {
        String mondayDate = null;
        try
        {
            // The offset is 1 minus today's index: Wednesday (3) gives -2, Monday gives 0, and
            // Sunday (0) gives +1, which is the following Monday. The result keeps the current
            // time of day, not midnight.
            mondayDate = getCalendarOffsetDateTime(-getTodayWeekdayIndex() + 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return mondayDate;
    }
    
    /**
     * 获取本年周数，格式为：年份*100+周数
     * 
     * @return
     */
    public static int getCurrentYearWeek()
    {
        int yearWeek = 0;
        try
        {
            Calendar cal = Calendar.getInstance();
            Date date = new Date();
            cal.setTime(date);
            int week = cal.get(Calendar.WEEK_OF_YEAR);
            // Date.getYear counts from 1900, so 1900 is added back; week 7 of year Y gives
            // Y*100+7. WEEK_OF_YEAR follows the default locale's first-day-of-week and
            // minimal-days rules.
            yearWeek = (date.getYear() + 1900) * 100 + week;
        }
        catch (Exception ee)
        {
            
        }
        return yearWeek;
    }
    
    /**
     * 获取本年周数
     * 
     * @return
     */
    public static int getCurrentWeekOfYear()
    {
        int yearWeek = 0;
        try
        {
            Calendar cal = Calendar.getInstance();
            Date date = new Date();
            cal.setTime(date);
            yearWeek = cal.get(Calendar.WEEK_OF_YEAR);
            
        }
        catch (Exception ee)
        {
            
        }
        return yearWeek;
    }
    
    /**
     * 判断今天是否是工作日，星期索引为1到5（周一到周五）时为true，周六(6)和周日(0)为false
     * 
     * @return
     */
    public static boolean isWorkday()
    {
        boolean isWorkday = true;
        Calendar cal = Calendar.getInstance();
        int weekday = cal.get(Calendar.DAY_OF_WEEK);
        weekday -= 1;
        if (weekday > 5 || weekday == 0)
        {
            isWorkday = false;
        }
        else
        {
            isWorkday = true;
        }
        return isWorkday;
    }
    
    /**
     * 获得今天的日期，格式为yyyyMMdd
     * 
     * @return
     */
    public static String getTodayCompact()
    {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        return dateFormat.format(date);
    }
    
    //双休日不计算工作日
    public static String getWorkdayOffsetDate(int workdays)
    {
        // Counts from today; a zero adjustment returns today itself, whereas shiftWorkdays returns
        // null in that case.
        String fromDate = getTodayCompact();
        int offset = getWorkdayAdjustment(fromDate, workdays);
        String newDate = fromDate;
        if (offset != 0)
        {
        	newDate = addDaysToCompactDate(fromDate, offset);
        }
        
        return newDate;
    }
    
    /**
     * 日期加减运算
     * 
     * @param fromDate
     *            日期，格式yyyyMMdd
     * @param workdays
     *            需要加减的天数，负数表示减
     * @return yyyyMMdd格式的日期，含双休日计算；偏移为0时返回null
     */
    public static String shiftWorkdays(String fromDate, int workdays)
    {
        // A zero adjustment, which includes workdays = 0, returns null instead of fromDate.
        int offset = getWorkdayAdjustment(fromDate, workdays);
        return offset != 0 ? addDaysToCompactDate(fromDate, offset).toString()
                : null;
    }
    
    /**
     * 将工作日数换算为自然日偏移
     * 
     * @param fromDate
     *            日期，格式yyyyMMdd
     * @param workdays
     *            需要加减的天数，负数表示减
     * @return 含双休日计算的自然日偏移天数
     */
    public static int getWorkdayAdjustment(String fromDate, int workdays)
    {
        // Only Saturday has an index above 5; Sunday (0) takes the weekday branch, where 5 -
        // weekday leaves 5 working days ahead in the coming week.
        int weekday = getWeekdayIndex(fromDate);
        if (weekday > 5)// 当天为周六，非工作日
        {
            if (workdays > 0)
            {
                workdays += ((workdays / 5) + 1) * 2;
            }
            else
            {
                // back from Saturday: Friday is one day back, each further week adds a weekend
                workdays = -(Math.abs(workdays) + ((Math.abs(workdays) - 1) / 5) * 2);
            }
        }
        else
        {
            if (workdays == 0)
            {
                workdays = 0;
            }
            else if (workdays > 0)
            {
                // 当前日期是第D个工作日
                if ((5 - weekday) < Math.abs(workdays))
                {
                    // 5 - weekday working days remain this week, and past those, each started
                    // block of 5 crosses one weekend of 2 days. Wednesday (3) with 8: 8 > 2, so 8
                    // + (((8-2-1)/5)+1)*2 = 12 calendar days, landing on the Monday twelve days
                    // later.
                    workdays += ((((workdays - (5 - weekday) - 1) / 5) + 1) * 2);
                }
            }
            else
            // N<0
            {
                // 当前日期是第D个工作日
                if (weekday < Math.abs(workdays))
                {
                    // Mirrors the forward case, with weekday working days already behind in this
                    // week. Tuesday (2) with -3 needs more than 2, so -(3 + ((0/5)+1)*2) = -5
                    // calendar days, which is the previous Thursday.
                    workdays = -(Math.abs(workdays) + (((Math.abs(workdays)
                            - weekday - 1) / 5 + 1) * 2));
                }
            }
        }
        // The result is a signed count of calendar days. Counts that stay inside the current week
        // come back unchanged, such as Monday with 3.
        return workdays;
    }
    
    /**
     * 日期加减运算
     * 
     * @param dateoff
     *            需要加减的天数，负数表示减
     * @return String 格式 yyyy-MM-dd HH:mm:ss，不含双休日计算
     */
    public static String getCalendarOffsetDateTime(int dateoff)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        GregorianCalendar gc = new GregorianCalendar();
        gc.add(Calendar.DATE, dateoff);
        // java.sql.Date extends Date and keeps the full millisecond value, so this pattern still
        // prints the current time of day.
        return dateFormat.format(new java.sql.Date(gc.getTime().getTime()));
    }
    
    /**
     * 日期加减运算
     * 
     * @param dateoff
     *            需要加减的天数，负数表示减
     * @return
     */
    public static String getCalendarOffsetDate(int dateoff)
    {
        GregorianCalendar gc = new GregorianCalendar();
        gc.add(Calendar.DATE, dateoff);
        // java.sql.Date.toString prints only the date part, as yyyy-mm-dd in the default time
        // zone.
        return new java.sql.Date(gc.getTime().getTime()).toString();
    }
    
    /**
     * 日期加减运算
     * 
     * @param dateoff
     *            需要加减的天数，负数表示减
     * @return
     */
    public static Date getCalendarOffsetSqlDate(int dateoff)
    {
        GregorianCalendar gc = new GregorianCalendar();
        gc.add(Calendar.DATE, dateoff);
        // The returned object still carries the current time of day in its milliseconds, although
        // it is declared as a java.util.Date.
        return new java.sql.Date(gc.getTime().getTime());
    }
    
    /**
     * 日期加减运算 格式 yyyy-MM-dd HH:mm:ss
     * 
     * @param v
     *            时间戳
     * @param offset
     *            需要加减的天数，负数表示减
     * @return Timestamp
     */
    public static Timestamp addDaysToTimestampValue(Timestamp v, int offset)
    {
        SimpleDateFormat displayFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date d = null;
        try
        {
            displayFormat.setLenient(false);
            // The format-then-parse round trip drops milliseconds and nanoseconds, so the result
            // is in whole seconds.
            String str = displayFormat.format(v);
            d = new Date(displayFormat.parse(str).getTime());
        }
        catch (ParseException e)
        {
            
            throw new RuntimeException("日期转换错误");
        }
        GregorianCalendar today = new GregorianCalendar();
        today.setTime(d);
        int y = today.get(Calendar.YEAR);
        int m = today.get(Calendar.MONTH);
        // Only the day changes: the year and month are written back unchanged, and the lenient
        // calendar rolls overflow, so day 30 plus 5 in a 31-day month becomes day 4 of the next
        // month and a negative sum rolls back a month.
        int date = today.get(Calendar.DATE) + offset;
        today.set(Calendar.YEAR, y);
        today.set(Calendar.MONTH, m);
        today.set(Calendar.DATE, date);
        d = new Date(today.getTimeInMillis());
        return new Timestamp(d.getTime());
    }
    
    /**
     * 日期加减运算 格式 yyyyMMdd
     * 
     * @param fromDate
     *            yyyyMMdd 字符串
     * @param offset
     *            需要加减的天数，负数表示减
     * @return
     */
    public static String addDaysToCompactDate(String fromDate, int offset)
    {
        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyyMMdd");
        Date d = null;
        try
        {
            // Strict parsing rejects impossible fields such as month 13 or day 32 by throwing the
            // RuntimeException below, while the later day addition stays lenient.
            displayFormat.setLenient(false);
            d = new Date(displayFormat.parse(fromDate).getTime());
        }
        catch (ParseException e)
        {
            
            throw new RuntimeException("日期转换错误");
        }
        GregorianCalendar today = new GregorianCalendar();
        today.setTime(d);
        int y = today.get(Calendar.YEAR);
        int m = today.get(Calendar.MONTH);
        int date = today.get(Calendar.DATE) + offset;
        today.set(Calendar.YEAR, y);
        today.set(Calendar.MONTH, m);
        today.set(Calendar.DATE, date);
        d = new Date(today.getTimeInMillis());
        // Formatted back in the same 8-digit pattern as the input.
        return displayFormat.format(d);
    }
    
    /**
     * 日期加减运算 格式 yyyy-MM-dd
     * 
     * @param fromDate
     *            yyyy-MM-dd 字符串
     * @param offset
     *            需要加减的天数，负数表示减
     * @return
     */
    public static Date addDaysToDate(String fromDate, int offset)
    {
        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd");
        java.sql.Date d = null;
        try
        {
            displayFormat.setLenient(false);
            // The pattern has no time fields, so this value, and the shifted one returned below,
            // fall at local midnight.
            d = new java.sql.Date(displayFormat.parse(fromDate).getTime());
        }
        catch (ParseException e)
        {
            
            throw new RuntimeException("日期转换错误！");
        }
        GregorianCalendar today = new GregorianCalendar();
        today.setTime(d);
        int y = today.get(Calendar.YEAR);
        int m = today.get(Calendar.MONTH);
        int date = today.get(Calendar.DATE) + offset;
        today.set(Calendar.YEAR, y);
        today.set(Calendar.MONTH, m);
        today.set(Calendar.DATE, date);
        d = new java.sql.Date(today.getTimeInMillis());
        return d;
    }
    
}
