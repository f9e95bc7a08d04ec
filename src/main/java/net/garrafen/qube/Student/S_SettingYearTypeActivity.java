/*
 * A student picks a school year from a row of year buttons and answers an agree/no radio choice,
 * both on first sign-up and later when editing exam info. onCreate reads the intent flags, and
 * initYearButtons then decides which buttons are live and in what order. In edit mode onCreate
 * also replays a click on the stored grade. getClassGbn and getGrade turn the selected index into
 * a class letter and a grade, which the save request, the session and the next screen all read.
 * Network calls share one task, one requestCode and one pending flag: a member-info call (147) may
 * run first, and its onComplete starts the save (4), whose result is handled in onSuccess.
 */
package net.garrafen.qube.Student;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MainActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONObject;

/**
 * The activity is its own click listener for the close, next and confirm buttons and the
 * DownloadCallback for its own DownloadTask, so every response arrives in onSuccess and is told
 * apart only by requestCode.
 */
public class S_SettingYearTypeActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {

    // intent_join_first 로 전달된 첫가입 여부
    private boolean joinFirst;

    /**
     * Position of the chosen button in yearButtons, or -1 before any choice; getClassGbn and
     * getGrade translate it, so its meaning depends on the order in which initYearButtons added
     * the buttons.
     */
    private int selectedIndex = -1;
    /**
     * In edit mode this starts as the stored level minus 1, is raised to 0 by clampSelection if
     * negative, and is reset to 0 whenever the user picks a year by hand.
     */
    private int savedIndex = 0;         // restore 한 인덱스.
    private LinearLayout highLayout;
    /**
     * The high row is used only on first sign-up, and this modify row only in edit mode.
     */
    private LinearLayout highModifyLayout;
    private TextView highYear01;
    private TextView highYear02;
    private TextView highYear03;
    private TextView highYear04;
    private TextView highModifyYear01;
    private TextView highModifyYear02;
    private TextView highModifyYear03;
    private TextView highModifyYear04;

    /**
     * Seven-button row used on first sign-up for subscription logins and in edit mode for
     * everyone, with the buttons that do not apply greyed out.
     */
    private LinearLayout middleLayout;
    private TextView middleYear01;
    private TextView middleYear02;
    private TextView middleYear03;
    private TextView middleYear04;
    private TextView middleYear05;
    private TextView middleYear06;
    private TextView middleYear07;
    /**
     * The agree/no radio pair; its checked id is read when Next or confirm is pressed.
     */
    private RadioGroup agreeGroup;

    /**
     * Only the buttons that can be selected in the current mode, in index order; greyed-out
     * buttons are never added and get no click listener from initYearButtons.
     */
    private ArrayList<TextView> yearButtons = new ArrayList<>();
    private MemberSession prefs;
    /**
     * Time of the last accepted tap, which onClick uses to drop taps that come within 500 ms of
     * it.
     */
    private long lastClickTime = 0;

    // restore 중에 selection 동작제어위한 변수.
    private boolean restoringSelection = false;

    /**
     * The one network task in use; each new request cancels the previous one before replacing this
     * reference.
     */
    private DownloadTask requestTask;
    /**
     * 4 is the save and 147 is member info; this decides how onSuccess and onComplete
     * treat the result.
     */
    private int requestCode;
    /**
     * True from the moment a request starts until onComplete; while it is set, requestMemberInfo
     * and requestSaveYearType send nothing.
     */
    private boolean requestPending;

    /**
     * Set from the intent_account_switch_mbest extra; with accountLink false it makes Next fetch
     * member info before saving and makes back show a cancel dialog.
     */
    private boolean fromAccountSwitch = false;
    /**
     * Set from the intent_join_account_link extra; when true, the choices go to the link* session
     * fields and the subscription-login branches are skipped.
     */
    private boolean accountLink = false;

    //첫가입 및 수험정보 수정시 사용하는 변수
    private String domCode1 = "";
    private String domName1 = "";
    private String subCode1 = "";
    private String subName1 = "";
    private String teacherCode1 = "";
    private String teacherName1 = "";
    private String grade1 = "";

    /**
     * Second group of comma-joined values, taken from prefs.classSubjects by buildSubjectParams in
     * the same way as the first group from prefs.specialMasters.
     */
    private String domCode2 = "";
    private String domName2 = "";
    private String subCode2 = "";
    private String subName2 = "";
    private String class2 = "";

