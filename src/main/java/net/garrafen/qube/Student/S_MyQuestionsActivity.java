/*
 * Lists the signed-in student's questions page by page, with keyword, progress-state and subject
 * filters. From a row the student can open the question's chat, ask again, or delete it after a
 * confirmation. Every server call except the subject catalog goes through requestApi, which allows
 * one call at a time and records requestType so that onSuccess knows which reply format to parse.
 * The shared loading flag stops clicks, scrolling and the search key from starting new work while
 * a call is running. On start, advanceStep fetches an unfiltered first page, and each onComplete
 * moves step on to fetch the subject catalog and then stop; a successful delete sets step back to
 * 0 so the same sequence runs again.
 */
package net.garrafen.qube.Student;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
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
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.R;
import net.garrafen.qube.chat.Subject;
import net.garrafen.qube.chat.SubjectCatalog;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class S_MyQuestionsActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {
    private MemberSession session;

    /**
     * Shows the questions array; the adapter reads it directly, so any change to that array must
     * be followed by notifyDataSetChanged.
     */
    private RecyclerView questionList;
    private QuestionListAdapter adapter;
    private EditText searchText;

    /** 질문 목록 필터용 진행상태 변수 */
    private String stateFilter = "";

    /** 질문 목록 필터용 과목 변수 */
    private int[] subjectFilter = null;

    /**
     * Codes built from the subject catalog reply (request 99) and passed to the chooser as its
     * preselected list; null until that reply arrives.
     */
    private int[] selectedSubjects = null;

    /**
     * Holds every row loaded so far: a page-1 reply replaces it and any later page is appended.
     */
    private JSONArray questions = new JSONArray();

    /** API 해제용 변수 */
    private DownloadTask apiTask;
    /**
     * True from requestApi (or advanceStep step 1) until onComplete, and checked before any new
     * request starts.
     */
    private boolean loading;
    /**
     * Type of the request in flight (15 list, 94 delete, 99 catalog); onSuccess switches on it.
     */
    private int requestType;

    /** 더블클릭 방지 */
    private long lastClickTime = 0;

    /**
     * Shown while a list request is sent and hidden only after a successful list reply.
     */
    private View footer;

    /**
     * 1-based page number sent as Page; every fresh search or filter change resets it to 1.
     */
    private int page = 1;
    private int pageCount = 100;
    /**
     * Set true only when a reply holds exactly pageCount rows. The scroll listener clears it
     * before asking for the next page, so one scroll fires one request.
     */
    private boolean hasMore = false;

    private TextView stateLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_s_my_questions);

        session = MemberSession.getInstance();

        ImageButton ibtnClose = (ImageButton) findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(this);

        searchText = (EditText) findViewById(R.id.et_search_text);
        searchText.clearFocus();

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the Done key reloads, starting from page 1; returning false leaves the
                // event to the default editor handling too.
                switch(i) {
                    case EditorInfo.IME_ACTION_DONE:
                        if (loading) break;
                        page = 1;
                        loadQuestions();
                        break;
                }
                return false;
            }
        });

        View ibtnSearch = findViewById(R.id.ibtn_search);
        ibtnSearch.setOnClickListener(this);

        View llFilterSubject = findViewById(R.id.ll_btn_question_filter);
        llFilterSubject.setOnClickListener(this);

        View llFilterState = findViewById(R.id.ll_btn_question_state);
        llFilterState.setOnClickListener(this);

        stateLabel = (TextView) findViewById(R.id.tv_btn_question_state);

        questionList = (RecyclerView) findViewById(R.id.rv_question_list);
        questionList.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new QuestionListAdapter();
        questionList.setAdapter(adapter);
        questionList.setLayoutManager(layoutManager);
        questionList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fires once the last loaded row is on screen. For example, with 100 rows loaded,
                // position 99 visible and hasMore true, page goes from 1 to 2 and the next 100
                // rows are requested.
                if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                    if (hasMore && !loading) {
                        hasMore = false;
                        page++;
                        loadQuestions();
                    }
                }
            }
        });

        footer = findViewById(R.id.footer);
        footer.setVisibility(View.GONE);

        // Starts the start-up sequence: the first page of the list, then the subject catalog.
        advanceStep();
    }

    @Override
    public void onClick(View v) {
        // Clicks less than 500 ms after the last accepted click are ignored; row clicks update the
        // same lastClickTime.
        if (System.currentTimeMillis() - lastClickTime < 500) return;
        lastClickTime = System.currentTimeMillis();

        if (loading) return;

        switch (v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;
            case R.id.ibtn_search:
                page = 1;
                loadQuestions();
                break;
            case R.id.ll_btn_question_filter:
                Intent intent = new Intent(this, S_ChoosePartActivity.class);
                intent.putExtra("intent_subject_select_list", selectedSubjects);
                intent.putExtra("intent_subject_list", subjectFilter);

                // 263: subject filter selection
                startActivityForResult(intent, 263);
                break;

            case R.id.ll_btn_question_state:
                showStateMenu(stateLabel);
                break;
        }
    }

    /**
     * Only a successful subject choice that carries the extra falls through to the page-1 reload
     * at the end. A chat result either passes the chosen master back to this screen's caller and
     * closes it, or, on result 94, reloads. Any other result returns without reloading.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // subject filter selection
            case 263:
                if (resultCode == RESULT_OK) {
                    if (data == null || !data.hasExtra("intent_subject_list")) return;

                    subjectFilter = data.getIntArrayExtra("intent_subject_list");
                }
                else {
                    return;
                }
                break;

            // question chat
            case 265:
                if (resultCode == RESULT_OK) {
                    if (data != null && data.hasExtra("intent_for_question_master_key")) {
                        Intent intent = new Intent();
                        // Copies the three extras from the chat unchanged to this activity's own
                        // result before closing, so the screen that opened this list receives
                        // them.
                        intent.putExtra("intent_for_question_master_key", data.getStringExtra("intent_for_question_master_key"));
                        intent.putExtra("intent_for_question_master_name", data.getStringExtra("intent_for_question_master_name"));
                        intent.putExtra("intent_for_question_subject_list", data.getStringExtra("intent_for_question_subject_list"));
                        setResult(RESULT_OK, intent);
                        onBackPressed();
                    }
                }
                // 94: the question was deleted
                else if (resultCode == 94) {
                    page = 1;
                    loadQuestions();
                }
                return;

            default:
                return;
        }

        page = 1;

        loadQuestions();
    }

    /**
     * Item ids 1 to 4 here must match the cases in onStateFilterSelected.
     */
    private void showStateMenu(View target) {
        PopupMenu menu = new PopupMenu(S_MyQuestionsActivity.this, target);
        Menu m = menu.getMenu();

        m.add(0, 1, 0, getString(R.string.activity_s_my_questions_all));
        m.add(0, 2, 0, getString(R.string.activity_s_my_questions_none));
        m.add(0, 3, 0, getString(R.string.activity_s_my_questions_ing));
        m.add(0, 4, 0, getString(R.string.activity_s_my_questions_complete));

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onStateFilterSelected(menuItem.getItemId());
                return false;
            }
        });

        menu.show();
    }

    /**
     * Updates both the filter value and the button label, then reloads from page 1. An unknown id
     * leaves the filter as it was but still reloads.
     */
    private void onStateFilterSelected(int itemId) {
        page = 1;
        switch (itemId) {
            case 1:
                stateFilter = "";
                stateLabel.setText(R.string.activity_s_my_questions_all);
                break;
            case 2:
                stateFilter = "N";
                stateLabel.setText(R.string.activity_s_my_questions_none);
                break;
            case 3:
                stateFilter = "G";
                stateLabel.setText(R.string.activity_s_my_questions_ing);
                break;
            case 4:
                stateFilter = "D";
                stateLabel.setText(R.string.activity_s_my_questions_complete);
                break;
        }
        loadQuestions();
    }

    /**
     * Builds the filtered list request from the current page, search text, state filter and
     * subject filter, and sends it as request 15. Keyword, Stat and SearchFilter are added only
     * when they have a value. Any exception is only logged, and nothing is sent.
     */
    private void loadQuestions() {
        footer.setVisibility(View.VISIBLE);

        try {
            JSONObject sendData = new JSONObject();
            JSONObject questionListData = new JSONObject();

            questionListData.put("Page", page); //현재 페이지 번호였음,
            questionListData.put("PageCount", pageCount); //페이지당로드 카운트였음,
            questionListData.put("mem_key", session.getStoredMemKey(this));

            if (searchText.getText().toString().length() > 0) {
                questionListData.put("Keyword", searchText.getText().toString());
            }

            if (!TextUtils.isEmpty(stateFilter)) {
                questionListData.put("Stat", stateFilter);
            }

            if (subjectFilter != null && subjectFilter.length > 0) {
                JSONArray searchFilter = new JSONArray();
                for (int i = 0; i < subjectFilter.length; i++) {
                    JSONObject sub = new JSONObject();

                    // A subject with a negative parent code is a top-level domain and is sent with
                    // an empty SubCode; otherwise its parent becomes DomCode. Code 500 is sent as
                    // the letter E instead of a number. For example, code 123 with parent 500
                    // gives DomCode "E" and SubCode 123.
                    Subject subject = SubjectCatalog.findSubjectByCode(subjectFilter[i]);
                    if (subject.getParentCode() < 0) {
                        sub.put("DomCode", subject.getCode() != 500 ? subject.getCode() : "E");
                        sub.put("SubCode", "");
                    } else {
                        sub.put("DomCode", subject.getParentCode() != 500 ? subject.getParentCode() : "E");
                        sub.put("SubCode", subject.getCode());
                    }
                    searchFilter.put(sub);
                }
                questionListData.put("SearchFilter", searchFilter);
            }
            sendData.put("requestQuestionList", questionListData);
            // 15: question list
            requestApi(15, sendData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the row's child views once per inflated layout, so binding does not search the view
     * tree again.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public int position;
        public ImageView thumbnail;
        public ImageView statusIcon;
        public TextView titleText;
        public TextView tagText;
        public TextView dateText;
        public ImageView specialIcon;
        public ImageView redDot;
        public TextView reButton;
        public TextView deleteButton;
        public RelativeLayout deleteLayout;

        public QuestionViewHolder(View rootLayout) {
            super(rootLayout);

            rootView = rootLayout;
            thumbnail = (ImageView) rootLayout.findViewById(R.id.iv_question_item_image);
            statusIcon = (ImageView) rootLayout.findViewById(R.id.iv_question_item_status);
            titleText = (TextView) rootLayout.findViewById(R.id.tv_question_title);
            tagText = (TextView) rootLayout.findViewById(R.id.tv_question_tag);
            dateText = (TextView) rootLayout.findViewById(R.id.tv_question_date);
            specialIcon = (ImageView) rootLayout.findViewById(R.id.iv_question_item_status_special);
            redDot = (ImageView) rootLayout.findViewById(R.id.iv_question_red_dot);
            deleteLayout = (RelativeLayout) rootLayout.findViewById(R.id.rl_layout_delete);
            reButton = (TextView) rootLayout.findViewById(R.id.tv_layout_re);
            deleteButton = (TextView) rootLayout.findViewById(R.id.tv_layout_delete);
        }
    }

    public class QuestionListAdapter extends RecyclerView.Adapter<QuestionViewHolder> {
        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.s_my_question_list_in_item, parent, false);
            return new QuestionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final QuestionViewHolder holder, int position) {
            try {
                final JSONObject item = questions.getJSONObject(position);
                String thumbnail = item.getString("Thumbnail");
                // A row without a thumbnail cancels any Glide load left on the recycled view
                // before showing the default icon, so an image from another row cannot appear in
                // it.
                if (thumbnail != null && thumbnail.length() > 0) {
                    holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Glide.with(S_MyQuestionsActivity.this)
                            .load(thumbnail)
                            .apply(RequestOptions.centerCropTransform())
                            .into(holder.thumbnail);
                } else {
                    Glide.with(S_MyQuestionsActivity.this).clear(holder.thumbnail);
                    holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    holder.thumbnail.setImageResource(R.drawable.main_text_icon_grey);
                }

                final String flag = item.getString("QstFlg");
                final String teachStatus = item.getString("EnterDt");
                final String  specialStatus = item.getString("isSpecialTeacher");

                // D shows the complete icon, G shows the in-progress icon, and N also shows in
                // progress when EnterDt has a value. org.json returns the text "null" for a JSON
                // null, which the check treats as no value.
                if (flag.equals("D")) {
                    holder.statusIcon.setImageResource(R.drawable.ic_complete);
                } else if (flag.equals("N") && teachStatus != null && !teachStatus.equals("null")) {
                    holder.statusIcon.setImageResource(R.drawable.ic_ing);
                } else if (flag.equals("G")) {
                    holder.statusIcon.setImageResource(R.drawable.ic_ing);
                } else {
                    holder.statusIcon.setImageResource(R.drawable.ic_incomplete);
                }

                // The special-teacher icon appears only for states D or G with isSpecialTeacher
                // "Y".
                if (flag.equals("D") || flag.equals("G")) {
                    if (specialStatus.equals("Y")) {
                        holder.specialIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.specialIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.specialIcon.setVisibility(View.GONE);
                }

                if (item.has("isDotFlg") && item.getString("isDotFlg").equals("Y")) {
                    holder.redDot.setVisibility(View.VISIBLE);
                } else {
                    holder.redDot.setVisibility(View.GONE);
                }

                // Title is the domain name, followed by " | " and the sub name when there is one,
                // as in "Math | Algebra".
                StringBuffer buf = new StringBuffer();
                buf.append(item.getString("DomName"));
                String subName = item.getString("SubName");
                if (subName != null && subName.length() > 0) {
                    buf.append(" | ");
                    buf.append(subName);
                }
                holder.titleText.setText(buf.toString());

                String tag = item.getString("TeacherName");
                if (tag != null && tag.length() > 0) {
                    holder.tagText.setText(String.format("#%s", tag));
                } else {
                    holder.tagText.setText("");
                }

                String date = item.getString("RegDt");
                holder.dateText.setText(date);

                /* 질문 삭제 OR 재질문 */
                final String isDelFlg = (item.has("isDelFlg")) ? item.getString("isDelFlg") : "N";

                if (isDelFlg.equals("N")) {
                    holder.deleteLayout.setVisibility(View.GONE);
                    holder.rootView.setClickable(true);

                    final JSONObject q = item;
                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (System.currentTimeMillis() - lastClickTime < 500) return;
                            lastClickTime = System.currentTimeMillis();

                            if (loading) return;
                            try {
                                // Clears the red dot in the stored JSON as well as on screen, so
                                // the dot stays hidden when the row is bound again.
                                if (item.has("isDotFlg") && item.getString("isDotFlg").equals("Y")) {
                                    item.put("isDotFlg", "N");
                                    holder.redDot.setVisibility(View.GONE);
                                }

                                Intent intent = new Intent(S_MyQuestionsActivity.this, S_QuestionChatActivity.class);
                                intent.putExtra("intent_question_key", q.getString("QuestionKey"));
                                // 265: question chat
                                startActivityForResult(intent, 265);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    holder.deleteLayout.setVisibility(View.VISIBLE);
                    holder.rootView.setClickable(false);

                    holder.reButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Asking again needs at least one ticket; with zero or fewer, only a
                            // notice is shown.
                            if (session.getTicketCount(S_MyQuestionsActivity.this) <= 0) {
                                MessageDialog dialog = new MessageDialog();
                                dialog.setMessageRes(R.string.alert_s_empty_ticket_title);
                                dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                                    @Override
                                    public void onButtonClick() {

                                    }
                                });
                                dialog.show(getFragmentManager(), "");
                            } else {
                                openQuestion(item);
                            }
                        }
                    });

                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MessageDialog dialog = new MessageDialog();
                            dialog.setMessage( getString(R.string.alert_s_question_list_delete));
                            dialog.setPositiveButton(R.string.delete, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                    try {
                                        // Runs only after the user confirms; deleteQuestion sends
                                        // request 94, whose success restarts the start-up
                                        // sequence.
                                        deleteQuestion(item.getString("QuestionKey"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            dialog.setNegativeButton(R.string.cancel, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {

                                }
                            });
                            dialog.show(getFragmentManager(), "");
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set even when binding failed above.
            holder.position = position;
        }

        @Override
        public int getItemCount() {
            return questions.length();
        }
    }

    /**
     * Opens the question-sending screen pre-filled from a row so the question can be sent again.
     * Image paths are read from keys QstImg01 to QstImg05 and empty ones are skipped, and the
     * image extra is added only if at least one path is left. Any missing key is logged and
     * nothing opens.
     */
    private void openQuestion(JSONObject item) {

        try {
            ArrayList<String> strings = new ArrayList<String>();
            for (int i = 1; i < 6; i++) {
                String name = "QstImg0" + i;

                String path = item.getString(name);

                if (!TextUtils.isEmpty(path)) {
                    strings.add(item.getString(name));
                }
            }

            String[] images = new String[strings.size()];
            strings.toArray(images);

            Intent intent = new Intent(S_MyQuestionsActivity.this, S_QuestionSendActivity.class);
            if (strings.size() > 0) {
                intent.putExtra("intent_question_image_path_list", images);
            }
            intent.putExtra("intent_question_re_key", item.getString("QuestionKey"));
            intent.putExtra("intent_question_q_count", item.getInt("QstCnt"));
            intent.putExtra("intent_question_content", item.getString("QstContent"));
            intent.putExtra("intent_question_dom_code", item.getString("DomCode"));
            intent.putExtra("intent_question_sub_code", item.getString("SubCode"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteQuestion(final String qstNumber) {
        try {
            JSONObject item = new JSONObject();
            item.put("mem_key", session.getStoredMemKey(this));
            item.put("qst_no", qstNumber);
            // step_flg is sent as the fixed value 2 with the member key and question key.
            item.put("step_flg", 2);
            // 94: delete question
            requestApi(94, item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one request at a time: if a request is already running, this call is dropped without
     * notice. Otherwise it cancels any earlier task and sets loading and requestType before
     * execute, so the reply is parsed with the matching request type.
     */
    private void requestApi(int request, JSONObject sendData) {
        if (!loading) {
            cancelTask();
            loading = true;
            requestType = request;
            apiTask = new DownloadTask(this, sendData);
            apiTask.execute(new String[] {ApiHelper.buildApiPath(requestType)});
        }
    }

    @Override
    public void onProgress(int progress, int max) {
    }

    @Override
    public void onError(String result) {
    }

    /**
     * Clears loading, then lets advanceStep run the next start-up step. Once step is -1 this does
     * nothing more.
     */
    @Override
    public void onComplete() {
        loading = false;
        cancelTask();

        advanceStep();
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connectivity service returns null when there is no active network.
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onSuccess(String result) {
        try {
            JSONObject root = new JSONObject(result);
            String respResult = root.getString("d");

            switch (requestType) {
                // question list
                case 15:
                    JSONObject obj = new JSONObject(respResult);
                    JSONObject resp = obj.getJSONObject("ResponseResult");
                    // "0000" marks success; any other code shows the network error toast and
                    // leaves the footer visible.
                    if (resp.getString("ResultCode").equals("0000")) {
                        JSONArray data = obj.getJSONArray("QuestionDataList");

                        if (page == 1) {
                            questions = data;
                        } else {
                            for (int i = 0, l = data.length(); i < l; i++) {
                                questions.put(data.getJSONObject(i));
                            }
                        }

                        // A page with exactly pageCount (100) rows may have more after it; for
                        // example, 37 rows leaves hasMore unchanged and stops further paging.
                        if (data.length() == pageCount) {
                            hasMore = true;
                        }
                        adapter.notifyDataSetChanged();
                        footer.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(this,R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;

                // delete question
                case 94:
                    JSONObject result_1 = new JSONObject(respResult);
                    if (result_1.getString("ResultCode").equals("0000")) {
                        // Resetting step makes the next advanceStep call, from onComplete, reload
                        // page 1 and then the catalog again.
                        step = 0;
                    } else {
                        Toast.makeText(this,R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;

                // subject catalog
                case 99:
                    JSONObject resultJ = new JSONObject(respResult);
                    // The catalog arrives as an array of groups, each an array of {pcode, code}. A
                    // pcode of "-1" marks a top-level subject, which is looked up with "0" as its
                    // second argument.
                    JSONArray list = resultJ.getJSONArray("result");

                    ArrayList<Integer> scodes = new ArrayList<Integer>();
                    for (int i = 0; i < list.length(); i++) {
                        JSONArray subs = list.getJSONArray(i);
                        for (int j = 0; j < subs.length(); j++) {
                            JSONObject sub = subs.getJSONObject(j);

                            String parent = sub.getString("pcode");
                            String subName = sub.getString("code");

                            Subject sj = null;
                            if (parent.equals("-1")) {
                                sj = SubjectCatalog.findSubjectByText(subName, "0");
                            } else {
                                sj = SubjectCatalog.findSubjectByText(parent, subName);
                            }
                            scodes.add(sj.getCode());
                        }
                    }
                    selectedSubjects = new int[scodes.size()];
                    for (int i = 0; i < selectedSubjects.length; i++) {
                        selectedSubjects[i] = scodes.get(i);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels a pending API.
     */
    public void cancelTask() {
        if (apiTask != null) {
            apiTask.cancel(true);
        }
    }


    /**
     * Start-up sequence counter: 0 sends the list request, 1 sends the catalog request, and any
     * other non-negative value sets it to -1, which ends the sequence until a delete resets it to
     * 0.
     */
    private int step = 0;

    public void advanceStep() {
        if (step < 0) return;
        try {
            // Step 0 sends only Page, PageCount and mem_key, so keyword, state and subject filters
            // are not applied to this load.
            switch (step) {
                case 0:
                    page = 1;
                    footer.setVisibility(View.VISIBLE);

                    JSONObject sendData = new JSONObject();
                    JSONObject questionListData = new JSONObject();
                    questionListData.put("Page", page);
                    questionListData.put("PageCount", pageCount);
                    questionListData.put("mem_key", session.getStoredMemKey(this));
                    sendData.put("requestQuestionList", questionListData);
                    requestApi(15, sendData);
                    break;
                case 1:
                    // Sends the catalog request directly, as a form-encoded body with a different
                    // DownloadTask constructor. If a request is already running, nothing is sent
                    // here but step still moves on.
                    if (!loading) {
                        cancelTask();
                        loading = true;

                        StringBuffer postData = new StringBuffer();
                        postData.append("enc_key=" + session.getEncKey(this));
                        postData.append("&mem_key=" + session.getStoredMemKey(this));

                        requestType = 99;
                        apiTask = new DownloadTask(this, false, postData.toString());
                        apiTask.execute(new String[]{ApiHelper.buildApiPath(requestType)});
                    }
                    break;
                default:
                    step = -1;
                    return;
            }
            if (step >= 0) {
                step++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
