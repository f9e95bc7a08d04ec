/*
 * Lets a member turn course points into a cash refund. onCreate shows the balance and works out
 * the largest refundable amount; the amount buttons build a requested sum within that limit, and
 * confirmRefund sends it only when both consent toggles are on. Every network call goes through
 * sendRequest, which records requestCode and sets busy. onSuccess branches on that code, and
 * onComplete clears busy and moves on to the next step of requestAccountInfo, which fetches the
 * account details once at start. A successful refund reply swaps the request frame for the result
 * frame through showResult.
 */
package net.garrafen.qube.Master;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.MessageDialog.ButtonClickListener;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONObject;

/**
 * Acts as the click listener for every button and as the DownloadCallback of each DownloadTask it
 * starts, so all replies arrive in onSuccess and then onComplete.
 */
public class M_PointRefundActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String>
{
    private MemberSession user;
    private LinearLayout layoutRequest;
    private TextView tvRequestCash;
    private LinearLayout layoutResult;
    /**
     * Largest refundable amount, a multiple of 10000 that is never below zero, fixed once in
     * onCreate from the point balance.
     */
    private int maxRefund = 0;
    /**
     * Requested amount: the plus buttons raise it only while it stays at or below maxRefund, the
     * max button sets it to maxRefund, and the delete button resets it to 0.
     */
    private int refundAmount = 0;
    private ImageView ivGather1;
    private ImageView ivGather2;
    /**
     * Both consent flags start off and change only when their rows are tapped; confirmRefund
     * requires both.
     */
    private boolean gather1Agreed = false;
    private boolean gather2Agreed = false;
    /**
     * Time of the last accepted click, used by onClick to drop taps that come within 500 ms of it.
     */
    private long lastClickTime = 0;
    /**
     * True from sendRequest until onComplete; while it is set, onClick ignores every tap and
     * sendRequest starts nothing.
     */
    private boolean busy = false;
    /**
     * Index of the next request in the requestAccountInfo chain, and -1 once the chain has ended.
     */
    private int step = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_m_point_refund);

        user = MemberSession.getInstance();

        findViewById(R.id.ibtn_close).setOnClickListener(this);

        layoutRequest = (LinearLayout) findViewById(R.id.ll_refund_request_frame);
        layoutResult = (LinearLayout) findViewById(R.id.ll_refund_result_frame);

        layoutResult.setVisibility(View.GONE);

        findViewById(R.id.ll_btn_refund_gather_1).setOnClickListener(this);
        findViewById(R.id.ll_btn_refund_gather_2).setOnClickListener(this);
        findViewById(R.id.tv_refund_gather_1).setOnClickListener(this);
        findViewById(R.id.tv_refund_gather_2).setOnClickListener(this);
        findViewById(R.id.tv_refund_plus1).setOnClickListener(this);
        findViewById(R.id.tv_refund_plus3).setOnClickListener(this);
        findViewById(R.id.tv_refund_plus5).setOnClickListener(this);
        findViewById(R.id.tv_refund_plus10).setOnClickListener(this);
        findViewById(R.id.tv_refund_max).setOnClickListener(this);
        findViewById(R.id.iv_refund_request_delete).setOnClickListener(this);

        ivGather1 = (ImageView) findViewById(R.id.iv_refund_gather_1);
        ivGather2 = (ImageView) findViewById(R.id.iv_refund_gather_2);

        // Draws both consent icons unchecked, since both flags start false.
        updateCheckIcons();

        TextView tv_refund_discription = (TextView)findViewById(R.id.tv_refund_discription);
        tv_refund_discription.setText( Html.fromHtml(getString(R.string.activity_m_refund_description)) );

        TextView tvName = (TextView) findViewById(R.id.tv_name);
        tvName.setText(String.format("%s님", user.getMemberId()));

        int point = user.getCourseCount();
        TextView tvPoint = (TextView) findViewById(R.id.tv_point);
        tvPoint.setText(QubeUtils.formatNumber(point) + "A");

        // Integer division floors the balance to whole units of 10000, so 25500 points give 20000.
        maxRefund = (point / 10000) * 10000;

        //환급할 포인트가 부족할 경우 한단위 제외 처리
        if (point - maxRefund < 1000)
        {
            // When less than 1000 points would be left over, one unit is dropped. For example,
            // 20500 points floor to 20000 with 500 left, so the limit becomes 10000; 500 points
            // would give -10000, which is clamped to 0 below.
            maxRefund -= 10000;

            if (maxRefund < 0)
            {
                maxRefund = 0;
            }
        }

        TextView tvCash = (TextView) findViewById(R.id.tv_refund_cash);
        tvCash.setText(QubeUtils.formatNumber(maxRefund) + "원");

        // Starts the request at the full limit; because maxRefund is a multiple of 10000, this
        // yields maxRefund itself, including 0.
        refundAmount = (maxRefund >= 10000 ? maxRefund : 0);

        tvRequestCash = (TextView) findViewById(R.id.tv_refund_request_cash);
        tvRequestCash.setText(QubeUtils.formatNumber(refundAmount) + "원");

        ((Button) findViewById(R.id.btn_refund_request)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_result_close)).setOnClickListener(this);

        // Starts the request chain at step 0, which asks the server for the account details.
        requestAccountInfo();
    }

    @Override
    public void onBackPressed()
    {
        // Reports RESULT_OK on every exit, whether or not a refund went through; both close
        // buttons also route here.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        long now = System.currentTimeMillis();

        // The timestamp is stored before the busy check, so a tap that busy then ignores still
        // restarts the 500 ms window.
        if (now - lastClickTime < 500)
        {
            return;
        }

        lastClickTime = now;

        // While a request is running no button works, close included.
        if (busy)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.ibtn_close:
            case R.id.btn_result_close:
                onBackPressed();
                break;
            // The text labels open the consent dialog for type 0 or 1, while the rows around them
            // toggle the matching consent flag.
            case R.id.tv_refund_gather_1:
                RefundAgreeDialog dialog1 = new RefundAgreeDialog();
                dialog1.setRefundType(0);
                dialog1.show(getFragmentManager(), "");
                break;
            case R.id.tv_refund_gather_2:
                RefundAgreeDialog dialog2 = new RefundAgreeDialog();
                dialog2.setRefundType(1);
                dialog2.show(getFragmentManager(), "");
                break;
            case R.id.ll_btn_refund_gather_1:
                gather1Agreed = !gather1Agreed;
                updateCheckIcons();
                break;
            case R.id.ll_btn_refund_gather_2:
                gather2Agreed = !gather2Agreed;
                updateCheckIcons();
                break;
            case R.id.tv_refund_plus1:
                addAmount(10000);
                break;
            case R.id.tv_refund_plus3:
                addAmount(30000);
                break;
            case R.id.tv_refund_plus5:
                addAmount(50000);
                break;
            case R.id.tv_refund_plus10:
                addAmount(100000);
                break;
            case R.id.tv_refund_max:
                // Max takes the whole limit at once, which can be 0 when the balance is too low.
                refundAmount = maxRefund;
                tvRequestCash.setText(QubeUtils.formatNumber(refundAmount) + "원");
                break;
            case R.id.iv_refund_request_delete:
                refundAmount = 0;
                tvRequestCash.setText(QubeUtils.formatNumber(refundAmount) + "원");
                break;
            case R.id.btn_refund_request:
                confirmRefund();
                break;
        }
    }

    // Runs the request of the current step; after the last step the chain stops.
    private void requestAccountInfo()
    {
        // Once step is -1, every later call returns here, including the calls from onComplete
        // after a refund.
        if (step < 0)
        {
            return;
        }

        try
        {
            switch (step)
            {
                case 0:
                {
                    JSONObject jsonObject = new JSONObject();
                    // Request 48 carries only the session keys; its reply is handled in the 48
                    // branch of onSuccess.
                    jsonObject.put("enc_key", user.getEncKey(this));
                    jsonObject.put("mem_key", user.getStoredMemKey(this));

                    sendRequest(48, jsonObject);
                }
                break;
                default:
                {
                    // Any step past 0 ends the chain; step stays -1 because the increment below is
                    // skipped.
                    step = -1;
                }
                break;
            }

            if (step >= 0)
            {
                // The step advances even if sendRequest returned early because busy was set, so
                // that step is not retried. If put throws, the catch skips this line and step
                // stays where it was.
                step++;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void addAmount(int uMount)
    {
        // The plus buttons accumulate. Starting from 10000 with a limit of 30000, +10000 gives
        // 20000 and is accepted, then +30000 gives 50000 and is refused.
        int newAmount = refundAmount + uMount;

        if (newAmount <= maxRefund)
        {
            refundAmount = newAmount;
            tvRequestCash.setText(QubeUtils.formatNumber(refundAmount) + "원");
        }
        else
        {
            // The message gives the requested total plus 1000 as the balance needed, matching the
            // 1000-point leftover rule in onCreate: asking for 50000 shows 51000A.
            newAmount += 1000;

            MessageDialog dialog = new MessageDialog();
            dialog.setMessage("환급신청 가능한 포인트가 부족합니다.\n" + QubeUtils.formatNumber(newAmount) + "A 이상 보유 시 신청이 가능합니다.");
            dialog.setPositiveButton(android.R.string.ok, new ButtonClickListener()
            {
                @Override
                public void onButtonClick()
                {

                }
            });
            dialog.show(getFragmentManager(), "");
        }
    }

    private void updateCheckIcons()
    {
        if (gather1Agreed == true)
        {
            ivGather1.setImageResource(R.drawable.ic_check);
        }
        else
        {
            ivGather1.setImageResource(R.drawable.ic_uncheck);
        }

        if (gather2Agreed == true)
        {
            ivGather2.setImageResource(R.drawable.ic_check);
        }
        else
        {
            ivGather2.setImageResource(R.drawable.ic_uncheck);
        }
    }

    private boolean confirmRefund()
    {
        // Below one unit of 10000 nothing can be refunded, so the no-money message is shown and no
        // request is made.
        if (refundAmount < 10000)
        {
            final MessageDialog dialog = new MessageDialog();
            dialog.setMessageRes(R.string.activity_m_refund_no_money);
            dialog.setPositiveButton(android.R.string.ok, new ButtonClickListener()
            {
                @Override
                public void onButtonClick()
                {
                    dialog.dismiss();
                }
            });
            dialog.show(getFragmentManager(), "");
            return false;
        }
        else
        {
            final MessageDialog dialog = new MessageDialog();

            // Both consents are required; otherwise only the agreement error message appears.
            if (gather1Agreed && gather2Agreed)
            {
                dialog.setMessage(QubeUtils.formatNumber(refundAmount) + "원을 환급하시겠습니까?");
                dialog.setPositiveButton(android.R.string.ok, new ButtonClickListener()
                {
                    @Override
                    public void onButtonClick()
                    {
                        // Only the OK button of this confirmation sends the refund request.
                        requestPointToCash();
                    }
                });
                dialog.setNegativeButton(android.R.string.cancel, new ButtonClickListener()
                {
                    @Override
                    public void onButtonClick()
                    {

                    }
                });
            }
            else
            {
                dialog.setMessageRes(R.string.activity_m_refund_agree_error);
                dialog.setPositiveButton(android.R.string.ok, new ButtonClickListener()
                {
                    @Override
                    public void onButtonClick()
                    {
                        dialog.dismiss();
                    }
                });
            }
            dialog.show(getFragmentManager(), "");
            // Returns true whenever the amount was large enough, even if the consent error was
            // shown.
            return true;
        }
    }

    private void requestPointToCash()
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonRequestPointToCash = new JSONObject();
            jsonRequestPointToCash.put("enc_key", user.getEncKey(this));
            jsonRequestPointToCash.put("mem_key", user.getStoredMemKey(this));
            jsonRequestPointToCash.put("Amount", refundAmount);
            // Unlike request 48, the keys and the amount sit inside a requestPointToCash wrapper
            // object.
            jsonObject.put("requestPointToCash", jsonRequestPointToCash);

            // The reply to code 37 is handled in onSuccess, which calls showResult when ResultCode
            // is 0000.
            sendRequest(37, jsonObject);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showResult()
    {
        //환급 신청 완료 정보 설정
        layoutRequest.setVisibility(View.GONE);
        // After the frames swap, the session balance is lowered by refundAmount, so the remainder
        // line shows, for example, 25500 - 20000 = 5500A.
        layoutResult.setVisibility(View.VISIBLE);

        //신청 완료 후 회원 코스매니에서 환급 가격 만큼 뺀다
        user.setCourseCount(user.getCourseCount() - refundAmount);

        ((TextView) findViewById(R.id.tv_result_name)).setText(String.format("%s님", user.getMemberId()));
        ((TextView) findViewById(R.id.tv_result_minus_point)).setText(QubeUtils.formatNumber(refundAmount) + "A");
        ((TextView) findViewById(R.id.tv_result_point_remainder)).setText(QubeUtils.formatNumber(user.getCourseCount()) + "A");
        ((TextView) findViewById(R.id.tv_result_refund_request_cash)).setText(QubeUtils.formatNumber(refundAmount));

        ((TextView) findViewById(R.id.tv_result_refund_discription)).setText(Html.fromHtml(getString(R.string.activity_m_refund_description)));
    }

    /**
     * The running task and the code it was sent with; onSuccess reads requestCode to tell replies
     * apart, so it must be set before the task starts.
     */
    private DownloadTask currentTask;
    private int requestCode;

    private void sendRequest(int code, JSONObject json)
    {
        if (busy)
        {
            return;
        }

        // Any earlier task is cancelled first, so only the newest one stays live.
        cancelTask();

        busy = true;
        requestCode = code;

        currentTask = new DownloadTask(this, json);
        // ApiHelper builds the endpoint path from the request code, which is 48 or 37 here.
        currentTask.execute(ApiHelper.buildApiPath(requestCode));
    }

    public void cancelTask()
    {
        // Also called from onComplete and onDestroy; currentTask is never cleared, so it still
        // refers to the last task afterwards.
        if (currentTask != null)
        {
            currentTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy()
    {
        cancelTask();
        super.onDestroy();
    }

    @Override
    public void onProgress(int bytes, int progress)
    {

    }

    @Override
    public void onError(String errMsg)
    {

    }

    @Override
    public NetworkInfo getNetworkInfo()
    {
        // Returns the active network, which the connectivity service reports as null when there is
        // none.
        return ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    @Override
    public void onSuccess(String result)
    {
        try
        {
            JSONObject jsonR = new JSONObject(result);
            switch (requestCode)
            {
                case 48:
                {
                    // The reply holds its payload as a JSON string under d, which is parsed a
                    // second time; success is ResultCode 0000 inside ResponseResult.
                    JSONObject jsonObject = new JSONObject(jsonR.getString("d"));
                    JSONObject jsonResult = jsonObject.getJSONObject("ResponseResult");
                    String resultCode = jsonResult.getString("ResultCode");

                    if (resultCode.equals("0000"))
                    {

                        // On success the account holder, bank name and account number from the
                        // response go to the session's ignoreText, which keeps none of them.
                        user.ignoreText(jsonObject.getString("BankOwnerName"));
                        user.ignoreText(jsonObject.getString("BnakName"));
                        user.ignoreText(jsonObject.getString("AccountNumber"));
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case 37:
                {
                    JSONObject jsonObject = new JSONObject(jsonR.getString("d"));

                    JSONObject jsonResult = jsonObject.getJSONObject("ResponseResult");
                    String resultCode = jsonResult.getString("ResultCode");

                    if (resultCode.equals("0000"))
                    {
                        showResult();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                // Code 49 reads ResultCode straight from the payload, with no ResponseResult
                // wrapper, and does nothing on success.
                case 49:
                {
                    JSONObject jsonObject = new JSONObject(jsonR.getString("d"));
                    String resultCode = jsonObject.getString("ResultCode");

                    if (resultCode.equals("0000"))
                    {
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A malformed response is logged and the user is shown the network error message.
            e.printStackTrace();
            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onComplete()
    {
        // Runs after each reply; busy is cleared first so the next chain step can pass the guard
        // in sendRequest.
        busy = false;

        cancelTask();

        // After request 48 this ends the chain; after a refund it returns at once, since step is
        // already -1.
        requestAccountInfo();
    }
}
