package net.garrafen.qube.chat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import net.garrafen.qube.QubeApplication;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The words that may not be sent (비속어 필터). The chat, comment and tag inputs check their text
 * against them with QubeUtils.extractTags. The list comes from the server (filter_text, API 141)
 * and is kept for the life of the process.
 */
public class WordList {

    private static String[] words = new String[0];
    private static boolean loaded = false;
    private static boolean loading = false;

    /**
     * Returns the words loaded so far; none until the first load has finished. The first call
     * starts the load in the background, and a failed load is tried again on a later call.
     * Must be called on the main thread.
     */
    public static String[] getCachedWords() {
        if (!loaded && !loading) {
            loading = true;
            new DownloadTask(loadCallback, false, "").execute(ApiHelper.buildApiPath(141));
        }
        return words;
    }

    /**
     * Reads the reply {"result":"0000","aData":[{"word":"..."}, ...]} into words.
     */
    private static DownloadCallback<String> loadCallback = new DownloadCallback<String>() {
        @Override
        public NetworkInfo getNetworkInfo() {
            ConnectivityManager cm = (ConnectivityManager) QubeApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo();
        }

        @Override
        public void onSuccess(String result) {
            loading = false;
            if (result == null) return;
            try {
                JSONObject json = new JSONObject(result);
                if (json.getString("result").equals("0000")) {
                    JSONArray array = json.getJSONArray("aData");
                    String[] list = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        list[i] = array.getJSONObject(i).getString("word");
                    }
                    words = list;
                    loaded = true;
                }
            } catch (Exception e) {
                Log.e("WordList", e.toString());
            }
        }

        @Override
        public void onError(String errorMsg) {
            loading = false;
        }

        @Override
        public void onProgress(int progressCode, int percentComplete) {
        }

        @Override
        public void onComplete() {
        }
    };
}
