/*
 * Settings menu for a master account, opening the screens for subjects, time, teacher and grade
 * card. The subject button first fetches the master's settings (code 149) into MemberSession, and
 * onSuccess then opens M_SettingPartActivity with the stored subject ids. The other buttons open
 * their screens directly, the grade card button shows a dialog, and every child screen uses
 * request code 266. onActivityResult copies each child's result code to this activity's own
 * result.
 */
package net.garrafen.qube.Master;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.R;
import net.garrafen.qube.chat.SubjectCatalog;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class M_UserInfoSettingActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {

    private DownloadTask task;

    private int requestCode;

    private MemberSession session;

    private long lastClickTime = 0;

    /**
     * True from requestSettings until onComplete; only requestSettings checks it, so other buttons
     * work during a fetch.
     */
    private boolean loading = false;

    /**
     * 마스터 정보 설정
     */
    private void requestSettings() {
        try {
            if (!loading) {
                cancelTask();

                loading = true;

                // Sends a form-style body of the stored member key and encryption key, not the
                // JSON bodies other screens use.
                StringBuffer sb = new StringBuffer()
                        .append("mem_key=" + session.getStoredMemKey(this))
                        .append("&enc_key=" + session.getEncKey(this));
                requestCode = 149;
                task = new DownloadTask(this, false, sb.toString());
                task.execute(ApiHelper.buildApiPath(requestCode));
            }

        } catch (Exception e) {
            // 예외발생시 처리
            e.printStackTrace();
        }
    }

    private void openSubjectSetting() {
        Intent intent = new Intent(this, M_SettingPartActivity.class);

        try {
            // Each stored subject's DomCode and SubCode pair is mapped through SubjectCatalog to
            // an int id, giving the array passed to the subject screen.
            JSONArray subjectArray = this.session.subjectList;
            int[] subjectIds = new int[subjectArray.length()];

            // If subjectList is empty, the loop never runs and intent_subject_list is not added.
            for (int i = 0; i < subjectArray.length(); i++) {
                JSONObject item = subjectArray.getJSONObject(i);
                subjectIds[i] = SubjectCatalog.findSubjectByText(item.getString("DomCode"), item.getString("SubCode")).getId();
                intent.putExtra("intent_subject_list", subjectIds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        startActivityForResult(intent, 266);
    }

    public void cancelTask() {
        if (task != null) task.cancel(true);
    }

    @Override
    public void onComplete() {
        loading = false;
        cancelTask();
    }

    @Override
    public void onProgress(int progress, int idx) {

    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo;
    }

    @Override
    public void onSuccess(String response) {
        try {
            switch (requestCode) {
                case 149: // 마스터 설정 정보
                    JSONObject res = new JSONObject(response);
                    String result = res.getString("result");
                    // Only "0000" updates the session, and only from the first element of aData;
                    // any other result leaves the stored values unchanged.
                    if (result.equals("0000")) {
                        JSONArray data = res.getJSONArray("aData");
                        JSONObject obj = data.getJSONObject(0);
                        session.setSubAuth1Pref(this, obj.getString("sub_auth_01"));
                        session.setSubAuth2Pref(this, obj.getString("sub_auth_02"));
                        session.setBookTitle(obj.getString("sub_21_flg"));
                        session.setExamTitle(obj.getString("sub_22_flg"));
                        session.setExamCode(obj.getString("sub_23_flg"));
                        session.setExamSubject(obj.getString("sub_24_flg"));
                    }
                    break;
            }

        } catch (Exception e) {
            // 예외발생시 처리
            e.printStackTrace();
        }

        // Runs outside the try, so the subject screen opens after any successful response, even a
        // non-"0000" result or a parse failure; onError opens nothing.
        openSubjectSetting();
    }

    @Override
    public void onError(String error) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The parent sees the result of the most recent child screen, whatever request code it
        // used.
        this.setResult(resultCode);
    }

    @Override
    public void onClick(View v) {

        // Taps less than 500 ms after the previous one are ignored.
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        Intent intent;

        switch (v.getId()) {

            case R.id.ibtn_close:
                this.onBackPressed();
                break;

            case R.id.btn_setting_subject:
                requestSettings();
                break;

            case R.id.btn_setting_time:
                intent = new Intent(this, M_SettingTimeActivity.class);
                startActivityForResult(intent, 266);
                break;

            case R.id.btn_setting_teacher:
                intent = new Intent(this, M_SettingTeacherActivity.class);
                startActivityForResult(intent, 266);
                break;

            case R.id.btn_setting_grade_card:
                MessageDialog dialog = new MessageDialog();
                dialog.setMessageRes(R.string.activity_m_user_setting_grade_card_info);
                // Confirming opens a chooser for an ACTION_SENDTO mailto intent with a fixed
                // subject; choosing later does nothing in its listener.
                dialog.setPositiveButton(R.string.notice_send_email, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","help@mail.example",null));
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.activity_m_user_setting_grade_card_mail_title));
                        startActivity(Intent.createChooser(intent, "Send email..."));
                    }
                });
                dialog.setNegativeButton(R.string.notice_later, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                    }
                });
                dialog.show(getFragmentManager(), "");

                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_user_info_setting);

        session = MemberSession.getInstance();

        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.btn_setting_subject).setOnClickListener(this);
        findViewById(R.id.btn_setting_time).setOnClickListener(this);
        findViewById(R.id.btn_setting_teacher).setOnClickListener(this);
        findViewById(R.id.btn_setting_grade_card).setOnClickListener(this);
    }
}
