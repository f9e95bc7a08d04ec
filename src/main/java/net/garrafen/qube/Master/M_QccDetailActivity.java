/*
 * Shows one item, picked by the index in the launching intent, with its body, hashtags and paged
 * comments. From here the user can play the item's video, write, edit, reply to, copy, delete or
 * report comments, report the item, and edit or delete it if they wrote it. Every server call runs
 * as a single DownloadTask guarded by isBusy, and requestCode records which call is in flight so
 * that onSuccess can parse the reply and onComplete can choose what follows. Loading is a chain
 * driven by loadNext: the detail request completes and triggers the first comment page, and the
 * chain then stops until a sent comment restarts it at the comment step. On tablets in landscape,
 * a list fragment stays visible beside the detail.
 */
package net.garrafen.qube.Master;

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

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentTransaction;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * Receives server replies through DownloadCallback and report choices through
 * ReportSubmitListener. The single onClick serves every clickable view wired in onCreate and
 * openDetail.
 */
public class M_QccDetailActivity extends MovieActivity implements View.OnClickListener, QccReportDialogFragment.ReportSubmitListener, DownloadCallback<String> {

    private MemberSession session;
    private QccLandListFragment landListFragment;
    private FrameLayout landListLayout;

    // 상세 데이터
    private int itemIndex;
    /**
     * Member key of the item's writer, taken from setContentData. It is compared with the session
     * key to choose between the edit menu and the report link, to route the profile tap, and to
     * color comment authors.
     */
    private String writerKey;
    private String contentTitle;
    /**
     * Set only when the item's dng_yn is "Y", and passed to playMovie when the content area is
     * tapped.
     */
    private String encodeUrl;
    /**
     * True for video items; taps on rl_qcc_item_content do nothing unless this is set.
     */
    private boolean isDangerous = false;
    /**
     * Set by onSuccess and true only for a "0000" reply to request 114. onComplete reads it to
     * decide whether to close the screen.
     */
    private boolean contentDeleted = false;

    // 이전 화면 갱신
    private int commentCount;
    /**
     * Returned to the caller, together with commentCount, in the result intent built in
     * onBackPressed. commentCount is replaced by each comment load that carries bData.
     */
    private int viewCount;

    // 버튼 처리
    private long lastClickTime = 0;

    // 화면 구성
    private ImageView thumbView;
    private ImageView playIcon;
    private TextView categoryView;
    private TextView column1View;
    private TextView column2View;
    private LinearLayout columnLayout;
    private TextView titleView;
    private TextView nameView1, nameView2;
    private TextView dateView;
    private TextView countView;
    private TextView likeView;
    private TextView commentCountView;
    private WebView contentWebView;
    private TextView hashView;
    private TextView replyCountView;
    private LinearLayout writeLayout;
    private EditText commentEdit;
    private TextView writeView;

    // 댓글 구성
    private RecyclerView commentList;
    private CommentAdapter commentAdapter;
    private TextView emptyView;
    private RelativeLayout commentInfoLayout;
    private TextView commentInfoText;

    // 신고 구성
    private boolean isAdmin = false;
    private TextView reportView;
    /**
     * String resource for the report success toast. submit chooses it before sending, because the
     * reply to request 123 does not say whether a comment or the item was reported.
     */
    private int reportOkRes;

    // 댓글 공통
    private String commentMode = "ins";
    /**
     * Sent as pseq with commentMode. It is empty for a new top-level comment, the parent's rep_seq
     * for a reply, and the comment's own rep_seq for an edit or delete.
     */
    private String commentSeq = "";
    /**
     * True while the comment editor is open. onBackPressed then only collapses the editor instead
     * of leaving the screen.
     */
    private boolean isCommentEditing = false;
    /**
     * One-based comment page. loadNext step 1 resets it to 1, and the scroll listener advances it.
     */
    private int page = 1;
    /**
     * Code of the one request in flight. It selects the API path and the branch taken in onSuccess
     * and onComplete. Because it is a single field, a second request would overwrite it, and
     * isBusy prevents that.
     */
    private int requestCode;
    /**
     * Set only when the last comment page came back with exactly 20 entries, and cleared just
     * before the next page is requested.
     */
    private boolean hasMore = false;

    /**
     * Comments in display order. The adapter, the holders and onCommentMenu all index into this
     * array by list position.
     */
    private JSONArray comments = new JSONArray();

