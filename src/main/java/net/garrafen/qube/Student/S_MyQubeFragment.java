/*
 * Runs the student's own profile screen: a header with profile photo, editable comment, ticket
 * count and expiry, a banner strip, and three tabs showing the member's questions, ranking
 * statistics, and a grid of entries fetched with mode=like. On creation it starts a chain of
 * network requests kept in loadStep: banners, member info, report list, first question page, then
 * ranking statistics. Each onComplete calls loadNextStep to start the next step. Only one
 * DownloadTask runs at a time, guarded by the shared loading flag, and onSuccess picks how to read
 * the reply by the shared requestCode. Scrolling the grids collapses or restores the header by
 * moving topLayout and questionLayout's top margin together. A local broadcast restarts the whole
 * chain, and results from child activities start partial reloads.
 */
package net.garrafen.qube.Student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.garrafen.qube.Contact1to1Activity;
import net.garrafen.qube.EventCallback;
import net.garrafen.qube.MainActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.Media.GalleryGridActivity;
import net.garrafen.qube.Store.StoreActivity;
import net.garrafen.qube.chat.BannerItem;
import net.garrafen.qube.chat.SlidingBannerAdapter;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;
import net.garrafen.qube.ui.BannerViewPager;

import org.json.JSONArray;
import org.json.JSONObject;

