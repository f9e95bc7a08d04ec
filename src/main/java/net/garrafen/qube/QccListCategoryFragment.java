/*
 * Shows one paged list of items fetched over the network, in a RecyclerView with sort, filter and
 * pull-to-refresh. Every fetch goes through requestList, which builds a form query from the
 * session keys, page number, sort key, filter codes and member key. It then starts a DownloadTask
 * against API 132 for tab type 0 or 109 otherwise, and the task reports back through onSuccess,
 * onError and onComplete. applyResponse replaces the rows on page 1 and appends them on later
 * pages. The loading flag, set in requestList and cleared in onComplete or on a null result,
 * blocks overlapping requests and most taps.
 */
package net.garrafen.qube;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import com.bumptech.glide.Glide;

import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

public class QccListCategoryFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, DownloadCallback<String> {

    /**
     * Set from the parent in the two-argument constructor and set again in onCreateView.
     */
    private Context context;
    private MemberSession ms;

    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyText;
    private LinearLayout sortLayout;
    private View footerView;
    private RecyclerView recyclerView;
    private QccListAdapter adapter;

    /**
     * Used to share the progress overlay and open details; stays null when the no-argument
     * constructor is used.
     */
    private QccLandListFragment parent = null;
    /**
     * 0 selects API 132 and filter gbn 1; any other value selects API 109 and gbn tabType + 1.
     */
    private int tabType;

    /**
     * Records which API the running task targets, so onSuccess only handles the two list
     * responses.
     */
    private int requestType;
    private DownloadTask task;
    /**
     * Sent as target_key; stays empty until setMemberKey is called.
     */
    private String memberKey = "";
    /**
     * 1-based page number; page 1 replaces the list, and higher pages append to it.
     */
    private int page = 1;
    private JSONArray items = new JSONArray();
    /**
     * Cleared when each request starts and set again only when a batch comes back with exactly 20
     * rows, the requested page size.
     */
    private boolean hasMore = false;
    /**
     * -1 sends an empty sortby; otherwise it indexes sortKeys and is set from the menu item id
     * minus 1.
     */
    private int sortIndex = -1;
    private String[] sortKeys = {"date", "hit", "like", "rep"};
    private long lastClickTime = 0;
    /**
     * Default filter codes, restored by reload and replaced by the filter screen's result.
     */
    private String filterCodes = "A1,A2,B1,B2,B3,E1";

    private boolean loading = false;
    public QccListCategoryFragment() {    }
    public QccListCategoryFragment(QccLandListFragment parent, int tabType) {
        this.parent = parent;
        this.tabType = tabType;
        context = parent.getContext();
        ms = MemberSession.getInstance();
    }

    public void setMemberKey(String memberKey) { this.memberKey = memberKey; }
    public void cancelTask(){
        if(task != null){ task.cancel(true); }
    }

    /**
     * Resets the filter to the default and the page to 1 but keeps the chosen sort; ignored while
     * a request is in flight.
     */
    public void reload() {
        if(loading) return;

        filterCodes = "A1,A2,B1,B2,B3,E1";
        page = 1;
        requestList();
    }

    private void applyResponse(JSONObject o) {
        try {
            if(o.has("aData") == true) {
                JSONArray a = o.getJSONArray("aData");
                // Page 1 swaps in the new array and shows the list; later pages append each row in
                // order.
                if(page == 1){
                    items = a;
                    emptyText.setVisibility(View.GONE);
                    swipeRefresh.setVisibility(View.VISIBLE);
                }
                else {
                    for(int i=0;i<a.length();i++) items.put(a.get(i));
                }

                // A full batch means more rows may exist: 20 rows allow the next page, while 13
                // rows leave hasMore false as requestList set it.
                if(a.length() == 20) hasMore = true;
            }
            else {
                // A missing aData on page 1 clears the list and shows the empty text; on later
                // pages the current rows stay.
                if(page == 1){
                    items = new JSONArray();
                    swipeRefresh.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
            adapter.notifyDataSetChanged();
        }
        catch(Exception e) { Log.e("LandListCategory", "setQccList() e = " + e.toString()); }
    }

    private void showSortMenu(View v) {
        PopupMenu m = new PopupMenu(context, v);
        Menu menu = m.getMenu();

        // Item ids 1–4 line up with sortKeys through selectSort: id 3 gives sortIndex 2, which is
        // "like".
        menu.add(0, 1, 0, getString(R.string.qcc_sort_date));
        menu.add(0, 2, 0, getString(R.string.qcc_sort_view));
        menu.add(0, 3, 0, getString(R.string.qcc_sort_like));
        menu.add(0, 4, 0, getString(R.string.qcc_sort_reply));

        m.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                selectSort(item.getItemId());
                return false;
            }
        });

