/*
 * Builds the app's navigation drawer as a Fragment: it inflates one of two layouts depending on
 * whether the session is a subscription login, binds the profile, ticket and shortcut views, and
 * routes every tap through one onClick that turns the tapped view id into an integer code for the
 * host's DrawerListener. onAttach must run first, because it stores the context and requires the
 * host to implement DrawerListener. refreshViews fills the views from the shared MemberSession
 * singleton: the profile part is posted to a Handler, while the support-centre text and shortcut
 * visibility are set at once. onDetach clears the listener and context, so later refreshViews
 * calls return early.
 */
package net.garrafen.qube;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Registers itself as the click listener for every tappable view, so all menu taps go through the
 * single onClick below.
 */
public class DrawerFragment extends Fragment implements View.OnClickListener {

    private ImageView profileImage;
    private TextView profileName, profileDescription;
    private LinearLayout masterLabelFrame;
    /**
     * Seven labels, filled from the comma-separated entries of getMemberSeq in the master branch
     * of refreshViews.
     */
    private TextView[] masterLabels;
    /**
     * Left margins as the layout defined them, read once in onCreateView so refreshViews can
     * restore them after it has overlapped the labels with negative margins.
     */
    private int[] labelLeftMargins;
    private TextView answerCount, valueText;
    private Button storeButton;
    private TextView ticketsExpired;
    private LinearLayout eventButton;
    private ImageView newBadge;
    private ImageView eventBadge;
    private LinearLayout menu06Button;
    private View divider1, divider2;
    private LinearLayout gotoButton00, gotoButton01, gotoButton02, gotoButton03, gotoButton04;
    private TextView centerNumber;
    private TextView centerTime;

    /**
     * Time of the last accepted tap; starting at 0 means the first tap always passes the 500 ms
     * check.
     */
    private long lastClickTime = 0;

    /**
     * Set in onAttach, cleared in onDetach; refreshViews and its posted Runnable check it before
     * touching the session or views.
     */
    private Context context;
    private DrawerListener listener;
    private MemberSession session;

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        context = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        session = MemberSession.getInstance();

        View v;
        // The same subscription check picks the centre phone text in refreshViews, so the layout
        // and those texts stay consistent.
        if ( session.isSubscriptionLogin(getContext())) {
            v = inflater.inflate(R.layout.drawer_menu_mbest, container, false);
        } else {
            v = inflater.inflate(R.layout.drawer_menu, container, false);
        }
        v.findViewById(R.id.ll_btn_close_frame).setOnClickListener(this);
        v.findViewById(R.id.ll_btn_profile_frame).setOnClickListener(this);
        profileImage = (ImageView) v.findViewById(R.id.iv_profile);
        profileName = (TextView) v.findViewById(R.id.tv_profile_name);
        profileDescription = (TextView) v.findViewById(R.id.tv_profile_description);
        masterLabelFrame = (LinearLayout) v.findViewById(R.id.ll_master_label_frame);
        // The cast in the loop below requires each label's parent to be a LinearLayout; the
        // margins are read before refreshViews can change them.
        masterLabels = new TextView[7];
        masterLabels[0] = (TextView) v.findViewById(R.id.tv_master_label_01);
        masterLabels[1] = (TextView) v.findViewById(R.id.tv_master_label_02);
        masterLabels[2] = (TextView) v.findViewById(R.id.tv_master_label_03);
        masterLabels[3] = (TextView) v.findViewById(R.id.tv_master_label_04);
        masterLabels[4] = (TextView) v.findViewById(R.id.tv_master_label_05);
        masterLabels[5] = (TextView) v.findViewById(R.id.tv_master_label_06);
        masterLabels[6] = (TextView) v.findViewById(R.id.tv_master_label_07);
        labelLeftMargins = new int[7];
        for (int i = 0; i < 7; i++) {
            labelLeftMargins[i] = ((LinearLayout.LayoutParams) masterLabels[i].getLayoutParams()).leftMargin;
        }
        answerCount = (TextView) v.findViewById(R.id.tv_aq_count);
        valueText = (TextView) v.findViewById(R.id.tv_aq_value);
        storeButton = (Button) v.findViewById(R.id.btn_store);
        storeButton.setOnClickListener(this);
        ticketsExpired = (TextView) v.findViewById(R.id.tv_tickets_expired);
        eventButton = (LinearLayout) v.findViewById(R.id.ll_btn_drawer_menu_event);
        newBadge = (ImageView) v.findViewById(R.id.iv_drawer_menu_01_new);
        eventBadge = (ImageView) v.findViewById(R.id.iv_drawer_menu_01_event);
        menu06Button = (LinearLayout) v.findViewById(R.id.ll_btn_drawer_menu_06);
        divider1 = v.findViewById(R.id.v_line_1);
        divider2 = v.findViewById(R.id.v_line_2);

