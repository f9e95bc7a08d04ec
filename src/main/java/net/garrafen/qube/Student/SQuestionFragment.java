/*
 * Offers three ways to ask a question: a camera photo, gallery images, or text only. A click
 * records the choice in pendingAction. If tickets remain it opens the choice at once; if none
 * remain it shows EmptyTicketDialog instead. That dialog's onSelected either sends the user to the
 * store or event page, or resumes the pending choice. Camera and gallery results that carry image
 * paths are forwarded to S_QuestionSendActivity. On each resume the host's onReset runs, and
 * subscription logins also refresh the stored VIP flag from the server.
 */
package net.garrafen.qube.Student;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import net.garrafen.qube.Contact1to1Activity;
import net.garrafen.qube.EventCallback;
import net.garrafen.qube.Media.CameraActivity;
import net.garrafen.qube.Media.GalleryGridActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.MessageDialog.ButtonClickListener;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.Store.StoreActivity;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQuestionFragment extends Fragment implements View.OnClickListener, EmptyTicketDialog.EmptyTicketListener{
	private LinearLayout pictureButton;
	private LinearLayout galleryButton;
	private LinearLayout textButton;
	
	private int pendingAction = 0;	// 1: camera, 2: gallery, 3: text
	/**
	 * Host activity. It is set in onAttach and cleared in onDetach, and onResume calls onReset on
	 * it.
	 */
	private EventCallback hostListener = null;
	/**
	 * Time of the last accepted click in milliseconds. onClick drops any click that comes within
	 * 500 ms of it.
	 */
	private long lastClickTime = 0;	// 도배 방지
	
	private DownloadTask requestTask;
	/**
	 * True while a VIP request is in flight. loadVipStatus sends nothing while it is set, and
	 * onComplete clears it.
	 */
	private boolean requesting = false;
	private DownloadCallback<String> requestCallback = new DownloadCallback<String>() {
		@Override
		public void onProgress(int progress, int total) {}
		
		@Override
		public void onError(String message) {}
		
		@Override
		public void onSuccess(String result) {
			// Only result code 0000 updates the session, storing VIP_FLG from the first aData
			// entry. A null result or any parse error leaves the stored flag as it was.
			if(result != null) {
				try {
					JSONObject jObj = new JSONObject(result);
					String resultCode = jObj.getString("result");
					
					if("0000".equals(resultCode)) {
						JSONArray jAry = jObj.getJSONArray("aData");
						jObj = jAry.getJSONObject(0);
						
						session.setVipFlgPref(getContext(), jObj.getString("VIP_FLG"));
					}
				} catch(Exception e) {}
			}
		}
		
		@Override
		public void onComplete() {
			// Clears the flag so the next resume can send again, then cancels the task.
			requesting = false;
			
			if(requestTask != null)
				requestTask.cancel(true);
		}
		
		@Override
		public NetworkInfo getNetworkInfo() {
			ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			return connMgr.getActiveNetworkInfo();
		}
	};
    
	private MemberSession session = MemberSession.getInstance();
	
	private void loadVipStatus() {
		if(!requesting) {
			if(requestTask != null)
				requestTask.cancel(true);
			requesting = true;
			
			StringBuffer param = new StringBuffer();
			// The request body is form-style: enc_key and mem_key from the session, joined with &.
			param.append("enc_key=" + session.getEncKey(getContext()))
				.append("&mem_key=" + session.getStoredMemKey(getContext()));
				
			requestTask = new DownloadTask(requestCallback, false, param.toString());
			requestTask.execute(ApiHelper.buildApiPath(151));
		}
	}
	
	private void openPendingAction()
	{
		// Camera and gallery are started for a result under codes 275 and 274, which
		// onActivityResult checks; the gallery allows up to five picks. Text needs no result and
		// opens the send screen directly. A pendingAction of 0 opens nothing.
		if(pendingAction == 1)
		{
			Intent intent = new Intent(getContext(), CameraActivity.class);
			intent.putExtra("intent_camera_media_type", 1);
			intent.putExtra("intent_photo_result_set", false);
			intent.putExtra("intent_question_image_edit", true); // 문제 이미지 수정 불러오는지 여부.
			startActivityForResult(intent, 275);
		}
		else if(pendingAction == 2)
		{
			Intent intent = new Intent(getContext(), GalleryGridActivity.class);
			intent.putExtra("intent_gallery_select_max_count", 5);
			intent.putExtra("intent_photo_result_set", false);
			intent.putExtra("intent_question_image_edit", true); // 문제 이미지 수정 불러오는지 여부.
			startActivityForResult(intent, 274);
		}
		else if(pendingAction == 3)
		{
			Intent intent = new Intent(getActivity(), S_QuestionSendActivity.class);
			startActivity(intent);
		}
	}
	
	private boolean checkQuestionLimit()
	{
		// Returns true when the ticket count is zero or below, after showing EmptyTicketDialog
		// with this fragment as its listener. The caller then skips opening the choice, leaving
		// pendingAction for onSelected to resume.
		if(MemberSession.getInstance().getTicketCount(getContext()) <= 0)
		{
			EmptyTicketDialog ticketEmpty = new EmptyTicketDialog();
			ticketEmpty.setListener(this);
			
			ticketEmpty.show(getActivity().getFragmentManager(), "");
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public void onSelected(int id) {
		// id 1 leads toward buying tickets, id 2 opens the event page, and any other id resumes
		// the choice saved in pendingAction.
		if(id == 1)
		{
			// Users without the payment flag only get a message. If that dialog cannot be shown, a
			// toast with the same text is used instead.
			if(!MemberSession.getInstance().getPaymentUserPref(getContext()))
			{
				try
				{
					MessageDialog popup = new MessageDialog();
					popup.setMessageRes(R.string.payment_user_comment);
					popup.setPositiveButton(android.R.string.ok, new ButtonClickListener() {
						
						@Override
						public void onButtonClick() {}
					});
					
					popup.show(getActivity().getFragmentManager(), "");
				}
				catch (Exception e)
				{
					Toast.makeText(getContext(), R.string.payment_user_comment, Toast.LENGTH_LONG).show();
				}
				return;
			}
			
			// On either of these tab devices, the store is replaced by a notice offering
			// one-to-one contact. The notice is widened to 400 dp on the smart tab.
			if(QubeUtils.isHighHomeInstalled(getContext()) || QubeUtils.isSmartTabInstalled(getContext()))
			{
				MessageDialog popup = new MessageDialog();
				popup.setMessageRes(QubeUtils.getTabDescriptionRes(getContext()));
				if(QubeUtils.isSmartTabInstalled(getContext()))
				{
					popup.setWidthDp(400);
				}
				popup.setPositiveButton(R.string.ask, new ButtonClickListener() {
					
					@Override
					public void onButtonClick() {
						Intent intent = new Intent(getContext(), Contact1to1Activity.class);
						startActivity(intent);
					}
				});
				popup.setNegativeButton(R.string.close, new ButtonClickListener() {
					
					@Override
					public void onButtonClick() {}
				});
				
				popup.show(getActivity().getFragmentManager(), "");
				return;
			}

			Intent intent = new Intent(getContext(), StoreActivity.class);
			startActivity(intent);	// 상점으로 이동
		}
		else if(id == 2)
		{
			Intent intent = new Intent(getContext(), S_EventActivity.class);
			startActivity(intent);	// 이벤트 페이지로 이동
		}
		else
		{
			openPendingAction();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		hostListener = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		QubeUtils.logScreenView(getContext(), "S_QuestionFragment", "S_QuestionFragment");
		
		if(session.isSubscriptionLogin(getContext()))
		{
			loadVipStatus();
		}
		
		// Set in onAttach, which throws for hosts that are not an EventCallback, so it is non-null
		// here unless onDetach has cleared it.
		hostListener.onReset();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_s_question, container, false);
        
        pictureButton = (LinearLayout) v.findViewById(R.id.ll_btn_question_picture);
        galleryButton = (LinearLayout) v.findViewById(R.id.ll_btn_question_gallery);
        textButton = (LinearLayout) v.findViewById(R.id.ll_btn_question_text);
        
        pictureButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        textButton.setOnClickListener(this);
        
        return v;
    }
    
    /*
     * Image Select   
     */
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Only results that carry the image path list continue; a result without that extra does
    	// nothing.
    	if(requestCode == 275 || requestCode == 274)
    	{
    		if(data != null && data.hasExtra("intent_gallery_image_path_list"))
    		{
    			Intent intent = new Intent(getContext(), S_QuestionSendActivity.class);
    			intent.putExtra("intent_question_image_path_list", data.getStringArrayExtra("intent_gallery_image_path_list"));
    			startActivity(intent);
    		}
    	}
    }
    
    // Container Activity must implement this interface
    @Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		
		if(activity instanceof EventCallback) {
			hostListener = (EventCallback)activity;
		}
		else {
			throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }
    
    /**
     * Lets the host run a button as if it were tapped; values other than 1 to 3 are ignored. The
     * call still passes the 500 ms guard. Before onCreateView the button is null, which onClick
     * also ignores.
     */
    public void triggerButton(int action)
    {
    	LinearLayout selected = null;
    	
    	if(action == 1)
    	{
    		selected = pictureButton;
    	}
    	else if(action == 2)
    	{
    		selected = galleryButton;
    	}
    	else if(action == 3)
    	{
    		selected = textButton;
    	}
    	else
    		return;
    	
    	onClick(selected);
    }

	@Override
	public void onClick(View v) {
		// A click within 500 ms of the last accepted one is dropped, as is a null view, so a quick
		// second tap opens nothing.
		if(System.currentTimeMillis() - lastClickTime < 500 || v == null)	// 빠르게 두번 클릭하는 경우 처리
		{
			return;
		}
		
		lastClickTime = System.currentTimeMillis();
		
		switch(v.getId())	// 클릭 이벤트 처리
		{
		case R.id.ll_btn_question_picture:
			pendingAction = 1;
			if(!checkQuestionLimit())
				openPendingAction();
			break;
		case R.id.ll_btn_question_gallery:
			pendingAction = 2;
			if(!checkQuestionLimit())
				openPendingAction();
			break;
		case R.id.ll_btn_question_text:
			pendingAction = 3;
			if(!checkQuestionLimit())
				openPendingAction();
			break;
		}
	}
	
    private static String ARG_PARAM1 = "param1";
    private static String ARG_PARAM2 = "param2";
}
