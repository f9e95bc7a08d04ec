/*
 * Shows a row of category tabs above a ViewPager of QccListFragment pages, and sends a request
 * that marks a category read when a category flagged new is selected. onCreateView binds five
 * fixed tab slots and a horizontal scroll strip, seeds category 0 and calls requestTabsIfNeeded,
 * which adds the first page. setCategories rebuilds the category list from a JSON "cData" array
 * and adds or drops pages to match. It lays out the fixed slots for five or fewer categories and
 * inflated scroll tabs for more. Selecting a page repaints the tabs through showScrollTab or
 * showFixedTab, then loadCategoryContent starts a DownloadTask whose onSuccess clears that
 * category's new flag. The isLoading, loadState, canLoadTabs, selectedIndex and requestIndex
 * fields carry state between these calls.
 */
package net.garrafen.qube.Master;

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

public class M_QccFragment extends Fragment implements View.OnClickListener, DownloadCallback<String>, MarkerInterface {
    /**
     * Host activity, set in onAttach and cleared in onDetach; onResume calls its onReset, so it
     * must be attached by then.
     */
    private EventCallback listener;

    private MemberSession sessionManager;

    private LinearLayout tabLayout;
    /**
     * The four arrays are index-aligned: slot i's layout, name, new-dot and underline all sit at
     * index i, and only the first tabCount slots are shown.
     */
    private LinearLayout[] tabLayouts;
    private TextView[] tabNames;
    private ImageView[] tabDots;
    private View[] tabLines;

    private HorizontalScrollView tabScroll;
    private LinearLayout tabContainer;
    /**
     * Inflated tab views, one per category, built only when there are more than five categories;
     * showScrollTab reads them by page index.
     */
    private ArrayList<LinearLayout> tabViews = new ArrayList<LinearLayout>();

    public QccCategoryViewPager contentPager;
    private CategoryPagerAdapter pagerAdapter;

    /**
     * Category i belongs to page i. Index 0 is the fixed first category with an empty code, which
     * both onCreateView and setCategories put there.
     */
    private ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
    /**
     * Backs the pager adapter directly, so any change here must be followed by
     * notifyDataSetChanged before the pager reads it again.
     */
    private ArrayList<QccListFragment> tabFragments = new ArrayList<QccListFragment>();

    private FrameLayout progressLayout;

    /**
     * The running mark-read task, kept so that cancelRequest can stop it.
     */
    private DownloadTask requestTask;
    /**
     * Tells onSuccess which response format to parse; 122 is the only code this class sets.
     */
    private int requestCode;
    private int requestIndex;

    /**
     * Number of categories laid out, which bounds the highlight loops in showScrollTab and
     * showFixedTab.
     */
    private int tabCount = 1;
    /**
     * Lets setCategories run once; it stays false until requestTabsIfNeeded is called again after
     * the first load.
     */
    private boolean canLoadTabs = true;

