/*
 * Sends crash reports to a report server by HTTP POST, falling back to a file store when the
 * device is offline or sending fails. init() must run first, because report() and saveReport() use
 * the context and file store it sets up. report() picks the report to send, either the one given
 * or the one stored on disk, and hands it to a background task. sendReport() form-encodes every
 * field except REFERER, which goes in a request header, and stores the report again on any
 * failure.
 */
package com.kakao.ad.crashreport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Time;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import com.kakao.ad.cache.SslSettings;
import com.kakao.ad.log.Logger;
import kotlin.text.Charsets;

public final class CrashReporter {

    private static final CrashReporter INSTANCE = new CrashReporter();
    private boolean initialized = false;
    private Context context;
    private SessionInfo sessionInfo = null;
    private ReportFileStore fileStore = null;

    /**
     * Joins URL-encoded key=value pairs with '&' in the HashMap's iteration order, which is
     * unspecified; for example a single entry service -> "a b" becomes "service=a+b".
     */
    private String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append("&");
            }
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            builder.append("=");
            builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    private static HashMap<String, String> toParamMap(EnumMap<ReportKey, String> data) {
        HashMap<String, String> params = new HashMap<>();
        for (Map.Entry<ReportKey, String> entry : data.entrySet()) {
            if (entry.getKey() == ReportKey.REFERER) {
                continue;
            }
            // Locale.US keeps the lowercasing independent of the device language; a key whose
            // toString() is SERVICE becomes the parameter service.
            String key = entry.getKey().toString().toLowerCase(Locale.US);
            Object value = entry.getValue();
            params.put(key, (value == null ? "" : value).toString());
        }
        return params;
    }

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    private void sendReport(ReportData reportData) {
        HttpURLConnection conn;
        byte[] data;
        try {
            // The server base comes from the system property qube.server when it is set, otherwise
            // from the built-in default.
            URL url = new URL(System.getProperty("qube.server", "https://reports.example") + "/api/put/REPORT_API_KEY");
            conn = (HttpURLConnection) url.openConnection();

            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(SslSettings.socketFactory);
            }

            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestProperty("User-Agent", buildUserAgent());
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (reportData.getValue(ReportKey.REFERER) != null) {
                conn.setRequestProperty("REFERER", reportData.getValue(ReportKey.REFERER));
            }
            // The body length is fixed ahead of time, so the connection streams exactly these
            // bytes with a matching Content-Length instead of buffering them.
            data = encodeParams(toParamMap(reportData)).getBytes(Charsets.UTF_8);
            conn.setFixedLengthStreamingMode(data.length);
        } catch (Throwable t) {
            // Failures before any byte is sent, such as a malformed URL or an encoding error,
            // still keep the report by storing it locally.
            Logger.instance.error("Failed to send a crash report", t);
            saveReport(reportData);
            return;
        }

        try {
            DataOutputStream body = new DataOutputStream(conn.getOutputStream());
            try {
                body.write(data);
            } finally {
                try {
                    body.close();
                } catch (Throwable ignored) {
                    // a failed close does not fail the report
                }
            }

            int responseCode = conn.getResponseCode();
            // Any status outside 200..299 is treated like a network error, so the report is stored
            // for a later attempt.
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException(
                        "Invalid HTTP response [" + responseCode + ", " + conn.getResponseMessage() + "]");
            }
        } catch (Throwable t) {
            // a failing disconnect replaces the original error in the log
            Throwable failure = t;
            try {
                conn.disconnect();
            } catch (Throwable disconnectError) {
                failure = disconnectError;
            }
            Logger.instance.error("Failed to send a crash report", failure);
            saveReport(reportData);
            return;
        }

        // Reached only after a 2xx response; an error from this disconnect still stores the report
        // locally.
        try {
            conn.disconnect();
        } catch (Throwable t) {
            Logger.instance.error("Failed to send a crash report", t);
            saveReport(reportData);
        }
    }

    /**
     * Gives for example MobileReportLibrary (Linux; U; Android <release>; en-US), built from the
     * OS release and the default locale.
     */
    private static String buildUserAgent() {
        return String.format("MobileReportLibrary (Linux; U; Android %s; %s-%s)",
                android.os.Build.VERSION.RELEASE,
                Locale.getDefault().getLanguage(),
                Locale.getDefault().getCountry());
    }

    public void unregister() {
        if (!initialized) {
            return;
        }

        CrashHandler.getInstance().unregister(context);
    }

    public void init(Context context) {
        // Repeat calls and a null context leave any existing setup unchanged.
        if (initialized) {
            return;
        }

        if (context == null) {
            return;
        }

        this.context = context;

        Time time = new Time();
        time.setToNow();

        sessionInfo = new SessionInfo(this.context, time);
        fileStore = new ReportFileStore(this.context);

        initialized = true;
    }

    public void saveReport(ReportData reportData) {
        // Reports without a SERVICE value are never stored, matching report(), which drops them
        // before sending.
        if (reportData.get(ReportKey.SERVICE) != null) {
            fileStore.save(reportData, "crash_info.xml");
        }
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    @SuppressLint("MissingPermission")
    public void report(ReportData reportData) {
        final ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // When offline, a passed report is stored and a null one does nothing, so stored reports
        // wait for a later online call.
        if (networkInfo == null || !networkInfo.isConnected()) {
            if (reportData != null) {
                getInstance().saveReport(reportData);
            }
            return;
        }

        // A null argument means resend the report stored in crash_info.xml; the file is deleted
        // once loaded, and a failed send stores the report again through saveReport.
        if (reportData == null) {
            reportData = fileStore.load("crash_info.xml");

            if (reportData == null) {
                return;
            }

            fileStore.delete("crash_info.xml");
        }

        if (reportData.getValue(ReportKey.SERVICE) == null) {  // ignore this crash if the service is not determined
            return;
        }

        final ReportData copy = reportData;
        // Keeps the blocking HTTP call off the calling thread by running it on AsyncTask's
        // background executor.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                sendReport(copy);
            }
        });
    }
}
