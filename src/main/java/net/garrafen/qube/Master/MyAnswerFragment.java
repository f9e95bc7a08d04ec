package net.garrafen.qube.Master;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.garrafen.qube.EventCallback;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.Student.S_ChoosePartActivity;
import net.garrafen.qube.chat.Subject;
import net.garrafen.qube.chat.SubjectCatalog;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAnswerFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, DownloadCallback<String> {
    private EventCallback listener;
    private EditText searchText;
    private GridView gridView;
    private SwipeRefreshLayout refreshLayout;
    private AnswerAdapter adapter;
    private JSONArray questionList = new JSONArray();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    private int[] subjectFilter = null;

    private TextView speedText;
    private TextView choiceText;
    private TextView ratingText;
    private TextView answerCountText;
    private int[] selectedSubjects = null;

    private long lastClickTime = 0;
    private TextView stateLabel;
    private String stateFilter = "";

    private int pageNumber = 1;
    private int pageSize = 100;
    private boolean hasMore = false;

    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;

    private MemberSession memberSession;
    private View footerView;
    private boolean loading = false;
    private DownloadTask currentTask;
    private int requestType;
    private int loadStep = 0;


    /**
     * Only one request runs at a time. A call made while loading is dropped, not queued.
     * requestType records which reply format onSuccess must parse.
     */
    private void startRequest(int i, JSONObject jSONObject) {
        if (!loading) {
            cancelRequest();
            loading = true;
            requestType = i;
            currentTask = new DownloadTask(this, jSONObject);
            currentTask.execute(new String[]{ApiHelper.buildApiPath(requestType)});
        }
    }

    private void showStateMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        Menu menu = popupMenu.getMenu();
        menu.add(0, 1, 0, getString(R.string.activity_s_my_questions_all));
        menu.add(0, 2, 0, getString(R.string.activity_s_my_questions_none));
        menu.add(0, 3, 0, getString(R.string.activity_s_my_questions_ing));
        menu.add(0, 4, 0, getString(R.string.activity_s_my_questions_complete));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                setStateFilter(menuItem.getItemId());
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Menu ids 1 to 4 map to the filters "", "N", "G" and "D". Any other id leaves the filter and
     * label as they were but still resets to page 1 and reloads.
     */
    private void setStateFilter(int i) {
        pageNumber = 1;
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    if (i == 4) {
                        stateFilter = "D";
                        stateLabel.setText(R.string.activity_s_my_questions_complete);
                    }
                } else {
                    stateFilter = "G";
                    stateLabel.setText(R.string.activity_s_my_questions_ing);
                }
            } else {
                stateFilter = "N";
                stateLabel.setText(R.string.activity_s_my_questions_none);
            }
        } else {
            stateFilter = "";
            stateLabel.setText(R.string.activity_s_my_questions_all);
        }
        loadQuestions();
    }


    /**
     * The request body is wrapped under "requestQuestionList". Keyword is added only for non-empty
     * search text, Stat only for a non-empty state filter, and SearchFilter only when subjects are
     * chosen. The footer is shown here and hidden after a successful list reply.
     */
    private void loadQuestions() {
        footerView.setVisibility(View.VISIBLE);
        try {
            JSONObject jSONObject = new JSONObject();
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("Page", pageNumber);
            jSONObject2.put("PageCount", pageSize);
            jSONObject2.put("mem_key", memberSession.getStoredMemKey(getContext()));
            if (searchText.getText().toString().length() > 0) {
                jSONObject2.put("Keyword", searchText.getText().toString());
            }

            if (!TextUtils.isEmpty(stateFilter)) {
                jSONObject2.put("Stat", stateFilter);
            }
            if (subjectFilter != null && subjectFilter.length > 0) {
                JSONArray jSONArray = new JSONArray();
                for (int i = 0; i < subjectFilter.length; i++) {
                    JSONObject jSONObject3 = new JSONObject();
                    Subject findSubjectByCode = SubjectCatalog.findSubjectByCode(subjectFilter[i]);
                    // A subject with a negative parent code is a top-level domain. It is sent as
                    // DomCode with an empty SubCode. Otherwise the parent becomes DomCode and the
                    // subject's own code becomes SubCode. A code of 500 is sent as the string "E",
                    // so code 12 under parent 500 gives DomCode "E" and SubCode 12.
                    if (findSubjectByCode.getParentCode() < 0) {
                        jSONObject3.put("DomCode", findSubjectByCode.getCode() != 500 ? findSubjectByCode.getCode() : "E");
                        jSONObject3.put("SubCode", "");
                    } else {
                        jSONObject3.put("DomCode", findSubjectByCode.getParentCode() != 500 ? findSubjectByCode.getParentCode() : "E");
                        jSONObject3.put("SubCode", findSubjectByCode.getCode());
                    }
                    jSONArray.put(jSONObject3);
                }
                jSONObject2.put("SearchFilter", jSONArray);
            }
            jSONObject.put("requestQuestionList", jSONObject2);
            startRequest(18, jSONObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This copies the counters from memberSession into the header and matches the state label to
     * stateFilter.
     */
    private void updateStats() {
        choiceText.setText(String.format(Locale.getDefault(), "%d", Integer.valueOf(memberSession.classCount)));
        speedText.setText(String.format(Locale.getDefault(), "%d분", Integer.valueOf(memberSession.seatNumber)));
        ratingText.setText(String.format(Locale.getDefault(), "%.1f", Float.valueOf(memberSession.progressRate)));
        answerCountText.setText(String.format(Locale.getDefault(), "%d", Integer.valueOf(memberSession.recordCount)));
        // c starts at 65535, the largest char value, as a "no match" marker. The hash of a
        // one-letter string is its char code: 'D' is 68, 'G' is 71 and 'N' is 78. The equals check
        // confirms each match, and any other filter value, including "", shows the "all" label.
        char c = 65535;
        int hashCode = this.stateFilter.hashCode();
        if (hashCode != 68) {
            if (hashCode != 71) {
                if (hashCode == 78 && stateFilter.equals("N")) {
                    c = 0;
                }
            } else if (stateFilter.equals("G")) {
                c = 1;
            }
        } else if (stateFilter.equals("D")) {
            c = 2;
        }
        if (c != 0) {
            if (c != 1) {
                if (c != 2) {
                    this.stateLabel.setText(R.string.activity_s_my_questions_all);
                    return;
                } else {
                    this.stateLabel.setText(R.string.activity_s_my_questions_complete);
                    return;
                }
            } else {
                this.stateLabel.setText(R.string.activity_s_my_questions_ing);
                return;
            }
        }
        this.stateLabel.setText(R.string.activity_s_my_questions_none);
    }

    private class AnswerAdapter extends BaseAdapter {
        private AnswerAdapter() {
        }

        public int getCount() {
            return questionList.length();
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return (long) i;
        }

        /**
         * Rows reuse convertView. If a field is missing or fails to parse, binding stops at that
         * point. Later views in the row keep whatever they showed before.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.m_my_answer_list_in_item, viewGroup, false);
            }
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_question_item_image);
            ImageView imageView2 = (ImageView) view.findViewById(R.id.iv_question_item_status);
            ImageView imageView3 = (ImageView) view.findViewById(R.id.iv_question_item_play);
            ImageView imageView4 = (ImageView) view.findViewById(R.id.iv_question_item_status_special);
            ImageView imageView5 = (ImageView) view.findViewById(R.id.iv_question_red_dot);
            ImageView imageView6 = (ImageView) view.findViewById(R.id.iv_rate_01);
            ImageView imageView7 = (ImageView) view.findViewById(R.id.iv_rate_02);
            ImageView imageView8 = (ImageView) view.findViewById(R.id.iv_rate_03);
            ImageView imageView9 = (ImageView) view.findViewById(R.id.iv_rate_04);
            ImageView[] imageViewArr = {imageView6, imageView7, imageView8, imageView9, (ImageView) view.findViewById(R.id.iv_rate_05)};
            TextView textView = (TextView) view.findViewById(R.id.tv_rating_title);
            TextView textView2 = (TextView) view.findViewById(R.id.tv_date);
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.ll_rating_frame);
            View findViewById = view.findViewById(R.id.ll_rating_bg_frame);
            TextView textView3 = (TextView) view.findViewById(R.id.tv_report);
            TextView textView4 = (TextView) view.findViewById(R.id.tv_subject);
            TextView textView5 = (TextView) view.findViewById(R.id.tv_hashtag);
            try {
                JSONObject jSONObject = questionList.getJSONObject(i);
                String string = jSONObject.getString("Thumbnail");
                if (string == null || string.length() <= 0) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageView.setImageResource(R.drawable.main_text_icon_grey);
                } else {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    com.bumptech.glide.Glide.with(MyAnswerFragment.this.getActivity()).load(string).apply(com.bumptech.glide.request.RequestOptions.centerCropTransform()).into(imageView);
                }
                String string2 = jSONObject.getString("QstFlg");
                String string3 = jSONObject.getString("EnterDt");
                String string4 = jSONObject.getString("isSpecialTeacher");
                if (string2.equals("D")) {
                    imageView2.setImageResource(R.drawable.ic_complete);
                } else if ((string2.equals("N") && string3 != null && !string3.equals("null")) || string2.equals("G")) {
                    imageView2.setImageResource(R.drawable.ic_ing);
                } else {
                    imageView2.setImageResource(R.drawable.ic_incomplete);
                }
                // The special marker appears only on answered or in-progress questions with
                // isSpecialTeacher set to "Y".
                if ((string2.equals("D") || string2.equals("G")) && string4.equals("Y")) {
                    imageView4.setVisibility(View.VISIBLE);
                } else {
                    imageView4.setVisibility(View.GONE);
                }
                // isDotFlg is optional. When it is absent, no dot is shown.
                if (jSONObject.has("isDotFlg") && jSONObject.getString("isDotFlg").equals("Y")) {
                    imageView5.setVisibility(View.VISIBLE);
                } else {
                    imageView5.setVisibility(View.GONE);
                }
                if (jSONObject.getString("Singo").equals("Y")) {
                    textView3.setVisibility(View.VISIBLE);
                } else {
                    textView3.setVisibility(View.GONE);
                }
                String string5 = jSONObject.getString("Star");
                if (!string5.isEmpty()) {
                    findViewById.setVisibility(View.VISIBLE);
                    linearLayout.setVisibility(View.VISIBLE);
                    // Stars are filled from the whole part, and any fraction adds one half star.
                    // "3.5" gives three full, one half and one empty star, and "4" gives four full
                    // and one empty. A value of 5 or more fills all five. A non-numeric value
                    // throws and skips the rest of this row.
                    float parseFloat = Float.parseFloat(string5);
                    int i2 = (int) parseFloat;
                    boolean z = ((double) (parseFloat - ((float) i2))) > 0.0d;
                    for (int i3 = 0; i3 < imageViewArr.length; i3++) {
                        if (i3 < i2) {
                            imageViewArr[i3].setImageResource(R.drawable.rate_full);
                        } else if (i3 != i2 || !z) {
                            imageViewArr[i3].setImageResource(R.drawable.rate_empty);
                        } else {
                            imageViewArr[i3].setImageResource(R.drawable.rate_half);
                        }
                    }
                } else {
                    // INVISIBLE is used rather than GONE so the row keeps its height when
                    // there is no rating.
                    findViewById.setVisibility(View.INVISIBLE);
                    linearLayout.setVisibility(View.INVISIBLE);
                }
                // RegDt holds epoch milliseconds as a string.
                long parseLong = Long.parseLong(jSONObject.getString("RegDt"));
                Date date = new Date(parseLong);
                textView2.setText(dateFormat.format(date));
                if (jSONObject.getString("isDngRep").equals("Y")) {
                    imageView3.setVisibility(View.VISIBLE);
                } else {
                    imageView3.setVisibility(View.GONE);
                }
                Subject findSubjectByText = SubjectCatalog.findSubjectByText(jSONObject.getString("DomCode"), jSONObject.getString("SubCode"));
                String g = findSubjectByText.getName();
                textView4.setText(g);
                textView4.setBackgroundColor(getResources().getColor(findSubjectByText.getColorResId()));
                if (!TextUtils.isEmpty(jSONObject.getString("HashTag").trim())) {
                    textView5.setVisibility(View.VISIBLE);
                } else {
                    textView5.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        QubeUtils.logScreenView(getContext(), "M_AnswerFragment", "M_AnswerFragment");
        listener.onReset();
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_m_answer, viewGroup, false);
        memberSession = MemberSession.getInstance();
        this.searchText = (EditText) inflate.findViewById(R.id.et_search_text);
        this.searchText.clearFocus();
        this.searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE && !loading) {
                    MyAnswerFragment.this.pageNumber = 1;
                    loadQuestions();
                }
                return false;
            }
        });

        inflate.findViewById(R.id.rl_search).setOnClickListener(this);
        inflate.findViewById(R.id.ibtn_search).setOnClickListener(this);
        inflate.findViewById(R.id.ll_btn_question_filter).setOnClickListener(this);
        inflate.findViewById(R.id.ll_btn_question_state).setOnClickListener(this);
        this.stateLabel = (TextView) inflate.findViewById(R.id.tv_btn_question_state);
        this.refreshLayout = (SwipeRefreshLayout) inflate.findViewById(R.id.srl_answer_list);
        this.refreshLayout.setOnRefreshListener(this);
        this.refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        this.gridView = (GridView) inflate.findViewById(R.id.gv_answer_list);
        this.adapter = new AnswerAdapter();
        this.gridView.setAdapter(this.adapter);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // Taps within 500 ms of the last click are ignored. This interval is shared with
                // onClick through lastClickTime.
                if (System.currentTimeMillis() - lastClickTime < 500) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                try {
                    JSONObject jSONObject = questionList.getJSONObject(i);
                    // The unread dot is cleared both in the stored item and on the tapped row, so
                    // it stays hidden after the grid redraws.
                    if (jSONObject.has("isDotFlg") && jSONObject.getString("isDotFlg").equals("Y")) {
                        jSONObject.put("isDotFlg", "N");
                        view.findViewById(R.id.iv_question_red_dot).setVisibility(View.GONE);
                    }
                    Intent intent = new Intent(getContext(), M_AnswerChatActivity.class);
                    intent.putExtra("intent_question_key", jSONObject.getString("QuestionKey"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                firstVisibleItem = i;
                visibleItemCount = i2;
                totalItemCount = i3;
            }

            public void onScrollStateChanged(AbsListView absListView, int i) {
                // The next page loads only when scrolling settles, the last item
                // is visible and the previous page came back full. hasMore is cleared first, so
                // further idle events can't request the same page twice.
                if (firstVisibleItem + visibleItemCount == totalItemCount && i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && hasMore && !loading) {
                    hasMore = false;
                    pageNumber++;
                    loadQuestions();
                }
            }
        });
        footerView = inflate.findViewById(R.id.footer);
        footerView.setVisibility(View.GONE);
        choiceText = (TextView) inflate.findViewById(R.id.tv_choice);
        speedText = (TextView) inflate.findViewById(R.id.tv_speed);
        ratingText = (TextView) inflate.findViewById(R.id.tv_rating);
        answerCountText = (TextView) inflate.findViewById(R.id.tv_answer_count);
        inflate.findViewById(R.id.ll_choice).setOnClickListener(this);
        updateStats();
        return inflate;
    }


    @Override
    public void onComplete() {
        // loading must be cleared before runLoadStep, because startRequest drops any call made
        // while loading is true. Each completed request then starts the next step of the chain.
        loading = false;
        cancelRequest();
        runLoadStep();
    }

    @Override
    public void onProgress(int i, int i2) {
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Only results for request code 263 that come back with RESULT_OK and carry a subject
        // list are applied.
        if (i == 263 && i2 == Activity.RESULT_OK && intent != null && intent.hasExtra("intent_subject_list")) {
            subjectFilter = intent.getIntArrayExtra("intent_subject_list");
            pageNumber = 1;
            loadQuestions();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EventCallback) {
            this.listener = (EventCallback) context;
            return;
        }
        // The host context must implement EventCallback.
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        return ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    @Override
    public void onError(String str) {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public void onSuccess(String str) {
        // The reply is a JSON object whose "d" field is a string that holds a second JSON
        // document, so it is parsed twice. A null reply only clears the loading state.
        int i = 0;
        if (str == null) {
            loading = false;
            cancelRequest();
            return;
        }
        try {
            String string = new JSONObject(str).getString("d");
            JSONObject jSONObject;
            if (requestType == 18) {
                jSONObject = new JSONObject(string);
                if (jSONObject.getJSONObject("ResponseResult").getString("ResultCode").equals("0000")) {
                    JSONArray jSONArray = jSONObject.getJSONArray("QuestionDataList");
                    // Page 1 replaces the list and later pages are appended. hasMore is only ever
                    // set true here, when a page returns exactly pageSize items. With a pageSize
                    // of 100, a reply of 100 items sets it, and a reply of 37 leaves it as it was.
                    if (pageNumber == 1) {
                        questionList = jSONArray;
                    } else {
                        int length = jSONArray.length();
                        while (i < length) {
                            questionList.put(jSONArray.getJSONObject(i));
                            i++;
                        }
                    }
                    if (jSONArray.length() == pageSize) {
                        hasMore = true;
                    }
                    adapter.notifyDataSetChanged();
                    footerView.setVisibility(View.GONE);
                    return;
                }
                // When the result code does not match, a network error toast is shown and the
                // current list stays unchanged.
                Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
            } else if (requestType == 73) {
                jSONObject = new JSONObject(string);
                if (jSONObject.getJSONObject("ResponseResult").getString("ResultCode").equals("0000")) {
                    memberSession.seatNumber = jSONObject.getInt("Speed");
                    memberSession.recordCount = jSONObject.getInt("RepCnt");
                    memberSession.classCount = jSONObject.getInt("Choice");
                    try {
                        // A missing or non-numeric Satisfaction value is stored as 0.
                        memberSession.progressRate = (float) jSONObject.getDouble("Satisfaction");
                    } catch (Exception unused) {
                        memberSession.progressRate = 0;
                    }
                    updateStats();
                    listener.onCancel();
                    return;
                }
                Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
            } else if (requestType == 99) {
                JSONArray jSONArray2 = new JSONObject(string).getJSONArray("result");
                ArrayList arrayList = new ArrayList();
                int i2 = 0;
                while (true) {
                    int i3 = 0;
                    if (i2 >= jSONArray2.length()) {
                        break;
                    }
                    JSONArray jSONArray3 = jSONArray2.getJSONArray(i2);
                    while (i3 < jSONArray3.length()) {
                        JSONObject jSONObject3 = jSONArray3.getJSONObject(i3);
                        String string3 = jSONObject3.getString("pcode");
                        String string2 = jSONObject3.getString("code");
                        // A pcode of "-1" marks a top-level entry, which is looked up with sub
                        // code "0". Other entries are looked up by parent and code. The ids go
                        // into selectedSubjects, which is passed to the filter screen as its
                        // preselection.
                        arrayList.add(Integer.valueOf((string3.equals("-1") ? SubjectCatalog.findSubjectByText(string2, "0") : SubjectCatalog.findSubjectByText(string3, string2)).getId()));
                        i3++;
                    }
                    i2++;
                }
                selectedSubjects = new int[arrayList.size()];
                while (i < selectedSubjects.length) {
                    selectedSubjects[i] = (Integer) arrayList.get(i);
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        if (!loading) {
            pageNumber = 1;
            loadQuestions();
        }
        // The spinner is turned off at once rather than when the reply arrives. The footer stands
        // in as the loading indicator.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onClick(View view) {
        // Clicks within 500 ms of the previous click are ignored, and so are all clicks while a
        // request is in flight.
        if (System.currentTimeMillis() - lastClickTime >= 500) {
            lastClickTime = System.currentTimeMillis();
            if (!loading) {
                int id = view.getId();
                if (id != R.id.ibtn_search && id != R.id.rl_search) {
                    if (id == R.id.ll_btn_question_filter) {
                        Intent intent = new Intent(getContext(), S_ChoosePartActivity.class);
                        intent.putExtra("intent_subject_select_list", selectedSubjects);
                        intent.putExtra("intent_subject_list", subjectFilter);
                        startActivityForResult(intent, 263);
                    } else if (id == R.id.ll_btn_question_state) {
                        showStateMenu(stateLabel);
                    } else if (id == R.id.ll_choice) {
                        Intent intent2 = new Intent(getContext(), M_ZzimStudentActivity.class);
                        intent2.putExtra("intent_member_key", memberSession.getStoredMemKey(getContext()));
                        startActivity(intent2);
                    }
                } else {
                    pageNumber = 1;
                    loadQuestions();
                }
            }
        }
    }

    /**
     * cancelRequest stops the task with interruption. It does not clear currentTask or loading.
     */
    public void cancelRequest() {
        AsyncTask asyncTask = currentTask;
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
    }

    // Runs one step per call: stats, then the question list, then the subject list.
    public void runLoadStep() {
        // A loadStep of -1 ends the chain. Step 0 requests the stats, step 1 the first page of
        // questions and step 2 the subject list. Any later value sets -1.
        if (loadStep < 0) {
            return;
        }
        try {
            int i = loadStep;
            if (i != 0) {
                if (i != 1) {
                    if (i != 2) {
                        loadStep = -1;
                    } else if (!loading) {
                        cancelRequest();
                        loading = true;
                        // This step sends a form-style "enc_key=...&mem_key=..." string instead of
                        // JSON. The values are appended as they are.
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer.append(new StringBuilder().append("enc_key=").append(memberSession.getEncKey(getContext())).toString());
                        stringBuffer.append(new StringBuilder().append("&mem_key=").append(memberSession.getStoredMemKey(getContext())).toString());
                        requestType = 99;
                        currentTask = new DownloadTask(this, false, stringBuffer.toString());
                        currentTask.execute(new String[]{ApiHelper.buildApiPath(requestType)});
                    }
                } else {
                    pageNumber = 1;
                    loadQuestions();
                }
            } else {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("enc_key", memberSession.getEncKey(getContext()));
                jSONObject.put("mem_key", memberSession.getStoredMemKey(getContext()));
                startRequest(73, jSONObject);
            }
            // The counter advances only after the step has been issued, so the onComplete of that
            // request runs the following step. If step 2 is skipped because a request is in
            // flight, the counter still reaches 3, and the next call ends the chain.
            int i2 = loadStep;
            if (i2 >= 0) {
                this.loadStep = i2 + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This call is ignored while a request is running. Otherwise it restarts the chain at step 0.
     */
    public void startLoadSteps() {
        if(loading)
            return;
        loadStep = 0;
        runLoadStep();
    }
}
