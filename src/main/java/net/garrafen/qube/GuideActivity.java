/*
 * Shows a screen of notices fetched in one network request and split across four tabs. onCreate
 * builds the tabs and an empty list, then calls retry to start the single request. onSuccess
 * parses the reply, sorts each notice into a category array by its BBSGbn value and shows the full
 * list. onComplete then clears the loading flag. Selecting a tab points the adapter at one of the
 * four arrays. The loading flag is shared with the click handler, so the close button does nothing
 * while a request runs.
 */
package net.garrafen.qube;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

public class GuideActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {
    /**
     * Member data source; its user type, member type, keys and subscription state shape the tabs,
     * the request and the row layout.
     */
    private MemberSession settings;

    /**
     * The running request, kept so cancelRequest and onDestroy can stop it.
     */
    private DownloadTask task;
    /**
     * Set just before a request starts and checked in onSuccess to choose how to parse the reply.
     */
    private int requestCode;

    /**
     * True from the start of loadNotices until onComplete; blocks both new loads and close clicks.
     */
    private boolean loading = false;
    /**
     * 0 means no load yet, a positive value means one load has started, and -1 means loading is
     * switched off.
     */
    private int retryCount = 0;

    // tabs
    private TabLayout tabLayout;

    //  list
    private RecyclerView recyclerView;
    /**
     * Reads one of the four notice arrays directly, so swapping its items field changes what the
     * list shows.
     */
    private NoticeAdapter noticeAdapter;

    //  data
    private JSONArray allNotices = new JSONArray();
    /**
     * The three category arrays only grow, through put in onSuccess, while allNotices is replaced
     * by the parsed array.
     */
    private JSONArray questionNotices = new JSONArray();
    private JSONArray answerNotices = new JSONArray();
    private JSONArray siteUseNotices = new JSONArray();

