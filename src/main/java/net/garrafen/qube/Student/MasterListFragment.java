/*
 * Shows a student-facing mentor screen with two lists: a horizontal thumbnail strip that holds
 * either the user's own mentors or a special list, and a vertical, sortable, searchable ranking
 * list loaded in pages. Every server call goes through requestApi, which runs one DownloadTask at
 * a time and records requestType so that onSuccess can send the parsed reply to the right list.
 * onComplete clears the busy flag and advances pendingAction, so a my-mentor load is followed by a
 * page-one ranking load. Scroll callbacks from the ranking list slide the top bar in and out by
 * animating its translation and the bottom layout's top margin together. Tapping a row opens a
 * detail activity, and its result is merged back into both lists.
 */
package net.garrafen.qube.Student;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

import net.garrafen.qube.AppUtils;
import net.garrafen.qube.EventCallback;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 멘토 목록 화면입니다.
 */
public class MasterListFragment extends Fragment implements View.OnClickListener, ObservableScrollViewCallbacks, DownloadCallback<String> {
    /**
     * Row holder for the ranking list. itemIndex is set on each bind, and both click targets use
     * it to find their entry in masterArray, because the holder stores no JSON of its own.
     */
    public class MasterListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView imageCircle;
        public ImageView profileImage;
        public View profileDot;
        public TextView titleText;
        public TextView tagText;
        public TextView answerCountText;
        public TextView vogueText;
        public TextView timeText;
        public TextView satisfactionText;
        public TextView rankText;
        public ImageButton heartButton;
        /**
         * Six label slots filled from the Class1 field. Bind can show only index 0, and indexes 1
         * to 5 are hidden in every case.
         */
        public TextView[] labels = new TextView[6];
        public int itemIndex = 0;

        public MasterListViewHolder(View iV) {
            super(iV);

            imageCircle = (ImageView) iV.findViewById(R.id.iv_profile_image_circle);
            profileImage = (ImageView) iV.findViewById(R.id.iv_profile_image);
            profileDot = (View) iV.findViewById(R.id.iv_profile_dot);

            titleText = (TextView) iV.findViewById(R.id.tv_profile_title_01);
            tagText = (TextView) iV.findViewById(R.id.tv_profile_tag);
            answerCountText = (TextView) iV.findViewById(R.id.tv_profile_answer_count);
            vogueText = (TextView) iV.findViewById(R.id.tv_profile_vogue);
            timeText = (TextView) iV.findViewById(R.id.tv_profile_time);
            satisfactionText = (TextView) iV.findViewById(R.id.tv_profile_satisfaction);
            rankText = (TextView) iV.findViewById(R.id.tv_profile_rank);

            labels[0] = (TextView) iV.findViewById(R.id.tv_master_label_01);
            labels[1] = (TextView) iV.findViewById(R.id.tv_master_label_02);
            labels[2] = (TextView) iV.findViewById(R.id.tv_master_label_03);
            labels[3] = (TextView) iV.findViewById(R.id.tv_master_label_04);
            labels[4] = (TextView) iV.findViewById(R.id.tv_master_label_05);
            labels[5] = (TextView) iV.findViewById(R.id.tv_master_label_06);

            heartButton = (ImageButton) iV.findViewById(R.id.ibtn_profile_heart);

            // The heart and the whole row report to the same onClick, which tells them apart by
            // view id.
            heartButton.setOnClickListener(this);

            iV.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The 500 ms debounce uses the fragment's lastClickTime. A tap here therefore also
            // blocks taps on thumbnails, tabs and buttons for that window; taps at 1000 and 1300
            // ms keep only the first.
            if (System.currentTimeMillis() - lastClickTime < 500L)
                return;
            lastClickTime = System.currentTimeMillis();

            // Ignored while an API call is pending, since requestApi would not start a second call
            // anyway.
            if (requestInProgress)
                return;

            switch (v.getId()) {
                case R.id.card_view:
                    try {
                        // pendingMember is kept so that onActivityResult, under request code 265,
                        // can write the detail screen's MyMaster or BanMaster result back into
                        // this object.
                        pendingMember = masterArray.getJSONObject(itemIndex);
                        Intent il = new Intent(getContext(), S_MasterViewActivity.class);
                        il.putExtra("intent_member_key", pendingMember.getString("MasterKey"));
                        // getString throws if UnivClass is absent; the catch below then swallows
                        // it and no activity is started.
                        if (pendingMember.getString("UnivClass").equals("전문 선생님"))
                            il.putExtra("intent_is_special_teacher", true);
                        startActivityForResult(il, 265);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.ibtn_profile_heart:
                    // Sends the add or remove request for this row. The new heart state is applied
                    // only when onSuccess sees a 0000 reply for type 41.
                    toggleMyMaster(itemIndex);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adapter over masterArray, which onSuccess replaces on page 1 and appends to on later pages.
     * Positions map straight to array indexes and to the displayed rank.
     */
    public class MasterListAdapter extends RecyclerView.Adapter<MasterListViewHolder> {
        @Override
        public MasterListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View iV;
            // Subscription logins get the alternate row layout. Both layouts must contain every id
            // the holder looks up, because the holder calls methods on the results without null
            // checks.
            if (session.isSubscriptionLogin(getContext())) {
                iV = LayoutInflater.from(parent.getContext()).inflate(R.layout.s_master_list_in_item_mbest, parent, false);
            } else {
                iV = LayoutInflater.from(parent.getContext()).inflate(R.layout.s_master_list_in_item, parent, false);
            }
            MasterListViewHolder holder = new MasterListViewHolder(iV);
            return holder;
        }

        @Override
        public void onBindViewHolder(MasterListViewHolder holder, int position) {
            try {
                // Any missing key or unparsable number throws into the catch at the end, and the
                // views not yet set keep whatever the recycled holder last showed.
                JSONObject item = masterArray.getJSONObject(position);

                String pImg = item.getString("MemberImage");

                // A non-empty image URL is loaded circle-cropped with 1 dp padding; otherwise the
                // bundled placeholder is shown with no padding.
                if (pImg != null && pImg.length() > 0) {
                    Glide.with(getActivity())
                            .load(pImg)
                            .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                            .into(holder.profileImage);

                    holder.profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1),
                            QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
                } else {
                    Glide.with(getActivity())
                            .load(Integer.valueOf(R.drawable.none_profile_02))
                            .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                            .into(holder.profileImage);

                    holder.profileImage.setPadding(0,0,0,0);
                }

                String gDot = item.getString("gDot");

                // "Y".equals keeps a null flag from throwing and hides the dot for it.
                if ("Y".equals(gDot)) {
                    holder.profileDot.setVisibility (View.VISIBLE);
                } else {
                    holder.profileDot.setVisibility (View.GONE);
                }

                String univName = item.getString("UnivName");
                String univClass = item.getString("UnivClass");
                String masterName = item.getString("MasterName");
                String imageBorder = item.getString("ImgBandFlg");
                // A border ring is shown for the special-teacher class, a star in the name or
                // ImgBandFlg Y. The padding is zeroed so the photo fills the ring, overriding the
                // 1 dp set above.
                if(univClass.equals("전문 선생님") ||
                        masterName.contains("★") ||
                        imageBorder.equals("Y")) {
                    holder.imageCircle.setVisibility(View.VISIBLE);
                    holder.profileImage.setPadding(0, 0, 0, 0);
                } else {
                    holder.imageCircle.setVisibility(View.GONE);
                }
                // The title reads school, class and name. The first span colours school and class;
                // the second colours the space and the name. For UnivName "AB", UnivClass "CDE"
                // and name "FG", the text is "AB CDE FG", the first span covers 0 to 6 and the
                // second covers 6 to 9.
                String text = String.format("%s %s %s", univName, univClass, masterName);

                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.main_text)), 0, univName.length() + univClass.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)), univName.length() + univClass.length() + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.titleText.setText(spannableString);
                holder.tagText.setText(item.getString("SpecialTeachers"));

