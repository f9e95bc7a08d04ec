/*
 * Shows a paged, searchable list of questions fetched from a JSON API, with a subject filter,
 * pull-to-refresh and load-more on scroll, and opens a question's chat screen on tap. Every
 * request goes through sendRequest, which lets one DownloadTask run at a time and records its type
 * in requestType. Replies come back through onSuccess, which parses a page into the shared
 * questions array and loadedPages, and onComplete, which clears the busy flag. The first page
 * comes from requestQuestions, whose requestState counter sends it once and then moves into the
 * state where onComplete toggles the no-result text and hides the progress overlay. Later pages,
 * searches, refreshes and filter changes all go through requestQuestionPage, using the current
 * page, keyword, filter and resume index.
 */
package net.garrafen.qube.Student;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.chat.Subject;
import net.garrafen.qube.chat.SubjectCatalog;
import net.garrafen.qube.Login.LoginActivity;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click, list-item, refresh and download callback listener, so all these
 * handlers share the fields below.
 */
public class S_QuestionActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, DownloadCallback<String> {

    // user preference
    private MemberSession userPrefs;

    // density for pixel translation
    private float density=0;

    // question list view
    private ObservableListView listView;
    /**
     * Adapter over the questions array; notifyDataSetChanged in onSuccess redraws it.
     */
    private QuestionListAdapter adapter;
    /**
     * Progress row shown when a page request is built and hidden once onSuccess gets to the end of
     * its parsing.
     */
    private View footer;
    /**
     * Page number sent by the next requestQuestionPage call: 1 for a fresh list, loadedPages + 1
     * for load-more.
     */
    private int page=1;
    /**
     * Rows currently listed, already stripped of entries whose Singo is Y; a list position is used
     * directly as an index into it.
     */
    private JSONArray questions=new JSONArray();
    /**
     * Latest values from onScroll, compared in onScrollStateChanged to tell whether the last row
     * is on screen.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Shown instead of the swipe layout when the loaded list is empty, as decided in onComplete.
     */
    private TextView noResultText;

    // layout views
    private RelativeLayout infoLayout;
    private LinearLayout questionLayout;
    private TextView totalText, todayText;
    private LinearLayout searchButtonLayout;
    private LinearLayout searchLayout;
    private ImageButton clearButton;
    private EditText searchText;
    /**
     * Width of the search button area captured before expanding; the collapse animation shrinks
     * back to it.
     */
    private int searchButtonWidth;
    /**
     * Expand and collapse each run as a Runnable that reposts itself every 10 ms on its Handler,
     * changing the width by 100 pixels per step.
     */
    private Handler expandHandler=null;
    private Runnable expandRunnable=null;
    private Handler collapseHandler=null;
    private Runnable collapseRunnable=null;
    /**
     * Subject codes sent as SearchFilter; null or empty sends no filter. Loaded from the member
     * session in onCreate and replaced by the subject chooser's result.
     */
    private int[] subjectFilter=null;
    /**
     * ridx from the latest first-page reply, sent back with every later page request.
     */
    private int resumeIndex = 0;

    // prevent multiple click
    private long lastClickTime = 0L;

    // state variables
    private boolean requesting=false;
    /**
     * Goes from 0 to 1 when the first request is sent, then to -1 on the next requestQuestions
     * call made from onComplete, and stays at -1.
     */
    private int requestState=0;         // 0:init, -1:end, else:count
    /**
     * Set from the Page value of each successful reply, not from the page that was asked for;
     * load-more requests the page after it.
     */
    private int loadedPages;            // loaded page count
    /**
     * Only type 14, the question list, is handled in onSuccess and onComplete.
     */
    private int requestType;

    // api request task
    private DownloadTask requestTask;

    private FrameLayout progressLayout;

