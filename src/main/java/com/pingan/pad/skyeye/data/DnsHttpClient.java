/*
 * Sends a POST body for a host by trying, in a fixed order, the values cached in that host's
 * HostEntry, and fetches text over GET. postWithFallback registers the host once, resolving its
 * address and loading a saved one from preferences, then tryPostWithCachedIps tries the last
 * working address, the resolved IP, the saved IP and the default url, and records whichever
 * succeeds as the last working one. Each attempt goes through openConfiguredConnection, an
 * optional upgradeToHttps and writePost, and status 600 marks any failure. The timeouts and both
 * maps are static and shared by all threads.
 */
package com.pingan.pad.skyeye.data;

import android.content.Context;

import com.ixreza.agent.android.instrumentation.HttpInstrumentation;
import com.ixreza.agent.android.instrumentation.Instrumented;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Thin HTTP client that posts data for a host, trying the host's cached
 * addresses in turn, and fetches text over GET.
 */
@Instrumented
public class DnsHttpClient {
    /**
     * Maps a thread id to the host name that thread last used for an https request; this class
     * only adds or overwrites entries.
     */
    public static volatile HashMap<Long, String> threadHosts = new HashMap<Long, String>();
    /**
     * Millisecond timeouts read by openConfiguredConnection; writePost sets both back to 60000
     * after every post, so a changed value lasts only until the next post finishes.
     */
    public static int connectTimeout = 60000;
    public static int readTimeout = 60000;
    /**
     * One entry per host, created by registerHost and read or changed only through synchronized
     * methods; volatile covers only the map reference, so the class lock is what guards its
     * contents.
     */
    private static volatile HashMap<String, HostEntry> hostEntries = new HashMap<String, HostEntry>();

    private static Context getContext() {
        return SdkContext.appContext;
    }

    /**
     * getCachedIp and setCachedIp reach these fields by type code: 1 primaryIp, 2 lastIp, 3
     * savedIp, 4 url.
     */
    public static class HostEntry {
        public String url = null;
        public String primaryIp = null;
        public String savedIp = null;
        public String lastIp = null;
        public String host = null;
    }

    /**
     * A statusCode of 600 is this class's marker for a failed attempt (no connection, empty body
     * or exception), kept outside the range of real HTTP codes.
     */
    public static class HttpResult {
        public int statusCode;
        public String body;

        public HttpResult(int statusCode) {
            this(statusCode, "");
        }

        public HttpResult(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }

    public static HttpResult postWithFallback(Context context, String host, String defaultUrl, String url, String path, byte[] body) {
        // Registration must come first, because getCachedIp returns null for a host with no entry
        // and every fallback would then be skipped.
        registerHost(host, defaultUrl);
        HttpResult result = tryPostWithCachedIps(host, defaultUrl, url, path, body);
        return result;
    }

    private static HttpResult tryPostWithCachedIps(String host, String defaultUrl, String url, String path, byte[] body) {
        // Starts at 600 so that a skipped branch or an exception still reports failure to the
        // caller.
        HttpResult result = new HttpResult(600);
        try {
            // When a last working address exists it is the only value tried; a failure clears it,
            // so the next call runs the full fallback chain.
            if (getCachedIp(host, 2) != null) {
                result = postToHost(getCachedIp(host, 2), url, path, body, host);
                if (result.statusCode == 600) {
                    setCachedIp(host, null, 2);
                }

            } else {
                if (getCachedIp(host, 1) != null) {
                    result = postToHost(getCachedIp(host, 1), url, path, body, host);
                    // Example: on the first call lastIp is null and primaryIp is set; a 200 here
                    // copies primaryIp into lastIp and lets refreshIp persist it, so the next call
                    // takes the single-attempt branch above.
                    if (result.statusCode != 600) {
                        setCachedIp(host, getCachedIp(host, 1), 2);
                        refreshIp(host);
                    }
                }

                // The saved IP is tried only when the resolved IP was absent or failed.
                if (result.statusCode == 600 && getCachedIp(host, 3) != null) {
                    result = postToHost(getCachedIp(host, 3), url, path, body, host);
                    if (result.statusCode != 600) {
                        setCachedIp(host, getCachedIp(host, 3), 2);
                    }
                }

                // The default url is the last resort and is tried even when it is null.
                if (result.statusCode == 600) {
                    result = postToHost(getCachedIp(host, 4), url, path, body, host);
                    if (result.statusCode != 600) {
                        setCachedIp(host, getCachedIp(host, 4), 2);
                    }
                }
            }
        } catch (Throwable ex) {
            SdkLog.logThrowable(ex);
        }
        return result;
    }

