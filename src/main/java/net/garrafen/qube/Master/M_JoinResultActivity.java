/*
 * Shows the outcome of a membership join on one screen. onCreate picks one of five states from an
 * intent flag or from the member type code stored in MemberSession. Two of the states start a
 * network request through DownloadTask, and the response comes back through the DownloadCallback
 * methods, where the stored requestCode decides how onSuccess parses it. While the requesting flag
 * is set, the button and new loads are ignored; onComplete clears it. The next button and the back
 * key both go through goNext, which either shows the event dialog, whose dismissal opens
 * MainActivity, or resets the user type and returns to MainActivity.
 */
package net.garrafen.qube.Master;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MainActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONObject;

public class M_JoinResultActivity extends BaseActivity implements JoinEventDialogFragment.DismissListener, DownloadCallback<String> {

	/**
	 * Screen state from 0 to 4. It starts at 2, so a stored type code other than 3, 4, 5 or 6
	 * falls through to the completion screen.
	 */
	private int joinState = 2;
	private LinearLayout rejectFrame;
	private TextView rejectNote;
	/**
	 * Time of the last accepted button or back press, used to drop presses that come within 500 ms
	 * of it.
	 */
	private long lastclicktime = 0;
	private MemberSession prefs;
	
	private DownloadTask requestTask;
	/**
	 * True from sending a request until onComplete runs; while it is set, the next button and both
	 * load methods return at once.
	 */
	private boolean requesting = false;
	/**
	 * Tells onSuccess which request the pending response belongs to, so it must be set before
	 * execute is called.
	 */
	private int requestCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_m_join_result);		
		
		TextView txtTitle = (TextView)findViewById(R.id.tv_title);
		TextView txtContent = (TextView)findViewById(R.id.tv_description);
		
		rejectFrame = (LinearLayout)findViewById(R.id.ll_reject_frame);
		rejectFrame.setVisibility(View.GONE);		
		rejectNote = (TextView)findViewById(R.id.tv_reject_note);
		
		prefs = MemberSession.getInstance();
		
		Intent intent = getIntent();
		// An intent carrying intent_join_first takes precedence over the stored type code; if the
		// extra is present but false, joinState keeps its default of 2.
		if (intent == null || intent.hasExtra("intent_join_first") == false) {
			int typeCode = prefs.getMemberTypeCode(this);
			if (typeCode == 4) { // 승인 대기인 경우
				joinState = 1;
			} else if (typeCode == 5) { // 튕김
				joinState = 3;
			} else if (typeCode == 3) { // 가입 완료

				joinState = 2;
			} else if (typeCode == 6) { // 휴강생
				joinState = 4;
			}
		} else {
			if (intent.getBooleanExtra("intent_join_first", false)) {
				joinState = 0; // 최초 가입.
			}
		}
		
		String strContent = "";
		switch(joinState) {
		case 0: //가입 신청 응답
			txtTitle.setText(R.string.activity_m_join_result_request);
			strContent = getString(R.string.activity_m_join_result_request_description);
			txtContent.setText(Html.fromHtml(strContent));
			break;
		case 1: // 가입 승인 대기
			txtTitle.setText(R.string.activity_m_join_result_wait);
			strContent = getString(R.string.activity_m_join_result_wait_description);
			txtContent.setText(Html.fromHtml(strContent));
			break;
		case 2: // 가입 완료
			txtTitle.setText(R.string.activity_m_join_result_complete);
			txtContent.setText("");
			// This also sends request 52, whose success sets the user type and opens MainActivity
			// by itself, without waiting for the button.
			loadCompletion(); //완료 통보.
			break;
		case 3: // 가입 거절
			// The reason arrives later; rejectFrame stays hidden until onSuccess fills rejectNote.
			loadRejectReason();
			txtTitle.setText(R.string.activity_m_join_result_reject);
			txtContent.setText(R.string.activity_m_join_result_reject_description);
			break;
		case 4: //휴강 안내.
			txtTitle.setText(R.string.activity_m_join_result_suspension);
			// The register and coupon codes are read as epoch milliseconds; a non-numeric value
			// throws NumberFormatException here.
			Date startDate = new Date(Long.parseLong(prefs.getRegisterCode()));
			Date endDate = new Date(Long.parseLong(prefs.getCouponCode()));
			
			SimpleDateFormat sf = new SimpleDateFormat("yyyy년 MM월 dd일", Locale.getDefault());
			String startTime = sf.format(startDate); 
			String endTime = sf.format(endDate);

			// The reason and both formatted dates are joined with line breaks and a bold notice,
			// then rendered through Html.fromHtml.
			strContent = "<br>- 사유 : " + prefs.rejectReason + "<br>"
					+ "- 기간 : " + startTime + " ~ " + endTime + "<br><br><br>"
					+ "<b>활동 정지 기간에는 큐브 서비스 이용이 불가합니다.</b>";
			
			txtContent.setText(Html.fromHtml(strContent));
		}
		
		LinearLayout btnNext = (LinearLayout)findViewById(R.id.ll_btn_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps under 500 ms apart are dropped: with a previous tap at 700 ms, a tap at
				// 1000 ms (300 ms later) is ignored and one at 1300 ms passes.
				if (System.currentTimeMillis() - lastclicktime< 500) {
					return;
				}
				lastclicktime = System.currentTimeMillis();

				// While a request is pending the button does nothing, so the screen can't be left
				// before the response arrives.
				if (requesting) {
					return;
				}
				
				goNext();
			}
		});
	}

	private void goNext() {

		// Only the completion state shows the dialog. Every other state sets user type 0 and opens
		// MainActivity with FLAG_ACTIVITY_CLEAR_TOP, then finishes this screen.
		if (joinState == 2) {
			JoinEventDialogFragment mDialogFragment = new JoinEventDialogFragment();
			mDialogFragment.setListener(M_JoinResultActivity.this);
			mDialogFragment.show(getFragmentManager(), "");
		} else {
			prefs.setUserType(this, 0);
			Intent intent = new Intent(M_JoinResultActivity.this,
					MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			M_JoinResultActivity.this.finish();
		}
		
	}

	private void loadRejectReason(){
		if (requesting) {
			return;
		}
		
		// Cancels any earlier task so that only one request's response reaches onSuccess.
		cancelRequest();
		
		try {
			
			requesting = true;
			requestCode = 43;
			
			JSONObject params = new JSONObject();
			params.put("enc_key", prefs.getEncKey(this));
			params.put("mem_key", prefs.getStoredMemKey(this));
			// The task sends enc_key and mem_key to the path built from the request code; the
			// result reaches onSuccess or onError.
			requestTask = new DownloadTask(this, params);
			requestTask.execute(ApiHelper.buildApiPath(requestCode));	
			
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadCompletion() {
		if (requesting) {
			return;
		}
		
		cancelRequest();
		
		try {
			
			requesting = true;
			requestCode = 52;
			
			JSONObject params = new JSONObject();
			params.put("enc_key", prefs.getEncKey(this));
			params.put("mem_key", prefs.getStoredMemKey(this));
			requestTask = new DownloadTask(this, params);
			requestTask.execute(ApiHelper.buildApiPath(requestCode));	
			
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onComplete() {
		// Clearing the flag here re-enables the next button and allows another load.
		requesting = false;
		cancelRequest();		
	}

	@Override
	public void onProgress(int progress, int percent) {
	}

	@Override
	public NetworkInfo getNetworkInfo() {
		// Lets DownloadTask check connectivity; getActiveNetworkInfo returns null when no network
		// is active.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	@Override
	public void onError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();		
	}

	@Override
	public void onSuccess(String result) {
		
		try {
			JSONObject data = new JSONObject(result);
			// The response carries a JSON string in field "d", which each request case parses
			// again.
			String body = data.getString("d");
			
			JSONObject angleBracketResultEntry = null;
			int ngelBracketCode = -100;
			String reason = "";
			
			switch (requestCode) {
			
			case 43 :
				
				JSONObject json = new JSONObject(body);
				angleBracketResultEntry = json.getJSONObject("ResponseResult");
			    ngelBracketCode = Integer.parseInt(angleBracketResultEntry.getString("ResultCode"));
			    
			    // Result code 0 shows the reason in the reject frame. Any other code, or a missing
			    // field that throws, ends in a failure toast.
			    if (ngelBracketCode == 0) {
			    	
			    	reason = json.getString("Reason");
			    	
			    	rejectNote.setText(reason);
			    	rejectFrame.setVisibility(View.VISIBLE);
			    	
			    } else {
			    	Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
			    }
			    break;

			case 52 :
				
				// Marks the member as type 2 with type name "M" before opening MainActivity, the
				// same steps onDismissed takes.
				prefs.setUserType(this, 2);
				prefs.setMemberTypeName(this, "M");
			    Intent intent = new Intent(M_JoinResultActivity.this, MainActivity.class);
			    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(intent);
			    break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * cancel(true) may interrupt a running task; it does nothing when no task has been started
	 * yet.
	 */
	public void cancelRequest() {
		if (requestTask != null) {
			requestTask.cancel(true);
		}
	}

	@Override
	public void onDismissed() {
		prefs.setUserType(this, 2);
		prefs.setMemberTypeName(this, "M");
	    Intent intent = new Intent(M_JoinResultActivity.this, MainActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		
		// The back key uses the same 500 ms guard and goNext, so it never just closes the screen;
		// unlike the button, it does not check requesting.
		if (System.currentTimeMillis() - lastclicktime< 500) {
			return;
		}
		lastclicktime = System.currentTimeMillis();
		
		goNext();
		
	}

}
