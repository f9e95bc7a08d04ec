/*
 * Shows another member's profile, named by the key in the launching intent, with two lists below
 * it: that member's questions and their masters (members sent as MasterKey). Loading runs in a
 * fixed chain: onCreate calls advanceLoading once, and each onComplete calls it again. That
 * fetches the profile, then the first master page, then the first question page. Every request
 * goes through one DownloadTask at a time. The shared busy flag blocks new requests and most taps
 * while one is running. The shared requestCode field tells onSuccess how to parse the reply it
 * gets. Later requests come from scrolling to the end of a list, toggling a master's heart, or
 * coming back from a master's screen.
 */
package net.garrafen.qube.Student;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.Media.ImageViewActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

// 학생 상세 정보
public class S_StudentViewActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {
    /**
     * Loading step numbers for advanceLoading; the question-list step has no constant of its own
     * and is written as STEP_SHOW_TAB + 1.
     */
    private static final int STEP_BASIC_INFO = 0;   // 기본 정보 조회
    private static final int STEP_SHOW_TAB = 1;     // 탭 메뉴 보이기 및 선생님 목록 조회

    /**
     * Session singleton set in onCreate; every request reads mem_key and enc_key from it, and the
     * master adapter asks it which row layout to use.
     */
    private MemberSession prefs;
    /**
     * Key of the member shown, taken from the intent; it is sent as MemberKey in the profile
     * request and as user_key in both list requests.
     */
    private String memberKey = "";
    private String memberName = "";
    /**
     * Set from the profile reply; the profile image's click listener reads this field at click
     * time, not when the listener is made.
     */
    private String memberImage = "";

    /**
     * Starts at 1, so the selectTab(1) call in loading step 1 returns at once and the tab views
     * keep their layout styling until a different tab is chosen.
     */
    private int selectedTab = 1;            // 0: 질문, 1: 멤버스
    /**
     * One-based page number; page 1 replaces questionItems in onSuccess, any higher page appends
     * to it.
     */
    private int questionPage = 1;           // 질문 리스트 페이지
    /**
     * Stays 0 until loading step 1 sets it to 1 before the first master request.
     */
    private int masterPage = 0;             // 선생님 리스트 페이지
    /**
     * Sent as PageCount; a reply holding exactly this many rows is taken to mean another page may
     * follow.
     */
    private int pageSize = 15;
    /**
     * Set true only in onSuccess after a full page, and cleared by the scroll listener just before
     * it asks for the next page.
     */
    private boolean hasMoreQuestions = false;
    private boolean hasMoreMasters = false;

    private ImageView profileImage;
    private TextView profileName;
    private TextView profileSubject;
    private TextView profileMaster;
    private TextView profileComment;
    private TextView questionTab;
    private TextView masterTab;
    private View footer;
    private RecyclerView questionList;
    private RecyclerView masterList;
    private TextView masterListNone;
    private LinearLayoutManager questionLayoutManager;
    private LinearLayoutManager masterLayoutManager;
    private QuestionListAdapter questionAdapter;
    private MasterListAdapter masterAdapter;

    /**
     * The adapters read these arrays directly. Assigning a new array or appending to it only shows
     * on screen after notifyDataSetChanged.
     */
    private JSONArray questionItems = new JSONArray();
    private JSONArray masterItems = new JSONArray();
    /**
     * Set by toggleMaster before a heart request; onSuccess case 41 reads selectedIndex and
     * toggleTarget to update that row once the server confirms.
     */
    private JSONObject selectedMaster;
    private int selectedIndex;
    private boolean toggleTarget;

    /**
     * Time of the last accepted tap, shared by the activity and both view holders for the 500 ms
     * debounce.
     */
    private long lastClickTime = 0L;
    /**
     * True from the moment a request starts until onComplete; while set, the load methods,
     * sendRequest and toggleMaster do nothing, and most taps are dropped.
     */
    private boolean busy = false;

    /**
     * The running task and the code of the request it carries; requestCode is overwritten by each
     * new request, so onSuccess always parses by the latest one.
     */
    private DownloadTask apiTask;
    private int requestCode;

