/*
 * Runs the chat screen for one question between the answering master and the asking student: it
 * loads the question and its message history, picks a screen mode, counts down the answer time,
 * and sends text, images and videos. Every request is a DownloadTask with this activity as
 * callback. currentRequestCode is set just before the task runs, handleServerResponse (reached
 * through onSuccess) parses the reply by that code, and onComplete decides what runs next from the
 * state the parser left. A load chain driven by loadStep fetches details (19), elapsed time (55)
 * and status (125) in turn, and uploads chain the same way through uploadUrl, uploadFileKey and
 * pendingMediaList. isRequestPending keeps sendRequest from starting a second request while one is
 * pending, and applyScreenState shows the screenMode chosen mostly from the detail reply.
 */
package net.garrafen.qube.Master;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import net.garrafen.qube.Media.CameraActivity;
import net.garrafen.qube.Media.GalleryGridActivity;
import net.garrafen.qube.Media.ImageViewActivity;
import net.garrafen.qube.Media.VideoPlayActivity;
import net.garrafen.qube.Student.S_MasterViewActivity;
import net.garrafen.qube.Student.S_MyViewActivity;
import net.garrafen.qube.Student.S_StudentViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 마스터 답변 채팅 화면
 */
public class M_AnswerChatActivity extends BaseActivity implements View.OnClickListener, ChatAdapter.ActionListener,
        ReportDialog.ReportListener, RatingDialog.RatingListener,
        DownloadCallback, ChatAdapter.MessageListener, SwipeRefreshLayout.OnRefreshListener, QuestionReportDialog.ReportSubmitListener {
    /* ========== 최대 창 높이 (키보드 감지용) ========== */
    static int maxWindowHeight;
    /**
     * Both fields are static, so every instance of this screen shares them. maxWindowHeight holds
     * the tallest root height seen so far, and the layout listener compares against it to tell
     * whether the keyboard is open. lastOrientation starts at -1, which matches no real
     * orientation, so the first layout always records the orientation and resets the maximum.
     */
    static int lastOrientation = -1;

    /* ========== UI ========== */
    private boolean isViewBlockChat;              // 보기 전용 채팅 여부
    private ImageButton closeButton;              // 채팅창 닫기 버튼
    private LinearLayout topFrame;                // 상단 프레임
    private FrameLayout explanationModeFrame;     // 답변 모드 프레임
    private TextView timerText;                   // 타이머 텍스트
    private TextView qnaReportButton;             // "Q&A 신고" 버튼
    private LinearLayout inputFrame;              // 텍스트 작성창 프레임
    private LinearLayout ratingFrame;             // "별점 평가" 버튼 프레임
    private LinearLayout mediaTypeFrame;          // 미디어 선택창
    private EditText inputText;
    private LinearLayout reportFrame;             // 신고화면 프레임
    private SwipeRefreshLayout chatRefreshLayout;  // 채팅창 갱신
    private TextView refreshText;                 // 채팅창 갱신 텍스트
    private RecyclerView chatList;
    private ChatAdapter chatAdapter;
    private LinearLayoutManager chatLayoutManager;
    private FrameLayout progressFrame;            // 프로그래스 프레임
    private LinearLayout reviewLayout;            // 별점 평가 프레임
    private TextView hashTagText;                 // 해쉬태그 내용

    /* ========== 서버 요청 관리 ========== */
    private DownloadTask currentTask;       // 현재 실행 중인 요청 task
    /**
     * This is the only key handleServerResponse and onComplete use to tell replies apart. It must
     * be set before each execute, because a reply is parsed under whatever code was set last, even
     * if that request was started elsewhere.
     */
    private int currentRequestCode;         // 현재 요청 코드
    /**
     * One timestamp is shared by onClick, onBackPressed, onImageClick and onCancelMessage, so a
     * tap on any of them blocks the others for 500 ms too.
     */
    private long lastClickTime = 0;         // 버튼 연타 방지

    /* ========== 상태 변수 ========== */
    private String questionKey = "";              // 질문 키
    private MemberSession session = MemberSession.getInstance();
    /**
     * The values follow applyScreenState: 0 read-only, 1 answering with the timer running, 2
     * answer submitted, 3 answered and awaiting rating, and 4 or 5 evaluated. It stays 0 until a
     * reply sets it.
     */
    private int screenMode = 0;                   // 화면 상태 (applyScreenState 참고)
    /**
     * This is true only in mode 3. The keyboard listener and the media buttons check it before
     * showing the rating button again, so the button comes back only in the mode that owns it.
     */
    private boolean isBottomBarVisible = false;   // 하단 영역 표시 상태
    /**
     * This multiplies the 20-minute allowance in the code 55 reply. It keeps its default of 1
     * until the code 19 reply sets it from QstCnt, and step 19 always runs before step 55.
     */
    private int questionCount = 1;                // 현재 질문의 질문횟수
    /**
     * Set only by the code 55 reply. timerRunnable subtracts the time that has passed since
     * timerStartTime from it, and applyScreenState refuses mode 1 when it is zero or less.
     */
    private int remainingTime = 0;                // 남은 답변 시간(ms)
    private String targetMemberKey = "";          // 질문자 키
    private String memberName = "";               // 질문자 이름
    /**
     * This stays empty until the detail reply carries QuestionDtlMasterInfo. An empty or foreign
     * key puts the screen in read-only mode 0. It also decides who may open images and videos.
     */
    private String masterKey = "";                // 마스터 키
    private String masterUnivClass = "";          // 마스터 학년(UnivClass)
    /**
     * Filled from the detail reply's Star field, or reset to 0 when that field is empty.
     * onTagsSelected sends it as Star, and updateReviewView draws the stars from it.
     */
    private float starRating = 0;
    /**
     * Holds either the normalised tag text from the detail reply or the raw tags picked in the
     * rating dialog. updateReviewView re-normalises it before showing it.
     */
    private String hashTag = "";
    /**
     * A non-null value means a video upload URL has arrived (code 60) and the file still has to be
     * posted there. onComplete checks this before anything else.
     */
    private String uploadUrl = null;
    /**
     * Stays set through the upload to uploadUrl. A non-null value with a null uploadUrl makes
     * onComplete call submitMediaPath. The code 20/65 reply clears it, which ends the video chain.
     */
    private String uploadFileKey = null;
    /**
     * A guard so the two-minute dialog opens once even though timerRunnable passes through the
     * warning window on several 500 ms ticks.
     */
    private boolean isExpiredWarningShown = false; // 2분 만료 팝업 표시 여부 (한번만 표시)

    /* ========== 타이머 ========== */
    private long timerStartTime = 0;              // 타이머 시작 시점
    /* ========== 데이터 상태 ========== */
    private boolean needsRetry = false;           // 서버 결과 5004 수신 시 재로딩 필요
    /**
     * Read from the first history entry in the detail reply. It only changes the wording of the
     * give-up confirmation in onClick.
     */
    private boolean cancelDeletesQuestion = false; // true: 답변 포기 시 학생의 질문이 삭제됨 (첫 메시지 QmFlg == 3)

    /* ========== 미디어 전송 ========== */
    private ArrayList<ChatMessage> pendingMediaList = new ArrayList<ChatMessage>();   // 대기 중인 미디어 목록
    /**
     * Points at the next entry of pendingMediaList to upload. sendNextPendingMedia advances it and
     * resets it to 0 when the list runs out.
     */
    private int pendingMediaIndex = 0;              // 현재 전송 순서 인덱스

    /* ========== 재시작/신고 상태 ========== */
    private boolean needsReload = false; // onResume 시 채팅창 재로딩
    private boolean isBanned = false;             // 정지 여부

    /* ========== 재확인 전용 Handler ========== */
    private Handler refreshHandler = new Handler();
    /**
     * Posted once, 1 s after the first complete load, and only for user type 2. It runs a single
     * status check (code 125) and does not repost itself.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            M_AnswerChatActivity.this.requestQuestionByKey();
        }
    };

    /* ========== 타이머 ========== */
    private Handler timerHandler = new Handler();
    /**
     * Recomputes the time left from the wall clock on every tick, not by counting ticks, so a late
     * or skipped tick cannot make the countdown drift. It reposts itself every 500 ms until time
     * runs out.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: remainingTime 2,100,000 ms and 65,400 ms since startTimer gives totalMs
            // 2,034,600, totalSec 2034, which shows as 33:54.
            long elapsed = System.currentTimeMillis() - timerStartTime;
            long totalMs = remainingTime - elapsed;
            int totalSec = (int) (totalMs / 1000);
            int min = totalSec / 60;
            int sec = totalSec % 60;

            // min is not capped at 59, so 75 minutes left shows as 75:00. sec is zero-padded to
            // two digits.
            timerText.setText(String.format("%d:%02d", min, sec));

            // 2분 남았을 때 경고 팝업 (0~1초 내에서만 표시, 한번만)
            if ((min == 2) && (sec >= 0) && (sec < 2)) {
                // totalSec 120 or 121 gives min 2 and sec 0 or 1, a two-second window. A 500 ms
                // tick always lands in it, and showTwoMinuteWarning's own flag stops it from
                // opening a second dialog.
                showTwoMinuteWarning();
            }

            // Java's / and % truncate toward zero, so both values are 0 or below exactly when
            // totalSec is 0 or less. That is any totalMs under 1000, for example 999 ms, which
            // gives totalSec 0. Only the other branch reposts the runnable, so the timer stops
            // here.
            if (min <= 0 && sec <= 0) {
                showTimeExpired();
            } else {
                timerHandler.postDelayed(this, 500);
            }
        }
    };

    /* ========== 요청 상태 ========== */
    private boolean isRequestPending = false;     // 요청 진행 중 여부
    /**
     * 0 starts the chain at the detail request. runNextLoadStep sends the step's request and then
     * increments this value. -1 means the chain is finished or stopped, and runNextLoadStep then
     * does nothing until restartLoad sets it back to 0.
     */
    private int loadStep = 0;                     // 로딩 단계 (-1: 종료)
    /**
     * Cleared after the first chain finishes, or when the detail reply is an error, so the delayed
     * status check is posted at most once.
     */
    private boolean isFirstLoad = true;           // 첫 로딩 완료 여부
    /**
     * The message currently being sent. The code 20 reply writes the server's detail number into
     * it, and the video chain reads its text as the local file path and then moves the uploaded
     * key into it.
     */
    private ChatMessage selectedMessage = null;   // 전송 중인 메시지


    /* ========== Activity 라이프사이클 ========== */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The views and chatAdapter must exist before runNextLoadStep, whose
        // reply handling uses them, and the layout listener also reaches chatAdapter on its first
        // pass.
        super.onCreate(savedInstanceState);

        // intent에서 questionKey 추출
        if (getIntent().hasExtra("intent_question_key"))
            questionKey = getIntent().getStringExtra("intent_question_key");

        // intent에서 isViewBlockChat 추출
        isViewBlockChat = getIntent().getBooleanExtra("intent_view_block_chat", false);
        // 액티비티 생성 시작할 때 softkeypad가 자동으로 올라오는 것 방지
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 레이아웃 설정
        setContentView(R.layout.activity_m_answer_chat);
        final View rootView = findViewById(R.id.rootLayout);
        // Detects the soft keyboard by comparing each new root height with the tallest height
        // seen. Example: 1800 px at rest and 1100 px with the keyboard up means 1100 < 1800, so
        // the keyboard branch runs.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // 뷰 상태 값
            private int currentHeight;
            @Override
            public void onGlobalLayout() {
                // Layout passes often repeat with an unchanged height. Skipping them avoids
                // scrolling and toggling views on every pass.
                int height = rootView.getHeight();
                // 변경된 뷰의 높이가 기존 값과 동일하다면 무시
                if (height == currentHeight) {
                    return;
                }
                currentHeight = height;

                // 회전 시 maxWindowHeight 리셋 (새 방향의 풀 높이로 재측정 시작)
                if (getResources().getConfiguration().orientation != lastOrientation) {
                    // After a rotation the old maximum belongs to the other orientation. Clearing
                    // it lets the next height become the new baseline, so a landscape screen is
                    // not mistaken for an open keyboard.
                    lastOrientation = getResources().getConfiguration().orientation;
                    maxWindowHeight = 0;
                }

                // 최대 높이 갱신
                if (height >= maxWindowHeight)
                    maxWindowHeight = height;

                // 키보드 상태에 따른 처리
                if (height != 0) {
                    // 키보드가 나타난 경우: 높이가 줄어든 상태
                    if (maxWindowHeight > height) {
                        // With the keyboard open, the rating button and the media picker are
                        // hidden, and the list is scrolled so the newest message stays above the
                        // keyboard.
                        chatLayoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
                        ratingFrame.setVisibility(View.GONE);           // 별점 평가 버튼 숨김
                        mediaTypeFrame.setVisibility(View.GONE);        // 미디어 선택창 숨김
                    } else {
                        // 키보드가 사라진 후: 높이가 최대값으로 복원된 상태
                        chatLayoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
                        // The rating button comes back only in mode 3. In every other mode it must
                        // stay hidden even after the keyboard closes.
                        if (isBottomBarVisible == true)
                            ratingFrame.setVisibility(View.VISIBLE);    // 별점 평가 버튼 표시
                    }
                }
            }
        });
        // 채팅창 닫기 버튼
        closeButton = findViewById(R.id.ibtn_close);
        closeButton.setOnClickListener(this);
        // 상단 프레임
        topFrame = findViewById(R.id.ll_top_frame);
        // 답변 모드 프레임
        explanationModeFrame = findViewById(R.id.ll_explanation_mode_frame);
        // 타이머 텍스트
        timerText = findViewById(R.id.tv_explan_timer);
        // Q&A 신고 버튼
        qnaReportButton = findViewById(R.id.tv_btn_sm_qna_report);
        qnaReportButton.setOnClickListener(this);
        // 텍스트 작성창 프레임
        inputFrame = findViewById(R.id.ll_input_frame);
        // 별점 평가 버튼 프레임
        ratingFrame = findViewById(R.id.ll_btn_rating);
        ratingFrame.setOnClickListener(this);
        // 미디어 선택창
        mediaTypeFrame = findViewById(R.id.ll_media_type_frame);
        // 텍스트 입력창
        inputText = findViewById(R.id.et_input_text);
        // 신고화면 프레임
        reportFrame = findViewById(R.id.ll_report_frame);
        reportFrame.setOnClickListener(this);

        // 사진 크기 구하기
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Images in the chat get half the screen width. Example: a 1080 px wide screen gives 540
        // px.
        int chatImageSize = metrics.widthPixels / 2;

        // 채팅창 갱신 프레임
        chatRefreshLayout = findViewById(R.id.srl_chat_layout);  // SwipeRefreshLayout 채팅창 담당
        chatRefreshLayout.setOnRefreshListener(this);
        chatRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // 채팅창 갱신 텍스트
        refreshText = findViewById(R.id.tv_chat_refresh);
        refreshText.setOnClickListener(this);
        // 채팅창
        chatList = findViewById(R.id.rv_chat_list);
        chatList.setHasFixedSize(true);
        chatLayoutManager = new LinearLayoutManager(this);
        chatLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        chatAdapter = new ChatAdapter(this, chatImageSize, this, this);
        chatList.setAdapter(chatAdapter);
        chatList.setLayoutManager(chatLayoutManager);

        // 프로그래스 프레임
        progressFrame = findViewById(R.id.fl_progress);
        // The progress overlay gets its own click listener so that taps on it reach the empty
        // fl_progress case in onClick and do not fall through to the views underneath.
        progressFrame.setOnClickListener(this);

        // 별점 평가 프레임
        reviewLayout = findViewById(R.id.ll_review);

        // 답변모드 액션 버튼
        findViewById(R.id.btn_explan_cancel).setOnClickListener(this);      // 답변 포기
        findViewById(R.id.btn_explan_complete).setOnClickListener(this);    // 답변 완료

        // 채팅 텍스트 입력 트레이 액션 버튼
        findViewById(R.id.ibtn_input_more).setOnClickListener(this);        // 미디어 선택 버튼
        findViewById(R.id.btn_input_send).setOnClickListener(this);         // 텍스트 전송 버튼

        // 미디어 선택 버튼
        findViewById(R.id.btn_media_camera).setOnClickListener(this);
        findViewById(R.id.btn_media_gallery).setOnClickListener(this);
        findViewById(R.id.btn_media_video).setOnClickListener(this);

        // 질문 정보 로딩 시작
        runNextLoadStep();
    }

    @Override
    protected void onDestroy() {
        // Pending timer ticks and the delayed status check would otherwise still fire after the
        // screen is gone, and could show dialogs or call finish on a destroyed activity.
        if (timerHandler != null)
            timerHandler.removeCallbacksAndMessages(null);
        if (refreshHandler != null)
            refreshHandler.removeCallbacksAndMessages(null);
        cancelCurrentRequest();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 재로딩이 필요한 상태로 돌아왔을 때 채팅창 재로딩
        if (needsReload) {
            // needsReload is set whenever any request completes, and it is cleared just before the
            // camera or gallery opens. Returning from those pickers therefore does not reload over
            // a pending upload, while returning from other screens reloads the chat.
            restartLoad();
        }
    }


    /* ========== 내부 멤버 함수 ========== */
    // 질문 상태 확인 요청
    private void requestQuestionByKey() {
        // Sends a form-encoded body, not JSON, and does not touch isRequestPending. It can
        // therefore run even while another request is marked pending, and it does not block later
        // ones. Any exception while building or starting the request is ignored.
        try {
            // request 작성
            StringBuffer requestBuffer = new StringBuffer();
            requestBuffer.append("mem_key" + "=" + session.getStoredMemKey(this));
            requestBuffer.append("&" + "enc_key" + "=" + session.getEncKey(this));
            requestBuffer.append("&" + "QuestionKey" + "=" + questionKey);
            requestBuffer.append("&" + "QstGbn" + "=" + "1");

            // post 양식으로 request 전송
            currentRequestCode = 125;
            // The false flag matches the other form-encoded requests in this file (125, 127, 60,
            // 89).
            currentTask = new DownloadTask(M_AnswerChatActivity.this, false, requestBuffer.toString());
            currentTask.execute(ApiHelper.buildApiPath(currentRequestCode));
        } catch (Exception e) {
        }
    }

    // 작업목록 실행
    private void runNextLoadStep() {
        // Step trace: 0 sends 19 and becomes 1; the next onComplete sends 55 and it becomes 2;
        // then 125 and 3; then the default case sets -1. The detail reply can also set -1, which
        // stops the chain right after step 0.
        if (loadStep < 0) return;
        progressFrame.setVisibility(View.VISIBLE);              // 프로그레스프레임 visible
        try {
            switch (loadStep) {
                case 0:
                    // 질문 상세 정보 취득
                    JSONObject commObj = new JSONObject();
                    JSONObject detailObj = new JSONObject();
                    // The detail request wraps its fields in a requestQuestionDtl object. The
                    // elapsed-time request in the next step sends flat fields and names the
                    // question qst_no.
                    detailObj.put("enc_key", session.getEncKey(this));
                    detailObj.put("mem_key", session.getStoredMemKey(this));
                    detailObj.put("mem_type", session.getMemberTypeName(this));
                    detailObj.put("QuestionKey", questionKey);
                    detailObj.put("QstGbn", "1");
                    commObj.put("requestQuestionDtl", detailObj);
                    sendRequest(19, commObj);
                    break;
                case 1:
                    // 답변 경과 시간 취득
                    JSONObject commObj1 = new JSONObject();
                    commObj1.put("enc_key", session.getEncKey(this));
                    commObj1.put("mem_key", session.getStoredMemKey(this));
                    commObj1.put("qst_no", questionKey);
                    sendRequest(55, commObj1);
                    break;
                case 2:
                    // 질문 상태 확인
                    requestQuestionByKey();
                    break;
                default:
                    // No request is sent for this step, so the progress overlay shown above is
                    // hidden only by the onComplete that follows, when it sees loadStep below 0.
                    loadStep = -1;
                    break;
            }
            // The increment comes after the request is started and skips -1, so a chain that has
            // just ended stays ended.
            if (loadStep >= 0) loadStep++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 신고 사유 목록 요청
    private void requestCommonCodes() {
        // comm_kind 1 asks for the list of report reasons. The code 32 reply opens ReportDialog
        // with the list.
        try {
            JSONObject jsonReq = new JSONObject();
            jsonReq.put("comm_kind", 1);
            sendRequest(32, jsonReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 해시태그 목록 요청
    private void requestHashTagList() {
        // The code 58 reply opens RatingDialog with the server's tag list and current tag, which
        // is why the rating button sends this request rather than opening the dialog directly.
        try {
            JSONObject jsonReq = new JSONObject();
            jsonReq.put("qst_no", questionKey);
            jsonReq.put("mem_type", session.getMemberTypeName(this));
            sendRequest(58, jsonReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a missing reply or bad JSON. It stops the load chain, drops any upload in progress,
     * unblocks new requests and sets needsReload, so the next onResume reloads the chat.
     */
    private void resetOnError() {
        QubeUtils.showNetworkError(this, false);
        loadStep = -1;
        // 업로드 상태
        uploadFileKey = null;
        uploadUrl = null;
        progressFrame.setVisibility(View.GONE);
        needsReload = true;
        isRequestPending = false;
        cancelCurrentRequest();
    }

    // 대상 회원에 대한 requestNotifyQuestion 전송
    private void requestReportMember() {
        // Sent after the user confirms on a viewType 6 message. The code 76 reply removes the last
        // chat message when it succeeds.
        try {
            JSONObject jsonReq = new JSONObject();
            JSONObject reqObj = new JSONObject();
            reqObj.put("enc_key", session.getEncKey(this));
            reqObj.put("mem_key", session.getStoredMemKey(this));
            reqObj.put("QuestionKey", questionKey);
            reqObj.put("TargetMemKey", targetMemberKey);
            jsonReq.put("requestNotifyQuestion", reqObj);
            sendRequest(76, jsonReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 답변 포기하기
    private void requestCancelAnswer() {
        try {
            // The timer is stopped before the request goes out, so it cannot expire while the
            // server is deciding. The code 56 reply restarts it if giving up fails.
            timerHandler.removeCallbacksAndMessages(null);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("enc_key", session.getEncKey(this));
            jsonObj.put("mem_key", session.getStoredMemKey(this));
            jsonObj.put("qst_no", questionKey);
            sendRequest(56, jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 답변 완료 버튼
    private void requestSubmitAnswer() {
        try {
            // Same ordering as requestCancelAnswer: the countdown stops first, and the code 47
            // reply then moves the screen to mode 2.
            timerHandler.removeCallbacksAndMessages(null);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("enc_key", session.getEncKey(this));
            jsonObj.put("mem_key", session.getStoredMemKey(this));
            jsonObj.put("qst_no", questionKey);
            sendRequest(47, jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 평가결과 화면 설정
    private void updateReviewView() {
        // Looks up the review views each time it runs and redraws them from starRating and
        // hashTag. The detail reply uses the same star and tag rules inline.
        reviewLayout.setVisibility(View.VISIBLE);
        hashTagText = findViewById(R.id.tv_review_hash);
        ImageView[] stars = {findViewById(R.id.iv_review_star_1), findViewById(R.id.iv_review_star_2),
                findViewById(R.id.iv_review_star_3), findViewById(R.id.iv_review_star_4), findViewById(R.id.iv_review_star_5)};
        // Any fraction gives a half star. Example: 3.5 gives three full stars, a half star in slot
        // 4 and an empty fifth, and 3.2 looks the same.
        int full = (int) starRating;
        boolean half = (starRating - full) > 0;
        for (int i = 0; i < stars.length; i++) {
            if (i < full) stars[i].setImageResource(R.drawable.star_white_rate_full);
            else if (i == full && half) stars[i].setImageResource(R.drawable.star_white_rate_half);
            else stars[i].setImageResource(R.drawable.star_white_rate_empty);
        }
        // 빈 문자열 및 # 단독값 처리
        if (TextUtils.isEmpty(hashTag)) {
            hashTagText.setText("");
        } else if (hashTag.equals("#")) {
            hashTag = "";
            hashTagText.setText("");
        } else {
            // Example: "#a ##b" loses its spaces to become "#a##b", "##" folds to "#a#b", and each
            // "#" gains a leading space to give " #a #b". The label then reads "해시태그 : #a #b".
            hashTag = hashTag.replaceAll(" ", "");
            hashTag = hashTag.replaceAll("##", "#");
            hashTag = hashTag.replaceAll("#", " #");
            hashTagText.setText("해시태그 :" + hashTag);
        }
    }

    // 타이머 시작
    private void startTimer() {
        // Anchors the countdown to now. remainingTime was measured when the code 55 reply arrived,
        // so any delay before this call is not subtracted.
        timerStartTime = System.currentTimeMillis();
        timerHandler.postDelayed(timerRunnable, 0);
    }

    // 시간 초과
    private void showTimeExpired() {
        try {
            // Stops the countdown before the dialog opens so no further tick can open a second
            // expiry dialog. If the dialog cannot be shown, the screen just closes.
            timerHandler.removeCallbacksAndMessages(null);
            final MessageDialog msgDialog = new MessageDialog();
            msgDialog.setMessageRes(R.string.activity_m_chat_expired_time);
            msgDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {
                    M_AnswerChatActivity.this.finish();
                }
            });
            msgDialog.show(getFragmentManager(), "");
        } catch (Exception e) {
            finish();
        }
    }

    // 2분 남았을 때 경고 팝업 (한번만 표시)
    private void showTwoMinuteWarning() {
        // The flag is set before the dialog is built, so a failed dialog is not retried on the
        // next tick. The catch closes the screen.
        if (isExpiredWarningShown) return;
        isExpiredWarningShown = true;
        try {
            final MessageDialog msgDialog = new MessageDialog();
            msgDialog.setMessageRes(R.string.activity_m_chat_expired_time_2_minit);
            msgDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {
                }
            });
            msgDialog.show(getFragmentManager(), "");
        } catch (Exception e) {
            finish();
        }
    }

    // 화면 상태 적용
    private void applyScreenState() {
        // Case 0 and cases 2 to 5 only change visibility and isBottomBarVisible. Case 1 can also
        // start the timer or end the screen.
        switch (screenMode) {
            case 0:
                closeButton.setVisibility(View.VISIBLE);          // 채팅창 닫기 버튼
                topFrame.setVisibility(View.GONE);                // 답변모드프레임
                reviewLayout.setVisibility(View.GONE);            // 별점평가프레임
                reportFrame.setVisibility(View.GONE);             // 신고화면프레임
                inputFrame.setVisibility(View.GONE);              // 채팅텍스트작성프레임
                ratingFrame.setVisibility(View.GONE);             // 별점평가프레임 버튼
                isBottomBarVisible = false;
                break;
            case 1: // 답변 모드
                // INVISIBLE keeps the close button's space in the top bar while answering, so the
                // layout does not shift when mode 1 ends.
                closeButton.setVisibility(View.INVISIBLE);        // 채팅창 닫기 버튼 (INVISIBLE: 공간 유지)
                topFrame.setVisibility(View.VISIBLE);             // 답변모드 프레임
                explanationModeFrame.setVisibility(View.VISIBLE); // 답변모드화면
                reportFrame.setVisibility(View.VISIBLE);          // 신고화면프레임
                qnaReportButton.setVisibility(View.GONE);         // Q&A 신고 버튼
                inputFrame.setVisibility(View.VISIBLE);           // 채팅텍스트작성프레임
                ratingFrame.setVisibility(View.GONE);             // 별점 평가 버튼

                isBottomBarVisible = false;
                // 시간 초과 체크
                if (remainingTime <= 0) {
                    // When the allowance is already used up on entry, the screen shows a dialog
                    // that closes it instead of starting a timer at zero or below. The return
                    // skips startTimer.
                    try {
                        final MessageDialog msgDialog = new MessageDialog();
                        msgDialog.setMessage("문제풀이 시간이 초과되었습니다.\n문제 선택화면으로 돌아갑니다.");
                        msgDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                                M_AnswerChatActivity.this.finish();
                            }
                        });
                        msgDialog.show(getFragmentManager(), "");
                    } catch (Exception e) {
                        finish();
                    }
                    return;
                }
                // 타이머 시작
                startTimer();
                break;
            case 2: // 답변 완료 상태
                closeButton.setVisibility(View.VISIBLE);          // 채팅창 닫기 버튼
                topFrame.setVisibility(View.GONE);                // 답변모드프레임
                reportFrame.setVisibility(View.GONE);             // 신고 버튼
                inputFrame.setVisibility(View.VISIBLE);           // 채팅텍스트작성프레임
                ratingFrame.setVisibility(View.GONE);             // 별점 평가 버튼
                isBottomBarVisible = false;
                break;
            // Mode 3 is chosen when QstFlg is "D". It shows the Q&A report button and the rating
            // button, and it is the only mode that sets isBottomBarVisible.
            case 3:
                closeButton.setVisibility(View.VISIBLE);          // 채팅창 닫기 버튼
                topFrame.setVisibility(View.VISIBLE);             // 답변모드프레임
                explanationModeFrame.setVisibility(View.GONE);    // 답변모드화면
                reportFrame.setVisibility(View.GONE);             // 신고프레임
                qnaReportButton.setVisibility(View.VISIBLE);      // Q&A 신고 버튼
                inputFrame.setVisibility(View.GONE);              // 채팅텍스트작성프레임
                ratingFrame.setVisibility(View.VISIBLE);          // 별점 평가 버튼
                isBottomBarVisible = true;
                break;
            // Case 4 has no break, so it runs on into case 5, which sets the same visibility
            // again.
            case 4:
                closeButton.setVisibility(View.VISIBLE);          // 채팅창 닫기 버튼
                topFrame.setVisibility(View.GONE);                // 답변모드프레임
                reportFrame.setVisibility(View.GONE);             // 신고프레임
                inputFrame.setVisibility(View.GONE);              // 채팅텍스트작성프레임
                ratingFrame.setVisibility(View.GONE);             // 별점 평가 버튼
                isBottomBarVisible = false;
            case 5: // 평가 완료 상태
                closeButton.setVisibility(View.VISIBLE);          // 채팅창 닫기 버튼
                topFrame.setVisibility(View.GONE);                // 답변모드프레임
                reportFrame.setVisibility(View.GONE);             // 신고프레임
                inputFrame.setVisibility(View.GONE);              // 채팅텍스트작성프레임
                ratingFrame.setVisibility(View.GONE);             // 별점 평가 버튼
                isBottomBarVisible = false;
                break;
        }
    }


    /* ========== Callback 함수 ========== */
    // 서버 요청 실행 (중복 방지 + 요청 코드 관리)
    private void sendRequest(int requestCode, JSONObject params) {
        // While a request is pending, a new one is dropped, not queued. Callers that must go out,
        // such as a report or rating, depend on the earlier request having finished.
        if (!isRequestPending) {               // 중복 요청 방지
            cancelCurrentRequest();
            isRequestPending = true;           // 요청 시작
            currentRequestCode = requestCode;              // 요청 추적용 코드
            currentTask = new DownloadTask(M_AnswerChatActivity.this, params);  // 서버 요청 객체 생성
            currentTask.execute(ApiHelper.buildApiPath(currentRequestCode));               // URL 실행
        }
    }

    // 업로드 URL로 미디어 파일 전송
    private void requestImageUpload(String uploadUrl, String uploadFileKey) {
        // The body is the raw local file path, and the target is the upload URL from the code 60
        // reply. The uploadUrl and uploadFileKey parameters hide the fields of the same names.
        if (!isRequestPending) {               // 중복 요청 방지
            cancelCurrentRequest();
            isRequestPending = true;           // 요청 시작
            progressFrame.setVisibility(View.VISIBLE);   // 프로그래스프레임 visible
            currentRequestCode = 61;
            // The body is selectedMessage.text, the local video path set by
            // requestVideoUploadUrl. The target is the server-supplied uploadUrl, not an API path.
            currentTask = new DownloadTask(M_AnswerChatActivity.this, true, selectedMessage.text);      // 서버에 접속
            currentTask.execute(uploadUrl);
        }
    }

    // 업로드된 미디어 정보 서버 전송
    private void submitMediaPath(String mediaPath) {
        // Second half of the video chain. It runs from onComplete after the file upload, and it
        // tells the chat server the uploaded key as DngPath with empty QstText, using the same
        // code 20 as text messages.
        try {
            // The key moves into uploadKey and text is cleared. onCancelMessage treats a video
            // with empty text as still uploading.
            selectedMessage.text = "";
            selectedMessage.uploadKey = mediaPath;
            // 서버에 전송
            JSONObject jsonObj = new JSONObject();
            JSONObject detailObj = new JSONObject();
            detailObj.put("enc_key", session.getEncKey(this));
            detailObj.put("mem_key", session.getStoredMemKey(this));
            detailObj.put("QuestionKey", questionKey);
            detailObj.put("MemName", session.getMemberId());
            detailObj.put("QstText", "");
            detailObj.put("DngPath", mediaPath);
            jsonObj.put("requestQuestionDtlData", detailObj);
            sendRequest(20, jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 이미지 메시지 전송
    private void uploadImageMessage(ChatMessage msg) {
        // Builds a multipart request from the two parallel arrays. Unlike sendRequest, it starts
        // the upload even when another request is pending, and cancels that request first.
        try {
            selectedMessage = msg;
            // keys and values pair up by index, so both arrays must keep the same order and
            // length. msg.text is the local image path.
            String[] keys = {"enc_key", "mem_key", "QuestionKey", "QstText", "Iamge1Data",};
            String[] values = {session.getEncKey(this), session.getStoredMemKey(this), questionKey, "", msg.text};

            // Each image in pendingMediaList goes through here one at a time, started by
            // sendNextPendingMedia from onActivityResult and then from each onComplete.
            cancelCurrentRequest();         // 현재 요청(task) 중단
            isRequestPending = true;        // 요청 중 플래그 설정
            progressFrame.setVisibility(View.VISIBLE);
            currentRequestCode = 65;
            currentTask = new DownloadTask(M_AnswerChatActivity.this, keys, values);      // HTTP task 생성
            currentTask.execute(ApiHelper.buildApiPath(65));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 텍스트 메시지 전송
    private void sendTextMessage(ChatMessage msg) {
        // Keeps the message in selectedMessage so the code 20 reply can attach the server's detail
        // number to it. The send is dropped if a request is already pending.
        try {
            selectedMessage = msg;
            // 서버에 전송
            JSONObject jsonObj = new JSONObject();
            JSONObject detailObj = new JSONObject();
            detailObj.put("enc_key", session.getEncKey(this));
            detailObj.put("mem_key", session.getStoredMemKey(this));
            detailObj.put("QuestionKey", questionKey);
            detailObj.put("QstText", msg.text);
            jsonObj.put("requestQuestionDtlData", detailObj);
            sendRequest(20, jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 동영상 업로드 URL 요청 (requestCode=60)
    private void requestVideoUploadUrl(ChatMessage msg) {
        // selectedMessage is assigned before the pending check, so it is replaced even when the
        // request itself is dropped.
        selectedMessage = msg;
        if (!isRequestPending) {
            cancelCurrentRequest();
            isRequestPending = true;
            progressFrame.setVisibility(View.VISIBLE);    // 프로그래스프레임 visible
            // 서버에 접속
            currentRequestCode = 60;
            // The only difference between the two bodies is the category key, chosen by
            // ApiHelper.devMode. Both go to the code 60 endpoint.
            currentTask = ApiHelper.devMode
                    ? new DownloadTask(M_AnswerChatActivity.this, false, "user_id=example_user&category_key=YOUR_DEV_CATEGORY_KEY&title=ss_test2")
                    : new DownloadTask(M_AnswerChatActivity.this, false, "user_id=example_user&category_key=YOUR_CATEGORY_KEY&title=ss_test2");

            currentTask.execute(ApiHelper.buildApiPath(60));
        }
    }

    // 현재 요청 취소
    public void cancelCurrentRequest() {
        // Safe to call with no task. It is called right after completion too, where it has no
        // visible effect.
        if (currentTask != null) {
            currentTask.cancel(true);
        }
    }

    // 로딩 단계를 처음부터 재시작
    public void restartLoad() {
        // Resetting to 0 restarts the chain from the detail request, which reloads the whole
        // history and screen mode.
        loadStep = 0;
        runNextLoadStep();
    }

    //다음 미디어 파일 전송
    public boolean sendNextPendingMedia() {
        // Example with three images: onActivityResult sends index 0; each onComplete sends the
        // next, so index 1 and then index 2; the fourth call finds index 3 equal to the size,
        // clears the list and returns false.
        if (pendingMediaIndex < pendingMediaList.size()) {
            // 미디어 전송
            uploadImageMessage(pendingMediaList.get(pendingMediaIndex));
            pendingMediaIndex++;
            return true;
        }
        // 리스트 초기화 및 마무리
        pendingMediaIndex = 0;
        pendingMediaList.clear();
        return false;
    }

    @Override
    public void onComplete() {
        // isRequestPending is cleared first so that any request started below can go through
        // sendRequest. needsReload makes the next onResume reload.
        isRequestPending = false;
        needsReload = true;
        cancelCurrentRequest();

        // The order of these checks is the upload state machine. An upload URL means the file is
        // posted next; only a key left means its path is sent to the chat; otherwise a retry or
        // the next load step runs.
        if (uploadUrl != null) {
            // 비디오 업로드 처리
            requestImageUpload(uploadUrl, uploadFileKey);
        } else if (uploadFileKey != null) {
            submitMediaPath(uploadFileKey);
        } else if (needsRetry) {
            needsRetry = false;
            restartLoad();
        } else {
            // When the chain has already ended, this call does nothing, and the check below hides
            // the progress overlay.
            runNextLoadStep();
            if (loadStep < 0) {
                progressFrame.setVisibility(View.GONE);
                // The delayed status check is tied to the first time a chain ends. isFirstLoad is
                // cleared here whether or not the user type matches, so later reloads never post
                // it.
                if (isFirstLoad) {
                    isFirstLoad = false;
                    if (session.getUserType(M_AnswerChatActivity.this) == 2)
                        refreshHandler.postDelayed(refreshRunnable, 1000);
                }
            }
        }
        // 대기 중인 미디어 전송
        if (sendNextPendingMedia() == false && uploadFileKey == null) {
            // Once no media is waiting and no video key is outstanding, a finished text or image
            // send (code 20 or 65) reloads the chat so the sent item appears with its server data.
            if (currentRequestCode == 20 || currentRequestCode == 65) {
                restartLoad();
            }
        }
    }

    @Override
    public void onProgress(int status, int length) {

    }

    @Override
    public void onReportSubmitted(int index, String text) {
        // Reached from QuestionReportDialog, which the report frame opens. The reason index and
        // free text go out as a form-encoded body under code 127, and the 127 reply then closes
        // the screen.
        try {

            if (!isRequestPending) {  // 중복 방지
                cancelCurrentRequest();
                isRequestPending = true;
                progressFrame.setVisibility(View.VISIBLE);              // 프로그레스프레임 visible

                // request 작성
                StringBuffer requestBuffer = new StringBuffer();
                requestBuffer.append("enc_key" + "=" + session.getEncKey(this));
                requestBuffer.append("&" + "mem_key" + "=" + session.getStoredMemKey(this));
                requestBuffer.append("&" + "QuestionKey" + "=" + questionKey);
                requestBuffer.append("&" + "singo_flg" + "=" + index);
                requestBuffer.append("&" + "singo_flg_etc" + "=" + text);
                requestBuffer.append("&" + "os_flg" + "=1");  // 안드로이드
                currentRequestCode = 127;
                currentTask = new DownloadTask(M_AnswerChatActivity.this, false, requestBuffer.toString());
                currentTask.execute(ApiHelper.buildApiPath(currentRequestCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(Object result) {
        // Every reply, whatever its request, goes through handleServerResponse, which chooses the
        // parser from currentRequestCode.
        handleServerResponse((String) result);
    }

    // 평가하기 팝업 > 해시태그 설정
    @Override
    public void onTagsSelected(String tags) {
        // The rating dialog supplies only the tags. The star value sent is whatever starRating
        // holds at that moment. hashTag is stored first so updateReviewView can show it after the
        // code 46 reply succeeds.
        try {
            // 평가 요청
            hashTag = tags;
            JSONObject jsonReq = new JSONObject();
            JSONObject reqObj = new JSONObject();
            reqObj.put("enc_key", session.getEncKey(this));
            reqObj.put("mem_key", session.getStoredMemKey(this));
            reqObj.put("mem_type", session.getMemberTypeName(this));
            reqObj.put("QuestionKey", questionKey);
            reqObj.put("Star", starRating);
            reqObj.put("HashTag", tags);
            jsonReq.put("requestQuestionEval", reqObj);
            sendRequest(46, jsonReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReportSubmitted(String reportType, String message) {
        // 질문 신고 요청 (requestCode=57)
        try {
            // The report reason and message are sent with TargetFlg "S" against the asking member.
            // A successful code 57 reply adds the cancel notice and puts the screen in mode 0.
            JSONObject jsonReq = new JSONObject();
            JSONObject reqObj = new JSONObject();
            reqObj.put("enc_key", session.getEncKey(this));
            reqObj.put("mem_key", session.getStoredMemKey(this));
            reqObj.put("Reason", reportType);
            reqObj.put("EtcString", message);

            reqObj.put("QuestionKey", questionKey);
            reqObj.put("TargetFlg", "S");
            reqObj.put("TargetMemKey", targetMemberKey);
            jsonReq.put("requestNotifyQuestion", reqObj);
            sendRequest(57, jsonReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProfileClick(ChatMessage msg) {
        // viewType 1 is the master's side and 3 is the asking member's side as seen by a master.
        // For user type 1 the two are swapped first. Example: a type-1 user tapping viewType 3
        // takes the master branch. Any other viewType matches no case and does nothing.
        int tester = msg.viewType;
        // 학생으로 접속한 경우 메시지 타입 1/3을 서로 바꿔서 처리
        if (session.getUserType(M_AnswerChatActivity.this) == 1) {
            tester = msg.viewType;
            switch (tester) {
                case 3:
                    tester = 1;
                    break;
                case 1:
                    tester = 3;
                    break;
            }

        }
        switch (tester) {
            case 1:
                // 1. 마스터에 대한 처리
                if (TextUtils.isEmpty(masterKey))
                    return;
                // For type-1 users the banned flag from the detail reply replaces the master
                // profile with a notice.
                if (session.getUserType(M_AnswerChatActivity.this) == 1) {
                    if (isBanned) {
                        MessageDialog messageDialog = new MessageDialog();
                        messageDialog.setMessageRes(R.string.activity_s_master_view_work_stop);
                        messageDialog.show(getFragmentManager(), "");
                    } else {
                        Intent intent = new Intent(this, S_MasterViewActivity.class);
                        intent.putExtra("intent_member_key", masterKey);
                        // 전문 선생님 정보 추가
                        if (masterUnivClass.equals("전문 선생님")) {
                            intent.putExtra("intent_is_special_teacher", true);
                        }
                        startActivityForResult(intent, 265);
                    }
                } else {
                    // 2. 본인 마스터로 접속한 경우 마이뷰 or 다른 마스터 뷰 접속 처리
                    if (session.getStoredMemKey(this).equals(masterKey)) {
                        Intent intent = new Intent(this, M_MyViewActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, M_MasterViewActivity.class);
                        intent.putExtra("intent_member_key", masterKey);
                        startActivity(intent);
                    }
                }
                break;
            case 3:
                // No profile opens for a member without a key or one shown as "탈퇴회원".
                if (TextUtils.isEmpty(targetMemberKey) || memberName.equals("탈퇴회원"))
                    return;
                if (session.getUserType(M_AnswerChatActivity.this) == 1) {
                    // 본인으로 접속한 경우 마이뷰 or 다른 학생 뷰 접속 처리
                    if (session.getStoredMemKey(this).equals(targetMemberKey)) {
                        Intent intent = new Intent(this, S_MyViewActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, S_StudentViewActivity.class);
                        intent.putExtra("intent_member_key", targetMemberKey);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(this, M_StudentViewActivity.class);
                    intent.putExtra("intent_member_key", targetMemberKey);
                    startActivityForResult(intent, 265);
                }
                break;
        }
    }

    // 프로필 이미지 클릭
    @Override
    public void onProfileImageClick(ChatMessage msg, String profile, String name) {
        // The label is "마스터" unless the tapped message is on the viewer's own student side:
        // viewType 1 for user type 1, viewType 3 otherwise. Nothing opens without a profile image.
        String tester = "학생";
        if (session.getUserType(this) == 1 ? msg.viewType != 1 : msg.viewType != 3) {
            tester = "마스터";
        }
        if (!TextUtils.isEmpty(profile)) {
            Intent intent = new Intent(this, ImageViewActivity.class);
            intent.putExtra("pathList", new String[]{profile});
            intent.putExtra("imageProfileNameList", new String[]{name + " " + tester});
            startActivity(intent);
        }
    }

    // 이미지 클릭
    @Override
    public void onImageClick(ChatMessage msg, ArrayList<ChatMessage> chatMessageList, String masterName, String memberName) {
        // 버튼 중복 클릭 방지
        long now = System.currentTimeMillis();
        // Both checks return before any work: a second tap within 500 ms, or a viewer who is
        // neither the master nor the asker.
        if (now - lastClickTime < 500) {
            return;
        }
        lastClickTime = now;
        // 마스터나 질문자만 이미지 열람 가능
        if (session.getStoredMemKey(this).equals(masterKey) || session.getStoredMemKey(this).equals(targetMemberKey)) {
        } else {
            return;
        }
        // Only mediaType 1 entries (images) go into the viewer, so videos never appear among the
        // swipeable pictures.
        ArrayList<ChatMessage> imageInForMessageArrayList = new ArrayList<ChatMessage>();
        for (ChatMessage value : chatMessageList) {
            if (value.mediaType == 1) {
                imageInForMessageArrayList.add(value);
            }
        }
        int currentImageIdx = 0;
        if (imageInForMessageArrayList.size() > 0) {
            // 변환 작업
            String[] imageArrays = new String[imageInForMessageArrayList.size()];
            String[] dateArrays = new String[imageInForMessageArrayList.size()];
            String[] messageText = new String[imageInForMessageArrayList.size()];
            int idx1 = 0;
            for (ChatMessage value : imageInForMessageArrayList) {
                imageArrays[idx1] = value.text;
                dateArrays[idx1] = value.dateText;
                String tester;
                String tester2;
                if (session.getUserType(this) == 1) {
                    tester = " 학생";
                    tester2 = " 마스터";
                } else {
                    tester = "마스터";
                    tester2 = "학생";
                }
                switch (value.viewType) {
                    case 1:
                    case 2:
                        messageText[idx1] = masterName + " " + tester;
                        break;
                    case 3:
                    case 4:
                        messageText[idx1] = memberName + " " + tester2;
                        break;
                }
                // The start position is the last image whose path equals the tapped one. If the
                // paths differ it stays 0. A viewType other than 1 to 4 leaves that entry's label
                // null.
                if (msg.text.equals(value.text)) {
                    currentImageIdx = idx1;
                }
                idx1++;
            }

            // 이미지 열람 화면을 연다.
            Intent intent = new Intent(M_AnswerChatActivity.this, ImageViewActivity.class);
            intent.putExtra("pathList", imageArrays);
            intent.putExtra("dateList", dateArrays);
            intent.putExtra("imageProfileNameList", messageText);
            intent.putExtra("position", currentImageIdx);
            M_AnswerChatActivity.this.startActivity(intent);
        }
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        // DownloadTask asks for this through the callback. The result is the system's active
        // network info, which may be null when there is no network.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onError(Object error) {
        // A failed task only clears the upload state. The load chain stops because
        // clearUploadState sets loadStep to -1.
        clearUploadState((String) error);
    }


    /**
     * Task errors show the network error, stop the load chain, drop both upload fields and hide
     * progress.
     */
    public void clearUploadState(String error) {
        // Unlike resetOnError, this leaves isRequestPending and needsReload unchanged and does not
        // cancel the task.
        QubeUtils.showNetworkError(this, false);
        loadStep = -1;
        uploadFileKey = null;
        uploadUrl = null;
        progressFrame.setVisibility(View.GONE);
    }

    // 메시지 클릭
    @Override
    public void onCancelMessage(ChatMessage msg) {
        // 버튼 중복 클릭 방지
        long now = System.currentTimeMillis();
        // Checks run in order: the 500 ms tap guard, then participant access, then media handling,
        // then the viewType 6 prompt. A video that is also viewType 6 gets both.
        if (now - lastClickTime < 500) {
            return;
        }
        lastClickTime = now;
        // 마스터나 질문자만 열람 가능
        if (session.getStoredMemKey(this).equals(masterKey) || session.getStoredMemKey(this).equals(targetMemberKey)) {
        } else {
            return;
        }

        // msg가 이미지라면 이미지 뷰어를 연다.
        if (msg.mediaType == 1) {
            Intent intent = new Intent(this, ImageViewActivity.class);
            intent.putExtra("intent_image_path", msg.text);
            startActivity(intent);
        }
        // msg가 비디오라면 플레이어를 연다.
        else if (msg.mediaType == 2) {
            // content가 비어있으면 업로드 중 경고 팝업
            if (msg.text == null || msg.text.isEmpty()) {
                MessageDialog msgDialog = new MessageDialog();
                msgDialog.setMessageRes(R.string.activity_m_chat_video_uploading);
                msgDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        // 팝업 닫기만
                    }
                });
                msgDialog.show(getFragmentManager(), "");
            } else {
                Intent intent = new Intent(this, VideoPlayActivity.class);
                // The playback URL is built from uploadKey, not from text.
                intent.putExtra("intent_video_play_url", ApiHelper.getBratetixPlayUrl(msg.uploadKey));
                startActivity(intent);
            }
        }

        // viewType 6 entries get a confirmation that sends the code 76 report request. The reply
        // then drops the last message from the list.
        if (msg.viewType == 6) {
            final MessageDialog msgDialog = new MessageDialog();
            msgDialog.setMessageRes(R.string.activity_m_chat_report_cancel_warning);
            msgDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {
                    M_AnswerChatActivity.this.requestReportMember();
                }
            });
            msgDialog.setNegativeButton(R.string.cancel, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {

                }
            });
            msgDialog.show(getFragmentManager(), "");
        }
    }

    // 서버 응답 처리
    public void handleServerResponse(String response) {
        // 응답 없음 (연결 실패 등)
        if (response == null) {
            // A null reply means the task produced no body. It is handled like malformed JSON, and
            // the screen reloads on the next onResume.
            resetOnError();
            return;
        }

        try {

            JSONObject jsonObject = new JSONObject(response);

            // 서버 응답 코드 처리
            switch (currentRequestCode) {
                case 19: {    // 질문 상세 정보
                    // Most chat endpoints wrap their payload as a JSON string under "d", so the
                    // reply is parsed twice. Codes 89, 125, 127, 60 and 61 read top-level fields
                    // instead.
                    String dRq = jsonObject.getString("d");
                    JSONObject objRq = new JSONObject(dRq);
                    JSONObject objResultRq = objRq.getJSONObject("ResponseResult");
                    String resultCode = objResultRq.getString("ResultCode");

                    JSONObject QuestionInfo = objRq.isNull("QuestionInfo") ? null : objRq.getJSONObject("QuestionInfo");
                    JSONObject qstMasterInfo = null;

                    // The master's key and class are taken even when the result code is an error,
                    // because later checks compare masterKey with the user's own key.
                    if (objRq.isNull("QuestionDtlMasterInfo") == false) {
                        qstMasterInfo = objRq.getJSONObject("QuestionDtlMasterInfo");
                        masterKey = qstMasterInfo.getString("RepMasterKey");
                        masterUnivClass = qstMasterInfo.getString("UnivClass");
                    }

                    // A view-only chat shows the history whatever the result code. Otherwise only
                    // 0000 and 1002 count as success, and every other code, or a missing
                    // QuestionInfo, goes to the error dialog.
                    if (QuestionInfo != null && (isViewBlockChat || resultCode.equals("0000") || resultCode.equals("1002"))) {
                        SubjectText qstMemberInfo = new SubjectText();
                        SubjectText qstMasterInfo2 = new SubjectText();
                        // In a view-only chat the two profiles swap places. The asker goes into
                        // qstMasterInfo2 and the master into qstMemberInfo, so loadHistory
                        // receives them in the reverse order.
                        if (isViewBlockChat) {
                            qstMasterInfo2.title = QuestionInfo.getString("mem_key");
                            targetMemberKey = QuestionInfo.getString("mem_key");
                            memberName = QuestionInfo.getString("MemName");
                            qstMasterInfo2.description = QuestionInfo.getString("MemName");

                            String subjectName = QuestionInfo.getString("DomName");
                            String majorName = QuestionInfo.getString("SubName");
                            String gradeName = QuestionInfo.getString("Class");

                            StringBuilder subjectSt = new StringBuilder();
                            // The subject label prefers SubName and falls back to DomName, then
                            // adds the grade unless it is empty or "-". Example: SubName "",
                            // DomName "Math", Class "2" gives "Math 2등급".
                            subjectSt.append(majorName.isEmpty() ? subjectName : majorName);
                            if (!gradeName.isEmpty() && !gradeName.equals("-")) {
                                subjectSt.append(" ").append(gradeName).append("등급");
                            }
                            qstMasterInfo2.code = subjectSt.toString();

                            if (qstMasterInfo != null) { // 답변 마스터 정보가 있는 경우
                                qstMemberInfo.title = masterKey;
                                qstMemberInfo.description = qstMasterInfo.getString("RepMasterName");
                                qstMemberInfo.code = String.format("%s/%s", qstMasterInfo.getString("UnivName"), masterUnivClass);
                            }  // end:마스터 프로파일 정보 설정
                            else { // 답변 마스터 정보가 없는 경우: 본인 정보 사용
                                qstMemberInfo.title = session.getStoredMemKey(this);
                                qstMemberInfo.description = session.getMemberId();
                                qstMemberInfo.code = String.format("%s/%s", session.getUserLabel(), session.getStatusLabel());
                            }  // end:마스터 프로파일 정보 설정
                        } else {
                            qstMemberInfo.title = QuestionInfo.getString("mem_key");
                            targetMemberKey = QuestionInfo.getString("mem_key");
                            memberName = QuestionInfo.getString("MemName");
                            qstMemberInfo.description = QuestionInfo.getString("MemName");
                            String subjectName = QuestionInfo.getString("DomName");
                            String majorName = QuestionInfo.getString("SubName");
                            String gradeName = QuestionInfo.getString("Class");
                            StringBuilder subjectSt = new StringBuilder();
                            subjectSt.append(!majorName.isEmpty() ? majorName : subjectName);
                            if (!gradeName.isEmpty() && !gradeName.equals("-")) {
                                subjectSt.append(" ").append(gradeName).append("등급");
                            }
                            qstMemberInfo.code = subjectSt.toString();

                            // end:과목정보 설정
                            qstMemberInfo.description = QuestionInfo.getString("MemName");

                            if (qstMasterInfo != null) { // 답변 마스터 정보가 있는 경우
                                qstMasterInfo2.title = masterKey;
                                qstMasterInfo2.description = qstMasterInfo.getString("RepMasterName");
                                qstMasterInfo2.code = String.format("%s/%s", qstMasterInfo.getString("UnivName"), masterUnivClass);
                            } else { // 답변 마스터 정보가 없는 경우: 본인 정보 사용
                                qstMasterInfo2.title = session.getStoredMemKey(this);
                                qstMasterInfo2.description = session.getMemberId();
                                qstMasterInfo2.code = String.format("%s/%s", session.getUserLabel(), session.getStatusLabel());
                            }  // end:마스터 프로파일 정보 설정
                        }

                        // 첫 메시지의 QmFlg로 답변 포기 시 질문 삭제 여부 판단
                        if (!objRq.isNull("QuestionDtlDataList")) {
                            // Only the first entry is read. An empty list leaves
                            // cancelDeletesQuestion at its previous value.
                            JSONArray messageList = objRq.getJSONArray("QuestionDtlDataList");
                            if (messageList != null && messageList.length() > 0)
                                cancelDeletesQuestion = messageList.getJSONObject(0).getInt("QmFlg") == 3;
                        }

                        // 대화 내용 설정
                        chatAdapter.loadHistory(qstMasterInfo2, qstMemberInfo, objRq.getJSONArray("QuestionDtlDataList"));

                        // 질문 횟수 설정
                        questionCount = QuestionInfo.getInt("QstCnt");

                        if (QuestionInfo.has("RepDoneDt")) {
                            Long.parseLong(QuestionInfo.getString("RegDt"));
                        }
                        String qstFlg = QuestionInfo.getString("QstFlg");
                        // 별점 & 해시태그 설정
                        String star = QuestionInfo.getString("Star");
                        // An empty Star means the question is not rated yet: the review panel
                        // stays hidden and starRating is reset to 0.
                        if (!TextUtils.isEmpty(star)) {
                            reviewLayout.setVisibility(View.VISIBLE); // 별점 평가 프레임

                            hashTagText = findViewById(R.id.tv_review_hash);
                            ImageView[] stars = {findViewById(R.id.iv_review_star_1), findViewById(R.id.iv_review_star_2),
                                    findViewById(R.id.iv_review_star_3), findViewById(R.id.iv_review_star_4), findViewById(R.id.iv_review_star_5)};

                            float sTar = Float.parseFloat(star);  // 별점

                            // 별 채우기
                            int full = (int) sTar;  // 꽉찬 별 수
                            boolean half = (sTar - full) > 0;   // 반별 사용여부
                            for (int i = 0; i < stars.length; i++) {
                                if (i < full) {
                                    stars[i].setImageResource(R.drawable.star_white_rate_full); // 꽉찬별
                                } else if (i == full && half) {
                                    stars[i].setImageResource(R.drawable.star_white_rate_half); // 반별
                                } else {
                                    stars[i].setImageResource(R.drawable.star_white_rate_empty);    // 빈별
                                }
                            }
                            String hashtag = QuestionInfo.getString("HashTag");        // 해시태그
                            // 빈 문자열 및 # 단독값 처리
                            String processed = "";
                            if (!TextUtils.isEmpty(hashtag)) {
                                if (hashtag.equals("#")) {
                                    hashTagText.setText("");
                                } else {
                                    // Same normalisation as updateReviewView, but the result is
                                    // stored in hashTag with its leading space. A lone "#" leaves
                                    // processed empty.
                                    processed = hashtag.replaceAll(" ", "")
                                            .replaceAll("##", "#")
                                            .replaceAll("#", " #");
                                    hashTagText.setText("해시태그 :" + processed);
                                }
                            } else {
                                hashTagText.setText("");
                                processed = hashtag;
                            }
                            starRating = Float.parseFloat(star);
                            hashTag = processed;
                        } else {
                            reviewLayout.setVisibility(View.GONE); // 별점 평가 프레임

                            starRating = 0;
                        }   // end:별점 & 해쉬태그 설정

                        // The mode is decided by the first check that matches: not the user's own
                        // answer or no master info, then view-only, then reported (Singo "Y"),
                        // then already rated, then QstFlg "D", then any flag other than "G". Most
                        // branches stop the chain with loadStep -1.
                        String isEvaluated = QuestionInfo.getString("MasterEvalYn");        // 평가 여부
                        String cancelFlg = QuestionInfo.getString("Singo");                 // 신고 여부


                        // 자신의 질문만 처리
                        if (masterKey != null && !masterKey.equals(session.getStoredMemKey(this))) {
                            screenMode = 0;
                            loadStep = -1;
                        } else if (isViewBlockChat) {
                            screenMode = 0;
                            loadStep = -1;
                        } else if (cancelFlg.equals("Y")) {
                            screenMode = 0;
                            chatAdapter.addCancelMessage();
                            loadStep = -1;
                        } else if (isEvaluated.equals("Y")) {   // 평가가 끝남
                            screenMode = 5;
                            loadStep = -1;
                        } else if (qstFlg.equals("D")) {
                            screenMode = 3;
                            loadStep = -1;
                        } else if (!qstFlg.equals("G")) {
                            // Only this branch keeps loadStep running, so the chain goes on to the
                            // code 55 request, whose reply sets mode 1 and starts the timer. Until
                            // then screenMode keeps its current value.
                            qstMasterInfo2.hint = session.getVipFlag();
                        } else {
                            screenMode = 2;
                            loadStep = -1;
                        }
                        // In the branch that leaves the chain running, this applies the mode that
                        // was already set, which is 0 on a first load.
                        applyScreenState();     // 화면 설정

                        // 최근 메시지 표시
                        chatLayoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);

                        // 본인 답변이 아니거나 QstFlg가 D이면 새로고침 비활성화
                        if (session.getStoredMemKey(this).equals(masterKey) == false || qstFlg.equals("D")) {
                            // Pull-to-refresh and the refresh text are switched off, not back on.
                            // A later reload that qualifies does not turn them on again.
                            chatRefreshLayout.setEnabled(false);
                            refreshText.setVisibility(View.GONE);
                        }
                        // Read on every successful load. onProfileClick uses it to decide whether
                        // a type-1 user may open the master's profile.
                        isBanned = QuestionInfo.getString("banFlg").equals("Y");

                    }
                    else
                    {
                        // Clearing isFirstLoad here means the delayed status check is never posted
                        // after a failed first load. The dialog cannot be dismissed without
                        // closing the screen.
                        isFirstLoad = false; // 오류 시 첫 로드 플래그 해제
                        String retMsg = objResultRq.getString("ResultMsg");

                        if (resultCode.equals("1004")) {
                            retMsg = "질문이 삭제되었습니다.";
                        } else if (resultCode.equals("1010")) {
                            retMsg = "이미 포기한 문제입니다.";
                        }
                        final MessageDialog messageDialog = new MessageDialog();
                        messageDialog.setMessage(retMsg);
                        messageDialog.setCancelable(false);
                        messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                                M_AnswerChatActivity.this.finish();
                            }
                        });
                        messageDialog.show(getFragmentManager(), "");
                        loadStep = -1; // 오류로 종료
                    }
                    break;
                }
                // Code 20 has no break and continues into the code 65 handling after clearing the
                // input. Both text sends and the final video step clear uploadFileKey there.
                case 20:                      // 텍스트/미디어 경로 전송 처리
                    inputText.setText("");          // 입력창 비우기
                case 65: {                    // 이미지 전송 처리
                    String d = jsonObject.getString("d");
                    JSONObject data = new JSONObject(d);
                    String responseCode = data.getString("ResultCode");
                    // Only a successful code 20 carries the new detail number in ResultMsg. It is
                    // stored on the message so requestDeleteChatMessage can name it as dtl_no.
                    if (responseCode.equals("0000") && currentRequestCode == 20) {
                        selectedMessage.dtlNo = data.getString("ResultMsg");
                    }
                    uploadFileKey = null;
                    break;
                }
                // The reason list is the CommonCodeList array. ReportDialog gets this activity as
                // its listener along with the list.
                case 32: {           // 신고 목록 요청
                    String d = jsonObject.getString("d");
                    JSONObject data = new JSONObject(d);
                    String responseCode = data.getJSONObject("ResponseResult").getString("ResultCode");
                    if (responseCode.equals("0000"))   // 성공
                    {
                        JSONArray aData = data.getJSONArray("CommonCodeList");
                        // 신고화면 표시
                        ReportDialog reportDialog1 = new ReportDialog();
                        reportDialog1.setReportData(this, aData);
                        reportDialog1.show(getFragmentManager(), "");
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG);  // 오류팝업
                        toast.show();
                    }
                    break;
                }
                // On success the last list entry, the viewType 6 item, is removed and the whole
                // list is redrawn.
                case 76: {
                    String d = jsonObject.getString("d");
                    JSONObject data = new JSONObject(d);
                    if (data.getString("ResultCode").equals("0000")) {
                        chatAdapter.removeLastMessage();
                        chatAdapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG);  // 오류팝업
                        toast.show();
                    }
                    break;
                }
                case 89: {
                    // Result 5004 does not show an error. It marks needsRetry, and onComplete then
                    // reloads the chat from the detail request.
                    if (jsonObject.getInt("result") == 5004) {
                        needsRetry = true; // onComplete()에서 재로딩
                    } else {
                        Toast toast = Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_LONG);  // 오류팝업
                        toast.show();
                    }
                    break;
                }
                case 125: {          // 질문 상태 확인
                    // Only result 5007 acts: it shows the server's message and closes the screen.
                    // Any other result returns without doing anything.
                    if (jsonObject.getInt("result") != 5007) {
                        return;
                    }
                    Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                    finish();
                    break;
                }
                case 127: {           // 신고하기 요청 처리
                    // The overlay is hidden before the result check, so a failed report clears it
                    // without any message.
                    progressFrame.setVisibility(View.GONE);
                    int returnValue = jsonObject.getInt("result");
                    if (returnValue != 0) {
                        return;
                    }
                    // 신고 완료 안내
                    MessageDialog reportDialog = new MessageDialog();
                    reportDialog.setMessageRes(R.string.question_report_send);
                    reportDialog.setCancelable(false);
                    reportDialog.setPositiveButton(R.string.confirm, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            M_AnswerChatActivity.this.finish();            // 화면 종료
                        }
                    });
                    reportDialog.show(getFragmentManager(), "");
                    break;
                }
                // A successful rating sets mode 0, which hides the rating button, then shows the
                // stars and tags from starRating and hashTag.
                case 46: {           // 평가 결과
                    String d = jsonObject.getString("d");
                    JSONObject jData = new JSONObject(d);
                    String retMsg = jData.getString("ResultCode");
                    if (retMsg.equals("0000"))         // 성공
                    {
                        screenMode = 0;
                        applyScreenState();
                        updateReviewView();
                    } else {
                        Toast toast = Toast.makeText(M_AnswerChatActivity.this, R.string.error_network, Toast.LENGTH_LONG);  // 오류팝업
                        toast.show();
                    }
                    break;
                }
                case 47: {           // 답변 완료하기 버튼
                    String d = jsonObject.getString("d");
                    JSONObject data = new JSONObject(d);
                    String responseCode = data.getString("ResultCode");
                    // screenMode becomes 2 for every result code, but the screen changes only when
                    // the user closes one of the two dialogs. setResult(RESULT_OK) is reported
                    // only on 0000 or 5007.
                    screenMode = 2;
                    if (responseCode.equals("0000"))   // 성공
                    {
                        MessageDialog messageDialog = new MessageDialog();
                        messageDialog.setMessage("답변 제출이 완료되었습니다.");
                        messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                                M_AnswerChatActivity.this.screenMode = 2;
                                M_AnswerChatActivity.this.applyScreenState();
                                setResult(RESULT_OK);
                            }
                        });
                        messageDialog.show(getFragmentManager(), "");
                    } else if (responseCode.equals("5007")) {
                        MessageDialog messageDialog1 = new MessageDialog();
                        messageDialog1.setMessage(data.getString("ResultMsg"));
                        messageDialog1.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                                M_AnswerChatActivity.this.screenMode = 2;
                                M_AnswerChatActivity.this.applyScreenState();
                                setResult(RESULT_OK);
                            }
                        });
                        messageDialog1.show(getFragmentManager(), "");
                    }
                    break;
                }
                case 60: {           // 동영상 업로드 URL
                    // result is compared as the string "0000" here. Only the first entry of aData
                    // is used. A failed reply leaves both upload fields null, so onComplete does
                    // not continue the upload.
                    if (!jsonObject.getString("result").equals("0000"))
                        break;
                    JSONArray wayArray = jsonObject.getJSONArray("aData");
                    JSONObject wayJson = wayArray.getJSONObject(0);
                    if (wayJson != null) {
                        uploadUrl = wayJson.getString("upload_url");
                        uploadFileKey = wayJson.getString("upload_file_key");
                    }
                    break;
                }
                case 61: {                       // 동영상 파일 업로드
                    // uploadUrl is cleared whether or not the upload reported an error.
                    // uploadFileKey stays set, so onComplete goes on to submitMediaPath either
                    // way.
                    if (jsonObject.getInt("error") != 0)
                        Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    uploadUrl = null;
                    break;
                }
                case 55: {           // 답변 경과 시간
                    String d = jsonObject.getString("d");
                    // A negative elapsed time from the server is clamped to 0 so it cannot add
                    // time.
                    int elapsedSec = new JSONObject(d).getInt("Second");
                    if (elapsedSec < 0) elapsedSec = 0;
                    screenMode = 1;
                    // 답변 제한 시간: 질문 횟수당 20분
                    remainingTime = questionCount * 1200000 - elapsedSec * 1000;
                    applyScreenState();
                    break;
                }
                case 56: {           // 답변 포기하기 버튼
                    String d = jsonObject.getString("d");
                    JSONObject data = new JSONObject(d);
                    JSONObject responseResult = data.getJSONObject("ResponseResult");
                    String responseCode = responseResult.getString("ResultCode");
                    // Only success closes the screen. The timer was already stopped when the
                    // request went out, so any other result resumes it.
                    if (responseCode.equals("0000")) {   // 성공
                        finish();
                    } else {
                        timerHandler.post(timerRunnable);
                        Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();  // 오류팝업
                    }
                    break;
                }
                case 57: {           // 신고하기 요청 처리
                    // Reply to the report sent from onReportSubmitted(String, String). Success
                    // appends the cancel notice, scrolls to it and sets read-only mode 0.
                    String d = jsonObject.getString("d");
                    JSONObject data = new JSONObject(d);
                    String responseCode = data.getString("ResultCode");
                    if (responseCode.equals("0000"))   // 성공
                    {
                        // 취소 문구 추가
                        chatAdapter.addCancelMessage();
                        chatLayoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
                        screenMode = 0;
                        applyScreenState();
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG);  // 오류팝업
                        toast.show();
                    }
                    break;
                }
                case 58: {           // 해시태그 설정 팝업 열기
                    // The dialog opens only when HashTagList is present. The local hashTag holds
                    // the server's current tags and does not change the field.
                    String d = jsonObject.getString("d");
                    JSONObject data = new JSONObject(d);
                    if (data.has("HashTagList"))
                    {
                        JSONArray jaHashTag = data.getJSONArray("HashTagList");
                        String hashTag = data.getString("HashTag");
                        // 팝업 표시
                        RatingDialog ratingDialog = new RatingDialog();
                        ratingDialog.setRatingOptions(this, memberName, hashTag, starRating, jaHashTag);
                        ratingDialog.show(getFragmentManager(), "");
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG);  // 오류팝업
                        toast.show();
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            // Only JSON errors reset the load and upload state. Any other exception, such as a
            // number that fails to parse, is only logged, and the state it left stays as it was.
            resetOnError();
        } catch (Exception e) {
            Log.e("M_AnswerChatActivity", e.toString());
        }
    }

    // 채팅 메시지 삭제 요청
    public void requestDeleteChatMessage(ChatMessage msg) {
        // Sends code 89 as a form body without checking or setting isRequestPending. The reply's
        // result 5004 triggers the reload.
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("mem_key" + "=" + session.getStoredMemKey(this));
        requestBuffer.append("&" + "enc_key" + "=" + session.getEncKey(this));
        requestBuffer.append("&" + "QuestionKey" + "=" + questionKey);
        requestBuffer.append("&" + "dtl_no" + "=" + msg.dtlNo);

        // request 전송
        currentRequestCode = 89;
        currentTask = new DownloadTask(M_AnswerChatActivity.this, false, requestBuffer.toString());
        currentTask.execute(ApiHelper.buildApiPath(currentRequestCode));
    }

    // 목록 새로고침
    @Override
    public void onRefresh() {
        // The spinner stops at once rather than waiting for the reload. The progress overlay from
        // runNextLoadStep shows the reload instead.
        restartLoad();
        chatRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 274 is the gallery and 275 the photo camera. Both return paths under the same gallery
        // extra. 269 is the video camera. Cancelled or empty results set needsReload so that
        // onResume refreshes the chat.
        switch (requestCode) {
            // 이미지 선택 결과
            case 274:
            case 275:
                if (resultCode == RESULT_OK && intent != null) {
                    if (intent.hasExtra("intent_gallery_image_path_list")) {

                        // Replaces any earlier pending list, so a second pick before the uploads
                        // finish drops the images that have not been sent yet.
                        pendingMediaList.clear();   // 기존 목록 초기화
                        String[] imagePaths = intent.getStringArrayExtra("intent_gallery_image_path_list");
                        // Nothing is uploaded when the first path is empty, even if later paths
                        // are not.
                        if (imagePaths.length > 0 && imagePaths[0].length() > 0) {
                            // 채팅방에 사진 표시
                            for (String imagePath : imagePaths) {
                                int mediaType = 1;
                                int messageType = 1;
                                long time = System.currentTimeMillis();
                                ChatMessage message = chatAdapter.createMessage(messageType, mediaType, time, imagePath, null);
                                pendingMediaList.add(message);
                            }
                            pendingMediaIndex = 0;
                            sendNextPendingMedia();
                        }
                    } else
                        needsReload = true;
                } else
                    needsReload = true;
                break;
            // A recorded video becomes a media type 2 message whose text is the local path. The
            // upload chain starts with the code 60 request for an upload URL.
            case 269:
                if (resultCode == RESULT_OK && intent != null) {
                    if (intent.hasExtra("intent_camera_video_path")) {
                        String videoPath = intent.getStringExtra("intent_camera_video_path");
                        if (videoPath.length() > 0) {
                            long time = System.currentTimeMillis();
                            requestVideoUploadUrl(chatAdapter.createMessage(1, 2, time, videoPath, null));
                        }
                    } else
                        needsReload = true;
                } else
                    needsReload = true;
                break;
        }

    }

    // back키 처리
    @Override
    public void onBackPressed() {
        // 버튼 중복 클릭 방지
        long now = System.currentTimeMillis();
        // Back is ignored during the tap window, while a request is pending, and in answering mode
        // 1. There the user must give up or submit through the buttons.
        if (now - lastClickTime < 500) return;
        lastClickTime = now;
        // 진행 중 요청 방지
        if (isRequestPending) return;  // 요청 중복 차단
        // 답변모드에서는 무시
        if (screenMode == 1) {
            return;
        }
        super.onBackPressed();
    }

    // 버튼 클릭 처리
    @Override
    public void onClick(View v) {
        // The tap guard and the pending-request block apply to every button below, including
        // close.
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 500) return;
        lastClickTime = now;
        if (isRequestPending) return;
        switch (v.getId()) {
            case R.id.ibtn_close: { // 채팅창 닫기
                finish();
                break;
            }
            case R.id.btn_explan_cancel: {  // 답변 포기하기
                try {
                    MessageDialog messageDialog = new MessageDialog();
                    // The warning mentions that the student's question will be deleted only when
                    // the first history entry's QmFlg was 3.
                    messageDialog.setMessage(cancelDeletesQuestion
                            ? "답변을 포기하면 학생의 질문이 삭제됩니다.\n정말 포기하시겠습니까?"
                            : "정말 포기하시겠습니까?");
                    messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            requestCancelAnswer();
                        }
                    });
                    messageDialog.setNegativeButton(android.R.string.no, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {

                        }
                    });
                    messageDialog.show(getFragmentManager(), "");
                }   // 오류시에는 그냥 포기처리
                catch (Exception e) {
                    Toast toast = Toast.makeText(this, "답변을 포기하였습니다.", Toast.LENGTH_LONG);  // 오류팝업
                    toast.show();
                    requestCancelAnswer();
                }
                break;
            }
            case R.id.btn_explan_complete: {    // 답변 완료하기
                boolean hasSubmit = false;
                // Submitting needs at least one viewType 1 message in the adapter. Otherwise a
                // dialog explains that no answer has been entered.
                for (int i = 0; i < chatAdapter.messages.size(); i++) {
                    ChatMessage data = chatAdapter.messages.get(i);
                    if (data.viewType == 1)
                        hasSubmit = true;
                }
                if (hasSubmit)
                    requestSubmitAnswer();
                else {
                    try {
                        MessageDialog messageDialog = new MessageDialog();
                        messageDialog.setMessage("답변이 등록되지 않았습니다.\n답변 등록 후 제출해주세요.");
                        messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {

                            }
                        });
                        messageDialog.show(getFragmentManager(), "");
                    }
                    catch (Exception e) {
                        Toast toast = Toast.makeText(this, "답변이 등록되지 않았습니다. 답변 등록 후 제출해주세요.", Toast.LENGTH_LONG);  // 오류팝업
                        toast.show();
                    }
                }
                break;
            }
            case R.id.btn_input_send: { // 텍스트 전송
                // The banned-word check runs on the trimmed text. A non-empty result shows the
                // matched words and stops the send before any message is created.
                final String InputText = inputText.getText().toString();
                String InputText2 = InputText.replace(" ", "");  // 공백만 입력시 방어처리

                // 금칙어 필터 체크
                String filtered = QubeUtils.extractTags(InputText.trim(), WordList.getCachedWords());
                if (filtered.length() > 0) {
                    MessageDialog errDlg = new MessageDialog();
                    errDlg.setMessage(getString(R.string.error_word_filter) + "\n" + filtered);
                    errDlg.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() { }
                    });
                    errDlg.show(getFragmentManager(), "");
                    break;
                }

                // 텍스트 존재 시 전송
                if (InputText.length() > 0 && InputText2.length() > 0) {
                    // Text goes out only when something remains after removing spaces. An input of
                    // spaces only is ignored without a message.
                    int mediaType = 0;
                    int messageType = 1;
                    long time = System.currentTimeMillis();
                    ChatMessage message = chatAdapter.createMessage(messageType, mediaType, time, InputText, null);

                    // 텍스트 전송
                    sendTextMessage(message);

                    // 키보드 닫기
                    InputMethodManager inputManager = (InputMethodManager) M_AnswerChatActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                }
                break;
            }
            case R.id.ibtn_input_more: { // 미디어 선택 버튼
                InputMethodManager inputManager = (InputMethodManager) M_AnswerChatActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                // Toggles the media panel and keeps the rating button on the opposite side in mode
                // 3, so the two never show together.
                if (mediaTypeFrame.getVisibility() == View.VISIBLE) {
                    mediaTypeFrame.setVisibility(View.GONE);            // 미디어 선택창
                    if (isBottomBarVisible == true)
                        ratingFrame.setVisibility(View.VISIBLE);            // 별점 평가 버튼 표시
                } else {
                    mediaTypeFrame.setVisibility(View.VISIBLE);
                    if (isBottomBarVisible == true)
                        ratingFrame.setVisibility(View.GONE);        // 별점 평가 버튼 숨김
                }
                break;
            }
            case R.id.btn_media_camera: { // 사진 카메라
                mediaTypeFrame.setVisibility(View.GONE);            // 미디어 선택창
                if (isBottomBarVisible == true)
                    ratingFrame.setVisibility(View.VISIBLE);        // 별점 평가 버튼 표시
                // Cleared before the picker opens so the onResume that follows its return does not
                // reload the chat over the upload that onActivityResult starts.
                needsReload = false;
                Intent intent = new Intent(M_AnswerChatActivity.this, CameraActivity.class);
                intent.putExtra("intent_camera_media_type", 1);
                intent.putExtra("intent_photo_result_set", false);
                M_AnswerChatActivity.this.startActivityForResult(intent, 275);
                break;
            }
            case R.id.btn_media_gallery: { // 갤러리에서 선택
                mediaTypeFrame.setVisibility(View.GONE);            // 미디어 선택창
                if (isBottomBarVisible == true)
                    ratingFrame.setVisibility(View.VISIBLE);            // 별점 평가 버튼 표시
                needsReload = false;
                // 이미지 선택 화면 활성화
                Intent intent = new Intent(M_AnswerChatActivity.this, GalleryGridActivity.class);
                // The gallery is capped at five images, which also caps how many entries
                // sendNextPendingMedia uploads one after another.
                intent.putExtra("intent_gallery_select_max_count", 5); // 5장 선택만 허용
                intent.putExtra("intent_photo_result_set", false);
                M_AnswerChatActivity.this.startActivityForResult(intent, 274);
                break;
            }
            case R.id.btn_media_video: { // 동영상 카메라
                mediaTypeFrame.setVisibility(View.GONE);            // 미디어 선택창
                if (isBottomBarVisible == true)
                    ratingFrame.setVisibility(View.VISIBLE);            // 별점 평가 버튼 표시
                needsReload = false;
                Intent intent = new Intent(M_AnswerChatActivity.this, CameraActivity.class);
                intent.putExtra("intent_camera_media_type", 2);
                M_AnswerChatActivity.this.startActivityForResult(intent, 269);
                break;
            }
            case R.id.ll_btn_rating: { // 별점 설정 화면 활성화
                // 키보드 감추기
                InputMethodManager inputManager = (InputMethodManager) M_AnswerChatActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                requestHashTagList();
                break;
            }
            case R.id.fl_progress: {    // 다른 버튼 클릭 방지
                // Swallows taps on the progress overlay while a request is running.
                break;
            }
            case R.id.tv_chat_refresh: {   // 채팅창 갱신
                restartLoad();

                break;
            }
            case R.id.ll_report_frame: {    // 문제신고 하기

                // Submitting this dialog calls onReportSubmitted(int, String), which sends 127.
                QuestionReportDialog reportDialog = new QuestionReportDialog();

                reportDialog.setListener(this);
                reportDialog.show(getFragmentManager(), "");
                break;
            }
            case R.id.tv_btn_sm_qna_report: {   // Q&A 신고
                // 키보드 감추기
                InputMethodManager inputManager = (InputMethodManager) M_AnswerChatActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);

                // Q&A reporting first fetches the reason list (code 32), and the reply opens
                // ReportDialog. The keyboard is closed first so it does not cover the dialog.
                requestCommonCodes();
                break;
            }
        }
    }

}