    /**
     * Cancels the current task, if any, with interruption allowed; the reference is kept, so a
     * second call just cancels the same task again.
     */
    public void cancelRequest() {
        if (this.requestTask != null) {
            this.requestTask.cancel(true);
        }
    }

    //ClassGbn : M(중등), E(초등), H(고등)
    private String getClassGbn() {
        // Class letter for the save and the session. On first sign-up with subscription login and
        // no account link, indexes 0–2 give M and 3 and above give E, so index 4 gives E. Other
        // first sign-ups give H, and in edit mode the stored letter is returned unchanged.
        return this.joinFirst ? (!this.accountLink && this.prefs.isSubscriptionLogin(this) ? (this.selectedIndex <= 2 ? "M" : "E") : "H") : this.prefs.getGradeLetter();
    }

    // Affiliation 은 항상 공백값 return.
    private String getAffiliation() {
        return "";
    }

    //수강학년 Grade
    private String getGrade() {
        // Subscription login outside account linking. First sign-up uses the seven-button row,
        // where indexes 0–2 add 1 and 3–6 add 0, so index 1 gives 2, index 3 gives 3 and index 6
        // gives 6. In edit mode the row starts at grade 3 for E (index 0 gives 3) and at grade 1
        // otherwise.
        if (!this.accountLink && this.prefs.isSubscriptionLogin(this)) {
            if (this.joinFirst) {
                return  String.valueOf(this.selectedIndex + (this.selectedIndex > 2 ? 0 : 1));
            } else {
                return  this.prefs.getGradeLetter().equals("E") ? String.valueOf(this.selectedIndex + 3) : String.valueOf(this.selectedIndex + 1);
            }
        } else {
            String empty = "";
            // The four-button rows map index 0→3, 1→4, 2→1 and 3→2, and onCreate uses the reverse
            // table to restore a stored level. Any other index, including -1, gives an empty
            // grade.
            switch(this.selectedIndex) {
                case 0 : {
                    return "3";
                }
                case 1: {
                    return "4";
                }
                case 2: {
                    return "1";
                }
                case 3: {
                    return "2";
                }
                default: {
                    return empty;
                }
            }
        }
    }

    /**
     * Turns the two session JSON arrays into comma-joined strings, one per key, for the save
     * request.
     */
    private void buildSubjectParams() {
        try {
            StringBuilder domCode1 = new StringBuilder();
            StringBuilder domName1 = new StringBuilder();
            StringBuilder subCode1 = new StringBuilder();
            StringBuilder subName1 = new StringBuilder();
            StringBuilder teacherCode1 = new StringBuilder();
            StringBuilder teacherName1 = new StringBuilder();
            StringBuilder grade1 = new StringBuilder();
            int length = this.prefs.specialMasters.length();
            // Each item adds its value and a comma, so two items with DomCode A and B build A,B,
            // before the last comma is cut below.
            for (int i = 0; i < length; ++i) {
                JSONObject item = this.prefs.specialMasters.getJSONObject(i);
                domCode1.append(item.getString("DomCode"));
                domCode1.append(",");
                domName1.append(item.getString("DomName"));
                domName1.append(",");
                subCode1.append(item.getString("SubCode"));
                subCode1.append(",");
                subName1.append(item.getString("SubName"));
                subName1.append(",");
                teacherCode1.append(item.getString("TeacherCode"));
                teacherCode1.append(",");
                teacherName1.append(item.getString("TeacherName"));
                teacherName1.append(",");
                grade1.append(item.getString("Grade"));
                grade1.append(",");
            }
            // Only a non-empty array overwrites the fields, so with no items they keep their
            // earlier values, which start as empty strings.
            if (length > 0) {
                this.domCode1 = domCode1.substring(0, domCode1.length() - 1);
                this.domName1 = domName1.substring(0, domName1.length() - 1);
                this.subCode1 = subCode1.substring(0, subCode1.length() - 1);
                this.subName1 = subName1.substring(0, subName1.length() - 1);
                this.teacherCode1 = teacherCode1.substring(0, teacherCode1.length() - 1);
                this.teacherName1 = teacherName1.substring(0, teacherName1.length() - 1);
                this.grade1 = grade1.substring(0, grade1.length() - 1);
            }

            StringBuilder domCode2 = new StringBuilder();
            StringBuilder domName2 = new StringBuilder();
            StringBuilder subCode2 = new StringBuilder();
            StringBuilder subName2 = new StringBuilder();
            StringBuilder class2 = new StringBuilder();
            int classLength = this.prefs.classSubjects.length();
            for (int i = 0; i < classLength; ++i) {
                JSONObject item = this.prefs.classSubjects.getJSONObject(i);
                domCode2.append(item.getString("DomCode"));
                domCode2.append(",");
                domName2.append(item.getString("DomName"));
                domName2.append(",");
                subCode2.append(item.getString("SubCode"));
                subCode2.append(",");
                subName2.append(item.getString("SubName"));
                subName2.append(",");
                class2.append(item.getString("Class"));
                class2.append(",");
            }
            if (classLength > 0) {
                this.domCode2 = domCode2.substring(0, domCode2.length() - 1);
                this.domName2 = domName2.substring(0, domName2.length() - 1);
                this.subCode2 = subCode2.substring(0, subCode2.length() - 1);
                this.subName2 = subName2.substring(0, subName2.length() - 1);
                this.class2 = class2.substring(0, class2.length() - 1);
            }
        } catch (Exception e) {
            // A missing key or bad item stops the build. A group's fields are assigned only after
            // its loop ends, so a failure in the first loop leaves both groups unchanged, and a
            // failure in the second loop leaves only the second group unchanged.
            e.printStackTrace();
        }
    }

