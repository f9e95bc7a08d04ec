/*
 * Shows the questions the signed-in member has answered in a paged grid, with search, a state
 * filter, a subject filter and the member's answer statistics above the list. startRequest and
 * runLoadStep use the loading flag and cancelRequest so that at most one DownloadTask is current.
 * Each response arrives in onSuccess, which branches on requestType. startLoadSteps chains three
 * requests through onComplete: statistics, the first question page, then the member's subject
 * list. Search, refresh, the state menu and the subject chooser reset pageNumber to 1 and reload,
 * while scrolling to the end appends further pages of pageSize items.
 */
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

/**
 * The host activity must implement EventCallback; onAttach enforces this, and onResume and the
 * statistics response call back into it.
 */
public class MyAnswerFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, DownloadCallback<String> {
    private EventCallback listener;
    private EditText searchText;
    private GridView gridView;
    private SwipeRefreshLayout refreshLayout;
    private AnswerAdapter adapter;
    /**
     * Backing data for AnswerAdapter; a first-page response replaces it, later pages append to it,
     * and item clicks edit its objects in place.
     */
    private JSONArray questionList = new JSONArray();
    /**
     * Formats the RegDt epoch milliseconds of each row, giving a date such as 2021.03.07.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    /**
     * Subject codes returned by S_ChoosePartActivity; while null or empty, loadQuestions sends no
     * SearchFilter.
     */
    private int[] subjectFilter = null;

    private TextView speedText;
    private TextView choiceText;
    private TextView ratingText;
    private TextView answerCountText;
    /**
     * Subject ids built from the request 99 response and passed to the chooser as its selectable
     * list; null until that load step has succeeded.
     */
    private int[] selectedSubjects = null;

    /**
     * Debounce time shared by onClick and grid item clicks, so a tap on either is ignored within
     * 500 ms of the last accepted one.
     */
    private long lastClickTime = 0;
    private TextView stateLabel;
    /**
     * Empty means all states; otherwise N, G or D, sent as Stat and mapped back to the label in
     * updateStats.
     */
    private String stateFilter = "";

    private int pageNumber = 1;
    /**
     * Also the threshold for hasMore: only a page of exactly this many items allows the next page
     * to load.
     */
    private int pageSize = 100;
    /**
     * Set in onSuccess when a full page arrives, cleared by the scroll listener before it requests
     * the next page.
     */
    private boolean hasMore = false;

    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;

    private MemberSession memberSession;
    private View footerView;
    /**
     * True from the start of a request until onComplete or a null result; while true, new requests
     * and most clicks are ignored.
     */
    private boolean loading = false;
    private DownloadTask currentTask;
    /**
     * Remembered so onSuccess can tell which of the codes 18, 73 or 99 the current response
     * belongs to.
     */
    private int requestType;
    /**
     * Index of the next step in the startup chain; -1 means the chain has finished and runLoadStep
     * does nothing.
     */
    private int loadStep = 0;


    /**
     * A call made while loading is dropped rather than queued. Otherwise any previous task is
     * cancelled first, so only the newest task is current.
     */
    private void startRequest(int requestCode, JSONObject body) {
        if (!loading) {
            cancelRequest();
            loading = true;
            requestType = requestCode;
            currentTask = new DownloadTask(this, body);
            currentTask.execute(new String[]{ApiHelper.buildApiPath(requestType)});
        }
    }

