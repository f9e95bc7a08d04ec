/*
 * Shows one notice passed in by NoticeActivity and lets the user delete it. onCreate fills the
 * title, body and sender from intent extras, then refreshDetail sends request 106 with the
 * notice's seq once per screen. Both requests go through requestApi, which records requestType so
 * onSuccess knows which reply it is parsing. requestApi also uses loading to allow only one
 * download at a time. Confirming the delete dialog sends request 107, and on a "0000" result the
 * screen sets RESULT_OK and closes.
 */
package net.garrafen.qube;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;

import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONObject;

public class NoticeDetailActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {
    private DownloadTask        task;
    /**
     * Code of the last request started; onSuccess switches on it.
     */
    private int                 requestType;
    /**
     * True from requestApi until onComplete; while it is set, new requests are dropped, not
     * queued.
     */
    private boolean             loading = false;
    /**
     * One-shot counter: 0 sends request 106 and becomes 1, and any later refreshDetail call sets
     * -1 and sends nothing.
     */
    private int                 loadState = 0;

    private String              senderName;

    /**
     * Notice sequence number from the extras, defaulting to 0; it is sent with both request 106
     * and request 107.
     */
    private int                 seq;

    public void cancelTask() {
        if (task != null)
            task.cancel(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);

        TextView titleView = (TextView) findViewById(R.id.tv_title);
        TextView nameView = (TextView) findViewById(R.id.tv_name);
        TextView descView = (TextView) findViewById(R.id.tv_description);

        Button replyButton = (Button) findViewById(R.id.btn_reply);
        replyButton.setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.ibtn_close).setOnClickListener(this);

        String title = getIntent().getStringExtra("intent_alarm_detail_title");
        String content = getIntent().getStringExtra("intent_alarm_detail_content");
        String senderKey = getIntent().getStringExtra("intent_alarm_detail_sender_key");
        senderName = getIntent().getStringExtra("intent_alarm_detail_sender_name");
        String senderImage = getIntent().getStringExtra("intent_alarm_detail_sender_image");
        String senderAdmin = getIntent().getStringExtra("intent_alarm_detail_admin");
        boolean isAdmin = senderAdmin.equals("Y");

        seq = getIntent().getIntExtra("intent_alarm_detail_seq", 0);

        // If decoding the title throws, the body is left unset as well; a '+' in either string
        // decodes to a space.
        try {
            titleView.setText(URLDecoder.decode(title, "UTF-8"));
            descView.setText(URLDecoder.decode(content, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        nameView.setText(isAdmin ? "- 큐브관리자 -" : "- " + senderName + " -");

        // Admin notices get no reply button; delete stays available.
        if (isAdmin)
            replyButton.setVisibility(View.GONE);

        refreshDetail();
    }

    private void requestApi(int requestCode, String param) {
        // A call while loading is silently ignored, so pressing delete while request 106 is still
        // running sends nothing.
        if (!loading) {
            cancelTask();
            loading = true;
            // Must be set before execute so the reply is matched to this request.
            requestType = requestCode;
            task = new DownloadTask(this, false, param);
            task.execute(new String[]{ApiHelper.buildApiPath(requestType)});
        }
    }

    private void refreshDetail() {
        if (loadState < 0)
            return;
        switch (loadState) {
            case 0 :
                String param = "seq=" + seq;
                requestApi(106, param);
                break;
            default :
                loadState = -1;
                break;
        }
        if (loadState >= 0)
            loadState++;
    }

    @Override
    public void onProgress(int progressCode, int percentComplete) {

    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onSuccess(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            switch (requestType) {
                case 106 :
                    // For 106 only a failure is reported; a "0000" reply changes nothing on
                    // screen.
                    if (!obj.getString("result").equals("0000")) {
                        Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    }
                    break;

                case 107 :
                    if (obj.getString("result").equals("0000")) {
                        // RESULT_OK is set before leaving, though NoticeActivity reloads its list
                        // for any result.
                        setResult(RESULT_OK);
                        onBackPressed();
                    }
                    else
                        Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onComplete() {
        // Reset here so that requestApi accepts the next request once this one has ended.
        loading = false;
        cancelTask();
    }

    @Override
    public void onError(String err) {

    }

    @Override
    public void onClick(View v) {
        // Stays null in the default case, which returns before show is reached.
        MessageDialog dialog = null;
        switch (v.getId()) {
            case R.id.ibtn_close :
                onBackPressed();
                return;
            case R.id.btn_reply :           // 쪽지 발송 서비스 점검중 메시지박스 Showing
                dialog = new MessageDialog();
                dialog.setMessage("쪽지 발송 서비스 점검중입니다.");
                // The reply button only shows an informational message, and its OK button does
                // nothing.
                dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                    }
                });
                break;
            case R.id.btn_delete :          // 삭제 확인 창 Showing
                dialog = new MessageDialog();
                dialog.setMessage("메시지를 삭제하시겠습니까?");
                dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        // Request deletion of the message
                        StringBuffer param = new StringBuffer();
                        // Deletion sends the member key and encryption key along with seq; the
                        // request starts only if nothing else is loading.
                        param.append("mem_key=" + MemberSession.getInstance().getStoredMemKey(NoticeDetailActivity.this))
                                .append("&enc_key=" + MemberSession.getInstance().getEncKey(NoticeDetailActivity.this))
                                .append("&seq=" + seq);
                        requestApi(107, param.toString());
                    }
                });
                dialog.setNegativeButton(android.R.string.no, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {

                    }
                });
                break;
            default :
                return;
        }
        dialog.show(getFragmentManager(), "");
    }
}
