/*
 * Opens HTTP or HTTPS connections for a URL string, choosing the branch by the URL's scheme. For
 * HTTPS, getHttpURLConnectionAuto builds a fresh TLS socket factory through
 * createSSLSocketFactory, which uses the platform's default keys and certificate checks, and sets
 * the token from IMClientManager as the Authorization header. Plain HTTP connections get neither
 * the factory nor the header. NullHostNameVerifier logs the host name and defers to the platform's
 * default host name check.
 */
package com.selsatec.android;

import android.util.Log;

import com.selsatec.chat.IMClientManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpsUtils {
    private final static String TAG = HttpsUtils.class.getSimpleName();

    /**
     * 取得httpURLConnection自动化工具方法，当url是https时，专属的设置就在这里，避免到处找不同类做相应设置.
     *
     * @param httpUrl 请求的url（可以是http也可以是https）
     */
    public static HttpURLConnection getHttpURLConnectionAuto(String httpUrl) throws Exception {
        HttpURLConnection urlConnection;

        if (isHttps(httpUrl)) {
            SSLSocketFactory ssf = null;
            ssf = createSSLSocketFactory();

            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) new URL(httpUrl).openConnection();
            urlConnection = httpsURLConnection;
            httpsURLConnection.setSSLSocketFactory(ssf);
            // 设置发送到服务端用于身份验证的token
            httpsURLConnection.setRequestProperty("Authorization", IMClientManager.getTokenSafe());
            Log.i(TAG, "【HTTPS】HttpsURLConnection 初始设置完成 (url= " + httpUrl + ")");
        } else {
            urlConnection = (HttpURLConnection) new URL(httpUrl).openConnection();
        }

        return urlConnection;
    }

    public static SSLSocketFactory createSSLSocketFactory() throws Exception {
        SSLSocketFactory ssfFactory = null;

        // A new SSLContext is built on every call, so each HTTPS connection gets its own factory
        // rather than a shared one.
        SSLContext sc = SSLContext.getInstance("TLS");

        // KeyManager设为null，即使用默认的密钥管理；TrustManager设为null，即使用系统默认的证书校验
        sc.init(null, null, new SecureRandom());

        ssfFactory = sc.getSocketFactory();

        return ssfFactory;
    }

    /**
     * 判断一个url是否为https链接.
     *
     * @param url 被校验的url
     * @return 当返回true时表示此url是https，否则表示为普通http链接
     */
    public static boolean isHttps(String url) {
        // The null check comes first, so a null URL returns false instead of failing in
        // toLowerCase.
        return null != url && url.toLowerCase().startsWith("https:");
    }

    /**
     * 一个使用系统默认规则校验服务端主机名的HostnameVerifier。
     */
    public static class NullHostNameVerifier implements HostnameVerifier {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean verify(String hostname, SSLSession session) {
            Log.i(TAG, "【HTTPS】Verifying certificate for " + hostname);
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }
}
