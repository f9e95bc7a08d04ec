/*
 * Builds the master's "My Qube" screen, with a profile header, grids of subjects and special
 * teachers, and a short list of the master's own Q&C posts. onCreateView binds whatever
 * MemberSession already holds, then runLoadStep starts a chain of requests 73, 7 and 109. Each
 * later step is started from onComplete, which clears loading and calls runLoadStep again until
 * loadStep becomes -1. Every request, including the profile comment save (27) and image upload
 * (39), shares one DownloadTask slot, the loading flag and requestCode, and onSuccess uses
 * requestCode to pick how to parse the reply. Child activities come back through onActivityResult,
 * which rebinds the header or reloads the Q&C list.
 */
package net.garrafen.qube.Master;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.caldeza.utility.ExpendGridView;

import java.util.ArrayList;

import net.garrafen.qube.EventCallback;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.Media.GalleryGridActivity;
import net.garrafen.qube.chat.Subject;
import net.garrafen.qube.chat.SubjectCatalog;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <ul>
 * <li>업무구분 : 마이큐브</li>
 * <li>화면명  : Master M_MyQubeFragment.java</li>
 * <li>프로젝트명 : QUBE</li>
 * </ul>
 */
public class M_MyQubeFragment extends Fragment implements View.OnClickListener, DownloadCallback<String> {
    /**
     * Host callback, set in onAttach and again in onCreateView, and cleared in onDestroyView;
     * onSuccess calls onCancel on it, and onClick checks it for null before onItemChanged.
     */
    private EventCallback listener;
    // 마스터 데이터
    private MemberSession masterData;

    // 프로필 이미지
    private ImageView profileImage, profileImageDelete;
    /**
     * Profile comment field; it is enabled only while editing and is disabled again on submit so
     * its text still matches what was sent when reply 27 stores it.
     */
    private EditText profileEdit;
    /**
     * Overlay over the comment field; it is hidden while editing and shown again when the edit is
     * submitted.
     */
    private LinearLayout profileEditLayout;
    private ImageButton profileEditButton;

    /**
     * Shown only when transferredFromStudent is true, as set by reply 7.
     */
    private TextView questionHistory;

    private ScrollView scrollView;

    /**
     * Subject grid backed by subjects; bindProfile refills the list and then notifies the adapter.
     */
    private ExpendGridView subjectGrid;
    private SubjectListAdapter subjectAdapter;
    private TextView teacherTitle;
    /**
     * Special-teacher grid backed by teachers; teacherTitle is hidden whenever the list is empty.
     */
    private ExpendGridView teacherGrid;
    private TeacherListAdapter teacherAdapter;

    /**
     * Backing lists read by position in the two adapters; bindProfile clears and rebuilds both
     * each time it runs.
     */
    private ArrayList<Subject> subjects = new ArrayList<>();
    private ArrayList<TeacherEntry> teachers = new ArrayList<>();

    // Q&C 관련 프로퍼티
    private RelativeLayout qccListLayout;
    private ExpendGridView qccGrid;
    private QccListAdapter qccAdapter;
    /**
     * Q&C rows for QccListAdapter, replaced as a whole by reply 109 and read by index in getView.
     */
    private JSONArray qccItems = new JSONArray();

    /**
     * Time of the last click that passed the 500 ms debounce in onClick.
     */
    private long lastClickTime = 0;
    /**
     * True from the start of a request until onComplete, or until onSuccess gets a null response;
     * while true, new requests and all clicks are ignored.
     */
    private boolean loading = false;
    /**
     * loadStep is the next step runLoadStep will run (0 to 2), or -1 once the chain is done.
     * requestCode is the code of the request in flight, which onSuccess reads to choose a parser.
     */
    private int loadStep = 0, requestCode;
    /**
     * Most recent task, kept so cancelRequest can cancel it before a new one replaces it.
     */
    private DownloadTask requestTask;

    public M_MyQubeFragment() {
        // Required empty public constructor
    }

