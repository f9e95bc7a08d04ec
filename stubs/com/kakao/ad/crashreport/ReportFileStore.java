package com.kakao.ad.crashreport;

import android.content.Context;

import com.kakao.ad.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the ad SDK's report storage (the SDK's other files are not in this app): only the
 * members CrashReporter calls. A report is kept as a properties XML file in the app's files dir.
 */
public final class ReportFileStore {

    private final File directory;

    public ReportFileStore(Context context) {
        directory = context.getFilesDir();
    }

    /** Writes the report's non-null fields over any earlier file of that name. */
    public void save(ReportData reportData, String fileName) {
        Properties properties = new Properties();
        for (Map.Entry<ReportKey, String> entry : reportData.entrySet()) {
            if (entry.getValue() != null) {
                properties.setProperty(entry.getKey().name(), entry.getValue());
            }
        }
        try (OutputStream out = new FileOutputStream(new File(directory, fileName))) {
            properties.storeToXML(out, null, "UTF-8");
        } catch (IOException e) {
            Logger.instance.error("Failed to save a crash report", e);
        }
    }

    /** The stored report, or null when there is none or it can't be read. */
    public ReportData load(String fileName) {
        File file = new File(directory, fileName);
        if (!file.exists()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.loadFromXML(in);
        } catch (IOException e) {
            Logger.instance.error("Failed to load a crash report", e);
            return null;
        }
        ReportData reportData = new ReportData();
        for (ReportKey key : ReportKey.values()) {
            if (properties.getProperty(key.name()) != null) {
                reportData.put(key, properties.getProperty(key.name()));
            }
        }
        return reportData;
    }

    public void delete(String fileName) {
        new File(directory, fileName).delete();
    }
}
