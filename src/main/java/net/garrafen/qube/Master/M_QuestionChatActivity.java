/*
 * Shows one question's chat history and review, loads it from the server and reacts to taps on
 * messages, reports, ratings and the close button. onCreate builds the message list and starts the
 * detail load, and requestQuestionDetail, sendRequest and the DownloadCallback methods run it as a
 * short sequence. Only one DownloadTask is in flight at a time, guarded by requestInProgress, and
 * its API code is kept in requestCode. onSuccess picks the response handler by that code, and
 * onComplete clears the guard and moves the detail sequence on. targetMemKey and memKey come from
 * the detail response and later gate media viewing and fill the report and notify requests.
 */
package net.garrafen.qube.Master;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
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
import net.garrafen.qube.R;
import net.garrafen.qube.Media.ImageViewActivity;
import net.garrafen.qube.Media.VideoPlayActivity;
import net.garrafen.qube.Student.CompleteDialog;
import net.garrafen.qube.Student.RatingDialog;
import net.garrafen.qube.Student.ReportDialog;
import net.garrafen.qube.Student.StudentMarker;
import net.garrafen.qube.chat.ChatAdapter;
import net.garrafen.qube.chat.ChatMessage;
import net.garrafen.qube.chat.SubjectText;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen built around a single question, named by the intent_question_key extra. It acts as the
 * adapter's action and message listener, the report and rating dialogs' callback target, and the
 * network task's callback, so every server round trip comes back here.
 */