    /**
     * question list request
     */
    private void requestQuestions() {
        // Called from onCreate and again from every onComplete. With requestState 0 it sends the
        // first page without a keyword and moves the state to 1. The next call, from that
        // request's onComplete, sets -1. From then on it returns here at once.
        if(requestState<0) return;
        // On the second call the overlay is shown again, and onComplete hides it right away
        // because the state is then -1.
        if(progressLayout != null) progressLayout.setVisibility(View.VISIBLE);

        try {
            // set first request state
            if(requestState != 0) {
                // already requested once: mark end
                requestState = -1;
            }
            else {
                // request question list
                footer.setVisibility(View.VISIBLE);

                // object1 wraps object2 under requestQuestionList; object2 carries the member
                // keys, paging and filter, asking for 20 rows per page.
                JSONObject object1=new JSONObject();
                JSONObject object2=new JSONObject();
                page=1;
                object2.put("enc_key", userPrefs.getEncKey(this));
                object2.put("mem_key", userPrefs.getStoredMemKey(this));
                object2.put("Page", page);
                object2.put("PageCount", 20);

                // assemble subject filter
                if(subjectFilter != null && subjectFilter.length > 0) {
                    // subject filter code applied
                    JSONArray list=new JSONArray();
                    // Each code becomes one DomCode/SubCode pair. A top-level subject (parent code
                    // below 0) sends its own code as DomCode and an empty SubCode. A child sends
                    // its parent as DomCode and itself as SubCode: a child 12 under parent 3 gives
                    // DomCode 3, SubCode 12. Where DomCode would be 500, the string E is sent
                    // instead.
                    for(int i=0; i<subjectFilter.length; i++) {
                        JSONObject subjectFilterObj=new JSONObject();
                        // If the lookup yields null, the next line throws and the catch below
                        // skips the whole request.
                        Subject item=SubjectCatalog.findSubjectByCode(subjectFilter[i]);
                        if(item.getParentCode() < 0) {
                            subjectFilterObj.put("DomCode", (item.getCode()!=500)?item.getCode():"E");
                            subjectFilterObj.put("SubCode", "");
                        }
                        else {
                            subjectFilterObj.put("DomCode", (item.getParentCode()!=500)?item.getParentCode():"E");
                            subjectFilterObj.put("SubCode", item.getCode());
                        }
                        list.put(subjectFilterObj);
                    }
                    object2.put("SearchFilter", list);
                }
                object1.put("requestQuestionList", object2);
                // 14 is passed to ApiHelper.buildApiPath to build the URL and is kept as
                // requestType so the reply is parsed as a question list.
                sendRequest(14, object1);
            }

            // increase request state
            if(requestState>=0) requestState++;
        }
        catch(Exception ex) {
            // On an exception nothing is sent and requestState is left unchanged.
            ex.printStackTrace();
        }
    }

