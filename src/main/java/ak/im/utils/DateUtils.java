/*
 * Formats and parses dates with SimpleDateFormat instances cached per thread and keyed by pattern,
 * so each thread reuses its own formatters. Most string helpers go through date2Str, str2Date or
 * getFormatedTime, and the first two fall back to "yyyy-MM-dd HH:mm:ss SSS" when no pattern is
 * given. Another group reads a corrected "right" time and an internet time from the application
 * object. initTimeRecorder samples the internet time and stores it through setInternetTime.
 * Display helpers such as getDisplayTime compare a timestamp with the right time and then choose
 * time-of-day, weekday, month-day or full-date text.
 */
package ak.im.utils;

import ak.application.AKApplication;
import ak.im.sdk.manager.AccountManager2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ak.im.res.ArrayRes;
import ak.im.res.BroadcastHelper;
import ak.im.R;

@SuppressLint("SimpleDateFormat")
public class DateUtils {

    private static Calendar currentCalendar() {
        return Calendar.getInstance();
    }

    /**
     * Holds one map per thread from a pattern's hashCode to its formatter. SimpleDateFormat keeps
     * mutable parse state, so keeping each instance on one thread lets it be reused without
     * locking. Entries stay until clearLocal runs on that thread.
     */
    private static ThreadLocal<SparseArray<SimpleDateFormat>> formatCache=new ThreadLocal<>();

    public static String date2Str(Calendar c){
    	return date2Str(c, null);
    }
    public static Date str2Date(String str){
    	return str2Date(str, null);
    }
    
    /**
     * A null Calendar returns null. A null or empty fmt is replaced with the default pattern
     * further down, in date2Str(Date, String).
     */
    public static String date2Str(Calendar c,String fmt){
    	if(c == null) return null;
    	return date2Str(c.getTime(), fmt);
    }

