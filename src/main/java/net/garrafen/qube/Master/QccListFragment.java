/*
 * Shows one category's board of video lectures and columns: a header with up to three recommended
 * posts, a search box, sort, filter and hashtag controls, and a list fetched ten items per page.
 * Every server call goes through a single DownloadTask whose onSuccess and onComplete callbacks
 * branch on the shared requestCode, and isLoading lets only one request run at a time. requestList
 * builds the query from page, sortIndex, keyword, hashTag and filterCode, and applyListData either
 * replaces the list on page 1 or appends later pages, after which the scroll listener asks for the
 * next page. Results from the detail, write and filter screens come back through onActivityResult
 * and reload page 1. The header above the list slides away on upward gestures and back on downward
 * ones by animating its translation together with the list's top margin.
 */
package net.garrafen.qube.Master;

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
import net.garrafen.qube.Media.VideoGridActivity;
import net.garrafen.qube.QccFilterActivity;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click, scroll-gesture, pull-to-refresh, download and hashtag-selection listener,
 * so all of these callbacks read and write the same fields declared below.
 */
public class QccListFragment extends Fragment implements View.OnClickListener, ObservableScrollViewCallbacks,
        SwipeRefreshLayout.OnRefreshListener, DownloadCallback<String>, QccHashtagDialogFragment.OnSelectionListener {
    private TextView totalCountText;
    private View footer;
    private RelativeLayout writeMenuContent;
    private LinearLayout topLayout;
    private LinearLayout listLayout;

    private EditText searchEditText;
    private ImageButton searchClearButton;

    private LinearLayout sortLayout;

    private LinearLayout hashTagLayout;

    private ImageView writeButton;
    private RelativeLayout writeMenu;

    /**
     * Post last opened in the detail screen; onActivityResult for request 276 writes the returned
     * view and comment counts into this same object, which is the one held in listData or
     * recommendList, so a notifyDataSetChanged is enough to show them.
     */
    private JSONObject selectedItem;

    // 추천컨텐츠
    private LinearLayout recommendLayout;
    /**
     * Views of the three recommendation slots; index n in each of these arrays belongs to slot n,
     * which applyRecommendData fills from the n-th entry of bData.
     */
    private LinearLayout[] recommendItems;
    private ImageView[] recommendThumbs;
    private ImageView[] recommendPlayIcons;
    private TextView[] recommendTimes;
    private TextView[] recommendTitles;
    private LinearLayout[] recommendColumnLayouts;
    private TextView[] recommendColumn1Texts;
    private TextView[] recommendColumn2Texts;
    /**
     * Posts behind the visible recommendation slots, in slot order; a click on ll_qcc_recommend_N
     * reads entry N-1.
     */
    private ArrayList<JSONObject> recommendList = new ArrayList<>();



    private SwipeRefreshLayout refreshLayout;
    private ObservableRecyclerView recyclerView;
    private TextView emptyText;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private QccListAdapter listAdapter;

    private RelativeLayout searchInfoLayout;
    private LinearLayout searchButtonLayout;
    private LinearLayout searchLayout;
    /**
     * Drives the search box width animation; both runnables below repost themselves on it every 10
     * ms until they finish.
     */
    private Handler handler = null;
    private Runnable expandSearchRunnable = null;
    /**
     * Collapsed width of the search button, captured before expanding so collapseSearchRunnable
     * knows where to stop.
     */
    private int searchButtonWidth;
    private Runnable collapseSearchRunnable = null;

    /**
     * Lets the back key close the write menu instead of leaving the screen.
     */
    private boolean writeMenuOpen = false;
    /**
     * Sent as dngYn; requestList honours it only when the category's warning flag is Y, while
     * requestFirstPage always sends it.
     */
    private boolean dangerFilterOn = false;

    /**
     * Current query parts: keyword is re-read from the search box on each requestList, hashTag is
     * the comma-joined selection from the hashtag dialog, and filterCode comes from the filter
     * screen or from the category's default.
     */
    private String keyword = "";
    private String hashTag = "";
    private String filterCode = "";

    /**
     * Parent that supplies category codes and warning flags, the progress indicator and the pager;
     * only the two-argument constructor sets it and categoryIndex.
     */
    private M_QccFragment categoryFragment;
    private int categoryIndex;

    private MemberSession memberInfo;

    // 정렬기준 위치
    private int sortIndex = 0;
    /**
     * Server sort keys indexed by sortIndex; sort menu item ids 1 to 4 map to indexes 0 to 3.
     */
    private String[] sortKeys = {"date", "hit", "like", "rep"};
    /**
     * Default ftCode per category, indexed by categoryIndex, so categoryIndex must lie between 0
     * and 4 for loadDefaults to work.
     */
    private String[] defaultFilters = {
            "A1,A2,B1,B2,B3,E1",
            "A1,A2,B1,B2,B3,E1,C2",
            "A1,A2,B1,B2,B3,E1",
            "A1,A2,B1,B2,B3,E1",
            "A1,A2,B1,B2,B3,E1"
    };

    /**
     * Time of the last accepted click; taps within 500 ms of it are dropped by both the fragment's
     * and the row holder's click handlers.
     */
    private long lastClickTime = 0;
    /**
     * Measured height of topLayout, set in applyTopMargin; hiding the header translates it by the
     * negative of this value.
     */
    private int headerHeight = 0;

    /**
     * Set after a post is written or a detail screen asks for a reload, so the next page-1
     * response keeps the scroll position instead of re-laying the header; onComplete clears it.
     */
    private boolean hasNewPost = false;

    /**
     * Direction of the last finished touch gesture, read by onScrollChanged to decide whether to
     * bring the header back.
     */
    private ScrollState scrollDirection;
    /**
     * When true, the next page-1 list response re-measures the header through applyTopMargin;
     * onComplete clears it once used.
     */
    private boolean resetOnResponse;
    /**
     * While true, reaching the bottom of the scroll area loads the next page even if no item is
     * visible yet; the first scroll that finds a visible item disarms it and a configuration
     * change re-arms it.
     */
    private boolean autoLoadArmed = true;

    /**
     * Keyword handed in by setPendingKeyword before loading ends; onComplete puts it in the search
     * box and searches with it once.
     */
    private boolean hasPendingKeyword = false;
    private String pendingKeyword = "";

    /**
     * initialScrollY is the offset when a touch began and scrollY the latest offset;
     * scrollInitPending marks that the next scroll callback is the first one of a new touch.
     */
    private int initialScrollY;
    private int scrollY;
    private boolean scrollInitPending = false;

    /**
     * Read and cleared by loadDefaults: the first reload after the initial load starts from a
     * clean page 1 with no hashtag, later reloads keep the list and the keyword.
     */
    public boolean isFirstResume = true;
    /**
     * When true, the next successful list response is also handed to
     * categoryFragment.setCategories and the hashtag row is updated; updateTabVisibility clears
     * it.
     */
    private boolean replaceList = true;

    /**
     * When true, the next list response leaves listData and the adapter untouched, only updating
     * hasMorePages, and the header is re-measured; onComplete clears it.
     */
    private boolean keepList = false;

    public QccListFragment() {
    }

    /**
     * The two-argument form is the one that links the parent, the category index and the member
     * session that the request builders read.
     */
    public QccListFragment(M_QccFragment categoryFragment, int categoryIndex) {
        this.categoryFragment = categoryFragment;
        this.categoryIndex = categoryIndex;
        memberInfo = MemberSession.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds all views and listeners, picks the list layout manager by device type, sets up the
        // search box animations and only then starts loading through loadDefaults, which relies on
        // the views bound here.
        View view = inflater.inflate(R.layout.fragment_m_qcc_category, container, false);
        // Starts true so the first list response lays out the list's top margin under the header.
        resetOnResponse = true;
        // 추천 컨텐츠 처리
        recommendLayout = view.findViewById(R.id.ll_qcc_recommend);
        recommendItems = new LinearLayout[3];
        recommendItems[0] = view.findViewById(R.id.ll_qcc_recommend_1);
        recommendItems[1] = view.findViewById(R.id.ll_qcc_recommend_2);
        recommendItems[2] = view.findViewById(R.id.ll_qcc_recommend_3);

        recommendThumbs = new ImageView[3];
        recommendThumbs[0] = view.findViewById(R.id.iv_qcc_recommend_thumb1);
        recommendThumbs[1] = view.findViewById(R.id.iv_qcc_recommend_thumb2);
        recommendThumbs[2] = view.findViewById(R.id.iv_qcc_recommend_thumb3);

        recommendPlayIcons = new ImageView[3];
        recommendPlayIcons[0] = view.findViewById(R.id.iv_qcc_recommend_play1);
        recommendPlayIcons[1] = view.findViewById(R.id.iv_qcc_recommend_play2);
        recommendPlayIcons[2] = view.findViewById(R.id.iv_qcc_recommend_play3);

        recommendTimes = new TextView[3];
        recommendTimes[0] = view.findViewById(R.id.tv_qcc_item_time1);
        recommendTimes[1] = view.findViewById(R.id.tv_qcc_item_time2);
        recommendTimes[2] = view.findViewById(R.id.tv_qcc_item_time3);

        recommendTitles = new TextView[3];
        recommendTitles[0] = view.findViewById(R.id.tv_qcc_recommend_title1);
        recommendTitles[1] = view.findViewById(R.id.tv_qcc_recommend_title2);
        recommendTitles[2] = view.findViewById(R.id.tv_qcc_recommend_title3);

        recommendColumnLayouts = new LinearLayout[3];
        recommendColumnLayouts[0] = view.findViewById(R.id.ll_qcc_recommend_column1);
        recommendColumnLayouts[1] = view.findViewById(R.id.ll_qcc_recommend_column2);
        recommendColumnLayouts[2] = view.findViewById(R.id.ll_qcc_recommend_column3);

        recommendColumn1Texts = new TextView[3];
        recommendColumn1Texts[0] = view.findViewById(R.id.tv_qcc_recommend_column11);
        recommendColumn1Texts[1] = view.findViewById(R.id.tv_qcc_recommend_column12);
        recommendColumn1Texts[2] = view.findViewById(R.id.tv_qcc_recommend_column13);

        recommendColumn2Texts = new TextView[3];
        recommendColumn2Texts[0] = view.findViewById(R.id.tv_qcc_recommend_column21);
        recommendColumn2Texts[1] = view.findViewById(R.id.tv_qcc_recommend_column22);
        recommendColumn2Texts[2] = view.findViewById(R.id.tv_qcc_recommend_column23);

        // 검색창 위젯 초기회
        searchEditText = view.findViewById(R.id.et_search_text);
        searchClearButton = view.findViewById(R.id.ibtn_delete);
        totalCountText = view.findViewById(R.id.tv_qcc_total);

        // 정렬 버튼 처리
        sortLayout = view.findViewById(R.id.ll_qcc_sort);
        sortLayout.setOnClickListener(this);

        // 필터 버튼 처리
        view.findViewById(R.id.ll_qcc_filter).setOnClickListener(this);

        // 해시태그 레이아웃

        hashTagLayout = view.findViewById(R.id.ll_hash_tag_layout);
        hashTagLayout.setOnClickListener(this);

        // 글쓰기 버튼 처리
        writeButton = view.findViewById(R.id.iv_qcc_write);
        writeMenu = view.findViewById(R.id.rl_qcc_write_menu);

        // 글쓰기 메뉴 버튼
        writeButton.setOnClickListener(this);
        writeMenu.setOnClickListener(this);
        view.findViewById(R.id.iv_qcc_write_close).setOnClickListener(this);
        view.findViewById(R.id.rv_qcc_write_video).setOnClickListener(this);
        view.findViewById(R.id.rv_qcc_write_column).setOnClickListener(this);
        writeMenuContent = view.findViewById(R.id.rl_qcc_write_menu_layout);

        topLayout = view.findViewById(R.id.ll_top_layout);
        listLayout = view.findViewById(R.id.ll_qcc_layout);

        footer = view.findViewById(R.id.footer);
        footer.setVisibility(View.GONE);

        recommendItems[0].setOnClickListener(this);
        recommendItems[1].setOnClickListener(this);
        recommendItems[2].setOnClickListener(this);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button appears only while the box holds text.
                searchClearButton.setVisibility(s.toString().length() != 0 ? View.VISIBLE : View.GONE);
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard always reloads from page 1 with the current text; an empty
                // box also shrinks the search field back into the info bar first.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (searchEditText.getText().toString().length() <= 0) {
                        handler.postDelayed(collapseSearchRunnable, 10);
                        searchInfoLayout.setVisibility(View.VISIBLE);
                        searchLayout.setVisibility(View.GONE);
                    }

                    resetOnResponse = true;
                    page = 1;
                    requestList();
                }

                // Returning false lets the keyboard's own Done handling continue.
                return false;
            }
        });

        // 검색어 삭제 버튼 처리
        searchClearButton.setOnClickListener(this);

        // 검색 버튼 처리
        view.findViewById(R.id.ibtn_search).setOnClickListener(this);

        // 아래로 당겨서 새로고침 처리
        refreshLayout = view.findViewById(R.id.srl_qcc_frame);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // 목록
        emptyText = view.findViewById(R.id.tv_qcc_search_none);

        recyclerView = view.findViewById(R.id.rv_qcc_list);

        recyclerView.setHasFixedSize(true);

        listAdapter = new QccListAdapter();
        recyclerView.setAdapter(listAdapter);

        // 3열 처리
        if (QubeUtils.isTablet(getContext())) {
            if (QubeUtils.isLandscape(getContext())) {
                gridLayoutManager = new GridLayoutManager(getContext(), 3);
            } else {
                gridLayoutManager = new GridLayoutManager(getContext(), 2);
            }

            // 1 is the vertical orientation constant shared by the RecyclerView layout managers.
            gridLayoutManager.setOrientation(1);
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            linearLayoutManager = new LinearLayoutManager(getContext());
            linearLayoutManager.setOrientation(1);
            recyclerView.setLayoutManager(linearLayoutManager);
        }

        // 스크롤 중에는 상위 뷰 비활성화
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The parent's pager is passed true only while the list is idle and false during
                // any drag or fling.
                if (categoryFragment != null && categoryFragment.contentPager != null)
                    categoryFragment.contentPager.setEnable(newState == RecyclerView.SCROLL_STATE_IDLE ? true : false);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // first receives the last visible position and last the final adapter index, so
                // first == last means the final item is on screen.
                int first = -1, last = 0;

                if (QubeUtils.isTablet(getContext())) {
                    first = gridLayoutManager.findLastVisibleItemPosition();
                    last = listAdapter.getItemCount() - 1;
                } else {
                    first = linearLayoutManager.findLastVisibleItemPosition();
                    last = listAdapter.getItemCount() - 1;
                }

                // 보이는 아이템이 있으면 자동 로딩 해제
                if (first > -1) {
                    autoLoadArmed = false;
                }

                boolean reachEnd;

                // Armed: load when the list cannot scroll further down. Disarmed: load when the
                // last visible position equals the final index, e.g. 19 with 20 items after two
                // pages. hasMorePages guards both, and requestList clears it at send time so
                // scroll events during a load cannot advance page again.
                if (autoLoadArmed) {
                    // 최초 진입: 스크롤이 바닥에 닿으면 로딩
                    reachEnd = !QccListFragment.this.recyclerView.canScrollVertically(1);
                    if (reachEnd && hasMorePages) {
                        page++;     // 페이지 증가
                        requestList();  // 다음 페이지 로드
                    }
                } else {
                    // 마지막 아이템이 보이면 로딩
                    if (first == last && hasMorePages) {
                        page++;
                        requestList();
                    }
                }
            }
        });

        // Touch and scroll-offset callbacks go to this fragment, where they drive the header show
        // and hide.
        recyclerView.setScrollViewCallbacks(this);

        // Focus in touch mode lets the root view receive key events; the listener consumes only
        // the back key-up that closes an open write menu.
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (writeMenuOpen) {
                        hideWriteMenu();
                        return true;
                    }
                }

                return false;
            }
        });

        // 검색창 처리

        searchInfoLayout = view.findViewById(R.id.rl_info_layout);
        searchButtonLayout = view.findViewById(R.id.ll_search_btn);
        searchLayout = view.findViewById(R.id.ll_search_layout);

        view.findViewById(R.id.ib_search_btn).setOnClickListener(this);

        handler = new Handler();
        // Grows the search button by 100 px per 10 ms step while the grown width stays below the
        // info bar's width, then swaps the info bar for the search field; e.g. from 120 px in a
        // 600 px bar it steps to 220, 320, 420, 520 and then swaps.
        expandSearchRunnable = new Runnable() {
            @Override
            public void run() {
                if(searchButtonLayout.getWidth() + 100 < searchInfoLayout.getWidth()){
                    searchButtonLayout.setBackgroundResource(R.drawable.round_rect_purple);
                    ViewGroup.LayoutParams params = searchButtonLayout.getLayoutParams();
                    params.width = searchButtonLayout.getWidth() + 100;
                    searchButtonLayout.setLayoutParams(params);
                    handler.postDelayed(expandSearchRunnable, 10);
                }else{
                    searchLayout.setVisibility(View.VISIBLE);
                    searchInfoLayout.setVisibility(View.GONE);
                }
            }
        };

        // Shrinks by 100 px per step while staying above the saved searchButtonWidth, then snaps
        // exactly to it and clears the background in a separate post; e.g. from 520 to a saved 120
        // it goes 420, 320, 220 and then sets 120.
        collapseSearchRunnable = new Runnable() {
            @Override
            public void run() {
                if(searchButtonLayout.getWidth() - 100 > searchButtonWidth){
                    ViewGroup.LayoutParams params = searchButtonLayout.getLayoutParams();
                    params.width = searchButtonLayout.getWidth() - 100;
                    searchButtonLayout.setLayoutParams(params);
                    handler.postDelayed(collapseSearchRunnable, 10);
                }else{
                    ViewGroup.LayoutParams params = searchButtonLayout.getLayoutParams();
                    params.width = searchButtonWidth;
                    searchButtonLayout.setLayoutParams(params);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            searchButtonLayout.setBackgroundResource(0);
                        }
                    });
                }
            }
        };

        // Runs last because loadDefaults reads searchEditText and the other views bound above.
        loadDefaults();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Three request codes are handled: 279 after writing or editing, 276 after the detail
        // screen and 280 after the filter screen; any other code is ignored. The 279 and 280 paths
        // fall through to the page-1 reload at the end, while 276 returns on its own.
        if (requestCode == 279) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // Marked so the page-1 response does not re-lay the header and the list stays where it
            // is.
            hasNewPost = true;
        } else if (requestCode == 276) {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    // Missing extras fall back to the current counts; because selectedItem is the
                    // stored object, the adapter refresh shows the new values without a reload.
                    selectedItem.put("hit_cnt", data.getIntExtra("viewCount", selectedItem.getInt("hit_cnt")));
                    selectedItem.put("rep_cnt", data.getIntExtra("commentCount", selectedItem.getInt("rep_cnt")));

                    listAdapter.notifyDataSetChanged();

                    return;
                } else if (resultCode == 114) {
                    hasNewPost = true;
                    page = 1;
                    requestList();
                }
            } catch (Exception e) {
            }

            return;
        } else if (requestCode == 280) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // The new filter code takes effect in the reload below; resetOnResponse is left as it
            // is here.
            filterCode = data.getStringExtra("filter");
        } else {
            return;
        }

        page = 1;
        requestList();
    }

    @Override
    public void onDownMotionEvent() {
        // The next onScrollChanged will record the starting offset of this touch.
        scrollInitPending = true;
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        scrollDirection = scrollState;

        // An upward gesture hides a fully shown header; a downward one shows it only near the top,
        // with less than 200 px scrolled.
        if (scrollState == ScrollState.UP) {
            if (isHeaderShown()) {
                hideHeader();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (scrollY < 200 && isHeaderHidden()) {
                showHeader();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean first, boolean dragging) {
        // Shows the header when a downward scroll has come back more than 1000 px from where the
        // touch began or is within 100 px of the top, or whenever the list is at 0; e.g. a touch
        // starting at 2500 shows it once scrollY drops below 1500.
        if (scrollInitPending) {
            scrollInitPending = false;
            initialScrollY = scrollY;
        } else {
            this.scrollY = scrollY;
        }

        if ((scrollDirection == ScrollState.DOWN && (this.scrollY < initialScrollY - 1000 || this.scrollY < 100)) || this.scrollY == 0) {

            if (isHeaderHidden()) {
                showHeader();
            }
        }
    }

    @Override
    public void onRefresh() {
        resetOnResponse = true;
        page = 1;
        requestList();
        // The spinner is stopped at once; progress for the reload is shown by the footer instead,
        // when the parent's progress indicator is not already up.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onSelected(ArrayList<String> list) {
        // Joins the tags with commas and drops the trailing one, e.g. [a, b] gives "a,b"; an empty
        // selection leaves the current hashTag and does not reload.
        if (list.size() > 0) {
            StringBuilder temp = new StringBuilder();

            for (int i = 0; i < list.size(); i++) {
                temp.append(list.get(i) + ",");
            }

            hashTag = temp.substring(0, temp.length() - 1);

            resetOnResponse = true;
            page = 1;
            requestList();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps within 500 ms of the last accepted one and taps while a request is loading are
        // ignored.
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        if (isLoading) {
            return;
        }

        Intent intent;

        switch (v.getId()) {

            // 필터
            case R.id.ll_qcc_filter:
                openFilter();
                break;

            // 해시태그
            case R.id.ll_hash_tag_layout:
                QccHashtagDialogFragment hashtagDialog = new QccHashtagDialogFragment();
                hashtagDialog.setListener(this, false);
                hashtagDialog.show(categoryFragment.getActivity().getFragmentManager(), "");
                break;

            // 글쓰기
            case R.id.iv_qcc_write:
                showWriteMenu();
                break;

            // 글쓰기 메뉴 닫기
            case R.id.rl_qcc_write_menu:
            case R.id.iv_qcc_write_close:
                hideWriteMenu();
                break;

            // 영상 강좌 글쓰기
            case R.id.rv_qcc_write_video:
                // Both write options start with request code 279, so a successful result reloads
                // page 1 with hasNewPost set.
                intent = new Intent(getContext(), VideoGridActivity.class);
                startActivityForResult(intent, 279);
                hideWriteMenu();
                break;

            // 칼럼 글쓰기
            case R.id.rv_qcc_write_column:
                intent = new Intent(getContext(), M_QccWriteActivity.class);
                intent.putExtra("intent_qcc_write_or_modify", "write");
                intent.putExtra("intent_qcc_video_or_column", "column");
                startActivityForResult(intent, 279);
                hideWriteMenu();
                break;

            // 삭제
            case R.id.ibtn_delete:
                searchEditText.setText("");
                searchClearButton.setVisibility(View.GONE);
                break;

            // 검색
            case R.id.ibtn_search:
                // Same handling as the keyboard Done action, plus hiding the keyboard.
                if (searchEditText.getText().toString().length() <= 0) {
                    handler.postDelayed(collapseSearchRunnable, 10);
                    searchInfoLayout.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.GONE);
                }
                hideKeyboard();
                resetOnResponse = true;
                page = 1;
                requestList();

                break;

            // 정렬
            case R.id.ll_qcc_sort:
                showSortMenu(sortLayout);
                break;

            case R.id.ib_search_btn:
                // The width is saved before expansion so the collapse can return to exactly this
                // size.
                searchButtonWidth = searchButtonLayout.getWidth();
                handler.postDelayed(expandSearchRunnable, 10);
                searchEditText.requestFocus();
                showKeyboard();
                break;

            // Each recommendation slot opens its post in the detail screen with request code 276
            // and remembers it as selectedItem; if the slot has no entry the get throws and the
            // tap is ignored.
            case R.id.ll_qcc_recommend_1:
                try {
                    intent = new Intent(getContext(), M_QccDetailActivity.class);
                    selectedItem = recommendList.get(0);
                    intent.putExtra("intent_qcc_index", recommendList.get(0).getInt("idx"));
                    intent.putExtra("intent_qcc_dng_yn", recommendList.get(0).getString("dng_yn"));
                    startActivityForResult(intent, 276);
                } catch (Exception e) {
                }
                break;

            case R.id.ll_qcc_recommend_2:
                try {
                    intent = new Intent(getContext(), M_QccDetailActivity.class);
                    selectedItem = recommendList.get(1);
                    intent.putExtra("intent_qcc_index", recommendList.get(1).getInt("idx"));
                    intent.putExtra("intent_qcc_dng_yn", recommendList.get(1).getString("dng_yn"));
                    startActivityForResult(intent, 276);
                } catch (Exception e) {
                }
                break;

            case R.id.ll_qcc_recommend_3:
                try {
                    intent = new Intent(getContext(), M_QccDetailActivity.class);
                    selectedItem = recommendList.get(2);
                    intent.putExtra("intent_qcc_index", recommendList.get(2).getInt("idx"));
                    intent.putExtra("intent_qcc_dng_yn", recommendList.get(2).getString("dng_yn"));
                    startActivityForResult(intent, 276);
                } catch (Exception e) {
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Updates the tablet grid's column count for the new orientation, re-arms bottom-reached
        // loading because the visible range changes, and re-measures the header because its height
        // may differ.
        super.onConfigurationChanged(newConfig);

        if (QubeUtils.isTablet(getContext())) {
            if (QubeUtils.isLandscape(getContext())) {
                gridLayoutManager.setSpanCount(3);
            } else {
                gridLayoutManager.setSpanCount(2);
            }
        }

        autoLoadArmed = true;
        applyTopMargin();
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // DownloadCallback
    //
    /////////////////////////////////////////////////////////////////////////

    @Override
    public NetworkInfo getNetworkInfo() {
        // Returns the active network, or null when there is none.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onComplete() {
        // Runs after each request: it frees the gate, then calls requestFirstPage, which moves
        // refreshStep from 1 to -1 the first time and does nothing afterwards. A pending keyword
        // takes priority and starts a search; otherwise a list response may re-lay the header and
        // a delete response reloads page 1.
        isLoading = false;
        cancelRequest();

        requestFirstPage();

        if (hasPendingKeyword) {
            hasPendingKeyword = false;

            // An empty pending keyword is consumed without searching.
            if (TextUtils.isEmpty(pendingKeyword)) return;

            // Hidden here and made visible again by applyTopMargin: this search sets
            // resetOnResponse, and because hasPendingKeyword is already false its completion goes
            // through the 109 branch below.
            topLayout.setVisibility(View.INVISIBLE);

            searchEditText.setText(pendingKeyword);
            searchButtonWidth = searchButtonLayout.getWidth();
            searchLayout.setVisibility(View.VISIBLE);
            searchInfoLayout.setVisibility(View.GONE);

            resetOnResponse = true;

            page = 1;
            requestList();
        } else if (requestCode == 109) {
            // On page 1 a new post keeps the list where it is, otherwise a pending reset
            // re-measures the header; on later pages only a kept list does so.
            if (page == 1) {    // 새로고침인 경우
                if (hasNewPost) {    // 최신글 등록된 경우
                    hasNewPost = false;

                    // 상단 이동 안함
                } else if (resetOnResponse) {
                    resetOnResponse = false;

                    applyTopMargin();
                }
            } else if (keepList) {
                applyTopMargin();
            }

            keepList = false;
        } else if (requestCode == 114) {
            page = 1;
            requestList();
        }
    }

    @Override
    public void onProgress(int progress, int code) {
    }

    @Override
    public void onSuccess(String response) {

        // 응답이 없는 경우
        if (response == null) {
            resetList();
        } else {
            try {
                JSONObject object = new JSONObject(response);

                switch (requestCode) {
                    case 109: {
                        footer.setVisibility(View.GONE);

                        categoryFragment.hideProgress();

                        String result = object.getString("result");

                        // Only result "0000" is treated as success; anything else shows the
                        // network error toast and leaves the list as it was.
                        if (result.equals("0000")) {
                            if (object.has("dData")) {
                                String text = getString(R.string.qcc_total);
                                // tot_cnt is inserted into the qcc_total string and rendered as
                                // HTML; adm_yn from the same block sets isAdmin, which controls
                                // each row's more button and report count.
                                totalCountText.setText(Html.fromHtml(String.format(text, QubeUtils.formatNumber(object.getJSONObject("dData").getInt("tot_cnt")))));


                                if (object.getJSONObject("dData").getString("adm_yn").equals("Y")) {
                                    isAdmin = true;
                                } else {
                                    isAdmin = false;
                                }
                            } else if (page == 1) {
                                String text = getString(R.string.qcc_total);
                                totalCountText.setText(Html.fromHtml(String.format(text, QubeUtils.formatNumber(0))));
                            }

                            if (replaceList) {
                                categoryFragment.setCategories(object);
                                updateTabVisibility();
                            }

                            // Recommendations are refreshed on every successful list response,
                            // later pages included.
                            applyRecommendData(object);

                            // keepList skips replacing the data but still records whether a full
                            // page of 10 came back.
                            if (!keepList) {
                                applyListData(object);
                            } else {
                                if (object.has("aData")) {
                                    JSONArray array = object.getJSONArray("aData");

                                    if (array.length() == 10) {
                                        hasMorePages = true;
                                    }
                                } else {
                                    if (page == 1) {
                                        listData = new JSONArray();
                                        refreshLayout.setVisibility(View.GONE);
                                        emptyText.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                        }

                        break;
                    }

                    case 114: {
                        String result = object.getString("result");
                        if (!result.equals("0000")) {
                            Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                        }

                        break;
                    }
                }
            } catch (Exception e) {
                if (footer != null) {
                    footer.setVisibility(View.GONE);
                }
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onError(String error) {
        footer.setVisibility(View.GONE);
    }

    /**
     * Stores a keyword for onComplete to search with once the current request finishes; it is
     * applied only once.
     */
    public void setPendingKeyword(String keyword) {
        hasPendingKeyword = true;
        pendingKeyword = keyword;
    }

    /**
     * Item ids come from showItemMenu: 1 opens the write screen in modify mode with request code
     * 279, 2 asks for confirmation and then sends requestDelete for the post at position.
     */
    private void onMenuAction(int id, final int position) {

        try {
            final int idx = listData.getJSONObject(position).getInt("idx");

            switch (id) {
                case 1: {
                    Intent intent = new Intent(getContext(), M_QccWriteActivity.class);
                    intent.putExtra("intent_qcc_write_or_modify", "modify");
                    intent.putExtra("intent_qcc_register_or_temp", "register");
                    intent.putExtra("intent_qcc_index", idx);

                    startActivityForResult(intent, 279);
                    break;
                }

                case 2: {
                    final MessageDialog dialog = new MessageDialog();
                    dialog.setMessage(getString(R.string.qcc_content_delete));

                    dialog.setPositiveButton(R.string.yes, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            requestDelete(idx);
                        }
                    });

                    dialog.setNegativeButton(R.string.no, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {

                        }
                    });

                    dialog.show(categoryFragment.getActivity().getFragmentManager(), "");

                    break;
                }

            }
        } catch (Exception e) {
        }
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // 웹 통신
    //
    /////////////////////////////////////////////////////////////////////////

    private void requestDelete(int idx) {
        // Sends the delete only when no request is running, so a confirmation while loading does
        // nothing. requestCode 114 routes the response to the result check in onSuccess and the
        // page-1 reload in onComplete.
        if (!isLoading) {
            cancelRequest();
            isLoading = true;

            StringBuffer buffer = new StringBuffer();
            buffer.append("mem_key=" + memberInfo.getMemberKey());
            buffer.append("&enc_key=" + memberInfo.getEncKey(getContext()));
            buffer.append("&pidx=" + idx);
            buffer.append("&list_gbn=1");

            requestCode = 114;

            currentTask = new DownloadTask(this, false, buffer.toString());
            currentTask.execute(ApiHelper.buildApiPath(requestCode));
        }
    }

    /**
     * Kind of request in flight, 109 for list loads and 114 for deletes; set just before execute
     * and read by onSuccess and onComplete.
     */
    private int requestCode;
    /**
     * The single in-flight task; cancelRequest cancels it before each new request is created.
     */
    private DownloadTask currentTask;

    /////////////////////////////////////////////////////////////////////////
    //
    // 리스트 관리
    //
    /////////////////////////////////////////////////////////////////////////
    private boolean isLoading = false;


    // 데이터 새로고침 단계
    private int refreshStep = 0;



    // 페이지 정보
    private int page = 1;

    // 목록 데이터
    private JSONArray listData = new JSONArray();

    // 다음 페이지 존재 유무
    private boolean hasMorePages = false;

    // 관리자 유무
    private boolean isAdmin = false;

    private int getHeaderOffset() {
        // The list's top margin tracks the header: headerHeight when fully shown and 0 when fully
        // hidden, because the animation keeps margin equal to translation plus headerHeight.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) listLayout.getLayoutParams();
        return params.topMargin;
    }

    private boolean isHeaderHidden() {
        return getHeaderOffset() <= 0;
    }

    private boolean isHeaderShown() {
        return getHeaderOffset() > 0;
    }

    private void showHeader() {
        animateHeader(0.0F);
    }

    private void hideHeader() {
        animateHeader(-headerHeight);
    }

    // 상단 레이아웃을 target 위치로 이동시키고 목록의 상단 여백을 맞춤
    private void animateHeader(float target) {
        // Starts only from the opposite rest position: showing (target 0) needs offset 0 and
        // hiding (target -headerHeight) needs offset headerHeight, so calls during a running
        // animation are ignored. E.g. with headerHeight 300, hiding moves translation from 0 to
        // -300 while the margin goes from 300 to 0 over 200 ms.
        if (getHeaderOffset() != -target) {
            return;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(ViewHelper.getTranslationY(topLayout), target);
        animator.setDuration(200L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                ViewHelper.setTranslationY(topLayout, value);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) listLayout.getLayoutParams();
                params.topMargin = (int) value + headerHeight;
                listLayout.setLayoutParams(params);
            }
        });
        animator.start();
    }

    public void loadDefaults() {
        // Public entry point for a load or reload; it does nothing without a context or while
        // loading, and always restores the category's default filter. The first call sends the
        // fixed first-page request, later calls reload through requestList, either from a clean
        // page 1 on the first resume or keeping the current list and keyword afterwards.
        if(getContext() == null)
            return;

        if (isLoading) {
            return;
        }

        filterCode = defaultFilters[categoryIndex];

        if (refreshStep == 0) {
            requestFirstPage();
        } else {
            if (isFirstResume) {
                isFirstResume = false;
                resetOnResponse = true;
                replaceList = true;
                page = 1;
                hashTag = "";
            } else {
                keepList = true;
                replaceList = true;
                searchEditText.setText(keyword);
            }

            requestList();
        }
    }

    public void cancelRequest() {
        // Cancels the in-flight task if there is one; isLoading is left for the caller to manage.
        if (currentTask != null) {
            currentTask.cancel(true);
        }
    }

    private void applyTopMargin() {
        // Waits for the next layout pass so topLayout has its real height, then sets the list's
        // top margin to it; the listener removes itself so each call lays out once.
        topLayout.setVisibility(View.VISIBLE);
        ViewTreeObserver obs = recommendLayout.getViewTreeObserver();

        // The observer is held in an array so the listener can swap in a fresh observer when the
        // captured one is no longer alive and removal throws.
        ViewTreeObserver[] observers = {obs};

        observers[0].addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        headerHeight = topLayout.getHeight();

                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) listLayout.getLayoutParams();
                        params.topMargin = headerHeight;
                        listLayout.setLayoutParams(params);

                        // 레이아웃을 다시 그리도록 가시성을 토글
                        listLayout.setVisibility(View.GONE);
                        listLayout.setVisibility(View.VISIBLE);

                        try {
                            observers[0].removeOnGlobalLayoutListener(this);
                        } catch (Exception e) {
                            observers[0] = recommendLayout.getViewTreeObserver();
                            observers[0].removeOnGlobalLayoutListener(this);
                        }

                        // A header left partly off screen by the slide animation is brought back
                        // to 0.
                        if (topLayout.getY() < 0) {
                            topLayout.setY(0);
                        }
                    }
                }
        );
    }

    private void showKeyboard() {
        // Shows the soft keyboard for the search field that was just given focus.
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchEditText, 0);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    private void resetList() {
        // Returning refreshStep to 0 lets the next loadDefaults or onComplete send the first-page
        // request again, and clearing isLoading lets it pass the gate.
        refreshStep = 0;

        if (footer != null) {
            footer.setVisibility(View.GONE);
        }

        isLoading = false;

        cancelRequest();
    }

    private void updateTabVisibility() {
        try {
            // Clearing replaceList makes this run once per time replaceList is set. The hashtag
            // row is hidden for categories with warning flag Y and shown only for the category
            // coded "math".
            replaceList = false;

            if (categoryFragment.getCategoryWarningYn(categoryIndex).equals("Y")) {
                hashTagLayout.setVisibility(View.GONE);
            } else {
                if (categoryFragment.getCategoryCode(categoryIndex).equals("math")) {
                    hashTagLayout.setVisibility(View.VISIBLE);
                } else {
                    hashTagLayout.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            Log.e("M_QccFragment", "setQccTab() e = " + e.toString());
        }
    }

    private void showWriteMenu() {
        // The write button is hidden while the menu is open and hideWriteMenu restores it;
        // writeMenuOpen lets the back key close the menu.
        writeMenuOpen = true;
        writeButton.setVisibility(View.GONE);
        writeMenu.setVisibility(View.VISIBLE);
        writeMenuContent.setAnimation(QubeUtils.createSlideAnimation(150));
    }

    private void hideWriteMenu() {
        writeMenuOpen = false;
        writeMenu.setVisibility(View.GONE);
        writeButton.setVisibility(View.VISIBLE);
    }

    private void openFilter() {
        try {
            // The filter screen receives the category index, the URL-encoded keyword and the
            // current filter code, and returns a new code through request 280.
            Intent intent = new Intent(getContext(), QccFilterActivity.class);
            intent.putExtra("intent_qcc_filter_category", categoryIndex);
            intent.putExtra("intent_qcc_filter_keyword", URLEncoder.encode(keyword, "UTF-8"));
            intent.putExtra("intent_qcc_filter_selected", filterCode);
            startActivityForResult(intent, 280);
        } catch (Exception e) {
        }
    }

    private void showItemMenu(View v, final int position) {
        try {
            PopupMenu popupMenu = new PopupMenu(getContext(), v);
            Menu menu = popupMenu.getMenu();

            // Modify is offered only for the user's own post, delete always; the row shows its
            // more button only to the author or an admin.
            if (memberInfo.getMemberKey().equals(listData.getJSONObject(position).getString("mem_key"))) {
                menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.qcc_modify));
            }
            menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.qcc_delete));

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onMenuAction(item.getItemId(), position);
                    return false;
                }
            });

            popupMenu.show();

        } catch (Exception e) {

        }

    }

    private void sortBy(int id) {
        // Menu ids 1 to 4 become sortIndex 0 to 3, e.g. id 3 selects "like"; the reload starts at
        // page 1 without setting resetOnResponse.
        page = 1;
        sortIndex = id - 1;
        requestList();
    }

    private void showSortMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        Menu menu = popupMenu.getMenu();

        menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.qcc_sort_date));
        menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.qcc_sort_view));
        menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.qcc_sort_like));
        menu.add(Menu.NONE, 4, Menu.NONE, getString(R.string.qcc_sort_reply));

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sortBy(item.getItemId());
                return false;
            }
        });

        popupMenu.show();
    }

    private void requestFirstPage() {
        // A three-state step: at 0 it sends a page-1 request sorted by date with no keyword,
        // hashtag or filter and moves to 1; at 1 it moves to -1; at -1 it returns at once. At 0
        // with a request already running nothing is sent, yet the step still becomes 1.
        if (refreshStep < 0) {
            return;
        }

        try {
            // 첫 번째 단계로 시작
            if (refreshStep == 0) {
                if (!isLoading) {
                    replaceList = true;
                    cancelRequest();
                    isLoading = true;

                    // 초기화
                    sortIndex = 0;
                    page = 1;

                    StringBuffer buffer = new StringBuffer();
                    buffer.append("mem_key=" + memberInfo.getMemberKey());
                    buffer.append("&enc_key=" + memberInfo.getEncKey(getContext()));
                    buffer.append("&Page=" + page);
                    buffer.append("&PageSize=" + 10);
                    buffer.append("&sortby=" + "date");
                    buffer.append("&cat=" + categoryFragment.getCategoryCode(categoryIndex));
                    buffer.append("&mode=none");
                    buffer.append("&dngYn=" + (dangerFilterOn ? "Y" : "N"));

                    requestCode = 109;

                    currentTask = new DownloadTask(this, false, buffer.toString());
                    currentTask.execute(ApiHelper.buildApiPath(requestCode));
                }
            } else {
                refreshStep = -1;
            }

            if (refreshStep >= 0) {
                refreshStep++;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one request runs at a time. isLoading gates it, and onComplete, resetList or the
     * fragment's own completion path clears it. requestCode is set before execute because
     * onSuccess and onComplete branch on it.
     */
    private void requestList() {
        if (!isLoading) {
            if (!categoryFragment.isProgressVisible()) {
                footer.setVisibility(View.VISIBLE);
            }

            cancelRequest();
            isLoading = true;
            // Cleared at send time so scroll events during the load cannot request another page;
            // only a response with exactly 10 items sets it again.
            hasMorePages = false;

            StringBuffer buffer = new StringBuffer();
            buffer.append("mem_key=" + memberInfo.getMemberKey());
            buffer.append("&enc_key=" + memberInfo.getEncKey(getContext()));
            buffer.append("&Page=" + page);
            buffer.append("&PageSize=10");
            buffer.append("&sortby=" + sortKeys[sortIndex]);
            buffer.append("&cat=" + categoryFragment.getCategoryCode(categoryIndex));
            buffer.append("&mode=none");
            // dngYn follows dangerFilterOn only in categories whose warning flag is Y; all other
            // categories send N.
            buffer.append(categoryFragment.getCategoryWarningYn(categoryIndex).equals("Y") ? "&dngYn=" + (dangerFilterOn ? "Y" : "N") : "&dngYn=N");

            // The keyword is taken from the search box at send time and kept for the filter screen
            // and for loadDefaults.
            keyword = searchEditText.getText().toString();

            //검색 키워드 전송
            if (!TextUtils.isEmpty(keyword)) {
                try {
                    buffer.append("&keyword=" + URLEncoder.encode(keyword, "UTF-8"));
                } catch (Exception e) {
                }
            }

            // 해시태그 전송
            if (!TextUtils.isEmpty(hashTag)) {
                // Tags go out as the comma-joined string from onSelected, without URL encoding.
                buffer.append("&hashtag=" + hashTag);
            }

            // 필터 전송
            buffer.append("&ftCode=" + filterCode);

            requestCode = 109;

            currentTask = new DownloadTask(this, false, buffer.toString());
            currentTask.execute(ApiHelper.buildApiPath(requestCode));
        }
    }

    private void applyListData(JSONObject object) {
        // Page 1 replaces listData and shows the list, later pages append. A page of exactly 10
        // items means more may follow, e.g. 10 sets hasMorePages and 7 leaves it false. A response
        // without aData empties the list and shows the empty text only on page 1.
        try {
            if (object.has("aData")) {
                JSONArray array = object.getJSONArray("aData");

                if (page == 1) {
                    listData = array;
                    emptyText.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                } else {
                    for (int i = 0; i < array.length(); i++) {
                        listData.put(array.get(i));
                    }
                }

                if (array.length() == 10) {
                    hasMorePages = true;
                }
            } else {
                if (page == 1) {
                    listData = new JSONArray();
                    refreshLayout.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }
            }

            listAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            Log.e("M_QccFragment", "setQccList() e = " + e.toString());
        }
    }

    private void applyRecommendData(JSONObject object) {
        // Hides all three slots, then fills slot n from the n-th bData entry and shows it; dng_yn
        // Y shows the play icon and duration, otherwise the university and title column. A
        // thumbnail hides the column text. An empty or missing bData hides the whole block only on
        // page 1.
        try {
            if (object.has("bData")) {
                recommendList.clear();

                // 모든 추천 컨텐츠 숨김
                for (int n = 0; n < 3; n++) {
                    recommendItems[n].setVisibility(View.INVISIBLE);
                }

                // 추천 데이터가 존재하는 경우
                JSONArray array = object.getJSONArray("bData");

                if (array.length() > 0) {
                    for (int n = 0; n < array.length(); n++) {
                        JSONObject data = array.getJSONObject(n);

                        recommendList.add(data);

                        if (data.getString("dng_yn").equals("Y")) {
                            recommendColumnLayouts[n].setVisibility(View.GONE);
                            recommendPlayIcons[n].setVisibility(View.VISIBLE);
                            recommendTimes[n].setVisibility(View.VISIBLE);
                            recommendTimes[n].setText(QubeUtils.parseRankKey(data.getString("duration")));
                        } else {
                            recommendPlayIcons[n].setVisibility(View.GONE);
                            recommendTimes[n].setVisibility(View.GONE);

                            recommendColumnLayouts[n].setVisibility(View.VISIBLE);
                            recommendColumn1Texts[n].setText(data.getString("uni_nm") + " " + getString(R.string.qcc_column_master));
                            recommendColumn2Texts[n].setText("<" + data.getString("title") + ">");
                        }

                        String thumbUrl = data.getString("img");

                        if (!TextUtils.isEmpty(thumbUrl)) {
                            recommendColumnLayouts[n].setVisibility(View.GONE);
                            Glide.with(getContext()).load(thumbUrl).apply(RequestOptions.centerCropTransform()).into(recommendThumbs[n]);
                        } else {
                            recommendThumbs[n].setImageResource(0);
                        }

                        // Angle brackets are escaped before Html.fromHtml so they appear as text
                        // and newlines become line breaks; the comment count follows inside a
                        // coloured font tag.
                        String title = data.getString("title").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\n", "<br>");
                        String reponseCount = String.format("<font color='#0070C0'>%s</font>", "(" + data.getString("rep_cnt") + ")");
                        recommendTitles[n].setText(Html.fromHtml(title + " " + reponseCount));

                        recommendItems[n].setVisibility(View.VISIBLE);
                    }

                    recommendLayout.setVisibility(View.VISIBLE);
                } else {
                    if (page == 1) {
                        recommendLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                // 추천 데이터가 존재하지 않는 경우
                if (page == 1) {
                    recommendLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Log.e("M_QccFragment", "setQccRecommend() e = " + e.toString());
        }
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // 리스트 아이템
    //
    /////////////////////////////////////////////////////////////////////////

    class QccListAdapter extends RecyclerView.Adapter<QccItemHolder> {
        /**
         * Rows are listData entries by position and getItemCount reads listData directly, so any
         * change to listData must be followed by a notify call.
         */
        @Override
        public QccItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.qcc_list_in_item, parent, false);
            return new QccItemHolder(v);
        }

        @Override
        public void onBindViewHolder(QccItemHolder holder, @SuppressLint("RecyclerView") int position) {
            // Visibilities are set on both sides of each check so recycled rows do not keep a
            // previous post's state; a missing JSON key stops the rest of the bind and is logged,
            // but holder.position is still updated.
            try {
                JSONObject data = listData.getJSONObject(position);
                String title = data.getString("title");
                String uniName = data.getString("uni_nm");
                String className = data.getString("cls_nm");
                String memberName = data.getString("mem_nm");


                // 영상 강좌
                if (data.getString("dng_yn").equals("Y")) {
                    holder.columnLayout.setVisibility(View.GONE);
                    holder.playIcon.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.VISIBLE);
                    holder.durationText.setText(QubeUtils.parseRankKey(data.getString("duration")));
                } else {
                    //칼럼
                    holder.playIcon.setVisibility(View.GONE);
                    holder.columnLayout.setVisibility(View.VISIBLE);
                    holder.columnNameText.setText(uniName + " " + getString(R.string.qcc_column_master));
                    holder.columnTitleText.setText("<" + title + ">");
                    holder.durationText.setVisibility(View.GONE);
                }

                String thumbUrl = data.getString("img");


                // 썸네일 처리
                if (!TextUtils.isEmpty(thumbUrl)) {
                    // A thumbnail covers the column text, so the column layout is hidden whenever
                    // an image URL is present, even for a column post.
                    holder.thumbView.setVisibility(View.VISIBLE);
                    holder.columnLayout.setVisibility(View.GONE);
                    Glide.with(getContext()).load(thumbUrl).apply(RequestOptions.centerCropTransform()).into(holder.thumbView);
                } else {
                    holder.thumbView.setVisibility(View.INVISIBLE);
                    holder.thumbView.setImageResource(0);
                }

                // new 뱃지
                if (data.getString("new_yn").equals("Y")) {
                    holder.newBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.newBadge.setVisibility(View.GONE);
                }

                // 프로필 데이터 처리
                String profileUrl = data.getString("mem_img");

                if (!TextUtils.isEmpty(profileUrl)) {
                    Glide.with(getContext()).load(profileUrl).apply(RequestOptions.circleCropTransform()).into(holder.profileView);
                    // The 1 dp padding applies only around a loaded profile picture; the fallback
                    // image gets none.
                    holder.profileView.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
                } else {
                    Glide.with(getContext()).load(R.drawable.none_profile).apply(RequestOptions.circleCropTransform()).into(holder.profileView);
                    holder.profileView.setPadding(0, 0, 0, 0);
                }


                // 텍스트 처리
                String university = uniName + " " + className;
                String master = memberName + " " + "마스터";

                holder.titleText.setText(title);
                holder.nameText.setText(university);
                holder.infoText.setText(master);

                // 글자 수가 많으면 글자 크기를 줄임
                int textSize = 12;

                // The name and master lines share one size: combined length above 29 gives 10 sp,
                // 28 or 29 gives 11 sp, otherwise 12 sp; e.g. 20 + 9 = 29 gives 11 sp.
                if (university.length() + master.length() > 29) {
                    textSize = 10;
                } else if (university.length() + master.length() > 27) {
                    textSize = 11;
                }

                holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                holder.infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                holder.dateText.setText(data.getString("reg_dt"));
                holder.hitCountText.setText(QubeUtils.formatNumber(data.getInt("hit_cnt")));
                holder.likeCountText.setText(QubeUtils.formatNumber(data.getInt("like_cnt")));
                holder.commentCountText.setText("(" + data.getString("rep_cnt") + ")");

                // 더보기 아이콘 처리
                if (memberInfo.getMemberKey().equals(data.getString("mem_key")) || isAdmin) {
                    holder.moreLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.moreLayout.setVisibility(View.GONE);
                }

                // 신고 처리
                if (isAdmin) {
                    // Admins see the report count only when it is above zero.
                    int reportCount = data.getInt("singo_cnt");

                    if (reportCount > 0) {
                        holder.reportText.setText("신고 " + reportCount);
                        holder.reportText.setVisibility(View.VISIBLE);
                    } else {
                        holder.reportText.setVisibility(View.GONE);
                    }
                } else {
                    holder.reportText.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                Log.e("M_CategoryFragment", "e = " + e.toString());
            }

            // Stored for the holder's click handler, which reads listData at this index.
            holder.position = position;
        }

        @Override
        public int getItemCount() {
            return listData.length();
        }
    }

    class QccItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Refreshed on each bind so clicks always act on the entry currently shown in this row.
         */
        int position = 0;

        RelativeLayout contentLayout;

        ImageView thumbView;
        ImageView playIcon;
        ImageView newBadge;
        ImageView likeIcon;
        TextView durationText;
        LinearLayout columnLayout;
        TextView columnNameText;
        TextView columnTitleText;
        LinearLayout masterLayout;
        ImageView profileView;
        TextView titleText;
        TextView nameText;
        TextView infoText;
        TextView dateText;
        TextView hitCountText;
        TextView likeCountText;
        TextView commentCountText;
        RelativeLayout moreLayout;
        ImageView moreIcon;
        TextView reportText;

        QccItemHolder(View v) {
            super(v);

            contentLayout = v.findViewById(R.id.rl_qcc_item_content);

            thumbView = v.findViewById(R.id.iv_qcc_item_thumb);
            playIcon = v.findViewById(R.id.iv_qcc_item_play);
            newBadge = v.findViewById(R.id.iv_qcc_item_new);
            likeIcon = v.findViewById(R.id.iv_qcc_item_like);
            durationText = v.findViewById(R.id.tv_qcc_item_time);
            columnLayout = v.findViewById(R.id.ll_qcc_item_column);
            columnNameText = v.findViewById(R.id.tv_qcc_item_column1);
            columnTitleText = v.findViewById(R.id.tv_qcc_item_column2);
            masterLayout = v.findViewById(R.id.ll_qcc_item_master);
            profileView = v.findViewById(R.id.iv_qcc_item_profile);
            titleText = v.findViewById(R.id.tv_qcc_item_title);
            nameText = v.findViewById(R.id.tv_qcc_item_name1);
            infoText = v.findViewById(R.id.tv_qcc_item_name2);
            dateText = v.findViewById(R.id.tv_qcc_item_date);
            hitCountText = v.findViewById(R.id.tv_qcc_item_count);
            likeCountText = v.findViewById(R.id.tv_qcc_item_like);
            commentCountText = v.findViewById(R.id.tv_qcc_item_comment);
            moreLayout = v.findViewById(R.id.rl_qcc_item_more);
            moreIcon = v.findViewById(R.id.iv_qcc_item_more);
            reportText = v.findViewById(R.id.tv_qcc_item_report);

            // likeIcon is always hidden here; moreLayout starts hidden until onBindViewHolder
            // decides.
            likeIcon.setVisibility(View.GONE);
            moreLayout.setVisibility(View.GONE);

            contentLayout.setOnClickListener(this);
            masterLayout.setOnClickListener(this);
            profileView.setOnClickListener(this);
            moreLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Same 500 ms and loading guards as the fragment's onClick. The content and master
            // areas open the detail screen with request 276, the more button opens the item menu,
            // and the profile opens the user's own page or the other member's page by comparing
            // member keys.
            if (System.currentTimeMillis() - lastClickTime < 500) {
                return;
            }
            lastClickTime = System.currentTimeMillis();

            if (isLoading) {
                return;
            }

            Intent intent;
            try {
                JSONObject data = listData.getJSONObject(position);

                switch (v.getId()) {
                    case R.id.rl_qcc_item_content:
                    case R.id.ll_qcc_item_master:
                        selectedItem = data;
                        intent = new Intent(getContext(), M_QccDetailActivity.class);
                        intent.putExtra("intent_qcc_index", data.getInt("idx"));
                        intent.putExtra("intent_qcc_dng_yn", data.getString("dng_yn"));
                        startActivityForResult(intent, 276);
                        break;

                    case R.id.rl_qcc_item_more:
                        showItemMenu(moreIcon, position);
                        break;

                    case R.id.iv_qcc_item_profile:
                        if (memberInfo.getMemberKey().equals(data.getString("mem_key"))) {
                            intent = new Intent(getContext(), M_MyViewActivity.class);
                        } else {
                            intent = new Intent(getContext(), M_MasterViewActivity.class);
                            intent.putExtra("intent_member_key", data.getString("mem_key"));
                        }

                        startActivity(intent);
                        break;
                }
            } catch (Exception e) {

            }
        }
    }

}