        gotoButton00 = (LinearLayout) v.findViewById(R.id.ll_btn_goto_00);
        gotoButton01 = (LinearLayout) v.findViewById(R.id.ll_btn_goto_01);
        gotoButton02 = (LinearLayout) v.findViewById(R.id.ll_btn_goto_02);
        gotoButton03 = (LinearLayout) v.findViewById(R.id.ll_btn_goto_03);
        gotoButton04 = (LinearLayout) v.findViewById(R.id.ll_btn_goto_04);
        gotoButton00.setOnClickListener(this);
        gotoButton01.setOnClickListener(this);
        gotoButton02.setOnClickListener(this);
        gotoButton03.setOnClickListener(this);
        gotoButton04.setOnClickListener(this);

        centerNumber = (TextView) v.findViewById(R.id.tv_center_number);
        centerTime = (TextView) v.findViewById(R.id.tv_center_time);

        eventButton.setOnClickListener(this);
        v.findViewById(R.id.ll_btn_drawer_menu_01).setOnClickListener(this);
        v.findViewById(R.id.tv_btn_drawer_menu_02).setOnClickListener(this);
        v.findViewById(R.id.tv_btn_drawer_menu_03).setOnClickListener(this);
        menu06Button.setOnClickListener(this);
        v.findViewById(R.id.tv_btn_drawer_menu_07).setOnClickListener(this);
        v.findViewById(R.id.tv_btn_drawer_menu_08).setOnClickListener(this);

        profileName.setOnClickListener(this);