    /**
     * The item ids 1 to 4 given here are the values setStateFilter branches on.
     */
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
     * Any reload triggered here starts over from page 1. An id outside 1 to 4 leaves stateFilter
     * and the label unchanged but still reloads.
     */
    private void setStateFilter(int menuItemId) {
        pageNumber = 1;
        if (menuItemId != 1) {
            if (menuItemId != 2) {
                if (menuItemId != 3) {
                    if (menuItemId == 4) {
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
     * Builds the requestQuestionList body from the current page, search text, state and subject
     * filters and sends it as request 18. The footer is shown here and hidden in onSuccess only
     * when a successful list response arrives.
     */
    private void loadQuestions() {
        footerView.setVisibility(View.VISIBLE);
        try {
            JSONObject body = new JSONObject();
            JSONObject request = new JSONObject();
            request.put("Page", pageNumber);
            request.put("PageCount", pageSize);
            request.put("mem_key", memberSession.getStoredMemKey(getContext()));
            // Keyword is omitted, rather than sent empty, when the search box is blank.
            if (searchText.getText().toString().length() > 0) {
                request.put("Keyword", searchText.getText().toString());
            }

            if (!TextUtils.isEmpty(stateFilter)) {
                request.put("Stat", stateFilter);
            }
            // Each chosen code becomes one DomCode/SubCode pair. For example, a top-level subject
            // with code 7 gives DomCode 7 and an empty SubCode, and a child with code 12 under
            // parent 3 gives DomCode 3 and SubCode 12.
            if (subjectFilter != null && subjectFilter.length > 0) {
                JSONArray filters = new JSONArray();
                for (int i = 0; i < subjectFilter.length; i++) {
                    JSONObject filter = new JSONObject();
                    Subject subject = SubjectCatalog.findSubjectByCode(subjectFilter[i]);
                    // A negative parent code marks a top-level subject, whose own code goes into
                    // DomCode.
                    if (subject.getParentCode() < 0) {
                        // A code of 500 is sent as the string E instead of the number, both here
                        // and for a parent below.
                        filter.put("DomCode", subject.getCode() != 500 ? subject.getCode() : "E");
                        filter.put("SubCode", "");
                    } else {
                        filter.put("DomCode", subject.getParentCode() != 500 ? subject.getParentCode() : "E");
                        filter.put("SubCode", subject.getCode());
                    }
                    filters.put(filter);
                }
                request.put("SearchFilter", filters);
            }
            body.put("requestQuestionList", request);
            // JSON errors are only printed, so no request is made and the footer stays visible.
            startRequest(18, body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the statistics held in MemberSession into the header and resyncs the state label with
     * stateFilter. It runs when the view is created and again after request 73 succeeds.
     */
    private void updateStats() {
        choiceText.setText(String.format(Locale.getDefault(), "%d", Integer.valueOf(memberSession.choiceCount)));
        speedText.setText(String.format(Locale.getDefault(), "%d분", Integer.valueOf(memberSession.answerSpeed)));
        ratingText.setText(String.format(Locale.getDefault(), "%.1f", Float.valueOf(memberSession.satisfaction)));
        answerCountText.setText(String.format(Locale.getDefault(), "%d", Integer.valueOf(memberSession.replyCount)));
        // Sentinel that matches none of the three cases below, so the label falls through to all.
        char c = 65535;
        // For a one-character string, hashCode equals the character code, so 68, 71 and 78 match
        // D, G and N. The equals checks rule out other strings with the same hash. The empty
        // string, whose hash is 0, ends on the all label.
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

    /**
     * Serves one grid cell per entry in questionList, reading the entry's JSON fields directly
     * while binding.
     */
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
         * Binding stops at the first missing or malformed field; the exception is printed and the
         * view is returned with the fields bound so far.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // Recycled views are reused, so every branch below sets visibility and images
                // explicitly instead of relying on layout defaults.
                view = getLayoutInflater().inflate(R.layout.m_my_answer_list_in_item, viewGroup, false);
            }
            ImageView thumbImage = (ImageView) view.findViewById(R.id.iv_question_item_image);
            ImageView statusImage = (ImageView) view.findViewById(R.id.iv_question_item_status);
            ImageView playImage = (ImageView) view.findViewById(R.id.iv_question_item_play);
            ImageView specialStatusImage = (ImageView) view.findViewById(R.id.iv_question_item_status_special);
            ImageView redDotImage = (ImageView) view.findViewById(R.id.iv_question_red_dot);
            ImageView rate1 = (ImageView) view.findViewById(R.id.iv_rate_01);
            ImageView rate2 = (ImageView) view.findViewById(R.id.iv_rate_02);
            ImageView rate3 = (ImageView) view.findViewById(R.id.iv_rate_03);
            ImageView rate4 = (ImageView) view.findViewById(R.id.iv_rate_04);
            ImageView[] rateImages = {rate1, rate2, rate3, rate4, (ImageView) view.findViewById(R.id.iv_rate_05)};
            TextView ratingTitleText = (TextView) view.findViewById(R.id.tv_rating_title);
            TextView dateText = (TextView) view.findViewById(R.id.tv_date);
            LinearLayout ratingLayout = (LinearLayout) view.findViewById(R.id.ll_rating_frame);
            View ratingBackground = view.findViewById(R.id.ll_rating_bg_frame);
            TextView reportText = (TextView) view.findViewById(R.id.tv_report);
            TextView subjectText = (TextView) view.findViewById(R.id.tv_subject);
            TextView hashtagText = (TextView) view.findViewById(R.id.tv_hashtag);
            try {
                JSONObject question = questionList.getJSONObject(i);
                String thumbnail = question.getString("Thumbnail");
                // Rows without a thumbnail URL show a grey placeholder centred inside, and rows
                // with one load it through Glide with a centre crop.
                if (thumbnail == null || thumbnail.length() <= 0) {
                    thumbImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    thumbImage.setImageResource(R.drawable.main_text_icon_grey);
                } else {
                    thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    com.bumptech.glide.Glide.with(MyAnswerFragment.this.getActivity()).load(thumbnail).apply(com.bumptech.glide.request.RequestOptions.centerCropTransform()).into(thumbImage);
                }
                String questionFlag = question.getString("QstFlg");
                String enterDate = question.getString("EnterDt");
                String specialTeacher = question.getString("isSpecialTeacher");
                if (questionFlag.equals("D")) {
                    statusImage.setImageResource(R.drawable.ic_complete);
                } else if ((questionFlag.equals("N") && enterDate != null && !enterDate.equals("null")) || questionFlag.equals("G")) {
                    statusImage.setImageResource(R.drawable.ic_ing);
                } else {
                    statusImage.setImageResource(R.drawable.ic_incomplete);
                }
                // The special marker needs both a D or G flag and isSpecialTeacher equal to Y.
                if ((questionFlag.equals("D") || questionFlag.equals("G")) && specialTeacher.equals("Y")) {
                    specialStatusImage.setVisibility(View.VISIBLE);
                } else {
                    specialStatusImage.setVisibility(View.GONE);
                }
                // isDotFlg may be absent, and absence hides the dot; item clicks set it to N in
                // place so the dot stays hidden on rebinding.
                if (question.has("isDotFlg") && question.getString("isDotFlg").equals("Y")) {
                    redDotImage.setVisibility(View.VISIBLE);
                } else {
                    redDotImage.setVisibility(View.GONE);
                }
                if (question.getString("Singo").equals("Y")) {
                    reportText.setVisibility(View.VISIBLE);
                } else {
                    reportText.setVisibility(View.GONE);
                }
                String star = question.getString("Star");
                if (!star.isEmpty()) {
                    ratingBackground.setVisibility(View.VISIBLE);
                    ratingLayout.setVisibility(View.VISIBLE);
                    // Star 3.5 gives fullStars 3 and hasHalf true, so slots 0 to 2 are full, slot
                    // 3 is half and slot 4 is empty. Star 4 gives four full slots and one empty
                    // one.
                    float rating = Float.parseFloat(star);
                    int fullStars = (int) rating;
                    boolean hasHalf = ((double) (rating - ((float) fullStars))) > 0.0d;
                    for (int starIndex = 0; starIndex < rateImages.length; starIndex++) {
                        if (starIndex < fullStars) {
                            rateImages[starIndex].setImageResource(R.drawable.rate_full);
                        } else if (starIndex != fullStars || !hasHalf) {
                            rateImages[starIndex].setImageResource(R.drawable.rate_empty);
                        } else {
                            rateImages[starIndex].setImageResource(R.drawable.rate_half);
                        }
                    }
                } else {
                    // INVISIBLE is used rather than GONE so the row keeps its height when
                    // there is no rating.
                    ratingBackground.setVisibility(View.INVISIBLE);
                    ratingLayout.setVisibility(View.INVISIBLE);
                }
                // RegDt is a string holding epoch milliseconds, parsed before formatting.
                long regTime = Long.parseLong(question.getString("RegDt"));
                Date date = new Date(regTime);
                dateText.setText(dateFormat.format(date));
                if (question.getString("isDngRep").equals("Y")) {
                    playImage.setVisibility(View.VISIBLE);
                } else {
                    playImage.setVisibility(View.GONE);
                }
                // The subject chip takes its name and background colour from the catalog entry
                // matching the DomCode and SubCode text.
                Subject subject = SubjectCatalog.findSubjectByText(question.getString("DomCode"), question.getString("SubCode"));
                String subjectName = subject.getName();
                subjectText.setText(subjectName);
                subjectText.setBackgroundColor(getResources().getColor(subject.getColorResId()));
                // Only the presence of a hashtag is shown; its text is not set here.
                if (!TextUtils.isEmpty(question.getString("HashTag").trim())) {
                    hashtagText.setVisibility(View.VISIBLE);
                } else {
                    hashtagText.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    @Override
    public void onDetach() {
        // Clears the host reference taken in onAttach.
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        QubeUtils.logScreenView(getContext(), "M_AnswerFragment", "M_AnswerFragment");
        // Notifies the host each time the fragment resumes; this needs the listener set by
        // onAttach.
        listener.onReset();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View root = inflater.inflate(R.layout.fragment_m_answer, container, false);
        memberSession = MemberSession.getInstance();
        this.searchText = (EditText) root.findViewById(R.id.et_search_text);
        // Focus is cleared so the search box does not take focus when the view is first shown.
        this.searchText.clearFocus();
        this.searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The Done key starts a page-1 search unless a request is in flight, and false
                // lets the keyboard handle the action as well.
                if (i == EditorInfo.IME_ACTION_DONE && !loading) {
                    MyAnswerFragment.this.pageNumber = 1;
                    loadQuestions();
                }
                return false;
            }
        });

        root.findViewById(R.id.rl_search).setOnClickListener(this);
        root.findViewById(R.id.ibtn_search).setOnClickListener(this);
        root.findViewById(R.id.ll_btn_question_filter).setOnClickListener(this);
        root.findViewById(R.id.ll_btn_question_state).setOnClickListener(this);
        this.stateLabel = (TextView) root.findViewById(R.id.tv_btn_question_state);
        this.refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.srl_answer_list);
        this.refreshLayout.setOnRefreshListener(this);
        this.refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        this.gridView = (GridView) root.findViewById(R.id.gv_answer_list);
        this.adapter = new AnswerAdapter();
        this.gridView.setAdapter(this.adapter);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // Taps within 500 ms of the last accepted click are ignored, and so are taps made
                // while a request is loading.
                if (System.currentTimeMillis() - lastClickTime < 500) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                try {
                    JSONObject jSONObject = questionList.getJSONObject(i);
                    // The red dot is cleared in the data as well as in the cell, so later
                    // rebinding keeps it hidden.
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
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                // Only records positions; the load decision is made when scrolling settles.
                firstVisibleItem = firstVisible;
                visibleItemCount = visibleCount;
                totalItemCount = totalCount;
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The next page loads only when scrolling settles, the last item
                // is visible and the previous page came back full. hasMore is cleared first, so
                // further idle events can't request the same page twice.
                if (firstVisibleItem + visibleItemCount == totalItemCount && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && hasMore && !loading) {
                    hasMore = false;
                    pageNumber++;
                    loadQuestions();
                }
            }
        });
        // Loading footer, hidden until loadQuestions shows it.
        footerView = root.findViewById(R.id.footer);
        footerView.setVisibility(View.GONE);
        choiceText = (TextView) root.findViewById(R.id.tv_choice);
        speedText = (TextView) root.findViewById(R.id.tv_speed);
        ratingText = (TextView) root.findViewById(R.id.tv_rating);
        answerCountText = (TextView) root.findViewById(R.id.tv_answer_count);
        root.findViewById(R.id.ll_choice).setOnClickListener(this);
        // Fills the header from whatever MemberSession already holds, before request 73 refreshes
        // it.
        updateStats();
        return root;
    }


    /**
     * Called after each task finishes. Clearing loading first lets runLoadStep start the next step
     * of the startup chain; once the chain has ended, runLoadStep returns at once.
     */
    @Override
    public void onComplete() {
        loading = false;
        cancelRequest();
        runLoadStep();
    }

    @Override
    public void onProgress(int progressCode, int percentComplete) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 263 that come back with RESULT_OK and carry a subject
        // list are applied.
        if (requestCode == 263 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("intent_subject_list")) {
            // Replaces the subject filter with the chooser's selection and reloads from page 1.
            subjectFilter = data.getIntArrayExtra("intent_subject_list");
            pageNumber = 1;
            loadQuestions();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement EventCallback, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof EventCallback) {
            this.listener = (EventCallback) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * DownloadCallback hook that reports the active network; ConnectivityManager returns null when
     * no network is active.
     */
    @Override
    public NetworkInfo getNetworkInfo() {
        return ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    @Override
    public void onError(String errorMsg) {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    /**
     * The response wraps its payload as a JSON string under d, which is parsed again before
     * branching on requestType. Any parse error is printed and leaves the list and statistics
     * unchanged.
     */
    @Override
    public void onSuccess(String result) {
        int i = 0;
        // A null result only ends the request, and the list is left as it was.
        if (result == null) {
            loading = false;
            cancelRequest();
            return;
        }
        try {
            String data = new JSONObject(result).getString("d");
            JSONObject response;
            if (requestType == 18) {
                response = new JSONObject(data);
                // Any ResultCode other than 0000 shows the network error toast and leaves the list
                // untouched.
                if (response.getJSONObject("ResponseResult").getString("ResultCode").equals("0000")) {
                    JSONArray questions = response.getJSONArray("QuestionDataList");
                    // Page 1 replaces the whole list, so a refresh or new filter drops earlier
                    // pages; later pages are appended in order.
                    if (pageNumber == 1) {
                        questionList = questions;
                    } else {
                        int length = questions.length();
                        while (i < length) {
                            questionList.put(questions.getJSONObject(i));
                            i++;
                        }
                    }
                    // Example: 100 items set hasMore, so the next idle scroll at the bottom
                    // requests the following page; 40 items leave it false, and paging stops.
                    if (questions.length() == pageSize) {
                        hasMore = true;
                    }
                    adapter.notifyDataSetChanged();
                    footerView.setVisibility(View.GONE);
                    return;
                }
                Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
            } else if (requestType == 73) {
                response = new JSONObject(data);
                if (response.getJSONObject("ResponseResult").getString("ResultCode").equals("0000")) {
                    // Statistics are written into the shared MemberSession, and updateStats then
                    // copies them into the header.
                    memberSession.answerSpeed = response.getInt("Speed");
                    memberSession.replyCount = response.getInt("RepCnt");
                    memberSession.choiceCount = response.getInt("Choice");
                    try {
                        // A missing or non-numeric Satisfaction becomes 0, so the other statistics
                        // still apply.
                        memberSession.satisfaction = (float) response.getDouble("Satisfaction");
                    } catch (Exception unused) {
                        memberSession.satisfaction = 0;
                    }
                    updateStats();
                    // Tells the host that the statistics request is done.
                    listener.onCancel();
                    return;
                }
                Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
            } else if (requestType == 99) {
                // result is an array of arrays, each entry holding pcode and code; the groups are
                // flattened into a single list of subject ids.
                JSONArray groups = new JSONObject(data).getJSONArray("result");
                ArrayList arrayList = new ArrayList();
                int groupIndex = 0;
                while (true) {
                    int itemIndex = 0;
                    if (groupIndex >= groups.length()) {
                        break;
                    }
                    JSONArray group = groups.getJSONArray(groupIndex);
                    while (itemIndex < group.length()) {
                        JSONObject item = group.getJSONObject(itemIndex);
                        String parentCode = item.getString("pcode");
                        String code = item.getString("code");
                        // A pcode of -1 marks a top-level entry, looked up by its own code with
                        // sub code 0; other entries are looked up under their parent.
                        arrayList.add(Integer.valueOf((parentCode.equals("-1") ? SubjectCatalog.findSubjectByText(code, "0") : SubjectCatalog.findSubjectByText(parentCode, code)).getId()));
                        itemIndex++;
                    }
                    groupIndex++;
                }
                // Copied into an int array, the form the chooser receives as its extra.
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
        // A pull while a request is loading starts nothing, but the spinner is stopped in both
        // cases.
        if (!loading) {
            pageNumber = 1;
            loadQuestions();
        }
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onClick(View view) {
        // Clicks are debounced with the same 500 ms window as item clicks and ignored while a
        // request is loading.
        if (System.currentTimeMillis() - lastClickTime >= 500) {
            lastClickTime = System.currentTimeMillis();
            if (!loading) {
                int id = view.getId();
                if (id != R.id.ibtn_search && id != R.id.rl_search) {
                    if (id == R.id.ll_btn_question_filter) {
                        // The chooser receives both the selectable subjects and the current
                        // selection, and its result comes back to onActivityResult under request
                        // code 263.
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
                    // The search button and the search bar both run a page-1 search with the
                    // current text.
                    pageNumber = 1;
                    loadQuestions();
                }
            }
        }
    }

    /**
     * cancel(true) may interrupt the running task. It is called before each new task, and also
     * after a task has already completed.
     */
    public void cancelRequest() {
        AsyncTask asyncTask = currentTask;
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
    }

    // Runs one step per call: stats, then the question list, then the subject list.
    public void runLoadStep() {
        // A negative step means the chain has finished or been stopped.
        if (loadStep < 0) {
            return;
        }
        try {
            int i = loadStep;
            if (i != 0) {
                if (i != 1) {
                    if (i != 2) {
                        // Any step past 2 ends the chain; the check below then skips the
                        // increment, so loadStep stays -1.
                        loadStep = -1;
                    } else if (!loading) {
                        cancelRequest();
                        loading = true;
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
            // Advancing after starting a request means the next onComplete runs the following
            // step. A run goes 0, 1, 2, 3, then -1.
            int step = loadStep;
            if (step >= 0) {
                this.loadStep = step + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the chain at the statistics step, unless a request is already in flight.
     */
    public void startLoadSteps() {
        if(loading)
            return;
        loadStep = 0;
        runLoadStep();
    }
}
