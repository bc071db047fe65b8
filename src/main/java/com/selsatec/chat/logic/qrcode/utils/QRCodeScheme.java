/*
 * Builds and splits QR code strings made of a scheme prefix followed by a value, where each scheme
 * is a fixed prefix ending in a slash. The construct methods join a prefix with a value: a uid for
 * add-user, or gid_uid for join-group. parseCodeData splits a scanned string at its last slash
 * into a QRCodeData. The two is-checks then compare that scheme part against the prefixes.
 * Building and parsing agree only because the prefix keeps its trailing slash: parsing keeps the
 * slash in the scheme, and the checks use exact equality.
 */
package com.selsatec.chat.logic.qrcode.utils;

import android.util.Log;

/**
 * 该功能类实现二维码的scheme（协议规则）。
 * <p>
 * 二维码scheme即规定后的二维码字符串的前缀部份。
 * 该类的解析和构造二维码字符串都是实际使用中客户端和服务端的统一约定。
 * 当客户端和服务端均能统一符合规则的解析，则我们的系统就可以变得强大、灵活。
 * <br> <p>
 * 
 * 二维码scheme和二维码的值<br><br>
 * 二维码字符串 = 二维码scheme+二维码的值<br><br>
 * [二维码scheme说明]<br>
 * <li>二维码scheme或称二维码协议，是该二维码值具体的含义规则，比如是加好友情况下的二维码、还是加群的二维码等</li>
 * <li>二维码scheme分为两部份，一部份是前缀部份（用来标识应用的、体现应用中）、另一部份是后缀部份用来标识业务的</li>
 * 
 * <p>
 * [二维码值说明]<br>
 * <li>二维码的值则根据二维码的业务类型不同而不同。如对加好友二维码来说，二维码的值就该是对方的uid。</li> 
 * 
 * 
 */
public class QRCodeScheme
{
	private  final static String TAG = QRCodeScheme.class.getSimpleName();
	
	/** 加好友二维码scheme前缀字串 */
	public final static String QR_CODE_SCHEME_ADD_USER = "52im_rainbowchat://add_user/";
	/** 群 二维码scheme前缀字串 */
	public final static String QR_CODE_PSCHEME_JOIN_GROUP = "52im_rainbowchat://join_group/";
	
	/**
	 * 判定传入的scheme是否为加好友二维码的scheme。
	 * 
	 * @param scheme 待判定的二维码scheme
	 * @return true表示指定scheme是加好友二维码的scheme，否则返回false
	 */
	public static boolean isAddUserQRCode(String scheme)
	{
		// Exact match only: a null scheme gives false, and a prefix missing its trailing slash or
		// carrying extra text never matches.
		return QR_CODE_SCHEME_ADD_USER.equals(scheme);
	}
	
	/**
	 * 判定传入的scheme是否为加入群聊二维码的scheme。
	 * 
	 * @param scheme 待判定的二维码scheme
	 * @return true表示指定scheme是加群二维码的scheme，否则返回false
	 */
	public static boolean isJoinGroupQRCode(String scheme)
	{
		return QR_CODE_PSCHEME_JOIN_GROUP.equals(scheme);
	}
	
	/**
	 * 构建符合协议规则的二维码字串。
	 * 
	 * @param codeScheme 二维码协议scheme
	 * @param codeValue 二维码的值
	 * @return 构造好的协议二维码字串。
	 */
	public static String constructCodeStr(String codeScheme, String codeValue)
	{
		// Plain concatenation with no separator or escaping, so the scheme must already end in its
		// slash. A value that itself contains a slash will later be split at that inner slash by
		// parseCodeData.
		return codeScheme + codeValue;
	}
	
	/**
	 * 构建符合协议规则的"加好友"二维码字串。
	 * 
	 * @param uid 要加为好友的（被）uid
	 * @return 构造好的协议二维码字串。
	 */
	public static String constructAddUserCodeStr(String uid)
	{
		return constructCodeStr(QR_CODE_SCHEME_ADD_USER, uid);
	}
	
	/**
	 * 构建符合协议规则的"加群"二维码字串。
	 * 
	 * #######################################################################
	 * 由于加群二维码与登陆用用户的uid无关，根据通用的常识设计，要尽可能地让二维码的内容涵盖的数据越少
	 * 越容易被扫描识别，因而对于加群二维码来说，其在识别时就只需要：要加入的群id和二维码分享者的uid
	 * 这两个信息即可。根据以上考虑，本才获得了以下的加群二维码的字符串构造形式，即：
	 * 52im_rainbowchat://join_group/gid_uid。
	 * #######################################################################
	 * 
	 * @param gid 要加入群的id
	 * @param uidWhoSharedQRCode 二维码的分享者uid（一般即群的所有者uid或群里的成员uid均可）
	 * @return 构造好的协议二维码字串，格式形如：52im_rainbowchat://join_group/<gid_uidWhoSharedQRCode>
	 */
	public static String constructJoinGroupCodeStr(String gid, String uidWhoSharedQRCode)
	{
		return constructCodeStr(QR_CODE_PSCHEME_JOIN_GROUP, constructJoinGroupCodeSubStr(gid, uidWhoSharedQRCode));
	}
	
	public static String constructJoinGroupCodeSubStr(String gid, String uidWhoSharedQRCode)
	{
		// For gid "12" and uid "400" this yields "12_400". The underscore is the only separator
		// between the two ids.
		return gid+"_"+uidWhoSharedQRCode;
	}
	
	/**
	 * 给定一个二维码字串信息，本方法将尝试解析出该二维码字串的scheme和实际的二维码值良份部份并封装进{@link QRCodeData}进行返回。
	 * 
	 * @param qrcodeStr 要解析的二维码字串
	 * @return 解析后的封装对象{@link QRCodeData}，在解析不成功时，{@link QRCodeData}里数据均为null。
	 */
	public static QRCodeData parseCodeData(String qrcodeStr)
	{
		QRCodeData codeData = new QRCodeData();
		// A null input skips parsing and returns a QRCodeData whose scheme and value are both
		// null.
		if(qrcodeStr != null)
		{
			try 
			{
				// Everything up to and including the last slash becomes the scheme, so
				// QR_CODE_SCHEME_ADD_USER + "400" splits back into that prefix and "400". With no
				// slash, lastIndexOf gives -1, so the scheme is an empty string and the value is
				// the whole input.
				String scheme = qrcodeStr.substring(0, qrcodeStr.lastIndexOf("/")+1);
				String v = qrcodeStr.substring(qrcodeStr.lastIndexOf("/")+1);
				
				codeData.setScheme(scheme).setValue(v);
			} 
			catch (Exception e) 
			{
				Log.w(TAG, "无效的qrcodeStr="+qrcodeStr);
			}
		}
		return codeData;
	}
	
	/**
	 * 该数据类用来封装二维码字串中的scheme前缀和真实业务的值良份部份信息。
	 */
	public static class QRCodeData
	{
		private String scheme = null;
		private String value = null;
		
		public QRCodeData(){}
		
		public String getScheme()
		{
			return scheme;
		}
		
		/**
		 * Setters return this so parseCodeData can chain them in one statement.
		 */
		public QRCodeData setScheme(String scheme)
		{
			this.scheme = scheme;
			return this;
		}
		
		public String getValue()
		{
			return value;
		}
		
		public QRCodeData setValue(String value)
		{
			this.value = value;
			return this;
		}
	}
}
