/*
 * Shows one post, chosen by an index from the launching intent, and its comments, and lets the
 * user like, comment, reply, edit, delete, copy and report. The post shows a thumbnail or playable
 * video, the author, counts, an HTML body and hashtags, above a paged comment list. Every server
 * call builds a DownloadTask: each request method checks and sets isLoading, records requestType
 * and replaces dataTask. onSuccess then parses the JSON reply by that type, and onComplete clears
 * isLoading and advances the staged load (body, then the first comment page). Later comment pages
 * load when the scroll view reaches its bottom. Reply and edit state lives in replyMode, replySeq
 * and isReplying, set by showReplyInput, read by the send button and cleared by the back press,
 * which otherwise returns like, view and comment counts to the caller.
 */
package net.garrafen.qube.Student;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QccLandListFragment;
import net.garrafen.qube.QccReportDialogFragment;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.chat.WordList;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;
import net.garrafen.qube.player.MovieActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, report-dialog listener and download callback, so every
 * button, every report submission and every server reply comes back to a method here. Video
 * playback (playMovie) and the canLeavePlayer check come from MovieActivity.
 */
public class S_QccDetailActivity extends MovieActivity implements View.OnClickListener, QccReportDialogFragment.ReportSubmitListener, DownloadCallback<String> {
    /**
     * Set from the "dng_yn" field of the loaded post. The content-area click uses it to decide
     * whether tapping the post starts video playback; it does not depend on which layout was
     * inflated.
     */
    private boolean isDng = false;
    /**
     * Time of the last accepted click in epoch milliseconds, used by onClick to drop taps that
     * arrive within 500 ms of the previous one.
     */
    private long lastClickTime = 0;
    /**
     * Container for the side list fragment, shown only on a tablet in landscape and hidden
     * everywhere else.
     */
    private FrameLayout landListLayout;
    /**
     * Created in onCreate and reused by showContent, so reloading another post keeps the same
     * fragment instance.
     */
    private QccLandListFragment sideFragment;