public class S_MyQubeFragment extends Fragment implements View.OnClickListener,
        ObservableScrollViewCallbacks, DownloadCallback<String> {
    /**
     * Host activity, set in onAttach and cleared in onDetach. It receives onReset on every resume,
     * onCancel after member info or settings refresh the profile, onResult with data returned by
     * child screens, and onItemChanged from the empty-question link.
     */
    private EventCallback listener;
    /**
     * The one DownloadTask in flight; every request path calls cancelRequest before replacing it,
     * so an older task is cancelled rather than left running.
     */
    private DownloadTask requestTask;
    /**
     * Code of the most recently started request. onSuccess branches on it and onComplete checks it
     * for 139, so it must be set before the task executes, and a newer request overwrites it.
     */
    private int requestCode;

    private MemberSession userSession;
    private ImageView profileImage, profileImageDelete;
    private EditText profileEdit;
    private LinearLayout profileEditLayout;
    private LinearLayout topLayout, questionLayout;
    private View footerView;
    private TextView tabQuestion, tabStatistic, tabQcc, moreQuestionsButton, qccEmptyText;
    private ObservableGridView questionGrid, qccGrid;
    private LinearLayout questionNoneLayout;
    private ObservableScrollView statisticScroll;
    private LinearLayout pieLayout, barLayout, rankLayout;
    private LinearLayout pieContainer, barContainer, rankContainer;
    private TextView statisticNoneText;

    /**
     * Selected tab: 0 questions, 1 statistics, 2 the like list. onCreateView sets it to -1 so the
     * first selectTab call is not skipped by its equality guard.
     */
    private int tabIndex;
    /**
     * Set by bindStatistic from rnk_tot_cnt and read by selectTab(1) to choose between the
     * statistics scroll view and the "none" text. It starts true, so before statistics arrive the
     * statistic tab shows the scroll view.
     */
    private boolean hasRanking = true;
    /**
     * Measured header height; 0 means not yet measured, which makes onComplete measure again after
     * the 139 reply. The header animation adds it to the translation to get questionLayout's top
     * margin.
     */
    private int topLayoutHeight;
    /**
     * Sent as Page in both the question and like-list requests; this class only reads it, so those
     * requests ask for page 1.
     */
    private int page = 1;
    /**
     * Backing data for QuestionAdapter; a page-1 reply replaces it and any other page is appended.
     */
    private JSONArray questions = new JSONArray();
    /**
     * Backing data for QccAdapter, replaced whole by each 109 reply.
     */
    private JSONArray qccItems = new JSONArray();
    private QuestionAdapter questionAdapter;
    private QccAdapter qccAdapter;
    /**
     * Two-digit year, month, day in the device locale; used only for the expiry date in
     * bindProfile.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd", Locale.getDefault());

    /**
     * Container shown instead of bannerPager when a tablet is in landscape.
     */
    private ConstraintLayout landBannerLayout;
    private BannerViewPager bannerPager, landBannerPager;
    private SlidingBannerAdapter landBannerAdapter, bannerAdapter;

    /**
     * Shared by onClick and the question-row listeners, so a tap within 500 ms of the last
     * accepted tap on either is ignored.
     */
    private long lastClickTime = 0;
    /**
     * Set before opening screens that can change the question list; onResume consumes it and
     * restarts the load chain at step 3.
     */
    private boolean needRefresh = false;
    /**
     * One-shot flag set by requestStatisticTab and consumed in onCreateView to open on the
     * statistic tab.
     */
    private boolean showStatisticOnStart = false;

    /**
     * Animates the header back to translation 0. animateTopLayout only runs this when
     * questionLayout's top margin is exactly 0, the state a finished hideTopLayout leaves.
     */
    private void showTopLayout() {
        animateTopLayout(0);
    }

    /**
     * Slides the header up by its own height. It only runs when the top margin equals
     * topLayoutHeight; for a 240 px header the margin must be 240, and the animation takes it down
     * to 0.
     */
    private void hideTopLayout() {
        animateTopLayout(-topLayoutHeight);
    }

    /**
     * The header has no height until it is laid out, so this waits for the next layout pass with a
     * listener that removes itself after one call. It stores the height, pushes questionLayout
     * down by that much so the grids start below the header, and snaps a header left above the
     * screen top back to Y 0, giving the "shown" state the animation guards expect.
     */
    private void measureTopLayout() {
        ViewTreeObserver viewTreeObserver = topLayout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                topLayoutHeight = topLayout.getHeight();
                FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams)questionLayout.getLayoutParams();
                params1.topMargin = topLayoutHeight;
                questionLayout.setLayoutParams(params1);
                viewTreeObserver.removeOnGlobalLayoutListener(this);
                if (topLayout.getY() < 0) {
                    topLayout.setY(0);
                }
            }
        });
    }

    /**
     * Runs one step of the load chain and advances loadStep. onComplete calls it after every
     * request, so each finished request starts the next: 0 banners (40), 1 member info (12), 2
     * report list (128), 3 question page (15), 4 ranking statistics (139). The call after step 4
     * sets loadStep to -1, and later calls return at once until reloadAll, onResume or a result
     * handler sets loadStep again.
     */
    private void loadNextStep() {
        // A negative step means the chain has finished.
        if (loadStep < 0)
            return;

        try {
            switch (loadStep) {
                case 0:
                    // Both adapters are emptied before the banner request so a reload does not
                    // append to the old banners, and auto-scroll is stopped so the runnable does
                    // not page through an emptied pager.
                    stopBannerAutoScroll();
                    bannerAdapter.clearItems();
                    bannerAdapter.notifyDataSetChanged();
                    landBannerAdapter.clearItems();
                    landBannerAdapter.notifyDataSetChanged();
                    requestBannerList();
                    break;
                case 1:
                    // The member-info body nests the keys under "requestOtherMemberInfo"; the
                    // stored member key is sent under both mem_key and MemberKey.
                    JSONObject param = new JSONObject();
                    JSONObject child = new JSONObject();
                    child.put("enc_key", userSession.getEncKey(getContext()));
                    child.put("mem_key", userSession.getStoredMemKey(getContext()));
                    child.put("MemberKey", userSession.getStoredMemKey(getContext()));
                    param.put("requestOtherMemberInfo", child);
                    requestApi(12, param);
                    break;
                case 2:
                    requestReportList();
                    break;
                case 3:
                    // footerView stays visible until the code-15 branch of onSuccess hides it.
                    footerView.setVisibility(View.VISIBLE);
                    // With page 1 the body is
                    // {"requestQuestionList":{"Page":1,"PageCount":20,"mem_key":…,"enc_key":…}},
                    // asking for up to 20 questions.
                    JSONObject params = new JSONObject();
                    JSONObject jObject = new JSONObject();
                    jObject.put("Page", page);
                    jObject.put("PageCount", 20);
                    jObject.put("mem_key", userSession.getStoredMemKey(getContext()));
                    jObject.put("enc_key", userSession.getEncKey(getContext()));
                    params.put("requestQuestionList", jObject);
                    requestApi(15, params);
                    break;
                case 4:
                    requestRankStatistic();
                    break;
                default:
                    // Past the last step: marking the chain finished also keeps the increment
                    // below from running.
                    loadStep = -1;
                    break;
            }

            // The step advances even when the request it started was dropped by a loading guard,
            // so a dropped step is not retried.
            if (loadStep >= 0) {
                loadStep++;
            }
        } catch (Exception e) {
            // A failure while building a JSON body clears loading so later requests are not
            // blocked; loadStep is not advanced, so the chain stops here until something restarts
            // it.
            loading = false;
            e.printStackTrace();
        }
    }

    /**
     * Stopping first means repeated starts never leave two copies of the runnable ticking; the
     * first page turn comes 3000 ms later.
     */
    private void startBannerAutoScroll() {
        stopBannerAutoScroll();
        handler.postDelayed(bannerRunnable, 3000);
    }

    private void stopBannerAutoScroll() {
        // Removes every callback and message on handler, which in this class only ever carries
        // bannerRunnable.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * questionLayout's top margin is the state the header logic reads: it equals topLayoutHeight
     * while the header is laid out in view and reaches 0 once hideTopLayout finishes.
     */
    private int getTopMargin() {
        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) questionLayout.getLayoutParams();
        return params1.topMargin;
    }

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Turns each banner pager one page every 3000 ms and reposts itself, so it keeps running until
     * stopBannerAutoScroll; the landscape pager only moves on tablets. A view of the new banner is
     * logged only while MainActivity reports tab 2.
     */
    private Runnable bannerRunnable = new Runnable() {
        @Override
        public void run() {
            bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1);
            if (QubeUtils.isTablet(getContext())) {
                landBannerPager.setCurrentItem(landBannerPager.getCurrentItem() + 1);
            }
            if (MainActivity.getCurrentTab() == 2)
                bannerAdapter.requestLogAt(bannerPager.getCurrentItem());
            handler.postDelayed(this, 3000);
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private boolean scrollInitialized = false;
    private ScrollState scrollDirection;
    private int initialScrollY, scrollY;

    /**
     * Inflates one of three layouts, wires every view and click target, sets grid column counts,
     * binds the profile from the session, starts the load chain and selects the first tab. The
     * subscription flag from the session decides the layout, hides the third tab and the ranking
     * block.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        userSession = MemberSession.getInstance();

        // Subscription logins get a tablet or phone variant of their own layout; every other login
        // uses the default layout on all devices.
        View view = inflater.inflate(userSession.isSubscriptionLogin(getContext()) ?
                (QubeUtils.isTablet(getContext()) ? R.layout.fragment_s_my_qube_tablet : R.layout.fragment_s_my_qube_mbest)
                : R.layout.fragment_s_my_qube, container, false);

        landBannerLayout = view.findViewById(R.id.ctl_event_banner_land);

        bannerPager = view.findViewById(R.id.vp_event_banner);
        bannerAdapter = new SlidingBannerAdapter(getActivity());
        bannerPager.setAdapter(bannerAdapter);
        landBannerPager = view.findViewById(R.id.vp_event_banner_land);
        landBannerAdapter = new SlidingBannerAdapter(getActivity());
        landBannerPager.setAdapter(landBannerAdapter);

        profileImage = view.findViewById(R.id.iv_profile_image);
        profileImage.setOnClickListener(this);
        profileImageDelete = view.findViewById(R.id.iv_profile_image_del);
        profileImageDelete.setOnClickListener(this);
        profileEdit = view.findViewById(R.id.et_profile_edit);
        // A search or done action, or a hardware Enter key-down, submits the comment: the overlay
        // layout comes back, editing is disabled, and the text is sent. Returning true consumes
        // the event; any other action falls through.
        profileEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    profileEditLayout.setVisibility(View.VISIBLE);
                    profileEdit.setEnabled(false);
                    sendComment(profileEdit.getText().toString());
                    return true;
                }
                return false;
            }
        });
        profileEditLayout = view.findViewById(R.id.ll_profile_edit);
        profileEditLayout.setOnClickListener(this);
        view.findViewById(R.id.ibtn_profile_edit).setOnClickListener(this);

        topLayout = view.findViewById(R.id.ll_top_layout);
        questionLayout = view.findViewById(R.id.ll_question_layout);

        tabQuestion = view.findViewById(R.id.tv_tab_question);
        tabStatistic = view.findViewById(R.id.tv_tab_statistic);
        tabQcc = view.findViewById(R.id.tv_tab_qcc);
        tabQuestion.setOnClickListener(this);
        tabStatistic.setOnClickListener(this);
        tabQcc.setOnClickListener(this);

        moreQuestionsButton = view.findViewById(R.id.tv_my_questions_more);
        moreQuestionsButton.setOnClickListener(this);

        view.findViewById(R.id.btn_goto_store).setOnClickListener(this);
        view.findViewById(R.id.ll_btn_my_questions_count).setOnClickListener(this);
        view.findViewById(R.id.ll_btn_my_ticket_used).setOnClickListener(this);
        view.findViewById(R.id.ll_btn_my_ticket_un_used).setOnClickListener(this);
        view.findViewById(R.id.ll_btn_setting).setOnClickListener(this);

        // Hidden until step 3 or the like list starts a request.
        footerView = view.findViewById(R.id.footer);
        footerView.setVisibility(View.GONE);

        questionGrid = view.findViewById(R.id.gv_question_list);
        questionAdapter = new QuestionAdapter();
        questionGrid.setAdapter(questionAdapter);
        questionGrid.setScrollViewCallbacks(this);

        questionNoneLayout = view.findViewById(R.id.ll_question_list_none);
        view.findViewById(R.id.tv_question_none).setOnClickListener(this);

        statisticScroll = view.findViewById(R.id.sv_statistic_list);
        statisticScroll.setScrollViewCallbacks(this);

        pieLayout = view.findViewById(R.id.ll_statistic_pie_layout);
        barLayout = view.findViewById(R.id.ll_statistic_bar_layout);
        pieContainer = view.findViewById(R.id.ll_statistic_pie);
        barContainer = view.findViewById(R.id.ll_statistic_bar);
        rankLayout = view.findViewById(R.id.ll_statistic_rank_layout);
        rankContainer = view.findViewById(R.id.ll_statistic_rank);
        statisticNoneText = view.findViewById(R.id.tv_statistic_list_none);

        // Subscription logins do not get the third tab or the ranking section.
        if (userSession.isSubscriptionLogin(getContext())) {
            tabQcc.setVisibility(View.GONE);
            rankLayout.setVisibility(View.GONE);
        }

        qccGrid = view.findViewById(R.id.gv_qcc_list);
        qccAdapter = new QccAdapter();
        qccGrid.setAdapter(qccAdapter);
        qccGrid.setScrollViewCallbacks(this);
        qccEmptyText = view.findViewById(R.id.tv_qcc_list_none);

        // Two columns on phones and portrait tablets, three on landscape tablets;
        // onConfigurationChanged keeps the same rule after rotation.
        int columnCount = 2;

        if (QubeUtils.isTablet(getContext())) {
            if (QubeUtils.isLandscape(getContext())) {
                columnCount = 3;
            }
        }

        questionGrid.setNumColumns(columnCount);
        qccGrid.setNumColumns(columnCount);

        gestureDetector = new GestureDetector(getContext(), new FlingListener());
        // The listener feeds touches to the fling detector but returns false so the grid still
        // handles its own scrolling.
        qccGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        bindProfile(view);
        // Resetting the height makes onComplete measure the header again after the 139 reply.
        topLayoutHeight = 0;
        // Starts the chain from the current loadStep, which is 0 on first creation.
        loadNextStep();
        // -1 guarantees the selectTab call below is not skipped by its equality guard.
        tabIndex = -1;
        if (showStatisticOnStart) {
            showStatisticOnStart = false;
            selectTab(1);
        } else {
            selectTab(0);
        }
        return view;
    }

    /**
     * Only read in onCreateView, so it takes effect when called before the view is created.
     */
    public void requestStatisticTab() {
        showStatisticOnStart = true;
    }

    /**
     * Ignored while a request is in flight; otherwise restarts the whole chain at step 0 and
     * forces the header to be measured again.
     */
    public void reloadAll() {
        if (loading)
            return;

        topLayoutHeight = 0;
        loadStep = 0;
        loadNextStep();
    }

    /**
     * The host must implement EventCallback; any other context raises a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EventCallback) {
            listener = (EventCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    /**
     * Logs the screen view, tells the host to reset, registers the reload receiver, reloads the
     * question list if a child screen may have changed it, and resumes banner paging.
     */
    @Override
    public void onResume() {
        super.onResume();
        QubeUtils.logScreenView(getContext(), "S_MyQubeFragment", "S_MyQubeFragment");
        listener.onReset();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.garrafen.qube.WifiReceiver");
        wifiReceiver = new WifiReceiver();
        // Registered on the app-local broadcast manager, so only broadcasts sent through it with
        // this action reach the receiver; onPause unregisters it.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(wifiReceiver, intentFilter);

        // One-shot: restarting at step 3 reloads the question page and then the ranking
        // statistics, after which the chain ends.
        if (needRefresh) {
            needRefresh = false;
            loadStep = 3;
            loadNextStep();
        }

        // A single banner is never paged.
        if (bannerAdapter.getItemCount() > 1) {
            startBannerAutoScroll();
        }
    }

    /**
     * Unregisters the receiver created in onResume and stops banner paging so the handler does not
     * post while paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (wifiReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(wifiReceiver);
        }

        if (bannerAdapter.getItemCount() > 1) {
            stopBannerAutoScroll();
        }
    }

    /**
     * Animates the header translation from its current value to y over 200 ms, and on each frame
     * sets questionLayout's top margin to y plus the header height so the grids follow. The guard
     * lets it run only when the margin equals -y: with a 240 px header, hiding (y = -240) needs
     * margin 240 and ends at 0, and showing (y = 0) needs margin 0 and ends at 240.
     */
    private void animateTopLayout(float y) {
        if (getTopMargin() != -y)
            return;

        ValueAnimator ani = ValueAnimator.ofFloat(ViewHelper.getTranslationY(topLayout), y);
        ani.setDuration(200);
        ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float y = (float)animation.getAnimatedValue();
                ViewHelper.setTranslationY(topLayout, y);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)questionLayout.getLayoutParams();
                params.topMargin = (int)y + topLayoutHeight;
                questionLayout.setLayoutParams(params);
            }
        });
        ani.start();
    }

    /**
     * A fling with positive velocityY, that is finger movement toward the bottom of the screen, on
     * the like-list grid while it sits at scroll position 0 brings the header back. Returning
     * false leaves the gesture unconsumed.
     */
    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (velocityY > 0 && qccGrid.getCurrentScrollY() == 0) {
                if (isTopShown()) {
                    showTopLayout();
                }
            }
            return false;
        }
    }

    private GestureDetector gestureDetector;

    @Override
    public void onDownMotionEvent() {
        scrollInitialized = true;
    }

    /**
     * True while the top margin is positive, the state in which the header is laid out;
     * onUpOrCancelMotionEvent uses it as the precondition for hideTopLayout.
     */
    private boolean isTopHidden() {
        return getTopMargin() > 0;
    }

    /**
     * True when the top margin is 0 or less, the collapsed state; callers use it as the
     * precondition for showTopLayout.
     */
    private boolean isTopShown() {
        return getTopMargin() <= 0;
    }

    /**
     * The first event after touch-down records initialScrollY; later events record scrollY. When
     * the last finished gesture reported DOWN, the header returns once the list is more than 1000
     * above the starting point or under 100. Example: starting at 1500 and scrolling to 450 gives
     * 450 < 500, so it shows. On the first event this.scrollY still holds the previous gesture's
     * value.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        if (scrollInitialized) {
            scrollInitialized = false;
            initialScrollY = scrollY;
        } else {
            this.scrollY = scrollY;
        }

        if (scrollDirection == ScrollState.DOWN) {
            if (this.scrollY < initialScrollY - 1000 || this.scrollY < 100) {
                if (isTopShown()) {
                    showTopLayout();
                }
            }
        }
    }

    /**
     * The reported direction is stored for onScrollChanged. UP collapses a laid-out header except
     * in landscape; DOWN restores it when the last recorded scroll position is under 200.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        scrollDirection = scrollState;
        if (scrollState == ScrollState.UP) {
            if (isTopHidden()) {
                if (!QubeUtils.isLandscape(getContext())) {
                    hideTopLayout();
                }
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (scrollY < 200) {
                if (isTopShown()) {
                    showTopLayout();
                }
            }
        }
    }

    /**
     * Cancels the current task, if any, with interruption allowed.
     */
    public void cancelRequest() {
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    /**
     * Supplies network state to DownloadTask; getActiveNetworkInfo returns null when no network is
     * active.
     */
    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    /**
     * True from the start of a request until onComplete or a null onSuccess clears it. Every
     * request method and onClick check it, so at most one request runs at a time.
     */
    private boolean loading = false;
    /**
     * Next step for loadNextStep; -1 once the chain has finished.
     */
    private int loadStep = 0;

    /**
     * Only one request runs at a time. A call made while another is in flight is dropped, not
     * queued. requestCode selects the handler in onSuccess and must be set before execute.
     */
    private void requestApi(int code, JSONObject params) {
        if (loading)
            return;

        cancelRequest();

        loading = true;
        requestCode = code;
        requestTask = new DownloadTask(this, params);
        requestTask.execute(ApiHelper.buildApiPath(requestCode));
    }

    /**
     * Fetches the like list (code 109) as a form-encoded string, e.g.
     * "mem_key=…&enc_key=…&Page=1&PageSize=4&sortby=date&mode=like". Dropped while loading; the
     * footer stays visible until the 109 reply hides it.
     */
    private void requestLikeList() {
        if (loading)
            return;

        footerView.setVisibility(View.VISIBLE);

        cancelRequest();

        loading = true;

        StringBuffer params = new StringBuffer();
        params.append("mem_key=" + userSession.getStoredMemKey(getContext()))
                .append("&enc_key=" + userSession.getEncKey(getContext()))
                .append("&Page=" + page)
                .append("&PageSize=4")
                .append("&sortby=date")
                .append("&mode=like");
        requestCode = 109;
        requestTask = new DownloadTask(this, false, params.toString());
        requestTask.execute(ApiHelper.buildApiPath(requestCode));
    }

    /**
     * Fetches up to 10 banners (code 40) as a form-encoded string that also carries the app
     * version and device type; the reply fills both banner adapters.
     */
    private void requestBannerList() {
        if (loading)
            return;

        cancelRequest();

        loading = true;

        StringBuffer params = new StringBuffer();
        params.append("enc_key=" + userSession.getEncKey(getContext()))
                .append("&mem_key=" + userSession.getStoredMemKey(getContext()))
                .append("&flg=Q")
                .append("&count=10")
                .append("&app_ver=" + QubeUtils.getAppVersion(getContext()))
                .append("&adv_flg2=" + QubeUtils.getDeviceType(getContext()));
        requestCode = 40;
        requestTask = new DownloadTask(this, false, params.toString());
        requestTask.execute(ApiHelper.buildApiPath(requestCode));
    }

    /**
     * Sends the profile image path with the session keys (code 39); the delete flow passes an
     * empty path. A successful reply makes the host refresh through listener.onCancel.
     */
    private void uploadProfileImage(String imagePath) {
        try {
            if (loading) return;

            cancelRequest();

            loading = true;

            requestCode = 39;
            String[] parameterKeys = {"enc_key", "mem_key", "ImageData"};
            String[] parameterValues = {
                    userSession.getEncKey(getContext()),
                    userSession.getStoredMemKey(getContext()),
                    imagePath,
            };

            requestTask = new DownloadTask(this, parameterKeys, parameterValues);
            requestTask.execute(ApiHelper.buildApiPath(requestCode));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the report list (code 128); each entry in the reply opens its own
     * QuestionDeleteDialog.
     */
    private void requestReportList() {
        if (loading)
            return;

        cancelRequest();

        loading = true;

        StringBuffer params = new StringBuffer();
        params.append("mem_key=" + userSession.getStoredMemKey(getContext()))
                .append("&enc_key=" + userSession.getEncKey(getContext()));
        requestCode = 128;
        requestTask = new DownloadTask(this, false, params.toString());
        requestTask.execute(ApiHelper.buildApiPath(requestCode));
    }

    /**
     * Opens the resend screen for one question, passing its key, question count, content, domain
     * and sub codes, and its non-empty image paths QstImg01 to QstImg05. needRefresh is set first
     * so the list reloads on return. A missing key throws, is logged, and nothing opens, though
     * needRefresh stays set.
     */
    private void startQuestionSend(JSONObject item) {
        needRefresh = true;

        try {
            ArrayList<String> imagePathList = new ArrayList<>();
            for (int i = 1; i < 6; i++) {
                String key = "QstImg0" + i;
                if (!TextUtils.isEmpty(item.getString(key))) {
                    imagePathList.add(item.getString(key));
                }
            }
            String[] imagePathArray = new String[imagePathList.size()];
            imagePathList.toArray(imagePathArray);
            Intent intent = new Intent(getContext(), S_QuestionSendActivity.class);
            // The image list extra is only added when at least one path is non-empty.
            if (imagePathList.size() > 0) {
                intent.putExtra("intent_question_image_path_list", imagePathArray);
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

    /**
     * Sends the profile comment (code 27). On success onSuccess stores the edit field's current
     * text with setAuthToken, not the string passed here.
     */
    private void sendComment(String comment) {
        try {
            JSONObject param = new JSONObject();
            param.put("enc_key", userSession.getEncKey(getContext()));
            param.put("mem_key", userSession.getStoredMemKey(getContext()));
            param.put("Comment", comment);
            requestApi(27, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one question (code 94, step_flg 2); on success onSuccess sets loadStep to 2 so the
     * reports, question list and statistics reload.
     */
    private void deleteQuestion(String key) {
        try {
            JSONObject param = new JSONObject();
            param.put("mem_key", userSession.getStoredMemKey(getContext()));
            param.put("qst_no", key);
            param.put("step_flg", 2);
            requestApi(94, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches ranking statistics (code 139), the last step of the chain; its completion also
     * triggers header measurement.
     */
    private void requestRankStatistic() {
        if (loading)
            return;

        cancelRequest();

        loading = true;

        StringBuffer params = new StringBuffer();
        params.append("enc_key=" + userSession.getEncKey(getContext()))
                .append("&mem_key=" + userSession.getStoredMemKey(getContext()));
        requestCode = 139;
        requestTask = new DownloadTask(this, false, params.toString());
        requestTask.execute(ApiHelper.buildApiPath(requestCode));
    }

    @Override
    public void onProgress(int progressCode, int percentComplete) {
    }

    /**
     * loading is cleared before loadNextStep because every request method returns early while it
     * is true, which would drop the next step. After the 139 reply, a header not yet measured is
     * measured.
     */
    @Override
    public void onComplete() {
        loading = false;
        cancelRequest();

        loadNextStep();

        if (requestCode == 139) {
            if (topLayoutHeight <= 0) {
                measureTopLayout();
            }
        }
    }

    /**
     * Parses the reply for the request named by requestCode; a result code of "0000" is the
     * success case. Codes 12, 15, 39, 27 and 94 carry their payload as a JSON string under "d",
     * while 139, 40, 109 and 128 carry "result" at the top level. Any parse error or missing field
     * is logged and the rest of that branch skipped.
     */
    @Override
    public void onSuccess(final String result) {
        // A null reply clears loading and drops the task so later requests are not blocked.
        if (result == null) {
            loading = false;
            cancelRequest();
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(result);

            if (requestCode == 12) {
                JSONObject JSONResultObject = new JSONObject(jsonObject.getString("d"));

                JSONObject responseResultObject = JSONResultObject.getJSONObject("ResponseResult");

                if (responseResultObject.getString("ResultCode").equals("0000")) {
                    // Member fields are copied into the session under the setters shown, for
                    // example MemberImage into the VIP-flag slot that bindProfile loads as the
                    // photo and Comment into the slot shown in the comment field.
                    userSession.setMemberId(JSONResultObject.getString("MemName"));
                    userSession.setVipFlag(JSONResultObject.getString("MemberImage"));
                    userSession.setLevel(JSONResultObject.getString("Grade"));
                    userSession.setLectureKind(JSONResultObject.getString("Affiliation"));
                    userSession.setAskedQuestionCount(JSONResultObject.getInt("QuestionCnt"));
                    userSession.setTicketCount(getContext(), JSONResultObject.getInt("QstCpnCnt"));
                    userSession.setNoExpireDate(JSONResultObject.getString("ExpDtHidden").equals("Y"));
                    // An unparsable or missing ExpireDate is ignored and leaves the previous
                    // expiry in the session.
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        Date expDate = format.parse(JSONResultObject.getString("ExpireDate"));
                        userSession.setExpireDate(expDate);
                    } catch (Exception e) {
                    }
                    userSession.setAuthToken(JSONResultObject.getString("Comment"));
                    userSession.ignoreIndex(JSONResultObject.getInt("ChulSukCnt"));
                    if (JSONResultObject.has("ClassNm")) {
                        userSession.setGradeLetter(JSONResultObject.getString("ClassNm"));
                    }
                    // The header is refreshed from the updated session before the host is
                    // notified.
                    bindProfile(getView());
                    listener.onCancel();
                } else {
                    Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 15) {
                String JSONResultString = jsonObject.getString("d");
                JSONObject JSONResultObject = new JSONObject(JSONResultString);
                JSONObject responseResultObject = JSONResultObject.getJSONObject("ResponseResult");
                // This local shadows the field, so the reply's own page decides replace or append:
                // a page-1 reply of 20 entries replaces the list, and a page-2 reply of 20 appends
                // for 40 in all.
                int page = JSONResultObject.getInt("Page");

                if (responseResultObject.getString("ResultCode").equals("0000")) {
                    JSONArray dataArray = JSONResultObject.getJSONArray("QuestionDataList");
                    if (page == 1) {
                        questions = dataArray;
                        // Visibility is only touched while tab 0 is selected; selectTab(0)
                        // recomputes it from questions later.
                        if (tabIndex == 0) {
                            if (questions.length() > 0) {
                                moreQuestionsButton.setVisibility(View.VISIBLE);
                                questionNoneLayout.setVisibility(View.GONE);
                                questionGrid.setVisibility(View.VISIBLE);
                            } else {
                                moreQuestionsButton.setVisibility(View.GONE);
                                questionGrid.setVisibility(View.GONE);
                                questionNoneLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        for (int i = 0; i < dataArray.length(); i++) {
                            questions.put(dataArray.get(i));
                        }
                    }
                    questionAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                }
                footerView.setVisibility(View.GONE);
            } else if (requestCode == 139) {
                if (jsonObject.getString("result").equals("0000")) {
                    bindStatistic(jsonObject);
                }
            } else if (requestCode == 40) {
                if (jsonObject.getString("result").equals("0000")) {
                    if (jsonObject.has("aData")) {
                        JSONArray array = jsonObject.getJSONArray("aData");
                        if (array.length() > 0) {
                            // With isHighHomeInstalled true, only entries whose AdvYn is "N" are
                            // kept and go into both adapters; otherwise every entry goes into
                            // bannerAdapter and into landBannerAdapter only on tablets.
                            boolean homeInstalled = QubeUtils.isHighHomeInstalled(getContext());
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                if (homeInstalled) {
                                    if ("N".equals(object.getString("AdvYn"))) {
                                        bannerAdapter.addItem(new BannerItem(object.getString("Seq"),
                                                object.getString("ImageUrl"),
                                                object.getString("Link"),
                                                object.getInt("LinkType")
                                        ));
                                        landBannerAdapter.addItem(new BannerItem(object.getString("Seq"),
                                                object.getString("ImageUrl"),
                                                object.getString("Link"),
                                                object.getInt("LinkType")
                                        ));
                                    }
                                } else {
                                    bannerAdapter.addItem(new BannerItem(object.getString("Seq"),
                                            object.getString("ImageUrl"),
                                            object.getString("Link"),
                                            object.getInt("LinkType")
                                    ));
                                    if (QubeUtils.isTablet(getContext())) {
                                        landBannerAdapter.addItem(new BannerItem(object.getString("Seq"),
                                                object.getString("ImageUrl"),
                                                object.getString("Link"),
                                                object.getInt("LinkType")
                                        ));
                                    }
                                }

                            }
                            // Example: three kept banners while resumed logs the first (on tab 2)
                            // and starts paging; one banner is shown but not paged. A paused
                            // fragment starts paging in onResume instead.
                            if (bannerAdapter.getItemCount() > 0) {
                                if (MainActivity.getCurrentTab() == 2)
                                    bannerAdapter.requestLogAt(0);

                                // A paused screen starts it on resume.
                                if (bannerAdapter.getItemCount() > 1 && isResumed()) {
                                    startBannerAutoScroll();
                                }
                                bannerAdapter.notifyDataSetChanged();
                                if (QubeUtils.isTablet(getContext())) {
                                    landBannerAdapter.notifyDataSetChanged();
                                    if (QubeUtils.isLandscape(getContext())) {
                                        bannerPager.setVisibility(View.GONE);
                                        landBannerLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        landBannerLayout.setVisibility(View.GONE);
                                        bannerPager.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    bannerPager.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // No banner kept, an empty aData or no aData all hide both pagers.
                                bannerPager.setVisibility(View.GONE);
                                landBannerPager.setVisibility(View.GONE);
                            }
                        } else {
                            bannerPager.setVisibility(View.GONE);
                            landBannerPager.setVisibility(View.GONE);
                        }
                    } else {
                        bannerPager.setVisibility(View.GONE);
                        landBannerPager.setVisibility(View.GONE);
                    }
                }
            } else if (requestCode == 39) {
                String JSONResultString = jsonObject.getString("d");
                JSONObject JSONResultObject = new JSONObject(JSONResultString);
                // This reply keeps ResultCode directly inside "d", without the ResponseResult
                // wrapper that codes 12 and 15 use.
                if (JSONResultObject.getString("ResultCode").equals("0000")) {
                    listener.onCancel();
                } else {
                    Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 109) {
                if (jsonObject.getString("result").equals("0000")) {
                    // A reply without aData counts as an empty list and shows the empty-state
                    // text.
                    qccItems = jsonObject.has("aData") ? jsonObject.getJSONArray("aData") : new JSONArray();
                    if (qccItems.length() > 0) {
                        moreQuestionsButton.setVisibility(View.VISIBLE);
                        qccEmptyText.setVisibility(View.GONE);
                        qccGrid.setVisibility(View.VISIBLE);
                    } else {
                        moreQuestionsButton.setVisibility(View.GONE);
                        qccGrid.setVisibility(View.GONE);
                        qccEmptyText.setVisibility(View.VISIBLE);
                    }
                    qccAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                }
                footerView.setVisibility(View.GONE);
            } else if (requestCode == 27) {
                String JSONResultString = jsonObject.getString("d");
                JSONObject JSONResultObject = new JSONObject(JSONResultString);
                if (JSONResultObject.getString("ResultCode").equals("0000")) {
                    userSession.setAuthToken(profileEdit.getText().toString());
                } else {
                    Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 94) {
                String JSONResultString = jsonObject.getString("d");
                JSONObject JSONResultObject = new JSONObject(JSONResultString);
                if (JSONResultObject.getString("ResultCode").equals("0000")) {
                    // The next loadNextStep call then runs from step 2, reloading reports, the
                    // question list and statistics.
                    loadStep = 2;
                } else {
                    Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 128) {
                if (jsonObject.getString("result").equals("0000")) {
                    if (jsonObject.has("aData")) {
                        JSONArray array = jsonObject.getJSONArray("aData");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            // The registration date has '-' turned into '.' and its last three
                            // characters cut off; every entry opens its own dialog, so several
                            // entries stack several dialogs.
                            String regDt = object.getString("reg_dt").replace("-", ".");
                            QuestionDeleteDialog dialog = new QuestionDeleteDialog();
                            dialog.setDeleteInfo(
                                    null,
                                    regDt.substring(0, regDt.length() - 3),
                                    object.getString("str_txt"),
                                    object.getString("singo_str"),
                                    object.getString("idx_no")
                            );
                            dialog.show(getActivity().getFragmentManager(), "");
                        }
                    }
                } else {
                    Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(final String error) {
    }

    /**
     * Fills the header from the session: a non-empty VIP flag is loaded by Glide as the circular
     * photo with 1 dp padding and the delete icon shown, otherwise a placeholder with no padding.
     * Text views are looked up in the given root, so it needs the fragment's inflated view.
     */
    private void bindProfile(View view) {
        String vipFlag = userSession.getVipFlag();
        if (vipFlag != null && vipFlag.length() > 0) {
            profileImageDelete.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(vipFlag).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(profileImage);
            profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1),
                    QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
        } else {
            profileImageDelete.setVisibility(View.GONE);
            Glide.with(getContext()).load(R.drawable.none_profile_02).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(profileImage);
            profileImage.setPadding(0, 0, 0, 0);
        }

        ((TextView) view.findViewById(R.id.tv_profile_name)).setText(userSession.getMemberId());

        ((TextView) view.findViewById(R.id.tv_profile_subject)).setText(userSession.getCurrentTypeLabel());
        profileEdit.setText(userSession.getAuthToken());
        ((TextView) view.findViewById(R.id.tv_question_count)).setText(String.format("%d", userSession.getAskedQuestionCount()));

        TextView ticketCount = view.findViewById(R.id.tv_ticket_count);
        TextView expiredDate = view.findViewById(R.id.tv_expried_date);
        TextView expiredDDay = view.findViewById(R.id.tv_expried_dday);

        int ticketCountValue = userSession.getTicketCount(getContext());
        // Ticket count is shown with a trailing "Q", e.g. 5 becomes "5Q".
        ticketCount.setText(ticketCountValue + "Q");

        String expiredDateText = "-";
        String expiredDDayText = "-";

        // Expiry date and D-day text only appear with at least one ticket; a no-expire member
        // shows "-" for the date but still gets the D-day text. With 0 tickets the header reads
        // "0Q", "-", "-".
        if (ticketCountValue > 0) {
            if (!userSession.isNoExpireDate()) {
                expiredDateText = dateFormat.format(userSession.getExpireMillis());
            }
            expiredDate.setText(expiredDateText);

            expiredDDayText = userSession.getDDayText();
        } else {
            expiredDate.setText("-");
        }
        expiredDDay.setText(expiredDDayText);
    }

    /**
     * With no ranking (rnk_tot_cnt 0 or less) it hides the statistics and shows the "none" text on
     * tab 1. Otherwise it rebuilds the pie, bar and rank sections from the reply, using the
     * subscription variants of each layout for subscription logins.
     */
    private void bindStatistic(JSONObject object) {
        try {
            if (object.getInt("rnk_tot_cnt") <= 0) {
                hasRanking = false;
                statisticScroll.setVisibility(View.GONE);
                if (tabIndex == 1) {
                    statisticNoneText.setVisibility(View.VISIBLE);
                }
            } else {
                hasRanking = true;
                // Clearing first keeps repeated loads from stacking a second copy of each section.
                pieContainer.removeAllViews();
                barContainer.removeAllViews();
                rankContainer.removeAllViews();

                int pieLayout = R.layout.s_home_statistic_1;
                int barLayout = R.layout.s_home_statistic_2;
                int rankLayout = R.layout.s_home_statistic_3;
                if (userSession.isSubscriptionLogin(getContext())) {
                    pieLayout = R.layout.s_home_statistic_1_mbest;
                    barLayout = R.layout.s_home_statistic_2_mbest;
                    rankLayout = R.layout.s_home_statistic_3_mbest;
                }
                LayoutInflater inflater = getLayoutInflater();
                View inflatedView;
                if (object.getInt("rnk_tot_cnt") <= 0) {
                    this.pieLayout.setVisibility(View.GONE);
                    this.barLayout.setVisibility(View.GONE);
                } else {
                    this.pieLayout.setVisibility(View.VISIBLE);
                    this.barLayout.setVisibility(View.VISIBLE);

                    // With attachToRoot true, inflate returns the container, so inflatedView is
                    // the container and the lookups that follow search its new children.
                    inflatedView = inflater.inflate(pieLayout, pieContainer, true);
                    QubeUtils.bindDomainPieChart(this, inflatedView, object, R.string.activity_s_home_statistic_1_1);

                    inflatedView = inflater.inflate(barLayout, barContainer, true);
                    QubeUtils.bindRankBarChart(this, inflatedView, object);
                }

                // The rank section is always inflated when ranking exists, also for subscription
                // logins whose rankLayout was hidden in onCreateView.
                inflatedView = inflater.inflate(rankLayout, rankContainer, true);

                ((TextView) inflatedView.findViewById(R.id.tv_statistic_1)).setText(
                        Html.fromHtml(String.format(getString(R.string.activity_s_home_statistic_3_2),
                                QubeUtils.formatNumber(object.getInt("my_rnk")))
                        )
                );
                ((TextView) inflatedView.findViewById(R.id.tv_statistic_2)).setText(
                        Html.fromHtml(
                                String.format(getString(R.string.activity_s_home_statistic_3_4),
                                        QubeUtils.formatNumber(object.getInt("qst_hcnt")))
                        )
                );

                // Opens the ranking screen with request 265, whose result is handled in
                // onActivityResult.
                inflatedView.findViewById(R.id.tv_statistic_ranking).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), S_StudentRankingActivity.class);
                        startActivityForResult(intent, 265);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any broadcast it receives restarts the whole load chain through reloadAll, which does
     * nothing while a request is in flight.
     */
    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadAll();
        }
    }

    private WifiReceiver wifiReceiver;

    /**
     * Selecting the current tab is a no-op. Otherwise styles are updated and the three panels'
     * visibility set; tabs 0 and 1 use cached data, while tab 2 fetches the like list each time it
     * is chosen.
     */
    private void selectTab(int index) {
        if (tabIndex == index)
            return;

        tabIndex = index;
        updateTabStyles();

        switch (tabIndex) {
            case 0:
                if (questions.length() > 0) {
                    moreQuestionsButton.setVisibility(View.VISIBLE);
                    questionNoneLayout.setVisibility(View.GONE);
                    questionGrid.setVisibility(View.VISIBLE);
                } else {
                    moreQuestionsButton.setVisibility(View.GONE);
                    questionGrid.setVisibility(View.GONE);
                    questionNoneLayout.setVisibility(View.VISIBLE);
                }
                statisticScroll.setVisibility(View.GONE);
                statisticNoneText.setVisibility(View.GONE);
                qccGrid.setVisibility(View.GONE);
                qccEmptyText.setVisibility(View.GONE);
                break;
            case 1:
                moreQuestionsButton.setVisibility(View.GONE);
                questionGrid.setVisibility(View.GONE);
                questionNoneLayout.setVisibility(View.GONE);
                qccGrid.setVisibility(View.GONE);
                qccEmptyText.setVisibility(View.GONE);
                if (hasRanking) {
                    statisticNoneText.setVisibility(View.GONE);
                    statisticScroll.setVisibility(View.VISIBLE);
                } else {
                    statisticScroll.setVisibility(View.GONE);
                    statisticNoneText.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                questionGrid.setVisibility(View.GONE);
                questionNoneLayout.setVisibility(View.GONE);
                statisticScroll.setVisibility(View.GONE);
                statisticNoneText.setVisibility(View.GONE);

                // The like-list grid, its empty text and the more button are left as they are
                // here; the 109 reply sets their visibility. The request is dropped while another
                // is in flight.
                requestLikeList();
                break;
        }
    }

    /**
     * The middle tab's background variant depends on which side tab is selected, so all three
     * backgrounds change together; -1 matches no case and changes nothing.
     */
    private void updateTabStyles() {
        switch (tabIndex) {
            case 0:
                tabQuestion.setBackgroundResource(R.drawable.tab_selected);
                tabQuestion.setTextColor(getResources().getColor(R.color.colorPrimary));
                tabStatistic.setBackgroundResource(R.drawable.tab_center_unselected_left_selected);
                tabStatistic.setTextColor(getResources().getColor(R.color.sub_text));
                tabQcc.setBackgroundResource(R.drawable.tab_right_unselected);
                tabQcc.setTextColor(getResources().getColor(R.color.sub_text));
                break;
            case 1:
                tabQuestion.setBackgroundResource(R.drawable.tab_left_unselected);
                tabQuestion.setTextColor(getResources().getColor(R.color.sub_text));
                tabStatistic.setBackgroundResource(R.drawable.tab_selected);
                tabStatistic.setTextColor(getResources().getColor(R.color.colorPrimary));
                tabQcc.setBackgroundResource(R.drawable.tab_right_unselected);
                tabQcc.setTextColor(getResources().getColor(R.color.sub_text));
                break;
            case 2:
                tabQuestion.setBackgroundResource(R.drawable.tab_left_unselected);
                tabQuestion.setTextColor(getResources().getColor(R.color.sub_text));
                tabStatistic.setBackgroundResource(R.drawable.tab_center_unselected_right_selected);
                tabStatistic.setTextColor(getResources().getColor(R.color.sub_text));
                tabQcc.setBackgroundResource(R.drawable.tab_selected);
                tabQcc.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
        }
    }

    /**
     * Only tablets react: landscape shows the wide banner container and three columns, portrait
     * the normal pager and two columns, and banner views are only swapped when banners exist.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (QubeUtils.isTablet(getContext())) {
            if (QubeUtils.isLandscape(getContext())) {
                // 가로 모드일 때
                if (bannerAdapter.getItemCount() > 0) {
                    bannerPager.setVisibility(View.GONE);
                    landBannerLayout.setVisibility(View.VISIBLE);
                }
                questionGrid.setNumColumns(3);
                qccGrid.setNumColumns(3);
                // Entering landscape restores a collapsed header, because onUpOrCancelMotionEvent
                // never collapses it in landscape.
                if (isTopShown()) {
                    showTopLayout();
                }
            } else {
                // 세로 모드일 때
                if (bannerAdapter.getItemCount() > 0) {
                    landBannerLayout.setVisibility(View.GONE);
                    bannerPager.setVisibility(View.VISIBLE);
                }
                questionGrid.setNumColumns(2);
                qccGrid.setNumColumns(2);
            }
        }
    }

    /**
     * Taps within 500 ms of the previous accepted tap are dropped, and every tap is ignored while
     * a request is in flight, so tab switches and navigation cannot start during a load.
     */
    @Override
    public void onClick(View view) {
        if (System.currentTimeMillis() - lastClickTime < 500)
            return;

        lastClickTime = System.currentTimeMillis();

        if (loading)
            return;

        Intent intent;
        switch (view.getId()) {
            case R.id.tv_tab_question:
                selectTab(0);
                break;
            case R.id.tv_tab_statistic:
                selectTab(1);
                break;
            case R.id.tv_tab_qcc:
                selectTab(2);
                break;
            case R.id.btn_goto_store:
                // Members without the payment preference get an explanation dialog. The others get
                // a contact dialog instead of the store when either install check passes, with a
                // 400 dp wide dialog for the second, and otherwise the store opens with request
                // 260.
                if (userSession.getPaymentUserPref(getContext())) {
                    if (QubeUtils.isHighHomeInstalled(getContext()) || QubeUtils.isSmartTabInstalled(getContext())) {
                        MessageDialog dialog = new MessageDialog();
                        dialog.setMessageRes(QubeUtils.getTabDescriptionRes(getContext()));
                        if (QubeUtils.isSmartTabInstalled(getContext())) {
                            dialog.setWidthDp(400);
                        }
                        dialog.setPositiveButton(R.string.ask, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                                Intent intent = new Intent(getContext(), Contact1to1Activity.class);
                                startActivity(intent);
                            }
                        });
                        dialog.setNegativeButton(R.string.close, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                            }
                        });
                        dialog.show(getActivity().getFragmentManager(), "");
                        // This break leaves the switch, so the store is not opened after the
                        // dialog.
                        break;
                    }

                    intent = new Intent(getContext(), StoreActivity.class);
                    startActivityForResult(intent, 260);
                } else {
                    try {
                        MessageDialog dialog = new MessageDialog();
                        dialog.setMessageRes(R.string.payment_user_comment);
                        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                            }
                        });
                        dialog.show(getActivity().getFragmentManager(), "");
                    } catch (Exception e) {
                        // If the dialog cannot be shown, the same message falls back to a toast.
                        Toast.makeText(getContext(), R.string.payment_user_comment, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.ll_btn_my_questions_count:
                // Returning from the question list reloads it through onResume.
                needRefresh = true;
                intent = new Intent(getContext(), S_MyQuestionsActivity.class);
                startActivityForResult(intent, 265);
                break;
            case R.id.ll_btn_my_ticket_used:
                intent = new Intent(getContext(), S_TicketUsedActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_btn_my_ticket_un_used:
                intent = new Intent(getContext(), S_TicketUnUsedActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_btn_setting:
                intent = new Intent(getContext(), S_UserInfoSettingActivity.class);
                startActivityForResult(intent, 266);
                break;
            case R.id.ibtn_profile_edit:
            case R.id.ll_profile_edit:
                // Enables the comment field, focuses it, asks for the soft keyboard and hides the
                // overlay that blocked the field.
                profileEdit.setEnabled(true);
                profileEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(profileEdit, InputMethodManager.SHOW_IMPLICIT);
                profileEditLayout.setVisibility(View.GONE);
                break;
            case R.id.iv_profile_image:
                // Opens the gallery allowing one selection; the chosen path comes back under
                // request 256.
                intent = new Intent(getContext(), GalleryGridActivity.class);
                intent.putExtra("intent_gallery_select_max_count", 1);
                startActivityForResult(intent, 256);
                break;
            case R.id.iv_profile_image_del:
                try {
                    // After confirmation the photo is cleared in the session and on screen before
                    // the empty path is uploaded; an exception while building or showing the
                    // dialog is ignored.
                    MessageDialog dialog = new MessageDialog();
                    dialog.setMessageRes(R.string.profile_image_delete);
                    dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            userSession.setVipFlag("");
                            profileImageDelete.setVisibility(View.GONE);
                            Glide.with(getContext()).load(R.drawable.none_profile_02).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(profileImage);
                            profileImage.setPadding(0, 0, 0, 0);
                            uploadProfileImage("");
                        }
                    });
                    dialog.setNegativeButton(android.R.string.cancel, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                        }
                    });
                    dialog.show(getActivity().getFragmentManager(), "");
                } catch (Exception e) {
                }
                break;
            case R.id.tv_my_questions_more:
                // On tab 0 this opens the full question list; tab 1 hides the button, so otherwise
                // this is tab 2 and opens the like-list screen with request 276.
                if (tabIndex == 0) {
                    needRefresh = true;
                    intent = new Intent(getContext(), S_MyQuestionsActivity.class);
                    startActivityForResult(intent, 265);
                } else {
                    intent = new Intent(getContext(), S_MyQccActivity.class);
                    startActivityForResult(intent, 276);
                }
                break;
            case R.id.tv_question_none:
                // The empty-question link asks the host to switch to item 1.
                listener.onItemChanged(1, true);
                break;
        }
    }

    /**
     * Presents questions by position; getItem returns null, so every row reads its JSON object
     * directly by index.
     */
    class QuestionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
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
            // Rows are recycled, so each branch below sets visibility both ways and a reused row
            // keeps none of its previous item's state.
            View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.s_my_question_gridlist_in_item, parent, false);

            final ImageView thumb = view.findViewById(R.id.iv_question_item_image);
            final ImageView status = view.findViewById(R.id.iv_question_item_status);
            final ImageView statusS = view.findViewById(R.id.iv_question_item_status_special);
            final ImageView playView = view.findViewById(R.id.iv_question_item_play);
            final ImageView dot = view.findViewById(R.id.iv_question_red_dot);

            final LinearLayout titleLayout = view.findViewById(R.id.ll_question_title);
            final TextView title = view.findViewById(R.id.tv_question_title);
            final TextView date = view.findViewById(R.id.tv_question_date);

            // Landscape tablets lay title and date side by side with the date on the right;
            // otherwise stacked with the date on the left.
            boolean landscape = QubeUtils.isTablet(getContext()) && QubeUtils.isLandscape(getContext());
            titleLayout.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            date.setGravity(landscape ? Gravity.RIGHT : Gravity.LEFT);

            final TextView report = view.findViewById(R.id.tv_report);

            final RelativeLayout deleteLayout = view.findViewById(R.id.rl_layout_delete);
            final TextView buttonRe = view.findViewById(R.id.tv_layout_re);
            final TextView buttonDel = view.findViewById(R.id.tv_layout_delete);

            try {
                final JSONObject item = questions.getJSONObject(position);

                String thumbnail = item.getString("Thumbnail");
                if (thumbnail == null || thumbnail.length() <= 0) {
                    thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    thumb.setImageResource(R.drawable.main_text_icon_grey);
                } else {
                    thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Glide.with(getContext()).load(thumbnail).apply(com.bumptech.glide.request.RequestOptions.centerCropTransform()).into(thumb);
                }

                String qstFlg = item.getString("QstFlg");
                String enterDt = item.getString("EnterDt");
                String isSpecialTeacher = item.getString("isSpecialTeacher");

                // "D" shows the complete icon; "G", or "N" with an EnterDt that is neither empty
                // nor the text "null", shows the in-progress icon; everything else is incomplete.
                if (qstFlg.equals("D")) {
                    status.setImageResource(R.drawable.ic_complete);
                } else if ((qstFlg.equals("N") && !TextUtils.isEmpty(enterDt) && !enterDt.equals("null")) || qstFlg.equals("G")) {
                    status.setImageResource(R.drawable.ic_ing);
                } else {
                    status.setImageResource(R.drawable.ic_incomplete);
                }

                // The special badge needs both a "D" or "G" flag and isSpecialTeacher "Y".
                if ((qstFlg.equals("D") || qstFlg.equals("G")) && isSpecialTeacher.equals("Y")) {
                    statusS.setVisibility(View.VISIBLE);
                } else {
                    statusS.setVisibility(View.GONE);
                }

                if (item.has("isDotFlg") && item.getString("isDotFlg").equals("Y")) {
                    dot.setVisibility(View.VISIBLE);
                } else {
                    dot.setVisibility(View.GONE);
                }

                // Title is DomName, followed by " | " and SubName when SubName is non-empty.
                StringBuffer titleBuffer = new StringBuffer();
                titleBuffer.append(item.getString("DomName"));
                String subName = item.getString("SubName");
                if (subName != null && subName.length() > 0) {
                    titleBuffer.append(" | ").append(subName);
                }
                title.setText(titleBuffer.toString());

                String singo = item.getString("Singo");
                if (singo.equals("Y")) {
                    report.setVisibility(View.VISIBLE);
                } else {
                    report.setVisibility(View.GONE);
                }
                date.setText(item.getString("RegDt"));

                if (item.getString("isDngRep").equals("Y")) {
                    playView.setVisibility(View.VISIBLE);
                } else {
                    playView.setVisibility(View.GONE);
                }

                // A missing isDelFlg counts as "N", a normal row.
                String isDelFlg = item.has("isDelFlg") ? item.getString("isDelFlg") : "N"; // Y:삭제됨, N:삭제되지 않음
                if (isDelFlg.equals("N")) {
                    deleteLayout.setVisibility(View.GONE);
                    view.setClickable(true);
                    // Tapping a normal row clears its dot in the JSON as well, so a rebind keeps
                    // it hidden, then opens the chat screen with request 265.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (System.currentTimeMillis() - lastClickTime < 500)
                                return;

                            lastClickTime = System.currentTimeMillis();

                            try {
                                if (item.has("isDotFlg") && item.getString("isDotFlg").equals("Y")) {
                                    item.put("isDotFlg", "N");
                                    dot.setVisibility(View.GONE);
                                }

                                Intent intent = new Intent(getContext(), S_QuestionChatActivity.class);
                                intent.putExtra("intent_question_key", item.getString("QuestionKey"));
                                startActivityForResult(intent, 265);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // Flagged rows show the overlay with resend and delete buttons and are made
                    // unclickable.
                    deleteLayout.setVisibility(View.VISIBLE);
                    view.setClickable(false);
                    buttonRe.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Resending needs at least one ticket; without one only a notice
                            // appears.
                            if (userSession.getTicketCount(getContext()) <= 0) {
                                MessageDialog dialog = new MessageDialog();
                                dialog.setMessageRes(R.string.alert_s_empty_ticket_title);
                                dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                                    @Override
                                    public void onButtonClick() {
                                    }
                                });
                                dialog.show(getActivity().getFragmentManager(), "");
                            } else {
                                startQuestionSend(item);
                            }
                        }
                    });
                    // Deleting asks for confirmation first and then sends the question's key
                    // through deleteQuestion.
                    buttonDel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MessageDialog dialog = new MessageDialog();
                            dialog.setMessageRes(R.string.alert_s_question_list_delete);
                            dialog.setPositiveButton(R.string.delete, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                    try {
                                        String key = item.getString("QuestionKey");
                                        deleteQuestion(key);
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
                            dialog.show(getActivity().getFragmentManager(), "");
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Presents qccItems by position in the like-list grid; getItem returns null and rows read
     * their JSON object by index.
     */
    class QccAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return qccItems.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.qcc_gridlist_in_item, viewGroup, false);
            }

            RelativeLayout layout = view.findViewById(R.id.rl_qcc_item_content);
            ImageView thumb = view.findViewById(R.id.iv_qcc_item_thumb);
            ImageView play = view.findViewById(R.id.iv_qcc_item_play);
            TextView time = view.findViewById(R.id.tv_qcc_item_time);
            ImageView newIcon = view.findViewById(R.id.iv_qcc_item_new);
            LinearLayout columnContainer = view.findViewById(R.id.ll_qcc_item_column);
            TextView column1 = view.findViewById(R.id.tv_qcc_item_column1);
            TextView column2 = view.findViewById(R.id.tv_qcc_item_column2);
            TextView title = view.findViewById(R.id.tv_qcc_title);
            TextView date = view.findViewById(R.id.tv_qcc_date);
            TextView hitCount = view.findViewById(R.id.tv_qcc_item_count);
            TextView like = view.findViewById(R.id.tv_qcc_item_like);

            try {
                final JSONObject item = qccItems.getJSONObject(i);

                String titleStr = item.getString("title");
                String titlePrefix = item.getString("uni_nm");
                String dngYn = item.getString("dng_yn");

                // "Y" rows show the play icon and the duration text from parseRankKey; others show
                // the two text columns.
                if (dngYn.equals("Y")) {
                    columnContainer.setVisibility(View.GONE);
                    play.setVisibility(View.VISIBLE);
                    time.setVisibility(View.VISIBLE);
                    time.setText(QubeUtils.parseRankKey(item.getString("duration")));
                } else {
                    play.setVisibility(View.GONE);
                    time.setVisibility(View.GONE);

                    columnContainer.setVisibility(View.VISIBLE);
                    column1.setText(titlePrefix + " " + getString(R.string.qcc_column_master));
                    column2.setText(String.format("<%s>", titleStr));
                }

                // A non-empty img hides the text columns even if they were just shown and loads
                // the image; an empty one clears the thumbnail with resource 0 so a recycled row
                // does not keep the previous image.
                String imageUrl = item.getString("img");
                if (!TextUtils.isEmpty(imageUrl)) {
                    columnContainer.setVisibility(View.GONE);
                    Glide.with(getContext()).load(imageUrl).apply(com.bumptech.glide.request.RequestOptions.centerCropTransform()).into(thumb);
                } else {
                    thumb.setImageResource(0);
                }

                // Only "Y" shows the new icon.
                String newYn = item.getString("new_yn");
                if (newYn.equals("Y")) {
                    newIcon.setVisibility(View.VISIBLE);
                } else {
                    newIcon.setVisibility(View.GONE);
                }

                // Escaping < and > and turning newlines into <br> keeps the title from being read
                // as markup. Example: title "a<b" with rep_cnt 3 becomes "a&lt;b <font
                // ...>(3)</font>".
                titleStr = titleStr.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\n", "<br>");
                String repCnt = item.getString("rep_cnt");
                title.setText(Html.fromHtml(titleStr + " " + String.format("<font color='#0070C0'>%s</font>", "(" + repCnt + ")")));

                date.setText(item.getString("reg_dt"));

                hitCount.setText(QubeUtils.formatNumber(item.getInt("hit_cnt")));
                like.setText(QubeUtils.formatNumber(item.getInt("like_cnt")));

                // Opens the detail screen with the entry's idx and dng_yn under request 276, which
                // reloads the like list on RESULT_OK.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent(getContext(), S_QccDetailActivity.class);
                            intent.putExtra("intent_qcc_index", item.getInt("idx"));
                            intent.putExtra("intent_qcc_dng_yn", item.getString("dng_yn"));
                            startActivityForResult(intent, 276);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Handles results from the screens started here: 256 gallery pick, 265 and 276 the question,
     * ranking and like-list screens, 266 settings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 256:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.hasExtra("intent_gallery_image_path_list")) {
                        String[] imagePathList = data.getStringArrayExtra("intent_gallery_image_path_list");
                        // Only a non-empty first path is used; it is shown at once and uploaded.
                        if (imagePathList.length > 0 && imagePathList[0].length() > 0) {
                            userSession.setVipFlag(imagePathList[0]);
                            profileImageDelete.setVisibility(View.VISIBLE);
                            Glide.with(getContext()).load(imagePathList[0]).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(profileImage);
                            profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1),
                                    QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
                            uploadProfileImage(imagePathList[0]);
                        }
                    }
                }
                break;
            case 265:
            case 276:
                // 276 with RESULT_OK reloads the like list. 276 returning 265, or 265 returning
                // RESULT_OK, forwards the master key, name and subject list to the host when the
                // key extra is present.
                if (requestCode == 276 && resultCode == Activity.RESULT_OK) {
                    requestLikeList();
                } else if ((requestCode == 276 && resultCode == 265)
                        || (requestCode == 265 && resultCode == Activity.RESULT_OK)) {
                    if (data != null && data.hasExtra("intent_for_question_master_key")) {
                        listener.onResult(data.getStringExtra("intent_for_question_master_key"),
                                data.getStringExtra("intent_for_question_master_name"),
                                data.getStringExtra("intent_for_question_subject_list"));
                    }
                } else if (requestCode == 265 && resultCode == 94) {
                    // 265 returning 94 restarts the chain at step 3, reloading the question page
                    // and then the statistics.
                    loadStep = 3;
                    loadNextStep();
                }
                break;
            case 266:
                // On OK the header is rebound from the session and the host notified.
                if (resultCode == Activity.RESULT_OK) {
                    bindProfile(getView());
                    listener.onCancel();
                }
                break;
        }
    }
}
