/*
 * Shows one question's chat thread between a student and a master, and lets the owner reply with
 * text or images, rate the answer, report it, cancel a report or delete the question. Every server
 * call goes through sendRequest or sendImageMessage, which store a request code; onSuccess parses
 * each reply by that code, and onComplete then advances the detail load, sends the next queued
 * image and reloads the thread when needed. The viewer's role and the question's state flags from
 * the detail reply set viewMode, which decides which of the input, rating and top frames are
 * visible. The handlers share requestBusy, detailState, needsReload and the 500 ms click gate, so
 * only one task is tracked at a time and a new action waits for the current request to finish.
 */
package net.garrafen.qube.Student;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.chat.ChatAdapter;
import net.garrafen.qube.chat.ChatMessage;
import net.garrafen.qube.chat.SubjectText;
import net.garrafen.qube.chat.WordList;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import net.garrafen.qube.Master.M_MasterViewActivity;
import net.garrafen.qube.Master.M_MyViewActivity;
import net.garrafen.qube.Master.M_StudentViewActivity;
import net.garrafen.qube.Media.CameraActivity;
import net.garrafen.qube.Media.GalleryGridActivity;
import net.garrafen.qube.Media.ImageViewActivity;
import net.garrafen.qube.Media.VideoPlayActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, adapter listener, dialog callback, swipe-refresh
 * listener and DownloadTask callback, so every user action and server reply lands in this one
 * instance and works on the same fields below.
 */
