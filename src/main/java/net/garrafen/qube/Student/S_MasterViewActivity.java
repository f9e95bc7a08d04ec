/*
 * Displays one teacher's profile to a student, loaded from the server, and lets the student heart
 * or block that teacher or pick them as the target of a new question. onCreate wires the views and
 * adapters, then starts advanceLoading, which sends one request at a time: the profile (code 9), a
 * short content list (code 109) unless the session is a subscription login, and, for special
 * teachers, their question list (code 78). Each response arrives in onSuccess, which picks its
 * parser by the shared requestCode and fills the lists and JSON arrays that the grid adapters read
 * directly. onComplete clears the busy flag and moves the chain on. Choosing to ask a question
 * returns the teacher key, name and subject list as the activity result and closes the screen.
 */
package net.garrafen.qube.Student;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.caldeza.utility.ExpendGridView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.Master.M_ZzimStudentActivity;
import net.garrafen.qube.Media.ImageViewActivity;
import net.garrafen.qube.chat.Subject;
import net.garrafen.qube.chat.SubjectCatalog;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements DownloadCallback so that it receives the results of its own DownloadTask requests,
 * and OnClickListener so that one onClick switch handles the buttons registered in onCreate.
 */
public class S_MasterViewActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {
    /**
     * Session singleton that supplies the member key, encryption key, grade letter and payment or
     * subscription status used in requests and in access checks.
     */
    private MemberSession loginManager;
    private ExpendGridView teacherGrid;

    private ImageView profileImage, profileCircleImage;
    public View profileDot;
    /**
     * memberKey comes from the launching intent and names the profile being viewed. The card paths
     * come from the profile, and an empty path makes the matching button do nothing.
     */
    private String memberKey, memberName, idCardPath, gradeCardPath;

    // 담당과목 리스트뷰
    private SubjectListAdapter subjectAdapter;
    // 담당과목 그리드뷰
    private ExpendGridView subjectGrid;
    /**
     * Rebuilt by applyProfile. It is read live by SubjectListAdapter and by hasSpecialSubject, so
     * it must be refilled before the adapter is notified.
     */
    private ArrayList<Subject> subjects = new ArrayList<>();
    // 전문 선생님 리스트뷰
    private TeacherListAdapter teacherAdapter;
    /**
     * Filled only when the smart tab app is not installed, and read live by TeacherListAdapter.
     */
    private ArrayList<SpecialTeacher> specialTeachers = new ArrayList<>();

    // 답장시간
    private JSONArray replayTimeInfos;
    // 전과목 답장 가능
    private boolean allReplayYn = false;
    // 담당과목
    private JSONArray subjectInfos;

    //-- 질문답변
    private JSONArray answerArray = new JSONArray();
    private ExpendGridView answerGrid;
    private AnswerListAdapter answerAdapter;

    //-- QCC
    private ExpendGridView qccGrid;
    // qcc
    private JSONArray qccArray = new JSONArray();
    private QccListAdapter qccAdapter;

    /**
     * Shared debounce timestamp for onClick and both grid item listeners. A tap within 500 ms of
     * the last accepted tap anywhere on the screen is ignored.
     */
    private long lastClickTime = 0;

    private TextView heartButton, blockButton, talkButton;
    /**
     * Reused for every heart or block result, so its extras accumulate. After both buttons change,
     * the result carries both MyMaster and BanMaster.
     */
    private Intent resultIntent;

    // 선생님 구분
    private boolean isSpecialTeacher = false;
    private TextView subjectLabel, teacherLabel;
    private LinearLayout teacherLayout;
    private RelativeLayout qccLayout;
    private TextView gradeCardButton;

    // 문답
    private EditText searchText;
    private ImageButton deleteButton;
    private GridView answerListView;
    /**
     * Formats RegDt epoch milliseconds as year.month.day in the device's default locale and time
     * zone for both question grids.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    private QuestionListAdapter questionListAdapter;
    /**
     * Replaced as a whole in onSuccess case 78, either by the full server list or by the
     * search-filtered copy.
     */
    private JSONArray questionArray = new JSONArray();

    /**
     * Defaults to "N" until the profile response sets it, so the talk button's ban check passes
     * before the profile has loaded.
     */
    private String banMemYn = "N";

    /**
     * Day names in Monday-first order, matched against the DayName field of each reply-time entry.
     */
    private String[] dayNames = new String[]{"월", "화", "수", "목", "금", "토", "일"};
    /**
     * Maps Calendar.DAY_OF_WEEK (SUNDAY=1 through SATURDAY=7) into dayNames. Index 0 is never
     * used. Sunday maps 1 to 6, the last name, and Monday maps 2 to 0.
     */
    private int[] dayIndexMap = new int[]{-1, 6, 0, 1, 2, 3, 4, 5};
    /**
     * Twelve two-hour slot keys indexed by hour of day divided by 2. For example, 23:10 gives 23/2
     * = 11, which is "h22".
     */
    private String[] hourKeys = new String[]{"h00", "h02", "h04", "h06", "h08", "h10", "h12", "h14", "h16", "h18", "h20", "h22",};
    // 프로그래스바
    private FrameLayout progressFrame;

    // API 처리
    private DownloadTask task;
    /**
     * Code of the most recent request. onSuccess switches on it to choose a parser. Only one
     * request runs at a time, so it always matches the response being handled.
     */
    private int requestCode;
    /**
     * Set when a request starts and cleared only in onComplete. While it is true, new requests
     * return silently and onClick ignores every tap, including close.
     */
    private boolean busy = false;

