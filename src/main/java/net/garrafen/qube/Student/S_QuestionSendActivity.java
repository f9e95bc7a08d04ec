/*
 * Runs a three-step screen for sending a question: step 1 takes the text (plus image thumbnails
 * passed in by intent), step 2 picks a subject from catalog-built domains and parts, and step 3
 * picks a recipient and submits. The step field and the visibility of three frames move together,
 * and onBackPressed walks them back. Every network call goes through one DownloadTask: requestCode
 * tells onSuccess which response it holds, requesting blocks clicks and overlapping sends, and
 * pendingStep chains the recipient-loading requests through onComplete. The ticket count is set
 * through TicketInfoFragment's onConfirm callback, which can resume a part or domain choice that
 * needed more tickets.
 */
package net.garrafen.qube.Student;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.garrafen.qube.AppUtils;
import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.Contact1to1Activity;
import net.garrafen.qube.MainActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.Media.ImageViewActivity;
import net.garrafen.qube.Store.StoreActivity;
import net.garrafen.qube.chat.Subject;
import net.garrafen.qube.chat.SubjectCatalog;
import net.garrafen.qube.chat.WordList;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener for every step button, the confirm listener for the
 * ticket picker, the listener for EmptyTicketDialog's choices (onSelected), and the callback that
 * receives all DownloadTask results.
 */
public class S_QuestionSendActivity extends BaseActivity implements View.OnClickListener, TicketInfoFragment.ConfirmListener, EmptyTicketDialog.EmptyTicketListener, DownloadCallback<String> {

    private static final String TAG = "S_QuestionSendActivity";

    private ImageView titleIcon;
    private TextView titleText;

    private LinearLayout step1Frame; // 질문등록
    private LinearLayout step2Frame; // 과목설정
    private TextView nextText;
    /**
     * Step 3 frame holding the recipient tabs, the teacher and master lists, and the final submit
     * button.
     */
    private LinearLayout step3Frame;
    /**
     * Filled once in onCreate from the intent extra; a non-empty list switches the text limit to
     * 500 and is sent as one numbered field per path on submit.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>(); // 이미지 패스 리스트
    /**
     * Takes values 1 to 3 and always matches the step frame made visible alongside it;
     * onBackPressed and onConfirm branch on it.
     */
    private int step = 1; // 페이지 번호

    private TextView countText; // 글자수 표시 카운트
    private EditText questionEdit; // 질문 내용
    /**
     * Decides both the LengthFilter size and the counter format; onCreate sets it to false as soon
     * as the image extra is present.
     */
    private boolean longTextAllowed = true; // 이미지 첨부 없을 때만 최대 2000자
    /**
     * Starts at 1, is replaced by the reply intent or by onConfirm, is sent as QstCnt, and is
     * subtracted from the stored ticket count after a successful submit.
     */
    private int ticketCount = 1; // 사용하려는 질문권의 수
    private LinearLayout thumbnailFrame; // 썸네일 프레임
    /**
     * onCreate fills one slot per image path by index, so the image list is expected to hold at
     * most five paths.
     */
    private ImageView[] thumbnailViews = new ImageView[5]; // 썸네일 뷰

    // 과목
    private ArrayList<SubjectItem> subjectItems = new ArrayList<SubjectItem>(); // 선택 가능한 과목 리스트 (상위과목 + 세부과목)
    /**
     * Built in onCreate from the JSON in account.zipCode when account.birthDate is non-empty;
     * while it is empty, containsSubject reports every subject as allowed, so every domain and
     * part starts enabled.
     */
    private ArrayList<SubjectItem> selectedSubjects = new ArrayList<SubjectItem>(); // My마스터 과목 리스트

    /**
     * Index i here lines up with subjectItems index i; the restyle loops in both domain listeners
     * and the greying loops in both loaders rely on that.
     */
    private ArrayList<TextView> subjectViews = new ArrayList<TextView>(); // 상위과목 TextView 리스트
    /**
     * Holds indicators 0 to 8 for the nine domain views; domainClickListener hides them all by
     * stepping i, i+3 and i+6, then shows one.
     */
    private ArrayList<View> subjectIndicators = new ArrayList<View>(); // 과목별 하이라이트 (상위과목 9개)

    /**
     * Domains 0-2 show their parts in frame 0, domains 3-5 in frame 1 and domains 6-8 in frame 2;
     * applySelectedPart uses the same grouping to pick an adapter.
     */
    private ArrayList<FrameLayout> partFrames = new ArrayList<FrameLayout>(); // 세부과목 리스트뷰 컨테이너 3개
    private PartAdapter partAdapter1, partAdapter2, partAdapter3; // 선택 가능한 세부과목 리스트

    private FrameLayout progressFrame;
    private float density;

    /**
     * Changes only when an enabled domain view is clicked; hasValidSubject, step-2 Next,
     * submitQuestion, request 74 and response 6 all read the domain at this index.
     */
    private int selectedDomainIndex = 0; // 선택 상위과목 인덱스
    /**
     * Position inside the current domain's children; selectItem stores it before the ticket check
     * so applySelectedPart can use it after onConfirm returns.
     */
    private int selectedSubIndex = 0; // 선택 세부과목 인덱스
    /**
     * Set by step-1 Next so its programmatic click on the first domain runs even when that domain
     * is disabled; whichever domain listener runs next consumes and clears it.
     */
    private boolean suppressGuard = false; // 다음 상위과목 클릭 1회는 비활성 여부와 상관없이 처리
    private ArrayList<Button> tabButtons = new ArrayList<Button>(); // 질문 대상 탭 버튼 3개
    /**
     * Filled by response 6 and kept only for masters matching the chosen subject; the teacher grid
     * shows it and submit reads the entry at selectedTeacher.
     */
    private ArrayList<JSONObject> teachers = new ArrayList<JSONObject>(); // 스페셜 마스터 목록
    /**
     * Replaced by response 74 when it carries a MyMasterList; the master grid and the no-birthDate
     * submit branch read from it.
     */
    private JSONArray masters = new JSONArray(); // My마스터 목록
    /**
     * Positions into teachers and masters; response 6 resets selectedTeacher to 0, while
     * selectedMaster keeps its value when the list is replaced.
     */
    private int selectedTeacher = 0;
    private int selectedMaster = 0;

    private FrameLayout teacherFrame;
    private TeacherAdapter teacherAdapter;
    private FrameLayout masterFrame;
    private MasterAdapter masterAdapter;

    /**
     * Only one task is kept; sendRequest and submitQuestion cancel the old one before creating the
     * next.
     */
    private DownloadTask requestTask;
    /**
     * Written before each send; onSuccess switches on it, and onComplete checks it for 92 to start
     * the follow-up request.
     */
    private int requestCode;

    private MemberSession account;

    /**
     * Written by selectTab and by step-2 Next; submit sends it as TargetFlg = targetType + 1 and
     * picks the teacher or master fields from it.
     */
    private int targetType = 0; // 0: 기본, 1: 스페셜 마스터, 2: My마스터
    /**
     * Timestamp of the last click onClick accepted; used for its 500 ms debounce.
     */
    private long lastClickTime = 0L;

    // 질문추가등록인 경우
    private boolean isReply = false;
    /**
     * Key of the question being added to; used as qst_no both in the reply submit and in request
     * 94.
     */
    private String questionKey = "";
    /**
     * Read from the reply intent; onCreate uses domCode to click the saved domain and subCode to
     * preselect its part.
     */
    private String domCode = "", subCode = "";

    /**
     * Set from response 92's QuestionKey; once non-empty, onComplete sends request 94, and a
     * successful 94 opens the list at this key.
     */
    private String newQuestionKey = "";

