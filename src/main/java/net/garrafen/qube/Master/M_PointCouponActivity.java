/*
 * Runs a screen where a member trades points for up to four mobile coupons and sends them to a
 * phone number. At start-up, onCreate begins a chain that fetches the coupon list (request 35) and
 * then the month's exchanged amount (request 64), each sent from onComplete after the previous
 * reply. A coupon request is checked against the point rules, posted as request 54, and on success
 * followed by request 36, whose success switches to the result frame. Only one DownloadTask runs
 * at a time: the requesting flag gates new requests and clicks, and requestCode tells onSuccess
 * how to parse the reply.
 */
package net.garrafen.qube.Master;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class M_PointCouponActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {
    private LinearLayout requestFrame;  // 쿠폰 신청
    private LinearLayout resultFrame;   // 쿠폰 신청 결과

    private EditText phoneEdit; // 휴대전화번호

    /**
     * Selection state for the four coupon rows; index i matches couponRows, couponImages,
     * checkImages, couponTitles, couponAmounts, couponNames and entry i of couponList.
     */
    private boolean[] couponChecked = new boolean[]{
            false, false, false, false};

    private RelativeLayout[] couponRows = new RelativeLayout[4];//쿠폰 ROW
    private ImageView[] couponImages = new ImageView[4];//쿠폰 이미지
    private ImageView[] checkImages = new ImageView[4];//체크 이미지
    private TextView[] couponTitles = new TextView[4];//쿠폰 타이틀

    /*쿠폰 값들에 대한 배열*/
    private int[] couponAmounts = new int[]{3000, 4100, 5000, 9000};    // 쿠폰 포인트
    /**
     * Default names and the amounts above are overwritten per row by loadCouponImages once the
     * server list arrives, so later totals and request bodies use server values.
     */
    private String[] couponNames = new String[]{"CU 모바일 상품권 3,000원", "스타벅스 아메리카노 1잔", "모바일 문화상품권 5,000원", "메가박스 1인 관람권"};

    private JSONArray couponList = new JSONArray(); // 모바일 쿠폰 리스트

    /**
     * Time of the last click that passed the 500 ms check in onClick; ignored clicks do not update
     * it.
     */
    private long lastClickTime = 0L;

    private MemberSession member;
    private DownloadTask requestTask; // 네트워크 요청
    /**
     * True from the moment a task is started until onComplete; sendRequest drops calls and onClick
     * ignores clicks while it is set.
     */
    private boolean requesting = false;
    /**
     * Selects the parsing branch in onSuccess; onError sets it to -1 so a late success reply falls
     * into the default branch.
     */
    private int requestCode;
    /**
     * Start-up chain position: 0 sends request 35, 1 sends request 64, 2 ends the chain by
     * becoming -1, after which sendNextRequest does nothing.
     */
    private int retryStep = 0;
    /**
     * Set when request 54 succeeds and consumed by onComplete, which then sends request 36;
     * onError clears it so a failure never leads to request 36.
     */
    private boolean pendingSave = false;

    /*요청 파라메터 만들기*/
    private void submitCouponRequest() {
        // Builds a form-encoded body where each field holds one comma-separated value per checked
        // coupon. For example, with coupons 0 and 2 checked, MobileCpnCode becomes
        // "codeOf0,codeOf2" and PhoneNumber repeats the same phone twice; mem_key and enc_key
        // repeat likewise.
        try {
            StringBuffer memKeys = new StringBuffer();
            StringBuffer encKeys = new StringBuffer();
            StringBuffer MobileCpnCodes = new StringBuffer();
            StringBuffer MD5String = new StringBuffer();
            StringBuffer PhoneNumber = new StringBuffer();
            // getJSONObject throws when the coupon list has not loaded or is shorter than the
            // checked index; the catch below then prints it and no request is sent.
            for (int i = 0; i < couponChecked.length; i++) {
                if (couponChecked[i]) {
                    JSONObject data = couponList.getJSONObject(i);		// 선택된 쿠폰데이타
                    if (memKeys.length() > 0) {
                        memKeys.append(",");
                        encKeys.append(",");
                        MobileCpnCodes.append(",");
                        MD5String.append(",");
                        PhoneNumber.append(",");
                    }
                    memKeys.append(member.getStoredMemKey(this));
                    encKeys.append(member.getEncKey(this));
                    MobileCpnCodes.append(data.getString("MobileCpnCode"));
                    MD5String.append(data.getString("MD5String"));
                    PhoneNumber.append(phoneEdit.getText().toString());
                }
            }
            // Field order is enc_key, mem_key, MobileCpnCode, PhoneNumber, MD5String, joined with
            // "&".
            StringBuffer post = new StringBuffer();
            post.append("enc_key").append("=").append(encKeys.toString());
            post.append("&mem_key").append("=").append(memKeys.toString());
            post.append("&MobileCpnCode").append("=").append(MobileCpnCodes.toString());
            post.append("&PhoneNumber").append("=").append(PhoneNumber.toString());
            post.append("&MD5String").append("=").append(MD5String.toString());
            // Unlike sendRequest this path does not check requesting; onClick already returns
            // while a request is in flight, so the previous task is cancelled and replaced.
            cancelRequest();
            requesting = true;
            requestCode = 54;
            // Uses the DownloadTask constructor taking a flag and a form string, while sendRequest
            // passes a JSONObject instead.
            requestTask = new DownloadTask(this, false, post.toString());
            requestTask.execute(new String[]{ApiHelper.buildApiPath(54)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when at least one coupon is checked, the total fits the points rule, the
     * monthly limit holds and the phone field is non-empty; each failure shows one dialog and
     * returns false at the first failed rule.
     */
    private boolean validateCouponRequest() {
        boolean selected = false;
        int amounts = 0;
        // Totals the checked amounts; for example rows 0 and 2 with default amounts give 3000 +
        // 5000 = 8000.
        for (int i = 0; i < couponChecked.length; i++) {
            if (couponChecked[i]) {
                selected = true;
                amounts += couponAmounts[i];
            }
        }
        MessageDialog dialog;
        if (!selected) {
            dialog = new MessageDialog();
            dialog.setMessageRes(R.string.activity_m_coupon_none);
            dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {

                }
            });
            dialog.show(getFragmentManager(), "");
            return false;
        }
        // 보유 포인트에서 1,000점을 뺀 값보다 많이 신청할 수 없음
        int temp = member.getCourseCount() - 1000;
        // With getCourseCount 10000, temp is 9000: a total of 8000 passes, while 17000 fails.
        if (temp < amounts) {
            dialog = new MessageDialog();
            // The message shows the points needed, the total plus 1000; for a 17000 total it shows
            // 18000.
            dialog.setMessage(String.format(getString(R.string.activity_m_coupon_over_point), amounts + 1000));
            dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {

                }
            });
            dialog.show(getFragmentManager(), "");
            return false;
        }
        // 이번 교환신청과 이번 달 교환 금액의 합이 30,000점을 넘으면 안됨
        if (member.getRemainTickets() + amounts > 30000) {
            // The check is strictly greater than 30000, so getRemainTickets 25000 plus a 5000
            // total (exactly 30000) is allowed, while 25000 plus 9000 is rejected.
            dialog = new MessageDialog();
            dialog.setMessageRes(R.string.activity_m_coupon_over_month_point);
            dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {

                }
            });
            dialog.show(getFragmentManager(), "");
            return false;
        }
        // 전화번호는 필수 정보
        String phone = phoneEdit.getText().toString();
        // Only an empty string is rejected; the phone text is not otherwise checked here.
        if (phone.isEmpty()) {
            dialog = new MessageDialog();
            dialog.setMessageRes(R.string.activity_m_refund_required_error_message);
            dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {

                }
            });
            dialog.show(getFragmentManager(), "");
            return false;
        }
        return true;
    }

    /**
     * 초기화 통신을 순서대로 진행
     */
    private void sendNextRequest() {
        // Once the chain has reached -1 every later onComplete call returns here, so start-up
        // requests are never repeated.
        if (retryStep < 0) {
            return;
        }
        try {
            // Each case sends one request and the step then advances, so the next onComplete sends
            // the following request: 0 → 35, 1 → 64, 2 → stop.
            switch (retryStep) {
                case 0:// 쿠폰 목록 가져오기
                    JSONObject data = new JSONObject();
                    data.put("enc_key", member.getEncKey(this));
                    data.put("mem_key", member.getStoredMemKey(this));
                    sendRequest(35, data);
                    break;
                case 1:// 이번 달 교환 금액 가져오기
                    data = new JSONObject();
                    data.put("enc_key", member.getEncKey(this));
                    data.put("mem_key", member.getStoredMemKey(this));
                    sendRequest(64, data);
                    break;
                default:
                    // Setting -1 here also skips the increment below, leaving the chain ended.
                    retryStep = -1;
                    break;
            }
            // If sendRequest dropped the call because another request was in flight, the step
            // still advances, so that step's request is skipped.
            if (retryStep >= 0) retryStep++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends request 36 wrapped as requestMobileCoupon with one object per checked coupon carrying
     * its code from couponList and its name and amount from the local arrays, which
     * loadCouponImages filled from the server.
     */
    private void sendMobileCouponRequest() {
        try {
            JSONArray cpnList = new JSONArray();
            for (int i = 0; i < couponChecked.length; i++) {
                JSONObject cpnItem;
                if (couponChecked[i]) {
                    cpnItem = new JSONObject();
                    cpnItem.put("MobileCpnCode", couponList.getJSONObject(i).getString("MobileCpnCode"));
                    cpnItem.put("MobileCpnName", couponNames[i]);
                    cpnItem.put("MobileCpnAmt", couponAmounts[i]);
                    cpnList.put(cpnItem);
                }
            }
            // A missing or short couponList throws inside the loop above, the catch prints it, and
            // request 36 is not sent.
            JSONObject p = new JSONObject();
            JSONObject v = new JSONObject();
            v.put("enc_key", member.getEncKey(this));
            v.put("mem_key", member.getStoredMemKey(this));
            v.put("MobileCpnList", cpnList);
            p.put("requestMobileCoupon", v);
            sendRequest(36, p);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends request 51 wrapped as requestPhoneNumber with the current phone field; the reply is
     * handled in onSuccess case 51.
     */
    private void sendPhoneNumberUpdate() {
        try {
            JSONObject p = new JSONObject();
            JSONObject v = new JSONObject();
            v.put("enc_key", member.getEncKey(this));
            v.put("mem_key", member.getStoredMemKey(this));
            v.put("PhoneNumber", phoneEdit.getText().toString());
            p.put("requestPhoneNumber", v);
            sendRequest(51, p);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills rows by position: list entry i sets the image, amount, name and title of row i, and
     * the title is the name followed by the formatted amount with an "A" suffix.
     */
    private void loadCouponImages() {
        try {
            for (int i = 0; i < couponList.length(); i++) {
                JSONObject data = couponList.getJSONObject(i);
                Glide.with(this).load(data.getString("CpnImgUrl")).apply(RequestOptions.centerInsideTransform()).into(couponImages[i]);
                // From here on, validation totals and request bodies use the server amount rather
                // than the defaults.
                couponAmounts[i] = data.getInt("MobileCpnAmt");
                couponNames[i] = data.getString("MobileCpnName");
                couponTitles[i].setText(String.format("%s %s", couponNames[i], QubeUtils.formatNumber(couponAmounts[i]) + "A"));
            }
            // getServiceType was just set from the reply's PhoneNumber in onSuccess case 35, so
            // the field shows the stored number.
            phoneEdit.setText(member.getServiceType());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the request frame and shows the result frame, then fills it from the current
     * selection.
     */
    private void showCouponResult() {
        requestFrame.setVisibility(View.GONE);
        resultFrame.setVisibility(View.VISIBLE);

        // Totals the checked amounts the same way validateCouponRequest does.
        int amount = 0;
        for (int i = 0; i < couponChecked.length; i++) {
            if (couponChecked[i]) {
                amount += couponAmounts[i];
            }
        }
        // Deducts the total from the session locally; with 10000 points and an 8000 total the
        // remainder shown is 2000.
        member.setCourseCount(member.getCourseCount() - amount);
        TextView nameView = (TextView) this.findViewById(R.id.tv_result_name);
        nameView.setText(String.format("%s님", member.getMemberId()));
        TextView amountView = (TextView) this.findViewById(R.id.tv_result_minus_point);
        amountView.setText(QubeUtils.formatNumber(amount) + "A");
        TextView remainView = (TextView) this.findViewById(R.id.tv_result_point_remainder);
        remainView.setText(QubeUtils.formatNumber(member.getCourseCount()) + "A");

        // Lists the checked coupon names one per line in row order.
        TextView couponsView = (TextView) this.findViewById(R.id.tv_result_coupon_content);
        StringBuffer cpnNames = new StringBuffer();
        for (int i = 0; i < couponChecked.length; i++) {
            if (couponChecked[i]) {
                if (cpnNames.length() > 0) cpnNames.append("\n");
                cpnNames.append(couponNames[i]);
            }
        }
        couponsView.setText(cpnNames.toString());

        TextView phoneView = (TextView) this.findViewById(R.id.tv_result_coupon_phone);
        phoneView.setText(phoneEdit.getText().toString());
    }

    /**
     * Starts a JSON request only when none is in flight; otherwise the call is silently dropped,
     * which keeps a single task and a single requestCode at a time.
     */
    private void sendRequest(int requestCode, JSONObject json) {
        // Because onComplete clears requesting before calling sendNextRequest and then the coupon
        // step, the coupon request goes out only when sendNextRequest has sent nothing.
        if (!requesting) {
            cancelRequest();
            requesting = true;
            this.requestCode = requestCode;
            requestTask = new DownloadTask(this, json);
            requestTask.execute(new String[]{ApiHelper.buildApiPath(this.requestCode)});
        }
    }

    /**
     * Flips selection for a row and swaps its check icon to match; index must be 0 to 3.
     */
    private void toggleCoupon(int index) {
        couponChecked[index] = !couponChecked[index];
        checkImages[index].setImageResource(couponChecked[index] ? R.drawable.ic_check : R.drawable.ic_uncheck);
    }

    /**
     * Cancels the stored task if any; it is called before each new task and again in onComplete
     * after a reply.
     */
    public void cancelRequest() {
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    @Override
    public void onProgress(int progress, int result) {
    }

    @Override
    public void onError(String msg) {
        // Clearing both values keeps a late reply from being parsed and stops onComplete from
        // sending request 36.
        requestCode = -1;
        pendingSave = false;
    }

    /**
     * Request 54 replies carry a top-level "result"; the other replies hold a JSON string under
     * "d" that is parsed a second time before the result code is read.
     */
    @Override
    public void onSuccess(String response) {
        try {
            String resStr;
            JSONObject resObj;
            switch (requestCode) {
                case 54: // 쿠폰 신청 정보 전송
                    // A "0000" result only marks pendingSave; the follow-up request 36 is sent
                    // from onComplete after requesting is cleared.
                    resObj = new JSONObject(response);
                    String result = resObj.getString("result");
                    if (result.equals("0000")) {
                        pendingSave = true;
                    } else {
                        MessageDialog dialog = new MessageDialog();
                        dialog.setMessageRes(R.string.activity_m_coupon_network_error);
                        dialog.show(getFragmentManager(), "");
                    }
                    break;
                case 51: // 발송 정보(전화번호) 저장
                    // For request 51 the ResultCode sits directly in the inner object, while 35,
                    // 64 and 36 keep it inside ResponseResult.
                    resObj = new JSONObject(response);
                    resStr = resObj.getString("d");
                    resObj = new JSONObject(resStr);
                    String code = resObj.getString("ResultCode");
                    if (code.equals("0000")) {
                        MessageDialog dialog = new MessageDialog();
                        dialog.setMessage("발송 정보가 저장되었습니다.");
                        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {

                            }
                        });
                        dialog.show(getFragmentManager(), "");
                    } else {
                        Toast.makeText(this, resObj.getString("ResultMsg"), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 35: // 쿠폰 리스트
                    // On success stores the server phone number in the session and replaces
                    // couponList before filling the rows.
                    resObj = new JSONObject(response);
                    resStr = resObj.getString("d");
                    resObj = new JSONObject(resStr);
                    JSONObject result_body = resObj.getJSONObject("ResponseResult");
                    code = result_body.getString("ResultCode");
                    if (code.equals("0000")) {
                        member.setServiceType(resObj.getString("PhoneNumber"));
                        couponList = resObj.getJSONArray("MobileCpnList");
                        loadCouponImages();
                    } else {
                        Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    }
                    break;
                case 64: // 이번 달 교환 금액
                    resObj = new JSONObject(response);
                    resStr = resObj.getString("d");
                    resObj = new JSONObject(resStr);
                    code = resObj.getJSONObject("ResponseResult").getString("ResultCode");
                    if (code.equals("0000")) {
                        // MonthAmount is stored via setRemainTickets, which validateCouponRequest
                        // adds to the requested total for the 30,000-point check.
                        member.setRemainTickets(resObj.getInt("MonthAmount"));
                    } else {
                        Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    }
                    break;
                case 36:// 쿠폰 교환 신청(완료)
                    // Only a "0000" result leads to the result frame and the point deduction; any
                    // other code shows the network error dialog.
                    resObj = new JSONObject(response);
                    resStr = resObj.getString("d");
                    resObj = new JSONObject(resStr);
                    String resultCode = resObj.getJSONObject("ResponseResult").getString("ResultCode");
                    if (resultCode.equals("0000")) {
                        showCouponResult();
                    } else {
                        // 실패 다이얼로그
                        MessageDialog dialog = new MessageDialog();
                        dialog.setMessageRes(R.string.activity_m_coupon_network_error);
                        dialog.show(getFragmentManager(), "");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any parse failure or missing key in any branch ends here with the coupon network
            // error dialog.
            MessageDialog dialog = new MessageDialog();
            dialog.setMessageRes(R.string.activity_m_coupon_network_error);
            dialog.show(getFragmentManager(), "");
        }
    }

    @Override
    public void onComplete() {
        // Requesting must be cleared first, otherwise both sendNextRequest and the coupon step
        // below would be dropped by sendRequest.
        requesting = false;
        this.cancelRequest();
        // Start-up steps run before the coupon follow-up; after the chain has ended this call
        // sends nothing.
        sendNextRequest();
        // Cleared after sending so request 36 is sent once per successful request 54.
        if (pendingSave) {
            sendMobileCouponRequest();
            pendingSave = false;
        }
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        // Returns the active network as reported by ConnectivityManager, which can be null when
        // there is no connection.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return connManager.getActiveNetworkInfo();
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK to the caller on every exit, including both close buttons routed here
        // from onClick.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Ignores clicks within 500 ms of the last accepted one; for example clicks at 1000 and
        // 1300 ms accept only the first, and a click at 1600 ms passes.
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - lastClickTime;
        if (elapsedTime < 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        // Every button is inert while a request is in flight, including coupon toggles and close.
        if (requesting) return;
        switch (v.getId()) {
            case R.id.tv_btn_coupon_info_save:
                // 발송 정보 저장 버튼
                String phone = phoneEdit.getText().toString();
                // An update is sent only when the field differs from getServiceType. The session
                // value is set before the server replies.
                if (!member.getServiceType().equals(phone)) {
                    member.setServiceType(phone);
                    sendPhoneNumberUpdate();
                }
                break;
            // Row ids 01 to 04 map to indices 0 to 3, matching the order set up in onCreate.
            case R.id.rl_coupon_01:
                toggleCoupon(0);
                break;
            case R.id.rl_coupon_02:
                toggleCoupon(1);
                break;
            case R.id.rl_coupon_03:
                toggleCoupon(2);
                break;
            case R.id.rl_coupon_04:
                toggleCoupon(3);
                break;
            case R.id.btn_coupon_request:
                // 쿠폰 신청하기
                if (validateCouponRequest()) {
                    submitCouponRequest();
                }
                break;
            case R.id.btn_result_close:
            case R.id.ibtn_close:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_point_coupon);

        // The session supplies the name, points and phone shown here before any server reply
        // arrives.
        member = MemberSession.getInstance();
        ImageButton closeButton = (ImageButton) this.findViewById(R.id.ibtn_close);
        closeButton.setOnClickListener(this);

        // 신청 설정
        requestFrame = (LinearLayout) this.findViewById(R.id.ll_coupon_request_frame);
        resultFrame = (LinearLayout) this.findViewById(R.id.ll_coupon_result_frame);
        // The result frame stays hidden until showCouponResult after a successful request 36.
        resultFrame.setVisibility(View.GONE);

        TextView nameView = (TextView) this.findViewById(R.id.tv_name);
        nameView.setText(String.format("%s님", member.getMemberId()));

        int countValue = member.getCourseCount();
        TextView pointView = (TextView) this.findViewById(R.id.tv_point);
        pointView.setText(QubeUtils.formatNumber(countValue) + "A");

        // Rows, images, check icons and titles are bound in the same 0 to 3 order that
        // couponChecked and onClick use.
        couponRows[0] = (RelativeLayout) this.findViewById(R.id.rl_coupon_01);
        couponRows[1] = (RelativeLayout) this.findViewById(R.id.rl_coupon_02);
        couponRows[2] = (RelativeLayout) this.findViewById(R.id.rl_coupon_03);
        couponRows[3] = (RelativeLayout) this.findViewById(R.id.rl_coupon_04);

        couponRows[0].setOnClickListener(this);
        couponRows[1].setOnClickListener(this);
        couponRows[2].setOnClickListener(this);
        couponRows[3].setOnClickListener(this);

        couponImages[0] = (ImageView) this.findViewById(R.id.iv_coupon_image_01);
        couponImages[1] = (ImageView) this.findViewById(R.id.iv_coupon_image_02);
        couponImages[2] = (ImageView) this.findViewById(R.id.iv_coupon_image_03);
        couponImages[3] = (ImageView) this.findViewById(R.id.iv_coupon_image_04);

        checkImages[0] = (ImageView) this.findViewById(R.id.iv_coupon_check_01);
        checkImages[1] = (ImageView) this.findViewById(R.id.iv_coupon_check_02);
        checkImages[2] = (ImageView) this.findViewById(R.id.iv_coupon_check_03);
        checkImages[3] = (ImageView) this.findViewById(R.id.iv_coupon_check_04);

        couponTitles[0] = (TextView) this.findViewById(R.id.tv_coupon_title_01);
        couponTitles[1] = (TextView) this.findViewById(R.id.tv_coupon_title_02);
        couponTitles[2] = (TextView) this.findViewById(R.id.tv_coupon_title_03);
        couponTitles[3] = (TextView) this.findViewById(R.id.tv_coupon_title_04);

        phoneEdit = (EditText) this.findViewById(R.id.et_coupon_phone);
        // Shows the stored phone at once; loadCouponImages sets it again after request 35 returns.
        phoneEdit.setText(member.getServiceType());
        TextView applyButton = (TextView) this.findViewById(R.id.tv_btn_coupon_info_save);
        applyButton.setOnClickListener(this);

        Button requestButton = (Button) this.findViewById(R.id.btn_coupon_request);
        requestButton.setOnClickListener(this);
        Button okButton = (Button) this.findViewById(R.id.btn_result_close);
        // Once the views are bound, the start-up chain begins at step 0 with request 35.
        okButton.setOnClickListener(this);

        // 서버 요청
        this.sendNextRequest();
    }
}
