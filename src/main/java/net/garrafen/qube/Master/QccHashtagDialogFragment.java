/*
 * Drives a four-step hashtag picker in a full-screen dialog, where each step's list is fetched
 * from the server using the code of the item chosen in the step before. Tapping an item in steps 1
 * to 3 records it, raises currentStep and calls requestItems, and onSuccess then caches the
 * returned array and shows it through the adapter. Step 4 toggles up to two items, and the
 * complete button builds "#"-prefixed names from the cached lists for an OnSelectionListener. Tabs
 * and the back button step backwards using the caches, and request_ing blocks new requests until
 * onComplete.
 */
package net.garrafen.qube.Master;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class QccHashtagDialogFragment extends DialogFragment implements View.OnClickListener, DownloadCallback<String>{
    private Button completeButton;
    private ImageView closeButton;
    private ImageView backButton;
    private RecyclerView hashtagList;

    /*
     * 선택된 해시태그 명칭
     */
    private ArrayList<String> selectedNames = new ArrayList<>();

    /*
     * 해시태그 선택 영역
     */
    private TextView[] stepTabs;
    /**
     * Holds the guidance text for each step, set in updateStepViews and hidden in search mode.
     */
    private TextView descText;

    /*
     * 해시태그 항목 리스트
     */
    private JSONArray currentItems = new JSONArray();
    /**
     * Each step's list is cached so moving back can show it again without a new request. A step's
     * cache is replaced whenever a response for that step arrives while that step is current.
     */
    private JSONArray firstStepItems;
    private JSONArray secondStepItems;
    private JSONArray thirdStepItems;
    private JSONArray fourthStepItems;

    /*
     * 해시태그 선택값
     */
    private int firstSelected = -1;
    /**
     * A value of -1 means nothing is chosen in that step; any other value is an index into that
     * step's cached list, read again by the complete button and by onBindViewHolder for
     * highlighting. fourthSelected holds up to two positions in fourthStepItems, in tap order.
     */
    private int secondSelected = -1;
    private int thirdSelected = -1;
    private ArrayList<Integer> fourthSelected = new ArrayList<>();

    /*
     * 서비스 요청 변수
     */
    private MemberSession session;
    /**
     * Replaced by each requestItems call; cancelRequest acts on whichever task it holds.
     */
    private DownloadTask request   = null;
    /**
     * Codes 116 to 119 pick the endpoint for steps 1 to 4. onSuccess and revertStep map a code
     * back to its step with request_code - 115, so 118 stands for step 3.
     */
    private int request_code;

    /*
     * 연속 클릭 체크
     */
    private long lastClickTime = 0;

    /*
     * 현재 스탭
     */
    private int currentStep = 1;

    /*
     * 작성 모드 여부 (false 이면 검색 모드)
     */
    private boolean createMode = true;
    private HashtagAdapter adapter;
    /**
     * Set when a request starts and cleared only in onComplete. While it is set, requestItems
     * returns at once and item taps are dropped.
     */
    private boolean request_ing = false;
    private OnSelectionListener listener;

    /**
     * Leaves createMode at its default of true.
     */
    public void setListener(OnSelectionListener l){
        this.listener = l;
    }

    /**
     * Must be called before the dialog is created for false to relabel the title, description and
     * button, because onCreateDialog reads createMode once. onBindViewHolder and the click
     * handlers read it on every use.
     */
    public void setListener(OnSelectionListener l, boolean isCreateMode){
        this.listener = l;
        this.createMode = isCreateMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.alert_fagment_m_qcc_hashtag);

        // requestItems reads mem_key and enc_key from this session.
        session = MemberSession.getInstance();

        closeButton = dialog.findViewById(R.id.ibtn_close);
        closeButton.setOnClickListener(this);

        backButton = dialog.findViewById(R.id.ibtn_back);
        backButton.setOnClickListener(this);

        completeButton = dialog.findViewById(R.id.bt_complete);
        completeButton.setOnClickListener(this);

        descText = dialog.findViewById(R.id.tv_hashtag_desc);

        // Search mode keeps the same four steps but retitles the dialog, hides the description and
        // labels the complete button as search.
        if(!createMode) {
            TextView pageTitleText = dialog.findViewById(R.id.tv_title);
            pageTitleText.setText(R.string.qcc_hashtag_search_title);
            descText.setVisibility(View.INVISIBLE);
            completeButton.setText(R.string.search);
        }

        // Tab i shows step i+1. All four tabs share this fragment's onClick, which sends each one
        // to goToStep.
        stepTabs = new TextView[4];
        stepTabs[0] = dialog.findViewById(R.id.tv_step_1);
        stepTabs[1] = dialog.findViewById(R.id.tv_step_2);
        stepTabs[2] = dialog.findViewById(R.id.tv_step_3);
        stepTabs[3] = dialog.findViewById(R.id.tv_step_4);

        stepTabs[0].setOnClickListener(this);
        stepTabs[1].setOnClickListener(this);
        stepTabs[2].setOnClickListener(this);
        stepTabs[3].setOnClickListener(this);

        hashtagList =  dialog.findViewById(R.id.rv_hashtag_list);
        hashtagList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        adapter  = new HashtagAdapter();
        hashtagList.setAdapter(adapter);
        hashtagList.setLayoutManager(llm);

        // A fresh LinearLayoutManager has vertical orientation by default, which matches llm.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), new LinearLayoutManager(getActivity()).getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if(parent.getChildAdapterPosition(view) ==  state.getItemCount() -1  ) {
                    // If it's last item then do not draw divider
                    outRect.setEmpty();
                }else{
                    super.getItemOffsets(outRect, view, parent, state);
                }

            }
        };


        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_pupple));

        hashtagList.addItemDecoration(dividerItemDecoration);

        // The back key acts on ACTION_UP and goes through the close button's branch of onClick, so
        // it gets the same confirmation in create mode.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    onClick(closeButton);
                    return true;
                }
                return false; // pass on to be processed as normal
            }
        });

        // Draws the step 1 tabs, then loads the step 1 list. The empty code is never sent because
        // step 1 adds no step_cd.
        updateStepViews();
        requestItems("");

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /*
     * 해시태그 항목 클릭
     * 선택 되었을 때만 다음 스탭으로 이동
     */
    private void selectItem(int position){
        // Steps 1 to 3 take one item and move forward. For example, at step 2 tapping position 5
        // sets secondSelected to 5, raises currentStep to 3 and requests with item 5's step_cd, so
        // request_code becomes 118.
        if(currentStep < 4){
            /*
             * 선택 값 저장 및 다음 스탭 이동
             */
            switch(currentStep){
                case 1:
                    firstSelected = position;
                    break;
                case 2:
                    secondSelected = position;
                    break;
                case 3:
                    thirdSelected = position;
                    break;
            }

            try {
                // currentStep is raised before requestItems because requestItems picks the
                // endpoint from currentStep. The tabs redraw straight away, while the old list
                // stays on screen until onSuccess replaces it.
                currentStep++;
                JSONObject item = this.currentItems.getJSONObject(position);
                requestItems(item.getString("step_cd"));

                updateStepViews();
            } catch (Exception e) {
            }
        }
        else{
            /*
                2개 까지만 선택 가능
             */
            int selectedIndex = fourthSelected.indexOf(position);

            // Tapping a chosen position again removes it. A new position is added only while fewer
            // than two are chosen; otherwise a message dialog appears and the list is unchanged.
            if(selectedIndex > -1){
                fourthSelected.remove(selectedIndex);
            }
            else{
                if(fourthSelected.size() < 2)
                    fourthSelected.add(position);
                else {
                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.setMessage("최대 2개까지 선택 가능합니다.");
                    messageDialog.setPositiveButton(R.string.confirm, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {

                        }
                    });
                    messageDialog.show(getFragmentManager(), "");

                }
            }
            // Step 4 never requests anything, so only the highlights need redrawing.
            adapter.notifyDataSetChanged();
        }
    }

    /*
     * 스탭 이동, 현재 스탭으로 이동 불가
     */
    private void goToStep(int targetStep){
        // Targets above 4 are ignored. A target equal to currentStep matches neither branch below
        // and does nothing.
        if(targetStep > 4)
            return;

        /*
         * 현재 스탭에서 다음 스탭으로 이동할 때, 이전 스탭에서 항목을 선택해야한다.
         */
        if(targetStep > currentStep) {
            // Only the next step can be entered, and only by replaying its stored selection
            // through selectItem, which requests that list again. For example, after moving back
            // from step 3 to step 1 with firstSelected 2, tapping tab 2 selects item 2 again and
            // reloads step 2.
            if(targetStep == (currentStep + 1)){
                int selected = -1;
                switch(currentStep){
                    case 1: selected = firstSelected; break;
                    case 2: selected = secondSelected; break;
                    case 3: selected = thirdSelected; break;
                    default: break;
                }

                if(selected > -1){
                    selectItem(selected);
                    return;
                }
            }

            /*
             * 이동하지 못했을 경우 알림창 표시
             */
            int message = 0;
            // The alert names the step before the target. From step 1, tapping tab 3 gives 2 and
            // shows the second-step alert, and tapping tab 2 with nothing chosen shows the
            // first-step alert.
            switch(targetStep - 1){
                case 1: message = R.string.qcc_hashtag_first_alert; break;
                case 2: message = R.string.qcc_hashtag_second_alert; break;
                case 3: message = R.string.qcc_hashtag_third_alert; break;
                default: break;
            }

            MessageDialog messageDialog = new MessageDialog();
            messageDialog.setMessageRes(message);
            messageDialog.setPositiveButton(R.string.confirm, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {

                }
            });
            messageDialog.show(getFragmentManager(), "");
        }
        else if(targetStep < currentStep){
            // Moving back reuses the cached lists and sends no request. The stored indices stay,
            // so earlier choices remain highlighted, and a later step's selection is reset only
            // when a new response for that step arrives.
            switch(targetStep){
                case 1:
                    this.currentItems = firstStepItems;
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    this.currentItems = secondStepItems;
                    adapter.notifyDataSetChanged();
                    break;
                case 3:
                    this.currentItems = thirdStepItems;
                    adapter.notifyDataSetChanged();
                    break;
                case 4:
                    this.currentItems = fourthStepItems;
                    adapter.notifyDataSetChanged();
                    break;
            }

            currentStep = targetStep;
            updateStepViews();
        }
    }

    /*
     * 해시태그 항목 리퀘스트
     */
    private void requestItems(String code){
        // A call made while another request is outstanding sends nothing.
        if(request_ing)
            return;

        cancelRequest();
        request_ing = true;

        // Builds a form-style parameter string with values appended as they are. Step 1 sends only
        // the session keys, and steps 2 to 4 add the step_cd of the item chosen in the previous
        // step.
        StringBuffer params = new StringBuffer();
        params.append("mem_key=" + session.getStoredMemKey(getActivity()));
        params.append("&enc_key=" + session.getEncKey(getActivity()));

        switch(currentStep){
            case 1:
                request_code = 116;
                break;
            case 2:
                params.append("&step_cd=" + code);
                request_code = 117;
                break;
            case 3:
                params.append("&step_cd=" + code);
                request_code = 118;
                break;
            case 4:
                params.append("&step_cd=" + code);
                request_code = 119;
                break;
        }

        // The fragment itself is passed as the callback, so onSuccess, onError, onComplete and
        // getNetworkInfo are called on this instance. The URL comes from ApiHelper.buildApiPath
        // for the code chosen above.
        request = new DownloadTask(this, false, params.toString());
        request.execute(ApiHelper.buildApiPath(request_code));
    }

    private void updateStepViews(){
        // Every tab is reset first, the first one with its own normal drawable, so only the
        // current tab ends up highlighted.
        for(int i=0; i<4; i++) {
            stepTabs[i].setTextColor(getResources().getColor(R.color.main_text_02));
            stepTabs[i].setBackgroundResource(i == 0 ? R.drawable.qcc_hashtag_1_normal : R.drawable.qcc_hashtag_2_normal);
        }

        // The back button is hidden on step 1, so ibtn_back can only be tapped from step 2 or
        // later.
        if(currentStep == 1){
            backButton.setVisibility(View.GONE);
            stepTabs[0].setTextColor(getResources().getColor(R.color.white));
            stepTabs[0].setBackgroundResource(R.drawable.qcc_hashtag_1_select);
        }
        else{
            backButton.setVisibility(View.VISIBLE);
            stepTabs[currentStep - 1].setTextColor(getResources().getColor(R.color.white));
            stepTabs[currentStep - 1].setBackgroundResource(R.drawable.qcc_hashtag_2_select);
        }

        // The complete button shows only while currentStep is 4.
        if(currentStep == 4)
            completeButton.setVisibility(View.VISIBLE);
        else
            completeButton.setVisibility(View.GONE);

        switch(currentStep){
            case 1:
                descText.setText(R.string.qcc_hashtag_first_desc);
                break;
            case 2:
                descText.setText(R.string.qcc_hashtag_second_desc);
                break;
            case 3:
                descText.setText(R.string.qcc_hashtag_third_desc);
                break;
            case 4:
                descText.setText(R.string.qcc_hashtag_fourth_desc);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ibtn_close:
                // In create mode, once a first-step item has been chosen, closing asks for
                // confirmation and only that dialog's close button dismisses. Otherwise control
                // reaches the break and the dialog is dismissed at the end of this method, which
                // is always the case in search mode.
                if(createMode && firstSelected > -1) {
                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.setMessageRes(R.string.qcc_hashtag_close);
                    messageDialog.setPositiveButton(R.string.close, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            onDismiss(getDialog());
                        }
                    });

                    messageDialog.setNegativeButton(R.string.cancel, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {

                        }
                    });
                    messageDialog.show(getFragmentManager(), "");

                    return;
                }

                break;
            case R.id.ibtn_back:
                goToStep(currentStep - 1);
                return;
            case R.id.tv_step_1:
                goToStep(1);
                return;
            case R.id.tv_step_2:
                goToStep(2);
                return;
            case R.id.tv_step_3:
                goToStep(3);
                return;
            case R.id.tv_step_4:
                goToStep(4);
                return;
            // Names are taken in step order from the cached lists, each prefixed with "#". With
            // first "A", second "B", third "C" and step 4 positions 4 then 1, the listener gets
            // #A, #B, #C and then the step 4 names in tap order. If any lookup throws, the names
            // gathered so far are still passed on.
            case R.id.bt_complete:
                if(listener != null){
                    try {
                        JSONObject j = firstStepItems.getJSONObject(firstSelected);
                        selectedNames.add("#" + j.getString("step_nm"));
                        j = secondStepItems.getJSONObject(secondSelected);
                        selectedNames.add("#" + j.getString("step_nm"));
                        j = thirdStepItems.getJSONObject(thirdSelected);
                        selectedNames.add("#" + j.getString("step_nm"));

                        for(int i = 0; i < fourthSelected.size(); i++){
                            j = fourthStepItems.getJSONObject(fourthSelected.get(i));
                            selectedNames.add("#" + j.getString("step_nm"));
                        }
                    } catch (Exception e) {
                    }

                    listener.onSelected(selectedNames);
                }
                break;
            // Ids without a branch return without closing.
            default:
                return;
        }

        // Reached by the close branch without confirmation and by complete; it calls onDismiss
        // with the current dialog.
        onDismiss(getDialog());
    }

    @Override
    public void onSuccess(String result) {
        try {
            // A malformed body or a missing "result" key is caught below and printed, and the
            // state stays as it was.
            JSONObject response = new JSONObject(result);

            // A response for a step that is no longer current is ignored.
            if(currentStep != request_code - 115)
                return;

            // revertStep only steps back for codes above 116. A failed 118 while on step 3 returns
            // to step 2, whose list is still on screen because selectItem did not replace it. A
            // failed step 1 load stays on step 1 with the previous list, which is empty at first.
            if(!response.getString("result").equals("0000"))
                revertStep();

            // A successful response resets that step's selection and replaces its cached list. A
            // result other than "0000" moves back to the step whose list is shown, shows a network
            // error and leaves the list as it was. A response without aData changes nothing.
            switch(request_code){
                case 116:
                    if(response.getString("result").equals("0000")){
                        if(response.has("aData")){
                            this.firstSelected = -1;
                            this.firstStepItems = response.getJSONArray("aData");
                            this.currentItems = firstStepItems;
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                        Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_LONG).show();
                    break;
                case 117:
                    if(response.getString("result").equals("0000")){
                        if(response.has("aData")){
                            this.secondSelected = -1;
                            this.secondStepItems = response.getJSONArray("aData");
                            this.currentItems = secondStepItems;
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                        Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_LONG).show();
                    break;
                case 118:
                    if(response.getString("result").equals("0000")){
                        if(response.has("aData")){
                            this.thirdSelected = -1;
                            this.thirdStepItems = response.getJSONArray("aData");
                            this.currentItems = thirdStepItems;
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                        Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_LONG).show();
                    break;
                case 119:
                    if(response.getString("result").equals("0000")){
                        if(response.has("aData")){
                            // Step 4 clears its whole multi-selection rather than setting a single
                            // index to -1.
                            this.fourthSelected.clear();
                            this.fourthStepItems = response.getJSONArray("aData");
                            this.currentItems = fourthStepItems;
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                        Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_LONG).show();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String em) {
        // Steps back in the same way as a failed result but shows no toast; request_ing is still
        // cleared only by onComplete.
        revertStep();
    }

    private void revertStep(){
        // Excluding 116 keeps currentStep at 1 or above. The currentStep check ignores a response
        // for a step the user has already left.
        if(request_code > 116 && currentStep == request_code - 115){
            currentStep--;
            updateStepViews();
        }
    }

    @Override
    public void onProgress(int progress, int length) {

    }

    @Override
    public void onComplete() {
        // Clearing the flag lets taps and new requests through again; cancelRequest is then
        // applied to the finished task.
        request_ing = false;
        cancelRequest();
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        // getActiveNetworkInfo returns null when no network is active, and that null is passed
        // straight back to the caller.
        ConnectivityManager conn = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        return networkInfo;
    }

    public void cancelRequest(){
        // request is not reset to null afterwards, so later calls cancel the same task again.
        if ( request != null) {
            request.cancel(true);
        }
    }

    /*
     * 해시태그 항목
     */
    class HashtagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;
        /**
         * Set on every bind so that a click on this recycled row reads the item it currently
         * shows.
         */
        int position = 0;

        HashtagViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_hashtag_name);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // lastClickTime belongs to the fragment, so a tap within 500 ms of the previous tap on
            // any row is ignored; taps during a request are dropped as well.
            if ((System.currentTimeMillis() - lastClickTime) < 500)
                return;

            lastClickTime = System.currentTimeMillis();

            if(request_ing)
                return;

            try {
                JSONObject item = currentItems.getJSONObject(position);
                // In search mode an item whose step_dng_yn is not "Y" is greyed by
                // onBindViewHolder and ignored here.
                if(createMode || item.getString("step_dng_yn").equals("Y"))
                    selectItem(position);
            } catch (Exception e) {
            }
        }
    }

    class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {
        @Override
        public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.qcc_hashtag_in_item, parent, false);

            HashtagViewHolder holder = new HashtagViewHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(HashtagViewHolder holder, @SuppressLint("RecyclerView") int position) {
            try {
                // Selectable items get colorPrimary text and the rest get sub_text_02. The current
                // step's chosen item is inverted to white on colorPrimary, and the background is
                // reset to white on each bind because rows are reused.
                JSONObject item = currentItems.getJSONObject(position);
                if(createMode || item.getString("step_dng_yn").equals("Y"))
                    holder.nameText.setTextColor(getResources().getColor(R.color.colorPrimary));
                else
                    holder.nameText.setTextColor(getResources().getColor(R.color.sub_text_02));


                holder.nameText.setText("#" + item.getString("step_nm"));

                holder.nameText.setBackgroundColor(getResources().getColor(R.color.white));

                switch(currentStep) {
                    case 1:

                        if (firstSelected == position) {
                            holder.nameText.setTextColor(getResources().getColor(R.color.white));
                            holder.nameText.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        }
                        break;
                    case 2:
                        if (secondSelected == position) {
                            holder.nameText.setTextColor(getResources().getColor(R.color.white));
                            holder.nameText.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        }
                        break;
                    case 3:
                        if (thirdSelected == position) {
                            holder.nameText.setTextColor(getResources().getColor(R.color.white));
                            holder.nameText.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        }
                        break;
                    case 4:
                        // Each position in fourthSelected is highlighted; the loop only repeats
                        // the same membership test.
                        for (int i = 0; i < fourthSelected.size(); i++) {
                            if (fourthSelected.contains(position)) {
                                holder.nameText.setTextColor(getResources().getColor(R.color.white));
                                holder.nameText.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                            }
                        }
                        break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            holder.position = position;
        }

        @Override
        public int getItemCount() {
            // Reads currentItems at call time, so assigning a new array and calling
            // notifyDataSetChanged switches the list shown.
            return currentItems.length();
        }
    }

    /**
     * Receives the "#"-prefixed names built by the complete button, in step order.
     */
    public interface OnSelectionListener {
        void onSelected(ArrayList<String> selectionNames);
    }
}
