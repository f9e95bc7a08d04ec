/*
 * Runs a two-step pick in one list. The search button fills the list with university names. A tap
 * on one keeps its name in schoolName and reloads the list with that school's departments, and a
 * tap on a department returns both names. schoolName decides what a tap means: null while
 * universities are shown, set once departments are asked for. requesting and requestCode are
 * shared by the sender and the callbacks, so only one request runs at a time and each answer is
 * read as the request that was sent.
 */
package net.garrafen.qube.Master;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 학교 검색 화면입니다.
 * Finds the university by name (API 85), then lists its departments (API 86); the picked pair goes
 * back to M_SettingStudentIDActivity as intent_school_name and intent_subject_name.
 */
public class M_SearchSchoolActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DownloadCallback<String> {
    private EditText keywordInput;
    private ArrayAdapter<String> adapter;
    /**
     * The last university answer; onItemClick reads a tapped row's name and UnivCode from it by
     * position, which lines up because the adapter was filled from it in the same order.
     */
    private JSONArray schools = new JSONArray();
    /**
     * Null means the list shows universities; a name means it shows that school's departments.
     */
    private String schoolName = null;
    private boolean requesting = false;
    /**
     * The API of the request in flight, 85 or 86, so onSuccess and onError know which answer they
     * got.
     */
    private int requestCode = 0;

    private void sendRequest(int code, String key, String value) {
        // A tap or search while a request runs is dropped; the flag is cleared in onComplete or
        // when building the request throws.
        if (requesting)
            return;
        try {
            requesting = true;
            requestCode = code;
            JSONObject obj = new JSONObject();
            obj.put("enc_key", MemberSession.getInstance().getEncKey(this));
            obj.put("mem_key", MemberSession.getInstance().getStoredMemKey(this));
            obj.put(key, value);
            new DownloadTask(this, obj).execute(ApiHelper.buildApiPath(requestCode));
        } catch (Exception e) {
            // The flag is released here, so the next tap can send again.
            requesting = false;
        }
    }

    //////////// DownloadCallback

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onSuccess(String result) {
        try {
            // The "d" field holds JSON as a string, so it is parsed a second time.
            JSONObject obj = new JSONObject(new JSONObject(result).getString("d"));
            if (!obj.getJSONObject("ResponseResult").getString("ResultCode").equals("0000")) {
                // A failed department request returns the screen to the university step, so the
                // next tap is read as a school pick again.
                if (requestCode == 86)
                    schoolName = null;
                Toast.makeText(this, obj.getJSONObject("ResponseResult").getString("ResultMsg"), Toast.LENGTH_LONG).show();
                return;
            }
            // The list is cleared only on success, so a failed search keeps the rows it had.
            adapter.clear();
            if (requestCode == 85) {
                // A new search always returns to the university step, even while departments were
                // shown.
                schoolName = null;
                schools = obj.getJSONArray("UnivList");
                for (int i = 0; i < schools.length(); i++) {
                    adapter.add(schools.getJSONObject(i).getString("UnivName"));
                }
            } else {
                JSONArray classes = obj.getJSONArray("UnivClassList");
                for (int i = 0; i < classes.length(); i++) {
                    adapter.add(classes.getJSONObject(i).getString("UnivClass"));
                }
            }
        } catch (Exception e) {
            if (requestCode == 86)
                schoolName = null;
            onComplete();
            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onError(String errorMsg) {
        // A failed department request undoes the pick, as in onSuccess.
        if (requestCode == 86)
            schoolName = null;
    }

    @Override
    public void onProgress(int progressCode, int percentComplete) {}

    @Override
    public void onComplete() {
        requesting = false;
    }

    //////////// UI

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (requesting)
            return;
        if (schoolName == null) {
            // A school was picked: its departments follow.
            try {
                schoolName = schools.getJSONObject(position).getString("UnivName");
                sendRequest(86, "UnivCode", schools.getJSONObject(position).getString("UnivCode"));
                // sendRequest leaves requesting false only when building the request threw, so the
                // pick is undone and the list stays a university list.
                if (!requesting)
                    schoolName = null;
            } catch (Exception e) {
                schoolName = null;
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("intent_school_name", schoolName);
            // At this step the adapter holds UnivClass values, so the tapped row is the department
            // name.
            intent.putExtra("intent_subject_name", adapter.getItem(position));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;
            case R.id.btn_search:
                sendRequest(85, "keyword", keywordInput.getText().toString().trim());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_school);

        keywordInput = (EditText) findViewById(R.id.et_search_school);
        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.lv_search_school);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }
}
