/*
 * Lets the user pick which subjects they teach from grids built out of SubjectCatalog, then either
 * passes the choice on to M_SettingTimeActivity or posts it to the server. onCreate fills one flat
 * partItems list, and three SubjectAdapter instances each show a fixed slice of it: everything
 * except the last four items, the two elementary entries, or the two middle-school entries. Each
 * grid click flips the selected flag on the shared PartItem, then reloads and redraws its adapter.
 * The second elementary and second middle entry are gated by MemberSession flags and by
 * M_SettingAuthActivity, whose result comes back through onActivityResult. Submission goes through
 * sendRequest and the DownloadCallback methods, and the requesting flag blocks further clicks
 * until onComplete runs.
 */
package net.garrafen.qube.Master;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.chat.Subject;
import net.garrafen.qube.chat.SubjectCatalog;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own header views and buttons, and as the callback for the
 * DownloadTask it starts.
 */
public class M_SettingPartActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {

    private GridView allGrid;
    private GridView elementaryGrid;
    private GridView middleGrid;
    private TextView tvElementary;
    private TextView tvMiddle;
    private TextView tvHigh;
    private View elementaryLine;
    private View middleLine;
    private View highLine;

    private SubjectAdapter allAdapter;
    private SubjectAdapter elementaryAdapter;
    private SubjectAdapter middleAdapter;

    /**
     * Index of the visible tab: 0 elementary, 1 middle, 2 the full grid under tvHigh; it starts at
     * 0 even though onCreate ends by showing tab 2.
     */
    private int currentTab;

    private DownloadTask requestTask;
    /**
     * Code of the last request sent; onSuccess reads it to decide how to parse the response.
     */
    private int requestCode;
    /**
     * Set by sendRequest and cleared only in onComplete; while it is true, onClick and sendRequest
     * do nothing.
     */
    private boolean requesting;

    private MemberSession session;
    /**
     * Layout once onCreate finishes: the grid subjects with blank padding items first, then
     * elementary 101 and 102, then middle 201 and 202. Every index calculation from the end of the
     * list depends on those last four.
     */
    private ArrayList<PartItem> partItems = new ArrayList<PartItem>();
    /**
     * Shared by onClick and all three grid item listeners, so any two accepted clicks anywhere on
     * the screen are at least 500 ms apart.
     */
    private long lastClickTime = 0;

    /**
     * One cell of a grid; the same instance is shared between partItems and the adapter slice that
     * shows it, so toggling it in either place is seen by both.
     */
    class PartItem {
        Subject subject;
        boolean selected;
        boolean enabled;
        /**
         * A color resource id passed to setBackgroundResource in getView.
         */
        int backgroundRes;

        PartItem(Subject subject, boolean selected, boolean enabled, int backgroundRes) {
            this.subject = subject;
            this.selected = selected;
            this.enabled = enabled;
            this.backgroundRes = backgroundRes;
        }
    }

    /**
     * Adapter over one slice of partItems, chosen by loadTab; the context argument is not kept.
     */
    public class SubjectAdapter extends BaseAdapter {

        private ArrayList<PartItem> items = new ArrayList<PartItem>();
        /**
         * Also read in getView, to find the gated cell (position 1 of tab 0 or 1).
         */
        private int tab;

        public SubjectAdapter(Context context){

        }

        /**
         * Rebuilds items from the current partItems; callers run it before notifyDataSetChanged so
         * that changed flags are picked up, and it needs at least four items in partItems.
         */
        public void loadTab(int tab) {
            this.tab = tab;
            items.clear();

            // the last four items are the elementary (2) and middle (2) entries
            switch (tab) {
                case 0: {
                    // With 20 items, tab 0 takes indices 16 and 17, and tab 1 (below) takes 18 and
                    // 19.
                    items.addAll(partItems.subList(partItems.size() - 4, partItems.size() - 2));
                }
                break;

                case 1: {
                    items.addAll(partItems.subList(partItems.size() - 2, partItems.size()));
                }
                break;

                case 2: {
                    // The full grid's positions equal partItems indices, which is why its click
                    // listener indexes partItems directly with the position.
                    items.addAll(partItems.subList(0, partItems.size() - 4));
                }
                break;
            }
        }

