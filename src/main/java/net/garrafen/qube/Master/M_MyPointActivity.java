/*
 * Shows the member's point balance, two refund totals and a point-history list for a date range,
 * switching between a reserve tab (listType 0) and a refund tab (listType 1). Tab, period and
 * search clicks change the calendars or listType, and then reloadPoints sends one API 53 request
 * through DownloadTask, built from the date labels' text. onSuccess unpacks the nested JSON reply,
 * stores the three totals in MemberSession, replaces pointList and refreshes PointListAdapter.
 * onComplete then calls requestPoints again, which moves pageIndex to -1 so nothing more is
 * fetched until the next reload. The calendars, labels, listType, pageIndex and pointList are
 * shared by all of these methods, so views must be bound before setPeriod and the labels must be
 * filled before any request.
 */
package net.garrafen.qube.Master;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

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

public class M_MyPointActivity extends BaseActivity implements DownloadCallback<String>, View.OnClickListener {

    /**
     * Shared session singleton; its course, cart and wish counts hold the point balance and the
     * two refund sums, as onSuccess fills them from MyPoint, RefundSum01 and RefundSum02.
     */
    private MemberSession userSession;
    private TextView myPointText; //**A
    private TextView inProgressPointText; //**A
    private TextView completedPointText; //**A

    private LinearLayout reserveLayout, refundLayout;
    private TextView refundStepText;

    private TextView startDateText, endDateText, weekButton, month1Button, month3Button, month6Button, yearButton;
    private TextView reserveTab, refundTab;
    private ListView pointListView;
    private PointListAdapter pointAdapter;
    /**
     * Rows drawn by PointListAdapter; it starts empty, is emptied by setListType and is replaced
     * whole by each successful API 53 reply.
     */
    private JSONArray pointList = new JSONArray();

    private DownloadTask pointTask;
    /**
     * API number of the latest request; onSuccess parses the reply only when it is 53.
     */
    private int requestCode;

    /**
     * todayCalendar is set only in onCreate and is the upper limit for the end date, while
     * startCalendar and endCalendar are the range shown in the labels and sent with the request.
     */
    private Calendar todayCalendar, startCalendar, endCalendar;

    private SimpleDateFormat dateFormat;

    /**
     * -1 until onCreate calls setListType(0); it is sent to the server as lst_gbn = listType + 1,
     * so 1 for reserve and 2 for refund.
     */
    private int listType = -1;

