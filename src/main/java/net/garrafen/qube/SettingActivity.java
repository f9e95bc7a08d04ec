/*
 * Logout and withdrawal both go through request, which builds one form body and starts a
 * DownloadTask. requestCode keeps which of the two is in flight, so onSuccess reads 1001 as a
 * wrong password only for the withdrawal. A result of 0 for either clears the stored session and
 * launch record. Then every screen closes when the smart tab app is installed; otherwise
 * MainActivity comes to the top with the login screen over it. requestInProgress blocks a second
 * request until onComplete clears it.
 */
package net.garrafen.qube;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.garrafen.qube.Login.LoginActivity;
import net.garrafen.qube.Login.SwitchAccountActivity;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONObject;

/**
 * 설정 화면입니다.
 * Logout (API 2), withdrawal with the password (API 26) and, for a student, the switch of the
 * account to a master (SwitchAccountActivity).
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {
    private MemberSession session;
    private EditText passwordInput;
    /**
     * The last task started, kept so an earlier one can be cancelled before a new one runs.
     */
    private DownloadTask requestTask;
    private boolean requestInProgress = false;
    /**
     * 2 for logout, 26 for withdrawal.
     */
    private int requestCode = 0;

    /**
     * Sends logout (2) or withdrawal (26) with the same fields as MainActivity.requestLogout; the
     * withdrawal adds the password, encrypted as the account switch (95) sends it.
     */
    private void request(int code) {
        // A second tap while a request runs is dropped; onComplete clears the flag.
        if (requestInProgress)
            return;
        if (requestTask != null)
            requestTask.cancel(true);
        requestInProgress = true;

        StringBuffer sb = new StringBuffer();
        sb.append("app_key=YOUR_APP_KEY")
                .append("&enc_key=" + session.getEncKey(this))
                .append("&mem_key=" + session.getStoredMemKey(this))
                .append("&app_ver=" + QubeUtils.getAppVersion(this))
                .append("&model=" + Build.MODEL)
                .append("&pushKey=" + session.getPushKeyPref(this));
        if (code == 26) {
            // The key is derived from the app version; a plus in the encrypted text is sent as %2B
            // so the form body does not read it as a space.
            sb.append("&mem_pwd=" + ApiHelper.encrypt(passwordInput.getText().toString(), ApiHelper.getVersionKey(QubeUtils.getAppVersion(this))).replace("+", "%2B"));
        }
        requestCode = code;
        requestTask = new DownloadTask(this, false, sb.toString());
        requestTask.execute(ApiHelper.buildApiPath(requestCode));
    }

    //////////// DownloadCallback

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onSuccess(String result) {
        try {
            JSONObject json = new JSONObject(result);
            int resultCode = Integer.parseInt(json.getString("result"));
            if (resultCode == 0) {
                // As after MainActivity's logout: the session goes, and the login follows the main screen.
                MemberSession.resetSession(this);
                // The launch record written at login is saved again with empty keys.
                QubeUtils.saveLaunchRecord(this, "", "", 0);
                if (QubeUtils.isSmartTabInstalled(this)) {
                    finishAffinity();
                } else {
                    // With CLEAR_TOP an existing MainActivity comes to the top and the screens
                    // above it, this one included, are closed; the login screen then opens over
                    // it.
                    Intent i = new Intent(this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    startActivity(new Intent(this, LoginActivity.class));
                }
            } else if (requestCode == 26 && resultCode == 1001) {
                Toast.makeText(this, R.string.activity_remove_account_psd_error_msg, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, json.optString("msg", getString(R.string.error_network)), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            onComplete();
            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onError(String errorMsg) {}

    @Override
    public void onProgress(int progressCode, int percentComplete) {}

    @Override
    public void onComplete() {
        requestInProgress = false;
    }

    //////////// Activity Life Cycle

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;
            case R.id.btn_switch_account:
                startActivity(new Intent(this, SwitchAccountActivity.class));
                break;
            case R.id.btn_logout:
                request(2);
                break;
            case R.id.btn_withdraw:
                // An empty password is caught here, before the confirmation dialog and before any
                // request.
                if (passwordInput.getText().toString().length() == 0) {
                    Toast.makeText(this, R.string.activity_remove_account_psd_error_msg, Toast.LENGTH_SHORT).show();
                    break;
                }
                MessageDialog dialog = new MessageDialog();
                dialog.setMessageRes(R.string.activity_setting_withdraw_message);
                dialog.setPositiveButton(R.string.yes, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        // The withdrawal is sent only after Yes; the No listener does nothing.
                        request(26);
                    }
                });
                dialog.setNegativeButton(R.string.no, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {}
                });
                dialog.show(getFragmentManager(), "");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        session = MemberSession.getInstance();

        passwordInput = (EditText) findViewById(R.id.et_password);
        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
        findViewById(R.id.btn_withdraw).setOnClickListener(this);

        // Only a student account can become a master (95 answers 1003 for any other).
        View switchButton = findViewById(R.id.btn_switch_account);
        switchButton.setVisibility(session.getUserType(this) == 1 ? View.VISIBLE : View.GONE);
        switchButton.setOnClickListener(this);
    }
}
