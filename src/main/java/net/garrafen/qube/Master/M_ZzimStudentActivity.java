/*
 * Shows a paged list of students for the member key passed in the intent, and opens a student's
 * profile when a row is tapped. onCreate builds the views and calls retry, which sends page 1
 * through requestPage; the DownloadTask reports back through onSuccess and onComplete, which fill
 * or extend the items array that StudentAdapter binds from. Scrolling to the last row while
 * hasMore is set increments page and requests the next one. isLoading is shared by the request
 * path and both click handlers, so taps are ignored while a request is in flight. A result from
 * the student view opened with request code 265 is passed back as this activity's own result.
 */
package net.garrafen.qube.Master;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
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
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.Student.S_MyViewActivity;
import net.garrafen.qube.Student.S_StudentViewActivity;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class M_ZzimStudentActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {

    private MemberSession userSession;
    private String memberKey = "";
    /**
     * page is 1-based and sent as Page; pageSize is sent as PageCount and also decides hasMore.
     * hasMore is set true only by a full page in onSuccess and is cleared by the scroll listener
     * just before it requests the next page.
     */
    private int page = 1; private int pageSize = 15; private boolean hasMore = false;
    /**
     * Rows from every page loaded so far, in order: page 1 replaces the array and later pages
     * append to it. The adapter reads it by row position.
     */
    private JSONArray items = new JSONArray();
    private View footer;
    private TextView emptyView;
    private RecyclerView recyclerView; private LinearLayoutManager layoutManager;
    private M_ZzimStudentActivity.StudentAdapter adapter;
    /**
     * Time of the last accepted tap, shared by the close button and every row, so two taps within
     * 500 ms on any of them count once.
     */
    private long lastClickTime = 0;
    /**
     * isLoading is set when a request starts and cleared only in onComplete. apiCode records which
     * endpoint the current task calls.
     */
    private DownloadTask task; private boolean isLoading = false; private int apiCode;
    /**
     * 0 before the first request, 1 once it has started, and -1 after onComplete has called retry;
     * see retry.
     */
    private int retryCount = 0;

    /**
     * Sends a request only on its first call. Trace: onCreate calls it with retryCount 0, so
     * requestPage runs and the count becomes 1. The onComplete that follows calls it with 1, which
     * sets -1, and the final if leaves it there. Every later call returns at the first check.
     */
    private void retry() {
        if (retryCount < 0) return;
        try {
            if (retryCount == 0) requestPage(); else retryCount = -1; if (retryCount >= 0) retryCount++;
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Builds a form-encoded body from the session keys, the viewed member key and the paging
     * values, then starts a DownloadTask against the path ApiHelper builds for code 103. Calling
     * this while a request runs does nothing.
     */
    private void requestPage() {
        if (isLoading) {return;}
        // Shown while loading; each branch of onSuccess hides it again.
        footer.setVisibility(View.VISIBLE);
        // Any earlier task is cancelled before the new one starts so only one response reaches
        // onSuccess.
        cancelRequest();
        isLoading = true;
        // For example, the second page ends the body with &Page=2&PageCount=15.
        StringBuffer body = new StringBuffer();
        body.append("mem_key=" + userSession.getStoredMemKey(M_ZzimStudentActivity.this)); body.append("&enc_key=" + userSession.getEncKey(M_ZzimStudentActivity.this));
        body.append("&user_key=" + memberKey);
        body.append("&Page=" + page); body.append("&PageCount=" + pageSize);
        // onSuccess checks this code to tell which request a response belongs to.
        apiCode = 103;
        task = new DownloadTask(this, false, body.toString());
        task.execute(new String[]{ApiHelper.buildApiPath(apiCode)});
    }

    public void cancelRequest() { if (task != null) task.cancel(true); }

    /**
     * Runs after each task finishes. It clears isLoading so clicks and the next page are allowed
     * again. The retry call sends nothing here; on the first completion it only moves retryCount
     * to -1.
     */
    @Override public void onComplete() { isLoading = false; cancelRequest(); retry(); }
    @Override public void onProgress(int progress, int count) {}
    @Override public NetworkInfo getNetworkInfo() { ConnectivityManager mgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); return mgr.getActiveNetworkInfo(); }
    @Override public void onError(String result) {}
    /**
     * Handles responses for code 103. When result is "0000" and aData is present, page 1 either
     * replaces items or shows the empty view if the array is empty, while later pages append each
     * object. Without aData, only page 1 switches to the empty view.
     */
    @Override public void onSuccess(String result) {
        try {
            JSONObject json = new JSONObject(result);
            if (apiCode == 103) {
                if (json.getString("result").equals("0000")) {
                    if (json.has("aData")) {
                        JSONArray array = json.getJSONArray("aData");
                        if (page == 1) {
                            if (array.length() > 0) {
                                items = array;
                                emptyView.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            } else {
                                recyclerView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            for (int i = 0, l = array.length(); i < l; i++) {
                                items.put(array.getJSONObject(i));
                            }
                        }
                        // A full page allows another request. For example, 15 rows out of 15 set
                        // hasMore, while 9 rows leave it false as the scroll listener set it.
                        if (array.length() == pageSize) hasMore = true;
                        adapter.notifyDataSetChanged();
                    } else {
                        if (page == 1) {
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Any other result code shows a long toast and leaves the current list as it
                    // is.
                    Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                }
                footer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A malformed response or a missing key hides the whole list, even when earlier pages
            // had loaded.
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            footer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        // Only request 265 is handled; it is started by a row tap for another student's view.
        switch (requestCode) {
            case 265:
                if (resultCode == RESULT_OK && i != null) {
                    if (i.hasExtra("intent_for_question_master_key")) {
                        Intent si = new Intent();
                        si.putExtra("intent_for_question_master_key", i.getStringExtra("intent_for_question_master_key"));
                        si.putExtra("intent_for_question_master_name", i.getStringExtra("intent_for_question_master_name"));
                        si.putExtra("intent_for_question_subject_list", i.getStringExtra("intent_for_question_subject_list"));
                        setResult(RESULT_OK, si);
                        // Passes the chosen master key, name and subject list to whoever started
                        // this activity, then closes it.
                        onBackPressed();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Taps within 500 ms of the last accepted one are dropped, as are all taps while a request
        // runs.
        if (System.currentTimeMillis() - lastClickTime < 500L) return;
        lastClickTime = System.currentTimeMillis();
        if (isLoading) {return;}

        switch (v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_zzim_student);

        userSession = MemberSession.getInstance();

        if (getIntent().hasExtra("intent_member_key")) {
            memberKey = getIntent().getStringExtra("intent_member_key");
        } else {
            // finish() does not end this method, so the setup below still runs.
            finish();
        }

        findViewById(R.id.ibtn_close).setOnClickListener(this);
        footer = findViewById(R.id.footer);

        // REC SETTING
        recyclerView = (RecyclerView)findViewById(R.id.rv_student_list); recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new M_ZzimStudentActivity.StudentAdapter();
        recyclerView.setAdapter(adapter); recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Runs on every scroll event while the last row is visible. Clearing hasMore first
                // keeps repeated callbacks from requesting the same page twice. For example, after
                // page 1 returns 15 rows, showing row 14 requests page 2.
                if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1 && hasMore == true) {
                    hasMore = false; page++;
                    requestPage();
                }
            }
        });

        emptyView = (TextView)findViewById(R.id.tv_student_list_none);

        // Must come after footer and emptyView are found, since requestPage and onSuccess use
        // both.
        retry();
    }

    /**
     * position is written in onBindViewHolder and read on tap to pick the row from items.
     */
    public class StudentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public int position = 0;
        public ImageView profileImage;
        public TextView nameText;
        public TextView gradeText;
        public TextView teacherText;
        public StudentViewHolder(View v) {
            super(v);
            profileImage = (ImageView)v.findViewById(R.id.iv_profile_image);
            nameText = (TextView)v.findViewById(R.id.tv_profile_name);
            gradeText = (TextView)v.findViewById(R.id.tv_profile_grade);
            teacherText = (TextView)v.findViewById(R.id.tv_profile_teacher);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (System.currentTimeMillis() - lastClickTime < 500L) return;
            lastClickTime = System.currentTimeMillis();
            if (isLoading) {return;}

            // Acts only when the clicked view's id is card_view.
            switch (v.getId()) {
                case R.id.card_view:
                    try {
                        JSONObject item = items.getJSONObject(position);
                        // User type 1 opens its own row in S_MyViewActivity and other rows in
                        // S_StudentViewActivity, whose result returns to onActivityResult as code
                        // 265. Other user types open M_StudentViewActivity without waiting for a
                        // result.
                        if (userSession.getUserType(M_ZzimStudentActivity.this) == 1) {
                            if (userSession.getStoredMemKey(M_ZzimStudentActivity.this).equals(item.getString("StuKey"))) {
                                Intent si = new Intent(M_ZzimStudentActivity.this, S_MyViewActivity.class);
                                M_ZzimStudentActivity.this.startActivity(si);
                            } else {
                                Intent si = new Intent(M_ZzimStudentActivity.this, S_StudentViewActivity.class);
                                si.putExtra("intent_member_key", item.getString("StuKey"));
                                M_ZzimStudentActivity.this.startActivityForResult(si, 265);
                            }
                        } else {
                            Intent si = new Intent(M_ZzimStudentActivity.this, M_StudentViewActivity.class);
                            si.putExtra("intent_member_key", item.getString("StuKey"));
                            M_ZzimStudentActivity.this.startActivity(si);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    public class StudentAdapter extends RecyclerView.Adapter<StudentViewHolder> {
        @Override
        public M_ZzimStudentActivity.StudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.m_student_list_in_item, parent, false);
            return new M_ZzimStudentActivity.StudentViewHolder(v);
        }
        @Override
        public void onBindViewHolder(M_ZzimStudentActivity.StudentViewHolder holder, int position) {
            // A JSON or number error stops binding the remaining fields, but holder.position is
            // still set below.
            try {
                JSONObject aData = items.getJSONObject(position);
                // PROFILE IMAGE SETTING
                String memberImage = aData.getString("MemberImage");
                // A non-empty image URL gets a circle crop with 1 dp padding. Otherwise the
                // bundled placeholder is used with no padding, so each case sets its own padding
                // on a recycled holder.
                if (memberImage != null && memberImage.length() > 0) {
                    Glide.with(M_ZzimStudentActivity.this)
                            .load(memberImage)
                            .apply(RequestOptions.circleCropTransform())
                            .into(holder.profileImage);
                    holder.profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
                } else {
                    Glide.with(M_ZzimStudentActivity.this)
                            .load(R.drawable.none_profile_02)
                            .apply(RequestOptions.circleCropTransform())
                            .into(holder.profileImage);
                    holder.profileImage.setPadding(0, 0, 0, 0);
                }

                holder.nameText.setText(aData.getString("StuName"));

                // GRADELIST SETTING
                if (userSession.getUserType(M_ZzimStudentActivity.this) == 1 ? aData.getString("GrdFlgYn").equals("Y") : true) {
                    // Reached when the user type is not 1, or when it is 1 and GrdFlgYn is Y.
                    // Grade must parse as an int, or binding stops here.
                    holder.gradeText.setText(MemberSession.gradeLabel(
                            aData.getString("ClassGbn"),
                            Integer.parseInt(aData.getString("Grade"))
                    ));
                    holder.gradeText.setVisibility(View.VISIBLE);
                } else {
                    holder.gradeText.setVisibility(View.GONE);
                }

                // SPECIAL TEACHER SETTING
                if (userSession.getUserType(M_ZzimStudentActivity.this) == 1 ? aData.getString("SpeFlgYn").equals("Y") : true) {
                    // Reached under the same rule using SpeFlgYn. Even then, an empty
                    // SpecialTeachers value hides the line.
                    if (!TextUtils.isEmpty(aData.getString("SpecialTeachers"))) {
                        holder.teacherText.setVisibility(View.VISIBLE);
                        holder.teacherText.setText(aData.getString("SpecialTeachers"));
                    } else {
                        holder.teacherText.setVisibility(View.GONE);
                    }
                } else {
                    holder.teacherText.setVisibility(View.GONE);
                }

            } catch (Exception e) { e.printStackTrace(); }
            // Set outside the try so that a tap still maps to this row if binding failed.
            holder.position = position;
        }
        /**
         * Reads items on every call, so notifyDataSetChanged after replacing or appending items is
         * enough to refresh the list.
         */
        @Override
        public int getItemCount() { return items.length(); }
    }
}
