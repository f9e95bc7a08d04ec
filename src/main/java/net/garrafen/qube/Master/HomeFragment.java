/*
 * Drives a home screen that loads its data through a fixed chain of network requests and fills a
 * banner pager, a horizontal question list and a question grid. Each step in advanceLoadStep
 * starts one DownloadTask with this fragment as callback. onSuccess parses the reply according to
 * requestType, and onComplete clears loading2 and runs the next step, so only one request runs at
 * a time. When loadStep reaches -1 the fragment may show the evaluated-answer summary and the
 * notice dialog, then notifies the host through EventCallback. Banner auto-sliding and the bonus
 * particle effects are started and stopped with the fragment's resume and pause.
 */
package net.garrafen.qube.Master;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.plattysoft.leonids.ParticleSystem;

import net.garrafen.qube.EventCallback;
import net.garrafen.qube.MainActivity;
import net.garrafen.qube.MainNoticeDialog;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.WebView.WebViewActivity;
import net.garrafen.qube.chat.BannerItem;
import net.garrafen.qube.chat.SlidingBannerAdapter;
import net.garrafen.qube.chat.Subject;
import net.garrafen.qube.chat.SubjectCatalog;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;
import net.garrafen.qube.ui.BannerViewPager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own DownloadCallback for the loading chain; the top refresh request uses the
 * separate refreshCallback object instead, so its reply never reaches the requestType switch
 * below.
 */
