/*
 * Shows the signed-in member's questions in a scrolling list fetched as JSON from the server, lets
 * the user narrow it by keyword and subjects, and opens a question's chat screen on tap. onCreate
 * wires up the views and calls requestNextPage. Every request goes through sendRequest, which
 * records requestCode and sets loading, and the task reports back through onSuccess and
 * onComplete. The shared questions array is replaced on each successful list response and is read
 * directly by the adapter. Toolbar and row clicks share one debounce timestamp and are ignored
 * while loading is true.
 */
package net.garrafen.qube.Master;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.R;
import net.garrafen.qube.Student.S_ChoosePartActivity;
import net.garrafen.qube.chat.Subject;
import net.garrafen.qube.chat.SubjectCatalog;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the toolbar buttons and as the DownloadCallback for every
 * server request it sends.
 */
public class M_MyQuestionsActivity extends BaseActivity
implements View.OnClickListener, DownloadCallback<String> {

    private MemberSession session;

    private RecyclerView questionList;
    private M_MyQuestionsActivity.QuestionListAdapter adapter;
    private DownloadTask requestTask;
    /**
     * Code of the request in flight. sendRequest sets it, and onSuccess switches on it to decide
     * how to parse the reply (97 is the question list).
     */
    private int requestCode;
    /**
     * Shared by the toolbar onClick and every row's click listener, so a tap within 500 ms of any
     * earlier accepted tap is dropped.
     */
    private long lastClickTime = 0;

    private EditText searchText;

    /**
     * Subjects chosen in the filter screen. When non-empty, requestFilteredQuestions sends them as
     * SearchFilter; null means no subject filter.
     */
    private int[] subjectIds = null;
    /**
     * Distinct subject ids found in the unfiltered list, passed to the filter screen as its
     * selectable set. Stays null until a list response arrives while page is positive.
     */
    private int[] selectedSubjectIds = null;

    /**
     * Current list rows exactly as received in QuestionDataList. It starts empty, so the adapter
     * reports zero items before the first response.
     */
    private JSONArray questions = new JSONArray();

    /**
     * True from sendRequest until onComplete. While it is set, new requests are dropped and clicks
     * are ignored.
     */
    private boolean loading = false;
    /**
     * Paging state for requestNextPage: 0 means the first page still has to be requested, 1 means
     * it was just sent, and -1 means paging is finished so further calls do nothing.
     */
    private int page = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps the keyboard closed on entry even though the screen has a search field.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_m_my_questions);

        final float scale = getResources().getDisplayMetrics().density;

        session = MemberSession.getInstance();

        ImageButton ibtnClose = (ImageButton) findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(this);

        searchText = (EditText) findViewById(R.id.et_search_text);
        searchText.clearFocus();

        // Returns true for search, done or Enter so the key is consumed. The query itself is only
        // sent when the search button is pressed.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });

        ImageButton searchButton = (ImageButton) findViewById(R.id.ibtn_search);
        searchButton.setOnClickListener(this);

        LinearLayout subjectButton = (LinearLayout) findViewById(R.id.ll_btn_question_filter);
        subjectButton.setOnClickListener(this);

        questionList = (RecyclerView) findViewById(R.id.rv_question_list);
        questionList.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(M_MyQuestionsActivity.this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new M_MyQuestionsActivity.QuestionListAdapter();
        questionList.setAdapter(adapter);
        questionList.setLayoutManager(layoutManager);

        // Starts the initial unfiltered load, which moves page from 0 to 1.
        requestNextPage();
    }

    @Override
    public void onClick(View v) {
        // Debounce: for example, a second tap 300 ms after the first is ignored and does not move
        // lastClickTime.
        if (System.currentTimeMillis() - lastClickTime < 500) return;
        lastClickTime = System.currentTimeMillis();

        // No action is taken while a request is running, including closing the screen.
        if (loading) return;

        switch (v.getId()) {
            case R.id.ibtn_close :
                onBackPressed();
                break;
            case R.id.ibtn_search :
                requestFilteredQuestions();
                break;
            case R.id.ll_btn_question_filter :
                Intent intentSubject =
                        new Intent(M_MyQuestionsActivity.this, S_ChoosePartActivity.class);
                // The chooser receives both the subjects present in the list and the current
                // filter. It returns its choice under intent_subject_list with request code 263.
                intentSubject.putExtra("intent_subject_select_list", selectedSubjectIds);
                intentSubject.putExtra("intent_subject_list", subjectIds);
                startActivityForResult(intentSubject, 263);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 263) {
            if (resultCode == RESULT_OK) {
                // A result without intent_subject_list leaves the current filter untouched and
                // sends nothing.
                if (data != null && data.hasExtra("intent_subject_list")) {
                    subjectIds = data.getIntArrayExtra("intent_subject_list");
                    requestFilteredQuestions();
                }
            }
        } else if (requestCode == 265) {
            // This is the result from the chat screen opened by a row tap. RESULT_OK with a master
            // key forwards the key, name and subject list to this screen's caller and closes it;
            // result 94 reloads the list.
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("intent_for_question_master_key")) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("intent_for_question_master_key", data.getStringExtra("intent_for_question_master_key"));
                    returnIntent.putExtra("intent_for_question_master_name", data.getStringExtra("intent_for_question_master_name"));
                    returnIntent.putExtra("intent_for_question_subject_list", data.getStringExtra("intent_for_question_subject_list"));
                    setResult(RESULT_OK, returnIntent);
                    onBackPressed();

                }
            } else if (resultCode == 94) {
                // Resetting page to 0 makes requestNextPage send the first-page request again
                // instead of returning.
                page = 0;
                requestNextPage();
            }
        }
    }

    /**
     * Sends a fresh first-page list request of up to 200 rows with the current search text and
     * subject filter; the reply replaces questions in onSuccess. Nothing is sent if a request is
     * already loading.
     */
    private void requestFilteredQuestions() {

        try {

            JSONObject jsonRequest;
            JSONObject jsonData;

            jsonRequest = new JSONObject();
            jsonData = new JSONObject();
            jsonData.put("Page", 1);
            jsonData.put("PageCount", 200);
            jsonData.put("mem_key", session.getStoredMemKey(this));

            // An empty search box omits Keyword entirely rather than sending an empty string.
            if (searchText.getText().toString().length() > 0) {
                jsonData.put("Keyword", searchText.getText().toString());
            }

            if (subjectIds != null && subjectIds.length > 0) {
                JSONArray subjects = new JSONArray();
                for (int i = 0; i < subjectIds.length; i ++) {
                    JSONObject subject = new JSONObject();
                    // A top-level subject (negative parent code) goes out as DomCode with an empty
                    // SubCode. A child goes out as its parent's DomCode plus its own code as
                    // SubCode; for example, a child with code 12 under parent 500 becomes DomCode
                    // E, SubCode 12.
                    Subject sub = SubjectCatalog.findSubjectByCode(subjectIds[i]);
                    // code 500 is sent to the server as "E"
                    if (sub.getParentCode() < 0) {
                        subject.put("DomCode", sub.getCode() == 500 ? "E" : sub.getCode());
                        subject.put("SubCode", "");
                    } else {
                        subject.put("DomCode", sub.getParentCode() == 500 ? "E" : sub.getParentCode());
                        subject.put("SubCode", sub.getCode());
                    }
                    subjects.put(subject);
                }
                jsonData.put("SearchFilter", subjects);
            }

            jsonRequest.put("requestQuestionList", jsonData);
            sendRequest(97, jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the call entirely while another request is loading. Otherwise it cancels any previous
     * task, stores requestCode for onSuccess and builds the endpoint from that same code.
     */
    private void sendRequest(int requestCode, JSONObject request) {
        if (!loading) {
            cancelRequest();
            loading = true;
            this.requestCode = requestCode;
            requestTask = new DownloadTask(this, request);
            requestTask.execute(ApiHelper.buildApiPath(this.requestCode));
        }
    }

    /**
     * Does nothing before the first request, since requestTask is null until then.
     */
    public void cancelRequest() {
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    /**
     * Drives a single-page load. The first call with page 0 requests page 1 with up to 500 rows
     * and moves page to 1; the next call, from onComplete, sets page to -1, and later calls return
     * at once. Trace: page 0, request sent, page 1, then page -1, then no-op.
     */
    public void requestNextPage() {

        if (page < 0) return;

        try {

            JSONObject jsonRequest;
            JSONObject jsonData;

            if (page == 0) {
                jsonRequest = new JSONObject();
                jsonData = new JSONObject();
                jsonData.put("Page", 1);
                jsonData.put("PageCount", 500);
                jsonData.put("mem_key", session.getStoredMemKey(this));
                jsonRequest.put("requestQuestionList", jsonData);
                sendRequest(97, jsonRequest);
            } else {
                page = -1;
            }
            // Page is incremented even if sendRequest dropped the request because another one was
            // loading.
            if (page >= 0) {
                page ++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress(int process, int size) {

    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network.
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void onComplete() {
        // Clearing loading before requestNextPage lets its sendRequest go through. After the first
        // load, this call only moves page to -1 or returns.
        loading = false;
        cancelRequest();
        requestNextPage();
    }

    @Override
    public void onSuccess(String result) {
        try {
            // Each response wraps its payload as a JSON string under key d, which is parsed again
            // for each request type.
            String jsonString = (new JSONObject(result)).getString("d");
            Toast toast;
            switch (requestCode) {
                // On ResultCode 0000 this only resets page to 0; otherwise it shows a long
                // network-failure toast.
                case 94 :
                    JSONObject subjectJsonObj = new JSONObject(jsonString);
                    String subjectResultCode = subjectJsonObj.getString("ResultCode");
                    if (subjectResultCode.equals("0000")) {
                        page = 0;
                    } else {
                        toast = Toast.makeText(M_MyQuestionsActivity.this,
                                "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.",
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                case 97 :
                    JSONObject questionListJsonObj = new JSONObject(jsonString);
                    JSONObject resultObj = questionListJsonObj.getJSONObject("ResponseResult");
                    String questionListResultCode = resultObj.getString("ResultCode");
                    if (questionListResultCode.equals("0000")) {
                        // Replaces the whole list rather than appending to it.
                        questions = questionListJsonObj.getJSONArray("QuestionDataList");

                        // Rebuilt only while page is positive, which requestNextPage leaves at 1
                        // right after sending the first unfiltered request. A filtered reply sent
                        // after paging has finished leaves selectedSubjectIds unchanged.
                        if (page > 0) {
                            ArrayList<Integer> subjectIdsList = new ArrayList<Integer>();
                            for (int i = 0; i < questions.length(); i ++) {
                                JSONObject questionObject = questions.getJSONObject(i);
                                Subject subject = SubjectCatalog.findSubjectByText(
                                        questionObject.getString("DomCode"),
                                        questionObject.getString("SubCode"));
                                // The linear scan keeps subjectIdsList free of duplicates in
                                // first-seen order; for example, rows with subject ids 7, 3, 7
                                // give [7, 3].
                                boolean exists = false;
                                for (int j = 0; j < subjectIdsList.size(); j ++) {
                                    if (subjectIdsList.get(j) == subject.getId()) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) {
                                    subjectIdsList.add(subject.getId());
                                }
                            }

                            selectedSubjectIds = new int[subjectIdsList.size()];
                            for (int i = 0; i < selectedSubjectIds.length; i ++) {
                                selectedSubjectIds[i] = subjectIdsList.get(i);
                            }
                        }

                        adapter.notifyDataSetChanged();
                    } else {
                        toast = Toast.makeText(M_MyQuestionsActivity.this,
                                "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.",
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads rows straight from the activity's questions array, so notifyDataSetChanged must follow
     * each replacement of that array.
     */
    public class QuestionListAdapter extends RecyclerView.Adapter<QuestionViewHolder> {

        @Override
        public M_MyQuestionsActivity.QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.s_my_question_list_in_item, parent, false);
            QuestionViewHolder questionViewHolder = new QuestionViewHolder(view);

            return questionViewHolder;
        }

        @Override
        public void onBindViewHolder(M_MyQuestionsActivity.QuestionViewHolder holder, final int position) {
            try {
                JSONObject qustionObject = questions.getJSONObject(position);

                String thumbnailUrl = qustionObject.getString("Thumbnail");
                if (thumbnailUrl != null && thumbnailUrl.length() > 0) {
                    holder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Glide.with(M_MyQuestionsActivity.this)
                            .load(thumbnailUrl)
                            .apply(RequestOptions.centerCropTransform())
                            .into(holder.thumbnailView);
                } else {
                    // Clearing the Glide target cancels any load still running for a recycled
                    // view, so an older thumbnail cannot land on a row that has none.
                    Glide.with(M_MyQuestionsActivity.this).clear(holder.thumbnailView);
                    holder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    holder.thumbnailView.setImageResource(R.drawable.main_text_icon_grey);
                }

                // Status icon: D shows complete, N shows in progress only once EnterDt is
                // non-empty, G shows in progress, and anything else shows incomplete.
                String status = qustionObject.getString("QstFlg");
                String EnterDt = qustionObject.getString("EnterDt");
                String special_status = qustionObject.getString("isSpecialTeacher");
                if (status.equals("D")) { // 답변 완료
                    holder.statusIcon.setImageResource(R.drawable.ic_complete);
                } else if (status.equals("N") && !TextUtils.isEmpty(EnterDt)) { // 답변중
                    holder.statusIcon.setImageResource(R.drawable.ic_ing);
                } else if (status.equals("G")) {
                    holder.statusIcon.setImageResource(R.drawable.ic_ing);
                } else {
                    holder.statusIcon.setImageResource(R.drawable.ic_incomplete);
                }

                // The special-teacher badge appears only for D or G rows whose isSpecialTeacher is
                // Y.
                if (status.equals("D") || status.equals("G")) {
                    if (special_status.equals("Y")) {
                        holder.specialStatusIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.specialStatusIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.specialStatusIcon.setVisibility(View.GONE);
                }


                // The title is DomName, plus " | " and SubName when SubName is non-empty.
                StringBuffer subject = new StringBuffer();
                subject.append(qustionObject.getString("DomName"));
                String subSubject = qustionObject.getString("SubName");
                if (subSubject != null && subSubject.length() > 0) {
                    subject.append(" | ");
                    subject.append(subSubject);
                }
                holder.titleText.setText(subject.toString());

                String teacherName = qustionObject.getString("TeacherName");
                if (teacherName != null && teacherName.length() > 0) {
                    holder.tagText.setText(String.format("#%s", teacherName));
                } else {
                    holder.tagText.setText("");
                }

                String date = qustionObject.getString("RegDt");
                holder.dateText.setText(date);

                holder.rootView.setClickable(true);
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (System.currentTimeMillis() - lastClickTime < 500) return;
                        lastClickTime = System.currentTimeMillis();

                        if (loading) return;

                        try {
                            // Re-reads the row at click time from the current questions array,
                            // using the position captured at bind time. The chat screen's result
                            // comes back under request code 265.
                            JSONObject qustionObject = questions.getJSONObject(position);
                            Intent intentQuestion =
                                    new Intent(M_MyQuestionsActivity.this, M_QuestionChatActivity.class);
                            intentQuestion.putExtra("intent_question_key", qustionObject.getString("QuestionKey"));
                            startActivityForResult(
                                    intentQuestion,
                                    265);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                // A missing key stops binding at that field, so the remaining views keep whatever
                // the recycled holder showed before.
                e.printStackTrace();
            }

            holder.position = position;
        }

        @Override
        public int getItemCount() {
            return questions.length();
        }
    }


    /**
     * Caches the row's child views once per inflated layout so that binding does not search the
     * view tree again.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public ImageView thumbnailView;
        public ImageView statusIcon;
        public TextView titleText;
        public TextView tagText;
        public TextView dateText;
        /**
         * Set at the end of every bind, including when binding threw.
         */
        public int position;
        public ImageView specialStatusIcon;

        public QuestionViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;

            thumbnailView = (ImageView) itemView.findViewById(R.id.iv_question_item_image);
            statusIcon = (ImageView) itemView.findViewById(R.id.iv_question_item_status);
            titleText = (TextView) itemView.findViewById(R.id.tv_question_title);
            tagText = (TextView) itemView.findViewById(R.id.tv_question_tag);
            dateText = (TextView) itemView.findViewById(R.id.tv_question_date);
            specialStatusIcon = itemView.findViewById(R.id.iv_question_item_status_special);

            RelativeLayout rlLayoutDelete = itemView.findViewById(R.id.rl_layout_delete);
            TextView tvLayoutRe = itemView.findViewById(R.id.tv_layout_re);
            TextView tvLayoutDelete = itemView.findViewById(R.id.tv_layout_delete);

        }
    }
}