        m.show();
    }

    private void selectSort(int id) {
        page = 1;
        // Starts again from page 1 so the new order replaces the list instead of appending to it.
        sortIndex = id - 1;
        requestList();
    }

    private void requestList() {
        if(loading) return;
        // The footer spinner shows only when the parent's progress overlay is hidden, so the two
        // never show together.
        if(parent != null && parent.isProgressVisible() == false && footerView != null) footerView.setVisibility(View.VISIBLE);

        // Any earlier task is cancelled before loading is set and the new task starts.
        cancelTask();
        loading = true;
        hasMore = false;

        // For example, page 2 sorted by views gives
        // "…&Page=2&PageSize=20&sortby=hit&ftCode=A1,A2,B1,B2,B3,E1&target_key=" followed by the
        // member key.
        StringBuffer sb = new StringBuffer()
                .append("mem_key=" + ms.getStoredMemKey(context))
                .append("&enc_key=" + ms.getEncKey(context))
                .append("&Page=" + page)
                .append("&PageSize=20")
                .append("&sortby=" + (sortIndex >= 0 ? sortKeys[sortIndex] : ""))
                .append("&ftCode=" + filterCodes)
                .append("&target_key=" + memberKey);

        // The API number also drives the type check in onSuccess.
        requestType = tabType == 0 ? 132 : 109;
        task = new DownloadTask(this, false, sb.toString());
        task.execute(ApiHelper.buildApiPath(requestType));
    }

    private void openFilter() {
        Intent i = new Intent(getContext(), QccFilterActivity.class);
        i.putExtra("intent_qcc_filter_gbn", tabType + 1);
        i.putExtra("intent_qcc_filter_member_key", memberKey);
        i.putExtra("intent_qcc_filter_selected", filterCodes);
        // Request code 280 is matched in onActivityResult to take the chosen filter codes.
        startActivityForResult(i, 280);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_qcc_land_list_category, container, false);
        // Context and session are read again here because the no-argument constructor leaves them
        // unset.
        context = getContext();
        ms = MemberSession.getInstance();

        sortLayout = (LinearLayout) v.findViewById(R.id.ll_qcc_sort);
        sortLayout.setOnClickListener(this);
        v.findViewById(R.id.ll_qcc_filter).setOnClickListener(this);

        // sort and filter buttons
        sortLayout = (LinearLayout) v.findViewById(R.id.ll_qcc_sort);
        sortLayout.setOnClickListener(this);
        v.findViewById(R.id.ll_qcc_filter).setOnClickListener(this);

        // swipe refresh layout
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.srl_qcc_frame);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // Pull-to-refresh starts disabled, so onRefresh only runs once something enables the
        // layout.
        swipeRefresh.setEnabled(false);

        emptyText = (TextView) v.findViewById(R.id.tv_qcc_search_none);

        // recycler view
        footerView = (View) v.findViewById(R.id.footer);
        // Hidden until requestList shows it; success, error and null results hide it again.
        footerView.setVisibility(View.GONE);

        recyclerView = (RecyclerView) v.findViewById(R.id.rv_qcc_list);
        recyclerView.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        adapter = new QccListAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView r, int dx, int dy) {
                super.onScrolled(r, dx, dy);

                // 스크롤이 하단에 도달 하면 페이지 계산
                if(layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1 && hasMore == true) {
                    // Asks for the next page only when the last row is visible and the last batch
                    // was full. Because requestList clears hasMore at the start, later scroll
                    // events wait until another full batch arrives.
                    page++;
                    requestList();
                }
            }
        });

        return v;
    }

    @Override public void onComplete() {
        // Clearing loading here is what lets the next request, scroll page or tap go through.
        loading = false;
        cancelTask();
    }

    @Override public void onProgress(int progressCode, int percentComplete) { }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 280) {
            if (resultCode == Activity.RESULT_OK) {
                // The filter screen returns its codes under "filter", and the list restarts at
                // page 1 with them.
                filterCodes = data.getStringExtra("filter");
                page = 1;
                requestList();
            }
        }
    }

    /**
     * Required by DownloadCallback; returns the active network, or null when there is none.
     */
    @Override public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Only hides the footer; loading is cleared by onComplete.
     */
    @Override public void onError(String errorMsg) { footerView.setVisibility(View.GONE); }

    @Override
    public void onSuccess(String result) {
        try {
            // A null result ends the request here: the footer is hidden, loading is cleared and
            // the task is cancelled.
            if(result == null) {
                footerView.setVisibility(View.GONE);
                loading = false;
                cancelTask();
                return;
            }

            JSONObject o = new JSONObject(result);
            // Only responses to the two list APIs are handled; any other request type is ignored.
            if(requestType == 109 || requestType == 132) {
                footerView.setVisibility(View.GONE);

                if(parent != null) parent.hideProgress();

                // Only result code "0000" is applied; any other code shows the network error toast
                // and leaves the rows unchanged.
                if(o.getString("result").equals("0000") == true) applyResponse(o);
                else Toast.makeText(context, R.string.error_network, Toast.LENGTH_LONG).show();
            }
        }
        catch(Exception e) {
            footerView.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    @Override public void onRefresh() {
        page = 1;
        requestList();
        // The refresh spinner is stopped at once; the footer shows progress for the request.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onClick(View view) {
        if(System.currentTimeMillis() - lastClickTime < 500) return;
        lastClickTime = System.currentTimeMillis();
        // Sort and filter taps are ignored while a request is in flight, on top of the 500 ms
        // debounce.
        if(loading) return;

        int id = view.getId();

        switch (id) {
            case R.id.ll_qcc_sort:
                showSortMenu(sortLayout);
                break;
            case R.id.ll_qcc_filter:
                openFilter();
                break;
        }
    }

    class QccListAdapter extends RecyclerView.Adapter<QccItemViewHolder> {

        @Override
        public QccItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.qcc_land_list_in_item, parent, false);
            return new QccItemViewHolder(root);
        }

        @SuppressLint("RecyclerView")
		@Override
        public void onBindViewHolder(final QccItemViewHolder holder, int position) {
            try {
                // Rows are read by adapter position straight from items, so items and the adapter
                // count must change together.
                JSONObject o = items.getJSONObject(position);

                String title = o.getString("title");
                String uniName = o.getString("uni_nm");
                String clsName = o.getString("cls_nm");
                String memName = o.getString("mem_nm");
                String duration = o.getString("duration");
                // duration is "H:M:S"; for example, "01:02:03" splits into 1, 2 and 3.
                String[] times = duration.split(":");

                // A row counts as danger when either dng_yn is "Y" or dng_flg is "1".
                boolean isDanger = (o.has("dng_yn") && o.getString("dng_yn").equals("Y")) || (o.has("dng_flg") && o.getString("dng_flg").equals("1")) ;
                if(isDanger == true) {
                    // Converts duration to seconds, e.g. 1*3600 + 2*60 + 3 = 3723.
                    int seconds = Integer.parseInt(times[0]) * 60 * 60 + Integer.parseInt(times[1]) * 60 + Integer.parseInt(times[2]);
                    holder.playIcon.setVisibility(View.VISIBLE);
                    holder.columnLayout.setVisibility(View.GONE);
                    int dangers = o.getInt("etm");

                    // The bar is scaled against 134 dp by etm over the total seconds; for example,
                    // etm 1861 of 3723 gives about half, 67 dp in pixels.
                    int width = (int) (QubeUtils.dpToPx(134) * (dangers / (float)seconds));

                    // A width of 0 hides the bar instead of laying it out empty.
                    if(width == 0) holder.progressBar.setVisibility(View.GONE);
                    else {
                        ViewGroup.LayoutParams layoutParams = holder.progressBar.getLayoutParams();
                        layoutParams.width = width;
                        holder.progressBar.setLayoutParams(layoutParams);
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    holder.playIcon.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);

                    holder.columnLayout.setVisibility(View.VISIBLE);
                    // Non-danger rows show the title in angle brackets in the column box instead
                    // of the play icon and bar.
                    holder.columnText.setText("<" + title + ">");
                }

                String imgUrl = o.getString("img");
                // A thumbnail hides the column box even for non-danger rows, so the image takes
                // its place.
                if(TextUtils.isEmpty(imgUrl) == false) {
                    holder.thumbView.setVisibility(View.VISIBLE);
                    holder.columnLayout.setVisibility(View.GONE);
                    Glide.with(context).load(imgUrl)
                            .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                            .into(holder.thumbView);
                }
                else {
                    holder.thumbView.setVisibility(View.INVISIBLE);
                    // Clears the image left from an earlier row, since holders are reused.
                    holder.thumbView.setImageResource(0);
                }

                // Angle brackets are escaped so Html.fromHtml shows them literally, and newlines
                // become line breaks; the reply count follows in blue.
                title = title.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\n", "<br>");
                String count = o.getString("rep_cnt");
                count = String.format("<font color='#0070C0'>%s</font>", "(" + count + ")");
                holder.titleView.setText(Html.fromHtml(title + " " + count));

                String nameText = uniName + " " + clsName + " " + memName + " 마스터";
                holder.nameView.setText(nameText);

                // Longer names use a smaller font: over 29 characters gives 10sp, 28–29 characters
                // give 11sp, and anything shorter gives 12sp.
                float nameSize = 12;
                if(nameText.length() > 29) nameSize = 10;
                else if(nameText.length() > 27) nameSize = 11;
                holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, nameSize);

                if(o.has("reg_dt") == true) {
                    String date = o.getString("reg_dt");
                    // Keeps the first 10 characters of reg_dt and turns dots into dashes; rows
                    // without reg_dt show dt as it is.
                    date = date.substring(0, 10);
                    date = date.replace(".", "-");
                    holder.dateView.setText(date);
                }
                else holder.dateView.setText(o.getString("dt"));

                holder.hitView.setText(QubeUtils.formatNumber(o.getInt("hit_cnt")));
                holder.likeView.setText(QubeUtils.formatNumber(o.getInt("like_cnt")));
            }
            catch(Exception e) {
                Log.e("LandListCategory", "e = " + e.toString());
            }
            // Stored even if binding failed, so the holder's click handler reads the row at this
            // position.
            holder.position = position;
        }

        @Override
        public int getItemCount() { return items.length(); }
    }

    class QccItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout columnLayout;
        ImageView thumbView;
        TextView progressBar;
        TextView titleView;
        TextView nameView;
        TextView dateView;
        TextView hitView;
        TextView likeView;
        TextView columnText;
        ImageView playIcon;
        /**
         * Adapter position of the bound row, set in onBindViewHolder.
         */
        int position = 0;

        QccItemViewHolder(View v) {
            super(v);

            v.findViewById(R.id.ll_qcc_item_content).setOnClickListener(this);
            thumbView = (ImageView) v.findViewById(R.id.iv_qcc_item_thumb);
            playIcon = (ImageView) v.findViewById(R.id.iv_qcc_item_play);
            progressBar = (TextView) v.findViewById(R.id.tv_qcc_item_time);
            titleView = (TextView) v.findViewById(R.id.tv_qcc_item_title);
            nameView = (TextView) v.findViewById(R.id.tv_qcc_item_name);
            dateView = (TextView) v.findViewById(R.id.tv_qcc_item_date);
            hitView = (TextView) v.findViewById(R.id.tv_qcc_item_count);
            likeView = (TextView) v.findViewById(R.id.tv_qcc_item_like);
            columnLayout = (LinearLayout) v.findViewById(R.id.ll_qcc_item_column);
            columnText = (TextView) v.findViewById(R.id.tv_qcc_item_column2);
        }

        @Override
        public void onClick(View view) {
            // Uses the fragment's lastClickTime, so row taps and sort or filter taps share one 500
            // ms debounce.
            if(System.currentTimeMillis() - lastClickTime < 500) return;
            lastClickTime = System.currentTimeMillis();
            if(loading) return;

            try {
                JSONObject o = items.getJSONObject(position);
                int id = view.getId();

                if(id == R.id.ll_qcc_item_content) {
                    boolean isDanger = (o.has("dng_yn") && o.getString("dng_yn").equals("Y")) || (o.has("dng_flg") && o.getString("dng_flg").equals("1")) ;
                    // Danger is worked out the same way as in onBindViewHolder before the parent
                    // opens the detail.
                    if(parent != null) parent.openDetail(o.getInt("idx"), isDanger);
                }
            }
            catch(Exception e) {  }
        }
    }
}