                String repCnt = item.getString("RepCnt");

                holder.answerCountText.setText(repCnt);

                holder.itemIndex = position;
                // Rank follows list position, not a server field. Positions 0 to 2 get the blue
                // badge and show 1 to 3; every later row is grey.
                if(position >= 0 && position < 3) {
                    holder.rankText.setBackgroundResource(R.drawable.ic_master_rank_blue);
                }else {
                    holder.rankText.setBackgroundResource(R.drawable.ic_master_rank_grey);
                }
                holder.rankText.setText(String.format("%d", position + 1));

                String popYN = item.getString("PopYN");
                int speed = item.getInt("Speed");
                String satisfaction = item.getString("Satisfaction");
                if (popYN != null && popYN.equals("Y")) {
                    holder.vogueText.setVisibility(View.VISIBLE);
                } else {
                    holder.vogueText.setVisibility(View.GONE);
                }
                // The speed badge needs a Speed of 1 to 5 and at least 300 answers, so Speed 3
                // with RepCnt "250" stays hidden.
                if (speed > 0 && speed <= 5 && Integer.parseInt(repCnt) >= 300) {
                    holder.timeText.setVisibility(View.VISIBLE);
                } else {
                    holder.timeText.setVisibility(View.GONE);
                }
                // The satisfaction badge needs a rating of at least 4.9 and 300 answers. An empty
                // string skips the parse and hides the badge.
                if (satisfaction != null && satisfaction.length() > 0 && Float.parseFloat(satisfaction) >= 4.9f && Integer.parseInt(repCnt) >= 300) {
                    holder.satisfactionText.setVisibility(View.VISIBLE);
                } else {
                    holder.satisfactionText.setVisibility(View.GONE);
                }
                String myMaster = item.getString("MyMaster");
                // Set on every bind so a recycled row never keeps another mentor's heart state.
                holder.heartButton.setSelected(myMaster.equals("Y"));
                String class1 = item.getString("Class1");
                // A non-empty Class1 shows labels[0] with blank text and hides the other five; an
                // empty Class1 hides all six.
                if(class1.length() > 0) {
                    String[] parts = class1.split(",");
                    for (int i = 0; i < 1; ++i) {
                        parts[i] = parts[i].trim();
                        holder.labels[i].setText(" ");
                        holder.labels[i].setVisibility(View.VISIBLE);
                    }
                    for (int i = 1; i < holder.labels.length; ++i) {
                        holder.labels[i].setVisibility(View.GONE);
                    }
                } else {
                    for (int i = 0; i < holder.labels.length; ++i) {
                        holder.labels[i].setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Read live on each call, so after onSuccess reassigns masterArray the next
            // notifyDataSetChanged picks up the new size.
            return masterArray.length();
        }
    }

    /**
     * Thumbnail holder shared by both tabs. The click handler resolves itemIndex against whichever
     * list isMyMasterTab selects at the moment of the tap.
     */
    public class MasterThumbViewHolder extends RecyclerView.ViewHolder {
        public ImageView profileImage;
        public TextView schoolText;
        public TextView partText;
        public TextView nameText;
        public ImageView imageCircle;
        public View profileDot;
        public int itemIndex = 0;

