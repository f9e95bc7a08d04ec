/*
 * Lets a member pick teachers for each subject and grade, either as the last page of first sign-up
 * or to change saved picks. onCreate fetches the teacher list, and onSuccess folds it into the
 * subjects tree of groups, sections and teachers. setupScreen then restores earlier picks and
 * builds the nine subject slots with their radio-button rows. Click listeners keep the tree's
 * selected flags, the radio buttons and the subject captions in step, and allow at most two
 * sections with picks under parent codes 3 and 4. Picks are written to the session as JSON and
 * sent one request at a time, guarded by busy.
 */
package net.garrafen.qube.Master;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.R;
import net.garrafen.qube.chat.Subject;
import net.garrafen.qube.chat.SubjectCatalog;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own DownloadCallback, so every DownloadTask it starts reports back through
 * onSuccess, onError and onComplete, and requestCode tells onSuccess which reply it is reading.
 */
public class M_SettingTeacherActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {
    /**
     * True only when the intent carries intent_join_first as true. It chooses between the Next
     * button for sign-up and the Confirm button for editing, and it decides whether saved picks
     * are restored.
     */
    private boolean joinFirst = false;

    /**
     * Shared member state from MemberSession.getInstance(). It supplies the keys and form fields
     * and receives specialTeachers for upload.
     */
    private MemberSession session;
    /**
     * The one request in flight. cancelTask cancels it before each new request and after each
     * completion.
     */
    private DownloadTask requestTask;

    /**
     * Screen density used to turn dp values into pixels in buildTeacherRows. For example, 80dp at
     * density 2.0 gives a button 160 px wide.
     */
    private float density;

    /**
     * Top of a three-level tree filled in onSuccess for request 3. Each entry is a subject group,
     * its children are sections (split by grade or by sub-subject), and their children are teacher
     * entries carrying selected flags. List order decides which of the nine slots each group gets.
     */
    private ArrayList<SelectionItem> subjects = new ArrayList<>();

    /**
     * Three blocks of three slots. Every per-slot array below is indexed block * 3 + position, so
     * slot 4 is the middle slot of the second block.
     */
    private LinearLayout[] subjectBlocks = new LinearLayout[3];
    private TextView[] subjectButtons = new TextView[9];
    private ImageView[] subjectIcons = new ImageView[9];
    /**
     * One teacher frame per block. subjectClickListener shows only the frame of the block holding
     * the tapped slot.
     */
    private FrameLayout[] teacherFrames = new FrameLayout[3];
    private LinearLayout[] teacherContents = new LinearLayout[9];
    private View[] gradeMarkers = new View[9];

    private FrameLayout progressFrame;

    private long lastClickTime = 0;

    /**
     * The sections under parent code 3, and below under 4, that currently hold a pick, oldest
     * first. teacherClickListener and the restore in setupScreen use them to allow at most two
     * such sections.
     */
    private SelectionItem firstSelectedType3 = null;
    private SelectionItem secondSelectedType3 = null;
    private SelectionItem firstSelectedType4 = null;
    private SelectionItem secondSelectedType4 = null;

    /**
     * A tap on a subject button opens its teacher list. The block holding the slot shows its frame
     * and the other blocks hide theirs. Inside the block, the tapped slot's content and grade
     * marker are shown and every other slot's are hidden.
     */
    private View.OnClickListener subjectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is set only on subjectButtons in initSubjectViews, so the loop finds
            // the tapped view.
            int subjectIndex = subjectButtons.length;
            for (int i = 0; i < subjectButtons.length; i++) {
                if (v == subjectButtons[i]) {
                    subjectIndex = i;
                    break;
                }
            }

            // Integer division maps a slot to its block. For example, slot 5 gives block 1, so
            // only the second frame stays visible.
            int subjectBlockIndex = subjectIndex / 3;
            for (int j = 0; j < teacherFrames.length; j++) {
                if (j == subjectBlockIndex) {
                    teacherFrames[j].setVisibility(View.VISIBLE);
                    continue;
                }
                teacherFrames[j].setVisibility(View.GONE);
            }

            // Markers use INVISIBLE so they keep their space. Contents use GONE so only one list
            // takes room.
            for (int k = 0; k < gradeMarkers.length; k++) {
                if (k == subjectIndex) {
                    gradeMarkers[k].setVisibility(View.VISIBLE);
                    teacherContents[k].setVisibility(View.VISIBLE);
                } else {
                    gradeMarkers[k].setVisibility(View.INVISIBLE);
                    teacherContents[k].setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * A tap on a subject's check icon clears every teacher pick in every section of that subject,
     * then refreshes its caption.
     */
    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int subjectIndex = subjectIcons.length;
            for (int i = 0; i < subjectIcons.length; i++) {
                if (v == subjectIcons[i]) {
                    subjectIndex = i;
                    break;
                }
            }

            // The icon index equals the subjects index because initSubjectViews fills slot i from
            // subjects.get(i).
            SelectionItem sectionItem = subjects.get(subjectIndex);
            for (int j = 0; j < sectionItem.children.size(); j++) {
                SelectionItem spec = sectionItem.children.get(j);

                for (int k = 0; k < spec.children.size(); k++) {
                    SelectionItem item = spec.children.get(k);
                    item.selected = false;
                }

                // Child 0 of each section layout is its label view, so the radio buttons start at
                // index 1.
                for (int k = 1; k < spec.layout.getChildCount(); k++) {
                    ((RadioButton) spec.layout.getChildAt(k)).setChecked(false);
                }
            }

            updateSubjectButton(subjectButtons[subjectIndex], sectionItem, subjectIcons[subjectIndex]);
        }
    };