    private void requestMemberInfo() {
        try {
            // Skipped while another request is pending; the pending flag is cleared only by
            // onComplete.
            if (!this.requestPending) {
                this.cancelRequest();
                this.requestPending = true;
                // Sends the stored member key, the encryption key and the app version.
                StringBuffer params = new StringBuffer().append("mem_key=" + this.prefs.getStoredMemKey(this)).append("&enc_key=" + this.prefs.getEncKey(this)).append("&app_ver=" + QubeUtils.getAppVersion(this));
                // 147 tells onSuccess to parse member info and tells onComplete to follow up with
                // the save.
                this.requestCode = 147;
                this.requestTask = new DownloadTask(this, false, params.toString());
                this.requestTask.execute(ApiHelper.buildApiPath(this.requestCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestSaveYearType() {
        try {
            // The subject strings are rebuilt before the pending check, so they are refreshed even
            // when the request is then skipped.
            this.buildSubjectParams();
            if (!this.requestPending) {
                this.cancelRequest();
                this.requestPending = true;
                // Agree1–6 and spe_agree come from session flags as Y or N, and grd_agree comes
                // from needsAuth, which the radio choice sets just before; Grade, ClassGbn and
                // Affiliation come from the current selection.
                StringBuffer sb = new StringBuffer().append("mem_key=" + this.prefs.getStoredMemKey(this))
                        .append("&enc_key=" + this.prefs.getEncKey(this))
                        .append("&Grade=" + this.getGrade())
                        .append("&Affiliation=" + this.getAffiliation())
                        .append("&ClassGbn=" + this.getClassGbn())
                        .append("&Agree1=" + (this.prefs.serviceAgreed ? "Y" : "N"))
                        .append("&Agree2=" + (this.prefs.personalInfoAgreed ? "Y" : "N"))
                        .append("&Agree3=" + (this.prefs.qaPushAgreed ? "Y" : "N"))
                        .append("&Agree4=" + (this.prefs.noticePushAgreed ? "Y" : "N"))
                        .append("&Agree5=" + (this.prefs.marketingAgreed ? "Y" : "N"))
                        .append("&Agree6=" + (this.prefs.entrustAgreed ? "Y" : "N"))
                        .append("&grd_agree=" + (this.prefs.isNeedsAuth() ? "Y" : "N"))
                        .append("&spe_agree=" + (this.prefs.specialAgreed ? "Y" : "N"))
                        .append("&domCode1=" + this.domCode1)
                        .append("&domName1=" + this.domName1)
                        .append("&subCode1=" + this.subCode1)
                        .append("&subName1=" + this.subName1)
                        .append("&teacherCode1=" + this.teacherCode1)
                        .append("&teacherName1=" + this.teacherName1)
                        .append("&Grd1=" + this.grade1)
                        .append("&domCode2=" + this.domCode2)
                        .append("&domName2=" + this.domName2)
                        .append("&subCode2=" + this.subCode2)
                        .append("&subName2=" + this.subName2)
                        .append("&Cls2=" + this.class2)
                        .append("&accGbn=B");

                // 4 routes the response to the save branch of onSuccess and ends the
                // chain in onComplete.
                this.requestCode = 4;
                // The parameter string goes to a new DownloadTask, and the URL comes from
                // ApiHelper for the current request code.
                this.requestTask = new DownloadTask(this, false, sb.toString());
                this.requestTask.execute(ApiHelper.buildApiPath(this.requestCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Raises both indexes to 0 when they are negative. It runs right after a selection, when
     * selectedIndex is already at least 0, so the value it can change is savedIndex, for example
     * -1 from a stored level of 0.
     */
    private void clampSelection(){
        if(this.selectedIndex < 0){
            this.selectedIndex = 0;
        }

        if(this.savedIndex < 0){
            this.savedIndex = 0;
        }
    }

    /**
     * Chooses which row of year buttons is active and fills yearButtons in index order; getGrade
     * and getClassGbn assume this order.
     */
    private void initYearButtons(boolean joinFirst) {
        if(joinFirst) {
            // Subscription login on first sign-up shows the seven middle buttons as indexes 0–6;
            // every other first sign-up shows the four high buttons.
            if (!accountLink && this.prefs.isSubscriptionLogin(this)) {
                this.middleLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.tv_setting_year_description_mb).setVisibility(View.VISIBLE);
                this.middleYear01.setOnClickListener(this.yearClickListener);
                this.middleYear02.setOnClickListener(this.yearClickListener);
                this.middleYear03.setOnClickListener(this.yearClickListener);
                this.middleYear04.setOnClickListener(this.yearClickListener);
                this.middleYear05.setOnClickListener(this.yearClickListener);
                this.middleYear06.setOnClickListener(this.yearClickListener);
                this.middleYear07.setOnClickListener(this.yearClickListener);

                this.yearButtons.add(this.middleYear01);
                this.yearButtons.add(this.middleYear02);
                this.yearButtons.add(this.middleYear03);
                this.yearButtons.add(this.middleYear04);
                this.yearButtons.add(this.middleYear05);
                this.yearButtons.add(this.middleYear06);
                this.yearButtons.add(this.middleYear07);
            } else {
                this.highLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.tv_setting_year_description).setVisibility(View.VISIBLE);
                this.highYear01.setOnClickListener(this.yearClickListener);
                this.highYear02.setOnClickListener(this.yearClickListener);
                this.highYear03.setOnClickListener(this.yearClickListener);
                this.highYear04.setOnClickListener(this.yearClickListener);

                this.yearButtons.add(this.highYear01);
                this.yearButtons.add(this.highYear02);
                this.yearButtons.add(this.highYear03);
                this.yearButtons.add(this.highYear04);
            }
        }else{
            // Edit mode shows both rows and greys out the buttons that do not match the account,
            // giving them no listener.
            this.highModifyLayout.setVisibility(View.VISIBLE);
            this.middleLayout.setVisibility(View.VISIBLE);
            if (this.prefs.isSubscriptionLogin(this)) {

                // For E only middle buttons 4–7 are active, as indexes 0–3; for any other letter
                // only buttons 1–3 are active, as indexes 0–2.
                if(this.prefs.getGradeLetter().equals("E")){
                    this.middleYear04.setOnClickListener(this.yearClickListener);
                    this.middleYear05.setOnClickListener(this.yearClickListener);
                    this.middleYear06.setOnClickListener(this.yearClickListener);
                    this.middleYear07.setOnClickListener(this.yearClickListener);

                    this.yearButtons.add(this.middleYear04);
                    this.yearButtons.add(this.middleYear05);
                    this.yearButtons.add(this.middleYear06);
                    this.yearButtons.add(this.middleYear07);

                    this.middleYear01.setBackgroundResource(R.drawable.rect_gray);
                    this.middleYear02.setBackgroundResource(R.drawable.rect_gray);
                    this.middleYear03.setBackgroundResource(R.drawable.rect_gray);
                    this.middleYear01.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
                    this.middleYear02.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
                    this.middleYear03.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
                }else{
                    this.middleYear01.setOnClickListener(this.yearClickListener);
                    this.middleYear02.setOnClickListener(this.yearClickListener);
                    this.middleYear03.setOnClickListener(this.yearClickListener);

                    this.yearButtons.add(this.middleYear01);
                    this.yearButtons.add(this.middleYear02);
                    this.yearButtons.add(this.middleYear03);

                    this.middleYear04.setBackgroundResource(R.drawable.rect_gray);
                    this.middleYear05.setBackgroundResource(R.drawable.rect_gray);
                    this.middleYear06.setBackgroundResource(R.drawable.rect_gray);
                    this.middleYear07.setBackgroundResource(R.drawable.rect_gray);
                    this.middleYear04.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
                    this.middleYear05.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
                    this.middleYear06.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
                    this.middleYear07.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
                }

                this.highModifyYear01.setBackgroundResource(R.drawable.rect_gray);
                this.highModifyYear02.setBackgroundResource(R.drawable.rect_gray);
                this.highModifyYear03.setBackgroundResource(R.drawable.rect_gray);
                this.highModifyYear04.setBackgroundResource(R.drawable.rect_gray);
                this.highModifyYear01.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
                this.highModifyYear02.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
                this.highModifyYear03.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
                this.highModifyYear04.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
            } else {
                // Without subscription login the four high-modify buttons are the active ones and
                // the whole middle row is greyed out.
                this.highModifyYear01.setOnClickListener(this.yearClickListener);
                this.highModifyYear02.setOnClickListener(this.yearClickListener);
                this.highModifyYear03.setOnClickListener(this.yearClickListener);
                this.highModifyYear04.setOnClickListener(this.yearClickListener);

                this.yearButtons.add(this.highModifyYear01);
                this.yearButtons.add(this.highModifyYear02);
                this.yearButtons.add(this.highModifyYear03);
                this.yearButtons.add(this.highModifyYear04);

                this.middleYear01.setBackgroundResource(R.drawable.rect_gray);
                this.middleYear02.setBackgroundResource(R.drawable.rect_gray);
                this.middleYear03.setBackgroundResource(R.drawable.rect_gray);
                this.middleYear04.setBackgroundResource(R.drawable.rect_gray);
                this.middleYear05.setBackgroundResource(R.drawable.rect_gray);
                this.middleYear06.setBackgroundResource(R.drawable.rect_gray);
                this.middleYear07.setBackgroundResource(R.drawable.rect_gray);

                this.middleYear01.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
                this.middleYear02.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
                this.middleYear03.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
                this.middleYear04.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
                this.middleYear05.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
                this.middleYear06.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
                this.middleYear07.setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
            }
        }
    }

    @Override
    public void onComplete() {
        // The flag is cleared first because requestSaveYearType below refuses to run while it is
        // set.
        this.requestPending = false;
        this.cancelRequest();
        // Member info (147) is only a preparation step; its completion immediately starts the save
        // (4). The parse-failure path in onSuccess also calls this method, so a failed
        // 147 still leads to a save attempt.
        if (this.requestCode == 147) {
            this.requestSaveYearType();
        }
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService("connectivity");
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Progress updates are ignored.
     */
    @Override
    public void onProgress(int info, int max) {
    }

    @Override
    public void onSuccess(String result) {
        try {
            switch(this.requestCode) {
                // Save result: 0000 means success; any other code shows the server message in a
                // toast and leaves the screen open.
                case 4: {
                    JSONObject response = new JSONObject(result);
                    if (response.getString("result").equals("0000")) {
                        // 저장성공
                        this.prefs.setGradeLetter(this.getClassGbn());
                        // The session now holds the letter, grade and empty affiliation computed
                        // from the same selection that the request sent.
                        this.prefs.setLevel(this.getGrade());
                        this.prefs.setLectureKind(this.getAffiliation());

                        // On first sign-up, success moves on to the completion screen. In edit
                        // mode it returns RESULT_OK through onBackPressed, which still shows the
                        // cancel dialog when fromAccountSwitch is set without accountLink.
                        if(joinFirst) {
                            this.startActivity(new Intent(this, S_JoinCompleteActivity.class));
                        }else{
                            this.setResult(RESULT_OK);
                            this.onBackPressed();
                        }
                    }else{
                        //토스트 띄우기
                        Toast.makeText(this, response.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Member-info result: on 0000 the first data row refreshes the session and the
                // break skips the dialog; any other code shows the server message in a dialog.
                case 147: {
                    JSONObject response = new JSONObject(result);
                    if (response.getString("result").equals("0000")) {
                        JSONObject data = response.getJSONArray("aData").getJSONObject(0);
                        this.prefs.setUserType(this, 1);
                        this.prefs.setMemberTypeName(this, data.getString("mem_type"));
                        this.prefs.setStoredMemKey(this, data.getString("mem_key"));
                        this.prefs.setEncKey(this, data.getString("enc_key"));
                        // An empty recjectCnt counts as 0; otherwise it is read as an int, and a
                        // non-numeric value throws into the catch below.
                        this.prefs.ignoreCount(data.getString("recjectCnt").equals("") ? 0 : data.getInt("recjectCnt"));
                        this.prefs.rejectReason = data.getString("rejectReason");
                        this.prefs.setRegisterCode(data.getString("rejectStartDt"));
                        this.prefs.setCouponCode(data.getString("rejectEndDt"));
                        // pay_done_yn is optional, and when it is absent the stored payment flag
                        // is left as it was.
                        if (data.has("pay_done_yn")) {
                            this.prefs.setPaymentUserPref(this, data.getString("pay_done_yn").equals("Y"));
                        }

                        this.prefs.setPaymentUser("Y".equals(data.getString("adm_yn")));
                        this.prefs.serviceAgreed = "Y".equals(data.getString("Agree1"));
                        this.prefs.personalInfoAgreed = "Y".equals(data.getString("Agree2"));
                        this.prefs.qaPushAgreed = "Y".equals(data.getString("Agree3"));
                        this.prefs.noticePushAgreed = "Y".equals(data.getString("Agree4"));
                        this.prefs.marketingAgreed = "Y".equals(data.getString("Agree5"));
                        this.prefs.entrustAgreed = "Y".equals(data.getString("Agree6"));


                        QubeUtils.saveLaunchRecord(this, data.getString("enc_key"), data.getString("mem_key"), 0);
                        break;
                    }

                    MessageDialog dialog = new MessageDialog();
                    dialog.setMessage(response.getString("msg"));
                    dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                        }
                    });
                    dialog.show(this.getFragmentManager(), "");
                    break;
                }
            }

        }catch(Exception e) {
            // Any parse or key error clears the pending state through onComplete. For 147 that
            // also starts the save, for 4 it ends the chain, and the network error toast is shown
            // either way.
            this.onComplete();
            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Errors reported here are ignored, and requestPending is not cleared by this method.
     */
    @Override
    public void onError(String error) {
    }

    @Override
    public void onBackPressed() {
        // Leaving during an account switch, outside account linking, asks for confirmation instead
        // of going back.
        if(!this.accountLink && this.fromAccountSwitch) {
            MessageDialog dialog = new MessageDialog();
            dialog.setMessageRes(
                    QubeUtils.isSmartTabInstalled(this) ? R.string.activity_join_dual_cancel_prime : R.string.activity_join_dual_cancel);
            dialog.setPositiveButton(R.string.activity_join_dual_yes, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {
                    // Confirming clears the session, then either closes every activity in the task
                    // or restarts MainActivity on top of a cleared stack.
                    MemberSession.resetSession(S_SettingYearTypeActivity.this);

                    if(QubeUtils.isSmartTabInstalled(S_SettingYearTypeActivity.this)){
                        finishAffinity();
                    }else{
                        Intent subIntent = new Intent(S_SettingYearTypeActivity.this, MainActivity.class);
                        subIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(subIntent);
                        finish();
                    }
                }
            });
            // Declining only closes the dialog and keeps this screen.
            dialog.setNegativeButton(R.string.activity_join_dual_no, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {

                }
            });
            dialog.show(this.getFragmentManager(), "");
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Taps within 500 ms of the last accepted tap are dropped. For example, of taps at 1000,
        // 1300 and 1600 ms the first and third are accepted, since only accepted taps move
        // lastClickTime.
        if(System.currentTimeMillis() - this.lastClickTime < 500L) {
            return;
        }

        this.lastClickTime = System.currentTimeMillis();

        switch(view.getId()) {
            case R.id.btn_confirm: {
                // Edit-mode confirm: the radio choice sets needsAuth, which the save sends as
                // grd_agree, and with neither radio checked needsAuth keeps its value.
                switch(this.agreeGroup.getCheckedRadioButtonId()) {
                    case R.id.rb_year_type_show_agree: {
                        this.prefs.setNeedsAuth(true);
                        break;
                    }
                    case R.id.rb_year_type_show_agree_no: {
                        this.prefs.setNeedsAuth(false);
                    }
                }

                this.requestSaveYearType();
                break;
            }
            case R.id.ibtn_close: {
                this.onBackPressed();
                break;
            }
            case R.id.ll_btn_next: {
                // Next needs a year first; with none chosen, a dialog is shown and nothing else
                // happens.
                if(this.selectedIndex < 0) {
                    MessageDialog dialog = new MessageDialog();
                    dialog.setMessageRes(R.string.activity_s_setting_year_error_message);
                    dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                        }
                    });
                    dialog.show(this.getFragmentManager(), "");
                    return;
                }

                //next버튼 눌렀을때 라디오버튼 선택 확인.
                switch(this.agreeGroup.getCheckedRadioButtonId()) {
                    case R.id.rb_year_type_show_agree: {
                        // Under account linking the choice goes to linkGradeAgreed instead of needsAuth.
                        if(this.accountLink) {
                            this.prefs.linkGradeAgreed = true;
                        } else {
                            this.prefs.setNeedsAuth(true);
                        }
                        break;
                    }
                    case R.id.rb_year_type_show_agree_no: {
                        if(this.accountLink) {
                            this.prefs.linkGradeAgreed = false;
                        } else {
                            this.prefs.setNeedsAuth(false);
                        }
                        break;
                    }
                    // With no radio checked, a prompt is shown and the method stops, so nothing is
                    // stored or sent.
                    default: {
                        Toast.makeText(this, this.getText(R.string.activity_s_setting_year_type_show_agree), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Subscription login saves straight away, first refreshing member info when coming
                // from an account switch. Every other case stores the choice in the session and
                // opens S_SettingMasterActivity with the first-join and account-link extras.
                if(!this.accountLink && this.prefs.isSubscriptionLogin(this)) {
                    if(this.fromAccountSwitch){
                        requestMemberInfo();
                    }
                    else{
                        this.requestSaveYearType();
                    }
                }else{
                    if(this.accountLink){
                        // Under account linking the values go to the link* fields, so they stay
                        // apart from the plain classGbn, gradeValue and affiliation fields.
                        this.prefs.linkClassGbn = getClassGbn();
                        this.prefs.linkGradeValue = getGrade();
                        this.prefs.linkAffiliation = getAffiliation();
                    }else{
                        this.prefs.classGbn = getClassGbn();
                        this.prefs.gradeValue = getGrade();
                        this.prefs.affiliation = getAffiliation();
                    }

                    Intent intent = new Intent(this, S_SettingMasterActivity.class);
                    intent.putExtra("intent_join_first", true);
                    intent.putExtra("intent_join_account_link", this.accountLink);
                    this.startActivity(intent);
                }
                break;
            }
        }
    }

    /**
     * One listener serves every active year button: it marks the tapped one and restyles the rest,
     * and onCreate calls it directly to restore a stored choice.
     */
    private View.OnClickListener yearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < S_SettingYearTypeActivity.this.yearButtons.size(); ++i) {
                TextView yearButton = S_SettingYearTypeActivity.this.yearButtons.get(i);
                // Buttons are matched by view id, and the matched button's position in yearButtons
                // becomes selectedIndex.
                if (yearButton.getId() == v.getId()) {
                    // Tapping the already chosen button returns at once and leaves every style as
                    // it was.
                    if (S_SettingYearTypeActivity.this.selectedIndex == i) {
                        return;
                    }

                    S_SettingYearTypeActivity.this.selectedIndex = i;

                    //restore Selection
                    if (restoringSelection) {
                        // The restore flag is consumed by the first selection, so only the call
                        // from onCreate keeps savedIndex, and every later tap counts as manual.
                        restoringSelection = false;
                    } else {
                        //restore 아닌 경우면 수동변경으로 보고 저장된 인덱스 초기화.
                        S_SettingYearTypeActivity.this.savedIndex = 0;
                    }

                    yearButton.setSelected(true);
                    yearButton.setTextColor(ContextCompat.getColor(S_SettingYearTypeActivity.this, android.R.color.white));
                    S_SettingYearTypeActivity.this.clampSelection();
                } else {
                    // Greyed-out buttons are not in yearButtons, so this restyling never touches
                    // them.
                    yearButton.setSelected(false);
                    yearButton.setTextColor(ContextCompat.getColor(S_SettingYearTypeActivity.this, R.color.main_text));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_s_setting_year_type);
        // The shared session object; most branches below read it, so it must be set before
        // initYearButtons runs.
        this.prefs = MemberSession.getInstance();
        this.findViewById(R.id.ibtn_close).setOnClickListener(this);
        this.findViewById(R.id.ll_btn_next).setOnClickListener(this);

        Button confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        agreeGroup = (RadioGroup) findViewById(R.id.rg_year_type_show);

        RadioButton radioButton01 = (RadioButton) findViewById(R.id.rb_year_type_show_agree);
        RadioButton radioButton02 = (RadioButton) findViewById(R.id.rb_year_type_show_agree_no);

        highLayout = (LinearLayout) findViewById(R.id.ll_setting_year_high);
        highModifyLayout = (LinearLayout) findViewById(R.id.ll_setting_year_high_modify);
        middleLayout = (LinearLayout) findViewById(R.id.ll_setting_year_middle);
        highYear01 = (TextView) findViewById(R.id.tv_btn_year_01);
        highYear02 = (TextView) findViewById(R.id.tv_btn_year_02);
        highYear03 = (TextView) findViewById(R.id.tv_btn_year_03);
        highYear04 = (TextView) findViewById(R.id.tv_btn_year_04);
        //수험정보수정창
        highModifyYear01 = (TextView) findViewById(R.id.tv_btn_year_01_modify);
        highModifyYear02 = (TextView) findViewById(R.id.tv_btn_year_02_modify);
        highModifyYear03 = (TextView) findViewById(R.id.tv_btn_year_03_modify);
        highModifyYear04 = (TextView) findViewById(R.id.tv_btn_year_04_modify);

        middleYear01 = (TextView)findViewById(R.id.tv_btn_year_middle_01);
        middleYear02 = (TextView)findViewById(R.id.tv_btn_year_middle_02);
        middleYear03 = (TextView)findViewById(R.id.tv_btn_year_middle_03);
        middleYear04 = (TextView)findViewById(R.id.tv_btn_year_middle_04);
        middleYear05 = (TextView)findViewById(R.id.tv_btn_year_middle_05);
        middleYear06 = (TextView)findViewById(R.id.tv_btn_year_middle_06);
        middleYear07 = (TextView)findViewById(R.id.tv_btn_year_middle_07);
        Intent intent = this.getIntent();
        // The three flags are read before initYearButtons because it branches on joinFirst and
        // accountLink.
        this.joinFirst = intent.getBooleanExtra("intent_join_first", false);
        if(intent.hasExtra("intent_account_switch_mbest")) {
            this.fromAccountSwitch = intent.getBooleanExtra("intent_account_switch_mbest", false);
        }
        if(intent.hasExtra("intent_join_account_link")) {
            this.accountLink = intent.getBooleanExtra("intent_join_account_link", false);
        }
        this.initYearButtons(this.joinFirst);
        // First sign-up shows the intro and the Next frame and hides confirm; edit mode shows
        // confirm and restores the stored grade and radio choice.
        if(this.joinFirst) {
            findViewById(R.id.ll_first_description).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_first_btn_frame).setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
        } else {
            confirmButton.setVisibility(View.VISIBLE);

            int defaultIndex = 0;

            // Marks the simulated click below as a restore, so that click keeps savedIndex.
            this.restoringSelection = true;
            this.savedIndex = (this.prefs.getLevelNumber() - 1);

            if (this.prefs.isSubscriptionLogin(this)) {
                // This is the inverse of getGrade. M grades 1–3 map to indexes 0–2, and E grades
                // 3–6 map to indexes 0–3. A negative result is raised to 0. The result must not
                // pass the end of yearButtons as built by initYearButtons for the same class type,
                // or the get below throws.
                defaultIndex = Math.max(0, this.prefs.getGradeLetter().equals("M") ? (this.prefs.getLevelNumber() - 1) : (this.prefs.getLevelNumber() - 3));
            } else {
                // Reverse of the four-button table in getGrade: level 1→2, 2→3, 3→0 and 4→1. For
                // example, level 2 selects index 3, which getGrade turns back into 2. Any other
                // level leaves index 0.
                switch (this.prefs.getLevelNumber()) {
                    case 1: {
                        defaultIndex = 2;
                        break;
                    }
                    case 2: {
                        defaultIndex = 3;
                        break;
                    }
                    case 3: {
                        defaultIndex = 0;
                        break;
                    }
                    case 4: {
                        defaultIndex = 1;
                        break;
                    }
                }
            }

            // Selects the stored button through the normal listener path; selectedIndex is still
            // -1 here, so the early return for an unchanged choice cannot block it.
            this.yearClickListener.onClick(this.yearButtons.get(defaultIndex));

            // The radio starts from needsAuth, so in edit mode one of the two is checked when the
            // screen opens.
            if (this.prefs.isNeedsAuth()) {
                radioButton01.setChecked(true);
            } else {
                radioButton02.setChecked(true);
            }
        }
    }
}