    /**
     * True from requestApi until onComplete.
     */
    private boolean requesting = false;
    /**
     * 0 means the next requestPoints call sends the first page; it becomes 1 after that request
     * and -1 once paging has ended, and only reloadPoints sets it back to 0.
     */
    private int pageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_my_point);

        userSession = MemberSession.getInstance();

        ImageButton btnClose = findViewById(R.id.ibtn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        myPointText = findViewById(R.id.tv_my_point);
        // Until the first reply arrives, the three totals come from the values cached in the
        // session.
        myPointText.setText(QubeUtils.formatNumber(userSession.getCourseCount()) + "A");

        inProgressPointText = findViewById(R.id.tv_my_point_ing);
        completedPointText = findViewById(R.id.tv_my_point_ok);
        inProgressPointText.setText(QubeUtils.formatNumber(userSession.getCartCount()) + "A");
        completedPointText.setText(QubeUtils.formatNumber(userSession.getWishCount()) + "A");

        pointListView = findViewById(R.id.lv_point_list);
        pointAdapter = new PointListAdapter();
        pointListView.setAdapter(pointAdapter);

        reserveTab = findViewById(R.id.tv_my_point_reserve);
        reserveTab.setOnClickListener(this);
        refundTab = findViewById(R.id.tv_my_point_refund);
        refundTab.setOnClickListener(this);

        reserveLayout = findViewById(R.id.ll_my_point_reserve);
        refundLayout = findViewById(R.id.ll_my_point_refund);

        refundStepText = findViewById(R.id.tv_point_refund_step);

        startDateText = findViewById(R.id.tv_my_point_date_start);
        startDateText.setOnClickListener(this);
        endDateText = findViewById(R.id.tv_my_point_date_end);
        endDateText.setOnClickListener(this);
        weekButton = findViewById(R.id.tv_my_point_week);
        weekButton.setOnClickListener(this);
        month1Button = findViewById(R.id.tv_my_point_month_1);
        month1Button.setOnClickListener(this);
        month3Button = findViewById(R.id.tv_my_point_month_3);
        month3Button.setOnClickListener(this);
        month6Button = findViewById(R.id.tv_my_point_month_6);
        month6Button.setOnClickListener(this);
        yearButton = findViewById(R.id.tv_my_point_year);
        yearButton.setOnClickListener(this);
        findViewById(R.id.iv_my_point_search).setOnClickListener(this);

        todayCalendar = Calendar.getInstance();
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // 초기참고날짜 설정
        setPeriod(1);

        // setPeriod(1) has already moved startCalendar back one month, and the labels must hold
        // those dates before setListType(0), because that call sends a request that reads the
        // label text.
        updateDateLabels();
        setListType(0);
    }

    /**
     * Sends one request, and only when pageIndex is 0. Any other non-negative value means a page
     * was already loaded, so paging ends by setting -1. For example, a reload gives 0 → request →
     * 1, and the call from onComplete then gives 1 → -1.
     */
    private void requestPoints() {
        // 페이지 인덱스가 마이너스면 마지막 페이지 다음이므로 리턴
        if(pageIndex < 0) return;

        try {
            if(pageIndex == 0) {
                JSONObject request = new JSONObject();
                request.put("enc_key", userSession.getEncKey(this));
                request.put("mem_key", userSession.getMemberKey());
                request.put("lst_gbn", listType + 1);
                request.put("lst_sdt", startDateText.getText().toString());
                request.put("lst_edt", endDateText.getText().toString());
                requestApi(53, request);
            }
            else {
                pageIndex = -1;
            }

            // Runs only after a request was sent, because the else branch leaves -1. If a put
            // throws first, pageIndex stays 0 and no request goes out.
            if(pageIndex >= 0) pageIndex++;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resetting pageIndex to 0 is what allows requestPoints to send again after paging ended at
     * -1.
     */
    private void reloadPoints() {
        pageIndex = 0;
        requestPoints();
    }

    /**
     * The request reads these labels, not the calendars, so every calendar change must be followed
     * by this call before reloadPoints.
     */
    private void updateDateLabels() {
        startDateText.setText(dateFormat.format(startCalendar.getTime()));
        endDateText.setText(dateFormat.format(endCalendar.getTime()));
    }

    /**
     * The end of the range becomes the current moment, time of day included.
     */
    private void resetEndCalendar() {
        endCalendar = Calendar.getInstance();
    }

    /**
     * Calendar.set takes the 0-based month the DatePicker reports and keeps the time-of-day
     * fields.
     */
    private void setStartDate(int year, int month, int day) {
        startCalendar.set(year, month, day);
    }

    private void setEndDate(int year, int month, int day) {
        endCalendar.set(year, month, day);
    }

    /**
     * The old rows are cleared and the adapter notified before listType changes, so rows are never
     * drawn with the layout of the other tab.
     */
    private void setListType(int listType) {
        pointList = new JSONArray();
        pointAdapter.notifyDataSetChanged();

        this.listType = listType;
        if(listType == 0) {
            reserveTab.setBackgroundResource(R.color.drawer_expired);
            refundTab.setBackgroundResource(android.R.color.white);

            refundLayout.setVisibility(View.GONE);
            reserveLayout.setVisibility(View.VISIBLE);

            refundStepText.setVisibility(View.GONE);
        }
        else {
            refundTab.setBackgroundResource(R.color.drawer_expired);
            reserveTab.setBackgroundResource(android.R.color.white);

            reserveLayout.setVisibility(View.GONE);
            refundLayout.setVisibility(View.VISIBLE);

            refundStepText.setVisibility(View.VISIBLE);
        }

        // Both callers in onClick return right after this, so the reload happens only once.
        reloadPoints();
    }

    /**
     * Resets startCalendar to now and moves it back by the chosen span (0 = 7 days, 1 = 1 month, 2
     * = 3 months, 3 = 6 months, 4 = 1 year), filling the matching button and clearing the others.
     * Calendar.add clamps the day to the length of the target month. Any other type leaves the
     * start at now and changes no button.
     */
    private void setPeriod(int type) {
        startCalendar = Calendar.getInstance();
        switch(type) {
            case 0: startCalendar.add(Calendar.DAY_OF_MONTH, -7);
                weekButton.setBackgroundResource(R.drawable.round_rect_gray_full);
                month1Button.setBackgroundResource(R.drawable.round_rect_gray);
                month3Button.setBackgroundResource(R.drawable.round_rect_gray);
                month6Button.setBackgroundResource(R.drawable.round_rect_gray);
                break;
            case 1: startCalendar.add(Calendar.MONTH, -1);
                weekButton.setBackgroundResource(R.drawable.round_rect_gray);
                month1Button.setBackgroundResource(R.drawable.round_rect_gray_full);
                month3Button.setBackgroundResource(R.drawable.round_rect_gray);
                month6Button.setBackgroundResource(R.drawable.round_rect_gray);
                break;
            case 2: startCalendar.add(Calendar.MONTH, -3);
                weekButton.setBackgroundResource(R.drawable.round_rect_gray);
                month1Button.setBackgroundResource(R.drawable.round_rect_gray);
                month3Button.setBackgroundResource(R.drawable.round_rect_gray_full);
                month6Button.setBackgroundResource(R.drawable.round_rect_gray);
                break;
            case 3: startCalendar.add(Calendar.MONTH, -6);
                weekButton.setBackgroundResource(R.drawable.round_rect_gray);
                month1Button.setBackgroundResource(R.drawable.round_rect_gray);
                month3Button.setBackgroundResource(R.drawable.round_rect_gray);
                month6Button.setBackgroundResource(R.drawable.round_rect_gray_full);
                break;
            case 4: startCalendar.add(Calendar.YEAR, -1);
                weekButton.setBackgroundResource(R.drawable.round_rect_gray);
                month1Button.setBackgroundResource(R.drawable.round_rect_gray);
                month3Button.setBackgroundResource(R.drawable.round_rect_gray);
                month6Button.setBackgroundResource(R.drawable.round_rect_gray);
                yearButton.setBackgroundResource(R.drawable.round_rect_gray_full);
                // The year case returns here so that the shared line below, which clears the year
                // button, does not undo its highlight.
                return;
            default:
                return;
        }

        // Reached by cases 0 to 3, each of which leaves the year button unfilled.
        yearButton.setBackgroundResource(R.drawable.round_rect_gray);
    }

    /**
     * which = 0 edits the start date and any other value edits the end date. The picker opens on
     * that calendar's current day.
     */
    private void showDatePicker(final int which) {
        int yy, mm;
        Calendar calendar;

        if(which == 0) {
            calendar = startCalendar;
            yy = startCalendar.get(Calendar.YEAR);
            mm = startCalendar.get(Calendar.MONTH);
        }
        else {
            calendar = endCalendar;
            yy = endCalendar.get(Calendar.YEAR);
            mm = endCalendar.get(Calendar.MONTH);
        }


        int dd = calendar.get(Calendar.DAY_OF_MONTH);

        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(this, R.style.DatePickerTheme, new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                MessageDialog dialog = null;
                if(which == 0) {
                    if(isDateAllowed(0, year, monthOfYear, dayOfMonth)) {
                        setStartDate(year, monthOfYear, dayOfMonth);
                    } else {

                        dialog = new MessageDialog();
                        dialog.setMessage(getString(R.string.activity_m_my_point_start_false));
                        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {

                            }
                        });

                        dialog.show(getFragmentManager(), "");
                    }
                }
                else {
                    if(!isDateAllowed(1, year, monthOfYear, dayOfMonth)){

                        dialog = new MessageDialog();
                        dialog.setMessage(getString(R.string.activity_m_my_point_today_false));
                        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {

                            }
                        });

                        dialog.show(getFragmentManager(), "");
                    } else {
                        if(isDateAllowed(2, year, monthOfYear, dayOfMonth)) setEndDate(year, monthOfYear, dayOfMonth);

                        else {
                            dialog = new MessageDialog();
                            dialog.setMessage(getString(R.string.activity_m_my_point_end_false));
                            dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {

                                }
                            });

                            dialog.show(getFragmentManager(), "");
                        }
                    }
                }

                // Runs after both accepted and rejected picks, so the labels always match the
                // calendars.
                updateDateLabels();
            }
        }, yy, mm, dd);

        try {
            // Hides the platform header by looking up its system id. If the id or view is missing
            // the lookup fails, the exception is swallowed and the header stays.
            dialog.getDatePicker().findViewById(Resources.getSystem().getIdentifier("date_picker_header", "id", "android")).setVisibility(View.GONE);
        } catch (Exception e) {

        }

        dialog.show();
    }

    /**
     * All three checks are inclusive, so picking the same day as the limit is allowed.
     */
    private boolean isDateAllowed(int type, int yy, int mm, int dd) {
        // Builds a yyyyMMdd integer so dates compare in numeric order. Month index 2 and day 5
        // become the suffix 0305, because the month is shifted by one and both parts are
        // zero-padded to two digits. The limits are formatted the same way with dashes removed.
        int selectedDate = Integer.parseInt(yy + "" + (mm + 1 < 10 ? "0" + (mm + 1) : mm + 1) + "" + (dd < 10 ? "0" + dd : dd));
        if(type == 0) return selectedDate <= Integer.parseInt(dateFormat.format(endCalendar.getTime()).replaceAll("-", "")); // 시작날짜는 비교할 수 있는 날짜보다 작아야 함
        else if(type == 1) return selectedDate <= Integer.parseInt(dateFormat.format(todayCalendar.getTime()).replaceAll("-", "")); // 비교할 날짜는 오늘이전까지만 비교 가능
        else return selectedDate >= Integer.parseInt(dateFormat.format(startCalendar.getTime()).replaceAll("-", "")); // 종료날짜는 비교할 날짜보다 크야함
    }

    private void requestApi(int what, JSONObject request) {
        // A new request cancels any request still in flight, so only the latest response fills
        // the list.
        cancelTask();
        requesting = true;
        // Recorded before execute so that onSuccess knows how to read the reply; the URL is also
        // built from this code.
        requestCode = what;
        pointTask = new DownloadTask(this, request);
        pointTask.execute(ApiHelper.buildApiPath(requestCode));
    }

    /**
     * Builds rows straight from pointList, and the layout depends on the current listType.
     */
    class PointListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pointList.length();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read by position from pointList inside getView, so no item object is handed
            // out.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call and convertView is not reused, which keeps the
            // two row layouts from mixing after a tab switch.
            if(listType == 0) {
                View layout = LayoutInflater.from(M_MyPointActivity.this).inflate(R.layout.m_point_list_in_item, parent, false);
                TextView date = layout.findViewById(R.id.tv_item_date);
                TextView note = layout.findViewById(R.id.tv_item_note);
                TextView count = layout.findViewById(R.id.tv_item_count);

                try {
                    JSONObject point = pointList.getJSONObject(position);
                    date.setText(point.getString("UseDt"));
                    note.setText(point.getString("UseMsg"));
                    int useCount = point.getInt("Point");
                    count.setText(QubeUtils.formatNumber(useCount) + "A");
                    // Positive amounts use the ticket_buy color; zero and negative amounts use
                    // ticket_used.
                    count.setTextColor(useCount > 0 ? ContextCompat.getColor(M_MyPointActivity.this, R.color.ticket_buy) : ContextCompat.getColor(M_MyPointActivity.this, R.color.ticket_used));
                } catch(Exception e) {
                    e.printStackTrace();
                }

                return layout;
            }
            else {
                View layout = LayoutInflater.from(M_MyPointActivity.this).inflate(R.layout.m_point_list_in_item_refund, parent, false);
                TextView date = layout.findViewById(R.id.tv_item_date);
                TextView note = layout.findViewById(R.id.tv_item_note);
                TextView count = layout.findViewById(R.id.tv_item_count);
                TextView status = layout.findViewById(R.id.tv_item_status);

                try {
                    // All four keys are read before any text is set, so a missing key skips the
                    // row's text and returns the layout with its defaults.
                    JSONObject point = pointList.getJSONObject(position);

                    date.setText(point.getString("UseDt"));

                    String useMsg = point.getString("UseMsg");
                    String usePoint = point.getString("Point");
                    String useRefundStat = point.getString("RefundStat");
                    String useCnkStr = point.getString("CnkStr");

                    note.setText(useMsg);
                    status.setText(useRefundStat);

                    // Point arrives as a string here. If it does not parse as an integer, the
                    // catch below shows the raw text on a grey background.
                    try {
                        int useCount = Integer.parseInt(usePoint);
                        count.setText(QubeUtils.formatNumber(useCount) + "A");

                        // The CnkStr check comes before the UseMsg check, so a row matching both
                        // gets the grey style with a smaller two-line status. A row matching only
                        // the UseMsg text gets the ticket_total background, and other rows keep
                        // the layout's default.
                        if(!TextUtils.isEmpty(useCnkStr) && useCnkStr.contains("취소")){
                            status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            status.setText(useCnkStr+ "\n" + useRefundStat);
                            date.setBackgroundResource(R.color.grey_line_02);
                            note.setBackgroundResource(R.color.grey_line_02);
                            count.setBackgroundResource(R.color.grey_line_02);
                            status.setBackgroundResource(R.color.grey_line_02);

                        } else if(!TextUtils.isEmpty(useMsg) && useMsg.contains("현금")){
                            date.setBackgroundResource(R.color.ticket_total);
                            note.setBackgroundResource(R.color.ticket_total);
                            count.setBackgroundResource(R.color.ticket_total);
                            status.setBackgroundResource(R.color.ticket_total);

                        }
                    } catch(Exception ee) {
                        // status is set again here because the catch can also be reached after the
                        // status text was replaced.
                        count.setText(usePoint);
                        status.setText(useRefundStat);
                        date.setBackgroundResource(R.color.grey_line_02);
                        note.setBackgroundResource(R.color.grey_line_02);
                        count.setBackgroundResource(R.color.grey_line_02);
                        status.setBackgroundResource(R.color.grey_line_02);

                    }

                } catch(Exception e) {
                    e.printStackTrace();
                }

                return layout;
            }
        }
    }

    @Override
    public void onProgress(int what, int progress) {

    }

    /**
     * Does nothing before the first request, while pointTask is still null.
     */
    public void cancelTask() {
        if(pointTask != null) pointTask.cancel(true);
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        // Returns null when no network is active.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onError(String result) {

    }

    @Override
    public void onSuccess(String result) {
        try {
            JSONObject resultObj = new JSONObject(result);
            // The reply is an object whose "d" field is itself a JSON string, so it is parsed a
            // second time below.
            String resultString = resultObj.getString("d");

            if(requestCode == 53) {
                JSONObject pointObj = new JSONObject(resultString);
                JSONObject responseObject = pointObj.getJSONObject("ResponseResult");
                String liveCode = responseObject.getString("ResultCode");

                // Only ResultCode "0000" updates anything. Any other code shows a toast and keeps
                // the current list and totals.
                if(liveCode.equals("0000")){
                    userSession.setCourseCount(pointObj.getInt("MyPoint"));
                    userSession.setCartCount(pointObj.getInt("RefundSum01"));
                    userSession.setWishCount(pointObj.getInt("RefundSum02"));

                    myPointText.setText(QubeUtils.formatNumber(userSession.getCourseCount()) + "A");
                    inProgressPointText.setText(QubeUtils.formatNumber(userSession.getCartCount()) + "A");
                    completedPointText.setText(QubeUtils.formatNumber(userSession.getWishCount()) + "A");

                    // The list is replaced rather than appended, which matches the single-page
                    // flow of requestPoints.
                    pointList = pointObj.getJSONArray("PointUseList");
                    pointAdapter.notifyDataSetChanged();
                }else{
                    Toast.makeText(this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onComplete() {
        // requesting is cleared before requestPoints; since pageIndex is already past 0 here,
        // the call only ends the paging.
        requesting = false;
        // The task has already finished, and the requestPoints call below starts no new one, so
        // pointTask is left unused until the next requestApi.
        cancelTask();

        requestPoints();
    }

    @Override
    protected void onDestroy() {
        // Stops any pending download when the screen is destroyed.
        cancelTask();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Date fields and tabs return without reaching the reload at the bottom: a picked date
        // waits for search, and setListType reloads by itself. Period buttons and search fall
        // through to reloadPoints.
        switch(v.getId()) {
            case R.id.tv_my_point_date_start:
                showDatePicker(0);
                return;

            case R.id.tv_my_point_date_end:
                showDatePicker(1);
                return;

            // Each period button moves the start back, resets the end to now and refreshes the
            // labels before the reload reads them.
            case R.id.tv_my_point_week:
                setPeriod(0);
                resetEndCalendar();
                updateDateLabels();
                break;

            case R.id.tv_my_point_month_1:
                setPeriod(1);
                resetEndCalendar();
                updateDateLabels();
                break;

            case R.id.tv_my_point_month_3:
                setPeriod(2);
                resetEndCalendar();
                updateDateLabels();
                break;

            case R.id.tv_my_point_month_6:
                setPeriod(3);
                resetEndCalendar();
                updateDateLabels();
                break;

            case R.id.tv_my_point_year:
                setPeriod(4);
                resetEndCalendar();
                updateDateLabels();
                break;

            case R.id.tv_my_point_reserve:
                // A tap on the tab that is already active does nothing, so its list is not cleared
                // and fetched again.
                if(listType != 0) setListType(0);
                return;

            case R.id.tv_my_point_refund:
                if(listType != 1) setListType(1);
                return;
            // Search only reloads, using whatever dates the labels hold at that moment.
            case R.id.iv_my_point_search:
                break;
            default:
                return;
        }
        reloadPoints();
    }
}
