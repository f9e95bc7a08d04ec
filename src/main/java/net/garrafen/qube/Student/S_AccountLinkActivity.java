/*
 * Runs the account link screen. A confirm in AccountLinkDialog calls login, which posts the
 * encrypted ID and password as request 145, and onSuccess handles the reply. Result 0 stores the
 * returned member data in MemberSession, shows the linked layout and starts a countdown that opens
 * the main screen. Result 1025 copies the same data into the session's join fields along with the
 * typed credentials and opens AccessTermsActivity. Any other result shows the server's message.
 * When the screen resumes with the intent_join_account_link extra, onResume refills the stored
 * credentials and logs in again automatically.
 */
package net.garrafen.qube.Student;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.Login.AccessTermsActivity;
import net.garrafen.qube.MainActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONObject;

/**
 * 계정연동 화면입니다.
 */

public class S_AccountLinkActivity extends BaseActivity implements AccountLinkDialog.AccountLinkListener,  View.OnClickListener, DownloadCallback<String>
{
    private EditText idInput, passwordInput;
    private LinearLayout unlinkedLayout, linkedLayout;
    private TextView countdownText;
    /**
     * Seconds left before going home. Starts at 3 and is never reset, so only the first successful
     * link counts down from 3.
     */
    private int countdown = 3;
    private DownloadTask loginTask;
    private MemberSession session;
    /**
     * True when the login reply reports exactly one pay gift. It is passed to MainActivity by
     * goHome.
     */
    private boolean giftPending = false;

    // 카운트다운 타이머
    private final Handler handler = new Handler();
    /**
     * First posted one second after a successful link. Each run decrements and shows the count,
     * giving 2, 1 and 0. At 0 it opens the main screen, about three seconds after the link.
     */
    private final Runnable countdownRunnable = new Runnable() // 1초에 한번씩 호출된다
    {
        @Override
        public void run()
        {
            countdown--;

            countdownText.setText(String.valueOf(countdown));

            if (countdown > 0)
            {
                handler.postDelayed(this, 1000);
            }
            else
            {
                goHome();
            }
        }
    };
    /**
     * Removing all handler callbacks first stops a pending countdown tick, so pressing the home
     * button does not also trigger a second goHome later.
     */
    private void goHome()
    {
        handler.removeCallbacksAndMessages(null);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("intent_account_link_gift", giftPending);
        startActivity(intent);
    }

    //////////// UI Control

