/*
 * Shows the member's ticket usage history and current counts. onCreate builds the list with a
 * footer total, shows the counts already cached in MemberSession, registers a local broadcast
 * receiver and requests API 33. onSuccess stores the returned free, paid and total counts in the
 * session, replaces usedList and refreshes the count cells and the adapter. retryCount allows one
 * request per round: onComplete calls requestTicketList again, which sets retryCount to -1 and
 * stops. Only a broadcast on the receiver's action resets it to 0 for a new round.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class S_TicketUsedActivity extends BaseActivity implements DownloadCallback<String> {

	/**
	 * This view lives in the list footer and is looked up from the inflated footer in onCreate,
	 * before updateTicketCounts first runs.
	 */
	private TextView totalView;
	private ListView ticketListView;
	/**
	 * Starts empty, so the list shows no rows until a successful reply replaces it.
	 */
	private JSONArray usedList = new JSONArray();
	private TicketUsedAdapter adapter;
	private MemberSession user;

	/**
	 * A value of 0 allows a send, 1 means this round's request went out, and -1 blocks further
	 * requests until WifiReceiver resets it to 0.
	 */
	private int retryCount = 0;
	/**
	 * True from requestData until onComplete; while it is true, requestData ignores new calls.
	 */
	private boolean requesting = false;
	/**
	 * Lets onSuccess know which API the reply belongs to; only 33 is parsed.
	 */
	private int requestCode;
	private DownloadTask apiTask;
	/**
	 * The pay cell shows the question count, which onSuccess fills from NotFreeCpnCnt. The free
	 * cell shows the answer count, filled from FreeCpnCnt. Values get a "Q" suffix, e.g. 12
	 * becomes "12Q". totalView must already be assigned.
	 */
	private void updateTicketCounts() {
		TextView ticketPay = (TextView) findViewById(R.id.tv_table_01_pay);
		TextView ticketFree = (TextView) findViewById(R.id.tv_table_01_free);
		TextView total = (TextView) findViewById(R.id.tv_table_01_total);

		ticketPay.setText(String.format("%dQ", user.getQuestionCount()));
		ticketFree.setText(String.format("%dQ", user.getAnswerCount()));
		total.setText(String.format("%dQ", user.getTicketCount(this)));
		totalView.setText(String.format("%dQ", user.getTicketCount(this)));
	}

	private void requestTicketList() {
		if (retryCount < 0) {
			return;
		}

		try {

			if (retryCount != 0) { // 자동 재시도안함
				// The second call of a round comes from onComplete, so further requests are
				// blocked here.
				retryCount = -1;
			} else {
				JSONObject body = new JSONObject();
				body.put("enc_key", user.getEncKey(this));
				body.put("mem_key", user.getStoredMemKey(this));
				requestData(33, body);
			}

			// Skipped after the -1 above, so -1 stays; after a send, 0 becomes 1.
			if (retryCount >= 0) {
				retryCount++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void requestData(int requestCode, JSONObject body) {
		if (!requesting) {
			// Cancels the previous task, if any, before apiTask is replaced, because only the
			// newest task can be cancelled later.
			cancelRequest();
			requesting = true;
			this.requestCode = requestCode;
			apiTask = new DownloadTask(this, body);
			apiTask.execute(ApiHelper.buildApiPath(this.requestCode));
		}
	}

	public void cancelRequest() {
		if (apiTask != null) {
			apiTask.cancel(true);
		}
	}

	@Override
	public void onProgress(int progressCode, int percent) {
	}

	@Override
	public void onComplete() {
		// requesting is cleared before the follow-up call; with retryCount at 1, that call only
		// sets it to -1 and sends nothing.
		requesting = false;
		cancelRequest();

		requestTicketList();
	}

	@Override
	public NetworkInfo getNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo;
	}

	@Override
	public void onError(String message) {
	}

	@Override
	public void onSuccess(String resultString) {
		try {
			JSONObject obj = new JSONObject(resultString);
			// The reply carries its payload as a JSON string under "d", which is parsed a second
			// time below.
			String strResult = obj.getString("d");

			if (requestCode == 33) {
				JSONObject response = new JSONObject(strResult);
				JSONObject responseResult = response.getJSONObject("ResponseResult");

				String resultCode = responseResult.getString("ResultCode");
				// Any other code leaves the cached counts and the list unchanged and only shows a
				// long toast.
				if (resultCode.equals("0000")) {

					// 무료변환수량
					int answerCount = response.getInt("FreeCpnCnt");
					user.setAnswerCount(answerCount);
					// 유료변환수량
					int questionCount = response.getInt("NotFreeCpnCnt");
					user.setQuestionCount(questionCount);
					// 보유수량 합계
					int totalCount = response.getInt("TotolCpnCnt");
					user.setTicketCount(this, totalCount);

					// 리스트
					usedList = response.getJSONArray("QstCpnUseList");

					// updateTicketCounts reads back the values just stored in the session, so the
					// cells and footer match this reply.
					updateTicketCounts();
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
							"\ub124\ud2b8\uc6cc\ud06c \uc694\uccad\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc\ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.",
							Toast.LENGTH_LONG).show();
				}
			}

		} catch (Exception e) {
			// A malformed reply or a missing key is only logged; counts stored before the failing
			// key stay changed in the session.
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View footer;

		setContentView(R.layout.activity_s_ticket_used);

		ImageButton closeBtn = (ImageButton) findViewById(R.id.ibtn_close);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		user = MemberSession.getInstance();

		ticketListView = (ListView) findViewById(R.id.lv_used_list);
		// Inflated with no parent and attached to the list only by addFooterView below.
		footer = getLayoutInflater().inflate(R.layout.s_ticket_used_list_in_footer, null, false);
		totalView = (TextView) footer.findViewById(R.id.tv_item_total);

		// Shows the session's cached counts before any network reply arrives.
		updateTicketCounts();

		adapter = new TicketUsedAdapter();
		ticketListView.setAdapter(adapter);
		ticketListView.addFooterView(footer);

		IntentFilter intentFilter = new IntentFilter();
		// Registered through LocalBroadcastManager, so only in-app broadcasts with this action
		// restart the request.
		intentFilter.addAction("net.garrafen.qube.WifiReceiver");

		wifiReceiver = new WifiReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(wifiReceiver, intentFilter);

		requestTicketList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (wifiReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(wifiReceiver);
		}
		cancelRequest();
	}

	class TicketUsedAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The footer is not counted here; ListView adds it after these rows.
			return usedList.length();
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

			// Recycled rows are reused and all three fields are set again below, unless parsing
			// throws part-way through.
			if (convertView == null) {
				convertView = LayoutInflater.from(S_TicketUsedActivity.this).inflate(R.layout.s_ticket_used_list_in_item, parent, false);
			}

			TextView date = (TextView) convertView.findViewById(R.id.tv_item_date);
			TextView note = (TextView) convertView.findViewById(R.id.tv_item_note);
			TextView volume = (TextView) convertView.findViewById(R.id.tv_item_count);

			try {
				JSONObject obj = usedList.getJSONObject(position);
				date.setText(obj.getString("UseDt"));
				note.setText(obj.getString("UseMsg"));
				int amount = obj.getInt("QstCnt");

				// For example, a QstCnt of -3 is shown as "-3Q".
				volume.setText(String.format("%dQ", amount));
				// Positive amounts use ticket_buy, while zero and negative amounts use
				// ticket_used.
				volume.setTextColor(amount > 0 ? ContextCompat.getColor(S_TicketUsedActivity.this, R.color.ticket_buy) : ContextCompat.getColor(S_TicketUsedActivity.this, R.color.ticket_used));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

	private WifiReceiver wifiReceiver;
	class WifiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Starts a new round; if a request is still running, requestData skips the send, but
			// retryCount still rises to 1.
			retryCount = 0;
			requestTicketList();
		}
	}
}
