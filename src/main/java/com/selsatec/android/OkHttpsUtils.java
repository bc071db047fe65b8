/*
 * Holds one process-wide TLS setup for OkHttp. It has a TLS SSLContext whose only trust manager,
 * MyTrustManager, forwards every certificate check to the platform's default X509TrustManager. It
 * also has a host name verifier that defers to the platform default. getInstance creates the
 * singleton once, and its constructor builds the context, trust manager and socket factory
 * together. getOkHttpsClient4Glide then reads the verifier, factory and trust manager from that
 * singleton to configure each new OkHttpClient.
 */
package com.selsatec.android;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class OkHttpsUtils {

    private final static String TAG = OkHttpsUtils.class.getSimpleName();

    private static volatile OkHttpsUtils instance; // 单例对象

    private SSLSocketFactory sslSocketFactory;
    private SSLContext sslContext;
    private MyTrustManager trustManager;

    // 证书的路径
    private static String CERTIFICATE_NAME = "xxxx.crt";
    // 服务端主机名
    private static final String HOST_NAME = "xxxxxx.com";

    // 使用系统默认规则校验主机名
    private final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // 仅当主机名和证书匹配成功时才允许连接
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Double-checked locking: once the instance exists, the unsynchronized check skips the lock.
     * The second check inside the lock stops two threads that both saw null from each building an
     * instance. Only the call that creates the instance uses the Application argument; later calls
     * ignore it.
     */
    public static OkHttpsUtils getInstance(Application appContext) {
        if (null == instance) {
            synchronized (OkHttpsUtils.class) {
                if (null == instance)
                    instance = new OkHttpsUtils(appContext);
            }
        }
        return instance;
    }

    /**
     * 构造方法
     */
    private OkHttpsUtils(Application appContext) {
        this.initSslSocketFactory(appContext);
    }

    /**
     * 初始化SSLContext及SSLSocketFactory
     */
    private void initSslSocketFactory(Application appContext) {
        // Any failure is logged and swallowed, including the IllegalStateException from
        // loadDefaultTrustManager. That leaves sslContext, trustManager or sslSocketFactory null,
        // so the getters below can return null.
        try {
            sslContext = SSLContext.getInstance("TLS");
            trustManager = new MyTrustManager(appContext);
            // The same trustManager object is installed here and returned by getTrustManager. This
            // keeps the factory and trust manager pair handed to OkHttp's
            // sslSocketFactory(factory, trustManager) consistent.
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public MyTrustManager getTrustManager() {
        return trustManager;
    }

    /**
     * 使用系统默认受信任证书进行校验的X509TrustManager.
     */
    public static final class MyTrustManager implements X509TrustManager {
        private X509Certificate cert;
        private final X509TrustManager defaultTrustManager;

        MyTrustManager(Application appContext) {
            defaultTrustManager = loadDefaultTrustManager();
        }

        private static X509TrustManager loadDefaultTrustManager() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initializing with a null KeyStore makes the factory use the platform's default
                // set of trusted CA certificates.
                tmf.init((KeyStore) null);
                // The first X509TrustManager found is used; if the factory yields none, the
                // IllegalStateException below is thrown.
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager)
                        return (X509TrustManager) tm;
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("No default X509TrustManager");
        }


        /**
         * 使用系统默认规则校验客户端证书。
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        /**
         * 使用系统默认规则校验服务端证书。
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        /**
         * 返回受信任的X509证书数组。
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }

        /**
         * 读取证书文件。
         *
         * @return 证数对象(java.security.X509Certificate)
         */
        private X509Certificate readCert(Context context, String certificate_name){
            // Returns null rather than throwing. If the asset cannot be opened, the outer
            // IOException handler catches it; if parsing fails, the inner handler catches it, and
            // the finally block still closes the stream.
            X509Certificate cert = null;

            InputStream inputStream = null;
            try {
                inputStream = context.getAssets().open(certificate_name);
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    cert = (X509Certificate)cf.generateCertificate(inputStream);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally{
                    if(null != inputStream){
                        try {
                            inputStream.close();
                            inputStream = null;
                        } catch (Throwable e) {
                            Log.w(TAG, e);
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            return cert;
        }
    }

    /**
     * 
     * 取得适用于Glide的完整OkHttps配置OkHttpClient客户端实例对象.
     * 
     */
    public static OkHttpClient getOkHttpsClient4Glide() {
        // https
        // glide使用okhttp做网络请求
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS) // 设置连接超时间
            .writeTimeout(20, TimeUnit.SECONDS) // 设置写数据超时时间
            .readTimeout(20, TimeUnit.SECONDS); // 设置读数据超时时间


        // 安全ssl设置
        // OkHttps util
        OkHttpsUtils httpsUtils = OkHttpsUtils.getInstance(MyApplication.getInstance2());
        // 主机名校验器
        builder.hostnameVerifier(httpsUtils.getHostnameVerifier());
        // 证数信任校验
        builder.sslSocketFactory(httpsUtils.getSslSocketFactory(), httpsUtils.getTrustManager());

        // A new client is built on every call. Each gets a 15 second connect timeout, 20 second
        // read and write timeouts, and the singleton's verifier, socket factory and trust manager.
        OkHttpClient mOkHttpClient = builder.build();

        return mOkHttpClient;
    }

}
