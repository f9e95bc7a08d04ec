/*
 * Shows the member's name, point balance and two refund totals from the shared MemberSession, and
 * refreshes them from the server. The host activity must implement EventCallback. The fragment
 * calls onReset on it in every onResume, and calls onCancel after a successful refresh or after
 * returning from a child screen. reload resets retryCount and calls sendInfoRequest, which builds
 * the JSON body and starts a DownloadTask through requestMemberInfo. onSuccess writes the reply
 * into the session and the TextViews, and onComplete clears the busy flag and lets the retry
 * counter close the cycle.
 */
package net.garrafen.qube.Master;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import net.garrafen.qube.EventCallback;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONObject;

public class PointStoreFragment extends Fragment implements DownloadCallback<String>{
    /**
     * Host activity, cast in onAttach and nulled in onDetach; every callback into it assumes the
     * fragment is attached.
     */
    private EventCallback interactionListener;
    private MemberSession member;
    /**
     * Shared by the cash-refund and coupon buttons, so a tap on either blocks both for 500 ms.
     */
    private long lastClickTime = 0;

    /**
     * Request cycle state: 0 means a request may be sent, 1 means one was sent, and -1 means
     * further calls to sendInfoRequest are ignored until reload sets it back to 0.
     */
    private int retryCount = 0;
    /**
     * Remembered from requestMemberInfo so onSuccess knows which response layout to parse; only 13
     * is handled.
     */
    private int requestCode;
    /**
     * True from the moment a DownloadTask starts until onComplete or a null result clears it;
     * reload and requestMemberInfo both refuse to start while it is set.
     */
    private boolean requesting = false;
    private TextView nameText;
    private TextView pointText;
    private TextView refundIngText;
    private TextView refundOkText;
    //네트워크 요청용 멤버변수
    private DownloadTask requestTask;

    //PointStoreFragment Default 생성자
    public PointStoreFragment() { }

    //현재요청 중단
    public void cancelRequest() {
        // Runs before every new request and after each completion, so at most one task is live at
        // a time.
        if (requestTask != null)
            requestTask.cancel(true);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
        // The same session object is read here for the initial display and written in onSuccess,
        // so other screens see the refreshed values.
        member = MemberSession.getInstance();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_m_store, container, false);

        nameText = rootView.findViewById(R.id.tv_name);
        pointText = rootView.findViewById(R.id.tv_point);
        // The first values come from whatever the session already holds; they are replaced only
        // after a successful server reply.
        nameText.setText(member.getMemberId());
        pointText.setText(QubeUtils.formatNumber(member.getCourseCount()) + "A");

        refundIngText = rootView.findViewById(R.id.tv_refund_ing);
        refundOkText = rootView.findViewById(R.id.tv_refund_ok);
        refundIngText.setText(QubeUtils.formatNumber(member.getCartCount()) + "A");
        refundOkText.setText(QubeUtils.formatNumber(member.getWishCount()) + "A");

