/*
 * Shows a row of category tabs above a pager of QccListFragment pages, one page per category. Page
 * 0 belongs to a fixed first category with an empty code. loadCategories adds that page, and
 * setQccTab later rebuilds the category list from a JSON "cData" array, resizes the page list and
 * draws the tabs. With five or fewer categories the tabs use five fixed slots; with more, they go
 * in an inflated scrollable row. Changing page, by swipe or tab tap, highlights the tab, may send
 * request 122 to clear that category's new flag, and asks the page to load its first data. The
 * requesting flag is set when a request is sent and cleared by onComplete or a null result, and
 * while set it blocks fixed-slot taps, new requests and loadCategories.
 */
package net.garrafen.qube.Student;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import net.garrafen.qube.EventCallback;
import net.garrafen.qube.MarkerInterface;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;
import net.garrafen.qube.ui.QccCategoryViewPager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host context must implement EventCallback. The fragment is also the click listener for the
 * five fixed slots and the callback for its own DownloadTask results.
 */
public class S_QccFragment extends Fragment implements
        View.OnClickListener,
        DownloadCallback<String>,
        MarkerInterface {

    /**
     * Page count and pages both come from the outer fragments list. Every place that appends to it
     * calls pagerAdapter.notifyDataSetChanged() right after.
     */
    public class CategoryPagerAdapter extends FragmentPagerAdapter {

        private CategoryPagerAdapter(FragmentManager fm) {
            // Behavior 1 is FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only
            // the page on screen is resumed.
            super(fm, 1);
        }

        @Override
        public Fragment getItem(int i) {
            return (Fragment) S_QccFragment.this.fragments.get(i);
        }

        @Override
        public int getCount() {
            return S_QccFragment.this.fragments.size();
        }
    }

    /**
     * One tab's data as read from a cData entry: the code sent with request 122, the display name
     * and two Y/N flags. newYn is the only field changed after construction, by onSuccess.
     */
    private class CategoryItem {
        String code;
        String dangYn;
        String name;
        String newYn;

        CategoryItem(String strCd, String strNm, String strNewYn, String strDngYn) {
            this.code = strCd;
            this.name = strNm;
            this.newYn = strNewYn;
            this.dangYn = strDngYn;
        }
    }

    public QccCategoryViewPager contentPager;
    /**
     * Time in ms of the last click accepted by onClick, used for its 500 ms debounce.
     */
    private long lastClickTime = 0;
    private EventCallback listener;
    private CategoryPagerAdapter pagerAdapter;
    private FrameLayout progressLayout;
    /**
     * Code of the last request sent; onSuccess acts only when it is 122.
     */
    private int requestCode;
    /**
     * Category the last request 122 was sent for; onSuccess updates this item even if
     * selectedIndex has changed since.
     */
    private CategoryItem requestItem;
    private DownloadTask requestTask;
    private MemberSession session;
    private HorizontalScrollView tabScroll;
    private LinearLayout tabContainer;
    /**
     * The five slot arrays below are indexed 0 to 4 and filled in onCreateView.
     */
    private ImageView[] tabDots;
    /**
     * Inflated tabs for the scrollable row, one per category, rebuilt by setQccTab only when there
     * are more than five categories.
     */
    private ArrayList<LinearLayout> tabLayouts = new ArrayList<>();
    private LinearLayout[] tabItemsU5;
    private LinearLayout tabLayoutU5;
    private TextView[] tabNames;
    private View[] tabLines;
    /**
     * Index 0 is the fixed entry with an empty code whenever the list is non-empty; setQccTab
     * appends cData entries after it. Category k matches page k and tab k.
     */
    private ArrayList<CategoryItem> categories = new ArrayList<>();
    private ArrayList<QccListFragment> fragments = new ArrayList<>();
    /**
     * Set to categories.size() by setQccTab; it decides which tab set onPageSelected updates and
     * how many tabs the selection loops walk.
     */
    private int tabCount = 1;
    /**
     * True at first, so the first setQccTab call builds the tabs. Later calls are ignored until
     * loadCategories sets this again.
     */
    private boolean loadPending = true;
    private int selectedIndex = 0;

    /**
     * Only onPageSelected does work. Swipes and tab taps both arrive here, because setCurrentItem
     * fires it when the page changes.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // tabCount follows categories in setQccTab, so this follows the same
        // more-than-five split used there.
        @Override
        public void onPageSelected(int position) {
            // Guards the categories lookups made by requestQccData in the selection methods.
            if (position >= S_QccFragment.this.categories.size()) {
                return;
            }
            if (S_QccFragment.this.tabCount > 5) {
                S_QccFragment.this.selectTabLayout(position);
            } else {
                S_QccFragment.this.selectTabU5(position);
            }
        }
    };
    /**
     * Highlights tab position in the scrollable row and starts loading that page. Assumes
     * tabLayouts holds tabCount entries, which setQccTab builds together.
     */
    private void selectTabLayout(int position) {
        if (this.progressLayout != null) {
            this.progressLayout.setVisibility(View.VISIBLE);
        }

        this.selectedIndex = position;
        TextView name;
        View line;
        for (int k = 0; k < tabCount; k++) {
            LinearLayout tabLayout = tabLayouts.get(k);
            if (k == this.selectedIndex) {
                name = (TextView) tabLayout.findViewById(R.id.tv_tab_item_name);
                name.setTextColor(getResources().getColor(R.color.colorPrimary));
                line = tabLayout.findViewById(R.id.v_tab_item_line);
                line.setVisibility(View.VISIBLE);
                View dot = tabLayout.findViewById(R.id.iv_tab_item_dot);
                // Selecting a tab hides its new dot; unselected tabs keep whatever dot they had.
                dot.setVisibility(View.GONE);
            } else {
                name = (TextView) tabLayout.findViewById(R.id.tv_tab_item_name);
                name.setTextColor(getResources().getColor(R.color.sub_text));
                line = tabLayout.findViewById(R.id.v_tab_item_line);
                line.setVisibility(View.GONE);
            }
        }
        // requestQccData returns at once for category 0 or any category whose newYn is "N", so
        // most selections only reach the page load below.
        requestQccData();
        fragments.get(this.selectedIndex).initialLoadPending = true;
        fragments.get(this.selectedIndex).loadInitialData();
    }

    /**
     * Same steps as selectTabLayout, but on the fixed slot arrays, so position must be below 5;
     * this holds whenever tabCount is at most 5.
     */
    private void selectTabU5(int position){
        if (this.progressLayout != null) {
            this.progressLayout.setVisibility(View.VISIBLE);
        }

        this.selectedIndex = position;
        TextView tv;
        View line;
        ImageView dot;

        for (int k = 0; k < tabCount; k++) {
            if (k == this.selectedIndex) {
                tv = tabNames[k];
                tv.setTextColor(getResources().getColor(R.color.colorPrimary));
                line = tabLines[k];
                line.setVisibility(View.VISIBLE);
                dot = tabDots[k];
                dot.setVisibility(View.GONE);
            } else {
                tv = tabNames[k];
                tv.setTextColor(getResources().getColor(R.color.sub_text));
                line = tabLines[k];
                line.setVisibility(View.GONE);
            }
        }

        requestQccData();
        fragments.get(this.selectedIndex).initialLoadPending = true;
        fragments.get(this.selectedIndex).loadInitialData();
    }

    /**
     * While true, requestQccData, loadCategories and onClick return without acting.
     */
    private boolean requesting = false;

    /**
     * Forwards to the host's EventCallback.
     */
    public void sendToListener(String cmd, String param, String appendtoURL) {
        this.listener.onResult(cmd, param, appendtoURL);
    }

    /**
     * Sends request 122 for the selected category only when its code is non-empty and its newYn is
     * anything but "N", e.g. a category read with cat_new_yn "Y". The body carries the member key,
     * the enc key and the category code as form fields.
     */
    private void requestQccData() {
        if (!TextUtils.isEmpty(this.categories.get(this.selectedIndex).code)) {
            if (!this.categories.get(this.selectedIndex).newYn.equals("N")) {
                if (!this.requesting) {
                    // Any earlier task is cancelled before requestTask is replaced.
                    cancelRequest();
                    this.requesting = true;
                    StringBuffer sb = new StringBuffer();
                    sb.append("mem_key=" + this.session.getMemberKey());
                    sb.append("&enc_key=" + this.session.getEncKey(getContext()));
                    sb.append("&cat=" + this.categories.get(this.selectedIndex).code);
                    this.requestCode = 122;
                    // Stored so onSuccess marks this category even if the user changes page before
                    // the reply.
                    this.requestItem = this.categories.get(this.selectedIndex);
                    this.requestTask = new DownloadTask(this, false, sb.toString());
                    this.requestTask.execute(new String[]{ApiHelper.buildApiPath(this.requestCode)});
                }
            }
        }
    }

    /**
     * Called on a null result. Setting loadState back to 0 makes the next loadCategories call take
     * its first-call branch again and append another page 0.
     */
    private void resetLoading() {
        this.loadState = 0;
        if (this.progressLayout != null) {
            this.progressLayout.setVisibility(View.GONE);
        }
        this.requesting = false;
        cancelRequest();
    }

    @Override
    public void onComplete() {
        // Clears requesting so fixed-slot taps and new requests are accepted again.
        this.requesting = false;
        cancelRequest();
    }

    /**
     * listener is null from here on. sendToListener and onResume dereference it, so neither may run
     * after this.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onProgress(int progress, int content_length) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement EventCallback throws at once.
        if (context instanceof EventCallback) {
            this.listener = (EventCallback) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onResume() {
        super.onResume();
        QubeUtils.logScreenView(getContext(), "S_QccFragment", "S_QccFragment");
        // The host's onReset runs on every resume; in S_QccSearchActivity that method is empty.
        this.listener.onReset();
    }

    /**
     * Wires the five fixed tab slots. The scrollable row is filled later by setQccTab.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_s_qcc, container, false);
        this.session = MemberSession.getInstance();
        this.contentPager = (QccCategoryViewPager) view.findViewById(R.id.vp_qcc_content);
        // The child fragment manager is used because the pages belong to this fragment.
        this.pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager());
        this.contentPager.setAdapter(this.pagerAdapter);
        this.contentPager.addOnPageChangeListener(this.pageChangeListener);
        this.tabLayoutU5 = (LinearLayout) view.findViewById(R.id.ll_qcc_tab_u5);
        this.tabItemsU5 = new LinearLayout[5];
        this.tabItemsU5[0] = (LinearLayout) view.findViewById(R.id.ll_qcc_tab_u5_1);
        this.tabItemsU5[1] = (LinearLayout) view.findViewById(R.id.ll_qcc_tab_u5_2);
        this.tabItemsU5[2] = (LinearLayout) view.findViewById(R.id.ll_qcc_tab_u5_3);
        this.tabItemsU5[3] = (LinearLayout) view.findViewById(R.id.ll_qcc_tab_u5_4);
        this.tabItemsU5[4] = (LinearLayout) view.findViewById(R.id.ll_qcc_tab_u5_5);
        this.tabNames = new TextView[5];
        this.tabNames[0] = (TextView) view.findViewById(R.id.tv_qcc_tab_u5_name1);
        this.tabNames[1] = (TextView) view.findViewById(R.id.tv_qcc_tab_u5_name2);
        this.tabNames[2] = (TextView) view.findViewById(R.id.tv_qcc_tab_u5_name3);
        this.tabNames[3] = (TextView) view.findViewById(R.id.tv_qcc_tab_u5_name4);
        this.tabNames[4] = (TextView) view.findViewById(R.id.tv_qcc_tab_u5_name5);
        this.tabDots = new ImageView[5];
        this.tabDots[0] = (ImageView) view.findViewById(R.id.iv_qcc_tab_u5_dot1);
        this.tabDots[1] = (ImageView) view.findViewById(R.id.iv_qcc_tab_u5_dot2);
        this.tabDots[2] = (ImageView) view.findViewById(R.id.iv_qcc_tab_u5_dot3);
        this.tabDots[3] = (ImageView) view.findViewById(R.id.iv_qcc_tab_u5_dot4);
        this.tabDots[4] = (ImageView) view.findViewById(R.id.iv_qcc_tab_u5_dot5);
        this.tabLines = new View[5];
        this.tabLines[0] = view.findViewById(R.id.v_qcc_tab_u5_line1);
        this.tabLines[1] = view.findViewById(R.id.v_qcc_tab_u5_line2);
        this.tabLines[2] = view.findViewById(R.id.v_qcc_tab_u5_line3);
        this.tabLines[3] = view.findViewById(R.id.v_qcc_tab_u5_line4);
        this.tabLines[4] = view.findViewById(R.id.v_qcc_tab_u5_line5);
        this.tabScroll = (HorizontalScrollView) view.findViewById(R.id.hsv_qcc_tab_o5);
        this.tabContainer = (LinearLayout) view.findViewById(R.id.ll_qcc_tab_o5);
        this.tabItemsU5[0].setOnClickListener(this);
        this.tabItemsU5[1].setOnClickListener(this);
        this.tabItemsU5[2].setOnClickListener(this);
        this.tabItemsU5[3].setOnClickListener(this);
        this.tabItemsU5[4].setOnClickListener(this);

        // Keeps index 0 present before the first setQccTab, so selection code can read
        // categories[0]. A re-created view keeps the existing list.
        if (this.categories.size() == 0) {
            CategoryItem item = new CategoryItem("", getString(R.string.qcc_tab_01), "N", "Y");
            this.categories.add(item);
        }

        // Must be assigned before loadCategories, which shows it on its first call.
        this.progressLayout = (FrameLayout) view.findViewById(R.id.fl_progress);

        loadCategories();

        return view;
    }

    /**
     * Acts only while loadPending is set, and clears it first. cData entry k becomes category k+1.
     */
    public void setQccTab(JSONObject object) {
        if (this.loadPending) {
            this.loadPending = false;
            this.categories.clear();
            CategoryItem item = new CategoryItem("", getString(R.string.qcc_tab_01), "N", "Y");
            this.categories.add(item);

            try {
                int i;
                View line;
                if (object.has("cData")) {
                    JSONArray array = object.getJSONArray("cData");
                    for (i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        item = new CategoryItem(obj.getString("cat_cd"),
                                obj.getString("cat_nm"),
                                obj.getString("cat_new_yn"),
                                obj.getString("cat_dng_yn"));
                        this.categories.add(item);
                        // Existing pages are reused and a page is appended only when the list
                        // grows. For example, page 0 from loadCategories plus 3 entries gives pages
                        // 1 to 3, making 4 pages and 4 tabs. Pages past the new count are dropped
                        // below.
                        if (this.fragments.size() < this.categories.size()) {
                            // The index passed is i + 1 because category 0 is the fixed entry, so
                            // cData entry i is shown on page i + 1.
                            QccListFragment fragment = new QccListFragment(this, i + 1);
                            this.fragments.add(fragment);
                        }
                    }
                    // Trims pages left from a longer earlier list; for example, 6 pages and 4
                    // categories drops pages 4 and 5.
                    while (this.fragments.size() > this.categories.size()) {
                        this.fragments.remove(this.fragments.size() - 1);
                    }
                    this.pagerAdapter.notifyDataSetChanged();
                    this.tabCount = this.categories.size();
                    // More than five categories do not fit the fixed slots, so a scrollable row is
                    // built; 6 categories give 6 inflated tabs and hide the fixed row.
                    if (this.tabCount > 5) {
                        this.tabLayouts.clear();
                        this.tabContainer.removeAllViews();
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
                        for (i = 0; i < this.tabCount; i++) {
                            final int finalI = i;
                            LinearLayout tabLayout = (LinearLayout) inflater.inflate(R.layout.qcc_tab_in_item, null);
                            tabLayout.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // finalI copies i for the listener. The tap only changes page,
                                    // and onPageSelected does the highlighting and loading. These
                                    // taps skip the debounce and requesting checks used by
                                    // onClick.
                                    S_QccFragment.this.contentPager.setCurrentItem(finalI, false);
                                }
                            });
                            ((TextView) tabLayout.findViewById(R.id.tv_tab_item_name)).setText(this.categories.get(i).name);
                            if (this.categories.get(i).newYn.equals("Y")) {
                                tabLayout.findViewById(R.id.iv_tab_item_dot).setVisibility(View.VISIBLE);
                            }
                            this.tabLayouts.add(tabLayout);
                            this.tabContainer.addView(tabLayout);
                        }

                        this.tabLayoutU5.setVisibility(View.GONE);
                        this.tabScroll.setVisibility(View.VISIBLE);

                        // Requires selectedIndex below tabCount. Only the selected tab is coloured
                        // here; its line is shown after the branch.
                        LinearLayout layout = this.tabLayouts.get(this.selectedIndex);
                        TextView name = (TextView) layout.findViewById(R.id.tv_tab_item_name);
                        name.setTextColor(getResources().getColor(R.color.colorPrimary));
                        line = layout.findViewById(R.id.v_tab_item_line);
                    } else {
                        // All five slots are hidden first so slots past tabCount stay hidden; for
                        // example, 3 categories show slots 0 to 2.
                        for (i = 0; i < 5; i++) {
                            this.tabItemsU5[i].setVisibility(View.GONE);
                        }
                        for (i = 0; i < this.tabCount; i++) {
                            this.tabNames[i].setText(this.categories.get(i).name);
                            this.tabItemsU5[i].setVisibility(View.VISIBLE);
                            this.tabDots[i].setVisibility(this.categories.get(i).newYn.equals("Y") ? View.VISIBLE : View.GONE);
                        }

                        this.tabScroll.setVisibility(View.GONE);
                        this.tabLayoutU5.setVisibility(View.VISIBLE);

                        // Requires selectedIndex below 5, the slot count.
                        this.tabNames[this.selectedIndex].setTextColor(getResources().getColor(R.color.colorPrimary));
                        line = this.tabLines[this.selectedIndex];
                    }
                    line.setVisibility(View.VISIBLE);
                } else {
                    // Without cData only category 0 remains, so pages past the first are dropped
                    // and only the first slot is shown.
                    while (this.fragments.size() > this.categories.size()) {
                        this.fragments.remove(this.fragments.size() - 1);
                    }
                    this.pagerAdapter.notifyDataSetChanged();
                    this.tabCount = this.categories.size();
                    for (i = 0; i < 5; i++) {
                        this.tabItemsU5[i].setVisibility(View.GONE);
                    }
                    for (i = 0; i < this.tabCount; i++) {
                        this.tabNames[i].setText(this.categories.get(i).name);
                        this.tabItemsU5[i].setVisibility(View.VISIBLE);
                    }

                    this.tabScroll.setVisibility(View.GONE);
                    this.tabLayoutU5.setVisibility(View.VISIBLE);

                    this.tabNames[this.selectedIndex].setTextColor(getResources().getColor(R.color.colorPrimary));
                    line = this.tabLines[this.selectedIndex];
                    line.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // Errors are only logged. The categories and pages keep whatever was built before
                // the failure, and loadPending stays cleared.
                Log.e("S_QccFragment", "setQccTab() e" + e.toString());
            }
        }
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        // Active network from the system connectivity service; null when no default network is up.
        return ((ConnectivityManager) getContext().getSystemService("connectivity")).getActiveNetworkInfo();
    }

    @Override
    public void onError(String err) {
        // Hides the progress layer and shows a short network error toast.
        if (this.progressLayout != null) {
            this.progressLayout.setVisibility(View.GONE);
        }
        Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    /**
     * Passes search text to page 0 only; does nothing before loadCategories has added that page.
     */
    public void setQuery(String param) {
        if (this.fragments.size() > 0) {
            this.fragments.get(0).setPendingSearchText(param);
        }
    }

    /**
     * A null result resets all loading state. Otherwise only request 122 with result "0000" has an
     * effect: it clears the new flag of the category that was requested.
     */
    @Override
    public void onSuccess(String result) {
        if (result == null) {
            resetLoading();
            return;
        }
        try {
            JSONObject object = new JSONObject(result);
            if (this.requestCode == 122) {
                if (object.getString("result").equals("0000")) {
                    // From now on requestQccData skips this category until setQccTab rebuilds the
                    // list from server data.
                    this.requestItem.newYn = "N";
                }
            }
        } catch (Exception e) {
            // A body that is not JSON, or has no "result" key, hides the progress layer and is
            // otherwise ignored.
            if (this.progressLayout != null) {
                this.progressLayout.setVisibility(View.GONE);
            }
            e.printStackTrace();
        }
    }

    /**
     * idx is a category index, which equals the page index given to QccListFragment; an index
     * outside categories throws.
     */
    public String getCategoryCode(int idx) {
        return this.categories.get(idx).code;
    }

    public String getCategoryDngYn(int idx) {
        return this.categories.get(idx).dangYn;
    }

    @Override
    public void onClick(View v) {
        // Taps within 500 ms of the last accepted one are dropped. For example, with taps at 1000
        // and 1300 ms, the second is ignored. Dropped taps do not move lastClickTime.
        long time = System.currentTimeMillis();
        long tmp = time - this.lastClickTime;
        if (tmp < 500) {
            return;
        }
        this.lastClickTime = System.currentTimeMillis();
        // While a request is out, fixed-slot taps are ignored, but they still restart the 500 ms
        // window.
        if (this.requesting) {
            return;
        }
        // Each slot opens the page with the same index, without animation. onPageSelected then
        // does the rest if the page changed.
        switch (v.getId()) {
            case R.id.ll_qcc_tab_u5_1:
                this.contentPager.setCurrentItem(0, false);
                return;
            case R.id.ll_qcc_tab_u5_2:
                this.contentPager.setCurrentItem(1, false);
                return;
            case R.id.ll_qcc_tab_u5_3:
                this.contentPager.setCurrentItem(2, false);
                return;
            case R.id.ll_qcc_tab_u5_4:
                this.contentPager.setCurrentItem(3, false);
                return;
            case R.id.ll_qcc_tab_u5_5:
                this.contentPager.setCurrentItem(4, false);
                return;
            default:
                return;
        }
    }

    /**
     * Cancels the last task started by requestQccData, with interruption, if one was ever made.
     */
    public void cancelRequest() {
        if (this.requestTask != null) {
            this.requestTask.cancel(true);
        }
    }

    /**
     * False before onCreateView has set progressLayout.
     */
    public boolean isProgressVisible() {
        return (this.progressLayout != null) && (this.progressLayout.getVisibility() == View.VISIBLE);
    }

    public void hideProgress() {
        if (this.progressLayout != null) {
            this.progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 0 until loadCategories first runs, then -1; resetLoading sets it back to 0.
     */
    private int loadState = 0;

    /**
     * Skipped while requesting. The first call adds page 0. Later calls only re-arm loadPending so
     * the next setQccTab rebuilds the tabs.
     */
    public void loadCategories() {
        if (requesting) return;
        if (loadState == 0) {
            // Set first so later calls fall to the else branch.
            loadState = -1;
            if (progressLayout != null) {
                progressLayout.setVisibility(View.VISIBLE);
            }
            QccListFragment fragment = new QccListFragment(S_QccFragment.this, 0);
            fragments.add(fragment);
            // The pager is told only after page 0 exists, as getCount reads fragments.
            pagerAdapter.notifyDataSetChanged();
        } else {
            loadPending = true;
        }
    }

}