        @Override
        public int getCount() {
            return items.size();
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
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.s_part_list_in_item, parent, false);

            // Cells are padded by column on a three-wide pattern: 12 dp on the outer edge of the
            // left and right columns, 4 dp on both sides of the middle one.
            int col = position % 3;
            if(col == 0) {
                convertView.setPadding(QubeUtils.dpToPx(12), QubeUtils.dpToPx(2), 0, QubeUtils.dpToPx(2));
            } else if(col == 1) {
                convertView.setPadding(QubeUtils.dpToPx(4), QubeUtils.dpToPx(2), QubeUtils.dpToPx(4), QubeUtils.dpToPx(2));
            } else {
                convertView.setPadding(0, QubeUtils.dpToPx(2), QubeUtils.dpToPx(12), QubeUtils.dpToPx(2));
            }

            final PartItem item = items.get(position);

            LinearLayout llPartCheck = (LinearLayout) convertView.findViewById(R.id.ll_part_item_check);
            TextView tvPartCheck = (TextView) convertView.findViewById(R.id.cb_part_item_check);
            TextView tvWaitingCheck = (TextView) convertView.findViewById(R.id.cb_part_item_check_wait);

            // Blank padding subjects have an empty name; their cell stays INVISIBLE rather than
            // GONE so the grid keeps its place.
            if(item.subject.getName().length() <= 0) {
                llPartCheck.setVisibility(View.INVISIBLE);
            } else {
                llPartCheck.setVisibility(View.VISIBLE);

                tvPartCheck.setText(item.subject.getName());
                // && binds tighter than ||, so this reads as (elementary gated cell with SubAuth1
                // "C") or (middle gated cell with SubAuth2 "C").
                if (tab == 0 && position == 1 && session.getSubAuth1Pref(M_SettingPartActivity.this).equals("C")
                        || tab == 1 && position == 1 && session.getSubAuth2Pref(M_SettingPartActivity.this).equals("C")) {
                    tvWaitingCheck.setText(getString(R.string.activity_m_setting_part_waiting));
                    tvWaitingCheck.setVisibility(View.VISIBLE);

                    // DIP units here ignore the system font scale, so the name and the waiting
                    // label fit together in the cell; other cells use SP and do scale.
                    tvPartCheck.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F);
                    tvWaitingCheck.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9F);
                } else {
                    tvWaitingCheck.setVisibility(View.GONE);

                    tvPartCheck.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F);
                    tvWaitingCheck.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9F);
                }

                // The selected and enabled states drive the cell's state-based drawables; the text
                // colours set below follow the same flags.
                llPartCheck.setSelected(item.selected);
                llPartCheck.setEnabled(item.enabled);

                if(item.enabled) {
                    tvPartCheck.setTextColor(item.selected
                            ? getResources().getColor(android.R.color.white)
                            : getResources().getColor(R.color.colorPrimary));
                } else {
                    tvPartCheck.setTextColor(getResources().getColor(R.color.sub_text_02));
                    tvWaitingCheck.setTextColor(getResources().getColor(R.color.sub_text_02));
                }
            }

            // Applied to every cell, blank ones included, so the padded rows keep the same
            // background band as their group.
            convertView.setBackgroundResource(item.backgroundRes);

            return convertView;
        }
    }

    /**
     * Returns true as soon as any item is flagged selected. Otherwise it shows a one-button dialog
     * and returns false, so callers only need to test the result.
     */
    private boolean hasSelection() {
        boolean has = false;

        for(int i = 0; i < partItems.size(); i++) {
            if (partItems.get(i).selected) {
                has = true;
                break;
            }
        }

        if(!has) {
            MessageDialog msgDialog = new MessageDialog();
            msgDialog.setMessageRes(R.string.activity_m_setting_part_no_selecte);
            msgDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {

                }
            });
            msgDialog.show(getFragmentManager(), "");
        }

        return has;
    }
    /**
     * Turns every selected, non-blank item into one JSON object. On an exception it returns
     * whatever was added before the failure, not null.
     */
    private JSONArray buildSubjectList() {
        JSONArray info = null;

        try {
            info = new JSONArray();

            for (int i = 0; i < partItems.size(); i++) {

                // Blank padding items are the code-0 subject and are left out even when flagged.
                if(partItems.get(i).selected && !partItems.get(i).subject.equals(SubjectCatalog.findSubjectByCode(0))) {
                    JSONObject subj = new JSONObject();
                    subj.put("mem_key", session.getStoredMemKey(M_SettingPartActivity.this));

                    // A child subject reports its group through the parent code and name. A
                    // subject with parentCode -1 or less is sent as its own domain, with empty sub
                    // fields.
                    if(partItems.get(i).subject.getParentCode() > -1) {
                        // The parent code 500 is sent as the string "E"; any other code goes as a
                        // number, e.g. 300 is sent as 300 and 500 as "E".
                        subj.put("DomCode",partItems.get(i).subject.getParentCode() == 500 ? "E" : partItems.get(i).subject.getParentCode());
                        subj.put("DomName", partItems.get(i).subject.getParentName());
                        subj.put("SubName", partItems.get(i).subject.getName());
                        subj.put("SubCode", partItems.get(i).subject.getCode());
                    } else {
                        subj.put("DomCode", partItems.get(i).subject.getCode() == 500 ? "E" : partItems.get(i).subject.getCode());
                        subj.put("DomName", partItems.get(i).subject.getName());
                        subj.put("SubName", "");
                        subj.put("SubCode", "");
                    }


                    info.put(subj);
                }
            }
        } catch (Exception e){
            // Errors are only logged, so the caller always gets an array back.
            e.printStackTrace();
        }

        return info;
    }

    private void submitSubjects() {
        try {
            // The list is also kept in the session, the same as the Next path stores it before
            // opening the time screen.
            session.subjectList = buildSubjectList();

            JSONObject reqObject = new JSONObject();
            JSONObject subjObject = new JSONObject();

            subjObject.put("enc_key", session.getEncKey(M_SettingPartActivity.this));
            subjObject.put("mem_key", session.getStoredMemKey(M_SettingPartActivity.this));
            subjObject.put("MasterSubjectInfoList", session.subjectList);

            // The request body is { "requestMasterSubjectInfo": { enc_key, mem_key,
            // MasterSubjectInfoList } }.
            reqObject.put("requestMasterSubjectInfo", subjObject);

            // 59 selects the API path and is checked again in onSuccess.
            sendRequest(59, reqObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendRequest(int requestCode, JSONObject jsonObject) {
        // A second submit while one is in flight is dropped, not queued.
        if(requesting) return;

        // Cancels any older task still referenced before replacing it.
        cancelRequest();

        // requestCode is set before execute so that onSuccess, which runs later, sees the code of
        // this request.
        requesting = true;
        this.requestCode = requestCode;

        // The activity is both context and callback, so results come back through onSuccess,
        // onComplete and the other DownloadCallback methods below.
        requestTask = new DownloadTask(this, jsonObject);
        requestTask.execute(ApiHelper.buildApiPath(this.requestCode));
    }

    private void selectTab(int tab) {
        // Because currentTab starts at 0, a call with 0 before the first call with another tab
        // would return here without showing the elementary grid.
        if(currentTab == tab) return;

        currentTab = tab;

        // Each case shows one grid, hides the other two, and gives the matching header bold
        // main-text colour and a primary-colour underline, while the other headers get normal
        // weight and sub_text colour.
        switch (tab) {
            case 0: {
                allGrid.setVisibility(View.GONE);
                middleGrid.setVisibility(View.GONE);
                elementaryGrid.setVisibility(View.VISIBLE);
                tvElementary.setTextColor(ContextCompat.getColor(this, R.color.main_text));
                tvElementary.setTypeface(null, Typeface.BOLD);
                elementaryLine.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                tvMiddle.setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                tvMiddle.setTypeface(null, Typeface.NORMAL);
                middleLine.setBackgroundColor(ContextCompat.getColor(this, R.color.main_bottom_line));
                tvHigh.setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                tvHigh.setTypeface(null, Typeface.NORMAL);
                highLine.setBackgroundColor(ContextCompat.getColor(this, R.color.main_bottom_line));
            }
            break;

            case 1: {
                allGrid.setVisibility(View.GONE);
                elementaryGrid.setVisibility(View.GONE);
                middleGrid.setVisibility(View.VISIBLE);
                tvElementary.setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                tvElementary.setTypeface(null, Typeface.NORMAL);
                elementaryLine.setBackgroundColor(ContextCompat.getColor(this, R.color.main_bottom_line));
                tvMiddle.setTextColor(ContextCompat.getColor(this, R.color.main_text));
                tvMiddle.setTypeface(null, Typeface.BOLD);
                middleLine.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                tvHigh.setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                tvHigh.setTypeface(null, Typeface.NORMAL);
                highLine.setBackgroundColor(ContextCompat.getColor(this, R.color.main_bottom_line));
            }
            break;

            case 2: {
                elementaryGrid.setVisibility(View.GONE);
                middleGrid.setVisibility(View.GONE);
                allGrid.setVisibility(View.VISIBLE);
                tvElementary.setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                tvElementary.setTypeface(null, Typeface.NORMAL);
                elementaryLine.setBackgroundColor(ContextCompat.getColor(this, R.color.main_bottom_line));
                tvMiddle.setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                tvMiddle.setTypeface(null, Typeface.NORMAL);
                middleLine.setBackgroundColor(ContextCompat.getColor(this, R.color.main_bottom_line));
                tvHigh.setTextColor(ContextCompat.getColor(this, R.color.main_text));
                tvHigh.setTypeface(null, Typeface.BOLD);
                highLine.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            }
            break;

            default:
                break;
        }
    }


    /**
     * Safe to call at any time; it only cancels when a task has been created.
     */
    public void cancelRequest() {
        if (requestTask != null)
            requestTask.cancel(true);
    }

    @Override
    public void onError(String error) {

    }

    /**
     * Clears the busy flag so clicks and new requests are accepted again.
     */
    @Override
    public void onComplete() {
        requesting = false;
        cancelRequest();
    }

    @Override
    public void onProgress(int progressCode, int percentComplete) {

    }

    /**
     * The DownloadTask queries connectivity through this; ConnectivityManager returns null here
     * when no network is active.
     */
    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo();
    }

    /**
     * Only code 59 is handled, and the only request this screen sends is 59.
     */
    @Override
    public void onSuccess(String response) {

        try {

            if(requestCode == 59) {
                JSONObject obj = new JSONObject(response);
                // The "d" field holds a JSON object encoded as a string, so it is parsed a second
                // time.
                JSONObject rObject = new JSONObject(obj.getString("d"));

                // bRet true closes the screen with RESULT_OK for the caller; false shows the
                // network error toast, the same as a parse failure does.
                if(rObject.getBoolean("bRet")) {
                    setResult(RESULT_OK);
                    onBackPressed();
                } else {
                    Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                }
            }

        }catch(Exception e) {
            // Malformed JSON or a missing "d" or "bRet" key ends up here.
            e.printStackTrace();
            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Handles the return from M_SettingAuthActivity. Request codes 22 and 24 match those used by
     * the elementary and middle grid listeners.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK) {
            // After an accepted request, the elementary gated entry (partItems.size() - 3, tab 0
            // position 1) is marked "C" and disabled, and tab 0 is reloaded so getView shows the
            // waiting label.
            if(requestCode == 22) {
                session.setSubAuth1Pref(M_SettingPartActivity.this, "C");
                partItems.get(partItems.size() - 3).enabled = false;
                elementaryAdapter.loadTab(0);
                elementaryAdapter.notifyDataSetChanged();
            } else if(requestCode == 24) {
                // The same for the middle gated entry: partItems.size() - 1, which is tab 1
                // position 1, under SubAuth2.
                session.setSubAuth2Pref(M_SettingPartActivity.this, "C");
                partItems.get(partItems.size() - 1).enabled = false;
                middleAdapter.loadTab(1);
                middleAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Order matters: the debounce is checked and stamped first, and the busy check runs after it,
     * so a click dropped while a request is running still resets the 500 ms window.
     */
    @Override
    public void onClick(View v) {

        if(System.currentTimeMillis() - lastClickTime < 500L) return;
        lastClickTime = System.currentTimeMillis();

        if(requesting) return;

        switch (v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;

            case R.id.tv_elementary:
                selectTab(0);
                break;

            case R.id.tv_middle:
                selectTab(1);
                break;

            case R.id.tv_high:
                selectTab(2);
                break;

            // Join path: the selection is stored in the session and the time screen is opened with
            // intent_join_first, while this activity stays on the back stack.
            case R.id.ll_btn_next:
                if(hasSelection()) {
                    session.subjectList = buildSubjectList();
                    Intent nextIntent = new Intent(M_SettingPartActivity.this, M_SettingTimeActivity.class);
                    nextIntent.putExtra("intent_join_first", true);
                    startActivity(nextIntent);
                }

                break;

            // Edit path: the selection is posted, and the screen closes only after a successful
            // response.
            case R.id.btn_confirm:
                if(hasSelection()) {
                    submitSubjects();
                }
                break;
        }
    }

    /**
     * The order matters: partItems must be complete, including the last four entries, before any
     * adapter runs loadTab; selectTab(2) runs last, once every grid view field is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_m_setting_part);

        session = MemberSession.getInstance();

        tvElementary = (TextView) findViewById(R.id.tv_elementary);
        tvMiddle = (TextView) findViewById(R.id.tv_middle);
        tvHigh = (TextView) findViewById(R.id.tv_high);
        elementaryLine = (View) findViewById(R.id.v_elementary_line);
        middleLine = (View) findViewById(R.id.v_middle_line);
        highLine = (View) findViewById(R.id.v_high_line);

        tvElementary.setOnClickListener(this);
        tvMiddle.setOnClickListener(this);
        tvHigh.setOnClickListener(this);
        findViewById(R.id.ibtn_close).setOnClickListener(this);

        LinearLayout llNext = (LinearLayout) findViewById(R.id.ll_btn_next);
        llNext.setOnClickListener(this);

        Button btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);

        // When intent_join_first is true the description and Next are shown and Confirm is hidden.
        // When it is false Confirm is shown. When the extra is missing, the layout's own
        // visibility is left unchanged.
        Intent startIntent = getIntent();
        if(startIntent != null && startIntent.hasExtra("intent_join_first")) {
            if (startIntent.getBooleanExtra("intent_join_first", false)) {
                findViewById(R.id.ll_first_description).setVisibility(View.VISIBLE);
                llNext.setVisibility(View.VISIBLE);
                btnConfirm.setVisibility(View.GONE);
            } else {
                btnConfirm.setVisibility(View.VISIBLE);
            }
        }

        // Builds partItems group by group; index 0 of each group is its title subject, and groups
        // whose title matches no case are skipped.
        int count = SubjectCatalog.getGroupCount();
        for(int i = 0; i < count; i++) {
            ArrayList<Subject> group = SubjectCatalog.getGroup(i);
            int size = group.size();

            // group.get(0) requires each catalog group to hold at least its title.
            Subject title = group.get(0);
            String titleName = title.getName();
            switch (titleName) {
                case "국어":
                    // These three groups add only their title, at the fixed indices 0, 1 and 2.
                    // add(index) needs the list to already hold that many items when it runs.
                    partItems.add(0, new PartItem(title, false, true, android.R.color.white));
                    break;

                case "영어":
                    partItems.add(1, new PartItem(title, false, true, android.R.color.white));
                    break;

                case "한국사":
                    partItems.add(2, new PartItem(title, false, true, android.R.color.white));
                    break;

                case "수학":
                case "과학":
                case "제2외국어":
                    // Adds the entries after the title, then pads the group to a multiple of
                    // three. size is decremented to the entry count and keeps that value for the
                    // else branch. For example, a group of 5 has 4 entries, and 4 % 3 = 1 adds two
                    // blanks, making six cells; 3 entries give 0 and add none.
                    for(int j = 1; j < size; j++) {
                        partItems.add(new PartItem(group.get(j), false, true, R.color.part_item_backcolor));
                    }

                    // pad the last grid row of three with blank items
                    if(((--size) % 3) == 1 ) {
                        partItems.add(new PartItem(SubjectCatalog.findSubjectByCode(0), false, true, R.color.part_item_backcolor));
                        partItems.add(new PartItem(SubjectCatalog.findSubjectByCode(0), false, true, R.color.part_item_backcolor));
                    } else if(((size) % 3) == 2 ) {
                        partItems.add(new PartItem(SubjectCatalog.findSubjectByCode(0), false, true, R.color.part_item_backcolor));
                    }
                    break;

                case "사회":
                case "논술":
                case "상담/기타":
                    // Same padding as above, but on a white background, so neighbouring groups can
                    // be told apart.
                    for(int j = 1; j < size; j++) {
                        partItems.add(new PartItem(group.get(j), false, true, android.R.color.white));
                    }

                    // pad the last grid row of three with blank items
                    if(((--size) % 3) == 1 ) {
                        partItems.add(new PartItem(SubjectCatalog.findSubjectByCode(0), false, true, android.R.color.white));
                        partItems.add(new PartItem(SubjectCatalog.findSubjectByCode(0), false, true, android.R.color.white));
                    } else if(((size) % 3) == 2 ) {
                        partItems.add(new PartItem(SubjectCatalog.findSubjectByCode(0), false, true, android.R.color.white));
                    }
                    break;

                default:
                    break;
            }
        }

        // These four must be appended last, in this order; loadTab, the elementary and middle
        // click handlers and onActivityResult all index them from the end of the list.
        partItems.add(new PartItem(SubjectCatalog.findElementarySubject(101), false, true, android.R.color.white));
        // The gated elementary entry starts disabled when SubAuth1 is already "C".
        partItems.add(new PartItem(SubjectCatalog.findElementarySubject(102), false, session.getSubAuth1Pref(M_SettingPartActivity.this).equals("C") ? false : true, android.R.color.white));

        partItems.add(new PartItem(SubjectCatalog.findMiddleSchoolSubject(201), false, true, android.R.color.white));
        partItems.add(new PartItem(SubjectCatalog.findMiddleSchoolSubject(202), false, session.getSubAuth2Pref(M_SettingPartActivity.this).equals("C") ? false : true, android.R.color.white));

        // Optional subject ids to preselect, e.g. when editing an earlier choice. Without this
        // extra every item stays unselected.
        int[] subjList = null;

        if(getIntent().hasExtra("intent_subject_list")) {
            subjList = getIntent().getIntArrayExtra("intent_subject_list");
        }

        // When the extra is present it sets every non-blank item. For example, ids {7, 12} select
        // only the items whose subject id is 7 or 12 and clear all the others.
        if(subjList != null) {
            for (PartItem item : partItems) {

                // Blank padding items are never preselected.
                if(item.subject.equals(SubjectCatalog.findSubjectByCode(0))) continue;

                boolean selected = false;
                for (int i = 0; i < subjList.length; i++) {
                    if (item.subject.getId() == subjList[i]) {
                        selected = true;
                        break;
                    }
                }

                item.selected = selected;
            }
        }

        // Each grid gets its own adapter, but all of them share the PartItem objects, so a flag
        // changed through one grid is seen by the others.
        allGrid = (GridView) findViewById(R.id.gv_part_list);
        allAdapter = new SubjectAdapter(this);
        allAdapter.loadTab(2);
        allGrid.setAdapter(allAdapter);
        allGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(System.currentTimeMillis() - lastClickTime < 500L) return;

                lastClickTime = System.currentTimeMillis();

                // The position is used directly as a partItems index; this holds because tab 2 is
                // the slice that starts at 0.
                partItems.get(position).selected = !partItems.get(position).selected;
                allAdapter.loadTab(2);
                allAdapter.notifyDataSetChanged();
            }
        });

        elementaryGrid = (GridView) findViewById(R.id.gv_part_list_elementary);
        elementaryAdapter = new SubjectAdapter(this);
        elementaryAdapter.loadTab(0);
        elementaryGrid.setAdapter(elementaryAdapter);
        // Position 0 or 1 maps to partItems.size() - 4 or size() - 3. Position 1 needs
        // getExamTitle() not "N", then either a SubAuth1 "Y" toggle or the auth screen; position 0
        // needs getBookTitle() not "N".
        elementaryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if(System.currentTimeMillis() - lastClickTime < 500L) return;

                lastClickTime = System.currentTimeMillis();

                // For example, with 20 items, position 1 gives 20 - 3 = 17, the entry for 102.
                PartItem item = partItems.get(partItems.size() - (4 - position));

                // Disabled entries, such as a gated one whose auth request is pending, ignore
                // clicks without any message.
                if(!item.enabled) return;

                if(position == 1) {
                    if(session.getExamTitle().equals("N")) {
                        MessageDialog msgDialog = new MessageDialog();
                        msgDialog.setMessageRes(R.string.activity_m_setting_part_error);
                        msgDialog.show(getFragmentManager(), null);

                        return;
                    }

                    // Only "Y" allows a direct toggle. Any other value opens
                    // M_SettingAuthActivity, and the outcome is applied in onActivityResult with
                    // code 22.
                    if(session.getSubAuth1Pref(M_SettingPartActivity.this).equals("Y")) {
                        item.selected = !item.selected;
                        elementaryAdapter.loadTab(0);
                        elementaryAdapter.notifyDataSetChanged();
                    } else {
                        Intent authIntent = new Intent(M_SettingPartActivity.this, M_SettingAuthActivity.class);
                        authIntent.putExtra("sub_cd", "22");
                        startActivityForResult(authIntent, 22);
                    }
                } else {
                    if(session.getBookTitle().equals("N")) {
                        MessageDialog msgDialog = new MessageDialog();
                        msgDialog.setMessageRes(R.string.activity_m_setting_part_error);
                        msgDialog.show(getFragmentManager(), null);

                        return;
                    }

                    // The session flag checks return early, so selection only changes after they
                    // pass.
                    item.selected = !item.selected;
                    elementaryAdapter.loadTab(0);
                    elementaryAdapter.notifyDataSetChanged();
                }
            }
        });

        middleGrid = (GridView) findViewById(R.id.gv_part_list_middle);
        middleAdapter = new SubjectAdapter(this);
        middleAdapter.loadTab(1);
        middleGrid.setAdapter(middleAdapter);
        // Mirrors the elementary listener on the last two items. Position 1 checks
        // getGradeLetter() and SubAuth2 and uses auth code 24; position 0 checks getExamSubject().
        middleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if(System.currentTimeMillis() - lastClickTime < 500L) return;

                lastClickTime = System.currentTimeMillis();

                // Position 0 maps to size() - 2 and position 1 to size() - 1, the entries for 201
                // and 202.
                PartItem item = partItems.get(partItems.size() - (2 - position));

                if(!item.enabled) return;

                if(position == 1) {
                    if(session.getGradeLetter().equals("N")) {
                        MessageDialog msgDialog = new MessageDialog();
                        msgDialog.setMessageRes(R.string.activity_m_setting_part_error);
                        msgDialog.show(getFragmentManager(), null);

                        return;
                    }

                    // As with the elementary entry, only "Y" toggles directly; any other value
                    // goes through the auth screen.
                    if(session.getSubAuth2Pref(M_SettingPartActivity.this).equals("Y")) {
                        item.selected = !item.selected;
                        middleAdapter.loadTab(1);
                        middleAdapter.notifyDataSetChanged();
                    } else {
                        Intent authIntent = new Intent(M_SettingPartActivity.this, M_SettingAuthActivity.class);
                        authIntent.putExtra("sub_cd", "24");
                        startActivityForResult(authIntent, 24);
                    }
                } else {
                    if(session.getExamSubject().equals("N")) {
                        MessageDialog msgDialog = new MessageDialog();
                        msgDialog.setMessageRes(R.string.activity_m_setting_part_error);
                        msgDialog.show(getFragmentManager(), null);

                        return;
                    }

                    item.selected = !item.selected;
                    middleAdapter.loadTab(1);
                    middleAdapter.notifyDataSetChanged();
                }


            }
        });

        // Runs once every grid and header is bound; since currentTab is still 0, this call is not
        // skipped and shows the full grid first.
        selectTab(2);
    }
}
