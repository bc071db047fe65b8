/*
 * Formats durations and millisecond timestamps into display strings in the JVM's default time
 * zone. getDateTime turns a raw timestamp into a Date, and getTimeString applies a
 * SimpleDateFormat pattern, turning any failure into an empty string. The auto-short methods
 * compare a date with the current calendar day to choose between a time, a relative word, a
 * weekday or a date. They read the default locale to pick Chinese or slash-style patterns and
 * optional Chinese day-segment prefixes.
 */
package com.selvanor.chat.http.logic.dto;

import com.selsatec.epc.common.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间相关操作的工具类（提供基于GMT的时间戳转换和API计算等操作）
 * */
public class TimeToolKit{
	
	/**
	 * 根据传入的秒数返回分:秒格式的时长(用于播放器及其它地方的播放时长显示)
	 * 
	 * @param durationWithSecond
	 * @return 
	 */
	public static String getMMSSFromSS(int durationWithSecond){
		// Only negative input is clamped; zero takes the normal path and yields 0:00.
		if(durationWithSecond < 0){
			return "00:00";
		}
		else{
			// Minutes are neither padded nor folded into hours, while seconds always take two
			// digits: 125 gives 2:05 and 3700 gives 61:40.
			String str_minute = String.format("%d", durationWithSecond / 60);
			String str_second = String.format("%02d", durationWithSecond % 60);
			String format_time = str_minute+":"+str_second;
			return format_time;
		} 
	}
	
	/**
	 * 将后台返回的基于GMT的时间戳转换为指定的时间格式字符串（用默认的时区）
	 * 
	 * @param timestampWithGMT
	 * @param timePattern 日期时间格式。详见：getTimeString(java.util.Date dt, String pattern)方法说明
	 * @return
	 * */
	public static String convertTimstampToDefaultTimeZone(String timestampWithGMT, String timePattern){
		String dateTimeStrForDefaultZone = "";
		// A null timestamp yields an empty string rather than a formatted epoch.
		if(timestampWithGMT != null){
			dateTimeStrForDefaultZone = getTimeString(getDateTime(timestampWithGMT), timePattern);
		}
		return dateTimeStrForDefaultZone;
	}
	
	/**
	 * 将时间对象按默认时区格式化为指定格式的字符串，出错时返回空字符串
	 * 
	 * @param dt
	 * @param pattern 日期时间格式。详见：public SimpleDateFormat (String pattern) 方法说明
	 * @return Date的字符串格式
	 * */
	public static String getTimeString(Date dt, String pattern)
	{
		// A new formatter is built on every call. An invalid or null pattern, or a null date,
		// throws inside the try and ends as an empty string.
		try{
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			sdf.setTimeZone(TimeZone.getDefault());
			return sdf.format(dt);
		}
		catch(Exception e){
			return "";
		}
	}
	
	/**
	 * 将毫秒数为单位的GMT时间戳字符串转为时间对象
	 * 
	 * @param timestampWithGMT
	 * @return
	 * */
	public static Date getDateTime(String timestampWithGMT){
		// CommonUtils.getLongValue parses the string, and the result is read as milliseconds since
		// the epoch.
		return getDateTime(CommonUtils.getLongValue(timestampWithGMT));
	}
	
	/**
	 * 将毫秒数为单位的GMT时间戳转为时间对象
	 * @param timestampWithGMT 毫秒数为单位的GMT时间戳(long类型)
	 * */
	public static Date getDateTime(long timestampWithGMT){
		return new Date(timestampWithGMT);
	}
	
