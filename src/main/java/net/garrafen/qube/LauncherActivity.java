package net.garrafen.qube;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import net.garrafen.qube.Login.LoginActivity;
import net.garrafen.qube.chat.WordList;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONObject;

/**
 * 시작 화면입니다.
 * Keeps the push target of a notification for MainActivity, logs in again with the stored keys
 * (API 1, or 144 for the subscription login) and then opens the main screen. Without stored keys
 * the main screen opens for the guest, and MainActivity then offers the login.
 */
public class LauncherActivity extends BaseActivity implements DownloadCallback<String> {
    private MemberSession session;

    private void goNext(Intent intent) {
        startActivity(intent);
        finish();
    }

    //////////// DownloadCallback

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onSuccess(String result) {
        Intent intent = new Intent(this, MainActivity.class);
        try {
            JSONObject obj = new JSONObject(result);
            if (Integer.parseInt(obj.getString("result")) == 0) {
                intent = LoginActivity.storeLoginRecord(this, obj.getJSONArray("aData").getJSONObject(0), session.getLoginType(this));
                // The home screens show their once-per-auto-login summaries.
                session.setAutoLogin(this, true);
            } else {
                // The stored keys are no longer valid: go on as a guest, who is asked to log in.
                session.setUserType(this, 0);
            }
        } catch (Exception e) {
            // Without an answer the stored login is kept.
            e.printStackTrace();
        }
        goNext(intent);
    }

    @Override
    public void onError(String errorMsg) {}

    @Override
    public void onProgress(int progressCode, int percentComplete) {}

    @Override
    public void onComplete() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        session = MemberSession.getInstance();

        // The push target "toTalk,123" becomes the hint and its key, which MainActivity.handlePushIntent
        // reads once the login is checked; a start without one routes nowhere.
        String meta = getIntent().getStringExtra("meta");
        String[] parts = meta != null ? meta.split(",") : new String[] {""};
        session.setPwdHint(parts[0]);
        session.setPwdHintAnswer(parts.length > 1 ? parts[1] : "");
        session.setLoginChecked(true);
        // Loads the word filter before anything is written.
        WordList.getCachedWords();

        // The push key goes with the login and the logout.
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String token) {
                    session.setPushKeyPref(LauncherActivity.this, token);
                }
            });
        } catch (Exception e) {
            // Firebase is not set up in this build.
        }

        if (session.getUserType(this) == 0 || session.getStoredMemKey(this).length() == 0) {
            goNext(new Intent(this, MainActivity.class));
            return;
        }

        StringBuffer params = new StringBuffer();
        params.append("mem_key=" + session.getStoredMemKey(this));
        params.append("&enc_key=" + session.getEncKey(this));
        params.append("&app_key=YOUR_APP_KEY");
        params.append("&app_ver=" + QubeUtils.getAppVersion(this));
        params.append("&model=" + Build.MODEL);
        params.append("&pushKey=" + session.getPushKeyPref(this));
        new DownloadTask(this, false, params.toString()).execute(ApiHelper.buildApiPath(session.isSubscriptionLogin(this) ? 144 : 1));
    }
}