        // Both the refund area and its description open the same point screen, without the click
        // debounce used below.
        rootView.findViewById(R.id.ll_refund_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), M_MyPointActivity.class);
                startActivity(intent);
            }
        });
        rootView.findViewById(R.id.tv_refund_description).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), M_MyPointActivity.class);
                startActivity(intent);
            }
        });
        //현금 환불 버튼
        rootView.findViewById(R.id.btn_cash_refund).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores a second tap within 500 ms so a double tap cannot launch the screen
                // twice.
                if(System.currentTimeMillis() - lastClickTime < 500) return;
                lastClickTime = System.currentTimeMillis();
                Intent intent = new Intent(getContext(), M_PointRefundActivity.class);
                // Both child screens use request code 270, so returning from either one triggers
                // the same refresh in onActivityResult.
                startActivityForResult(intent, 270);
            }
        });
        //쿠폰결제 버튼
        rootView.findViewById(R.id.btn_mobile_coupon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(System.currentTimeMillis() - lastClickTime < 500) return;
                lastClickTime = System.currentTimeMillis();
                Intent intent = new Intent(getContext(), M_PointCouponActivity.class);
                startActivityForResult(intent, 270);
            }
        });
        return rootView;
    }

    /**
     * Starts a fresh cycle unless a request is in flight. Resetting retryCount to 0 is what lets
     * sendInfoRequest actually send again.
     */
    public void reload(){
        if (requesting) return;
        retryCount = 0;
        sendInfoRequest();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        QubeUtils.logScreenView(getContext(), "M_StoreFragment", "M_StoreFragment");
        // interactionListener is set in onAttach and cleared in onDetach. The calls here and in the
        // result handlers throw if it is null.
        interactionListener.onReset();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // The result code is not checked: the member data is reloaded after any return from
            // the refund or coupon screen.
            case 270:{
                //회원정보 갱신
                interactionListener.onCancel();
                reload();
            }break;
        }
    }

    /**
     * 연결된 Context가 EventCallback을 구현하는지 확인하고 Listener로 저장합니다.
     * 구현하지 않았다면 예외를 발생시킵니다.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EventCallback) {
            interactionListener = (EventCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    //DownloadCallback 동적인터페이스 상속 재정의
    @Override
    public void onProgress(int progress, int state) { }

    @Override
    public NetworkInfo getNetworkInfo() {
        // Returns null when the device has no active network, as ConnectivityManager reports it.
        ConnectivityManager connMgr = (ConnectivityManager) getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    /**
     * 요청 상태를 해제하고 현재 요청을 중단한 뒤,
     * sendInfoRequest 메서드를 호출하여 다음 과정을 진행합니다.
     */
    @Override
    public void onComplete() {
        // After a reply, sendInfoRequest runs again but finds retryCount at 1, sets it to -1 and
        // sends nothing. Each reload therefore yields one request.
        requesting = false;
        cancelRequest();
        sendInfoRequest();
    }

    @Override
    public void onError(String errorResult) { }
    /**
     * 네트워크 요청 결과를 전달받아 회원정보와 화면을 갱신합니다.
     */
    @Override
    public void onSuccess(String result) {
        // A null result ends the cycle without touching the display; retryCount stays as it was,
        // so only reload can send again.
        if(result == null) {
            requesting = false;
            cancelRequest();
            return;
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
            // The outer object wraps the payload as a string under "d", which is parsed a second
            // time below.
            result = resultJson.getString("d");

            if(requestCode == 13){
                JSONObject data = new JSONObject(result);
                JSONObject resultObject = data.getJSONObject("ResponseResult");

                // Any code other than "0000" shows the failure toast. A missing key or malformed
                // JSON lands in the catch and is only logged.
                String code = resultObject.getString("ResultCode");
                //0000 - 성공
                if(code.equals("0000")){
                    // Server fields are copied into the session through the setters exactly as
                    // mapped here; later reads in this fragment use the same getters.
                    member.setMemberId(data.getString("MasterName"));
                    member.setVipFlag(data.getString("MemberImage"));
                    member.setUserLabel(data.getString("UnivName"));
                    member.setStatusLabel(data.getString("UnivClass"));
                    member.setGrade(data.getInt("ReplayCnt"));
                    member.setCourseCount(data.getInt("PointSum"));
                    member.setAuthToken(data.getString("Comment"));
                    member.setMemberSeq(data.getString("Class1"));
                    member.setCartCount(data.getInt("RefundSum01"));
                    member.setWishCount(data.getInt("RefundSum02"));

                    // Updates the same four views as onCreateView, so the screen matches the
                    // session after a successful reply.
                    nameText.setText(member.getMemberId());
                    pointText.setText(QubeUtils.formatNumber(member.getCourseCount()) + "A");
                    refundIngText.setText(QubeUtils.formatNumber(member.getCartCount()) + "A");
                    refundOkText.setText(QubeUtils.formatNumber(member.getWishCount()) + "A");
                    // Tells the host the refresh finished successfully; failures do not call it.
                    interactionListener.onCancel();
                }else{
                    //알수 없는 오류
                    Toast.makeText(getContext(), "네트워크 요청에 실패하였습니다. 잠시후 " +
                            "다시 시도해주세요.", Toast.LENGTH_LONG).show();
                }
            }
        }catch (Exception ex){
            //예외발생
            ex.printStackTrace();
        }
    }

    /**
     * 요청 횟수를 확인하고, 첫 요청이면
     * JSONObject에 요청 파라미터를 구성하여 회원정보를 요청합니다.
     */
    public void sendInfoRequest() {
        // Trace: reload sets 0, so the request is built and sent, and the increment makes it 1. A
        // later call finds 1 and sets -1, and the increment is skipped. Every call after that
        // returns here.
        if (retryCount < 0) return;
        try{
            if(retryCount != 0) {
                retryCount = -1;
            }else{
                JSONObject item = new JSONObject();
                JSONObject postObject = new JSONObject();
                postObject.put("enc_key", member.getEncKey(getContext()));
                postObject.put("mem_key", member.getStoredMemKey(getContext()));
                // The stored member key is sent under two parameter names, mem_key and MemberKey.
                postObject.put("MemberKey", member.getStoredMemKey(getContext()));

                item.put("requestOtherMemberInfo", postObject);
                requestMemberInfo(13, item);
            }

            if(retryCount >= 0) retryCount++;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 회원정보를 요청하는 API를 호출합니다.
     * sendInfoRequest 메서드에서 구성된 파라미터를 전달받아
     * Type번호에 따라 ApiHelper 를 호출하여 API 경로를 얻고,
     * 해당 경로를 네트워크 요청 URL로서 DownloadTask에 전달합니다.
     */
    private void requestMemberInfo(int type, JSONObject item) {
        // Does nothing if a request is already running, which also means a call made while busy
        // still advances retryCount in sendInfoRequest.
        if(requesting) return;
        cancelRequest();
        requesting = true;
        // Must be set before execute, because onSuccess reads it to choose the parser.
        requestCode = type;
        requestTask = new DownloadTask(this, item);
        requestTask.execute(ApiHelper.buildApiPath(requestCode));
    }
}