    // 차단
    private void blockMember(boolean isOn) {
        // 요청 진행 중 확인
        if (busy) return;

        // Asks the server to block or unblock this teacher. blockButton is not changed here. It
        // flips in onSuccess case 42 only when the server returns "0000". While another request is
        // in flight the call is dropped.
        try {
            // request parameter
            JSONObject root = new JSONObject();
            JSONObject params = new JSONObject();

            params.put("mem_key", loginManager.getStoredMemKey(this));
            params.put("TargetFlg", "M");
            params.put("TargetMemKey", memberKey);
            params.put("BanYn", isOn ? "Y" : "N");

            // The outer key names the server operation. requestApi posts the wrapped object under
            // request code 42.
            root.put("requestBanMember", params);

            requestApi(42, root);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 대표선생님 하트
    private void setMyHeart(boolean isOn) {
        // 요청 진행 중 확인
        if (busy) return;

        // Asks the server to set or clear this teacher as the student's own. heartButton flips
        // only in onSuccess case 41 on result "0000", not here.
        try {
            // request parameter
            JSONObject root = new JSONObject();
            JSONObject params = new JSONObject();

            // mem_key, MasterKey, SetFlg

            params.put("mem_key", loginManager.getStoredMemKey(this));
            params.put("MasterKey", memberKey);
            params.put("SetFlg", isOn ? "Y" : "N");

            root.put("requestSetMyMaster", params);

            requestApi(41, root);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 마스터 QCC 목록 요청
    private void requestMasterProfile() {
        // Requests the teacher's content list as form-encoded parameters rather than JSON. Because
        // it bypasses requestApi, it does its own busy check, cancellation and busy marking.
        if (busy) return;

        // 요청 정리
        cancelTask();

        busy = true;

        // app parameter construct.
        StringBuffer params = new StringBuffer();

        params.append("mem_key=" + loginManager.getStoredMemKey(this));
        params.append("&enc_key=" + loginManager.getEncKey(this));
        params.append("&Page=1");
        // Page 1 with four items means the grid shows at most four entries. The "more" link opens
        // S_MyQccActivity for the rest.
        params.append("&PageSize=4");
        params.append("&sortby=date");
        params.append("&mode=none");
        params.append("&target_key=" + memberKey);
        // requestCode is set before execute so that onSuccess parses the response with case 109,
        // which reads "result" and "aData" without the "d" wrapper.
        requestCode = 109;

        // DownloadTask
        task = new DownloadTask(this, false, params.toString());
        task.execute(ApiHelper.buildApiPath(requestCode));
    }

    // API 요청
    private void requestApi(int code, JSONObject root) {
        // 요청 진행 중 확인
        if (busy) return;

        // 요청 정리
        cancelTask();

        // Cancels any previous task before marking busy. The stored code tells onSuccess how to
        // parse the reply and builds the endpoint path through ApiHelper.
        busy = true;

        requestCode = code;
        // DownloadTask
        task = new DownloadTask(this, root);
        task.execute(ApiHelper.buildApiPath(requestCode));

    }

    // SpecialTeacher 모델
    private class SpecialTeacher {
        /**
         * Pairs a special teacher's display name with the Subject resolved from the profile's
         * domain and subject codes. TeacherListAdapter uses it for the name, colours and
         * background.
         */
        SpecialTeacher(String teacherName, Subject subject) {
            this.teacherName = teacherName;
            this.subject = subject;
        }

        public String teacherName = "";
        public Subject subject;
    }

    // 현재 시간대의 답변 가능 여부 검사
    private boolean isAvailableNow() {
        boolean resutlAvailable = false;

        // 현재 시간대 식별
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Two-hour slot index from 0 to 11 into hourKeys. Worked example: Wednesday 15:40 gives
        // DAY_OF_WEEK 4, which maps to dayNames[2], and 15/2 = 7, which selects "h14".
        int hourIndex = cal.get(Calendar.HOUR_OF_DAY) / 2;
        int dayIndex = cal.get(Calendar.DAY_OF_WEEK);

        try {
            for (int i = 0; i < replayTimeInfos.length(); i++) {
                JSONObject info = replayTimeInfos.getJSONObject(i);

                // Several entries may exist. The first one whose day matches and whose current
                // slot is "Y" returns true. Otherwise the loop ends and false is returned.
                if (info.getString("DayName").equals(dayNames[dayIndexMap[dayIndex]])) {
                    if (info.getString(hourKeys[hourIndex]).equals("Y"))
                        return true;
                }
            }
        } catch (Exception e) {
            // Any exception gives false. That includes a missing slot key and a null
            // replayTimeInfos before the profile has loaded.
            e.printStackTrace();
        }

        return resutlAvailable;
    }

    // 학년 구분에 맞는 담당과목이 있는지 검사
    private boolean hasSpecialSubject() {
        boolean result = false;

        // Grade letter "E" needs subject code 101 or 102 and "M" needs 201 or 202. Any other
        // letter needs a code outside those four. Example: letter "H" with codes [101, 305] is
        // true because of 305. An empty list is always false.
        if (loginManager.getGradeLetter().equals("E")) {
            for (int i = 0; i < subjects.size(); i++) {
                if (subjects.get(i).getCode() == 101 || subjects.get(i).getCode() == 102) {
                    result = true;
                    break;
                }
            }
        } else if (loginManager.getGradeLetter().equals("M")) {
            for (int i = 0; i < subjects.size(); i++) {
                if (subjects.get(i).getCode() == 201 || subjects.get(i).getCode() == 202) {
                    result = true;
                    break;
                }
            }
        } else {
            // 그 외에는 101/102/201/202 가 아닌 과목이 있어야 한다
            for (int i = 0; i < subjects.size(); i++) {
                if (subjects.get(i).getCode() != 101 && subjects.get(i).getCode() != 102 && subjects.get(i).getCode() != 201 && subjects.get(i).getCode() != 202) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    // staff 프로파일 정보 설정
    private void applyProfile(JSONObject profile) {
        try {
            // Stored for the talk button: reply times for isAvailableNow, the all-subjects flag,
            // and the raw subject list that is passed on in the result intent.
            replayTimeInfos = profile.getJSONArray("MasterReplayTimeInfoList");
            allReplayYn = profile.getString("AllRepYN").equals("Y");
            subjectInfos = profile.getJSONArray("MasterSubjectInfoList");

            // memberName is reused in the dialog messages and in the full-screen image caption.
            memberName = profile.getString("MemName");
            TextView tvMasterName = findViewById(R.id.tv_master_name);
            tvMasterName.setText(memberName);

            final String memberImage = profile.getString("MemberImage");

            // 이미지 설정
            if (memberImage != null && memberImage.length() > 0) {
                // Loads the photo circle-cropped with a 1 dp padding. Tapping it opens
                // ImageViewActivity with this single image and the name as its caption.
                Glide.with(this).load(memberImage).apply(RequestOptions.circleCropTransform()).into(profileImage);
                profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));

                profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(memberImage)) {
                            // ImageViewActivity 로 연결
                            Intent intent = new Intent(S_MasterViewActivity.this, ImageViewActivity.class);
                            intent.putExtra("pathList", new String[]{memberImage});
                            intent.putExtra("imageProfileNameList", new String[]{memberName + " 마스터"});

                            startActivity(intent);
                        }
                    }
                });
            } else {
                // Without a photo, the placeholder is shown with no padding and no click listener
                // is added.
                Glide.with(this).load(R.drawable.none_profile_02).apply(RequestOptions.circleCropTransform()).into(profileImage);
                profileImage.setPadding(0, 0, 0, 0);
            }
            // gDot 이 Y일 경우 점 표시
            final String gDot = profile.getString("gDot");

            // The dot is shown only for the exact value "Y". Any other value hides it.
            if ("Y".equals(gDot)) {
                profileDot.setVisibility(View.VISIBLE);
            } else {
                profileDot.setVisibility(View.GONE);
            }

            final String ImgBandFlg = profile.getString("ImgBandFlg");
            // The ring overlay appears when the name contains a star or ImgBandFlg is "Y". Padding
            // is reset to 0 so the photo fills the ring. This runs after onCreate, so it replaces
            // onCreate's special-teacher ring setting.
            if (memberName.contains("★") || ImgBandFlg.equals("Y")) {
                profileCircleImage.setVisibility(View.VISIBLE);
                profileImage.setPadding(0, 0, 0, 0);
            } else {
                profileCircleImage.setVisibility(View.GONE);
            }

            TextView clsText = findViewById(R.id.tv_master_subject);
            // Shows the university name and class joined by one space.
            clsText.setText(String.format("%s %s", profile.getString("UnivName"), profile.getString("UnivClass")));

            TextView tvComment = findViewById(R.id.tv_master_comment);
            tvComment.setText(profile.getString("Comment"));

            // 학생증/성적증명서
            idCardPath = profile.getString("StudentID");
            gradeCardPath = profile.getString("SunengScore");

            // Grade card visibility is decided here from the path alone. Because this runs after
            // onCreate, it replaces the visibility onCreate set from the special-teacher flag.
            if (gradeCardPath != null && gradeCardPath.length() > 0) {
                gradeCardButton.setVisibility(View.VISIBLE);
            } else {
                gradeCardButton.setVisibility(View.GONE);
            }
            //--------------------------------------------------
            // 담당과목
            //--------------------------------------------------
            subjects.clear();

            try {
                // This local shadows the field of the same name. Both are read from the same key,
                // and only the field is passed on by the talk button.
                JSONArray subjectInfos = profile.getJSONArray("MasterSubjectInfoList");

                if (subjectInfos != null) {
                    for (int i = 0; i < subjectInfos.length(); i++) {
                        JSONObject info = subjectInfos.getJSONObject(i);

                        // A domain "E" entry with a blank subject code expands to the whole group
                        // from SubjectCatalog.getLastGroupSubjects(). Every other entry adds
                        // exactly one looked-up subject.
                        if (info.getString("DomCode").equals("E") && TextUtils.isEmpty(info.getString("SubCode").trim())) {
                            subjects.addAll(SubjectCatalog.getLastGroupSubjects());
                        } else {
                            Subject subject = SubjectCatalog.findSubjectByText(info.getString("DomCode"), info.getString("SubCode"));
                            subjects.add(subject);
                        }
                    }
                }
            } catch (Exception e) {
                // A bad entry stops the subject loop, but subjects added before it stay and the
                // rest of applyProfile continues.
                e.printStackTrace();
            }

            // 담당과목이 없으면 레이블 숨김
            if (subjects.size() > 0) {
                subjectLabel.setVisibility(View.VISIBLE);
            } else {
                subjectLabel.setVisibility(View.GONE);
            }

            // 스마트탭인 경우 전문 선생님 표시하지 않는다
            if (QubeUtils.isSmartTabInstalled(this)) {
                // With the smart tab app installed, the special-teacher section is hidden and
                // specialTeachers is not rebuilt.
                teacherLayout.setVisibility(View.GONE);
            } else {
                //--------------------------------------------------
                // 전문선생님 목록
                //--------------------------------------------------
                specialTeachers.clear();

                try {
                    JSONArray teacherInfos = profile.getJSONArray("MasterSpecialTeacherInfoList");

                    if (teacherInfos != null) {
                        for (int i = 0; i < teacherInfos.length(); i++) {
                            JSONObject info = teacherInfos.getJSONObject(i);
                            // Each entry's subject is resolved from its domain and subject codes,
                            // then paired with TeacherName in a SpecialTeacher.
                            Subject subject = SubjectCatalog.findSubjectByText(info.getString("DomCode"), info.getString("SubCode"));

                            SpecialTeacher specialTeacher = new SpecialTeacher(info.getString("TeacherName"), subject);
                            specialTeachers.add(specialTeacher);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 전문선생님이 있으면 레이블 표시
                if (specialTeachers.size() > 0) {
                    teacherLabel.setVisibility(View.VISIBLE);
                } else {
                    teacherLabel.setVisibility(View.GONE);
                }
            }
            // Both adapters read the lists directly, so notifying after the rebuild makes the
            // grids redraw with the new counts.
            subjectAdapter.notifyDataSetChanged();
            teacherAdapter.notifyDataSetChanged();

            //--------------------------------------------------
            // 수강 조합
            //--------------------------------------------------

            TextView[] cls = new TextView[]
                    {
                            findViewById(R.id.tv_master_label_01),
                            findViewById(R.id.tv_master_label_02),
                            findViewById(R.id.tv_master_label_03),
                            findViewById(R.id.tv_master_label_04),
                            findViewById(R.id.tv_master_label_05),
                            findViewById(R.id.tv_master_label_06),
                            findViewById(R.id.tv_master_label_07)
                    };

            // Parallel arrays: a profile key whose trimmed value is exactly "1" adds the short
            // label at the same index. Missing keys, blanks and other values are skipped.
            String[] clsCode = new String[]{"KorCls", "MathCls", "EngCls", "HisCls", "Stu1Cls", "Stu2Cls", "For2Cls"};
            String[] clsCodeName = new String[]{"국", "수", "영", "한", "탐", "탐", "제"};
            ArrayList<String> clsList = new ArrayList<String>();

            for (int i = 0; i < clsCode.length; i++) {
                if (profile.has(clsCode[i])) {
                    String item = profile.getString(clsCode[i]).trim();

                    if (!item.isEmpty()) {
                        if (item.equals("1")) {
                            clsList.add(clsCodeName[i]);
                        }
                    }
                }
            }

            // Matched labels are packed into the leading views and the rest are hidden. Example:
            // KorCls, EngCls and Stu1Cls set to "1" fill views 1 to 3 with their labels and hide
            // views 4 to 7. There are at most seven labels, so the index never exceeds the view
            // array.
            for (int i = 0; i < clsList.size(); i++) {
                cls[i].setText(clsList.get(i));
                cls[i].setVisibility(View.VISIBLE);
            }
            for (int i = clsList.size(); i < cls.length; i++) {
                cls[i].setVisibility(View.GONE);
            }

            //--------------------------------------------------
            // 통계(수강꿀조합, 답변 평균 시간, 답변 만족도, 답변 등록)
            //--------------------------------------------------
            JSONObject stats = profile.getJSONObject("MasterStatsInfo");

            TextView choice = (TextView) findViewById(R.id.tv_master_choice);
            choice.setText(String.valueOf(stats.getInt("Choice")));

            TextView speed = (TextView) findViewById(R.id.tv_master_speed);
            int speedVal = stats.getInt("Speed");
            // Speed is shown as a whole number followed by the minutes unit. It also feeds the
            // fast-reply badge test below.
            speed.setText(String.format("%d분", speedVal));

            // 만족도
            final TextView satis = (TextView) findViewById(R.id.tv_master_satis);

            float satisValue = 0;

            String satisfaction = stats.getString("Satisfaction");

            if (satisfaction != null && satisfaction.length() > 0) {
                // An empty Satisfaction leaves the numeric value at 0, which fails the badge test.
                // A non-numeric value throws and ends applyProfile here.
                satisValue = Float.parseFloat(satisfaction);
            }

            // The label shows the server's raw string, not the parsed float.
            satis.setText(stats.getString("Satisfaction"));

            TextView count = (TextView) findViewById(R.id.tv_master_count);

            // 답변 등록
            int repCount = stats.getInt("RepCnt");

            count.setText(String.valueOf(repCount));

            //--------------------------------------------------
            // 마지막 답변 표시
            //--------------------------------------------------
            TextView lastAnswerView = findViewById(R.id.tv_last_answer);

            // The last-answer line appears only when QstDt is non-empty and is formatted into the
            // string resource.
            if (!TextUtils.isEmpty(profile.getString("QstDt"))) {
                lastAnswerView.setVisibility(View.VISIBLE);
                lastAnswerView.setText(String.format(getString(R.string.activity_s_master_view_last_answer), profile.getString("QstDt")));
            } else {
                lastAnswerView.setVisibility(View.GONE);
            }

            LinearLayout statusFrame = findViewById(R.id.ll_status_frame);
            TextView profileVogue = findViewById(R.id.tv_profile_vogue);
            TextView profileTime = findViewById(R.id.tv_profile_time);
            TextView profileSatisfaction = findViewById(R.id.tv_profile_satisfaction);

            // 숨겨진 상태 표시 개수 (인기 표시가 있으면 0부터 센다)
            int hiddenCount = 1;

            // hiddenCount starts at 1 to count the popularity badge as hidden and drops to 0 when
            // it shows. Each failing test below adds 1. Example: PopYN "N", speed 3, RepCnt 350
            // and satisfaction 4.8 show the time badge, hide the satisfaction badge, and end with
            // a count of 2.
            if (profile.has("PopYN") && profile.getString("PopYN").equals("Y")) {
                profileVogue.setVisibility(View.VISIBLE);
                hiddenCount = 0;
            } else {
                profileVogue.setVisibility(View.GONE);
            }

            // 답변등록 300개 이상이면서 답변시간 5분이하인 경우 답변시간 표시
            if (speedVal > 0 && speedVal <= 5 && repCount >= 300) {
                profileTime.setVisibility(View.VISIBLE);
            } else {
                profileTime.setVisibility(View.GONE);
                hiddenCount++;
            }

            // 만족도 평점 4.9점 이상, 답변등록 300개 이상인 경우 만족도 표시
            if (satisValue >= 4.9f && repCount >= 300) {
                profileSatisfaction.setVisibility(View.VISIBLE);
            } else {
                profileSatisfaction.setVisibility(View.GONE);
                hiddenCount++;
            }

            // A count below 3 means at least one of the three badges is visible, so the frame is
            // shown. With all three hidden it is removed.
            if (hiddenCount < 3) {
                statusFrame.setVisibility(View.VISIBLE);
            } else {
                statusFrame.setVisibility(View.GONE);
            }

            //--------------------------------------------------
            // 하트 정보
            //--------------------------------------------------
            String myMaster = profile.getString("MyMaster");
            // Initial heart and block states come from the profile. Later toggles happen only
            // after successful responses in onSuccess.
            heartButton.setSelected(myMaster.equals("Y"));

            //--------------------------------------------------
            // 질문 차단
            //--------------------------------------------------
            final String block = profile.getString("BanMaster");
            blockButton.setSelected(block.equals("Y"));

            // 나를 차단했는지 여부
            banMemYn = profile.getString("BanMemYn");
        } catch (Exception e) {
            // Any missing key throws and skips everything after it, so views below that point keep
            // their previous state.
            e.printStackTrace();
        }
    }

    public void cancelTask() {
        if (task != null) {
            // cancel(true) also interrupts a running task. onComplete calls this after each
            // completion so no finished task stays referenced as active.
            task.cancel(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_s_master_view);


        // 인텐트로부터 인자 확인
        if (getIntent().hasExtra("intent_member_key")) {
            memberKey = getIntent().getStringExtra("intent_member_key");
        } else {
            // finish() does not leave onCreate. The remaining setup still runs and advanceLoading
            // is still called.
            finish();
        }

        // 세션 정보 읽기
        loginManager = MemberSession.getInstance();


        profileImage = findViewById(R.id.iv_profile_image);
        profileCircleImage = findViewById(R.id.iv_profile_image_circle);
        profileDot = findViewById(R.id.iv_profile_dot);


        findViewById(R.id.ibtn_close).setOnClickListener(this);

        TextView idCard = findViewById(R.id.tv_btn_student_id_card);
        gradeCardButton = findViewById(R.id.tv_btn_student_grade_card);
        idCard.setOnClickListener(this);
        gradeCardButton.setOnClickListener(this);

        //--------------------------------------------------
        // 담당과목 리스트뷰
        //--------------------------------------------------
        subjectGrid = findViewById(R.id.ep_gv_subject);
        // Both adapters ignore the passed context and read the activity's lists, so they only need
        // notifyDataSetChanged after a rebuild.
        subjectAdapter = new SubjectListAdapter(this);
        subjectGrid.setAdapter(subjectAdapter);

        //--------------------------------------------------
        // 전문 선생님 리스트뷰
        //--------------------------------------------------
        teacherGrid = findViewById(R.id.ep_gv_teacher);
        teacherAdapter = new TeacherListAdapter(this);
        teacherGrid.setAdapter(teacherAdapter);

        heartButton = (TextView) findViewById(R.id.tv_btn_master_heart);
        blockButton = (TextView) findViewById(R.id.tv_btn_master_block);
        talkButton = (TextView) findViewById(R.id.tv_btn_master_talk);

        heartButton.setOnClickListener(this);
        blockButton.setOnClickListener(this);
        talkButton.setOnClickListener(this);

        // Created once and reused by the heart and block responses. See the field comment.
        resultIntent = new Intent();

        // 답변 검색 edit text / imagebutton
        searchText = (EditText) findViewById(R.id.et_search_text);
        searchText.clearFocus();

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning true for search, done or Enter consumes the key so the keyboard takes
                // no default action. The search itself runs only through the search button.
                return actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button tracks whether the box has text. deleteButton is assigned
                // below, before any user edit can fire this watcher.
                if (editable.toString().length() != 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        });

        deleteButton = (ImageButton) findViewById(R.id.ibtn_delete);
        deleteButton.setOnClickListener(this);

        findViewById(R.id.ibtn_search).setOnClickListener(this);

        findViewById(R.id.tv_master_answer_more).setOnClickListener(this);
        findViewById(R.id.tv_master_qcc_more).setOnClickListener(this);

        // 질문 답변
        answerGrid = findViewById(R.id.gv_master_answer_list);
        answerAdapter = new AnswerListAdapter();
        answerGrid.setAdapter(answerAdapter);
        // Opens a question from answerArray, which is indexed by the tapped position.
        answerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 중복 클릭 방지 시간 설정
                if (System.currentTimeMillis() - lastClickTime < 500L) {
                    return;
                }

                // The timestamp is updated only after the check passes, so the 500 ms window runs
                // from the last accepted tap.
                lastClickTime = System.currentTimeMillis();

                try {
                    JSONObject rep = answerArray.getJSONObject(position);

                    // 결제유저이거나 질문 등록자인경우에 대한 처리. 그 외 알림 메시지
                    if ("Y".equals(rep.getString("PubYN")) || loginManager.getStoredMemKey(S_MasterViewActivity.this).equals(rep.getString("mem_key")) || loginManager.isPaymentUser()) {
                        // Entry is allowed for a public question ("Y"), for the question's own
                        // author, or for a paying user. Everyone else gets a dialog.
                        Intent intent = new Intent(S_MasterViewActivity.this, S_QuestionChatActivity.class);
                        intent.putExtra("intent_question_key", rep.getString("QuestionKey"));
                        startActivity(intent);
                    } else {
                        MessageDialog dialog = new MessageDialog();
                        dialog.setMessage("질문 작성자만 확인이 가능합니다.");
                        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {

                            }
                        });
                        dialog.show(getFragmentManager(), "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //--------------------------------------------------
        // qcc 리스트뷰
        //--------------------------------------------------
        qccGrid = findViewById(R.id.gv_master_qcc_list);
        qccAdapter = new QccListAdapter();
        qccGrid.setAdapter(qccAdapter);

        // 전문선생님 여부에 따른 화면 설정
        if (getIntent().hasExtra("intent_member_key")) {
            // Reading the flag inside the same extra check means a missing member key leaves
            // isSpecialTeacher false and the default layout untouched.
            isSpecialTeacher = getIntent().getBooleanExtra("intent_is_special_teacher", false);
            final LinearLayout bottomView = findViewById(R.id.ll_bottom_view);
            final LinearLayout answerView = findViewById(R.id.ll_answer_list);

            if (isSpecialTeacher) {
                bottomView.setVisibility(View.GONE);
                answerView.setVisibility(View.VISIBLE);

                // Special teachers get the question list instead of the bottom action bar, and
                // both card buttons are hidden. applyProfile later sets the grade card button
                // again from its path.
                gradeCardButton.setVisibility(View.GONE);
                idCard.setVisibility(View.GONE);
                profileCircleImage.setVisibility(View.VISIBLE);

                // 전문선생님 문답 설정
                //--------------------------------------------------
                // Listview 설정
                //--------------------------------------------------

                // Adapter 생성
                answerListView = (GridView) findViewById(R.id.gv_answer_list);
                questionListAdapter = new QuestionListAdapter();

                // 그리드뷰에 Adapter 달기
                answerListView.setAdapter(questionListAdapter);

                // Same 500 ms debounce as the other grid, using the shared timestamp.
                answerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // 중복 클릭 방지 시간 설정
                        if (System.currentTimeMillis() - lastClickTime < 500L) {
                            return;
                        }

                        lastClickTime = System.currentTimeMillis();

                        try {
                            JSONObject question = questionArray.getJSONObject(i);
                            String pubYn = question.getString("PubYN");

                            // 작성자와 일치하거나 공개된 질문글일 경우에만 보여줌
                            if (question.getString("mem_key").equals(loginManager.getStoredMemKey(S_MasterViewActivity.this)) || pubYn.equals("Y")) {
                                // 클릭하면 질문 채팅 페이지로 이동
                                Intent intent = new Intent(getApplicationContext(), S_QuestionChatActivity.class);
                                // Only the author or a public question may open, with no exception
                                // for paying users. Other taps do nothing. Mode false is passed to
                                // the chat screen.
                                intent.putExtra("intent_question_key", question.getString("QuestionKey"));
                                intent.putExtra("intent_question_mode", false);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else {
                // Regular teachers show the action bar and card buttons and hide the question list
                // and ring.
                bottomView.setVisibility(View.VISIBLE);
                answerView.setVisibility(View.GONE);

                gradeCardButton.setVisibility(View.VISIBLE);
                idCard.setVisibility(View.VISIBLE);
                profileCircleImage.setVisibility(View.GONE);
            }
        }

        findViewById(R.id.ll_master_choice).setOnClickListener(this);
        findViewById(R.id.ll_master_count).setOnClickListener(this);
        subjectLabel = (TextView) findViewById(R.id.tv_subject);
        teacherLabel = (TextView) findViewById(R.id.tv_teacher);
        teacherLayout = (LinearLayout) findViewById(R.id.ll_master_teacher);

        RelativeLayout answerLayout = findViewById(R.id.rl_master_answer);
        qccLayout = findViewById(R.id.rl_master_qcc);

        // The progress overlay is hidden only when the profile response (case 9) arrives or when
        // parsing any response throws.
        progressFrame = (FrameLayout) findViewById(R.id.fl_progress);


        //--------------------------------------------------
        // 로딩 시작
        //--------------------------------------------------
        advanceLoading();
    }

    /**
     * Binds answerArray rows to the shared question item layout, with lock, status, rating, date,
     * replay, subject and hashtag indicators.
     */
    class AnswerListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return answerArray.length();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns null, so callers index answerArray by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so each bind explicitly sets every visibility and image it
                // touches to avoid leftovers from an earlier row.
                convertView = getLayoutInflater().inflate(R.layout.m_my_answer_list_in_item, parent, false);
            }

            ImageView lockedView = (ImageView) convertView.findViewById(R.id.iv_question_item_locked);

            ImageView thumbImageView = (ImageView) convertView.findViewById(R.id.iv_question_item_image);
            ImageView statusImageView = (ImageView) convertView.findViewById(R.id.iv_question_item_status);
            ImageView playImageView = (ImageView) convertView.findViewById(R.id.iv_question_item_play);
            ImageView statusImageViewSpecial = (ImageView) convertView.findViewById(R.id.iv_question_item_status_special);

            // 평점 관련 뷰
            ImageView[] stars = new ImageView[]{(ImageView) convertView.findViewById(R.id.iv_rate_01), (ImageView) convertView.findViewById(R.id.iv_rate_02), (ImageView) convertView.findViewById(R.id.iv_rate_03), (ImageView) convertView.findViewById(R.id.iv_rate_04), (ImageView) convertView.findViewById(R.id.iv_rate_05)};
            TextView ratingTitleView = (TextView) convertView.findViewById(R.id.tv_rating_title);
            TextView dateView = (TextView) convertView.findViewById(R.id.tv_date);

            // 등록일 관련 뷰
            LinearLayout ratingFrameView = (LinearLayout) convertView.findViewById(R.id.ll_rating_frame);
            View ratingBgFrameView = convertView.findViewById(R.id.ll_rating_bg_frame);

            // 신고 관련 뷰
            TextView reportTextView = convertView.findViewById(R.id.tv_report);

            TextView subjectView = (TextView) convertView.findViewById(R.id.tv_subject);
            TextView hashtagView = (TextView) convertView.findViewById(R.id.tv_hashtag);

            try {
                JSONObject root = answerArray.getJSONObject(position);

                String pubYn = root.getString("PubYN");

                int visibility;

                //--------------------------------------------------
                // 섬네일 세팅
                //--------------------------------------------------
                if ("Y".equals(pubYn)) {
                    // Public questions show their thumbnail, or a grey text icon when there is
                    // none, and hide the lock. Private questions hide the thumbnail and show the
                    // lock.
                    String thumbnail = root.getString("Thumbnail");
                    visibility = View.GONE;

                    if (thumbnail != null && thumbnail.length() > 0) {
                        thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        Glide.with(S_MasterViewActivity.this).load(thumbnail).apply(RequestOptions.centerCropTransform()).into(thumbImageView);
                    } else {
                        thumbImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        thumbImageView.setImageResource(R.drawable.main_text_icon_grey);
                    }
                    thumbImageView.setVisibility(View.VISIBLE);
                } else {
                    thumbImageView.setVisibility(View.GONE);
                    visibility = View.VISIBLE;
                }
                lockedView.setVisibility(visibility);

                //--------------------------------------------------
                // 질문 상태
                //--------------------------------------------------
                String qstFlg = root.getString("QstFlg");
                String enterDt = root.getString("EnterDt");
                String isSpecial = root.getString("isSpecialTeacher");

                // "D" shows complete. "G", or "N" with a real EnterDt, shows in progress.
                // Everything else is incomplete. Android's org.json getString turns a JSON null
                // into the text "null", which is why that literal is compared.
                if (qstFlg.equals("D")) {
                    statusImageView.setImageResource(R.drawable.ic_complete);
                } else if ((qstFlg.equals("N") && enterDt != null && !enterDt.equals("null")) || qstFlg.equals("G")) {
                    statusImageView.setImageResource(R.drawable.ic_ing);
                } else {
                    statusImageView.setImageResource(R.drawable.ic_incomplete);
                }

                // The special badge shows only for a completed or in-progress question answered by
                // a special teacher.
                if ((qstFlg.equals("D") || qstFlg.equals("G")) && isSpecial.equals("Y")) {
                    statusImageViewSpecial.setVisibility(View.VISIBLE);
                } else {
                    statusImageViewSpecial.setVisibility(View.GONE);
                }

                //--------------------------------------------------
                // 신고 표시
                //--------------------------------------------------
                String singo = root.getString("Singo");

                if (singo.equals("Y")) {
                    reportTextView.setVisibility(View.VISIBLE);
                } else {
                    reportTextView.setVisibility(View.GONE);
                }
                //--------------------------------------------------
                // 선생님 평점
                //--------------------------------------------------

                String rating = root.getString("Star");
                if (!rating.isEmpty()) {
                    ratingBgFrameView.setVisibility(View.VISIBLE);
                    ratingFrameView.setVisibility(View.VISIBLE);

                    // 평점 계산
                    float ratingFloat = Float.parseFloat(rating);
                    // The integer part gives full stars and any fractional remainder adds one half
                    // star. Example: "3.5" gives full, full, full, half, empty. "4.0" gives four
                    // full stars and one empty.
                    int fstar = (int) ratingFloat;
                    boolean fhalf = (ratingFloat - (float) fstar) > 0;

                    for (int i = 0; i < stars.length; i++) {
                        if (i < fstar) {
                            stars[i].setImageResource(R.drawable.rate_full);
                        } else if (i == fstar && fhalf) {
                            stars[i].setImageResource(R.drawable.rate_half);
                        } else {
                            stars[i].setImageResource(R.drawable.rate_empty);
                        }
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the row height the same whether or not a
                    // rating exists.
                    ratingBgFrameView.setVisibility(View.INVISIBLE);
                    ratingFrameView.setVisibility(View.INVISIBLE);
                }

                //--------------------------------------------------
                // 질문 등록일
                //--------------------------------------------------
                long millis = Long.parseLong(root.getString("RegDt"));
                // RegDt is a string of epoch milliseconds. A non-numeric value throws and skips
                // the rest of this row's binding.
                Date regDt = new Date(millis);
                dateView.setText(dateFormat.format(regDt));

                //--------------------------------------------------
                // 녹화 답변 표시
                //--------------------------------------------------
                if (root.getString("isDngRep").equals("Y")) {
                    playImageView.setVisibility(View.VISIBLE);
                } else {
                    playImageView.setVisibility(View.GONE);
                }

                //--------------------------------------------------
                // 과목
                //--------------------------------------------------
                Subject subject = SubjectCatalog.findSubjectByText(root.getString("DomCode"), root.getString("SubCode"));

                String text = subject.getName();

                subjectView.setText(text);
                // The background colour comes from the subject's colour resource looked up through
                // findSubjectByText.
                subjectView.setBackgroundColor(getResources().getColor(subject.getColorResId()));

                if (!TextUtils.isEmpty(root.getString("HashTag").trim())) {
                    hashtagView.setVisibility(View.VISIBLE);
                } else {
                    hashtagView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // On failure, views not yet bound keep whatever a recycled row left in them.
                e.printStackTrace();
            }

            return convertView;
        }
    }

    // 문답
    class QuestionListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return questionArray.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Binds questionArray rows to the same layout as AnswerListAdapter. The differences
            // are that the thumbnail always shows and there is no lock, subject label or hashtag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.m_my_answer_list_in_item, parent, false);
            }

            ImageView thumbImageView = (ImageView) convertView.findViewById(R.id.iv_question_item_image);
            ImageView statusImageView = (ImageView) convertView.findViewById(R.id.iv_question_item_status);
            ImageView statusImageViewSpecial = (ImageView) convertView.findViewById(R.id.iv_question_item_status_special);
            ImageView playImageView = (ImageView) convertView.findViewById(R.id.iv_question_item_play);

            // 평점 관련 뷰
            ImageView[] stars = new ImageView[]{(ImageView) convertView.findViewById(R.id.iv_rate_01), (ImageView) convertView.findViewById(R.id.iv_rate_02), (ImageView) convertView.findViewById(R.id.iv_rate_03), (ImageView) convertView.findViewById(R.id.iv_rate_04), (ImageView) convertView.findViewById(R.id.iv_rate_05)};
            TextView ratingTitleView = (TextView) convertView.findViewById(R.id.tv_rating_title);
            TextView dateView = (TextView) convertView.findViewById(R.id.tv_date);

            // 등록일 관련 뷰
            LinearLayout ratingFrameView = (LinearLayout) convertView.findViewById(R.id.ll_rating_frame);
            View ratingBgFrameView = convertView.findViewById(R.id.ll_rating_bg_frame);

            TextView reportTextView = convertView.findViewById(R.id.tv_report);

            try {
                JSONObject root = questionArray.getJSONObject(position);

                //--------------------------------------------------
                // 섬네일 세팅
                //--------------------------------------------------

                String thumbnail = root.getString("Thumbnail");

                if (thumbnail != null && thumbnail.length() > 0) {
                    thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Glide is given the application context here, while the other grids use the
                    // activity.
                    Glide.with(getApplicationContext()).load(thumbnail).apply(RequestOptions.centerCropTransform()).into(thumbImageView);
                } else {
                    thumbImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    thumbImageView.setImageResource(R.drawable.main_text_icon_grey);
                }

                //--------------------------------------------------
                // 질문 상태
                //--------------------------------------------------
                String qstFlg = root.getString("QstFlg");
                String enterDt = root.getString("EnterDt");
                String isSpecial = root.getString("isSpecialTeacher");

                // Same status rules as AnswerListAdapter, including the "null" text comparison for
                // EnterDt.
                if (qstFlg.equals("D")) {
                    statusImageView.setImageResource(R.drawable.ic_complete);
                } else if ((qstFlg.equals("N") && enterDt != null && !enterDt.equals("null")) || qstFlg.equals("G")) {
                    statusImageView.setImageResource(R.drawable.ic_ing);
                } else {
                    statusImageView.setImageResource(R.drawable.ic_incomplete);
                }

                if ((qstFlg.equals("D") || qstFlg.equals("G")) && isSpecial.equals("Y")) {
                    statusImageViewSpecial.setVisibility(View.VISIBLE);
                } else {
                    statusImageViewSpecial.setVisibility(View.GONE);
                }

                //--------------------------------------------------
                // 신고 표시
                //--------------------------------------------------
                String singo = root.getString("Singo");

                if (singo.equals("Y")) {
                    reportTextView.setVisibility(View.VISIBLE);
                } else {
                    reportTextView.setVisibility(View.GONE);
                }

                //--------------------------------------------------
                // 선생님 평점
                //--------------------------------------------------

                String rating = root.getString("Star");

                if (!rating.isEmpty()) {
                    ratingBgFrameView.setVisibility(View.VISIBLE);
                    ratingFrameView.setVisibility(View.VISIBLE);

                    // 평점 계산
                    float ratingFloat = Float.parseFloat(rating);
                    // Same star calculation: integer part full, any fraction adds one half star.
                    int fstar = (int) ratingFloat;
                    boolean fhalf = (ratingFloat - (float) fstar) > 0;

                    for (int i = 0; i < stars.length; i++) {
                        if (i < fstar) {
                            stars[i].setImageResource(R.drawable.rate_full);
                        } else if (i == fstar && fhalf) {
                            stars[i].setImageResource(R.drawable.rate_half);
                        } else {
                            stars[i].setImageResource(R.drawable.rate_empty);
                        }
                    }
                } else {
                    ratingBgFrameView.setVisibility(View.INVISIBLE);
                    ratingFrameView.setVisibility(View.INVISIBLE);
                }

                //--------------------------------------------------
                // 질문 등록일
                //--------------------------------------------------
                long millis = Long.parseLong(root.getString("RegDt"));
                // RegDt is parsed as epoch milliseconds and formatted with the shared dateFormat.
                Date regDt = new Date(millis);
                dateView.setText(dateFormat.format(regDt));

                //--------------------------------------------------
                // 녹화 답변 표시
                //--------------------------------------------------
                if (root.getString("isDngRep").equals("Y")) {
                    playImageView.setVisibility(View.VISIBLE);
                } else {
                    playImageView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Binds the teacher's content items: video or text presentation, thumbnail, new badge, escaped
     * title with reply count, date, hit and like counts, and a tap that opens the detail screen.
     */
    class QccListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return qccArray.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.qcc_gridlist_in_item, parent, false);
            }

            RelativeLayout content = convertView.findViewById(R.id.rl_qcc_item_content);
            ImageView thumb = convertView.findViewById(R.id.iv_qcc_item_thumb);
            ImageView play = convertView.findViewById(R.id.iv_qcc_item_play);
            TextView time = convertView.findViewById(R.id.tv_qcc_item_time);
            ImageView newImage = convertView.findViewById(R.id.iv_qcc_item_new);
            LinearLayout columnItem = convertView.findViewById(R.id.ll_qcc_item_column);
            TextView column1 = convertView.findViewById(R.id.tv_qcc_item_column1);
            TextView column2 = convertView.findViewById(R.id.tv_qcc_item_column2);
            TextView title = convertView.findViewById(R.id.tv_qcc_title);
            TextView date = convertView.findViewById(R.id.tv_qcc_date);
            TextView hitCount = convertView.findViewById(R.id.tv_qcc_item_count);
            TextView likeCount = convertView.findViewById(R.id.tv_qcc_item_like);

            try {
                // Declared final so the click listener below captures this row's item.
                final JSONObject item = qccArray.getJSONObject(position);

                String titleText = item.getString("title");
                String uniText = item.getString("uni_nm");

                // dng_yn
                if (item.getString("dng_yn").equals("Y")) {
                    // Video items show the play icon and duration and hide the text columns. Text
                    // items show the university column and the bracketed title instead.
                    columnItem.setVisibility(View.GONE);
                    play.setVisibility(View.VISIBLE);
                    time.setVisibility(View.VISIBLE);
                    // 동영상 시간
                    time.setText(QubeUtils.parseRankKey(item.getString("duration")));
                } else {
                    // 텍스트일 경우
                    play.setVisibility(View.GONE);
                    time.setVisibility(View.GONE);
                    // 대학명 / 제목
                    columnItem.setVisibility(View.VISIBLE);
                    column1.setText(uniText + " " + getString(R.string.qcc_column_master));
                    column2.setText("<" + titleText + ">");
                }

                String img = item.getString("img");

                // A non-empty image hides the text columns even for text items and loads the
                // thumbnail. With no image, resource 0 clears any picture left from a recycled
                // row.
                if (!TextUtils.isEmpty(img)) {
                    //썸네일 표기
                    columnItem.setVisibility(View.GONE);

                    Glide.with(S_MasterViewActivity.this).load(img).apply(RequestOptions.centerCropTransform()).into(thumb);
                } else {
                    // 썸네일 없음
                    thumb.setImageResource(0);
                }
                // new_yn
                String new_yn = item.getString("new_yn");

                if (new_yn.equals("Y")) {
                    newImage.setVisibility(View.VISIBLE);
                } else {
                    newImage.setVisibility(View.GONE);
                }

                // 제목
                String newTitle = titleText;
                // Angle brackets are escaped before Html.fromHtml so the title is not parsed as
                // markup, and newlines become <br>. For example, "a<b\nc" with rep_cnt 5 becomes
                // "a&lt;b<br>c" followed by a blue "(5)".
                String replaceTitle1 = newTitle.replaceAll("<", "&lt;");
                String replaceTitle2 = replaceTitle1.replaceAll(">", "&gt;");
                String replaceTitle3 = replaceTitle2.replaceAll("\n", "<br>");

                // The count is appended after escaping, so its font tag is parsed as markup while
                // the title's own brackets stay literal.
                String rep_cnt = "<font color='#0070C0'>" + "(" + item.getString("rep_cnt") + ")" + "</font>";
                replaceTitle3 = replaceTitle3 + " " + rep_cnt;

                title.setText(Html.fromHtml(replaceTitle3));

                // 등록일
                date.setText(item.getString("reg_dt"));

                // 조회수
                hitCount.setText(QubeUtils.formatNumber(item.getInt("hit_cnt")));

                // 추천수
                likeCount.setText(QubeUtils.formatNumber(item.getInt("like_cnt")));

                // The listener is replaced on every bind so a recycled row opens its current item.
                // It passes the item's idx and dng_yn.
                content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 리스트 아이템 클릭
                        // 상세화면으로 이동
                        try {
                            Intent intent = new Intent(S_MasterViewActivity.this, S_QccDetailActivity.class);
                            intent.putExtra("intent_qcc_index", item.getInt("idx"));
                            intent.putExtra("intent_qcc_dng_yn", item.getString("dng_yn"));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Shows each entry of subjects as a title coloured with the subject's background resource.
     */
    public class SubjectListAdapter extends BaseAdapter {

        /**
         * The context argument is not stored. Inflation uses the enclosing activity.
         */
        public SubjectListAdapter(Context context) {

        }

        @Override
        public int getCount() {
            return subjects.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.s_subject_list_in_item, parent, false);
            }

            Subject subject = subjects.get(position);

            TextView title = (TextView) convertView.findViewById(R.id.tv_subject_title);

            title.setText(subject.getName());

            try {
                // A failing colour lookup leaves the name shown without the colour.
                title.setBackgroundResource(subject.getColorResId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Shows each special teacher with a subject-specific row background, the teacher name, and the
     * subject name in the subject's colour.
     */
    public class TeacherListAdapter extends BaseAdapter {

        public TeacherListAdapter(Context context) {

        }

        @Override
        public int getCount() {
            return specialTeachers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.s_teacther_list_in_item, parent, false);
            }

            SpecialTeacher specialTeacher = specialTeachers.get(position);
            convertView.setBackgroundResource(specialTeacher.subject.getBackgroundResId());

            TextView teacherNameTextView = convertView.findViewById(R.id.tv_teacher_title);
            teacherNameTextView.setText(specialTeacher.teacherName);

            TextView subjectTextView = (TextView) convertView.findViewById(R.id.tv_subject_title);
            float size = 12;
            String subjectText = specialTeacher.subject.getName();

            // 8글자 초과이고 괄호가 있으면 괄호 앞에서 줄바꿈
            if (subjectText.length() > 8 && subjectText.contains("(")) {
                // Names longer than 8 characters that contain "(" are split before the first
                // parenthesis and shrunk from 12 sp to 6 sp. Example: "Physics I (Adv)" becomes
                // "Physics I " and "(Adv)" on two lines.
                subjectText = subjectText.substring(0, subjectText.indexOf("(")) + "\n" + subjectText.substring(subjectText.indexOf("("));
                size = 6;
            }

            // Size is set on every bind so a recycled row does not keep a shrunken size.
            subjectTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            subjectTextView.setText(subjectText);

            try {
                subjectTextView.setTextColor(ContextCompat.getColor(S_MasterViewActivity.this, specialTeacher.subject.getColorResId()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    @Override
    public void onClick(View view) {
        // Shares the 500 ms debounce with the grid listeners, then ignores every button while a
        // request is in flight.
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }

        lastClickTime = System.currentTimeMillis();

        MessageDialog dialog;

        // 요청 진행 중 확인
        if (busy) return;

        switch (view.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;

            case R.id.tv_btn_student_id_card:
                // Opens the ID card image full-screen with one path, one caption and position 0.
                // An empty path does nothing.
                if (idCardPath != null && idCardPath.length() > 0) {

                    Intent intent = new Intent(this, ImageViewActivity.class);
                    String[] pathList = new String[]{idCardPath};
                    String[] nameList = new String[]{"학생증보기"};

                    intent.putExtra("pathList", pathList);
                    intent.putExtra("imageProfileNameList", nameList);
                    intent.putExtra("position", 0);
                    startActivity(intent);
                }
                break;

            case R.id.tv_btn_student_grade_card:
                if (gradeCardPath != null && gradeCardPath.length() > 0) {

                    Intent intent = new Intent(this, ImageViewActivity.class);
                    // The grade card also passes intent_image_path in addition to the list extras
                    // the ID card uses.
                    intent.putExtra("intent_image_path", gradeCardPath);
                    String[] pathList = new String[]{gradeCardPath};
                    String[] nameList = new String[]{"성적표보기"};

                    intent.putExtra("pathList", pathList);
                    intent.putExtra("imageProfileNameList", nameList);

                    intent.putExtra("position", 0);
                    startActivity(intent);
                }
                break;

            // 대표선생님 하트
            case R.id.tv_btn_master_heart:
                // Heart and block exclude each other. Turning the heart on while blocked shows a
                // message, and turning it off or on when not blocked sends the request.
                if (!heartButton.isSelected() && blockButton.isSelected()) {
                    dialog = new MessageDialog();
                    dialog.setMessage(String.format(getString(R.string.activity_s_master_view_heart_block_message), memberName));
                    dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {

                        }
                    });
                    dialog.show(getFragmentManager(), "");
                } else {
                    setMyHeart(!heartButton.isSelected());
                }
                break;

            case R.id.tv_btn_master_block:
                // Blocking while hearted shows a message instead. Unblocking, or blocking without
                // a heart, sends the request.
                if (!blockButton.isSelected() && heartButton.isSelected()) {
                    dialog = new MessageDialog();
                    dialog.setMessage(String.format(getString(R.string.activity_s_master_view_block_heart_message), memberName));
                    dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {

                        }
                    });
                    dialog.show(getFragmentManager(), "");
                } else {
                    blockMember(!blockButton.isSelected());
                }
                break;

            // 질문하기
            case R.id.tv_btn_master_talk:
                // 내가차단을 먼저체크하고
                if (blockButton.isSelected()) {
                    // Asking proceeds only through four gates in order: not blocked by the
                    // student, not banned by the teacher, a reply window open now or all replies
                    // allowed, and a subject suited to the student's grade. Each failure shows its
                    // own message.
                    dialog = new MessageDialog();
                    dialog.setMessage(String.format(getString(R.string.activity_s_master_view_question_block_message), memberName));
                    dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {

                        }
                    });
                    dialog.show(getFragmentManager(), "");
                } else if (banMemYn.equals("N")) {
                    // 답변을 해줄수 없는 시간대인가
                    if (allReplayYn || isAvailableNow()) {
                        // 답변이 가능
                        //--------------------------------------------------
                        // 학년 구분에 맞는 담당과목이 있는지 검사한다.
                        //--------------------------------------------------
                        if (hasSpecialSubject()) {
                            // 마스터 정보와 담당과목 목록을 질문하기로 넘긴다.
                            Intent intent = new Intent();
                            // The raw subject list JSON from the profile travels with the key and
                            // name so the caller can offer those subjects.
                            intent.putExtra("intent_for_question_master_key", memberKey);
                            intent.putExtra("intent_for_question_master_name", memberName);
                            intent.putExtra("intent_for_question_subject_list", subjectInfos.toString());

                            // The result is set before onBackPressed so the calling screen
                            // receives it when this one closes.
                            setResult(RESULT_OK, intent);
                            onBackPressed();
                        } else {
                            // 맞는 담당과목이 없다는 메시지를 보여준다.
                            dialog = new MessageDialog();
                            dialog.setMessage(getString(R.string.activity_s_master_view_subject_no));
                            dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {

                                }
                            });
                            dialog.show(getFragmentManager(), "");
                        }
                    } else {
                        // 답변시간이 아니라는 메시지를 표시한다.
                        dialog = new MessageDialog();
                        dialog.setMessage(getString(R.string.activity_s_master_view_impossible_time));
                        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {

                            }
                        });
                        dialog.show(getFragmentManager(), "");
                    }
                } else {
                    dialog = new MessageDialog();
                    dialog.setMessage(getString(R.string.activity_s_master_view_block_me));
                    dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {

                        }
                    });
                    dialog.show(getFragmentManager(), "");
                }
                break;

            // 문답/문제
            case R.id.ll_master_count:
            case R.id.tv_master_answer_more:
                // The answer-count area and the "more" link both open the full answer list for
                // this teacher.
                Intent intent = new Intent(this, S_MasterAnswerActivity.class);
                intent.putExtra("intent_member_key", memberKey);
                startActivity(intent);
                break;

            case R.id.ibtn_delete: {
                this.searchText.setText("");
                this.deleteButton.setVisibility(View.GONE);
            }
            break;
            case R.id.ibtn_search: {
                // Resetting loadStep restarts the whole chain, including the profile request. The
                // search filter itself is applied when the question list response arrives in case
                // 78.
                loadStep = 0;
                advanceLoading();
            }
            break;

            // 답변받은 학생
            case R.id.ll_master_choice:
                // intent is the local declared in the earlier case. Java switch cases share one
                // scope, so it is assigned here without a declaration.
                intent = new Intent(this, M_ZzimStudentActivity.class);
                intent.putExtra("intent_member_key", memberKey);
                // 265 is matched in onActivityResult, where a chosen question target is forwarded
                // as this screen's result.
                startActivityForResult(intent, 265);
                break;

            // QCC 전부보기
            case R.id.tv_master_qcc_more:
                intent = new Intent(this, S_MyQccActivity.class);
                intent.putExtra("intent_member_key", memberKey);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 265:
                // Only an OK result that carries a teacher key is forwarded. The three extras are
                // copied into a new intent and this screen closes with it.
                if (resultCode == RESULT_OK && data != null) {
                    if (data.hasExtra("intent_for_question_master_key")) {
                        Intent intent = new Intent();
                        intent.putExtra("intent_for_question_master_key", data.getStringExtra("intent_for_question_master_key"));
                        intent.putExtra("intent_for_question_master_name", data.getStringExtra("intent_for_question_master_name"));
                        intent.putExtra("intent_for_question_subject_list", data.getStringExtra("intent_for_question_subject_list"));

                        setResult(RESULT_OK, intent);
                        onBackPressed();
                    }
                }
                break;

            default:
                break;
        }
    }

