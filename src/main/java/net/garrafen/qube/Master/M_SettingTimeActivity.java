/*
 * Shows a weekly availability grid of seven day rows by twelve slot buttons and saves the chosen
 * slots either locally for the sign-up flow or to the server. Slot buttons toggle through
 * onClickTimeBtn, and the select-all label is kept in step with whether every slot is selected.
 * When the intent extra intent_join_first is true, the next button stores the choice in
 * MemberSession and opens the teacher setting screen. Otherwise the confirm button sends the grid
 * as JSON under request code 62 and closes on a successful reply. The requesting flag, set in
 * sendRequest and cleared in onComplete, blocks taps and further requests while a call is in
 * flight.
 */
package net.garrafen.qube.Master;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class M_SettingTimeActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {
    private long lastClickTime = 0;
    /**
     * True from sendRequest until onComplete; while set, slot taps, button clicks and new requests
     * are ignored.
     */
    private boolean requesting = false;
    /**
     * Remembered so onSuccess parses only the response it expects.
     */
    private int requestCode;
    private DownloadTask requestTask;
    private TextView mSelectAll;
    private MemberSession mMemberSession;
    /**
     * Row i is the day in dayName[i], column j is the slot keyed by hName[j], for 84 buttons in
     * all.
     */
    private  Button[][] allButton = new Button[7][12];
    private String[] dayName = new String[7];
    /**
     * Key for each column in the JSON, e.g. column 3 is written as h06.
     */
    private String[] hName = new String[] {"h00", "h02", "h04", "h06", "h08", "h10", "h12", "h14", "h16", "h18", "h20", "h22"};
    /**
     * Binds the twelve time buttons of one day row.
     */
    private void setAllButton(int day, View view) {
        // Every day row reuses the same child ids, so searching inside the given row view is what
        // keeps the seven rows apart.
        allButton[day][0] = view.findViewById(R.id.btn_time_01_01);
        allButton[day][1] = view.findViewById(R.id.btn_time_01_02);
        allButton[day][2] = view.findViewById(R.id.btn_time_01_03);
        allButton[day][3] = view.findViewById(R.id.btn_time_01_04);
        allButton[day][4] = view.findViewById(R.id.btn_time_01_05);
        allButton[day][5] = view.findViewById(R.id.btn_time_01_06);
        allButton[day][6] = view.findViewById(R.id.btn_time_01_07);
        allButton[day][7] = view.findViewById(R.id.btn_time_01_08);
        allButton[day][8] = view.findViewById(R.id.btn_time_01_09);
        allButton[day][9] = view.findViewById(R.id.btn_time_01_10);
        allButton[day][10] = view.findViewById(R.id.btn_time_01_11);
        allButton[day][11] = view.findViewById(R.id.btn_time_01_12);
    }

    /**
     * Toggles one slot. Deselecting always clears the select-all label; selecting lights it only
     * if that tap completed the whole grid.
     */
    public void onClickTimeBtn(View view) {
        if(requesting) {
            return;
        }

        final boolean selected = !view.isSelected();
        view.setSelected(selected);
        if(!selected){
                mSelectAll.setSelected(false);
                mSelectAll.setTextColor(ContextCompat.getColor(this, R.color.main_text));
        }else{
            boolean check = true;
                for (int i = 0; i < allButton.length; i++) {
                    for (int j = 0; j < allButton[i].length; j++) {
                        if (allButton[i][j].isSelected() == false) {
                            check = false;
                            break;
                        }
                    }
                }
            if(check){
                mSelectAll.setSelected(true);
                mSelectAll.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            }else{
                return;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Taps within 500 ms of the last accepted one, or during a request, are ignored.
        if(System.currentTimeMillis() - lastClickTime < 500){
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if(requesting) {
            return;
        }
        switch (view.getId()) {
            case R.id.tv_btn_select_all:
                // Flips the label and then forces all 84 slots to match it, so one tap selects or
                // clears the whole week.
                final boolean selected = !mSelectAll.isSelected();
                mSelectAll.setSelected(selected);
                mSelectAll.setTextColor(ContextCompat.getColor(this, selected ? android.R.color.white : R.color.main_text));
                for(int i=0;i<allButton.length;i++){
                    for(int j =0;j<allButton[i].length;j++){
                        allButton[i][j].setSelected(selected);
                    }
                } //모두 선택 활성화
                break;

            case R.id.ibtn_close:
                onBackPressed();
                break;

            case R.id.ll_btn_next:
                // Scans the grid; any unselected slot makes check false.
                boolean check = true;
                for(int i=0;i<allButton.length;i++){
                    for(int j =0;j<allButton[i].length;j++){
                        if(allButton[i][j].isSelected() == false) {
                            check = false;
                            break;
                        }
                    }
                }
                if(check) {
                    mMemberSession.answersAllTimes = true;
                }else{
                    mMemberSession.answerTimes = buildTimeJson();
                }// all selected: only the flag, otherwise the selected times are stored
                Intent intent = new Intent(this, M_SettingTeacherActivity.class);
                // Marks the teacher screen as part of the first-time join flow.
                intent.putExtra("intent_join_first", true);
                startActivity(intent);
                break;

            case R.id.btn_confirm:
                submitTimeInfo();
                break;

        }
    }

    /**
     * Builds seven objects in dayName order, each holding DayName plus h00 to h22 set to "Y" or
     * "N", e.g. {"DayName": Monday's string, "h00": "N", ...}. On a JSON exception the stack trace
     * is printed and the array built so far is returned.
     */
    private JSONArray buildTimeJson() {
        JSONArray array = null;
        try {
            array = new JSONArray();
            for (int i = 0; i < allButton.length; i++) {
                JSONObject obj = new JSONObject();
                Button[] ar_val =allButton[i];
                obj.put("DayName", dayName[i]);
                for (int j = 0; j < ar_val.length; j++) {
                    Button val= ar_val[j];
                    obj.put(hName[j], val.isSelected() == false ? "N" : "Y");
                }
                array.put(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    private void submitTimeInfo() {
        try {
            // Stored in the session as well, so reopening the screen outside the join flow
            // restores this grid.
            mMemberSession.answerTimes = buildTimeJson();

            JSONObject memberObject = new JSONObject();
            JSONObject data = new JSONObject();

            data.put("enc_key", mMemberSession.getEncKey(this));
            data.put("mem_key", mMemberSession.getStoredMemKey(this));
            data.put("MasterReplayTimeInfoList", mMemberSession.answerTimes);

            // Sent as {"requestMasterReplayTimeInfo": {enc_key, mem_key,
            // MasterReplayTimeInfoList}} under request code 62, which onSuccess checks.
            memberObject.put("requestMasterReplayTimeInfo", data);
            sendRequest(62, memberObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_m_setting_time);
        mMemberSession = MemberSession.getInstance();

        // These localized strings are both written as DayName and matched on restore, so saved
        // data lines up only with the same strings.
        dayName[0] = getString(R.string.activity_m_setting_mon);
        dayName[1] = getString(R.string.activity_m_setting_tue);
        dayName[2] = getString(R.string.activity_m_setting_wed);
        dayName[3] = getString(R.string.activity_m_setting_thu);
        dayName[4] = getString(R.string.activity_m_setting_fri);
        dayName[5] = getString(R.string.activity_m_setting_sat);
        dayName[6] = getString(R.string.activity_m_setting_sun);

        setAllButton(0, findViewById(R.id.ll_time_01));
        setAllButton(1, findViewById(R.id.ll_time_02));
        setAllButton(2, findViewById(R.id.ll_time_03));
        setAllButton(3, findViewById(R.id.ll_time_04));
        setAllButton(4, findViewById(R.id.ll_time_05));
        setAllButton(5, findViewById(R.id.ll_time_06));
        setAllButton(6, findViewById(R.id.ll_time_07));

        LinearLayout firstDescriptionLayout = (LinearLayout)findViewById(R.id.ll_first_description);

        findViewById(R.id.ibtn_close).setOnClickListener(this);

        findViewById(R.id.ll_btn_next).setOnClickListener(this);

        Button confirmBtn = (Button)findViewById(R.id.btn_confirm);
        confirmBtn.setOnClickListener(this);

        mSelectAll = findViewById(R.id.tv_btn_select_all);
        mSelectAll.setOnClickListener(this);

        // Stays false without the extra, so the saved grid is restored and the confirm button
        // keeps its layout visibility.
        boolean firstFlag = false;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("intent_join_first")) {
            firstFlag = intent.getBooleanExtra("intent_join_first", false);

            if (firstFlag) {
                firstDescriptionLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_btn_next).setVisibility(View.VISIBLE);
                confirmBtn.setVisibility(View.GONE);
            } else {
                confirmBtn.setVisibility(View.VISIBLE);
            }
        }

        // set saved answerTimes value
        if (!firstFlag) {
            // Any exception while restoring, including a null answerTimes, is caught, and the
            // slots not yet restored stay unselected.
            try {
                JSONArray timeArray = mMemberSession.answerTimes;

                for (int i = 0; i < timeArray.length(); i++) {
                    JSONObject timeData = timeArray.getJSONObject(i);

                    int arr = 0;
                    for (int j = 0; j < timeArray.length(); j++) {
                        if (timeData.getString("DayName").equals(dayName[j])) {
                            arr = j;
                            break;
                        }
                    }
                    // "Y" selects a slot and any other value clears it; a missing key throws and
                    // ends the restore.
                    for (int j = 0; j < hName.length; j++) {
                        String data = timeData.getString(hName[j]);
                        if (data.equals("Y")) {
                            allButton[arr][j].setSelected(true);
                        } else {
                            allButton[arr][j].setSelected(false);
                        }
                    }
                }

                // After restoring, the select-all label is lit only when every slot came back as
                // "Y".
                boolean check = true;
                for(int i=0;i<allButton.length;i++){
                    for(int j =0;j<allButton[i].length;j++){
                        if(allButton[i][j].isSelected() == false) {
                            check = false;
                            break;
                        }
                    }
                }
                if(check) {
                    mSelectAll.setSelected(true);
                    mSelectAll.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 요청코드및 메세지를 보냄
     */
    private void sendRequest(int requestCode, JSONObject requestData) {
        // A second request while one is active is dropped, not queued; any old task is cancelled
        // before the new one starts.
        if (requesting) {
            return;
        }

        cancelRequest();

        requesting = true;
        this.requestCode = requestCode;
        requestTask = new DownloadTask(this, requestData);
        // The URL comes from ApiHelper for the given code, here 62.
        requestTask.execute(ApiHelper.buildApiPath(this.requestCode));
    }

    public void cancelRequest() {
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    @Override
    public void onError(String msg) {

    }

    @Override
    public void onSuccess(String result) {
        try {
            if (requestCode == 62) {
                // The reply is JSON whose "d" field holds another JSON text; its bRet flag decides
                // between a failure toast, which leaves the screen open, and closing.
                String data = new JSONObject(result).getString("d");
                JSONObject response = new JSONObject(data);
                if (!response.getBoolean("bRet")) {
                    // 정상적인 응답이 아님
                    Toast.makeText(this,
                            "\ub124\ud2b8\uc6cc\ud06c \uc694\uccad\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc\ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // RESULT_OK tells the calling screen the times were saved before this one closes.
                setResult(RESULT_OK);
                onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress(int progress, int total) {

    }

    @Override
    public void onComplete() {
        // Clearing the flag here re-enables taps and lets the next sendRequest run.
        requesting = false;
        cancelRequest();
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        // Returns the active network, or null when there is none.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

}
