/*
 * Shows the member's own items in a paged grid, with category tabs and a keyword search, all
 * loaded from API request 109 in mode my. onCreate wires the views and then calls refresh once to
 * send the first request. For that first response, onSuccess builds the tabs from cData; every
 * response then fills or extends qccList from aData, and the inner adapter renders qccList. Tab
 * clicks, the search button, the keyboard Done action, scrolling to the end and returning from
 * request code 276 each reset or advance page and then call requestList. The shared loading flag
 * blocks any new request until onComplete clears it.
 */
package net.garrafen.qube.Master;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;

import java.net.URLEncoder;
import java.util.ArrayList;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the close, search and delete buttons and the five fixed tab
 * views. It is also the DownloadCallback that receives every list response.
 */
public class M_MyQccActivity extends BaseActivity implements
        View.OnClickListener,
        DownloadCallback<String>{
    private EditText searchText;
    private GridView gridView;
    private QccGridAdapter adapter;
    private ImageButton deleteButton;
    private View footerView;
    private LinearLayout tabContainer;

    /**
     * Scroll position as last reported by onScroll, kept so onScrollStateChanged can tell when the
     * final row is on screen.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    private LinearLayout fixedTabLayout;
    private HorizontalScrollView tabScroll;

    /**
     * Filled only when buildTabs finds more than five tabs, and those views are the only callers
     * of selectCategory.
     */
    private ArrayList<LinearLayout> tabLayouts = new ArrayList<>();
    /**
     * After buildTabs, index 0 is the built-in tab with an empty code, followed by one entry per
     * cData item in response order.
     */
    private ArrayList<QccCategory> categories = new ArrayList<>();
    /**
     * Number of tabs including the built-in one; it stays 1 until buildTabs succeeds.
     */
    private int categoryCount = 1;
    /**
     * Set by refresh so that only the response to its request rebuilds the tabs; buildTabs clears
     * it.
     */
    private boolean needTabSetup = true;
    /**
     * Rows shown by the grid; page 1 replaces it and later pages append to it.
     */
    private JSONArray qccList = new JSONArray();
    /**
     * Index into categories and also the position of the highlighted tab.
     */
    private int selectedTab = 0;

    /**
     * One-based page number sent as Page.
     */
    private int page = 1;
    /**
     * True only after a page returned a full 10 rows; it gates loading more on scroll.
     */
    private boolean hasMore = false;
    /**
     * Time of the last click that passed the 500 ms check, used for debouncing.
     */
    private long lastClickTime = 0;

    private TextView[] tabViews;
    private DownloadTask task;
    /**
     * onSuccess ignores any response unless this holds 109.
     */
    private int requestId;
    private MemberSession session;
    /**
     * Set when a request starts and cleared only in onComplete; requestList, selectCategory and
     * onClick all return early while it is set.
     */
    private boolean loading = false;
    /**
     * 0 before the first refresh, 1 once that call has run, and -1 after the next call; a negative
     * value turns refresh into a no-op.
     */
    private int loadState = 0;

    /**
     * Sends the list request for the current page, tab and search text. While loading it does
     * nothing, so a page or selectedTab that a caller already changed stays as set. Clearing
     * hasMore here stops scrolling from asking for another page until applyList sees a full one.
     */
    private void requestList() {
        if (loading) return;
        footerView.setVisibility(View.VISIBLE);
        // Cancels the task from the previous request before the field is replaced.
        cancelRequest();
        loading = true;
        hasMore = false;

        StringBuffer sb = new StringBuffer();
        sb.append("mem_key=" + session.getStoredMemKey(this));
        sb.append("&enc_key=" + session.getEncKey(this));
        sb.append("&Page=" + page);
        sb.append("&PageSize=" + 10);
        sb.append("&sortby=date");
        // Index 0 is the built-in first tab with an empty code. Before the tabs are built,
        // categories holds no entry at selectedTab and the same empty code is sent.
        sb.append("&cat=" + (selectedTab < categories.size() ? categories.get(selectedTab).categoryCode : ""));
        sb.append("&mode=my");

        // The keyword is added only when the box has text; if encoding throws, the request goes
        // out without it.
        if(searchText.getText().toString().length() > 0) {

            try {
                sb.append("&keyword="
                        + URLEncoder.encode(searchText.getText().toString(), "UTF-8"));
            } catch(Exception e) {
            }
        }

        // onSuccess only handles responses while requestId is 109.
        requestId = 109;
        task = new DownloadTask(this, false, sb.toString());
        task.execute(ApiHelper.buildApiPath(requestId));
    }

    /**
     * Page 1 replaces qccList, later pages append to it. Only a page of exactly 10 rows, the
     * PageSize sent, sets hasMore: 10 rows allow page 2 to be requested, 7 rows end paging. A
     * response without aData empties the list on page 1 and leaves it untouched on later pages.
     */
    private void applyList(JSONObject jobj) {
        try {
            if (jobj.has("aData")) {
                JSONArray jsonArray = jobj.getJSONArray("aData");
                if (page == 1) {
                    qccList = jsonArray;
                } else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        qccList.put(jsonArray.get(i));
                    }
                }
                if (jsonArray.length() == 10) {
                    hasMore = true;
                }
            } else {
                if (page == 1) {
                    qccList = new JSONArray();
                }
            }
            // The grid redraws from qccList through the adapter's getCount and getView.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("S_MyQccActivity", "setQccList() e = " + e.toString());
        }
    }

    /**
     * Rebuilds categories with the built-in tab first and then chooses a layout by count. More
     * than five tabs, such as 1 built-in plus 6 from cData giving 7, go into the scrolling
     * container with one inflated view each. Five or fewer use the fixed views tabViews[0] up to
     * count minus one. Every path highlights the first tab, which matches the selectedTab of 0 set
     * by refresh.
     */
    private void buildTabs(JSONObject jobj) {
        needTabSetup = false;
        categories.clear();
        QccCategory qccCategory = new QccCategory("", getString(R.string.qcc_tab_01), "N");
        categories.add(qccCategory);

        try {
            if (jobj.has("cData")) {
                JSONArray jsonArray = jobj.getJSONArray("cData");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    QccCategory category = new QccCategory(
                            jo.getString("cat_cd"),
                            jo.getString("cat_nm"),
                            jo.getString("cat_new_yn"));
                    categories.add(category);
                }
                // The count includes the built-in tab, so 4 cData entries give 5 and still use the
                // fixed views.
                categoryCount = categories.size();

                if (categoryCount > 5) {
                    // Clears old scroll tabs first so a rebuild does not add a second set.
                    tabLayouts.clear();
                    tabContainer.removeAllViews();
                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    for (int i = 0; i < categoryCount; i++) {
                        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.qcc_my_tab_in_item, null);
                        // Each listener captures its own copy of the loop index, so tab 3 always
                        // selects category 3.
                        final int index = i;
                        ll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectCategory(index);
                            }
                        });

                        TextView tv = (TextView) ll.findViewById(R.id.tv_tab_item_name);
                        tv.setText(categories.get(i).categoryName);

                        tabLayouts.add(ll);
                        tabContainer.addView(ll);
                    }

                    fixedTabLayout.setVisibility(View.GONE);
                    tabScroll.setVisibility(View.VISIBLE);

                    LinearLayout ll = tabLayouts.get(0);
                    ((TextView)ll.findViewById(R.id.tv_tab_item_name)).setTextColor(getResources().getColor(R.color.white));
                    ll.findViewById(R.id.tv_tab_item_name).setBackgroundResource(R.drawable.round_rect_purple_full);
                } else {
                    // Hides all five first so that slots beyond the count stay hidden; with 3
                    // tabs, views 0 to 2 are shown and 3 and 4 stay hidden.
                    for (int i = 0; i < 5; i++) {
                        tabViews[i].setVisibility(View.GONE);
                    }

                    for (int i = 0; i < categoryCount; i++) {
                        tabViews[i].setText(categories.get(i).categoryName);
                        tabViews[i].setVisibility(View.VISIBLE);
                    }

                    tabScroll.setVisibility(View.GONE);
                    fixedTabLayout.setVisibility(View.VISIBLE);


                    tabViews[0].setTextColor(getResources().getColor(R.color.white));
                    tabViews[0].setBackgroundResource(R.drawable.round_rect_purple_full);
                }
            } else {
                // Without cData only the built-in tab exists, so only tabViews[0] is shown.
                categoryCount = categories.size();
                for (int i = 0; i < 5; i++) {
                    tabViews[i].setVisibility(View.GONE);
                }

                for (int i = 0; i < categoryCount; i++) {
                    tabViews[i].setText(categories.get(i).categoryName);
                    tabViews[i].setVisibility(View.VISIBLE);
                }

                tabScroll.setVisibility(View.GONE);
                fixedTabLayout.setVisibility(View.VISIBLE);

                tabViews[0].setTextColor(getResources().getColor(R.color.white));
                tabViews[0].setBackgroundResource(R.drawable.round_rect_purple_full);
            }
        } catch (Exception e) {
            Log.e("S_MyQccActivity", "setQccTab() e" + e.toString());
        }
    }

    /**
     * Click handler of the scrolling tabs. It checks loading itself because these listeners do not
     * go through onClick. It restyles every tab so only the chosen one is white on filled purple,
     * then reloads page 1 for that category.
     */
    private void selectCategory(int index) {
        if (loading) return;
        page = 1;
        selectedTab = index;
        for(int i = 0; i < categoryCount; i++) {
            LinearLayout ll = tabLayouts.get(i);

            if(i == selectedTab) {
                ((TextView)ll.findViewById(R.id.tv_tab_item_name)).setTextColor(getResources().getColor(R.color.white));
                ll.findViewById(R.id.tv_tab_item_name).setBackgroundResource(R.drawable.round_rect_purple_full);
            } else {
                ((TextView)ll.findViewById(R.id.tv_tab_item_name)).setTextColor(getResources().getColor(R.color.colorPrimary));
                ll.findViewById(R.id.tv_tab_item_name).setBackgroundResource(R.drawable.round_rect_purple);
            }
        }

        requestList();
    }

    /**
     * Fixed-tab counterpart, called only from onClick, which has already returned if loading. Here
     * categoryCount is at most 5, because the fixed views are visible only when buildTabs found
     * five or fewer tabs.
     */
    private void selectFixedTab(int index) {
        page = 1;
        selectedTab = index;
        for(int i = 0; i < categoryCount; i++) {
            if(i == selectedTab) {
                tabViews[i].setTextColor(getResources().getColor(R.color.white));
                tabViews[i].setBackgroundResource(R.drawable.round_rect_purple_full);
            } else {
                tabViews[i].setTextColor(getResources().getColor(R.color.colorPrimary));
                tabViews[i].setBackgroundResource(R.drawable.round_rect_purple);
            }
        }

        requestList();
    }

    public void cancelRequest() {
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Sends the initial request with no cat and no keyword, resets to the first tab and page 1,
     * and marks the response as the one that builds tabs. onCreate calls it with loadState 0,
     * leaving 1; the next call, from onComplete, sets -1, and every call after that returns at the
     * first check.
     */
    public void refresh() {
        if (loadState < 0)
            return;

        try {

            // Only the first call loads; any later call disables further refreshes.
            switch (loadState) {
                case 0:
                    // If a request is already running, the first call sends nothing, yet loadState
                    // still moves to 1.
                    if (loading) {
                        break;
                    }
                    needTabSetup = true;
                    footerView.setVisibility(View.VISIBLE);
                    cancelRequest();
                    loading = true;

                    selectedTab = 0;
                    page = 1;

                    StringBuffer sb = new StringBuffer();
                    sb.append("mem_key=" + session.getStoredMemKey(this));
                    sb.append("&enc_key=" + session.getEncKey(this));
                    sb.append("&Page=" + page);
                    sb.append("&PageSize=" + 10);
                    sb.append("&sortby=date");
                    sb.append("&mode=my");

                    requestId = 109;
                    task = new DownloadTask(this, false, sb.toString());
                    task.execute(ApiHelper.buildApiPath(requestId));
                    break;
                default:
                    loadState = -1;
                    break;
            }

            // Moves 0 to 1 after the first call and keeps -1 once it is set.
            loadState = loadState < 0 ? -1 : loadState + 1;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress(int progress, int total) {
    }

    /**
     * The only place that clears loading. Without this call, requestList, tab clicks and buttons
     * would stay blocked.
     */
    @Override
    public void onComplete() {
        loading = false;
        cancelRequest();
        refresh();
    }

    @Override
    public void onError(String message) {
    }

    /**
     * Returns the active network as reported by ConnectivityManager, which can be null when no
     * network is active.
     */
    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    /**
     * Only a result of 0000 is applied, and the tabs are built before the rows when this is the
     * refresh response. Any other result shows the network error toast and leaves list and tabs
     * unchanged. A body that is not JSON or lacks result goes to the catch, which still hides the
     * footer.
     */
    @Override
    public void onSuccess(String result) {
        try {
            JSONObject jobj = new JSONObject(result);

            if (requestId == 109) {
                footerView.setVisibility(View.GONE);

                String res = jobj.getString("result");
                if (res.equals("0000")) {
                    if (needTabSetup) {
                        buildTabs(jobj);
                    }
                    applyList(jobj);
                } else {
                    Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            footerView.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 276 is the request code the grid rows use to open the write and detail screens. Whatever
        // the result code, page 1 of the current tab and search text is reloaded.
        if(requestCode == 276) {
            page = 1;
            requestList();
        }
    }

    /**
     * All views and session are set before the final refresh call, because refresh and requestList
     * use footerView, session and searchText.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_m_my_qcc);

        session = MemberSession.getInstance();

        findViewById(R.id.ibtn_close).setOnClickListener(this);

        fixedTabLayout = (LinearLayout) findViewById(R.id.ll_qcc_tab_u5);
        // Five fixed slots; buildTabs shows only as many as there are tabs.
        tabViews = new TextView[5];
        tabViews[0] = (TextView) findViewById(R.id.tv_qcc_tab_u5_1);
        tabViews[1] = (TextView) findViewById(R.id.tv_qcc_tab_u5_2);
        tabViews[2] = (TextView) findViewById(R.id.tv_qcc_tab_u5_3);
        tabViews[3] = (TextView) findViewById(R.id.tv_qcc_tab_u5_4);
        tabViews[4] = (TextView) findViewById(R.id.tv_qcc_tab_u5_5);

        tabViews[0].setOnClickListener(this);
        tabViews[1].setOnClickListener(this);
        tabViews[2].setOnClickListener(this);
        tabViews[3].setOnClickListener(this);
        tabViews[4].setOnClickListener(this);

        tabScroll = (HorizontalScrollView) findViewById(R.id.hsv_qcc_tab_o5);
        tabContainer = (LinearLayout) findViewById(R.id.ll_qcc_tab_o5);

        searchText = (EditText) findViewById(R.id.et_search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete button is visible only while the box holds text.
                if(s.toString().length() != 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key searches from page 1. Returning false lets the default handling of
                // the action run as well.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    page = 1;
                    requestList();
                }

                return false;
            }
        });

        deleteButton = (ImageButton) findViewById(R.id.ibtn_delete);
        deleteButton.setOnClickListener(this);


        findViewById(R.id.ibtn_search).setOnClickListener(this);

        gridView = (GridView) findViewById(R.id.gv_qcc_list);
        adapter = new QccGridAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The end is reached when first plus visible equals total, for example 12 + 8 =
                // 20. The next page is asked for only once scrolling stops and hasMore is set.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) &&
                        (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && hasMore) {
                    // Cleared before the request so that a second idle event cannot ask for the
                    // same page again.
                    hasMore = false;
                    page++;
                    requestList();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                M_MyQccActivity.this.firstVisibleItem = firstVisibleItem;
                M_MyQccActivity.this.visibleItemCount = visibleItemCount;
                M_MyQccActivity.this.totalItemCount = totalItemCount;
            }
        });

        // Shown while a request runs and hidden again in onSuccess.
        footerView = findViewById(R.id.footer);
        footerView.setVisibility(View.GONE);

        refresh();

    }

    /**
     * Drops clicks that come within 500 ms of the last accepted one; with clicks at 1000 and 1300
     * ms, the second is dropped. Clicks during loading are dropped too, but they still restart the
     * 500 ms window.
     */
    @Override
    public void onClick(View v) {
        if(System.currentTimeMillis() - lastClickTime < 500)
            return;

        lastClickTime = System.currentTimeMillis();
        if(loading)
            return;

        switch(v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;
            case R.id.ibtn_search:
                page = 1;
                requestList();
                break;
            case R.id.ibtn_delete:
                // Clearing the text does not reload the list; a new search is needed for that.
                searchText.setText("");
                deleteButton.setVisibility(View.GONE);
                break;
            case R.id.tv_qcc_tab_u5_1:
                selectFixedTab(0);
                break;
            case R.id.tv_qcc_tab_u5_2:
                selectFixedTab(1);
                break;
            case R.id.tv_qcc_tab_u5_3:
                selectFixedTab(2);
                break;
            case R.id.tv_qcc_tab_u5_4:
                selectFixedTab(3);
                break;
            case R.id.tv_qcc_tab_u5_5:
                selectFixedTab(4);
                break;
        }
    }

    /**
     * Renders qccList by position. getItem returns null because getView reads each row straight
     * from qccList.
     */
    class QccGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return qccList.length();
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // Reuses a recycled row when one is given. The visibilities below are set in both
            // branches, so state left from the previous item is overwritten.
            if (null == row) {
                row = getLayoutInflater().inflate(R.layout.qcc_gridlist_in_item, parent, false);
            }

            RelativeLayout contentLayout = (RelativeLayout) row.findViewById(R.id.rl_qcc_item_content);

            ImageView thumbImage = (ImageView) row.findViewById(R.id.iv_qcc_item_thumb);
            ImageView iconPlay = (ImageView) row.findViewById(R.id.iv_qcc_item_play);
            TextView durationText = (TextView) row.findViewById(R.id.tv_qcc_item_time);
            ImageView newImage = (ImageView) row.findViewById(R.id.iv_qcc_item_new);
            LinearLayout columnLayout = (LinearLayout) row.findViewById(R.id.ll_qcc_item_column);
            TextView column1Text = (TextView) row.findViewById(R.id.tv_qcc_item_column1);
            TextView column2Text = (TextView) row.findViewById(R.id.tv_qcc_item_column2);
            TextView titleText = (TextView) row.findViewById(R.id.tv_qcc_title);
            TextView dateText = (TextView) row.findViewById(R.id.tv_qcc_date);
            TextView countText = (TextView) row.findViewById(R.id.tv_qcc_item_count);
            TextView likeText = (TextView) row.findViewById(R.id.tv_qcc_item_like);

            ConstraintLayout tempLayout = (ConstraintLayout) row.findViewById(R.id.tv_temp);

            try {
                final JSONObject jobj = qccList.getJSONObject(position);
                String title = jobj.getString("title");
                String pt_nm = jobj.getString("uni_nm");

                // A dng_flg of 1 shows the play icon and duration. Any other value shows the text
                // column with uni_nm and the bracketed title.
                if (jobj.getString("dng_flg").equals("1")) {
                    columnLayout.setVisibility(View.GONE);

                    iconPlay.setVisibility(View.VISIBLE);
                    durationText.setVisibility(View.VISIBLE);
                    durationText.setText(QubeUtils.parseRankKey(jobj.getString("duration")));
                } else {
                    iconPlay.setVisibility(View.GONE);
                    durationText.setVisibility(View.GONE);

                    columnLayout.setVisibility(View.VISIBLE);
                    column1Text.setText(pt_nm + " " + getString(R.string.qcc_column_master));
                    column2Text.setText("<" + title + ">");
                }

                String thumbnail = jobj.getString("img");
                // A thumbnail hides the text column even for non-dng rows, so that column shows
                // only when img is empty.
                if(!TextUtils.isEmpty(thumbnail)) {
                    columnLayout.setVisibility(View.GONE);
                    Glide.with(M_MyQccActivity.this).load(thumbnail).apply(com.bumptech.glide.request.RequestOptions.centerCropTransform()).into(thumbImage);
                } else {
                    // Clears any pending Glide load and the image, so a recycled row does not keep
                    // the previous item's picture.
                    Glide.with(M_MyQccActivity.this).clear(thumbImage);
                    thumbImage.setImageResource(0);
                }

                if(jobj.getString("new_yn").equals("Y")) {
                    newImage.setVisibility(View.VISIBLE);
                } else {
                    newImage.setVisibility(View.GONE);
                }

                // Escapes < and > in the title so Html.fromHtml shows them as text, turns newlines
                // into line breaks, and appends the reply count in blue. A title of a<b with
                // rep_cnt 3 becomes a&lt;b (3) and displays as a<b (3).
                titleText.setText(
                        Html.fromHtml(title
                        .replaceAll("<", "&lt;")
                        .replaceAll(">", "&gt;")
                        .replaceAll("\n", "<br>")+ " "
                        + String.format("<font color='#0070C0'>%s</font>", "(" + jobj.getString("rep_cnt") + ")")));
                dateText.setText(jobj.getString("reg_dt"));
                countText.setText(QubeUtils.formatNumber(jobj.getInt("hit_cnt")));
                likeText.setText(QubeUtils.formatNumber(jobj.getInt("like_cnt")));

                contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent;
                            // A list_gbn of 2 opens the write screen in modify and temp mode; any
                            // other value opens the detail screen. Both use request code 276, so
                            // onActivityResult reloads the list on return.
                            if (jobj.getString("list_gbn").equals("2")) {
                                intent = new Intent(M_MyQccActivity.this, M_QccWriteActivity.class);
                                intent.putExtra("intent_qcc_write_or_modify", "modify");
                                intent.putExtra("intent_qcc_register_or_temp", "temp");
                                intent.putExtra("intent_qcc_index", jobj.getInt("idx"));
                            } else {
                                intent = new Intent(M_MyQccActivity.this, M_QccDetailActivity.class);
                                intent.putExtra("intent_qcc_index", jobj.getInt("idx"));
                                intent.putExtra("intent_qcc_dng_yn", jobj.getString("dng_yn"));
                            }
                            startActivityForResult(intent, 276);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                // The temp marker follows the same list_gbn 2 rule as the click target.
                if (jobj.getString("list_gbn").equals("2")) {
                    tempLayout.setVisibility(View.VISIBLE);
                } else {
                    tempLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return row;
        }
    }

    /**
     * Holds the code sent as cat and the name shown on the tab.
     */
    private class QccCategory {
        String categoryCode = "";
        String categoryName = "";

        QccCategory(String code, String name, String newYN) {
            categoryCode = code;
            categoryName = name;
        }
    }
}
