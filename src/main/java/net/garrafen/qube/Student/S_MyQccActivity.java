/*
 * Shows a paged grid of Qcc items, for the signed-in member (mode=like) or for another member
 * passed in the intent (mode=none with target_key), under category tabs built from the first
 * successful response. onCreate wires the views and calls loadFirstPage, whose request returns
 * through onSuccess into buildQccTabs and parseQccList, and the adapter then redraws from
 * qccItems. Tab taps, searches and scrolling to the end call requestList, which reads the shared
 * selectedCategory, pageNumber and search text. The loading flag allows one request at a time; it
 * is set when a request is sent and cleared only in onComplete.
 */
package net.garrafen.qube.Student;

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
 * 일반회원-내Q큐브-내Qcc 
 */
public class S_MyQccActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {
	private final static String TAG = S_MyQccActivity.class.getSimpleName();

	private MemberSession authManager;

	private TextView[] tabViews;	// 고정탭 (강좌5 버전에서 사용)
	private HorizontalScrollView tabScrollView;		// 동적탭 (일반적인 버전에서 사용)
	private LinearLayout tabContainer;				// 동적탭 (일반적인 버전에서 사용)
	/**
	 * One inflated tab view per category, in categories order, so index i here matches
	 * categories.get(i); only filled when there are more than five categories.
	 */
	private ArrayList<LinearLayout> dynamicTabs = new ArrayList<LinearLayout>();

	// 기본 구성
	private LinearLayout fixedTabLayout;
	private EditText searchInput;
	private ImageButton clearButton;

	// Qcc 목록
	private GridView gridView;
	private QccGridAdapter adapter;
	private View footer;
	/**
	 * Last values reported by onScroll, kept so onScrollStateChanged can tell whether the last
	 * item is on screen.
	 */
	private int firstVisibleItem;
	private int visibleItemCount;
	private int totalItemCount;

	// 탭
	private ArrayList<CategoryTab> categories = new ArrayList<CategoryTab>();
	/**
	 * Number of tabs including the all tab; fixed tabs are used up to 5, dynamic tabs above that.
	 */
	private int categoryCount = 1;
	/**
	 * Set to false as soon as buildQccTabs starts, so later list responses only refresh the grid
	 * and do not rebuild the tabs.
	 */
	private boolean needsCategories = true;
	/**
	 * Backing data read by QccGridAdapter; page 1 replaces it and later pages append to it.
	 */
	private JSONArray qccItems = new JSONArray();
	private int selectedCategory = 0;	// 선택된 탭 카테고리 인덱스
	private int pageNumber = 1;
	/**
	 * Becomes true only when a page comes back with exactly 10 rows, matching PageSize=10.
	 */
	private boolean hasMorePages = false;
	/**
	 * Time of the last accepted onClick, used for the 500 ms tap guard.
	 */
	private long lastClickTime = 0;

	// Intent 변수
	private boolean isMemberView = false;	// 타인에 대한 보기 (파라메터 없음 = 본인이, true = 타인이)
	private String memberKey;		// 대상이 타인일때 필요한 회원키

	/**
	 * One tab: code is sent as the cat parameter and name is shown as the label; the all tab has
	 * an empty code.
	 */
	private class CategoryTab {
		String code = "";
		String name = "";
		CategoryTab(String c, String n, String newYn) {
			code = c ; name = n;
		}
	}

	/**
	 * Gates requestList, loadFirstPage, onClick and selectDynamicTab; set when a request is sent
	 * and cleared in onComplete.
	 */
	private boolean loading = false;
	private DownloadTask requestTask;
	/**
	 * Code of the request in flight; onSuccess handles only REQ_CODE_QCC_LIST.
	 */
	private int requestCode;
	private static final int REQ_CODE_QCC_LIST = 109;
	private static final int REQ_CODE_QCC_DETAIL_VIEW = 276;

	/**
	 * 0 before the first load, 1 once it has been sent, then -1 after the next call, which makes
	 * loadFirstPage a no-op from then on.
	 */
	private int retryCount = 0;