public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        SummaryDialog.OnSummaryMoveListener, MainNoticeDialog.NoticeClickListener
        , DownloadCallback<String> {

    /**
     * The request of the current loading step; cancelRequest cancels it before each new step's
     * task is created and again in onComplete.
     */
    private DownloadTask requestTask;
    /**
     * Kept apart from requestTask so a refresh request can run without touching loading2,
     * requestType or the loading chain.
     */
    private DownloadTask refreshTask;
    /**
     * Written by every request method just before execute and read by onSuccess to choose the
     * parser; it stays correct because loading2 keeps a second request from starting while one is
     * running.
     */
    private int requestType;
    /**
     * The host activity, set in onAttach and cleared in onDetach; the loading chain calls
     * onCancel, onToggle and onRetry on it, and onResume calls onReset.
     */
    private EventCallback listener;

    private RelativeLayout refreshLayout;
    private RelativeLayout homeFrame;
    private SwipeRefreshLayout swipeRefresh;

    private ConstraintLayout eventBannerLayout;
    private BannerViewPager bannerPager;
    private SlidingBannerAdapter bannerAdapter;

    private RecyclerView questionList;
    private QuestionListAdapter questionAdapter;

    private GridView questionGrid;
    private QuestionGridAdapter gridAdapter;

    private FrameLayout progressLayout;

    /**
     * Replaced as a whole by the type 44 reply; QuestionListAdapter and the list item click
     * handler both index it by adapter position.
     */
    private JSONArray myQuestions = new JSONArray();
    /**
     * Replaced by the type 45 reply and read by position in QuestionGridAdapter and the grid click
     * handler.
     */
    private JSONArray qubeQuestions = new JSONArray();
    /**
     * Filled by the type 71 reply; shown in SummaryDialog at the end of the chain, and onMove
     * indexes it with the position the dialog reports.
     */
    private JSONArray evaluatedAnswers = new JSONArray();
    /**
     * Shared by the list and grid click handlers, so a tap on either one within 500 ms of the last
     * accepted tap is ignored.
     */
    private long lastClickTime = 0;
    /**
     * Filled by the type 93 reply, shown by MainNoticeDialog at the end of the chain and indexed
     * by onNoticeClick.
     */
    private JSONArray notices = new JSONArray();

    /**
     * Starts true so that the first type 93 reply can store notices; at the end of each chain it
     * is recomputed from QubeUtils.hasNewMainNotice.
     */
    private boolean noticeAllowed = true;
    private MemberSession userPrefs;

    /**
     * A type 44 reply may set this true or false, a type 45 reply only sets it true, and hideBonus
     * clears it. It decides whether onResume restarts the particles and whether the bonus
     * background shows after type 45.
     */
    private boolean hasBonus = false;
    /**
     * All three systems are replaced on each createBonusAnimations call and cancelled together by
     * stopBonusAnimation.
     */
    private ParticleSystem bonusEffectLarge;
    private ParticleSystem bonusEffectMedium;
    private ParticleSystem bonusEffectSmall;
    private FrameLayout bonusBackground;
    private ImageView bonusBgImage;

    private LinearLayout myQuestionLayout;
    private LinearLayout myQuestionBonusLayout;
    private TextView myQuestionBonusText;
    private LinearLayout qubeQuestionBonusLayout;
    private TextView qubeQuestionBonusText;
    /**
     * Texts from bns_icon_msg, shown in a dialog when the matching bonus strip is tapped; they
     * stay null until a reply with bns_txt arrives.
     */
    private String myQuestionBonusMessage;
    private String qubeQuestionBonusMessage;

    /**
     * Used only for banner sliding. stopBannerSlide removes every pending post on this handler, so
     * anything else posted here would be dropped as well.
     */
    private Handler handler = new Handler();
    /**
     * Moves the pager one page forward every 3000 ms and reschedules itself, so once posted it
     * repeats until stopBannerSlide runs. What happens past the last page depends on
     * BannerViewPager and the adapter.
     */
    private Runnable bannerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                int bannerIndex = bannerPager.getCurrentItem();
                bannerPager.setCurrentItem(bannerIndex + 1);
                // The banner impression is logged only while MainActivity reports tab 0 as
                // current, matching the first-banner log in the type 40 handler.
                if (MainActivity.getCurrentTab() == 0) {
                    bannerAdapter.requestLogAt(bannerPager.getCurrentItem());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Rescheduled outside the try so that one failed page change does not stop the slide.
            handler.postDelayed(this, 3000);
        }
    };

    /**
     * Stops first so that two starts in a row, such as onResume and a type 40 reply, do not queue
     * two runnables and double the slide speed.
     */
    private void startBannerSlide() {
        stopBannerSlide();
        handler.postDelayed(bannerRunnable, 3000);
    }

    private void stopBannerSlide() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Any running effects are cancelled before new ones are built. Device models whose name
     * contains "N920" get a fixed speed range of 0.05 to 0.05, and all other models get 0.0 to
     * 0.1; the two values reach the particle system as its minimum and maximum speed.
     */
    private void startBonusAnimation() {
        stopBonusAnimation();
        if (Build.MODEL.contains("N920")) {
            createBonusAnimations(0.05f, 0.05f);
        } else {
            createBonusAnimations(0.0f, 0.1f);
        }
    }

    /**
     * Cancels whichever systems exist. It hides the my-question bonus strip only when hasBonus is
     * false, so a pause keeps a live bonus strip on screen while hideBonus removes it.
     */
    private void stopBonusAnimation() {
        if (bonusEffectLarge != null) {
            bonusEffectLarge.cancel();
        }
        if (bonusEffectMedium != null) {
            bonusEffectMedium.cancel();
        }
        if (bonusEffectSmall != null) {
            bonusEffectSmall.cancel();
        }
        if (!hasBonus && myQuestionBonusLayout != null) {
            myQuestionBonusLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds three Leonids systems that differ only in drawable. Each has up to 20 particles that
     * live 10000 ms, drawn inside bonusBackground, pulled by a small acceleration at 90 degrees,
     * spread between 60 and 120 degrees and spinning at 50, emitted at one per second from
     * bonusBgImage with gravity flag 48.
     */
    private void createBonusAnimations(float accelerationX, float accelerationY) {
        // Does nothing when getActivity() returns null, leaving the effect fields as they were.
        if (getActivity() == null) return;
        // 보너스 폭죽
        bonusEffectLarge = new ParticleSystem(getActivity(), 20, R.drawable.ic_bonus_s, 10000, bonusBackground.getId());
        bonusEffectLarge.setAcceleration(0.000017f, 90);
        bonusEffectLarge.setSpeedModuleAndAngleRange(accelerationX, accelerationY, 60, 120);
        bonusEffectLarge.setRotationSpeed(50f);
        bonusEffectLarge.emitWithGravity(bonusBgImage, 48, 1);

        bonusEffectMedium = new ParticleSystem(getActivity(), 20, R.drawable.ic_bonus_m, 10000, bonusBackground.getId());
        bonusEffectMedium.setAcceleration(0.000017f, 90);
        bonusEffectMedium.setSpeedModuleAndAngleRange(accelerationX, accelerationY, 60, 120);
        bonusEffectMedium.setRotationSpeed(50f);
        bonusEffectMedium.emitWithGravity(bonusBgImage, 48, 1);

        bonusEffectSmall = new ParticleSystem(getActivity(), 20, R.drawable.ic_bonus_l, 10000, bonusBackground.getId());
        bonusEffectSmall.setAcceleration(0.000017f, 90);
        bonusEffectSmall.setSpeedModuleAndAngleRange(accelerationX, accelerationY, 60, 120);
        bonusEffectSmall.setRotationSpeed(50f);
        bonusEffectSmall.emitWithGravity(bonusBgImage, 48, 1);
    }

    /**
     * Sends a JSON body for steps 2 and 5. While loading2 is set the call returns without sending
     * anything; the step still counts as done, and the running request's onComplete moves the
     * chain on.
     */
    private void postRequest(int type, JSONObject data) {
        if (loading2) return;
        cancelRequest();
        loading2 = true;

        requestType = type;
        // This constructor takes the JSON object, while the form-encoded requests use the
        // three-argument form with a string body.
        requestTask = new DownloadTask(this, data);
        requestTask.execute(ApiHelper.buildApiPath(requestType));
    }

    private void initViews(View v) {

    }

    /**
     * Builds a form-encoded body from the session keys, app version and device type. An argument
     * of 40 asks for count=10 under type 40; any other value asks for count=3 and always uses type
     * 93. For example, requestQuestions(93) and requestQuestions(7) send the same request.
     */
    private void requestQuestions(int type) {
        if (loading2) return;
        cancelRequest();
        loading2 = true;

        StringBuffer postString = new StringBuffer();
        postString.append("enc_key=" + userPrefs.getEncKey(getContext()));
        postString.append("&mem_key=" + userPrefs.getStoredMemKey(getContext()));
        postString.append("&flg=Z");
        postString.append("&app_ver=" + QubeUtils.getAppVersion(getContext()));
        postString.append("&adv_flg2=" + QubeUtils.getDeviceType(getContext()));
        if (type == 40) {
            postString.append("&count=10");
            requestType = 40;
        } else {
            postString.append("&count=3");
            requestType = 93;
        }

        requestTask = new DownloadTask(this, false, postString.toString());
        requestTask.execute(ApiHelper.buildApiPath(requestType));
    }

    /**
     * Restarts the chain from step 3 through onRefresh, which also hides the bonus effects.
     */
    private void reloadAll() {
        onRefresh();
    }

    /**
     * Binds myQuestions into the horizontal RecyclerView. The item count is read live from the
     * array, so replacing myQuestions must be followed by notifyDataSetChanged, as the type 44
     * handler does.
     */
    public class QuestionListAdapter extends RecyclerView.Adapter<QuestionViewHolder> {

        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.m_home_question_list_in_item, viewGroup, false);
            return new QuestionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(QuestionViewHolder viewHolder, int position) {
            try {
                // Saved on the holder so that its click handler opens the question that was last
                // bound to it.
                viewHolder.position = position;
                JSONObject question = myQuestions.getJSONObject(position);

                // The subject found from DomCode and SubCode supplies both the card background and
                // the text colours used below.
                Subject subject = SubjectCatalog.findSubjectByText(question.getString("DomCode"), question.getString("SubCode"));
                viewHolder.itemView.setBackgroundResource(subject.getBackgroundResId());
                viewHolder.subjectText.setText(question.getString("DomName"));
                viewHolder.subjectText.setTextColor(ContextCompat.getColor(getContext(), subject.getColorResId()));
                String subName = question.getString("SubName");
                if (subName.isEmpty()) {
                    viewHolder.subjectSubText.setVisibility(View.GONE);
                } else {
                    // Sub-names longer than 8 characters that contain "(" break onto a new line
                    // before the first "(". For example, "Mathematics(Calculus)" shows as
                    // "Mathematics" and then "(Calculus)", while "Ma(th)" has only 6 characters
                    // and stays on one line.
                    String subSubject = (subName.length() > 8 && subName.contains("(")) ?
                            subName.substring(0, subName.indexOf("(")) + "\n" + subName.substring(subName.indexOf("(")) :
                            subName;
                    viewHolder.subjectSubText.setText(subSubject);
                    viewHolder.subjectSubText.setTextColor(ContextCompat.getColor(getContext(), subject.getColorResId()));
                    viewHolder.subjectSubText.setVisibility(View.VISIBLE);
                }

                String tgtFlg = question.getString("tgtFlg");
                // A non-empty tgtFlg is shown as a badge whose background is the subject's colour
                // resource; an empty one hides the badge so a recycled view does not keep an old
                // value.
                if (!TextUtils.isEmpty(tgtFlg)) {
                    viewHolder.stateText.setText(tgtFlg);
                    viewHolder.stateText.setBackgroundResource(subject.getColorResId());
                    viewHolder.stateText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.stateText.setVisibility(View.GONE);
                }

                String teacher = question.getString("TeacherName");
                if (teacher.isEmpty()) {
                    viewHolder.tagText.setVisibility(View.GONE);
                } else {
                    viewHolder.tagText.setText("#" + teacher);
                    viewHolder.tagText.setTextColor(getResources().getColor(subject.getColorResId()));
                    viewHolder.tagText.setVisibility(View.VISIBLE);
                }

                String qstFlg = question.getString("QstFlg");
                String enterDt = question.getString("EnterDt");
                // The check icon shows for QstFlg "G" in every case. For "N" it shows only when
                // EnterDt is neither empty nor the literal text "null"; every other flag hides it.
                if (qstFlg.equals("G")) {
                    viewHolder.checkIcon.setVisibility(View.VISIBLE);
                } else if (qstFlg.equals("N") && (!TextUtils.isEmpty(enterDt) && !enterDt.equals("null"))) {
                    viewHolder.checkIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.checkIcon.setVisibility(View.GONE);
                }

                // The has() test keeps a missing isDotFlg from throwing, which would otherwise
                // skip the price binding below through the catch.
                if (question.has("isDotFlg") && question.getString("isDotFlg").equals("Y")) {
                    viewHolder.redDotIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.redDotIcon.setVisibility(View.GONE);
                }

                // The base price is the formatted Price followed by "A". The bonus label is "+",
                // the formatted bnsPrice and "A" only when bnsPrice is above 0; at 0 or below it
                // is set to empty so a recycled view loses its old bonus.
                String basicPrice = QubeUtils.formatNumber(question.getInt("Price"));
                viewHolder.pointText.setText(String.format("%sA", basicPrice));
                int bnsPrice = question.getInt("bnsPrice");
                String bonusText = "";
                if (bnsPrice > 0) {
                    String bonusPrice = QubeUtils.formatNumber(bnsPrice);
                    bonusText = String.format("+%sA", bonusPrice);
                }
                viewHolder.pointBnsText.setText(bonusText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return myQuestions.length();
        }
    }

    /**
     * Caches the item views and owns the click handling for list items; the grid handles its
     * clicks separately in onCreateView with the same rules.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView   subjectText;
        public TextView   subjectSubText;
        public TextView   pointText;
        public TextView   pointBnsText;
        public TextView   stateText;
        public TextView   tagText;
        public ImageView  checkIcon;
        public ImageView  redDotIcon;
        /**
         * Overwritten on every bind; the click handler reads it to pick the row in myQuestions.
         */
        public int position = 0;
        public QuestionViewHolder(View itemView) {
            super(itemView);

            subjectText = itemView.findViewById(R.id.tv_subject);
            subjectSubText = itemView.findViewById(R.id.tv_subject_sub);
            pointText = itemView.findViewById(R.id.tv_point);
            pointBnsText = itemView.findViewById(R.id.tv_point_bns);
            stateText = itemView.findViewById(R.id.tv_state);
            tagText = itemView.findViewById(R.id.tv_tag);
            checkIcon = itemView.findViewById(R.id.iv_check);
            redDotIcon = itemView.findViewById(R.id.iv_question_red_dot);

            this.itemView = itemView;
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (System.currentTimeMillis() - lastClickTime < 500) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();

                    // The count comes from PointSum in the type 13 reply. Below 50 a message
                    // dialog is shown instead of the question; for example, 49 shows the dialog
                    // and 50 opens the chat.
                    int coursePoint = userPrefs.getCourseCount();
                    if (coursePoint < 50) {
                        try {
                            MessageDialog messageDialog = new MessageDialog();
                            messageDialog.setMessage("\ubb38\uc81c \ud655\uc778\uc744 \uc704\ud55c \ud3ec\uc778\ud2b8\uac00 \ubd80\uc871\ud569\ub2c8\ub2e4.");
                            messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                    // nothing here
                                }
                            });
                            messageDialog.show(getActivity().getFragmentManager(), "");
                        } catch (Exception e) {
                            Toast.makeText(getContext(), "\ubb38\uc81c \ud655\uc778\uc744 \uc704\ud55c \ud3ec\uc778\ud2b8\uac00 \ubd80\uc871\ud569\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        try {
                            JSONObject question = myQuestions.getJSONObject(position);
                            Intent intent = new Intent(getContext(), M_AnswerChatActivity.class);
                            intent.putExtra("intent_question_key", question.getString("QuestionKey"));
                            // Request code 273 makes onActivityResult restart the whole loading
                            // chain when the chat screen returns.
                            startActivityForResult(intent, 273);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Adapts qubeQuestions to the grid. Items are read straight from the array by position rather
     * than through getItem, and each item's id is its position.
     */
    public class QuestionGridAdapter extends BaseAdapter {
        public QuestionGridAdapter(Context c) {
        }

        @Override
        public int getCount() {
            return qubeQuestions.length();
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
            View v = view;
            if (v == null) {
                // Reuses the recycled view when one is given, and otherwise inflates the same item
                // layout the horizontal list uses.
                v = getLayoutInflater().inflate(R.layout.m_home_question_list_in_item, viewGroup, false);
            }

            TextView subjectText = v.findViewById(R.id.tv_subject);
            TextView subjectSubText = v.findViewById(R.id.tv_subject_sub);
            TextView pointText = v.findViewById(R.id.tv_point);
            TextView pointBnsText = v.findViewById(R.id.tv_point_bns);
            TextView tagText = v.findViewById(R.id.tv_tag);
            ImageView checkIcon = v.findViewById(R.id.iv_check);
            ImageView redDotIcon = v.findViewById(R.id.iv_question_red_dot);

            try {
                JSONObject question = qubeQuestions.getJSONObject(i);

                Subject subject = SubjectCatalog.findSubjectByText(question.getString("DomCode"), question.getString("SubCode"));
                v.setBackgroundResource(subject.getBackgroundResId());
                subjectText.setText(question.getString("DomName"));
                subjectText.setTextColor(ContextCompat.getColor(getContext(), subject.getColorResId()));
                String subName = question.getString("SubName");
                if (subName.isEmpty()) {
                    subjectSubText.setVisibility(View.GONE);
                } else {
                    String subSubject = (subName.length() > 8 && subName.contains("(")) ?
                            subName.substring(0, subName.indexOf("(")) + "\n" + subName.substring(subName.indexOf("(")) :
                            subName;
                    subjectSubText.setText(subSubject);
                    subjectSubText.setTextColor(ContextCompat.getColor(getContext(), subject.getColorResId()));
                    subjectSubText.setVisibility(View.VISIBLE);
                }

                String teacher = question.getString("TeacherName");
                if (teacher.isEmpty()) {
                    tagText.setVisibility(View.GONE);
                } else {
                    tagText.setText("#" + teacher);
                    tagText.setTextColor(getResources().getColor(subject.getColorResId()));
                    tagText.setVisibility(View.VISIBLE);
                }

                String qstFlg = question.getString("QstFlg");
                String enterDt = question.getString("EnterDt");
                // Uses the same check-icon rule as the list, written as one condition: "G" always,
                // and "N" only with a real EnterDt.
                if (qstFlg.equals("G") || (qstFlg.equals("N") && (!TextUtils.isEmpty(enterDt) && !enterDt.equals("null")))) {
                    checkIcon.setVisibility(View.VISIBLE);
                } else {
                    checkIcon.setVisibility(View.GONE);
                }

                if (question.has("isDotFlg") && question.getString("isDotFlg").equals("Y")) {
                    redDotIcon.setVisibility(View.VISIBLE);
                } else {
                    redDotIcon.setVisibility(View.GONE);
                }

                String basicPrice = QubeUtils.formatNumber(question.getInt("Price"));
                pointText.setText(String.format("%sA", basicPrice));
                int bnsPrice = question.getInt("bnsPrice");
                String bonusText = "";
                if (bnsPrice > 0) {
                    String bonusPrice = QubeUtils.formatNumber(bnsPrice);
                    bonusText = String.format("+%sA", bonusPrice);
                }
                pointBnsText.setText(bonusText);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return v;
        }
    }


    /**
     * Fetches page 1 with a page size of 500 in a single request, under type 44.
     */
    private void requestMyQuestions() {
        if (loading2) return;
        cancelRequest();
        loading2 = true;

        StringBuffer postString = new StringBuffer();
        postString.append("enc_key=" + userPrefs.getEncKey(getContext()));
        postString.append("&mem_key=" + userPrefs.getStoredMemKey(getContext()));
        postString.append("&Page=1");
        postString.append("&PageCount=500");

        requestType = 44;
        requestTask = new DownloadTask(this, false, postString.toString());
        requestTask.execute(ApiHelper.buildApiPath(requestType));
    }

    /**
     * True from the moment a request method starts a task until onComplete, or a null reply in
     * onSuccess, clears it. Every request method returns early while it is set.
     */
    private boolean loading2 = false;
    /**
     * Index of the next step to run. advanceLoadStep increments it after each step; -1 marks a
     * finished chain, restartLoading sets it to 0 and onRefresh sets it to 3.
     */
    private int loadStep = 0;

    /**
     * Runs the step at loadStep and then advances it. The chain goes forward because each
     * request's onComplete calls back here: 0 → banners (40), 1 → notices (93), 2 → member info
     * (13), 3 → my questions (44), 4 → grid questions (45), 5 → evaluations (71), 6 → new flags
     * (81), then the closing step. Returns false only once the chain is finished.
     */
    public boolean advanceLoadStep() {
        if (loadStep < 0) return false;
        try {
            if (progressLayout != null) {
                progressLayout.setVisibility(View.VISIBLE);
            }

            // The progress overlay is shown on every step and is hidden only by the closing block
            // in onComplete, by onError or by an exception.
            switch (loadStep) {
                case 0:
                    // Sliding is stopped and the banners cleared before the type 40 request,
                    // because the reply handler appends to the adapter with addItem and would
                    // otherwise duplicate banners on a restart.
                    stopBannerSlide();
                    bannerAdapter.clearItems();
                    bannerAdapter.notifyDataSetChanged();
                    requestQuestions(40);
                    break;
                case 1:
                    requestQuestions(93);
                    break;
                case 2:                                                 // 회원 정보 요청
                    JSONObject payload0 = new JSONObject();
                    JSONObject payload = new JSONObject();
                    payload.put("enc_key", userPrefs.getEncKey(getContext()));
                    payload.put("mem_key", userPrefs.getStoredMemKey(getContext()));
                    payload.put("MemberKey", userPrefs.getStoredMemKey(getContext()));
                    payload0.put("requestOtherMemberInfo", payload);
                    // The member lookup is a JSON body nested under "requestOtherMemberInfo", with
                    // the user's own key as MemberKey.
                    postRequest(13, payload0);
                    break;
                case 3:
                    requestMyQuestions();
                    break;
                case 4:
                    requestQubeQuestions();
                    break;
                case 5:
                    JSONObject payload4 = new JSONObject();
                    payload4.put("enc_key", userPrefs.getEncKey(getContext()));
                    payload4.put("mem_key", userPrefs.getStoredMemKey(getContext()));
                    postRequest(71, payload4);
                    break;
                case 6:                                                 // 신규상태확인
                    // A user type of 0 sends no request, so no onComplete follows to run the
                    // closing step.
                    if (userPrefs.getUserType(getContext()) != 0) {
                        requestNewFlags();
                    }
                    break;
                default:
                    // If either list has entries, the content containers show and the swipe
                    // container hides. If both are empty, only swipeRefresh shows, and its pull
                    // gesture calls onRefresh.
                    if (myQuestions.length() > 0 || qubeQuestions.length() > 0) {
                        refreshLayout.setVisibility(View.VISIBLE);
                        homeFrame.setVisibility(View.VISIBLE);
                        swipeRefresh.setVisibility(View.GONE);
                    } else {
                        refreshLayout.setVisibility(View.GONE);
                        homeFrame.setVisibility(View.GONE);
                        swipeRefresh.setVisibility(View.VISIBLE);
                    }
                    // all loading steps are done
                    loadStep = -1;
                    break;
            }
            // The increment is skipped once the chain is finished so that -1 is kept.
            if (loadStep >= 0) {
                loadStep++;
            }
        } catch (Exception e) {
            if (progressLayout != null) {
                progressLayout.setVisibility(View.GONE);
            }
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Ignored while a request is running, so a result arriving mid-chain does not restart the
     * chain on top of it.
     */
    public void restartLoading() {
        if (loading2) return;
        loadStep = 0;
        advanceLoadStep();
    }

    /**
     * Cancels only the loading-chain task; refreshTask is cancelled separately in
     * requestRefreshMessage and refreshCallback.
     */
    public void cancelRequest() {
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    @Override
    public void onProgress(int progress, int max) { }

    /**
     * Shows the network error toast only while the fragment has a context, and hides the progress
     * overlay.
     */
    @Override
    public void onError(String errMessage) {
        if (getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.error_network), Toast.LENGTH_LONG).show();
        }
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onSuccess(String data) {
        // A null reply clears loading2 and the task, so that a later restartLoading or refresh can
        // start, and then reports through onError.
        if (data == null) {
            loading2 = false;
            cancelRequest();
            onError("");
            return;
        }

        try {
            JSONObject dataObject = new JSONObject(data);
            switch (requestType) {
                case 40:
                    if (dataObject.getString("result").equals("0000")) {
                        if (dataObject.has("aData")) {
                            JSONArray bannerList = dataObject.getJSONArray("aData");
                            if (bannerList.length() > 0) {
                                boolean isHighHomeInstalled = QubeUtils.isHighHomeInstalled(getContext());
                                for (int i = 0; i < bannerList.length(); i++) {
                                    JSONObject bannerJson = bannerList.getJSONObject(i);
                                    // Tablets prefer tabImageUrl. If that is empty, or on phones,
                                    // ImageUrl is used when it is non-empty and tabImageUrl
                                    // otherwise, so a phone banner with an empty ImageUrl falls
                                    // back to tabImageUrl.
                                    String imageUrl = QubeUtils.isTablet(getContext()) ? bannerJson.getString("tabImageUrl") : "";
                                    if (TextUtils.isEmpty(imageUrl)) {
                                        imageUrl = !TextUtils.isEmpty(bannerJson.getString("ImageUrl")) ?
                                                bannerJson.getString("ImageUrl") : bannerJson.getString("tabImageUrl");
                                    }

                                    BannerItem banner = null;
                                    // When QubeUtils.isHighHomeInstalled is true, only banners
                                    // whose AdvYn is "N" are added; otherwise every banner in
                                    // aData is added.
                                    if (isHighHomeInstalled) {
                                        if ("N".equals(bannerJson.getString("AdvYn"))) {
                                            banner = new BannerItem(
                                                    bannerJson.getString("Seq"),
                                                    imageUrl,
                                                    bannerJson.getString("Link"),
                                                    bannerJson.getInt("LinkType")
                                            );
                                            bannerAdapter.addItem(banner);
                                        }
                                    } else {
                                        banner = new BannerItem(
                                                bannerJson.getString("Seq"),
                                                imageUrl,
                                                bannerJson.getString("Link"),
                                                bannerJson.getInt("LinkType")
                                        );
                                        bannerAdapter.addItem(banner);
                                    }
                                }
                                if (bannerAdapter.getItemCount() > 0) {
                                    // 배너 이벤트에 대한 로깅을 요청한다.
                                    if (MainActivity.getCurrentTab() == 0) {
                                        bannerAdapter.requestLogAt(0);
                                    }
                                    // Auto-sliding starts only with at least two banners, and
                                    // on resume for a paused screen.
                                    if (bannerAdapter.getItemCount() > 1 && isResumed()) {
                                        startBannerSlide();
                                    }
                                    bannerAdapter.notifyDataSetChanged();
                                    eventBannerLayout.setVisibility(View.VISIBLE);
                                } else {
                                    eventBannerLayout.setVisibility(View.GONE);
                                }
                            } else {
                                eventBannerLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
                case 13:                                                    // 회원 정보
                    // This reply carries a JSON string under "d" that is parsed again.
                    // ResponseResult.ResultCode decides success, and the listed fields are copied
                    // into the session. PointSum becomes the course count that gates opening
                    // questions.
                    String data6 = dataObject.getString("d");
                    String resultCode = new JSONObject(data6).getJSONObject("ResponseResult").getString("ResultCode");
                    if (resultCode.equals("0000")) {
                        userPrefs.setMemberId(new JSONObject(data6).getString("MasterName"));
                        userPrefs.setVipFlag(new JSONObject(data6).getString("MemberImage"));
                        userPrefs.setUserLabel(new JSONObject(data6).getString("UnivName"));
                        userPrefs.setStatusLabel(new JSONObject(data6).getString("UnivClass"));
                        userPrefs.setGrade(new JSONObject(data6).getInt("ReplayCnt"));
                        userPrefs.setCourseCount(new JSONObject(data6).getInt("PointSum"));
                        userPrefs.setAuthToken(new JSONObject(data6).getString("Comment"));
                        userPrefs.setMemberSeq(new JSONObject(data6).getString("Class1"));
                        initViews(getView());
                        // The host is told through onCancel only after the session fields have
                        // been updated.
                        listener.onCancel();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.error_network), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 44:                                            // MyQubeQuestionList
                    if (dataObject.getString("result").equals("0000")) {
                        // The whole array is replaced, and the section shows only when it has
                        // entries. A missing bns_info makes getJSONObject throw into the catch,
                        // which also skips the notifyDataSetChanged below.
                        myQuestions = dataObject.getJSONArray("myQuestion");
                        if (myQuestions.length() > 0) {
                            myQuestionLayout.setVisibility(View.VISIBLE);
                        } else {
                            myQuestionLayout.setVisibility(View.GONE);
                        }
                        JSONObject bonusInfo = dataObject.getJSONObject("bns_info");
                        if (bonusInfo.has("bns_txt")) {
                            String txt = bonusInfo.getString("bns_txt");
                            String txtColor = bonusInfo.getString("bns_txt_color");
                            String bgColor = bonusInfo.getString("bns_bg_color");
                            // The strip shows only when the text and both colours are non-empty;
                            // otherwise hasBonus is cleared and the strip is hidden.
                            if (!TextUtils.isEmpty(txt) && !TextUtils.isEmpty(txtColor) && !TextUtils.isEmpty(bgColor)) {
                                hasBonus = true;
                                myQuestionBonusLayout.setVisibility(View.VISIBLE);
                                myQuestionBonusText.setText(txt);
                                // A colour longer than one character is taken as hex without "#",
                                // so "FF0000" becomes "#FF0000". A single "W" means white and any
                                // other single character means black. A bad hex value makes
                                // Color.parseColor throw into the outer catch.
                                if (txtColor.length() > 1) {
                                    myQuestionBonusText.setTextColor(Color.parseColor("#".concat(txtColor)));
                                } else if (txtColor.equals("W")) {
                                    myQuestionBonusText.setTextColor(getResources().getColor(android.R.color.white));
                                } else {            // B default
                                    myQuestionBonusText.setTextColor(getResources().getColor(android.R.color.black));
                                }
                                if (bgColor.length() > 1) {
                                    myQuestionBonusLayout.setBackgroundColor(Color.parseColor("#".concat(bgColor)));
                                } else if (bgColor.equals("W")) {
                                    myQuestionBonusLayout.setBackgroundColor(getResources().getColor(android.R.color.white));
                                } else {            // B default
                                    myQuestionBonusLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
                                }
                            } else {
                                hasBonus = false;
                                myQuestionBonusLayout.setVisibility(View.GONE);
                            }
                            // The tap message is read whenever bns_txt exists, even when the strip
                            // stays hidden.
                            myQuestionBonusMessage = bonusInfo.getString("bns_icon_msg");
                        }
                        questionAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.error_network), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 45:                                            // qubeQuestionList
                    if (dataObject.getString("result").equals("0000")) {
                        // Handled like type 44, but without hiding the section when the list is
                        // empty, and an incomplete bonus only hides the strip without clearing
                        // hasBonus.
                        qubeQuestions = dataObject.getJSONArray("qubeQuestion");
                        JSONObject bonusInfo = dataObject.getJSONObject("bns_info");
                        if (bonusInfo.has("bns_txt")) {
                            String txt = bonusInfo.getString("bns_txt");
                            String txtColor = bonusInfo.getString("bns_txt_color");
                            String bgColor = bonusInfo.getString("bns_bg_color");
                            if (!TextUtils.isEmpty(txt) && !TextUtils.isEmpty(txtColor) && !TextUtils.isEmpty(bgColor)) {
                                hasBonus = true;
                                qubeQuestionBonusLayout.setVisibility(View.VISIBLE);
                                qubeQuestionBonusText.setText(txt);
                                if (txtColor.length() > 1) {
                                    qubeQuestionBonusText.setTextColor(Color.parseColor("#".concat(txtColor)));
                                } else if (txtColor.equals("W")) {
                                    qubeQuestionBonusText.setTextColor(getResources().getColor(android.R.color.white));
                                } else {            // B default
                                    qubeQuestionBonusText.setTextColor(getResources().getColor(android.R.color.black));
                                }
                                if (bgColor.length() > 1) {
                                    qubeQuestionBonusLayout.setBackgroundColor(Color.parseColor("#".concat(bgColor)));
                                } else if (bgColor.equals("W")) {
                                    qubeQuestionBonusLayout.setBackgroundColor(getResources().getColor(android.R.color.white));
                                } else {            // B default
                                    qubeQuestionBonusLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
                                }
                            } else {
                                qubeQuestionBonusLayout.setVisibility(View.GONE);
                            }
                            qubeQuestionBonusMessage = bonusInfo.getString("bns_icon_msg");
                        }
                        gridAdapter.notifyDataSetChanged();
                        // Type 45 runs as step 4, right after type 44 in step 3, so hasBonus here
                        // reflects the bonus data of both lists.
                        if (hasBonus) {
                            bonusBgImage.setVisibility(View.VISIBLE);
                            startBonusAnimation();
                        } else {
                            bonusBgImage.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.error_network), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 71:
                    // The evaluations are kept only when the session is marked as auto-login,
                    // because the summary dialog at the end of the chain is shown only in that
                    // case.
                    String result = dataObject.getString("d");
                    if (!userPrefs.isAutoLogin()) break;
                    JSONObject evalResult = new JSONObject(result);
                    if (evalResult.has("MyEvaledAnswerDataList")) {
                        evaluatedAnswers = evalResult.getJSONArray("MyEvaledAnswerDataList");
                    } else {
                        Toast.makeText(getContext(), getString(R.string.error_network), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 81:                                        // 신규상태확인
                    if (dataObject.getString("result").equals("0000")) {
                        JSONArray news = dataObject.getJSONArray("aData");
                        // Only the first element of aData is read; its isGonggiNew and isEventNew
                        // values are stored through setAgreed and setParent.
                        JSONObject newStatus = news.getJSONObject(0);
                        userPrefs.setAgreed(newStatus.getString("isGonggiNew"));
                        userPrefs.setParent(newStatus.getString("isEventNew"));
                    }
                    // onToggle is called whatever the result code, with the stored value from
                    // isAgreed.
                    listener.onToggle(userPrefs.isAgreed());
                    break;
                case 93:                                        // 메인 공지 알림 데이터
                    if (dataObject.getString("result").equals("0000") && dataObject.has("aData")) {
                        // Notices are stored only while noticeAllowed and the session's sync flag
                        // are both set; they are shown once at the end of the chain.
                        if (noticeAllowed && userPrefs.isSyncEnabled()) {
                            notices = dataObject.getJSONArray("aData");
                        }
                    }
                    break;
                case 148:
                    // Any result other than "0000" shows the server's msg text in a dialog.
                    if (!"0000".equals(dataObject.getString("result"))) {
                        MessageDialog messageDialog = new MessageDialog();
                        messageDialog.setMessage(dataObject.getString("msg"));
                        messageDialog.show(getActivity().getFragmentManager(), null);
                    }
                    break;
            }
        } catch (Exception e) {
            // A parse error only hides the overlay; loading2 is still cleared and the chain still
            // advances in onComplete.
            if (progressLayout != null) {
                progressLayout.setVisibility(View.GONE);
            }
            e.printStackTrace();
        }
    }

    @Override
    public void onComplete() {
        // loading2 must be cleared before advanceLoadStep, because every request method returns
        // early while it is set and the next step would be dropped.
        loading2 = false;
        cancelRequest();
        advanceLoadStep();

        try {
            // This block runs only after the closing step has set loadStep to -1.
            if (loadStep < 0) {
                if (progressLayout != null) {
                    progressLayout.setVisibility(View.GONE);
                }

                // The summary appears at most once per auto-login, because the flag is cleared
                // right after, whether or not any evaluations came back.
                if (userPrefs.isAutoLogin()) {
                    if (evaluatedAnswers != null && evaluatedAnswers.length() > 0) {
                        SummaryDialog evalDialog = new SummaryDialog();
                        evalDialog.setData(this, evaluatedAnswers);
                        evalDialog.show(getActivity().getFragmentManager(), "");
                    }
                    userPrefs.setAutoLogin(getContext(), false);
                }

                // The notice dialog appears only when there is a new main notice and the sync flag
                // is set. The sync flag is then cleared, so later chains skip both storing and
                // showing notices until it is set again.
                this.noticeAllowed = QubeUtils.hasNewMainNotice(getActivity());
                if (this.noticeAllowed && userPrefs.isSyncEnabled()) {
                    if (this.notices != null && this.notices.length() > 0) {
                        MainNoticeDialog summary = new MainNoticeDialog();
                        summary.setup(this, this.notices);
                        summary.show(getActivity().getFragmentManager(), "");
                    }
                    userPrefs.setSyncEnabled(false);
                }

                listener.onRetry();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set while a refresh request is running so that repeated taps do not start a second one;
     * refreshCallback's onComplete clears it.
     */
    private boolean refreshing = false;
    private DownloadCallback<String> refreshCallback = new DownloadCallback<String>() {
        @Override
        public void onProgress(int progress, int max) { }

        @Override
        public void onError(String errMessage) {

        }

        @Override
        public NetworkInfo getNetworkInfo() {
            ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            return connectivityManager.getActiveNetworkInfo();
        }

        @Override
        public void onSuccess(String data) {
            try {
                JSONObject dataObject = new JSONObject(data);
                // Shows the server's msg when the result is not "0000"; parse failures and a
                // missing context are ignored.
                if (!"0000".equals(dataObject.getString("result"))) {
                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.setMessage(dataObject.getString("msg"));
                    messageDialog.show(getActivity().getFragmentManager(), null);
                }
            } catch (Exception e) { }
        }

        @Override
        public void onComplete() {
            refreshing = false;
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
        }
    };

    /**
     * The question lists are restarted from step 3 first; then, unless a refresh is already
     * running, a type 148 request with an empty body goes out through refreshCallback.
     */
    private void requestRefreshMessage() {
        reloadAll();
        if (refreshing) {
            return;
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
        }

        refreshing = true;
        refreshTask = new DownloadTask(refreshCallback, false, "");
        refreshTask.execute(ApiHelper.buildApiPath(148));
    }

    /**
     * Fetches page 1 with a page size of 500 in a single request; the reply is parsed under type
     * 45.
     */
    private void requestQubeQuestions() {
        if (loading2) return;
        cancelRequest();
        loading2 = true;

        StringBuffer postString = new StringBuffer();
        postString.append("enc_key=" + userPrefs.getEncKey(getContext()));
        postString.append("&mem_key=" + userPrefs.getStoredMemKey(getContext()));
        postString.append("&Page=1");
        postString.append("&PageCount=500");

        requestType = 45;
        requestTask = new DownloadTask(this, false, postString.toString());
        requestTask.execute(ApiHelper.buildApiPath(requestType));
    }

    /**
     * Sends the session keys and app version; the reply is parsed under type 81.
     */
    private void requestNewFlags() {
        if (loading2) return;
        cancelRequest();
        loading2 = true;

        StringBuffer postString = new StringBuffer();
        postString.append("mem_key=" + userPrefs.getStoredMemKey(getContext()));
        postString.append("&enc_key=" + userPrefs.getEncKey(getContext()));
        postString.append("&app_ver=" + QubeUtils.getAppVersion(getContext()));

        requestType = 81;
        requestTask = new DownloadTask(this, false, postString.toString());
        requestTask.execute(ApiHelper.buildApiPath(requestType));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and adapters are set up before advanceLoadStep runs at the end, because step 0
        // uses bannerAdapter and the replies write into the views found here.
        View v = inflater.inflate(R.layout.fragment_m_home, container, false);
        v.findViewById(R.id.home_main_top_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestRefreshMessage();
            }
        });

        userPrefs = MemberSession.getInstance();
        initViews(v);

        eventBannerLayout = v.findViewById(R.id.cl_event_banner);
        // Tablets and phones use different pager ids from the same layout; the chosen pager is
        // made visible.
        bannerPager = v.findViewById(QubeUtils.isTablet(getContext()) ? R.id.vp_event_banner_tablet : R.id.vp_event_banner);
        bannerPager.setVisibility(View.VISIBLE);
        bannerAdapter = new SlidingBannerAdapter(getActivity());
        bannerPager.setAdapter(bannerAdapter);

        refreshLayout = v.findViewById(R.id.rl_refresh_layout);
        homeFrame = v.findViewById(R.id.rl_home_main_frame);
        swipeRefresh = v.findViewById(R.id.srl_question_frame);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // Tablets and phones use different list ids, and the chosen list is made visible. Its
        // LinearLayoutManager is horizontal.
        questionList = v.findViewById(QubeUtils.isTablet(getContext()) ? R.id.rv_my_question_list_tablet : R.id.rv_my_question_list);
        questionList.setVisibility(View.VISIBLE);
        questionList.setHasFixedSize(true);
        LinearLayoutManager listLayout = new LinearLayoutManager(getActivity());
        listLayout.setOrientation(LinearLayoutManager.HORIZONTAL);
        questionAdapter = new QuestionListAdapter();
        questionList.setAdapter(questionAdapter);
        questionList.setLayoutManager(listLayout);

        questionGrid = v.findViewById(R.id.gv_qube_question_list);
        gridAdapter = new QuestionGridAdapter(getContext());
        questionGrid.setAdapter(gridAdapter);
        questionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same 500 ms debounce and the same 50-point check as the list items, but
                // opens the entry from qubeQuestions.
                if (System.currentTimeMillis() - lastClickTime < 500) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();

                int coursePoint = userPrefs.getCourseCount();
                if (coursePoint < 50) {
                    try {
                        MessageDialog messageDialog = new MessageDialog();
                        messageDialog.setMessage("\ubb38\uc81c \ud655\uc778\uc744 \uc704\ud55c \ud3ec\uc778\ud2b8\uac00 \ubd80\uc871\ud569\ub2c8\ub2e4.");
                        messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                                // nothing here
                            }
                        });
                        messageDialog.show(getActivity().getFragmentManager(), "");
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "\ubb38\uc81c \ud655\uc778\uc744 \uc704\ud55c \ud3ec\uc778\ud2b8\uac00 \ubd80\uc871\ud569\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    try {
                        JSONObject question = qubeQuestions.getJSONObject(position);
                        Intent intent = new Intent(getContext(), M_AnswerChatActivity.class);
                        intent.putExtra("intent_question_key", question.getString("QuestionKey"));
                        startActivityForResult(intent, 273);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Tablets get 10 columns in landscape and 6 in portrait; phones keep the column count from
        // the layout. onConfigurationChanged repeats this rule.
        if (QubeUtils.isTablet(getContext())) {
            questionGrid.setNumColumns(QubeUtils.isLandscape(getContext()) ? 10 : 6);
        }

        bonusBackground = v.findViewById(R.id.fl_background_bonus);
        bonusBgImage = v.findViewById(R.id.iv_bonus_bg);

        myQuestionLayout = v.findViewById(R.id.ll_my_question_layout);
        myQuestionBonusLayout = v.findViewById(R.id.ll_my_question_bonus);
        myQuestionBonusText = v.findViewById(R.id.tv_my_question_bonus);
        qubeQuestionBonusLayout = v.findViewById(R.id.ll_qube_question_bonus);
        qubeQuestionBonusText = v.findViewById(R.id.tv_qube_question_bonus);
        // Tapping a bonus strip shows the server's bonus message in a dialog.
        myQuestionBonusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.setMessage(myQuestionBonusMessage);
                messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        // nothing here
                    }
                });
                messageDialog.show(getActivity().getFragmentManager(), "");
            }
        });
        qubeQuestionBonusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.setMessage(qubeQuestionBonusMessage);
                messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        // nothing here
                    }
                });
                messageDialog.show(getActivity().getFragmentManager(), "");
            }
        });

        progressLayout = v.findViewById(R.id.fl_progress);
        advanceLoadStep();                                      // start loading sequence.

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EventCallback) {
            this.listener = (EventCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * hasBonus is cleared before stopping, so stopBonusAnimation also hides the my-question bonus
     * strip.
     */
    public void hideBonus() {
        hasBonus = false;
        stopBonusAnimation();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        QubeUtils.logScreenView(getContext(), "M_HomeFragment", "M_HomeFragment");
        listener.onReset();

        if (bannerAdapter.getItemCount() > 1) {
            startBannerSlide();
        }
        if (hasBonus) {
            startBonusAnimation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (bannerAdapter.getItemCount() > 1) {
            stopBannerSlide();
        }
        stopBonusAnimation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 273) {
            restartLoading();
        }
    }

    @Override
    public void onRefresh() {
        hideBonus();
        loadStep = 3;
        advanceLoadStep();                                      // start loading sequence.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onMove(int position) {
        try {
            JSONObject answer = evaluatedAnswers.getJSONObject(position);
            Intent intent = new Intent(getContext(), M_AnswerChatActivity.class);
            intent.putExtra("intent_question_key", answer.getString("QuestionKey"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNoticeClick(int position) {
        try {
            JSONObject item = notices.getJSONObject(position);
            String link = item.getString("Link");
            Intent intent;
            if (link.startsWith("http")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            } else if (link.startsWith("toNotice")) {
                String[] extras = link.split(",");
                intent = new Intent(getContext(), WebViewActivity.class);
                if (extras.length == 2) {
                    userPrefs.setPwdHintAnswer(extras[1]);
                    intent.putExtra("intent_webview_goto_target", 14);
                } else {
                    intent.putExtra("intent_webview_goto_target", 13);
                }
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (QubeUtils.isTablet(getContext())) {
            questionGrid.setNumColumns(QubeUtils.isLandscape(getContext()) ? 10 : 6);
        }
    }
}
