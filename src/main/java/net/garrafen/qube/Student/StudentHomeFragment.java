/*
 * Builds and drives the student home screen: an auto-scrolling banner pager, a sideways list of
 * pending questions, a list of masters, up to four recommended items, a statistics block, a write
 * menu and a profile header. Loading runs as a chain: runInitStep sends one request at a time
 * through the shared task, and each onComplete starts the next step until initStep becomes -1,
 * after which the closing dialogs and popups run. onSuccess routes each reply by requestCode into
 * JSONArray fields that the adapters and renderQccItems read directly. Two side requests, for the
 * VIP flag and API 148, use their own tasks, callbacks and guard flags.
 */
package net.garrafen.qube.Student;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.mikephil.charting.charts.PieChart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import net.garrafen.qube.EventCallback;
import net.garrafen.qube.Login.LoginActivity;
import net.garrafen.qube.Login.MemberJoinActivity;
import net.garrafen.qube.MainActivity;
import net.garrafen.qube.MainNoticeDialog;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.WebView.WebViewActivity;
import net.garrafen.qube.chat.BannerItem;
import net.garrafen.qube.chat.SlidingBannerAdapter;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;
import net.garrafen.qube.ui.BannerViewPager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must implement EventCallback, which onAttach enforces. Several click and
 * scroll paths also cast the listener to MainActivity, so those paths need a MainActivity host.
 * The fragment itself is the DownloadCallback for every request sent through task, so onSuccess,
 * onComplete and onError here serve all of those requests.
 */
public class StudentHomeFragment extends Fragment implements View.OnClickListener, ObservableScrollViewCallbacks, DownloadCallback<String>, SwipeRefreshLayout.OnRefreshListener, QuestionDeleteDialog.QuestionDeleteListener, AlertSummaryFragment.MoveListener, MainNoticeDialog.NoticeClickListener {
    private TextView questionMore, masterTotal, writeButton, masterAnswer, questionTotal, questionToday, qccTotal, qccReply;
    private LinearLayout piePanel, barPanel, rankLayout;
    private HorizontalScrollView tabletStatisticScroll;
    private RecyclerView masterList, questionList;
    private MasterListAdapter masterAdapter;
    private ConstraintLayout bannerLayout;
    private BannerViewPager bannerPager;
    private RelativeLayout writeMenu, writeMenuLayout, statisticLayout;
    private SwipeRefreshLayout refreshLayout;
    private QuestionListAdapter questionAdapter;
    private SlidingBannerAdapter bannerAdapter;
    private MemberSession session;
    private EventCallback listener;
    private NestedScrollView scrollView;
    private FrameLayout progressLayout;
    /**
     * qccItemLayouts holds the four recommended-item slots in the same order as qccItems. Slot i
     * shows qccItems entry i, and its click in onClick reads that same entry.
     */
    private LinearLayout questionLayout, questionEmptyLayout, questionLogoutLayout, statisticContainer, qccItemLayouts[];
    private ScrollState scrollDirection;
    private TextView statisticMore;
    private ViewPager statisticPager;
    /**
     * roundViews holds the three page dots under the phone statistics pager; updateStatisticDots
     * highlights exactly one of them.
     */
    private View roundViews[];
    /**
     * task carries the init chain and every other request* call and shares the requesting guard.
     * questionTask and vipTask run alongside it, each with its own callback and flag, so they
     * never block or cancel the main task.
     */
    private DownloadTask task, questionTask, vipTask;
    /**
     * pageCount is the number of statistics pages: 3, or 2 in the isMbestLayout layout.
     * requestCode records which API the running task calls, so onSuccess can route the reply.
     * questionCount counts the QuestionDeleteDialogs still open. loadMode selects what
     * refreshByMode does.
     */
    private int pageCount = 3, scrollY, requestCode, initialScrollY, questionCount, loadMode;
    /**
     * Reply data is kept between requests. The adapters and renderQccItems read questionItems,
     * masterItems and qccItems directly, so replacing one of them needs a matching
     * notifyDataSetChanged or renderQccItems call before the screen shows the new data.
     */
    private JSONArray questionItems = new JSONArray();
    private JSONArray masterItems = new JSONArray();
    private JSONArray qccItems = new JSONArray();
    private JSONArray answeredQuestions = new JSONArray();
    private JSONArray deletedQuestions = new JSONArray();
    private JSONArray newQuestions = new JSONArray();
    private JSONArray noticeItems = new JSONArray();
    /**
     * requesting is true while task runs, and it turns every request* call and every tap into a
     * no-op. skipScrollEvent marks that the next scroll event follows a touch-down. initialized
     * lets listener.onRetry fire only once. networkOk is overwritten in showPopups and also gates
     * storing notice items.
     */
    private boolean networkOk = true, skipScrollEvent = false, requesting = false, questionRequesting = false, vipRequesting = false, initialized = false;
    /**
     * lastClickTime is shared by the fragment's onClick and both view holders. Any tap within 500
     * ms of the previous tap, on any of these views, is dropped.
     */
    private long lastClickTime = 0L;
    private static final long CLICK_TIMEOUT = 500L;
    /**
     * Only bannerRunnable is ever posted on this handler, so clearing all of its callbacks stops
     * banner auto-scroll and nothing else.
     */
    private Handler handler = new Handler();
    private Runnable bannerRunnable;
    private boolean isTablet, isMbestLayout = false;
    /**
     * initStep is the step runInitStep will run next. The value -1 means the chain has finished,
     * or has ended early for a logged-out user. From then on runInitStep returns at once until
     * reload sets initStep back to 0.
     */
    private int initStep;

    /**
     * Callback for the API 148 request that refreshAll sends. Apart from questionRequesting it
     * changes no state. It shows the reply's msg in a dialog only when result is not "0000".
     */
    private DownloadCallback<String> questionCallback = new DownloadCallback<String>() {
        @Override
        public void onComplete() {
            // Clearing the guard lets the next refreshAll send a fresh 148 request; after that the
            // finished task is cancelled.
            questionRequesting = false;
            if (questionTask != null)
                questionTask.cancel(true);
        }

        @Override
        public void onProgress(int phase, int loaded) {

        }

        @Override
        public void onError(String message) {

        }

        @Override
        public NetworkInfo getNetworkInfo() {
            return ((ConnectivityManager)StudentHomeFragment.this.getContext().getSystemService("connectivity")).getActiveNetworkInfo();
        }

        @Override
        public void onSuccess(String result) {
            try {
                JSONObject json = new JSONObject(result);
                // A parse error is swallowed and no dialog appears, including when the result or
                // msg key is missing.
                if (!"0000".equals(json.getString("result"))) {
                    MessageDialog dialog = new MessageDialog();
                    dialog.setMessage(json.getString("msg"));
                    dialog.show(StudentHomeFragment.this.getActivity().getFragmentManager(), null);
                }
            }
            catch (Exception e) {

            }
        }
    };

    /**
     * Callback for the VIP-flag request. On result "0000" it stores VIP_FLG from the first aData
     * entry in the session preferences. Any other result, or a parse error, leaves the stored flag
     * as it was.
     */
    private DownloadCallback<String> vipCallback = new DownloadCallback<String>() {
        @Override
        public void onComplete() {
            vipRequesting = false;
            if (vipTask != null)
                vipTask.cancel(true);
        }

        @Override
        public void onProgress(int phase, int loaded) {

        }

        @Override
        public void onError(String message) {

        }

        @Override
        public NetworkInfo getNetworkInfo() {
            return ((ConnectivityManager)StudentHomeFragment.this.getContext().getSystemService("connectivity")).getActiveNetworkInfo();
        }

        @Override
        public void onSuccess(String result) {
            try {
                JSONObject json = new JSONObject(result);
                if ("0000".equals(json.getString("result"))) {
                    JSONObject item = json.getJSONArray("aData").getJSONObject(0);
                    session.setVipFlgPref(StudentHomeFragment.this.getContext(), item.getString("VIP_FLG"));
                }
            }
            catch (Exception e) {

            }
        }
    };

    /**
     * Cancels only the shared task and leaves questionTask and vipTask running. Every request*
     * method calls this before it replaces task.
     */
    public void cancelRequest() {
        if (task != null)
            task.cancel(true);
    }

    /**
     * Restarts the whole init chain from step 0, banners first. Without the requesting check, step
     * 0's request would hit the guard while the current request ran. The counter would still
     * advance, so the chain would resume at step 1 and skip the banners.
     */
    public void reload() {
        if (requesting)
            return;
        initStep = 0;
        runInitStep();
    }

    /**
     * The array sizes match the layout: three statistic dots and four recommended slots.
     * bannerRunnable is built once here, so start and stop always post and remove the same
     * instance.
     */
    public StudentHomeFragment() {
        roundViews = new View[3];
        qccItemLayouts = new LinearLayout[4];
        initStep = 0;
        isTablet = false;
        bannerRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Each run steps the banner pager one page forward. A view is logged through
                    // requestLogAt only while MainActivity reports tab 0 as current.
                    bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1);

