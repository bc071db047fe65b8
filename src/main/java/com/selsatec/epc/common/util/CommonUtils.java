/*
 * Plain-Java helpers used all over the app: empty-string checks, lenient int/long parsing with a
 * default, human-readable file sizes, page counting and string truncation.
 */
package com.selsatec.epc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Static, stateless helpers for null or empty string checks, parsing strings to int or long with a
 * fallback default, formatting byte counts with size units, counting pages and truncating text;
 * each one-argument overload passes on a default of false or 0.
 */
public class CommonUtils
{
	/**
	 * 字符串是否为null或长度为0。
	 */
	public static boolean isStringEmpty(String str)
	{
		return isStringEmpty(str, false);
	}

	/**
	 * 字符串是否为null或长度为0。
	 *
	 * @param trim true表示先去掉首尾空白再判断
	 */
	public static boolean isStringEmpty(String str, boolean trim)
	{
		if(str == null)
			return true;
		// Whitespace counts as content unless trim is true, so "  " is empty only when trimmed.
		return (trim ? str.trim() : str).length() == 0;
	}

	/**
	 * 将字符串转为int，无法转换时返回0。
	 */
	public static int getIntValue(String str)
	{
		return getIntValue(str, 0);
	}

	/**
	 * 将字符串转为int，无法转换时返回defaultValue。
	 */
	public static int getIntValue(String str, int defaultValue)
	{
		if(str == null)
			return defaultValue;
		try
		{
			// Trimming lets " 42 " parse; a malformed or out-of-range value such as "99999999999"
			// throws, so the default is returned.
			return Integer.parseInt(str.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * 将字符串转为long，无法转换时返回0。
	 */
	public static long getLongValue(String str)
	{
		return getLongValue(str, 0);
	}

	/**
	 * 将字符串转为long，无法转换时返回defaultValue。
	 */
	public static long getLongValue(String str, long defaultValue)
	{
		if(str == null)
			return defaultValue;
		try
		{
			return Long.parseLong(str.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * 将字节数转为便于阅读的大小，如 1536 保留2位小数得到 "1.50KB"。
	 *
	 * @param decimals 保留的小数位数
	 */
	public static String getConvenientFileSize(long bytes, int decimals)
	{
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		double size = bytes;
		int unit = 0;
		// Division stops at TB, so 2^50 bytes gives "1024.00TB" with two decimals.
		while(size >= 1024 && unit < units.length - 1)
		{
			size /= 1024;
			unit++;
		}
		// 字节数本身没有小数
		int scale = unit == 0 ? 0 : Math.max(0, decimals);
		return new BigDecimal(size).setScale(scale, RoundingMode.HALF_UP).toPlainString() + units[unit];
	}

	/**
	 * 计算总数按每页条数分页后的页数（向上取整），如 total=21、perPage=8 得到3。
	 */
	public static int getLikePageNum(int total, int perPage)
	{
		if(perPage <= 0 || total <= 0)
			return 0;
		// Integer ceiling division: (21 + 8 - 1) / 8 = 28 / 8 = 3.
		return (total + perPage - 1) / perPage;
	}

	/**
	 * 截断字符串，超过maxLength时只保留前maxLength个字符并加上"..."。
	 */
	public static String truncString(String str, int maxLength)
	{
		if(str == null || str.length() <= maxLength)
			return str;
		// The result is maxLength + 3 characters long.
		return str.substring(0, maxLength) + "...";
	}
}