    /**
     * Returns the active network from ConnectivityManager, or null when there is none; openContent
     * treats null as "not connected".
     */
    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo;
    }

    /**
     * Profile screens opened from this page use request code 265. When one of them returns
     * RESULT_OK with a master key, the three question extras are copied into a new result and this
     * activity finishes. That passes the choice on to whatever started this screen, under the
     * result code 265 rather than RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 265 && resultCode == Activity.RESULT_OK) {
            if (intent != null && intent.hasExtra("intent_for_question_master_key")) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("intent_for_question_master_key", intent.getStringExtra("intent_for_question_master_key"));
                resultIntent.putExtra("intent_for_question_master_name", intent.getStringExtra("intent_for_question_master_name"));
                resultIntent.putExtra("intent_for_question_subject_list", intent.getStringExtra("intent_for_question_subject_list"));
                setResult(265, resultIntent);
                finish();
            }
        }
    }

    /**
     * Reloads the screen in place for another post. It re-inflates the layout chosen by isDngYn,
     * rebinds every view and listener, and restarts the staged load from step 0 with isLoading
     * cleared. Comments and counts are refreshed by the server replies that follow.
     */
    public void showContent(int qccIndex, boolean isDngYn) {
        this.qccIndex = qccIndex;
        if (isDngYn) {
            setContentView(R.layout.activity_s_qcc_detail_dng);
        } else {
            setContentView(R.layout.activity_s_qcc_detail);
        }
        // init
        if (sideFragment == null) {
            sideFragment = new QccLandListFragment();
        }
        // setSkipNextSelect(true) is called on the fragment before it is put back into the freshly
        // inflated container.
        sideFragment.setSkipNextSelect(true);
        landListLayout = findViewById(R.id.fr_land_list);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace puts the existing fragment into the new container, and the detach/attach pair in
        // the same transaction forces its view to be rebuilt against the new layout.
        ft.replace(R.id.fr_land_list, sideFragment);
        ft.detach(sideFragment);
        ft.attach(sideFragment);
        ft.commit();

        // The side list is shown only when both checks pass; a phone, or a tablet in portrait,
        // gets GONE.
        if (QubeUtils.isTablet(this) && QubeUtils.isLandscape(this) == true) {
            landListLayout.setVisibility(View.VISIBLE);
        } else {
            landListLayout.setVisibility(View.GONE);
        }

        // close button
        findViewById(R.id.ibtn_close).setOnClickListener(this);
        // report btn
        reportTitleView = findViewById(R.id.tv_title_report);
        reportTitleView.setOnClickListener(this);
        // content
        contentLayout = findViewById(R.id.rl_qcc_item_content);
        contentLayout.setOnClickListener(this);
        dngContentLayout = findViewById(R.id.rl_qcc_dng_content);
        thumbView = findViewById(R.id.iv_qcc_item_thumb);
        playView = findViewById(R.id.iv_qcc_item_play);
        categoryView = findViewById(R.id.tv_qcc_item_category);
        likeButton = findViewById(R.id.iv_qcc_item_like);
        likeButton.setOnClickListener(this);
        columnLayout = findViewById(R.id.ll_qcc_item_column);
        column1View = findViewById(R.id.tv_qcc_item_column1);
        column2View = findViewById(R.id.tv_qcc_item_column2);
        // master view
        findViewById(R.id.ll_qcc_item_master).setOnClickListener(this);
        profileView = findViewById(R.id.iv_qcc_item_profile);
        titleView = findViewById(R.id.tv_qcc_item_title);
        name1View = findViewById(R.id.tv_qcc_item_name1);
        name2View = findViewById(R.id.tv_qcc_item_name2);
        dateView = findViewById(R.id.tv_qcc_item_date);
        countView = findViewById(R.id.tv_qcc_item_count);
        likeCountView = findViewById(R.id.tv_qcc_item_like);
        commentCountView = findViewById(R.id.tv_qcc_item_comment);
        contentWebView = findViewById(R.id.wv_qcc_item_content);
        hashView = findViewById(R.id.tv_qcc_item_hash);
        // comment
        commentTotalView = findViewById(R.id.tv_qcc_comment_count);
        writeLayout = findViewById(R.id.ll_qcc_comment_write_layout);
        commentEdit = findViewById(R.id.et_qcc_comment_write);
        // Focus is requested up front so that showReplyInput only has to make the input visible
        // and ask for the keyboard.
        commentEdit.requestFocus();
        writeButton = findViewById(R.id.tv_qcc_comment_write);
        writeButton.setOnClickListener(this);
        findViewById(R.id.tv_qcc_comment_send).setOnClickListener(this);
        findViewById(R.id.ll_qcc_comment_down).setOnClickListener(this);
        commentList = findViewById(R.id.rv_qcc_comment_list);
        commentList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        commentAdapter = new CommentAdapter();
        commentList.setAdapter(commentAdapter);
        commentList.setLayoutManager(layoutManager);
        NestedScrollView nsview = findViewById(R.id.sv_qcc_item_detail);
        nsview.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // 맨 아래까지 스크롤되면 다음 페이지 댓글 로드
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() && hasMorePages && !isLoading) {
                    // This branch runs only at the exact bottom, where scrollY equals the child's
                    // height minus the viewport's height, for example 2400 - 1600 = 800. It also
                    // needs another page to be expected and no request in flight. Clearing
                    // hasMorePages first stops further scroll events at the bottom from requesting
                    // the same page again; setCommentData sets it back only if the new page is
                    // full.
                    hasMorePages = false;
                    page++;
                    loadComments();
                }
            }
        });
        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_gray));
        commentList.addItemDecoration(decoration);
        noCommentView = findViewById(R.id.tv_qcc_comment_list_none);
        commentInfoLayout = findViewById(R.id.rl_qcc_comment_info);
        commentInfoLayout.setOnClickListener(this);
        commentInfoText = findViewById(R.id.tv_qcc_comment_info);
        footerView = findViewById(R.id.footer);
        footerView.setVisibility(View.GONE);
        // etc
        inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        progressLayout = findViewById(R.id.rl_progress);
        progressLayout.setVisibility(View.VISIBLE);
        // Both resets are needed because a previous post may have left loadStep at -1 and a
        // request in flight; without them advanceLoad would do nothing.
        loadStep = 0;
        isLoading = false;
        advanceLoad();
    }
    /**
     * Central click handler for the activity's own views. Comment rows and their profile views
     * have their own listeners.
     */
    @Override
    public void onClick(View view) {
        long now = System.currentTimeMillis();
        // Debounce: a second tap within 500 ms of the last accepted one is ignored. For example,
        // taps at 1000 ms and 1300 ms keep only the first, and a tap at 1600 ms is accepted.
        if (now - lastClickTime < 500) {
            return;
        }
        lastClickTime = now;
        // While any request is in flight every button is inert, which keeps the single dataTask
        // and requestType from being overwritten mid-request.
        if (isLoading) {
            return;
        }
        switch (view.getId()) {
            case R.id.ibtn_close:
                // 종료
                isReplying = false;
                // Goes through onBackPressed, so an open reply input is closed first and a second
                // press is needed to leave the screen.
                onBackPressed();
                break;
            case R.id.tv_title_report:
                // 게시물 신고
                QccReportDialogFragment dialog = new QccReportDialogFragment();
                // Target type 1 marks the post itself; the dialog later calls submit with that
                // type and the reason the user picks.
                dialog.setReportTarget(this, 1, qccIndex);
                dialog.show(getFragmentManager(), "");
                break;
            case R.id.rl_qcc_item_content:
                // 컨텐츠 버튼 (dng인경우만)
                if (isDng) {
                    openContent();
                }
                break;
            case R.id.iv_qcc_item_like:
                // 좋아요 버튼
                toggleLike();
                break;
            case R.id.ll_qcc_item_master:
                // 마스터 이미지, 이름
                Intent masterIntent = new Intent(this, S_MasterViewActivity.class);
                masterIntent.putExtra("intent_member_key", memberKey);
                // Uses request code 265 so onActivityResult can forward a question choice made on
                // the master's page.
                startActivityForResult(masterIntent, 265);
                break;

            case R.id.ll_qcc_comment_down:
                // 답글 끄기
                closeWithKeyboardHide();
                break;

            case R.id.tv_qcc_comment_send:
                // 댓글 보내기
                String comment = commentEdit.getText().toString();
                // -1 means "no toast"; Android resource ids are positive, so the later "> 0" check
                // separates a chosen message from none.
                int toastMsgRes = -1;
                // Whitespace-only input counts as empty. The checks below use the trimmed text,
                // but the length limit and the posted text use the untrimmed original.
                if (!TextUtils.isEmpty(comment.trim())) {
                    // extractTags returns the words from the cached list found in the comment. A
                    // non-empty result blocks sending and shows those words in a dialog.
                    String filtered = QubeUtils.extractTags(comment.trim(), WordList.getCachedWords());
                    if (filtered.length() > 0) {
                        MessageDialog msgDialog = new MessageDialog();
                        msgDialog.setMessage(getString(R.string.error_word_filter) + "\n" + filtered);
                        msgDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {

                            }
                        });
                        msgDialog.show(getFragmentManager(), "");
                    } else if (comment.length() <= 300) {
                        // Sends with the mode and sequence set by showReplyInput: "ins" with ""
                        // for a new comment, "ins" with the parent sequence for a reply, and "upd"
                        // with the comment's own sequence for an edit. For example, a
                        // 301-character comment is refused with a toast instead.
                        postComment(comment, replyMode, replySeq);
                        // Called after the request is started. Because isReplying is true here,
                        // the back press inside only closes the input and hides the keyboard
                        // rather than leaving the screen.
                        closeWithKeyboardHide();
                    } else {
                        toastMsgRes = R.string.qcc_reply_error_over;
                    }
                } else {
                    toastMsgRes = R.string.qcc_reply_error;
                }
                if (toastMsgRes > 0) {
                    Toast.makeText(this, getString(toastMsgRes), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.rl_qcc_comment_info:
                // Tapping the reply/edit banner drops that mode and reopens the input as a new
                // top-level comment ("ins" with no parent). The text typed so far is kept.
                commentInfoLayout.setVisibility(View.GONE);
                showReplyInput("ins", "", commentEdit.getText().toString());
                break;
            // Opens an empty input for a new top-level comment.
            case R.id.tv_qcc_comment_write:
                commentInfoLayout.setVisibility(View.GONE);
                showReplyInput("ins", "", "");
                break;
        }
    }

    /**
     * Callback from the report dialog. The success message is chosen before the request starts
     * because onSuccess only knows the request type, not what was reported. rc is the comment
     * sequence for a comment report (type 0) and the post index for a post report.
     */
    @Override
    public void submit(int targetType, int reasonIndex, String reason, int rc) {
        // Type 0 is a comment report; any other type is treated as a post report.
        reportResultRes = targetType == 0 ?
                R.string.qcc_report_comment_ok : R.string.qcc_report_content_ok;
        submitComment(targetType, rc, reasonIndex, reason);
    }

    /**
     * Current like state from the server. toggleLike sends its opposite, and it flips only after a
     * successful reply.
     */
    private boolean isLiked = false;
    /**
     * True while the comment input is open; onBackPressed uses it to close the input instead of
     * leaving.
     */
    private boolean isReplying = false;
    /**
     * Mode and parent/target sequence for the next send. showReplyInput sets them, and the send
     * button passes them to postComment.
     */
    private String replyMode = "ins", replySeq = "";

    private RelativeLayout dngContentLayout;
    /**
     * Stage of the initial load. 0 loads the post, 1 loads the first comment page, 2 ends the
     * sequence by moving to -1, and -1 means idle. onComplete resets it to 1 after a comment post
     * to refresh the list.
     */
    private int loadStep = 0;
    // 단계별 로드: 0 본문, 1 댓글 첫 페이지, 그 이후 종료
    private void advanceLoad() {
        if (loadStep >= 0) {
            try {
                switch (loadStep) {
                    case 0:
                        // 본문
                        if (!isLoading) {
                            // Drops any earlier task before this request replaces dataTask.
                            cancelRequest();
                            isLoading = true;
                            StringBuffer params1 = new StringBuffer();
                            params1.append("mem_key=" + memberSession.getStoredMemKey(this));
                            params1.append("&enc_key=" + memberSession.getEncKey(this));
                            // list_gbn is sent with a fixed value of 1 alongside the post index.
                            params1.append("&idx=" + qccIndex);
                            params1.append("&list_gbn=1");
                            requestType = 110;
                            dataTask = new DownloadTask(this, false, params1.toString());
                            dataTask.execute(ApiHelper.buildApiPath(requestType));
                        }
                        break;
                    case 1:
                        // 댓글
                        page = 1;
                        loadComments();
                        break;
                    default:
                        // Marks the sequence finished; the check below keeps -1 from being
                        // incremented back to 0.
                        loadStep = -1;
                        break;
                }
                // The step advances even when step 0 skipped its request because one was already
                // running.
                if (loadStep >= 0) {
                    loadStep++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * memberKey is the post author's key. Comment binding compares writers with it, and it decides
     * whether the report button shows. contentTitle is reused in image links.
     */
    private String memberKey, contentTitle;
    /**
     * Video address taken from the post when it is a video post; openContent plays it.
     */
    private String encodeUrl;

    /**
     * hitCount, replyCount and likeCount are kept so onBackPressed can return them to the caller.
     */
    private int hitCount;
    private int replyCount;
    private int likeCount;
    private View footerView;
    private InputMethodManager inputManager;

    private MemberSession memberSession;
    private RelativeLayout progressLayout;
    private TextView reportTitleView;
    private RelativeLayout contentLayout;
    private ImageView thumbView, playView;
    private TextView categoryView;
    private ImageView likeButton;
    private LinearLayout columnLayout;
    private TextView column1View, column2View;
    private ImageView profileView;
    private TextView titleView, name1View, name2View, dateView, countView, likeCountView, commentCountView;
    private WebView contentWebView;
    private TextView hashView;
    private TextView commentTotalView;
    private TextView writeButton;
    private LinearLayout writeLayout;
    private EditText commentEdit;
    private RecyclerView commentList;
    private CommentAdapter commentAdapter;
    private TextView noCommentView;
    private RelativeLayout commentInfoLayout;
    private TextView commentInfoText;
    private DownloadTask dataTask;
    private int requestType;
    private boolean isAdmin = false;
    /**
     * Comment page number sent to the server. It is set to 1 by the staged load and increased by
     * the scroll listener.
     */
    private int page = 1;
    /**
     * True only after a comment page came back full (20 items). The scroll listener clears it
     * before fetching the next page.
     */
    private boolean hasMorePages = false;

    /**
     * All comments loaded so far in display order. Page 1 replaces it and later pages append to
     * it. The adapter, the row click handlers and the menu actions all index into it by position.
     */
    private JSONArray commentData = new JSONArray();
    /**
     * Reads the post index and display mode from the intent and builds the screen. The post index
     * is required; without it the activity finishes at once. It then starts the staged load with
     * the field defaults (step 0, not loading).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        memberSession = MemberSession.getInstance();

        // A missing index finishes the activity before any layout is set, so no other field is
        // initialized.
        if (getIntent().hasExtra("intent_qcc_index")) {
            qccIndex = getIntent().getIntExtra("intent_qcc_index", 0);
        } else {
            finish();
            return;
        }
        // The video layout is used when the flag is absent or equals "Y"; only an explicit other
        // value such as "N" gives the plain layout.
        if (!getIntent().hasExtra("intent_qcc_dng_yn") ||
                getIntent().hasExtra("intent_qcc_dng_yn")
                        && "Y".equals(getIntent().getStringExtra("intent_qcc_dng_yn"))) {
            // This choice picks only the layout. Whether tapping plays video is decided later from
            // the post data in setContentData.
            setContentView(R.layout.activity_s_qcc_detail_dng);
        } else {
            setContentView(R.layout.activity_s_qcc_detail);
        }
        // init
        sideFragment = new QccLandListFragment();
        landListLayout = findViewById(R.id.fr_land_list);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fr_land_list, sideFragment);
        ft.commit();

        if (QubeUtils.isTablet(this) && QubeUtils.isLandscape(this) == true) {
            landListLayout.setVisibility(View.VISIBLE);
        } else {
            landListLayout.setVisibility(View.GONE);
        }

        // close button
        findViewById(R.id.ibtn_close).setOnClickListener(this);
        // report btn
        reportTitleView = findViewById(R.id.tv_title_report);
        reportTitleView.setOnClickListener(this);
        // content
        contentLayout = findViewById(R.id.rl_qcc_item_content);
        contentLayout.setOnClickListener(this);
        dngContentLayout = findViewById(R.id.rl_qcc_dng_content);
        thumbView = findViewById(R.id.iv_qcc_item_thumb);
        playView = findViewById(R.id.iv_qcc_item_play);
        categoryView = findViewById(R.id.tv_qcc_item_category);
        likeButton = findViewById(R.id.iv_qcc_item_like);
        likeButton.setOnClickListener(this);
        columnLayout = findViewById(R.id.ll_qcc_item_column);
        column1View = findViewById(R.id.tv_qcc_item_column1);
        column2View = findViewById(R.id.tv_qcc_item_column2);
        // master view
        findViewById(R.id.ll_qcc_item_master).setOnClickListener(this);
        profileView = findViewById(R.id.iv_qcc_item_profile);
        titleView = findViewById(R.id.tv_qcc_item_title);
        name1View = findViewById(R.id.tv_qcc_item_name1);
        name2View = findViewById(R.id.tv_qcc_item_name2);
        dateView = findViewById(R.id.tv_qcc_item_date);
        countView = findViewById(R.id.tv_qcc_item_count);
        likeCountView = findViewById(R.id.tv_qcc_item_like);
        commentCountView = findViewById(R.id.tv_qcc_item_comment);
        contentWebView = findViewById(R.id.wv_qcc_item_content);
        hashView = findViewById(R.id.tv_qcc_item_hash);
        // comment
        commentTotalView = findViewById(R.id.tv_qcc_comment_count);
        writeLayout = findViewById(R.id.ll_qcc_comment_write_layout);
        commentEdit = findViewById(R.id.et_qcc_comment_write);
        commentEdit.requestFocus();
        writeButton = findViewById(R.id.tv_qcc_comment_write);
        writeButton.setOnClickListener(this);
        findViewById(R.id.tv_qcc_comment_send).setOnClickListener(this);
        findViewById(R.id.ll_qcc_comment_down).setOnClickListener(this);
        commentList = findViewById(R.id.rv_qcc_comment_list);
        commentList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        commentAdapter = new CommentAdapter();
        commentList.setAdapter(commentAdapter);
        commentList.setLayoutManager(layoutManager);
        NestedScrollView nsview = findViewById(R.id.sv_qcc_item_detail);
        nsview.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // 맨 아래까지 스크롤되면 다음 페이지 댓글 로드
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() && hasMorePages && !isLoading) {
                    hasMorePages = false;
                    page++;
                    loadComments();
                }
            }
        });
        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_gray));
        commentList.addItemDecoration(decoration);
        noCommentView = findViewById(R.id.tv_qcc_comment_list_none);
        commentInfoLayout = findViewById(R.id.rl_qcc_comment_info);
        commentInfoLayout.setOnClickListener(this);
        commentInfoText = findViewById(R.id.tv_qcc_comment_info);
        footerView = findViewById(R.id.footer);
        footerView.setVisibility(View.GONE);
        // etc
        inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        progressLayout = findViewById(R.id.rl_progress);
        progressLayout.setVisibility(View.VISIBLE);
        advanceLoad();
    }

    /**
     * Requests the current page of comments, 20 per page. The reply is handled by onSuccess type
     * 111, which hides the footer again and calls setCommentData. The footer spinner is shown even
     * when the request is skipped because one is already running.
     */
    private void loadComments() {
        footerView.setVisibility(View.VISIBLE);
        if (!isLoading) {
            cancelRequest();
            isLoading = true;
            StringBuffer params2 = new StringBuffer();
            params2.append("mem_key=" + memberSession.getStoredMemKey(this));
            params2.append("&enc_key=" + memberSession.getEncKey(this));
            params2.append("&pidx=" + qccIndex);
            params2.append("&Page=" + page);
            // PageSize matches the "count == 20" test in setCommentData. For example, with 45
            // comments, pages 1 and 2 return 20 each and keep paging on, and page 3 returns 5, so
            // paging stops.
            params2.append("&PageSize=20");
            requestType = 111;
            dataTask = new DownloadTask(this, false, params2.toString());
            dataTask.execute(ApiHelper.buildApiPath(requestType));
        }
    }

    /**
     * Shared failure path for a null reply or unparsable JSON. It shows the network error, hides
     * the progress overlay and clears isLoading so buttons work again.
     */
    private void onLoadFailed() {
        QubeUtils.showNetworkError(this, true);
        progressLayout.setVisibility(View.GONE);
        isLoading = false;
        cancelRequest();
    }

    /**
     * Starts the video of a video post. With no connection it only shows an error dialog. On Wi-Fi
     * it swaps the thumbnail area for the player and plays encodeUrl at once. On any other
     * connection it asks first and plays only if the user confirms.
     */
    private void openContent() {
        NetworkInfo activeNetwork = getNetworkInfo();
        // isConnectedOrConnecting also accepts a connection that is still being set up.
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        MessageDialog dialog = null;
        if (!isConnected) {
            // 네트워크 오류
            dialog = new MessageDialog();
            dialog.setMessageRes(R.string.error_network_1);
            dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {
                }
            });
        } else {
            // wifi type == 1
            if (activeNetwork.getType() == 1) {
                // 재생 준비
                contentLayout.setVisibility(View.GONE);
                // The Wi-Fi path returns right after starting playback, so it is the only branch
                // that reaches the end without a dialog; both other branches assign one before the
                // show call.
                dngContentLayout.setVisibility(View.VISIBLE);
                playMovie(Uri.parse(encodeUrl));
                return;
            } else {
                // wifi 가 아닌 경우 알림
                dialog = new MessageDialog();
                dialog.setMessageRes(R.string.qcc_network_alert);
                dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        // 확인
                        contentLayout.setVisibility(View.GONE);
                        dngContentLayout.setVisibility(View.VISIBLE);
                        playMovie(Uri.parse(encodeUrl));
                    }
                });
                dialog.setNegativeButton(R.string.cancel, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        // 취소
                    }
                });
            }
        }
        // Every path that reaches this line has set dialog, so it is not null here.
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Index of the post being shown. It is sent as idx or pidx in every request and is replaced by
     * showContent.
     */
    private int qccIndex;

    /**
     * Makes each hashtag in a TextView clickable. Each tag gets a qube search link with the tag in
     * it, matched as literal text.
     */
    private void linkifyHashtags(TextView view, String s){
        // The same " #" split as in setContentData. Each tag becomes its own pattern and link.
        String[] hashRes = s.split(" #");
        // One compiled pattern per split piece.
        Pattern [] customPatterns = new Pattern[hashRes.length];
        Linkify.TransformFilter mFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                // Linkify builds each link as the scheme string plus this result. Returning ""
                // makes the link exactly the scheme string passed below, which already contains
                // the tag.
                return "";
            }
        };

        // Starts at 1 because splitting on " #" removes the '#' only from later pieces. The first
        // piece keeps its own, so "#a #b" becomes ["#a", "b"] and then ["#a", "#b"].
        for (int i = 1; i< hashRes.length; i++) {
            if (!TextUtils.isEmpty(hashRes[i])) {
                hashRes[i] = "#" + hashRes[i];
            }
        }

        for(int i = 0; i < hashRes.length; i++) {
            // Pattern.quote makes characters in the tag match literally instead of acting as regex
            // syntax.
            customPatterns[i] = Pattern.compile(Pattern.quote(hashRes[i]));
            Linkify.addLinks(view, customPatterns[i], "qube://qcc_search_s?intent_qcc_hashtag=" + hashRes[i], null, mFilter);
        }
    }

    /**
     * Binds commentData rows to comment item views; the item count follows commentData's length,
     * so replacing or appending to it followed by notifyDataSetChanged refreshes the list.
     */
    class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {
        /**
         * Fills one comment row from commentData at position i: indent, date, escaped text with a
         * highlighted mention, writer name colour and badge, profile image and report count. Any
         * JSON error is printed and leaves the row partly bound. The holder's position is set
         * after the try, so it is recorded even then.
         */
        @Override
        public void onBindViewHolder(CommentViewHolder commentViewHolder, int i) {
            try {
                final JSONObject line = commentData.getJSONObject(i);
                final String dph = line.getString("dph");
                // Depth "1" is a top-level comment, shown without the margin; any other depth is a
                // reply and is indented.
                if (dph.equals("1")) {
                    commentViewHolder.marginView.setVisibility(View.GONE);
                } else {
                    commentViewHolder.marginView.setVisibility(View.VISIBLE);
                }
                final String writerKey = line.getString("mem_key");
                commentViewHolder.dateText.setText(line.getString("rep_dt"));
                // The stored text is URL-decoded first. Angle brackets are then escaped and
                // newlines turned into <br>, so Html.fromHtml shows the user's text literally and
                // keeps its line breaks.
                String comment = URLDecoder.decode(line.getString("rep_cont"), "UTF-8");
                comment = comment.replaceAll("<", "&lt;").replaceAll(">",
                        "&gt;").replaceAll("\n", "<br>");
                final String replyToWho =line.getString("dph_mem_nm");
                // When the reply starts with "@" plus the replied-to member's name, that prefix is
                // wrapped in grey bold. For example, "@abc thanks" becomes "<font
                // color='#737373'><b>@abc</b></font> thanks".
                if (comment.startsWith("@" + replyToWho)) {
                    final String front = String.format("<font color='#737373'><b>%s</b></font>", "@" + replyToWho);
                    comment = comment.substring(("@" + replyToWho).length());
                    comment = front + comment;
                }

                commentViewHolder.contentText.setText(Html.fromHtml(comment));
                commentViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap on the row opens the action menu anchored on the row's more
                        // button. It passes whether the comment is top-level, which allows
                        // replying, and whether the signed-in member wrote it, which allows
                        // editing and hides reporting.
                        showCommentMenu(commentViewHolder.moreButton, i, dph.equals("1"), memberSession.getStoredMemKey(S_QccDetailActivity.this).equals(writerKey));
                    }
                });
                commentViewHolder.writerName.setText(line.getString("mem_nm"));
                String type = line.getString("mem_type");
                int nameColor;
                // Type "P" gets the fixed non-member image and no badge. The other types load
                // their profile image, or the default profile when the URL is empty, and only "M"
                // shows a master badge.
                if (type.equals("P")) {
                    com.bumptech.glide.Glide.with(S_QccDetailActivity.this).load(Integer.valueOf(R.drawable.none_member))
                            .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(commentViewHolder.profileImage);
                    commentViewHolder.masterBadge.setVisibility(View.GONE);
                    nameColor = getResources().getColor(R.color.sub_text_02);
                } else {
                    String url = line.getString("mem_img");
                    if (!TextUtils.isEmpty(url)) {
                        // 프로필이 있는 경우 로드, 없는 경우 기본 프로필
                        com.bumptech.glide.Glide.with(S_QccDetailActivity.this).load(url)
                                .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(commentViewHolder.profileImage);
                    } else {
                        com.bumptech.glide.Glide.with(S_QccDetailActivity.this).load(Integer.valueOf(R.drawable.none_profile))
                                .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(commentViewHolder.profileImage);
                    }
                    if (type.equals("M")) {
                        // 마스터
                        commentViewHolder.masterBadge.setVisibility(View.VISIBLE);
                        // memberKey is the post author's key and comes from the content load.
                        // It stays null if that load failed, so the comparison starts from
                        // writerKey.
                        if (writerKey.equals(memberKey)) {
                            // 본문 글 작성자인 마스터
                            commentViewHolder.masterBadge.setImageResource(R.drawable.ic_qcc_master_comment);
                            nameColor = getResources().getColor(R.color.qcc_comment_writer);
                        } else {
                            // 다른 마스터
                            commentViewHolder.masterBadge.setImageResource(R.drawable.ic_qcc_master_comment_p);
                            nameColor = getResources().getColor(R.color.colorPrimary);
                        }
                    } else {
                        commentViewHolder.masterBadge.setVisibility(View.GONE);
                        if (writerKey.equals(memberKey)) {
                            // 본문 글 작성자
                            nameColor = getResources().getColor(R.color.qcc_comment_writer);
                        } else {
                            nameColor = getResources().getColor(R.color.colorPrimary);
                        }
                    }
                }
                commentViewHolder.writerName.setTextColor(nameColor);
                int singoCount = 0;
                // Report counts are shown only to admins, a flag set from the comment reply's
                // "adm_yn". A count of 0 hides the label.
                if (isAdmin) {
                    singoCount = line.getInt("singo_cnt");
                    if (singoCount > 0) {
                        commentViewHolder.reportText.setText("신고 " + singoCount);
                        commentViewHolder.reportText.setVisibility(View.VISIBLE);
                    } else {
                        commentViewHolder.reportText.setVisibility(View.GONE);
                    }
                } else {
                    commentViewHolder.reportText.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stored for CommentViewHolder.onClick, which looks the comment up again in
            // commentData by this position.
            commentViewHolder.position = i;
        }

        @Override
        public int getItemCount() {
            return commentData.length();
        }

        /**
         * Every row uses the same item layout; view type i is not used.
         */
        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.qcc_comment_in_item, viewGroup, false);
            return new CommentViewHolder(view);
        }
    }

    /**
     * Holds one comment row's views. It handles taps on the profile image and name itself, while
     * the row tap that opens the menu is set during binding.
     */
    class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Adapter position of the bound comment, updated on every bind because holders are
         * recycled.
         */
        int position = 0;
        View rootView, marginView;
        ImageView profileImage, masterBadge;
        TextView writerName, dateText, contentText;
        ImageView moreButton;
        TextView reportText;

        /**
         * Looks up the row's views once and registers this holder for taps on the profile image
         * and the writer name only.
         */
        CommentViewHolder(View v) {
            super(v);
            rootView = v;
            marginView = v.findViewById(R.id.v_qcc_comment_margin);
            profileImage = v.findViewById(R.id.iv_qcc_comment_profile);
            masterBadge = v.findViewById(R.id.iv_qcc_comment_writer_master);
            writerName = v.findViewById(R.id.tv_qcc_comment_writer);
            dateText = v.findViewById(R.id.tv_qcc_comment_date);
            contentText = v.findViewById(R.id.tv_cast_comment_content);
            moreButton = v.findViewById(R.id.iv_cast_comment_more);
            reportText = v.findViewById(R.id.tv_qcc_comment_report);
            profileImage.setOnClickListener(this);
            writerName.setOnClickListener(this);
        }

        /**
         * Opens the writer's profile. Type "M" opens the master view, and type "S" opens the
         * member's own page when it is the signed-in member or the student view otherwise. Any
         * other type shows a "not a member" dialog. JSON errors are swallowed, so the tap then
         * does nothing.
         */
        @Override
        public void onClick(View view) {
            try {
                JSONObject comment = commentData.getJSONObject(position);
                int id = view.getId();
                if (id == R.id.iv_qcc_comment_profile || id == R.id.tv_qcc_comment_writer) {
                    Intent intent;
                    if (comment.getString("mem_type").equals("M") ) {
                        intent = new Intent(S_QccDetailActivity.this, S_MasterViewActivity.class);
                        intent.putExtra("intent_member_key", comment.getString("mem_key"));
                    } else if (comment.getString("mem_type").equals("S") ){
                        // The signed-in member's own page opens with startActivity and returns
                        // early, so no result comes back from it.
                        if (memberSession.getStoredMemKey(S_QccDetailActivity.this).equals(comment.getString("mem_key"))) {
                            // 자신의 프로필로..
                            intent = new Intent(S_QccDetailActivity.this, S_MyViewActivity.class);
                            startActivity(intent);
                            return;
                        } else {
                            intent = new Intent(S_QccDetailActivity.this, S_StudentViewActivity.class);
                            intent.putExtra("intent_member_key", comment.getString("mem_key"));
                        }

                    } else {
                        MessageDialog dialog = new MessageDialog();
                        dialog.setMessageRes(R.string.qcc_not_member);
                        dialog.setPositiveButton(R.string.confirm, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                            }
                        });
                        dialog.show(S_QccDetailActivity.this.getFragmentManager(), "");
                        return;
                    }
                    // Request code 265 lets onActivityResult forward a question choice made on the
                    // opened profile.
                    startActivityForResult(intent, 265);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Asks the server to set the like to the opposite of isLiked. The icon, isLiked and likeCount
     * change only in onSuccess type 115 after a successful reply, so a failed request leaves them
     * as they were.
     */
    private void toggleLike() {
        if (!isLoading) {
            cancelRequest();
            isLoading = true;
            StringBuffer params = new StringBuffer();
            params.append("mem_key=" + memberSession.getStoredMemKey(this));
            params.append("&enc_key=" + memberSession.getEncKey(this));
            params.append("&pidx=" + qccIndex);
            params.append("&like_yn=" + (isLiked ? "N" : "Y"));
            requestType = 115;
            dataTask = new DownloadTask(this, false, params.toString());
            dataTask.execute(ApiHelper.buildApiPath(requestType));
        }
    }

    /**
     * String resource shown when a report succeeds, chosen in submit by what was reported.
     */
    private int reportResultRes;
    /**
     * Sends a comment action as request type 112. mode is "ins" (new or reply), "upd" (edit) or
     * "del" (delete), and pseq is the parent or target comment sequence, or "" for a new top-level
     * comment. On completion the comment list reloads from page 1. A URL-encoding failure is
     * swallowed and nothing is sent.
     */
    private void postComment(String comment, String mode, String pseq) {
        try {
            if (!isLoading) {
                cancelRequest();
                isLoading = true;
                // Records the mode that was sent.
                replyMode = mode;
                StringBuffer params = new StringBuffer();
                params.append("mem_key=" + memberSession.getStoredMemKey(this));
                params.append("&enc_key=" + memberSession.getEncKey(this));
                params.append("&pidx=" + qccIndex);
                // The text is URL-encoded as UTF-8 so characters such as '&' or '=' cannot break
                // the form parameters; a delete sends an empty text.
                params.append("&cont=" + URLEncoder.encode(comment, "UTF-8"));
                params.append("&mode=" + mode);
                params.append("&pseq=" + pseq);
                params.append("&os_flg=1");
                requestType = 112;
                dataTask = new DownloadTask(this, false, params.toString());
                dataTask.execute(ApiHelper.buildApiPath(requestType));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends a report as request type 123. target 0 reports a comment, using group as its sequence
     * with post index 0. Any other target reports the post, using the post index with sequence 0.
     * reason is the chosen reason index and text the free-form reason.
     */
    private void submitComment(int target, int group, int reason, String text) {
        try {
            if (!isLoading) {
                cancelRequest();
                isLoading = true;
                StringBuffer params = new StringBuffer();
                params.append("mem_key=" + memberSession.getStoredMemKey(this));
                params.append("&enc_key=" + memberSession.getEncKey(this));
                if (target == 0) {
                    // 댓글 신고
                    params.append("&gbn=reply");
                    params.append("&pidx=" + 0);
                    params.append("&rep_seq=" + group);
                } else {
                    // 게시물 신고
                    params.append("&gbn=cast");
                    params.append("&pidx=" + qccIndex);
                    params.append("&rep_seq=" + 0);
                }
                params.append("&int_gbn=" + reason);
                params.append("&str_etc=" + URLEncoder.encode(text, "UTF-8"));
                params.append("&os_flg=1");
                requestType = 123;
                dataTask = new DownloadTask(this, false, params.toString());
                dataTask.execute(ApiHelper.buildApiPath(requestType));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Opens the comment input for a mode and target sequence, pre-filled with prevText and the
     * cursor at its end. It swaps the write button for the input row and asks for the keyboard
     * after 100 ms through the handler, once the input has been made visible and focused.
     */
    private void showReplyInput(String mode, String pseq, String prevText) {
        replyMode = mode;
        replySeq = pseq;
        isReplying = true;
        commentEdit.requestFocus();
        commentEdit.setText(prevText);
        // setSelection with the text length puts the cursor after the pre-filled text, for example
        // after "@abc " when replying.
        commentEdit.setSelection(commentEdit.length());
        writeButton.setVisibility(View.GONE);
        writeLayout.setVisibility(View.VISIBLE);
        // The show request is posted with a delay rather than made directly.
        handler.postDelayed(showKeyboardTask, 100);
    }

    /**
     * Builds a popup for one comment with the allowed actions. Reply only for top-level comments,
     * edit only for your own, delete for your own or for admins, report only for other people's;
     * copy and cancel always appear. The chosen id goes to onCommentMenuItem with the comment's
     * position.
     */
    private void showCommentMenu(View view, final int position, boolean isTopLevel, boolean isMine) {
        // 팝업 메뉴 출력
        PopupMenu menu = new PopupMenu(this, view);
        Menu m = menu.getMenu();
        if(isTopLevel) {
            m.add(Menu.NONE, CAST_MENU_REPLY, Menu.NONE, getString(R.string.reply_comment));
        }
        if (isMine) {
            m.add(Menu.NONE, CAST_MENU_MODIFY, Menu.NONE, getString(R.string.modify));
        }
        m.add(Menu.NONE, CAST_MENU_COPY, Menu.NONE, getString(R.string.copy));
        if (isMine || isAdmin) {
            m.add(Menu.NONE, CAST_MENU_DELETE, Menu.NONE, getString(R.string.delete));
        }
        if (!isMine) {
            m.add(Menu.NONE, CAST_MENU_REPORT, Menu.NONE, getString(R.string.report));
        }
        m.add(Menu.NONE, CAST_MENU_CANCEL, Menu.NONE, getString(R.string.cancel));
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onCommentMenuItem(menuItem.getItemId(), position);
                // Returning false reports the item as not consumed here; the action itself has
                // already been dispatched.
                return false;
            }
        });
        menu.show();
    }

    /**
     * Menu item ids for the comment popup. onCommentMenuItem switches on them, and cancel has no
     * case there, so picking it just closes the menu.
     */
    private static final int CAST_MENU_REPLY = 1;
    private static final int CAST_MENU_MODIFY = 2;
    private static final int CAST_MENU_COPY = 3;
    private static final int CAST_MENU_DELETE = 4;
    private static final int CAST_MENU_REPORT = 5;

    private static final int CAST_MENU_CANCEL = 6;

    /**
     * Carries out a chosen comment action on commentData at position. Reply and edit open the
     * input with a banner; copy puts the decoded text on the clipboard; delete asks for
     * confirmation and then posts a "del"; report opens the report dialog for that comment. JSON
     * or decoding errors are swallowed.
     */
    private void onCommentMenuItem(int menuId, int position) {
        try {
            JSONObject line = commentData.getJSONObject(position);
            switch (menuId) {
                // 답글
                case CAST_MENU_REPLY:
                    commentInfoLayout.setVisibility(View.VISIBLE);
                    commentInfoText.setText(R.string.qcc_reply_write);
                    String pseq = line.getString("rep_seq"), pname = line.getString("mem_nm");
                    // A reply targets the parent's sequence and is pre-filled with "@name ", which
                    // is the prefix the row binding later highlights.
                    showReplyInput("ins", pseq, "@"+ pname + " ");
                    break;
                // 수정
                case CAST_MENU_MODIFY:
                    commentInfoLayout.setVisibility(View.VISIBLE);
                    commentInfoText.setText(R.string.qcc_reply_modify);
                    pseq = line.getString("rep_seq");
                    // Editing starts from the decoded stored text so the user sees what they
                    // wrote, not its URL-encoded form.
                    String origText = URLDecoder.decode(line.getString("rep_cont"), "UTF-8");
                    showReplyInput("upd", pseq, origText);
                    break;
                // 복사
                case CAST_MENU_COPY:
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    String savedText = URLDecoder.decode(line.getString("rep_cont"), "UTF-8");
                    // The clip has an empty label and holds the decoded comment text.
                    cm.setPrimaryClip(ClipData.newPlainText("", savedText));
                    break;
                // 삭제
                case CAST_MENU_DELETE:
                    final String repSeq = line.getString("rep_seq");
                    MessageDialog dialog = new MessageDialog();
                    dialog.setMessage(getString(R.string.qcc_reply_delete));
                    dialog.setPositiveButton(R.string.yes, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            // The delete runs only on "yes" and reuses postComment, so the list
                            // reloads from page 1 afterwards like any other comment change.
                            postComment("", "del", repSeq);
                        }
                    });
                    dialog.setNegativeButton(R.string.no, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                        }
                    });
                    dialog.show(getFragmentManager(), "");
                    break;
                // 신고
                case CAST_MENU_REPORT:
                    QccReportDialogFragment dialog2 = new QccReportDialogFragment();
                    // Type 0 marks a comment report; the comment's sequence is later sent as
                    // rep_seq.
                    dialog2.setReportTarget(this, 0, line.getInt("rep_seq"));
                    dialog2.show(getFragmentManager(), "");
                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Fills the post area from the first element of "aData": author key, title, video or column
     * header, thumbnail, category, like state, profile, names, counts, HTML body with clickable
     * images, and hashtags. A reply without "aData" changes nothing. Any exception, such as a
     * missing field or an unparsable colour, is logged and leaves the remaining views as they
     * were.
     */
    private void setContentData(JSONObject respJson) {
        try {
            if (respJson.has("aData")) {
                JSONArray aArray = respJson.getJSONArray("aData");
                JSONObject line = aArray.getJSONObject(0);
                memberKey = line.getString("mem_key");
                contentTitle = line.getString("title");
                String univ = line.getString("uni_nm");
                String cls = line.getString("cls_nm");
                String mem = line.getString("mem_nm");
                // addSearchPage is called with the post author's key.
                sideFragment.addSearchPage(memberKey);
                // Only "Y" makes a video post: the header columns are hidden, the play icon shown
                // and the video address kept for openContent. Any other value shows the two header
                // lines instead.
                if (line.getString("dng_yn").equals("Y")) {
                    isDng = true;
                    columnLayout.setVisibility(View.GONE);
                    playView.setVisibility(View.VISIBLE);
                    encodeUrl = line.getString("encode_url");
                } else {
                    isDng = false;
                    playView.setVisibility(View.GONE);
                    columnLayout.setVisibility(View.VISIBLE);
                    column1View.setText(univ + " " + getString(R.string.qcc_column_master));
                    column2View.setText("<" + contentTitle + ">");
                }
                String url = line.getString("img");
                // A non-empty thumbnail also hides the header columns, so a plain post with an
                // image shows only the image.
                if (!TextUtils.isEmpty(url)) {
                    // 썸네일이 있는 경우 로드
                    columnLayout.setVisibility(View.GONE);
                    com.bumptech.glide.Glide.with(this).load(url).apply(com.bumptech.glide.request.RequestOptions.centerCropTransform()).into(thumbView);
                }
                categoryView.setText(line.getString("cat_nm"));
                // Color.parseColor throws on text it cannot read; the catch below then stops
                // filling the remaining fields.
                categoryView.setBackgroundColor(Color.parseColor(line.getString("cat_color")));
                isLiked = line.getString("like_yn").equals("Y");
                if (isLiked) {
                    // 좋아요 눌려있음
                    likeButton.setImageResource(R.drawable.ic_master_heart_select);
                } else {
                    // 좋아요 안눌러있음
                    likeButton.setImageResource(R.drawable.ic_master_heart_normal);
                }
                String profile = line.getString("mem_img");
                if (!TextUtils.isEmpty(profile)) {
                    // 프로필이 있는 경우 로드, 없는 경우 기본 프로필
                    com.bumptech.glide.Glide.with(this).load(profile).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(profileView);
                    // A real profile image gets a 1 dp padding on every side, and the default
                    // image gets none.
                    profileView.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
                } else {
                    com.bumptech.glide.Glide.with(this).load(Integer.valueOf(R.drawable.none_profile))
                            .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(profileView);
                    profileView.setPadding(0, 0, 0, 0);
                }
                // The report button is hidden on the signed-in member's own post.
                if (memberSession.getStoredMemKey(S_QccDetailActivity.this).equals(memberKey)) {
                    reportTitleView.setVisibility(View.GONE);
                } else {
                    reportTitleView.setVisibility(View.VISIBLE);
                }
                String name1 = univ + " " + cls;
                String name2 = mem + " 마스터";
                titleView.setText(contentTitle);
                name1View.setText(name1);
                name2View.setText(name2);
                int textSize = 12;
                // The two name lines share one size from their combined length. More than 29
                // characters gives 10sp, 28 or 29 gives 11sp, and anything shorter 12sp. For
                // example, lengths 15 and 14 total 29 and give 11sp.
                if (name1.length() + name2.length() > 29) {
                    textSize = 10;
                } else if (name1.length() + name2.length() > 27) {
                    textSize = 11;
                }
                name1View.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                name2View.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                hitCount = line.getInt("hit_cnt");
                likeCount = line.getInt("like_cnt");
                dateView.setText(line.getString("reg_dt"));
                countView.setText(QubeUtils.formatNumber(hitCount));
                likeCountView.setText(QubeUtils.formatNumber(likeCount));
                commentCountView.setText("(" + QubeUtils.formatNumber(line.getInt("rep_cnt")) + ")");
                String webcontent = URLDecoder.decode(line.getString("content"), "UTF-8");
                StringBuilder sb = new StringBuilder();
                ArrayList<String> uriStringList = new ArrayList<>();
                int i = 0;
                // 본문의 img 태그마다 src 를 모으고 태그를 링크로 감싼다
                while (webcontent.indexOf("<img") >= 0) {
                    sb.append(webcontent.substring(0, webcontent.indexOf("<img")));
                    String imgTag = webcontent.substring(webcontent.indexOf("<img"));
                    // The src value starts just past the quote after "src=" and ends at the next
                    // quote of the same kind, so it may be single- or double-quoted. In
                    // <img src="a.png" /> and <img src='a.png'> both give a.png.
                    String src = imgTag.substring(imgTag.indexOf("src=") + 4);
                    // The collected sources are kept in the same order as the idx numbers in the
                    // links, so idx 0 matches the first entry of uriStringList.
                    uriStringList.add(src.substring(1, src.indexOf(src.charAt(0), 1)));
                    sb.append("<a href='qube://qcc_image?title="+ contentTitle +"&idx=" + i + "'>");
                    sb.append(imgTag.substring(0, imgTag.indexOf(">") + 1));
                    sb.append("</a>");
                    webcontent = imgTag.substring(imgTag.indexOf(">") + 1);
                    i++;
                }
                // The list of image sources is handed to memberSession.setCategoryNames.
                memberSession.setCategoryNames(uriStringList);
                sb.append(webcontent);
                // The rebuilt HTML is loaded with no base URL and UTF-8 encoding, so relative
                // image paths have nothing to resolve against.
                contentWebView.loadDataWithBaseURL(null, sb.toString(), "text/html; charset=UTF-8", "UTF-8", null);
                // Rebuilds the tag text from "hash_tag" by splitting on " #", restoring the '#' on
                // every piece after the first, dropping empty pieces and joining with spaces. For
                // example, "#a #b" becomes "#a #b" again.
                String tags[] = line.getString("hash_tag").split(" #");
                for (i = 1; i < tags.length; i++) {
                    if (!TextUtils.isEmpty(tags[i])) {
                        tags[i] = "#" + tags[i];
                    }
                }
                String hash = "";
                for (i = 0; i < tags.length; i++) {
                    if (!TextUtils.isEmpty(tags[i])) {
                        hash = hash + tags[i] + " ";
                    }
                }
                if (!TextUtils.isEmpty(hash)) {
                    // Removes the single trailing space left by the join loop. An empty result
                    // leaves the hashtag view untouched.
                    hash = hash.substring(0, hash.length() - 1);
                    hashView.setText(hash);
                    hashView.setVisibility(View.VISIBLE);
                    // Links are added with the same split, so each displayed tag gets its own
                    // search link.
                    linkifyHashtags(hashView, hash);
                }
                // The comment total starts from the post's "rep_cnt"; setCommentData overwrites it
                // with "tot_cnt" when the comment reply carries "bData".
                commentTotalView.setText(Html.fromHtml(String.format(getString(R.string.qcc_reply_total),
                        QubeUtils.formatNumber(line.getInt("rep_cnt")))));
            }
        } catch (Exception e) {
            Log.e("S_QccDetailActivity", "setContentData() e = " + e.toString());
        }
    }

    /**
     * Applies one comment page reply. "bData" carries the total count and the admin flag. "aData"
     * carries the rows, which replace commentData on page 1 and are appended on later pages. A
     * full page of 20 turns paging back on, and an empty first page shows the "no comments" view.
     */
    private void setCommentData(JSONObject respJson) {
        try {
            // Without "bData", page 1 resets both counts to 0, while later pages leave the totals
            // as they were.
            if (respJson.has("bData")) {
                JSONObject subLine = respJson.getJSONObject("bData");
                replyCount = subLine.getInt("tot_cnt");
                commentTotalView.setText(Html.fromHtml(String.format(getString(R.string.qcc_reply_total),
                        QubeUtils.formatNumber(replyCount))));
                commentCountView.setText("(" + QubeUtils.formatNumber(replyCount) + ")");
                String adminStr = subLine.getString("adm_yn");
                isAdmin = adminStr.equals("Y");
            } else {
                if (page == 1) {
                    replyCount = 0;
                    commentTotalView.setText(Html.fromHtml(String.format(getString(R.string.qcc_reply_total),
                            QubeUtils.formatNumber(replyCount))));
                    commentCountView.setText("(" + QubeUtils.formatNumber(replyCount) + ")");
                }
            }
            if (respJson.has("aData")) {
                JSONArray origArray = respJson.getJSONArray("aData");
                if (page == 1) {
                    // Page 1 replaces the array outright, which is how a reload after posting
                    // drops the old rows.
                    commentData = origArray;
                } else {
                    for (int i = 0, l = origArray.length(); i < l; i++) {
                        commentData.put(origArray.getJSONObject(i));
                    }
                }
                int count = origArray.length();
                // 한 페이지(20개)가 가득 차면 다음 페이지가 있는 것으로 본다
                if (count == 20) {
                    // Only a full page sets this. A short page leaves the value it already had,
                    // which the scroll listener cleared before asking for the page.
                    hasMorePages = true;
                }
                noCommentView.setVisibility(View.GONE);
                commentList.setVisibility(View.VISIBLE);
                commentAdapter.notifyDataSetChanged();

            } else {
                // An empty later page changes nothing, so the rows already shown stay visible.
                if (page == 1) {
                    commentList.setVisibility(View.GONE);
                    noCommentView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Log.e("S_QccDetailActivity", "setComment() e = " + e.toString());

        }
    }

    /**
     * Single in-flight flag shared by every request method and button. It is set when a request
     * starts and cleared in onComplete or onLoadFailed.
     */
    private boolean isLoading = false;

    /**
     * Cancels the current task if there is one. It is called before each new request and again
     * after completion or failure.
     */
    public void cancelRequest() {
        if (dataTask != null) {
            dataTask.cancel(true);
        }
    }

    /**
     * Leaves only when canLeavePlayer() returns true. An open comment input is closed and cleared
     * first. Otherwise the like state, like count, view count and comment count are returned to
     * the caller with RESULT_OK before leaving.
     */
    @Override
    public void onBackPressed() {
        if(true == canLeavePlayer()) {
            if (isReplying) {
                isReplying = false;
                commentEdit.setText("");
                writeLayout.setVisibility(View.GONE);
                writeButton.setVisibility(View.VISIBLE);
            } else {
                // The caller receives "like" as "Y"/"N" and the three counts as ints, reflecting
                // any likes and comment reloads made here.
                Intent intent = new Intent();
                intent.putExtra("like", isLiked ? "Y" : "N");
                intent.putExtra("likeCount", likeCount);
                intent.putExtra("viewCount", hitCount);
                intent.putExtra("commentCount", replyCount);
                setResult(Activity.RESULT_OK, intent);
                super.onBackPressed();
            }
        }
    }

    /**
     * Handler on the thread that creates the activity, used only to delay the keyboard request.
     */
    private Handler handler = new Handler();

    /**
     * Closes the comment input through onBackPressed and then hides the keyboard. When no input is
     * open, the same back press leaves the screen.
     */
    public void closeWithKeyboardHide() {
        onBackPressed();
        inputManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
    }

    /**
     * Asks the input method to show the keyboard for the comment field; showReplyInput posts it
     * with a 100 ms delay.
     */
    private Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            inputManager.showSoftInput(commentEdit, 0);
        }
    };

    @Override
    public void onProgress(int status, int progress) {

    }

    /**
     * Clears the in-flight flag and drives the staged load. After a comment post (type 112) the
     * step is reset to 1, so the next advanceLoad reloads comment page 1 and then ends the
     * sequence.
     */
    @Override
    public void onComplete() {
        isLoading = false;
        cancelRequest();
        // 댓글 등록/수정/삭제 후에는 댓글 목록을 처음부터 다시 불러온다
        if (requestType == 112) {
            // This reset applies to inserts, edits and deletes alike, because they all use request
            // type 112.
            loadStep = 1;
        }
        // During the first load this moves from the post to the comments; once loadStep is -1 it
        // does nothing, for example after a like or a report.
        advanceLoad();

    }

    /**
     * Parses a server reply and dispatches it by the requestType set when the request started. A
     * null reply or invalid JSON goes to onLoadFailed. Any other exception hides the progress
     * overlay and is logged.
     */
    @Override
    public void onSuccess(String xml) {
        if (xml == null) {
            onLoadFailed();
        } else {
            try {
                JSONObject json = new JSONObject(xml);
                // Each case compares the "result" field against "0000" for success and treats
                // other values as listed in that case; anything unlisted shows the generic network
                // toast.
                switch (requestType) {
                    case 110:
                        if (json.getString("result").equals("0000")) {
                            setContentData(json);
                        } else {
                            // Result "1009" shows the server's message in a dialog that cannot be
                            // dismissed by tapping outside, and its OK button closes this screen.
                            if (json.getString("result").equals("1009")) {
                                MessageDialog dialog = new MessageDialog();
                                dialog.setMessage(json.getString("msg"));
                                dialog.setCancelable(false);
                                dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                                    @Override
                                    public void onButtonClick() {
                                        finish();
                                    }
                                });
                                dialog.show(getFragmentManager(), "");
                            } else {
                                Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 111:
                        // The footer spinner shown by loadComments is hidden whatever the result.
                        footerView.setVisibility(View.GONE);
                        if (json.getString("result").equals("0000")) {
                            setCommentData(json);
                        } else {
                            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                        }
                        // The full-screen progress shown since creation is hidden only once a
                        // comment reply arrives, so it stays up while the post and first comment
                        // page load.
                        progressLayout.setVisibility(View.GONE);
                        break;
                    case 115:
                        if (json.getString("result").equals("0000")) {
                            // The server confirmed the toggle, so the local state, count and icon
                            // flip together. For example, liked with 5 likes becomes unliked with
                            // 4.
                            isLiked = !isLiked;
                            if (isLiked) {
                                likeCount++;
                                likeButton.setImageResource(R.drawable.ic_master_heart_select);
                            } else {
                                likeCount--;
                                likeButton.setImageResource(R.drawable.ic_master_heart_normal);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 112:
                        // Results "1010" and "1007" show the server's message in a non-cancelable
                        // dialog, and the comment input has already been closed by the send
                        // handler.
                        if (json.getString("result").equals("1010") ||
                                json.getString("result").equals("1007")) {
                            MessageDialog dialog = new MessageDialog();
                            dialog.setMessage(json.getString("msg"));
                            dialog.setCancelable(false);
                            dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                }
                            });
                            dialog.show(getFragmentManager(), "");
                        } else if (json.getString("result").equals("0000")) {
                            // 목록 갱신은 onComplete 에서 처리
                        } else {
                            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                        }
                        break;

                    case 123:
                        if (json.getString("result").equals("0000")) {
                            // Shows the message chosen in submit for a comment or post report;
                            // "1008" shows the server's own message instead.
                            Toast.makeText(this, reportResultRes, Toast.LENGTH_LONG).show();
                        } else if (json.getString("result").equals("1008")) {
                            Toast.makeText(this, json.getString("msg"), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            } catch (JSONException e) {
                // Unparsable JSON is treated like a failed download.
                onLoadFailed();

            } catch (Exception e) {
                // Other failures, such as a view error during binding, only hide the progress
                // overlay and leave isLoading to onComplete.
                progressLayout.setVisibility(View.GONE);
                Log.e("S_QccDetailActivity", "updateFromDownload() e = " + e.toString());
            }
        }
    }

    @Override
    public void onError(String errorMsg) {

    }

    /**
     * On tablets only, shows the side list in landscape and hides it in portrait. In landscape it
     * stays as it was while any system UI visibility flag is set; phones keep the visibility
     * chosen at creation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (QubeUtils.isTablet(this)) {
            if (QubeUtils.isLandscape(this)) {
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                // 시스템 UI 플래그가 없을 때만 목록을 보여준다
                if (flags != 0) {
                    // A nonzero flag value, meaning any of the View.SYSTEM_UI_FLAG_* options is in
                    // effect, skips showing the list.
                    return;
                }
                landListLayout.setVisibility(View.VISIBLE);
            } else {
                landListLayout.setVisibility(View.GONE);
            }
        }
    }
}