    /**
     * Requires the host to implement EventCallback and throws a RuntimeException otherwise, so
     * every later listener call can assume that type.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof EventCallback) {
            listener = (EventCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view is looked up and given its listener before bindProfile and runLoadStep run,
        // since bindProfile writes into these fields and step 0 starts a request at once.
        View view = inflater.inflate(R.layout.fragment_m_my_qube, container, false);
        masterData = MemberSession.getInstance();
        // onAttach already checked that the host implements EventCallback.
        listener = (EventCallback) getContext();

        profileImage = (ImageView) view.findViewById(R.id.iv_profile_image);
        profileImage.setOnClickListener(this);

        profileImageDelete = (ImageView) view.findViewById(R.id.iv_profile_image_del);
        profileImageDelete.setOnClickListener(this);

        profileEdit = (EditText) view.findViewById(R.id.et_profile_edit);
        profileEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Submits on Search, Done or an Enter key-down. Returning true consumes the action,
            // and any other action falls through to default handling.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME action is checked first, so event is only read for other action ids; a
                // keyboard action other than a key press comes with no event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // profileEditLayout is assigned further down, which works because this
                    // listener only runs after onCreateView has returned.
                    profileEditLayout.setVisibility(View.VISIBLE);
                    profileEdit.setEnabled(false);
                    // Field text is read now and read again when reply 27 arrives; because the
                    // field was just disabled, both reads give the same string.
                    saveComment(profileEdit.getText().toString());

                    return true;
                } else {
                    return false;
                }
            }
        });

        profileEditLayout = (LinearLayout) view.findViewById(R.id.ll_profile_edit);
        profileEditLayout.setOnClickListener(this);

        profileEditButton = (ImageButton) view.findViewById(R.id.ibtn_profile_edit);
        profileEditButton.setOnClickListener(this);

        questionHistory = (TextView) view.findViewById(R.id.tv_question_history);
        questionHistory.setOnClickListener(this);

        // 포인트, 답변, 설정
        view.findViewById(R.id.tv_goto_block).setOnClickListener(this);
        view.findViewById(R.id.ll_btn_point).setOnClickListener(this);
        view.findViewById(R.id.ll_btn_my_answer).setOnClickListener(this);
        view.findViewById(R.id.ll_btn_setting).setOnClickListener(this);

        view.findViewById(R.id.tv_my_qcc_more).setOnClickListener(this);

        subjectGrid = (ExpendGridView) view.findViewById(R.id.ep_gv_subject);
        subjectAdapter = new SubjectListAdapter(getContext());
        subjectGrid.setAdapter(subjectAdapter);

        teacherTitle = (TextView) view.findViewById(R.id.tv_gv_teacher);
        teacherGrid = (ExpendGridView) view.findViewById(R.id.ep_gv_teacher);
        teacherAdapter = new TeacherListAdapter(getContext());
        teacherGrid.setAdapter(teacherAdapter);

        qccListLayout = (RelativeLayout) view.findViewById(R.id.rl_qcc_list);
        qccGrid = (ExpendGridView) view.findViewById(R.id.gv_qcc_list);
        qccAdapter = new QccListAdapter();
        qccGrid.setAdapter(qccAdapter);

        scrollView = (ScrollView) view.findViewById(R.id.sv_my_qube);

        bindProfile(view);
        runLoadStep();

        return view;
    }

    /**
     * Logs the screen view and calls listener.onReset each time the fragment becomes visible, not
     * only on first creation.
     */
    @Override
    public void onResume() {
        super.onResume();
        QubeUtils.logScreenView(getContext(), "M_MyQubeFragment", "M_MyQubeFragment");
        listener.onReset();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Drops the host reference along with the view; onClick's null check covers clicks that arrive
     * after this.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listener = null;
    }