    /**
     * Builds all three steps at once. Which step-2 layout is used depends on isSubscriptionLogin:
     * two mobile domain buttons, or nine domain buttons over three part grids. The reply extras
     * are read before subjects are loaded, so the preselection further down can use domCode and
     * subCode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_question_send);

        account = MemberSession.getInstance();

        progressFrame = (FrameLayout) findViewById(R.id.fl_progress);
        density = getResources().getDisplayMetrics().density;

        Intent intent = getIntent();
        if (intent != null) {
            // 이미지 첨부가 1개 이상 존재할 때
            if (intent.hasExtra("intent_question_image_path_list")) {
                String[] paths = intent.getStringArrayExtra("intent_question_image_path_list");
                // Copies the paths into the list; any path extra, even an empty array, sets
                // longTextAllowed to false.
                Collections.addAll(imagePaths, paths);
                longTextAllowed = false;
            }
        }

        // Title
        titleIcon = (ImageView) findViewById(R.id.iv_title_bar_title);
        titleText = (TextView) findViewById(R.id.tv_title_bar_title);

        // Step 01
        step1Frame = (LinearLayout) findViewById(R.id.ll_step_01_frame);
        // A subscription login uses the _mb step-2 frame and label; listeners are set on both Next
        // buttons, and both share one case in onClick.
        if(account.isSubscriptionLogin(this)) {
            step2Frame = (LinearLayout) findViewById(R.id.ll_step_02_frame_mb);
            nextText = (TextView) findViewById(R.id.tv_btn_step_02_next_mb);
        } else {
            step2Frame = (LinearLayout) findViewById(R.id.ll_step_02_frame);
            nextText = (TextView) findViewById(R.id.tv_btn_step_02_next);
        }
        step3Frame = (LinearLayout) findViewById(R.id.ll_step_03_frame);

        findViewById(R.id.ll_btn_step_01_next).setOnClickListener(this); // 버튼 - STEP 1
        findViewById(R.id.ll_btn_step_02_next).setOnClickListener(this); // 버튼 - STEP 2
        findViewById(R.id.ll_btn_step_02_next_mb).setOnClickListener(this); // 버튼 - STEP 2
        findViewById(R.id.btn_step_03_next).setOnClickListener(this); // 버튼 - STEP 3

        findViewById(R.id.ibtn_close).setOnClickListener(this); // 닫기
        findViewById(R.id.ibtn_ticket_info).setOnClickListener(this); // 질문권 정보

        // ticketCountView is declared further down; both it and the info button open the ticket
        // picker through the same onClick case.
        ticketCountView = (TextView) findViewById(R.id.tv_ticket_use_count); // 사용할 질문권의 수
        ticketCountView.setOnClickListener(this);

        findViewById(R.id.iv_question_info).setOnClickListener(this); // 질문작성하기 tip

        countText = (TextView) findViewById(R.id.tv_step_01_description_count); // 글자수 표시
        questionEdit = (EditText) findViewById(R.id.et_step_01_description); // 질문내용
        if (account.isSubscriptionLogin(this)) {
            questionEdit.setHint(R.string.activity_s_question_send_01_edit_image_hint_mb);
        }
        // With no images the limit is 2000 characters and the counter starts as (0/2000); with
        // images it is 500 and (0/500).
        int questionCount = longTextAllowed ? 2000 : 500;
        questionEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(questionCount) });
        countText.setText(String.format("(0/%d)", questionCount));
        questionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rewritten on every edit with the limit that longTextAllowed picked, so a
                // 12-character text with images shows (12/500).
                if (longTextAllowed) {
                    countText.setText(String.format("(%d/2,000)", s.length()));
                } else {
                    countText.setText(String.format("(%d/500)", s.length()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Each extra is read inside one try; if the sub code extra is missing, trim throws and
        // isReply stays false, but questionKey and domCode already read keep their values.
        if (intent != null && intent.hasExtra("intent_question_re_key")) { // 질문추가등록하기
            try {
                questionKey = intent.getStringExtra("intent_question_re_key");
                domCode = intent.getStringExtra("intent_question_dom_code");
                subCode = intent.getStringExtra("intent_question_sub_code").trim();
                // The saved ticket count defaults to 1 when absent and is shown with the suffix
                // string straight away.
                ticketCount = intent.getIntExtra("intent_question_q_count", 1);
                ticketCountView.setText(String.format(Locale.getDefault(),
                        "%d%s",
                        ticketCount,
                        getString(R.string.s_ticket_suffix)));
                // Setting the text here fires the TextWatcher, so the counter reflects the saved
                // content.
                questionEdit.setText(intent.getStringExtra("intent_question_content"));
                isReply = true;
            } catch (Exception e) {
                isReply = false;
            }
        }

        thumbnailFrame = (LinearLayout) findViewById(R.id.ll_step_01_thumbnail_frame); // 썸네일 리스트
        thumbnailViews[0] = (ImageView) findViewById(R.id.iv_thumb_image_01);
        thumbnailViews[1] = (ImageView) findViewById(R.id.iv_thumb_image_02);
        thumbnailViews[2] = (ImageView) findViewById(R.id.iv_thumb_image_03);
        thumbnailViews[3] = (ImageView) findViewById(R.id.iv_thumb_image_04);
        thumbnailViews[4] = (ImageView) findViewById(R.id.iv_thumb_image_05);

        // Thumbnail row is shown only when images were passed; each image is loaded into the slot
        // with the same index and made clickable.
        if (longTextAllowed) { // 글자만 전송할 경우
            thumbnailFrame.setVisibility(View.GONE);
        } else { // 이미지첨부 전송할 경우
            thumbnailFrame.setVisibility(View.VISIBLE);
            for (int i = 0; i < imagePaths.size(); ++i) {
                // Corner radius is 3 dp converted to pixels; at density 2.0 it is 6 px.
                RequestOptions requestOptions = new RequestOptions().transforms(new CenterCrop(), new RoundedCorners((int)(3 * density)));
                Glide.with(this)
                        .load(imagePaths.get(i))
                        .apply(requestOptions)
                        .into(thumbnailViews[i]);
                thumbnailViews[i].setOnClickListener(S_QuestionSendActivity.this);
            }
        }

        // My마스터가 설정되어 있는 경우
        if (account.birthDate != null && account.birthDate.length() > 0) {
            // Each list entry becomes a SubjectItem (not selected, enabled) found by its DomCode
            // and SubCode text; a parse failure keeps entries added so far and leaves the Next
            // label unchanged.
            try {
                JSONArray ticketList = new JSONArray(account.zipCode);
                for (int i = 0;i < ticketList.length();++i) {
                    JSONObject m = ticketList.getJSONObject(i);
                    Subject s = SubjectCatalog.findSubjectByText(m.getString("DomCode"), m.getString("SubCode")); // 과목 등록
                    selectedSubjects.add(new SubjectItem(s, false, true));
                }
                // With My master subjects present, step-2 Next reads as register, since that
                // branch submits directly.
                nextText.setText(R.string.activity_s_question_send_btn_register);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Subscription branch: only two domains and no part grids, so partFrames,
        // subjectIndicators and the part adapters stay empty or null here.
        if (account.isSubscriptionLogin(this)) {
            TextView subject1 = (TextView) findViewById(R.id.tv_btn_step_02_01_mb);
            TextView subject2 = (TextView) findViewById(R.id.tv_btn_step_02_02_mb);
            subject1.setOnClickListener(mobileClickListener);
            subject2.setOnClickListener(mobileClickListener);

            subjectViews.add(subject1);
            subjectViews.add(subject2);

            // Loaded after the views are added so the greying loop inside can reach them.
            loadMobileSubjects();

            // re. 질문인 경우 해당 과목으로 자동으로 설정
            if (!TextUtils.isEmpty(subCode)) {
                // Maps the saved sub code to a domain slot: "21" → 0 and "23" → 1 click the first
                // button, "22" → 2 and "24" → 3 click the second; any other code leaves -1 and
                // nothing is clicked.
                int domIdx = -1; // 상위과목 인덱스
                switch (subCode) {
                    case "21": domIdx = 0; break;
                    case "22": domIdx = 2; break;
                    case "23": domIdx = 1; break;
                    case "24": domIdx = 3; break;
                }
                // A click on the second button goes through its 3-ticket check, so with a saved
                // count below 3 the ticket picker opens instead of selecting.
                if (domIdx == 0 || domIdx == 1) mobileClickListener.onClick(subject1);
                else if (domIdx == 2 || domIdx == 3) mobileClickListener.onClick(subject2);
            }
        } else {
            TextView subject1 = (TextView) findViewById(R.id.tv_btn_step_02_01);
            TextView subject2 = (TextView) findViewById(R.id.tv_btn_step_02_02);
            TextView subject3 = (TextView) findViewById(R.id.tv_btn_step_02_03);
            TextView subject4 = (TextView) findViewById(R.id.tv_btn_step_02_04);
            TextView subject5 = (TextView) findViewById(R.id.tv_btn_step_02_05);
            TextView subject6 = (TextView) findViewById(R.id.tv_btn_step_02_06);
            TextView subject7 = (TextView) findViewById(R.id.tv_btn_step_02_07);
            TextView subject8 = (TextView) findViewById(R.id.tv_btn_step_02_08);
            TextView subject9 = (TextView) findViewById(R.id.tv_btn_step_02_09);
            subject1.setOnClickListener(domainClickListener);
            subject2.setOnClickListener(domainClickListener);
            subject3.setOnClickListener(domainClickListener);
            subject4.setOnClickListener(domainClickListener);
            subject5.setOnClickListener(domainClickListener);
            subject6.setOnClickListener(domainClickListener);
            subject7.setOnClickListener(domainClickListener);
            subject8.setOnClickListener(domainClickListener);
            subject9.setOnClickListener(domainClickListener);

            subjectViews.add(subject1);
            subjectViews.add(subject2);
            subjectViews.add(subject3);
            subjectViews.add(subject4);
            subjectViews.add(subject5);
            subjectViews.add(subject6);
            subjectViews.add(subject7);
            subjectViews.add(subject8);
            subjectViews.add(subject9);

            // Needs at least nine subjectItems for the greying loop and the domain listener; run
            // after the nine views are added.
            loadSubjects();

            // 세부과목 FrameLayout 및 세부과목 GridView 설정
            FrameLayout f0 = (FrameLayout) findViewById(R.id.fl_step_02_part_frame_01); // 세부과목 목록 컨테이너 (상위과목 1~3)
            FrameLayout f1 = (FrameLayout) findViewById(R.id.fl_step_02_part_frame_02); // 세부과목 목록 컨테이너 (상위과목 4~6)
            FrameLayout f2 = (FrameLayout) findViewById(R.id.fl_step_02_part_frame_03); // 세부과목 목록 컨테이너 (상위과목 7~9)
            partFrames.add(f0);
            partFrames.add(f1);
            partFrames.add(f2);

            subjectIndicators.add(findViewById(R.id.v_btn_step_02_01));
            subjectIndicators.add(findViewById(R.id.v_btn_step_02_02));
            subjectIndicators.add(findViewById(R.id.v_btn_step_02_03));
            subjectIndicators.add(findViewById(R.id.v_btn_step_02_04));
            subjectIndicators.add(findViewById(R.id.v_btn_step_02_05));
            subjectIndicators.add(findViewById(R.id.v_btn_step_02_06));
            subjectIndicators.add(findViewById(R.id.v_btn_step_02_07));
            subjectIndicators.add(findViewById(R.id.v_btn_step_02_08));
            subjectIndicators.add(findViewById(R.id.v_btn_step_02_09));

            GridView gridView1 = (GridView) findViewById(R.id.gv_step_02_part_01);
            GridView gridView2 = (GridView) findViewById(R.id.gv_step_02_part_02);
            GridView gridView3 = (GridView) findViewById(R.id.gv_step_02_part_03);

            partAdapter1 = new PartAdapter();
            partAdapter2 = new PartAdapter();
            partAdapter3 = new PartAdapter();

            gridView1.setAdapter(partAdapter1);
            gridView2.setAdapter(partAdapter2);
            gridView3.setAdapter(partAdapter3);

            // One listener for all three grids; position is read as an index into the children of
            // the domain at selectedDomainIndex, so the visible grid must belong to that domain.
            AdapterView.OnItemClickListener l = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    if (requesting) return;
                    selectItem(position);
                }
            };
            gridView1.setOnItemClickListener(l);
            gridView2.setOnItemClickListener(l);
            gridView3.setOnItemClickListener(l);

            // re. 질문인 경우 해당 과목으로 자동으로 설정
            if (!TextUtils.isEmpty(domCode)) {
                // Domains "1", "5" and "9" are clicked directly; the rest first mark the saved
                // part through preselectSubject. For example, domCode "3" selects the matching
                // part of domain index 4 and clicks subject5.
                switch (domCode) {
                    case "1": domainClickListener.onClick(subject1); break;
                    case "2": preselectSubject(1, subject2); break;
                    case "5": domainClickListener.onClick(subject3); break;
                    case "9": domainClickListener.onClick(subject4); break;
                    case "3": preselectSubject(4, subject5); break;
                    case "4": preselectSubject(5, subject6); break;
                    case "8": preselectSubject(6, subject7); break;
                    case "6": preselectSubject(7, subject8); break;
                    case "E": preselectSubject(8, subject9); break;
                }
            }
        }

        // Step 3
        Button defaultTab = (Button) findViewById(R.id.btn_step_03_01);
        Button teacherTab = (Button) findViewById(R.id.btn_step_03_02); // 스페셜 마스터
        Button masterTab = (Button) findViewById(R.id.btn_step_03_03); // My마스터
        TextView changeMaster = (TextView) findViewById(R.id.btn_step_03_setting); // My마스터 변경설정

        defaultTab.setOnClickListener(this);
        teacherTab.setOnClickListener(this);
        masterTab.setOnClickListener(this);
        changeMaster.setOnClickListener(this);

        tabButtons.add(defaultTab);
        tabButtons.add(teacherTab);
        tabButtons.add(masterTab);

        // Starts on the default tab, which also sets targetType to 0.
        selectTab(0);

        // The special-master row is hidden for subscription logins, though the tab button still
        // has its listener.
        if (account.isSubscriptionLogin(this)) {
            findViewById(R.id.ll_step_03_02).setVisibility(View.GONE);
        }

        teacherFrame = (FrameLayout) findViewById(R.id.fl_step_03_teacher_frame);
        GridView gridView = (GridView) findViewById(R.id.gv_step_03_teacher);
        teacherAdapter = new TeacherAdapter();
        gridView.setAdapter(teacherAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (requesting) return;
                // Only moves the highlight; the teacher at this position is read when the question
                // is submitted.
                selectedTeacher = position;
                teacherAdapter.notifyDataSetChanged();
            }
        });

        masterFrame = (FrameLayout) findViewById(R.id.fl_step_03_master_frame);
        gridView = (GridView) findViewById(R.id.gv_step_03_master);
        masterAdapter = new MasterAdapter();
        gridView.setAdapter(masterAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (requesting) return;
                // Only moves the highlight; submit reads this master only when account.birthDate
                // is empty.
                selectedMaster = position;
                masterAdapter.notifyDataSetChanged();
            }
        });
    }

    /*****
     * UI Event Click Listener
     *****/