    private static HttpResult postToHost(String ip, String url, String path, byte[] body, String host) {
        try {
            if (url.startsWith("https://")) {
                // The entry is keyed by thread id, so concurrent requests on different threads do
                // not overwrite each other's host.
                threadHosts.put(Thread.currentThread().getId(), host);
            }
            URL requestUrl = toUrl(url, ip);
            URLConnection conn = openConfiguredConnection(requestUrl, host, true);
            if (conn == null) {
                return new HttpResult(600, "");
            }
            // Lower-casing makes the scheme check case-insensitive; a fixed locale keeps the
            // result independent of the device language. If the upgrade fails, conn becomes null
            // and writePost returns 600.
            if (url.toLowerCase(Locale.CHINA).startsWith("https")) {
                conn = upgradeToHttps(conn, path);
            }
            return writePost(body, conn);
        } catch (Throwable ex) {
            SdkLog.logThrowable(ex);
            return new HttpResult(600, "");
        }
    }

    private static HttpResult writePost(byte[] body, URLConnection conn) {
        // Nothing is sent for an empty body or missing connection.
        if (body == null || body.length == 0 || conn == null) {
            return new HttpResult(600, "");
        }
        // The cast sits outside the try, so a non-HTTP connection throws to postToHost, which
        // turns it into 600.
        HttpURLConnection httpConn = (HttpURLConnection) conn;
        StringBuffer response = new StringBuffer();
        HttpResult result = new HttpResult(600, "");
        OutputStream out = null;
        BufferedReader reader = null;
        try {
            // The method must be set before getOutputStream, which starts the request.
            httpConn.setRequestMethod("POST");
            out = httpConn.getOutputStream();
            out.write(body);
            int responseCode = httpConn.getResponseCode();
            // Codes from 400 up are read from the error stream. The status is set only after the
            // whole body is read, so a read failure leaves 600.
            InputStream is = (responseCode >= 400) ? httpConn.getErrorStream() : httpConn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));