    /**
     * Page currently shown; setCategories uses it to restore the highlight after a rebuild.
     */
    private int selectedIndex = 0;
    /**
     * Time of the last accepted tab click, used for the 500 ms debounce in onClick.
     */
    private long lastClickTime = 0;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrollStateChanged(int state) { }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        // page selected
        @Override
        public void onPageSelected(int position)
        {
            // The threshold matches the five fixed slots; for example, with 7 pages position 6 has
            // no fixed slot, so the scroll strip is repainted instead.
            if(tabFragments.size() > 5)
            {
                showScrollTab(position);
            }
            else
            {
                showFixedTab(position);
            }
        }
    };

    /**
     * True while the mark-as-read request is pending. Tab clicks and new requests are ignored
     * until onComplete or resetLoadState clears it.
     */
    private boolean isLoading = false;
    /**
     * 0 means requestTabsIfNeeded runs its first-load branch next. requestTabsIfNeeded sets -1
     * after adding the first page, and resetLoadState sets it back to 0.
     */
    private int loadState = 0;

    /**
     * newYn "Y" shows the new-dot and makes selecting the category send a mark-read request;
     * warningYn is only read through getCategoryWarningYn.
     */
    private class CategoryItem
    {
        String code;
        String name;
        String newYn;
        String warningYn;

        CategoryItem(String iCode, String iName, String iNewYn, String iWarningYn)
        {
            code = iCode;
            name = iName;
            newYn = iNewYn;
            warningYn = iWarningYn;
        }
    }

    /**
     * Clearing isLoading here lets tab clicks and the next mark-read request through again.
     */
    @Override
    public void onComplete()
    {
        isLoading = false;
        cancelRequest();
    }

    /**
     * isLoading is left unchanged here, so only the progress overlay and a toast change.
     */
    @Override
    public void onError(String error)
    {
        if(progressLayout != null)
        {
            progressLayout.setVisibility(View.GONE);
        }

        Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProgress(int progress, int bytesWritten)
    {
    }

    @Override
    public void onSuccess(String result)
    {
        // A null body goes to resetLoadState, which sets loadState back to 0, hides the overlay
        // and clears isLoading, so the next requestTabsIfNeeded takes its first-load branch again.
        if(result == null)
        {
            resetLoadState();
            return;
        }

        try
        {
            JSONObject dataJson = new JSONObject(result);

            switch(requestCode)
            {
                case 122:
                    // On "0000", the category is marked read, so later selections of it send no
                    // request. The index is the one recorded when the request started.
                    if(dataJson.getString("result").equals("0000"))
                    {
                        categories.get(requestIndex).newYn = "N";
                    }
                    break;
            }
        }
        catch(Exception e)
        {
            // Parse errors, such as a missing "result" key, only hide the overlay; the category
            // keeps its new flag.
            if(progressLayout != null)
            {
                progressLayout.setVisibility(View.GONE);
            }

            e.printStackTrace();
        }
    }

    @Override
    public NetworkInfo getNetworkInfo()
    {
        // getActiveNetworkInfo returns null when there is no active network, so callers must
        // handle null.
        ConnectivityManager connmgr = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connmgr.getActiveNetworkInfo();
    }

    public String getCategoryCode(int index)
    {
        // Index is a page index; values outside the category list throw IndexOutOfBoundsException.
        return categories.get(index).code;
    }

    public String getCategoryWarningYn(int index)
    {
        return categories.get(index).warningYn;
    }

    public void forwardToFirstTab(String keyword)
    {
        // With no pages yet, the keyword is dropped.
        if (tabFragments.size() > 0) {
            tabFragments.get(0).setPendingKeyword(keyword);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Runs on every view creation, while categories and tabFragments live as long as the
        // fragment, so the lists survive view recreation.
        View rootView = inflater.inflate(R.layout.fragment_m_qcc, container, false);

        sessionManager = MemberSession.getInstance();

        contentPager = (QccCategoryViewPager)rootView.findViewById(R.id.vp_qcc_content);

        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager());

        contentPager.setAdapter(pagerAdapter);
        contentPager.addOnPageChangeListener(pageChangeListener);

        tabLayout = (LinearLayout)rootView.findViewById(R.id.ll_qcc_tab_u5);

        tabLayouts = new LinearLayout[5];

        tabLayouts[0] = (LinearLayout)rootView.findViewById(R.id.ll_qcc_tab_u5_1);
        tabLayouts[1] = (LinearLayout)rootView.findViewById(R.id.ll_qcc_tab_u5_2);
        tabLayouts[2] = (LinearLayout)rootView.findViewById(R.id.ll_qcc_tab_u5_3);
        tabLayouts[3] = (LinearLayout)rootView.findViewById(R.id.ll_qcc_tab_u5_4);
        tabLayouts[4] = (LinearLayout)rootView.findViewById(R.id.ll_qcc_tab_u5_5);

        tabNames = new TextView[5];

        tabNames[0] = (TextView)rootView.findViewById(R.id.tv_qcc_tab_u5_name1);
        tabNames[1] = (TextView)rootView.findViewById(R.id.tv_qcc_tab_u5_name2);
        tabNames[2] = (TextView)rootView.findViewById(R.id.tv_qcc_tab_u5_name3);
        tabNames[3] = (TextView)rootView.findViewById(R.id.tv_qcc_tab_u5_name4);
        tabNames[4] = (TextView)rootView.findViewById(R.id.tv_qcc_tab_u5_name5);

        tabDots = new ImageView[5];

        tabDots[0] = (ImageView)rootView.findViewById(R.id.iv_qcc_tab_u5_dot1);
        tabDots[1] = (ImageView)rootView.findViewById(R.id.iv_qcc_tab_u5_dot2);
        tabDots[2] = (ImageView)rootView.findViewById(R.id.iv_qcc_tab_u5_dot3);
        tabDots[3] = (ImageView)rootView.findViewById(R.id.iv_qcc_tab_u5_dot4);
        tabDots[4] = (ImageView)rootView.findViewById(R.id.iv_qcc_tab_u5_dot5);

        tabLines = new View[5];

        tabLines[0] = (View)rootView.findViewById(R.id.v_qcc_tab_u5_line1);
        tabLines[1] = (View)rootView.findViewById(R.id.v_qcc_tab_u5_line2);
        tabLines[2] = (View)rootView.findViewById(R.id.v_qcc_tab_u5_line3);
        tabLines[3] = (View)rootView.findViewById(R.id.v_qcc_tab_u5_line4);
        tabLines[4] = (View)rootView.findViewById(R.id.v_qcc_tab_u5_line5);

        tabScroll = (HorizontalScrollView)rootView.findViewById(R.id.hsv_qcc_tab_o5);
        tabContainer = (LinearLayout)rootView.findViewById(R.id.ll_qcc_tab_o5);

        // All five fixed slots share onClick, which maps each view id to its page.
        tabLayouts[0].setOnClickListener((View.OnClickListener)this);
        tabLayouts[1].setOnClickListener((View.OnClickListener)this);
        tabLayouts[2].setOnClickListener((View.OnClickListener)this);
        tabLayouts[3].setOnClickListener((View.OnClickListener)this);
        tabLayouts[4].setOnClickListener((View.OnClickListener)this);

        // Keeps category 0 present before any data arrives, so showFixedTab and
        // loadCategoryContent can index it.
        if(categories.size() == 0)
        {
            CategoryItem firstCategory = new CategoryItem("", getString(R.string.qcc_tab_01),"N", "Y");
            categories.add(firstCategory);
        }

        progressLayout = (FrameLayout)rootView.findViewById(R.id.fl_progress);

        // On the first creation this adds page 0 and shows the overlay; on later creations it only
        // re-enables setCategories.
        requestTabsIfNeeded();

        return rootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host that does not implement EventCallback fails immediately with a RuntimeException.
        if(context instanceof EventCallback)
        {
            listener = (EventCallback)context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(getArguments() != null)
        {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Logs the screen view on each resume, not only on first display.
        QubeUtils.logScreenView(getContext(), "M_QccFragment", "M_QccFragment");

        listener.onReset();
    }

    @Override
    public void onClick(View v)
    {
        // Debounce example: an accepted click at 1000 ms followed by one at 1300 ms gives a gap of
        // 300 and is ignored. lastClickTime stays 1000, so a click at 1600 is accepted.
        long curTime = System.currentTimeMillis();
        long gapTime = curTime - lastClickTime;

        if(gapTime < 500)
        {
            return;
        }

        lastClickTime = System.currentTimeMillis();

        // The debounce time is already updated, so a click refused here still blocks clicks for
        // the next 500 ms.
        if(isLoading == true) { return; }

        switch(v.getId())
        {
            case R.id.ll_qcc_tab_u5_1:
                // Jumps without animation; the pager then calls onPageSelected only if the page
                // actually changes.
                contentPager.setCurrentItem(0, false);
                break;
            case R.id.ll_qcc_tab_u5_2:
                contentPager.setCurrentItem(1, false);
                break;
            case R.id.ll_qcc_tab_u5_3:
                contentPager.setCurrentItem(2, false);
                break;
            case R.id.ll_qcc_tab_u5_4:
                contentPager.setCurrentItem(3, false);
                break;
            case R.id.ll_qcc_tab_u5_5:
                contentPager.setCurrentItem(4, false);
                break;
        }
    }

    public void setCategories(JSONObject dataJson)
    {
        // A second call is ignored until requestTabsIfNeeded runs with loadState not 0 and sets
        // canLoadTabs again.
        if(canLoadTabs == false) {return;}

        canLoadTabs = false;

        // Rebuilt from scratch, with the fixed first category put back at index 0.
        categories.clear();

        CategoryItem firstCategory = new CategoryItem("", getString(R.string.qcc_tab_01),"N", "Y");
        categories.add(firstCategory);

        try
        {
            if(dataJson.has("cData"))
            {
                JSONArray listData = dataJson.getJSONArray("cData");

                for(int i = 0; i < listData.length(); i++)
                {
                    JSONObject arrayObject = listData.getJSONObject(i);

                    // getString throws if any key is missing. The catch below then leaves the list
                    // partly built, and canLoadTabs stays false.
                    CategoryItem tmpCategory = new CategoryItem(arrayObject.getString("cat_cd"), arrayObject.getString("cat_nm"),
                            arrayObject.getString("cat_new_yn"), arrayObject.getString("cat_dng_yn"));
                    categories.add(tmpCategory);

                    // A new page is added only when the list grows past the existing pages, and
                    // it gets index i + 1 to match its category. Extra pages are dropped below.
                    if(tabFragments.size() < categories.size())
                    {
                        // Example: with 1 page and 3 entries, i = 0, 1 and 2 add pages 1, 2 and 3,
                        // giving 4 pages for 4 categories.
                        QccListFragment tmpListFragment = new QccListFragment(this, i + 1);
                        tabFragments.add(tmpListFragment);
                    }
                }

                // Trims pages left over from an earlier, longer list so that page and category
                // counts match.
                while(tabFragments.size() > categories.size())
                {
                    tabFragments.remove(tabFragments.size() - 1);
                }

                // The pager is refreshed before the tabs are drawn, so the page count matches
                // tabCount.
                pagerAdapter.notifyDataSetChanged();

                tabCount = categories.size();

                if(tabCount > 5)
                {
                    // Clearing both lists avoids duplicate tabs when the strip is rebuilt.
                    tabViews.clear();
                    tabContainer.removeAllViews();

                    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    for(int i = 0; i < tabCount; i++)
                    {
                        // A final copy of the index, so each tab's listener opens its own page.
                        final int idx = i;
                        LinearLayout tmpTabView = (LinearLayout)inflater.inflate(R.layout.qcc_tab_in_item, null);
                        tmpTabView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                contentPager.setCurrentItem(idx, false);
                            }
                        });
                        ((TextView)tmpTabView.findViewById(R.id.tv_tab_item_name)).setText(categories.get(i).name);
                        if(categories.get(i).newYn.equals("Y"))
                        {
                            tmpTabView.findViewById(R.id.iv_tab_item_dot).setVisibility(View.VISIBLE);
                        }
                        tabViews.add(tmpTabView);
                        tabContainer.addView(tmpTabView);
                    }

                    tabLayout.setVisibility(View.GONE);
                    tabScroll.setVisibility(View.VISIBLE);

                    // Restores the highlight on the page that was selected before the rebuild.
                    LinearLayout selectedTab = tabViews.get(selectedIndex);
                    ((TextView)selectedTab.findViewById(R.id.tv_tab_item_name)).setTextColor(getResources().getColor(R.color.colorPrimary));
                    selectedTab.findViewById(R.id.v_tab_item_line).setVisibility(View.VISIBLE);
                }
                else
                {
                    // All slots are hidden first, so slots from an earlier, longer list do not
                    // stay visible.
                    for(int i = 0; i < 5; i++)
                    {
                        tabLayouts[i].setVisibility(View.GONE);
                    }

                    for(int i = 0; i < tabCount; i++)
                    {
                        tabNames[i].setText(categories.get(i).name);
                        tabLayouts[i].setVisibility(View.VISIBLE);

                        if(categories.get(i).newYn.equals("Y"))
                        {
                            tabDots[i].setVisibility(View.VISIBLE);
                        }
                    }

                    tabScroll.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.VISIBLE);

                    tabNames[selectedIndex].setTextColor(getResources().getColor(R.color.colorPrimary));
                    tabLines[selectedIndex].setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // With no cData, only category 0 is laid out, and only its page is kept.
                tabCount = categories.size();

                // Drops every page after page 0.
                while(tabFragments.size() > categories.size())
                {
                    tabFragments.remove(tabFragments.size() - 1);
                }

                pagerAdapter.notifyDataSetChanged();

                for(int i = 0; i < 5; i++)
                {
                    tabLayouts[i].setVisibility(View.GONE);
                }

                for(int i = 0; i < tabCount; i++)
                {
                    tabNames[i].setText(categories.get(i).name);
                    tabLayouts[i].setVisibility(View.VISIBLE);
                }

                tabScroll.setVisibility(View.GONE);
                tabLayout.setVisibility(View.VISIBLE);

                tabNames[selectedIndex].setTextColor(getResources().getColor(R.color.colorPrimary));
                tabLines[selectedIndex].setVisibility(View.VISIBLE);
            }
        }
        catch(Exception e)
        {
            Log.e("M_QccFragment", "setQccTab() e" + e.toString());
        }
    }

    public class CategoryPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
    {
        private CategoryPagerAdapter(androidx.fragment.app.FragmentManager fm)
        {
            // The flag value 1 is FragmentPagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so
            // only the visible page reaches the resumed state.
            super(fm, 1);
        }

        @Override
        public Fragment getItem(int position)
        {
            return (Fragment)tabFragments.get(position);
        }

        @Override
        public int getCount()
        {
            return tabFragments.size();
        }
    }

    public void cancelRequest()
    {
        // Passing true allows the running task to be interrupted.
        if(requestTask != null)
            requestTask.cancel(true);
    }

    /**
     * Reports false when the view has not been created yet.
     */
    public boolean isProgressVisible() {
        return progressLayout != null && progressLayout.getVisibility() == View.VISIBLE;
    }

    public void hideProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    public void requestTabsIfNeeded() {
        // While a mark-read request is pending, neither branch runs.
        if (isLoading) {
            return;
        }

        if(loadState == 0)
        {
            // Set before the page is added, so a repeat call takes the else branch and only
            // re-enables setCategories.
            loadState = -1;

            if(progressLayout != null)
            {
                progressLayout.setVisibility(View.VISIBLE);
            }

            // Page 0 is added only when no pages exist, so a recreated view keeps the pages it
            // already has.
            if(tabFragments.isEmpty())
            {
                QccListFragment tmpListFragment = new QccListFragment(this, 0);
                tabFragments.add(tmpListFragment);
                pagerAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            canLoadTabs = true;
        }
    }

    /**
     * Undoes requestTabsIfNeeded's first-load step and stops any running request.
     */
    private void resetLoadState() {
        loadState = 0;
        if(progressLayout != null)
        {
            progressLayout.setVisibility(View.GONE);
        }
        isLoading = false;
        cancelRequest();
    }

    /**
     * The overlay is shown here, and hideProgress is public so that other code can hide it.
     */
    private void showScrollTab(int position)
    {
        if(progressLayout != null)
        {
            progressLayout.setVisibility(View.VISIBLE);
        }

        selectedIndex = position;

        LinearLayout tmpTab;

        for(int i = 0; i < tabCount; i++)
        {
            tmpTab = tabViews.get(i);

            if(i == selectedIndex)
            {
                ((TextView)tmpTab.findViewById(R.id.tv_tab_item_name)).setTextColor(getResources().getColor(R.color.colorPrimary));
                tmpTab.findViewById(R.id.v_tab_item_line).setVisibility(View.VISIBLE);
                // Only the selected tab's dot is hidden; the dot stays hidden even if the
                // mark-read request fails.
                tmpTab.findViewById(R.id.iv_tab_item_dot).setVisibility(View.GONE);
            }
            else
            {
                ((TextView)tmpTab.findViewById(R.id.tv_tab_item_name)).setTextColor(getResources().getColor(R.color.sub_text));
                tmpTab.findViewById(R.id.v_tab_item_line).setVisibility(View.GONE);
            }
        }

        // Starts the mark-read request before the page reloads, and returns at once when none is
        // needed.
        loadCategoryContent();

        // Flags the page and calls loadDefaults directly, because a page already created may not
        // get a fresh resume from the pager.
        tabFragments.get(selectedIndex).isFirstResume = true;

        tabFragments.get(selectedIndex).loadDefaults();
    }

    private void showFixedTab(int position)
    {
        if(progressLayout != null)
        {
            progressLayout.setVisibility(View.VISIBLE);
        }

        selectedIndex = position;

        // Loops over tabCount, not over the five slots, so it relies on tabCount being at most
        // five here.
        for(int i = 0; i < tabCount; i++)
        {
            if(i == selectedIndex)
            {
                tabNames[i].setTextColor(getResources().getColor(R.color.colorPrimary));
                tabLines[i].setVisibility(View.VISIBLE);
                tabDots[i].setVisibility(View.GONE);
            }
            else
            {
                tabNames[i].setTextColor(getResources().getColor(R.color.sub_text));
                tabLines[i].setVisibility(View.GONE);
            }
        }

        loadCategoryContent();

        tabFragments.get(selectedIndex).isFirstResume = true;

        tabFragments.get(selectedIndex).loadDefaults();
    }

    private void loadCategoryContent()
    {
        // Category 0 has an empty code, so selecting it never sends a request.
        if(TextUtils.isEmpty(categories.get(selectedIndex).code)) { return; }
        // Categories already read send nothing, so each category is marked read at most once per
        // successful response.
        if(categories.get(selectedIndex).newYn.equals("N")) { return; }
        if(isLoading == true) return;

        // Stops any earlier task before starting a new one.
        cancelRequest();

        isLoading = true;

        StringBuffer sb = new StringBuffer();

        // Example: selecting index 2 with code "A" sends "mem_key=…&enc_key=…&cat=A" with
        // requestCode 122 and requestIndex 2, and a "0000" result sets category 2's newYn to "N".
        sb.append("mem_key=" + sessionManager.getMemberKey());
        sb.append("&enc_key=" + sessionManager.getEncKey(getContext()));
        sb.append("&cat=" + categories.get(selectedIndex).code);

        requestCode = 122;
        // Recorded so the response updates the category that was selected when the request
        // started, even if the user has moved to another page since.
        requestIndex = selectedIndex;

        // The fragment itself receives the task's callbacks: onSuccess, onError and onComplete.
        requestTask = new DownloadTask(this, false, sb.toString());
        requestTask.execute(ApiHelper.buildApiPath(requestCode));
    }
}