    @Override
    public void onBackPressed() {
        // Ignored while a request runs. Step 3 goes back to step 2, resetting the tab to default
        // and closing both lists; step 2 goes back to the text; step 1 leaves the screen.
        if (requesting) return;

        switch (step) {
            case 3: {
                step = 2;
                step1Frame.setVisibility(View.GONE);
                // Resets targetType to 0 so an earlier teacher or master choice does not carry
                // over to the next submit.
                selectTab(0);
                teacherFrame.setVisibility(View.GONE);
                masterFrame.setVisibility(View.GONE);
                step3Frame.setVisibility(View.GONE);
                step2Frame.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(R.string.activity_s_question_send_02_title);
                titleIcon.setVisibility(View.INVISIBLE);
            } break;

            case 2: {
                step = 1;
                step2Frame.setVisibility(View.GONE);
                step3Frame.setVisibility(View.GONE);
                step1Frame.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.INVISIBLE);
                titleIcon.setVisibility(View.VISIBLE);
            } break;

            case 1: {
                super.onBackPressed();
            } break;
        }
    }

    /**
     * Shows the current ticketCount with the suffix; updated by the reply extras and by onConfirm.
     */
    private TextView ticketCountView;
    /**
     * Set only by the second mobile domain when tickets are short; cleared by the ticket-info
     * button and by onConfirm when it repeats that click.
     */
    private boolean mobileSubjectPending = false; // 두 번째 과목 클릭 후 질문권 선택 대기 중

    /**
     * Single click handler for every button. Clicks within 500 ms of the last accepted one are
     * dropped first, then any click during a request is dropped, before dispatching on the view
     * id.
     */
    @Override
    public void onClick(View v) {
        // Example: an accepted click at 1000 ms and another at 1300 ms; the second returns here,
        // and lastClickTime stays 1000.
        if (System.currentTimeMillis() - lastClickTime < 500) return;
        lastClickTime = System.currentTimeMillis();
        if (requesting) return;
        switch (v.getId()) {
            case R.id.ll_btn_step_01_next: {
                if (questionEdit.getText().toString().trim().isEmpty()) {
                    Toast toast = Toast.makeText(getBaseContext(), "질문을 입력해주세요.", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // A non-empty result lists the filtered words found in the text; the dialog
                    // shows them and the screen stays on step 1.
                    String str = QubeUtils.extractTags(questionEdit.getText().toString().trim(), WordList.getCachedWords()); // 비속어 필터링
                    if (str.length() > 0) {
                        MessageDialog dialog = new MessageDialog();
                        dialog.setMessage(getString(R.string.error_word_filter) + "\n" + str);
                        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {

                            }
                        });
                        dialog.show(getFragmentManager(), "");
                        return;
                    }
                    // Subjects are rebuilt on every step-1 Next, so any part chosen before,
                    // including one preselected for a reply, is cleared, and the first domain is
                    // clicked with the guard suppressed.
                    suppressGuard = true;
                    if (account.isSubscriptionLogin(this)) {
                        loadMobileSubjects();
                        mobileClickListener.onClick(findViewById(R.id.tv_btn_step_02_01_mb));
                    } else {
                        loadSubjects();
                        domainClickListener.onClick(findViewById(R.id.tv_btn_step_02_01));
                    }


                    step = 2;

                    // Hides the keyboard before the step-2 frame replaces the text field.
                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(questionEdit.getWindowToken(), 0);

                    step1Frame.setVisibility(View.GONE);
                    step3Frame.setVisibility(View.GONE);
                    step2Frame.setVisibility(View.VISIBLE);
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(R.string.activity_s_question_send_02_title);
                    titleIcon.setVisibility(View.INVISIBLE);
                }
            } break;

            case R.id.ll_btn_step_02_next_mb:
            case R.id.ll_btn_step_02_next: {
                // hasValidSubject needs an enabled domain and, when it has parts, a selected one;
                // otherwise only a toast is shown.
                if (!hasValidSubject()) {
                    Toast.makeText(this, getString(R.string.activity_s_question_send_02_description), Toast.LENGTH_SHORT).show();
                } else {
                    // With My master subjects, the chosen subject must be one of them and is
                    // submitted straight away; without them the recipient-loading chain runs and
                    // step 3 is shown by response 74.
                    if (selectedSubjects.size() > 0) {
                        try {
                            // Fallback only; when the domain has parts, hasValidSubject has
                            // already required a selected one, which replaces it.
                            Subject selectedSubject = SubjectCatalog.findSubjectByCodes(0, 0);

                            SubjectItem domain = subjectItems.get(selectedDomainIndex);
                            ArrayList<SubjectItem> partitions = domain.children;
                            if (partitions != null && partitions.size() > 0) {
                                for (int i = 0; i < partitions.size(); ++i) {
                                    SubjectItem item = partitions.get(i);
                                    if (item.selected) {
                                        selectedSubject = item.subject;
                                        break;
                                    }
                                }
                            } else {
                                selectedSubject = domain.subject;
                            }

                            boolean containSubject = false;
                            for (int i = 0;i < selectedSubjects.size();++i) {
                                Subject sub = selectedSubjects.get(i).subject;
                                if (sub.equals(selectedSubject)) {
                                    containSubject = true;
                                    break;
                                }
                            }

                            // 상담/기타 과목은 My마스터 과목과 상관없이 질문할 수 있다.
                            if(selectedSubject.getName().equals("상담/기타")) {
                                containSubject = true;
                            }

                            if (containSubject) {
                                step = 3;
                                step1Frame.setVisibility(View.GONE);
                                step2Frame.setVisibility(View.GONE);
                                step3Frame.setVisibility(View.VISIBLE);
                                titleText.setVisibility(View.VISIBLE);
                                titleText.setText(R.string.activity_s_question_send_03_title);
                                titleIcon.setVisibility(View.INVISIBLE);
                                // Submitting from here skips the tab choice; targetType 2 with a
                                // non-empty account.birthDate sends that value as MasterKey.
                                targetType = 2; // My마스터 질문
                                submitQuestion(); // 질문 등록
                            } else { // My마스터의 과목이 아닌 과목으로 질문하는 경우
                                // The dialog text is formatted with account.gender. The first
                                // button clicks the first domain without suppressing the guard, so
                                // a disabled first domain changes nothing; the second clears the
                                // My master data and runs the loading chain.
                                MessageDialog dialog = new MessageDialog();
                                dialog.setMessage(String.format(getString(R.string.activity_s_question_send_02_subject_error), account.gender));
                                dialog.setPositiveButton(getString(R.string.activity_s_question_send_02_subject_re), new MessageDialog.ButtonClickListener() { // 다시 과목 선택하기
                                    @Override
                                    public void onButtonClick() {
                                        domainClickListener.onClick(subjectViews.get(0));
                                    }
                                });
                                dialog.setNegativeButton(getString(R.string.activity_s_question_send_02_subject_master), new MessageDialog.ButtonClickListener() { // 마스터 다시 설정하기
                                    @Override
                                    public void onButtonClick() {
                                        // With birthDate cleared, a later targetType 2 submit
                                        // takes MasterKey from the masters list, and onCreate's My
                                        // master load does not apply.
                                        account.birthDate = null;
                                        selectedSubjects.clear();
                                        pendingStep = 0;
                                        runPendingRequest();
                                    }
                                });
                                dialog.show(getFragmentManager(), "");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Step2Next : " + e.toString());
                        }
                    } else { // My마스터 과목이 없을 때
                        // Starts at step 0: request 6, then 74, whose response shows step 3.
                        pendingStep = 0;
                        runPendingRequest();
                    }
                }
            } break;

            case R.id.btn_step_03_next: {
                // Asks before sending; only the OK button calls submitQuestion, which repeats its
                // own ticket and time checks.
                MessageDialog dialog = new MessageDialog();
                dialog.setMessage("질문을 등록하시겠습니까?");
                dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        submitQuestion();
                    }
                });
                dialog.setNegativeButton(android.R.string.cancel, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {

                    }
                });
                dialog.show(getFragmentManager(), "");
            } break;

            // Default tab closes both lists; submit then sends TargetFlg 1 with no teacher or
            // master fields.
            case R.id.btn_step_03_01: {
                selectTab(0);
                masterFrame.setVisibility(View.GONE);
                teacherFrame.setVisibility(View.GONE);
            } break;

            case R.id.btn_step_03_02: {
                // Reads the domain's own subject, not its selected part, so only a domain with
                // this exact name is blocked.
                Subject selectedSubject = subjectItems.get(selectedDomainIndex).subject;
                if (selectedSubject.getName().equals("상담/기타")) {
                    MessageDialog dialog = new MessageDialog();
                    dialog.setMessage("상담/기타 질문은 스페셜 마스터에게 질문이 불가능합니다.");
                    dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {

                        }
                    });
                    dialog.show(getFragmentManager(), "");
                    return;
                }

                // The tab is selected only when teachers exist; repeated taps toggle the list open
                // and closed, and opening it closes the master list.
                if (teachers.size() > 0) {
                    selectTab(1);

                    if (teacherFrame.getVisibility() == View.GONE) {
                        teacherFrame.setVisibility(View.VISIBLE);
                    } else {
                        teacherFrame.setVisibility(View.GONE);
                    }
                    teacherAdapter.notifyDataSetChanged();
                    masterFrame.setVisibility(View.GONE);
                } else {
                    MessageDialog dialog = new MessageDialog();
                    dialog.setMessage("현재 선택가능한 스페셜 마스터가 없습니다.");
                    dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {

                        }
                    });
                    dialog.show(getFragmentManager(), "");
                }
            } break;

            case R.id.btn_step_03_03: {
                // Same toggle as the teacher tab over the masters list; with none, the dialog
                // shows and the teacher list is closed.
                if (masters.length() > 0) {
                    selectTab(2);

                    if (masterFrame.getVisibility() == View.GONE) {
                        masterFrame.setVisibility(View.VISIBLE);
                    } else {
                        masterFrame.setVisibility(View.GONE);
                    }
                    masterAdapter.notifyDataSetChanged();
                    teacherFrame.setVisibility(View.GONE);
                } else {
                    MessageDialog dialog = new MessageDialog();
                    dialog.setMessage("현재 선택가능한 My마스터가 없습니다.");
                    dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {

                        }
                    });
                    dialog.show(getFragmentManager(), "");
                    teacherFrame.setVisibility(View.GONE);
                }
            } break;

            // Returns through onActivityResult; only RESULT_OK with REQUEST_CODE reloads the
            // recipients.
            case R.id.btn_step_03_setting: {
                startActivityForResult(new Intent(S_QuestionSendActivity.this, S_SettingMasterActivity.class), REQUEST_CODE);
            } break;

            // Each thumbnail opens the viewer with the full path list and its own index, 0 to 4.
            case R.id.iv_thumb_image_01: {
                Intent i = new Intent(this, ImageViewActivity.class);
                i.putExtra("pathList", toStringArray(imagePaths));
                i.putExtra("position", 0);
                startActivity(i);
            } break;

            case R.id.iv_thumb_image_02: {
                Intent i = new Intent(this, ImageViewActivity.class);
                i.putExtra("pathList", toStringArray(imagePaths));
                i.putExtra("position", 1);
                startActivity(i);
            } break;

            case R.id.iv_thumb_image_03: {
                Intent i = new Intent(this, ImageViewActivity.class);
                i.putExtra("pathList", toStringArray(imagePaths));
                i.putExtra("position", 2);
                startActivity(i);
            } break;

            case R.id.iv_thumb_image_04: {
                Intent i = new Intent(this, ImageViewActivity.class);
                i.putExtra("pathList", toStringArray(imagePaths));
                i.putExtra("position", 3);
                startActivity(i);
            } break;

            case R.id.iv_thumb_image_05: {
                Intent i = new Intent(this, ImageViewActivity.class);
                i.putExtra("pathList", toStringArray(imagePaths));
                i.putExtra("position", 4);
                startActivity(i);
            } break;

            case R.id.ibtn_ticket_info:
            case R.id.tv_ticket_use_count: {
                TicketInfoFragment fragment = new TicketInfoFragment();
                // The owned count is capped at 3 before being passed to the picker; 5 owned
                // tickets pass as 3. Clearing mobileSubjectPending keeps a confirm here from
                // repeating the second-domain click.
                int s = account.getTicketCount(this);
                if(s > 3) { s = 3; }
                mobileSubjectPending = false;
                fragment.setup(this, ticketCount, s, 1, false, 0);
                fragment.show(getFragmentManager(), "");
            } break;

            case R.id.ibtn_close: { // click close button
                // Close follows the same step-by-step path as the back key.
                onBackPressed();
            } break;

            case R.id.iv_question_info: {
                // Shows the writing-tip dialog.
                QuestionInfoDialog dialog = new QuestionInfoDialog();
                dialog.show(getFragmentManager(), "");
            } break;
        }
    }

    /*****
     * Step 2
     *****/

    private void selectItem(int position) {
        // Handles a tap on a part. Disabled parts are ignored; when the part costs more tickets
        // than ticketCount, the picker opens in part-selection mode and onConfirm applies the
        // choice later, otherwise it is applied now.
        SubjectItem domain = subjectItems.get(selectedDomainIndex);
        SubjectItem item = domain.children.get(position);
        if (!item.enabled) return; // 비활성 항목의 클릭은 처리하지 않는다.

        // Stored before the cost check, so applySelectedPart can use it later when
        // onConfirm returns from the ticket dialog.
        selectedSubIndex = position;

        // Example: a part with parent code 4 and code 12 costs 3, so with ticketCount 1 the picker
        // opens and the old selection stays until confirm.
        int cost = getTicketCost(item.subject.getParentCode(), item.subject.getCode());
        if (cost > ticketCount) {
            TicketInfoFragment fragment = new TicketInfoFragment();
            fragment.setup(this, ticketCount, 3, cost, true, 1);
            fragment.show(getFragmentManager(), "");
        } else {
            applySelectedPart();
        }
    }

    // 선택된 상위과목 클릭 리스너 (상위과목은 활성 및 비활성으로 분류)
    private View.OnClickListener domainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Maps the clicked view to its domain, its part frame (0 for views 1-3, 1 for 4-6, 2
            // for 7-9) and its indicator. It then restyles all views, shows that domain's grid,
            // and writes the selected part into the domain's label.
            try {
                int partitionIndex = 0;
                int indicatorIndex = 0;
                SubjectItem selectedDomain = null; // 선택된 상위과목

                // 선택된 상위과목 및 세부과목 컨테이너, 하이라이트 인덱스 설정
                switch (v.getId()) {
                    case R.id.tv_btn_step_02_01: selectedDomain = subjectItems.get(0); partitionIndex = 0; indicatorIndex = 0; break;
                    case R.id.tv_btn_step_02_02: selectedDomain = subjectItems.get(1); partitionIndex = 0; indicatorIndex = 1; break;
                    case R.id.tv_btn_step_02_03: selectedDomain = subjectItems.get(2); partitionIndex = 0; indicatorIndex = 2; break;
                    case R.id.tv_btn_step_02_04: selectedDomain = subjectItems.get(3); partitionIndex = 1; indicatorIndex = 3; break;
                    case R.id.tv_btn_step_02_05: selectedDomain = subjectItems.get(4); partitionIndex = 1; indicatorIndex = 4; break;
                    case R.id.tv_btn_step_02_06: selectedDomain = subjectItems.get(5); partitionIndex = 1; indicatorIndex = 5; break;
                    case R.id.tv_btn_step_02_07: selectedDomain = subjectItems.get(6); partitionIndex = 2; indicatorIndex = 6; break;
                    case R.id.tv_btn_step_02_08: selectedDomain = subjectItems.get(7); partitionIndex = 2; indicatorIndex = 7; break;
                    case R.id.tv_btn_step_02_09: selectedDomain = subjectItems.get(8); partitionIndex = 2; indicatorIndex = 8; break;
                }

                // The guard is consumed by whichever domain click comes next, so it covers only
                // one click.
                if (suppressGuard) {
                    suppressGuard = false;
                    // proceed (do not return)
                } else if (selectedDomain != null && !selectedDomain.enabled) { // 비활성 상태인 상위과목인 경우 클릭은 처리하지 않는다.
                    return;
                }

                // 상위과목의 TextView 클릭(상태) 처리 및 선택한 세부과목 초기화 (Enabled 및 Disabled 구별)
                for (int i = 0;i < subjectViews.size();++i) {
                    TextView subject = subjectViews.get(i);
                    SubjectItem si = subjectItems.get(i);

                    subject.setText(si.subject.getName());

                    int textColor;
                    if (v.getId() == subject.getId()) {
                        if (si.enabled) { // 활성 상태인 과목인 경우
                            subject.setSelected(true);
                            textColor = ContextCompat.getColor(S_QuestionSendActivity.this, android.R.color.white);
                            // selectedDomainIndex moves only when the clicked domain is enabled; a
                            // disabled click that passed the guard styles it gray and leaves the
                            // index where it was.
                            selectedDomainIndex = i;
                        } else { // 비활성 상태인 과목인 경우
                            subject.setSelected(false);
                            textColor = ContextCompat.getColor(S_QuestionSendActivity.this, R.color.sub_text_02);
                        }
                    } else {
                        subject.setSelected(false);
                        textColor = si.enabled ? ContextCompat.getColor(S_QuestionSendActivity.this, R.color.main_text) : ContextCompat.getColor(S_QuestionSendActivity.this, R.color.sub_text_02);
                    }

                    subject.setTextColor(textColor);
                }

                // A domain without children (a single-subject group) hides every part frame and
                // shows no indicator change.
                if (selectedDomain != null && selectedDomain.children != null) {
                    // 선택된 상위과목의 세부과목을 설정하며 나머지는 Invisible로 처리한다.
                    for (int i = 0;i < 3;++i) {
                        partFrames.get(i).setVisibility(View.GONE);
                        subjectIndicators.get(i).setVisibility(View.INVISIBLE);
                        subjectIndicators.get(i + 3).setVisibility(View.INVISIBLE);
                        subjectIndicators.get(i + 6).setVisibility(View.INVISIBLE);
                    }

                    partFrames.get(partitionIndex).setVisibility(View.VISIBLE);
                    subjectIndicators.get(indicatorIndex).setVisibility(View.VISIBLE);

                    ArrayList<SubjectItem> partitions = selectedDomain.children;
                    for(int i = 0; i < partitions.size(); i++) {
                        SubjectItem partition = partitions.get(i);
                        if (!partition.selected) continue;
                        // The two-line label is written to the view at selectedDomainIndex.
                        TextView subject = subjectViews.get(selectedDomainIndex);

                        String subjectText = partition.subject.getName();
                        // Long names with a bracket break before it: "Math I(adv)" (11 chars)
                        // becomes "Math I" and "(adv)" on two lines; names of 8 characters or
                        // fewer stay on one line.
                        if (subjectText.length() > 8 && subjectText.contains("(")) {
                            subjectText = subjectText.substring(0, subjectText.indexOf("(")) + "\n" + subjectText.substring(subjectText.indexOf("("));
                        }
                        String descriptionStr = String.format("%s\n%s", selectedDomain.subject.getName(), subjectText);
                        SpannableString output = new SpannableString(descriptionStr);
                        // The domain name on the first line is drawn at 85% size; for a
                        // 2-character domain name, characters 0-1 shrink and the rest stay at full
                        // size.
                        output.setSpan(new RelativeSizeSpan(0.85f), 0, selectedDomain.subject.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        output.setSpan(new RelativeSizeSpan(1f), selectedDomain.subject.getName().length(), descriptionStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        subject.setText(output);

                        break;
                    }
                    // The adapter takes the domain's own children list, so selection flags set
                    // later show after notifyDataSetChanged.
                    if (partitionIndex == 0) {
                        partAdapter1.items = partitions;
                        partAdapter1.notifyDataSetChanged();
                    } else if (partitionIndex == 1) {
                        partAdapter2.items = partitions;
                        partAdapter2.notifyDataSetChanged();
                    } else {
                        partAdapter3.items = partitions;
                        partAdapter3.notifyDataSetChanged();
                    }
                } else {
                    // 모든 세부과목을 gone 상태로 처리한다.
                    for (FrameLayout f: partFrames)f.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e(TAG, "Step2Btn : " + e.toString());
            }
        }
    };

    /**
     * Click handler for the two subscription domains. It has no part grids, so a click only
     * restyles and moves selectedDomainIndex; the second domain first needs at least 3 chosen
     * tickets.
     */
    private View.OnClickListener mobileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SubjectItem selectedDomain = null; // 선택된 상위과목
                switch (v.getId()) {
                    case R.id.tv_btn_step_02_01_mb: selectedDomain = subjectItems.get(0); break;
                    case R.id.tv_btn_step_02_02_mb: selectedDomain = subjectItems.get(1);
                        // The second mobile domain needs at least 3 tickets. If fewer are chosen,
                        // the picker opens and onConfirm repeats this click after a
                        // count is picked.
                        if (selectedDomain.enabled && 3 > ticketCount) {
                            TicketInfoFragment fragment = new TicketInfoFragment();
                            mobileSubjectPending = true;
                            fragment.setup(S_QuestionSendActivity.this, ticketCount, 3, 3, false, 1);
                            fragment.show(getFragmentManager(), "");
                            return;
                        }
                        break;
                }

                // Same one-shot guard as the nine-domain listener.
                if (suppressGuard) {
                    suppressGuard = false;
                    // proceed (do not return)
                } else if (selectedDomain != null && !selectedDomain.enabled) { // 비활성 상태인 상위과목인 경우 클릭은 처리하지 않는다.
                    return;
                }

                // 상위과목의 TextView 클릭(상태) 처리 및 선택한 세부과목 초기화 (Enabled 및 Disabled 구별)
                for (int i = 0;i < subjectViews.size();++i) {
                    TextView subject = subjectViews.get(i);
                    SubjectItem si = subjectItems.get(i);

                    subject.setText(si.subject.getName());

                    int textColor;
                    if (v.getId() == subject.getId()) {
                        if (si.enabled) { // 활성 상태인 과목인 경우
                            subject.setSelected(true);
                            textColor = ContextCompat.getColor(S_QuestionSendActivity.this, android.R.color.white);
                            selectedDomainIndex = i;
                        } else { // 비활성 상태인 과목인 경우
                            subject.setSelected(false);
                            textColor = ContextCompat.getColor(S_QuestionSendActivity.this, R.color.sub_text_02);
                        }
                    } else {
                        subject.setSelected(false);
                        textColor = si.enabled ? ContextCompat.getColor(S_QuestionSendActivity.this, R.color.main_text) : ContextCompat.getColor(S_QuestionSendActivity.this, R.color.sub_text_02);
                    }

                    subject.setTextColor(textColor);
                }
            } catch (Exception e) {
                Log.e(TAG, "Step2Btn : " + e.toString());
            }
        }
    };

    /**
     * Builds one SubjectItem per catalog group. A single-subject group becomes a leaf; otherwise
     * its first entry is the domain and the rest are its children. Only the item from group 0
     * starts selected, every child starts unselected, and enabled comes from containsSubject.
     */
    private void loadSubjects() { // 선택 가능한 과목 리스트 로드 함수
        subjectItems.clear();
        int domainCount = SubjectCatalog.getGroupCount();
        for(int i = 0; i < domainCount; i++) {
            ArrayList<Subject> partitions = SubjectCatalog.getGroup(i);
            int partitionCount = partitions.size();

            // Leaf items keep children null, which hasValidSubject, submit and request 74 treat as
            // subject without parts.
            if (partitionCount == 1) {
                if (i == 0) {
                    subjectItems.add(new SubjectItem(partitions.get(0), true, containsSubject(partitions.get(0))));
                } else {
                    subjectItems.add(new SubjectItem(partitions.get(0), false, containsSubject(partitions.get(0))));
                }
            } else {
                ArrayList<SubjectItem> children = new ArrayList<SubjectItem>();
                SubjectItem domain = null;
                for(int j = 0; j < partitionCount; j++) {
                    // The domain's own enabled flag comes from its first entry, and the loop below
                    // can still switch it on.
                    if (i == 0 && j == 0) {
                        domain = new SubjectItem(partitions.get(j), true, containsSubject(partitions.get(j)));
                    } else if (j == 0) {
                        domain = new SubjectItem(partitions.get(j), false, containsSubject(partitions.get(j)));
                    } else {
                        children.add(new SubjectItem(partitions.get(j), false, containsSubject(partitions.get(j))));
                    }
                }

                if (domain != null) {
                    // 하나라도 enabled 상태인 세부과목을 가지고 있는 경우 TextView 클릭을 활성화 시키기 위한 로직
                    for (int j = 0;j < children.size();++j) {
                        if (children.get(j).enabled) {
                            domain.enabled = true;
                            break;
                        }
                    }
                    domain.children = children;
                    subjectItems.add(domain);
                }
            }
        }

        // 비활성 상태인 과목은 회색으로 표시
        for (int i = 0;i < subjectViews.size();++i) {
            if (subjectItems.get(i).enabled) continue;
            subjectViews.get(i).setBackgroundResource(R.drawable.rect_gray_full);
            subjectViews.get(i).setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
        }
    }

    /**
     * Two fixed domains are chosen by grade letter: "E" uses the grade-E lookups, any other letter
     * the other-grade lookups. The first starts selected and neither has children.
     */
    private void loadMobileSubjects() {

        subjectItems.clear();
        if (account.getGradeLetter().equals("E")) {
            subjectItems.add(new SubjectItem(SubjectCatalog.getSubjectForGradeE(101), true, containsSubject(SubjectCatalog.getSubjectForGradeE(101))));
            subjectItems.add(new SubjectItem(SubjectCatalog.getSubjectForGradeE(102), false, containsSubject(SubjectCatalog.getSubjectForGradeE(102))));
        } else {
            subjectItems.add(new SubjectItem(SubjectCatalog.getSubjectForOtherGrade(201), true, containsSubject(SubjectCatalog.getSubjectForOtherGrade(201))));
            subjectItems.add(new SubjectItem(SubjectCatalog.getSubjectForOtherGrade(202), false, containsSubject(SubjectCatalog.getSubjectForOtherGrade(202))));
        }

        // 비활성 상태인 과목은 회색으로 표시
        for (int i = 0;i < subjectViews.size();++i) {
            if (subjectItems.get(i).enabled) continue;
            subjectViews.get(i).setBackgroundResource(R.drawable.rect_gray_full);
            subjectViews.get(i).setTextColor(ContextCompat.getColor(this, R.color.sub_text_02));
        }
    }

    /**
     * Selects only the part at selectedSubIndex in the current domain, refreshes the grid of that
     * domain's group, and writes the domain name plus the part name into the domain's label.
     */
    private void applySelectedPart() { // 선택한 세부과목을 해당 상위과목 내에서 셋팅한다.
        SubjectItem domain = subjectItems.get(selectedDomainIndex);
        for(int i = 0; i < domain.children.size(); i++) {
            domain.children.get(i).selected = selectedSubIndex == i;
        }

        // Same grouping as partFrames: indices 0-2 use the first adapter, 3-5 the second, 6-8 the
        // third.
        switch (selectedDomainIndex) {
            case 0:
            case 1:
            case 2: partAdapter1.notifyDataSetChanged(); break;
            case 3:
            case 4:
            case 5: partAdapter2.notifyDataSetChanged(); break;
            case 6:
            case 7:
            case 8: partAdapter3.notifyDataSetChanged(); break;
        }

        SubjectItem item = domain.children.get(selectedSubIndex);
        TextView subject = subjectViews.get(selectedDomainIndex);

        String subjectText = item.subject.getName();
        // Same bracket split as in domainClickListener.
        if (subjectText.length() > 8 && subjectText.contains("(")) {
            subjectText = subjectText.substring(0, subjectText.indexOf("(")) + "\n" + subjectText.substring(subjectText.indexOf("("));
        }
        String descriptionStr = String.format("%s\n%s", domain.subject.getName(), subjectText);
        SpannableString output = new SpannableString(descriptionStr);
        output.setSpan(new RelativeSizeSpan(0.85f), 0, domain.subject.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        output.setSpan(new RelativeSizeSpan(1f), domain.subject.getName().length(), descriptionStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        subject.setText(output);
    }

    // 재질문 시 저장된 세부과목을 선택해 둔 뒤 상위과목을 클릭한다.
    private void preselectSubject(int domainIndex, TextView view) {
        // Parses subCode as an int and selects the child with that code before clicking the
        // domain. A non-numeric code, or a domain without children, throws, is swallowed, and no
        // click happens. Example: subCode "16" selects the part whose code is 16.
        try {
            if (!TextUtils.isEmpty(subCode)) {
                int subCodeInt = Integer.parseInt(subCode);
                ArrayList<SubjectItem> partItems = subjectItems.get(domainIndex).children;
                for (int i = 0;i < partItems.size();++i) {
                    SubjectItem item = partItems.get(i);
                    if (item.subject.getCode() == subCodeInt) {
                        item.selected = true;
                    } else {
                        item.selected = false;
                    }
                }
                domainClickListener.onClick(view);
            }
        } catch (Exception ignored) {
        }
    }

    /******
     * Step 3
     *****/

    private void selectTab(int index) {
        // Writes targetType and styles the three buttons; index 0 is default, 1 special master and
        // 2 My master, matching the TargetFlg values 1 to 3.
        targetType = index;
        for (int i = 0;i < tabButtons.size();++i) {
            Button btn = tabButtons.get(i);
            int textColor;
            if (i == index) {
                btn.setSelected(true);
                textColor = android.R.color.white;
            } else {
                btn.setSelected(false);
                textColor = R.color.main_text;
            }
            btn.setTextColor(ContextCompat.getColor(this, textColor));
        }
    }

    /**
     * Grid adapter over the masters JSON array. Each row reads UnivName, UnivClass, MasterName,
     * MemberImage and gDot; a missing key throws inside the try, so the row is returned only
     * partly filled.
     */
    public class MasterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return masters.length();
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
                convertView = getLayoutInflater().inflate(R.layout.s_part_list_in_item_radio_long, parent, false);
            }
            try {
                JSONObject m = masters.getJSONObject(position);
                // The row at selectedMaster is drawn as selected.
                convertView.findViewById(R.id.ll_part_radio).setSelected(position == selectedMaster);

                TextView tv_school = (TextView)convertView.findViewById(R.id.tv_part_school_radio);
                TextView tv_class = (TextView)convertView.findViewById(R.id.tv_part_class_radio);
                TextView tv_name = (TextView)convertView.findViewById(R.id.tv_part_name_radio);

                tv_school.setText(m.getString("UnivName"));
                tv_class.setText(m.getString("UnivClass"));
                tv_name.setText(m.getString("MasterName"));

                // Small screens get 13 sp text in all three fields.
                if (QubeUtils.isSmallScreen(S_QuestionSendActivity.this)) {
                    tv_school.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    tv_class.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    tv_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                }

                String memberImageUrl = m.getString("MemberImage");
                // An empty image URL loads the placeholder drawable, still cropped to a circle.
                if (!TextUtils.isEmpty(memberImageUrl)) {
                    Glide.with(S_QuestionSendActivity.this)
                            .load(memberImageUrl)
                            .apply(RequestOptions.circleCropTransform())
                            .into((ImageView) convertView.findViewById(R.id.iv_part_img_radio));
                } else {
                    Glide.with(S_QuestionSendActivity.this)
                            .load(R.drawable.none_profile_02)
                            .apply(RequestOptions.circleCropTransform())
                            .into((ImageView) convertView.findViewById(R.id.iv_part_img_radio));
                }

                String gDot = m.getString("gDot");
                // The dot is shown only when gDot is exactly "Y".
                if ("Y".equals(gDot)) {
                    convertView.findViewById(R.id.iv_profile_dot).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.iv_profile_dot).setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Grid adapter over the filtered teachers list; only TeacherName is shown, and the row at
     * selectedTeacher is drawn selected.
     */
    public class TeacherAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return teachers.size();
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
                convertView = getLayoutInflater().inflate(R.layout.s_part_list_in_item_radio_box, parent, false);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.tv_part_item_radio);
            try {
                JSONObject m = teachers.get(position);
                tv.setText(m.getString("TeacherName"));

                int textColor;
                if (position == selectedTeacher) {
                    tv.setSelected(true);
                    textColor = ContextCompat.getColor(S_QuestionSendActivity.this, android.R.color.white);
                } else {
                    tv.setSelected(false);
                    textColor = ContextCompat.getColor(S_QuestionSendActivity.this, R.color.main_text);
                }
                tv.setTextColor(textColor);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Grid adapter over the children list handed to it by domainClickListener; it starts with an
     * empty list until a domain with parts is clicked.
     */
    public class PartAdapter extends BaseAdapter {
        private ArrayList<SubjectItem> items = new ArrayList<SubjectItem>();

        @Override
        public int getCount() {
            return items.size();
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
                convertView = getLayoutInflater().inflate(R.layout.s_send_question_in_item_radio, parent, false);
            }
            SubjectItem item = items.get(position);
            TextView tv = (TextView) convertView.findViewById(R.id.tv_part_item_radio);
            tv.setText(item.subject.getName());

            Resources resources;
            int colorId;
            // Disabled parts are drawn gray and never as selected, even when their selected flag
            // is set.
            if (!item.enabled) { // 비활성 세부과목
                tv.setBackgroundResource(R.drawable.rect_gray_full);
                resources = getResources();
                colorId = R.color.sub_text_02;
            } else {
                tv.setBackgroundResource(R.drawable.btn_send_question_subject_selector);
                tv.setSelected(item.selected);
                if (item.selected) {
                    resources = getResources();
                    colorId = android.R.color.white;
                } else {
                    resources = getResources();
                    colorId = R.color.main_text;
                }
            }
            // The color is picked by the branches above: gray for disabled, white for selected,
            // main text otherwise.
            tv.setTextColor(resources.getColor(colorId));
            return convertView;
        }
    }

    /**
     * One catalog subject with its selection and enabled flags; domains with parts hold them in
     * children, which stays null for leaves.
     */
    private class SubjectItem {
        Subject subject; // 과목
        boolean selected; // 선택 상태
        boolean enabled; // 선택 가능 상태
        ArrayList<SubjectItem> children = null;
        SubjectItem(Subject subject, boolean selected, boolean enabled) {
            this.subject = subject;
            this.selected = selected;
            this.enabled = enabled;
        }
    }

    /**
     * Matches on parent code and code together. With an empty My master list the result is true,
     * so every subject counts as allowed; otherwise only listed pairs do.
     */
    private boolean containsSubject(Subject subject) {
        if (selectedSubjects.size() > 0) {
            for (int i = 0;i < selectedSubjects.size();++i) {
                Subject sub = selectedSubjects.get(i).subject;
                if (sub.getParentCode() == subject.getParentCode() && sub.getCode() == subject.getCode()) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Cost by parent code and code. Example: (4, 16) costs 2, (8, 13) costs 3, and any pair not
     * listed, such as (4, 15), costs 1.
     */
    private int getTicketCost(int domainCode, int partitionCode) { // 해당 과목 질문 시 필요한 질문권 수
        if ((domainCode == 2 && partitionCode == 16) || (domainCode == 4 && partitionCode == 16) || (domainCode == 4 && partitionCode == 18) || (domainCode == 8 && partitionCode == 11)) {
            return 2;
        } else if ((domainCode == 4 && partitionCode == 12) || (domainCode == 4 && partitionCode == 14) || (domainCode == 8 && partitionCode == 12) || (domainCode == 8 && partitionCode == 13)) { // 3개
            return 3;
        } else {
            return 1;
        }
    }

    /*****
     * Navigation
     *****/

    private final int REQUEST_CODE = 262;

    /*****
     * Request
     *****/

    private boolean requesting = false;
    /**
     * requesting is true from a send until onComplete; pendingStep is -1 when no chain runs, 0 to
     * send request 6, 1 to send request 74, and 2 to end the chain.
     */
    private int pendingStep = 0;

    /**
     * Runs one step of the recipient-loading chain. Step 0 sends request 6 and step 1 sends
     * request 74; after that pendingStep becomes -1. onComplete calls this again after each
     * response, so the steps run in order.
     */
    private void runPendingRequest() {
        // Submits set pendingStep to -1, so an onComplete after a submit stops here.
        if (pendingStep < 0) return;
        // Progress is shown on every call, including the final one; onComplete hides it once
        // pendingStep is negative.
        progressFrame.setVisibility(View.VISIBLE);
        try {
            switch (pendingStep) {
                case 0: {
                    JSONObject body = new JSONObject();
                    body.put("enc_key", account.getEncKey(this));
                    body.put("mem_key", account.getStoredMemKey(this));
                    // sendRequest only sends when no request is running; onComplete clears
                    // requesting first, so the next step of the chain can go out.
                    sendRequest(6, body);
                } break;

                case 1: {
                    JSONObject body = new JSONObject();
                    body.put("enc_key", account.getEncKey(this));
                    body.put("mem_key", account.getStoredMemKey(this));

                    SubjectItem domain = subjectItems.get(selectedDomainIndex); // 선택된 상위과목
                    ArrayList<SubjectItem> children = domain.children; // 하위과목(세부과목)
                    // 상위과목이 세부과목을 가지는 경우
                    if (children != null && children.size() > 0) {
                        for (int childIndex = 0;childIndex < children.size();++childIndex) {
                            SubjectItem child = children.get(childIndex);
                            if (child.selected) { // 선택된 세부과목
                                // A parent code of 500 is sent as "E", any other as its number.
                                body.put("domCode", String.valueOf(child.subject.getParentCode()==500?"E":child.subject.getParentCode()));
                                body.put("subCode", child.subject.getCode());
                                break;
                            }
                        }
                    } else { // 상위과목이 세부과목을 가지지 않는 경우
                        // For domains without parts, subscription logins send parent code and
                        // code, others the code with an empty subCode.
                        if (account.isSubscriptionLogin(this)) {
                            body.put("domCode", String.valueOf(domain.subject.getParentCode()));
                            body.put("subCode", String.valueOf(domain.subject.getCode()));
                        } else {
                            body.put("domCode", String.valueOf(domain.subject.getCode()));
                            body.put("subCode", "");
                        }
                    }
                    sendRequest(74, body);
                } break;

                // Reached at step 2, once response 74 is in: the chain ends without a request.
                default: pendingStep = -1;
            }
            // Counts up only after a send: 0 becomes 1 and 1 becomes 2, while the default case
            // left -1 and is not incremented.
            if (pendingStep >= 0) ++pendingStep;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs an enabled domain; a domain with parts also needs one selected part, while a leaf
     * domain passes on its own.
     */
    private boolean hasValidSubject() {
        SubjectItem domain = subjectItems.get(selectedDomainIndex); // 상위과목
        if (!domain.enabled) return false; // 상위과목이 비활성 상태인 경우

        ArrayList<SubjectItem> partitions = domain.children;
        // 해당 상위과목에 리스트로 형성된 세부과목이 1개 이상인 경우
        if (partitions != null && partitions.size() > 0) {
            for (int i = 0; i < partitions.size(); ++i) {
                if (partitions.get(i).selected) return true; // 세부과목 중에 하나라도 선택된 것이 있는 경우
            }
            return false;
        } else { //  해당 상위과목에서 리스트 형성된 세부과목이 없는 경우
            return true;
        }
    }

    /**
     * Cancels the running task, if any; the callers set requesting and a new task right after.
     */
    public void cancelRequest() {
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    /**
     * Checks the ticket balance and the 30-second gap since the last successful submit, then
     * builds parallel key and value lists. Replies go out as one encoded parameter string with
     * request 92, new questions as key/value arrays with request 66.
     */
    private void submitQuestion() { // 질문전송
        if (requesting) return;

        try {
            // 보유한 질문권이 사용하려는 수보다 적으면 전송하지 않는다
            int remainTicketCount = account.getTicketCount(this) - ticketCount;
            // Returns silently when ticketCount exceeds the owned count: 2 owned with 3 chosen
            // gives -1.
            if (remainTicketCount < 0) {
                return;
            }

            long timeSpan = System.currentTimeMillis() - account.timestamp;
            // account.timestamp is set on each successful submit; with the last one 20 s ago, the
            // dialog shows and nothing is sent.
            if (timeSpan < 30 * 1000) {
                MessageDialog dialog = new MessageDialog();
                dialog.setMessage(getString(R.string.activity_s_qna_question_send_error));
                dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {

                    }
                });
                dialog.show(getFragmentManager(), "");
                return;
            }

            progressFrame.setVisibility(View.VISIBLE);

            cancelRequest();
            requesting = true;
            // Any chain in progress is abandoned, so onComplete after this submit only hides
            // progress and handles the 92 follow-up.
            pendingStep = -1;
            String url;

            if (isReply) {
                requestCode = 92;
            } else {
                requestCode = 66;
            }
            url = ApiHelper.buildApiPath(requestCode);

            ArrayList<String> keys = new ArrayList<String>();
            ArrayList<String> values = new ArrayList<String>();

            keys.add("enc_key");
            values.add(account.getEncKey(this));

            keys.add("mem_key");
            values.add(account.getStoredMemKey(this));
            keys.add("TargetFlg");
            // Example: targetType 2 sends "3".
            values.add(String.valueOf(targetType + 1));

            if (targetType == 1) {
                JSONObject teacher = teachers.get(selectedTeacher);
                keys.add("TeacherCode");
                values.add(teacher.getString("TeacherCode"));
                keys.add("TeacherName");
                values.add(teacher.getString("TeacherName"));
            } else if (targetType == 2) {
                // A non-empty account.birthDate is sent as MasterKey with account.gender as
                // MasterName; otherwise the entry at selectedMaster in masters is used.
                if (account.birthDate != null && account.birthDate.length() > 0) {
                    keys.add("MasterKey");
                    values.add(account.birthDate);
                    keys.add("MasterName");
                    values.add(account.gender);
                } else {
                    JSONObject m = masters.getJSONObject(selectedMaster);
                    keys.add("MasterKey");
                    values.add(m.getString("MasterKey"));
                    keys.add("MasterName");
                    values.add(m.getString("MasterName"));
                }
            }

            SubjectItem domain = subjectItems.get(selectedDomainIndex); // 선택된 상위과목
            // Subscription domains are leaves, so their parent and own code and name are sent as
            // the domain and sub fields.
            if (account.isSubscriptionLogin(this)) {
                keys.add("DomCode");
                values.add(String.valueOf(domain.subject.getParentCode()));
                keys.add("DomName");
                values.add(domain.subject.getParentName());
                keys.add("SubCode");
                values.add(String.valueOf(domain.subject.getCode()));
                keys.add("SubName");
                values.add(domain.subject.getName());
            } else {
                ArrayList<SubjectItem> children = domain.children; // 하위과목(세부과목)
                // 상위과목이 세부과목을 가지고 있는 경우
                if (children != null && children.size() > 0) {
                    for (int i = 0;i < children.size();++i) {
                        SubjectItem child = children.get(i);
                        if (child.selected) { // 선택된 세부과목
                            keys.add("DomCode");
                            // The same 500 → "E" rule as request 74.
                            values.add(String.valueOf(child.subject.getParentCode()==500?"E":child.subject.getParentCode()));
                            keys.add("DomName");
                            values.add(child.subject.getParentName());
                            keys.add("SubCode");
                            values.add(String.valueOf(child.subject.getCode()));
                            keys.add("SubName");
                            values.add(child.subject.getName());
                            break;
                        }
                    }
                } else { // 상위과목이 세부과목을 가지고 있지 않는 경우
                    // A leaf domain sends its own code and name, with empty sub fields.
                    keys.add("DomCode");
                    values.add(String.valueOf(domain.subject.getCode()));
                    keys.add("DomName");
                    values.add(domain.subject.getName());
                    keys.add("SubCode");
                    values.add("");
                    keys.add("SubName");
                    values.add("");
                }
            }

            keys.add("QstCnt"); // 질문권 사용 횟수
            values.add(String.valueOf(ticketCount));

            // Reply text is URL-encoded because it is joined into the key=value& string below; the
            // other values go in as they are.
            if (isReply) {
                keys.add("QstText");
                values.add(URLEncoder.encode(questionEdit.getText().toString(), "UTF-8"));
            } else {
                keys.add("QstText");
                values.add(questionEdit.getText().toString());
            }

            // Image fields are numbered from 1 under the key format shown, so three paths make
            // three fields ending in 1, 2 and 3.
            for (int i = 0;i < imagePaths.size();++i) {
                keys.add(String.format("Iamge%dData", i + 1));
                values.add(imagePaths.get(i));
            }

            String[] keyArray = keys.toArray(new String[keys.size()]);
            String[] valueArray = values.toArray(new String[values.size()]);

            if (isReply) {
                // Produces k1=v1&k2=v2&...&qst_no=<questionKey>, with qst_no always last.
                StringBuffer buf = new StringBuffer();
                for (int i = 0;i < keyArray.length;++i) {
                    buf.append(keyArray[i] + "=");
                    buf.append(valueArray[i] + "&");
                }
                buf.append("qst_no=" + questionKey);
                String param = buf.toString();
                requestTask = new DownloadTask(this, false, param);
            } else {
                requestTask = new DownloadTask(this, keyArray, valueArray);
            }

            requestTask.execute(new String[] {url});
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while building resets the flags so the screen is usable again; the chain
            // stays stopped.
            requesting = false;
            progressFrame.setVisibility(View.GONE);
        }
    }

    private String[] toStringArray(ArrayList<String> items) {
        // Copies the list into a new array of the same size for intent extras.
        String[] arr = new String[items.size()];
        items.toArray(arr);
        return arr;
    }

    /*****
     * Implements Interfaces
     *****/

    @Override
    public void onComplete() {
        // Runs after every request. requesting is cleared before runPendingRequest so the next
        // chain step can send, and progress is hidden only after the chain has ended.
        requesting = false;
        cancelRequest();

        runPendingRequest();
        // After the final chain step, or any non-chain request, pendingStep is -1 and the progress
        // overlay goes away.
        if (pendingStep < 0) {
            progressFrame.setVisibility(View.GONE);
        }

        // After a successful reply submit, request 94 is sent with the original question key and step_flg 2.
        // Its success opens the list at the new key saved from 92.
        if (requestCode == 92 && !TextUtils.isEmpty(newQuestionKey))
            requestQuestionKey();
    }

    /**
     * Picker result: a count above the owned tickets shows EmptyTicketDialog and leaves
     * ticketCount unchanged. Otherwise the count is stored and shown, and a choice waiting on it
     * is resumed.
     */
    @Override
    public void onConfirm(int count, boolean fromPartSelection) {
        int remainTickets = account.getTicketCount(this) - count;
        if (remainTickets < 0) {
            EmptyTicketDialog dialog = new EmptyTicketDialog();
            dialog.setListener(this);
            dialog.show(getFragmentManager(), "");
        } else {
            ticketCount = count;
            ticketCountView.setText(String.format(Locale.getDefault(), "%d%s", ticketCount, getString(R.string.s_ticket_suffix)));

            // Part-selection confirms apply the stored selectedSubIndex on non-subscription
            // logins. On subscription logins at step 2, a pending second-domain click is repeated,
            // and it now passes its check when the count is 3 or more.
            if(fromPartSelection && !account.isSubscriptionLogin(this)) {
                applySelectedPart();
            } else if(account.isSubscriptionLogin(this) && step == 2 && mobileSubjectPending) {
                mobileSubjectPending = false;
                mobileClickListener.onClick(findViewById(R.id.tv_btn_step_02_02_mb));
            }
        }
    }

    /**
     * Choice from EmptyTicketDialog: 1 opens the store after its checks, 2 opens the event screen,
     * and other values do nothing.
     */
    @Override
    public void onSelected(int index) {
        switch (index) {
            case 1: { // 스토어

                // Without the payment preference the store is not opened; if the dialog itself
                // fails, a long toast carries the same message.
                if (!MemberSession.getInstance().getPaymentUserPref(this)) {
                    try {
                        MessageDialog subDialog = new MessageDialog();
                        subDialog.setMessage(getString(R.string.payment_user_comment));
                        subDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                            }
                        });
                        subDialog.show(getFragmentManager(), "");
                    } catch (Exception e) {
                        Toast.makeText(this, getString(R.string.payment_user_comment), Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                // When either app check is true, the store is replaced by a dialog that offers the
                // 1:1 contact screen.
                if (QubeUtils.isHighHomeInstalled(this) || QubeUtils.isSmartTabInstalled(this)) {
                    MessageDialog dialog = new MessageDialog();
                    dialog.setMessage(getString(R.string.activity_store_impossible));
                    dialog.setPositiveButton(R.string.ask, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            Intent intent = new Intent(S_QuestionSendActivity.this, Contact1to1Activity.class);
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
                }

                Intent intent = new Intent(this, StoreActivity.class);
                startActivity(intent);
            } break;

            case 2: { // 이벤트보러가기
                Intent intent = new Intent(S_QuestionSendActivity.this, S_EventActivity.class);
                startActivity(intent);
            } break;
        }
    }

    /*****
     * Implements Network Event Handlers (Request & Response Events)
     *****/

    @Override
    public NetworkInfo getNetworkInfo() {
        // Returns null when there is no active network.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * Stops any chain and hides progress; requesting is cleared in onComplete.
     */
    @Override
    public void onError(String url) {
        pendingStep = -1;
        progressFrame.setVisibility(View.GONE);
    }

    @Override
    public void onProgress(int downloaded, int total) {

    }

    /**
     * The response wraps a JSON string under "d", which is parsed again. Codes 6 and 74 read
     * ResultCode under ResponseResult, while 66, 92 and 94 read it at the top; a parse or key
     * error is only logged.
     */
    @Override
    public void onSuccess(String message) {
        try {
            JSONObject outer = new JSONObject(message);
            String str = outer.getString("d");
            JSONObject m = new JSONObject(str);

            switch (requestCode) {
                case 6: {
                    if (m.getJSONObject("ResponseResult").getString("ResultCode").equals("0000")) {
                        account.classSubjects = m.getJSONArray("StudentClassInfoList");
                        account.specialMasters = m.getJSONArray("SpecialMasterInfoList");
                        JSONArray specialMasters = m.getJSONArray("SpecialMasterInfoList");

                        // 선택된 과목 (세부과목이 있으면 선택된 세부과목)
                        SubjectItem current = subjectItems.get(selectedDomainIndex);
                        ArrayList<SubjectItem> children = current.children;
                        if (children != null && children.size() > 0) {
                            for (int i = 0; i < children.size(); ++i) {
                                SubjectItem child = children.get(i);
                                if (child.selected) {
                                    current = child;
                                    break;
                                }
                            }
                        }

                        // 선택된 과목에 해당하는 스페셜 마스터만 남긴다
                        teachers.clear();
                        selectedTeacher = 0;
                        for (int i = 0; i < specialMasters.length(); ++i) {
                            JSONObject master = specialMasters.getJSONObject(i);
                            Subject subject = SubjectCatalog.findSubjectByText(master.getString("DomCode"), master.getString("SubCode"));
                            // For subjects outside the domains with codes 5 and 6, masters match
                            // on domain: the domain code when it is above 0, otherwise the code.
                            // Inside those two domains, the subject must be equal.
                            if (subject.getParentCode() != SubjectCatalog.findSubjectByCodes(5, 0).getCode() && subject.getParentCode() != SubjectCatalog.findSubjectByCodes(6, 0).getCode()) {
                                // Example outside those two domains: a current part with parent 3
                                // gives 3, and a master subject with parent 3 and code 9 also
                                // gives 3, so that master is kept.
                                int currentCode = current.subject.getCode();
                                if (current.subject.getParentCode() > 0) {
                                    currentCode = current.subject.getParentCode();
                                }
                                int masterCode = subject.getCode();
                                if (subject.getParentCode() > 0) {
                                    masterCode = subject.getParentCode();
                                }
                                if (currentCode != masterCode) {
                                    continue;
                                }
                            } else if (!current.subject.equals(subject)) {
                                continue;
                            }
                            teachers.add(master);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
                    }
                } break;

                case 66: {
                    if (m.getString("ResultCode").equals("0000")) { // 질문등록 성공
                        // Local balance and timestamp are updated only on success; the timestamp
                        // feeds the 30-second check in submitQuestion.
                        account.setTicketCount(S_QuestionSendActivity.this, account.getTicketCount(this) - ticketCount);
                        account.timestamp = System.currentTimeMillis();

                        String questionKey = m.getString("QuestionKey");
                        goToQnaList(questionKey); // 질문완료 페이지로 이동
                    } else {
                        // Code "2001" gets the size-limit toast; other failures get the network
                        // error.
                        if (m.getString("ResultCode").equals("2001")) {
                            Toast.makeText(S_QuestionSendActivity.this, "5mb 이하 파일만 등록 가능합니다.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
                        }
                    }
                } break;

                case 74: {
                    if (m.getJSONObject("ResponseResult").getString("ResultCode").equals("0000")) {
                        // A null or absent list keeps the previous masters.
                        if (!m.isNull("MyMasterList")) {
                            masters = m.getJSONArray("MyMasterList");
                        }
                    } else {
                        Toast.makeText(S_QuestionSendActivity.this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
                    }

                    // Step 3 is shown even when the result code is not success, with whatever
                    // lists are held.
                    step = 3;
                    step1Frame.setVisibility(View.GONE);
                    step2Frame.setVisibility(View.GONE);
                    step3Frame.setVisibility(View.VISIBLE);
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(R.string.activity_s_question_send_03_title);
                    titleIcon.setVisibility(View.INVISIBLE);

                    teacherAdapter.notifyDataSetChanged();
                    masterAdapter.notifyDataSetChanged();
                } break;
                case 92: {
                    if (m.getString("ResultCode").equals("0000")) { // 질문추가등록 성공
                        account.setTicketCount(this, account.getTicketCount(this) - ticketCount);
                        account.timestamp = System.currentTimeMillis();
                        // No screen change here; onComplete sees requestCode 92 with this key and
                        // sends request 94.
                        newQuestionKey = m.getString("QuestionKey");
                    } else {
                        Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
                    }
                } break;
                case 94: {
                    if (m.getString("ResultCode").equals("0000")) {
                        // Opens the list at the key from response 92, not the original
                        // questionKey.
                        goToQnaList(newQuestionKey);
                    } else {
                        Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
                    }
                } break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goToQnaList(String questionKey) {
        // Finishes the tracked activities and opens MainActivity with flags telling it to open the
        // QnA screen at this key.
        AppUtils.finishActivities();
        Intent intent = new Intent(S_QuestionSendActivity.this, MainActivity.class);
        intent.putExtra("intent_goto_sm_qna_activity", true);
        intent.putExtra("intent_question_key", questionKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Only a RESULT_OK return from the master settings screen restarts the recipient chain at step
     * 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // My마스터 변경설정 화면에서 돌아온 경우
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                pendingStep = 0;
                runPendingRequest();
            }
        }
    }

    private void requestQuestionKey() {
        // Body holds the member key, the original question key as qst_no and step_flg 2; with no
        // enc_key, it goes through sendRequest as code 94.
        try {
            JSONObject wrapper = new JSONObject();
            wrapper.put("mem_key", account.getStoredMemKey(this));
            wrapper.put("qst_no", questionKey);
            wrapper.put("step_flg", 2);

            sendRequest(94, wrapper);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while a request is running, so only one is in flight. requestCode records which
     * response handler onSuccess uses.
     */
    private void sendRequest(int code, JSONObject body) {
        if (!requesting) {
            cancelRequest();
            requesting = true;

            // When a request is already running the whole call is dropped, requestCode keeps its
            // old value, and runPendingRequest still advances pendingStep.
            requestCode = code;
            requestTask = new DownloadTask(S_QuestionSendActivity.this, body);
            requestTask.execute(new String[] {ApiHelper.buildApiPath(requestCode)});
        }
    }
}