    /**
     * Builds a question-list request for the current page. It adds the search text as Keyword when
     * it is not empty, the subject filter encoded as in requestQuestions, and ridx for pages after
     * the first. Callers set page first: 1 for a search, refresh or new filter, loadedPages + 1
     * for load-more.
     */
    private void requestQuestionPage() {
        footer.setVisibility(View.VISIBLE);

        try {
            // request question list
            JSONObject object1=new JSONObject();
            JSONObject object2=new JSONObject();
            object2.put("enc_key", userPrefs.getEncKey(this));
            object2.put("mem_key", userPrefs.getStoredMemKey(this));
            object2.put("Page", page);
            object2.put("PageCount", 20);

            // check search keyword
            if(searchText.getText().toString().length() > 0) object2.put("Keyword", searchText.getText().toString());

            // assemble subject filter
            if(subjectFilter != null && subjectFilter.length > 0) {
                // subject filter code applied
                JSONArray list=new JSONArray();
                for(int i=0; i<subjectFilter.length; i++) {
                    JSONObject subjectFilterObj=new JSONObject();
                    Subject item=SubjectCatalog.findSubjectByCode(subjectFilter[i]);
                    if(item.getParentCode() < 0) {
                        subjectFilterObj.put("DomCode", (item.getCode()!=500)?item.getCode():"E");
                        subjectFilterObj.put("SubCode", "");
                    }
                    else {
                        subjectFilterObj.put("DomCode", (item.getParentCode()!=500)?item.getParentCode():"E");
                        subjectFilterObj.put("SubCode", item.getCode());
                    }
                    list.put(subjectFilterObj);
                }
                object2.put("SearchFilter", list);
            }

            // send resume index
            if(page != 1) object2.put("ridx", resumeIndex);

            object1.put("requestQuestionList", object2);
            // a first-page request replaces any page request still in flight
            if(page == 1) requesting=false;
            sendRequest(14, object1);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keyboard hiding and showing
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // showSoftInput opens the keyboard only for the focused view, which is why onClick
        // requests focus on searchText before calling this.
        imm.showSoftInput(searchText, 0);
    }

    /**
     * api request
     */
    private void sendRequest(int type, JSONObject json) {
        // A request made while another is in flight is dropped, not queued.
        if(requesting) return;

        // cancel current request + set state
        cancelRequest();
        // An earlier task is cancelled before the new one is created. With the guard above, a new
        // request is sent only when requesting has been cleared: by onComplete, by a null reply,
        // or by requestQuestionPage for page 1.
        requesting=true;
        // Only one request runs at a time, so this single field tells onSuccess and onComplete
        // which kind of response arrived.
        requestType=type;

        // send request
        requestTask=new DownloadTask(this, json);
        // The task gets this activity, which implements DownloadCallback, so results come back
        // through onSuccess, onError and onComplete.
        requestTask.execute(ApiHelper.buildApiPath(requestType));
    }

    /**
     * cancel request
     */
    public void cancelRequest() {
        if(requestTask!=null) {
            requestTask.cancel(true);
        }
    }

    /**
     * Clears the busy flag so scroll, refresh and search requests can be sent again, then lets
     * requestQuestions advance its state. Once that state is -1, each completion hides the
     * progress overlay. If a page has been parsed, it also shows either the list or the no-result
     * text, depending on whether any question is left after filtering.
     */
    @Override
    public void onComplete() {
        requesting=false;
        cancelRequest();
        requestQuestions();

        try {
            // close progress
            if(requestState<0) {
                // loadedPages stays 0 until a reply with ResultCode 0000 is parsed, so a failed
                // first load leaves both views as they were.
                if(loadedPages > 0) {
                    switch(requestType) {
                        case 14: {
                            if(questions.length() > 0) {
                                noResultText.setVisibility(View.GONE);
                                swipeRefresh.setVisibility(View.VISIBLE);
                            }
                            else {
                                swipeRefresh.setVisibility(View.GONE);
                                noResultText.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }
                }

                if(progressLayout != null) progressLayout.setVisibility(View.GONE);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onProgress(int progress, int limit) {

    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Supplies the current network to the download task; getActiveNetworkInfo returns null
        // when no network is connected.
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onError(String message) {
        // Only hides the progress overlay; the message argument is not used.
        if(progressLayout != null) progressLayout.setVisibility(View.GONE);
    }

    /**
     * The reply's d field is itself a JSON string, so it is parsed a second time. Page,
     * ResponseResult, QuestionDataList, ridx and the two totals are read from that inner object.
     */
    @Override
    public void onSuccess(String response) {
        // check response
        if(response == null) {
            // A null reply releases the busy flag here, because no list data arrives.
            requesting=false;
            cancelRequest();
            onError("");
            return;
        }

        // translate response
        try {
            JSONObject json = new JSONObject(response);
            // manage api request types
            switch(requestType) {
                case 14: {
                    // question list
                    String d = json.getString("d");
                    JSONObject info = new JSONObject(d);
                    JSONObject rr = info.getJSONObject("ResponseResult");
                    int responsePage = info.getInt("Page");
                    // ResultCode 0000 means success; any other code only shows the network error
                    // toast and keeps the current list.
                    if(rr.getString("ResultCode").equals("0000")) {
                        JSONArray list = info.getJSONArray("QuestionDataList");
                        // The server's Page value decides between replacing and appending, so a
                        // reply saying page 1 restarts the list whatever page was asked for. Rows
                        // with Singo Y are dropped in both cases, so a page of 20 can add fewer
                        // rows.
                        if(responsePage == 1) {
                            JSONArray arry = new JSONArray();
                            for (int i = 0; i < list.length(); i++) {
                                if(!list.getJSONObject(i).getString("Singo").equals("Y")) {
                                    arry.put(list.get(i));
                                }
                            }
                            questions = arry;

                            // ridx 값 저장
                            if ( info.has("ridx") )
                                resumeIndex = info.getInt( "ridx" );
                        } else {
                            // Appends to the existing array in the order received.
                            for (int i = 0; i < list.length(); i++) {
                                if(!list.getJSONObject(i).getString("Singo").equals("Y")) {
                                    questions.put(list.get(i));
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // Example: after replies for pages 1 and 2, loadedPages is 2, and the next
                        // load-more asks for page 3 with the stored ridx.
                        loadedPages = responsePage;

                        // The totals are formatted with QubeUtils.formatNumber and put into HTML
                        // string resources, so the resource text can style the number.
                        totalText.setText(Html.fromHtml(String.format(getString(R.string.question_total), QubeUtils.formatNumber(info.getInt("tot_qst_cnt")))));
                        todayText.setText(Html.fromHtml(String.format(getString(R.string.question_today), QubeUtils.formatNumber(info.getInt("tot_qst_today_cnt")))));
                    } else {
                        Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    // Reached both on success and on a failed ResultCode; an exception above skips
                    // it and the footer stays visible.
                    footer.setVisibility(View.GONE);
                    break;
                }
            }
        }
        catch(Exception ex) {
            // A missing field stops parsing here. On page 1 the list is unchanged, because the new
            // array is assigned only after its loop. On later pages, rows before the bad one have
            // already been appended.
            ex.printStackTrace();
        }

    }

    @Override
    public void onRefresh() {
        // Reloads page 1 with the current search text and filter.
        page = 1;
        requestQuestionPage();
        // The spinner stops at once, not when the reply arrives; the footer row shows progress
        // instead.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 265 and 263 match the startActivityForResult calls in onItemClick and on
        // the filter button.
        switch(requestCode) {
            // returned from question chat
            case 265: {
                // When the chat screen returns a question master key, the three extras are copied
                // into this activity's result and the screen closes, handing the selection to the
                // activity that opened this one.
                if(resultCode == RESULT_OK) {
                    if(data != null && data.hasExtra("intent_for_question_master_key")) {
                        Intent i=new Intent();
                        i.putExtra("intent_for_question_master_key", data.getStringExtra("intent_for_question_master_key"));
                        i.putExtra("intent_for_question_master_name", data.getStringExtra("intent_for_question_master_name"));
                        i.putExtra("intent_for_question_subject_list", data.getStringExtra("intent_for_question_subject_list"));

                        setResult(RESULT_OK, i);

                        onBackPressed();
                    }
                }
                else if(resultCode == 94) {
                    // Result code 94 from the chat screen reloads the list from page 1.
                    page=1;
                    requestQuestionPage();
                }
                break;
            }
            // returned from subject filter
            case 263: {
                if(resultCode == RESULT_OK) {
                    if(data != null && data.hasExtra("intent_subject_list")) {
                        // The chosen codes replace the filter for this screen's later requests;
                        // nothing here writes them back to the member session.
                        subjectFilter = data.getIntArrayExtra("intent_subject_list");
                        page = 1;
                        requestQuestionPage();
                    }
                }
                break;
            }
        }
    }

    /**
     * onClick implementation
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.ib_search_btn: {
                // The collapsed width is recorded before the first expand step, so collapsing can
                // return to exactly this size.
                searchButtonWidth = searchButtonLayout.getWidth();
                expandHandler.postDelayed(expandRunnable, 10);

                // questionLayout gets new RelativeLayout params holding its current pixel width
                // and height, replacing its previous params.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(questionLayout.getWidth(), questionLayout.getHeight());
                questionLayout.setLayoutParams(params);

                searchText.requestFocus();
                showKeyboard();
                break;
            }
            case R.id.ibtn_close: {
                onBackPressed();
                break;
            }
            case R.id.ibtn_delete: {
                // The TextWatcher would also hide the clear button once the text is empty; here it
                // is set directly.
                searchText.setText("");
                clearButton.setVisibility(View.GONE);
                break;
            }
            case R.id.ibtn_search: {
                // An empty search collapses the field back to the info row before reloading; a
                // non-empty one keeps the field open. Either way page 1 is requested, with a
                // Keyword only if text was entered.
                if(searchText.getText().toString().length() <=0) {
                    infoLayout.setVisibility(View.INVISIBLE);
                    collapseHandler.postDelayed(collapseRunnable, 10);
                }
                hideKeyboard();
                page=1;
                requestQuestionPage();
                break;
            }
            case R.id.ll_btn_question_filter: {
                Intent i = new Intent(this, S_ChoosePartActivity.class);
                // The current filter, which may be null, is passed so the chooser can start from
                // it; its result comes back as request 263.
                i.putExtra("intent_subject_list", subjectFilter);
                startActivityForResult(i, 263);
                break;
            }
        }
    }

    /**
     * Wires views and listeners and builds the expand and collapse animations. It then loads the
     * saved subject filter and starts the first request through requestQuestions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_question);

        // get preference
        userPrefs=MemberSession.getInstance();
        // Used in getView to turn the 4 dp lock-icon padding into pixels.
        density=getResources().getDisplayMetrics().density;
        findViewById(R.id.ibtn_close).setOnClickListener(this);

        progressLayout = (FrameLayout)findViewById(R.id.fl_progress);

        // top layout
        LinearLayout topLayout=(LinearLayout)findViewById(R.id.ll_top_layout);

        // search text layout
        searchText=(EditText)findViewById(R.id.et_search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the field has text.
                clearButton.setVisibility(s.toString().length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard behaves like the search button, except that the keyboard is
                // not hidden here. Returning false leaves the field's own handling of the action
                // in place.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    if(searchText.getText().toString().length() <=0) {
                        infoLayout.setVisibility(View.INVISIBLE);
                        collapseHandler.postDelayed(collapseRunnable, 10);
                    }
                    page=1;
                    requestQuestionPage();
                }
                return false;
            }
        });

        findViewById(R.id.ibtn_search).setOnClickListener(this);
        clearButton=(ImageButton)findViewById(R.id.ibtn_delete);
        clearButton.setOnClickListener(this);
        findViewById(R.id.ll_btn_question_filter).setOnClickListener(this);

        // swipe refresh
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.srl_question_frame);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        noResultText = (TextView) findViewById(R.id.tv_search_none);

        // list view
        listView=(ObservableListView)findViewById(R.id.lv_question_list);
        // Rows come from the questions array through this adapter. The footer is found in the
        // layout by id, not added to the list, so list positions map straight to questions
        // indices.
        adapter=new QuestionListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        footer=findViewById(R.id.footer);
        footer.setVisibility(View.GONE);

        // listen for scroll to load next list
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Qualified with the activity because these parameters shadow the fields.
                S_QuestionActivity.this.firstVisibleItem=firstVisibleItem;
                S_QuestionActivity.this.visibleItemCount=visibleItemCount;
                S_QuestionActivity.this.totalItemCount=totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires whenever the last row is visible and scrolling stops, including when all
                // rows fit on screen. Each such stop requests the page after the last loaded one.
                if(firstVisibleItem+visibleItemCount==totalItemCount && scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !requesting) {
                    // load more for next page
                    page=loadedPages+1;
                    // Example: with 20 rows, the first visible at 14 and 6 visible, 14 + 6 equals
                    // 20, so an idle stop asks for page loadedPages + 1.
                    requestQuestionPage();
                }
            }
        });

        // fill search info layout
        infoLayout=(RelativeLayout)findViewById(R.id.rl_info_layout);
        questionLayout=(LinearLayout)findViewById(R.id.ll_question_layout);
        totalText=(TextView)findViewById(R.id.tv_question_total);
        todayText=(TextView)findViewById(R.id.tv_question_today);
        searchButtonLayout=(LinearLayout)findViewById(R.id.ll_search_btn);
        findViewById(R.id.ib_search_btn).setOnClickListener(this);
        searchLayout=(LinearLayout)findViewById(R.id.ll_search_layout);
        expandHandler=new Handler();
        expandRunnable=new Runnable() {
            @Override
            public void run() {
                // Example: starting at 120 pixels in a 700-pixel info row, the width grows to 220,
                // 320 and so on up to 620. Then 620 + 100 is not below 700, so it stops, shows the
                // search field and hides the info row.
                if(searchButtonLayout.getWidth() + 100 < infoLayout.getWidth()) {
                    ViewGroup.LayoutParams params = searchButtonLayout.getLayoutParams();
                    params.width = searchButtonLayout.getWidth() + 100;
                    searchButtonLayout.setLayoutParams(params);
                    expandHandler.postDelayed(expandRunnable, 10);
                }
                else {
                    searchLayout.setVisibility(View.VISIBLE);
                    infoLayout.setVisibility(View.GONE);
                }
            }
        };
        collapseHandler=new Handler();
        collapseRunnable=new Runnable() {
            @Override
            public void run() {
                // Example: shrinking from 620 pixels back to a saved 120 steps through 520, 420,
                // 320 and 220. At 220 one more step would not stay above 120, so the else branch
                // sets 120 exactly.
                if(searchButtonLayout.getWidth() - 100 > searchButtonWidth) {
                    ViewGroup.LayoutParams params = searchButtonLayout.getLayoutParams();
                    params.width = searchButtonLayout.getWidth() - 100;
                    searchButtonLayout.setLayoutParams(params);
                    collapseHandler.postDelayed(collapseRunnable, 10);
                }
                else {
                    // Snaps to the saved width, so no leftover from the 100-pixel steps remains,
                    // and brings the info row back.
                    ViewGroup.LayoutParams params = searchButtonLayout.getLayoutParams();
                    params.width = searchButtonWidth;
                    searchButtonLayout.setLayoutParams(params);
                    infoLayout.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.GONE);
                }
            }
        };

        progressLayout = (FrameLayout) findViewById(R.id.fl_progress);



        // first page load
        subjectFilter = userPrefs.getQuestionFilter(this);
        // With zero loaded pages, onComplete does not switch between list and no-result text until
        // a reply is parsed.
        loadedPages=0;
        requestQuestions();
    }

    /**
     * handling item click on question list
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps within 500 ms of the last accepted one are ignored, so a double tap opens only one
        // screen.
        if (System.currentTimeMillis() - lastClickTime < 500){
            return;
        }
        lastClickTime = System.currentTimeMillis();

        if(userPrefs.getUserType(this) == 0) {
            // not logged in: ask for login
            MessageDialog dialog=new MessageDialog();
            dialog.setMessageRes(R.string.main_need_login_message);
            // OK starts LoginActivity; cancel just closes the dialog.
            dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {
                    Intent i=new Intent(S_QuestionActivity.this, LoginActivity.class);
                    startActivity(i);
                }
            });
            dialog.setNegativeButton(R.string.cancel, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {
                }
            });
            dialog.show(getFragmentManager(), "");
        }
        else {
            int userType = userPrefs.getUserType(this);
            try {
                // All logged-in user types use the same access rule. A question that is not public
                // and not written by this member opens only for a payment user; otherwise a dialog
                // with a fixed message appears. Type 2 starts the chat without a result and with
                // mode true. Other types use mode false, the tablet extra and request 265.
                if (userType == 2) {
                    // The tapped position is used directly as the index into questions.
                    JSONObject object = questions.getJSONObject(position);
                    String pubYN = object.getString("PubYN");

                    if(!object.getString("mem_key").equals(userPrefs.getStoredMemKey(this)) && !pubYN.equals("Y") && !userPrefs.isPaymentUser()) {
                        // private question can not view
                        MessageDialog dialog = new MessageDialog();
                        dialog.setMessage("질문 작성자만 확인이 가능합니다.");
                        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                                // nothing to do
                            }
                        });
                        dialog.show(getFragmentManager(), "");
                    } else {
                        // open chat room
                        Intent i = new Intent(S_QuestionActivity.this, S_QuestionChatActivity.class);
                        i.putExtra("intent_question_key", object.getString("QuestionKey"));
                        i.putExtra("intent_question_mode", true);

                        startActivity(i);
                    }

                } else {
                    JSONObject object = questions.getJSONObject(position);
                    String pubYN = object.getString("PubYN");

                    if(!object.getString("mem_key").equals(userPrefs.getStoredMemKey(this)) && !pubYN.equals("Y") && !userPrefs.isPaymentUser()) {
                        // private question can not view
                        MessageDialog dialog = new MessageDialog();
                        dialog.setMessage("질문 작성자만 확인이 가능합니다.");
                        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                                // nothing to do
                            }
                        });
                        dialog.show(getFragmentManager(), "");
                    }
                    else {
                        Intent i = new Intent(this, S_QuestionChatActivity.class);
                        i.putExtra("intent_question_key", object.getString("QuestionKey"));
                        i.putExtra("intent_question_mode", false);
                        i.putExtra("intent_question_tablet", true);
                        // Started for a result, so onActivityResult can pass a picked question
                        // back or reload on code 94.
                        startActivityForResult(i, 265);
                    }

                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * question list adapter
     */
    class QuestionListAdapter extends BaseAdapter {
        /**
         * Draws each row from the questions JSON array. getItem returns null, so row data is
         * always read from questions by position.
         */
        @Override
        public int getCount() {
            // The adapter reads the questions field on every call, so reassigning that field in
            // onSuccess is picked up by notifyDataSetChanged.
            return questions.length();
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
            // question object
            View view;
            // Recycled rows keep their earlier icons, colors, texts and visibilities, so the
            // branches below set each of them again.
            if(convertView==null) view= LayoutInflater.from(S_QuestionActivity.this).inflate(R.layout.s_question_list_in_item, parent, false);
            else view=convertView;

            ImageView image=(ImageView)view.findViewById(R.id.iv_question_item_image);
            ImageView status=(ImageView)view.findViewById(R.id.iv_question_item_status);
            ImageView status_special=(ImageView)view.findViewById(R.id.iv_question_item_status_special);
            ImageView playIcon=(ImageView)view.findViewById(R.id.iv_question_item_play);
            TextView subject=(TextView)view.findViewById(R.id.tv_subject);
            TextView teacher=(TextView)view.findViewById(R.id.tv_teacher);
            TextView name=(TextView)view.findViewById(R.id.tv_name);
            TextView date=(TextView)view.findViewById(R.id.tv_date);
            TextView viewCount=(TextView)view.findViewById(R.id.tv_view_count);

            try {
                JSONObject object=questions.getJSONObject(position);

                // question status
                String questionFlag=object.getString("QstFlg");
                String enterDate=object.getString("EnterDt");
                String isSpecialTeacher=object.getString("isSpecialTeacher");
                // D shows complete. G, or N with a real EnterDt, shows in progress. Anything else
                // shows incomplete. On Android, getString returns the text null for a JSON null,
                // which is why that string counts as no date: QstFlg N with a null EnterDt shows
                // incomplete.
                if(questionFlag.equals("D")) {
                    status.setImageResource(R.drawable.ic_complete);
                }
                else if( ( questionFlag.equals("N") && (enterDate!=null && !enterDate.equals("null")) ) || questionFlag.equals("G")) {
                    status.setImageResource(R.drawable.ic_ing);
                }
                else {
                    status.setImageResource(R.drawable.ic_incomplete);
                }
                // The extra badge needs both a D or G flag and isSpecialTeacher Y.
                if( (questionFlag.equals("D") || questionFlag.equals("G")) && isSpecialTeacher.equals("Y"))
                    status_special.setVisibility(View.VISIBLE);
                else
                    status_special.setVisibility(View.GONE);

                // set subject and name
                StringBuffer buffer=new StringBuffer();
                // Example: DomName A and SubName B give "A | B"; an empty SubName gives just "A".
                buffer.append(object.getString("DomName"));
                String subSubject=object.getString("SubName");
                if(subSubject!=null && subSubject.length()>0) {
                    buffer.append(" | ");
                    buffer.append(subSubject);
                }
                subject.setText(buffer.toString());

                String tchName=object.getString("TeacherName");
                // A non-empty teacher name is shown after a leading #; otherwise the field is
                // blanked.
                teacher.setText((tchName!=null && tchName.length()>0)?String.format("#%s", tchName):"");

                // check hidden question
                String memKey=object.getString("mem_key");
                String pubYN=object.getString("PubYN");
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Public questions show author details, the play icon and the hit count; others
                // show only a lock and the private label.
                if(pubYN.equals("Y")) {
                    String thumbnail=object.getString("Thumbnail");
                    if(thumbnail!=null && thumbnail.length()>0) {
                        // The real thumbnail is loaded only when the viewer wrote the question.
                        // Other viewers see a generic image icon, and a question without a
                        // thumbnail shows the text icon.
                        if(userPrefs.getStoredMemKey(S_QuestionActivity.this).equals(memKey)) {
                            Glide.with(S_QuestionActivity.this).load(thumbnail).apply(RequestOptions.centerCropTransform()).
                                    into(image);
                        }
                        else {
                            image.setImageResource(R.drawable.ic_question_list_image);
                        }
                    }
                    else {
                        image.setImageResource(R.drawable.ic_question_list_text);
                    }

                    StringBuffer nameBuffer = new StringBuffer();
                    String memName = object.getString("MemName");
                    // One fixed member-name value is shown as "-". The class is appended with " |
                    // " and a fixed suffix unless it is empty or "-".
                    nameBuffer.append(memName.equals("탈퇴회원") ? "-" : memName);
                    String className = object.getString("Class");

                    if(!className.isEmpty() && !className.equals("-")) {
                        nameBuffer.append(" | ");
                        nameBuffer.append(className);
                        nameBuffer.append("등급");
                    }

                    name.setText(nameBuffer.toString());
                    name.setTextColor(ContextCompat.getColor(S_QuestionActivity.this, R.color.main_text));
                    // Clears the lock drawable and padding that a recycled private row may have
                    // left.
                    name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    name.setCompoundDrawablePadding(0);

                    // 동영상 재생버튼
                    if ( object.getString("isDngRep").equals("Y") )
                        playIcon.setVisibility( View.VISIBLE );
                    else
                        playIcon.setVisibility( View.GONE );

                    // 조회수
                    viewCount.setVisibility( View.VISIBLE );
                    // HitNum is read as an int; a missing or non-numeric value throws into the
                    // catch below.
                    viewCount.setText( String.format("%d", object.getInt("HitNum")) );
                }
                else {
                    image.setImageResource(R.drawable.ic_question_list_lock);
                    name.setText(R.string.q_private);
                    name.setTextColor(ContextCompat.getColor(S_QuestionActivity.this, R.color.sub_text_02));
                    name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_grey, 0, 0, 0);
                    // 4 dp converted with the screen density, for example 8 pixels at density 2.
                    name.setCompoundDrawablePadding((int)(4 * density));

                    // 동영상 재생버튼
                    playIcon.setVisibility( View.GONE );

                    // 조회수
                    viewCount.setVisibility( View.GONE );
                }

                date.setText(object.getString("RegDt"));
            }
            catch(Exception ex) {
                // A failed field read leaves the rest of the row as recycled or freshly inflated,
                // and the view is still returned.
                ex.printStackTrace();
            }
            return view;
        }
    }

}