    /**
     * fmt must be non-null, because getDateFormat calls hashCode on it.
     */
    public static String getDate(long time,String fmt){
        SimpleDateFormat format=getDateFormat(fmt);
        return format.format(time);
    }
    public static String getDate(long time){
        SimpleDateFormat format=getDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        return format.format(time);
    }
    public static String getMillon(long time){
        SimpleDateFormat format=getDateFormat("yyyy-MM-dd-HH-mm-ss");
        return format.format(time);
    }
    public static String getFullDate(long time){
    	SimpleDateFormat format=getDateFormat("yyyy-MM-dd HH:mm:ss SSS ZZZ");
        return format.format(time);
    }
    /**
     * Creates the thread's map on first use, then looks the pattern up. On a miss it builds a
     * formatter with the default locale and time zone and stores it. A null fmt throws
     * NullPointerException.
     */
    public static SimpleDateFormat getDateFormat(String fmt){
        SparseArray<SimpleDateFormat> formatlist=formatCache.get();
        if(formatlist==null){
            formatlist=new SparseArray<>();
            formatCache.set(formatlist);
        }
        // The key is the pattern's hashCode, not the string itself.
        SimpleDateFormat format=formatlist.get(fmt.hashCode());
        if(format==null){
            format=new SimpleDateFormat(fmt);
            formatlist.put(fmt.hashCode(),format);
        }
        return format;

    }
    /**
     * Drops only the calling thread's cache. The next getDateFormat call on this thread builds new
     * formatters.
     */
    public static void clearLocal(){
        formatCache.remove();
    }
    /**
     * Returns null for a null or empty str. A parse failure is printed and also yields null, so
     * callers must check for null.
     */
    public static Date str2Date(String str,String fmt){
    	Date d = null;
		if(str == null || str.length() == 0) return null;
    	if(fmt == null || fmt.length() == 0) fmt = "yyyy-MM-dd HH:mm:ss SSS";
                SimpleDateFormat sdf = getDateFormat(fmt);
                try {
                    d = sdf.parse(str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
		return d;
    }
    
    public static String date2Str(Date d,String fmt){
    	if(d == null) return null;
    	SimpleDateFormat sdf = null;
    	if(fmt == null || fmt.length() == 0) fmt = "yyyy-MM-dd HH:mm:ss SSS";
        sdf = getDateFormat(fmt);
        return sdf.format(d);

    }
    
    /**
     * @return the current time
     */
    public static long getCurDateLong(){
    	return currentCalendar().getTimeInMillis();
    }
    
    /**
     * Returns 0 both for an empty string and for a parse failure, so 0 stands for "no date" here.
     * Round-tripping through the Calendar gives the same millis as d.getTime().
     */
    public static long str2Long(String str,String fmt){
    	Date d = str2Date(str, fmt);
    	if(d == null) return 0;
    	Calendar c = currentCalendar();
    	c.setTime(d);
    	return c.getTimeInMillis();
    }

    /**
     * @return the current time
     */
    public static String getCurDateStr(){

    	// Uses the device clock, not getRightTime, and formats with the default pattern.
    	return date2Str(currentCalendar());
    	
    }
    
    /**
     * @return the current time like format pattern
     */
    public static String getCurDateStr(String fmt){
    	return date2Str(currentCalendar(),fmt);
	}

	/**
	 * AccountManager2 reports an unknown time as -1. It is mapped to 0, which initTimeRecorder
	 * tests for.
	 */
	public static long getInternetTimeLong() {
		long internetTimeLong = AccountManager2.getInstance().getInternetTime();
		return internetTimeLong==-1?0:internetTimeLong;
	}

	/**
	 * BroadcastHelper.get() must return the AKApplication instance, otherwise this cast throws
	 * ClassCastException.
	 */
	public static long getRightTime() {
		return ((AKApplication) BroadcastHelper.get()).getRightTime();
	}

	/** A day as yyyy-MM-dd. */
	public static String formatDate(long time) {
		return getFormatedTime(time, "yyyy-MM-dd");
	}

	/** A moment as yyyy-MM-dd HH:mm:ss. */
	public static String longToString(long time) {
		return getFormatedTime(time, "yyyy-MM-dd HH:mm:ss");
	}

	public static String getFormatedTime(long timeL,String pattern) {
		SimpleDateFormat format = getDateFormat(pattern);
		return format.format(timeL);
	}
	public static String getFormatedTopicTime(Context context,long timeL) {
		SimpleDateFormat format = getDateFormat(ResourceUtils.getString(context,
				R.string.topic_export_time_foramt));
		return format.format(timeL);
	}

	/**
	 * month is 0-based like Calendar.MONTH. With the US locale, 0 gives "Jan" and 11 gives "Dec".
	 */
	public static String getMonthAbbreviation(int month) {
		// 确保月份在 0 到 11 之间
		if (month < 0 || month > 11) {
			throw new IllegalArgumentException("Invalid month: " + month);
		}

		// 使用 DateFormatSymbols 获取月份缩写
		DateFormatSymbols dfs = new DateFormatSymbols(Locale.US);
		return dfs.getShortMonths()[month];
	}

	/**
	 * Blocks the caller for up to 500 ms. If the first read returns 0, it sleeps and retries once;
	 * if the retry is also 0, it stores 0. A successful read is advanced by the time spent since
	 * just before that read. Example: a read returning 1000000 that finishes 30 ms later stores
	 * 1000030.
	 */
	public static void initTimeRecorder() throws InterruptedException {
		long timeBefGetInternetTime = System.currentTimeMillis();
		long timeLongNew = getInternetTimeLong();
		if (0 == timeLongNew) {
			Thread.sleep(500);
			// The clock restarts here, so the failed first attempt and the sleep are not added to
			// the retried value.
			long timeBefGetInternetTime2 = System.currentTimeMillis();
			timeLongNew = getInternetTimeLong();
			if (0 == timeLongNew) {
				setInternetTime(0);
			} else {
				setInternetTime(timeLongNew
						+ (System.currentTimeMillis() - timeBefGetInternetTime2));
			}
		} else {
			setInternetTime(timeLongNew
					+ (System.currentTimeMillis() - timeBefGetInternetTime));
		}

	}

	/**
	 * Compares year, month and day-of-month in the default time zone. 23:59 and 00:01 of the next
	 * day therefore count as different days.
	 */
	public static boolean isTheSameDay(long time1, long time2) {
		Calendar calendarA = Calendar.getInstance();
		Calendar calendarB = Calendar.getInstance();
		calendarA.setTime(new Date(time1));
		calendarB.setTime(new Date(time2));
		return calendarA.get(Calendar.YEAR) == calendarB.get(Calendar.YEAR) && calendarA.get(
				Calendar.MONTH) == calendarB.get(Calendar.MONTH) &&
				calendarA.get(Calendar.DATE) == calendarB.get(Calendar.DATE);
	}

	public static String getDayOfWeek(String dateStr,Context context){
		int dayIndexInWeek = DateUtils.getDayIndexInWeek(dateStr);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so week_day is indexed with Sunday
		// at 0.
		return context.getResources().getStringArray(ArrayRes.week_day)[dayIndexInWeek - 1];
	}
	public static String getyyyyMMdd(Context context,long time){
		SimpleDateFormat sdf = getDateFormat(ResourceUtils.getString(context,
				R.string.yyyy_mm_dd));
        return sdf.format(time);
	}
	/**
	 * time is epoch milliseconds as decimal text, and Long.parseLong throws on anything else. If
	 * both values format to the same text under the resource pattern, only HH:mm is shown.
	 * Otherwise the year is the text before the first '-', and getWeekIndex parses with
	 * yyyy-MM-dd, so the resource pattern must produce text in that form. Same year and same week
	 * gives the weekday name, same year in another week gives month-day, and a different year
	 * gives the full date.
	 */
	public static String getDisplayTime(Context context, String time) {
		long timeLong = Long.parseLong(time);
		long currentTime = getRightTime();
		String currentDateStr = getFormatedTime(timeLong,ResourceUtils.getString(context,R.string.sesstion_date_format_for_calc));
		String currentDateMaybeFalse = getFormatedTime(currentTime,ResourceUtils.getString(context,
				R.string.sesstion_date_format_for_calc));
		if (currentDateStr.equals(currentDateMaybeFalse)) {
			SimpleDateFormat sdf = getDateFormat("HH:mm");
			return sdf.format(timeLong);
		} else {
			int displayTimeWeekIndex = getWeekIndex(currentDateStr);
			int currentTimeWeekIndex = getWeekIndex(currentDateMaybeFalse);
			String currentDateYear = currentDateStr.split("-")[0];
			String currentMaybeYear = currentDateMaybeFalse.split("-")[0];
			if (currentMaybeYear.equals(currentDateYear)) {
				if (displayTimeWeekIndex != currentTimeWeekIndex) {      //不在同一周
					SimpleDateFormat sdf = getDateFormat(ResourceUtils.getString(context,
							R.string.mm_dd));
					return sdf.format(timeLong);
				} else {
					return DateUtils.getDayOfWeek(currentDateStr, context);
				}
			} else {
				return getyyyyMMdd(context, timeLong);

			}
		}
	}

	/**
	 * Returns HH:mm when the time falls on the same yyyy-MM-dd as getRightTime, otherwise MM-dd
	 * HH:mm without a year.
	 */
	public static String getNoticeDisplayTime(long time) {
		String wantDate = getDateFormat("yyyy-MM-dd").format(time);
		long currentTimeL = getRightTime();
		String currentTime = getDateFormat("yyyy-MM-dd").format(currentTimeL);
		if (wantDate.equals(currentTime)) {
			return getDateFormat("HH:mm").format(time);
		} else {
			return getDateFormat("MM-dd HH:mm").format(time);
		}

	}

	public static String getDay(long time) {
		SimpleDateFormat sdf = getDateFormat("yyyy-MM-dd");
		return sdf.format(time);
	}
	public static String getDay2(long time) {
		SimpleDateFormat sdf = getDateFormat("yyyy.MM.dd");
		return sdf.format(time);
	}

	//取出yyyy/MM/dd HH:mm格式的时间
	public static String format2ymFormat(String strTime){
		// A string that doesn't match the default pattern is printed and gives null.
		SimpleDateFormat sdf = getDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		String strResult=null;
		try {
			Date orgD= sdf.parse(strTime);
			strResult=date2Str(orgD,"yyyy/MM/dd HH:mm");
		}catch(Exception e){
			e.printStackTrace();
		}
		return strResult;
	}
	//取出yyyy/MM/dd HH:mm格式的时间
	public static String long2ymFormat(long rawTimestamp){
		String strResult=null;
		try {
			Date orgD= new Date(rawTimestamp);
			strResult=date2Str(orgD,"yyyy/MM/dd HH:mm");
		}catch(Exception e){
			e.printStackTrace();
		}
		return strResult;
	}

	/**
	 * Turns a default-pattern string into its epoch milliseconds as decimal text. If parsing
	 * fails, it returns the input unchanged.
	 */
	public static String dateToStr(String strTime){
		DateFormat sdf = getDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		try {
			Date orgD= sdf.parse(strTime);
			strTime=orgD.getTime()+"";
		}catch(ParseException e){
			e.printStackTrace();
		}
		return strTime;
	}

	/**
	 * The getter and the setter below both lock the DateUtils class, so they never run at the same
	 * time.
	 */
	public static synchronized boolean isInternetTimeRight(){
        return ((AKApplication)BroadcastHelper.get()).isInternetTimeRight();
	}

    public static synchronized void setInternetTime(long internetTime){
        ((AKApplication)BroadcastHelper.get()).initInternetTime(internetTime);
    }

	/**
	 * Returns -1 on any failure, whereas str2Long returns 0.
	 */
	public static long formatStr2Long(String time,String dateFormat) {
		SimpleDateFormat sdf = getDateFormat(dateFormat);
		try {
			return sdf.parse(time).getTime();
		} catch (Exception e) {
            e.printStackTrace();
            return -1L;
        }

    }

	/**
	 * dur is in seconds and is not zero-padded. 45 gives 45'', 60 still gives 60'', 75 gives
	 * 1'15'', and 3725 gives 1:2'5''.
	 */
	public static String getAudioDur(int dur) {
        if(dur>60&&dur<3600){
            int m = dur/60;
            int r = dur -60*m;
            return m+"'"+r+"''";
        }else if(dur>=3600){
            int h = dur/3600;
            int m = (dur -h*3600)/60;
            int se = (dur -h*3600)-m*60;
            return h+":"+m+"'"+se+"''";
        }else{
            return dur+"''";
        }
	}
	public static String getHM(long time) {
		SimpleDateFormat sdf = getDateFormat("HH:mm");
		return sdf.format(time);
	}
	public static String getMDHM(long time) {
		SimpleDateFormat sdf = DateUtils.getDateFormat(ResourceUtils.getString
				(AKApplication.getResourceForString(),R.string.date_format));
		return sdf.format(time);
	}
	/**
	 * time is in seconds; 75 gives "01:15", an hour or more "HH:mm:ss".
	 */
	public static String getCallDurHms(long time) {
        if(time>=3600){
			// Example: 3725 gives 01:02:05.
			return String.format(Locale.US, "%02d:%02d:%02d", time / 3600, time % 3600 / 60, time % 60);
		}else{
			return String.format(Locale.US, "%02d:%02d", time / 60, time % 60);
		}
	}

    public static int getYear(long time) {
        Calendar d = Calendar.getInstance();
        try {
            d.setTime(new Date(time));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d.get(Calendar.YEAR);
    }

	/**
	 * setFirstDayOfWeek leaves DAY_OF_WEEK numbering unchanged, with Sunday as 1. If parsing
	 * fails, the calendar stays at now, so today's weekday is returned.
	 */
	public static int getDayIndexInWeek(String date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		try {
			calendar.setTime(getDateFormat("yyyy-MM-dd").parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Week numbers start on Monday, while the minimal days of the first week follow the default
	 * locale. If parsing fails, the current week is returned.
	 */
	public static int getWeekIndex(String date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		try {
			calendar.setTime(getDateFormat("yyyy-MM-dd").parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return calendar.get(Calendar.WEEK_OF_YEAR);
	}

    /**
     * Returns five values: year, 0-based month, day of month, hour 0-23 and the number of days in
     * that month. A February in a leap year gives 29 as the last value.
     */
    public static int[] getYearMonthDayHour(long time) {
		Calendar d = Calendar.getInstance();
		d.setTimeInMillis(time);
		return new int[]{d.get(Calendar.YEAR), d.get(Calendar.MONTH), d
				.get(Calendar.DAY_OF_MONTH), d.get(Calendar.HOUR_OF_DAY),
                d.getActualMaximum(Calendar.DAY_OF_MONTH)};
	}
	//获取时间的差值  时分秒
	public static String getTimeDifference(Date start, Date end) {
		long nd = 1000 * 24 * 60 * 60;
		long nh = 1000 * 60 * 60;
		long nm = 1000 * 60;
		long ns = 1000;

		// Whole days are dropped by the % nd step. A 25 h 3 min gap gives hour 1 and min 3. Zero
		// parts are left out, so equal dates give an empty string.
		long diff = end.getTime() - start.getTime();

		long hour = diff % nd / nh;
		long min = diff % nh / nm;
		long sec = diff % nm / ns;

		StringBuffer sb = new StringBuffer();
		if (hour != 0) {
			sb.append(String.format(Locale.getDefault(),ResourceUtils.getString(BroadcastHelper.getResource(),
					R.string.ylt_time_hours),hour));
		}
		if (min != 0) {
			sb.append(String.format(Locale.getDefault(),ResourceUtils.getString(BroadcastHelper.getResource(),
					R.string.ylt_time_minutes),min));
		}
		if (sec != 0) {
			sb.append(String.format(Locale.getDefault(),ResourceUtils.getString(BroadcastHelper.getResource(),
					R.string.ylt_time_seconds),sec));
		}
		return sb.toString();
	}
}