    // 화면 로딩 단계 (음수이면 로딩 완료)
    private int loadStep = 0;
    /**
     * Drives the opening sequence one step per call. onCreate runs step 0 and every onComplete
     * runs the next step. Step 0 sends the profile request (12), step 1 starts the master list,
     * step 2 the question list, and the fourth completion reaches default and sets loadStep to
     * -1. Later completions, from paging or heart toggles, then return at once.
     */
    private void advanceLoading() {
        // A negative step means the startup chain has ended.
        if (loadStep < 0) {
            return;
        }

        try {
            switch (loadStep) {
                // 기본 정보 조회
                case STEP_BASIC_INFO:
                    // Builds a nested body of the form {"requestOtherMemberInfo": {enc_key,
                    // mem_key, MemberKey}} for request code 12.
                    JSONObject requestInfo1 = new JSONObject();

                    JSONObject requestInfo2 = new JSONObject();
                    requestInfo2.put("enc_key", prefs.getEncKey(this));
                    requestInfo2.put("mem_key", prefs.getStoredMemKey(this));
                    requestInfo2.put("MemberKey", memberKey);
                    requestInfo1.put("requestOtherMemberInfo", requestInfo2);
                    sendRequest(12, requestInfo1);
                    break;

                // 탭 메뉴 보이기, '멤버스' (선생님) 목록 조회
                case STEP_SHOW_TAB:
                    selectTab(1);
                    masterPage = 1;
                    loadMasterPage();
                    break;

                // 질문 목록 첫 페이지 조회
                case STEP_SHOW_TAB + 1:
                    questionPage = 1;
                    loadQuestionPage();
                    break;

                default:
                    loadStep = -1;
                    break;
            }

            // The step is raised after its request is sent, so the next onComplete runs the
            // following step; default has already set -1 and is not raised.
            if (loadStep >= 0) {
                loadStep++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for masterPage of the master list as form-style parameters under request code 101.
     */
    private void loadMasterPage() {
        // A call made while another request runs is dropped, not queued.
        if (busy) {
            return;
        }

        // The footer works as a loading indicator; onSuccess hides it for codes 100 and 101 and in
        // its catch block.
        footer.setVisibility(View.VISIBLE);
        // Cancels the previous task object before a new one replaces apiTask.
        cancelTask();
        busy = true;

        // Plain key=value pairs joined with '&', sent as the request body.
        StringBuffer request = new StringBuffer();
        request.append("mem_key=" + prefs.getStoredMemKey(this));
        request.append("&enc_key=" + prefs.getEncKey(this));
        request.append("&user_key=" + memberKey);
        request.append("&Page=" + masterPage);
        request.append("&PageCount=" + pageSize);

        // Set before execute so that ApiHelper.buildApiPath picks the endpoint and onSuccess later
        // picks the master-list branch.
        requestCode = 101;
        apiTask = new DownloadTask(this, false, request.toString());
        apiTask.execute(ApiHelper.buildApiPath(requestCode));
    }

    /**
     * Same as loadMasterPage but for the question list, with code 100 and questionPage.
     */
    private void loadQuestionPage() {
        if (busy) {
            return;
        }

        footer.setVisibility(View.VISIBLE);
        cancelTask();
        busy = true;

        StringBuffer request = new StringBuffer();
        request.append("mem_key=" + prefs.getStoredMemKey(this));
        request.append("&enc_key=" + prefs.getEncKey(this));
        request.append("&user_key=" + memberKey);
        request.append("&Page=" + questionPage);
        request.append("&PageCount=" + pageSize);

        // Code 100 routes the reply to the question-list branch of onSuccess.
        requestCode = 100;
        apiTask = new DownloadTask(this, false, request.toString());
        apiTask.execute(ApiHelper.buildApiPath(requestCode));
    }

    // 문자열 전송 - json 형식의 문자열로 전송
    private void sendRequest(int code, JSONObject requestBodyJsonObject) {
        if (busy) {
            return;
        }

        cancelTask();
        busy = true;
        requestCode = code;
        // Unlike the list requests, this DownloadTask is built from the JSON object itself.
        apiTask = new DownloadTask(this, requestBodyJsonObject);
        apiTask.execute(ApiHelper.buildApiPath(requestCode));
    }

    /**
     * Asks the server to flip the heart on the master at this row, or shows a notice when that
     * master is marked BanMaster "Y".
     */
    private void toggleMaster(int position) {
        if (busy) {
            return;
        }

        try {
            selectedMaster = masterItems.getJSONObject(position);

            // A banned master only gets a dialog; no request is sent and busy stays false.
            if (selectedMaster.getString("BanMaster").equals("Y")) {
                MessageDialog dialog = new MessageDialog();
                dialog.setMessageRes(R.string.activity_s_master_view_heart_block_message_2);
                dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                    }
                });
                dialog.show(getFragmentManager(), "");
            } else {
                // MyMaster "Y" means the heart is on, so SetFlg asks for the opposite. Example:
                // MyMaster "Y" gives toggle true, SetFlg "N" and toggleTarget false.
                boolean toggle = selectedMaster.getString("MyMaster").equals("Y");

                JSONObject requestInfo1 = new JSONObject();

                JSONObject requestInfo2 = new JSONObject();
                requestInfo2.put("mem_key", prefs.getStoredMemKey(this));
                requestInfo2.put("MasterKey", selectedMaster.getInt("MasterKey"));
                requestInfo2.put("SetFlg", (toggle ? "N" : "Y"));
                requestInfo1.put("requestSetMyMaster", requestInfo2);

                // Saved so the reply handler knows which row to change and to which value; the row
                // itself changes only on a "0000" result.
                selectedIndex = position;
                toggleTarget = !toggle;
                sendRequest(41, requestInfo1);
            }
        } catch (Exception e) {
            // A missing key or bad row index ends here, and no request is sent.
            e.printStackTrace();
        }
    }