    @Override
    public void onClick(View view) {
        // Close clicks are ignored until onComplete clears the flag.
        if (loading) return;
        if (view.getId() == R.id.ibtn_close) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        settings = MemberSession.getInstance();

        //  layout control
        ((ImageButton)findViewById(R.id.ibtn_close)).setOnClickListener(this);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.activity_guide_tab_01)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.activity_guide_tab_02)));
        // Only the third tab's label depends on user type 2; the tab count and the
        // position-to-array mapping stay the same.
        if (settings.getUserType(this) == 2) {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.activity_guide_tab_03_master)));
        } else {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.activity_guide_tab_03_student)));
        }
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.activity_guide_tab_04)));
        // Switched on only after a reply with result "0000" has been parsed.
        tabLayout.setEnabled(false);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The field is read at selection time, so a tab chosen after onSuccess sees the
                // filled arrays.
                JSONArray items = null;
                switch (tab.getPosition()) {
                    case 0:
                        items = allNotices;
                        break;
                    case 1:
                        items = questionNotices;
                        break;
                    case 2:
                        items = answerNotices;
                        break;
                    case 3:
                        items = siteUseNotices;
                        break;
                    default:
                        return;
                }
                noticeAdapter.items = items;
                noticeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        recyclerView = findViewById(R.id.rv_notice_list);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        noticeAdapter = new NoticeAdapter();

        recyclerView.setAdapter(noticeAdapter);
        recyclerView.setLayoutManager(layoutManager);

        retry();
    }

    //  data network
    //  loads only on the first call; any later call disables further loading
    private void retry() {
        // Trace: the first call sees 0, loads and moves to 1; the call from onComplete sees 1 and
        // sets -1; every later call stops here.
        if (retryCount < 0) return;

        try {
            if (retryCount == 0) {
                loadNotices();
            } else {
                retryCount = -1;
            }

            if (retryCount >= 0) retryCount++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadNotices() {
        try {
            if (loading) return;
            // Stops any earlier task before the reference is overwritten with a new one.
            cancelRequest();
            loading = true;

            String memberType = settings.getMemberTypeName(this);
            // An empty member type is sent as "B".
            if (memberType.isEmpty()) memberType = "B";

            //  notice
            StringBuffer buffer = new StringBuffer()
                    .append("MemType=" + memberType)
                    .append("&BBSCode=2")
                    .append("&mem_key=" + settings.getStoredMemKey(this))
                    .append("&enc_key=" + settings.getEncKey(this))
                    .append("&page=1")
                    .append("&PageCount=100");

            // The same code builds the request path and selects the handler in onSuccess.
            requestCode = 25;

            task = new DownloadTask(this, false, buffer.toString());
            task.execute(ApiHelper.buildApiPath(requestCode));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelRequest() {
        if (task != null) task.cancel(true);
    }

    @Override
    protected void onDestroy() {
        cancelRequest();
        super.onDestroy();
    }

    @Override
    public void onSuccess(String response) {
        try {
            if (requestCode == 25) {
                JSONObject jsonObject = new JSONObject(response);
                // Any result other than "0000" shows the network error toast and leaves the tabs
                // and list unchanged.
                if (jsonObject.getString("result").equals("0000")) {
                    allNotices = jsonObject.getJSONArray("BBSDataList");

                    // Each notice stays in allNotices and is also added to at most one category
                    // array.
                    for (int index = 0; index < allNotices.length(); ++index) {
                        JSONObject json = allNotices.getJSONObject(index);
                        String type = json.getString("BBSGbn");
                        JSONArray array = null;

                        if (type.equals("질문/답변")) {
                            array = questionNotices;
                        } else if(type.equals("환급/A") || type.equals("결제/Q")) {
                            array = answerNotices;
                        } else if(type.equals("사이트 이용")) {
                            array = siteUseNotices;
                        } else {
                            // A notice with an unmatched category appears only under the first
                            // tab.
                            continue;
                        }

                        array.put(json);
                    }

                    // Shows the full list whatever tab is selected, because the selection listener
                    // only runs on a tab change.
                    noticeAdapter.items = allNotices;
                    noticeAdapter.notifyDataSetChanged();

                    tabLayout.setEnabled(true);
                } else {
                    Toast.makeText(GuideActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no active network.
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onProgress(int progressCode, int percentComplete) { }

    @Override
    public void onError(String errMsg) {
    }

    @Override
    public void onComplete() {
        // Cleared before retry so the flag no longer blocks close clicks or loadNotices.
        loading = false;
        cancelRequest();
        retry();
    }

    public class NoticeViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public LinearLayout contentLayout;
        public TextView contentView;

        /**
         * The adapter position this holder was last bound to.
         */
        public int position;

        public NoticeViewHolder(@NonNull View item) {
            super(item);
            titleView = item.findViewById(R.id.tv_notice_title);
            contentLayout = item.findViewById(R.id.ll_notice_content);
            contentView = item.findViewById(R.id.tv_notice_content);

            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each title tap flips the content between visible and hidden.
                    contentLayout.setVisibility(contentLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    public class NoticeAdapter extends RecyclerView.Adapter<NoticeViewHolder> {
        public JSONArray items = new JSONArray();

        @NonNull
        @Override
        public NoticeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = null;

            // The layout is chosen each time a holder is created, from the member's subscription
            // login state.
            if (settings.isSubscriptionLogin(GuideActivity.this)) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.freq_question_list_in_item_mbest, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.freq_question_list_in_item, parent, false);
            }

            return new NoticeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull NoticeViewHolder holder, int position) {
            try {
                JSONObject json = items.getJSONObject(position);

                // Title and content are URL-decoded as UTF-8, so for example "a%20b+c" becomes "a
                // b c".
                holder.titleView.setText(URLDecoder.decode(json.getString("Title"), "UTF-8"));
                holder.contentView.setText(URLDecoder.decode(json.getString("Content"), "UTF-8"));
                // Collapses the content so a reused holder does not keep an expanded row.
                holder.contentLayout.setVisibility(View.GONE);
                holder.position = position;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.length();
        }
    }
}