        // Falls back to the fragment's current context so refreshViews, which returns on a null
        // context, can fill the views right after inflation.
        if ( context == null)
            context = getContext();
        refreshViews();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host activity must implement DrawerListener, otherwise attaching throws and the
        // fragment never gets a listener.
        if (context instanceof DrawerListener) {
            listener = (DrawerListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {

        // ignore repeated taps within 500 ms
        if ((System.currentTimeMillis() - lastClickTime) < 500) {
            return;
        }
        // Only accepted taps move the timestamp; taps at 0, 300 and 600 ms give accept, ignore
        // (300 < 500), accept (600 ≥ 500).
        lastClickTime = System.currentTimeMillis();

        // Each case sets a code for the host; unknown ids return in the default case, so 0 is
        // never reported.
        int selectedMenu = 0;
        switch (v.getId()) {
            case R.id.ll_btn_close_frame:
                selectedMenu = 1;
                break;
            case R.id.ll_btn_drawer_menu_01:
                selectedMenu = 5;
                break;
            case R.id.ll_btn_drawer_menu_event:
                selectedMenu = 4;
                break;
            case R.id.tv_btn_drawer_menu_02:
                selectedMenu = 6;
                break;
            case R.id.tv_btn_drawer_menu_03:
                selectedMenu = 7;
                break;
            case R.id.tv_btn_drawer_menu_07:
                selectedMenu = 10;
                break;
            case R.id.tv_btn_drawer_menu_08:
                selectedMenu = 11;
                break;
            case R.id.ll_btn_profile_frame:
                selectedMenu = 12;
                break;
            case R.id.btn_store:
                // With either tab app installed, the store tap shows a dialog instead of reporting
                // code 3; its positive button reports 10, the same code as menu 07.
                if (QubeUtils.isHighHomeInstalled(getContext()) || QubeUtils.isSmartTabInstalled(getContext())) {
                    MessageDialog dialog = new MessageDialog();
                    dialog.setMessageRes(QubeUtils.getTabDescriptionRes(getContext()));
                    if(QubeUtils.isSmartTabInstalled(getContext())) {
                        // Only the smart-tab case widens the dialog to 400 dp; the high-home case
                        // keeps the dialog's default width.
                        dialog.setWidthDp(400);
                    }
                    dialog.setPositiveButton(R.string.ask, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            listener.onMenuSelected(10);
                        }
                    });
                    dialog.setNegativeButton(R.string.close, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                        }
                    });
                    // Returning here keeps the store code 3 from also being sent after the dialog
                    // opens.
                    dialog.show(getActivity().getFragmentManager(), "");
                    return;
                }
                selectedMenu = 3;
                break;
            case R.id.ll_btn_drawer_menu_06:
                selectedMenu = 13;
                break;
            // Shortcut codes do not follow id order: 00→17, 01→14, 02→15, 03→16, 04→18.
            case R.id.ll_btn_goto_00:
                selectedMenu = 17;
                break;
            case R.id.ll_btn_goto_01:
                selectedMenu = 14;
                break;
            case R.id.ll_btn_goto_02:
                selectedMenu = 15;
                break;
            case R.id.ll_btn_goto_03:
                selectedMenu = 16;
                break;
            case R.id.ll_btn_goto_04:
                selectedMenu = 18;
                break;
            default:
                return;
        }

        listener.onMenuSelected(selectedMenu);
    }

    /**
     * Called from onCreateView and open to outside callers; with no context it does nothing, so it
     * is safe only between attach and detach.
     */
    public void refreshViews() {
        if ( context == null) return;

        // The Handler posts to the calling thread's looper, so the profile update runs after this
        // method returns and after the centre text and shortcut changes below.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                // User type 0 leaves the profile views as inflated; type 1 takes the first branch
                // and every other non-zero type takes the master branch.
                if( context != null && session.getUserType(context) != 0) {
                    if (session.getUserType(context) == 1) {
                        profileName.setText(session.getMemberId());
                        profileDescription.setText(session.getCurrentTypeLabel());
                        answerCount.setText(String.format(getString(R.string.drawer_profile_s_question_count), session.getAskedQuestionCount()));
                        valueText.setText(String.format(getString(R.string.drawer_profile_s_ticket_count), session.getTicketCount(context)));
                        storeButton.setText(R.string.drawer_profile_s_store);
                        // The expiry line shows only while tickets remain; INVISIBLE rather than
                        // GONE keeps its space in the layout.
                        if ( session.getTicketCount(context) > 0) {
                            ticketsExpired.setVisibility(View.VISIBLE);
                            String s = session.formatExpireDate();
                            // Drops the last three characters of the formatted date, e.g. a
                            // 10-character string becomes 7; strings of three or fewer are used
                            // whole, so substring never gets a negative end.
                            if (s.length() > 3) {
                                ticketsExpired.setText(String.format(getString(R.string.drawer_profile_s_expired), s.substring(0, s.length() - 3)));
                            } else {
                                ticketsExpired.setText(String.format(getString(R.string.drawer_profile_s_expired), s));
                            }
                        } else {
                            ticketsExpired.setVisibility(View.INVISIBLE);
                        }
                        // This only shows the event button; when the smart tab is installed the
                        // code after the post hides it.
                        if (!QubeUtils.isSmartTabInstalled(context)) {
                            eventButton.setVisibility(View.VISIBLE);
                        }
                        masterLabelFrame.setVisibility(View.GONE);
                    } else {
                        profileName.setText(String.format("%s %s", session.getMemberId(), getString(R.string.master)));
                        profileDescription.setText(String.format("%s %s", session.getUserLabel(), session.getStatusLabel()));
                        answerCount.setText(String.format(getString(R.string.drawer_profile_m_answer_count), session.getGrade()));
                        valueText.setText(String.format(getString(R.string.drawer_profile_m_point), QubeUtils.formatNumber(session.getCourseCount())));
                        storeButton.setText(R.string.drawer_profile_m_refund);
                        // The refund text is set but the button is hidden for this user type.
                        storeButton.setVisibility(View.INVISIBLE);
                        ticketsExpired.setVisibility(View.GONE);
                        eventButton.setVisibility(View.GONE);

                        String sm = session.getMemberSeq();
                        // An empty sequence hides the whole label frame; otherwise the labelled
                        // block below runs.
                        if (sm.length() > 0) {
                            // The label lets the restore path break out and skip the overlap loop.
                            masterFrame: {
                                masterLabelFrame.setVisibility(View.VISIBLE);
                                // one label per comma-separated entry, showing its first character
                                String[] frags = sm.split(",");
                                // At most seven entries get labels, e.g. "ab, cd,,ef" gives "a",
                                // "c", "" and "e", and labels 5 to 7 are then hidden; split drops
                                // trailing empty entries, so "a,b," counts as two.
                                for (int i = 0; i < Math.min(frags.length, 7); i++) {
                                    frags[i] = frags[i].trim();
                                    masterLabels[i].setText(frags[i].isEmpty() ? "" : frags[i].substring(0, 1));
                                    masterLabels[i].setVisibility(View.VISIBLE);
                                }
                                for (int i = Math.min(frags.length, 7); i < masterLabels.length; i++) {
                                    masterLabels[i].setVisibility(View.GONE);
                                }

                                // overlap the labels when a long name and all seven labels are shown
                                if (session.getMemberId().length() < 5 || frags.length < 7) {
                                    // Restores the saved margins from index 1 on, undoing any −5
                                    // dp overlap left by an earlier refresh; label 0 is never
                                    // changed.
                                    for (int i = 1; i < 7; i++) {
                                        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) masterLabels[i].getLayoutParams();
                                        param.leftMargin = labelLeftMargins[i];
                                        masterLabels[i].setLayoutParams(param);
                                    }
                                    break masterFrame;
                                }
                                // Reached only when the member id has at least five characters and
                                // there are seven or more entries; frags.length counts all of
                                // them, so nine entries also overlap.
                                for (int i = 1; i < 7; i++) {
                                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) masterLabels[i].getLayoutParams();
                                    param.leftMargin = QubeUtils.dpToPx(-5);
                                    masterLabels[i].setLayoutParams(param);
                                }
                            }
                        } else {
                            masterLabelFrame.setVisibility(View.GONE);
                        }
                    }
                    // A non-empty value is loaded as the image URL; null or empty falls back to
                    // the bundled placeholder, and either one is circle-cropped into the profile
                    // image.
                    String url = session.getVipFlag();
                    RequestManager req = Glide.with(context);
                    RequestBuilder loader;
                    if ( url != null && url.length() > 0) {
                        loader = req.load(url);
                    } else {
                        loader = req.load(R.drawable.none_profile);
                    }

                    loader.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                            .into(profileImage);

                    // Both badges are shown or hidden on every refresh, so the last session state
                    // wins.
                    if (session.isAgreed()) newBadge.setVisibility(View.VISIBLE);
                    else newBadge.setVisibility(View.GONE);

                    if (session.isParent()) {
                        eventBadge.setVisibility(View.VISIBLE);
                    } else {
                        eventBadge.setVisibility(View.GONE);
                    }
                }
            }
        });

        // This part runs right away on each call, before the posted profile update.
        if ( session.isSubscriptionLogin(context)) {
            centerNumber.setText(R.string.drawer_menu_06_03);
            centerTime.setText(R.string.drawer_menu_06_sub_03);
        } else {
            centerNumber.setText(R.string.drawer_menu_06_02);
            centerTime.setText(R.string.drawer_menu_06_sub_02);
        }

        // With the smart tab installed, the event entry, menu 06 and both dividers are hidden, and
        // the shortcut buttons keep whatever visibility they already had.
        if ( QubeUtils.isSmartTabInstalled(context)) {
            eventButton.setVisibility(View.GONE);
            menu06Button.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
        } else {
            // shortcut buttons depend on the user type and grade letter
            if ( session.getUserType(context) == 2 ) {
                // Type 2 shows shortcuts 01 and 02; shortcut 04 is hidden by the shared line at
                // the end.
                gotoButton00.setVisibility(View.GONE);
                gotoButton01.setVisibility(View.VISIBLE);
                gotoButton02.setVisibility(View.VISIBLE);
                gotoButton03.setVisibility(View.GONE);
            } else {
                if ( session.getGradeLetter().equals("E")) {
                    // Grade "E" is the only case that shows shortcut 04; the return skips the
                    // shared line that would hide it again.
                    gotoButton00.setVisibility(View.VISIBLE);
                    gotoButton01.setVisibility(View.GONE);
                    gotoButton02.setVisibility(View.GONE);
                    gotoButton03.setVisibility(View.GONE);
                    gotoButton04.setVisibility(View.VISIBLE);
                    return;

                } else if ( session.getGradeLetter().equals("M")) {
                    // Grade "M" shows 00 and 03, and any other grade shows 01, 02 and 03; in both
                    // cases 04 is hidden by the shared line.
                    gotoButton00.setVisibility(View.VISIBLE);
                    gotoButton01.setVisibility(View.GONE);

                    gotoButton02.setVisibility(View.GONE);
                } else {
                    gotoButton00.setVisibility(View.GONE);
                    gotoButton01.setVisibility(View.VISIBLE);
                    gotoButton02.setVisibility(View.VISIBLE);
                }
                gotoButton03.setVisibility(View.VISIBLE);
            }
            gotoButton04.setVisibility(View.GONE);
        }


    }

    // Interface Definitions

    public interface DrawerListener {
        /**
         * Gets the integer code chosen in onClick; the host gives each code its meaning.
         */
        void onMenuSelected(int menu);
    }

}