    /**
     * Restyles both tab labels and shows only the chosen list; 0 is the question tab, 1 the master
     * tab.
     */
    private void selectTab(int newTab) {
        // Choosing the tab already selected changes nothing.
        if (selectedTab == newTab) {
            return;
        }

        selectedTab = newTab;
        switch (selectedTab) {
            case 0: // 질문
                questionTab.setBackgroundResource(R.drawable.tab_selected);
                questionTab.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                masterTab.setBackgroundResource(R.drawable.tab_right_unselected);
                masterTab.setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                masterList.setVisibility(View.GONE);
                questionList.setVisibility(View.VISIBLE);
                break;

            case 1: // 선생님
                masterTab.setBackgroundResource(R.drawable.tab_selected);
                masterTab.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                questionTab.setBackgroundResource(R.drawable.tab_left_unselected);
                questionTab.setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                questionList.setVisibility(View.GONE);
                masterList.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_student_view);

        prefs = MemberSession.getInstance();

        // Without the key the activity is told to finish, and memberKey stays empty.
        if (getIntent().hasExtra("intent_member_key")) {
            memberKey = getIntent().getStringExtra("intent_member_key");
        } else {
            finish();
        }

        // Only the close button is wired to this activity's onClick here.
        findViewById(R.id.ibtn_close).setOnClickListener(this);

        profileImage = findViewById(R.id.iv_profile_image);
        profileName = findViewById(R.id.tv_profile_name);
        profileSubject = findViewById(R.id.tv_profile_subject);
        profileMaster = findViewById(R.id.tv_profile_master);
        profileComment = findViewById(R.id.tv_profile_comment);
        questionTab = findViewById(R.id.tv_tab_question);
        masterTab = findViewById(R.id.tv_tab_master);
        footer = findViewById(R.id.footer);

        // 질문 목록 초기화
        questionList = findViewById(R.id.rv_question_list);
        // Fixed size lets RecyclerView skip re-measuring itself when its contents change.
        questionList.setHasFixedSize(true);
        questionLayoutManager = new LinearLayoutManager(this);
        questionLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The adapter has no data of its own and reads questionItems on each bind.
        questionAdapter = new QuestionListAdapter();
        questionList.setAdapter(questionAdapter);
        questionList.setLayoutManager(questionLayoutManager);
        questionList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // getItemCount() returns questionItems.length(), so this compares the last visible
                // position to the last item's index. hasMoreQuestions is cleared before the page
                // number is raised, so further scroll events cannot request the same page again.
                // Only a full page in onSuccess sets it back.
                if (questionLayoutManager.findLastVisibleItemPosition() == questionAdapter.getItemCount() - 1) {
                    if (hasMoreQuestions) {
                        hasMoreQuestions = false;
                        questionPage++;
                        loadQuestionPage();
                    }
                }
            }
        });

        // 선생님 목록 초기화
        masterList = findViewById(R.id.rv_master_list);
        masterList.setHasFixedSize(true);
        masterLayoutManager = new LinearLayoutManager(this);
        masterLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        masterAdapter = new MasterListAdapter();
        masterList.setAdapter(masterAdapter);
        masterList.setLayoutManager(masterLayoutManager);
        masterList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Unlike the question list, the flag is cleared only when no request is running. A
                // busy moment therefore leaves hasMoreMasters set, and a later scroll can still
                // ask for the page.
                super.onScrolled(recyclerView, dx, dy);
                // 마지막 항목까지 스크롤하면 다음 페이지 조회
                if (masterLayoutManager.findLastVisibleItemPosition() == masterAdapter.getItemCount() - 1) {
                    if (hasMoreMasters && !busy) {
                        hasMoreMasters = false;
                        masterPage++;
                        loadMasterPage();
                    }
                }
            }
        });
        masterListNone = findViewById(R.id.tv_master_list_none);

        // Runs step 0 (the profile request); each later step starts from onComplete.
        advanceLoading();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for code 265 is handled; any other result leaves the screen as it is.
        if (requestCode == 265 && resultCode == Activity.RESULT_OK) {
            // When the master screen returns a master key, its three question extras are passed on
            // to this activity's caller, and this screen closes.
            if (data != null && data.hasExtra("intent_for_question_master_key")) {
                Intent intent = new Intent();
                intent.putExtra("intent_for_question_master_key", data.getStringExtra("intent_for_question_master_key"));
                intent.putExtra("intent_for_question_master_name", data.getStringExtra("intent_for_question_master_name"));
                intent.putExtra("intent_for_question_subject_list", data.getStringExtra("intent_for_question_subject_list"));
                this.setResult(Activity.RESULT_OK, intent);
                // The result is set first, so it is delivered when the back press closes the
                // activity.
                onBackPressed();
            } else { // 질문하지 않았으면 - 선생님 목록을 다시 불러오도록 한다.
                // Page 1 makes onSuccess replace masterItems instead of appending, so the list is
                // rebuilt from the server.
                masterPage = 1;
                loadMasterPage();
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // lastClickTime is shared by this method and both holder click handlers, so any two taps
        // within 500 ms anywhere on the screen count as one. A tap during a request is dropped,
        // except on the close button.
        if ((System.currentTimeMillis() - lastClickTime) < 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        // The close button still works during a request, so the user can leave while the request
        // runs.
        if (busy && v.getId() != R.id.ibtn_close) {
            return;
        }

        switch (v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;
            case R.id.tv_tab_question:
                selectTab(0);
                break;
            case R.id.tv_tab_master:
                selectTab(1);
                break;
            // Only shows a fixed notice; no request is made.
            case R.id.iv_profile_message: {
                MessageDialog dialog = new MessageDialog();
                dialog.setMessage("쪽지 발송 서비스 점검중입니다.");
                dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                    }
                });
                dialog.show(getFragmentManager(), "");
            }
            break;
        }
    }

    /**
     * Cancels the current task if there is one; the field is not cleared, so a later call cancels
     * the same finished task again.
     */
    public void cancelTask() {
        if (apiTask != null) {
            apiTask.cancel(true);
        }
    }

    @Override
    public void onComplete() {
        busy = false;
        // apiTask still points at the task that just completed, so this cancel targets that task.
        cancelTask();
        advanceLoading();
    }

    @Override
    public void onProgress(int progress, int percentage) {

    }

    /**
     * Errors get no handling here; the footer and the busy flag are reset only by onSuccess and
     * onComplete.
     */
    @Override
    public void onError(String errorMsg) {
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onSuccess(String resultValue) {
        JSONObject result;

        try {
            result = new JSONObject(resultValue);

            switch (requestCode) {
                case 12: { // 학생 기본 정보 조회
                    // The profile reply carries its payload as a JSON string under "d", so it is
                    // parsed a second time; the status sits in a nested ResponseResult.
                    JSONObject data = new JSONObject(result.getString("d"));
                    JSONObject responseResult = data.getJSONObject("ResponseResult");
                    // 결과 코드 0000이면 성공.
                    if (responseResult.getString("ResultCode").equals("0000")) {
                        memberName = data.getString("MemName");
                        profileName.setText(memberName);
                        // Grade arrives as a string and is turned into an int for
                        // MemberSession.levelLabel; a non-numeric value throws and skips the rest
                        // of this branch.
                        if (data.getString("GrdFlgYn").equals("Y")) {
                            int grade = Integer.parseInt(data.getString("Grade"));
                            profileSubject.setText(MemberSession.levelLabel(grade));
                        } else {
                            profileSubject.setVisibility(View.GONE);
                        }
                        // When SpeFlgYn is "Y" but SpecialTeachers is empty, the master line keeps
                        // whatever visibility the layout gave it.
                        if (data.getString("SpeFlgYn").equals("Y")) {
                            if (!TextUtils.isEmpty(data.getString("SpecialTeachers"))) {
                                profileMaster.setVisibility(View.VISIBLE);
                                profileMaster.setText(data.getString("SpecialTeachers"));
                            }
                        } else {
                            profileMaster.setVisibility(View.GONE);
                        }
                        profileComment.setText(data.getString("Comment"));
                        memberImage = data.getString("MemberImage");
                        // With an image, it is drawn as a circle with 1 dp of padding and becomes
                        // tappable. Without one, the default picture is drawn with no padding and
                        // no tap listener is set here.
                        if (memberImage != null && memberImage.length() > 0) {
                            Glide.with(this)
                                    .load(memberImage)
                                    .apply(RequestOptions.circleCropTransform())
                                    .into(profileImage);
                            profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
                            profileImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // memberImage is read again at tap time, so the viewer gets
                                    // the value held then.
                                    if (!TextUtils.isEmpty(memberImage)) {
                                        Intent intent = new Intent(S_StudentViewActivity.this, ImageViewActivity.class);
                                        String[] pathList = new String[1];
                                        pathList[0] = memberImage;
                                        intent.putExtra("pathList", pathList);
                                        String[] imageProfileNameList = new String[1];
                                        // The viewer's caption is the name followed by " 학생".
                                        imageProfileNameList[0] = memberName + " 학생";
                                        intent.putExtra("imageProfileNameList", imageProfileNameList);
                                        startActivity(intent);
                                    }
                                }
                            });
                        } else {
                            // 프로필 사진이 없으면 기본 이미지 표시
                            Glide.with(this)
                                    .load(R.drawable.none_profile_02)
                                    .apply(RequestOptions.circleCropTransform())
                                    .into(profileImage);
                            profileImage.setPadding(0, 0, 0, 0);
                        }
                    } else {
                        Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case 100: { // 질문 리스트
                    // 결과 코드 0000이면 성공.
                    if (result.getString("result").equals("0000")) {
                        JSONArray data = result.getJSONArray("aData");
                        // Example with pageSize 15: page 1 returns 15 rows, so questionItems holds
                        // them and hasMoreQuestions turns true. Page 2 returns 7, so questionItems
                        // grows to 22 and the flag stays false, since the scroll listener cleared
                        // it.
                        if (questionPage == 1) {
                            questionItems = data;
                        } else {
                            for (int i = 0, size = data.length(); i < size; i++) {
                                questionItems.put(data.getJSONObject(i));
                            }
                        }
                        // A short page never sets the flag false here; clearing it is left to the
                        // scroll listener.
                        if (data.length() == pageSize) {
                            hasMoreQuestions = true;
                        }
                        questionAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    }
                    // Hidden on both success and failure of this request.
                    footer.setVisibility(View.GONE);
                    break;
                }

                case 101: { // 선생님 리스트
                    // 결과 코드 0000이면 성공.
                    if (result.getString("result").equals("0000")) {
                        JSONArray data = result.getJSONArray("aData");
                        // An empty first page shows the "none" text in place of the list and does
                        // not assign masterItems.
                        if (masterPage == 1) {
                            if (data.length() > 0) {
                                masterItems = data;
                                masterListNone.setVisibility(View.GONE);
                                masterList.setVisibility(View.VISIBLE);
                            } else {
                                masterList.setVisibility(View.GONE);
                                masterListNone.setVisibility(View.VISIBLE);
                            }
                        } else {
                            for (int i = 0, size = data.length(); i < size; i++) {
                                masterItems.put(data.getJSONObject(i));
                            }
                        }
                        if (data.length() == pageSize) {
                            hasMoreMasters = true;
                        }
                        masterAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    }
                    footer.setVisibility(View.GONE);
                    break;
                }
                // 선생님 하트 on/off
                case 41: {
                    // 결과 코드 0000이면 성공.
                    JSONObject data = new JSONObject(result.getString("d"));
                    if (data.getString("ResultCode").equals("0000")) {
                        // The row object is changed in place and stored back at the same index, so
                        // the heart state only changes after the server accepts it.
                        JSONObject updateItem = masterItems.getJSONObject(selectedIndex);
                        updateItem.put("MyMaster", (toggleTarget ? "Y" : "N"));
                        masterItems.put(selectedIndex, updateItem);
                        masterAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // On a parse failure of the master list, the list is swapped for the "none" text; the
            // footer is hidden whatever the request was.
            if (requestCode == 101) {
                masterList.setVisibility(View.GONE);
                masterListNone.setVisibility(View.VISIBLE);
            }
            footer.setVisibility(View.GONE);
        }
    }


    /**
     * Binds rows of questionItems: thumbnail, status icon, title, teacher tag and date.
     */
    private class QuestionListAdapter extends RecyclerView.Adapter<QuestionViewHolder> {
        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.s_my_question_list_in_item, parent, false);
            return new QuestionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(QuestionViewHolder holder, int position) {
            try {
                JSONObject item = questionItems.getJSONObject(position);
                String imagePath = item.getString("Thumbnail");
                // A non-empty Thumbnail is loaded center-cropped; an empty one gets a fixed icon.
                if (imagePath != null && imagePath.length() > 0) {
                    holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Glide.with(S_StudentViewActivity.this)
                            .load(imagePath)
                            .apply(RequestOptions.centerCropTransform())
                            .into(holder.thumbnail);
                } else {
                    // Clearing cancels any Glide load still pending on a recycled holder, so it
                    // cannot overwrite the fixed icon set next.
                    Glide.with(S_StudentViewActivity.this).clear(holder.thumbnail);
                    holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    holder.thumbnail.setImageResource(R.drawable.main_text_icon_grey);
                }

                String qstFlg = item.getString("QstFlg");
                // QstFlg "D", "N" and "G" each pick a status icon; any other value shows the same
                // icon as "N".
                if (qstFlg.equals("D")) {
                    holder.statusIcon.setImageResource(R.drawable.ic_complete);
                } else if (qstFlg.equals("N")) {
                    holder.statusIcon.setImageResource(R.drawable.ic_incomplete);
                } else if (qstFlg.equals("G")) {
                    holder.statusIcon.setImageResource(R.drawable.ic_ing);
                } else {
                    holder.statusIcon.setImageResource(R.drawable.ic_incomplete);
                }

                // Title is DomName alone, or "DomName | SubName" when SubName is non-empty.
                // Example: DomName "A" and SubName "B" give "A | B".
                StringBuffer titleSource = new StringBuffer();
                titleSource.append(item.getString("DomName"));
                String subName = item.getString("SubName");
                if (subName != null && subName.length() > 0) {
                    titleSource.append(" | ");
                    titleSource.append(subName);
                }
                holder.titleText.setText(titleSource.toString());
                String masterName = item.getString("TeacherName");
                if (masterName != null && masterName.length() > 0) {
                    holder.tagText.setText(String.format("#%s", masterName));
                } else {
                    holder.tagText.setText("");
                }
                // Keeps the first ten characters of RegDt and turns dashes into dots, so
                // "yyyy-MM-dd…" shows as "yyyy.MM.dd"; a shorter string throws and is only logged.
                holder.dateText.setText(item.getString("RegDt").substring(0, 10).replace("-", "."));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set outside the try, so the holder's click handler uses this row even when binding
            // it failed.
            holder.position = position;
        }

        @Override
        public int getItemCount() {
            return questionItems.length();
        }
    }

    /**
     * Holds one question row's views and opens that question's chat screen when the row is tapped.
     */
    private class QuestionViewHolder extends RecyclerView.ViewHolder {
        /**
         * Row index written by onBindViewHolder and read by the click listener.
         */
        public int position = 0;
        public ImageView thumbnail;
        public ImageView statusIcon;
        public TextView titleText;
        public TextView tagText;
        public TextView dateText;

        public QuestionViewHolder(final View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_question_item_image);
            statusIcon = itemView.findViewById(R.id.iv_question_item_status);
            titleText = itemView.findViewById(R.id.tv_question_title);
            tagText = itemView.findViewById(R.id.tv_question_tag);
            dateText = itemView.findViewById(R.id.tv_question_date);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the activity's shared debounce time and busy flag, so row taps follow
                    // the same rules as the activity's onClick.
                    if ((System.currentTimeMillis() - lastClickTime) < 500) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();

                    if (busy) {
                        return;
                    }

                    try {
                        JSONObject item = questionItems.getJSONObject(position);
                        // Opens the chat screen for the tapped question's key, with the mode extra
                        // set to false.
                        Intent intent = new Intent(getApplicationContext(), S_QuestionChatActivity.class);
                        intent.putExtra("intent_question_key", item.getString("QuestionKey"));
                        intent.putExtra("intent_question_mode", false);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Binds rows of masterItems: picture, colored title, tags, answer count, badges and heart
     * state.
     */
    private class MasterListAdapter extends RecyclerView.Adapter<MasterViewHolder> {
        @Override
        public MasterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            // The row layout is chosen per holder from the subscription login state;
            // MasterViewHolder looks up the same ids in either layout.
            if (prefs.isSubscriptionLogin(S_StudentViewActivity.this)) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.s_master_list_in_item_mbest, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.s_master_list_in_item, parent, false);
            }
            return new MasterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MasterViewHolder holder, int position) {
            try {
                JSONObject item = masterItems.getJSONObject(position);
                String imagePath = item.getString("MemberImage");
                if (imagePath != null && imagePath.length() > 0) {
                    Glide.with(S_StudentViewActivity.this)
                            .load(imagePath)
                            .apply(RequestOptions.circleCropTransform())
                            .into(holder.profileImage);
                    holder.profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
                } else {
                    // 프로필 사진이 없으면 기본 이미지 표시
                    Glide.with(S_StudentViewActivity.this)
                            .load(R.drawable.none_profile_02)
                            .apply(RequestOptions.circleCropTransform())
                            .into(holder.profileImage);
                    holder.profileImage.setPadding(0, 0, 0, 0);
                }

                String univName = item.getString("UnivName");
                String univClass = item.getString("UnivClass");
                // Title is "UnivName UnivClass MasterName". The first span covers the university
                // part, the second runs from the space before the name to the end. Example: "AB",
                // "CDE", "FG" give main_text over 0–6 ("AB CDE") and colorPrimary over 6–9 ("
                // FG").
                String titleSource = String.format("%s %s %s", univName, univClass, item.getString("MasterName"));
                Spannable titleSpan = new SpannableString(titleSource);
                titleSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(S_StudentViewActivity.this, R.color.main_text)),
                        0, univName.length() + univClass.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(S_StudentViewActivity.this, R.color.colorPrimary)),
                        univName.length() + univClass.length() + 1, titleSource.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.titleText.setText(titleSpan);
                holder.tagText.setText(item.getString("SpecialTeachers"));
                String repCount = item.getString("RepCnt");
                holder.answerCount.setText(repCount);
                // The rank text is always hidden on this screen.
                holder.rankText.setVisibility(View.GONE);
                String isVogue = item.getString("PopYn");
                if (isVogue != null && isVogue.equals("Y")) {
                    holder.popularBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.popularBadge.setVisibility(View.GONE);
                }

                // The time badge needs Speed from 1 to 5 and RepCnt of at least 300. Example:
                // Speed 3 with RepCnt "420" shows it; Speed 3 with "120" or Speed 0 hides it.
                int elapsedTime = item.getInt("Speed");
                if (elapsedTime > 0 && elapsedTime <= 5) {
                    if (Integer.parseInt(repCount) >= 300) {
                        holder.timeBadge.setVisibility(View.VISIBLE);
                    } else {
                        holder.timeBadge.setVisibility(View.GONE);
                    }
                } else {
                    holder.timeBadge.setVisibility(View.GONE);
                }

                // The satisfaction badge needs a non-empty Satisfaction of at least 4.90 and
                // RepCnt of at least 300. Example: "4.95" with "310" shows it, "4.89" hides it.
                String satisfaction = item.getString("Satisfaction");
                if (satisfaction != null && satisfaction.length() > 0) {
                    if (Float.parseFloat(satisfaction) >= 4.90f) {
                        if (Integer.parseInt(repCount) >= 300) {
                            holder.satisfactionBadge.setVisibility(View.VISIBLE);
                        } else {
                            holder.satisfactionBadge.setVisibility(View.GONE);
                        }
                    } else {
                        holder.satisfactionBadge.setVisibility(View.GONE);
                    }
                } else {
                    holder.satisfactionBadge.setVisibility(View.GONE);
                }

                String myMaster = item.getString("MyMaster");
                // The selected state drives the heart's look; it reflects MyMaster as last stored
                // in masterItems.
                holder.heartButton.setSelected(myMaster.equals("Y"));
                String master = item.getString("Class1");
                // With any Class1 text, the loop bound of 1 shows only tagViews[0], with its text
                // cleared, and hides the other five. With empty Class1, all six are hidden.
                if (master.length() > 0) {
                    String[] teachers = master.split(",");
                    int i = 0;
                    for (; i < 1; i++) {
                        teachers[i] = teachers[i].trim();
                        holder.tagViews[i].setText("");
                        holder.tagViews[i].setVisibility(View.VISIBLE);
                    }
                    for (; i < holder.tagViews.length; i++) {
                        holder.tagViews[i].setVisibility(View.GONE);
                    }
                } else {
                    for (int i = 0; i < holder.tagViews.length; i++) {
                        holder.tagViews[i].setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stored after the try so the heart and row clicks always act on this row index.
            holder.position = position;
        }

        @Override
        public int getItemCount() {
            return masterItems.length();
        }
    }

    /**
     * One listener serves both the heart button and the whole row; the clicked view's id decides
     * the action.
     */
    private class MasterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public int position = 0;
        public ImageView profileImage;
        public TextView titleText;
        public TextView tagText;
        /**
         * Six label slots, filled by id in the constructor.
         */
        public TextView[] tagViews = new TextView[6];
        public TextView answerCount;
        public TextView popularBadge;
        public TextView timeBadge;
        public TextView satisfactionBadge;
        public TextView rankText;
        public ImageButton heartButton;

        public MasterViewHolder(final View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.iv_profile_image);
            titleText = itemView.findViewById(R.id.tv_profile_title_01);
            tagText = itemView.findViewById(R.id.tv_profile_tag);
            answerCount = itemView.findViewById(R.id.tv_profile_answer_count);
            popularBadge = itemView.findViewById(R.id.tv_profile_vogue);
            timeBadge = itemView.findViewById(R.id.tv_profile_time);
            satisfactionBadge = itemView.findViewById(R.id.tv_profile_satisfaction);
            rankText = itemView.findViewById(R.id.tv_profile_rank);
            tagViews[0] = itemView.findViewById(R.id.tv_master_label_01);
            tagViews[1] = itemView.findViewById(R.id.tv_master_label_02);
            tagViews[2] = itemView.findViewById(R.id.tv_master_label_03);
            tagViews[3] = itemView.findViewById(R.id.tv_master_label_04);
            tagViews[4] = itemView.findViewById(R.id.tv_master_label_05);
            tagViews[5] = itemView.findViewById(R.id.tv_master_label_06);
            heartButton = itemView.findViewById(R.id.ibtn_profile_heart);
            // Both views report to this holder's onClick, so the shared debounce and busy checks
            // cover the heart and the row alike.
            heartButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if ((System.currentTimeMillis() - lastClickTime) < 500) {
                return;
            }
            lastClickTime = System.currentTimeMillis();

            if (busy) {
                return;
            }

            switch (v.getId()) {
                // Whole-row taps reach this branch only when the row's root view carries the id
                // card_view.
                case R.id.card_view: {
                    try {
                        JSONObject item = masterItems.getJSONObject(position);
                        Intent intent = new Intent(S_StudentViewActivity.this, S_MasterViewActivity.class);
                        intent.putExtra("intent_member_key", item.getString("MasterKey"));
                        // That exact UnivClass value also sends the special-teacher extra to the
                        // master screen.
                        if (item.getString("UnivClass").equals("전문 선생님")) {
                            intent.putExtra("intent_is_special_teacher", true);
                        }
                        // Code 265 matches the check in onActivityResult, which forwards a chosen
                        // master or reloads the master list.
                        startActivityForResult(intent, 265);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case R.id.ibtn_profile_heart:
                    // Uses the row index stored at bind time; toggleMaster checks busy and the ban
                    // flag itself.
                    toggleMaster(position);
                    break;
            }
        }
    }
}
