/*
 * Shows another member's profile and that member's question list, and lets the viewer block or
 * unblock them. onCreate wires the views and calls loadStep, which sends the profile request; each
 * onComplete calls loadStep again, so the first list page follows and the sequence then stops.
 * Every request goes through sendRequest, which keeps one task at a time with the loading flag and
 * records requestCode. onSuccess uses that code to choose how to parse the reply. Scrolling to the
 * end requests more pages, and the block dialog sends a ban request whose reply flips the blocked
 * state.
 */
package net.garrafen.qube.Master;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.Media.ImageViewActivity;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class M_StudentViewActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {

    private ImageView blockImageView;

    /**
     * Backed by the questions array through QuestionAdapter; a successful first page replaces that
     * array and later pages append to it.
     */
    private RecyclerView questionList;// 질문 목록

    private QuestionAdapter questionAdapter;

    private LinearLayoutManager layoutManager;

    private TextView emptyView;

    private DownloadTask task;

    /**
     * Code of the request in flight, set by sendRequest and read by onSuccess to pick the parser:
     * 12 for the profile, 15 for the list, 42 for blocking.
     */
    private int requestCode;

    private MemberSession session;

    private ImageView profileImage;

    private String memberKey = "";

    private String memberName = "";

    /**
     * Mirrors the server's ban flag: set from MasterBanYn in the profile reply and flipped after a
     * successful ban request; showBlockDialog reads it to choose the message and the value to
     * send.
     */
    private Boolean blocked = false;

    private View footer;

    /**
     * Question items already filtered to drop QstFlg "N"; holder positions index into it directly.
     */
    private JSONArray questions = new JSONArray();

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

    /**
     * One-based page number sent with each list request; step 1 resets it to 1 and the scroll
     * listener increments it before loadQuestions.
     */
    private int page = 1;

    private int pageSize = 50;

    /**
     * Set only when a reply holds a full page, and cleared by the scroll listener just before it
     * asks for the next page, so one scroll burst triggers at most one request.
     */
    private boolean hasMore = false;

    /**
     * Shared by the activity's onClick and the list-item click listener, so any two taps less than
     * 500 ms apart are collapsed into one.
     */
    private long lastClickTime = 0;

    /**
     * True from sendRequest until onComplete; while set, sendRequest drops new requests and both
     * click handlers ignore taps.
     */
    private boolean loading = false;

    /**
     * Position in the startup sequence: 0 sends the profile request, 1 sends the first list
     * request, and -1 means the sequence is finished.
     */
    private int step = 0;

    /**
     * 접속 단계 진행
     */
    private void loadStep() {
        // Once the sequence is finished, the loadStep call that onComplete makes after every later
        // request does nothing.
        if(step < 0) return;

        try {
            switch (step) {
                case 0:
                    JSONObject requestObject = new JSONObject();
                    JSONObject infoObject = new JSONObject();
                    infoObject.put("enc_key", session.getEncKey(this));
                    infoObject.put("mem_key", session.getStoredMemKey(this));
                    infoObject.put("MemberKey", memberKey);
                    requestObject.put("requestOtherMemberInfo", infoObject);
                    sendRequest(12, requestObject);
                    break;
                case 1:
                    footer.setVisibility(View.VISIBLE);
                    // The first list request always starts from page 1, and onSuccess replaces
                    // the shown list for that page.
                    page = 1;
                    JSONObject listObject = new JSONObject();
                    JSONObject infoObject2 = new JSONObject();
                    infoObject2.put("Page", page);
                    infoObject2.put("PageCount", pageSize);
                    infoObject2.put("mem_key", memberKey);
                    infoObject2.put("my_key" , session.getStoredMemKey(this));
                    listObject.put("requestQuestionList", infoObject2);
                    sendRequest(15, listObject);
                    break;
                default:
                    step = -1;
                    break;
            }

            // Advancing after a send means the onComplete of this request runs the next step.
            // Trace: step 0 sends code 12 and becomes 1; its onComplete sends code 15 and step
            // becomes 2; the next onComplete reaches default and sets -1, which is not
            // incremented.
            if(step >= 0){
                step++;
            }

        } catch (Exception e) {
            // 예외발생시 처리
            e.printStackTrace();
        }
    }

    /**
     * 질문 리스트 불러오기
     */
    private void loadQuestions() {
        try {
            // Same body as step 1, but it keeps the current page, which the scroll listener has
            // already advanced.
            footer.setVisibility(View.VISIBLE);
            JSONObject listObject = new JSONObject();
            JSONObject infoObject = new JSONObject();
            infoObject.put("Page", page);
            infoObject.put("PageCount", pageSize);
            infoObject.put("mem_key", memberKey);
            infoObject.put("my_key" , session.getStoredMemKey(this));
            listObject.put("requestQuestionList", infoObject);
            sendRequest(15, listObject);

        } catch (Exception e) {
            // 예외발생시 처리
            e.printStackTrace();
        }
    }

    private void showBlockDialog() {

        String message;

        // The message reflects the current state, and confirming sends the opposite value; blocked
        // itself changes only when the code 42 reply succeeds.
        if(this.blocked) {
            message = String.format(getString(R.string.activity_m_student_block_unblock_message), memberName);
        } else {
            message = String.format(getString(R.string.activity_m_student_block_block_message), memberName);
        }

        MessageDialog dialog = new MessageDialog();
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClick() {
                requestBlock(!blocked);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClick() {
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * 피드 아이템 질문
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnailView;
        public ImageView playIcon;
        public ImageView statusIcon;
        public ImageView specialStatusIcon;
        public TextView titleView;
        public TextView tagView;
        public TextView dateView;
        public ImageView lockIcon;

        /**
         * Set on every bind because holders are recycled; the click listener reads it to find the
         * tapped item in questions.
         */
        public int position = 0;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            this.thumbnailView = (ImageView)itemView.findViewById(R.id.iv_question_item_image);
            this.playIcon = (ImageView)itemView.findViewById(R.id.iv_question_item_play);
            this.statusIcon = (ImageView)itemView.findViewById(R.id.iv_question_item_status);
            this.specialStatusIcon = (ImageView)itemView.findViewById(R.id.iv_question_item_status_special);
            this.titleView = (TextView)itemView.findViewById(R.id.tv_question_title);
            this.tagView = (TextView)itemView.findViewById(R.id.tv_question_tag);
            this.dateView = (TextView)itemView.findViewById(R.id.tv_question_date);
            this.lockIcon = (ImageView)itemView.findViewById(R.id.iv_question_item_locked);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Double-tap guard: with lastClickTime at 1000 ms, a tap at 1400 ms is ignored
                    // and a tap at 1600 ms proceeds and becomes the new reference.
                    if (System.currentTimeMillis() - lastClickTime < 500) return;
                    lastClickTime = System.currentTimeMillis();

                    if (loading) {
                        return;
                    }

                    int userType = session.getUserType(M_StudentViewActivity.this);

                    try {
                        // The check depends on the viewer's type. For type 2 the question opens in
                        // M_AnswerChatActivity when the viewer's key matches MasterKey or PubYN is
                        // "Y". Otherwise it opens in M_QuestionChatActivity when the viewer's key
                        // matches mem_key, PubYN is "Y" or the session is a payment user. When the
                        // check fails, a dialog explains who may view the question.
                        if(userType == 2) {
                            JSONObject item = questions.getJSONObject(position);
                            String openYn = item.getString("PubYN");

                            if (item.getString("MasterKey").equals(session.getStoredMemKey(M_StudentViewActivity.this)) || openYn.equals("Y")) {
                                Intent intent = new Intent(getApplicationContext(), M_AnswerChatActivity.class);
                                intent.putExtra("intent_question_key", item.getString("QuestionKey"));
                                intent.putExtra("intent_question_mode", true);
                                startActivity(intent);
                            } else {
                                MessageDialog dialog = new MessageDialog();
                                dialog.setMessage("답변한 마스터만 확인이 가능합니다.");
                                dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                                    @Override
                                    public void onButtonClick() {
                                    }
                                });
                                dialog.show(getFragmentManager(), "");
                            }
                        } else {
                            JSONObject item = questions.getJSONObject(position);
                            String openYn = item.getString("PubYN");

                            if (item.getString("mem_key").equals(session.getStoredMemKey(M_StudentViewActivity.this)) || openYn.equals("Y") || session.isPaymentUser()) {
                                Intent intent = new Intent(getApplicationContext(), M_QuestionChatActivity.class);
                                intent.putExtra("intent_question_key", item.getString("QuestionKey"));
                                intent.putExtra("intent_question_mode", false);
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
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 피드 아답터
     */
    public class QuestionAdapter extends RecyclerView.Adapter<QuestionViewHolder> {

        @Override
        public int getItemCount() {
            // Reads the questions field on each call, so the adapter follows the array that
            // onSuccess installs without being recreated.
            return questions.length();
        }

        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.s_my_question_list_in_item, parent, false);
            return new QuestionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(QuestionViewHolder holder, int position) {
            try {
                JSONObject item = questions.getJSONObject(position);

                String questionImage = item.getString("Thumbnail");
                // A non-empty URL is loaded with center crop; an empty one shows the grey text
                // icon with CENTER_INSIDE, so the scale type is reset in both branches for
                // recycled holders.
                if(questionImage != null && questionImage.length() > 0){
                    holder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Glide.with(M_StudentViewActivity.this)
                            .load(questionImage)
                            .apply(RequestOptions.centerCropTransform())
                            .into(holder.thumbnailView);
                } else {
                    holder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    holder.thumbnailView.setImageResource(R.drawable.main_text_icon_grey);
                }

                String status = item.getString("QstFlg");
                String enterDate = item.getString("EnterDt");
                String showTeacher = item.getString("isSpecialTeacher");
                String openYn = item.getString("PubYN");

                String masterKey = item.getString("MasterKey");

                // Status icon: "D" shows complete, "G" shows in progress, and "N" shows in
                // progress only when EnterDt is present. Any other value shows incomplete. The
                // "null" text check is there because org.json's getString returns a JSON null as
                // the string "null".
                if (status.equals("D")) {
                    holder.statusIcon.setImageResource(R.drawable.ic_complete);
                } else if (status.equals("N") && (enterDate != null && !enterDate.equals("null"))) {
                    holder.statusIcon.setImageResource(R.drawable.ic_ing);
                } else if (status.equals("G")) {
                    holder.statusIcon.setImageResource(R.drawable.ic_ing);
                } else {
                    holder.statusIcon.setImageResource(R.drawable.ic_incomplete);
                }

                // The special-teacher badge appears only for status "D" or "G" with
                // isSpecialTeacher "Y"; every other case hides it, so a recycled holder never
                // keeps a stale badge.
                if (status.equals("D") || status.equals("G")) {
                    if (showTeacher.equals("Y")) {
                        holder.specialStatusIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.specialStatusIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.specialStatusIcon.setVisibility(View.GONE);
                }

                // Content is unlocked when the question is public or the viewer's key equals
                // MasterKey. Locked rows hide the thumbnail and play icon and show the lock;
                // unlocked rows show the play icon only when isDngRep is "Y".
                if(openYn.equals("Y") || (session.getStoredMemKey(M_StudentViewActivity.this).equals(masterKey))){
                    holder.thumbnailView.setVisibility(View.VISIBLE);
                    holder.lockIcon.setVisibility(View.GONE);
                    if (!item.getString("isDngRep").equals("Y")) {
                        holder.playIcon.setVisibility(View.GONE);
                    } else {
                        holder.playIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.playIcon.setVisibility(View.GONE);
                    holder.thumbnailView.setVisibility(View.GONE);
                    holder.lockIcon.setVisibility(View.VISIBLE);
                }

                // Title is DomName, followed by " | " and SubName when SubName is non-empty;
                // DomName "A" with SubName "B" gives "A | B", and an empty SubName gives just "A".
                StringBuffer title = new StringBuffer();
                title.append(item.getString("DomName"));
                String teacherName = item.getString("SubName");
                if (teacherName != null && teacherName.length() > 0) {
                    title.append(" | ");
                    title.append(teacherName);
                }
                holder.titleView.setText(title.toString());

                String teacher = item.getString("TeacherName");
                if (teacher != null && teacher.length() > 0) {
                    holder.tagView.setText(String.format("#%s", teacher));
                } else {
                    holder.tagView.setText("");
                }

                // RegDt holds epoch milliseconds as text; a value of 0 formats as 1970.01.01 in a
                // UTC time zone. A non-numeric value throws and leaves this row's date unset.
                long miliSeconds = Long.parseLong(item.getString("RegDt"));
                Date resultDate = new Date(miliSeconds);
                holder.dateView.setText(dateFormat.format(resultDate));

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs after the try block, so even a bind that failed part way still records which
            // item the holder stands for.
            holder.position = position;
        }
    }

    /**
     * A call made while another request is loading is dropped without notice, so callers never
     * queue behind a running task.
     */
    private void sendRequest(int code, JSONObject body) {
        if (!loading) {
            cancelTask();

            loading = true;
            // onSuccess dispatches on this stored code, so only one request can be tracked at a
            // time.
            requestCode = code;
            task = new DownloadTask(this, body);
            task.execute(ApiHelper.buildApiPath(requestCode));
        }
    }

    private void requestBlock(boolean blockYn) {
        try {
            JSONObject requestObject = new JSONObject();

            JSONObject infoObject = new JSONObject();
            infoObject.put("mem_key", session.getStoredMemKey(this));
            infoObject.put("TargetFlg", "S");
            infoObject.put("TargetMemKey", memberKey);
            // The caller passes the inverse of the current state, so an unblocked member gets "Y"
            // and a blocked one gets "N".
            infoObject.put("BanYn", blockYn ? "Y" : "N");
            requestObject.put("requestBanMember", infoObject);

            sendRequest(42, requestObject);

        } catch (Exception e) {
            // 예외발생시 처리
            e.printStackTrace();
        }
    }

    public void cancelTask() {
        if (task != null) task.cancel(true);
    }

    @Override
    public void onComplete() {
        // Clearing loading before loadStep lets the next startup step pass sendRequest's guard.
        loading = false;
        cancelTask();
        loadStep();
    }

    @Override
    public void onProgress(int progress, int idx) {

    }

    @Override
    public NetworkInfo getNetworkInfo() {
        // getActiveNetworkInfo returns null when there is no active network, and that null is
        // passed straight back to the caller.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo;
    }

    @Override
    public void onSuccess(String response) {
        try {
            JSONObject apiResult = new JSONObject(response);
            // The reply wraps its payload as a JSON string under "d", which each case parses a
            // second time.
            String result = apiResult.getString("d");

            switch (requestCode) {
                case 12: // 회원 정보
                    JSONObject jsonOBj = new JSONObject(result);
                    JSONObject returnObj = jsonOBj.getJSONObject("ResponseResult");
                    String resultCode = returnObj.getString("ResultCode");

                    // Profile fields are applied only when ResponseResult.ResultCode is "0000";
                    // any other code shows the network error toast and leaves the header
                    // unchanged.
                    if(resultCode.equals("0000")){
                        TextView textView = (TextView)findViewById(R.id.tv_profile_name);
                        memberName = jsonOBj.getString("MemName");
                        textView.setText(memberName);

                        TextView textView2 = (TextView)findViewById(R.id.tv_profile_subject);
                        textView2.setText(MemberSession.gradeLabel(jsonOBj.getString("ClassNm"), jsonOBj.getInt("Grade")));

                        final String imageUrl = jsonOBj.getString("MemberImage");

                        // With an image URL the profile picture is circle-cropped with 1 dp
                        // padding and becomes tappable, opening ImageViewActivity with one-element
                        // path and name arrays. Without one, the placeholder is loaded with zero
                        // padding and no click listener is attached.
                        if (imageUrl != null && imageUrl.length() > 0) {
                            Glide.with(M_StudentViewActivity.this).load(imageUrl)
                                    .apply(RequestOptions.circleCropTransform())
                                    .into(profileImage);
                            profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));

                            profileImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!TextUtils.isEmpty(imageUrl)) {
                                        Intent intent = new Intent(M_StudentViewActivity.this, ImageViewActivity.class);
                                        intent.putExtra("pathList", new String[] {imageUrl});
                                        intent.putExtra("imageProfileNameList", new String[] {memberName + " 학생"});
                                        startActivity(intent);
                                    }
                                }
                            });
                        } else {
                            Glide.with(M_StudentViewActivity.this).load(R.drawable.none_profile_02).apply(RequestOptions.circleCropTransform()).into(profileImage);
                            profileImage.setPadding(0, 0, 0, 0);
                        }

                        ((TextView)findViewById(R.id.tv_student_comment)).setText(jsonOBj.getString("Comment"));
                        ((TextView)findViewById(R.id.tv_question_count)).setText(jsonOBj.getString("QuestionCnt"));
                        ((TextView)findViewById(R.id.tv_attendan_count)).setText(jsonOBj.getString("ChulSukCnt"));

                        // Sets the initial block state and icon; later changes come only from the
                        // code 42 reply.
                        if(jsonOBj.getString("MasterBanYn").equals("Y")){
                            this.blocked = true;
                            this.blockImageView.setImageResource(R.drawable.ic_master_block_select);
                        } else {
                            this.blocked = false;
                            this.blockImageView.setImageResource(R.drawable.ic_master_block_normal);
                        }
                    }

                    else {
                        Toast.makeText(M_StudentViewActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 15: // 질문 목록
                    jsonOBj = new JSONObject(result);
                    JSONObject response1 = jsonOBj.getJSONObject("ResponseResult");
                    jsonOBj.getInt("Page");
                    resultCode = response1.getString("ResultCode");
                    if(resultCode.equals("0000")){
                        JSONArray questionList = jsonOBj.getJSONArray("QuestionDataList");
                        JSONArray updateItems = new JSONArray();

                        // Items whose QstFlg is "N" are dropped before display, so one page can
                        // show fewer rows than it returned.
                        for(int i = 0; i < questionList.length(); i++){
                            JSONObject questionItem = questionList.getJSONObject(i);
                            String visibility = questionItem.getString("QstFlg");

                            if(!visibility.equals("N")) {
                                updateItems.put(questionList.get(i));
                            }
                        }

                        // On the first page, a non-empty filtered result replaces the whole list.
                        // An empty result hides the list and shows the empty view instead, leaving
                        // questions as it was. Later pages append their filtered items.
                        if(page == 1) {
                            if(updateItems.length() <= 0) {
                                this.questionList.setVisibility(View.GONE);
                                this.emptyView.setVisibility(View.VISIBLE);
                            } else {
                                this.questions = updateItems;

                                this.emptyView.setVisibility(View.GONE);
                                this.questionList.setVisibility(View.VISIBLE);
                            }
                        } else {
                            int count = updateItems.length();

                            for (int i = 0; i < count; i++) {
                                this.questions.put(updateItems.getJSONObject(i));
                            }
                        }

                        // Compares the unfiltered count with pageSize, so a page of 50 items with
                        // 3 marked "N" shows 47 rows but still allows another page; fewer than 50
                        // items leaves hasMore unchanged.
                        if(questionList.length() == pageSize) {
                            this.hasMore = true;
                        }

                        this.questionAdapter.notifyDataSetChanged();
                    }

                    else {
                        Toast.makeText(M_StudentViewActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }

                    footer.setVisibility(View.GONE);
                    break;
                case 42: // 차단 설정
                    jsonOBj = new JSONObject(result);
                    // This reply carries ResultCode directly under "d", not inside ResponseResult
                    // as the other two do.
                    resultCode = jsonOBj.getString("ResultCode");

                    if(resultCode.equals("0000")){
                        // The state flips only after the server confirms, so a failed request
                        // leaves the icon and flag as they were.
                        this.blocked = !this.blocked;

                        if(this.blocked) {
                            this.blocked = true;
                            this.blockImageView.setImageResource(R.drawable.ic_master_block_select);
                        } else {
                            this.blocked = false;
                            this.blockImageView.setImageResource(R.drawable.ic_master_block_normal);
                        }
                    } else{
                        Toast.makeText(M_StudentViewActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;
            }

        } catch (Exception e) {
            // 예외발생시 처리
            e.printStackTrace();
            // Hides the footer when parsing fails, so the loading indicator does not stay on
            // screen.
            footer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError(String error) {
        Toast.makeText(M_StudentViewActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
        footer.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Uses the same debounce and loading guard as list items, so closing or opening the block
        // dialog is ignored while a request runs.
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }

        lastClickTime = System.currentTimeMillis();

        if (loading) {
            return;
        }

        switch (v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;

            case R.id.ll_btn_blocking:
                showBlockDialog();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_student_view);

        session = MemberSession.getInstance();

        // Without the member key extra the activity finishes, and memberKey stays empty.
        if (getIntent().hasExtra("intent_member_key")) {
            memberKey = getIntent().getStringExtra("intent_member_key");
        } else {
            finish();
        }

        profileImage = (ImageView) findViewById(R.id.iv_profile_image);
        blockImageView = (ImageView) findViewById(R.id.iv_block_image);

        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.ll_btn_blocking).setOnClickListener(this);

        footer = findViewById(R.id.footer);

        questionList = (RecyclerView) findViewById(R.id.rv_question_list);
        questionList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        questionAdapter = new QuestionAdapter();
        questionList.setAdapter(questionAdapter);
        questionList.setLayoutManager(layoutManager);

        questionList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // Fires when the last adapter item is visible; with 50 items that is position 49.
                // hasMore is cleared before the request so repeated scroll events cannot ask for
                // the same page twice.
                if (lastVisibleItemPosition == questionAdapter.getItemCount() - 1) {
                    if (hasMore && !loading) {
                        hasMore = false;
                        page++;
                        loadQuestions();
                    }
                }
            }
        });

        emptyView = (TextView) findViewById(R.id.tv_question_list_none);

        // Starts the startup sequence; the list request follows from onComplete once the profile
        // request finishes.
        loadStep();
    }
}
