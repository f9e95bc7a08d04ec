/*
 * Shows the signed-in member's notices in a vertical list and opens one in NoticeDetailActivity
 * when its title row is tapped. onResume calls loadNotices, which sends request 104 with the
 * member and encryption keys through DownloadTask. onSuccess reverses the returned AlimDataList
 * into notices and refreshes the adapter. onComplete calls loadNotices again, so the loadState
 * counter moves past its single request and stops. The adapter and view holders read the shared
 * notices array directly by position, and any result from the detail screen resets loadState to 0
 * and fetches the list again.
 */
package net.garrafen.qube;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URLDecoder;

import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {
    /**
     * Checked by onClick so the close button is ignored while it is set; onComplete clears it.
     */
    private boolean             loading = false;

    private MemberSession       userSession;
    /**
     * Code of the request in flight; onSuccess parses a reply only when this is 104.
     */
    private int                 requestCode;
    /**
     * One-shot step counter for loadNotices: 0 sends the request and becomes 1, and the next call
     * turns 1 into -1. At -1 loadNotices does nothing until onActivityResult sets the counter back
     * to 0.
     */
    private int                 loadState = 0;          // -1- exit
    /**
     * Kept so cancelTask can stop the most recently started download.
     */
    private DownloadTask        task;

    private RecyclerView        noticeList;
    private NoticeAdapter       adapter;
    /**
     * Rows shown by the adapter, in the reverse of the server's order. It is only ever replaced as
     * a whole, so each replacement must be followed by notifyDataSetChanged.
     */
    private JSONArray           notices = new JSONArray();
    /**
     * Made visible when the list comes back null or empty, and hidden otherwise.
     */
    private TextView            emptyView;

    @Override
    public void onClick(View v) {
        if (loading)
            return;
        switch (v.getId()) {
            case R.id.ibtn_close :
                onBackPressed();
                break;
        }
    }

    /**
     * Holds one row's views. position is rewritten on every bind, so the click handler reads the
     * notice the row currently shows rather than the one it was first created for.
     */
    public class NoticeViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout titleFrame;
        public TextView     titleView;
        public TextView     dateView;
        public TextView     senderView;
        public TextView     contentView;

        public int          position = 0;

        public NoticeViewHolder(View itemView) {
            super(itemView);
            titleFrame = (LinearLayout) itemView.findViewById(R.id.ll_notice_title_frame);
            titleView = (TextView) itemView.findViewById(R.id.tv_notice_title);
            dateView = (TextView) itemView.findViewById(R.id.tv_notice_date);
            senderView = (TextView) itemView.findViewById(R.id.tv_notice_sender);
            LinearLayout contentFrame = (LinearLayout) itemView.findViewById(R.id.ll_notice_content);
            contentView = (TextView) itemView.findViewById(R.id.tv_notice_content);

            // Tapping the title opens the detail screen with the notice's fields as extras. A
            // missing key throws JSONException, which is logged, and nothing opens.
            titleFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject notice = notices.getJSONObject(position);
                        Intent intent = new Intent(getApplicationContext(), NoticeDetailActivity.class);
                        intent.putExtra("intent_alarm_detail_title", notice.getString("Title"));
                        intent.putExtra("intent_alarm_detail_content", notice.getString("Content"));
                        intent.putExtra("intent_alarm_detail_seq", notice.getInt("Seq"));
                        intent.putExtra("intent_alarm_detail_sender_key", notice.getString("SendKey"));
                        intent.putExtra("intent_alarm_detail_sender_name", notice.getString("SendNM"));
                        intent.putExtra("intent_alarm_detail_sender_image", notice.getString("SendImg"));
                        intent.putExtra("intent_alarm_detail_admin", notice.getString("AdminYN"));
                        // Request code 0 is not checked: onActivityResult reloads the list for
                        // every result, so a deletion made on the detail screen shows up here.
                        startActivityForResult(intent, 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public class NoticeAdapter extends RecyclerView.Adapter<NoticeViewHolder> {

        @Override
        public void onBindViewHolder(NoticeViewHolder holder, int position) {
            // Stored so the title click handler in NoticeViewHolder looks up this row.
            holder.position = position;
            // Cleared first because holders are recycled: if parsing below throws partway, the row
            // shows blanks instead of text left over from an earlier notice.
            holder.titleView.setText("");
            holder.contentView.setText("");
            holder.dateView.setText("");
            holder.senderView.setText("");
            try {
                JSONObject notice = notices.getJSONObject(position);

                // ViewYN "Y" picks the read background and any other value picks the not-read
                // colour. A missing key throws before any text is set, so the row stays blank.
                if (notice.getString("ViewYN").equals("Y")) {
                    // 공지 읽음 처리
                    holder.titleFrame.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.drawer_background));
                } else {
                    // 공지 읽음 처리 아니함
                    holder.titleFrame.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.alarm_not_read));
                }

                // URLDecoder turns '+' into a space and throws on a malformed '%' escape. The
                // catch below then leaves the rest of this row blank.
                holder.titleView.setText(URLDecoder.decode(notice.getString("Title"), "UTF-8"));
                // Decoded the same way as the title; an error here leaves the date and sender
                // blank but keeps the title.
                holder.contentView.setText(URLDecoder.decode(notice.getString("Content"), "UTF-8"));

                // RegDt is read as a date in its first ten characters, followed by a time whose
                // hour starts at index 14. The result is the dotted date plus a 24-hour HH:mm.
                String pDate = notice.getString("RegDt");
                // The first ten characters have '-' replaced by '.'; a RegDt shorter than ten
                // characters throws and leaves the date and sender blank.
                String date = pDate.substring(0, 10).replace("-", ".");
                // Hour and minute both come from splitting the text after index 14 on ':'; for
                // "3:07:00" there, hour is 3 and min is "07".
                int hour = Integer.parseInt(pDate.substring(14).split(":")[0]);
                String min = pDate.substring(14).split(":")[1];
                if (pDate.contains("오전")) {
                    if (hour == 12) hour = 0;   // 오전 12시는 00으로 표시
                    // Padded to two digits, so 9 becomes "09" and a 12 turned into 0 becomes "00".
                    date += " " + ((hour < 10) ? "0" + hour : "" + hour);
                } else {
                    // Any RegDt without "오전" lands here: hour 3 becomes 15 and 12 stays 12. Input
                    // hours 0 to 12 therefore already give two digits without padding.
                    if (hour != 12) hour += 12; // 오후 12시는 12로 표시
                    date += " " + hour;
                }
                date += ":" + min;
                holder.dateView.setText(date);

                boolean isAdmin = notice.getString("AdminYN").equals("Y");
                // Admin notices show a fixed sender label instead of SendNM.
                holder.senderView.setText(isAdmin ? "- 큐브관리자 -" : "- " + notice.getString("SendNM") + " -");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // The row count follows the current notices array, which is why every replacement of
            // it calls notifyDataSetChanged.
            return notices.length();
        }

        @Override
        public NoticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notice_list_in_item, parent, false);
            return new NoticeViewHolder(itemView);
        }

    }

    /**
     * Runs the step for the current loadState and then advances the counter. One resume or one
     * result therefore sends a single request 104, and the follow-up call from onComplete only
     * closes the sequence.
     */
    private void loadNotices() {
        if (loadState < 0)
            return;
        try {
            switch (loadState) {
                case 0 :
                    // Form-encoded body with the stored member key and encryption key, passed to
                    // DownloadTask as its parameter string.
                    StringBuffer mem_k = new StringBuffer();
                    mem_k.append("mem_key=" + userSession.getStoredMemKey(this))
                         .append("&enc_key=" + userSession.getEncKey(this));

                    // Set before executing, because onSuccess checks requestCode to treat the
                    // reply as the notice list.
                    requestCode = 104;
                    task = new DownloadTask(this, false, mem_k.toString());
                    task.execute(new String[]{ApiHelper.buildApiPath(requestCode)});
                    break;
                default :
                    loadState = -1;
                    break;
            }

            // Only non-negative states advance, so -1 stays put until onActivityResult resets it.
            if (loadState >= 0)
                loadState++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * cancel(true) also interrupts a running download; onComplete calls this after each request
     * ends.
     */
    public void cancelTask() {
        if (task != null)
            task.cancel(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        userSession = MemberSession.getInstance();

        ((ImageButton) findViewById(R.id.ibtn_close)).setOnClickListener(this);
        emptyView = (TextView) findViewById(R.id.tv_empty);

        noticeList = (RecyclerView) findViewById(R.id.rv_notice_list);
        // Tells the RecyclerView that its own size does not depend on the adapter contents, so
        // data changes do not force a relayout of the list view itself.
        noticeList.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        adapter = new NoticeAdapter();
        noticeList.setAdapter(adapter);
        noticeList.setLayoutManager(linearLayoutManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadNotices();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the detail screen, whatever its result code, restarts the load sequence
        // so changes made there are fetched.
        loadState = 0;
        loadNotices();
    }

    @Override
    public void onProgress(int progress, int complete) {

    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onSuccess(String result) {
        try {
            // Only request 104 is parsed. A ResultCode other than "0000" leaves the current list
            // and empty view untouched, and a parse failure is only logged.
            if (requestCode == 104) {
                JSONObject obj = new JSONObject(result);
                String resultCode = obj.getJSONObject("ResponseResult").getString("ResultCode");

                if (resultCode.equals("0000")) {
                    // A null list means no notices: the list is emptied and the empty view shown.
                    if (obj.isNull("AlimDataList")) {
                        notices = new JSONArray();
                        adapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        JSONArray rawArray = obj.getJSONArray("AlimDataList");
                        JSONArray sortedArray = new JSONArray();

                        // reverse the list order
                        for (int i = rawArray.length() - 1; i >= 0; i--)
                            sortedArray.put(rawArray.get(i));

                        // Assigned before notifyDataSetChanged so the adapter reads the new array;
                        // a reply of [A, B, C] is shown as C, B, A.
                        notices = sortedArray;
                        adapter.notifyDataSetChanged();

                        // An empty but non-null list is handled like the null case.
                        if (notices.length() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("NoticeActivity", "updateFromDownload e = " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onComplete() {
        // Cleared before loadNotices so later clicks are accepted again.
        loading = false;
        cancelTask();

        // Moves loadState from 1 to -1 once the request has finished, ending the sequence without
        // sending a second request.
        loadNotices();
    }

    @Override
    public void onError(String err) {

    }
}
