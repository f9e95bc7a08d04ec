/*
 * Shows the member settings menu and refreshes the member's profile from API 6 each time the
 * screen is created. onCreate decides which buttons are live: for subscription logins the master
 * and grade buttons are hidden and account linking is offered, otherwise the reverse. onClick
 * ignores presses within 500 ms of the last accepted one and any that come while the profile
 * request is running. The year-type, master and grade screens open with code 262, and a RESULT_OK
 * from any of them becomes this activity's result. onSuccess copies the profile fields into
 * MemberSession when the result code is 0000.
 */
package net.garrafen.qube.Student;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.Contact1to1Activity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONObject;

public class S_UserInfoSettingActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {

    /**
     * The shared MemberSession instance; onSuccess writes the fetched profile into it.
     */
    private MemberSession user;

    /**
     * True from requestData until onComplete; onClick drops presses while it is set.
     */
    private boolean requesting = false;
    /**
     * Tells onSuccess which API the reply belongs to; only 6 is parsed.
     */
    private int requestType;

    private DownloadTask apiTask;

    private void requestUserInfo() {
        try {

            JSONObject body = new JSONObject();
            body.put("enc_key", user.getEncKey(this));
            body.put("mem_key", user.getStoredMemKey(this));

            requestData(6, body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestData(int requestType, JSONObject body) {
        if (!requesting) {
            // Any earlier task is cancelled before apiTask is replaced, so onDestroy cancels the
            // newest one.
            cancelRequest();
            requesting = true;
            this.requestType = requestType;
            apiTask = new DownloadTask(this, body);
            apiTask.execute(ApiHelper.buildApiPath(this.requestType));
        }
    }

    public void cancelRequest() {
        if (apiTask != null) {
            apiTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        cancelRequest();
        super.onDestroy();
    }

    @Override
    public void onProgress(int progressCode, int percent) {

    }

    @Override
    public void onComplete() {
        // Clearing the flag lets the menu buttons respond again.
        requesting = false;
        cancelRequest();

    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo;
    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void onSuccess(String resultString) {
        try {
            JSONObject obj = new JSONObject(resultString);
            // The payload is a JSON string under "d" and is parsed again on the next line.
            String strResult = obj.getString("d");

            JSONObject response = new JSONObject(strResult);

            if (requestType == 6) {
                JSONObject responseResult = response.getJSONObject("ResponseResult");

                String resultCode = responseResult.getString("ResultCode");

                if (resultCode.equals("0000")) {
                    user.setVipFlag(response.getString("MemberImage"));
                    user.setLevel(response.getString("Grade")); // 학년
                    user.setLectureKind(response.getString("Affiliation"));
                    user.setAuthToken(response.getString("Comment"));
                    // Only the exact value "Y" gives true, for both grd_agree and spe_agree; any
                    // other value gives false.
                    user.setNeedsAuth(response.getString("grd_agree").equals("Y") ? true : false);
                    user.specialAgreed = response.getString("spe_agree").equals("Y") ? true : false;
                    user.classSubjects = response.getJSONArray("StudentClassInfoList");
                    user.specialMasters = response.getJSONArray("SpecialMasterInfoList");
                } else {
                    // The session is left unchanged when the code is not "0000".
                    Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                }
            }

        } catch (Exception e) {
            // Calling onComplete here clears requesting so the menu works again; session fields
            // set before the failing key stay changed.
            onComplete();
            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every screen started in onClick uses 262; only RESULT_OK is passed on, and other results
        // are dropped.
        if (requestCode == 262) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
            }
        }
    }

    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {

        // 중복 클릭 방지
        if (System.currentTimeMillis() - lastClickTime < 500) return;
        lastClickTime = System.currentTimeMillis();

        // Taps during the profile request are dropped, even though they have already reset the
        // click timer above.
        if (requesting) return;

        Intent intent = null;
        switch (v.getId()) {
            case R.id.ibtn_close: // 닫기
                onBackPressed();
                return;
            case R.id.btn_setting_year_type: // 학제변경
                intent = new Intent(this, S_SettingYearTypeActivity.class);
                break;
            case R.id.btn_setting_link: // 계정연동
                // When QubeUtils.isSmartTabInstalled is true, linking is not started here; a
                // MessageDialog offers the 1:1 contact screen instead, and its negative listener
                // does nothing.
                if (QubeUtils.isSmartTabInstalled(this)) {
                    MessageDialog dialog = new MessageDialog();
                    dialog.setMessageRes(R.string.activity_s_user_setting_link_prime);
                    dialog.setPositiveButton(R.string.ask, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            Intent intent = new Intent(S_UserInfoSettingActivity.this, Contact1to1Activity.class);
                            startActivity(intent);
                        }
                    });
                    dialog.setNegativeButton(R.string.close, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                        }
                    });
                    dialog.show(getFragmentManager(), "");

                    return;
                } else {
                    // Started without a request code, so its outcome never reaches
                    // onActivityResult.
                    startActivity(new Intent(this, S_AccountLinkActivity.class));
                    return;
                }
            case R.id.btn_setting_master: // 마스터변경
                intent = new Intent(this, S_SettingMasterActivity.class);
                break;
            case R.id.btn_setting_grade: // 학년변경
                intent = new Intent(this, S_SettingGradeActivity.class);
                break;
        }

        // Stays null for ids not listed, so nothing starts.
        if (intent != null) {
            startActivityForResult(intent, 262);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_s_user_info_setting);

        user = MemberSession.getInstance();

        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.btn_setting_year_type).setOnClickListener(this);

        // btn_setting_link gets a listener only for subscription logins, and the hidden buttons
        // get none.
        boolean isLinked = user.isSubscriptionLogin(this);
        if (isLinked) {
            findViewById(R.id.btn_setting_master).setVisibility(View.GONE);
            findViewById(R.id.btn_setting_grade).setVisibility(View.GONE);
            findViewById(R.id.btn_setting_link).setOnClickListener(this);
        } else {
            findViewById(R.id.btn_setting_master).setOnClickListener(this);
            findViewById(R.id.btn_setting_grade).setOnClickListener(this);
            findViewById(R.id.btn_setting_link).setVisibility(View.GONE);
        }

        // Runs on every creation, including when the activity is recreated.
        requestUserInfo();

    }
}