                    if (MainActivity.getCurrentTab() == 0)
                        bannerAdapter.requestLogAt(bannerPager.getCurrentItem());
                } catch (Exception e) {
                    // A failure is only printed. The repost below still runs, so auto-scroll keeps
                    // cycling after an error.
                    e.printStackTrace();
                }

                // The runnable posts itself again, so a single post keeps it cycling every 3000 ms
                // until stopBannerAutoScroll removes it.
                handler.postDelayed(this, 3000);
            }
        };
        session = MemberSession.getInstance();
    }

    /**
     * Swaps the write button for the menu and slides the inner layout in over 200 ms.
     * hideWriteMenu reverses the swap without any animation.
     */
    private void showWriteMenu() {
        this.writeButton.setVisibility(View.GONE);
        this.writeMenu.setVisibility(View.VISIBLE);
        this.writeMenuLayout.setAnimation(QubeUtils.createSlideAnimation(200));
    }

    /**
     * Posts enc_key and mem_key as a form body to API 151 on vipTask. vipRequesting blocks a
     * second request while one is running, and vipCallback.onComplete clears it.
     */
    private void requestVipFlag() {
        if (!vipRequesting) {
            if (vipTask != null)
                vipTask.cancel(true);
            vipRequesting = true;
            StringBuffer buffer = new StringBuffer();
            buffer.append("enc_key=" + this.session.getEncKey(this.getContext()));
            buffer.append("&mem_key=" + this.session.getStoredMemKey(this.getContext()));
            vipTask = new DownloadTask(this.vipCallback, false, buffer.toString());
            vipTask.execute(new String[] { ApiHelper.buildApiPath(151) });
        }
    }

    /**
     * Rebuilds the recommended slots from qccItems. It runs after each summary reply and on every
     * configuration change, so the number of slots follows the current orientation. Each slot is
     * emptied and refilled from scratch, so calling it again never stacks views.
     */
    private void renderQccItems() {
        try {
            // count is the number of slots to fill: 4 in landscape, 3 in portrait.
            int count = 4;
            // Every slot is first hidden and emptied, so a slot without an item stays blank.
            // INVISIBLE keeps that slot's space in the row. The fourth slot in portrait is set to
            // GONE instead and takes no space.
            qccItemLayouts[0].setVisibility(View.INVISIBLE);
            qccItemLayouts[0].removeAllViews();
            qccItemLayouts[1].setVisibility(View.INVISIBLE);
            qccItemLayouts[1].removeAllViews();
            qccItemLayouts[2].setVisibility(View.INVISIBLE);
            qccItemLayouts[2].removeAllViews();
            // the fourth item is only shown on wide screens
            if (QubeUtils.isLandscape(this.getContext())) {
                qccItemLayouts[3].setVisibility(View.INVISIBLE);
            }
            else {
                qccItemLayouts[3].setVisibility(View.GONE);
                count = 3;
            }
            qccItemLayouts[3].removeAllViews();
            // Filling stops at the first index that has no item. With two items in portrait, slots
            // 0 and 1 are filled and slot 2 stays invisible but keeps its space.
            for (int i = 0; i < count; i++) {
                if (qccItems.length() <= i)
                    return;
                // Inflating with attachToRoot true returns the slot itself, so the findViewById
                // calls below search that slot. It was emptied above, so the lookups find only
                // this item's views.
                View view = LayoutInflater.from(this.getContext()).inflate(this.isMbestLayout ? R.layout.s_home_qcc_in_item_mbest : R.layout.s_home_qcc_in_item, qccItemLayouts[i], true);
                ImageView thumbImage = (ImageView)view.findViewById(R.id.iv_qcc_recommend_thumb);
                ImageView playImage = (ImageView)view.findViewById(R.id.iv_qcc_recommend_play);
                TextView timeText = (TextView)view.findViewById(R.id.tv_qcc_item_time);
                LinearLayout columnLayout = (LinearLayout)view.findViewById(R.id.ll_qcc_recommend_column);
                TextView columnText1 = (TextView)view.findViewById(R.id.tv_qcc_recommend_column1);
                TextView columnText2 = (TextView)view.findViewById(R.id.tv_qcc_recommend_column2);
                TextView titleText = (TextView)view.findViewById(R.id.tv_qcc_recommend_title);
                TextView dateText = (TextView)view.findViewById(R.id.tv_qcc_date);
                TextView countText = (TextView)view.findViewById(R.id.tv_qcc_item_count);
                TextView likeText = (TextView)view.findViewById(R.id.tv_qcc_item_like);
                JSONObject item = qccItems.getJSONObject(i);
                // When dng_yn is "Y", the play icon and a duration text built by parseRankKey are
                // shown. Any other value shows the column text with uni_nm and the title in angle
                // brackets instead.
                if (item.getString("dng_yn").equals("Y")) {
                    columnLayout.setVisibility(View.GONE);
                    playImage.setVisibility(View.VISIBLE);
                    timeText.setVisibility(View.VISIBLE);
                    timeText.setText(QubeUtils.parseRankKey(item.getString("duration")));
                }
                else {
                    playImage.setVisibility(View.GONE);
                    timeText.setVisibility(View.GONE);
                    columnLayout.setVisibility(View.VISIBLE);
                    columnText1.setText(item.getString("uni_nm") + " " + this.getString(R.string.qcc_column_master));
                    columnText2.setText("<" + item.getString("title") + ">");
                }
                String image = item.getString("img");
                // A non-empty img hides the column text in both branches and loads the picture
                // with center crop. An empty img clears the thumbnail with resource 0.
                if (!TextUtils.isEmpty(image)) {
                    columnLayout.setVisibility(View.GONE);
                    Glide.with(this.getContext()).load(image).apply(RequestOptions.centerCropTransform()).into(thumbImage);
                }
                else {
                    thumbImage.setImageResource(0);
                }
                // Escaping < and > before Html.fromHtml makes the title display exactly as typed,
                // and newlines become <br>. rep_cnt is then appended in parentheses in a fixed
                // colour. For title a<b and rep_cnt 5, the markup becomes a&lt;b followed by a
                // coloured (5).
                titleText.setText(Html.fromHtml(item.getString("title").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\n", "<br>") + " " + String.format("<font color='#0070C0'>%s</font>", "(" + item.getString("rep_cnt") + ")")));
                // Only the first ten characters of reg_dt are shown. A shorter value throws, the
                // catch below ends the loop, and this slot and every later slot stay invisible.
                dateText.setText(item.getString("reg_dt").substring(0, 10));
                countText.setText(QubeUtils.formatNumber(item.getInt("hit_cnt")));
                likeText.setText(QubeUtils.formatNumber(item.getInt("like_cnt")));
                // The slot is made visible only after every field is bound, so an item that throws
                // part-way never appears half-filled.
                qccItemLayouts[i].setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a JSON body through the shared task, for steps 3 to 5 of the init chain. Like the
     * other request methods, it does nothing while requesting is set. It sets requestCode before
     * execute so that onSuccess can route the reply.
     */
    private void requestJson(int apiIndex, JSONObject request){
        if (!requesting) {
            cancelRequest();
            requesting = true;
            requestCode = apiIndex;
            task = new DownloadTask(this, request);
            task.execute(new String[] { ApiHelper.buildApiPath(requestCode) });
        }
    }

    private void hideWriteMenu() {
        this.writeMenu.setVisibility(View.GONE);
        this.writeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns at once and does not wait for the dialog. For user type 0 it shows a dialog whose OK
     * button opens LoginActivity, and returns false so the caller skips its action. Any other user
     * type returns true.
     */
    private boolean ensureLoggedIn() {
        if (this.session.getUserType(this.getContext()) == 0) {
            MessageDialog dialog = new MessageDialog();
            dialog.setMessageRes(R.string.main_need_login_message);
            dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {
                    Intent intent = new Intent(StudentHomeFragment.this.getContext(), LoginActivity.class);
                    StudentHomeFragment.this.startActivity(intent);
                }
            });
            dialog.setNegativeButton(R.string.cancel, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {

                }
            });
            dialog.show(getActivity().getFragmentManager(), "");
            return false;
        }
        return true;
    }

    /**
     * The position field is written by onBindViewHolder and read on click to find the matching
     * entry in masterItems.
     */
    private class MasterViewHolder extends RecyclerView.ViewHolder {
        public TextView schoolText;
        public TextView partText;
        public TextView nameText;
        public ImageView avatarImage;
        public ImageView circleImage;
        public View dotView;
        public int position;

        public MasterViewHolder(View itemView) {
            super(itemView);

            this.position = 0;
            this.avatarImage = (ImageView)itemView.findViewById(R.id.iv_profile_image);
            this.schoolText = (TextView)itemView.findViewById(R.id.tv_profile_school);
            this.partText = (TextView)itemView.findViewById(R.id.tv_profile_part);
            this.nameText = (TextView)itemView.findViewById(R.id.tv_profile_name);
            this.circleImage = (ImageView)itemView.findViewById(R.id.iv_profile_image_circle);
            this.dotView = itemView.findViewById(R.id.iv_profile_dot);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same 500 ms debounce as CLICK_TIMEOUT and shares lastClickTime with
                    // the fragment's own onClick.
                    if (System.currentTimeMillis() - lastClickTime < 500L)
                        return;
                    lastClickTime = System.currentTimeMillis();

                    if (requesting)
                        return;

                    try {
                        if (StudentHomeFragment.this.ensureLoggedIn())
                        {
                            JSONObject item = masterItems.getJSONObject(position);
                            Intent intent = new Intent(StudentHomeFragment.this.getContext(), S_MasterViewActivity.class);
                            intent.putExtra("intent_member_key", item.getString("MasterKey"));
                            // An entry whose UnivClass equals this fixed label also gets
                            // intent_is_special_teacher. Request code 265 routes the activity's
                            // result to onActivityResult.
                            if (item.getString("UnivClass").equals("전문 선생님"))
                                intent.putExtra("intent_is_special_teacher", true);
                            StudentHomeFragment.this.startActivityForResult(intent, 265);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Binds masterItems by index. The list is replaced on each summary reply, code 138, and
     * notifyDataSetChanged follows.
     */
    private class MasterListAdapter extends RecyclerView.Adapter<MasterViewHolder> {
        public MasterListAdapter() {

        }

        @Override
        public void onBindViewHolder(MasterViewHolder holder, int position) {
            try {
                JSONObject item = masterItems.getJSONObject(position);
                String url = item.getString("MemberImage");

                // A 1 dp padding goes only around a loaded photo; the default drawable gets none.
                // The ring branch further down sets the padding back to 0.
                if (!TextUtils.isEmpty(url)) {
                    Glide.with(StudentHomeFragment.this.getContext()).load(url).apply(RequestOptions.circleCropTransform()).into(holder.avatarImage);

                    holder.avatarImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));

                }
                else
                {
                    Glide.with(StudentHomeFragment.this.getContext()).load(Integer.valueOf(R.drawable.none_profile_02)).apply(RequestOptions.circleCropTransform()).into(holder.avatarImage);

                    holder.avatarImage.setPadding(0, 0, 0, 0);

                }

                if ("Y".equals(item.getString("gDot")))
                    holder.dotView.setVisibility(View.VISIBLE);
                else
                    holder.dotView.setVisibility(View.GONE);

                int i, length;
                String name = item.getString("UnivName");
                String part = item.getString("UnivClass");
                String nickName = item.getString("MasterName");

                // The text size is picked from the character count. The bounds are 7 and 16 in the
                // isMbestLayout layout and 7 and 11 otherwise, and QubeUtils chooses the final
                // sizes.
                if (StudentHomeFragment.this.isMbestLayout)
                    QubeUtils.adjustTextSizeAlt(holder.schoolText, name.length(), 7, 16);
                else
                    QubeUtils.adjustTextSize(holder.schoolText, name.length(), 7, 11);

                // count the characters of the part text, ignoring "(" and spaces
                for (i = 0, length = 0;i < part.length();i ++)
                {
                    // For the part text A (B) the count is 3: A, B and ) are counted, while the
                    // space and ( are skipped.
                    if (part.charAt(i) != "(".charAt(0) && part.charAt(i) != " ".charAt(0))
                        length ++;
                }

                if (StudentHomeFragment.this.isMbestLayout)
                    QubeUtils.adjustTextSizeAlt(holder.partText, length, 7, 16);
                else
                    QubeUtils.adjustTextSize(holder.partText, length, 7, 11);

                holder.schoolText.setText(name);
                holder.partText.setText(part);
                holder.nameText.setText(nickName);
                String bandFlag = item.getString("ImgBandFlg");

                // The ring image shows when any of three conditions holds: UnivClass is the fixed
                // label, the nickname contains ★, or ImgBandFlg is Y. In that case the avatar
                // padding is reset to 0, overriding the 1 dp set above.
                if (!part.equals("전문 선생님") && !nickName.contains("★") && !bandFlag.equals("Y"))
                {
                    holder.circleImage.setVisibility(View.GONE);
                }
                else {
                    holder.circleImage.setVisibility(View.VISIBLE);
                    holder.avatarImage.setPadding(0, 0, 0, 0);

                }
                // position is stored only after every view is set. If a step above throws, the
                // holder keeps its previous position, and its click opens the entry it showed
                // before.
                holder.position = position;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public MasterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The item layout follows isMbestLayout, matching the fragment layout chosen in
            // onCreateView.
            View view = StudentHomeFragment.this.isMbestLayout ? LayoutInflater.from(parent.getContext()).inflate(R.layout.s_home_master_in_item_mbest, parent, false) : LayoutInflater.from(parent.getContext()).inflate(R.layout.s_home_master_in_item, parent, false);

            return new MasterViewHolder(view);
        }

        @Override
        public int getItemCount() {
            int returnValue;

            returnValue = masterItems.length();
            return returnValue;
        }
    }

    /**
     * Holds the views of one pending question. position is written by onBindViewHolder and used by
     * the click handler.
     */
    private class QuestionViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbImage, playImage, statusImage, specialStatusImage, redDotImage;
        public TextView titleText, dateText;
        public int position;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            this.position = 0;
            this.thumbImage = (ImageView)itemView.findViewById(R.id.iv_question_item_image);
            this.playImage = (ImageView)itemView.findViewById(R.id.iv_question_item_play);

            ImageView lockImage = (ImageView)itemView.findViewById(R.id.iv_question_item_locked);
            this.statusImage = (ImageView)itemView.findViewById(R.id.iv_question_item_status);
            this.specialStatusImage = (ImageView)itemView.findViewById(R.id.iv_question_item_status_special);
            this.redDotImage = (ImageView)itemView.findViewById(R.id.iv_question_red_dot);
            this.titleText = (TextView)itemView.findViewById(R.id.tv_question_title);
            this.dateText = (TextView)itemView.findViewById(R.id.tv_question_date);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Debounced like every other tap, and ignored while the init chain or any
                    // other shared request is running.
                    if(System.currentTimeMillis() - lastClickTime < 500L)
                        return;
                    lastClickTime = System.currentTimeMillis();
                    if(requesting)
                        return;

                    JSONObject item;
                    try {
                        item = questionItems.getJSONObject(position);
                        Intent intent = new Intent(getContext(), S_QuestionChatActivity.class);
                        intent.putExtra("intent_question_key", item.getString("QuestionKey"));
                        StudentHomeFragment.this.startActivityForResult(intent, 265);
                        // Clearing isDotFlg on the stored item keeps the red dot hidden on later
                        // binds. The dot on this holder is also hidden at once, without a rebind.
                        item.put("isDotFlg", "N");
                        redDotImage.setVisibility(View.GONE);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Binds questionItems, which each summary reply (code 138) replaces before it notifies this
     * adapter.
     */
    private class QuestionListAdapter extends RecyclerView.Adapter<QuestionViewHolder> {
        public QuestionListAdapter() {
        }

        @Override
        public void onBindViewHolder(QuestionViewHolder holder, int position) {
            JSONObject item;
            try {
                item = questionItems.getJSONObject(position);
                String thumbnail = item.getString("Thumbnail");
                // A non-empty Thumbnail is loaded with center crop. Without one, the holder's
                // pending Glide load is cleared first, so a recycled holder's older image cannot
                // land on top of the placeholder icon.
                if (!TextUtils.isEmpty(thumbnail)) {
                    holder.thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Glide.with(StudentHomeFragment.this.getContext()).load(thumbnail).apply(RequestOptions.centerCropTransform()).into(holder.thumbImage);
                }
                else {
                    Glide.with(StudentHomeFragment.this.getContext()).clear(holder.thumbImage);
                    holder.thumbImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    holder.thumbImage.setImageResource(R.drawable.main_text_icon_grey);
                }
                String qstFlag = item.getString("QstFlg");
                String ent = item.getString("EnterDt");
                String isSpecialTacher = item.getString("isSpecialTeacher");
                // The status icon works like this: D means complete, G means in progress, and N
                // means in progress only when EnterDt is non-empty and not the text null.
                // Everything else is incomplete, so N with EnterDt equal to null shows the
                // incomplete icon.
                if (qstFlag.equals("D")) {
                    holder.statusImage.setImageResource(R.drawable.ic_complete);
                }
                else if (qstFlag.equals("N") && !TextUtils.isEmpty(ent) && !ent.equals("null")) {
                    holder.statusImage.setImageResource(R.drawable.ic_ing);
                }
                else if (qstFlag.equals("G")) {
                    holder.statusImage.setImageResource(R.drawable.ic_ing);
                }
                else {
                    holder.statusImage.setImageResource(R.drawable.ic_incomplete);
                }
                // The extra special-teacher badge shows only for status D or G, and only when
                // isSpecialTeacher is Y.
                if (qstFlag.equals("D") || qstFlag.equals("G")) {
                    if (isSpecialTacher.equals("Y")) {
                        holder.specialStatusImage.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.specialStatusImage.setVisibility(View.GONE);
                    }
                }
                else {
                    holder.specialStatusImage.setVisibility(View.GONE);
                }
                // A missing isDotFlg counts as no dot. The has check avoids the exception
                // getString would throw for a missing key.
                if (item.has("isDotFlg") && item.getString("isDotFlg").equals("Y")) {
                    holder.redDotImage.setVisibility(View.VISIBLE);
                }
                else {
                    holder.redDotImage.setVisibility(View.GONE);
                }
                // The title is DomName, followed by a separator and SubName when SubName is
                // non-empty.
                StringBuffer domBuffer = new StringBuffer();
                domBuffer.append(item.getString("DomName"));
                String subName = item.getString("SubName");
                if (!TextUtils.isEmpty(subName)) {
                    domBuffer.append(" | ");
                    domBuffer.append(subName);
                }
                holder.titleText.setText(domBuffer.toString());
                String date = item.getString("RegDt");
                holder.dateText.setText(date);
                // The play icon marks replies whose isDngRep is Y.
                if (item.getString("isDngRep").equals("Y")) {
                    holder.playImage.setVisibility(View.VISIBLE);
                }
                else {
                    holder.playImage.setVisibility(View.GONE);
                }
                holder.position = position;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new QuestionViewHolder(StudentHomeFragment.this.isMbestLayout ?
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.s_home_question_in_item_mbest, parent, false) :
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.s_home_question_in_item, parent, false));
        }

        @Override
        public int getItemCount() {
            return questionItems.length();
        }
    }

    /**
     * Pull-to-refresh sets mode 2. refreshByMode then reloads the question summary and stops the
     * spinner at once, not when the reply arrives.
     */
    @Override
    public void onRefresh() {
        loadMode = 2;
        refreshAll();
    }

    /**
     * Maps a pager position to a page with the same modulo that StatisticPagerAdapter uses, then
     * highlights that page's dot. Position 3001 with pageCount 3 gives 1, so the second dot turns
     * purple. With pageCount 2 the third dot is never picked and stays hidden.
     */
    private void updateStatisticDots(int pos) {
        pos %= pageCount;
        int i = 0;
        while (i < roundViews.length) {
            if (pos == i) {
                roundViews[i].setBackgroundResource(R.drawable.round_purple_full);
            }
            else {
                roundViews[i].setBackgroundResource(R.drawable.round_statistic);
            }
            i++;
        }
    }

    /**
     * After delay milliseconds, asks the host to switch to item 1 through onItemChanged. It posts
     * on a new Handler, so stopBannerAutoScroll does not cancel it.
     */
    private void navigateHomeDelayed(int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onItemChanged(1, true);
                return;
            }
        }, (long)delay);
    }

    /**
     * Removes any pending post first. The runnable reposts itself, so posting it twice would run
     * two cycles and advance two pages every 3000 ms.
     */
    private void startBannerAutoScroll() {
        stopBannerAutoScroll();
        handler.postDelayed(bannerRunnable, 3000L);
    }

    /**
     * Passing null clears every callback and message on handler.
     */
    private void stopBannerAutoScroll() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Phone statistics pager whose page count is Integer.MAX_VALUE. The page shown is position %
     * pageCount, so the user can swipe either way from the middle without reaching an end. stats
     * is the rnk_info object from the summary reply.
     */
    private class StatisticPagerAdapter extends PagerAdapter {
        private JSONObject stats;

        StatisticPagerAdapter(JSONObject data) { this.stats = data; }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            // mod 0 builds the pie chart, 1 the bar chart and 2 the rank text. With pageCount 2,
            // mod 2 never occurs, so the rank page is never built.
            int mod = position % pageCount;
            LayoutInflater inflater = getLayoutInflater();
            if (mod == 0) {
                view = inflater.inflate(StudentHomeFragment.this.isMbestLayout ? R.layout.s_home_statistic_1_mbest : R.layout.s_home_statistic_1, container, false);
                PieChart chart = view.findViewById(R.id.pc_statistic);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)chart.getLayoutParams();
                // In the pager the chart gets a 10 dp top margin. The tablet panels built in
                // onSuccess keep the margin from their layout.
                params.topMargin = QubeUtils.dpToPx(10);
                chart.setLayoutParams(params);
                QubeUtils.bindDomainPieChart(StudentHomeFragment.this, view, this.stats, R.string.activity_s_home_statistic_1_1);
            }
            else if (mod == 1) {
                view = inflater.inflate(StudentHomeFragment.this.isMbestLayout ? R.layout.s_home_statistic_2_mbest : R.layout.s_home_statistic_2, container, false);
                QubeUtils.bindRankBarChart(StudentHomeFragment.this, view, this.stats);
            }
            else {
                view = inflater.inflate(StudentHomeFragment.this.isMbestLayout ? R.layout.s_home_statistic_3_mbest : R.layout.s_home_statistic_3, container, false);
                // A missing my_rnk or qst_hcnt is only printed, and the texts stay as the layout
                // defines them. The ranking button is wired either way.
                try {
                    ((TextView)view.findViewById(R.id.tv_statistic_1)).setText(Html.fromHtml(String.format(StudentHomeFragment.this.getString(R.string.activity_s_home_statistic_3_2), QubeUtils.formatNumber(this.stats.getInt("my_rnk")))));
                    ((TextView)view.findViewById(R.id.tv_statistic_2)).setText(Html.fromHtml(String.format(StudentHomeFragment.this.getString(R.string.activity_s_home_statistic_3_4), QubeUtils.formatNumber(this.stats.getInt("qst_hcnt")))));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                view.findViewById(R.id.tv_statistic_ranking).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(StudentHomeFragment.this.getContext(), S_StudentRankingActivity.class);
                        StudentHomeFragment.this.startActivityForResult(intent, 265);
                    }
                });
            }
            // The page view is added and returned as its own key. isViewFromObject compares the
            // two with equals, and destroyItem removes the same view.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View)object); }

        @Override
        public int getCount() { return Integer.MAX_VALUE; }

        @Override
        public boolean isViewFromObject(View view, Object object) { return view.equals(object); }
    }

    /**
     * User type 1 shows the student panel with the member id, the ticket count, and the tv_s_aca
     * label when isNeedsAuth holds. Every other type shows the login panel. The register button is
     * hidden when isHighHomeInstalled holds and is wired to onClick otherwise. This runs from
     * onCreateView and again after the member-info reply, code 12.
     */
    private void bindProfile(View root) {
        LinearLayout loginLayout = (LinearLayout)root.findViewById(R.id.ll_profile_login);
        LinearLayout studentLayout = (LinearLayout)root.findViewById(R.id.ll_profile_s_info);
        int level = this.session.getUserType(this.getContext());
        if (level == 1) {
            loginLayout.setVisibility(View.GONE);
            studentLayout.setVisibility(View.VISIBLE);
            studentLayout.setOnClickListener(this);
            ((TextView)root.findViewById(R.id.tv_s_name)).setText(this.session.getMemberId());
            ((TextView)root.findViewById(R.id.tv_s_ticket_count)).setText((this.session.getTicketCount(this.getContext()) > 0) ? QubeUtils.formatNumber(this.session.getTicketCount(this.getContext())) : "0");
            root.findViewById(R.id.tv_s_aca).setVisibility(this.session.isNeedsAuth() ? View.VISIBLE : View.GONE);
        }
        else {
            loginLayout.setVisibility(View.VISIBLE);
            studentLayout.setVisibility(View.GONE);
            root.findViewById(R.id.tv_btn_login).setOnClickListener(this);
            boolean isHighReady = QubeUtils.isHighHomeInstalled(this.getContext());
            View registerButton = root.findViewById(R.id.tv_btn_register);
            if (isHighReady) {
                registerButton.setVisibility(View.GONE);
            }
            else {
                registerButton.setOnClickListener(this);
            }
        }
    }

    /**
     * Step 6 of the init chain posts mem_key, enc_key and app_ver to API 81. In onSuccess the
     * reply sets the session's agreed and parent flags and calls listener.onToggle.
     */
    private void requestNoticeFlags() {
        if (!requesting) {
            cancelRequest();
            requesting = true;
            StringBuffer buffer = new StringBuffer();
            buffer.append("mem_key=" + this.session.getStoredMemKey(this.getContext()));
            buffer.append("&enc_key=" + this.session.getEncKey(this.getContext()));
            buffer.append("&app_ver=" + QubeUtils.getAppVersion(this.getContext()));
            requestCode = 81;
            task = new DownloadTask(this, false, buffer.toString());
            task.execute(new String[] { ApiHelper.buildApiPath(requestCode) });
        }
    }

    /**
     * API 138 returns the question, master, QCC and statistics data in one reply. Besides step 2
     * of the chain, refreshByMode and onActivityResult also call it. It shows the spinner itself,
     * and onComplete hides it once the chain has finished.
     */
    private void requestQuestionSummary() {
        if (!requesting) {
            if (progressLayout != null)
                progressLayout.setVisibility(View.VISIBLE);
            cancelRequest();
            requesting = true;
            StringBuffer buffer = new StringBuffer();
            buffer.append("mem_key=" + this.session.getStoredMemKey(this.getContext()));
            buffer.append("&enc_key=" + this.session.getEncKey(this.getContext()));
            buffer.append("&login_type=" + this.session.getLoginType(this.getContext()));
            requestCode = 138;
            task = new DownloadTask(this, false, buffer.toString());
            task.execute(new String[] { ApiHelper.buildApiPath(requestCode) });
        }
    }

    /**
     * Step 7 is the last request of the chain. Its reply, code 128, fills newQuestions, which
     * onComplete turns into QuestionDeleteDialogs.
     */
    private void requestStudentSummary() {
        if (!requesting) {
            cancelRequest();
            requesting = true;
            StringBuffer buffer = new StringBuffer();
            buffer.append("mem_key=" + this.session.getStoredMemKey(this.getContext()));
            buffer.append("&enc_key=" + this.session.getEncKey(this.getContext()));
            requestCode = 128;
            task = new DownloadTask(this, false, buffer.toString());
            task.execute(new String[] { ApiHelper.buildApiPath(requestCode) });
        }
    }

    /**
     * Level 40 asks for 10 items under code 40; any other level asks for 3 items under code 93.
     * The chain passes 40 at step 0 and 93 at step 1. onSuccess stores code 40 replies as banners
     * and code 93 replies as noticeItems.
     */
    private void requestBannerList(int level) {
        if (!requesting) {
            cancelRequest();
            requesting = true;
            StringBuffer buffer = new StringBuffer();
            buffer.append("enc_key=" + this.session.getEncKey(this.getContext()));
            buffer.append("&mem_key=" + this.session.getStoredMemKey(this.getContext()));
            buffer.append("&flg=M");
            buffer.append("&app_ver=" + QubeUtils.getAppVersion(this.getContext()));
            buffer.append("&adv_flg2=" + QubeUtils.getDeviceType(this.getContext()));
            if (level == 40) {
                buffer.append("&count=10");
                requestCode = 40;
            }
            else {
                buffer.append("&count=3");
                requestCode = 93;
            }
            task = new DownloadTask(this, false, buffer.toString());
            task.execute(new String[] { ApiHelper.buildApiPath(requestCode) });
        }
    }

    /**
     * Mode 0 asks the host for item 1, mode 1 opens the write menu after the login check, and mode
     * 2 reloads the summary. Any other value does nothing.
     */
    private void refreshByMode() {
        switch (loadMode) {
            case 0:
                listener.onItemChanged(1, true);
                break;
            case 1:
                if (ensureLoggedIn())
                    showWriteMenu();
                break;
            case 2:
                requestQuestionSummary();
                refreshLayout.setRefreshing(false);
                break;
        }
    }

    /**
     * Runs the mode action first, then sends API 148 on questionTask with an empty body and does
     * not wait for it; its only visible outcome is the error dialog in questionCallback. A 148
     * request already in flight suppresses a new one, but not the mode action. The VIP flag is
     * refreshed too when isSubscriptionLogin holds.
     */
    private void refreshAll() {
        if (session.isSubscriptionLogin(getContext()))
            requestVipFlag();
        refreshByMode();
        if (questionRequesting)
            return;
        if (questionTask != null)
            questionTask.cancel(true);
        questionRequesting = true;
        questionTask = new DownloadTask(questionCallback, false, "");
        questionTask.execute(new String[]{ApiHelper.buildApiPath(148)});
    }

    /**
     * Runs after the chain finishes and after each QuestionDeleteDialog is dismissed, but acts
     * only once questionCount reaches 0. With two delete dialogs, the first dismissal leaves 1 and
     * returns; the second leaves 0 and the popups show.
     */
    private void showPopups() {
        if (questionCount != 0) {
            return;
        }
        // The answered and deleted summary shows only after an auto-login. The flag is cleared
        // afterwards, so it is a one-time popup.
        if (this.session.isAutoLogin()) {
            if (this.answeredQuestions != null && this.answeredQuestions.length() > 0 || this.deletedQuestions != null && this.deletedQuestions.length() > 0) {
                AlertSummaryFragment dialog = new AlertSummaryFragment();
                dialog.setData(this, this.answeredQuestions, this.deletedQuestions);
                dialog.show(getActivity().getFragmentManager(), "");
            }
            this.session.setAutoLogin(this.getContext(), false);
        }
        // networkOk is replaced here by QubeUtils.hasNewMainNotice. Together with isSyncEnabled it
        // gates the notice dialog, and clearing sync makes that dialog one-time as well.
        networkOk = QubeUtils.hasNewMainNotice(getActivity());
        if (this.networkOk && this.session.isSyncEnabled()) {
            if (this.noticeItems != null && this.noticeItems.length() > 0) {
                MainNoticeDialog dialog = new MainNoticeDialog();
                dialog.setup(this, this.noticeItems);
                dialog.show(getActivity().getFragmentManager(), "");
            }
            this.session.setSyncEnabled(false);
        }
    }

    // Runs the next step of the initial load; each finished request triggers the following step.
    private void runInitStep() {
        // Once the chain has finished, this returns before touching the spinner, so later
        // completions of other requests run no steps.
        if (initStep < 0)
            return;
        if (progressLayout != null)
            progressLayout.setVisibility(View.VISIBLE);
        try {
            // The steps run in this order: 0 banners after clearing the old ones, 1 notice items,
            // 2 summary, 3 member info, 4 answered questions, 5 deleted questions, 6 notice flags,
            // 7 new questions. Steps 3 to 5 end the chain at once for user type 0. After step 7,
            // the default case ends it.
            switch (initStep) {
                case 0:
                    stopBannerAutoScroll();
                    bannerAdapter.clearItems();
                    bannerAdapter.notifyDataSetChanged();
                    requestBannerList(40);
                    break;
                case 1:
                    requestBannerList(93);
                    break;
                case 2:
                    requestQuestionSummary();
                    break;
                case 3:
                    // For a logged-out user, initStep becomes -1 and no request is sent.
                    // onComplete, which made this call, then sees -1 and finishes the chain within
                    // the same call.
                    if (session.getUserType(getContext()) != 0) {
                        JSONObject otherMemberRequest = new JSONObject();
                        JSONObject selfRequest = new JSONObject();
                        selfRequest.put("enc_key", session.getEncKey(getContext()));
                        selfRequest.put("mem_key", session.getStoredMemKey(getContext()));
                        selfRequest.put("MemberKey", session.getStoredMemKey(getContext()));
                        otherMemberRequest.put("requestOtherMemberInfo", selfRequest);
                        requestJson(12, otherMemberRequest);
                    } else {
                        initStep = -1;
                    }
                    break;
                case 4:
                    if (session.getUserType(getContext()) != 0) {
                        JSONObject masterRequest = new JSONObject();
                        masterRequest.put("enc_key", session.getEncKey(getContext()));
                        masterRequest.put("mem_key", session.getStoredMemKey(getContext()));
                        requestJson(72, masterRequest);
                    } else {
                        initStep = -1;
                    }
                    break;
                case 5:
                    if (session.getUserType(getContext()) != 0) {
                        JSONObject qccRequest = new JSONObject();
                        qccRequest.put("enc_key", session.getEncKey(getContext()));
                        qccRequest.put("mem_key", session.getStoredMemKey(getContext()));
                        requestJson(90, qccRequest);
                    } else {
                        initStep = -1;
                    }
                    break;
                case 6:
                    // Steps 6 and 7 only guard their request. For user type 0 they are never
                    // reached, because step 3 has already ended the chain.
                    if (session.getUserType(getContext()) != 0) {
                        requestNoticeFlags();
                    }
                    break;
                case 7:
                    if (session.getUserType(getContext()) != 0) {
                        requestStudentSummary();
                    }
                    break;
                default:
                    initStep = -1;
                    break;
            }
            // The counter advances even when the request call was dropped by the requesting guard,
            // so a dropped step is skipped rather than retried.
            if (initStep >= 0) {
                initStep++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaching fails with a RuntimeException unless the host implements EventCallback; onDetach
     * sets listener back to null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EventCallback)
            listener = (EventCallback)context;
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Chooses the layout once, from isSubscriptionLogin and the tablet check, then wires every
     * view and click target and starts the init chain. bannerAdapter and progressLayout must be
     * set before runInitStep, because step 0 clears the adapter and the spinner is shown at once.
     * If the view is recreated while initStep is -1, nothing reloads until reload is called.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.isMbestLayout = this.session.isSubscriptionLogin(this.getContext());
        if (QubeUtils.isTablet(this.getContext()))
            isTablet = true;
        View root = inflater.inflate(this.isMbestLayout ? R.layout.fragment_s_home_mbest : R.layout.fragment_s_home, container, false);
        bannerLayout = root.findViewById(R.id.cl_event_banner);
        bannerPager = root.findViewById(isTablet ? R.id.vp_event_banner_tablet : R.id.vp_event_banner);
        bannerPager.setVisibility(View.VISIBLE);
        bannerAdapter = new SlidingBannerAdapter(getActivity());
        bannerPager.setAdapter(bannerAdapter);
        refreshLayout = root.findViewById(R.id.srl_question_frame);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        scrollView = root.findViewById(R.id.sv_main_scroll);
        questionTotal = root.findViewById(R.id.tv_question_total);
        questionToday = root.findViewById(R.id.tv_question_today);
        questionLayout = root.findViewById(R.id.ll_question_layout);
        questionMore = root.findViewById(R.id.tv_question_more);
        questionMore.setOnClickListener(this);
        questionList = root.findViewById(R.id.rv_question_list);
        questionList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        // Orientation 0 is LinearLayoutManager.HORIZONTAL, so the pending questions scroll
        // sideways; the master list below does the same.
        layoutManager.setOrientation(0);
        questionAdapter = new QuestionListAdapter();
        questionList.setAdapter(questionAdapter);
        questionList.setLayoutManager(layoutManager);
        questionEmptyLayout = root.findViewById(R.id.ll_question_layout_none);
        root.findViewById(R.id.tv_question_none).setOnClickListener(this);
        questionLogoutLayout = root.findViewById(R.id.ll_question_layout_logout);
        statisticLayout = root.findViewById(R.id.rl_statistic_layout);
        statisticContainer = root.findViewById(R.id.ll_statistic_layout);
        statisticMore = root.findViewById(R.id.tv_statistic_more);
        statisticMore.setOnClickListener(this);
        statisticPager = root.findViewById(R.id.vp_statistic_content);
        statisticPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateStatisticDots(position);
            }
        });
        roundViews[0] = root.findViewById(R.id.v_statistic_round_1);
        roundViews[1] = root.findViewById(R.id.v_statistic_round_2);
        roundViews[2] = root.findViewById(R.id.v_statistic_round_3);
        tabletStatisticScroll = root.findViewById(R.id.hsv_statistic_layout_tablet);
        piePanel = root.findViewById(R.id.ll_statistic_pie);
        barPanel = root.findViewById(R.id.ll_statistic_bar);
        rankLayout = root.findViewById(R.id.ll_statistic_rank);
        // The isMbestLayout variant has two statistics pages, no QCC block, no rank panel and no
        // third dot. It also hides the ticket row when isHighHomeInstalled holds.
        if (this.isMbestLayout) {
            if (QubeUtils.isHighHomeInstalled(this.getContext()))
                root.findViewById(R.id.ll_profile_s_info_tickets).setVisibility(View.GONE);
            root.findViewById(R.id.ll_qcc_layout).setVisibility(View.GONE);
            pageCount = 2;
            roundViews[2].setVisibility(View.GONE);
            rankLayout.setVisibility(View.GONE);
        }
        else {
            root.findViewById(R.id.ll_qcc_layout).setVisibility(View.VISIBLE);
            pageCount = 3;
        }
        // Tablets show all statistic panels side by side in a horizontal scroll. Phones use the
        // swipe pager with its dots.
        if (isTablet) {
            statisticLayout.setVisibility(View.GONE);
            tabletStatisticScroll.setVisibility(View.VISIBLE);
        }
        else {
            tabletStatisticScroll.setVisibility(View.GONE);
            statisticLayout.setVisibility(View.VISIBLE);
        }
        root.findViewById(R.id.tv_master_more).setOnClickListener(this);
        masterTotal = root.findViewById(R.id.tv_master_total);
        masterAnswer = root.findViewById(R.id.tv_master_answer);
        masterList = root.findViewById(R.id.rv_master_list);
        masterList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this.getContext());
        layoutManager.setOrientation(0);
        masterAdapter = new MasterListAdapter();
        masterList.setAdapter(masterAdapter);
        masterList.setLayoutManager(layoutManager);
        root.findViewById(R.id.tv_qcc_more).setOnClickListener(this);
        qccTotal = root.findViewById(R.id.tv_qcc_total);
        qccReply = root.findViewById(R.id.tv_qcc_reply);
        qccItemLayouts[0] = root.findViewById(R.id.ll_qcc_recommend_1);
        qccItemLayouts[1] = root.findViewById(R.id.ll_qcc_recommend_2);
        qccItemLayouts[2] = root.findViewById(R.id.ll_qcc_recommend_3);
        qccItemLayouts[3] = root.findViewById(R.id.ll_qcc_recommend_4);
        // Each slot's click reads qccItems at that slot's index, so slots and items must stay in
        // the same order.
        qccItemLayouts[0].setOnClickListener(this);
        qccItemLayouts[1].setOnClickListener(this);
        qccItemLayouts[2].setOnClickListener(this);
        qccItemLayouts[3].setOnClickListener(this);
        writeButton = root.findViewById(R.id.iv_question_write);
        writeMenu = root.findViewById(R.id.rl_question_write_menu);
        writeButton.setOnClickListener(this);
        writeMenu.setOnClickListener(this);
        root.findViewById(R.id.iv_question_write_close).setOnClickListener(this);
        root.findViewById(R.id.rv_question_write_camera).setOnClickListener(this);
        root.findViewById(R.id.rv_question_write_gallery).setOnClickListener(this);
        root.findViewById(R.id.rv_question_write_text).setOnClickListener(this);
        writeMenuLayout = root.findViewById(R.id.rl_question_write_menu_layout);
        bindProfile(root);
        progressLayout = root.findViewById(R.id.fl_progress);
        // Starts step 0; every later step follows through onComplete.
        runInitStep();
        return root;
    }

    /**
     * Logs the screen view and calls listener.onReset on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        QubeUtils.logScreenView(this.getContext(), "S_HomeFragment", "S_HomeFragment");
        listener.onReset();
        if (bannerAdapter.getItemCount() > 1) {
            startBannerAutoScroll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerAdapter.getItemCount() > 1) {
            stopBannerAutoScroll();
        }
    }

    /**
     * Re-renders the recommended slots so their number follows the new orientation: four in
     * landscape, three in portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        renderQccItems();
    }

    /**
     * Allows one tap per 500 ms and ignores every tap while the shared request runs, including the
     * whole init chain.
     */
    @Override
    public void onClick(View v) {
        if(System.currentTimeMillis() - lastClickTime < CLICK_TIMEOUT)
            return;
        lastClickTime = System.currentTimeMillis();
        if (requesting) return;
        int id = v.getId();
        switch (id) {
            // The write button runs refreshAll in mode 1. The menu opens only after the login
            // check, and the 148 request is sent as well.
            case R.id.iv_question_write:
                loadMode = 1;
                refreshAll();
                break;
            case R.id.iv_question_write_close:
            case R.id.rl_question_write_menu:
                hideWriteMenu();
                break;
            case R.id.ll_profile_s_info:
            case R.id.tv_question_more:
                listener.onItemChanged(2, true);
                break;
            // Slots 1 to 4 open S_QccDetailActivity for qccItems entries 0 to 3, passing idx and
            // dng_yn. A missing entry throws, the error is only printed, and nothing opens.
            case R.id.ll_qcc_recommend_1:
                if (this.ensureLoggedIn()) {
                    try {
                        Intent intent = new Intent(this.getContext(), S_QccDetailActivity.class);
                        intent.putExtra("intent_qcc_index", this.qccItems.getJSONObject(0).getInt("idx"));
                        intent.putExtra("intent_qcc_dng_yn", this.qccItems.getJSONObject(0).getString("dng_yn"));
                        this.startActivity(intent);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.ll_qcc_recommend_2:
                if (this.ensureLoggedIn()) {
                    try {
                        Intent intent = new Intent(this.getContext(), S_QccDetailActivity.class);
                        intent.putExtra("intent_qcc_index", this.qccItems.getJSONObject(1).getInt("idx"));
                        intent.putExtra("intent_qcc_dng_yn", this.qccItems.getJSONObject(1).getString("dng_yn"));
                        this.startActivity(intent);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.ll_qcc_recommend_3:
                if (this.ensureLoggedIn()) {
                    try {
                        Intent intent = new Intent(this.getContext(), S_QccDetailActivity.class);
                        intent.putExtra("intent_qcc_index", this.qccItems.getJSONObject(2).getInt("idx"));
                        intent.putExtra("intent_qcc_dng_yn", this.qccItems.getJSONObject(2).getString("dng_yn"));
                        this.startActivity(intent);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.ll_qcc_recommend_4:
                if (this.ensureLoggedIn()) {
                    try {
                        Intent intent = new Intent(this.getContext(), S_QccDetailActivity.class);
                        intent.putExtra("intent_qcc_index", this.qccItems.getJSONObject(3).getInt("idx"));
                        intent.putExtra("intent_qcc_dng_yn", this.qccItems.getJSONObject(3).getString("dng_yn"));
                        this.startActivity(intent);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Each write option hides the menu and asks MainActivity to open the question flow
            // with mode 1, 2 or 3. It then switches to item 1 after 1000 ms for the camera and
            // after 500 ms for the other two.
            case R.id.rv_question_write_camera:
                hideWriteMenu();
                ((MainActivity) this.listener).showStudentQuestions(1);
                navigateHomeDelayed(1000);
                break;
            case R.id.rv_question_write_gallery:
                hideWriteMenu();
                ((MainActivity) this.listener).showStudentQuestions(2);
                navigateHomeDelayed(500);
                break;
            case R.id.rv_question_write_text:
                hideWriteMenu();
                ((MainActivity) this.listener).showStudentQuestions(3);
                navigateHomeDelayed(500);
                break;
            case R.id.tv_btn_login:
                this.startActivity(new Intent(this.getContext(), LoginActivity.class));
                break;
            case R.id.tv_btn_register:
                Intent intent = new Intent(this.getContext(), MemberJoinActivity.class);
                this.startActivity(intent);
                break;
            case R.id.tv_master_more:
                if (this.ensureLoggedIn()) {
                    this.listener.onItemChanged(3, true);
                }
                break;
            case R.id.tv_qcc_more:
                if (this.ensureLoggedIn()) {
                    this.listener.onItemChanged(4, true);
                }
                break;
            // The empty-list link uses mode 0, which sends the host to item 1 through the same
            // refreshAll path.
            case R.id.tv_question_none:
                loadMode = 0;
                this.refreshAll();
                break;
            // The statistics link refreshes the host's MyQube page before switching to item 2.
            case R.id.tv_statistic_more:
                ((MainActivity) this.listener).refreshStudentMyQube();
                this.listener.onItemChanged(2, true);
                break;
        }
    }

    /**
     * Called as each QuestionDeleteDialog closes. The counter set in onComplete drops by one, and
     * showPopups acts once it reaches 0.
     */
    @Override
    public void onDismissed() {
        --this.questionCount;
        this.showPopups();
    }

    /**
     * Runs when the shared task ends. requesting must be cleared before runInitStep; otherwise the
     * next step's request would hit the guard and the chain would stop. The next request
     * overwrites requestCode, so a reply must already have gone through onSuccess before this
     * runs.
     */
    @Override
    public void onComplete() {
        this.requesting = false;
        this.cancelRequest();
        this.runInitStep();
        try {
            // This block runs whenever the chain is finished, so it also runs after later summary
            // reloads. By then newQuestions is empty, so no delete dialogs open, and showPopups
            // runs again with whatever flags remain set.
            if (this.initStep < 0) {
                if (this.progressLayout != null) {
                    this.progressLayout.setVisibility(View.GONE);
                }
                // Every finished load scrolls the page back to the top, including after
                // pull-to-refresh.
                this.scrollView.setScrollY(0);
                // questionCount is set before any dialog opens, so showPopups waits until all of
                // them have closed.
                this.questionCount = this.newQuestions.length();
                int i = 0;
                while (i < this.questionCount) {
                    JSONObject item = this.newQuestions.getJSONObject(i);
                    // reg_dt has its dashes turned into dots and its last three characters
                    // dropped. A value shaped yyyy-MM-dd HH:mm:ss becomes yyyy.MM.dd HH:mm.
                    String date = item.getString("reg_dt").replace("-", ".");
                    QuestionDeleteDialog d = new QuestionDeleteDialog();
                    d.setDeleteInfo(this, date.substring(0, date.length() - 3), item.getString("str_txt"), item.getString("singo_str"), item.getString("idx_no"));
                    d.show(this.getActivity().getFragmentManager(), "");
                    ++i;
                }
                // Clearing the list stops the same dialogs from opening again on the next
                // completion.
                this.newQuestions = new JSONArray();
                this.showPopups();
                // listener.onRetry fires only after the first finished chain on this fragment
                // instance.
                if (!this.initialized) {
                    this.initialized = true;
                    this.listener.onRetry();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress(int phase, int loaded) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK with a master key sends the key, name and subject list on to the host.
        // Result code 94 reloads the question summary. Anything else is ignored.
        if (requestCode == 265) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("intent_for_question_master_key")) {
                    this.listener.onResult(data.getStringExtra("intent_for_question_master_key"), data.getStringExtra("intent_for_question_master_name"), data.getStringExtra("intent_for_question_subject_list"));
                }
            }
            else {
                if (resultCode != 94) {
                    return;
                }
                // The reload is dropped if another shared request is already running.
                this.requestQuestionSummary();
            }
        }
    }

    /**
     * The first event after a touch-down only records initialScrollY; later events update scrollY.
     * If the last lift was DOWN, the header shows once the page is more than 1000 px above that
     * start, or under 100 px from the top; otherwise it shows only at scrollY 0. For example, a
     * start of 1500 and a current 400 gives 400 < 500, so the header shows.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean first, boolean dragging) {
        if (this.skipScrollEvent) {
            this.skipScrollEvent = false;
            this.initialScrollY = scrollY;
        }
        else {
            this.scrollY = scrollY;
        }
        if (this.scrollDirection == ScrollState.DOWN && (this.scrollY < this.initialScrollY - 1000 || this.scrollY < 100)) {
            ((MainActivity) this.listener).showHeader();
            return;
        }
        if (this.scrollY == 0) {
            ((MainActivity) this.listener).showHeader();
        }
    }

    @Override
    public void onDownMotionEvent() {
        this.skipScrollEvent = true;
    }

    /**
     * Remembers the lift direction for onScrollChanged. UP hides the header; DOWN shows it only
     * within 200 px of the top.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState direction) {
        this.scrollDirection = direction;
        if (direction == ScrollState.UP) {
            ((MainActivity) this.listener).hideHeader();
        }
        else if (direction == ScrollState.DOWN && this.scrollY < 200) {
            ((MainActivity) this.listener).showHeader();
        }
    }

    /**
     * The string "connectivity" is the value of Context.CONNECTIVITY_SERVICE. The active network
     * info is null when no network is connected.
     */
    @Override
    public NetworkInfo getNetworkInfo() {
        return ((ConnectivityManager)this.getContext().getSystemService("connectivity")).getActiveNetworkInfo();
    }

    /**
     * Links starting with http open through ACTION_VIEW. Links starting with toNotice open
     * WebViewActivity. Any other link is ignored.
     */
    @Override
    public void onNoticeClick(int index) {
        try {
            String link = this.noticeItems.getJSONObject(index).getString("Link");
            Intent intent;
            if (link.startsWith("http")) {
                intent = new Intent("android.intent.action.VIEW", Uri.parse(link));
            }
            else {
                if (!link.startsWith("toNotice")) {
                    return;
                }
                // A toNotice link is split on commas. Exactly two parts stores the second part
                // with setPwdHintAnswer and passes target 14; any other count passes 13. For
                // toNotice,7 the session gets 7 and the target is 14.
                String[] parts = link.split(",");
                intent = new Intent(this.getContext(), WebViewActivity.class);
                if (parts.length == 2) {
                    this.session.setPwdHintAnswer(parts[1]);
                    intent.putExtra("intent_webview_goto_target", 14);
                }
                else {
                    intent.putExtra("intent_webview_goto_target", 13);
                }
            }
            this.startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 0 opens the chat for answeredQuestions at index. Any other type opens
     * S_QuestionSendActivity for deletedQuestions at index, prefilled with that entry's images,
     * content and codes.
     */
    @Override
    public void onMove(int index, int type) {
        try {
            if (type == 0) {
                JSONObject item = this.answeredQuestions.getJSONObject(index);
                Intent intent = new Intent(this.getContext(), S_QuestionChatActivity.class);
                intent.putExtra("intent_question_key", item.getString("QuestionKey"));
                intent.putExtra("intent_question_mode", false);
                intent.putExtra("intent_question_tablet", true);
                this.startActivityForResult(intent, 265);
            }
            else {
                JSONObject item = this.deletedQuestions.getJSONObject(index);
                ArrayList<String> images = new ArrayList<>();
                // Reads QstImg01 to QstImg05 in order and keeps the non-empty values. With only 01
                // and 03 set, the list holds two paths in that order. A missing key throws, and
                // nothing opens.
                for (int i = 1; i < 6; i++) {
                    String key = "QstImg0" + i;
                    if (!TextUtils.isEmpty(item.getString(key))) {
                        images.add(item.getString(key));
                    }
                }
                String[] paths = new String[images.size()];
                images.toArray(paths);
                Intent intent = new Intent(this.getContext(), S_QuestionSendActivity.class);
                // The path list extra is added only when at least one image exists.
                if (images.size() > 0) {
                    intent.putExtra("intent_question_image_path_list", paths);
                }
                intent.putExtra("intent_question_re_key", item.getString("QuestionKey"));
                intent.putExtra("intent_question_q_count", item.getInt("QstCnt"));
                intent.putExtra("intent_question_content", item.getString("QstContent"));
                intent.putExtra("intent_question_dom_code", item.getString("DomCode"));
                intent.putExtra("intent_question_sub_code", item.getString("QmSubCd"));
                this.startActivity(intent);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only hides the spinner; requesting and initStep are left as they are.
     */
    @Override
    public void onError(String message) {
        if (this.progressLayout != null) {
            this.progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Routes the reply by requestCode, which the request method that started task has set. A JSON
     * error anywhere hides the spinner and leaves the rest of that reply unapplied.
     */
    @Override
    public void onSuccess(String result) {

        // A null result clears the guard and cancels the task here, then reports through onError.
        if (result == null) {
            requesting = false;
            cancelRequest();
            onError("");
            return;
        }

        int i = 0;
        try {
            // JSON 파싱
            JSONObject json = new JSONObject(result);

            switch (requestCode) {
                case 12:
                    // Code 12 wraps its data as a JSON string under d, which is parsed a second
                    // time before ResultCode is checked.
                    String enResult = json.getString("d");
                    json = new JSONObject(enResult);
                    JSONObject response = json.getJSONObject("ResponseResult");
                    if (response.getString("ResultCode").equals("0000")) {
                        // On ResultCode 0000, member fields are copied into the session through
                        // the setters below, then the header is rebound and listener.onCancel is
                        // called.
                        session.setMemberId(json.getString("MemName"));
                        session.setVipFlag(json.getString("MemberImage"));
                        session.setLevel(json.getString("Grade"));
                        session.setLectureKind(json.getString("Affiliation"));
                        session.setAskedQuestionCount(json.getInt("QuestionCnt"));
                        session.setTicketCount(getContext(), json.getInt("QstCpnCnt"));
                        session.setNoExpireDate(json.getString("ExpDtHidden").equals("Y") ? true : false);
                        try {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            // A missing or unparsable ExpireDate skips only setExpireDate; the
                            // other fields are still applied.
                            session.setExpireDate(format.parse(json.getString("ExpireDate")));
                        }
                        catch (Exception e) {

                        }
                        session.setAuthToken(json.getString("Comment"));
                        session.ignoreIndex(json.getInt("ChulSukCnt"));
                        session.setNeedsAuth(json.getString("acaYn").equals("Y"));
                        if (json.has("ClassNm"))
                            session.setGradeLetter(json.getString("ClassNm"));
                        bindProfile(getView());
                        listener.onCancel();
                    }
                    else
                        Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                    break;
                case 40:
                    if (json.getString("result").equals("0000")) {
                        // Result 0000 without aData leaves the banner area exactly as it was.
                        if (!json.has("aData"))
                            break;
                        JSONArray items = json.getJSONArray("aData");
                        if (items.length() > 0) {
                            boolean adRestricted = QubeUtils.isHighHomeInstalled(getContext());
                            for (i = 0;i < items.length();i ++) {
                                JSONObject item = items.getJSONObject(i);
                                // Tablets prefer tabImageUrl and fall back to ImageUrl when it is
                                // empty; phones do the reverse.
                                String url = isTablet ? (TextUtils.isEmpty(item.getString("tabImageUrl")) ? item.getString("ImageUrl") : item.getString("tabImageUrl")) : (TextUtils.isEmpty(item.getString("ImageUrl")) ? item.getString("tabImageUrl") : item.getString("ImageUrl"));
                                // When isHighHomeInstalled holds, only entries with AdvYn N are
                                // added; otherwise every entry is added.
                                if (adRestricted) {
                                    if (!"N".equals(item.getString("AdvYn")))
                                        continue;
                                    bannerAdapter.addItem(new BannerItem(item.getString("Seq"), url, item.getString("Link"), item.getInt("LinkType")));
                                }
                                else
                                    bannerAdapter.addItem(new BannerItem(item.getString("Seq"), url, item.getString("Link"), item.getInt("LinkType")));
                            }
                            // The first banner is logged at once while tab 0 is current, because
                            // bannerRunnable logs only the pages it moves to.
                            if (bannerAdapter.getItemCount() > 0) {
                                if (MainActivity.getCurrentTab() == 0)
                                    bannerAdapter.requestLogAt(0);
                                // Auto-scroll starts only with two or more banners, matching the
                                // checks on resume and pause; a paused screen starts it on resume.
                                if (bannerAdapter.getItemCount() > 1 && isResumed())
                                    startBannerAutoScroll();
                                bannerAdapter.notifyDataSetChanged();
                                bannerLayout.setVisibility(View.VISIBLE);
                            }
                            else
                                bannerLayout.setVisibility(View.GONE);
                        }
                        else
                            bannerLayout.setVisibility(View.GONE);
                    }
                    else
                        bannerPager.setVisibility(View.GONE);
                    break;
                case 72:
                    // Codes 72 and 90 are stored only after an auto-login, the same condition
                    // under which showPopups shows them.
                    if (this.session.isAutoLogin()) {
                        JSONObject content = new JSONObject(json.getString("d"));
                        if (content.has("MyAnsweredQuestionList")) {
                            this.answeredQuestions = content.getJSONArray("MyAnsweredQuestionList");
                        }
                        else {
                            Toast.makeText(this.getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 81:
                    if (json.getString("result").equals("0000")) {
                        // A non-0000 result skips the session update, but onToggle is still called
                        // with the current isAgreed value.
                        JSONObject item = json.getJSONArray("aData").getJSONObject(0);
                        this.session.setAgreed(item.getString("isGonggiNew"));
                        this.session.setParent(item.getString("isEventNew"));
                    }
                    this.listener.onToggle(this.session.isAgreed());
                    break;
                case 90:
                    if (this.session.isAutoLogin()) {
                        JSONObject content = new JSONObject(json.getString("d"));
                        if (content.has("MyDeletedQuestionList")) {
                            this.deletedQuestions = content.getJSONArray("MyDeletedQuestionList");
                        }
                        else {
                            Toast.makeText(this.getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 93:
                    // Notice items are kept only while networkOk and isSyncEnabled both hold, the
                    // same pair that showPopups checks before opening the dialog.
                    if (json.getString("result").equals("0000") && json.has("aData") && this.networkOk && this.session.isSyncEnabled()) {
                        this.noticeItems = json.getJSONArray("aData");
                    }
                    break;
                case 128:
                    if (json.getString("result").equals("0000")) {
                        if (json.has("aData")) {
                            // newQuestions is read by onComplete once the chain finishes.
                            this.newQuestions = json.getJSONArray("aData");
                        }
                    }
                    else {
                        Toast.makeText(this.getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 138:
                    if (json.getString("result").equals("0000")) {
                        JSONObject qst_info = json.getJSONObject("qst_info");
                        this.questionTotal.setText(Html.fromHtml(String.format(this.getString(R.string.question_total), QubeUtils.formatNumber(qst_info.getInt("qst_tot")))));
                        this.questionToday.setText(Html.fromHtml(String.format(this.getString(R.string.question_today), QubeUtils.formatNumber(qst_info.getInt("today_qst_cnt")))));
                        this.questionMore.setText(Html.fromHtml(String.format(this.getString(R.string.activity_s_home_question_ing), QubeUtils.formatNumber(qst_info.getInt("rsv_qst_cnt")))));
                        // questionItems is replaced before any visibility change; the adapter is
                        // notified after the layout branch below.
                        this.questionItems = qst_info.getJSONArray("rsv_qst_list");
                        // User type 0 shows the logged-out block and hides the statistics.
                        if (this.session.getUserType(this.getContext()) == 0) {
                            this.questionLayout.setVisibility(View.GONE);
                            this.questionEmptyLayout.setVisibility(View.GONE);
                            this.questionLogoutLayout.setVisibility(View.VISIBLE);
                            this.statisticContainer.setVisibility(View.GONE);
                        }
                        else {
                            // The statistics show only when rnk_30_cnt is above 0.
                            if (json.getJSONObject("rnk_info").getInt("rnk_30_cnt") > 0) {
                                if (this.isTablet) {
                                    LayoutInflater inflater = this.getLayoutInflater();
                                    // The old panels are emptied before inflating, so repeated
                                    // reloads do not stack charts.
                                    this.piePanel.removeAllViews();
                                    this.barPanel.removeAllViews();
                                    this.rankLayout.removeAllViews();
                                    QubeUtils.bindDomainPieChart(this, inflater.inflate(this.isMbestLayout ? R.layout.s_home_statistic_1_mbest : R.layout.s_home_statistic_1, this.piePanel, true), json.getJSONObject("rnk_info"), R.string.activity_s_home_statistic_1_1_tab);
                                    QubeUtils.bindRankBarChart(this, inflater.inflate(this.isMbestLayout ? R.layout.s_home_statistic_2_mbest : R.layout.s_home_statistic_2, this.barPanel, true), json.getJSONObject("rnk_info"));
                                    // With attachToRoot true the inflate returns the rank panel
                                    // itself, so the lookups below search that panel.
                                    View rankLayout = inflater.inflate(this.isMbestLayout ? R.layout.s_home_statistic_3_mbest : R.layout.s_home_statistic_3, this.rankLayout, true);
                                    ((TextView)rankLayout.findViewById(R.id.tv_statistic_1)).setText(Html.fromHtml(String.format(this.getString(R.string.activity_s_home_statistic_3_2), QubeUtils.formatNumber(json.getJSONObject("rnk_info").getInt("my_rnk")))));
                                    ((TextView)rankLayout.findViewById(R.id.tv_statistic_2)).setText(Html.fromHtml(String.format(this.getString(R.string.activity_s_home_statistic_3_4), QubeUtils.formatNumber(json.getJSONObject("rnk_info").getInt("qst_hcnt")))));
                                    rankLayout.findViewById(R.id.tv_statistic_ranking).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(StudentHomeFragment.this.getContext(), S_StudentRankingActivity.class);
                                            StudentHomeFragment.this.startActivityForResult(intent, 265);
                                            return;
                                        }
                                    });
                                }
                                else {
                                    this.statisticPager.setAdapter(new StatisticPagerAdapter(json.getJSONObject("rnk_info")));
                                    // Starting at page 3000 leaves room to swipe back. 3000 is
                                    // divisible by both 3 and 2, so the first page is the pie
                                    // chart in either layout.
                                    this.statisticPager.setCurrentItem(3000);
                                }
                                this.statisticContainer.setVisibility(View.VISIBLE);
                            }
                            else {
                                this.statisticContainer.setVisibility(View.GONE);
                            }
                            this.questionLogoutLayout.setVisibility(View.GONE);
                            if (this.questionItems.length() > 0) {
                                this.questionEmptyLayout.setVisibility(View.GONE);
                                this.questionLayout.setVisibility(View.VISIBLE);
                            }
                            else {
                                this.questionLayout.setVisibility(View.GONE);
                                this.questionEmptyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        this.questionAdapter.notifyDataSetChanged();
                        // The master and QCC data are applied for every user type.
                        JSONObject master = json.getJSONObject("mas_info");
                        this.masterTotal.setText(Html.fromHtml(String.format(this.getString(R.string.master_total), QubeUtils.formatNumber(master.getInt("mas_cnt")))));
                        this.masterAnswer.setText(Html.fromHtml(String.format(this.getString(R.string.master_answer), QubeUtils.formatNumber(master.getInt("mas_rp_cnt")))));
                        this.masterItems = master.getJSONArray("mas_hit_list");
                        this.masterAdapter.notifyDataSetChanged();
                        JSONObject qcc = json.getJSONObject("qcc_info");
                        this.qccTotal.setText(Html.fromHtml(String.format(this.getString(R.string.qcc_home_total), QubeUtils.formatNumber(qcc.getInt("qcc_tot_cnt")))));
                        this.qccReply.setText(Html.fromHtml(String.format(this.getString(R.string.qcc_home_reply), QubeUtils.formatNumber(qcc.getInt("qcc_rep_cnt")))));
                        this.qccItems = qcc.getJSONArray("qcc_hit_list");
                        // renderQccItems rebuilds the slots from the new list.
                        this.renderQccItems();
                    }
                    else {
                        Toast.makeText(this.getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
        catch (Exception e) {
            // A missing key stops the reply at that point; fields already applied stay as they
            // are.
            if (this.progressLayout != null) {
                this.progressLayout.setVisibility(View.GONE);
            }
            e.printStackTrace();
        }
    }
}
