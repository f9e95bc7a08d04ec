/*
 * Lists a member's unused question tickets, each with purchase date, type, note, count and expiry
 * date, and lets the user re-sort them by purchase or expiry date. onCreate wires up the list and
 * runs runLoadStep, which sends one request through requestTickets. onSuccess parses the reply
 * into the tickets list that TicketAdapter reads. A local broadcast with the WifiReceiver action
 * resets the load state and runs the request again. The loading flag is set when a request starts
 * and cleared in onComplete; while it is set, a second request and the sort buttons are blocked.
 */
package net.garrafen.qube.Student;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S_TicketUnUsedActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {

    private TicketUnusedReceiver receiver;
    private DownloadTask task;
    private int apiCode;
    private MemberSession session;

    private ListView listView;
    private TicketAdapter adapter;

    /**
     * Raw array from the last successful reply; tickets holds the same objects as a list so
     * Collections.sort can reorder them.
     */
    private JSONArray ticketArray = new JSONArray();
    private ArrayList<JSONObject> tickets = new ArrayList<>();

    /**
     * Used for both the purchase and expiry columns, in a two-digit-year form with the device
     * locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd", Locale.getDefault());
    /**
     * Each flag is flipped before re-sorting by its column; while a flag is true the comparator
     * multiplier is -1, so larger strings come first.
     */
    private boolean buyDateAscending = true;
    private boolean expiredDateAscending = true;

    private boolean loading = false;
    /**
     * Step 0 sends the ticket request; the onComplete after it moves to step 1, which sets -1 and
     * stops.
     */
    private int loadState = 0;

    class TicketAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tickets.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View itemView;
            if(convertView == null){
                itemView = LayoutInflater.from(S_TicketUnUsedActivity.this).inflate(R.layout.s_ticket_un_used_list_in_item, parent, false);
            } else {
                itemView = convertView;
            }

            TextView dateText = (TextView)itemView.findViewById(R.id.tv_item_date);
            TextView typeText = (TextView)itemView.findViewById(R.id.tv_item_type);
            TextView noteText = (TextView)itemView.findViewById(R.id.tv_item_note);
            TextView countText = (TextView)itemView.findViewById(R.id.tv_item_count);
            TextView expiredText = (TextView)itemView.findViewById(R.id.tv_item_expired);

            try {
                JSONObject root = tickets.get(position);

                String PayDt = root.getString("PayDt");
                // PayDt arrives as a string; new Date(long) reads the parsed value as milliseconds
                // since the epoch.
                long payDt = Long.parseLong(PayDt);
                Date date = new Date(payDt);
                dateText.setText(dateFormat.format(date));

                String FreeGbn = root.getString("FreeGbn");
                typeText.setText(FreeGbn);

                noteText.setText(root.getString("BuyMsg"));

                int QstCpnCnt = root.getInt("QstCpnCnt");
                // A count of 5 is shown as 5Q.
                countText.setText(String.format("%dQ", QstCpnCnt));

                // Rows whose FreeGbn equals this fixed label get the ticket_total colour; every
                // other row is set to white, so a reused view loses the colour.
                if(FreeGbn.equals("유료")) {
                    itemView.setBackgroundColor(ContextCompat.getColor(S_TicketUnUsedActivity.this,R.color.ticket_total));
                } else {
                    itemView.setBackgroundColor(ContextCompat.getColor(S_TicketUnUsedActivity.this,android.R.color.white));
                }

                String ExpDt = root.getString("ExpDt");
                long expDt = Long.parseLong(ExpDt);
                Date expDate = new Date(expDt);
                expiredText.setText(dateFormat.format(expDate));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return itemView;
        }
    }

    // Runs the next initial loading step; a negative state means loading is finished.
    private void runLoadStep() {
        if (loadState < 0) return;
        try {
            switch (loadState) {
                case 0: {
                    JSONObject param = new JSONObject();
                    param.put("enc_key", session.getEncKey(this));
                    param.put("mem_key", session.getStoredMemKey(this));
                    requestTickets(34, param);
                }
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
     * Sends item as the request body to the path built from api, and records api in apiCode so
     * onSuccess knows how to read the reply. Returns without sending while another request is
     * running.
     */
    private void requestTickets(int api, JSONObject item) {
        if (loading) return;
        cancelTask();
        loading = true;
        apiCode = api;
        task = new DownloadTask(this, item);
        task.execute(ApiHelper.buildApiPath(apiCode));
    }

    public void cancelTask() {
        if (task != null) task.cancel(true);
    }

    @Override
    public void onComplete() {
        loading = false;
        cancelTask();
        runLoadStep();
    }

    @Override
    public void onProgress(int progressCode, int percentComplete) {
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo;
    }

    @Override
    public void onError(String str) {
    }

    @Override
    public void onSuccess(String str) {
        try {
            JSONObject response = new JSONObject(str);
            // The reply wraps a second JSON document as the string field d, so it is parsed twice.
            String d = response.getString("d");
            if (apiCode == 34) {
                JSONObject root = new JSONObject(d);
                // Only ResultCode 0000 replaces the list; any other code shows the failure toast
                // and keeps the current rows.
                if (root.getJSONObject("ResponseResult").getString("ResultCode").equals("0000")) {
                    this.ticketArray = root.getJSONArray("CpnExpDtlList");
                    // Cleared before filling so a reload from the broadcast replaces the rows
                    // instead of adding to them.
                    tickets.clear();
                    for(int i = 0; i < ticketArray.length(); ++i) {
                        tickets.add(ticketArray.getJSONObject(i));
                    }
                    // The fresh list is sorted by PayDt with the current buyDateAscending value,
                    // so a reload keeps the purchase-date direction last chosen even if the user
                    // had sorted by expiry date.
                    Collections.sort(tickets, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject lhs, JSONObject rhs) {
                            try {
                                int result = buyDateAscending ? -1 : 1;
                                String PayDt1 = lhs.getString("PayDt");
                                String PayDt2 = rhs.getString("PayDt");
                                // PayDt values are compared as strings, not numbers. With the flag
                                // true, 1600000000000 against 1500000000000 gives a positive
                                // compareTo, and times -1 that becomes negative, so the later
                                // value comes first.
                                return result * PayDt1.toLowerCase().compareTo(PayDt2.toLowerCase());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }
                    });
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        // Sort header clicks are ignored while loading; the close button still works. Unlike
        // some other screens, there is no time-based throttle here.
        if(loading && v.getId() != R.id.ibtn_close) return;
        switch(v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;

            case R.id.ll_btn_buy_date: {
                // The first tap turns the flag false, so the multiplier becomes 1 and smaller
                // purchase values come first; the next tap reverses it again.
                buyDateAscending = !buyDateAscending;
                Collections.sort(tickets, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs) {
                        try {
                            int result = buyDateAscending ? -1 : 1;
                            String PayDt1 = lhs.getString("PayDt");
                            String PayDt2 = rhs.getString("PayDt");
                            return result * PayDt1.toLowerCase().compareTo(PayDt2.toLowerCase());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });
                adapter.notifyDataSetChanged();
            }
            break;

            case R.id.ll_btn_expired_date: {
                // Works like the purchase column but on ExpDt; the two columns keep separate
                // flags, so each sort starts from its own last direction.
                expiredDateAscending = !expiredDateAscending;
                Collections.sort(tickets, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs) {
                        try {
                            int result = expiredDateAscending ? -1 : 1;
                            String ExpDt1 = lhs.getString("ExpDt");
                            String ExpDt2 = rhs.getString("ExpDt");
                            return result * ExpDt1.toLowerCase().compareTo(ExpDt2.toLowerCase());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });
                adapter.notifyDataSetChanged();
            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_ticket_un_used);
        session = MemberSession.getInstance();

        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.ll_btn_buy_date).setOnClickListener(this);
        findViewById(R.id.ll_btn_expired_date).setOnClickListener(this);

        listView = (ListView)findViewById(R.id.lv_un_used_list);
        adapter = new TicketAdapter();
        listView.setAdapter(adapter);

        // Added as a list footer, so it scrolls after the last ticket and is not counted by
        // TicketAdapter.getCount.
        View footer = getLayoutInflater().inflate(R.layout.s_ticket_un_used_list_in_footer, null, false);
        listView.addFooterView(footer);

        IntentFilter filter = new IntentFilter();
        filter.addAction("net.garrafen.qube.WifiReceiver");
        receiver = new TicketUnusedReceiver();
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach it;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        runLoadStep();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any running request before the receiver registered in onCreate is removed.
        cancelTask();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    class TicketUnusedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resetting loadState to 0 lets runLoadStep send the ticket request again. If a
            // request is still running, requestTickets returns without sending, and the state
            // still advances.
            loadState = 0;
            runLoadStep();
        }
    }
}