    /**
     * Checked radio buttons get white text and unchecked ones the main text color. The same
     * listener fires when setChecked is called from code.
     */
    private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            buttonView.setTextColor(isChecked ? ContextCompat.getColor(M_SettingTeacherActivity.this, R.color.white) : ContextCompat.getColor(M_SettingTeacherActivity.this, R.color.main_text));
        }
    };

    /**
     * Handles a tap on a teacher radio button. Its parent is the section layout, which
     * buildTeacherRows tagged with the section's SelectionItem.
     */
    private View.OnClickListener teacherClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LinearLayout group = (LinearLayout) v.getParent();

            // This is the position of the tapped button among the section's children. If the
            // button is not found, the tap is ignored.
            int idx = group.getChildCount();
            for (int i = 0; i < group.getChildCount(); i++) {
                if (v == group.getChildAt(i)) {
                    idx = i;
                    break;
                }
            }

            if (idx >= group.getChildCount()) {
                return;
            }

            // Subtracting one skips the label at child 0, turning the child position into an index
            // into sectionItem.children. For example, the third child gives teacher 1.
            idx -= 1;

            SelectionItem sectionItem = (SelectionItem) group.getTag();
            // At most two sections under parent code 3 may hold picks. With first=A and second=B,
            // a pick in C clears A's teachers and buttons, refreshes A's caption, and leaves
            // first=B, second=C. A later pick in C changes nothing here. A pick in B clears B,
            // gives first=C, second=B, and B is then re-picked below.
            if (sectionItem.subject.getParentCode() == 3) {
                if (firstSelectedType3 == null) {
                    firstSelectedType3 = sectionItem;
                } else if (secondSelectedType3 == null && sectionItem != firstSelectedType3) {
                    secondSelectedType3 = sectionItem;
                } else if (secondSelectedType3 != null && sectionItem != secondSelectedType3 && firstSelectedType3 != null) {
                    firstSelectedType3.selected = false;
                    LinearLayout teacherGroup = firstSelectedType3.layout;
                    for (int i = 0; i < firstSelectedType3.children.size(); i++) {
                        firstSelectedType3.children.get(i).selected = false;
                        ((RadioButton) teacherGroup.getChildAt(i + 1)).setChecked(false);
                    }

                    updateSubjectButton(subjectButtons[subjects.indexOf(firstSelectedType3.parent)], firstSelectedType3.parent, subjectIcons[subjects.indexOf(firstSelectedType3.parent)]);

                    firstSelectedType3 = secondSelectedType3;
                    secondSelectedType3 = sectionItem;
                }
            }

            // The same two-section rule applies to parent code 4 with its own pair of fields. A
            // section has one parent code, so at most one of the two blocks acts per tap.
            if (sectionItem.subject.getParentCode() == 4) {
                if (firstSelectedType4 == null) {
                    firstSelectedType4 = sectionItem;
                } else if (secondSelectedType4 == null && sectionItem != firstSelectedType4) {
                    secondSelectedType4 = sectionItem;
                } else if (secondSelectedType4 != null && sectionItem != secondSelectedType4 && firstSelectedType4 != null) {
                    firstSelectedType4.selected = false;
                    LinearLayout teacherGroup = firstSelectedType4.layout;
                    for (int i = 0; i < firstSelectedType4.children.size(); i++) {
                        firstSelectedType4.children.get(i).selected = false;
                        ((RadioButton) teacherGroup.getChildAt(i + 1)).setChecked(false);
                    }

                    updateSubjectButton(subjectButtons[subjects.indexOf(firstSelectedType4.parent)], firstSelectedType4.parent, subjectIcons[subjects.indexOf(firstSelectedType4.parent)]);

                    firstSelectedType4 = secondSelectedType4;
                    secondSelectedType4 = sectionItem;
                }
            }

            // Only one teacher per section stays picked. The tapped teacher is checked, and every
            // other teacher and button in the section is cleared; child j+1 is teacher j's button.
            sectionItem.selected = true;
            for (int j = 0; j < sectionItem.children.size(); j++) {
                SelectionItem item = sectionItem.children.get(j);
                if (j == idx) {
                    item.selected = true;
                    ((RadioButton) group.getChildAt(j + 1)).setChecked(true);
                    continue;
                }
                item.selected = false;
                ((RadioButton) group.getChildAt(j + 1)).setChecked(false);
            }

            // The caption is rebuilt from all sections of the parent group, so picks in sibling
            // sections stay listed.
            updateSubjectButton(subjectButtons[subjects.indexOf(sectionItem.parent)], sectionItem.parent, subjectIcons[subjects.indexOf(sectionItem.parent)]);
        }
    };

    /**
     * True while a request is out. Each request method returns at once while it is set, and
     * onComplete clears it, so requests go out one after another.
     */
    private boolean busy = false;
    /**
     * Code of the last request sent. It builds the API path through ApiHelper.buildApiPath and
     * selects the reply branch in onSuccess.
     */
    private int requestCode = 0;
    private int stepIndex = -1;
    /**
     * Set when request 59 replies with bRet true. onComplete then opens the join result screen
     * once the chain has ended.
     */
    private boolean joinSucceeded = false;

    /**
     * Drives the sign-up chain one request at a time: 0 submits the join form, 1 sends
     * subjectList (59), 2 sends answerTimes (62), 3 sends specialTeachers (63). Each step is started from
     * onComplete of the previous one, and -1 means no chain is running.
     */
    private void proceedToNextRequest() {
        // No chain is running, so there is nothing to send and progress is left as it is.
        if (stepIndex < 0) {
            return;
        }
        progressFrame.setVisibility(View.VISIBLE);
        try {
            switch (stepIndex) {
                case 0:
                    submitJoinForm();
                    break;

                case 1:
                    JSONObject obj = new JSONObject();
                    JSONObject request = new JSONObject();
                    // Step 1 wraps session.subjectList under requestMasterSubjectInfo, together
                    // with the member keys.
                    request.put("enc_key", session.getEncKey(M_SettingTeacherActivity.this));
                    request.put("mem_key", session.getStoredMemKey(M_SettingTeacherActivity.this));
                    request.put("MasterSubjectInfoList", session.subjectList);
                    obj.put("requestMasterSubjectInfo", request);

                    requestApi(59, obj);
                    break;

                case 2:
                    // 복습 설정 정보
                    if (session.answerTimes != null && session.answerTimes.length() > 0) {
                        JSONObject body = new JSONObject();
                        JSONObject request3 = new JSONObject();
                        request3.put("enc_key", session.getEncKey(M_SettingTeacherActivity.this));
                        request3.put("mem_key", session.getStoredMemKey(M_SettingTeacherActivity.this));
                        request3.put("MasterReplayTimeInfoList", session.answerTimes);
                        body.put("requestMasterReplayTimeInfo", request3);

                        requestApi(62, body);
                    } else {
                        // 스킵 s3
                        if (session.specialTeachers == null || session.specialTeachers.length() <= 0) {
                            // There is nothing left to send, so the chain ends here and the
                            // increment below is skipped.
                            stepIndex = -1;
                        } else {
                            // With no answer times, step 2 jumps straight to the teacher upload.
                            // stepIndex becomes 3 here and 4 below, so the next onComplete reaches
                            // default and ends the chain.
                            stepIndex = 3;
                            submitSpecialTeachers();
                        }
                    }
                    break;

                case 3:
                    if (session.specialTeachers == null || session.specialTeachers.length() <= 0) {
                        stepIndex = -1;
                        break;
                    }
                    submitSpecialTeachers();
                    break;

                default:
                    stepIndex = -1;
                    break;
            }
            // The counter advances after dispatch, so the onComplete for this request runs the
            // following step. Trace: Next sets 0 and sends the join form (now 1), then 59 (2),
            // then 62 (3), then 63 (4). The onComplete after 63 lands on default and sets -1.
            if (stepIndex >= 0) {
                stepIndex++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSubjectViews() {
        // 과목 선택 버튼, 과목선택 아이콘, 과목별 선생님 영역 초기화
        subjectBlocks[0] = (LinearLayout) findViewById(R.id.ll_frame_01);
        subjectBlocks[1] = (LinearLayout) findViewById(R.id.ll_frame_02);
        subjectBlocks[2] = (LinearLayout) findViewById(R.id.ll_frame_03);
        // Each block reuses the same child ids, so views are looked up inside each block and
        // stored at block * 3 + position.
        for (int idx = 0; idx < 3; idx++) {
            subjectButtons[idx * 3] = (TextView) subjectBlocks[idx].findViewById(R.id.tv_btn_subject_01);
            subjectButtons[idx * 3 + 1] = (TextView) subjectBlocks[idx].findViewById(R.id.tv_btn_subject_02);
            subjectButtons[idx * 3 + 2] = (TextView) subjectBlocks[idx].findViewById(R.id.tv_btn_subject_03);
            subjectButtons[idx * 3].setOnClickListener(subjectClickListener);
            subjectButtons[idx * 3 + 1].setOnClickListener(subjectClickListener);
            subjectButtons[idx * 3 + 2].setOnClickListener(subjectClickListener);

            subjectIcons[idx * 3] = (ImageView) subjectBlocks[idx].findViewById(R.id.iv_btn_subject_01);
            subjectIcons[idx * 3 + 1] = (ImageView) subjectBlocks[idx].findViewById(R.id.iv_btn_subject_02);
            subjectIcons[idx * 3 + 2] = (ImageView) subjectBlocks[idx].findViewById(R.id.iv_btn_subject_03);
            subjectIcons[idx * 3].setOnClickListener(iconClickListener);
            subjectIcons[idx * 3 + 1].setOnClickListener(iconClickListener);
            subjectIcons[idx * 3 + 2].setOnClickListener(iconClickListener);

            teacherFrames[idx] = (FrameLayout) subjectBlocks[idx].findViewById(R.id.fl_teacher_frame);
            teacherContents[idx * 3] = (LinearLayout) subjectBlocks[idx].findViewById(R.id.ll_teacher_content_01);
            teacherContents[idx * 3 + 1] = (LinearLayout) subjectBlocks[idx].findViewById(R.id.ll_teacher_content_02);
            teacherContents[idx * 3 + 2] = (LinearLayout) subjectBlocks[idx].findViewById(R.id.ll_teacher_content_03);

            gradeMarkers[idx * 3] = subjectBlocks[idx].findViewById(R.id.v_btn_grade_01);
            gradeMarkers[idx * 3 + 1] = subjectBlocks[idx].findViewById(R.id.v_btn_grade_02);
            gradeMarkers[idx * 3 + 2] = subjectBlocks[idx].findViewById(R.id.v_btn_grade_03);
        }

        // subjectIdx is the position within the current block and set is the block. While slot is
        // below subjects.size(), set * 3 + subjectIdx equals slot.
        int subjectIdx = 0;
        int set = 0;
        for (int slot = 0; slot < 9; slot++) {
            // Only the first nine subjects get slots. Each filled slot shows its button, its
            // caption and its content list.
            if (slot < subjects.size()) {
                // 과목정보
                SelectionItem subItem = subjects.get(slot);
                subjectButtons[slot].setVisibility(View.VISIBLE);
                subjectButtons[slot].setBackgroundResource(subItem.subject.getBackgroundResId());
                updateSubjectButton(subjectButtons[slot], subItem, subjectIcons[slot]);

                // 학년과 선생님 정보
                int contentIdx = set * 3 + subjectIdx;
                teacherContents[contentIdx].setVisibility(View.VISIBLE);
                buildTeacherRows(teacherContents[contentIdx], subItem.children);
            } else if (subjectIdx == 0) { // 이 세트에 표시할 과목이 없으면 숨김
                // A block whose first slot has no subject is hidden whole. Trace with 4 subjects:
                // slots 0 to 3 fill block 0 and the first slot of block 1, slots 4 and 5 are
                // hidden one by one, and slot 6 hides block 2 and returns.
                subjectBlocks[set].setVisibility(View.GONE);
                set++;
                if (set >= 3) {
                    return;
                }
                continue;
            } else { // 남는 영역 처리
                // Empty slots in a partly filled block hide the button with INVISIBLE, so the
                // filled slots keep their positions.
                int emptyIdx = set * 3 + subjectIdx;
                subjectButtons[emptyIdx].setVisibility(View.INVISIBLE);
                subjectIcons[emptyIdx].setVisibility(View.GONE);
                teacherContents[emptyIdx].setVisibility(View.GONE);
            }

            // Every third slot moves on to the next block. After the ninth slot, set reaches 3 and
            // the method returns.
            subjectIdx++;
            if (subjectIdx >= 3) {
                subjectIdx = 0;
                set++;
            }

            if (set >= 3) {
                return;
            }
        }
    }

    private void setupScreen() {
        // 최초 가입 및 재설정 공통
        LinearLayout firstDescription = findViewById(R.id.ll_first_description);
        LinearLayout emptyDescription = findViewById(R.id.ll_empty_description);
        ScrollView contentFrame = findViewById(R.id.sv_content_frame);
        LinearLayout btnNext = findViewById(R.id.ll_btn_next);
        btnNext.setOnClickListener(this);

        Button btnConfirm = findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);

        // An empty teacher list swaps the content for the empty-state description in both modes.
        boolean isEmpty = subjects.size() <= 0;

        joinFirst = false;
        Intent intent = this.getIntent();
        if (intent != null && intent.hasExtra("intent_join_first")) {
            joinFirst = intent.getBooleanExtra("intent_join_first", false);
        }

        // Sign-up shows Next, which starts the whole upload chain. Editing shows Confirm, which
        // uploads only the teacher picks.
        if (joinFirst) {
            // 최초 가입
            if (isEmpty) {
                firstDescription.setVisibility(View.GONE);
                contentFrame.setVisibility(View.GONE);
                emptyDescription.setVisibility(View.VISIBLE);
            } else {
                firstDescription.setVisibility(View.VISIBLE);
                contentFrame.setVisibility(View.VISIBLE);
                emptyDescription.setVisibility(View.GONE);
            }
            btnConfirm.setVisibility(View.GONE);
            btnNext.setVisibility(View.VISIBLE);
        } else {
            // 재설정
            firstDescription.setVisibility(View.GONE);
            if (isEmpty) {
                contentFrame.setVisibility(View.GONE);
                emptyDescription.setVisibility(View.VISIBLE);
            } else {
                contentFrame.setVisibility(View.VISIBLE);
                emptyDescription.setVisibility(View.GONE);
            }
            btnConfirm.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.GONE);
        }

        // 기존 설정 정보 가져오기
        try {
            // Only edit mode restores picks, from session.specialTeachers. Each saved entry is
            // matched to a teacher by teacher code, subject id and grade.
            if (!joinFirst) {
                JSONArray examSetting = session.specialTeachers;
                // A null specialTeachers throws here. The exception is caught below and initSubjectViews
                // still runs without restored selections.
                for (int i = 0; i < examSetting.length(); i++) {
                    JSONObject obj = examSetting.getJSONObject(i);
                    String teacherCode = obj.getString("TeacherCode");
                    // A blank Grade becomes 0, the same rule onSuccess uses when it parses the
                    // teacher list.
                    String gradeStr = obj.getString("Grade").trim();
                    int grade = 0;
                    if (gradeStr.length() > 0) {
                        grade = Integer.parseInt(gradeStr);
                    }
                    Subject subject = SubjectCatalog.findSubjectByText(obj.getString("DomCode"), obj.getString("SubCode"));

                    boolean selectedAtLeastOne = false;
                    for (int j = 0; j < subjects.size(); j++) {
                        SelectionItem item = subjects.get(j);
                        for (int k = 0; k < item.children.size(); k++) {
                            SelectionItem subItem = item.children.get(k);
                            boolean selected = false;
                            for (int l = 0; l < subItem.children.size(); l++) {
                                SelectionItem teacherItem = subItem.children.get(l);
                                if (teacherCode.equals(teacherItem.code) && subject.getId() == teacherItem.subject.getId() && grade == teacherItem.grade) {
                                    teacherItem.selected = true;

                                    // Restored picks follow the same two-section limit as taps.
                                    // The first two matching sections under parent code 3 or 4
                                    // fill the first and second fields, and a match beyond that is
                                    // left unpicked.
                                    if (teacherItem.subject.getParentCode() == 3) {
                                        if (firstSelectedType3 == null) {
                                            firstSelectedType3 = subItem;
                                            selected = true;
                                        } else if (secondSelectedType3 == null) {
                                            secondSelectedType3 = subItem;
                                            selected = true;
                                        } else {
                                            teacherItem.selected = false;
                                            selected = false;
                                        }
                                    } else if (teacherItem.subject.getParentCode() == 4) {
                                        if (firstSelectedType4 == null) {
                                            firstSelectedType4 = subItem;
                                            selected = true;
                                        } else if (secondSelectedType4 == null) {
                                            secondSelectedType4 = subItem;
                                            selected = true;
                                        } else {
                                            teacherItem.selected = false;
                                            selected = false;
                                        }
                                    } else {
                                        selected = true;
                                    }
                                    // Only the first matching teacher in a section is taken.
                                    break;
                                }
                            }

                            if (selected) {
                                selectedAtLeastOne = true;
                                break;
                            }
                        }
                        // The group's flag is written for each group searched. The search stops at
                        // the first group that took the pick.
                        item.selected = selectedAtLeastOne;
                        if (selectedAtLeastOne) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Views are built after restoring, so the radio buttons and captions start from the
        // restored flags.
        initSubjectViews();
    }

    /**
     * Walks the subjects tree and returns one JSON object per picked teacher. With no picks the
     * array is empty.
     */
    private JSONArray collectSelectedTeachers () {
        JSONArray examSetting = null;
        try {
            examSetting = new JSONArray();
            for (int i = 0; i < subjects.size(); i++) {
                ArrayList<SelectionItem> subItems = subjects.get(i).children;
                for (int j = 0; j < subItems.size(); j++) {
                    ArrayList<SelectionItem> teacherItems = subItems.get(j).children;
                    for (int k = 0; k < teacherItems.size(); k++) {
                        SelectionItem teacher = teacherItems.get(k);
                        if (teacher.selected) {
                            JSONObject obj = new JSONObject();
                            obj.put("mem_key", session.getStoredMemKey(M_SettingTeacherActivity.this));

                            int domCode = teacher.subject.getParentCode();
                            int subCode = teacher.subject.getCode();

                            // A subject whose parent code is 0 or below is sent as the domain
                            // itself, with empty sub fields. For example, parent code 0 and code 5
                            // give DomCode 5 and an empty SubCode. Otherwise the parent fills the
                            // domain fields and the subject fills the sub fields.
                            if (domCode <= 0) {
                                obj.put("DomCode", subCode);
                                obj.put("DomName", teacher.subject.getName());
                                obj.put("SubCode", "");
                                obj.put("SubName", "");
                            } else {
                                obj.put("DomCode", domCode);
                                obj.put("DomName", teacher.subject.getParentName());
                                obj.put("SubCode", subCode);
                                obj.put("SubName", teacher.subject.getName());
                            }
                            obj.put("TeacherCode", teacher.code);
                            obj.put("TeacherName", teacher.name);
                            obj.put("Grade", teacher.grade);
                            examSetting.put(obj);
                        }
                    }
                }
            }
        } catch (Exception e){ e.printStackTrace(); }
        // If putting a field throws, the array built so far is returned.
        return examSetting;
    }

    /**
     * Asks for the teacher list as request 3 with member type M. onSuccess turns the reply into
     * the subjects tree and calls setupScreen.
     */
    private void requestTeacherInfo() {
        if (busy) {
            return;
        }
        cancelTask();
        try {
            busy = true;
            requestCode = 3;
            JSONObject obj = new JSONObject();
            obj.put("enc_key", session.getEncKey(M_SettingTeacherActivity.this));
            obj.put("mem_key", session.getStoredMemKey(M_SettingTeacherActivity.this));
            obj.put("mem_type", "M");
            requestTask = new DownloadTask(M_SettingTeacherActivity.this, obj);
            requestTask.execute(ApiHelper.buildApiPath(requestCode));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the sign-up form as parallel key and value arrays rather than JSON, including the
     * image data held in the session.
     */
    private void submitJoinForm() {
        if (busy) {
            return;
        }
        cancelTask();
        try {
            busy = true;
            // Both codes send the same fields and share one reply branch in onSuccess.
            // session.locked picks between them.
            if (session.locked) {
                requestCode = 96;
            } else {
                requestCode = 68;
            }
            ArrayList<String> keys = new ArrayList<String>();
            ArrayList<String> values = new ArrayList<String>();

            keys.add("enc_key");
            values.add(session.getEncKey(this));

            keys.add("mem_key");
            values.add(session.getStoredMemKey(this));

            keys.add("UnivName");
            values.add(session.getUserLabel());

            keys.add("UnivClass");
            values.add(session.getStatusLabel());

            String[] weekStr = { "KorCls", "MathCls", "EngCls", "HisCls", "Stu1Cls", "Stu2Cls", "For2Cls" };
            // weekStr has 7 names, so dayCounts may hold at most 7 entries. Only days greater than
            // 0 are sent.
            for (int i = 0; i < session.dayCounts.length; i++) {
                // Entry i of dayCounts pairs with weekStr[i]. For example, dayCounts {3, 0, 2}
                // sends KorCls=3 and EngCls=2 only.
                int day = session.dayCounts[i];
                if (day > 0) {
                    keys.add(weekStr[i]);
                    values.add(String.valueOf(day));
                }
            }

            keys.add("AllRepYN");
            // Each boolean flag is sent as Y or N.
            values.add(session.answersAllTimes ? "Y" : "N");

            keys.add("Agree1");
            values.add(session.serviceAgreed ? "Y" : "N");

            keys.add("Agree2");
            values.add(session.personalInfoAgreed ? "Y" : "N");

            keys.add("Agree3");
            values.add(session.qaPushAgreed ? "Y" : "N");

            keys.add("Agree4");
            values.add(session.noticePushAgreed ? "Y" : "N");

            keys.add("Agree5");
            values.add(session.marketingAgreed ? "Y" : "N");

            keys.add("Agree6");
            values.add(session.entrustAgreed ? "Y" : "N");

            keys.add("Agree7");
            values.add(session.optionalAgreed ? "Y" : "N");

            // The file name values are fixed; the image content comes from the session.
            keys.add("SutdentID");
            values.add("IDCard.jpg");

            keys.add("StudentIDData");
            values.add(session.studentIdImage);

            // The score file fields are sent only when sunengScoreImage is non-empty.
            if (session.sunengScoreImage != null && session.sunengScoreImage.length() > 0) {
                keys.add("SunengScore");
                values.add("Score.jpg");

                keys.add("SunengScoreData");
                values.add(session.sunengScoreImage);
            }

            requestTask = new DownloadTask(M_SettingTeacherActivity.this, keys.toArray(new String[keys.size()]), values.toArray(new String[values.size()]));
            requestTask.execute(ApiHelper.buildApiPath(requestCode));
        } catch (Exception e) {
            e.printStackTrace();
            // Hides the progress that proceedToNextRequest showed, since no reply will arrive for
            // this step.
            progressFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Uploads session.specialTeachers as request 63. Confirm sends it on its own, and Next reaches
     * it as the last chain step.
     */
    private void submitSpecialTeachers() {
        if (busy) {
            return;
        }
        cancelTask();
        progressFrame.setVisibility(View.VISIBLE);
        try {
            JSONObject obj = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("enc_key", session.getEncKey(this));
            data.put("mem_key", session.getStoredMemKey(this));
            data.put("MasterSpecialTeacherInfoList", session.specialTeachers);
            obj.put("requestMasterSpecialTeacherInfo", data);

            // busy is set only after the body is built, so a failure while building leaves later
            // requests free to run.
            busy = true;
            requestCode = 63;
            requestTask = new DownloadTask(M_SettingTeacherActivity.this, obj);
            requestTask.execute(ApiHelper.buildApiPath(requestCode));
        } catch (Exception e) {
            progressFrame.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Sends a prepared JSON body under the given code, with the same one-at-a-time guard as the
     * other request methods.
     */
    private void requestApi(int code, JSONObject data) {
        if (busy) {
            return;
        }
        cancelTask();
        busy = true;
        requestCode = code;
        requestTask = new DownloadTask(M_SettingTeacherActivity.this, data);
        requestTask.execute(ApiHelper.buildApiPath(requestCode));
    }

    /**
     * Node of the subjects tree. parent is set only on sections, pointing at their group, and
     * layout only on sections, pointing at their column of buttons. Teacher nodes take name, code
     * and grade from the server reply.
     */
    private class SelectionItem {
        public SelectionItem parent;
        public boolean selected = false;
        public ArrayList<SelectionItem> children = new ArrayList<>();
        public LinearLayout layout = null; // 실제 선생님 목록을 표시하는 레이아웃

        public Subject subject;
        public String name;

        public String code;
        /**
         * Grade parsed from the reply, 0 when blank. Sections compare it when they are grouped by
         * grade.
         */
        public int grade;

        SelectionItem(Subject subject, String name, String code, int grade, boolean selected) {
            this.subject = subject;
            this.name = name;
            this.code = code;
            this.grade = grade;
            this.selected = selected;
        }
    }

    /**
     * Lays out sections two per row, each as a vertical group holding a label and one radio button
     * per teacher. With three sections, sections 1 and 2 share the first row, and section 3 sits
     * alone in the second at half width through its 0.5 weight.
     */
    private void buildTeacherRows(LinearLayout container, ArrayList<SelectionItem> subItems) {
        LinearLayout row = null;
        int pos = 0;
        for (SelectionItem item : subItems) {
            // 학년 레이아웃
            if (pos == 2) {
                pos = 0;
            }
            // 라인
            if (pos == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams inparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                row.setLayoutParams(inparam);
                row.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));

                container.addView(row);
            }

            LinearLayout group = new LinearLayout(this);
            LinearLayout.LayoutParams paramX = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
            group.setLayoutParams(paramX);
            group.setOrientation(LinearLayout.VERTICAL);

            // Linking both ways lets teacherClickListener find the section from a tapped button,
            // and lets other code reach a section's buttons through layout.
            item.layout = group;
            group.setTag(item);

            row.addView(group);

            View label;
            if (item.name != null && !item.name.isEmpty()) {
                label = new TextView(this);
                label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ((TextView) label).setText(item.name);
                ((TextView) label).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                ((TextView) label).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                // A nameless section still gets a small placeholder at child 0, which keeps the
                // radio buttons at index 1 onward as the click handlers expect.
                label = new View(this);
                label.setLayoutParams(new LinearLayout.LayoutParams(3, 3));
            }
            group.addView(label);

            int teacherPos = 0;
            for (SelectionItem subItem : item.children) {
                RadioButton btn = new RadioButton(this);
                btn.setOnCheckedChangeListener(checkChangeListener);

                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams((int) (80 * density), LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonParams.topMargin = (int) (5 * density);
                btn.setLayoutParams(buttonParams);

                btn.setPadding(0, (int) (3 * density), 0, (int) (3 * density));
                btn.setGravity(Gravity.CENTER);
                btn.setBackgroundResource(R.drawable.radio_button_box_selector);
                btn.setButtonDrawable(null);
                btn.setText(subItem.name);
                btn.setTextColor(ContextCompat.getColor(this, R.color.main_text));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                btn.setTag(subItem);
                // Ids restart at 0 in every section. Taps are resolved by child position, not by
                // id.
                btn.setId(teacherPos);
                // The initial check state comes from the restored flags. Because the color
                // listener is already set, checking here also turns the text white.
                btn.setChecked(subItem.selected);
                btn.setOnClickListener(teacherClickListener);

                group.addView(btn);

                teacherPos++;
            }

            pos++;
        }
    }

    /**
     * Builds the caption from the subject name plus one line per picked teacher in any section.
     * For example, a subject with teachers A and B picked gives three lines, with the name part
     * drawn at 85% size.
     */
    private void updateSubjectButton(TextView btn, SelectionItem item, ImageView icon) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(item.name);

        boolean selects = false;
        for (int i = 0; i < item.children.size(); i++) {
            SelectionItem spec = item.children.get(i);

            for (int j = 0; j < spec.children.size(); j++) {
                if (spec.children.get(j).selected) {
                    buffer.append("\n");
                    buffer.append(spec.children.get(j).name);
                    selects = true;
                }
            }
        }

        // Marks the button selected only when at least one teacher is picked. The icon, which
        // clears the picks when tapped, is shown on the same condition.
        btn.setSelected(selects);

        String showText = buffer.toString();
        SpannableString spannableString = new SpannableString(showText);
        spannableString.setSpan(new RelativeSizeSpan(0.85f), 0, item.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(1f), item.name.length(), showText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        btn.setText(spannableString);

        if (selects) {
            btn.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            icon.setVisibility(View.VISIBLE);
        } else {
            btn.setTextColor(ContextCompat.getColor(this, R.color.main_text));
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * Taps within 500 ms of the last handled tap, or while a request is out, are ignored.
     */
    @Override
    public void onClick(View v) {
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (busy) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_confirm:
                // Confirm stores the picks in the session and uploads them on their own. A
                // successful request 63 reply finishes the activity with RESULT_OK.
                session.specialTeachers = collectSelectedTeachers();
                submitSpecialTeachers();
                break;
            case R.id.ibtn_close:
                onBackPressed();
                break;
            case R.id.ll_btn_next:
                session.specialTeachers = collectSelectedTeachers();
                // Next stores the picks and starts the chained upload at step 0.
                stepIndex = 0;
                proceedToNextRequest();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_m_setting_teacher);

        session = MemberSession.getInstance();

        density = getResources().getDisplayMetrics().density;

        ImageButton btnClose = (ImageButton) findViewById(R.id.ibtn_close);
        btnClose.setOnClickListener(this);

        progressFrame = (FrameLayout) findViewById(R.id.fl_progress);

        // The subject views stay unbuilt until the teacher list reply arrives and onSuccess calls
        // setupScreen.
        requestTeacherInfo();
    }

    /**
     * Cancels the stored task if there is one; the field keeps its reference.
     */
    public void cancelTask() {
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    /**
     * Runs after each request. It clears busy, then lets proceedToNextRequest send the next chain
     * step. If stepIndex is still negative afterwards, the chain is over, so progress is hidden
     * and, after a successful 59 reply, the join result screen opens.
     */
    @Override
    public void onComplete() {
        busy = false;
        cancelTask();
        proceedToNextRequest();

        if (stepIndex < 0) {
            progressFrame.setVisibility(View.GONE);

            if (joinSucceeded) {
                Intent intent = new Intent(M_SettingTeacherActivity.this, M_JoinResultActivity.class);
                intent.putExtra("intent_join_first", true);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onProgress(int progressCode, int percentComplete) {

    }

    /**
     * Supplies the active network for the DownloadCallback contract. getActiveNetworkInfo returns
     * null when no network is active.
     */
    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * A failed request ends any running chain and hides progress. Teacher picks and session data
     * are left as they are.
     */
    @Override
    public void onError(String error) {
        stepIndex = -1;
        progressFrame.setVisibility(View.GONE);
    }

    /**
     * Every reply carries its payload as a JSON string in field d, which is parsed again according
     * to requestCode.
     */
    @Override
    public void onSuccess(String json) {
        try {
            String result = new JSONObject(json).getString("d");
            switch (requestCode) {
                case 3:
                    JSONObject obj = new JSONObject(result);
                    // A result of 0 means the list is usable. Any other value shows the network
                    // error toast and leaves the screen unbuilt.
                    if (Integer.parseInt(obj.getString("result")) == 0) {
                        JSONArray itemList = obj.getJSONArray("UserSpecialMasterInfoList");
                        for (int i = 0; i < itemList.length(); i++) {
                            JSONObject item = itemList.getJSONObject(i);

                            String gradeStr = item.getString("Grade").trim();
                            int grade = 0;
                            if (gradeStr.length() > 0) {
                                grade = Integer.parseInt(gradeStr);
                            }

                            Subject subject = SubjectCatalog.findSubjectByText(item.getString("DomCode"), item.getString("SubCode"));
                            SelectionItem spec = new SelectionItem(subject, item.getString("TeacherName"), item.getString("TeacherCode"), grade, false);

                            // Teachers are grouped under their top subject. A subject with a
                            // parent is replaced by the catalog entry for that parent code and
                            // code 0.
                            Subject subjectKey = subject;
                            if (subjectKey.getParentCode() > 0) {
                                subjectKey = SubjectCatalog.findSubjectByCodes(subjectKey.getParentCode(), 0);
                            }

                            SelectionItem group = null;
                            for (int j = 0; j < subjects.size(); j++) {
                                if (subjects.get(j).subject.equals(subjectKey)) {
                                    group = subjects.get(j);
                                    break;
                                }
                            }
                            // Groups appear in the order the server first mentions them.
                            if (group == null) {
                                // 중복없도록 그룹필터링(정렬은 서버데이터 기준)
                                group = new SelectionItem(subjectKey, subjectKey.getName(), "", 0, false);
                                subjects.add(group);
                            }

                            SelectionItem section = null;
                            // The current entry's subject picks the rule. Without both a code and
                            // a parent code, sections are matched by grade; otherwise they are
                            // matched by subject identity.
                            for (int k = 0; k < group.children.size(); k++) {
                                // DomCode나 SubCode가 없으면 학년으로 section 구분
                                if (subject.getCode() <= 0 || subject.getParentCode() <= 0) {
                                    if (group.children.get(k).grade == spec.grade) {
                                        section = group.children.get(k);
                                        break;
                                    }
                                } else {
                                    // 아닌 경우는 과목 필터링
                                    if (group.children.get(k).subject == spec.subject) {
                                        section = group.children.get(k);
                                        break;
                                    }
                                }
                            }
                            if (section == null) {
                                Subject sectionSubject;
                                String sectionName;
                                if (subject.getCode() <= 0 || subject.getParentCode() <= 0) {
                                    sectionSubject = subjectKey;
                                    sectionName = subjectKey.getName();
                                    // Grade 2 sections get a fixed label instead of the subject
                                    // name.
                                    if (spec.grade == 2) {
                                        sectionName = "고 1,2 전문";
                                    }
                                } else {
                                    sectionSubject = spec.subject;
                                    sectionName = spec.subject.getName();
                                }

                                section = new SelectionItem(sectionSubject, sectionName, "", spec.grade, false);
                                section.parent = group;
                                group.children.add(section);
                            }
                            section.children.add(spec);
                        }

                        setupScreen();
                        break;
                    }
                    Toast.makeText(M_SettingTeacherActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
                    break;

                case 59:
                    obj = new JSONObject(result);
                    // A true bRet marks the join as complete, which onComplete checks once the
                    // chain ends.
                    if (obj.getBoolean("bRet")) {
                        joinSucceeded = true;
                    }
                    break;

                case 62:
                    obj = new JSONObject(result);
                    // The answer-time reply is parsed, but its value does not change the flow.
                    obj.getBoolean("bRet");
                    break;

                case 63:
                    obj = new JSONObject(result);
                    // On success the activity closes with RESULT_OK. Otherwise the error toast
                    // shows and the screen stays open.
                    if (obj.getBoolean("bRet")) {
                        setResult(RESULT_OK);
                        finish();
                        break;
                    }
                    Toast.makeText(M_SettingTeacherActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
                    break;

                case 68:
                case 96:
                    obj = new JSONObject(result);
                    // A failed sign-up stops the chain. Two ResultCode values get their own
                    // message or dialog; any other gets the network error toast.
                    if (!obj.getBoolean("bRet")) {
                        stepIndex = -1;
                        if (obj.has("ResultCode") && obj.getString("ResultCode").equals("2001")) {
                            Toast.makeText(M_SettingTeacherActivity.this, "5mb 이하 파일만 등록 가능합니다.", Toast.LENGTH_LONG).show();
                        } else if (obj.has("ResultCode") && obj.getString("ResultCode").equals("1002")) {
                            MessageDialog messageDialog = new MessageDialog();
                            messageDialog.setMessageRes(R.string.activity_m_join_error_school);
                            messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                    Intent intent = new Intent(M_SettingTeacherActivity.this, M_SettingStudentIDActivity.class);
                                    startActivity(intent);
                                }
                            });
                            messageDialog.show(getFragmentManager(), "");
                        } else {
                            Toast.makeText(M_SettingTeacherActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