            String line;
            // readLine drops line breaks, so a multi-line body comes back as one joined string.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            result.statusCode = responseCode;
            result.body = response.toString();
        } catch (Throwable ex) {
            SdkLog.logThrowable(ex);
        } finally {
            IoUtils.closeQuietly(out, reader);
            try {
                httpConn.disconnect();
            } catch (Throwable ignore) {
            }
            // Runs in finally so both timeouts are reset even after a failed post.
            connectTimeout = 60000;
            readTimeout = 60000;
        }
        return result;
    }

    // type: 1 resolved IP, 2 last working address, 3 saved IP, 4 default url
    private static synchronized String getCachedIp(String host, int type) {
        // Returns null for an empty or unregistered host and for any type code outside 1 to 4.
        if (SdkUtils.isEmpty(host) || !hostEntries.containsKey(host)) {
            return null;
        }
        HostEntry entry = hostEntries.get(host);
        if (entry == null) {
            return null;
        }
        switch (type) {
            case 1:
                return entry.primaryIp;
            case 2:
                return entry.lastIp;
            case 3:
                return entry.savedIp;
            case 4:
                return entry.url;
            default:
                return null;
        }
    }

    private static synchronized void setCachedIp(String host, String value, int type) {
        // Does nothing for a host with no entry, so values can only be cached after registerHost.
        if (SdkUtils.isEmpty(host) || !hostEntries.containsKey(host)) {
            return;
        }
        HostEntry entry = hostEntries.get(host);
        switch (type) {
            case 1:
                entry.primaryIp = value;
                break;
            case 2:
                entry.lastIp = value;
                break;
            case 3:
                entry.savedIp = value;
                break;
            case 4:
                entry.url = value;
                break;
            default:
                break;
        }
    }

    // With retGzipBodyAsText the body is gunzipped and decoded as UTF-8.
    private static String httpGet(String url, String path, boolean retGzipBodyAsText) {
        // Null is returned only for an empty url; otherwise the result is a string, empty when the
        // status is not 200 or any step fails.
        if (SdkUtils.isEmpty(url)) {
            return null;
        }
        String ret = null;
        StringBuffer response = new StringBuffer();

        HttpURLConnection httpConn = null;
        BufferedReader reader = null;

        try {
            URL requestUrl = new URL(url);
            URLConnection conn = openConfiguredConnection(requestUrl, null, false);
            // The https upgrade needs a non-empty path; getText passes null, so its requests keep
            // the connection as opened.
            if (url.toLowerCase(Locale.CHINA).startsWith("https") && !SdkUtils.isEmpty(path)) {
                threadHosts.put(Thread.currentThread().getId(), requestUrl.getHost());
                conn = upgradeToHttps(conn, path);
            }
            httpConn = (HttpURLConnection) conn;
            httpConn.setRequestMethod("GET");
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                if (retGzipBodyAsText) {
                    // If gunzip fails it returns null, the String constructor then throws, and the
                    // exception is logged, leaving an empty result.
                    ret = new String(gunzip(httpConn.getInputStream()), "utf-8");
                    response.append(ret);
                } else {
                    String line;
                    reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                }
            }
        } catch (Throwable ex) {
            SdkLog.logThrowable(ex);
        } finally {
            IoUtils.closeQuietly(reader);
            try {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            } catch (Throwable ignored) {
            }
        }
        return response.toString();
    }

    public static String getText(String url, boolean retGzipBodyAsText) {
        return httpGet(url, null, retGzipBodyAsText);
    }

    private static URL toUrl(String url, String host) throws MalformedURLException {
        // The host argument is not used.
        return new URL(url);
    }

    private static URLConnection openConfiguredConnection(URL requestUrl, String host, boolean doOutput) {
        try {
            URLConnection conn = HttpInstrumentation.openConnection(requestUrl.openConnection());
            // An empty Accept-Encoding is sent; a Host header and an empty Content-Type are added
            // only when a host is given, as in posts.
            conn.setRequestProperty("Accept-Encoding", "");
            if (host != null) {
                conn.setRequestProperty("Host", host);
                conn.setRequestProperty("Content-Type", "");
            }
            conn.setDoInput(true);
            if (doOutput) {
                conn.setDoOutput(true);
            }
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            return conn;
        } catch (Throwable ex) {
            SdkLog.logThrowable(ex);
            return null;
        }
    }

    /**
     * Installs a new TLS socket factory, built with default key and trust managers, as the
     * process-wide default for later HttpsURLConnections, and sets strict hostname checking on
     * this connection; returns null if conn is not an https connection.
     */
    private static HttpsURLConnection upgradeToHttps(URLConnection conn, String path) {
        try {
            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            javax.net.ssl.SSLSocketFactory socketFactory = sslContext.getSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
            httpsConn.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return httpsConn;
        } catch (Throwable ex) {
            SdkLog.logThrowable(ex);
        }
        return null;
    }

    private static void refreshIp(String host) {
        String latest = getCachedIp(host, 1);
        if (latest == null || latest.equalsIgnoreCase(getCachedIp(host, 3))) {
            return;
        }
        if (getContext() == null) {
            return;
        }
        String key = SdkUtils.toPrefKey(host);
        String latestIP = getCachedIp(host, 1);
        PrefStore.putSkyEyeString(getContext(), key, latestIP);
        setCachedIp(host, getCachedIp(host, 1), 3);
    }

    /**
     * Reads 1024-byte chunks until end of stream; any failure returns null and discards partial
     * data.
     */
    private static byte[] gunzip(InputStream inputStream) {
        GZIPInputStream gzipInputStream = null;
        ByteArrayOutputStream result = null;
        byte[] data = null;
        try {
            gzipInputStream = new GZIPInputStream(inputStream);
            byte[] buf = new byte[1024];
            int num;
            result = new ByteArrayOutputStream();
            while ((num = gzipInputStream.read(buf, 0, buf.length)) != -1) {
                result.write(buf, 0, num);
            }
            data = result.toByteArray();
            result.flush();
        } catch (Throwable ex) {
            SdkLog.logThrowable(ex);
        } finally {
            IoUtils.closeQuietly(result, gzipInputStream);
        }
        return data;
    }

    private static synchronized void registerHost(String host, String url) {
        // A host is registered once; later calls with a different url do not change its entry.
        if (SdkUtils.isEmpty(host) || hostEntries.containsKey(host)) {
            return;
        }
        HostEntry entry = new HostEntry();
        entry.host = host;
        entry.url = url;
        entry.savedIp = PrefStore.getSkyEyeString(getContext(), SdkUtils.toPrefKey(host), null);
        try {
            // Text after the first colon is dropped before the lookup, so "host:8080" resolves
            // "host". The lookup runs while the class lock is held.
            String targetIP = host.contains(":") ? host.split(":")[0] : host;
            entry.primaryIp = InetAddress.getByName(targetIP).getHostAddress();
        } catch (Throwable ex) {
            // A failed lookup leaves primaryIp null, but the entry is still stored, so that host
            // is never resolved again by this method.
            SdkLog.logThrowable(ex);
        }
        hostEntries.put(host, entry);
    }
}
