/*
 * Shows one category's list of posts inside a tabbed parent fragment: a header of up to three
 * recommended posts, a total count, a search box that widens and narrows by animation, sort,
 * filter and hashtag controls, and a paged RecyclerView. Each server call goes through a single
 * DownloadTask at a time: a request method builds a form string and sets requestCode and
 * isRequesting, and the DownloadCallback methods later read requestCode to decide how onSuccess
 * parses the reply and what onComplete reloads. The rows live in the JSONArray listItems, which
 * the adapter reads directly, so like results and returns from the detail screen edit those JSON
 * objects in place and then call notifyDataSetChanged. Scrolling drives both paging, by raising
 * pageNumber near the end of the list, and the header's collapse and expand, by animating its
 * translation together with the list's top margin.
 */
package net.garrafen.qube.Student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.net.URLEncoder;
import java.util.ArrayList;

import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QccFilterActivity;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.Master.QccHashtagDialogFragment;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

// 큐브톡 리스트 프래그먼트
public class QccListFragment extends Fragment implements View.OnClickListener,
        ObservableScrollViewCallbacks, SwipeRefreshLayout.OnRefreshListener, DownloadCallback<String>, QccHashtagDialogFragment.OnSelectionListener {
    /**
     * Set only by the two-argument constructor; it supplies category codes, the progress
     * indicator, the tab pager and the activity for dialogs, so every request path dereferences
     * it.
     */
    private S_QccFragment parentFragment;   // 탭형 큐브톡 탭 프래그먼트
    /**
     * Position of this page among the parent's categories; it picks the category code sent with
     * each request and the default filter in defaultFtCodes, whose five entries allow indexes 0 to
     * 4.
     */
    private int categoryIndex;  // 선택된 카테고리

    /**
     * Cleared by loadInitialData on its first pass after the first-page request; while true, that
     * pass resets the hashtag filter and starts again at page 1 instead of refreshing the current
     * page.
     */
    public boolean initialLoadPending = true;   // 초기 로드 대기중 여부
    /**
     * While true, the next successful list reply also rebuilds the parent's tabs and the hashtag
     * button; updateHashTagLayout sets it back to false.
     */
    private boolean shouldRefreshTabs   = true; // 탭에 대한 정보를 받아와야하는지
    /**
     * Set by loadInitialData for a refresh that must keep the rows already shown: onSuccess then
     * leaves listItems alone and only updates hasMore, and onComplete clears it.
     */
    private boolean isPaging            = false;// 현재 페이징중인지
    /**
     * Marks that the next page-1 list reply should re-measure the header through
     * alignQccLayoutBelowTop; onComplete clears it when it does so.
     */
    private boolean isSearchPending     = false;// 현재 검색중인지
    /**
     * Set through setPendingSearchText and consumed by the next onComplete, which puts
     * pendingSearchKeyword into the search box and reloads.
     */
    private boolean hasPendingSearch    = false;
    private String pendingSearchKeyword = "";
    /**
     * Raised by onDownMotionEvent so the next onScrollChanged records its scrollY as the start of
     * the gesture rather than as the current position.
     */
    private boolean isTouchingScroll    = false;
    /**
     * Single-flight guard: each request method returns without sending while this is true, and
     * clicks are ignored; onComplete and resetListState clear it.
     */
    private boolean isRequesting        = false;// 현재 api 호출중인지
    /**
     * 0 means the first-page request is still owed; requestFirstPage moves it to 1 on its first
     * call and to -1 on the next, after which that method does nothing until resetListState puts
     * it back to 0.
     */
    private int loadCounter             = 0;    // 처음 프레그먼트 로드시 호출막기 위한 카운터 변수

    /**
     * Kind of the request now in flight (109 list, 114 delete, 115 like); onSuccess and onComplete
     * branch on it, so it must be set before execute.
     */
    private int requestCode;
    /**
     * Kept so cancelRequest can cancel the previous task before a new one replaces it.
     */
    private DownloadTask requestTask = null;

    private MemberSession session;

    private LinearLayout recommendLayout;   // 최상단 큐브톡 레이아웃
    /**
     * Filled in by alignQccLayoutBelowTop after layout; the collapse animation moves the header by
     * this many pixels and hideTopLayout needs the list's top margin to equal it.
     */
    private int topLayoutHeight = 0;        // 최상단 추천 큐브톡 높이값
    private LinearLayout qccLayout;
    private LinearLayout topLayout;

    /**
     * The recommend* arrays each hold three views, indexed 0 to 2 to match the three header slots
     * and the entries of recommendItems.
     */
    private LinearLayout recommendLayouts[];    // 추천받은 상단 큐브톡 리스트
    private ImageView recommendThumbs[];
    private ImageView recommendPlayIcons[];
    private TextView recommendTimeTexts[];      // 재생 시간 텍스트
    private TextView recommendTitleTexts[];
    private LinearLayout recommendColumnLayouts[];
    private TextView recommendColumn1Texts[];   // 칼럼형 큐브톡 구분
    private TextView recommendColumn2Texts[];   // 칼럼형 큐브톡 제목 (<제목>)
    /**
     * JSON objects of the header posts in slot order, refilled by applyRecommendData; the header
     * click handlers read them by slot index.
     */
    private ArrayList<JSONObject> recommendItems = new ArrayList<JSONObject>();

    private TextView totalCountText;    // 전체 개수 표시 텍스트
    private LinearLayout sortLayout;

    private LinearLayout hashTagLayout;
    private EditText searchEditText;    // 검색하는 텍스트 콘트롤
    private ImageButton deleteButton;   // 검색 단어 삭제 버튼

    private TextView searchNoneText;            // 검색 결과 없음 표시 콘트롤
    private SwipeRefreshLayout refreshLayout;   // 큐브톡 리스트
    private ObservableRecyclerView recyclerView;
    private QccListAdapter adapter;

    private RelativeLayout searchInfoLayout;
    private LinearLayout searchButtonLayout;
    private LinearLayout searchLayout;
    /**
     * Width of the collapsed search button, captured when the search opens; collapseSearchRunnable
     * shrinks back to exactly this width.
     */
    private int searchButtonWidth;

    /**
     * Only one of the two managers is created, chosen by QubeUtils.isTablet; the scroll listener
     * picks the same one by the same test.
     */
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager   gridLayoutManager;

    private ScrollState scrollDirection;   // 스크롤할 방향
    private int initialScrollY; // 스크롤 뷰 첫화면 값.
    private int currentScrollY;  // 스크롤 하고있는 현재 값.
    /**
     * Loading indicator below the list, shown by requestList unless the parent's own progress is
     * visible, and hidden on each list reply or error.
     */
    private View footer;

    /**
     * Drives the search box animation: each runnable reposts itself every 10 ms until it reaches
     * its end width.
     */
    private Handler  handler = null;
    private Runnable expandSearchRunnable   = null;
    private Runnable collapseSearchRunnable = null;

    /**
     * Sent as dngYn Y or N; requestList honours it only when the category's own flag is Y.
     */
    private boolean isDngOnly     = false;                // 동영상큐브톡만 선택
    /**
     * Comma-joined tags from onSelected, appended unencoded as the hashtag parameter when not
     * empty; cleared on the first load pass.
     */
    private String hashTagFilter  = "";                   // 해시태그를 검색
    private String searchKeyword  = "";                   // 검색
    /**
     * 1-based page sent as Page; reset to 1 for each new search, sort, filter or refresh, and
     * raised by the scroll listener for the next page of ten.
     */
    private int pageNumber        = 1;                    // 리스트페이지카운트
    /**
     * Rows shown by the adapter; page 1 replaces it and later pages append to it, so adapter
     * positions are indexes into this array.
     */
    private JSONArray listItems   = new JSONArray();      //리스트목록 JSONArray
    /**
     * Row whose like is being toggled; onSuccess flips its like_yn only after the server answers
     * 0000.
     */
    private JSONObject selectedLikeItem;                  //좋아요 클릭한 항목
    /**
     * Reset to false when each list request starts and set to true only when a reply carries
     * exactly ten rows, the page size, so a short page ends paging.
     */
    private boolean hasMore       = false;                // 더불러올목록여부(다음페이지가 있는지)
    /**
     * Taken from dData.adm_yn; shows report counts and the more menu on each row.
     */
    private boolean isAdmin       = false;                //관리자 여부
    private int sortIndex         = 0;                    //정렬 순서번호
    /**
     * Indexed by sortIndex; the sort menu ids 1 to 4 map to these in order, e.g. id 3 gives index
     * 2, "like".
     */
    private String[] sortKeys     = {"date", "hit", "like", "rep"};
    /**
     * Default filter codes by categoryIndex; loadInitialData copies the matching entry into ftCode
     * on each call, replacing any filter picked earlier.
     */
    private String[] defaultFtCodes = {
            "A1,A2,B1,B2,B3,E1",
            "A1,A2,B1,B2,B3,E1,C2",
            "A1,A2,B1,B2,B3,E1",
            "A1,A2,B1,B2,B3,E1",
            "A1,A2,B1,B2,B3,E1"
    };
    /**
     * Sent on every list request as ftCode; updated from the filter screen's result and passed
     * back to it as the current selection.
     */
    private String ftCode         = "";                   // 필터 코드값

    /**
     * Shared by the fragment's and each row's click handler, so any two clicks within 500 ms count
     * as one.
     */
    private long lastClickTime = 0L;
    private boolean skipNextSearchReload = false;
    /**
     * True until the list has shown any item; the scroll listener then switches from the
     * can-scroll test to the last-visible-item test. onConfigurationChanged sets it again.
     */
    private boolean isScrollAtTop = true;

    public QccListFragment() {}

    /**
     * Supplies the parent tab fragment and category this page shows, and takes the shared member
     * session whose keys go into every request.
     */
    public QccListFragment(S_QccFragment parentFragment, int categoryIndex) {
        this.parentFragment = parentFragment;
        this.categoryIndex = categoryIndex;
        session = MemberSession.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_s_qcc_category, container, false);

        // Starts true so the first page-1 list reply runs alignQccLayoutBelowTop and places the
        // list under the header.
        isSearchPending = true;
        // 최상단 추천 큐브톡 컨트롤
        recommendLayout = (LinearLayout) view.findViewById(R.id.ll_qcc_recommend);
        recommendLayouts = new LinearLayout[3];
        recommendLayouts[0] = (LinearLayout) view.findViewById(R.id.ll_qcc_recommend_1);
        recommendLayouts[1] = (LinearLayout) view.findViewById(R.id.ll_qcc_recommend_2);
        recommendLayouts[2] = (LinearLayout) view.findViewById(R.id.ll_qcc_recommend_3);

        recommendThumbs = new ImageView[3];
        recommendThumbs[0] = (ImageView) view.findViewById(R.id.iv_qcc_recommend_thumb1);
        recommendThumbs[1] = (ImageView) view.findViewById(R.id.iv_qcc_recommend_thumb2);
        recommendThumbs[2] = (ImageView) view.findViewById(R.id.iv_qcc_recommend_thumb3);

        recommendPlayIcons = new ImageView[3];
        recommendPlayIcons[0] = (ImageView) view.findViewById(R.id.iv_qcc_recommend_play1);
        recommendPlayIcons[1] = (ImageView) view.findViewById(R.id.iv_qcc_recommend_play2);
        recommendPlayIcons[2] = (ImageView) view.findViewById(R.id.iv_qcc_recommend_play3);

        recommendTimeTexts = new TextView[3];
        recommendTimeTexts[0] = (TextView) view.findViewById(R.id.tv_qcc_item_time1);
        recommendTimeTexts[1] = (TextView) view.findViewById(R.id.tv_qcc_item_time2);
        recommendTimeTexts[2] = (TextView) view.findViewById(R.id.tv_qcc_item_time3);

        recommendTitleTexts = new TextView[3];
        recommendTitleTexts[0] = (TextView) view.findViewById(R.id.tv_qcc_recommend_title1);
        recommendTitleTexts[1] = (TextView) view.findViewById(R.id.tv_qcc_recommend_title2);
        recommendTitleTexts[2] = (TextView) view.findViewById(R.id.tv_qcc_recommend_title3);

        recommendColumnLayouts = new LinearLayout[3];
        recommendColumnLayouts[0] = (LinearLayout) view.findViewById(R.id.ll_qcc_recommend_column1);
        recommendColumnLayouts[1] = (LinearLayout) view.findViewById(R.id.ll_qcc_recommend_column2);
        recommendColumnLayouts[2] = (LinearLayout) view.findViewById(R.id.ll_qcc_recommend_column3);


        recommendColumn1Texts = new TextView[3];
        recommendColumn1Texts[0] = (TextView) view.findViewById(R.id.tv_qcc_recommend_column11);
        recommendColumn1Texts[1] = (TextView) view.findViewById(R.id.tv_qcc_recommend_column12);
        recommendColumn1Texts[2] = (TextView) view.findViewById(R.id.tv_qcc_recommend_column13);

        recommendColumn2Texts = new TextView[3];
        recommendColumn2Texts[0] = (TextView) view.findViewById(R.id.tv_qcc_recommend_column21);
        recommendColumn2Texts[1] = (TextView) view.findViewById(R.id.tv_qcc_recommend_column22);
        recommendColumn2Texts[2] = (TextView) view.findViewById(R.id.tv_qcc_recommend_column23);

        searchEditText     = (EditText)     view.findViewById(R.id.et_search_text);
        deleteButton       = (ImageButton)  view.findViewById(R.id.ibtn_delete);
        totalCountText     = (TextView)     view.findViewById(R.id.tv_qcc_total);
        sortLayout         = (LinearLayout) view.findViewById(R.id.ll_qcc_sort);
        sortLayout.setOnClickListener(this);

        view.findViewById(R.id.ll_qcc_filter).setOnClickListener(this);

        hashTagLayout = (LinearLayout) view.findViewById(R.id.ll_hash_tag_layout);
        hashTagLayout.setOnClickListener(this);

        topLayout = (LinearLayout) view.findViewById(R.id.ll_top_layout);
        qccLayout = (LinearLayout) view.findViewById(R.id.ll_qcc_layout);
        footer    = view.findViewById(R.id.footer);
        footer.setVisibility(View.GONE);

        recommendLayouts[0].setOnClickListener(this);
        recommendLayouts[1].setOnClickListener(this);
        recommendLayouts[2].setOnClickListener(this);

        searchEditText.addTextChangedListener(new TextWatcher() {   // 키보드 텍스트 입력시 작동된다
            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while the box has text.
                if(s.toString().length() != 0){
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() { // 키보드 완료 버튼
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action searches; requestList reads the box text again as the
                // keyword. Returning false leaves the event to the default handling as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (searchEditText.getText().toString().length() > 0) { // 텍스트가 있을경우 검색버튼 클릭하여 리스트 개수 요청
                    } else {                                                // 공백일 경우 검색버튼 클릭하여 전체개수 요청
                        // An empty search closes the search box: the info row is hidden while
                        // collapseSearchRunnable shrinks the button back.
                        searchInfoLayout.setVisibility(View.INVISIBLE);
                        handler.postDelayed(collapseSearchRunnable, 10);
                    }
                    // Page 1 with isSearchPending makes onComplete realign the list under the
                    // header once the reply arrives.
                    isSearchPending = true;
                    pageNumber = 1;
                    requestList(); // 검색하여 리스트 요청
                }
                return false;
            }
        });
        deleteButton.setOnClickListener(this);
        view.findViewById(R.id.ibtn_search).setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_qcc_frame);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        searchNoneText = (TextView) view.findViewById(R.id.tv_qcc_search_none);

        recyclerView = (ObservableRecyclerView) view.findViewById(R.id.rv_qcc_list);
        recyclerView.setHasFixedSize(true);
        adapter = new QccListAdapter();
        recyclerView.setAdapter(adapter);

        // Tablets use a grid with three columns in landscape and two in portrait;
        // onConfigurationChanged updates the span count when the orientation changes.
        if (QubeUtils.isTablet(getContext())) {
            if(QubeUtils.isLandscape(getContext())) {
                gridLayoutManager = new GridLayoutManager(getContext(), 3);
            }else {
                gridLayoutManager = new GridLayoutManager(getContext(), 2);
            }
            gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            linearLayoutManager = new LinearLayoutManager(getContext());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
        }
        // 스크롤시 페이징처리
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The parent pager is disabled while the list is dragging or settling, so
                // horizontal page swipes don't fire during a vertical scroll, and enabled again
                // when idle.
                if(parentFragment!=null && parentFragment.contentPager !=null){
                    parentFragment.contentPager.setEnable((newState == RecyclerView.SCROLL_STATE_IDLE));
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // managerType Grid or Linear check.
                int managerType = QubeUtils.isTablet(getContext()) ? 1 : 0;
                // GridLayoutManager extends LinearLayoutManager, so one variable covers both; the
                // choice must match the manager built in onCreateView.
                LinearLayoutManager layoutManager = (managerType == 0) ? linearLayoutManager : gridLayoutManager;
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int lastItemIndexOfTheList = adapter.getItemCount() - 1;
                // findLastVisibleItemPosition gives -1 when no row is visible; once any row is,
                // isScrollAtTop stays false until a configuration change.
                if (lastVisibleItem > -1) isScrollAtTop = false;
                if (isScrollAtTop) {
                    // Before any row was visible, the next page loads when the list can no longer
                    // scroll down; the isRequesting check keeps the page from being raised twice.
                    if ((!QccListFragment.this.recyclerView.canScrollVertically(1)) && hasMore && !isRequesting)  {
                        pageNumber++;
                        requestList();
                    }
                } else {
                    // Later, the next page loads once the last row is on screen. Example: 20 rows
                    // loaded and hasMore true, the row at index 19 appears, pageNumber goes from 2
                    // to 3.
                    if (lastVisibleItem == lastItemIndexOfTheList && hasMore && !isRequesting) {
                        pageNumber++;
                        requestList();
                    }
                }
            }
        });
        // These scroll callbacks (onScrollChanged, onDownMotionEvent, onUpOrCancelMotionEvent)
        // drive the header collapse and expand.
        recyclerView.setScrollViewCallbacks(this);

        searchInfoLayout = (RelativeLayout)view.findViewById(R.id.rl_info_layout);
        searchButtonLayout = (LinearLayout)view.findViewById(R.id.ll_search_btn);
        searchLayout = (LinearLayout)view.findViewById(R.id.ll_search_layout);

        view.findViewById(R.id.ib_search_btn).setOnClickListener(this);
        handler = new Handler();
        expandSearchRunnable = new Runnable() {
            @Override
            public void run() {
                // Grows the button 100 px per step while a further step still fits in the info
                // row. Example: button 120 and row 500 give 220, 320, 420; at 420 the next step
                // would reach 520, so the search layout is shown and the info row hidden.
                if(searchButtonLayout.getWidth() + 100 < searchInfoLayout.getWidth()){
                    searchButtonLayout.setBackgroundResource(R.drawable.round_rect_purple);
                    ViewGroup.LayoutParams params = searchButtonLayout.getLayoutParams();
                    params.width = searchButtonLayout.getWidth() + 100;
                    searchButtonLayout.setLayoutParams(params);
                    handler.postDelayed(expandSearchRunnable, 10);
                } else {
                    searchLayout.setVisibility(View.VISIBLE);
                    searchInfoLayout.setVisibility(View.GONE);
                }
            }
        };
        collapseSearchRunnable = new Runnable() {
            @Override
            public void run() {
                // Shrinks by 100 px per step until one more step would pass the saved width, then
                // sets that width exactly, so no step undershoots it.
                if(searchButtonLayout.getWidth() - 100 > searchButtonWidth){
                    ViewGroup.LayoutParams params = searchButtonLayout.getLayoutParams();
                    params.width = searchButtonLayout.getWidth() - 100;
                    searchButtonLayout.setLayoutParams(params);
                    handler.postDelayed(collapseSearchRunnable, 10);
                } else {
                    ViewGroup.LayoutParams params = searchButtonLayout.getLayoutParams();
                    params.width = searchButtonWidth;
                    searchButtonLayout.setLayoutParams(params);
                    searchInfoLayout.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.GONE);
                    // The background is cleared in a separate message posted after the width and
                    // visibility changes.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            searchButtonLayout.setBackgroundResource(0);
                        }
                    });
                }
            }
        };

        footer = view.findViewById(R.id.footer);
        footer.setVisibility(View.GONE);

        // All views must be bound before this, since the first-page reply updates them.
        loadInitialData();

        return view;
    }

    @Override
    public void onComplete() {
        // Runs after a request finishes; clearing the guard first lets the follow-up requests
        // below be sent.
        isRequesting = false;
        cancelRequest();
        // Acts only while loadCounter is 0 or 1: at 0 it sends the first-page request, whose
        // running state then makes the requestList at the end of this method do nothing; at 1 it
        // retires itself.
        requestFirstPage();
        // A pending keyword is applied once; an empty keyword drops it without any reload.
        if (hasPendingSearch) {
            hasPendingSearch = false;
            if (TextUtils.isEmpty(pendingSearchKeyword)) return;
            // Shows the open search box holding the keyword, so requestList, which reads the box,
            // sends it as the search term.
            topLayout.setVisibility(View.INVISIBLE);
            searchEditText.setText(pendingSearchKeyword);
            searchButtonWidth = searchButtonLayout.getWidth();
            searchLayout.setVisibility(View.VISIBLE);
            searchInfoLayout.setVisibility(View.GONE);
            isSearchPending = true;
        } else {
            // Without a pending search, a list reply (109) only realigns the layout and ends; a
            // delete (114) falls through to reload page 1; any other kind, such as a like, stops
            // here.
            switch (requestCode) {
                case 109:
                    // On page 1 the layout is realigned once per new search or refresh, marked by
                    // isSearchPending.
                    if (pageNumber == 1) {
                        if (skipNextSearchReload) {
                            skipNextSearchReload = false;
                        } else if (isSearchPending) {
                            isSearchPending = false;
                            alignQccLayoutBelowTop();
                        }
                    } else if (isPaging) {
                        alignQccLayoutBelowTop();
                    }
                    isPaging = false;
                    return;
                case 114:
                    break;
                default:
                    return;
            }
        }
        // Reloads page 1 after a delete or a pending search, picking up the current keyword, sort
        // and filters.
        pageNumber = 1;
        requestList();
    }
    @Override
    public void onProgress(int progress, int receiveBytes) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes match those passed to startActivityForResult: 280 filter screen, 265
        // member page, 276 post detail.
        switch (requestCode) {
            case 280:
                if (resultCode == Activity.RESULT_OK) {
                    // The filter screen returns the new filter codes in the "filter" extra; the
                    // list restarts at page 1 with them.
                    ftCode = data.getStringExtra("filter");
                    pageNumber = 1;
                    requestList();
                }
                break;

            case 265:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.hasExtra("intent_for_question_master_key")) {
                        // The member page's chosen item is passed up to the parent through
                        // sendToListener.
                        parentFragment.sendToListener(data.getStringExtra("intent_for_question_master_key"),
                                data.getStringExtra("intent_for_question_master_name"),
                                data.getStringExtra("intent_for_question_subject_list"));
                    }
                }
                break;

            // returnedItem is the opened object, a row held in listItems or a header entry in
            // recommendItems, so updating it changes that item in place. Each count falls back to
            // its current value when the extra is absent. Any failure is ignored.
            case 276:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        returnedItem.put("like_yn", data.getStringExtra("like"));
                        returnedItem.put("like_cnt", data.getIntExtra("likeCount", returnedItem.getInt("like_cnt")));
                        returnedItem.put("hit_cnt", data.getIntExtra("viewCount", returnedItem.getInt("hit_cnt")));
                        returnedItem.put("rep_cnt", data.getIntExtra("commentCount", returnedItem.getInt("rep_cnt")));
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                } else if (resultCode == 265) {
                    // The detail screen can also finish with result code 265 carrying the same
                    // keys, which is handled as if the member page had returned.
                    if (data != null && data.hasExtra("intent_for_question_master_key")) {
                        parentFragment.sendToListener(data.getStringExtra("intent_for_question_master_key"),
                                data.getStringExtra("intent_for_question_master_name"),
                                data.getStringExtra("intent_for_question_subject_list"));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shows the header, then waits for the next layout pass to measure it and push the list down
     * by its height, so the list starts right under the header.
     */
    private void alignQccLayoutBelowTop() {
        topLayout.setVisibility(View.VISIBLE);
        final ViewTreeObserver observers[] = {recommendLayout.getViewTreeObserver()};
        observers[0].addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Measured here because the header height is only known after layout; it feeds the
                // collapse animation and the margin checks.
                topLayoutHeight = topLayout.getHeight();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) qccLayout.getLayoutParams();
                params.topMargin = topLayoutHeight;
                qccLayout.setLayoutParams(params);
                qccLayout.setVisibility(View.GONE);
                qccLayout.setVisibility(View.VISIBLE);
                // The listener runs once; if the saved observer is no longer alive, removing from
                // it throws, so a fresh observer is fetched and used instead.
                try {
                    observers[0].removeOnGlobalLayoutListener(this);
                } catch (Exception e) {
                    observers[0] = recommendLayout.getViewTreeObserver();
                    observers[0].removeOnGlobalLayoutListener(this);
                }
                // A header left partly above the top by an earlier move is put back at 0.
                if (topLayout.getY() < 0) {
                    topLayout.setY(0);
                }
            }
        });
    }
    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, 0);
    }
    /**
     * Expands the header; animateTopLayoutTo moves it only when the list margin is 0, which is
     * when the header is fully collapsed.
     */
    private void showTopLayout() {
        animateTopLayoutTo(0f);
    }
    /**
     * True when the list's top margin is 0 or less, which holds when the header is collapsed; the
     * scroll callbacks then call showTopLayout.
     */
    private boolean isTopLayoutShown() {
        return getTopLayoutMargin() <= 0;
    }

    /**
     * True while the list margin is positive, which holds when the header is expanded; checked
     * before calling hideTopLayout.
     */
    private boolean isTopLayoutHidden() {
        return getTopLayoutMargin() > 0;
    }
    /**
     * Animates the header's translationY from its current value to y over 200 ms and keeps the
     * list's top margin at that value plus the header height. Example with height 300: hiding
     * needs margin 300 and runs translation 0 to -300, margin 300 to 0; showing needs margin 0 and
     * runs -300 to 0, margin 0 to 300.
     */
    private void animateTopLayoutTo(float y) {
        // 현재 여백이 목표의 반대 상태일 때만 이동한다
        if (getTopLayoutMargin() != -y) {
            return;
        }
        final float start = ViewHelper.getTranslationY(topLayout);
        ValueAnimator flipInAnimator = ValueAnimator.ofFloat(start, y);
        flipInAnimator.setDuration(200);
        flipInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                ViewHelper.setTranslationY(topLayout, value);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) qccLayout.getLayoutParams();
                params.topMargin = (int) value + topLayoutHeight;
                qccLayout.setLayoutParams(params);
            }
        });
        flipInAnimator.start();
    }

    /**
     * Post opened from the list or header; the detail screen's result (code 276) writes the new
     * counts into this same object.
     */
    private JSONObject returnedItem;
    /**
     * Offers a single Delete entry (id 1) for the row at position; any failure while building the
     * menu is ignored.
     */
    private void showItemMenu(View v, final int position) {
        try {
            PopupMenu popupMenu = new PopupMenu(getContext(), v);
            popupMenu.getMenu().add(Menu.NONE, 1, 0, getString(R.string.qcc_delete));
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onItemMenuAction(item.getItemId(), position);
                    return false;
                }
            });
            popupMenu.show();
        } catch (Exception e) {
        }
    }
    /**
     * Resolves the row and its idx first, so the id deleted after confirmation is fixed even if
     * the list changes meanwhile.
     */
    private void onItemMenuAction(int itemId, int position) {
        try {
            JSONObject listItem = listItems.getJSONObject(position);
            final int idx = listItem.getInt("idx");
            switch (itemId) {
                case 1:
                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.setMessage(getString(R.string.qcc_content_delete));
                    messageDialog.setPositiveButton(R.string.yes, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            requestDelete(idx);
                        }
                    });
                    messageDialog.setNegativeButton(R.string.no, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {

                        }
                    });
                    // The dialog is shown through the parent activity's fragment manager.
                    messageDialog.show(parentFragment.getActivity().getFragmentManager(), "");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }
    /**
     * Asks the server to delete post idx (request 114); onComplete then reloads page 1 to drop the
     * row. Nothing is sent while another request runs.
     */
    private void requestDelete(int idx) {
        if (! isRequesting) {
            cancelRequest();
            isRequesting = true;
            StringBuffer  sb = new StringBuffer();
            sb.append("mem_key=" + session.getStoredMemKey(getContext()));
            sb.append("&enc_key=" + session.getEncKey(getContext()));
            sb.append("&pidx=" + idx);
            sb.append("&list_gbn=1");
            requestCode = 114;
            requestTask = new DownloadTask(this, false, sb.toString());
            requestTask.execute(ApiHelper.buildApiPath(requestCode));
        }
    }

    /**
     * Menu ids 1 to 4 are chosen so that the id minus one indexes sortKeys.
     */
    private void showSortMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        Menu menu = popupMenu.getMenu();
        menu.add(Menu.NONE, 1, 0, getString(R.string.qcc_sort_date));
        menu.add(Menu.NONE, 2, 0, getString(R.string.qcc_sort_view));
        menu.add(Menu.NONE, 3, 0, getString(R.string.qcc_sort_like));
        menu.add(Menu.NONE, 4, 0, getString(R.string.qcc_sort_reply));

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onSortSelected(item.getItemId());
                return false;
            }
        });
        popupMenu.show();
    }
    /**
     * Example: id 2 sets sortIndex 1, so the list reloads from page 1 sorted by "hit".
     */
    private void onSortSelected(int itemId) {
        pageNumber = 1;
        sortIndex = itemId - 1;
        requestList();
    }
    /**
     * One-time first load. It sends a fixed request: page 1, sorted by date, with no keyword,
     * hashtag or filter codes, and resets sortIndex to match.
     */
    private void requestFirstPage() {
        // A negative counter means the first load is done; only resetListState re-arms it.
        if (loadCounter < 0) {return;}
        try {
            switch (loadCounter) {
                case 0:
                    if (!isRequesting) {
                        // The first reply must also build the parent's tabs.
                        shouldRefreshTabs = true;
                        cancelRequest();
                        isRequesting = true;

                        sortIndex = 0;
                        pageNumber = 1;
                        StringBuffer sb = new StringBuffer();
                        sb.append("mem_key=" + session.getStoredMemKey(getContext()));
                        sb.append("&enc_key=" + session.getEncKey(getContext()));
                        sb.append("&Page=" + pageNumber);
                        sb.append("&PageSize=10");
                        sb.append("&sortby=" + "date");

                        // 카테고리 전달
                        sb.append("&cat=" + parentFragment.getCategoryCode(categoryIndex));
                        sb.append("&mode=none");
                        // Unlike requestList, this sends isDngOnly without checking the category's
                        // own flag.
                        sb.append("&dngYn=" + ((isDngOnly) ? "Y" : "N"));

                        requestCode = 109;
                        requestTask = new DownloadTask(this, false, sb.toString());
                        requestTask.execute(ApiHelper.buildApiPath(requestCode));
                    }
                    break;
                default:
                    // The second call, which onComplete makes after the first reply, retires the
                    // first-load path.
                    loadCounter = -1;
                    break;
            }
            // 0 becomes 1 whether or not a request was sent; -1 stays -1.
            if (loadCounter >= 0) loadCounter++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends the opposite of the row's like_yn (Y becomes N and the other way round) as request
     * 115; the row changes locally only in onSuccess, once the server accepts.
     */
    private void requestLike(JSONObject likeItem) {
        this.selectedLikeItem = likeItem;
        try {
            if (!isRequesting) {
                cancelRequest();
                isRequesting = true;
                StringBuffer sb = new StringBuffer();
                sb.append("mem_key=" + session.getStoredMemKey(getContext()));
                sb.append("&enc_key=" + session.getEncKey(getContext()));
                sb.append("&pidx=" + likeItem.getInt("idx"));
                sb.append("&like_yn=" + (likeItem.getString("like_yn").equals("Y") ? "N" : "Y"));
                requestCode = 115;
                requestTask = new DownloadTask(this, false, sb.toString());
                requestTask.execute(ApiHelper.buildApiPath(requestCode));
            }
        } catch (Exception e) {
        }
    }
    /**
     * Main list request (109) built from the current page, sort, category, search box text,
     * hashtag filter and filter codes; it is dropped while another request is running.
     */
    private void requestList() {
        if (!isRequesting) {
            // The footer spinner shows only if the parent's progress view is not already visible.
            if (! parentFragment.isProgressVisible()) footer.setVisibility(View.VISIBLE);

            cancelRequest();
            isRequesting = true;
            // Cleared until the reply proves a full page of ten, so no further page is requested
            // meanwhile.
            hasMore = false;

            StringBuffer sb = new StringBuffer();
            sb.append("mem_key=" + session.getStoredMemKey(getContext()));
            sb.append("&enc_key=" + session.getEncKey(getContext()));
            sb.append("&Page=" + pageNumber);
            sb.append("&PageSize=10");
            sb.append("&sortby=" + sortKeys[sortIndex]);
            // 카테고리 전달
            sb.append("&cat=" + parentFragment.getCategoryCode(categoryIndex));
            sb.append("&mode=none");
            // The video-only flag is sent only for categories whose dngYn is Y; other categories
            // always send N.
            sb.append((parentFragment.getCategoryDngYn(categoryIndex).equals("Y")) ? "&dngYn=" + ((isDngOnly) ? "Y" : "N") : "&dngYn=N");

            // The keyword is read from the box at send time, so callers set the box text first; it
            // is sent URL-encoded as UTF-8 and left out if encoding fails.
            searchKeyword = searchEditText.getText().toString();
            if (!TextUtils.isEmpty(searchKeyword)) {
                try {
                    sb.append("&keyword=" + URLEncoder.encode(searchKeyword, "UTF-8"));
                } catch (Exception e) {
                }
            }

            if (!TextUtils.isEmpty(hashTagFilter)) {
                // Tags joined by onSelected are appended as they are, without URL encoding.
                sb.append("&hashtag=" + hashTagFilter);
            }

            sb.append("&ftCode=" + ftCode);

            requestCode = 109;
            requestTask = new DownloadTask(this, false, sb.toString());
            requestTask.execute(ApiHelper.buildApiPath(requestCode));
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        if (isTouchingScroll) {
            isTouchingScroll = false;
            initialScrollY = scrollY;
        } else {currentScrollY = scrollY;}

        if ((scrollDirection == ScrollState.DOWN && (currentScrollY < initialScrollY - 1000 || currentScrollY < 100 ))
                || (currentScrollY == 0) ) {
            if (isTopLayoutShown()) { showTopLayout(); }
        }
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        scrollDirection = scrollState;
        // 아래로 스크롤 시, 상단 추천 영상을 접는다.
        if (scrollState == ScrollState.UP) {
            if (isTopLayoutHidden()) { hideTopLayout(); }
        } else if (scrollState == ScrollState.DOWN) {
            if (currentScrollY < 200){
                // 상단 추천 영상을 펼친다
                if (isTopLayoutShown()) { showTopLayout(); }
            }
        }
    }

    /**
     * The list's top margin is the one state the header logic reads: it equals topLayoutHeight
     * when expanded and 0 when collapsed.
     */
    private int getTopLayoutMargin() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) qccLayout.getLayoutParams();
        return params.topMargin;
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }
    /**
     * Collapses the header by the measured height; animateTopLayoutTo runs only if the margin
     * currently equals that height.
     */
    private void hideTopLayout() {
        animateTopLayoutTo(-topLayoutHeight);
    }

    @Override
    public void onSelected(ArrayList<String> that) {
        if (that.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i=0; i<that.size(); i++) {
                sb.append(that.get(i)).append(",");
            }
            hashTagFilter = sb.substring(0, sb.length()-1);
            isSearchPending = true;
            pageNumber =1;
            requestList();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (QubeUtils.isTablet(getContext())) {
            if(QubeUtils.isLandscape(getContext())) {
                gridLayoutManager.setSpanCount(3);
            }else {
                gridLayoutManager.setSpanCount(2);
            }
        }
        isScrollAtTop = true;
        alignQccLayoutBelowTop();
    }

    @Override
    public void onDownMotionEvent() {
        isTouchingScroll = true;
    }

    /**
     * Queues a keyword to be applied after the next request completes; an empty keyword is later
     * dropped without a reload.
     */
    public void setPendingSearchText(String searchword) {
        hasPendingSearch = true;
        pendingSearchKeyword = searchword;
    }

    /**
     * Loads or refreshes this page. It returns when the fragment is not attached or a request is
     * running, then resets ftCode to the category default. Before the first-page request it sends
     * that; on the next call it clears hashtags and restarts at page 1; after that it re-requests
     * the current page with the saved keyword, keeping the rows.
     */
    public void loadInitialData() {
        if (getContext()==null) return;
        if (isRequesting) return; // 중복 호출 방지
        ftCode = defaultFtCodes[categoryIndex];
        if (loadCounter == 0) {
            requestFirstPage();
        } else {
            // This branch runs once, on the first call after the first-page request.
            if (initialLoadPending) {
                initialLoadPending = false;
                isSearchPending = true;
                shouldRefreshTabs = true;
                pageNumber = 1;
                hashTagFilter = "";
            } else {
                // Later calls refresh counts and the header without replacing rows, keeping
                // pageNumber; the saved keyword is put back into the box because requestList reads
                // it there.
                isPaging = true;
                shouldRefreshTabs = true;
                searchEditText.setText(searchKeyword);
            }
            requestList();
        }
    }

    /**
     * Cancels the last started task, if any; the reference itself is kept.
     */
    public void cancelRequest() {
        if (requestTask != null) requestTask.cancel(true);
    }

    @Override
    public void onSuccess(String result) {
        if (result == null) {
            resetListState();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            switch (requestCode) {
                case 109:
                    footer.setVisibility(View.GONE);
                    parentFragment.hideProgress();
                    // "0000" is the success code for every request kind here.
                    if (jsonObject.getString("result").equals("0000")) {
                        if (jsonObject.has("dData")) {
                            // dData carries the total count and the admin flag; when it is
                            // missing, only page 1 shows a total of 0.
                            totalCountText.setText(Html.fromHtml(String.format(getString(R.string.qcc_total), QubeUtils.formatNumber(jsonObject.getJSONObject("dData").getInt("tot_cnt")))));
                            isAdmin = (jsonObject.getJSONObject("dData").getString("adm_yn").equals("Y")) ? true : false;
                        } else if (pageNumber == 1){
                            totalCountText.setText(Html.fromHtml(String.format(getString(R.string.qcc_total), QubeUtils.formatNumber(0))));
                        }

                        // Tabs and the hashtag button are rebuilt only for replies marked by
                        // shouldRefreshTabs.
                        if (shouldRefreshTabs) {
                            parentFragment.setQccTab(jsonObject);
                            updateHashTagLayout();
                        }

                        // The header is refreshed by every successful list reply, including later
                        // pages.
                        applyRecommendData(jsonObject);

                        if (!isPaging) {
                            applyListData(jsonObject);
                        } else if (jsonObject.has("aData")) {
                            if (jsonObject.getJSONArray("aData").length() == 10) { hasMore = true; }
                        } else if (pageNumber == 1) {
                            listItems = new JSONArray();
                            refreshLayout.setVisibility(View.GONE);
                            searchNoneText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;

                case 114:
                    // A successful delete needs no local change here, since onComplete reloads
                    // page 1.
                    if (jsonObject.getString("result").equals("0000")) {
                    } else {
                        Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;

                case 115:
                    if (jsonObject.getString("result").equals("0000")) {
                        // Flips the stored row's like_yn, which gives the value sent in
                        // requestLike.
                        String changedValue = (selectedLikeItem.getString("like_yn").equals("Y")) ? "N" : "Y";
                        selectedLikeItem.put("like_yn", changedValue);
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            if (footer != null)footer.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        isSearchPending = true;
        pageNumber = 1;
        requestList();
        refreshLayout.setRefreshing(false);
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onError(String error) {
        // Hides the footer spinner.
        footer.setVisibility(View.GONE);
    }


    /**
     * Adapter that reads rows straight from listItems and holds no copy, so replacing or editing
     * that array and then calling notifyDataSetChanged is how the list changes.
     */
    class QccListAdapter extends RecyclerView.Adapter<QccViewHolder> {
        @Override
        public QccViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Every row uses the same layout whatever its kind.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.qcc_list_in_item, viewGroup, false);
            QccViewHolder holder = new QccViewHolder(v);
            return holder;
        }
        @Override
        public void onBindViewHolder(QccViewHolder holder, @SuppressLint("RecyclerView") int position) {
            try {
                JSONObject listItem = listItems.getJSONObject(position);
                String titleText = listItem.getString("title");
                String nameText1 = listItem.getString("uni_nm");
                String nameText2 = listItem.getString("cls_nm");
                String nameText = listItem.getString("mem_nm");

                // dng_yn Y marks a video post with play icon and duration; otherwise a column post
                // shows its university label and its title in angle brackets.
                if (listItem.getString("dng_yn").equals("Y")) {
                    // 동영상
                    holder.columnLayout.setVisibility(View.GONE);
                    holder.playIcon.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.VISIBLE);
                    String durationText = listItem.getString("duration");
                    holder.durationText.setText(QubeUtils.parseRankKey(durationText));
                } else {
                    // 칼럼형
                    holder.playIcon.setVisibility(View.GONE);
                    holder.columnLayout.setVisibility(View.VISIBLE);
                    holder.column1Text.setText(nameText1+ " " + getString(R.string.qcc_column_master));
                    holder.column2Text.setText("<" + titleText + ">");
                    holder.durationText.setVisibility(View.GONE);
                }

                // 썸네일
                String thumbUrl = listItem.getString("img");
                // A thumbnail hides the column text block for both kinds of post.
                if (!TextUtils.isEmpty(thumbUrl)) {
                    holder.thumbView.setVisibility(View.VISIBLE);
                    holder.columnLayout.setVisibility(View.GONE);
                    RequestOptions options = RequestOptions.centerCropTransform();
                    Glide.with(getContext()).load(thumbUrl).apply(options).into(holder.thumbView);
                } else {
                    holder.thumbView.setVisibility(View.INVISIBLE);
                    holder.thumbView.setImageResource(0);
                }

                if (listItem.getString("new_yn").equals("Y")) {
                    holder.newBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.newBadge.setVisibility(View.GONE);
                }

                if (listItem.getString("like_yn").equals("Y")) {
                    holder.likeButton.setImageResource(R.drawable.ic_master_heart_select);
                } else {
                    holder.likeButton.setImageResource(R.drawable.ic_master_heart_normal);
                }
                // 마스터 대표사진
                String profileUrl = listItem.getString("mem_img");
                // With a photo the profile gets 1 dp padding; without one a placeholder drawable
                // is loaded and the padding removed.
                if (!TextUtils.isEmpty(profileUrl)) {
                    RequestOptions options = RequestOptions.circleCropTransform();
                    Glide.with(getContext()).load(profileUrl).apply(options).into(holder.profileImage);
                    holder.profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
                } else {
                    RequestOptions options = RequestOptions.circleCropTransform();
                    Glide.with(getContext()).load(Integer.valueOf(R.drawable.none_profile)).apply(options).into(holder.profileImage);
                    holder.profileImage.setPadding(0, 0, 0, 0);
                }

                // 텍스트 데이터
                String infoText = nameText1 + " " + nameText2;
                String infoText3 = nameText + " 마스터";
                holder.titleText.setText(titleText);
                holder.name1Text.setText(infoText);
                holder.name2Text.setText(infoText3);

                // Both name lines shrink together when their combined length is long: over 29
                // chars gives 10 sp, 28 or 29 gives 11 sp, otherwise 12 sp. Example: 16 + 13 = 29
                // gives 11 sp.
                int textSize = 12;
                if (infoText.length() + infoText3.length() > 29) {
                    textSize = 10;
                }
                else if (infoText.length() + infoText3.length() > 27) {
                    textSize = 11;
                }
                holder.name1Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                holder.name2Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                holder.dateText.setText(listItem.getString("reg_dt"));
                holder.hitCountText.setText(QubeUtils.formatNumber(listItem.getInt("hit_cnt")));
                holder.likeCountText.setText(QubeUtils.formatNumber(listItem.getInt("like_cnt")));
                // The comment count is shown in parentheses, e.g. (3).
                holder.commentCountText.setText("("+listItem.getString("rep_cnt")+")");
                // Admins see the report count, only when above 0, and the more menu; other users
                // see neither.
                if (isAdmin) {
                    int singoCount = listItem.getInt("singo_cnt");
                    if (singoCount > 0) {
                        holder.reportText.setText("신고 " + singoCount);
                        holder.reportText.setVisibility(View.VISIBLE);
                    } else {
                        holder.reportText.setVisibility(View.GONE);
                    }
                    holder.moreLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.reportText.setVisibility(View.GONE);
                    holder.moreLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e("S_CategoryFragment", "e = " + e.toString());
            }
            holder.itemPosition = position;
        }
        @Override
        public int getItemCount() {
            // The row count equals the length of listItems; the adapter adds no header or footer
            // rows.
            return listItems.length();
        }
    }

    /**
     * Clears shouldRefreshTabs and shows the hashtag button only for the "math" category, and only
     * when the category's dngYn is not Y.
     */
    private void updateHashTagLayout() {
        try {
            shouldRefreshTabs = false;
            if (parentFragment.getCategoryDngYn(categoryIndex).equals("Y")) {
                hashTagLayout.setVisibility(View.GONE);
            } else if (parentFragment.getCategoryCode(categoryIndex).equals("math")) {
                hashTagLayout.setVisibility(View.VISIBLE);
            } else {
                hashTagLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("S_QccFragment", "setQccTab() e = " + e.toString());
        }
    }

    /**
     * Fills the three header slots from bData. All slots are hidden first, so with fewer entries
     * the rest stay hidden. When bData is missing or empty the whole header is hidden on page 1
     * only, so later pages keep it.
     */
    private void applyRecommendData(JSONObject jsonObject) {
        try {
            if (jsonObject.has("bData")) {
                recommendItems.clear();
                for (int i = 0; i < 3; i++) {
                    recommendLayouts[i].setVisibility(View.INVISIBLE);
                }
                JSONArray recommendArray = jsonObject.getJSONArray("bData");
                if (recommendArray.length() > 0) {
                    for (int i = 0; i < recommendArray.length(); i++) {
                        JSONObject item = recommendArray.getJSONObject(i);
                        recommendItems.add(item);

                        if (item.getString("dng_yn").equals("Y")) {
                            // 동영상 큐브톡
                            recommendColumnLayouts[i].setVisibility(View.GONE);
                            recommendPlayIcons[i].setVisibility(View.VISIBLE);
                            recommendTimeTexts[i].setVisibility(View.VISIBLE);
                            recommendTimeTexts[i].setText(QubeUtils.parseRankKey(item.getString("duration")));
                        } else {
                            // 칼럼형 큐브톡
                            recommendPlayIcons[i].setVisibility(View.GONE);
                            recommendTimeTexts[i].setVisibility(View.GONE);
                            recommendColumnLayouts[i].setVisibility(View.VISIBLE);
                            recommendColumn1Texts[i].setText(item.getString("uni_nm")
                                    + " " + getString(R.string.qcc_column_master));
                            recommendColumn2Texts[i].setText("<" + item.getString("title") + ">");
                        }
                        // 대표 이미지 추가
                        String thumbUrl = item.getString("img");
                        if (!TextUtils.isEmpty(thumbUrl)) {
                            recommendColumnLayouts[i].setVisibility(View.GONE);
                            RequestOptions options = RequestOptions.centerCropTransform();
                            Glide.with(getContext()).load(thumbUrl).apply(options).into(recommendThumbs[i]);
                        } else {
                            recommendThumbs[i].setImageResource(0);
                        }

                        // The title is escaped for < and > and its newlines turned into <br>
                        // before Html.fromHtml, with the comment count added in a coloured font.
                        // Example: title a<b with 5 comments becomes a&lt;b (5).
                        String convertTitle = item.getString("title").replaceAll("<", "&lt;");
                        convertTitle = convertTitle.replaceAll(">", "&gt;");
                        convertTitle = convertTitle.replaceAll("\n", "<br>");
                        String countTestStr = String.format("<font color='#0070C0'>%s</font>", "(" + item.getString("rep_cnt") + ")");
                        recommendTitleTexts[i].setText(Html.fromHtml(convertTitle + " " + countTestStr));
                        recommendLayouts[i].setVisibility(View.VISIBLE);
                    }
                    recommendLayout.setVisibility(View.VISIBLE);
                } else if (pageNumber == 1) {
                    recommendLayout.setVisibility(View.GONE);
                }
            } else if (pageNumber == 1) {
                recommendLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("S_QccFragment", "setQccRecommend() e = " + e.toString());
        }
    }

    /**
     * Page 1 replaces listItems with the reply's aData and shows the list; later pages append the
     * new rows. Exactly ten rows set hasMore. Page 1 without aData clears the list and shows the
     * no-result text.
     */
    private void applyListData(JSONObject jObject) {
        try {
            if (jObject.has("aData")) {
                JSONArray newArray = jObject.getJSONArray("aData");
                if (pageNumber == 1) {
                    listItems = newArray;
                    searchNoneText.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                } else {
                    for(int i = 0; i < newArray.length(); i++	) {
                        listItems.put(newArray.get(i));
                    }
                }
                if (newArray.length() == 10) { hasMore = true; }
            } else if (pageNumber == 1) {
                listItems = new JSONArray();
                refreshLayout.setVisibility(View.GONE);
                searchNoneText.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("S_QccFragment", "setQccList() e = " + e.toString());
        }
    }

    /**
     * Opens the filter screen with the category index, the last sent keyword URL-encoded and the
     * current filter codes; the result comes back under code 280.
     */
    private void openFilterActivity() {
        try {
            Intent intent = new Intent(getContext(), QccFilterActivity.class);
            intent.putExtra("intent_qcc_filter_category", categoryIndex);
            intent.putExtra("intent_qcc_filter_keyword", URLEncoder.encode(searchKeyword, "UTF-8"));
            intent.putExtra("intent_qcc_filter_selected", ftCode);
            startActivityForResult(intent, 280);
        } catch (Exception e) {
        }
    }
    /**
     * Called when a reply is null: clears the request guard, cancels the task and sets loadCounter
     * to 0 so the next requestFirstPage call sends the first-page request again.
     */
    private void resetListState() {
        loadCounter = 0;
        if (footer != null) footer.setVisibility(View.GONE);
        isRequesting = false;
        cancelRequest();
    }
    @Override
    public void onClick(View v) {
        if ((System.currentTimeMillis() - lastClickTime < 500)) return;
        lastClickTime = System.currentTimeMillis();

        if (isRequesting) return;
        switch(v.getId()) {
            // Clearing the box does not reload; the next search sends no keyword.
            case R.id.ibtn_delete:
                searchEditText.setText("");
                deleteButton.setVisibility(View.GONE);
                break;
            case R.id.ibtn_search:
                if (searchEditText.getText().toString().length() > 0) { // 텍스트가 있을경우 검색버튼 클릭하여 리스트 개수 요청
                } else {                                                // 공백일 경우 검색버튼 클릭하여 전체개수 요청
                    searchInfoLayout.setVisibility(View.INVISIBLE);
                    handler.postDelayed(collapseSearchRunnable, 10);
                }
                hideSoftKeyboard();
                isSearchPending = true;
                pageNumber = 1;
                requestList();
                break;
            case R.id.ib_search_btn:
                // Saves the collapsed width for collapseSearchRunnable before the expansion
                // changes it, then focuses the box and opens the keyboard.
                searchButtonWidth = searchButtonLayout.getWidth();
                handler.postDelayed(expandSearchRunnable, 10);
                searchEditText.requestFocus();
                showSoftKeyboard();
                break;
            case R.id.ll_qcc_filter:
                openFilterActivity();
                break;
            // The hashtag dialog reports back through onSelected.
            case R.id.ll_hash_tag_layout:
                QccHashtagDialogFragment dialog = new QccHashtagDialogFragment();
                dialog.setListener(this, false);
                dialog.show(parentFragment.getActivity().getFragmentManager(), "");
                break;
            case R.id.ll_qcc_sort:
                showSortMenu(sortLayout);
                break;
            case R.id.ll_qcc_recommend_1: // 최상단 큐브톡 #1
                try {
                    // Each header slot opens its entry in recommendItems; if the slot has no
                    // entry, get throws and the click is ignored. returnedItem lets the 276 result
                    // update that entry.
                    returnedItem = recommendItems.get(0);
                    Intent intent1 = new Intent(getContext(), S_QccDetailActivity.class);
                    intent1.putExtra("intent_qcc_index", recommendItems.get(0).getInt("idx"));
                    intent1.putExtra("intent_qcc_dng_yn", recommendItems.get(0).getString("dng_yn"));
                    startActivityForResult(intent1, 276);
                } catch (Exception e) {
                }
                break;
            case R.id.ll_qcc_recommend_2: // 최상단 큐브톡 #2
                try {
                    returnedItem = recommendItems.get(1);
                    Intent intent2 = new Intent(getContext(), S_QccDetailActivity.class);
                    intent2.putExtra("intent_qcc_index", recommendItems.get(1).getInt("idx"));
                    intent2.putExtra("intent_qcc_dng_yn", recommendItems.get(1).getString("dng_yn"));
                    startActivityForResult(intent2, 276);
                } catch (Exception e) {
                }
                break;
            case R.id.ll_qcc_recommend_3: // 최상단 큐브톡 #3
                try {
                    returnedItem = recommendItems.get(2);
                    Intent intent3 = new Intent(getContext(), S_QccDetailActivity.class);
                    intent3.putExtra("intent_qcc_index", recommendItems.get(2).getInt("idx"));
                    intent3.putExtra("intent_qcc_dng_yn", recommendItems.get(2).getString("dng_yn"));
                    startActivityForResult(intent3, 276);
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Row holder; itemPosition is set on bind and indexes listItems when a child view is clicked.
     */
    class QccViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        int itemPosition = 0;
        RelativeLayout contentLayout;
        ImageView     thumbView;
        ImageView     playIcon;
        ImageView     newBadge;
        ImageView     likeButton;
        TextView      durationText;
        LinearLayout  columnLayout;
        TextView      column1Text;
        TextView      column2Text;
        LinearLayout  masterLayout;
        ImageView     profileImage;
        TextView      titleText;
        TextView      name1Text;
        TextView      name2Text;
        TextView      dateText;
        TextView      hitCountText;
        TextView      likeCountText;
        TextView      commentCountText;
        RelativeLayout moreLayout;
        ImageView     moreButton;
        TextView      reportText;

        QccViewHolder(View v) {
            super(v);
            contentLayout    = (RelativeLayout) v.findViewById(R.id.rl_qcc_item_content);
            thumbView        = (ImageView)      v.findViewById(R.id.iv_qcc_item_thumb);
            playIcon         = (ImageView)      v.findViewById(R.id.iv_qcc_item_play);
            newBadge         = (ImageView)      v.findViewById(R.id.iv_qcc_item_new);
            likeButton       = (ImageView)      v.findViewById(R.id.iv_qcc_item_like);
            durationText     = (TextView)       v.findViewById(R.id.tv_qcc_item_time);
            columnLayout     = (LinearLayout)   v.findViewById(R.id.ll_qcc_item_column);
            column1Text      = (TextView)       v.findViewById(R.id.tv_qcc_item_column1);
            column2Text      = (TextView)       v.findViewById(R.id.tv_qcc_item_column2);
            masterLayout     = (LinearLayout)   v.findViewById(R.id.ll_qcc_item_master);
            profileImage     = (ImageView)      v.findViewById(R.id.iv_qcc_item_profile);
            titleText        = (TextView)       v.findViewById(R.id.tv_qcc_item_title);
            name1Text        = (TextView)       v.findViewById(R.id.tv_qcc_item_name1);
            name2Text        = (TextView)       v.findViewById(R.id.tv_qcc_item_name2);
            dateText         = (TextView)       v.findViewById(R.id.tv_qcc_item_date);
            hitCountText     = (TextView)       v.findViewById(R.id.tv_qcc_item_count);
            likeCountText    = (TextView)       v.findViewById(R.id.tv_qcc_item_like);
            commentCountText = (TextView)       v.findViewById(R.id.tv_qcc_item_comment);
            moreLayout       = (RelativeLayout) v.findViewById(R.id.rl_qcc_item_more);
            moreButton       = (ImageView)      v.findViewById(R.id.iv_qcc_item_more);
            reportText       = (TextView)       v.findViewById(R.id.tv_qcc_item_report);

            // The more menu starts hidden; binding shows it for admins.
            moreLayout.setVisibility(View.GONE);

            likeButton.setOnClickListener(this);
            contentLayout.setOnClickListener(this);
            masterLayout.setOnClickListener(this);
            profileImage.setOnClickListener(this);
            moreLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Uses the fragment's shared click time, so clicks on a row and on the fragment's
            // controls debounce together.
            if ((System.currentTimeMillis() - lastClickTime < 500)) return;
            lastClickTime = System.currentTimeMillis();
            if (isRequesting) return;
            try {
                JSONObject item = listItems.getJSONObject(itemPosition);
                Intent intent;
                switch (v.getId()) {
                    case R.id.iv_qcc_item_like: // 좋아요 클릭 시
                        requestLike(item);
                        break;

                    case R.id.iv_qcc_item_profile:  // 프로필 클릭
                        intent = new Intent(getContext(), S_MasterViewActivity.class);
                        intent.putExtra("intent_member_key", item.getString("mem_key"));
                        startActivityForResult(intent, 265);
                        break;

                    case R.id.ll_qcc_item_master:   // 마스터 정보 클릭
                    case R.id.rl_qcc_item_content:  // 큐브톡 콘텐츠 클릭
                        // Remembered so the detail result can update this row in place.
                        returnedItem = item;

                        intent = new Intent(getContext(), S_QccDetailActivity.class);
                        intent.putExtra("intent_qcc_index", item.getInt("idx"));
                        intent.putExtra("intent_qcc_dng_yn", item.getString("dng_yn"));
                        startActivityForResult(intent, 276);
                        break;

                    case R.id.rl_qcc_item_more:     // 메뉴 클릭
                        showItemMenu(moreButton, itemPosition);
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    }
}