    private View footerLayout;
    private RelativeLayout contentLayout;
    private RelativeLayout moreLayout;
    private ImageView profileImage;
    private ImageView moreButton;
    /**
     * Used only to delay showing the keyboard after the editor opens.
     */
    private Handler handler = new Handler();
    private InputMethodManager inputMethodManager;
    /**
     * Posted by openCommentEditor, so commentEdit and inputMethodManager must already be assigned
     * when it runs.
     */
    private Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            inputMethodManager.showSoftInput(commentEdit, 0);
        }
    };

    // progress, download
    private boolean isBusy = false;
    /**
     * The task of the current request. cancelTask cancels it before a new request starts and again
     * after completion.
     */
    private DownloadTask downloadTask;
    /**
     * Step of the load chain. 0 sends the detail request, 1 sends comment page 1, 2 ends the chain
     * by moving to -1, and -1 makes loadNext do nothing.
     */
    private int loadStep = 0;
    private RelativeLayout progressLayout;
    private RelativeLayout dangerLayout;

    /**
     * Failure path for a null reply or unparsable JSON. It shows the network error, hides the
     * spinner and frees isBusy, but does not call loadNext, so the chain halts at the failed step.
     */
    private void onLoad() {
        QubeUtils.showNetworkError(this, true);
        progressLayout.setVisibility(View.GONE);

        isBusy = false;
        cancelTask();
    }

    /**
     * Public so callers outside the class can stop a pending request. A task that has already
     * finished is unaffected.
     */
    public void cancelTask() {
        if (downloadTask != null) downloadTask.cancel(true);
    }

    // 단계별 로딩 (0 -> 콘텐츠, 1 -> 댓글)
    private void loadNext() {
        // Trace of the chain. onCreate runs step 0, which sends the detail request and sets
        // loadStep to 1. Its onComplete runs step 1, which sends comment page 1 and sets loadStep
        // to 2. The next onComplete hits default, which sets -1 and stops. Later calls return here
        // until something resets loadStep.
        if (loadStep < 0) return;

        try {
            switch (loadStep) {
                case 0:
                    loadDetail();

                    break;
                case 1:
                    page = 1;
                    loadComments();

                    break;
                default:
                    loadStep = -1;
            }

            // Skipped once loadStep is -1, so the chain stays stopped instead of counting back up
            // to 0.
            if (loadStep >= 0) loadStep++;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Qcc 컨텐츠 불러오기
    private void loadDetail() {
        // While another request is busy, this call is dropped with no retry. The chain still
        // advances loadStep, so a dropped step is never sent.
        if (!isBusy) {
            cancelTask();

            isBusy = true;
            // list_gbn=1 is also sent by the delete request. Only itemIndex varies between detail
            // loads.
            String param = new StringBuffer()
                    .append("mem_key=" + session.getMemberKey())
                    .append("&enc_key=" + session.getEncKey(M_QccDetailActivity.this))
                    .append("&idx=" + itemIndex)
                    .append("&list_gbn=1").toString();

            requestCode = 110;
            downloadTask = new DownloadTask(this, false, param);
            downloadTask.execute(ApiHelper.buildApiPath(requestCode));
        }
    }

    // 댓글 목록 불러오기
    private void loadComments() {
        // The bottom loading footer is shown even when the busy guard drops the request. onSuccess
        // hides it again only for a request 111 reply.
        footerLayout.setVisibility(View.VISIBLE);

        if (!isBusy) {
            cancelTask();

            isBusy = true;
            // PageSize=20 must match the count of 20 that setCommentData uses to decide whether
            // another page may exist.
            String param = new StringBuffer()
                    .append("mem_key=" + session.getMemberKey())
                    .append("&enc_key=" + session.getEncKey(M_QccDetailActivity.this))
                    .append("&pidx=" + itemIndex)
                    .append("&Page=" + page)
                    .append("&PageSize=20").toString();

            requestCode = 111;
            downloadTask = new DownloadTask(this, false, param);
            downloadTask.execute(ApiHelper.buildApiPath(requestCode));
        }
    }

    // 콘텐츠 삭제
    private void loadContentAt(int idx) {
        // Deletes the item with the given index through request 114. onComplete closes the screen
        // only if onSuccess saw "0000".
        if (!isBusy) {
            cancelTask();

            isBusy = true;
            String param = new StringBuffer()
                    .append("mem_key=" + session.getMemberKey())
                    .append("&enc_key=" + session.getEncKey(M_QccDetailActivity.this))
                    .append("&pidx=" + idx)
                    .append("&list_gbn=1").toString();

            requestCode = 114;
            downloadTask = new DownloadTask(this, false, param);
            downloadTask.execute(ApiHelper.buildApiPath(requestCode));
        }
    }

    /**
     * Dispatches on requestCode, which still holds the code of the request that produced this
     * reply. Result "0000" means success. The other codes handled here either show the server's
     * msg text or fall back to the generic network error toast.
     */
    @Override
    public void onSuccess(String result) {
        // 예외 처리
        if (result == null) {
            // A null reply is treated like a network failure, and the request-specific handling
            // below is skipped.
            onLoad();
            return;
        }

        try {
            JSONObject json = new JSONObject(result);
            MessageDialog dialog;
            Toast toast;

            switch (requestCode) {
                case 110: // 콘텐츠 불러오기
                    // On success the item fields are filled in. Result 1009 shows a blocking
                    // dialog, and any other code only shows a toast, leaving the screen empty.
                    if (json.getString("result").equals("0000")) {
                        // 성공시
                        setContentData(json);
                    } else if (json.getString("result").equals("1009")) {
                        // Not cancellable, and OK finishes the activity, because nothing can be
                        // shown without the item.
                        dialog = new MessageDialog();
                        dialog.setMessage(json.getString("msg"));
                        dialog.setCancelable(false);
                        dialog.setPositiveButton((android.R.string.ok), new MessageDialog.ButtonClickListener() {

                            @Override
                            public void onButtonClick() {
                                finish();
                            }
                        });

                        dialog.show(getFragmentManager(), "");
                    } else {
                        toast = Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    break;

                case 111: // 댓글 불러오기
                    // The footer is hidden before the result is checked. The progress overlay
                    // shown since onCreate is hidden only here, so the first load appears finished
                    // only after comments arrive.
                    footerLayout.setVisibility(View.GONE);

                    if (json.getString("result").equals("0000")) {
                        setCommentData(json);
                    } else {
                        toast = Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    progressLayout.setVisibility(View.GONE);

                    break;

                case 112: // 댓글 전송
                case 114: // 콘텐츠 삭제
                    // Codes 1010 and 1007 show the server's message with an OK button that only
                    // dismisses. Other non-success codes get the generic toast, and "0000" shows
                    // nothing.
                    if (json.getString("result").equals("1010") || json.getString("result").equals("1007")) {
                        dialog = new MessageDialog();
                        dialog.setMessage(json.getString("msg"));
                        dialog.setCancelable(false);
                        dialog.setPositiveButton((android.R.string.ok), new MessageDialog.ButtonClickListener() {

                            @Override
                            public void onButtonClick() {
                            }
                        });

                        dialog.show(getFragmentManager(), "");
                    } else if (!json.getString("result").equals("0000")) {
                        toast = Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    // Evaluated for both 112 and 114 replies, but true only for a successful
                    // deletion.
                    contentDeleted = requestCode == 114 && json.getString("result").equals("0000");

                    break;

                case 123: // 신고 보내기
                    if (json.getString("result").equals("0000")) {
                        // Success uses the toast chosen in submit, and code 1008 shows the
                        // server's own message.
                        Toast.makeText(this, reportOkRes, Toast.LENGTH_LONG ).show();
                    } else if (json.getString("result").equals("1008")) {
                        Toast.makeText(this, json.getString("msg"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG ).show();
                    }

                    break;
            }

        } catch (JSONException jsonException) {
            // Malformed JSON goes to onLoad. Any other exception, such as a view update failing,
            // only hides the spinner and logs.
            onLoad();
        } catch (Exception e) {
            progressLayout.setVisibility(View.GONE);
            Log.e("M_QccDetailActivity", "updateFromDownload() e = " + e.toString());
        }
    }

    @Override
    public void onError(String error) {
    }

    @Override
    public void onProgress(int requestCode, int progress) {

    }

    /**
     * Frees the request slot first, so that loadNext and later clicks can start new requests.
     * After request 112 the chain is rewound to step 1, so page 1 is reloaded with the new, edited
     * or deleted comment. Once the first load has finished, loadStep is -1 and loadNext does
     * nothing for other codes.
     */
    @Override
    public void onComplete() {
        isBusy = false;
        cancelTask();

        if (requestCode == 112) loadStep = 1; // 전송 후 새로고침 요청

        loadNext();

        // Checked after loadNext. With loadStep at -1 this starts no request, and the screen then
        // finishes with result code 114 instead of RESULT_OK.
        if (requestCode == 114 && contentDeleted) {
            // 콘텐츠 삭제 요청이 성공한 경우
            setResult(114);
            finish();
        }
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onBackPressed() {
        // Nothing happens while canLeavePlayer returns false.
        if (canLeavePlayer()) {
            // With the editor open, back discards the typed text and restores the write button
            // instead of leaving.
            if (isCommentEditing) {
                isCommentEditing = false;
                commentEdit.setText("");
                writeLayout.setVisibility(View.GONE);
                writeView.setVisibility(View.VISIBLE);
            } else {
                // Hands the latest view and comment counts back so the calling screen can update
                // its row.
                Intent intent = new Intent();
                intent.putExtra("viewCount", viewCount);
                intent.putExtra("commentCount", commentCount);
                setResult(RESULT_OK, intent);

                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The item index is required; without it the activity finishes before any view is looked
        // up.
        super.onCreate(savedInstanceState);

        session = MemberSession.getInstance();

        if (getIntent().hasExtra("intent_qcc_index")) {
            itemIndex = getIntent().getIntExtra("intent_qcc_index", 0);
            // The video layout is used when the dng flag is missing or "Y". For example, "N"
            // selects the plain layout.
            if (!getIntent().hasExtra("intent_qcc_dng_yn") || (getIntent().hasExtra("intent_qcc_dng_yn") && "Y".equals(getIntent().getStringExtra("intent_qcc_dng_yn")))) {
                setContentView(R.layout.activity_m_qcc_detail_dng);
            } else {
                setContentView(R.layout.activity_m_qcc_detail);
            }
        } else {
            finish();
            return;
        }

        // Qcc 리스트 fragment
        landListFragment = new QccLandListFragment();
        // The list fragment is always attached but only shown on tablets in landscape.
        // onConfigurationChanged keeps that rule after rotation.
        landListLayout = findViewById(R.id.fr_land_list);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fr_land_list, landListFragment);
        fragmentTransaction.commit();

        if (QubeUtils.isTablet(this) && QubeUtils.isLandscape(this)) {
            landListLayout.setVisibility(View.VISIBLE);
        } else {
            landListLayout.setVisibility(View.GONE);
        }

        findViewById(R.id.ibtn_close).setOnClickListener(M_QccDetailActivity.this);


        reportView = findViewById(R.id.tv_title_report);
        reportView.setOnClickListener(M_QccDetailActivity.this);

        // content (이미지,텍스트,마스터)
        contentLayout = findViewById(R.id.rl_qcc_item_content);
        contentLayout.setOnClickListener(M_QccDetailActivity.this);
        
        dangerLayout = findViewById(R.id.rl_qcc_dng_content);

        thumbView = findViewById(R.id.iv_qcc_item_thumb);
        playIcon = findViewById(R.id.iv_qcc_item_play);
        categoryView = findViewById(R.id.tv_qcc_item_category);

        columnLayout = findViewById(R.id.ll_qcc_item_column);
        column1View = findViewById(R.id.tv_qcc_item_column1);
        column2View = findViewById(R.id.tv_qcc_item_column2);
        findViewById(R.id.ll_qcc_item_master).setOnClickListener(M_QccDetailActivity.this);

        profileImage = findViewById(R.id.iv_qcc_item_profile);

        titleView = findViewById(R.id.tv_qcc_item_title);
        nameView1 = findViewById(R.id.tv_qcc_item_name1);
        nameView2 = findViewById(R.id.tv_qcc_item_name2);
        dateView = findViewById(R.id.tv_qcc_item_date);
        countView = findViewById(R.id.tv_qcc_item_count);
        likeView = findViewById(R.id.tv_qcc_item_like);
        commentCountView = findViewById(R.id.tv_qcc_item_comment);

        moreButton = findViewById(R.id.iv_qcc_item_more);
        moreLayout = findViewById(R.id.rl_qcc_item_more);
        moreLayout.setOnClickListener(M_QccDetailActivity.this);

        contentWebView = findViewById(R.id.wv_qcc_item_content);
        hashView = findViewById(R.id.tv_qcc_item_hash);

        // comment write
        replyCountView = findViewById(R.id.tv_qcc_comment_count);

        writeLayout = findViewById(R.id.ll_qcc_comment_write_layout);
        commentEdit = findViewById(R.id.et_qcc_comment_write);
        // Focus goes to the comment field, though the field's write layout starts out hidden until
        // openCommentEditor shows it.
        commentEdit.requestFocus();

        writeView = findViewById(R.id.tv_qcc_comment_write);
        writeView.setOnClickListener(M_QccDetailActivity.this);
        findViewById(R.id.tv_qcc_comment_send).setOnClickListener(M_QccDetailActivity.this);
        findViewById(R.id.ll_qcc_comment_down).setOnClickListener(M_QccDetailActivity.this);

        commentList = findViewById(R.id.rv_qcc_comment_list);
        // Comment rows live inside a NestedScrollView, so paging is driven by the outer scroll
        // view's position, not by the RecyclerView.
        commentList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(M_QccDetailActivity.this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        commentAdapter = new CommentAdapter();
        commentList.setAdapter(commentAdapter);
        commentList.setLayoutManager(layoutManager);
        NestedScrollView nestedScrollView = findViewById(R.id.sv_qcc_item_detail);
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Fires only at the exact bottom. For example, with child height 3000 and viewport
                // 1200, scrollY must be 1800.
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    if (hasMore && !isBusy) {
                        // Cleared before the request so repeated bottom scroll events do not ask
                        // for further pages. setCommentData sets it again only after a full page
                        // of 20.
                        hasMore = false;
                        page++;
                        loadComments();
                    }
                }
            }
        });
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(M_QccDetailActivity.this, LinearLayoutManager.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(M_QccDetailActivity.this, R.drawable.divider_gray));
        commentList.addItemDecoration(dividerItemDecoration);

        emptyView = findViewById(R.id.tv_qcc_comment_list_none);

        commentInfoLayout = findViewById(R.id.rl_qcc_comment_info);
        commentInfoLayout.setOnClickListener(M_QccDetailActivity.this);
        commentInfoText = findViewById(R.id.tv_qcc_comment_info);

        footerLayout = findViewById(R.id.footer);
        footerLayout.setVisibility(View.GONE);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        progressLayout = findViewById(R.id.rl_progress);
        // The overlay stays up across both chain steps and is hidden by the reply to the comment
        // request.
        progressLayout.setVisibility(View.VISIBLE);
        // Starts the chain at step 0 with the detail request.
        loadNext();
    }
    
    /**
     * Replaces the shown item in place. setContentView discards every view, so all references and
     * listeners from onCreate must be looked up and set again on the new layout.
     */
    public void openDetail(int idx, boolean isDng) {
        itemIndex = idx;
        // Here the caller decides the layout directly instead of reading the dng intent extra.
        setContentView(isDng? R.layout.activity_m_qcc_detail_dng : R.layout.activity_m_qcc_detail);

        // Qcc 리스트 fragment
        if (landListFragment == null) landListFragment = new QccLandListFragment();
        landListFragment.setSkipNextSelect(true);
        landListLayout = findViewById(R.id.fr_land_list);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fr_land_list, landListFragment);
        fragmentTransaction.detach(landListFragment);
        fragmentTransaction.attach(landListFragment);
        fragmentTransaction.commit();

        if (QubeUtils.isTablet(this) && QubeUtils.isLandscape(this)) {
            landListLayout.setVisibility(View.VISIBLE);
        } else {
            landListLayout.setVisibility(View.GONE);
        }

        findViewById(R.id.ibtn_close).setOnClickListener(M_QccDetailActivity.this);


        reportView = findViewById(R.id.tv_title_report);
        reportView.setOnClickListener(M_QccDetailActivity.this);

        // content (이미지,텍스트,마스터)
        contentLayout = findViewById(R.id.rl_qcc_item_content);
        contentLayout.setOnClickListener(M_QccDetailActivity.this);

        dangerLayout = findViewById(R.id.rl_qcc_dng_content);

        thumbView = findViewById(R.id.iv_qcc_item_thumb);
        playIcon = findViewById(R.id.iv_qcc_item_play);
        categoryView = findViewById(R.id.tv_qcc_item_category);

        columnLayout = findViewById(R.id.ll_qcc_item_column);
        column1View = findViewById(R.id.tv_qcc_item_column1);
        column2View = findViewById(R.id.tv_qcc_item_column2);
        findViewById(R.id.ll_qcc_item_master).setOnClickListener(M_QccDetailActivity.this);

        profileImage = findViewById(R.id.iv_qcc_item_profile);

        titleView = findViewById(R.id.tv_qcc_item_title);
        nameView1 = findViewById(R.id.tv_qcc_item_name1);
        nameView2 = findViewById(R.id.tv_qcc_item_name2);
        dateView = findViewById(R.id.tv_qcc_item_date);
        countView = findViewById(R.id.tv_qcc_item_count);
        likeView = findViewById(R.id.tv_qcc_item_like);
        commentCountView = findViewById(R.id.tv_qcc_item_comment);

        moreButton = findViewById(R.id.iv_qcc_item_more);
        moreLayout = findViewById(R.id.rl_qcc_item_more);
        moreLayout.setOnClickListener(M_QccDetailActivity.this);

        contentWebView = findViewById(R.id.wv_qcc_item_content);
        hashView = findViewById(R.id.tv_qcc_item_hash);

        // comment write
        replyCountView = findViewById(R.id.tv_qcc_comment_count);

        writeLayout = findViewById(R.id.ll_qcc_comment_write_layout);
        commentEdit = findViewById(R.id.et_qcc_comment_write);
        commentEdit.requestFocus();

        writeView = findViewById(R.id.tv_qcc_comment_write);
        writeView.setOnClickListener(M_QccDetailActivity.this);
        findViewById(R.id.tv_qcc_comment_send).setOnClickListener(M_QccDetailActivity.this);
        findViewById(R.id.ll_qcc_comment_down).setOnClickListener(M_QccDetailActivity.this);

        commentList = findViewById(R.id.rv_qcc_comment_list);
        commentList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(M_QccDetailActivity.this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        commentAdapter = new CommentAdapter();
        commentList.setAdapter(commentAdapter);
        commentList.setLayoutManager(layoutManager);
        NestedScrollView nestedScrollView = findViewById(R.id.sv_qcc_item_detail);
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    if (hasMore && !isBusy) {
                        hasMore = false;
                        page++;
                        loadComments();
                    }
                }
            }
        });
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(M_QccDetailActivity.this, LinearLayoutManager.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(M_QccDetailActivity.this, R.drawable.divider_gray));
        commentList.addItemDecoration(dividerItemDecoration);

        emptyView = findViewById(R.id.tv_qcc_comment_list_none);

        commentInfoLayout = findViewById(R.id.rl_qcc_comment_info);
        commentInfoLayout.setOnClickListener(M_QccDetailActivity.this);
        commentInfoText = findViewById(R.id.tv_qcc_comment_info);

        footerLayout = findViewById(R.id.footer);
        footerLayout.setVisibility(View.GONE);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        progressLayout = findViewById(R.id.rl_progress);
        progressLayout.setVisibility(View.VISIBLE);
        // The chain has ended (-1) by now, so it must be reset to 0 or loadNext would do nothing.
        loadStep = 0;
        loadNext();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads the detail whatever the result, for example after the edit screen returns. With
        // loadStep at -1, its completion does not reload comments, and the call is dropped if a
        // request is busy.
        loadDetail();
    }

    @Override
    public void onClick(View v) {
        // Taps within 500 ms of the last accepted tap are ignored. For example, taps at 1000 ms
        // and 1300 ms give a gap of 300, so the second is dropped.
        long curTime = System.currentTimeMillis();
        long gapTime = curTime - lastClickTime;
        if (gapTime < 500) return;

        lastClickTime = curTime;
        // The tap time is recorded before this check, so a tap rejected while busy still starts a
        // new 500 ms window.
        if (isBusy) return;

        String text = "";

        switch (v.getId()) {
            case R.id.tv_title_report: // 게시글 신고
                QccReportDialogFragment dialog = new QccReportDialogFragment();
                // Category 1 marks an item report against itemIndex; comment reports use category
                // 0 in onCommentMenu.
                dialog.setReportTarget(this, 1, itemIndex);
                dialog.show(getFragmentManager(), "");

                break;

            case R.id.ibtn_close: // 팝업 닫기
                // Clearing the flag first makes onBackPressed leave the screen even with the
                // editor open.
                isCommentEditing = false;
                onBackPressed();

                break;

            case R.id.rl_qcc_item_content: // 콘텐츠 상세
                // Only video items respond, and playback needs a network connection.
                if (isDangerous) {
                    ConnectivityManager connectivityManager = (ConnectivityManager)M_QccDetailActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                    if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                        MessageDialog dialog1 = new MessageDialog();
                        dialog1.setMessageRes(R.string.error_network_1);
                        dialog1.setPositiveButton((android.R.string.ok), new MessageDialog.ButtonClickListener() {

                            @Override
                            public void onButtonClick() {

                            }
                        });

                        dialog1.show(getFragmentManager(), "");
                    } else {
                        // Wi-Fi가 아니면 재생 전에 확인
                        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                            // On mobile data the user must confirm first. Only OK swaps in the
                            // player area and starts playback, while cancel does nothing.
                            MessageDialog dialog1 = new MessageDialog();
                            dialog1.setMessageRes(R.string.qcc_network_alert);
                            dialog1.setPositiveButton((android.R.string.ok), new MessageDialog.ButtonClickListener() {

                                @Override
                                public void onButtonClick() {
                                    // The content card is hidden and the player area shown before
                                    // playMovie starts.
                                    contentLayout.setVisibility(View.GONE);
                                    dangerLayout.setVisibility(View.VISIBLE);
                                    playMovie(Uri.parse(encodeUrl));
                                }
                            });

                            dialog1.setNegativeButton(R.string.cancel, new MessageDialog.ButtonClickListener() {

                                @Override
                                public void onButtonClick() {

                                }
                            });

                            dialog1.show(getFragmentManager(), "");
                        } else {
                            contentLayout.setVisibility(View.GONE);
                            dangerLayout.setVisibility(View.VISIBLE);
                            playMovie(Uri.parse(encodeUrl));
                        }
                    }
                }

                break;

            case R.id.ll_qcc_item_master: // 마스터 프로필
                Intent intent;

                // The viewer's own profile opens M_MyViewActivity without a key. Any other writer
                // opens M_MasterViewActivity with writerKey.
                if (session.getMemberKey().equals(writerKey)) {
                    intent = new Intent(M_QccDetailActivity.this, M_MyViewActivity.class);
                } else {
                    intent = new Intent(M_QccDetailActivity.this, M_MasterViewActivity.class);
                    intent.putExtra("intent_member_key", writerKey);
                }

                startActivity(intent);

                break;

            case R.id.rl_qcc_item_more: // 게시글 메뉴 (수정, 삭제)
                showMoreMenu(moreButton);

                break;

            case R.id.tv_qcc_comment_write: // 댓글 입력 (쓰기 버튼으로)
                // A plain new comment has no reply or edit banner, so the banner is hidden and the
                // editor opens empty in "ins" mode.
                commentInfoLayout.setVisibility(View.GONE);
                openCommentEditor("ins", "", "");

                break;

            case R.id.tv_qcc_comment_send: // 댓글 전송
                // The text is checked in order: empty after trimming, then blocked words, then
                // length. Each failure returns before anything is sent.
                text = commentEdit.getText().toString();
                if (TextUtils.isEmpty(text.trim()) == true) {
                    Toast.makeText(this, getString(R.string.qcc_reply_error), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Non-empty output from extractTags is listed under the filter error and stops
                // sending. An empty result means no cached word matched.
                String wordFilteredMsg = QubeUtils.extractTags(text.trim(), WordList.getCachedWords());
                if (wordFilteredMsg.length() > 0) {
                    MessageDialog wordFilterDialog = new MessageDialog();
                    wordFilterDialog.setMessage(getString(R.string.error_word_filter) + "\n" + wordFilteredMsg);
                    wordFilterDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                        }
                    });
                    wordFilterDialog.show(getFragmentManager(), "");
                    return;
                } else if (text.length() > 300) {
                    Toast.makeText(this, getString(R.string.qcc_reply_error_over), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Uses the mode and sequence set when the editor opened. The text has already been
                // read, so clearing the field in closeEditor is harmless.
                sendCommentAction(text, commentMode, commentSeq);

                // Goes through onBackPressed, which, with isCommentEditing true, only collapses
                // the editor.
                closeEditor();

                break;

            case R.id.ll_qcc_comment_down: // 댓글 닫기
                closeEditor();

                break;

            case R.id.rl_qcc_comment_info: // 댓글 입력 (입력창으로)
                commentInfoLayout.setVisibility(View.GONE);
                // Keeps the typed text but resets mode to "ins" and sequence to empty, so a
                // pending reply or edit becomes a new top-level comment.
                openCommentEditor("ins", "", commentEdit.getText().toString());

                break;

            default:
        }
    }

    // 태블릿 가로 화면에서만 목록 표시 (전체 화면 재생 중 제외)
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Phones ignore this. On tablets, portrait hides the list and landscape shows it.
        super.onConfigurationChanged(newConfig);

        if (QubeUtils.isTablet(this)) {
            if (QubeUtils.isLandscape(this)) {
                // Any non-zero system UI flag is taken as full-screen playback, and the list is
                // left as it is.
                boolean isFullSize = getWindow().getDecorView().getSystemUiVisibility() != 0;
                if (isFullSize) return;
                landListLayout.setVisibility(View.VISIBLE);
            } else {
                landListLayout.setVisibility(View.GONE);
            }
        }
    }

    // 수정, 삭제
    private void showMoreMenu(View sender) {
        // Item ids 1 and 2 are the ids onContentMenu switches on, so changing one requires
        // changing the other.
        PopupMenu popupMenu = new PopupMenu(this, sender);
        Menu menu = popupMenu.getMenu();
        menu.add(Menu.NONE, 1, 0, getString(R.string.qcc_modify));
        menu.add(Menu.NONE, 2, 0, getString(R.string.qcc_delete));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int menuType = item.getItemId();

                onContentMenu(menuType);

                // Returning false leaves the click unconsumed. The menu still dismisses, and the
                // action has already run.
                return false;
            }
        });

        popupMenu.show(); //메뉴보여주기
    }

    // 수정, 신고, 삭제, 답글 달기
    private void showCommentMenu(View sender, final int position, boolean isHidden, boolean isWriter) {
        // Reply is offered when dph is "1" and edit only to the comment's writer. Delete goes to
        // the writer or an admin, and report goes to anyone but the writer. Copy and cancel always
        // appear.
        PopupMenu popupMenu = new PopupMenu(this, sender);
        Menu menu = popupMenu.getMenu();
        if (isHidden) menu.add(Menu.NONE, 1, 0, getString(R.string.reply_comment));
        if (isWriter) menu.add(Menu.NONE, 2, 0, getString(R.string.modify));
        menu.add(Menu.NONE, 3, 0, getString(R.string.copy));
        if (isWriter || isAdmin) menu.add(Menu.NONE, 4, 0, getString(R.string.delete));
        if (!isWriter) menu.add(Menu.NONE, 5, 0, getString(R.string.report));
        // Id 6 has no case in onCommentMenu, so choosing it only closes the popup.
        menu.add(Menu.NONE, 6, 0, getString(R.string.cancel));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onCommentMenu(item.getItemId(), position);

                return false;
            }
        });

        popupMenu.show();
    }

    // 댓글 처리 (수정,신고,삭제,복사,답글)
    private void onCommentMenu(int view, final int position) {
        // The position is the adapter position bound when the row was last shown. Any failure,
        // such as a missing key, is swallowed and the menu action does nothing.
        try {
            JSONObject comment = comments.getJSONObject(position);

            switch (view) {
                case 1:
                    // 답글 달기
                    commentInfoLayout.setVisibility(View.VISIBLE);
                    // Replies are inserts whose sequence is the parent's rep_seq. The editor is
                    // prefilled with "@" plus the author name and a space, which onBindViewHolder
                    // later highlights.
                    commentInfoText.setText(R.string.qcc_reply_write);
                    openCommentEditor("ins", comment.getString("rep_seq"), "@" + comment.getString("mem_nm") + " ");

                    break;

                case 2:
                    // 수정하기
                    commentInfoLayout.setVisibility(View.VISIBLE);
                    // rep_cont is stored URL-encoded, so it is decoded before editing. It is
                    // re-encoded in sendCommentAction.
                    commentInfoText.setText(R.string.qcc_reply_modify);

                    openCommentEditor("upd", comment.getString("rep_seq"), URLDecoder.decode(comment.getString("rep_cont"), "UTF-8"));

                    break;

                case 3:
                    // 복사하기
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // The decoded text is copied, so the clipboard holds what the user sees.
                    ClipData clipData = ClipData.newPlainText("", URLDecoder.decode(comment.getString("rep_cont"), "UTF-8"));
                    clipboardManager.setPrimaryClip(clipData);

                    break;

                case 4:
                    // 삭제하기
                    final String repSeq = comment.getString("rep_seq");

                    // Deletion is sent only after confirmation, as mode "del" with empty text. Its
                    // completion reloads the list from page 1.
                    MessageDialog dialog1 = new MessageDialog();
                    dialog1.setMessage(getString(R.string.qcc_reply_delete));
                    dialog1.setPositiveButton(R.string.yes, new MessageDialog.ButtonClickListener() {

                        @Override
                        public void onButtonClick() {
                            sendCommentAction("", "del", repSeq);
                        }
                    });

                    dialog1.setNegativeButton(R.string.no, new MessageDialog.ButtonClickListener() {

                        @Override
                        public void onButtonClick() {

                        }
                    });

                    dialog1.show(getFragmentManager(), "");

                    break;

                case 5:
                    // 신고하기
                    QccReportDialogFragment dialog = new QccReportDialogFragment();
                    // rep_seq is read as an int here, while the other cases read it as a string.
                    int qccCommentIdx = comment.getInt("rep_seq");
                    dialog.setReportTarget(this, 0, qccCommentIdx);
                    dialog.show(getFragmentManager(), "");

                    break;

            }

        } catch (Exception e) {

        }
    }

    // 서버에 불러온 데이터 처리
    private void setCommentData(JSONObject json) {
        // Applies the reply to request 111. Totals come from bData, and rows come from aData.
        try {
            if (json.has("bData")) {
                // The total comes from bData, not from the number of rows. The admin flag set here
                // controls the delete menu entry and the report counts drawn by the adapter.
                commentCount = json.getJSONObject("bData").getInt("tot_cnt");
                replyCountView.setText(Html.fromHtml(String.format(getString(R.string.qcc_reply_total), QubeUtils.formatNumber(commentCount))));
                commentCountView.setText("(" + QubeUtils.formatNumber(commentCount) + ")");
                isAdmin = json.getJSONObject("bData").getString("adm_yn").equals("Y");
            } else {
                // A first page without bData means zero comments. On later pages, the previous
                // totals are kept.
                if (page == 1) {
                    commentCount = 0;
                    replyCountView.setText(Html.fromHtml(String.format(getString(R.string.qcc_reply_total), QubeUtils.formatNumber(commentCount))));
                    commentCountView.setText("(" + QubeUtils.formatNumber(commentCount) + ")");
                }
            }

            // Page 1 replaces the array, and later pages append to it. Another page is allowed
            // only after a full 20: with 45 comments, pages 1 and 2 set hasMore and page 3's 5
            // rows leave it false.
            if (json.has("aData")) {
                JSONArray datas = json.getJSONArray("aData");
                if (page == 1) {
                    comments = datas;
                } else {
                    int len = datas.length();
                    for (int i = 0; i < len; i++) {
                        comments.put(datas.getJSONObject(i));
                    }
                }

                // paging 요청
                if (datas.length() == 20) hasMore = true;

                emptyView.setVisibility(View.GONE);
                commentList.setVisibility(View.VISIBLE);

                commentAdapter.notifyDataSetChanged();

            } else {
                // A missing aData on a later page leaves the existing list visible. Only page 1
                // switches to the empty notice.
                if (page == 1) {
                    commentList.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            Log.e("M_QccDetailActivity", "setComment() e = " + e.toString());
        }
    }

    // 서버에 불러온 컨텐츠 데이터 처리
    private void setContentData(final JSONObject json) {
        // Applies the reply to request 110 using only the first aData entry. Any missing key or
        // bad value stops filling at that point, and the fields after it keep their old values.
        try {
            if (json.has("aData") == true) {
                JSONObject data = json.getJSONArray("aData").getJSONObject(0);

                writerKey = data.getString("mem_key");
                contentTitle = data.getString("title");
                String uniName = data.getString("uni_nm");
                String className = data.getString("cls_nm");
                String masterName = data.getString("mem_nm");

                landListFragment.addSearchPage(writerKey);

                // Video items show the play icon and keep the stream address. Text items show a
                // two-line column built from the school name and the title.
                if (data.getString("dng_yn").equals("Y")) {
                    isDangerous = true;

                    columnLayout.setVisibility(View.GONE);
                    playIcon.setVisibility(View.VISIBLE);

                    encodeUrl = data.getString("encode_url") ;
                } else {
                    isDangerous = false;

                    playIcon.setVisibility(View.GONE);
                    columnLayout.setVisibility(View.VISIBLE);

                    column1View.setText(uniName + " " + getString(R.string.qcc_column_master));
                    column2View.setText("<" + contentTitle + ">");
                }

                // A thumbnail hides the text column even for non-video items, so the image takes
                // its place.
                String url = data.getString("img");
                if (TextUtils.isEmpty(url) == false) {
                    columnLayout.setVisibility(View.GONE);
                    Glide.with(M_QccDetailActivity.this).load(url).apply(RequestOptions.centerCropTransform()).into(thumbView);
                }

                categoryView.setText(data.getString("cat_nm"));
                // Color.parseColor throws on a malformed cat_color, which ends the method in the
                // catch below with the remaining fields unset.
                categoryView.setBackgroundColor(Color.parseColor(data.getString("cat_color")));

                url = data.getString("mem_img");
                // A real photo gets 1 dp of padding, and the default picture gets none.
                if (TextUtils.isEmpty(url) == false) {
                    Glide.with(M_QccDetailActivity.this).load(url).apply(RequestOptions.circleCropTransform()).into(profileImage);
                    profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
                } else {
                    Glide.with(M_QccDetailActivity.this).load(R.drawable.none_profile).apply(RequestOptions.circleCropTransform()).into(profileImage);
                    profileImage.setPadding(0, 0, 0, 0);
                }

                // The writer sees the edit and delete menu. Everyone else sees the report link
                // instead.
                if (session.getMemberKey().equals(writerKey)) {
                    moreLayout.setVisibility(View.VISIBLE);
                    reportView.setVisibility(View.GONE);
                } else {
                    moreLayout.setVisibility(View.GONE);
                    reportView.setVisibility(View.VISIBLE);
                }

                // The name font shrinks with the combined length. For example, 15 + 14 = 29
                // characters gives 11 sp, 30 or more gives 10 sp, and 27 or fewer keeps 12 sp.
                String column1 = uniName + " " + className;
                String column2 = masterName + " 마스터";

                titleView.setText(contentTitle);
                nameView1.setText(column1);
                nameView2.setText(column2);
                int textSize = 12;
                if (column1.length() + column2.length() > 29) {
                    textSize = 10;
                } else if (column1.length() + column2.length() > 27) {
                    textSize = 11;
                }

                nameView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                nameView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                // Kept in a field so onBackPressed can return it to the caller.
                viewCount = data.getInt("hit_cnt");
                dateView.setText(data.getString("reg_dt"));
                countView.setText(QubeUtils.formatNumber(viewCount));
                likeView.setText(QubeUtils.formatNumber(data.getInt("like_cnt")));
                commentCountView.setText("(" + QubeUtils.formatNumber(data.getInt("rep_cnt")) + ")");

                String content = URLDecoder.decode(data.getString("content"), "UTF-8");

                // 본문 이미지를 이미지 보기 링크로 감싸고 이미지 주소 목록 저장
                StringBuilder contentUrl = new StringBuilder();
                // Each img tag is wrapped in a link to the in-app image viewer. For example,
                // "a<img src='x.png'>b" becomes "a", then the anchor, the tag and "</a>", then
                // "b", with "x.png" stored at index 0. The loop ends when no "<img" remains in the
                // unprocessed tail.
                ArrayList<String> contentImages = new ArrayList<>();
                int idx = 0;

                while (content.indexOf("<img") >= 0) {
                    contentUrl.append(content.substring(0, content.indexOf("<img")));

                    String img = content.substring(content.indexOf("<img"));
                    String src = img.substring(img.indexOf("src=") + 4);
                    // The character after "src=" is taken as the quote, and the address runs to
                    // the next identical character. For src="p.jpg" that gives p.jpg.
                    contentImages.add(src.substring(1, src.indexOf(src.charAt(0), 1)));

                    // idx is the position of this image in contentImages, so the viewer can find
                    // its address in the list stored below.
                    contentUrl.append("<a href='qube://qcc_image?title=" + TextUtils.htmlEncode(contentTitle) + "&idx=" + idx + "'>");
                    contentUrl.append(img.substring(0, img.indexOf(">") + 1));
                    contentUrl.append("</a>");

                    content = img.substring(img.indexOf(">") + 1);
                    idx++;
                }
                // Stored in the session after the loop, so the list indices match the idx values
                // in the generated links.
                session.setCategoryNames(contentImages);
                contentUrl.append(content);
                // A null base URL leaves relative addresses without a base, so only absolute image
                // sources resolve.
                contentWebView.loadDataWithBaseURL(null, contentUrl.toString(), "text/html; charset=UTF-8", "UTF-8", null);

                // 해쉬태그 검색
                String[] tags = (data.getString("hash_tag")).split(" #");
                // hash_tag is split on " #", and the "#" lost in the split is restored. For
                // example, "#a #b" splits to "#a" and "b", then becomes "#a #b". The first piece
                // keeps whatever prefix it already had.
                for (int i = 1; i < tags.length; i++ ) {
                    if (TextUtils.isEmpty(tags[i]) == false) tags[i] = "#" + tags[i];
                }
                String tag = "";
                for (int i = 0; i < tags.length; i++) {
                    if (TextUtils.isEmpty(tags[i]) == false) {
                        tag = tag + tags[i] + " ";
                    }
                }

                // The trailing space from the join is removed. The tag line stays hidden when no
                // tags remain.
                if (TextUtils.isEmpty(tag) == false) {
                    tag = tag.substring(0, tag.length() - 1);

                    hashView.setText(tag);
                    hashView.setVisibility(View.VISIBLE);

                    linkifyTags(hashView, tag);
                }

                // Set from rep_cnt for now. A later comment reply replaces it with bData's
                // tot_cnt.
                replyCountView.setText(Html.fromHtml(String.format(getString(R.string.qcc_reply_total), QubeUtils.formatNumber(data.getInt("rep_cnt")))));
            }

        } catch (Exception e) {
            Log.e("M_QccDetailActivity", "setContentData() e = " + e.toString());
        }
    }

    // 해쉬태그 분석 및 setLinks
    private void linkifyTags(TextView textView, String hashTag) {
        // Splits the text the same way setContentData did, so each pattern matches one displayed
        // tag. Pattern.quote makes characters such as "+" match literally. Because the transform
        // filter returns an empty string, each link's address is the scheme string itself, which
        // already ends with that tag.
        String[] tags = hashTag.split(" #");
        Pattern[] patterns = new Pattern[tags.length];

        Linkify.TransformFilter filter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return "";
            }
        };

        for (int i = 1; i < tags.length; i++ ) {
            if (TextUtils.isEmpty(tags[i]) == false) tags[i] = "#" + tags[i];
        }

        for (int i = 0; i < tags.length; i++) {
            patterns[i] = Pattern.compile(Pattern.quote(tags[i]));
            Linkify.addLinks(textView, patterns[i], "qube://qcc_search_m?intent_qcc_hashtag=" + tags[i], null, filter);
        }
    }

    // 서버에 신고 전송 (category=0 -> 댓글 신고, category=1 -> 컨텐츠 신고)
    @Override
    public void submit(int category, int item, String reason, int id) {

        // The success toast is picked before sending. The dialog's item becomes int_gbn and its id
        // becomes the target sequence in sendComment's argument order.
        reportOkRes = category == 0 ? R.string.qcc_report_comment_ok : R.string.qcc_report_content_ok;
        this.sendComment(category, id, item, reason);
    }

    /**
     * Sends a report, not a comment. Category 0 targets a comment by rep_seq with pidx 0, and any
     * other category targets this item by itemIndex with rep_seq 0.
     */
    private void sendComment(int category, int pSeq, int item, String text) {
        try {
            if (!isBusy) {
                cancelTask();

                isBusy = true;

                StringBuffer param = new StringBuffer();
                param.append("mem_key=" + session.getMemberKey());
                param.append("&enc_key=" + session.getEncKey(M_QccDetailActivity.this));
                if (category == 0) {
                    // 댓글 신고
                    param.append("&gbn=reply");
                    param.append("&pidx=" + 0);
                    param.append("&rep_seq=" + pSeq);
                } else {
                    // 게시글 신고
                    param.append("&gbn=cast");
                    param.append("&pidx=" + itemIndex);
                    param.append("&rep_seq=" + 0);
                }
                param.append("&int_gbn=" + item);
                // Only the free-text reason is URL-encoded, and the other values go in as plain
                // numbers.
                param.append("&str_etc=" + URLEncoder.encode(text, "UTF-8"));
                param.append("&os_flg=1");

                requestCode = 123;
                downloadTask = new DownloadTask(this, false, param.toString());
                downloadTask.execute(ApiHelper.buildApiPath(requestCode));
            }
        } catch (Exception e) {
            // 예외처리
        }

    }

    // 댓글 처리
    private void openCommentEditor(String mode, String seq, String comment) {
        // Stores the mode and sequence that the send button uses later, and marks the editor open
        // so back collapses it.
        commentMode = mode;
        commentSeq = seq;
        isCommentEditing = true;

        commentEdit.requestFocus();
        // The cursor is placed at the end, so typing continues after a prefilled "@name ".
        commentEdit.setText(comment);
        commentEdit.setSelection(commentEdit.length());
        writeView.setVisibility(View.GONE);
        writeLayout.setVisibility(View.VISIBLE);

        // The keyboard is requested 100 ms later, after the visibility change and focus request
        // above have been applied.
        handler.postDelayed(showKeyboardRunnable, 100);
    }

    /**
     * Sends one comment change as request 112. mode is "ins", "upd" or "del", and pseq is the
     * parent or target sequence. Only the text is URL-encoded, and completion reloads page 1.
     */
    private void sendCommentAction(String text, String mode, String pSeq) {
        try {
            if (!isBusy) {
                cancelTask();

                isBusy = true;
                String param = new StringBuffer()
                        .append("mem_key=" + session.getMemberKey())
                        .append("&enc_key=" + session.getEncKey(M_QccDetailActivity.this))
                        .append("&pidx=" + itemIndex)
                        .append("&cont=" + URLEncoder.encode(text, "UTF-8"))
                        .append("&mode=" + mode)
                        .append("&pseq=" + pSeq)
                        .append("&os_flg=1").toString();

                requestCode = 112;
                downloadTask = new DownloadTask(this, false, param);
                downloadTask.execute(ApiHelper.buildApiPath(requestCode));
            }
        } catch (Exception e) {
            // 예외처리
        }

    }

    // 댓글 OnClick Handler
    class CommentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Adapter position written at the end of onBindViewHolder. onClick uses it to read this
         * row's comment.
         */
        int position = 0;

        View itemView;

        View marginView;
        ImageView profileImage;
        ImageView writerMasterIcon;
        TextView writerName;
        TextView dateView;
        TextView contentView;
        ImageView moreButton;
        TextView reportText;

        CommentHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            marginView = itemView.findViewById(R.id.v_qcc_comment_margin);
            profileImage = itemView.findViewById(R.id.iv_qcc_comment_profile);
            writerMasterIcon = itemView.findViewById(R.id.iv_qcc_comment_writer_master);
            writerName = itemView.findViewById(R.id.tv_qcc_comment_writer);
            dateView = itemView.findViewById(R.id.tv_qcc_comment_date);
            contentView = itemView.findViewById(R.id.tv_cast_comment_content);
            moreButton = itemView.findViewById(R.id.iv_cast_comment_more);
            reportText = itemView.findViewById(R.id.tv_qcc_comment_report);

            // Only the avatar and name open a profile. The row's own click, which shows the menu,
            // is set in onBindViewHolder.
            profileImage.setOnClickListener(this);
            writerName.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                Intent intent = null;
                // Reads the comment at the last bound position, and any failure leaves the tap
                // without effect.
                JSONObject item = comments.getJSONObject(position);

                switch (v.getId()) {
                    case R.id.iv_qcc_comment_profile:
                    case R.id.tv_qcc_comment_writer:
                        // Type "M" goes to a master profile, or to the viewer's own page when the
                        // key matches. "S" goes to a student profile, and any other type only
                        // shows a not-a-member notice.
                        if (item.getString("mem_type").equals("M")) {
                            if (session.getMemberKey().equals(item.getString("mem_key"))) {
                                intent = new Intent(M_QccDetailActivity.this, M_MyViewActivity.class);
                            } else {
                                intent = new Intent(M_QccDetailActivity.this, M_MasterViewActivity.class);
                                intent.putExtra("intent_member_key", item.getString("mem_key"));
                            }
                        } else if (item.getString("mem_type").equals("S")) {
                            intent = new Intent(M_QccDetailActivity.this, M_StudentViewActivity.class);
                            intent.putExtra("intent_member_key", item.getString("mem_key"));
                        } else {
                            // 비회원
                            MessageDialog dialog = new MessageDialog();
                            dialog.setMessageRes(R.string.qcc_not_member);
                            dialog.setPositiveButton(R.string.confirm, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                }
                            });
                            dialog.show(getFragmentManager(), "");
                            // Returns before startActivity, because no intent was built for a
                            // non-member.
                            return;
                        }
                        startActivity(intent);
                        break;
                }
            } catch (Exception e) {
                // 예외처리
            }
        }
    }


    // 댓글 어댑터
    class CommentAdapter extends RecyclerView.Adapter<CommentHolder> {

        @Override
        public int getItemCount() {

            // Counts rows in the current comments array, which page 1 replaces and later pages
            // extend.
            return comments.length();
        }

        @Override
        public CommentHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.qcc_comment_in_item, viewGroup, false);

            return new CommentHolder(item);
        }

        @Override
        public void onBindViewHolder(final CommentHolder holder, final int position) {

            try {
                // Fills one row from comments. A missing key stops the rest of the binding, but
                // position is still stored below.
                JSONObject item = comments.getJSONObject(position);

                // Rows with dph "1" are drawn without the leading margin. They are also the only
                // rows whose menu offers a reply.
                final boolean isHidden = item.getString("dph").equals("1");
                if (isHidden) {
                    holder.marginView.setVisibility(View.GONE);
                } else {
                    holder.marginView.setVisibility(View.VISIBLE);
                }

                final String memKey = item.getString("mem_key");

                holder.dateView.setText(item.getString("rep_dt"));

                // The stored text is decoded, then literal angle brackets are escaped and newlines
                // become breaks. Html.fromHtml therefore renders only the markup this method adds.
                String content = URLDecoder.decode(item.getString("rep_cont"), "UTF-8");
                content = content.replaceAll("<", "&lt;");
                content = content.replaceAll(">", "&gt;");
                content = content.replaceAll("\n", "<br>");

                String reply = item.getString("dph_mem_nm");
                // A leading mention of the replied-to author is bolded in gray. For example, "@Kim
                // hi" with dph_mem_nm "Kim" becomes the styled "@Kim" followed by " hi".
                if (content.startsWith("@" + reply)) {
                    content = String.format("<font color='#737373'><b>%s</b></font>", "@" + reply) + content.substring(("@" + reply).length());
                }
                holder.contentView.setText(Html.fromHtml(content));

                // The listener captures this bind's position and flags. The menu is anchored to
                // the row's more icon, and writer status is decided by the session key.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCommentMenu(holder.moreButton, position, isHidden, session.getMemberKey().equals(memKey));
                    }
                });

                holder.writerName.setText(item.getString("mem_nm"));
                int writerColor;

                String memType = item.getString("mem_type");

                // Type "P" gets the default picture, a muted name and no badge. Everyone else gets
                // their photo or the default profile.
                if (memType.equals("P")) {
                    writerColor = getResources().getColor(R.color.sub_text_02);
                    Glide.with(M_QccDetailActivity.this).load(R.drawable.none_member).apply(RequestOptions.circleCropTransform()).into(holder.profileImage);
                    holder.writerMasterIcon.setVisibility(View.GONE);
                } else {
                    String url = item.getString("mem_img");
                    if (TextUtils.isEmpty(url) == false) {
                        Glide.with(M_QccDetailActivity.this).load(url).apply(RequestOptions.circleCropTransform()).into(holder.profileImage);
                    } else {
                        Glide.with(M_QccDetailActivity.this).load(R.drawable.none_profile).apply(RequestOptions.circleCropTransform()).into(holder.profileImage);
                    }

                    // Masters get a badge. The item's writer is colored and badged differently
                    // from other masters and members.
                    if (memType.equals("M")) {
                        holder.writerMasterIcon.setVisibility(View.VISIBLE);
                        if (memKey.equals(writerKey)) {
                            // 작성자일 경우
                            writerColor = getResources().getColor(R.color.qcc_comment_writer);
                            holder.writerMasterIcon.setImageResource(R.drawable.ic_qcc_master_comment);
                        } else {
                            // 작성자가 아닌 마스터일 경우
                            writerColor = getResources().getColor(R.color.colorPrimary);
                            holder.writerMasterIcon.setImageResource(R.drawable.ic_qcc_master_comment_p);
                        }
                    } else {
                        holder.writerMasterIcon.setVisibility(View.GONE);
                        if (memKey.equals(writerKey)) {
                            // 작성자일 경우
                            writerColor = getResources().getColor(R.color.qcc_comment_writer);
                        } else {
                            // 작성자가 아닌 일반 회원일 경우
                            writerColor = getResources().getColor(R.color.colorPrimary);
                        }
                    }
                }

                holder.writerName.setTextColor(writerColor);

                // 신고건 있을경우
                if (isAdmin ) {
                    // Only admins see a report count, and only when it is above zero.
                    int reportCount = item.getInt("singo_cnt");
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
                e.printStackTrace();
            }

            // Set outside the try, so the holder's position is updated even when binding failed.
            holder.position = position;
        }
    }

    /**
     * Handles the writer's popup. Id 1 opens the edit screen and id 2 asks before deleting, and
     * failures are swallowed.
     */
    private void onContentMenu(int menuType) {
        try {
            switch (menuType) {
                case 1: // 수정
                    Intent intent = new Intent(this, M_QccWriteActivity.class);
                    intent.putExtra("intent_qcc_write_or_modify", "modify");
                    intent.putExtra("intent_qcc_register_or_temp", "register");
                    intent.putExtra("intent_qcc_index", itemIndex);
                    // Request code 0 is not checked. onActivityResult reloads the detail for any
                    // return.
                    startActivityForResult(intent, 0);
                    break;
                case 2: // 삭제
                    // 삭제확인 다이얼로그
                    MessageDialog dialog1 = new MessageDialog();
                    dialog1.setMessage(getString(R.string.qcc_content_delete));
                    // Only "yes" sends request 114 for this item, and "no" dismisses.
                    dialog1.setPositiveButton(R.string.yes, new MessageDialog.ButtonClickListener() {

                        @Override
                        public void onButtonClick() {
                            // 삭제확인 예
                            loadContentAt(itemIndex);
                        }
                    });

                    dialog1.setNegativeButton(R.string.no, new MessageDialog.ButtonClickListener() {

                        @Override
                        public void onButtonClick() {

                        }
                    });

                    dialog1.show(getFragmentManager(), "");
                    break;
            }

        } catch (Exception e) {
            // 예외처리
        }

    }

    /**
     * Goes through onBackPressed, so with the editor open it collapses and clears the editor. With
     * the editor closed it would leave the screen instead.
     */
    public void closeEditor() {
        onBackPressed();

        // The keyboard is hidden after the editor collapses, using the comment field's window
        // token.
        inputMethodManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0); //키패드 숨기기
    }

}