    //--------------------------------------------------
    // 로딩 관련 처리
    //--------------------------------------------------
    private int loadStep = 0;

    /**
     * Sends the request for the current step. onComplete calls it again after each response. A
     * negative step means loading is finished and calls do nothing.
     */
    public void advanceLoading() {
        if (loadStep < 0) return;

        try {
            switch (loadStep) {
                case 0:
                    JSONObject root = new JSONObject();
                    JSONObject params = new JSONObject();

                    params.put("enc_key", loginManager.getEncKey(this));
                    params.put("mem_key", loginManager.getStoredMemKey(this));
                    params.put("MemberKey", memberKey);

                    root.put("requestOtherMemberInfo", params);

                    // Step 0 asks for the profile under code 9. The trailing increment moves
                    // loadStep to 1.
                    requestApi(9, root);
                    break;

                case 1:
                    // Non-subscription sessions fetch the content list and wait for onComplete.
                    // Subscription sessions skip straight to step 2 in this same call.
                    if (!loginManager.isSubscriptionLogin(this)) {
                        // QCC 목록 요청
                        requestMasterProfile();
                        break;
                    }
                    // No break here: execution falls into case 2, so the question list request, or
                    // the end of loading, happens in this same call.
                    loadStep = 2;
                    // 이어서 다음 단계를 진행한다

                case 2:
                    if (isSpecialTeacher) {
                        root = new JSONObject();
                        params = new JSONObject();

                        params.put("Page", 1);
                        // Up to 200 questions are fetched in one page, and searching filters only
                        // these on the client.
                        params.put("PageCount", 200);
                        params.put("MasterKey", memberKey);
                        params.put("mem_key", loginManager.getStoredMemKey(this));
                        root.put("requestProfQuestionList", params);

                        requestApi(78, root);
                    } else {
                        // Regular teachers stop here. -1 also stops the increment below.
                        loadStep = -1;
                    }
                    break;

                default:
                    loadStep = -1;
                    break;
            }

            // Steps that sent a request advance by one. Example: a special teacher with a
            // subscription login goes 0, then 1 (set to 2 and falls through), then 3. The next
            // onComplete hits default and ends at -1.
            if (loadStep >= 0) {
                loadStep++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 요청 결과 처리
    @Override
    public void onSuccess(String result) {
        Toast toast;

        try {
            JSONObject root;
            String record;

            root = new JSONObject(result);
            String code = "";

            switch (requestCode) {
                // 선생님 개인정보 요청
                case 9:
                    progressFrame.setVisibility(View.GONE);

                    record = root.getString("d");
                    // Codes 9, 41, 42 and 78 wrap their payload as a JSON string under "d", which
                    // is parsed a second time.
                    root = new JSONObject(record);

                    // Profile success lives under ResponseResult, while the heart and block
                    // replies carry ResultCode at the top level.
                    code = root.getJSONObject("ResponseResult").getString("ResultCode");

                    if (code.equals("0000")) {
                        applyProfile(root);
                    } else {
                        Toast.makeText(S_MasterViewActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }

                    break;

                // 하트선생님
                case 41:
                    record = root.getString("d");

                    root = new JSONObject(record);
                    code = root.getString("ResultCode");

                    if (code.equals("0000")) {
                        // The button flips only on a confirmed success. The new state is published
                        // through resultIntent so the caller sees it even if the user goes back.
                        heartButton.setSelected(!heartButton.isSelected());
                        resultIntent.putExtra("MyMaster", heartButton.isSelected() ? "Y" : "N");
                        setResult(RESULT_OK, resultIntent);
                    } else {
                        Toast.makeText(S_MasterViewActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;

                // 선생님 차단
                case 42:
                    record = root.getString("d");

                    root = new JSONObject(record);
                    code = root.getString("ResultCode");

                    if (code.equals("0000")) {
                        // Same confirm-then-flip pattern for the block state, reported as
                        // BanMaster.
                        blockButton.setSelected(!blockButton.isSelected());
                        resultIntent.putExtra("BanMaster", blockButton.isSelected() ? "Y" : "N");
                        setResult(RESULT_OK, resultIntent);
                    } else {
                        Toast.makeText(S_MasterViewActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;
                // 마스터 QCC 목록
                case 109:
                    // This reply is not wrapped in "d". A missing aData gives an empty list, which
                    // hides the section.
                    code = root.getString("result");

                    if (code.equals("0000")) {
                        if (root.has("aData")) {
                            qccArray = root.getJSONArray("aData");
                        } else {
                            qccArray = new JSONArray();
                        }

                        if (qccArray.length() > 0) {
                            qccLayout.setVisibility(View.VISIBLE);
                        } else {
                            qccLayout.setVisibility(View.GONE);
                        }
                        qccAdapter.notifyDataSetChanged();
                    } else {
                        toast = Toast.makeText(S_MasterViewActivity.this, R.string.error_network, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;

                case 78:
                    record = root.getString("d");
                    root = new JSONObject(record);

                    JSONArray array = root.getJSONArray("QuestionDataList");

                    // An empty search box keeps the whole list. Otherwise only matching questions
                    // are copied into a new array.
                    if (searchText.getText().toString().equals("")) {
                        questionArray = array;
                    } else {
                        String text = searchText.getText().toString();
                        // 검색어 처리

                        JSONArray search_array = new JSONArray();

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject question = array.getJSONObject(i);

                            String memName = question.getString("MemName");
                            String domName = question.getString("DomName");
                            String teacherName = question.getString("TeacherName");
                            String masterName = question.getString("MasterName");
                            String hashTag = question.getString("HashTag");

                            // A question matches when any of five fields contains the text as a
                            // case-sensitive substring. Example: "math" does not match "Math".
                            if (memName.contains(text) || domName.contains(text) || teacherName.contains(text) || masterName.contains(text) || hashTag.contains(text)) {
                                // 발견!
                                search_array.put(question);
                            }
                        }

                        questionArray = search_array;
                    }

                    // The question adapter exists only for special teachers, and code 78 is
                    // requested only for them.
                    questionListAdapter.notifyDataSetChanged();
                    break;
            }
        } catch (Exception e) {
            // Any parse failure hides the progress overlay so the screen does not stay blocked
            // behind it.
            progressFrame.setVisibility(View.GONE);

            e.printStackTrace();
        }
    }

    @Override
    public void onProgress(int progress, int result) {
    }

    /**
     * Errors are not shown here. busy is cleared only in onComplete.
     */
    @Override
    public void onError(String errorMessage) {
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        // Returns the active network for DownloadTask. On Android this may be null when no network
        // is connected.
        ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return mgr.getActiveNetworkInfo();
    }

    @Override
    public void onComplete() {
        // busy must be cleared before advanceLoading, because requestApi and requestMasterProfile
        // return without sending anything while it is set.
        busy = false;
        cancelTask();
        advanceLoading();
    }
}
