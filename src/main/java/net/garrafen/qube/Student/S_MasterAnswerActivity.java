/*
 * Shows one member's answer statistics and a paged grid of the questions that member answered,
 * with keyword and subject filtering. On creation, advanceStep runs a fixed chain of three
 * requests: member stats (type 9), the first question page (type 18) and the member's subject list
 * (type 99). Each onComplete clears the loading flag and moves the chain on by one step. After the
 * chain ends, search, filter results and scrolling issue further type 18 requests through
 * requestQuestionList. Every request shares one task, one loading flag and requestType, so only
 * one runs at a time, and onSuccess parses the reply according to requestType.
 */
package net.garrafen.qube.Student;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.R;
import net.garrafen.qube.Master.M_ZzimStudentActivity;
import net.garrafen.qube.chat.Subject;
import net.garrafen.qube.chat.SubjectCatalog;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one answering member's stats and the list of questions they answered, with keyword and
 * subject filters. Only one request is in flight at a time: its kind is kept in requestType, and
 * onSuccess uses that to parse the reply.
 */
public class S_MasterAnswerActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {

    /**
     * filterSubjectIds holds the subjects chosen in S_ChoosePartActivity and becomes the
     * SearchFilter of question requests; selectedSubjectIds is built from the type 99 reply and
     * handed to that chooser.
     */
    private int[] filterSubjectIds = null, selectedSubjectIds = null;
    private long lastClickTime = 0;
    /**
     * page is 1-based and pageSize is both the request's PageCount and the full-page test for
     * hasMore; the three scroll fields cache the last onScroll values for onScrollStateChanged;
     * repCount is the RepCnt from the stats reply.
     */
    private int page = 1, pageSize = 20, firstVisibleItem, visibleItemCount, totalItemCount, repCount;
    /**
     * Set when a page comes back full and cleared as soon as the next page is requested, so a
     * short page stops further paging.
     */
    private boolean hasMore = false;
    private EditText searchText;
    private TextView choiceView, speedView, ratingView, answerCountView, lastAnswerView;
    private String memberKey;
    private GridView answerGrid;
    private TextView emptyView;
    private JSONArray answers = new JSONArray();
    private AnswerAdapter answerAdapter;
    /**
     * Formats each row's RegDt, which is read as epoch milliseconds, e.g. a value for 5 March of
     * some year shows as "yyyy.03.05".
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    private View loadingView;
    // session
    private MemberSession session;
    // api
    private boolean loading = false;
    // Keep track of the download task
    private DownloadTask requestTask;
    /**
     * requestType is the kind of the request in flight, which onSuccess reads to choose a parser;
     * step is the position in the startup chain and becomes -1 once the chain is done.
     */
    private int requestType, step = 0;

