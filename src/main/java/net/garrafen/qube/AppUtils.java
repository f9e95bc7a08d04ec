package net.garrafen.qube;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small app-wide helpers: runtime permissions, the working files under mega_qube, closing all
 * screens and turning server lists into JSONObject lists.
 */
public class AppUtils {

    /**
     * Returns those of permissions that are not granted yet; empty when all are.
     */
    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }

    /**
     * Asks for the permissions that are not granted yet under requestCode; the answer comes to
     * the activity's onRequestPermissionsResult. Returns true when all were granted already, so
     * the caller can go on at once.
     */
    public static boolean requestPermissions(Activity activity, int requestCode, String[] permissions) {
        String[] denied = getDeniedPermissions(activity, permissions);
        if (denied.length == 0) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, denied, requestCode);
        return false;
    }

    /**
     * Deletes the working files (camera shots, crops, resized and edited images) under
     * mega_qube in the external directory. The folders stay, since screens create them once and
     * write into them later. Does nothing before QubeUtils has resolved that directory.
     */
    public static void clearCacheFiles() {
        File root = QubeUtils.getExternalDirectory();
        if (root != null) {
            deleteFiles(new File(root, "mega_qube"));
        }
    }

    private static void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFiles(file);
            } else {
                file.delete();
            }
        }
    }

    /**
     * Finishes every open activity, e.g. before MainActivity is started afresh.
     */
    public static void finishActivities() {
        for (Activity activity : new ArrayList<>(QubeApplication.getInstance().getActivities())) {
            activity.finish();
        }
    }

    /**
     * Copies the objects of a server array into a list; an entry that is not an object is null.
     */
    public static ArrayList<JSONObject> toJsonObjectList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }
}
