/*
 * Shows a paged list of student rankings fetched from the server and opens a profile screen when a
 * row is tapped. onCreate sets up the list and calls runLoadStep, which sends the first page
 * request through requestRanking. The DownloadTask reports back through onSuccess, onError and
 * onComplete. onSuccess replaces or extends the shared rankings array that RankingAdapter binds
 * from. The scroll listener asks for the next page once the last row is visible and hasNextPage is
 * set. The loading flag is set in requestRanking and cleared in onComplete, and while it is set a
 * second request and all clicks are blocked.
 */
package net.garrafen.qube.Student;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.Master.M_StudentViewActivity;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class S_StudentRankingActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private RankingAdapter adapter;
    private View footerView;

    private DownloadTask task;
    private int apiCode;
    private MemberSession session;
    /**
     * page is 1-based; on page 1 the response replaces the list instead of being appended to it.
     */
    private int page = 1;
    /**
     * Used both as the PageCount sent to the server and as the size a reply must reach for
     * hasNextPage to turn true; with 20, a 20-row reply allows another page and a 19-row reply
     * ends paging.
     */
    private int pageCount = 20;
    private boolean hasNextPage = false;
    /**
     * Rows shown by RankingAdapter, in server order; replaced on page 1 and appended to on later
     * pages.
     */
    private JSONArray rankings = new JSONArray();
    /**
     * Shared by the activity and every RankingViewHolder, so an accepted click anywhere blocks any
     * other click for 500 ms.
     */
    private long lastClickTime = 0L;
    private boolean loading = false;
    /**
     * Trace: onCreate runs step 0 and the state becomes 1; the first onComplete runs step 1, which
     * sets -1, so the onComplete calls after later page requests do nothing here.
     */
    private int loadState = 0;

    // Runs the next initial loading step; a negative state means loading is finished.
    private void runLoadStep() {
        if (loadState < 0) return;
        try {
            switch (loadState) {
                case 0:
                    requestRanking();
                    break;
                default:
                    loadState = -1;
                    break;
            }
            if (loadState >= 0) {
                loadState++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a form-encoded request for the current page with the stored member and encryption
     * keys; callers set page before calling. If a request is already running it returns without
     * sending anything.
     */
    private void requestRanking() {
        if (loading) return;
        // The footer stays visible until onSuccess or onError hides it.
        footerView.setVisibility(View.VISIBLE);
        // Cancels any earlier task so only the newest one can deliver a result.
        cancelTask();
        loading = true;

        StringBuffer param = new StringBuffer();
        param.append("mem_key=" + session.getStoredMemKey(this));
        param.append("&enc_key=" + session.getEncKey(this));
        param.append("&Page=" + page);
        param.append("&PageCount=" + pageCount);

        // onSuccess only handles the body when apiCode is still 140.
        apiCode = 140;
        task = new DownloadTask(this, false, param.toString());
        task.execute(ApiHelper.buildApiPath(apiCode));
    }

    public void cancelTask() {
        // Does nothing when no request has been made yet.
        if (task != null) task.cancel(true);
    }

    @Override
    public void onComplete() {
        // Clearing loading here rather than in onSuccess lets the next request and clicks through
        // once the task has finished, whether it succeeded or failed.
        loading = false;
        cancelTask();
        runLoadStep();
    }

    @Override
    public void onProgress(int progressCode, int percentComplete) {
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        // Returns the currently active network, which ConnectivityManager gives as null when none
        // is connected.
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo;
    }

    @Override
    public void onError(String str) {
        footerView.setVisibility(View.GONE);
        // A failed later page is undone so the next scroll to the end asks for the same page
        // again: a failure on page 3 sets page back to 2 and hasNextPage to true, and the next
        // scroll requests page 3. A failed first page is not retried by scrolling.
        if (page > 1) {
            page--;
            hasNextPage = true;
        }
        String msg = "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.";
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(String str) {
        try {
            JSONObject response = new JSONObject(str);
            if (apiCode == 140) {
                // Only result 0000 counts as success; any other value shows the failure toast and
                // leaves the list as it was.
                if (response.getString("result").equals("0000")) {
                    JSONArray roots = response.getJSONArray("aData");
                    if(page == 1) {
                        rankings = roots;
                    } else {
                        for(int i = 0, size = roots.length(); i < size; ++i) {
                            rankings.put(roots.getJSONObject(i));
                        }
                    }
                    // A short page leaves hasNextPage false, which ends paging for this screen.
                    if( roots.length() == pageCount) {
                        hasNextPage = true;
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    String msg = "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.";
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                footerView.setVisibility(View.GONE);
            }
        }
        catch(Exception e) {
            // A reply that is not valid JSON or lacks an expected field hides the footer without
            // showing a toast.
            footerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 265 is the request code used when a row opens S_StudentViewActivity. The question target
        // chosen there is passed back unchanged to whoever started this screen, and then this
        // screen closes.
        if(requestCode == 265 && resultCode == RESULT_OK && data != null &&data.hasExtra("intent_for_question_master_key")) {
            Intent intent = new Intent();
            intent.putExtra("intent_for_question_master_key", data.getStringExtra("intent_for_question_master_key"));
            intent.putExtra("intent_for_question_master_name", data.getStringExtra("intent_for_question_master_name"));
            intent.putExtra("intent_for_question_subject_list", data.getStringExtra("intent_for_question_subject_list"));
            setResult(RESULT_OK, intent);
            onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps within 500 ms of the last accepted tap are dropped, and while a page is loading
        // every tap is ignored, including close.
        if(System.currentTimeMillis() - lastClickTime < 500) return;
        lastClickTime = System.currentTimeMillis();
        if(loading) return;

        switch(v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;

            case R.id.iv_list_top:
                recyclerView.scrollToPosition(0);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_student_ranking);
        session = MemberSession.getInstance();

        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.iv_list_top).setOnClickListener(this);

        footerView = findViewById(R.id.footer);

        recyclerView = findViewById(R.id.rv_student_list);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // 1 is LinearLayoutManager.VERTICAL.
        layoutManager.setOrientation(1);
        adapter = new RankingAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // hasNextPage is cleared before the request so repeated scroll callbacks cannot
                // ask for the same page twice. Only a full page in onSuccess, or a failed later
                // page in onError, sets it again.
                if(layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1 && hasNextPage) {
                    hasNextPage = false;
                    page++;
                    requestRanking();
                }
            }
        });

        runLoadStep();
    }

    /**
     * Binds each row straight from the rankings JSON array by position and keeps no copy of its
     * own, so notifyDataSetChanged must follow every change to rankings.
     */
    public class RankingAdapter extends RecyclerView.Adapter<RankingViewHolder> {
        @Override
        public RankingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.s_student_ranking_list_in_item, parent, false);
            return new RankingViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RankingViewHolder holder, int position) {
            try {
                JSONObject root = rankings.getJSONObject(position);

                // The first three rows get the blue badge, whatever rank value they carry.
                if(position >= 0 && position < 3) {
                    holder.rankText.setBackgroundResource(R.drawable.ic_master_rank_blue);
                } else {
                    holder.rankText.setBackgroundResource(R.drawable.ic_master_rank_grey);
                }
                int lst_rnk = root.getInt("lst_rnk");
                holder.rankText.setText(String.valueOf(lst_rnk));
                // Smaller text keeps long rank numbers inside the badge: rank 250 uses 10.5sp,
                // rank 1200 uses 8.5sp and rank 7 uses 12sp.
                if(lst_rnk >= 1000) {
                    holder.rankText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.5f);
                } else if(lst_rnk >= 100) {
                    holder.rankText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
                } else {
                    holder.rankText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.f);
                }
                String lst_img = root.getString("lst_img");
                // Padding is set in both branches because holders are reused, so a row without a
                // photo must undo the 1dp padding a previous row may have left.
                if(!TextUtils.isEmpty(lst_img)) {
                    Glide.with(S_StudentRankingActivity.this).load(lst_img).apply(RequestOptions.circleCropTransform()).into(holder.profileImage);
                    holder.profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
                } else {
                    Glide.with(S_StudentRankingActivity.this).load(Integer.valueOf(R.drawable.none_profile_02)).apply(RequestOptions.circleCropTransform()).into(holder.profileImage);
                    holder.profileImage.setPadding(0, 0, 0, 0);
                }
                holder.nameText.setText(root.getString("lst_nm"));
                // Grade and teacher text are cleared when their flag is not Y, so a reused row
                // does not keep an older value.
                if("Y".equals(root.getString("lst_grd_flg"))) {
                    holder.gradeText.setText(MemberSession.levelLabel(root.getInt("lst_grd")));
                } else {
                    holder.gradeText.setText("");
                }
                if("Y".equals(root.getString("lst_spe_flg"))) {
                    holder.teacherText.setText(root.getString("lst_tec"));
                } else {
                    holder.teacherText.setText("");
                }
                holder.commentText.setText(root.getString("lst_cmt"));
                holder.countText.setText(String.format(getString(R.string.activity_s_ranking_count), QubeUtils.formatNumber(root.getInt("lst_cnt"))));
                holder.position = position;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            // Set again after the catch so a click uses this row's position even when binding
            // threw part way.
            holder.position = position;
        }

        @Override
        public int getItemCount() {
            return rankings.length();
        }
    }

    /**
     * Holds one row's views and the position it was last bound to; the click handler reads
     * rankings at that position.
     */
    private class RankingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public int position = 0;
        public ImageView profileImage;
        public TextView rankText;
        public TextView nameText;
        public TextView gradeText;
        public TextView teacherText;
        public TextView commentText;
        public TextView countText;

        public RankingViewHolder(View itemView) {
            super(itemView);
            profileImage = (ImageView)itemView.findViewById(R.id.iv_profile_image);
            rankText = (TextView)itemView.findViewById(R.id.tv_profile_rank);
            nameText = (TextView)itemView.findViewById(R.id.tv_profile_name);
            gradeText = (TextView)itemView.findViewById(R.id.tv_profile_grade);
            teacherText = (TextView)itemView.findViewById(R.id.tv_profile_teacher);
            commentText = (TextView)itemView.findViewById(R.id.tv_profile_comment);
            countText = (TextView)itemView.findViewById(R.id.tv_profile_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(System.currentTimeMillis() - lastClickTime < 500) return;
            lastClickTime = System.currentTimeMillis();
            if(loading) return;

            // Only reacts when the clicked item view has the card_view id.
            if(v.getId() == R.id.card_view) {
                try {
                    JSONObject root = rankings.getJSONObject(position);
                    // A type 1 user opening their own entry goes to S_MyViewActivity, and another
                    // student's entry opens S_StudentViewActivity with code 265 so
                    // onActivityResult can relay its result. Any other user type opens
                    // M_StudentViewActivity without waiting for a result.
                    if(session.getUserType(S_StudentRankingActivity.this) == 1) {
                        if (session.getStoredMemKey(S_StudentRankingActivity.this).equals(root.getString("lst_key"))) {
                            Intent intent = new Intent(S_StudentRankingActivity.this, S_MyViewActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(S_StudentRankingActivity.this, S_StudentViewActivity.class);
                            intent.putExtra("intent_member_key", root.getString("lst_key"));
                            startActivityForResult(intent, 265);
                        }
                    } else {
                        Intent intent = new Intent(S_StudentRankingActivity.this, M_StudentViewActivity.class);
                        intent.putExtra("intent_member_key", root.getString("lst_key"));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