    /**
     * Builds a question page request from the current page, keyword and subject filter; callers
     * set page first (1 for a new search, incremented for paging).
     */
    private void requestQuestionList() {
        loadingView.setVisibility(View.VISIBLE);
        try {
            JSONObject dataJson = new JSONObject();
            JSONObject requestQuestionList = new JSONObject();

            requestQuestionList.put("Page", page);
            requestQuestionList.put("PageCount", pageSize);
            requestQuestionList.put("Stat", "A");
            requestQuestionList.put("mem_key", memberKey);
            requestQuestionList.put("my_key", session.getStoredMemKey(S_MasterAnswerActivity.this));
            // The Keyword field is sent only when the search box has text, so an empty box
            // searches without a keyword.
            if (searchText.getText().toString().length() > 0) {
                requestQuestionList.put("Keyword", searchText.getText().toString());
            }

            // One filter entry per chosen subject: a top-level subject (parent code below 0) sends
            // its own code as DomCode with an empty SubCode, while a child subject sends its
            // parent's code as DomCode and its own code as SubCode. In either case a domain code
            // of 500 is sent as "E" instead, e.g. a child with code 3 under parent 500 gives
            // DomCode "E", SubCode 3.
            if (null != filterSubjectIds && filterSubjectIds.length > 0) {
                JSONArray searchFilter = new JSONArray();
                for (int i = 0; i < filterSubjectIds.length; i++) {
                    JSONObject subJson = new JSONObject();
                    Subject tmp = SubjectCatalog.findSubjectByCode(filterSubjectIds[i]);
                    if (tmp.getParentCode() < 0) {
                        subJson.put("DomCode", tmp.getCode() != 500 ? tmp.getCode() : "E");
                        subJson.put("SubCode", "");
                    } else {
                        subJson.put("DomCode", tmp.getParentCode() != 500 ? tmp.getParentCode() : "E");
                        subJson.put("SubCode", tmp.getCode());
                    }
                    searchFilter.put(subJson);
                }
                requestQuestionList.put("SearchFilter", searchFilter);
            }

            dataJson.put("requestQuestionList", requestQuestionList);
            // Goes through startRequest, so if another request is still loading nothing is sent,
            // even though the loading footer was already shown above.
            startRequest(18, dataJson);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a request only when none is loading: it cancels any old task, marks loading, records
     * the type for onSuccess and runs a new DownloadTask against the type's API path.
     */
    private void startRequest(int requestType, JSONObject param) {
        if (!loading) {
            cancelRequest();
            loading = true;
            this.requestType = requestType;
            requestTask = new DownloadTask(this, param);
            // Execute the task
            requestTask.execute(ApiHelper.buildApiPath(this.requestType));
        }
    }

    /**
     * Cancels the current task, if any; it is used before each new request, after completion and
     * when the activity is destroyed.
     */
    public void cancelRequest() {
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops a running task from delivering callbacks to a destroyed activity.
        cancelRequest();
        super.onDestroy();
    }

    /**
     * Runs the current startup step and then moves step on; onComplete calls it after each
     * request, so the steps run in order 0, 1, 2 and step 3 ends the chain. Once step is -1 every
     * later call returns at once, so the chain is not rerun by search or paging requests.
     */
    public void advanceStep() {
        if (step < 0) {
            return;
        }
        try {
            switch (step) {
                case 0:
                    // Step 0 asks for the viewed member's stats with the signed-in user's keys;
                    // its reply also sets repCount, which the empty-list text in step 1's reply
                    // depends on.
                    JSONObject dataJson = new JSONObject();
                    JSONObject requestOtherMemberInfoJson = new JSONObject();
                    requestOtherMemberInfoJson.put("enc_key", session.getEncKey(this));
                    requestOtherMemberInfoJson.put("mem_key", session.getStoredMemKey(this));
                    requestOtherMemberInfoJson.put("MemberKey", memberKey);
                    dataJson.put("requestOtherMemberInfo", requestOtherMemberInfoJson);
                    startRequest(9, dataJson);
                    break;
                case 1:
                    // Step 1 loads the first page with no keyword or subject filter, regardless of
                    // the search box.
                    page = 1;
                    loadingView.setVisibility(View.VISIBLE);
                    JSONObject dataJson2 = new JSONObject();
                    JSONObject requestQuestionList = new JSONObject();
                    requestQuestionList.put("Page", page);
                    requestQuestionList.put("PageCount", pageSize);
                    requestQuestionList.put("Stat", "A");
                    requestQuestionList.put("mem_key", memberKey);
                    requestQuestionList.put("my_key", session.getStoredMemKey(S_MasterAnswerActivity.this));
                    dataJson2.put("requestQuestionList", requestQuestionList);
                    startRequest(18, dataJson2);
                    break;
                case 2:
                    // Step 2 sends a form-encoded parameter string instead of JSON, so it builds
                    // its own DownloadTask instead of calling startRequest, while still keeping
                    // the same loading guard.
                    if (!loading) {
                        cancelRequest();
                        loading = true;
                        StringBuffer params = new StringBuffer();
                        params.append("enc_key=" + session.getEncKey(S_MasterAnswerActivity.this))
                                .append("&mem_key=" + session.getStoredMemKey(S_MasterAnswerActivity.this))
                                .append("&user_key=" + memberKey);
                        this.requestType = 99;
                        requestTask = new DownloadTask(this, false, params.toString());
                        requestTask.execute(ApiHelper.buildApiPath(this.requestType));
                    }
                    break;
                default:
                    step = -1; // all steps done
                    break;
            }

            if (step >= 0) {
                step++; //1을 더해서 다음 스텝으로 전진
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress(int progress, int total) {

    }

    @Override
    public void onComplete() {
        // Clearing loading before advanceStep lets the next chained request pass the loading guard
        // in startRequest.
        loading = false;
        cancelRequest();
        advanceStep(); //advance to next step, if applicable
    }

    @Override
    public void onError(String error) {

    }

    /**
     * The reply wraps its payload as a JSON string in field "d", which is parsed a second time;
     * any parse error or missing field ends in the catch block, which hides the loading footer.
     */
    @Override
    public void onSuccess(String response) {
        try {
            JSONObject responseJson = new JSONObject(response);
            String responseString = responseJson.getString("d");

            switch (requestType) {
                case 9:
                    JSONObject otherMemberJson = new JSONObject(responseString);
                    JSONObject otherRespJson = otherMemberJson.getJSONObject("ResponseResult");
                    String code = otherRespJson.getString("ResultCode");
                    // "0000" is the only ResultCode treated as success; anything else shows a
                    // failure toast and leaves the stats as they were.
                    if (code.equals("0000")) {
                        JSONObject infoJson = otherMemberJson.getJSONObject("MasterStatsInfo");
                        choiceView.setText(String.format(Locale.getDefault(), "%d", infoJson.getInt("Choice")));
                        speedView.setText(String.format(Locale.getDefault(), "%d분", infoJson.getInt("Speed")));
                        repCount = infoJson.getInt("RepCnt");
                        answerCountView.setText(String.format(Locale.getDefault(), "%d", repCount));
                        // A missing or unreadable Satisfaction clears the rating text instead of
                        // failing the whole stats update.
                        try {
                            ratingView.setText(infoJson.getString("Satisfaction"));
                        } catch (Exception e) {
                            ratingView.setText("");
                        }
                        // QstDt is read from the top level of the reply, not from MasterStatsInfo;
                        // an empty value hides the last-answer line.
                        String lastDateString = otherMemberJson.getString("QstDt");
                        if (!TextUtils.isEmpty(lastDateString)) {
                            lastAnswerView.setVisibility(View.VISIBLE);
                            lastAnswerView.setText(String.format(getString(R.string.activity_s_master_view_last_answer), otherMemberJson.getString("QstDt")));
                        } else {
                            lastAnswerView.setVisibility(View.GONE);
                        }
                    } else {
                        Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    }
                    break;
                case 99:
                    // The result is an array of groups of {pcode, code} entries. A pcode of "-1"
                    // marks a top-level subject, looked up by its code with sub-code "0";
                    // otherwise the entry is looked up by parent and child code. Each found
                    // subject's id is collected in reply order and copied into selectedSubjectIds.
                    JSONObject jsonObject = new JSONObject(responseString);
                    JSONArray myArray = jsonObject.getJSONArray("result");
                    ArrayList<Integer> tmpArray = new ArrayList<Integer>();
                    for (int i = 0; i < myArray.length(); ++i) {
                        JSONArray secondStageArray = myArray.getJSONArray(i);
                        for (int j = 0; j < secondStageArray.length(); ++j) {
                            JSONObject fourthStageJson = secondStageArray.getJSONObject(j);
                            String pcode = fourthStageJson.getString("pcode");
                            String codestr = fourthStageJson.getString("code");
                            Subject subject = pcode.equals("-1") ? SubjectCatalog.findSubjectByText(codestr, "0") : SubjectCatalog.findSubjectByText(pcode, codestr);
                            tmpArray.add(subject.getId());
                        }
                    }
                    selectedSubjectIds = new int[tmpArray.size()];
                    for (int i = 0; i < selectedSubjectIds.length; ++i) {
                        selectedSubjectIds[i] = tmpArray.get(i);
                    }
                    break;
                case 18:
                    JSONObject myQJson = new JSONObject(responseString);
                    JSONObject respJson = myQJson.getJSONObject("ResponseResult");
                    code = respJson.getString("ResultCode");
                    if (code.equals("0000")) {
                        JSONArray questionList = myQJson.getJSONArray("QuestionDataList");
                        // Page 1 replaces the list and toggles between grid and empty view; later
                        // pages append to answers so the grid grows in place.
                        if (page == 1) {
                            if (questionList.length() > 0) {
                                answers = questionList;
                                emptyView.setVisibility(View.GONE);
                                answerGrid.setVisibility(View.VISIBLE);
                            } else {
                                // The member-has-no-answers text is set only when the stats
                                // reported fewer than 1 answer; otherwise the empty view keeps its
                                // layout text, e.g. for a search with no matches.
                                if (repCount < 1) {
                                    emptyView.setText(R.string.activity_s_master_view_answer_none);
                                }
                                answerGrid.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            for (int i = 0, length = questionList.length(); i < length; ++i) {
                                answers.put(questionList.getJSONObject(i));
                            }
                        }
                        // A page of exactly pageSize items (20) may have a successor, so paging is
                        // allowed again; a page of 13 leaves hasMore false.
                        if (questionList.length() == pageSize) {
                            hasMore = true;
                        }
                        answerAdapter.notifyDataSetChanged();
                        loadingView.setVisibility(View.GONE);
                    } else {
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        } catch (Exception e) {
            loadingView.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Gives DownloadTask the active network, which ConnectivityManager reports as null when no
     * network is active.
     */
    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 263 is the request code used when opening the subject chooser in onClick; a result
        // without the subject list leaves the current filter and list untouched.
        if (263 == requestCode && Activity.RESULT_OK == resultCode) {
            if (intent != null && intent.hasExtra("intent_subject_list")) {
                filterSubjectIds = intent.getIntArrayExtra("intent_subject_list");
                //초기화하고 새로 서치하기
                page = 1;
                requestQuestionList();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks within 500 ms of the previous one are dropped; lastClickTime is shared with the
        // grid's item click listener, so the two guard each other.
        if (System.currentTimeMillis() < lastClickTime + 500L) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        // While a request is loading, all buttons are ignored, including close.
        if (loading) {
            return;
        }

        switch (v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;
            case R.id.ll_btn_question_filter:
                // The chooser gets both the member's subjects (selection list) and the current
                // filter, and returns its choice through onActivityResult with code 263.
                Intent intent = new Intent(this, S_ChoosePartActivity.class);
                intent.putExtra("intent_subject_select_list", selectedSubjectIds);
                intent.putExtra("intent_subject_list", filterSubjectIds);
                startActivityForResult(intent, 263);
                break;
            case R.id.ibtn_search:
                page = 1;
                requestQuestionList();
                break;
            case R.id.ll_choice:
                Intent intent1 = new Intent(this, M_ZzimStudentActivity.class);
                intent1.putExtra("intent_member_key", memberKey);
                startActivity(intent1);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_master_answer);
        // Without a member key the activity finishes, since every request here is keyed by it.
        if (getIntent().hasExtra("intent_member_key")) {
            memberKey = getIntent().getStringExtra("intent_member_key");
        } else {
            finish();
        }

        session = MemberSession.getInstance();
        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.ibtn_search).setOnClickListener(this);
        findViewById(R.id.ll_btn_question_filter).setOnClickListener(this);
        searchText = findViewById(R.id.et_search_text);
        searchText.clearFocus();
        // Returning true marks search, done and Enter actions as handled; the keyword is read by
        // requestQuestionList when the search button is pressed.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                return false;
            }
        });

        answerGrid = findViewById(R.id.gv_answer_list);
        answerAdapter = new AnswerAdapter();
        answerGrid.setAdapter(answerAdapter);
        answerGrid.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (System.currentTimeMillis() < lastClickTime + 500L) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                try {
                    // The position indexes answers directly, because the adapter's count is
                    // answers.length().
                    JSONObject question = answers.getJSONObject(position);
                    // Only public questions, own questions or paying users may open the question
                    if ("Y".equals(question.getString("PubYN")) || session.getStoredMemKey(S_MasterAnswerActivity.this).equals(question.getString("mem_key")) || session.isPaymentUser()) {
                        Intent _intent = new Intent(S_MasterAnswerActivity.this, S_QuestionChatActivity.class);
                        _intent.putExtra("intent_question_key", question.getString("QuestionKey"));
                        startActivity(_intent);
                    } else {
                        // The dialog has only an OK button, whose listener does nothing beyond
                        // closing the dialog.
                        MessageDialog messageDialog = new MessageDialog();
                        messageDialog.setMessage("질문 작성자만 확인이 가능합니다.");
                        messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {

                            }
                        });
                        messageDialog.show(getFragmentManager(), "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        answerGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll only caches positions; the load decision waits for the scroll to settle
                // in onScrollStateChanged.
                S_MasterAnswerActivity.this.firstVisibleItem = firstVisibleItem;
                S_MasterAnswerActivity.this.visibleItemCount = visibleItemCount;
                S_MasterAnswerActivity.this.totalItemCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The last row is visible when first plus visible equals total, e.g. 14 + 6 == 20;
                // only then, once scrolling is idle, is the next page requested.
                if (S_MasterAnswerActivity.this.firstVisibleItem + S_MasterAnswerActivity.this.visibleItemCount == S_MasterAnswerActivity.this.totalItemCount && scrollState == SCROLL_STATE_IDLE) {
                    if (hasMore && !loading) {
                        // Clearing hasMore before the request stops a second idle event from
                        // requesting the same next page; the reply sets it again only if that page
                        // is full.
                        hasMore = false;
                        page += 1;
                        requestQuestionList();
                    }
                }
            }
        });
        emptyView = findViewById(R.id.tv_answer_list_none);
        loadingView = findViewById(R.id.footer);
        choiceView = findViewById(R.id.tv_choice);
        speedView = findViewById(R.id.tv_speed);
        ratingView = findViewById(R.id.tv_rating);
        answerCountView = findViewById(R.id.tv_answer_count);
        lastAnswerView = findViewById(R.id.tv_last_answer);
        findViewById(R.id.ll_choice).setOnClickListener(this);

        // Starts the startup chain with step 0; the views it touches are all looked up above, so
        // this call must stay last.
        advanceStep();
    }

    /**
     * Renders each element of answers as a grid row, reading the JSON object at the row's position
     * directly; getItem is not used for that.
     */
    private class AnswerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return answers.length();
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
            View view = convertView;
            if (view == null) {
                // Rows are recycled through convertView, so every branch below sets each view's
                // image or visibility explicitly, so that state from a previous row is not carried
                // over.
                view = getLayoutInflater().inflate(R.layout.m_my_answer_list_in_item, parent, false);
            }

            ImageView ivQuestionItemImage = view.findViewById(R.id.iv_question_item_image);
            ImageView ivQuestionItemStatus = view.findViewById(R.id.iv_question_item_status);
            ImageView ivQuestionItemPlay = view.findViewById(R.id.iv_question_item_play);
            ImageView ivQuestionItemState = view.findViewById(R.id.iv_question_item_status_special);
            ImageView[] rates = new ImageView[5];
            rates[0] = view.findViewById(R.id.iv_rate_01);
            rates[1] = view.findViewById(R.id.iv_rate_02);
            rates[2] = view.findViewById(R.id.iv_rate_03);
            rates[3] = view.findViewById(R.id.iv_rate_04);
            rates[4] = view.findViewById(R.id.iv_rate_05);
            TextView tvRatingTitle = view.findViewById(R.id.tv_rating_title);
            TextView tvDate = view.findViewById(R.id.tv_date);
            LinearLayout llRatingFrame = view.findViewById(R.id.ll_rating_frame);
            View llRatingBgFrame = view.findViewById(R.id.ll_rating_bg_frame);
            TextView tvReport = view.findViewById(R.id.tv_report);
            TextView tvSubject = view.findViewById(R.id.tv_subject);
            try {
                JSONObject question = answers.getJSONObject(position);
                String qmemkey = question.getString("mem_key");
                String pubYn = question.getString("PubYN");
                ivQuestionItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Non-public questions show a lock icon; public ones without a thumbnail show a
                // text icon. A public thumbnail is loaded only when the signed-in member wrote the
                // question, and everyone else sees a generic image icon.
                if (pubYn.equals("Y")) {
                    String uri = question.getString("Thumbnail");
                    if (null != uri && uri.length() > 0) {
                        if (session.getStoredMemKey(S_MasterAnswerActivity.this).equals(qmemkey)) {
                            Glide.with(S_MasterAnswerActivity.this).load(uri).apply(RequestOptions.centerCropTransform()).into(ivQuestionItemImage);
                        } else {
                            ivQuestionItemImage.setImageResource(R.drawable.ic_question_list_image);
                        }
                    } else {
                        ivQuestionItemImage.setImageResource(R.drawable.ic_question_list_text);
                    }
                } else {
                    ivQuestionItemImage.setImageResource(R.drawable.ic_question_list_lock);
                }

                String state = question.getString("QstFlg");
                String enterdt = question.getString("EnterDt");
                String stateSpecial = question.getString("isSpecialTeacher");
                // D shows complete; G, or N with an EnterDt that is neither null nor the text
                // "null", shows in progress; any other state shows incomplete.
                if (state.equals("D")) {
                    ivQuestionItemStatus.setImageResource(R.drawable.ic_complete);
                } else if ((state.equals("N") && enterdt != null && !enterdt.equals("null")) || state.equals("G")) {
                    ivQuestionItemStatus.setImageResource(R.drawable.ic_ing);
                } else {
                    ivQuestionItemStatus.setImageResource(R.drawable.ic_incomplete);
                }

                // The special badge appears only for states D and G whose isSpecialTeacher is "Y".
                if (state.equals("D") || state.equals("G")) {
                    if (stateSpecial.equals("Y")) {
                        ivQuestionItemState.setVisibility(View.VISIBLE);
                    } else {
                        ivQuestionItemState.setVisibility(View.GONE);
                    }
                } else {
                    ivQuestionItemState.setVisibility(View.GONE);
                }

                String report = question.getString("Singo");
                if (report.equals("Y")) {
                    tvReport.setVisibility(View.VISIBLE);
                } else {
                    tvReport.setVisibility(View.GONE);
                }

                // An empty Star hides both rating frames; otherwise the whole part fills stars and
                // any fraction adds one half star. For example, "3.5" gives three full, one half
                // and one empty, while "4" gives four full and one empty.
                String rate = question.getString("Star");
                if (rate.isEmpty()) {
                    llRatingBgFrame.setVisibility(View.INVISIBLE);
                    llRatingFrame.setVisibility(View.INVISIBLE);
                } else {
                    llRatingBgFrame.setVisibility(View.VISIBLE);
                    llRatingFrame.setVisibility(View.VISIBLE);
                    float val = Float.parseFloat(rate);
                    int iVal = (int) val;
                    boolean isHalf = (val - iVal) > 0.f;
                    for (int i = 0; i < rates.length; i++) {
                        if (i < iVal) {
                            rates[i].setImageResource(R.drawable.rate_full);
                        } else {
                            if (i == iVal && isHalf) {
                                rates[i].setImageResource(R.drawable.rate_half);
                            } else {
                                rates[i].setImageResource(R.drawable.rate_empty);
                            }
                        }
                    }
                }

                // RegDt arrives as a string of epoch milliseconds and is formatted with the shared
                // dateFormat.
                long date = Long.parseLong(question.getString("RegDt"));
                Date d = new Date(date);
                String s = dateFormat.format(d);
                tvDate.setText(s);

                String playflag = question.getString("isDngRep");
                if (playflag.equals("Y")) {
                    ivQuestionItemPlay.setVisibility(View.VISIBLE);
                } else {
                    ivQuestionItemPlay.setVisibility(View.GONE);
                }

                // The subject label's name and background colour both come from the subject found
                // by the row's DomCode and SubCode.
                Subject subject = SubjectCatalog.findSubjectByText(question.getString("DomCode"), question.getString("SubCode"));
                String subjectName = subject.getName();
                tvSubject.setText(subjectName);
                tvSubject.setBackgroundColor(S_MasterAnswerActivity.this.getResources().getColor(subject.getColorResId()));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }
}
