/*
 * Hosts a two-tab pager of list pages inside a detail activity. The first page is created as soon
 * as the view is built, and a second page, keyed by a member key, is appended later through
 * addSearchPage. Tab taps move the ViewPager2 without animation. Every page selection, from a tap
 * or a swipe, runs selectTab, which restyles the two tab headers and asks the selected page to
 * reload unless skipNextSelect was set just before. Pages call back into openDetail, which
 * forwards to whichever detail activity hosts this fragment, and use isProgressVisible and
 * hideProgress to share the progress overlay.
 */
package net.garrafen.qube;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import net.garrafen.qube.Master.M_QccDetailActivity;
import net.garrafen.qube.Student.S_QccDetailActivity;

public class QccLandListFragment extends Fragment implements View.OnClickListener, MarkerInterface {
	private ViewPager2 viewPager;
	private FrameLayout progressLayout;

	/**
	 * Page instances owned here and handed straight to the adapter; index 0 is the tab-type-0 page
	 * and index 1 the type-1 search page.
	 */
	private ArrayList<QccListCategoryFragment> pages = new ArrayList<>();
	private TextView[] tabNames;
	private View[] tabLines;
	private int selectedTab = 0;
	/**
	 * One-shot flag: when true, the next page selection restyles the tabs but skips the reload,
	 * then clears itself.
	 */
	private boolean skipNextSelect = false;
	/**
	 * Time of the last accepted tab tap, used for the 500 ms debounce in onClick.
	 */
	private long lastClickTime = 0;

	private ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {

		@Override
		public void onPageScrollStateChanged(int state) {
			super.onPageScrollStateChanged(state);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			// Swipes and setCurrentItem calls both end up here, so tab styling and reloading
			// happen in one place.
			selectTab(position);
		}
	};

	/**
	 * Item count follows pages.size(), so a page added after the adapter is attached only appears
	 * once the adapter is notified, as addSearchPage does.
	 */
	private class QccPagerAdapter extends FragmentStateAdapter {


		private QccPagerAdapter(Fragment fa) {
			super(fa);
		}

		@Override
		public int getItemCount() {
			return pages.size();
		}

		@Override
		public Fragment createFragment(int position) {
			// Returns the stored page instance for that position rather than building a new
			// fragment.
			return pages.get(position);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_qcc_land_list, container, false);

		viewPager = (ViewPager2) v.findViewById(R.id.vp_qcc_land_list);
		QccPagerAdapter pagerAdapter = new QccPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.registerOnPageChangeCallback(pageChangeListener);

		// tabs
		v.findViewById(R.id.ll_qcc_land_tab_1).setOnClickListener(this);
		v.findViewById(R.id.ll_qcc_land_tab_2).setOnClickListener(this);

		tabNames = new TextView[2];
		tabNames[0] = (TextView) v.findViewById(R.id.tv_qcc_land_tab_name1);
		tabNames[1] = (TextView) v.findViewById(R.id.tv_qcc_land_tab_name2);

		// tab lines
		tabLines = new View[2];
		tabLines[0] = (View) v.findViewById(R.id.v_qcc_land_tab_line1);
		tabLines[1] = (View) v.findViewById(R.id.v_qcc_land_tab_line2);

		progressLayout = (FrameLayout) v.findViewById(R.id.fl_progress);

		// Adds page 0 only when the list is empty, so rebuilding the view keeps the existing page
		// instances.
		ensureFirstPage();

		return v;
	}

	public void openDetail(int idx, boolean isDanger) {
		// If the host activity is neither detail activity, the call does nothing.
		if(getActivity() instanceof S_QccDetailActivity) ((S_QccDetailActivity)getActivity()).showContent(idx, isDanger);
		else if(getActivity() instanceof M_QccDetailActivity) ((M_QccDetailActivity)getActivity()).openDetail(idx, isDanger);
	}

	public void addSearchPage(String key) {
		// With fewer than two pages, the search page is created and the adapter is told about the
		// new last index (1 when only page 0 exists). Otherwise the existing page only gets the
		// new key and is not reloaded here.
		if(pages.size() < 2) {
			QccListCategoryFragment f = new QccListCategoryFragment(this, 1);
			f.setMemberKey(key);
			pages.add(f);
			if(viewPager != null && viewPager.getAdapter() != null) viewPager.getAdapter().notifyItemInserted(pages.size() - 1);
		}
		else pages.get(1).setMemberKey(key);
	}

	public void setSkipNextSelect(boolean skip) { skipNextSelect = skip; }

	@Override
	public void onClick(View view) {
		// Taps within 500 ms of the last accepted one are dropped; for example, a tap 300 ms after
		// the previous one is ignored and does not reset the timer.
		if(System.currentTimeMillis() - lastClickTime < 500) return;
		lastClickTime = System.currentTimeMillis();

		int id = view.getId();
		switch(id) {
			case R.id.ll_qcc_land_tab_1:
				// Jumps without a smooth scroll; the resulting page selection still goes through
				// selectTab and its reload.
				viewPager.setCurrentItem(0, false);
				break;
			case R.id.ll_qcc_land_tab_2:
				viewPager.setCurrentItem(1, false);
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns false until onCreateView has found the overlay.
	 */
	public boolean isProgressVisible() { return progressLayout != null && progressLayout.getVisibility() == View.VISIBLE; }
	public void hideProgress() { if(progressLayout != null) progressLayout.setVisibility(View.GONE); }

	private void selectTab(int position) {
		// Position 0 highlights tab 0, and any other position highlights tab 1, so exactly two
		// tabs are styled.
		selectedTab = position;

		if(selectedTab == 0) {
			tabNames[1].setTextColor(getResources().getColor(R.color.sub_text));
			tabLines[1].setVisibility(View.GONE);
			tabNames[0].setTextColor(getResources().getColor(R.color.colorPrimary));
			tabLines[0].setVisibility(View.VISIBLE);
		}
		else {
			tabNames[0].setTextColor(getResources().getColor(R.color.sub_text));
			tabLines[0].setVisibility(View.GONE);
			tabNames[1].setTextColor(getResources().getColor(R.color.colorPrimary));
			tabLines[1].setVisibility(View.VISIBLE);
		}

		// Consumes skipNextSelect if it is set; otherwise the page at the new position reloads its
		// list.
		if(skipNextSelect == true) skipNextSelect = false;
		else pages.get(selectedTab).reload();
	}

	public void ensureFirstPage() {
		if(pages.size() <= 0) {
			QccListCategoryFragment f1 = new QccListCategoryFragment(this, 0);
			pages.add(f1);
		}
	}
}