public class M_QuestionChatActivity extends BaseActivity implements View.OnClickListener, ChatAdapter.ActionListener,
        ReportDialog.OnReportSubmitListener, RatingDialog.OnRatedListener, DownloadCallback<String>,
        ChatAdapter.MessageListener, StudentMarker, SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Owns the rendered message list; loadHistory fills it from the detail response and later
     * calls append or remove cancel and loading rows.
     */
    private ChatAdapter chatAdapter;
    private RecyclerView chatList;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Kept as a field so handlers can scroll to the last item after the list changes.
     */
    private LinearLayoutManager layoutManager;

    /**
     * Review strip with five star images and a hashtag line; hidden when the question has no star
     * rating.
     */
    private LinearLayout reviewLayout;
    private TextView hashTagView;

    /**
     * Overlay shown while the detail request runs; hidden once pageIndex turns negative or an
     * error arrives.
     */
    private FrameLayout progressLayout;

    /*  요청 데이터 및 콜백 변수들  */
    private String questionKey = "";
    /**
     * Set by onRated before the rating request goes out, and read back by bindReviewView when that
     * request succeeds.
     */
    private String hashTag;
    /**
     * Star value from the rating dialog, read by bindReviewView to choose full, half and empty
     * stars.
     */
    private float starRating;

    // Keep a reference to the DownloadTask object so that it can be canceled.
    private DownloadTask requestTask;

    // An integer code about request type (see ApiHelper)
    private int requestCode;

    /**
     * Shared session singleton that supplies the encrypted key, member key and member type for
     * every request body.
     */
    private MemberSession session = MemberSession.getInstance();

    /**
     * Representative master's key from the detail response's RepMasterKey. It stays empty until
     * the first detail load succeeds, so the access checks and report or notify requests before
     * then use an empty key.
     */
    private String targetMemKey = "";
    /**
     * Master name passed to the rating dialog; filled only when the detail response carries master
     * info.
     */
    private String repMasterName = "";
    /**
     * Key of the member who asked the question, taken from QuestionInfo; compared with the stored
     * member key to find out whether the viewer owns the question.
     */
    private String memKey = "";
    private String univClass = "";

    /**
     * True only when the intent asks for it; the completion dialog is shown once, after the detail
     * load finishes, and the flag is then cleared.
     */
    private boolean firstVisit = false;

    /**
     * One timestamp shared by onClick, onImageClick and onCancelMessage, so a tap in any of them
     * blocks all three for 500 ms.
     */
    private long lastClickTime = 0;

    /**
     * Set in sendRequest and cleared in onComplete; while it is true, new requests are dropped
     * without notice and onClick ignores taps.
     */
    private boolean requestInProgress = false;

    // 내용 받아오는 인덱스
    private int pageIndex = 0;

    // Selected message
    private ChatMessage selectedMessage = null;

    /**
     * Loads the question detail as a one-page sequence. pageIndex 0 sends request 19 and moves to
     * 1. The next call, made from onComplete, finds 1 and sets -1 to mark loading finished. Any
     * negative index makes the call a no-op until it is set back to 0.
     */
    private void requestQuestionDetail() {
        // Makes the call a no-op after the sequence finished or after onError set -1.
        if ( pageIndex < 0 ) return;

        // The overlay is also shown on the finishing call; onComplete hides it again right after,
        // because pageIndex is then negative.
        progressLayout.setVisibility(View.VISIBLE);

        try {
            JSONObject requestData = null;

            if ( pageIndex == 0 ) {
                JSONObject objectRequestQuestionDtl = new JSONObject();
                objectRequestQuestionDtl.put("enc_key", session.getEncKey(this));
                objectRequestQuestionDtl.put("mem_key", session.getStoredMemKey(this));
                objectRequestQuestionDtl.put("mem_type", session.getMemberTypeName(this));
                objectRequestQuestionDtl.put("QuestionKey", questionKey);

                requestData = new JSONObject();
                requestData.put("requestQuestionDtl", objectRequestQuestionDtl);

                // If another request is still running, sendRequest drops this one, but pageIndex
                // still advances below.
                sendRequest(19, requestData);
            } else {
                // Second call in the sequence: no second page exists, so the index is marked
                // finished.
                pageIndex = -1;
            }

            // Trace: 0 sends request 19 and becomes 1; the next call finds 1, sets -1 and is not
            // incremented, so it stays negative.
            if ( pageIndex >= 0 ) ++pageIndex;
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the detail sequence from page 0 and sends request 19 again.
     */
    private void resetAndRequestDetail() {
        pageIndex = 0;
        requestQuestionDetail();
    }

    /**
     * Sends API 76 for this question and its representative master. On success the case 76 handler
     * drops the last list row and sets pageIndex to 0, so the detail is loaded again.
     */
    private void requestNotifyQuestion() {
        try {
            JSONObject objectNotifyQuestion = new JSONObject();
            objectNotifyQuestion.put("enc_key", session.getEncKey(this));
            objectNotifyQuestion.put("mem_key", session.getStoredMemKey(this));
            objectNotifyQuestion.put("QuestionKey", questionKey);
            objectNotifyQuestion.put("TargetMemKey", targetMemKey);

            JSONObject requestData = new JSONObject();
            requestData.put("requestNotifyQuestion", objectNotifyQuestion);

            sendRequest(76, requestData);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so the values outlive this activity and are shared with any later instance. They are
     * reset whenever the orientation changes.
     */
    static int maxLayoutHeight = 0;
    static int lastOrientation = -1;

    /**
     * Redraws the review strip from starRating and hashTag, the values stored by onRated, after
     * the rating request succeeds.
     */
    private void bindReviewView() {
        reviewLayout.setVisibility(View.VISIBLE);
        hashTagView = (TextView) findViewById(R.id.tv_review_hash);

        ImageView[] starViews = {(ImageView)findViewById(R.id.iv_review_star_1),
                (ImageView)findViewById(R.id.iv_review_star_2),
                (ImageView)findViewById(R.id.iv_review_star_3),
                (ImageView)findViewById(R.id.iv_review_star_4),
                (ImageView)findViewById(R.id.iv_review_star_5)};
        float rating = starRating;
        // Trace for 3.5: fullStarNum 3 and hasHalf 1 draw stars 0 to 2 full, star 3 half and star
        // 4 empty. For 5.0 all five are full. A value over 5 cannot show more than five stars.
        int fullStarNum = (int) rating, hasHalf = (rating - fullStarNum > 0)?1:0;

        for (int i = 0; i < starViews.length; i++) {
            if (i < fullStarNum)
                starViews[i].setImageResource(R.drawable.star_white_rate_full);
            else if (i == fullStarNum && hasHalf == 1)
                starViews[i].setImageResource(R.drawable.star_white_rate_half);
            else
                starViews[i].setImageResource(R.drawable.star_white_rate_empty);
        }
        // An empty tag string clears the hashtag line instead of showing the label alone.
        if (hashTag.isEmpty() || hashTag.equals("")) {
            hashTagView.setText("");
        } else {
            // Trace: "#math #exam" loses its spaces and becomes "#math#exam", and each # then gets
            // a leading space, giving " #math #exam" after the label.
            hashTag = hashTag.replaceAll(" ", "");
            hashTag = hashTag.replaceAll("#", " #");
            hashTagView.setText("해시태그 :" + hashTag);
        }
    }

    /**
     * Called after report, rating and detail responses; its body is empty, so those calls change
     * nothing here.
     */
    private void onReviewChanged() {
    }

    /**
     * Starts one network call for the given API code. The code is stored in requestCode, so
     * starting a second call would send the first response to the wrong handler; the early return
     * keeps that from happening.
     */
    private void sendRequest(int apiIndex, JSONObject requestData) {
        if (requestInProgress)
            return;

        // Cancels any task reference still held before it is replaced by the new one.
        cancelRequest();

        requestInProgress = true;

        // execute the download.
        requestCode = apiIndex;
        requestTask = new DownloadTask(this, requestData);
        // The request path comes from ApiHelper for the stored code, and the JSON body goes into
        // the task's constructor.
        requestTask.execute(new String[]{ApiHelper.buildApiPath(requestCode)});
    }

    @Override
    public void onProgress(int progress, int total) {
    }

    // Callbacks interfaces for ChatMessage
    @Override
    public void onProfileClick(ChatMessage message) {
    }

    @Override
    public void onProfileImageClick(ChatMessage message, String name, String url) {
    }

    /**
     * Opens the image viewer over every image message in the list, starting at the tapped one.
     * Only the question's owner, its representative master or a payment user gets through; for
     * anyone else the tap does nothing.
     */
    @Override
    public void onImageClick(ChatMessage message, ArrayList<ChatMessage> adapter,
            String studentName, String masterName) {
        long currentTime = System.currentTimeMillis();
        // Taps less than 500 ms after the last handled tap are ignored, which stops double
        // launches of the viewer.
        if ( currentTime - lastClickTime < 500 ) return;
        lastClickTime = currentTime;

        if (session.getStoredMemKey(this).equals(targetMemKey)
                || session.getStoredMemKey(this).equals(memKey) || session.isPaymentUser()) {

            ArrayList<ChatMessage> imageList = new ArrayList<ChatMessage>();
            for (ChatMessage msg : adapter) {
                // mediaType 1 marks an image message; only those go into the viewer's list.
                if (msg.mediaType == 1)
                    imageList.add(msg);
            }

            if (imageList.size() > 0) {
                String[] pathList = new String[imageList.size()];
                String[] messageList = new String[imageList.size()];
                String[] imageNameList = new String[imageList.size()];
                int index = 0, pos = 0;

                for (ChatMessage msg : imageList) {
                    pathList[index] = msg.text;
                    messageList[index] = msg.dateText;

                    session.getUserType(this);

                    // 보낸 사람 유형에 따른 표시 이름 설정
                    if (msg.viewType == 1 || msg.viewType == 2)
                        imageNameList[index] = studentName + " 학생";
                    else if (msg.viewType == 3 || msg.viewType == 4)
                        imageNameList[index] = masterName + " 마스터";

                    // The start position is found by matching the image path. Example: images A,
                    // B, C and a tap on B give position 1. If two images share a path, the later
                    // one wins.
                    if (message.text.equals(msg.text))
                        pos = index;

                    ++index;
                }

                Intent intent = new Intent(M_QuestionChatActivity.this, ImageViewActivity.class);
                intent.putExtra("pathList", pathList);
                intent.putExtra("dateList", messageList);
                intent.putExtra("imageProfileNameList", imageNameList);
                intent.putExtra("position", pos);
                startActivity(intent);
            }
        }
    }

    /**
     * Called by the download task to check connectivity; getActiveNetworkInfo returns null when
     * there is no active network.
     */
    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onError(String message) {
        // A negative pageIndex stops further detail requests until it is set back to 0.
        pageIndex = -1;
        // Hides the overlay on failure, because the onComplete path that would normally hide it
        // depends on pageIndex.
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Runs after each request. It clears the busy flag first, so the requestQuestionDetail call
     * below is not dropped by sendRequest's guard. Trace: after request 19, pageIndex is 1; the
     * call sets -1, so the overlay is hidden and the first-visit dialog appears. After a case 76
     * success has reset pageIndex to 0, the same call sends request 19 again.
     */
    @Override
    public void onComplete() {
        requestInProgress = false;
        // Releases the task that just finished, so no reference to it is left for a later cancel.
        cancelRequest();

        requestQuestionDetail();

        if (pageIndex < 0) {
            progressLayout.setVisibility(View.GONE);

            if (firstVisit) {
                firstVisit = false;
                // Any exception raised while showing the dialog is swallowed, so finishing the
                // load does not crash the screen.
                try {CompleteDialog entrySheetDialog = new CompleteDialog();
                    entrySheetDialog.show(getFragmentManager(), "");} catch (Exception e) {}
            }
        }

        // Codes 20 and 65 both lead to onRefresh, which has an empty body.
        switch (requestCode) {
            case 20:
                onRefresh();
                break;
            case 65:
                onRefresh();
                break;
        }
    }

    /**
     * Handles a tap on a message row: it opens the image or video behind it, and for a view type 6
     * row it asks to confirm and then sends the notify request. Access uses the same owner, master
     * or payment-user check as onImageClick.
     */
    @Override
    public void onCancelMessage(final ChatMessage data) {
        long currentTime = System.currentTimeMillis();
        if ( currentTime - lastClickTime < 500 ) return;
        lastClickTime = currentTime;

        if (session.getStoredMemKey(this).equals(targetMemKey)
                || session.getStoredMemKey(this).equals(memKey) || session.isPaymentUser()) {

            // mediaType 1 opens the single image by its path; mediaType 2 is treated as a video.
            if(data.mediaType == 1){
                Intent intent = new Intent(this, ImageViewActivity.class);
                intent.putExtra("intent_image_path", data.text);
                startActivity(intent);
            }else if(data.mediaType == 2){
                // A video message with no text has nothing to play yet, so an OK-only notice is
                // shown instead of the player.
                if (data.text == null || data.text.isEmpty()) {
                    MessageDialog videoUploading = new MessageDialog();
                    videoUploading.setMessageRes(R.string.activity_m_chat_video_uploading);
                    videoUploading.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {

                        }
                    });
                    videoUploading.show(getFragmentManager(), "");
                } else {
                    Intent intent = new Intent(this, VideoPlayActivity.class);
                    // The player URL is built from uploadKey, not text.
                    intent.putExtra("intent_video_play_url", ApiHelper.getBratetixPlayUrl(data.uploadKey));
                    startActivity(intent);
                }
            }

            // Checked apart from the media branch, so a row that is both a media message and view
            // type 6 would open the media and also show this dialog.
            if (data.viewType == 6) {
                MessageDialog alert = new MessageDialog();
                alert.setMessageRes(R.string.activity_m_chat_report_cancel_warning);
                alert.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        // Confirming sends API 76; its success handler removes the last row and
                        // reloads the detail.
                        requestNotifyQuestion();
                    }
                });
                alert.setNegativeButton(R.string.cancel, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {

                    }
                });
                alert.show(getFragmentManager(), "");
            }
        }
    }

    /**
     * Each response wraps its real payload as a JSON string under "d", which is parsed a second
     * time. The handler is chosen by the requestCode stored when the request was sent. Any parse
     * or missing-key exception is only logged, so the screen stays as it was.
     */
    @Override
    public void onSuccess(String operationResult) {
        try {
            JSONObject verifyMessage = new JSONObject(operationResult);

            switch (requestCode) {
                // Report submission result. On success a cancel row is appended and the list
                // scrolls to the end so the row is visible.
                case 57: {
                    String restif = verifyMessage.getString("d");
                    JSONObject jsonNotify = new JSONObject(restif);
                    if (jsonNotify.getString("ResultCode").equals("0000")) {
                        chatAdapter.addCancelMessage();
                        layoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);

                        onReviewChanged();
                    } else {
                        Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // On success, result code 94 goes back to the caller and the screen closes.
                // ResultCode 5005 shows a notice whose OK button calls onRefresh; any other code
                // shows the failure toast.
                case 94: {
                    String restif = verifyMessage.getString("d");
                    JSONObject jsonExit = new JSONObject(restif);
                    String result = jsonExit.getString("ResultCode");
                    if (result.equals("0000")) {
                        setResult(94);
                        finish();
                    } else if (result.equals("5005")) {
                        MessageDialog alert = new MessageDialog();
                        alert.setMessageRes(R.string.alert_s_chat_delete_fail);
                        alert.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                                onRefresh();
                            }
                        });
                        alert.show(getFragmentManager(), "");
                    } else {
                        Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Notify result. On success the last row, the one that offered the cancel, is
                // removed from the list.
                case 76: {
                    String restif = verifyMessage.getString("d");
                    JSONObject jsonExit = new JSONObject(restif);
                    if (jsonExit.getString("ResultCode").equals("0000")) {
                        chatAdapter.removeLastMessage();
                        chatAdapter.notifyDataSetChanged();

                        // onComplete sends the detail request once this one is no longer in flight.
                        pageIndex = 0;
                    } else {
                        Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Both codes share one parse. Only code 20 copies the server's ResultMsg into the
                // selected message's dtlNo.
                case 20:
                case 65: {
                    String restif = verifyMessage.getString("d");
                    JSONObject jsonMessage = new JSONObject(restif);
                    if (jsonMessage.getString("ResultCode").equals("0000")) {
                        if (requestCode == 20)
                            selectedMessage.dtlNo = jsonMessage.getString("ResultMsg");
                    }
                    break;
                }
                // Rating result. On success the review strip is redrawn from the rating and
                // hashtag that onRated stored before sending.
                case 46: {
                    String restif = verifyMessage.getString("d");
                    JSONObject jsonRating = new JSONObject(restif);

                    if (jsonRating.getString("ResultCode").equals("0000")) {
                        onReviewChanged();
                        bindReviewView();
                    } else {
                        Toast.makeText(M_QuestionChatActivity.this,
                                "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Opens the rating dialog with the server's hashtag choices, provided the
                // HashTagList key is present. If the image viewer currently has an instance, the
                // dialog goes on that activity's fragment manager so it appears above the viewer.
                case 58: {
                    String restif = verifyMessage.getString("d");
                    JSONObject jsonHashTag = new JSONObject(restif);
                    if (jsonHashTag.has("HashTagList")) {
                        JSONArray hashTagList = jsonHashTag.getJSONArray("HashTagList");
                        String hashTag = jsonHashTag.getString("HashTag");
                        RatingDialog ratingDialog = new RatingDialog();

                        ratingDialog.setOnRatedListener(this, repMasterName, hashTag, hashTagList);
                        Activity imageViewActivity = (Activity) ImageViewActivity.currentInstance;
                        ratingDialog.show(imageViewActivity != null ? imageViewActivity.getFragmentManager() : getFragmentManager(), "");
                    } else
                        Toast.makeText(M_QuestionChatActivity.this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    break;
                }
                // Detail response. It fills the master fields, decides whether the question can be
                // shown, loads the history into the adapter, draws the review strip and appends
                // the cancel or loading rows that apply.
                case 19: {
                    String data = verifyMessage.getString("d");
                    JSONObject objectVerifyData = new JSONObject(data);

                    JSONObject objectResponseResult = objectVerifyData.getJSONObject("ResponseResult");
                    String resultCode = objectResponseResult.getString("ResultCode");

                    JSONObject questionInfo = null;
                    JSONObject masterInfo = null;

                    // QuestionInfo can be missing or JSON null; it is left null and the check
                    // below then closes the screen.
                    if (!objectVerifyData.isNull("QuestionInfo")) {
                        questionInfo = objectVerifyData.getJSONObject("QuestionInfo");
                    }

                    String univName = "";
                    // These fields also feed the image access check, the report and notify
                    // requests and the rating dialog title.
                    if (!objectVerifyData.isNull("QuestionDtlMasterInfo")) {
                        masterInfo = objectVerifyData.getJSONObject("QuestionDtlMasterInfo");

                        targetMemKey = masterInfo.getString("RepMasterKey");
                        repMasterName = masterInfo.getString("RepMasterName");
                        univName = masterInfo.getString("UnivName");
                        univClass = masterInfo.getString("UnivClass");
                    }

                    // 문의 내용이 없거나 결과 코드가 0000, 1002, 1006 이 아니면 메시지를 보여주고 화면을 닫습니다.
                    if ( ( questionInfo == null ) || !(
                            resultCode.equals("0000") ||
                                    resultCode.equals("1002") ||
                                    resultCode.equals("1006")
                    ) ) {
                        // The server's own message is shown, except for ResultCode 1004, which
                        // gets a fixed text.
                        String errorMsg = objectResponseResult.getString("ResultMsg");

                        if ( resultCode.equals("1004") ) {
                            errorMsg = "질문이 삭제되었습니다.";
                        }

                        MessageDialog alert = new MessageDialog();
                        alert.setMessage(errorMsg);
                        // With the dialog not cancelable, its OK button, which finishes the
                        // activity, is the only way out.
                        alert.setCancelable(false);
                        alert.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                                finish();
                            }
                        });
                        alert.show(getFragmentManager(), "");

                        // Returning here skips the history load and the rest of the case.
                        return;
                    }

                    SubjectText student = new SubjectText();
                    SubjectText master = new SubjectText();

                    memKey = questionInfo.getString("mem_key");
                    student.title = questionInfo.getString("mem_key");
                    student.description = questionInfo.getString("MemName");

                    String areaName = questionInfo.getString("DomName");
                    String className = questionInfo.getString("SubName");
                    String schoolGrade = questionInfo.getString("Class");

                    // Trace: SubName "Math" with Class "2" gives "Math 2등급". An empty SubName with
                    // DomName "Science" and Class "-" gives only "Science", because "-" and empty
                    // grades are left out.
                    String gradeFlag = "";

                    if (!className.isEmpty())
                        gradeFlag += className;
                    else
                        gradeFlag += areaName;

                    if (!schoolGrade.isEmpty() && !schoolGrade.equals("-"))
                        gradeFlag += " " + schoolGrade + "등급";

                    student.code = gradeFlag;
                    student.description = questionInfo.getString("MemName");

                    if (!objectVerifyData.isNull("QuestionDtlMasterInfo")) {
                        master.title =  masterInfo.getString("RepMasterKey");
                        master.description = masterInfo.getString("RepMasterName");
                    }

                    // Without master info both parts are empty and the code becomes "/".
                    master.code = String.format("%s/%s", univName, univClass);

                    // If this array is missing, getJSONArray throws and the outer handler only
                    // logs it, so no history is loaded.
                    JSONArray chatMessage = objectVerifyData.getJSONArray("QuestionDtlDataList");

                    chatAdapter.loadHistory(student, master, chatMessage);

                    // An empty Star string means no review yet, so the strip is hidden. Otherwise
                    // the stars are drawn the same way as in bindReviewView.
                    String starRating = questionInfo.getString("Star");
                    if (starRating.isEmpty() || starRating.equals("")) {
                        reviewLayout.setVisibility(View.GONE);
                    } else {
                        reviewLayout.setVisibility(View.VISIBLE);
                        hashTagView = (TextView) findViewById(R.id.tv_review_hash);
                        ImageView[] starViews = {(ImageView) findViewById(R.id.iv_review_star_1),
                                (ImageView) findViewById(R.id.iv_review_star_2),
                                (ImageView) findViewById(R.id.iv_review_star_3),
                                (ImageView) findViewById(R.id.iv_review_star_4),
                                (ImageView) findViewById(R.id.iv_review_star_5)};
                        // A non-numeric Star value throws here; the outer catch then skips the
                        // flag handling and the final scroll as well.
                        float rating = Float.parseFloat(starRating);
                        int fullStarNum = (int) rating, hasHalf = (rating - fullStarNum > 0) ? 1 : 0;

                        for (int i = 0; i < starViews.length; i++) {
                            if (i < fullStarNum)
                                starViews[i].setImageResource(R.drawable.star_white_rate_full);
                            else if (i == fullStarNum && hasHalf == 1)
                                starViews[i].setImageResource(R.drawable.star_white_rate_half);
                            else
                                starViews[i].setImageResource(R.drawable.star_white_rate_empty);
                        }

                        String hashTag = questionInfo.getString("HashTag");
                        // Same hashtag formatting as bindReviewView: spaces removed, then a space
                        // added before each #.
                        hashTagView.setText((hashTag.isEmpty() || hashTag.equals("")) ? "" : "해시태그 :" + hashTag.replaceAll(" ", "").replaceAll("#", " #"));
                    }

                    String flag = questionInfo.getString("QstFlg");
                    String evalFlag = questionInfo.getString("MasterEvalYn");
                    String notifyFlag = questionInfo.getString("Singo");
                    String enterDate= questionInfo.getString("EnterDt");

                    // Only the question's owner gets these rows. A Singo flag of "Y" hides the
                    // review and appends the cancel row. Otherwise, if the master is not yet
                    // evaluated and QstFlg is neither D nor G, the student header gets the
                    // session's VIP flag as its hint.
                    if (memKey.equals(session.getStoredMemKey(this))) {
                        if (notifyFlag.equals("Y")) {
                            reviewLayout.setVisibility(View.GONE);
                            chatAdapter.addCancelMessage();
                        }else if(!evalFlag.equals("Y") && !flag.equals("D") && !flag.equals("G"))
                            student.hint = session.getVipFlag();
                    }

                    // The loading row is added only for QstFlg N with a real entry date. A JSON
                    // null read with getString comes back as the text "null", which is why that
                    // text is also excluded.
                    if(flag.equals("N") && enterDate!=null && !enterDate.equals("null") && !enterDate.isEmpty())
                        chatAdapter.addLoadingMessage();

                    onReviewChanged();

                    layoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);

                    break;
                }
                // Report reasons list. On success it opens the report dialog, whose onSubmit
                // callback sends request 57.
                case 32: {
                    String restif = verifyMessage.getString("d");
                    JSONObject jsonNotify = new JSONObject(restif);
                    JSONObject jsonReason = jsonNotify.getJSONObject("ResponseResult");
                    if (jsonReason.getString("ResultCode").equals("0000")) {
                        JSONArray reasonList = jsonNotify.getJSONArray("CommonCodeList");

                        ReportDialog reportDialog = new ReportDialog();
                        reportDialog.setReportTarget(this, reasonList);
                        reportDialog.show(getFragmentManager(), "");
                    } else {
                        Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("S_QuestionChatActivity", e.toString());
        }
    }

    /**
     * Empty body. Swipe refresh is disabled in onCreate, and codes 20 and 65 and the 5005 dialog
     * still call it.
     */
    @Override
    public void onRefresh() {
    }

    /**
     * Callback from the report dialog. It sends API 57 with the chosen reason, the free text,
     * TargetFlg "S" and the representative master's key.
     */
    @Override
    public void onSubmit(String reason, String msgEtc) {
        try {
            JSONObject objectNotifyStudent = new JSONObject();
            objectNotifyStudent.put("enc_key", session.getEncKey(this));
            objectNotifyStudent.put("mem_key", session.getStoredMemKey(this));
            objectNotifyStudent.put("Reason", reason);
            objectNotifyStudent.put("EtcString", msgEtc);
            objectNotifyStudent.put("QuestionKey", questionKey);
            objectNotifyStudent.put("TargetFlg", "S");
            objectNotifyStudent.put("TargetMemKey", targetMemKey);

            JSONObject requestData = new JSONObject();
            requestData.put("requestNotifyQuestion", objectNotifyStudent);

            sendRequest(57, requestData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The values are stored before sending so that case 46 can redraw from them. They are kept
     * even if the request is dropped or fails.
     */
    @Override
    public void onRated(float rating, String hashTag) {
        try {
            this.hashTag = hashTag;
            this.starRating = rating;

            JSONObject requestEval = new JSONObject();
            requestEval.put("enc_key",session.getEncKey(this));
            requestEval.put("mem_key",session.getStoredMemKey(this));
            requestEval.put("mem_type",session.getMemberTypeName(this));
            requestEval.put("QuestionKey",questionKey);
            requestEval.put("Star",rating);
            requestEval.put("HashTag", hashTag);

            JSONObject requestData = new JSONObject();
            requestData.put("requestQuestionEval",requestEval);

            sendRequest(46, requestData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*  액티비티 처리 관련 메소드   */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 265) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (data.hasExtra("intent_for_question_master_key")) {
                        Intent intent = new Intent();
                        intent.putExtra("intent_for_question_master_key", data.getStringExtra("intent_for_question_master_key"));
                        intent.putExtra("intent_for_question_master_name", data.getStringExtra("intent_for_question_master_name"));
                        intent.putExtra("intent_for_question_subject_list", data.getStringExtra("intent_for_question_subject_list"));
                        setResult(RESULT_OK, intent);
                        onBackPressed();
                    }
                }
            }
        }
    }

    /*  클릭 처리 메서드    */
    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        if ( currentTime - lastClickTime < 500 ) return;
        lastClickTime = currentTime;

        if ( requestInProgress ) return;

        switch (v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;
        }
    }

    /**
     * cancel(true) allows the running task to be interrupted. The reference is kept, so a later
     * call cancels the same task again.
     */
    public void cancelRequest() {
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    /*  액티비티 라이프사이클 잡는 메서드들   */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_m_question_chat);

        Intent intent = getIntent();
        if (intent.hasExtra("intent_question_key"))
            questionKey = getIntent().getStringExtra("intent_question_key");
        if (intent.hasExtra("intent_question_first"))
            firstVisit = getIntent().getBooleanExtra("intent_question_first", false);
        if (intent.hasExtra("intent_question_mode"))
            getIntent().getBooleanExtra("intent_question_mode", false);

        // 화면의 변화를 감지하는 감지자
        final View rootLayout = findViewById(R.id.rootLayout);

        // Scrolls to the newest message whenever the root view's height changes, for example when
        // the window is resized.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                int currentHeight = rootLayout.getHeight();

                // Layout passes that leave the height unchanged are skipped, so the list is not
                // scrolled on every pass.
                if ( currentHeight == lastHeight ) {
                    return;
                }

                lastHeight = currentHeight;

                // The largest height seen is tracked per orientation, so a rotation starts it
                // again from 0.
                if ( getResources().getConfiguration().orientation != lastOrientation ) {
                    lastOrientation = getResources().getConfiguration().orientation;
                    maxLayoutHeight = 0;
                }

                // Update maximum layout height
                if (lastHeight >= maxLayoutHeight) {
                    maxLayoutHeight = lastHeight;
                }

                if (lastHeight != 0) {
                    int storedHeight = maxLayoutHeight;
                    layoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
                }

            }
        });

        findViewById(R.id.ibtn_close).setOnClickListener(this);

        reviewLayout = (LinearLayout) findViewById(R.id.ll_review);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Half the screen width in pixels is given to the adapter; for example, a 1080-pixel-wide
        // screen gives 540.
        int middleScreenWidth = displayMetrics.widthPixels / 2;

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.srl_chat_layout);
        // Pull-to-refresh is turned off, so onRefresh is not triggered by a swipe.
        swipeLayout.setEnabled(false);

        chatList = (RecyclerView) findViewById(R.id.rv_chat_list);
        chatList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        chatAdapter = new ChatAdapter(this, middleScreenWidth,
                (ChatAdapter.ActionListener) this, (ChatAdapter.MessageListener) this);

        chatList.setAdapter(chatAdapter);
        chatList.setLayoutManager(layoutManager);


        progressLayout = (FrameLayout) findViewById(R.id.fl_progress);

        // The first call of the detail sequence; onComplete makes the second one.
        requestQuestionDetail();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the running request when the screen is destroyed, before the base class teardown.
        cancelRequest();
        super.onDestroy();

    }
}
