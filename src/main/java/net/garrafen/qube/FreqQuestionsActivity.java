/*
 * Shows a question-and-answer list split across four tabs. onCreate builds the tabs and the list,
 * then retryLoad starts a single form-encoded request 25. onComplete calls retryLoad again, which
 * only flips retryCount to -1, so the list is fetched once. onSuccess keeps the full list and
 * sorts its entries by the BBSGbn field into three category arrays, and the tab listener swaps
 * which array the shared FaqAdapter shows. Tapping a row's title expands or collapses its answer.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

public class FreqQuestionsActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {
    private MemberSession session;

    private boolean loading = false;  // 응답 처리 완료 전 중복 클릭 방지용 변수
    /**
     * 0 before loading, 1 after the request is sent, and -1 once onComplete has run retryLoad
     * again.
     */
    private int retryCount = 0;
    private int requestCode;
    private DownloadTask requestTask;
    private TabLayout tabLayout;

    /**
     * allItems holds every entry; the other three are filled from it by category and back tabs 1
     * to 3. They are only appended to and never cleared, so they rely on the list being loaded
     * once.
     */
    private JSONArray allItems = new JSONArray();
    private JSONArray qnaItems = new JSONArray();
    private JSONArray refundItems = new JSONArray();
    private JSONArray siteItems = new JSONArray();

    private RecyclerView noticeList;
    private FaqAdapter faqAdapter;

    /**
     * Row holder whose title tap toggles the answer layout between visible and gone; position is
     * recorded at bind time.
     */
    public class FaqViewHolder extends RecyclerView.ViewHolder {
        public int position;
        public TextView titleView;
        public LinearLayout contentLayout;
        public TextView contentView;

        public FaqViewHolder(View view) {
            super(view);

            this.titleView = (TextView)view.findViewById(R.id.tv_notice_title);
            this.contentLayout = (LinearLayout)view.findViewById(R.id.ll_notice_content);
            this.contentView = (TextView)view.findViewById(R.id.tv_notice_content);

            this.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FaqViewHolder.this.contentLayout.getVisibility() == View.GONE) {
                        FaqViewHolder.this.contentLayout.setVisibility(View.VISIBLE);
                    } else {
                        FaqViewHolder.this.contentLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    public class FaqAdapter extends RecyclerView.Adapter<FaqViewHolder> {
        /**
         * The tab listener and onSuccess replace this whole array; notifyDataSetChanged must
         * follow each assignment.
         */
        public JSONArray items = new JSONArray();

        @Override
        public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;

            // The row layout depends on session.isSubscriptionLogin; both layouts must provide the
            // three view ids the holder looks up.
            if (FreqQuestionsActivity.this.session.isSubscriptionLogin(FreqQuestionsActivity.this)) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.freq_question_list_in_item_mbest, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.freq_question_list_in_item, parent, false);
            }
            return new FaqViewHolder(v);
        }

        @Override
        public void onBindViewHolder(FaqViewHolder holder, int position) {
            try {
                JSONObject item = this.items.getJSONObject(position);

                // Title and Content arrive URL-encoded and are decoded as UTF-8; a missing field
                // or bad encoding is only printed and leaves the row's earlier text.
                holder.titleView.setText(URLDecoder.decode(item.getString("Title"), "UTF-8"));
                holder.contentView.setText(URLDecoder.decode(item.getString("Content"), "UTF-8"));
                // Each bind collapses the answer, so a recycled row never shows another entry's
                // expanded state, and switching tabs collapses every row.
                holder.contentLayout.setVisibility(View.GONE);

                holder.position = position;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return this.items.length();
        }
    }


    /**
     * The first call (retryCount 0) starts loadFaqList and leaves retryCount at 1. The next call,
     * from onComplete, sets it to -1 without loading, and later calls return at once.
     */
    private void retryLoad() {
        if (this.retryCount < 0) {
            return;
        }
        try {
            if (this.retryCount != 0) {
                this.retryCount = -1;
            } else {
                this.loadFaqList();
            }
            if (this.retryCount >= 0) { this.retryCount++; }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadFaqList() {
        try {
            // Does nothing while a request is outstanding.
            if (this.loading) {
                return;
            }

            this.cancelRequest();
            this.loading = true;

            String memType = this.session.getMemberTypeName(this);

            // An empty member type name falls back to B.
            if (memType.isEmpty()) {
                memType = "B";
            }

            StringBuffer buffer = new StringBuffer();
            // Builds the form body: MemType, board code 3, the member and enc keys, and page 1 of
            // up to 100 entries.
            buffer.append("MemType=" + memType).append("&BBSCode=3").append("&mem_key=" + this.session.getStoredMemKey(this)).append("&enc_key=" + this.session.getEncKey(this)).append("&page=1").append("&PageCount=100");
            this.requestCode = 25;
            this.requestTask = new DownloadTask(this, false, buffer.toString());
            this.requestTask.execute(ApiHelper.buildApiPath(this.requestCode));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 자주 묻는 질문 목록을 읽어오는 DownloadTask를 cancel한다.
    public void cancelRequest() {
        if (this.requestTask != null) {
            this.requestTask.cancel(true);
        }
    }

    @Override
    public void onComplete() {
        this.loading = false;
        this.cancelRequest();

        this.retryLoad();
    }

    @Override
    public void onProgress(int progress, int length) {
        // 현재는 사용하지 않는다.
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo;
    }

    @Override
    public void onError(String result) {
    }

    @Override
    public void onSuccess(String result) {
        try {
            switch (this.requestCode) {
                case 25: {
                    JSONObject jsonObj = new JSONObject(result);
                    if (jsonObj.getString("result").equals("0000")) {
                        this.allItems = jsonObj.getJSONArray("BBSDataList");

                        for (int i = 0; i < this.allItems.length(); i++) {
                            JSONObject bbsObj = this.allItems.getJSONObject(i);
                            String bbsGab = bbsObj.getString("BBSGbn");

                            // Entries are routed by their BBSGbn label: the first label to
                            // qnaItems, either of the next two to refundItems, the last to
                            // siteItems. Entries with any other label appear only in allItems.
                            if (bbsGab.equals("질문/답변")) {
                                this.qnaItems.put(bbsObj);

                            } else if (bbsGab.equals("환급/A") || bbsGab.equals("결제/Q")) {
                                this.refundItems.put(bbsObj);

                            } else if (bbsGab.equals("사이트 이용")) {
                                this.siteItems.put(bbsObj);
                            }
                        }

                        // Shows the full list first, matching tab 0, which TabLayout selects by
                        // default when tabs are added.
                        this.faqAdapter.items = this.allItems;
                        this.faqAdapter.notifyDataSetChanged();
                        this.tabLayout.setEnabled(true);
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if (this.loading) {
            return;
        }

        switch (view.getId()) {
            case R.id.ibtn_close:
                this.onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_freq_questions);

        this.session = MemberSession.getInstance();

        ImageButton closeBtn = (ImageButton)this.findViewById(R.id.ibtn_close);
        closeBtn.setOnClickListener(this);

        this.tabLayout = (TabLayout)this.findViewById(R.id.tab_layout);
        TabLayout.Tab tab = this.tabLayout.newTab();
        tab.setText(R.string.activity_guide_tab_01);
        this.tabLayout.addTab(tab);
        tab = this.tabLayout.newTab();
        tab.setText(R.string.activity_guide_tab_02);
        this.tabLayout.addTab(tab);
        // The third tab's label depends on user type 2; either way it shows refundItems.
        if (session.getUserType(this) == 2) {
            tab = this.tabLayout.newTab();
            tab.setText(R.string.activity_guide_tab_03_master);
            this.tabLayout.addTab(tab);
        } else {
            tab = this.tabLayout.newTab();
            tab.setText(R.string.activity_guide_tab_03_student);
            this.tabLayout.addTab(tab);
        }
        tab = this.tabLayout.newTab();
        tab.setText(R.string.activity_guide_tab_04);
        this.tabLayout.addTab(tab);

        // Stays disabled until the list arrives; onSuccess enables it.
        this.tabLayout.setEnabled(false);

        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab positions map to the arrays by index: 0 allItems, 1 qnaItems, 2 refundItems,
                // 3 siteItems.
                switch (tab.getPosition()) {
                    case 0: {
                        FreqQuestionsActivity.this.faqAdapter.items = FreqQuestionsActivity.this.allItems;
                        FreqQuestionsActivity.this.faqAdapter.notifyDataSetChanged();
                        break;
                    }
                    case 1: {
                        FreqQuestionsActivity.this.faqAdapter.items = FreqQuestionsActivity.this.qnaItems;
                        FreqQuestionsActivity.this.faqAdapter.notifyDataSetChanged();
                        break;
                    }
                    case 2: {
                        FreqQuestionsActivity.this.faqAdapter.items = FreqQuestionsActivity.this.refundItems;
                        FreqQuestionsActivity.this.faqAdapter.notifyDataSetChanged();
                        break;
                    }
                    case 3: {
                        FreqQuestionsActivity.this.faqAdapter.items = FreqQuestionsActivity.this.siteItems;
                        FreqQuestionsActivity.this.faqAdapter.notifyDataSetChanged();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        this.noticeList = (RecyclerView)this.findViewById(R.id.rv_notice_list);
        this.noticeList.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(this);

        manager.setOrientation(RecyclerView.VERTICAL);

        this.faqAdapter = new FreqQuestionsActivity.FaqAdapter();
        this.noticeList.setAdapter(this.faqAdapter);
        this.noticeList.setLayoutManager(manager);

        // Starts the one-shot load after the adapter exists, since onSuccess writes into it.
        this.retryLoad();
    }
}