	/**
	 * 내Qcc 목록 보기
	 */
	private void requestList() {
		// A call made while a request is in flight is dropped, not queued.
		if (!loading) {
			footer.setVisibility(View.VISIBLE);
			cancelRequest();
			
			loading = true;
			// Cleared before sending so the scroll listener cannot ask for another page until
			// parseQccList sees a full page.
			hasMorePages = false;

			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("mem_key=" + authManager.getStoredMemKey(this));
			stringBuffer.append("&enc_key=" + authManager.getEncKey(this));
			stringBuffer.append("&Page=" + pageNumber);
			stringBuffer.append("&PageSize=10");
			stringBuffer.append("&sortby=date");

			// Only buildQccTabs fills categories, from the first "0000" response, with the all tab
			// at index 0 whose code is empty. Until then an empty code is sent, as for the all tab.
			stringBuffer.append("&cat=" + (selectedCategory < categories.size() ? categories.get(selectedCategory).code : ""));

			if (isMemberView) {		// 타인
				stringBuffer.append("&mode=none");
				stringBuffer.append("&target_key=" + memberKey);
			} else {
				stringBuffer.append("&mode=like");
			}
			
			// 검색어가 있을 때만 keyword 필드를 붙인다.
			if (searchInput.getText().toString().length() > 0) {
				// If encoding throws, the exception is swallowed and the request goes out without
				// a keyword.
				try {
					stringBuffer.append("&keyword=" + URLEncoder.encode(searchInput.getText().toString(), "UTF-8"));
				} catch (Exception e) {
				}
			}

			requestCode = REQ_CODE_QCC_LIST;
			requestTask = new DownloadTask(this, false, stringBuffer.toString());
			// The result arrives later through onSuccess or onError on this activity.
			requestTask.execute(new String[] {ApiHelper.buildApiPath(requestCode) });
		}
	}

	/**
	 * Merges a list response into qccItems. Page 1 replaces the list, and later pages append to
	 * it. Example: page 2 returns 10 rows, so 10 are appended and hasMorePages turns true; page 3
	 * returns 4 rows, so hasMorePages stays false and scrolling stops loading.
	 */
	private void parseQccList(JSONObject jsonObject) {
		try {
			JSONArray list;
			if (jsonObject.has("aData")) {
				list = jsonObject.getJSONArray("aData");

				if (pageNumber == 1) {
					qccItems = list;
				} else {
					for (int i = 0; i < list.length(); i++) {
						qccItems.put(list.get(i));
					}
				}

				// 페이지 계산
				if (list.length() == 10) {
					hasMorePages = true;
				}
			} else {	// 첫 페이지에서 검색 결과가 없다면, 객체 초기화
				// A later page without aData leaves the already loaded rows in place.
				if (pageNumber == 1) {
					qccItems = new JSONArray();
				}
			}
			adapter.notifyDataSetChanged();

		} catch (Exception e) {
			Log.e(TAG, "setQccList() e = " + e.toString());
		}
	}