public class S_QuestionChatActivity extends BaseActivity implements View.OnClickListener, ChatAdapter.ActionListener, ReportDialog.OnReportSubmitListener, RatingDialog.OnRatedListener, DownloadCallback<String>, ChatAdapter.MessageListener, StudentMarker, SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView chatList;
    private LinearLayout topFrame;
    private EditText inputText;
    private TextView reportButton;
    private LinearLayout inputFrame;
    private LinearLayout reviewFrame;
    private TextView reviewHashText;
    private LinearLayout ratingFrame;
    private LinearLayout mediaTypeFrame;
    private FrameLayout progressFrame;
    private ImageButton deleteButton;
    private SwipeRefreshLayout refreshLayout;
    private TextView refreshButton;
    private LinearLayoutManager layoutManager;
    private ChatAdapter chatAdapter;
    /**
     * Set true after each completed or failed request and read by onResume; the camera and gallery
     * buttons clear it before leaving, so coming back with picked images does not start a reload
     * on top of the upload.
     */
    private boolean needsReload = false;
    /**
     * The only task tracked; cancelRequest cancels it before each new request and when the
     * activity is destroyed.
     */
    private DownloadTask currentTask;

    /**
     * Taken from the launching intent and stays empty if the extra is missing; it is sent with
     * every request except the common-code lookup.
     */
    private String questionKey = "";
    /**
     * studentKey and masterKey come from the detail reply; comparing them with the stored member
     * key decides ownership, delete visibility, profile routing and who may open images.
     */
    private String studentKey = "";
    private String studentName = "";
    private String masterKey = "";
    private String masterName = "";
    private String masterUnivClass = "";
    /**
     * 0 hides the top, input and rating frames, 1 shows only the input frame, 2 shows all three;
     * updateTopFrameVisibility applies it.
     */
    private int viewMode = 0;
    private int detailState = 0;
    /**
     * Type of the last request started; onSuccess switches on it to parse the reply, and
     * onComplete checks it for 20 and 65 to reload after a send.
     */
    private int requestCode;
    /**
     * From the intent; makes onComplete show CompleteDialog once, after the first finished detail
     * load, and is then cleared.
     */
    private boolean firstQuestion = false;
    /**
     * From the intent; routes profile taps to the master-side profile screens instead of the
     * student ones.
     */
    private boolean masterMode = false;
    /**
     * Set when a request starts and cleared only in onComplete or onNetworkFailure; while it is
     * set, sendRequest drops new requests and onClick ignores every tap.
     */
    private boolean requestBusy = false;
    /**
     * True only in viewMode 2; the keyboard listener, the input-more toggle and the media buttons
     * use it to decide whether the rating frame may be shown again after hiding it.
     */
    private boolean showInputFrame = true;
    /**
     * From the detail reply's banFlg; a student who taps the master's profile then gets a notice
     * instead of the profile screen.
     */
    private boolean banned = false;
    /**
     * starRating and hashTag keep the values chosen in onRated so updateReviewView can draw them
     * once the rating reply comes back with 0000.
     */
    private float starRating;
    private String hashTag;
    /**
     * Picked images waiting to upload, with pendingIndex pointing at the next one; sendNextImage
     * takes one per completed request and clears both when the list is used up.
     */
    private ArrayList<ChatMessage> pendingImages = new ArrayList<>();
    private int pendingIndex = 0;

    /**
     * Both are static, so they outlive this instance; the tallest root height seen in the current
     * orientation is taken as the height with the keyboard closed.
     */
    static int lastOrientation = -1;
    static int maxViewHeight;

    private MemberSession session = MemberSession.getInstance();
    /**
     * The message being sent; a successful text reply writes the server's detail number into its
     * dtlNo.
     */
    private ChatMessage currentMessage = null;

    /**
     * Shared by onClick, onImageClick and onCancelMessage, so a tap within 500 ms of any earlier
     * accepted tap in those handlers is ignored.
     */
    private long lastClickTime = 0L;

    /**
     * Sends request 94 with the question number; a 0000 reply closes the screen with result 94,
     * and 5005 shows a dialog whose OK reloads the thread. Like every sendRequest call it is
     * dropped while another request is pending.
     */
    private void deleteQuestion() {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("mem_key", session.getStoredMemKey(this));
            jsonData.put("qst_no", questionKey);
            jsonData.put("step_flg", 1);

            sendRequest(94, jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * detailState is a small step machine. At 0 it sends the detail request (19) and moves to 1.
     * Any later non-negative value becomes -1, which means done. A negative value makes this a
     * no-op, so only a reset to 0 (reloadQuestion, or the report-cancel reply before onComplete)
     * can start a new load.
     */
    private void loadQuestionDetail() {
        // Once the load is finished or has failed this returns at once, which lets onComplete call
        // it after every request without sending a second detail request.
        if (detailState < 0) {
            return;
        }

        // The progress overlay stays up until onComplete sees detailState below zero, or until
        // onError or onNetworkFailure hides it.
        progressFrame.setVisibility(View.VISIBLE);

        try {
            switch (detailState) {
                case 0:
                    JSONObject jsonObject = new JSONObject();
                    JSONObject jsonData = new JSONObject();

                    jsonData.put("enc_key", session.getEncKey(this));
                    jsonData.put("mem_key", session.getStoredMemKey(this));
                    jsonData.put("mem_type", session.getMemberTypeName(this));
                    jsonData.put("QuestionKey", questionKey);

                    jsonObject.put("requestQuestionDtl", jsonData);

                    sendRequest(19, jsonObject);
                    break;
                default:
                    detailState = -1;
                    break;
            }

            // Only the send path reaches here with a non-negative state, moving it from 0 to 1; a
            // later call at 1 falls to the default branch and ends at -1.
            if (detailState >= 0) {
                detailState++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests code list kind 1 as request 32; a 0000 reply opens ReportDialog with that list, and
     * its submit comes back through onSubmit.
     */
    private void loadCommonCodes() {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("comm_kind", 1);

            sendRequest(32, jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request 58; the reply carries the hashtag choices and the current tag and opens
     * RatingDialog, whose result arrives in onRated.
     */
    private void loadHashTags() {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("qst_no", questionKey);
            jsonData.put("mem_type", session.getMemberTypeName(this));

            sendRequest(58, jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resetting detailState to 0 is the way past the negative guard in loadQuestionDetail; the
     * refresh button, swipe refresh, onResume, post-send and delete-failure reloads all go through
     * here.
     */
    private void reloadQuestion() {
        detailState = 0;
        loadQuestionDetail();
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        return ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    @Override
    public void onProgress(int totalBytes, int sentBytes) {

    }

    /**
     * Used for a null result or unparsable JSON: it marks the detail load done so the overlay
     * stays hidden, unlocks requests, and sets needsReload so the next onResume retries with a
     * fresh detail request.
     */
    private void onNetworkFailure() {
        QubeUtils.showNetworkError(this, false);

        detailState = -1;
        progressFrame.setVisibility(View.GONE);
        needsReload = true;
        requestBusy = false;
        cancelRequest();
    }

    /**
     * Ends the detail load and hides the overlay; requestBusy and needsReload are left as they
     * are.
     */
    @Override
    public void onError(String error) {
        detailState = -1;
        progressFrame.setVisibility(View.GONE);
    }

    /**
     * Request 76, sent after the user confirms on a viewType 6 row; a 0000 reply empties the chat
     * and resets detailState, so the onComplete that follows loads the whole thread again.
     */
    private void reportQuestion() {

        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonData = new JSONObject();

            jsonData.put("enc_key", session.getEncKey(this));
            jsonData.put("mem_key", session.getStoredMemKey(this));
            jsonData.put("QuestionKey", questionKey);
            jsonData.put("TargetMemKey", masterKey);

            jsonObject.put("requestNotifyQuestion", jsonData);

            sendRequest(76, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the starRating and hashTag kept by onRated after the rating reply succeeds; the detail
     * reply path draws the same widgets from server values instead.
     */
    private void updateReviewView() {
        reviewFrame.setVisibility(View.VISIBLE);

        reviewHashText = findViewById(R.id.tv_review_hash);
        ImageView star[] = {
                (ImageView)findViewById(R.id.iv_review_star_1),
                (ImageView)findViewById(R.id.iv_review_star_2),
                (ImageView)findViewById(R.id.iv_review_star_3),
                (ImageView)findViewById(R.id.iv_review_star_4),
                (ImageView)findViewById(R.id.iv_review_star_5)
        };
        int maxStar = star.length;

        float rate = starRating;
        // The whole part gives full stars and any fraction adds one half star: 3.5 gives fullRate
        // 3 and halfRate true, so stars 0 to 2 are full, star 3 is half and star 4 is empty; 5.0
        // fills all five, and 0.2 shows a single half star.
        int fullRate = (int)rate;
        boolean halfRate = (rate - fullRate) > 0.0f;
        for (int i = 0; i < maxStar; i++) {
            if (i < fullRate)
                star[i].setImageResource(R.drawable.star_white_rate_full);
            else {
                if ((i == fullRate) && halfRate)
                    star[i].setImageResource(R.drawable.star_white_rate_half);
                else
                    star[i].setImageResource(R.drawable.star_white_rate_empty);
            }
        }

        if (hashTag.isEmpty() || hashTag.equals("")) {
            reviewHashText.setText("");
        } else {
            // Spaces are removed first and then each '#' gets a leading space, so "#math #exam"
            // becomes "#math#exam" and then " #math #exam" after the label.
            hashTag = hashTag.replaceAll(" ", "");
            hashTag = hashTag.replaceAll("#", " #");
            reviewHashText.setText("해시태그 :" + hashTag);
        }
    }

    /**
     * Only values 0, 1 and 2 change anything; any other value leaves the frames and showInputFrame
     * as they were.
     */
    private void updateTopFrameVisibility() {
        switch (viewMode) {
            case 0:
                topFrame.setVisibility(View.GONE);
                inputFrame.setVisibility(View.GONE);
                ratingFrame.setVisibility(View.GONE);
                // showInputFrame must match the rating frame here because the keyboard and media
                // handlers use it to decide whether to bring the rating frame back.
                showInputFrame = false;
                break;
            case 1:
                topFrame.setVisibility(View.GONE);
                inputFrame.setVisibility(View.VISIBLE);
                ratingFrame.setVisibility(View.GONE);
                showInputFrame = false;
                break;
            case 2:
                topFrame.setVisibility(View.VISIBLE);
                inputFrame.setVisibility(View.VISIBLE);
                ratingFrame.setVisibility(View.VISIBLE);
                showInputFrame = true;
                break;
        }
    }

    /**
     * While another request is pending the call is dropped without notice; otherwise any stale
     * task is cancelled, requestType is recorded so onSuccess knows how to parse the reply, and a
     * DownloadTask is started with this activity as its callback.
     */
    private void sendRequest(int requestType, JSONObject jsonData) {
        if (requestBusy)
            return;

        cancelRequest();
        requestBusy = true;
        requestCode = requestType;

        currentTask = new DownloadTask(this, jsonData);
        currentTask.execute(ApiHelper.buildApiPath(requestCode));
    }

    /**
     * Uploads one image as request 65 using field arrays instead of JSON, with the message's text
     * in the image field. It skips the requestBusy check so queued images can follow each other
     * straight from onComplete, and shows the progress overlay itself.
     */
    private void sendImageMessage(ChatMessage messageData) {
        try {
            currentMessage = messageData;

            String fieldNames[] = {
                    "enc_key", "mem_key",
                    "QuestionKey", "QstText", "Iamge1Data"
            };

            String fieldValues[] = {
                    session.getEncKey(this), session.getStoredMemKey(this),
                    questionKey, "", messageData.text
            };

            cancelRequest();
            requestBusy = true;
            progressFrame.setVisibility(View.VISIBLE);

            requestCode = 65;
            currentTask = new DownloadTask(this, fieldNames, fieldValues);
            currentTask.execute(ApiHelper.buildApiPath(65));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text replies go through sendRequest as request 20; onClick already ignores taps while busy,
     * so the send is not dropped in normal use.
     */
    private void sendTextMessage(ChatMessage messageData) {
        try {
            currentMessage = messageData;

            JSONObject jsonObject = new JSONObject();
            JSONObject jsonData = new JSONObject();

            jsonData.put("enc_key", session.getEncKey(this));
            jsonData.put("mem_key", session.getStoredMemKey(this));
            jsonData.put("QuestionKey", questionKey);
            jsonData.put("QstText", messageData.text);

            jsonObject.put("requestQuestionDtlData", jsonData);

            sendRequest(20, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String result) {
        // A null result is treated like a lost connection.
        if (result == null) {
            onNetworkFailure();
            return;
        }

        try {
            JSONObject jsonResult = new JSONObject(result);

            // Most branches parse a JSON string under "d"; cases 19 and 32 read ResultCode inside
            // ResponseResult, case 58 only checks for HashTagList, and the rest read ResultCode at
            // the top level of that object.
            switch (requestCode) {
                case 19: {
                    DialogFragment messageDialog;
                    FragmentManager fragmentManager = getFragmentManager();

                    String resultData = jsonResult.getString("d");
                    JSONObject jsonData = new JSONObject(resultData);

                    String resultMessage;
                    String resultCode;

                    JSONObject questionKeyInfo = null;
                    JSONObject questionDtlMasterInfo = null;
                    String univName;

                    JSONObject responseResult = jsonData.getJSONObject("ResponseResult");
                    resultCode = responseResult.getString("ResultCode");

                    if (!jsonData.isNull("QuestionInfo"))
                        questionKeyInfo = jsonData.getJSONObject("QuestionInfo");

                    // Master fields are set only when QuestionDtlMasterInfo is present; otherwise
                    // univName is empty and masterKey, masterName and masterUnivClass keep
                    // whatever they held before.
                    if (!jsonData.isNull("QuestionDtlMasterInfo")) {
                        questionDtlMasterInfo = jsonData.getJSONObject("QuestionDtlMasterInfo");

                        masterKey = questionDtlMasterInfo.getString("RepMasterKey");
                        masterName = questionDtlMasterInfo.getString("RepMasterName");
                        univName = questionDtlMasterInfo.getString("UnivName");

                        masterUnivClass = questionDtlMasterInfo.getString("UnivClass");
                    } else {
                        univName = "";
                    }

                    // Codes 0000, 1002 and 1006 are accepted; any other code, or a missing
                    // QuestionInfo, shows a non-cancelable dialog whose OK closes the screen. For
                    // 1004 a fixed local message replaces the server's ResultMsg.
                    if ((questionKeyInfo == null) || (!resultCode.equals("0000") && !resultCode.equals("1002") && !resultCode.equals("1006"))) {
                        // 1004 : 삭제된 질문
                        if (resultCode.equals("1004")) {
                            resultMessage = "질문이 삭제되었습니다.";
                        } else {
                            resultMessage = responseResult.getString("ResultMsg");
                        }

                        messageDialog = new MessageDialog();
                        ((MessageDialog) messageDialog).setMessage(resultMessage);
                        messageDialog.setCancelable(false);
                        ((MessageDialog) messageDialog).setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                                finish();
                            }
                        });
                        messageDialog.show(fragmentManager, "");

                        return;
                    }

                    SubjectText senderData = new SubjectText();
                    SubjectText receiverData = new SubjectText();

                    studentKey = questionKeyInfo.getString("mem_key");
                    studentName = questionKeyInfo.getString("MemName");
                    senderData.title = questionKeyInfo.getString("mem_key");

                    senderData.description = questionKeyInfo.getString("MemName");

                    String domName = questionKeyInfo.getString("DomName");
                    String subName = questionKeyInfo.getString("SubName");
                    String className = questionKeyInfo.getString("Class");
                    // The subject name wins over the domain name, and a class other than empty or
                    // "-" is appended with a fixed suffix: DomName "A", SubName "" and Class "2"
                    // give "A 2" plus that suffix.
                    String classInfo = (subName.isEmpty() ? domName : subName);
                    if (!className.isEmpty() && !className.equals("-")) {
                        classInfo += (" " + className + "등급");
                    }

                    senderData.code = classInfo;
                    senderData.description = questionKeyInfo.getString("MemName");

                    if (!jsonData.isNull("QuestionDtlMasterInfo")) {
                        receiverData.title = questionDtlMasterInfo.getString("RepMasterKey");
                        receiverData.description = questionDtlMasterInfo.getString("RepMasterName");
                    }

                    // Joined as "univ/class"; with no master info univName is empty, so the code
                    // starts with "/".
                    receiverData.code = String.format("%s/%s", univName, masterUnivClass);

                    chatAdapter.loadHistory(senderData, receiverData, jsonData.getJSONArray("QuestionDtlDataList"));

                    // A non-empty Star marks the question as rated: the review frame is drawn with
                    // the same half-star rule as updateReviewView, otherwise it is hidden.
                    // Non-numeric text makes Float.parseFloat throw NumberFormatException, which
                    // the generic handler below only logs.
                    String star = questionKeyInfo.getString("Star");
                    if (!TextUtils.isEmpty(star)) {
                        reviewFrame.setVisibility(View.VISIBLE);

                        reviewHashText = findViewById(R.id.tv_review_hash);
                        ImageView currentStar[] = {
                                (ImageView)findViewById(R.id.iv_review_star_1),
                                (ImageView)findViewById(R.id.iv_review_star_2),
                                (ImageView)findViewById(R.id.iv_review_star_3),
                                (ImageView)findViewById(R.id.iv_review_star_4),
                                (ImageView)findViewById(R.id.iv_review_star_5)
                        };
                        int maxStar = currentStar.length;

                        float rate = Float.parseFloat(star);
                        int fullRate = (int)rate;
                        boolean halfRate = (rate - fullRate) > 0.0f;
                        for (int i = 0; i < maxStar; i++) {
                            if (i < fullRate)
                                currentStar[i].setImageResource(R.drawable.star_white_rate_full);
                            else {
                                if ((i == fullRate) && halfRate)
                                    currentStar[i].setImageResource(R.drawable.star_white_rate_half);
                                else
                                    currentStar[i].setImageResource(R.drawable.star_white_rate_empty);
                            }
                        }

                        String hashString = questionKeyInfo.getString("HashTag");

                        if (!TextUtils.isEmpty(hashString)) {
                            // A lone "#" counts as no tag; otherwise "##" pairs are collapsed
                            // before spacing, so "#a##b" ends as " #a #b".
                            if (!hashString.equals("#")) {
                                hashString = hashString.replaceAll(" ", "");
                                hashString = hashString.replaceAll("##", "#");
                                hashString = hashString.replaceAll("#", " #");
                                reviewHashText.setText("해시태그 :" + hashString);
                            } else {
                                reviewHashText.setText("");
                            }
                        } else {
                            reviewHashText.setText("");
                        }
                    } else {
                        reviewFrame.setVisibility(View.GONE);
                    }

                    String question_state = questionKeyInfo.getString("QstFlg");
                    String evaluation = questionKeyInfo.getString("MasterEvalYn");
                    String singo = questionKeyInfo.getString("Singo");
                    String enterDt = questionKeyInfo.getString("EnterDt");

                    // Only the question's own student gets input: a reported question (Singo Y) is
                    // closed with a cancel row, an evaluated or D-state question is read-only,
                    // state G opens rating (mode 2), and any other state allows replies only (mode
                    // 1). Every other viewer gets mode 0.
                    if (studentKey.equals(session.getStoredMemKey(this))) {
                        if (singo.equals("Y")) {
                            viewMode = 0;
                            reviewFrame.setVisibility(View.GONE);
                            chatAdapter.addCancelMessage();
                        } else {
                            if (evaluation.equals("Y") || question_state.equals("D")) {
                                viewMode = 0; // 1 : 입력창만, 0 : 숨김, 2 :평가표시
                            } else {
                                if (question_state.equals("G")) {
                                    viewMode = 2; // 1 : 입력창만, 0 : 숨김, 2 :평가표시
                                } else {
                                    viewMode = 1; // 1 : 입력창만, 0 : 숨김, 2 :평가표시
                                    senderData.hint = session.getVipFlag();
                                }
                            }
                        }
                    } else {
                        viewMode = 0; // 1 : 입력창만, 0 : 숨김, 2 :평가표시
                    }

                    // A loading row is added only for state N with a real EnterDt value; the
                    // literal text "null" counts as missing, just like an empty string.
                    if (question_state.equals("N") && enterDt != null && !enterDt.equals("null") && !enterDt.isEmpty()) {
                        chatAdapter.addLoadingMessage();
                    }

                    updateTopFrameVisibility();

                    // Jumps to the newest item; for an empty adapter the position passed is -1.
                    layoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);

                    if (session.getStoredMemKey(this).equals(studentKey)) {
                        // Delete permission comes from the first entry of QuestionDtlDataList; an
                        // empty list makes getJSONObject(0) throw a JSONException, which is then
                        // handled as a network failure.
                        boolean deleteEnabled = jsonData.getJSONArray("QuestionDtlDataList").getJSONObject(0).getString("QmDelYn").equals("Y");
                        if (deleteEnabled) {
                            deleteButton.setVisibility(View.VISIBLE);
                        } else {
                            deleteButton.setVisibility(View.GONE);
                        }
                    } else {
                        deleteButton.setVisibility(View.GONE);
                    }

                    // Pull-to-refresh and the refresh button are turned off for non-owners and for
                    // D-state questions; nothing in this class turns them back on.
                    if (!session.getStoredMemKey(this).equals(studentKey) || question_state.equals("D")) {
                        refreshLayout.setEnabled(false);
                        refreshButton.setVisibility(View.GONE);
                    }

                    banned = questionKeyInfo.getString("banFlg").equals("Y");
                    break;
                }
                // Both send replies share this branch; only text sends clear the input box, and
                // only a 0000 text reply stores ResultMsg as the message's dtlNo. The thread is
                // reloaded in onComplete once no images remain queued.
                case 20:
                case 65: {
                    if (requestCode == 20) {
                        inputText.setText("");
                    }

                    String resultData = jsonResult.getString("d");
                    JSONObject jsonData = new JSONObject(resultData);

                    if (jsonData.getString("ResultCode").equals("0000") && requestCode == 20) {
                        currentMessage.dtlNo = jsonData.getString("ResultMsg");
                    }
                    break;
                }
                // A 0000 code list opens ReportDialog; its submit then sends request 57 from
                // onSubmit.
                case 32: {
                    String resultData = jsonResult.getString("d");
                    JSONObject jsonData = new JSONObject(resultData);

                    if (jsonData.getJSONObject("ResponseResult").getString("ResultCode").equals("0000")) {
                        JSONArray commonCodeList = jsonData.getJSONArray("CommonCodeList");

                        ReportDialog reportDialog = new ReportDialog();
                        reportDialog.setReportTarget(this, commonCodeList);
                        reportDialog.show(getFragmentManager(), "");
                    } else {
                        Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                // Rating accepted: the screen drops to mode 0 and redraws the review from the
                // values kept by onRated.
                case 46: {
                    String resultData = jsonResult.getString("d");
                    JSONObject jsonData = new JSONObject(resultData);

                    String resultCode = jsonData.getString("ResultCode");
                    if (resultCode.equals("0000")) {
                        viewMode = 0;
                        updateTopFrameVisibility();
                        updateReviewView();
                    } else {
                        Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Report accepted: a cancel row is appended, the list scrolls to it and all input
                // frames are hidden.
                case 57: {
                    String resultData = jsonResult.getString("d");
                    JSONObject jsonData = new JSONObject(resultData);

                    String resultCode = jsonData.getString("ResultCode");
                    if (resultCode.equals("0000")) {
                        chatAdapter.addCancelMessage();
                        layoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
                        viewMode = 0;
                        updateTopFrameVisibility();
                    } else {
                        Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Report-cancel accepted: the chat is emptied and detailState reset to 0, so the
                // loadQuestionDetail call in the onComplete that follows fetches the thread again.
                case 76: {
                    String resultData = jsonResult.getString("d");
                    JSONObject jsonData = new JSONObject(resultData);

                    if (jsonData.getString("ResultCode").equals("0000")) {
                        chatAdapter.removeLastMessage();
                        chatAdapter.clearMessages();
                        detailState = 0;
                    } else {
                        Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Delete accepted: result code 94 is handed to the caller and the screen closes;
                // 5005 shows a failure dialog whose OK reloads, and other codes show a network
                // toast.
                case 94: {
                    String resultData = jsonResult.getString("d");
                    JSONObject jsonData = new JSONObject(resultData);

                    String resultCode = jsonData.getString("ResultCode");
                    if (resultCode.equals("0000")) { // 질문 삭제 성공
                        setResult(94);
                        finish();
                    } else {
                        MessageDialog messageDialog;
                        if (resultCode.equals("5005")) {
                            messageDialog = new MessageDialog();
                            messageDialog.setMessageRes(R.string.alert_s_chat_delete_fail);
                            messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                    reloadQuestion();
                                }
                            });
                            messageDialog.show(getFragmentManager(), "");
                        } else {
                            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case 58: {
                    String resultData = jsonResult.getString("d");
                    JSONObject jsonData = new JSONObject(resultData);
                    if (jsonData.has("HashTagList")) {
                        JSONArray hashtagList = jsonData.getJSONArray("HashTagList");
                        String currentHashTag = jsonData.getString("HashTag");

                        RatingDialog ratingDialog = new RatingDialog();
                        ratingDialog.setOnRatedListener(this, masterName, currentHashTag, hashtagList);
                        // The dialog is hosted by ImageViewActivity when its static
                        // currentInstance is set, so it appears over an open image viewer;
                        // otherwise it uses this activity's fragment manager.
                        Activity activity = (ImageViewActivity) ImageViewActivity.currentInstance;
                        ratingDialog.show(activity != null ? activity.getFragmentManager() : getFragmentManager(), "");
                    } else {
                        Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is handled like a lost connection; any other exception is only
            // logged, leaving every flag unchanged.
            onNetworkFailure();
        } catch (Exception e) {
            Log.e("S_QuestionChatActivity", e.toString());
        }
    }

    /**
     * cancel(true) asks the running task to stop; requestBusy is not changed here.
     */
    public void cancelRequest() {
        if (currentTask != null) {
            currentTask.cancel(true);
        }
    }

    /**
     * Sends the next queued image and returns true, or resets the queue and returns false once
     * none are left. onComplete calls it after each request, so a batch of three images goes out
     * as three back-to-back uploads before the reload.
     */
    public boolean sendNextImage() {
        if (pendingIndex < pendingImages.size()) {
            ChatMessage image = pendingImages.get(pendingIndex++);
            sendImageMessage(image);

            return true;
        }

        pendingIndex = 0;
        pendingImages.clear();

        return false;
    }

    @Override
    public void onComplete() {
        // Must come before loadQuestionDetail and reloadQuestion below, or their sendRequest calls
        // would be dropped as busy.
        requestBusy = false;
        needsReload = true;
        cancelRequest();

        // Advances the detail step: after the detail reply it marks the load done, and after a
        // report-cancel reply (state 0) it starts a new detail request.
        loadQuestionDetail();

        // The overlay is hidden and the first-question dialog shown only once the detail load has
        // finished.
        if (detailState < 0) {
            progressFrame.setVisibility(View.GONE);

            if (firstQuestion) {
                firstQuestion = false;
                try {
                    CompleteDialog completeDialog = new CompleteDialog();
                    completeDialog.show(getFragmentManager(), "");
                } catch (Exception e) {

                }
            }
        }

        // After a text send, or after the last image of a batch, the thread is reloaded; if
        // loadQuestionDetail above has just started a detail request, requestCode is 19 and no
        // second reload follows.
        if (!sendNextImage()) {
            if (requestCode == 20 || requestCode == 65)
                reloadQuestion();
        }
    }

    @Override
    public void onRated(float rated, String hash) {
        try {
            hashTag = hash;
            starRating = rated;

            JSONObject jsonObject = new JSONObject();
            JSONObject jsonData = new JSONObject();

            jsonData.put("enc_key", session.getEncKey(this));
            jsonData.put("mem_key", session.getStoredMemKey(this));
            jsonData.put("mem_type", session.getMemberTypeName(this));
            jsonData.put("QuestionKey", questionKey);
            jsonData.put("Star", rated);
            jsonData.put("HashTag", hash);

            jsonObject.put("requestQuestionEval", jsonData);

            sendRequest(46, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        reloadQuestion();
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onSubmit(String reason, String etcString) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonData = new JSONObject();

            jsonData.put("enc_key", session.getEncKey(this));
            jsonData.put("mem_key", session.getStoredMemKey(this));
            jsonData.put("Reason", reason);
            jsonData.put("EtcString", etcString);
            jsonData.put("QuestionKey", questionKey);
            jsonData.put("TargetFlg", "S");
            jsonData.put("TargetMemKey", masterKey);

            jsonObject.put("requestNotifyQuestion", jsonData);

            sendRequest(57, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProfileClick(ChatMessage message) {
        Intent intent;

        switch (message.viewType) {
            case 3:
                if (TextUtils.isEmpty(masterKey))
                    return;

                // In master mode the master profile opens without a result, either the viewer's
                // own screen or the master's public one.
                if (masterMode) {
                    if (session.getStoredMemKey(this).equals(masterKey)) {
                        intent = new Intent(S_QuestionChatActivity.this, M_MyViewActivity.class);
                    } else {
                        intent = new Intent(S_QuestionChatActivity.this, M_MasterViewActivity.class);
                        intent.putExtra("intent_member_key", masterKey);
                    }

                    S_QuestionChatActivity.this.startActivity(intent);
                    return;
                }

                if (banned) {
                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.setMessageRes(R.string.activity_s_master_view_work_stop);
                    messageDialog.show(getFragmentManager(), "");
                    return;
                }

                intent = new Intent(S_QuestionChatActivity.this, S_MasterViewActivity.class);
                intent.putExtra("intent_member_key", masterKey);

                // The special-teacher flag is set only when masterUnivClass equals this exact
                // label.
                if (masterUnivClass.equals("전문 선생님")) {
                    intent.putExtra("intent_is_special_teacher", true);
                }
                break;
            case 1:
                if (TextUtils.isEmpty(studentKey))
                    return;

                // A student shown under this fixed name label gets no profile.
                if (studentName.equals("탈퇴회원"))
                    return;

                if (masterMode) {
                    intent = new Intent(S_QuestionChatActivity.this, M_StudentViewActivity.class);
                    intent.putExtra("intent_member_key", studentKey);

                    this.startActivityForResult(intent, 265);
                    return;
                }

                // The student's own profile opens without a result; another student's profile
                // opens for result 265 below.
                if (session.getStoredMemKey(this).equals(studentKey)) {
                    intent = new Intent(S_QuestionChatActivity.this, S_MyViewActivity.class);
                    S_QuestionChatActivity.this.startActivity(intent);
                    return;
                }

                intent = new Intent(S_QuestionChatActivity.this, S_StudentViewActivity.class);
                intent.putExtra("intent_member_key", studentKey);

                break;
            default:
                return;
        }

        this.startActivityForResult(intent, 265);
    }

    @Override
    public void onProfileImageClick(ChatMessage message, String url, String name) {
        // The label suffix comes from viewType: 3 is the master side and any other type the
        // student side; an empty url opens nothing.
        String thumbName = (message.viewType == 3) ? "마스터" : "학생";

        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(this, ImageViewActivity.class);
            intent.putExtra("pathList", new String[] { url });
            intent.putExtra("imageProfileNameList", new String[] { name + " " + thumbName });
            startActivity(intent);
        }
    }

    @Override
    public void onImageClick(ChatMessage message, ArrayList<ChatMessage> list, String homeworkStudent, String homeworkTeacher) {
        if ((System.currentTimeMillis() - lastClickTime) < 500)
            return;

        lastClickTime = System.currentTimeMillis();

        // Only the question's student, its master, or a paying user may open images.
        if (!session.getStoredMemKey(this).equals(masterKey) &&
            !session.getStoredMemKey(this).equals(studentKey) &&
            !session.isPaymentUser())
            return;

        ArrayList<ChatMessage> imageList = new ArrayList<>();
        // Only mediaType 1 entries go to the viewer; videos and text rows are skipped.
        for (ChatMessage currentMessage : list) {
            // media type 1 : image
            if (currentMessage.mediaType == 1) {
                imageList.add(currentMessage);
            }
        }
        if (imageList.size() > 0) {
            String pathList[] = new String[imageList.size()];
            String dateList[] = new String[imageList.size()];
            String imageProfileNameList[] = new String[imageList.size()];

            int position = 0;
            int i = 0;
            // position ends as the index of the last image whose text equals the tapped one: for
            // images A and B, tapping B gives position 1. View types other than 1 to 4 leave that
            // name entry null.
            for (ChatMessage mediaMessage : imageList) {
                pathList[i] = mediaMessage.text;
                dateList[i] = mediaMessage.dateText;

                switch (mediaMessage.viewType) {
                    case 1:
                    case 2:
                        imageProfileNameList[i] = (homeworkStudent + " " + "학생");
                        break;
                    case 3:
                    case 4:
                        imageProfileNameList[i] = (homeworkTeacher + " " + "마스터");
                        break;
                }

                if (message.text.equals(mediaMessage.text))
                    position = i;

                i++;
            }
            Intent intent = new Intent(this, ImageViewActivity.class);

            intent.putExtra("pathList", pathList);
            intent.putExtra("dateList", dateList);
            intent.putExtra("imageProfileNameList", imageProfileNameList);
            intent.putExtra("position", position);

            startActivity(intent);
        }
    }


    @Override
    public void onCancelMessage(ChatMessage message) {
        if ((System.currentTimeMillis() - lastClickTime) < 500)
            return;

        lastClickTime = System.currentTimeMillis();

        if (!session.getStoredMemKey(this).equals(masterKey) &&
            !session.getStoredMemKey(this).equals(studentKey) &&
            !session.isPaymentUser())
            return;

        // media type 1 : image, 2 : video
        if (message.mediaType == 1) {
            Intent mediaActivity = new Intent(this, ImageViewActivity.class);
            mediaActivity.putExtra("intent_image_path", message.text);
            startActivity(mediaActivity);
        } else if (message.mediaType == 2) {
            final String key = message.text;
            if (key == null || key.isEmpty()) {
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.setMessageRes(R.string.activity_m_chat_video_uploading);
                messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {

                    }
                });
                messageDialog.show(getFragmentManager(), "");
            } else {
                Intent videoPlayActivity = new Intent(this, VideoPlayActivity.class);
                String mediaUrl = ApiHelper.getBratetixPlayUrl(message.uploadKey);

                videoPlayActivity.putExtra("intent_video_play_url", mediaUrl);
                startActivity(videoPlayActivity);
            }
        }

        // The report-cancel check runs after the media branch, so it applies whatever the row's
        // mediaType is.
        switch (message.viewType) {
            case 6:
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.setMessageRes(R.string.activity_m_chat_report_cancel_warning);
                messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        S_QuestionChatActivity.this.reportQuestion();
                    }
                });
                messageDialog.setNegativeButton(R.string.cancel, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                    }
                });
                messageDialog.show(getFragmentManager(), "");
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Intent intent;

        switch (requestCode) {
            case 265:
                // Result 265 from a profile screen forwards the picked master key, name and
                // subject list to this activity's caller and closes the screen.
                if (resultCode != RESULT_OK || data == null || !data.hasExtra("intent_for_question_master_key"))
                    break;

                intent = new Intent();
                intent.putExtra("intent_for_question_master_key", data.getStringExtra("intent_for_question_master_key"));
                intent.putExtra("intent_for_question_master_name", data.getStringExtra("intent_for_question_master_name"));
                intent.putExtra("intent_for_question_subject_list", data.getStringExtra("intent_for_question_subject_list"));

                setResult(RESULT_OK, intent);
                finish();
                break;
            case 275:
            case 274:
                if ((resultCode == RESULT_OK) && (data != null) && data.hasExtra("intent_gallery_image_path_list")) {
                    pendingImages.clear();

                    String pathList[] = data.getStringArrayExtra("intent_gallery_image_path_list");
                    // Each picked path becomes a ChatMessage in pendingImages and the upload
                    // starts with the first; the rest follow one by one from onComplete. An empty
                    // array or an empty first path queues nothing.
                    if ((pathList.length > 0) && (pathList[0].length() > 0)) {
                        for (String path : pathList) {
                            long messageTime = System.currentTimeMillis();
                            ChatMessage messageData = chatAdapter.createMessage(1, 1, messageTime, path, null);
                            pendingImages.add(messageData);
                        }
                        pendingIndex = 0;
                        sendNextImage();
                    }
                    // Returning here leaves needsReload as the camera or gallery button left it,
                    // so onResume does not reload during the upload.
                    return;
                }
                // A cancelled pick, or a result without the path extra, sets needsReload so
                // onResume reloads the thread.
                needsReload = true;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The 500 ms gate and the busy check run before the switch, so even the close button is
        // ignored while a request is pending.
        if ((System.currentTimeMillis() - lastClickTime) < 500)
            return;

        lastClickTime = System.currentTimeMillis();

        if (requestBusy)
            return;

        Intent intent;
        DialogFragment messageDialog = null;

        switch (view.getId()) {
            case R.id.ibtn_close:
                onBackPressed();

                break;
            case R.id.ibtn_input_more:
                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);

                // Toggles the media picker; in mode 2 the rating frame swaps places with it.
                if (mediaTypeFrame.getVisibility() == View.VISIBLE) {
                    mediaTypeFrame.setVisibility(View.GONE);
                    if (showInputFrame)
                        ratingFrame.setVisibility(View.VISIBLE);
                } else {
                    mediaTypeFrame.setVisibility(View.VISIBLE);
                    if (showInputFrame)
                        ratingFrame.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_chat_refresh:
                reloadQuestion();
                break;
            case R.id.btn_input_send:
                String sendText = inputText.getText().toString();
                String onlyText = sendText.replace(" ", "");

                // The trimmed text is checked against the cached word list; any matches are shown
                // in a dialog displayed after the switch, and nothing is sent.
                String badWords = QubeUtils.extractTags(sendText.trim(), WordList.getCachedWords());
                if (badWords.length() > 0) {
                    messageDialog = new MessageDialog();
                    ((MessageDialog) messageDialog).setMessage(getString(R.string.error_word_filter) + "\n" + badWords);
                    ((MessageDialog) messageDialog).setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                        }
                    });
                    break;
                }

                // Text made only of spaces is not sent; only ' ' is stripped, so tabs or newlines
                // alone still count as content.
                if (sendText.length() > 0 && onlyText.length() > 0) {
                    long messageTime = System.currentTimeMillis();
                    ChatMessage messageData = chatAdapter.createMessage(1, 0, messageTime, sendText, null);

                    sendTextMessage(messageData);

                    InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                }
                break;
            case R.id.ll_btn_rating:
                // Hide Keyboard
                imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);

                loadHashTags();
                break;
            case R.id.tv_btn_sm_qna_report:
                // Hide Keyboard
                imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);

                loadCommonCodes();
                break;
            case R.id.ibtn_delete:
                // The confirm dialog is shown after the switch; its delete button runs
                // deleteQuestion.
                messageDialog = new MessageDialog();
                ((MessageDialog)messageDialog).setMessage(getString(R.string.alert_s_chat_delete));
                ((MessageDialog)messageDialog).setPositiveButton(R.string.delete, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        S_QuestionChatActivity.this.deleteQuestion();
                    }
                });
                ((MessageDialog)messageDialog).setNegativeButton(R.string.cancel, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                    }
                });
                break;
            case R.id.btn_media_camera:
                mediaTypeFrame.setVisibility(View.GONE);
                if (showInputFrame)
                    ratingFrame.setVisibility(View.VISIBLE);

                // Cleared so that returning from the camera does not reload over the upload that
                // onActivityResult starts.
                needsReload = false;
                intent = new Intent(this, CameraActivity.class);
                intent.putExtra("intent_camera_media_type", 1);
                intent.putExtra("intent_photo_result_set", false);
                this.startActivityForResult(intent, 275);
                break;
            case R.id.btn_media_gallery:
                mediaTypeFrame.setVisibility(View.GONE);
                if (showInputFrame)
                    ratingFrame.setVisibility(View.VISIBLE);

                needsReload = false;
                intent = new Intent(this, GalleryGridActivity.class);
                // The gallery allows at most 5 images per pick, so one upload batch has at most 5
                // entries.
                intent.putExtra("intent_gallery_select_max_count", 5);
                intent.putExtra("intent_photo_result_set", false);
                this.startActivityForResult(intent, 274);
                break;
            default:
                // Includes the progress overlay, which is registered here only so it swallows taps
                // while it is visible.
                return;
        }

        if (messageDialog != null) {
            messageDialog.show(getFragmentManager(), "");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keyboard stays hidden when the screen opens, so the first layout pass records the
        // full height.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_s_question_chat);

        Intent intent = getIntent();
        // Each extra is optional; a missing question key leaves questionKey empty.
        if (intent.hasExtra("intent_question_key"))
            questionKey = getIntent().getStringExtra("intent_question_key");
        if (intent.hasExtra("intent_question_first"))
            firstQuestion = getIntent().getBooleanExtra("intent_question_first", false);
        if (intent.hasExtra("intent_question_mode"))
            masterMode = getIntent().getBooleanExtra("intent_question_mode", false);
        if (intent.hasExtra("intent_question_tablet"))
            getIntent().getBooleanExtra("intent_question_tablet", false);

        final View rootLayout = findViewById(R.id.rootLayout);
        // Detects the soft keyboard from changes in the root view's height and keeps the list
        // scrolled to the newest message.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int height;
            @Override
            public void onGlobalLayout() {
                int currentHeight = rootLayout.getHeight();
                // Acts only when the height actually changes.
                if (currentHeight == height)
                    return;

                height = currentHeight;
                // An orientation change resets the stored maximum so the keyboard-closed height is
                // learned again for the new orientation.
                if (getResources().getConfiguration().orientation != lastOrientation) {
                    lastOrientation = getResources().getConfiguration().orientation;
                    maxViewHeight = 0;
                }

                if (currentHeight >= maxViewHeight)
                    maxViewHeight = currentHeight;

                // A zero height, seen before layout, is recorded but not acted on.
                if (currentHeight == 0)
                    return;

                // a smaller height than the largest seen means the soft keyboard is shown
                if (maxViewHeight > currentHeight) {
                    layoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);

                    ratingFrame.setVisibility(View.GONE);
                    mediaTypeFrame.setVisibility(View.GONE);
                } else {
                    // Keyboard closed: the rating frame comes back only in mode 2.
                    layoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
                    if (showInputFrame)
                        ratingFrame.setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.ibtn_close).setOnClickListener(this);

        deleteButton = (ImageButton)findViewById(R.id.ibtn_delete);
        deleteButton.setOnClickListener(this);

        topFrame = (LinearLayout) findViewById(R.id.ll_top_frame);

        reportButton = (TextView) findViewById(R.id.tv_btn_sm_qna_report);
        reportButton.setOnClickListener(this);

        inputFrame = (LinearLayout) findViewById(R.id.ll_input_frame);
        ratingFrame = (LinearLayout) findViewById(R.id.ll_btn_rating);
        ratingFrame.setVisibility(View.GONE);
        ratingFrame.setOnClickListener(this);
        mediaTypeFrame = (LinearLayout) findViewById(R.id.ll_media_type_frame);

        ImageButton btnInputMore = (ImageButton) findViewById(R.id.ibtn_input_more);
        btnInputMore.setOnClickListener(this);

        inputText = (EditText) findViewById(R.id.et_input_text);
        reviewFrame = (LinearLayout)findViewById(R.id.ll_review);

        Button btnInputSend = (Button) findViewById(R.id.btn_input_send);
        btnInputSend.setOnClickListener(this);

        Button btnCamera = (Button) findViewById(R.id.btn_media_camera);
        Button btnGallery = (Button) findViewById(R.id.btn_media_gallery);
        btnCamera.setOnClickListener(this);
        btnGallery.setOnClickListener(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();

        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Half the screen width is passed to ChatAdapter.
        final int width = (displayMetrics.widthPixels / 2);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_chat_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        refreshButton = (TextView) findViewById(R.id.tv_chat_refresh);
        refreshButton.setOnClickListener(this);

        chatList = (RecyclerView) findViewById(R.id.rv_chat_list);
        chatList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayout.VERTICAL);

        chatAdapter = new ChatAdapter(this, width, this, this);
        chatList.setAdapter(chatAdapter);

        chatList.setLayoutManager(layoutManager);

        progressFrame = (FrameLayout) findViewById(R.id.fl_progress);
        progressFrame.setOnClickListener(this);

        // First detail request; detailState starts at 0, so this sends request 19.
        loadQuestionDetail();
    }

    @Override
    protected void onDestroy() {
        // Cancels any in-flight task before the activity goes away.
        cancelRequest();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // needsReload is true after any completed or failed request, so coming back from another
        // screen reloads the thread, except after the camera or gallery pick.
        if (needsReload) {
            reloadQuestion();
        }
    }
}
