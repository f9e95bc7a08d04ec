package net.garrafen.qube.Login;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MainActivity;
import net.garrafen.qube.Master.M_JoinResultActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로그인 화면입니다.
 * Logs in with id and password on one of two tabs: the high school login (login type 1, API 0)
 * or the middle school subscription login (login type 2, API 143, or 150 with the smart tab app).
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {
    private EditText idInput, passwordInput;
    private RadioButton highTab, middleTab;
    private int loginType = 1;
    private boolean loginInProgress = false;

    /**
     * Stores a login record (aData[0] of 0, 1, 143, 144 or 150) where the rest of the app reads it
     * and returns the screen that follows: the main screen for a student (S, user type 1) or a
     * master (M, user type 2), the join choice for a member who has not joined yet (B), the master
     * join result for a waiting, rejected or suspended member (C, R, O), and the login switch when
     * the account belongs to the other login type. All but students and masters stay user type 0.
     */
    public static Intent storeLoginRecord(Context context, JSONObject record, int loginType) throws JSONException {
        MemberSession session = MemberSession.getInstance();
        String memType = record.getString("mem_type");
        session.setMemberTypeName(context, memType);
        session.setStoredMemKey(context, record.getString("mem_key"));
        session.setEncKey(context, record.getString("enc_key"));
        session.setEncInfo(context, record.getString("enc_info"));
        session.setMemberKey(record.getString("mem_key"));

        // M_JoinResultActivity reads these three for a suspended member.
        session.rejectReason = record.getString("rejectReason");
        session.setRegisterCode(record.getString("rejectStartDt"));
        session.setCouponCode(record.getString("rejectEndDt"));

        if (record.has("pay_done_yn")) {
            session.setPaymentUserPref(context, record.getString("pay_done_yn").equals("Y"));
        }
        session.setPaymentUser("Y".equals(record.getString("adm_yn")));

        int recordType = loginType;
        if (record.has("login_type")) {
            recordType = record.getInt("login_type");
            session.setDualJoin(context, "Y".equals(record.getString("joinMemFlg")));
            session.setSubAuth1Pref(context, record.getString("sub_auth_01"));
            session.setSubAuth2Pref(context, record.getString("sub_auth_02"));
        }
        session.setLoginType(context, recordType);

        QubeUtils.saveLaunchRecord(context, record.getString("enc_key"), record.getString("mem_key"), 0);

        Class<?> next = MainActivity.class;
        int userType = 0;
        if (recordType != loginType) {
            next = DualLoginActivity.class;
        } else if (memType.equals("S")) {
            userType = 1;
        } else if (memType.equals("M")) {
            userType = 2;
        } else if (memType.equals("B")) {
            next = DualJoinActivity.class;
        } else {
            next = M_JoinResultActivity.class;
        }
        session.setUserType(context, userType);

        Intent intent = new Intent(context, next);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private void selectTab(boolean middle) {
        loginType = middle ? 2 : 1;
        highTab.setChecked(!middle);
        middleTab.setChecked(middle);
    }

    private void login() {
        if (loginInProgress)
            return;

        String id = idInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (id.length() == 0 || password.length() == 0) {
            Toast.makeText(this, id.length() == 0 ? R.string.activity_login_error_id : R.string.activity_login_error_pwd, Toast.LENGTH_SHORT).show();
            return;
        }

        loginInProgress = true;

        String version = QubeUtils.getAppVersion(this);
        StringBuffer params = new StringBuffer();
        params.append("mem_id=" + id);
        // The password is encrypted as the account switch (95) sends it; "+" would read as a space.
        params.append("&mem_pwd=" + ApiHelper.encrypt(password, ApiHelper.getVersionKey(version)).replace("+", "%2B"));
        params.append("&app_key=YOUR_APP_KEY");
        params.append("&app_ver=" + version);
        params.append("&model=" + Build.MODEL);
        params.append("&pushKey=" + MemberSession.getInstance().getPushKeyPref(this));
        int requestType = loginType == 1 ? 0 : (QubeUtils.isSmartTabInstalled(this) ? 150 : 143);
        new DownloadTask(this, false, params.toString()).execute(ApiHelper.buildApiPath(requestType));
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
            JSONObject obj = new JSONObject(result);
            int resultCode = Integer.parseInt(obj.getString("result"));
            if (resultCode == 0) {
                startActivity(storeLoginRecord(this, obj.getJSONArray("aData").getJSONObject(0), loginType));
                finish();
            } else if (resultCode == 1026) { // 전산통합 확인이 필요한 계정
                startActivity(new Intent(this, InactiveAccountActivity.class));
            } else {
                MessageDialog dlg = new MessageDialog();
                dlg.setMessage(obj.getString("msg"));
                dlg.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {}
                });
                dlg.show(getFragmentManager(), "");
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
        loginInProgress = false;
    }

    //////////// Activity Life Cycle

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;
            case R.id.rb_login_high:
                selectTab(false);
                break;
            case R.id.rb_login_middle:
                selectTab(true);
                break;
            case R.id.btn_login:
                login();
                break;
            case R.id.tv_btn_tutorial:
                startActivity(new Intent(this, TutorialActivity.class));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving without a login lets MainActivity go on for the guest instead of coming back here.
        MemberSession.getInstance().setLoginChecked(false);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        idInput = (EditText) findViewById(R.id.et_login_id);
        passwordInput = (EditText) findViewById(R.id.et_password);
        highTab = (RadioButton) findViewById(R.id.rb_login_high);
        middleTab = (RadioButton) findViewById(R.id.rb_login_middle);

        findViewById(R.id.ibtn_close).setOnClickListener(this);
        highTab.setOnClickListener(this);
        middleTab.setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_btn_tutorial).setOnClickListener(this);

        // The join and login switch screens pass the tab; with the smart tab app the middle one comes first.
        selectTab(getIntent().getBooleanExtra("intent_login_tab", QubeUtils.isSmartTabInstalled(this)));
    }
}