    /**
     * Request codes match the startActivityForResult calls in onClick and QccListAdapter: 256
     * gallery, 265 question history, 266 settings, 276 Q&C screens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 256:
                if (resultCode == Activity.RESULT_OK) {
                    // The gallery was opened with a max count of 1, so only the first path is
                    // used; a missing extra, an empty array or an empty first path leaves the
                    // profile unchanged.
                    if (data != null && data.hasExtra("intent_gallery_image_path_list")) {
                        String[] imagePathList = data.getStringArrayExtra("intent_gallery_image_path_list");
                        if (imagePathList.length > 0 && imagePathList[0].length() > 0) {
                            // The new path is stored and shown as a circle with 1 dp padding
                            // before the upload. uploadProfileImage sends nothing while another
                            // request is in flight.
                            masterData.setVipFlag(imagePathList[0]);
                            profileImageDelete.setVisibility(View.VISIBLE);
                            Glide.with(getContext()).load(imagePathList[0]).apply(RequestOptions.circleCropTransform()).into(profileImage);
                            profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
                            uploadProfileImage(imagePathList[0]);
                        }
                    }
                }
                break;
            case 265:
                break;
            case 266:
                if (resultCode == Activity.RESULT_OK) {
                    // Settings returns no data here, so the header is rebound from the session
                    // fields alone, with no new request.
                    bindProfile(getView());
                }
                break;
            case 276:
                // Reloads the Q&C list whatever the result code, since either Q&C screen may have
                // changed a post.
                loadQccList();
                break;
        }
    }

    /**
     * Writes every header view and both grids from masterData. target must be the fragment's root
     * view; callers pass the inflated view or getView().
     */
    private void bindProfile(View target) {
        // 프로필 이미지
        String profileImagePath = masterData.getVipFlag();
        // A non-empty path shows the image with a delete button and 1 dp padding; otherwise the
        // placeholder drawable is shown with no padding and the delete button is gone.
        if (profileImagePath != null && profileImagePath.length() > 0) {
            profileImageDelete.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(profileImagePath).apply(RequestOptions.circleCropTransform()).into(profileImage);
            profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
        } else {
            profileImageDelete.setVisibility(View.GONE);

            Glide.with(getContext()).load(Integer.valueOf(R.drawable.none_profile_02)).apply(RequestOptions.circleCropTransform()).into(profileImage);
            profileImage.setPadding(0, 0, 0, 0);
        }

        // 마스터 이름, 라벨, 과목
        ((TextView) target.findViewById(R.id.tv_master_name)).setText(masterData.getMemberId());
        TextView[] labels = new TextView[]{
                (TextView) target.findViewById(R.id.tv_master_label_01),
                (TextView) target.findViewById(R.id.tv_master_label_02),
                (TextView) target.findViewById(R.id.tv_master_label_03),
                (TextView) target.findViewById(R.id.tv_master_label_04),
                (TextView) target.findViewById(R.id.tv_master_label_05),
                (TextView) target.findViewById(R.id.tv_master_label_06),
                (TextView) target.findViewById(R.id.tv_master_label_07),
        };
        LinearLayout labelFrame = (LinearLayout) target.findViewById(R.id.ll_master_label_frame);
        // The value is split on commas and each entry is trimmed and shown by its first character.
        // Entries past seven are ignored, and labels past the count are hidden. For example, "ab,
        // cd" shows "a" and "c" and hides labels 3 to 7. Entries must be non-empty after trimming.
        String labelText = masterData.getMemberSeq();
        if (labelText.length() > 0) {
            labelFrame.setVisibility(View.VISIBLE);

            String[] tmp = labelText.split(",");
            int i = 0;
            for (; i < Math.min(tmp.length, 7); i++) {
                tmp[i] = tmp[i].trim();
                labels[i].setText(tmp[i].substring(0, 1));
                labels[i].setVisibility(View.VISIBLE);
            }
            // i carries over from the loop above, so only the labels that were not filled get
            // hidden.
            for (; i < labels.length; i++) {
                labels[i].setVisibility(View.GONE);
            }
        } else {
            labelFrame.setVisibility(View.GONE);
        }
        ((TextView) target.findViewById(R.id.tv_master_subject)).setText(String.format("%s %s", masterData.getUserLabel(), masterData.getStatusLabel()));
        // The comment field shows getAuthToken, the same field that reply 27 updates after a save.
        profileEdit.setText(masterData.getAuthToken());

        TextView vogue = (TextView) target.findViewById(R.id.tv_profile_vogue);
        TextView speed = (TextView) target.findViewById(R.id.tv_profile_time);
        TextView satisfaction = (TextView) target.findViewById(R.id.tv_profile_satisfaction);

        if (masterData.popular) {
            vogue.setVisibility(View.VISIBLE);
        } else {
            vogue.setVisibility(View.GONE);
        }
        // The speed badge shows for answerSpeed 0 to 29 and hides from 30 upward.
        if (masterData.answerSpeed < 30) {
            speed.setVisibility(View.VISIBLE);
        } else {
            speed.setVisibility(View.GONE);
        }
        // The satisfaction badge shows from 4.5 upward, so 4.5 shows it and 4.49 hides it; reply
        // 73 sets 0 when the value can't be read, which hides it.
        if (masterData.satisfaction >= 4.5f) {
            satisfaction.setVisibility(View.VISIBLE);
        } else {
            satisfaction.setVisibility(View.GONE);
        }

        ((TextView) target.findViewById(R.id.tv_my_point)).setText(QubeUtils.formatNumber(masterData.getCourseCount()));
        ((TextView) target.findViewById(R.id.tv_my_answer_count)).setText(String.valueOf(masterData.getAskedQuestionCount()));

        // The question-history link exists only for accounts flagged as transferred.
        if (masterData.transferredFromStudent) {
            questionHistory.setVisibility(View.VISIBLE);
        } else {
            questionHistory.setVisibility(View.GONE);
        }

        // 과목 정보를 세팅
        subjects.clear();
        // An entry with DomCode "E" and a blank SubCode expands into the whole
        // getLastGroupSubjects list, while any other entry adds one looked-up Subject. A JSON
        // error ends the loop and keeps the subjects added so far.
        try {
            if (masterData.subjectList != null) {
                for (int i = 0; i < masterData.subjectList.length(); i++) {
                    JSONObject item = masterData.subjectList.getJSONObject(i);
                    if (item.getString("DomCode").equals("E") && TextUtils.isEmpty(item.getString("SubCode").trim())) {
                        subjects.addAll(SubjectCatalog.getLastGroupSubjects());
                    } else {
                        Subject subject = SubjectCatalog.findSubjectByText(item.getString("DomCode"), item.getString("SubCode"));
                        subjects.add(subject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 특강 리스트
        teachers.clear();
        // Each special teacher entry needs DomCode, SubCode and TeacherName. A missing key ends
        // the loop and leaves the teachers added before it.
        try {
            if (masterData.specialTeachers != null) {
                for (int i = 0; i < masterData.specialTeachers.length(); i++) {
                    JSONObject exam = masterData.specialTeachers.getJSONObject(i);
                    Subject subject = SubjectCatalog.findSubjectByText(exam.getString("DomCode"), exam.getString("SubCode"));
                    TeacherEntry entry = new TeacherEntry(exam.getString("TeacherName"), subject);
                    teachers.add(entry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (teachers.size() > 0) {
            teacherTitle.setVisibility(View.VISIBLE);
        } else {
            teacherTitle.setVisibility(View.GONE);
        }

        subjectAdapter.notifyDataSetChanged();
        teacherAdapter.notifyDataSetChanged();

        // Returns to the top after a rebind so the refreshed header is in view.
        scrollView.fullScroll(View.FOCUS_UP);
    }

    /**
     * Only one request can be in flight. onSuccess picks its parser from the single
     * requestCode field, so a second concurrent request would have its response parsed by the
     * wrong branch. While loading is true, the call is dropped without notice.
     */
    private void request(int requestCode, JSONObject params) {
        if (!loading) {
            // loading is false here, so any earlier task has already finished; cancelling it only
            // clears leftover work before the reference is replaced.
            cancelRequest();

            loading = true;
            this.requestCode = requestCode;

            requestTask = new DownloadTask(this, params);
            requestTask.execute(ApiHelper.buildApiPath(this.requestCode));
        }
    }

    /**
     * Sends the new comment as request 27; a JSON error while building the params is printed and
     * nothing is sent.
     */
    private void saveComment(String message) {
        try {
            JSONObject params = new JSONObject();
            params.put("enc_key", masterData.getEncKey(getContext()));
            params.put("mem_key", masterData.getStoredMemKey(getContext()));
            params.put("Comment", message);

            request(27, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same guard and bookkeeping as request, but builds the task from parallel key and
     * value arrays so the path goes out as ImageData. An empty path is sent when the image is
     * deleted.
     */
    private void uploadProfileImage(String path) {
        try {
            if (!loading) {
                cancelRequest();

                loading = true;
                requestCode = 39;

                String[] keys = new String[]{"enc_key", "mem_key", "ImageData"};
                String[] values = new String[]{masterData.getEncKey(getContext()), masterData.getStoredMemKey(getContext()), path};

                requestTask = new DownloadTask(this, keys, values);
                requestTask.execute(ApiHelper.buildApiPath(39));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests page 1 of the master's own Q&C posts, four per page, newest first, as a
     * form-encoded string; reply 109 fills qccItems.
     */
    private void loadQccList() {
        // 게시판 정보를 불러옵니다.
        if (!loading) {
            cancelRequest();
            loading = true;

            StringBuffer parameter = new StringBuffer();
            parameter.append(("mem_key=" + masterData.getStoredMemKey(getContext())));
            parameter.append("&enc_key=" + masterData.getEncKey(getContext()));
            parameter.append("&Page=1");
            parameter.append("&PageSize=4");
            parameter.append("&sortby=date");
            parameter.append("&mode=my");

            requestCode = 109;
            requestTask = new DownloadTask(this, false, parameter.toString());
            requestTask.execute(ApiHelper.buildApiPath(requestCode));
        }
    }

    /**
     * Click handler for every header button, gated by a 500 ms debounce and by the loading flag.
     */
    @Override
    public void onClick(View view) {
        long now = System.currentTimeMillis();
        // Debounce: with an accepted click at 1000 ms, a click at 1300 gives 300 < 500 and is
        // dropped without moving lastClickTime, and a click at 1600 gives 600 and passes.
        if (now - lastClickTime < 500) {
            return;
        }

        lastClickTime = System.currentTimeMillis();
        // The timestamp is already updated, so a click blocked by loading still starts a new 500
        // ms window; no button works while any request is in flight.
        if (loading) {
            return;
        }

        Intent intent;

        switch (view.getId()) {
            // Opens the gallery for a single image; the result comes back as request code 256.
            case R.id.iv_profile_image:
                intent = new Intent(getContext(), GalleryGridActivity.class);
                intent.putExtra("intent_gallery_select_max_count", 1);
                startActivityForResult(intent, 256);
                break;
            // Asks for confirmation. OK clears the stored path, shows the placeholder and uploads
            // an empty path, and Cancel does nothing. Exceptions while building or showing the
            // dialog are swallowed.
            case R.id.iv_profile_image_del:
                try {
                    MessageDialog dialog = new MessageDialog();
                    dialog.setMessage(getString(R.string.profile_image_delete));
                    dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            masterData.setVipFlag("");

                            profileImageDelete.setVisibility(View.GONE);
                            Glide.with(getContext()).load(Integer.valueOf(R.drawable.none_profile_02)).apply(RequestOptions.circleCropTransform()).into(profileImage);
                            profileImage.setPadding(0, 0, 0, 0);
                            uploadProfileImage("");
                        }
                    });
                    dialog.setNegativeButton(android.R.string.cancel, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                        }
                    });
                    dialog.show(getActivity().getFragmentManager(), "");
                } catch (Exception e) {
                }
                break;
            case R.id.tv_goto_block:
                intent = new Intent(getContext(), M_BlockStudentActivity.class);
                startActivity(intent);
                break;
            // Enters edit mode by enabling the field, focusing it, asking for the soft keyboard
            // and hiding the overlay; the editor action in onCreateView reverses this.
            case R.id.ibtn_profile_edit:
            case R.id.ll_profile_edit:
                profileEdit.setEnabled(true);
                profileEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(profileEdit, 1); // InputMethodManager.SHOW_IMPLICIT
                profileEditLayout.setVisibility(View.GONE);
                break;
            case R.id.tv_question_history:
                intent = new Intent(getContext(), M_MyQuestionsActivity.class);
                startActivityForResult(intent, 265);
                break;
            case R.id.ll_btn_point:
                intent = new Intent(getContext(), M_MyPointActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_btn_my_answer:
                // Asks the host to switch to item 1, and only while a host is attached.
                if (listener != null) {
                    listener.onItemChanged(1, true);
                }
                break;
            case R.id.ll_btn_setting:
                intent = new Intent(getContext(), M_UserInfoSettingActivity.class);
                startActivityForResult(intent, 266);
                break;
            case R.id.tv_my_qcc_more:
                intent = new Intent(getContext(), M_MyQccActivity.class);
                startActivityForResult(intent, 276);
                break;
        }
    }

    @Override
    public void onError(String xmlData) {

    }

    /**
     * Ends every request by clearing loading and dropping the task, then advances the load chain.
     * Completion of a user request such as 27 or 39 can therefore also start the next pending
     * step.
     */
    @Override
    public void onComplete() {
        loading = false;
        cancelRequest();
        runLoadStep();
    }

    @Override
    public void onProgress(int progress, int maxProgress) {

    }

    /**
     * Reports the active network from the system ConnectivityManager; the result is null when no
     * network is active.
     */
    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onSuccess(String response) {
        // A null response resets loading and the task without parsing anything.
        if (response == null) {
            loading = false;
            cancelRequest();
            return;
        }

        try {
            JSONObject temp = new JSONObject(response);
            // Replies 27, 39, 7 and 73 carry their payload as a JSON string under "d" that must be
            // parsed again, while 109 is read directly. "0000" means success; anything else shows
            // a network-error toast and changes no state.
            switch (requestCode) {
                case 27:
                    temp = new JSONObject(temp.getString("d"));
                    if (!temp.getString("ResultCode").equals("0000")) {
                        Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Stores the comment only after the server accepts it, reading it from the
                    // field that stays disabled until then.
                    masterData.setAuthToken(profileEdit.getText().toString());
                    break;
                case 39:
                    temp = new JSONObject(temp.getString("d"));
                    if (!temp.getString("ResultCode").equals("0000")) {
                        Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // An accepted upload is reported to the host through onCancel.
                    listener.onCancel();
                    break;
                case 7:
                    temp = new JSONObject(temp.getString("d"));
                    if (!temp.getJSONObject("ResponseResult").getString("ResultCode").equals("0000")) {
                        Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Copies the profile basics into the session; each getString throws if its key
                    // is missing, which skips the rest of this branch.
                    masterData.setMemberId(temp.getString("MemName"));
                    masterData.setVipFlag(temp.getString("MemberImage"));
                    masterData.setUserLabel(temp.getString("UnivName"));
                    masterData.setStatusLabel(temp.getString("UnivClass"));

                    // The two optional image keys fall back to an empty string.
                    if (temp.has("StudentID")) {
                        masterData.studentIdImage = temp.getString("StudentID");
                    } else {
                        masterData.studentIdImage = "";
                    }
                    if (temp.has("SunengScore")) {
                        masterData.sunengScoreImage = temp.getString("SunengScore");
                    } else {
                        masterData.sunengScoreImage = "";
                    }

                    String[] tmpWeekKey = {
                            "KorCls",
                            "MathCls",
                            "EngCls",
                            "HisCls",
                            "Stu1Cls",
                            "Stu2Cls",
                            "For2Cls"
                    };

                    String tmpTodayKey = "";
                    // Each slot i reads tmpWeekKey[i], so dayCounts must have at most 7 entries. A
                    // missing key resets the slot to 0, but a present blank value keeps the old
                    // one. A non-numeric value throws, ends this branch in the outer catch, and
                    // skips bindProfile.
                    for (int i = 0; i < masterData.dayCounts.length; i++) {
                        if (temp.has(tmpWeekKey[i])) {
                            tmpTodayKey = temp.getString(tmpWeekKey[i]).trim();
                            if (!tmpTodayKey.isEmpty()) {
                                masterData.dayCounts[i] = Integer.parseInt(tmpTodayKey);
                            }
                        } else {
                            masterData.dayCounts[i] = 0;
                        }
                    }

                    // "Y" means true; any other value or a missing key gives false.
                    if (temp.has("AllRepYN")) {
                        masterData.answersAllTimes = temp.getString("AllRepYN").equals("Y");
                    } else {
                        masterData.answersAllTimes = false;
                    }

                    // Missing lists become null, which bindProfile treats as empty.
                    if (temp.has("MasterReplayTimeInfoList")) {
                        masterData.answerTimes = temp.getJSONArray("MasterReplayTimeInfoList");
                    } else {
                        masterData.answerTimes = null;
                    }

                    if (temp.has("MasterSubjectInfoList")) {
                        masterData.subjectList = temp.getJSONArray("MasterSubjectInfoList");
                    } else {
                        masterData.subjectList = null;
                    }

                    masterData.specialTeachers = temp.has("MasterSpecialTeacherInfoList") ?
                            temp.getJSONArray("MasterSpecialTeacherInfoList") : null;

                    // MemTransYn is required, so a reply without it ends in the outer catch before
                    // bindProfile runs.
                    masterData.transferredFromStudent = temp.getString("MemTransYn").equals("Y");

                    // Rebinds the whole screen, including the badges whose fields reply 73 filled
                    // earlier.
                    bindProfile(getView());
                    break;
                case 73:
                    temp = new JSONObject(temp.getString("d"));
                    JSONObject data = temp.getJSONObject("ResponseResult");
                    if (!data.getString("ResultCode").equals("0000")) {
                        Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Speed, RepCnt and Choice are required ints, and a missing one aborts the
                    // branch. Satisfaction falls back to 0 when it is absent or not numeric.
                    masterData.answerSpeed = temp.getInt("Speed");
                    masterData.replyCount = temp.getInt("RepCnt");
                    masterData.choiceCount = temp.getInt("Choice");
                    try {
                        masterData.satisfaction = (float) temp.getDouble("Satisfaction");
                    } catch (Exception e) {
                        masterData.satisfaction = 0;
                    }
                    // PopYN "Y" sets popular to true and any other value sets it to false.
                    if (temp.getString("PopYN") != null) {
                        masterData.popular = temp.getString("PopYN").equals("Y");
                    }

                    // This reply does not rebind; the badge fields are shown when reply 7 calls
                    // bindProfile.
                    listener.onCancel();

                    break;
                case 109:
                    // This reply reports status as "result" at the top level rather than under
                    // "d"; a success without aData gives an empty list.
                    if (temp.getString("result").equals("0000")) {
                        if (temp.has("aData")) {
                            qccItems = temp.getJSONArray("aData");
                        } else {
                            qccItems = new JSONArray();
                        }

                        // The list layout is hidden for an empty result and shown again for a
                        // later non-empty one.
                        if (qccItems.length() <= 0) {
                            qccListLayout.setVisibility(View.GONE);
                        } else {
                            qccListLayout.setVisibility(View.VISIBLE);
                        }
                        qccAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        } catch (Exception e) {
            // A parse error is only printed; the screen keeps its earlier state for that request.
            e.printStackTrace();
        }
    }

    /**
     * Cancels the last task if there is one and keeps the reference; request replaces it on the
     * next start.
     */
    public void cancelRequest() {
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    /**
     * Starts the request for the current step and then advances. From onCreateView, step 0 sends
     * 73 and loadStep becomes 1; onComplete runs step 1 (request 7, loadStep 2), then step 2 (Q&C
     * list, loadStep 3), then the default sets -1, and later calls return at once.
     */
    public void runLoadStep() {
        if (loadStep < 0) {
            return;
        }

        try {
            // The order matters. Request 73 fills answerSpeed, satisfaction and popular but does not
            // rebind. Request 7 ends in bindProfile, which reads those fields, so 73 must finish
            // first for the badges to match it.
            switch (loadStep) {
                case 0:
                    JSONObject params = new JSONObject();
                    params.put("enc_key", masterData.getEncKey(getContext()));
                    params.put("mem_key", masterData.getStoredMemKey(getContext()));

                    request(73, params);
                    break;
                case 1:
                    params = new JSONObject();
                    params.put("enc_key", masterData.getEncKey(getContext()));
                    params.put("mem_key", masterData.getStoredMemKey(getContext()));

                    request(7, params);
                    break;
                case 2:
                    loadQccList();
                    break;
                default:
                    loadStep = -1;
                    break;
            }

            if (loadStep >= 0) {
                loadStep++;
            }
        } catch (Exception e) {
            // If building the params throws, loadStep is not advanced, so the next runLoadStep
            // call retries the same step.
            e.printStackTrace();
        }
    }

    /**
     * Restarts the chain from request 73, but only while no request is in flight.
     */
    public void restartLoad() {
        if (loading) {
            return;
        }

        loadStep = 0;
        runLoadStep();
    }

    /**
     * QCC 목록용 어댑터 클래스
     */
    class QccListAdapter extends BaseAdapter {
        /**
         * Row count is read straight from qccItems, so it changes as soon as reply 109 replaces
         * the array.
         */
        @Override
        public int getCount() {
            return qccItems.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the recycled row view when there is one and looks up its children on every bind.
         * If a key is missing, views set before it keep their new values and later ones keep what
         * the reused view held.
         */
        @Override
        public View getView(int i, View target, ViewGroup viewGroup) {
            if (target == null) {
                target = getLayoutInflater().inflate(R.layout.qcc_gridlist_in_item, viewGroup, false);
            }

            RelativeLayout content;
            ImageView thumb, play, badge;
            TextView time, type1, type2, title, date, hit, like;
            ConstraintLayout temp;
            LinearLayout ll_column;

            content = (RelativeLayout) target.findViewById(R.id.rl_qcc_item_content);
            thumb = (ImageView) target.findViewById(R.id.iv_qcc_item_thumb);
            play = (ImageView) target.findViewById(R.id.iv_qcc_item_play);
            time = (TextView) target.findViewById(R.id.tv_qcc_item_time);
            badge = (ImageView) target.findViewById(R.id.iv_qcc_item_new);
            ll_column = (LinearLayout) target.findViewById(R.id.ll_qcc_item_column);
            type1 = (TextView) target.findViewById(R.id.tv_qcc_item_column1);
            type2 = (TextView) target.findViewById(R.id.tv_qcc_item_column2);
            title = (TextView) target.findViewById(R.id.tv_qcc_title);
            date = (TextView) target.findViewById(R.id.tv_qcc_date);
            hit = (TextView) target.findViewById(R.id.tv_qcc_item_count);
            like = (TextView) target.findViewById(R.id.tv_qcc_item_like);
            temp = (ConstraintLayout) target.findViewById(R.id.tv_temp);

            try {
                final JSONObject item = qccItems.getJSONObject(i);

                // The raw title feeds type2 here, before it is escaped for the title view below.
                String titleText = item.getString("title");
                String instructor = item.getString("uni_nm");

                // dng_flg "1" marks a video row, which gets a play icon and the duration from
                // QubeUtils.parseRankKey. Other rows hide those and show the column line with the
                // author and the title in angle brackets.
                if (item.getString("dng_flg").equals("1")) {
                    ll_column.setVisibility(View.GONE);
                    play.setVisibility(View.VISIBLE);
                    time.setVisibility(View.VISIBLE);
                    time.setText(QubeUtils.parseRankKey(item.getString("duration")));
                } else {
                    play.setVisibility(View.GONE);
                    time.setVisibility(View.GONE);
                    ll_column.setVisibility(View.VISIBLE);
                    type1.setText(instructor + " " + getString(R.string.qcc_column_master));
                    type2.setText("<" + titleText + ">");
                }

                String tumbnail = item.getString("img");
                // A non-empty thumbnail hides the column line for either row type and loads the
                // image centre-cropped; an empty one clears the image so a reused view doesn't
                // show an old picture.
                if (!TextUtils.isEmpty(tumbnail)) {
                    ll_column.setVisibility(View.GONE);
                    Glide.with(getContext()).load(tumbnail).apply(RequestOptions.centerCropTransform()).into(thumb);
                } else {
                    thumb.setImageResource(0);
                }

                if (item.getString("new_yn").equals("Y")) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.GONE);
                }

                // The server title is shown as literal text. < and > are escaped before
                // Html.fromHtml, and newlines become <br>. For example, "a<b" with rep_cnt 3
                // becomes "a&lt;b <font color='#0070C0'>(3)</font>" and displays as "a<b (3)".
                titleText = titleText.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\n", "<br>");
                titleText += " " + String.format("<font color='#0070C0'>%s</font>", "(" + item.getString("rep_cnt") + ")");

                title.setText(Html.fromHtml(titleText));
                date.setText(item.getString("reg_dt"));

                hit.setText(QubeUtils.formatNumber(item.getInt("hit_cnt")));
                like.setText(QubeUtils.formatNumber(item.getInt("like_cnt")));

                // Set again on every bind because rows are reused; item is captured for the click.
                // Rows with list_gbn "2" open the write screen in modify/temp mode, and others
                // open the detail screen. Both return with 276, so the list reloads.
                content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent;
                            if (item.getString("list_gbn").equals("2")) {
                                intent = new Intent(getContext(), M_QccWriteActivity.class);
                                intent.putExtra("intent_qcc_write_or_modify", "modify");
                                intent.putExtra("intent_qcc_register_or_temp", "temp");
                                intent.putExtra("intent_qcc_index", item.getInt("idx"));
                                startActivityForResult(intent, 276);

                            } else {
                                intent = new Intent(getContext(), M_QccDetailActivity.class);
                                intent.putExtra("intent_qcc_index", item.getInt("idx"));
                                intent.putExtra("intent_qcc_dng_yn", item.getString("dng_yn"));
                                startActivityForResult(intent, 276);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (item.getString("list_gbn").equals("2")) { // 2: 임시저장
                    temp.setVisibility(View.VISIBLE);
                } else {
                    temp.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return target;
        }
    }

    /**
     * Shows each subject's name on that subject's colour as the background. The list has no item
     * objects, and ids are positions.
     */
    public class SubjectListAdapter extends BaseAdapter {
        public SubjectListAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return subjects.size();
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
        public View getView(int i, View target, ViewGroup viewGroup) {
            if (target == null) {
                target = getLayoutInflater().inflate(R.layout.s_subject_list_in_item, viewGroup, false);
            }

            TextView textView;
            Subject subject;

            subject = subjects.get(i);
            textView = (TextView) target.findViewById(R.id.tv_subject_title);
            textView.setText(subject.getName());
            textView.setBackgroundResource(subject.getColorResId());
            return target;
        }
    }

    /**
     * Shows each teacher's name with their subject, using the subject's background and text
     * colour.
     */
    public class TeacherListAdapter extends BaseAdapter {
        public TeacherListAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return teachers.size();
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
        public View getView(int i, View target, ViewGroup viewGroup) {
            if (target == null) {
                target = getLayoutInflater().inflate(R.layout.s_teacther_list_in_item, viewGroup, false);
            }

            TeacherEntry entry = teachers.get(i);
            target.setBackgroundResource(entry.subject.getBackgroundResId());

            ((TextView) target.findViewById(R.id.tv_teacher_title)).setText(entry.name);
            TextView subjectTitle = (TextView) target.findViewById(R.id.tv_subject_title);
            String text = entry.subject.getName();
            float size = 12;
            // Long names with a parenthesis break before it and use a smaller font. For example,
            // "Subject1(Adv)" has 13 characters, so it becomes "Subject1" over "(Adv)" at 6 sp. A
            // name of 8 characters or fewer stays on one line at 12 sp.
            if (text.length() > 8 && text.contains("(")) {
                text = text.substring(0, text.indexOf("(")) + "\n" + text.substring(text.indexOf("("));
                size = 6;
            }

            subjectTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            subjectTitle.setText(text);
            subjectTitle.setTextColor(ContextCompat.getColor(getContext(), entry.subject.getColorResId()));
            return target;
        }
    }

    /**
     * Pairs a teacher name from specialTeachers with the subject looked up from its DomCode and SubCode.
     */
    private class TeacherEntry {
        public String name = "";
        public Subject subject;

        TeacherEntry(String name, Subject subject) {
            this.name = name;
            this.subject = subject;
        }
    }
}