	private void buildQccTabs(JSONObject jsonObject) {
		// Cleared first, so a failure further down still keeps the tabs from being rebuilt.
		needsCategories = false;	// 동적탭 재설정을 막는다.
		categories.clear();
		// 전체탭 명시적 생성
		CategoryTab all = new CategoryTab("", getString(R.string.qcc_tab_01), "N");
		categories.add(all);

		// cData 탭 목록
		try {
			if (jsonObject.has("cData")) {
				JSONArray list = jsonObject.getJSONArray("cData");
				for (int i = 0; i < list.length(); i++) {
					JSONObject tab = list.getJSONObject(i);
					CategoryTab c = new CategoryTab(tab.getString("cat_cd"), tab.getString("cat_nm"), tab.getString("cat_new_yn"));
					categories.add(c);
				}
				// 1. 탭 구성
				categoryCount = categories.size();

				// 동적 생성 탭 (카테고리가 5개를 넘을 때)
				if (categoryCount > 5) {
					// Example: three cData entries give 4 tabs and use the fixed layout; five
					// entries give 6 tabs and take this branch.
					dynamicTabs.clear();

					// 기존 동적탭을 비운다.
					tabContainer.removeAllViews();

					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
					for (int i = 0; i < categoryCount; i++) {
						// The index is captured per tab, so each listener selects its own
						// category.
						final int index = i;
						LinearLayout viewMockup = (LinearLayout)inflater.inflate(R.layout.qcc_my_tab_in_item, null);

						viewMockup.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								selectDynamicTab(index);
							}
						});

						((TextView)viewMockup.findViewById(R.id.tv_tab_item_name)).setText(categories.get(i).name);
						dynamicTabs.add(viewMockup);
						tabContainer.addView(viewMockup);
					}

					// 탭 디자인 처리
					fixedTabLayout.setVisibility(View.GONE);
					tabScrollView.setVisibility(View.VISIBLE);

					// 첫번째 탭 선택
					LinearLayout mockup = dynamicTabs.get(0);
					((TextView)mockup.findViewById(R.id.tv_tab_item_name)).setTextColor(getResources().getColor(R.color.white));
					((TextView)mockup.findViewById(R.id.tv_tab_item_name)).setBackgroundResource(R.drawable.round_rect_purple_full);

				} else {	// 고정탭 처리, 항상 5개 자리에 카테고리 갯수만큼 보여준다.
					// All five slots are hidden first, then the first categoryCount are shown.
					// With 3 tabs, slots 3 and 4 stay hidden and cannot be tapped.
					for (int i = 0; i < 5; i++) {
						tabViews[i].setVisibility(View.GONE);
					}
					for (int i = 0; i < categoryCount; i++) {
						tabViews[i].setText(categories.get(i).name);
						tabViews[i].setVisibility(View.VISIBLE);
					}

					// 탭 디자인 처리
					tabScrollView.setVisibility(View.GONE);
					fixedTabLayout.setVisibility(View.VISIBLE);

					// 첫번째 탭 선택
					tabViews[0].setTextColor(getResources().getColor(R.color.white));
					tabViews[0].setBackgroundResource(R.drawable.round_rect_purple_full);
				}

			} else {	// 만에 하나 api에 cData 가 없다면, 기본 값으로 고정탭을 구성한다. 
				// Here categories holds only the all tab, so one fixed tab is shown.
				categoryCount = categories.size();

				// 고정탭 처리, 항상 5개 자리에 카테고리 갯수만큼 보여준다.
				for (int i = 0; i < 5; i++) {
					tabViews[i].setVisibility(View.GONE);
				}
				for (int i = 0; i < categoryCount; i++) {
					tabViews[i].setText(categories.get(i).name);
					tabViews[i].setVisibility(View.VISIBLE);
				}

				// 탭 디자인 처리
				tabScrollView.setVisibility(View.GONE);
				fixedTabLayout.setVisibility(View.VISIBLE);
				
				// 첫번째 탭 선택 (전체 탭)
				tabViews[0].setTextColor(getResources().getColor(R.color.white));
				tabViews[0].setBackgroundResource(R.drawable.round_rect_purple_full);
			}

		} catch (Exception e) {
			// A bad cData entry throws before categoryCount is set, which skips the tab layout
			// set-up.
			Log.e(TAG, "setQccTab() e" + e.toString());
		}
	}

	/**
	 * Dynamic tab listeners bypass onClick, so this method checks loading itself; a tap during a
	 * load is ignored.
	 */
	private void selectDynamicTab(int newPosition) {
		if (loading) return;
		pageNumber = 1;

		selectedCategory = newPosition;
		// categoryCount equals dynamicTabs.size() here because both come from the same build.
		for (int i = 0; i < categoryCount; i++) {
			LinearLayout mockup = dynamicTabs.get(i);
			if (i == selectedCategory) {
				((TextView)mockup.findViewById(R.id.tv_tab_item_name)).setTextColor(getResources().getColor(R.color.white));
				((TextView)mockup.findViewById(R.id.tv_tab_item_name)).setBackgroundResource(R.drawable.round_rect_purple_full);
			} else {
				((TextView)mockup.findViewById(R.id.tv_tab_item_name)).setTextColor(getResources().getColor(R.color.colorPrimary));
				((TextView)mockup.findViewById(R.id.tv_tab_item_name)).setBackgroundResource(R.drawable.round_rect_purple);
			}
		}
		requestList();
	}

	/**
	 * Reached only through onClick, which already rejects taps while loading and within 500 ms of
	 * the last tap.
	 */
	private void selectFixedTab(int newPosition) {
		pageNumber = 1;

		selectedCategory = newPosition;
		for (int i = 0; i < categoryCount; i++) {
			if (i == selectedCategory) {
				tabViews[i].setTextColor(getResources().getColor(R.color.white));
				tabViews[i].setBackgroundResource(R.drawable.round_rect_purple_full);
			} else {
				tabViews[i].setTextColor(getResources().getColor(R.color.colorPrimary));
				tabViews[i].setBackgroundResource(R.drawable.round_rect_purple);
			}
		}
		requestList();
	}

	/**
	 * Cancels the current task if there is one; the reference is not cleared.
	 */
	public void cancelRequest() {
		if (requestTask!=null) { // 네트워크 통신중이면
			requestTask.cancel(true);
		}
	}

	// 최초 데이터 요청 2회 연속방지
	public void loadFirstPage() {
		// Sends the page 1 request at most once. First call: retryCount 0, the request is sent and
		// retryCount becomes 1. The call from onComplete then sees 1, sets -1 and returns, and
		// every later call returns at once.
		if (retryCount<0) return;

		try {
			if(retryCount!=0){
				retryCount=-1;	
				return;
			}

			if (!loading) {
				// Makes the response to this request build the tabs as well as the list.
				needsCategories = true;

				footer.setVisibility(View.VISIBLE);
				cancelRequest();
				
				loading = true;
				// No cat or keyword is sent here, so the first page is the all tab without a
				// search.
				selectedCategory = 0;
				pageNumber = 1;

				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append("mem_key=" + authManager.getStoredMemKey(this));
				stringBuffer.append("&enc_key=" + authManager.getEncKey(this));
				stringBuffer.append("&Page=" + pageNumber);
				stringBuffer.append("&PageSize=10");
				stringBuffer.append("&sortby=date");
				if (isMemberView) {		// 타인
					stringBuffer.append("&mode=none");
					stringBuffer.append("&target_key=" + memberKey);
				} else {
					stringBuffer.append("&mode=like");
				}

				requestCode = REQ_CODE_QCC_LIST;
				requestTask = new DownloadTask(this, false, stringBuffer.toString());
				requestTask.execute(new String[] {ApiHelper.buildApiPath(requestCode) });
			}

			// Runs even when loading skipped the request, so a call while busy still uses up the
			// single first load.
			if(retryCount>=0) retryCount++;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onComplete() {
		// The only place the loading flag is reset; it then hands over to loadFirstPage, which
		// does nothing after the first round.
		loading = false;
		cancelRequest();
		loadFirstPage();
	}
	
	@Override
	public void onProgress(int n, int max) {
	}
	
	@Override 
	public NetworkInfo getNetworkInfo() { 
		// getActiveNetworkInfo returns null when there is no default network.
		return ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo(); 
	}
	@Override
	public void onError(String error) {
		// Hides the footer and shows the network error toast; loading is left for onComplete to
		// clear.
		footer.setVisibility(View.GONE);
		Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSuccess(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);

			// Both loadFirstPage and requestList use REQ_CODE_QCC_LIST, so both responses take
			// this path.
			if (requestCode == REQ_CODE_QCC_LIST) {
				footer.setVisibility(View.GONE);

				String resultCode = jsonObject.getString("result");

				// "0000" marks success. Tabs are built before the list is parsed, so categories
				// exists before the next requestList reads it.
				if (resultCode.equals("0000")) {
					if (needsCategories)
						buildQccTabs(jsonObject);
					parseQccList(jsonObject);
				
				} else {
					Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
				}
			}

		} catch (Exception e) {
			// A body that is not JSON or has no result field lands here: the footer is hidden and
			// no toast is shown.
			footer.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The detail screen is opened for a result only in own-view mode, so these branches do not
		// run when viewing another member.
		switch(requestCode) {
		case REQ_CODE_QCC_DETAIL_VIEW:
			if(resultCode == RESULT_OK) {
				// The reload keeps the current tab and search text and restarts at page 1.
				pageNumber = 1;
				requestList();
			} else if(resultCode==265 && data!=null &&  data.hasExtra("intent_for_question_master_key")) {
				Intent intent = new Intent();
				intent.putExtra("intent_for_question_master_key", data.getStringExtra("intent_for_question_master_key"));
				intent.putExtra("intent_for_question_master_name", data.getStringExtra("intent_for_question_master_name"));
				intent.putExtra("intent_for_question_subject_list", data.getStringExtra("intent_for_question_subject_list"));
				
				setResult(265, intent);
				finish();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Taps within 500 ms of the last accepted one are dropped. Example: taps at 1000 and 1300
		// ms, so the second is ignored. lastClickTime is updated before the loading check, so a
		// tap rejected for loading still restarts the window.
		long now = System.currentTimeMillis();
		if((now-lastClickTime) < 500) return;
		lastClickTime=now;
		// While loading, every button here is ignored, including close.
		if (loading) return;

		switch (v.getId()) {
		case R.id.ibtn_close:
			onBackPressed();
			break;
		case R.id.tv_qcc_tab_u5_1: selectFixedTab(0); break;
		case R.id.tv_qcc_tab_u5_2: selectFixedTab(1); break;
		case R.id.tv_qcc_tab_u5_3: selectFixedTab(2); break;
		case R.id.tv_qcc_tab_u5_4: selectFixedTab(3); break;
		case R.id.tv_qcc_tab_u5_5: selectFixedTab(4); break;

		case R.id.ibtn_delete: 
			// Clears the text only and does not reload the list; the TextWatcher would also hide
			// the button.
			searchInput.setText("");
			clearButton.setVisibility(View.GONE);
			break;

		case R.id.ibtn_search:
			pageNumber = 1;
			requestList();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_s_my_qcc);

		authManager = MemberSession.getInstance();

		Intent intent = getIntent();
		// Any intent_member_key extra switches to viewing that member.
		if(intent.hasExtra("intent_member_key")) {
			memberKey = intent.getStringExtra("intent_member_key");
			isMemberView=true;
		}

		findViewById(R.id.ibtn_close).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_title_bar_title)).setText(isMemberView ? R.string.activity_s_master_view_qcc : R.string.activity_s_my_qube_my_qcc);

		// 기본 구성
		// 고정 탭
		fixedTabLayout = (LinearLayout)findViewById(R.id.ll_qcc_tab_u5);
		// Index order matches the ids mapped in onClick, so tabViews[i] is tab position i.
		tabViews = new TextView[5];	
		tabViews[0] = (TextView)findViewById(R.id.tv_qcc_tab_u5_1);
		tabViews[1] = (TextView)findViewById(R.id.tv_qcc_tab_u5_2);
		tabViews[2] = (TextView)findViewById(R.id.tv_qcc_tab_u5_3);
		tabViews[3] = (TextView)findViewById(R.id.tv_qcc_tab_u5_4);
		tabViews[4] = (TextView)findViewById(R.id.tv_qcc_tab_u5_5);

		tabViews[0].setOnClickListener(this);
		tabViews[1].setOnClickListener(this);
		tabViews[2].setOnClickListener(this);
		tabViews[3].setOnClickListener(this);
		tabViews[4].setOnClickListener(this);

		// 동적 탭
		tabScrollView = (HorizontalScrollView)findViewById(R.id.hsv_qcc_tab_o5);
		tabContainer = (LinearLayout)findViewById(R.id.ll_qcc_tab_o5);

		searchInput = (EditText)findViewById(R.id.et_search_text);
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Shows the clear button only while there is text.
				clearButton.setVisibility(s.toString().length() == 0 ? View.GONE : View.VISIBLE);
			}
		});
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				// Only the Done action starts a search from the page 1.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					pageNumber = 1;
					requestList();
				}
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});

		clearButton = (ImageButton)findViewById(R.id.ibtn_delete);
		clearButton.setOnClickListener(this);
		findViewById(R.id.ibtn_search).setOnClickListener(this);

		gridView = (GridView)findViewById(R.id.gv_qcc_list);
		adapter = new QccGridAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				S_MyQccActivity.this.firstVisibleItem = firstVisibleItem;
				S_MyQccActivity.this.visibleItemCount = visibleItemCount;
				S_MyQccActivity.this.totalItemCount = totalItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 마지막 줄에 다다랐을 때를 처리한다.
				if ( ((firstVisibleItem + visibleItemCount) == totalItemCount) && (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) {
					// Example: 10 rows loaded, first visible 4 and 6 visible, so 4 + 6 == 10 at
					// idle and page 2 is requested. The flag is cleared first so a second idle
					// event does not request the same page again.
					if (hasMorePages) {
						hasMorePages = false;
						pageNumber++;
						requestList();
					}
				}
			}
		});

		// Set before loadFirstPage, which shows the footer, and before any callback hides it.
		footer = (View)findViewById(R.id.footer);
		footer.setVisibility(View.GONE);

		// 구성 요소 외 로딩
		loadFirstPage();
	}

	/**
	 * Grid adapter over qccItems; each cell reads its row by position and opens the detail screen
	 * when tapped.
	 */
	class QccGridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return qccItems.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null; getView reads qccItems directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled cells are reused, so every branch below resets the visibility and content
			// it sets.
			if(v == null) {
				LayoutInflater vi = getLayoutInflater();
				v = vi.inflate(R.layout.qcc_gridlist_in_item, parent, false);
			}

			final RelativeLayout contentLayout = (RelativeLayout)v.findViewById(R.id.rl_qcc_item_content);
			ImageView imgThumb = (ImageView)v.findViewById(R.id.iv_qcc_item_thumb);
			ImageView imgPlay = (ImageView)v.findViewById(R.id.iv_qcc_item_play);	/* 동영상 표시 */
			TextView tvPlayTime = (TextView)v.findViewById(R.id.tv_qcc_item_time);	/* 동영상 사용시, 재생시간 표시 */
			final ImageView imgNew = (ImageView)v.findViewById(R.id.iv_qcc_item_new);	/* 신규 표시 */

			// 동영상 미사용시 보이는 객체
			LinearLayout llSub = (LinearLayout)v.findViewById(R.id.ll_qcc_item_column);
			TextView tvSub1 = (TextView)v.findViewById(R.id.tv_qcc_item_column1);
			TextView tvSub2 = (TextView)v.findViewById(R.id.tv_qcc_item_column2);

			// 제목, 날짜, 태그들
			TextView tvTitle = (TextView)v.findViewById(R.id.tv_qcc_title);
			TextView tvDate = (TextView)v.findViewById(R.id.tv_qcc_date);
			TextView tvHit = (TextView)v.findViewById(R.id.tv_qcc_item_count);
			TextView tvLike = (TextView)v.findViewById(R.id.tv_qcc_item_like);

			try {
				final JSONObject item = (JSONObject)qccItems.getJSONObject(position);

				final String rawTitle = item.getString("title");
				final String uniName = item.getString("uni_nm");

				// 동영상 여부 체크
				if (item.getString("dng_yn").equals("Y")) {
					// Video rows show the play icon and duration in place of the text column.
					llSub.setVisibility(View.GONE);

					// 동영상 설정
					imgPlay.setVisibility(View.VISIBLE);
					tvPlayTime.setVisibility(View.VISIBLE);
					// The raw duration goes through QubeUtils.parseRankKey before display.
					tvPlayTime.setText(QubeUtils.parseRankKey(item.getString("duration")));

				} else {
					// 동영상 미설정
					imgPlay.setVisibility(View.GONE);
					tvPlayTime.setVisibility(View.GONE);

					llSub.setVisibility(View.VISIBLE);
					tvSub1.setText(uniName + " " +getString(R.string.qcc_column_master));
					tvSub2.setText("<" + rawTitle + ">");
				}

				// 썸네일 이미지가 있는 경우
				final String img = item.getString("img");
				// A thumbnail hides the text column even for non-video rows.
				if(!TextUtils.isEmpty(img)) {
					// 미니화면 표시하지 않음, 썸네일 이미지로 처리
					llSub.setVisibility(View.GONE);

					Glide.with(S_MyQccActivity.this)
					.load(img)
					.apply(com.bumptech.glide.request.RequestOptions.centerCropTransform())
					.into(imgThumb);

				} else {
					// 썸네일 이미지를 설정하지 않음
					Glide.with(S_MyQccActivity.this).clear(imgThumb);
					// Clearing the Glide request and the image stops a recycled cell from showing
					// an earlier row's thumbnail.
					imgThumb.setImageResource(0);
				}

				// 신규 체크
				if (item.getString("new_yn").equals("Y")) {
					imgNew.setVisibility(View.VISIBLE);
				} else {
					imgNew.setVisibility(View.GONE);
				}

				// 제목에 댓글 개수 추가
				String rep_cnt = "<font color='#0070C0'>" + String.format("%s", "(" + item.getString("rep_cnt") + ")") + "</font>";

				// Angle brackets are escaped and newlines become <br> before Html.fromHtml, and
				// the reply count is appended in colour. Example: title "a<b" with rep_cnt 3 shows
				// as "a<b (3)", with "(3)" coloured.
				tvTitle.setText(Html.fromHtml(rawTitle.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\n", "<br>") + " " +rep_cnt));
				tvDate.setText(item.getString("reg_dt"));

				// 조회수 포맷
				tvHit.setText(QubeUtils.formatNumber(item.getInt("hit_cnt")));
				// 좋아요 수 포맷
				tvLike.setText(QubeUtils.formatNumber(item.getInt("like_cnt")));

				// Qcc 상세로 가기
				contentLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(S_MyQccActivity.this, S_QccDetailActivity.class);

							// The detail screen gets the row's idx and dng_yn.
							intent.putExtra("intent_qcc_index", item.getInt("idx"));
							intent.putExtra("intent_qcc_dng_yn", item.getString("dng_yn"));

							// Only own-view mode waits for a result, which feeds onActivityResult.
							if (!isMemberView) {
								startActivityForResult(intent, REQ_CODE_QCC_DETAIL_VIEW);
							} else {
								startActivity(intent);
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});

			} catch(Exception e) {
				e.printStackTrace();
			}

			return v;
		}
	}
}
