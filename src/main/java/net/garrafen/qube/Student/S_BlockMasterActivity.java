/*
 * Shows a server-supplied list of blocked masters and lets the member unblock each one or open a
 * master's profile. The activity serves as the DownloadCallback for its own DownloadTask.
 * sendRequest sets the requesting flag and the request code, onSuccess reads the reply by that
 * code (29 loads the list, 42 unblocks), and onComplete clears the flag. The masters list is
 * shared by the adapter, the row holders and the reply handler. An unblock stores the chosen row
 * in selectedMaster, and the reply removes that same object. The close button, the unblock buttons
 * and row taps all share one 500 ms click guard.
 */
package net.garrafen.qube.Student;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import net.garrafen.qube.AppUtils;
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
 * Lists the masters this member has blocked and lets each one be unblocked. Only one request runs
 * at a time, and requestCode decides how onSuccess reads the reply.
 */
public class S_BlockMasterActivity extends BaseActivity implements DownloadCallback<String> {

    /**
     * Draws rows straight from the masters list, so any change to that list needs a
     * notifyDataSetChanged call to show up.
     */
    public class BlockMasterAdapter extends RecyclerView.Adapter<MasterViewHolder> {
        @Override
        public int getItemCount() {
            return masters.size();
        }

        @Override
        public MasterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.s_block_master_list_in_item, parent, false);
            MasterViewHolder holder = new MasterViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(MasterViewHolder holder, int position) {
            JSONObject object;
            try
            {
                // The holder's click listeners are set once per holder, so each bind must refresh
                // this index for them to act on the row now shown.
                holder.position = position;
                object = masters.get(position);

                // getString throws if the key is absent, which skips the rest of this bind and
                // leaves the recycled views with their old content.
                String profileImage = object.getString("MemberImage");
                if(null != profileImage && 0 < profileImage.length())
                {
                    Glide.with(S_BlockMasterActivity.this).load(profileImage).apply(RequestOptions.circleCropTransform()).into(holder.profileImage);
                    // The 1dp padding is used only for a loaded photo; the bundled fallback image
                    // gets none.
                    holder.profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
                }
                else
                {
                    Glide.with(S_BlockMasterActivity.this).load(R.drawable.none_profile_02).apply(RequestOptions.circleCropTransform()).into(holder.profileImage);
                    holder.profileImage.setPadding(0, 0, 0, 0);
                }

                // 대학사
                String title1 = object.getString("UnivName");
                String title2 = object.getString("UnivClass");

                // 이름
                String name = object.getString("MasterName");

                // Shows "UnivName UnivClass" followed by the master name in the accent colour.
                // The two school fields and the name all go through %s.
                String txt = String.format("%s %s <font color='#7d97f8'>%s</font>", title1, title2, name);

                // Html.fromHtml turns the font tag into a coloured span instead of showing it as
                // literal text.
                holder.titleText.setText(Html.fromHtml(txt));

                // 일자
                String regDt = object.getString("RegDt");
                // RegDt is read as epoch milliseconds in a string; for example "0" gives
                // 1970.01.01, shown in the device's time zone.
                long stamp = Long.parseLong(regDt);
                Date date = new Date(stamp);
                holder.dateText.setText(dateFormat.format(date));
            }
            catch (Exception e)
            {
                // A malformed row is only logged, so one bad entry does not stop the other rows
                // from binding.
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds one row's views; its listeners are created once here and read the current row through
     * position.
     */
    public class MasterViewHolder extends RecyclerView.ViewHolder {
        public ImageView profileImage;
        public TextView titleText;
        public TextView dateText;
        public TextView unblockButton;

        public int position = 0;

        public MasterViewHolder(View itemView) {
            super(itemView);
            profileImage = (ImageView) itemView.findViewById(R.id.iv_profile_image);
            titleText = (TextView) itemView.findViewById(R.id.tv_profile_title_01);
            dateText = (TextView) itemView.findViewById(R.id.tv_block_date);
            unblockButton = (TextView) itemView.findViewById(R.id.tv_btn_unblock);
            unblockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long time = System.currentTimeMillis();
                    long gap = time - lastClickTime;
                    // The guard uses the activity-wide lastClickTime: a tap at 1000 ms followed by
                    // one at 1300 ms gives a gap of 300, so the second tap is ignored.
                    if(gap < 500) return;
                    lastClickTime = time;

                    // unbanMaster checks the requesting flag itself, so this path does not repeat
                    // that check.
                    unbanMaster(position);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long time = System.currentTimeMillis();
                    long gap = time - lastClickTime;
                    if(gap < 500) return;
                    lastClickTime = time;

                    // Opening a profile is blocked while a request is in flight, just as the close
                    // button is.
                    if(requesting) return;

                    try
                    {
                        JSONObject object = masters.get(position);

                        Intent intent = new Intent(S_BlockMasterActivity.this, S_MasterViewActivity.class);
                        intent.putExtra("intent_member_key", object.getString("MasterKey"));

                        // 전문선생님 여부
                        if(object.getString("UnivClass").equals("전문 선생님"))
                        {
                            // This flag is set only when UnivClass exactly matches the literal
                            // above; it is never set to false.
                            intent.putExtra("intent_is_special_teacher", true);
                        }

                        // 264 is the request code under which the profile screen's result comes
                        // back.
                        startActivityForResult(intent, 264);

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private MemberSession session;

    private RecyclerView masterList;
    private BlockMasterAdapter adapter;

    private TextView emptyText;

    /**
     * Formats the block date as year.month.day, for example 2020.01.31.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

    /**
     * Replaced as a whole when the list loads and changed in place when an unblock succeeds.
     */
    private ArrayList<JSONObject> masters = new ArrayList<JSONObject>();

    /**
     * Shared by every clickable control here, so a tap on any one of them counts toward the 500 ms
     * guard of the others.
     */
    private long lastClickTime = 0;

    // 현재 데이터 요청중인지
    private boolean requesting = false;

    // 현재 데이터 요청번호
    private int requestCode = 0;

    // 차단 해제할 때 선택한 마스터 객체
    private JSONObject selectedMaster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_block_master);

        // The session supplies the encryption key and member key that both requests send.
        session = MemberSession.getInstance();

        findViewById(R.id.ibtn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long time = System.currentTimeMillis();
                long gap = time - lastClickTime;
                if(gap < 500) return;
                lastClickTime = time;

                // 로딩중이면 취소할 수 없도록 함
                if(requesting)
                {
                    return;
                }

                onBackPressed();
            }
        });


        masterList = (RecyclerView) findViewById(R.id.rv_master_list);
        // setHasFixedSize only tells RecyclerView that content changes do not resize the list view
        // itself.
        masterList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        adapter = new BlockMasterAdapter();
        masterList.setAdapter(adapter);
        masterList.setLayoutManager(layoutManager);

        emptyText = (TextView) findViewById(R.id.tv_master_list_none);



        // 차단 목록 요청
        fetchBanList();
    }

    /**
     * At 0 the list has not been requested yet, at 1 one request has been sent, and at -1 further
     * fetches are switched off.
     */
    private int retryCount = 0;

    private DownloadTask requestTask;

    /**
     * Runs once from onCreate and again from every onComplete. Tracing it: the first call sends
     * request 29 and raises retryCount to 1. The onComplete after that reply finds 1 and sets it
     * to -1. Every later call then returns at once, so an unblock reply does not fetch the list
     * again.
     */
    private void fetchBanList()
    {
        // 무한 루프로 돌리려고 하는 행위인지 아닌지 판단
        if(retryCount < 0) return;

        try
        {
            // 최초 실행 때만 API 호출
            if(retryCount == 0)
            {
                JSONObject json = new JSONObject();
                json.put("enc_key", session.getEncKey(this));
                json.put("mem_key", session.getStoredMemKey(this));

                sendRequest(29, json);
            }
            else
            {
                // 실패한 횟수가 늘어난 순간부터는 더이상의 retry를 시도하지 않음
                retryCount = -1;
                return;
            }

            // The guard keeps the -1 state from being counted upward again.
            if(0 <= retryCount) retryCount++;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    public void onProgress(int progress, int status) 
    {
        // 필요시 처리 여기...
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        // The active network is null when the device has no connection; that value is passed back
        // to the caller as it is.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo;
    }

    /**
     * cancel(true) asks the task to stop and may interrupt its running thread.
     */
    public void cancelRequest()
    {
        if(null != requestTask) {
            requestTask.cancel(true);
        }
    }

    @Override
    public void onComplete() 
    {
        // Clearing the flag here, and not in onSuccess, lets later requests start whether the
        // reply was good or not.
        requesting = false;

        cancelRequest();

        // The retryCount states decide whether this call fetches anything.
        fetchBanList();

    }

    private void sendRequest(int reqcode, JSONObject body)
    {
        // A call made while another request is running is dropped without notice, not queued.
        if(!requesting)
        {
            // Makes sure no earlier task is left running before the new one is made.
            cancelRequest();

            requesting = true;
            // Stored before execute so that onSuccess parses the reply by the code of the request
            // that produced it.
            requestCode = reqcode;

            // The body is handed to the task, and the URL path is built from the request code.
            requestTask = new DownloadTask(this, body);
            requestTask.execute(ApiHelper.buildApiPath(requestCode));
        }
    }

    @Override
    public void onSuccess(String data)
    {
        try
        {
            // The reply wraps its real payload as a JSON string under "d", so that string is
            // parsed a second time below.
            data = new JSONObject(data).getString("d");
            JSONObject json;
            String str;
            switch (requestCode)
            {
                case 29:
                    // For the list reply, ResultCode sits inside ResponseResult; for the unblock
                    // reply it is at the top level.
                    json = new JSONObject(data);
                    JSONObject responseResult = json.getJSONObject("ResponseResult");
                    str = responseResult.getString("ResultCode");
                    if(str.equals("0000"))
                    {

                        // 배열이 있는 경우만 처리함
                        if(json.has("MyBanMasterList"))
                        {
                            JSONArray jarr = json.getJSONArray("MyBanMasterList");
                            if(0 < jarr.length())
                            {
                                // An empty array leaves the current list as it is instead of
                                // replacing it.
                                masters = AppUtils.toJsonObjectList(jarr);
                            }

                            // The view is refreshed even when the list was kept, so the
                            // empty-state text can still be shown.
                            adapter.notifyDataSetChanged();

                            if(0 < masters.size())
                            {
                                emptyText.setVisibility(View.GONE);
                                masterList.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                masterList.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else
                    {
                        // The same network error message is shown whenever ResultCode is not
                        // "0000".
                        Toast.makeText(this , R.string.error_network, Toast.LENGTH_LONG).show();
                    }

                    break;






                case 42:
                    json = new JSONObject(data);
                    // "0000" means success here as well.
                    str = json.getString("ResultCode");
                    if(str.equals("0000"))
                    {
                        // This removes the same object that unbanMaster took from the list, so the
                        // row that was tapped is the one that goes.
                        masters.remove(selectedMaster);

                        adapter.notifyDataSetChanged();

                        if(0 < masters.size())
                        {
                            emptyText.setVisibility(View.GONE);
                            masterList.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            masterList.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                        }

                        // Tells the calling screen that the block list has changed.
                        setResult(Activity.RESULT_OK);
                    }
                    else
                    {
                        Toast.makeText(this , R.string.error_network, Toast.LENGTH_LONG).show();
                    }

                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String message)
    {

    }

    // 차단 해제
    private void unbanMaster(int position)
    {
        try
        {
            // Only one unblock can run at a time, so selectedMaster cannot be overwritten before
            // its reply arrives.
            if(requesting) return;

            // An index that is out of range throws here and is only logged.
            selectedMaster = masters.get(position);
            requestUnban(selectedMaster);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void requestUnban(JSONObject master)
    {
        try
        {
            JSONObject reqData = new JSONObject();
            JSONObject param = new JSONObject();

            param.put("mem_key", session.getStoredMemKey(this));
            // The request asks the server to set the ban flag to "N" for this member's target,
            // marked with TargetFlg "M"; the master is named by its MasterKey.
            param.put("TargetFlg", "M");
            param.put("TargetMemKey", master.getString("MasterKey"));
            param.put("BanYn", "N");

            reqData.put("requestBanMember", param);

            // Unlike the list request, this body nests its fields under requestBanMember and sends
            // no enc_key.
            sendRequest(42, reqData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
