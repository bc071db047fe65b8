/*
 * Network helpers of the A/V SDK: the kind of the active network as a VcConstants NET_* value, and
 * the device's local IPv4 address. Addresses as int use WifiInfo's layout (first octet in the low
 * byte), so intToIp(ipToInt("a.b.c.d")) gives "a.b.c.d" back and getLocal32Ip matches both.
 */
package com.vc.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.vc.core.VcConstants;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.regex.Pattern;

public class NetworkUtil {

    private static final String TAG = NetworkUtil.class.getSimpleName();

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /**
     * NET_WIFI for Wi-Fi or Ethernet, NET_MOBILE for any other connected network, NET_NONE when
     * nothing is connected.
     */
    @SuppressWarnings("deprecation")
    public static int getApn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected())
            return VcConstants.NET_NONE;
        if (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_ETHERNET)
            return VcConstants.NET_WIFI;
        return VcConstants.NET_MOBILE;
    }

    /** The Wi-Fi interface's IPv4 address, or -1 when Wi-Fi has none. */
    @SuppressWarnings("deprecation")
    public static int getLocal32Ip(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ip = wm == null || wm.getConnectionInfo() == null ? 0 : wm.getConnectionInfo().getIpAddress();
            return ip == 0 ? -1 : ip;
        } catch (Exception e) {
            Log.w(TAG, e);
            return -1;
        }
    }

    /** The first non-loopback IPv4 address of any interface that is up, or null. */
    public static String getLocalIPAddress() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                if (!ni.isUp())
                    continue;
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress())
                        return a.getHostAddress();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return null;
    }

    public static boolean isIp(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    /** "a.b.c.d" to an int with a in the low byte; -1 when the text is no IPv4 address. */
    public static int ipToInt(String ip) {
        if (!isIp(ip))
            return -1;
        String[] p = ip.split("\\.");
        int v = 0;
        for (int i = 3; i >= 0; i--)
            v = (v << 8) | Integer.parseInt(p[i]);
        return v;
    }

    public static String intToIp(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }
}