        public MasterThumbViewHolder(View iV) {
            super(iV);

            profileImage = (ImageView) iV.findViewById(R.id.iv_profile_image);
            schoolText = (TextView) iV.findViewById(R.id.tv_profile_school);
            partText = (TextView) iV.findViewById(R.id.tv_profile_part);
            nameText = (TextView) iV.findViewById(R.id.tv_profile_name);
            imageCircle = (ImageView) iV.findViewById(R.id.iv_profile_image_circle);
            profileDot = iV.findViewById(R.id.iv_profile_dot);

            iV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (System.currentTimeMillis() - lastClickTime < 500L)
                        return;
                    lastClickTime = System.currentTimeMillis();

                    if (requestInProgress)
                        return;

                    try {
                        // Uses the same pendingMember field as the ranking rows, so
                        // onActivityResult treats a result from either list the same way.
                        pendingMember = isMyMasterTab ? myMasterList.get(itemIndex) : specialMasterList.get(itemIndex);
                        Intent il = new Intent(getContext(), S_MasterViewActivity.class);
                        il.putExtra("intent_member_key", pendingMember.getString("MasterKey"));
                        if (pendingMember.getString("UnivClass").equals("전문 선생님"))
                            il.putExtra("intent_is_special_teacher", true);
                        startActivityForResult(il, 265);
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Serves myMasterList or specialMasterList depending on isMyMasterTab. The shown list changes
     * on the next notifyDataSetChanged, which onSuccess issues for replies 11, 41 and 77.
     */
    public class MasterThumbAdapter extends RecyclerView.Adapter<MasterThumbViewHolder> {
        @Override
        public MasterThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View iV;
            if (session.isSubscriptionLogin(getContext())) {
                iV = LayoutInflater.from(parent.getContext()).inflate(R.layout.s_master_thumb_list_in_item_mbest, parent, false);
            } else {
                iV = LayoutInflater.from(parent.getContext()).inflate(R.layout.s_master_thumb_list_in_item, parent, false);
            }
            MasterThumbViewHolder holder = new MasterThumbViewHolder(iV);
            return holder;
        }

        @Override
        public void onBindViewHolder(MasterThumbViewHolder holder, int position) {
            try {
                // The two branches bind the same fields and differ only in the source list.
                if (isMyMasterTab) {
                    JSONObject item = myMasterList.get(position);

                    String pImg = item.getString("MemberImage");
                    if (pImg != null && pImg.length() > 0) {
                        Glide.with(getContext())
                                .load(pImg)
                                .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                                .into(holder.profileImage);

                        holder.profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1),
                                QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
                    } else {
                        Glide.with(getContext())
                                .load(Integer.valueOf(R.drawable.none_profile_02))
                                .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                                .into(holder.profileImage);

                        holder.profileImage.setPadding(0,0,0,0);
                    }

                    String gDot = item.getString("gDot");

                    if ("Y".equals(gDot)) {
                        holder.profileDot.setVisibility (View.VISIBLE);
                    } else {
                        holder.profileDot.setVisibility (View.GONE);
                    }

                    String univName = item.getString("UnivName");
                    String univClass = item.getString("UnivClass");
                    String masterName = item.getString("MasterName");

                    // School text size is adjusted from its character count against 7, with a base
                    // of 16.0 for subscription layouts and 11.0 otherwise.
                    if(session.isSubscriptionLogin(getContext())){
                        QubeUtils.adjustTextSizeAlt(holder.schoolText, univName.length(), 7, 16.0f);
                    } else{
                        QubeUtils.adjustTextSize(holder.schoolText, univName.length(), 7, 11.0f);
                    }
                    // len counts the class characters other than '(' and space, so "AB (CD)"
                    // counts as 5 for sizing while the full string is still displayed.
                    int len = 0;
                    for(int i=0; i<univClass.length(); i++) {
                        if(univClass.charAt(i) != "(".charAt(0) && univClass.charAt(i) != " ".charAt(0))
                            len++;
                    }
                    if(session.isSubscriptionLogin(getContext())){
                        QubeUtils.adjustTextSizeAlt(holder.partText, len, 7, 16.0f);
                    } else{
                        QubeUtils.adjustTextSize(holder.partText, len, 7, 11.0f);
                    }
                    holder.schoolText.setText(univName);
                    holder.partText.setText(univClass);
                    holder.nameText.setText(masterName);

                    String imageBorder = item.getString("ImgBandFlg");
                    if(univClass.equals("전문 선생님") ||
                            masterName.contains("★") ||
                            imageBorder.equals("Y")) {
                        holder.imageCircle.setVisibility(View.VISIBLE);
                        holder.profileImage.setPadding(0, 0, 0, 0);
                    } else {
                        holder.imageCircle.setVisibility(View.GONE);
                    }
                    // Stored for the click handler.
                    holder.itemIndex = position;
                } else {
                    JSONObject item = specialMasterList.get(position);

                    String pImg = item.getString("MemberImage");
                    if (pImg != null && pImg.length() > 0) {
                        Glide.with(getContext())
                                .load(pImg)
                                .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                                .into(holder.profileImage);

                        holder.profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1),
                                QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
                    } else {
                        Glide.with(getContext())
                                .load(Integer.valueOf(R.drawable.none_profile_02))
                                .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                                .into(holder.profileImage);

                        holder.profileImage.setPadding(0,0,0,0);
                    }

                    String gDot = item.getString("gDot");

                    if ("Y".equals(gDot)) {
                        holder.profileDot.setVisibility (View.VISIBLE);
                    } else {
                        holder.profileDot.setVisibility (View.GONE);
                    }

                    String univName = item.getString("UnivName");
                    String univClass = item.getString("UnivClass");
                    String masterName = item.getString("MasterName");

                    if(session.isSubscriptionLogin(getContext())){
                        QubeUtils.adjustTextSizeAlt(holder.schoolText, univName.length(), 7, 16.0f);
                    } else{
                        QubeUtils.adjustTextSize(holder.schoolText, univName.length(), 7, 11.0f);
                    }
                    int len = 0;
                    for(int i=0; i<univClass.length(); i++) {
                        if(univClass.charAt(i) != "(".charAt(0) && univClass.charAt(i) != " ".charAt(0))
                            len++;
                    }
                    if(session.isSubscriptionLogin(getContext())){
                        QubeUtils.adjustTextSizeAlt(holder.partText, len, 7, 16.0f);
                    } else{
                        QubeUtils.adjustTextSize(holder.partText, len, 7, 11.0f);
                    }
                    holder.schoolText.setText(univName);
                    holder.partText.setText(univClass);
                    holder.nameText.setText(masterName);
                    String imageBorder = item.getString("ImgBandFlg");
                    if(univClass.equals("전문 선생님") ||
                            masterName.contains("★") ||
                            imageBorder.equals("Y")) {
                        holder.imageCircle.setVisibility(View.VISIBLE);
                        holder.profileImage.setPadding(0, 0, 0, 0);
                    } else {
                        holder.imageCircle.setVisibility(View.GONE);
                    }
                    holder.itemIndex = position;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Reads the flag live, so a tab switch changes the count the next time the adapter is
            // notified.
            return isMyMasterTab ? myMasterList.size() : specialMasterList.size();
        }
    }

    private EditText searchInput;
    private ImageButton clearButton;
    private ImageButton searchSubmitButton;
    private ImageButton searchButton;
    private LinearLayout searchLayout;
    private LinearLayout topLayout;
    private LinearLayout bottomLayout;
    private TextView myMasterTab;
    private TextView specialMasterTab;
    /**
     * Indexed by orderType 0 to 3, matching the value sent as "order".
     */
    private TextView[] orderTabs = new TextView[4];
    private RecyclerView myMasterThumbList;
    private MasterThumbAdapter myMasterAdapter;
    private TextView emptyText;
    private ObservableRecyclerView masterList;
    private MasterListAdapter masterAdapter;
    private LinearLayoutManager masterLayoutManager;
    /**
     * Sort value sent with the list request; it is changed only through setOrderType.
     */
    private int orderType = 0;
    private ArrayList<JSONObject> myMasterList = new ArrayList<>();
    private ArrayList<JSONObject> specialMasterList = new ArrayList<>();
    /**
     * Ranking data in server order. Page 1 adopts the server's array directly, and later pages are
     * put onto it.
     */
    private JSONArray masterArray = new JSONArray();
    /**
     * Shared debounce timestamp for every click handler in the fragment and its holders.
     */
    private long lastClickTime = 0;
    /**
     * True for the my-mentor tab and false for the special tab; the thumbnail adapter and its
     * click handler both read it.
     */
    private boolean isMyMasterTab = true;
    /**
     * Page index starting at 1. It is reset to 1 on every fresh load and incremented by the scroll
     * listener.
     */
    private int page = 1;
    /**
     * Items requested per page; a reply of exactly this many sets hasNextPage.
     */
    private int pageCount = 15;
    private boolean hasNextPage = false;
    private View footer;
    private TextView totalText;
    private TextView answerText;
    private int searchBoxWidth;
    /**
     * Zero means not yet measured. In that case onComplete for type 10 runs alignBottomLayout
     * instead of updating the empty state.
     */
    private int topLayoutHeight = 0;
    private LinearLayout masterLayout;
    private RelativeLayout infoLayout;
    private LinearLayout searchBoxLayout;
    private ScrollState scrollDirection;
    private int scrollY;
    /**
     * The scroll position captured on the first scroll after a touch-down. Later positions are
     * compared with it to decide when to bring the top bar back.
     */
    private int scrollYBaseline;
    private ImageView scrollTopButton;
    /**
     * Set by requestApi and cleared in onComplete or on a null onSuccess. It guards every click
     * handler, paging and resetList.
     */
    private boolean requestInProgress = false;
    /**
     * Set on touch-down so the next onScrollChanged records a new baseline instead of updating
     * scrollY.
     */
    private boolean skipScrollUpdate = false;

    /*
     * pendingAction
     * -1  = Done
     * 0   = reloadMyMasterList
     * 1   = reloadMasterList
     */
    private int pendingAction = 0;

    private EventCallback listener;
    private MemberSession session;
    /**
     * Entry being toggled by a type 41 request. onSuccess flips its MyMaster flag and adds it to
     * or removes it from myMasterList.
     */
    private JSONObject selectedMaster;
    /**
     * Entry opened in the detail activity; onActivityResult writes the returned flags back here.
     */
    private JSONObject pendingMember;

    /**
     * Type of the request in flight: 10 is the ranking list, 11 my mentors, 41 the heart toggle
     * and 77 the special list. onSuccess and onComplete use it to route the reply.
     */
    private int requestType;
    /**
     * Last task started; cancelApiRequest cancels it.
     */
    private DownloadTask apiTask;

    /**
     * Handlers and runnables for the search box width animation. They are created in onCreateView,
     * which the search click paths rely on having run.
     */
    private Handler expandHandler = null;
    private Runnable expandRunnable = null;
    private Handler collapseHandler = null;
    private Runnable collapseRunnable = null;

    /*
     * 상단 레이아웃의 높이가 정해지면 하단 레이아웃의 상단 마진을 그 높이에 맞추는 함수입니다.
     */
    private void alignBottomLayout() {
        // A one-element array lets the anonymous listener replace the observer reference, which it
        // could not do with a captured local.
        final ViewTreeObserver [] observer = {topLayout.getViewTreeObserver()};
        observer[0].addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs after layout, when getHeight returns the real height. The bottom layout is
                // pushed down by exactly that much so it starts below the bar.
                topLayoutHeight = topLayout.getHeight();
                FrameLayout.LayoutParams bottomParam = (FrameLayout.LayoutParams)bottomLayout.getLayoutParams();
                bottomParam.topMargin = topLayoutHeight;
                bottomLayout.setLayoutParams(bottomParam);

                try {
                    // Removed after the first callback so the margin is set once per
                    // alignBottomLayout call. Removing from an observer that is no longer alive
                    // throws, hence the retry with a fresh observer.
                    observer[0].removeOnGlobalLayoutListener(this);
                } catch (Exception e) {
                    // 기존 옵저버를 쓸 수 없으면 새로 받아서 다시 해제합니다.
                    observer[0] = topLayout.getViewTreeObserver();
                    observer[0].removeOnGlobalLayoutListener(this);
                }

                // A negative Y left by an earlier slide-up is snapped back to 0 so the bar agrees
                // with the new full-height margin.
                if(topLayout.getY() < 0) {
                    topLayout.setY(0);
                }
            }
        });
    }

    @Override
    public void onDetach() {
        // listener stays null from here until onAttach runs again, and onResume calls it without a
        // check.
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        QubeUtils.logScreenView(getContext(), "S_MasterFragment", "S_MasterFragment");
        listener.onReset();
    }

    /*
     * 검색 키보드를 보여주는 함수입니다.
     */
    private void showKeyboard() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchInput, 0);

    }

    /*
     * 위 주제목 막대형의 탭 레이아웃을 보여주는 함수입니다.
     */
    private void showTopBar() {
        // A target translation of 0 means fully shown, which gives a bottom margin equal to
        // topLayoutHeight.
        animateBottomLayout(0);
    }

    /*
     * 위 주제목 막대형의 탭 레이아웃이 보여져 있는지 확인하는 함수입니다.
     */
    private boolean isTopBarShown() {
        // The bottom margin serves as the state: topLayoutHeight when shown, 0 when hidden, and in
        // between while animating.
        return getBottomMargin() > 0;
    }

    /*
     * 위 주제목 막대형의 탭 레이아웃이 안 보여져 있는지 확인하는 함수입니다.
     */
    private boolean isTopBarHidden() {
        return getBottomMargin() <= 0;
    }

    /*
     * 위 주제목 막대형의 탭 레이아웃을 안보이게 하는 함수입니다.
     */
    private void hideTopBar() {
        // A target of -topLayoutHeight slides the bar fully up and leaves a bottom margin of 0.
        animateBottomLayout(-topLayoutHeight);
    }

    /*
     * 위 주제목 막대형의 탭 레이아웃을 위아래로 보여주는 애니메이션의 주 기능 실행부입니다.
     */
    private void animateBottomLayout(float targetY) {
        // Starts only from the opposite resting state. Showing (target 0) needs a margin of 0, and
        // hiding (target -H) needs a margin of H. With H = 120, a hide requested while the margin
        // is 60 mid-animation is ignored, so two animators never run at once.
        if(getBottomMargin() != -targetY) {
            return;
        }

        // Animates from the current translation so the bar and the list move together. The margin
        // is translation plus H, which keeps the list directly under the bar; a translation of -30
        // gives a margin of 90 when H is 120.
        ValueAnimator an = ValueAnimator.ofFloat(ViewHelper.getTranslationY(topLayout), targetY);
        an.setDuration(200L);
        an.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator an) {
                float value = (Float) an.getAnimatedValue();
                ViewHelper.setTranslationY(topLayout, value);
                FrameLayout.LayoutParams bottomParam = (FrameLayout.LayoutParams)bottomLayout.getLayoutParams();
                bottomParam.topMargin = (int)value + topLayoutHeight;
                bottomLayout.setLayoutParams(bottomParam);
            }
        });
        an.start();
    }

    /*
     * 하단 레이아웃의 현재 상단 마진값을 구하는 함수입니다.
     */
    private int getBottomMargin() {
        FrameLayout.LayoutParams bottomParam = (FrameLayout.LayoutParams)bottomLayout.getLayoutParams();
        return bottomParam.topMargin;
    }

    /*
     * 검색 키보드를 감추는 역할을 하는 함수입니다.
     */
    private void hideKeyboard() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement EventCallback, because onResume and onActivityResult
        // call it.
        if (context instanceof EventCallback) {
            listener = (EventCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onComplete() {
        // Cleared before processPendingAction so the next chained request passes the requestApi
        // guard.
        requestInProgress = false;

        cancelApiRequest();
        processPendingAction();

        // Only the ranking reply updates layout. The first time, it measures and aligns; after
        // that, it shows the empty text when masterArray has no items.
        if (requestType == 10) {
            if (topLayoutHeight <= 0) {
                alignBottomLayout();
            } else {
                if (masterArray.length() > 0) {
                    emptyText.setVisibility(View.GONE);
                    masterList.setVisibility(View.VISIBLE);
                } else {
                    masterList.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onError(String error) {
        // Stops the load chain; processPendingAction returns at once until a caller sets
        // pendingAction again.
        pendingAction = -1;
    }

    @Override
    public void onProgress(int progress, int max) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent in) {
        super.onActivityResult(requestCode, resultCode, in);
        switch(requestCode) {
            // 264 comes back from the block-list activity. On OK the two-step reload starts again
            // from the my-mentor list.
            case 264:
                if(resultCode == Activity.RESULT_OK) {
                    pendingAction = 0;
                    processPendingAction();
                }
                break;
            case 265:
                if(resultCode == Activity.RESULT_OK) {
                    // A question-target reply is passed to the host with key, name and subject
                    // list, and nothing is reloaded here.
                    if(in != null && in.hasExtra("intent_for_question_master_key")) {
                        listener.onResult(in.getStringExtra("intent_for_question_master_key"),
                                in.getStringExtra("intent_for_question_master_name"),
                                in.getStringExtra("intent_for_question_subject_list"));
                    } else {
                        // Otherwise the my-mentor list is fetched again. The returned flag is
                        // copied to pendingMember and then to every ranking entry with the same
                        // MasterKey, so the hearts change without reloading the ranking.
                        requestMyMasterList();
                        if(in != null) {
                            try {
                                if(in.hasExtra("MyMaster")) {
                                    pendingMember.put("MyMaster", in.getStringExtra("MyMaster"));
                                } else if (in.hasExtra("BanMaster")) {
                                    pendingMember.put("BanMaster", in.getStringExtra("BanMaster"));
                                }
                                for (int i = 0; i < masterArray.length(); ++i) {
                                    JSONObject object = masterArray.getJSONObject(i);
                                    // Both flags are copied, so pendingMember must hold both
                                    // MyMaster and BanMaster; if one is missing, getString throws
                                    // and the catch skips the notify.
                                    if (object.getString("MasterKey").equals(pendingMember.getString("MasterKey"))) {
                                        object.put("MyMaster", pendingMember.getString("MyMaster"));
                                        object.put("BanMaster", pendingMember.getString("BanMaster"));
                                    }
                                }
                                masterAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDownMotionEvent() {
        // Marks the next scroll event as the start of a new gesture.
        skipScrollUpdate = true;
    }

    @Override
    public void onScrollChanged(int scrollY, boolean sFirst, boolean dragging) {
        if(this.skipScrollUpdate) {
            this.skipScrollUpdate = false;
            this.scrollYBaseline = scrollY;
        } else {
            this.scrollY = scrollY;
        }

        // When the last gesture's direction was DOWN, the bar returns once the list is 1000 above
        // the baseline or under 100. At exactly 0 it always returns. With a baseline of 3000, a
        // scrollY of 1900 shows the bar and 2500 does not.
        if ((scrollDirection == ScrollState.DOWN && (this.scrollY < this.scrollYBaseline - 1000 || this.scrollY < 100))
                || this.scrollY == 0) {
            if (this.isTopBarHidden()) {
                this.showTopBar();
            }
        }
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState dir) {
        this.scrollDirection = dir;
        // At the end of a gesture, UP hides a shown bar, and DOWN shows a hidden bar only when
        // scrollY is under 200.
        if (dir == ScrollState.UP) {
            if (isTopBarShown()) {
                hideTopBar();
            }
        } else if (dir == ScrollState.DOWN && this.scrollY < 200) {
            if (isTopBarHidden()) {
                showTopBar();
            }
        }
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        // getActiveNetworkInfo returns null when no network is active.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        if(getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
        // The session singleton supplies the member key, the encryption key and the subscription
        // flag used for layouts and requests.
        session = MemberSession.getInstance();
    }

    @Override
    public void onSuccess(String result) {
        // A null result ends the request like a failure: the footer is hidden, the busy flag is
        // cleared and onError halts the load chain.
        if(result == null) {
            footer.setVisibility(View.GONE);
            requestInProgress = false;
            cancelApiRequest();
            onError("");
            return;
        }
        try {
            // The reply wraps its payload as a JSON string under "d", so it is parsed twice.
            JSONObject outer = new JSONObject(result);
            String dValue = outer.getString("d");
            JSONObject d = new JSONObject(dValue);
            switch(requestType) {
                case 10:
                    if(d.getJSONObject("ResponseResult").getString("ResultCode").equals("0000")) {
                        JSONArray masterList = d.getJSONArray("MasterList");
                        // Page 1 replaces the array and later pages append to it; page 2 with 15
                        // items grows the list from 15 to 30.
                        if(page == 1) {
                            masterArray = masterList;
                        } else {
                            int count = masterList.length();
                            for(int i=0; i<count; ++i) {
                                masterArray.put(masterList.getJSONObject(i));
                            }
                        }

                        // A full page of 15 means more may follow. 14 or fewer stops paging until
                        // a new page-1 reply recomputes the flag.
                        hasNextPage = masterList.length() == pageCount;
                        masterAdapter.notifyDataSetChanged();

                        // The totals come from tot_mas_cnt and tot_mas_rp_cnt and are formatted
                        // into string resources that are read as HTML.
                        totalText.setText(Html.fromHtml(String.format(getString(R.string.master_total), QubeUtils.formatNumber(d.getInt("tot_mas_cnt")))));
                        answerText.setText(Html.fromHtml(String.format(getString(R.string.master_answer), QubeUtils.formatNumber(d.getInt("tot_mas_rp_cnt")))));
                    } else {
                        Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    footer.setVisibility(View.GONE);
                    break;
                case 11:
                    if(d.getJSONObject("ResponseResult").getString("ResultCode").equals("0000")) {
                        // Any success reply replaces myMasterList, including an empty one.
                        JSONArray array = d.getJSONArray("MyMasterList");
                        // An empty array empties the list.
                        if(array.length() > 0)
                            myMasterList = AppUtils.toJsonObjectList(array);
                        else
                            myMasterList = new ArrayList<>();
                        myMasterAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 41:
                    // This reply keeps ResultCode at the top level of "d" instead of under
                    // ResponseResult.
                    if(d.getString("ResultCode").equals("0000")) {
                        // The toggle is applied locally. A removal finds the entry in myMasterList
                        // by MasterKey. An add stores the same object masterArray holds, so both
                        // adapters show one shared entry.
                        if(selectedMaster.getString("MyMaster").equals("Y")) {
                            selectedMaster.put("MyMaster", "N");
                            for(int i=0; i<myMasterList.size(); ++i) {
                                JSONObject object = myMasterList.get(i);
                                if(object.getString("MasterKey").equals(selectedMaster.getString("MasterKey"))) {
                                    myMasterList.remove(object);
                                    break;
                                }
                            }
                        } else {
                            selectedMaster.put("MyMaster", "Y");
                            myMasterList.add(selectedMaster);
                        }
                        myMasterAdapter.notifyDataSetChanged();
                        masterAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 77:
                    if(d.getJSONObject("ResponseResult").getString("ResultCode").equals("0000")) {
                        JSONArray array = d.getJSONArray("MyMasterList");
                        // Only a non-empty array replaces specialMasterList; an empty reply keeps
                        // the previous contents. The thumbnail adapter is notified either way.
                        if(array.length() > 0)
                            specialMasterList = AppUtils.toJsonObjectList(array);
                        myMasterAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Parse and key errors are only logged, and no list is changed.
            Log.e("S_MasterFragment", e.toString());
        }
    }

    @Override
    public void onClick(View iV) {
        if(System.currentTimeMillis() - lastClickTime < 500L)
            return;
        lastClickTime = System.currentTimeMillis();

        if(requestInProgress)
            return;

        switch(iV.getId()) {
            case R.id.tv_btn_my_master:
                // Switching to my mentors restarts the chain, so the ranking list also reloads
                // after the my-mentor reply.
                selectTab(1);
                pendingAction = 0;
                processPendingAction();
                break;
            case R.id.tv_btn_my_special_master:
                selectTab(2);

                // The special list loads on its own with an empty body, and pendingAction is left
                // as it is.
                requestApi(77, new JSONObject());
                break;
            case R.id.tv_order_all:
                setOrderType(0);
                break;
            case R.id.tv_order_choice:
                setOrderType(1);
                break;
            case R.id.tv_order_speed:
                setOrderType(2);
                break;
            case R.id.tv_order_star:
                setOrderType(3);
                break;
            case R.id.tv_btn_block_master:
                // The result arrives in onActivityResult under 264.
                startActivityForResult(new Intent(getContext(), S_BlockMasterActivity.class), 264);
                break;
            case R.id.iv_rank_info:
            case R.id.tv_rank_info:
                RankDialog rd = new RankDialog();
                rd.show(getActivity().getFragmentManager(),"");
                break;
            case R.id.iv_master_list_top:
                // Jumps straight to the first row without a smooth scroll.
                masterList.scrollToPosition(0);
                break;
            case R.id.ibtn_delete:
                searchInput.setText("");
                clearButton.setVisibility(View.GONE);
                break;
            case R.id.ibtn_search:
                // With an empty query, the box shrinks back and the info bar returns. In every
                // case the keyboard closes and resetList reloads with whatever keyword is in the
                // field.
                if (searchInput.getText().toString().length() <= 0) {
                    collapseHandler.postDelayed(collapseRunnable, 10);
                    infoLayout.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.GONE);
                }
                hideKeyboard();
                hideKeyboardAndSearch();
                break;
            case R.id.ib_search_btn:
                // The current width is saved so collapseRunnable knows where to stop.
                searchBoxWidth = searchBoxLayout.getWidth();
                expandHandler.postDelayed(expandRunnable, 10);

                // Pins masterLayout to its current pixel size.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(masterLayout.getWidth(), masterLayout.getHeight());
                masterLayout.setLayoutParams(params);
                searchInput.requestFocus();
                showKeyboard();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout follows the subscription flag, matching the row layouts both adapters choose.
        View iV = inflater.inflate(session.isSubscriptionLogin(getContext()) ? R.layout.fragment_s_master_mbest : R.layout.fragment_s_master, container, false);
        iV.findViewById(R.id.tv_btn_block_master).setOnClickListener(this);
        myMasterThumbList = (RecyclerView) iV.findViewById(R.id.rv_my_master_thumb_list);
        myMasterThumbList.setHasFixedSize(true);
        LinearLayoutManager myMasterThumbLayoutManager = new LinearLayoutManager(getActivity());
        myMasterThumbLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        myMasterAdapter = new MasterThumbAdapter();
        myMasterThumbList.setAdapter(myMasterAdapter);
        myMasterThumbList.setLayoutManager(myMasterThumbLayoutManager);
        orderTabs[0] = (TextView) iV.findViewById(R.id.tv_order_all);
        orderTabs[1] = (TextView) iV.findViewById(R.id.tv_order_choice);
        orderTabs[2] = (TextView) iV.findViewById(R.id.tv_order_speed);
        orderTabs[3] = (TextView) iV.findViewById(R.id.tv_order_star);
        orderTabs[0].setOnClickListener(this);
        orderTabs[1].setOnClickListener(this);
        orderTabs[2].setOnClickListener(this);
        orderTabs[3].setOnClickListener(this);
        iV.findViewById(R.id.tv_rank_info).setOnClickListener(this);
        iV.findViewById(R.id.iv_rank_info).setOnClickListener(this);
        topLayout = (LinearLayout) iV.findViewById(R.id.ll_top_layout);
        bottomLayout = (LinearLayout) iV.findViewById(R.id.ll_bottom_layout);
        emptyText = (TextView) iV.findViewById(R.id.tv_search_none);
        masterList = (ObservableRecyclerView) iV.findViewById(R.id.rv_master_list);
        masterList.setHasFixedSize(true);
        masterLayoutManager = new LinearLayoutManager(getActivity());
        masterLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        masterAdapter = new MasterListAdapter();
        masterList.setAdapter(masterAdapter);
        masterList.setLayoutManager(masterLayoutManager);
        masterList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 마지막 항목까지 스크롤되면 다음 페이지를 요청합니다.
                if(masterLayoutManager.findLastVisibleItemPosition() == masterAdapter.getItemCount() -1 && hasNextPage && !requestInProgress) {
                    hasNextPage = false;
                    page++;

                    requestMasterList();
                }
            }
        });
        masterList.setScrollViewCallbacks(this);

        footer = iV.findViewById(R.id.footer);
        searchInput = (EditText) iV.findViewById(R.id.et_search_text);
        clearButton = (ImageButton) iV.findViewById(R.id.ibtn_delete);
        searchSubmitButton = (ImageButton) iV.findViewById(R.id.ibtn_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button shows only while the field has text.
                clearButton.setVisibility(editable.toString().length() != 0 ? View.VISIBLE : View.GONE);
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tV, int action, KeyEvent keyEvent) {
                // The keyboard's Done action repeats the search button's handling. Returning false
                // leaves the default editor handling in place.
                if (action == EditorInfo.IME_ACTION_DONE) {
                    if(searchInput.getText().toString().length() <= 0) {
                        collapseHandler.postDelayed(collapseRunnable, 10);
                        infoLayout.setVisibility(View.VISIBLE);
                        searchLayout.setVisibility(View.GONE);
                    }
                    hideKeyboard();
                    hideKeyboardAndSearch();
                }
                return false;
            }
        });
        searchSubmitButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        myMasterTab = (TextView) iV.findViewById(R.id.tv_btn_my_master);
        specialMasterTab = (TextView) iV.findViewById(R.id.tv_btn_my_special_master);
        specialMasterTab.setOnClickListener(this);
        myMasterTab.setOnClickListener(this);
        infoLayout = (RelativeLayout) iV.findViewById(R.id.rl_info_layout);
        masterLayout = (LinearLayout) iV.findViewById(R.id.ll_master_layout);
        totalText = (TextView) iV.findViewById(R.id.tv_master_total);
        answerText = (TextView) iV.findViewById(R.id.tv_master_answer);

        searchBoxLayout = (LinearLayout) iV.findViewById(R.id.ll_search_btn);
        searchButton = (ImageButton) iV.findViewById(R.id.ib_search_btn);
        searchButton.setOnClickListener(this);
        searchLayout = (LinearLayout) iV.findViewById(R.id.ll_search_layout);
        expandHandler = new Handler();
        expandRunnable = new Runnable() {
            @Override
            public void run() {
                // Widens by 100 every 10 ms until one more step would reach infoLayout's width,
                // then swaps the info bar for the search field. Starting at 200 with an info width
                // of 650, it stops at 600 and swaps.
                if (searchBoxLayout.getWidth() + 100 < infoLayout.getWidth()) {
                    ViewGroup.LayoutParams layoutParams = searchBoxLayout.getLayoutParams();
                    layoutParams.width = searchBoxLayout.getWidth() + 100;
                    searchBoxLayout.setLayoutParams(layoutParams);
                    expandHandler.postDelayed(expandRunnable, 10);
                } else {
                    searchLayout.setVisibility(View.VISIBLE);
                    infoLayout.setVisibility(View.GONE);
                }
            }
        };
        collapseHandler = new Handler();
        collapseRunnable = new Runnable() {
            @Override
            public void run() {
                // Narrows by 100 per tick while it stays above the saved width, then sets the
                // exact saved width. From 600 to a saved 200 it goes 500, 400, 300 and then 200.
                if (searchBoxLayout.getWidth() - 100 > searchBoxWidth) {
                    ViewGroup.LayoutParams layoutParams = searchBoxLayout.getLayoutParams();
                    layoutParams.width = searchBoxLayout.getWidth() - 100;
                    searchBoxLayout.setLayoutParams(layoutParams);
                    collapseHandler.postDelayed(collapseRunnable, 10);
                } else {
                    ViewGroup.LayoutParams layoutParams = searchBoxLayout.getLayoutParams();
                    layoutParams.width = searchBoxWidth;
                    searchBoxLayout.setLayoutParams(layoutParams);
                }
            }
        };
        scrollTopButton = (ImageView) iV.findViewById(R.id.iv_master_list_top);
        scrollTopButton.setOnClickListener(this);

        // The screen starts on the my-mentor tab.
        selectTab(1);

        // Zero makes the first ranking reply measure and align the bottom layout.
        topLayoutHeight = 0;

        // Runs the first load chain, starting from pendingAction's initial value of 0.
        processPendingAction();
        return iV;
    }

    /*
     * 나의 멘토 탭(1)과 특별 멘토 탭(2) 중 선택된 탭을 표시하고 저장하는 함수입니다.
     */
    private void selectTab(int tabIndex) {
        try {
            // Skipped when the fragment is not attached. Exceptions are swallowed so a missing
            // view does not stop the caller.
            if (getContext() != null) {
                if(tabIndex == 1) {
                    myMasterTab.setTextColor(ContextCompat.getColor(getContext(), R.color.main_text));
                    specialMasterTab.setTextColor(ContextCompat.getColor(getContext(), R.color.sub_text));
                    isMyMasterTab = true;
                } else if(tabIndex == 2) {
                    myMasterTab.setTextColor(ContextCompat.getColor(getContext(), R.color.sub_text));
                    specialMasterTab.setTextColor(ContextCompat.getColor(getContext(), R.color.main_text));
                    isMyMasterTab = false;
                }
            }
        } catch (Exception e) {
        }
    }

    /*
     * 정렬 순서를 바꾸고 멘토 목록을 첫 페이지부터 다시 요청하는 함수입니다.
     */
    private void setOrderType(int orderType) {
        this.orderType = orderType;
        for(int i=0; i<orderTabs.length; ++i) {
            // The tab at index orderType gets the primary colour, and the others get the sub
            // colour.
            orderTabs[i].setTextColor(ContextCompat.getColor(getContext(), this.orderType == i ? R.color.colorPrimary : R.color.sub_text));
        }
        try {
            // A new sort always restarts from page 1, whose reply replaces masterArray.
            page = 1;
            requestMasterList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 뷰 홀더에게 받은 인덱스 포지션 값에 대해 해당 멘토 JS 정보 JO 값을 이용해 myMaster 등록에 대한 API를 수행하는 함수입니다.
     */
    private void toggleMyMaster(int pos) {
        if(requestInProgress)
            return;
        try {
            selectedMaster = masterArray.getJSONObject(pos);
            // A blocked mentor cannot be hearted; a message dialog is shown whose OK handler does
            // nothing.
            if(selectedMaster.getString("BanMaster").equals("Y")) {
                MessageDialog md = new MessageDialog();
                md.setMessageRes(R.string.activity_s_master_view_heart_block_message_2);
                md.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {

                    }
                });
                md.show(getActivity().getFragmentManager(), "");
            } else {
                boolean myMaster = selectedMaster.getString("MyMaster").equals("Y");

                JSONObject inner = new JSONObject();
                inner.put("mem_key", session.getMemberKey());
                // Sent as an int; org.json's getInt also accepts a numeric string.
                inner.put("MasterKey", selectedMaster.getInt("MasterKey"));
                // SetFlg asks for the opposite of the current state: Y when the mentor is not yet
                // in the list, N when already in it.
                inner.put("SetFlg", myMaster ? "N" : "Y");

                JSONObject outer = new JSONObject();
                outer.put("requestSetMyMaster", inner);

                requestApi(41, outer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 진행중인 API를 취소하는 함수입니다.
     */
    public void cancelApiRequest() {
        if(apiTask != null) {
            apiTask.cancel(true);
        }
    }

    /*
     * 키보드를 감추고 목록을 다시 불러오는 함수입니다.
     */
    public void hideKeyboardAndSearch() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        resetList();
    }

    /*
     * 나의 멘토 탭을 선택하고 나의 멘토 목록과 멘토 목록을 차례로 다시 요청하는 함수입니다.
     */
    public void resetList() {
        // Dropped while a request is pending, so a search started during loading does nothing.
        if(requestInProgress)
            return;
        selectTab(1);
        pendingAction = 0;
        // Zeroed so the ranking reply measures the top layout again.
        topLayoutHeight = 0;
        processPendingAction();
    }

    /*
     * 요청이 끝날 때마다 대기 중인 다음 요청을 실행하는 함수입니다.
     */
    private void processPendingAction() {
        // 음수이면 대기 중인 요청이 없음
        if(pendingAction < 0)
            return;
        try {
            switch (pendingAction) {
                case 0:
                    requestMyMasterList();
                    break;
                case 1:
                    page = 1;
                    requestMasterList();
                    break;
                default:
                    pendingAction = -1;
                    break;
            }

            // Incremented only after a step has run; default has already set -1.
            if (pendingAction >= 0)
                pendingAction++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 멘토 목록을 요청하는 함수입니다.
     */
    private void requestMasterList() {
        // The footer shows during the load, and onSuccess hides it.
        footer.setVisibility(View.VISIBLE);
        try {
            JSONObject inner = new JSONObject();
            inner.put("enc_key", session.getEncKey(getContext()));
            inner.put("mem_key", session.getMemberKey());
            inner.put("order", orderType);
            inner.put("Page", page);
            inner.put("keyword", searchInput.getText().toString());
            inner.put("PageCount", pageCount);

            requestApi(10, inner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 나의 멘토 목록을 목록으로 보여주기 위한 API를 요청하는 함수입니다.
     */
    private void requestMyMasterList() {
        try {
            JSONObject inner = new JSONObject();
            inner.put("enc_key", session.getEncKey(getContext()));
            inner.put("mem_key", session.getMemberKey());

            requestApi(11, inner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 진행 중인 요청이 없을 때 주어진 타입의 API를 요청하는 함수입니다.
     */
    private void requestApi(int type, JSONObject inner) {
        //reqeuestType 기록하여 응답 구분
        if (!requestInProgress) {
            // Runs only when idle; otherwise the call is silently dropped and requestType keeps
            // the earlier value.
            cancelApiRequest();
            requestInProgress = true;
            requestType = type;

            // 요청 타입으로 API 경로를 만들어 실행합니다.
            apiTask = new DownloadTask(this, inner);
            // ApiHelper.buildApiPath turns the request type into the path the task fetches.
            apiTask.execute(new String[]{ApiHelper.buildApiPath(requestType)});
        }
    }
}
