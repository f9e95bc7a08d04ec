/*
 * Lets the user pick filter codes from option lists sent by the server, and returns the chosen
 * codes to the caller as a comma-separated "filter" extra. On creation it reads the category,
 * keyword, member key, account group and previously selected codes from the intent, then sends
 * request 133 to fetch the option lists. onSuccess parses those lists into six item lists: five
 * are shown in grids and one is driven by a single on/off button. Each change to a selection
 * rebuilds filterCode and sends request 134, whose total count is shown on the confirm text. Both
 * requests share loading, requestCode and requestTask, so only one runs at a time and the
 * callbacks tell them apart by requestCode.
 */
package net.garrafen.qube;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QccFilterActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {
    /**
     * One selectable option: name is the label, code goes into filterCode, enabled comes from the
     * server's ftYn being "Y", and checked is the current selection; only items that are both
     * checked and enabled reach filterCode.
     */
    class FilterItem {
        String name;
        String code;
        boolean enabled;
        boolean checked;

        FilterItem(String name, String code, boolean enabled, boolean checked) {
            this.name = name;
            this.code = code;
            this.enabled = enabled;
            this.checked = checked;
        }
    }

    /**
     * Indexed by the intent's category number, so that number must be 0 to 4; index 0 gives an
     * empty category.
     */
    private String categoryNames[] = {"", "math", "study", "aca", "column"};
    private String category = "";
    /**
     * Sent as accGbn with both requests; stays 3 unless the intent supplies intent_qcc_filter_gbn.
     */
    private int accountGroup = 3;
    private String keyword = "";
    private String memberKey = "";
    /**
     * Comma-separated codes of checked, enabled items, rebuilt by updateFilterCode; sent as ftCode
     * and returned on confirm.
     */
    private String filterCode = "";

    /**
     * allCheckBoxes holds four boxes for sections 0 to 3, gridViews and sectionAdapters hold five,
     * and sectionItems holds six; section 4 has no "all" box and section 5 has no grid, only
     * onButton.
     */
    private CheckBox allCheckBoxes[];
    private ImageButton onButton;
    private GridView gridViews[];
    private ArrayList<FilterItem> sectionItems[];
    private SectionAdapter sectionAdapters[];
    private RelativeLayout progressLayout;
    private TextView confirmText;

    /**
     * resetFilter splits this on commas and checks the enabled items whose codes match.
     */
    private String defaultCodes = "A1,A2,B1,B2,B3,E1";
    /**
     * Codes from the intent, used only while parsing the option lists to pre-check items the
     * server marks enabled.
     */
    private String selectedCodes = "";

    /**
     * Adapter over one section's list in the shared sectionItems; callers change checked in place
     * and must call notifyDataSetChanged for the grid to redraw.
     */
    public class SectionAdapter extends BaseAdapter {
        int section;

        SectionAdapter(int section) {
            this.section = section;
        }

        @Override
        public int getCount() {
            return sectionItems[section].size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Recycled views are reused as they are; every attribute is set again below, so
            // nothing from a previous item carries over.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.qcc_filter_in_item, viewGroup, false);
            }

            FilterItem item = sectionItems[section].get(i);

            TextView textView = (TextView) view.findViewById(R.id.tv_filter_item_check);

            textView.setText(item.name);
            textView.setEnabled(item.enabled);
            textView.setSelected(item.checked);
            textView.setTextColor(item.enabled ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.sub_text_02));

            // Runs after the enabled color is set, so a checked item always shows white text
            // whatever its enabled state.
            if (item.checked) {
                textView.setTextColor(getResources().getColor(android.R.color.white));
            }

            return view;
        }
    }

    private MemberSession session;

    private DownloadTask requestTask;
    /**
     * Holds which request is in flight, 133 for the option lists and 134 for the count, so
     * onSuccess parses the right shape and onComplete knows whether to follow up with a count.
     */
    private int requestCode;
    /**
     * Set when a request starts and cleared in onComplete or onRequestFailed; while it is true,
     * new requests are dropped and onClick ignores taps.
     */
    private boolean loading = false;
    /**
     * Time of the last accepted tap; onClick drops taps that come less than 500 ms after it.
     */
    private long lastClickTime = 0;

    /**
     * Returns true only when section 0 and section 1 each have at least one checked item, tested
     * without regard to enabled. Otherwise it shows a dialog for the first section that fails,
     * checking section 0 first, and returns false so the confirm tap does not finish the screen.
     */
    private boolean validate() {
        boolean filtered = false;

        for (int i = 0; i < sectionItems[0].size(); i++) {
            if (sectionItems[0].get(i).checked) {
                filtered = true;
                break;
            }
        }

        if (filtered) {
            filtered = false;
            for (int i = 0; i < sectionItems[1].size(); i++) {
                if (sectionItems[1].get(i).checked) {
                    filtered = true;
                    break;
                }
            }

            if (filtered) {
                return true;
            }

            // Section 0 passed but nothing in section 1 is checked.
            MessageDialog dialog = new MessageDialog();
            dialog.setMessageRes(R.string.qcc_filter_2_error);
            dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {

                }
            });
            dialog.show(getFragmentManager(), "");
        } else {
            // Nothing in section 0 is checked, so section 1 is not examined.
            MessageDialog dialog = new MessageDialog();
            dialog.setMessageRes(R.string.qcc_filter_1_error);
            dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {

                }
            });
            dialog.show(getFragmentManager(), "");
        }

        return false;
    }

    /**
     * Walks sections 0 to 5 in order, so codes come out grouped by section; e.g. checked enabled
     * items A1 and A2 in section 0 plus E1 in section 4 give "A1,A2,E1".
     */
    private void updateFilterCode() {
        StringBuilder builder = new StringBuilder();

        for (int section = 0; section < sectionItems.length; section++) {
            for (int i = 0; i < sectionItems[section].size(); i++) {
                FilterItem item = sectionItems[section].get(i);

                if (item.checked && item.enabled) {
                    builder.append(item.code).append(",");
                }
            }
        }

        // drop the trailing comma, if any
        filterCode = builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";

        // Every change to the selection ends here, so the confirm text's count follows each edit.
        requestCount();
    }

    private void requestCount() {
        // A call made while another request is loading is dropped, so that change gets no count of
        // its own.
        if (loading) {
            return;
        }

        // Cancels any earlier task before requestTask is replaced.
        cancelRequest();
        loading = true;

        progressLayout.setVisibility(View.VISIBLE);

        StringBuffer buffer = new StringBuffer();
        // Joins the session keys, the current filterCode and the values read from the intent in
        // onCreate into the parameter string for request 134.
        buffer.append("mem_key=" + session.getStoredMemKey(this))
                .append("&enc_key=" + session.getEncKey(this))
                .append("&ftCode=" + filterCode)
                .append("&keyword=" + keyword)
                .append("&accGbn=" + accountGroup)
                .append("&target_key=" + memberKey);

        // Set before execute so that onSuccess treats the reply as the count response.
        requestCode = 134;

        requestTask = new DownloadTask(this, false, buffer.toString());
        requestTask.execute(ApiHelper.buildApiPath(requestCode));
    }

    /**
     * Fetches the option lists for the category; called from onCreate, and its reply fills
     * sectionItems through parseResponse.
     */
    private void requestCategories() {
        if (loading) {
            return;
        }

        cancelRequest();
        loading = true;

        progressLayout.setVisibility(View.VISIBLE);

        StringBuffer buffer = new StringBuffer();
        buffer.append("mem_key=" + session.getStoredMemKey(this))
                .append("&enc_key=" + session.getEncKey(this))
                .append("&cat=" + category)
                .append("&accGbn=" + accountGroup);

        // onComplete checks this code to send a count request once the lists have arrived.
        requestCode = 133;

        requestTask = new DownloadTask(this, false, buffer.toString());
        requestTask.execute(ApiHelper.buildApiPath(requestCode));
    }

    /**
     * Checks enabled items whose code is in defaultCodes and unchecks the rest, then refreshes
     * grids, "all" boxes and onButton. onButton is left as is when section 5 is empty.
     */
    private void resetFilter() {
        // For category 1 this splits "A1,A2,B1,B2,B3,E1,C2" into seven codes; an item is checked
        // only if it is enabled and its code equals one of them exactly.
        String codes[] = defaultCodes.split(",");

        for (int section = 0; section < sectionItems.length; section++) {
            for (int i = 0; i < sectionItems[section].size(); i++) {
                String code = sectionItems[section].get(i).code;

                boolean checked = false;

                if (sectionItems[section].get(i).enabled) {
                    for (String c : codes) {
                        if (code.equals(c)) {
                            checked = true;
                            break;
                        }
                    }
                }

                sectionItems[section].get(i).checked = checked;
            }

            // Adapters exist for sections 0 to 4 and "all" boxes only for 0 to 3, so section 4
            // only refreshes its grid and section 5 updates onButton instead.
            if (section < 5) {
                sectionAdapters[section].notifyDataSetChanged();

                if (section < 4) {
                    updateAllCheckBox(section);
                }
            } else if (!sectionItems[5].isEmpty()) {
                onButton.setSelected(sectionItems[5].get(0).checked);
            }
        }

        // Fetches a new count for the restored defaults.
        updateFilterCode();
    }

    /**
     * Clears loading, hides the overlay and cancels the task, so the screen takes taps and new
     * requests again.
     */
    private void onRequestFailed() {
        QubeUtils.showNetworkError(this, true);

        progressLayout.setVisibility(View.GONE);

        loading = false;

        cancelRequest();
    }

    /**
     * Appends one item per JSON element to the section's list. Any exception is logged and ends
     * the section early: items already added are kept, and the grid setup below is skipped.
     */
    private void parseSection(JSONArray array, int section) {
        try {
            String codes[] = selectedCodes.split(",");

            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);

                String code = item.getString("ftCode");

                boolean checked = false;

                // A disabled item is never pre-checked, even if its code was among the selected
                // codes.
                if (item.getString("ftYn").equals("Y")) {
                    for (String c : codes) {
                        if (code.equals(c)) {
                            checked = true;
                            break;
                        }
                    }
                }

                sectionItems[section].add(new FilterItem(
                        item.getString("ftName"),
                        code,
                        item.getString("ftYn").equals("Y"),
                        checked
                ));
            }

            // Sections 0 to 4 get grids; section 5 is shown through onButton from its first item,
            // so an empty fData array throws here and the catch below logs it.
            if (section < 5) {
                setupGrid(section);
            } else {
                onButton.setSelected(sectionItems[5].get(0).checked);
            }
        } catch (Exception e) {
            Log.e("QccFilter", "e = " + e.toString());
        }
    }

    /**
     * Each key is optional, and a missing array leaves its section empty. Sections fill in order 0
     * to 5, and because parseSection catches its own failures, later sections still parse.
     */
    private void parseResponse(JSONObject response) {
        try {
            // process every section

            if (response.has("aData")) {
                parseSection(response.getJSONArray("aData"), 0);
            }

            if (response.has("bData")) {
                parseSection(response.getJSONArray("bData"), 1);
            }

            if (response.has("cData")) {
                parseSection(response.getJSONArray("cData"), 2);
            }

            if (response.has("dData")) {
                parseSection(response.getJSONArray("dData"), 3);
            }

            if (response.has("eData")) {
                parseSection(response.getJSONArray("eData"), 4);
            }

            if (response.has("fData")) {
                parseSection(response.getJSONArray("fData"), 5);
            }
        } catch (Exception e) {
            Log.e("QccFilter", "e = " + e.toString());
        }
    }

    /**
     * The CheckBox has already toggled itself when onClick runs, so isChecked gives the new state;
     * it is copied to every enabled item, and disabled items keep their state.
     */
    private void toggleSection(final int section) {
        for (int i = 0; i < sectionItems[section].size(); i++) {
            FilterItem item = sectionItems[section].get(i);

            if (item.enabled) {
                item.checked = allCheckBoxes[section].isChecked();
            }
        }

        sectionAdapters[section].notifyDataSetChanged();

        updateFilterCode();
    }

    /**
     * Checks the "all" box only when every item, enabled or not, is checked; for an empty section
     * the loop never clears the flag, so the box ends up checked.
     */
    private void updateAllCheckBox(int section) {
        boolean checked = true;

        for (int i = 0; i < sectionItems[section].size(); i++) {
            if (!sectionItems[section].get(i).checked) {
                checked = false;
                break;
            }
        }

        allCheckBoxes[section].setChecked(checked);
    }

    private void setupGrid(final int section) {
        gridViews[section].setAdapter(sectionAdapters[section]);

        // Section 4 is single choice; the other sections toggle items one by one and keep their
        // "all" box in step.
        if (section == 4) {
            gridViews[section].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    FilterItem clicked = sectionItems[section].get(i);

                    if (clicked.enabled) {
                        if (clicked.checked) {
                            // Tapping the item that is already checked does nothing, so a tap
                            // never leaves this section with nothing checked.
                            return;
                        }

                        // Clears every item, disabled ones included, before the tapped item is
                        // checked.
                        for (int j = 0; j < sectionItems[section].size(); j++) {
                            sectionItems[section].get(j).checked = false;
                        }

                        clicked.checked = true;

                        sectionAdapters[section].notifyDataSetChanged();

                        updateFilterCode();
                    }
                }
            });
        } else {
            // Brings the "all" box in line with the items parseSection pre-checked.
            updateAllCheckBox(section);

            gridViews[section].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    FilterItem item = sectionItems[section].get(i);

                    if (item.enabled) {
                        item.checked = !item.checked;

                        sectionAdapters[section].notifyDataSetChanged();

                        updateFilterCode();
                    }

                    // Also runs when the tapped item is disabled; nothing changed, so the box
                    // stays as it was.
                    updateAllCheckBox(section);
                }
            });
        }

        // calculate height of the table
        int widthM = View.MeasureSpec.makeMeasureSpec (
                Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        // The height spec allows up to Integer.MAX_VALUE >> 2, which still fits in the size bits
        // of a MeasureSpec, so the grid measures to its full content height; the width spec 0 is
        // UNSPECIFIED. That height goes into the layout params so every row is laid out rather
        // than scrolled within the grid.
        gridViews[section].measure(0, widthM);
        ViewGroup.LayoutParams params = gridViews[section].getLayoutParams();
        params.height = gridViews[section].getMeasuredHeight();
    }

    public void cancelRequest() {
        // Called before each new request and again from onComplete and onRequestFailed.
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    // callbacks
    @Override
    public void onProgress(int percent, int bytes) {

    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, so this returns null
        // in that case.
        return manager.getActiveNetworkInfo();
    }

    @Override
    public void onError(String message) {
        Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(String result) {
        // A null result or malformed JSON goes to onRequestFailed; any other exception only hides
        // the overlay and is logged.
        if (result == null) {
            onRequestFailed();
            return;
        }

        try {
            JSONObject response = new JSONObject(result);

            switch (requestCode) {
                // The overlay stays up here, because onComplete follows with a count request whose
                // reply hides it.
                case 133:
                    if (response.getString("result").equals("0000")) {
                        parseResponse(response);
                    } else {
                        Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 134:
                    progressLayout.setVisibility(View.GONE);

                    if (response.getString("result").equals("0000")) {
                        // The count reply carries tot_cnt inside aData, and the formatted number
                        // goes into the confirm text.
                        JSONObject data = response.getJSONObject("aData");

                        confirmText.setText(String.format(getString(R.string.qcc_filter_confirm), QubeUtils.formatNumber(data.getInt("tot_cnt"))));
                    } else {
                        Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        } catch (JSONException e) {
            onRequestFailed();
        } catch (Exception e) {
            progressLayout.setVisibility(View.GONE);
            Log.e("QccFilter", "updateFromDownload() e = " + e.toString());
        }
    }

    @Override
    public void onComplete() {
        // loading must be cleared before updateFilterCode runs, or requestCount would return at
        // once and no first count would follow the lists.
        loading = false;
        cancelRequest();

        if (requestCode == 133) {
            updateFilterCode();
        }
    }

    @Override
    public void onBackPressed() {
        // Tells the caller that no filter was chosen; the close icon also ends up here.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    // view click listener
    @Override
    public void onClick(View view) {
        // Taps within 500 ms of the last accepted one are dropped; a CheckBox has already toggled
        // itself, so toggling it again makes it match its items.
        if (System.currentTimeMillis() - lastClickTime < 500L) {
            if (view instanceof CheckBox) {
                ((CheckBox) view).toggle();
            }
            return;
        }

        lastClickTime = System.currentTimeMillis();

        // Taps during a request are dropped the same way.
        if (loading) {
            if (view instanceof CheckBox) {
                ((CheckBox) view).toggle();
            }
            return;
        }

        switch (view.getId()) {
            case R.id.ib_qcc_on:
                // Section 5 stays empty when fData was missing, so the button then does nothing.
                if (sectionItems[5].isEmpty()) {
                    break;
                }
                FilterItem item = sectionItems[5].get(0);

                item.checked = !item.checked;
                onButton.setSelected(item.checked);

                updateFilterCode();
                break;
            case R.id.tv_filter_confirm:
                // validate shows its own dialog on failure; only a valid selection hands
                // filterCode to the caller and closes the screen.
                if (validate()) {
                    Intent intent = new Intent();

                    intent.putExtra("filter", filterCode);

                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.cb_part_1_all:
                toggleSection(0);
                break;
            case R.id.cb_part_2_all:
                toggleSection(1);
                break;
            case R.id.cb_part_3_all:
                toggleSection(2);
                break;
            case R.id.cb_part_4_all:
                toggleSection(3);
                break;
            case R.id.iv_close:
                onBackPressed();
                break;
            case R.id.tv_filter_reset:
                resetFilter();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qcc_filter);

        session = MemberSession.getInstance();

        if (getIntent().hasExtra("intent_qcc_filter_category")) {
            final int selected = getIntent().getIntExtra("intent_qcc_filter_category", 0);

            // requestCategories sends this name as cat, not the number.
            category = categoryNames[selected];

            if (selected == 1) {
                // 수학 카테고리인 경우에만 C2를 기본 선택한다.
                defaultCodes = defaultCodes + ",C2";
            }
        }

        if (getIntent().hasExtra("intent_qcc_filter_keyword")) {
            keyword = getIntent().getStringExtra("intent_qcc_filter_keyword");
        }

        if (getIntent().hasExtra("intent_qcc_filter_member_key")) {
            memberKey = getIntent().getStringExtra("intent_qcc_filter_member_key");
        }

        if (getIntent().hasExtra("intent_qcc_filter_gbn")) {
            accountGroup = getIntent().getIntExtra("intent_qcc_filter_gbn", 3);
        }

        if (getIntent().hasExtra("intent_qcc_filter_selected")) {
            selectedCodes = getIntent().getStringExtra("intent_qcc_filter_selected");
        }

        // Views, adapters and lists must all exist before requestCategories, because the reply
        // handlers index into them.
        allCheckBoxes = new CheckBox[4];

        allCheckBoxes[0] = (CheckBox) findViewById(R.id.cb_part_1_all);
        allCheckBoxes[1] = (CheckBox) findViewById(R.id.cb_part_2_all);
        allCheckBoxes[2] = (CheckBox) findViewById(R.id.cb_part_3_all);
        allCheckBoxes[3] = (CheckBox) findViewById(R.id.cb_part_4_all);

        onButton = (ImageButton) findViewById(R.id.ib_qcc_on);

        allCheckBoxes[0].setOnClickListener(this);
        allCheckBoxes[1].setOnClickListener(this);
        allCheckBoxes[2].setOnClickListener(this);
        allCheckBoxes[3].setOnClickListener(this);
        onButton.setOnClickListener(this);

        gridViews = new GridView[5];

        gridViews[0] = (GridView) findViewById(R.id.gv_part_1_list);
        gridViews[1] = (GridView) findViewById(R.id.gv_part_2_list);
        gridViews[2] = (GridView) findViewById(R.id.gv_part_3_list);
        gridViews[3] = (GridView) findViewById(R.id.gv_part_4_list);
        gridViews[4] = (GridView) findViewById(R.id.gv_part_5_list);

        sectionAdapters = new SectionAdapter[5];

        sectionAdapters[0] = new SectionAdapter(0);
        sectionAdapters[1] = new SectionAdapter(1);
        sectionAdapters[2] = new SectionAdapter(2);
        sectionAdapters[3] = new SectionAdapter(3);
        sectionAdapters[4] = new SectionAdapter(4);

        // Six lists but five adapters; index 5 holds the items behind onButton.
        sectionItems = new ArrayList[6];

        sectionItems[0] = new ArrayList<>();
        sectionItems[1] = new ArrayList<>();
        sectionItems[2] = new ArrayList<>();
        sectionItems[3] = new ArrayList<>();
        sectionItems[4] = new ArrayList<>();
        sectionItems[5] = new ArrayList<>();

        confirmText = (TextView) findViewById(R.id.tv_filter_confirm);

        confirmText.setOnClickListener(this);

        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.tv_filter_reset).setOnClickListener(this);

        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);

        // Registering the listener makes the overlay clickable; its taps reach onClick and fall to
        // the default branch.
        progressLayout.setOnClickListener(this);

        // Starts the chain: the option lists come first, then onComplete sends the first count
        // request.
        requestCategories();
    }
}