	/**
	 * @param srcDate
	 * @return
	 */
	@Deprecated
	public static String getTimeStringAutoShort(Date srcDate){
		String ret = "";
		try{
			GregorianCalendar gcCurrent = new GregorianCalendar();
			gcCurrent.setTime(new Date());
			int currentYear = gcCurrent.get(Calendar.YEAR);
			int currentMonth = gcCurrent.get(Calendar.MONTH);
			int currentDay = gcCurrent.get(Calendar.DAY_OF_MONTH);

			GregorianCalendar gcSrc = new GregorianCalendar();
			gcSrc.setTime(srcDate);
			int srcYear = gcSrc.get(Calendar.YEAR);
			int srcMonth = gcSrc.get(Calendar.MONTH);
			int srcDay = gcSrc.get(Calendar.DAY_OF_MONTH);

			if(currentYear == srcYear){
				//要判断是否是“今天”......(同年、同月、同日)
				long currentTimestamp = gcCurrent.getTimeInMillis();
				long srcTimestamp = gcSrc.getTimeInMillis();
				long delta = currentTimestamp - srcTimestamp;
				if((currentMonth == srcMonth) && (currentDay == srcDay)){
					//来自“今天”
					if(delta < (1 * 60 * 1000)){
						ret = "刚刚";
					}
					else{
						ret = TimeToolKit.getTimeString(srcDate, "HH:mm");
					}
				}
				else{
					//按日历日判断是否是“昨天”、“前天”
					GregorianCalendar yesterdayDate = new GregorianCalendar();
					yesterdayDate.add(Calendar.DATE, -1);
					GregorianCalendar beforeYesterdayDate = new GregorianCalendar();
					beforeYesterdayDate.add(Calendar.DATE, -2);
					if((srcMonth == yesterdayDate.get(Calendar.MONTH))
							&& (srcDay == yesterdayDate.get(Calendar.DAY_OF_MONTH))){
						// Reached when the date falls on the previous calendar day; the day before
						// that takes the next branch, and other dates from this year fall through
						// to M/d.
						ret = "昨天";
					}
					else if((srcMonth == beforeYesterdayDate.get(Calendar.MONTH))
							&& (srcDay == beforeYesterdayDate.get(Calendar.DAY_OF_MONTH))){
						ret = "前天";
					}
					else{
						//来自今年的更早时间，显示规则：M/d
						ret = TimeToolKit.getTimeString(srcDate, "M/d");
					}
				}
			}
			else{
				//来自往年，显示规则：yy/M/d HH:mm
				ret = TimeToolKit.getTimeString(srcDate, "yy/M/d HH:mm");
			}
		}
		catch(Exception e){
			// Failures are only logged to stderr, and the method returns whatever ret held,
			// normally the empty string.
			System.err.println("【DEBUG-getTimeStringAutoShort】计算出错："+e.getMessage()+" 【NO】");
		}
		return ret;
	}

	
	/**
	 * @param srcDate
	 * @param mustIncludeTime 是否强制在返回的格式化时间中包含“HH24:mm”格式的时间（一般用于聊天时间显示）
	 * @param timeWithSegmentStr 当mustIncludeTime参数为true时，是否额外包含时间段的描述（如：晚上、凌晨等），暂时仅用于时分的计算情况下
	 * @return
	 */
	public static String getTimeStringAutoShort2(Date srcDate, boolean mustIncludeTime, boolean timeWithSegmentStr){
		String ret = "";
		try{
			boolean isChineseLanguage = isChineseLanguage();
			
			GregorianCalendar gcCurrent = new GregorianCalendar();
			gcCurrent.setTime(new Date());
			int currentYear = gcCurrent.get(Calendar.YEAR);
			// Adding 1 makes months 1 to 12, matching the yesterday and day-before checks below,
			// which add 1 the same way.
			int currentMonth = gcCurrent.get(Calendar.MONTH) + 1;
			int currentDay = gcCurrent.get(Calendar.DAY_OF_MONTH);

			GregorianCalendar gcSrc = new GregorianCalendar();
			gcSrc.setTime(srcDate);
			int srcYear = gcSrc.get(Calendar.YEAR);
			int srcMonth = gcSrc.get(Calendar.MONTH) + 1;
			int srcDay = gcSrc.get(Calendar.DAY_OF_MONTH);

			String timeExtraStr = "";
			// The suffix is built before branching and appended to every result except today's,
			// which is already a time.
			if(mustIncludeTime){
				timeExtraStr = " " + getTimeHH24Human(srcDate, timeWithSegmentStr);
			}

			if(currentYear == srcYear || (System.currentTimeMillis() - srcDate.getTime()) < 7L * 24 * 60 * 60 * 1000){ // the last week may span New Year
				//要判断是否是“今天”......(同年、同月、同日)
				long currentTimestamp = gcCurrent.getTimeInMillis();
				long srcTimestamp = gcSrc.getTimeInMillis();
				long delta = currentTimestamp - srcTimestamp;
				// For today the segment prefix is always requested, whatever timeWithSegmentStr
				// says, so a Chinese locale at 22:03 shows 晚上22:03.
				if((currentMonth == srcMonth) && (currentDay == srcDay)){
					//来自“今天”：只显示时间
					ret = getTimeHH24Human(srcDate, true);
				}
				else{
					//【来自(真正的)昨天、前天、更以前的一星期以内、一星期以前】
					GregorianCalendar yesterdayDate = new GregorianCalendar();
					// Yesterday and the day before come from calendar arithmetic, so month ends
					// roll back correctly: on March 1, yesterday is the last day of February.
					yesterdayDate.add(Calendar.DATE, -1);

					GregorianCalendar beforeYesterdayDate = new GregorianCalendar();
					beforeYesterdayDate.add(Calendar.DATE, -2);
					
					if((srcMonth == (yesterdayDate.get(Calendar.MONTH)+1)) &&
							(srcDay == yesterdayDate.get(Calendar.DAY_OF_MONTH))){
						ret = "昨天"+timeExtraStr;
					}
					else{
						//要判断是否是“前天”...
						//(同年，M,d的day-2)
						if((srcMonth == (beforeYesterdayDate.get(Calendar.MONTH)+1)) &&
								(srcDay == beforeYesterdayDate.get(Calendar.DAY_OF_MONTH))){
							ret = "前天"+timeExtraStr;
						}
						else{
							// Within 168 hours older dates show a weekday name; DAY_OF_WEEK runs
							// from 1 for Sunday to 7, so subtracting 1 indexes the array from 星期日.
							if((delta / (1 * 60 * 60 *1000) < 168)){
								String[] weekday = new String[]{ "星期日","星期一","星期二","星期三","星期四","星期五","星期六" }; 
								String weedayDesc = weekday[gcSrc.get(Calendar.DAY_OF_WEEK) - 1];
								ret = weedayDesc+timeExtraStr;
							}
							else{
								// Same-year dates older than a week show month and day, such as
								// 3月5日 in Chinese or 3/5 otherwise.
								ret = getTimeString(srcDate, isChineseLanguage()?"M月d日":"M/d")+timeExtraStr;
							}
						}
					}
				}
			}
			else{
				//来自往年，显示规则：yy年M月d日
				ret = getTimeString(srcDate, isChineseLanguage? "yy年M月d日": "yy/M/d")+timeExtraStr;
			}
		}
		catch(Exception e){
			System.err.println("【DEBUG-getTimeStringAutoShort】计算出错："+e.getMessage()+" 【NO】");
		}
		return ret;
	}
	
	
	/**
	 * 根据传入的Date和是否显示分段名称（如凌晨、上午等）获得正确格式的“HH24:mm”时间格式（根据中文或英文得到不同的格式字符串）
	 * 
	 * @param timeWithSegmentStr 是否返回带有时间段名称的提示内容。如：false，返回12:00；true，返回“上午12:00”。【仅在返回的语言是中文时才有用】
	 * @return
	 */
	private static String getTimeHH24Human(Date srcDate, boolean timeWithSegmentStr){
		String ret = "";
		try{
			String timePattern = "HH:mm";
			String timeStr = getTimeString(srcDate, timePattern);
			String emptySegment = "";//english empty segment
			String timeSegmentStr = "";
			if(timeWithSegmentStr){
				// Only a Chinese default locale gets a segment prefix; other languages get the
				// bare time even when a segment is requested.
				timeSegmentStr = (isChineseLanguage())?getTimeSegmentStr(timeStr):emptySegment;//english's segment is empty forever for now
			}
			ret = timeSegmentStr+timeStr;
		}
		catch(Exception e){
			System.err.println("【DEBUG-getTimeHH24Human】计算出错："+e.getMessage()+" 【NO】");
		}
		return ret;
	}