    private boolean loginInProgress = false;
    /**
     * Ignores calls while a request is in flight. The flag is cleared again only by onComplete. An
     * exception while building the request is just printed.
     */
    private void login()
    {
        try
        {
            if(loginInProgress)
                return;

            // 이전 API 요청은 취소 한다
            cancelLogin();

            loginInProgress = true;

            StringBuffer apiParams = new StringBuffer();
            apiParams.append("mem_key=" + session.getStoredMemKey(this));
            apiParams.append("&enc_key=" + session.getEncKey(this));
            // Each encrypted value has "+" replaced by "%2B", because in form encoding a raw "+"
            // is decoded as a space.
            apiParams.append("&mem_id=" + ApiHelper.encrypt(idInput.getText().toString(), ApiHelper.getLinkKey()).replace("+", "%2B"));
            apiParams.append("&mem_pwd=" + ApiHelper.encrypt(passwordInput.getText().toString(), ApiHelper.getLinkKey()).replace("+", "%2B"));
            apiParams.append("&app_ver=" + QubeUtils.getAppVersion(this));
            // requestType tells onSuccess which request the reply belongs to. Only 145 is handled
            // there.
            requestType = 145;

            loginTask = new DownloadTask(this, false, apiParams.toString());
            loginTask.execute(new String[]{ApiHelper.buildApiPath(requestType)});
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void cancelLogin()
    {
        if(loginTask != null)
            loginTask.cancel(true);
    }

    //////////// DownloadCallback

    @Override
    public void onComplete()
    {
        // Clears the in-flight guard so a later confirm can call login again.
        loginInProgress = false;

        cancelLogin();
    }

    @Override
    public void onProgress(int req, int page){}

    /**
     * Set by login before each request. onSuccess ignores replies for any other value.
     */
    int requestType = 0;
    @Override
    public NetworkInfo getNetworkInfo()
    {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onError(String e){}

    @Override
    public void onSuccess(String rawResultXml)
    {
        try
        {
            if(requestType == 145)
            {
                JSONObject obj = new JSONObject(rawResultXml);
                int resultCode = Integer.parseInt(obj.getString("result"));
                switch (resultCode)
                {
                    case 0: // 로그인 성공
                        JSONObject loginObject = obj.getJSONArray("aData").getJSONObject(0);

                        int giftCount = loginObject.getInt("pay_gift_cnt");
                        // Only a count of exactly 1 sets the flag. A count of 0 or 2 leaves it
                        // false.
                        giftPending = giftCount == 1;

                        session.setUserType(this, 1);
                        session.setMemberTypeName(this, loginObject.getString("mem_type"));
                        session.setStoredMemKey(this, loginObject.getString("mem_key"));
                        session.setEncKey(this, loginObject.getString("enc_key"));
                        session.setEncInfo(this, loginObject.getString("enc_info"));

                        // An empty recjectCnt string counts as 0. Otherwise the value must parse
                        // as an int or the catch runs.
                        session.ignoreCount(loginObject.getString("recjectCnt").equals("") ? 0 : loginObject.getInt("recjectCnt"));
                        session.rejectReason = loginObject.getString("rejectReason");
                        session.setRegisterCode(loginObject.getString("rejectStartDt"));
                        session.setCouponCode(loginObject.getString("rejectEndDt"));

                        // pay_done_yn and the login_type group are optional. Without them, the
                        // matching session values are left as they were.
                        if (loginObject.has("pay_done_yn"))
                        {
                            session.setPaymentUserPref(this, loginObject.getString("pay_done_yn").equals("Y"));
                        }

                        session.setMemberKey(idInput.getText().toString());
                        session.setPaymentUser("Y".equals(loginObject.getString("adm_yn")));

                        if (loginObject.has("login_type"))
                        {
                            session.setDualJoin(this, "Y".equals(loginObject.getString("joinMemFlg")));

                            session.setLoginType(this, loginObject.getInt("login_type"));
                            session.setSubAuth1Pref(this, loginObject.getString("sub_auth_01"));
                            session.setSubAuth2Pref(this, loginObject.getString("sub_auth_02"));
                        }

                        QubeUtils.saveLaunchRecord(this, loginObject.getString("enc_key"), loginObject.getString("mem_key"), 0);

                        unlinkedLayout.setVisibility(View.GONE);
                        linkedLayout.setVisibility(View.VISIBLE);
                        // Switches to the linked layout and starts the countdown. Home opens
                        // automatically unless the home button is pressed first.
                        handler.postDelayed(countdownRunnable, 1000);

                        break;
                    case 1025: // 가입 절차가 필요한 계정
                        // The plain ID and password are kept in the session so that onResume can
                        // fill them back in and retry the link after the join steps.
                        session.linkUserId = idInput.getText().toString();
                        session.linkPassword = passwordInput.getText().toString();

                        obj = obj.getJSONArray("aData").getJSONObject(0);

                        // 가입 절차에서 쓰도록 로그인 정보를 보관한다
                        session.joinUserType = 1;
                        session.joinMemType = obj.getString("mem_type");
                        session.joinMemKey = obj.getString("mem_key");
                        session.joinEncKey = obj.getString("enc_key");
                        session.joinEncInfo = obj.getString("enc_info");

                        session.joinRejectCount = obj.getString("recjectCnt").equals("") ? 0 : obj.getInt("recjectCnt");
                        session.joinRejectReason = obj.getString("rejectReason");
                        session.joinRejectStartDt = obj.getString("rejectStartDt");
                        session.joinRejectEndDt = obj.getString("rejectEndDt");

                        if (obj.has("pay_done_yn"))
                        {
                            session.joinPayDone = obj.getString("pay_done_yn").equals("Y");
                        }

                        session.joinMemId = idInput.getText().toString();
                        session.hasExamPass = "Y".equals(obj.getString("adm_yn"));

                        if(obj.has("login_type"))
                        {
                            session.joinMemFlag = "Y".equals(obj.getString("joinMemFlg"));
                            session.joinLoginType = obj.getInt("login_type");
                            session.joinSubAuth1 = obj.getString("sub_auth_01");
                            session.joinSubAuth2 = obj.getString("sub_auth_02");
                        }

                        Intent intent = new Intent(this, AccessTermsActivity.class);
                        intent.putExtra("intent_join_type", 1);
                        intent.putExtra("intent_join_account_link", true);
                        startActivity(intent);
                        break;
                    // The server's msg text is shown as is. Its OK button only closes the dialog.
                    default: // 나머지 매핑되지 않는 코드 처리
                        MessageDialog dlg = new MessageDialog();
                        dlg.setMessage(obj.getString("msg"));
                        dlg.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener()
                        {
                            @Override
                            public void onButtonClick(){}
                        });
                        dlg.show(getFragmentManager(), "");
                        break;
                }
            }
        }
        catch(Exception e)
        {
            onComplete();
            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
        }
    }

    //////////// Dialog Button Click

    @Override
    public void onConfirm()
    {
        login(); // 로그인 실행
    }

    //////////// Activity Life Cycle

    @Override
    public void onClick(View v)
    {
        Intent intent;

        switch(v.getId())
        {
            case R.id.ibtn_close:
                onBackPressed();
                break;
            case R.id.btn_account_link:
                AccountLinkDialog dlg = new AccountLinkDialog();
                dlg.setListener(this);
                dlg.show(getFragmentManager(), "");
                break;
            case R.id.btn_home_move:
                goHome();
                break;
            // The find-ID and find-password buttons open external web pages through ACTION_VIEW.
            case R.id.tv_btn_find_id:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.member-portal.example/mobile/smart/member/search_id_new.asp"));
                startActivity(intent);
                break;
            case R.id.tv_btn_find_password:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.member-portal.example/mobile/smart/member/search_pw_new.asp"));
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_account_link);

        session = MemberSession.getInstance();

        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.btn_account_link).setOnClickListener(this);
        findViewById(R.id.tv_btn_find_id).setOnClickListener(this);
        findViewById(R.id.tv_btn_find_password).setOnClickListener(this);
        findViewById(R.id.btn_home_move).setOnClickListener(this);

        idInput = (EditText)findViewById(R.id.et_account_link_id);
        passwordInput = (EditText)findViewById(R.id.et_account_link_password);

        unlinkedLayout = (LinearLayout)findViewById(R.id.ll_link_before);
        linkedLayout = (LinearLayout)findViewById(R.id.ll_link_after);
        countdownText = (TextView)findViewById(R.id.tv_home_second);
    }

    @Override
    protected void onDestroy()
    {
        // Drops any pending countdown tick so goHome cannot start MainActivity after this screen
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Both hasExtra and a true value are needed. The extra is removed before login so that
        // later resumes of this screen do not repeat the automatic login.
        if(getIntent() != null && getIntent().hasExtra("intent_join_account_link") && getIntent().getBooleanExtra("intent_join_account_link", false))
        {
            idInput.setText(session.linkUserId);
            passwordInput.setText(session.linkPassword);

            // 보관해 둔 아이디와 비밀번호로 바로 계정 로그인을 시도한다
            getIntent().removeExtra("intent_join_account_link");
            login();
        }
    }
}