	/**
	 * 根据传入的时间，返回所在时间段的名称 
	 * 
	 * @param hh24 如：22:03
	 * @return
	 */
	private static String getTimeSegmentStr(String hh24){
		String ret = "";
		if((hh24 != null) && (hh24.length() >= 2)){
			try{
				// The first two characters are parsed as the hour: 22:03 gives 22 and maps to 晚上,
				// 12 maps to 上午, 13 to 中午 and 6 to 凌晨.
				int hour = Integer.parseInt(hh24.substring(0, 2));
				if((hour >= 0) && (hour <= 6)){
					ret = "凌晨";
				}
				else if((hour > 6) && (hour <= 12)){
					ret = "上午";
				}
				else if((hour > 12) && (hour <= 13)){
					ret = "中午";
				}
				else if((hour > 13) && (hour <= 18)){
					ret = "下午";
				}
				else if((hour > 18) && (hour <= 24)){
					ret = "晚上";
				}
			}
			catch(Exception e){
				// A non-numeric prefix is logged, and the empty segment is returned.
				System.err.println("【DEBUG-getTimeSegmentStr】计算出错："+e.getMessage()+" 【NO】");
			}
		}
		return ret;
	}

	/**
	 * 判断当前系统的语言是否为中文
	 *
	 * @return false：不是中文；true：是中文（出错时也返回true）。
	 */
	private static boolean isChineseLanguage(){
		// Starting at true means a failed locale lookup still yields Chinese formatting.
		boolean isChinese = true;
		try{
			// Only language codes are compared, so zh_CN, zh_TW and plain zh all count as Chinese.
			isChinese = Locale.getDefault().getLanguage().equals(new Locale("zh").getLanguage());
		}
		catch(Exception e){
			System.err.println("【DEBUG-isChineseLanguage】"+e.getMessage());
		}
		return isChinese;
	}
	
	
	/**
	 * 测试入口
	 */ 
	public static void main(String[] args) throws Exception{
	}
}
