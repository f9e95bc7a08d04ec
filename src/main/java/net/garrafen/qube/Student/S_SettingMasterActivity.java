/*
 * Lets a student pick special-course teachers per subject, either during first sign-up or later
 * from settings. onCreate reads the join and account-link flags and asks the server for the course
 * list. onSuccess for request type 3 stores that list, and populateMasterList turns it into a
 * three-level MasterNode tree (subject, level, teacher), pre-checks entries already held in the
 * shared MemberSession and has buildMasterViews render it as check boxes and radio groups.
 * Listeners keep each node's checked flag in step with its view, and validate rejects a ticked
 * subject with no teacher. In first-join mode the selection is stored in the session and the grade
 * screen opens; otherwise it is flattened into comma-joined form fields and posted as request type
 * 4, which closes the screen on success.
 */
package net.garrafen.qube.Student;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.R;
import net.garrafen.qube.chat.Subject;
import net.garrafen.qube.chat.SubjectCatalog;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

public class S_SettingMasterActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {
    /**
     * Screen density, used to turn dp sizes into pixels for the views built in code; for example,
     * 16 dp at density 2.0 gives 32 px.
     */
    private float density;
    /**
     * Shared member session; holds the keys, agreement flags, and stored and outgoing selections
     * that this screen reads and writes.
     */
    private MemberSession settings;
    /**
     * True when opened during sign-up; it picks the layout with the next button instead of the
     * confirm button and sends the selection on to the grade screen.
     */
    private boolean joinFirst = false;
    private LinearLayout firstDescLayout;
    private LinearLayout firstBtnLayout;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private ScrollView scrollFrame;
    private LinearLayout contentLayout;
    private TextView commentText;
    private LinearLayout showLayout;
    private RadioGroup showGroup;
    private RadioButton agreeButton;
    private RadioButton disagreeButton;
    private Button confirmButton;

    /**
     * Roots of the selection tree, one per subject; each holds level children, which in turn hold
     * teacher children. Filled by populateMasterList and read by the listeners, validate and
     * buildMasterJson.
     */
    private ArrayList<MasterNode> nodes = new ArrayList<MasterNode>();
    /**
     * Raw course list from the type 3 response; null until that response arrives.
     */
    private JSONArray masterInfo;
    /**
     * Time of the last accepted click; onClick drops clicks that come within 500 ms of it.
     */
    private long lastClickTime = 0;
    /**
     * Set by populateMasterList when the server list is missing or empty; onClick then lets the
     * user move on without a show choice.
     */
    private boolean noItems;
    /**
     * Comma-joined fields of the stored selection, filled by buildSelectionStrings and sent as the
     * numbered form parameters in submitSettings.
     */
    private String domCodes = "";
    private String domNames = "";
    private String subCodes = "";
    private String subNames = "";
    private String teacherCodes = "";
    private String teacherNames = "";
    private String grades = "";
    private String classDomCodes = "";
    private String classDomNames ="";
    private String classSubCodes ="";
    private String classSubNames ="";
    private String classNumbers ="";
    /**
     * True when the screen runs as part of account linking; requests then use the join keys, and
     * the choice is stored in the link fields of the session.
     */
    private boolean accountLink = false;

    /**
     * Runs when a teacher button in a level group changes. The group tag is the level node, and
     * checkedId equals the teacher's index because buildMasterViews sets each button id to its
     * position. For example, picking the second teacher gives checkedId 1, so only children[1]
     * becomes checked. A cleared group reports -1, which unchecks every teacher.
     */
    private RadioGroup.OnCheckedChangeListener groupListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            MasterNode node = (MasterNode) group.getTag();
            boolean checked = group.getCheckedRadioButtonId() >= 0 ? true : false;

            for (int i = 0; i < node.children.size(); i++) {
                MasterNode subNode = node.children.get(i);

                if (i == checkedId) {
                    subNode.checked = checked;
                } else {
                    subNode.checked = false;
                }
            }

            // Picking any teacher ticks the subject check box, and clearing the group unticks it,
            // so the subject state follows its teachers.
            node.parent.checkBox.setChecked(checked);
        }
    };

    /**
     * Shows a checked teacher button in white text and an unchecked one in the main text color.
     */
    private CompoundButton.OnCheckedChangeListener radioColorListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) {
                buttonView.setTextColor(ContextCompat.getColor(S_SettingMasterActivity.this, R.color.white));
            } else {
                buttonView.setTextColor(ContextCompat.getColor(S_SettingMasterActivity.this, R.color.main_text));
            }
        }
    };

    /**
     * Runs when a subject check box changes; its tag is the subject node, whose checked flag is
     * updated first.
     */
    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            MasterNode node = (MasterNode) buttonView.getTag();
            node.checked = isChecked;

            // Unticking a subject clears every level group under it, and each clear passes through
            // groupListener, which unchecks those teachers. Ticking a subject selects no teacher
            // by itself, so validate must catch a ticked subject with no teacher.
            if (!node.checked) {
                for (int i = 0; i < node.children.size(); i++) {
                    node.children.get(i).radioGroup.clearCheck();
                }
            }
        }
    };

    /**
     * Returns false and shows an error dialog when some ticked subject has no checked teacher in
     * any of its levels; unticked subjects are not checked. For example, a ticked subject whose
     * two levels have no selection gives false.
     */
    private boolean validate() {
        boolean valid = true;

        for (MasterNode node : nodes) {
            boolean emptySubject = true;

            // The loop variables named parent and grandparent are the level and teacher nodes.
            // Once a checked teacher is found, the remaining levels are skipped.
            for (MasterNode parent : node.children) {
                if (!emptySubject) {
                    continue;
                }

                for (MasterNode grandparent : parent.children) {
                    if (grandparent.checked) {
                        emptySubject = false;
                        break;
                    }
                }
            }

            if (node.checked && emptySubject) {
                valid = false;
                break;
            }
        }

        if (!valid) {
            MessageDialog dialog = new MessageDialog();
            dialog.setMessageRes(R.string.activity_s_setting_master_error_message);
            // The OK button only dismisses the dialog, so the user stays on the screen to fix the
            // selection.
            dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {

                }
            });
            dialog.show(getFragmentManager(), "");
        }

        return valid;
    }

    /*
     * 환경설정 목록을 채운다.
     */
    private void buildMasterViews() {
        // Each subject gets a vertical block: its check box, a divider, rows of level groups, and
        // a closing divider.
        for (MasterNode node : nodes) {
            LinearLayout subjectLayout = new LinearLayout(this);
            subjectLayout.setOrientation(LinearLayout.VERTICAL);
            subjectLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            contentLayout.addView(subjectLayout);

            CheckBox box = new CheckBox(this);
            box.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            box.setPadding((int) (density * 16.0f), (int) (density * 10.0f), (int) (density * 16.0f), (int) (density * 10.0f));
            box.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_selector_03, 0, 0, 0);
            box.setCompoundDrawablePadding((int) (density * 6.0f));
            box.setButtonDrawable(null);
            box.setText(node.title);
            box.setTextColor(ContextCompat.getColor(this, R.color.main_text));
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            box.setTag(node);
            // The state is set before the listener is attached, so restoring a pre-checked subject
            // does not run checkListener.
            box.setChecked(node.checked);
            box.setOnCheckedChangeListener(checkListener);
            // Kept on the node so groupListener can tick or untick the subject from one of its
            // level groups.
            node.checkBox = box;
            subjectLayout.addView(box);

            View line = new View(this);
            line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (density * 0.5f)));
            line.setBackgroundColor(ContextCompat.getColor(this, R.color.main_bottom_line));
            subjectLayout.addView(line);

            // Level groups are laid out two per row: col counts the groups in the current row, and
            // a new horizontal row starts whenever col is 0. For example, three levels give one
            // row with two half-width groups and a second row with one.
            int col = 0;
            LinearLayout teacherChunkLayout = null;
            ArrayList<MasterNode> levelNodes = node.children;

            for (MasterNode level : levelNodes) {
                if (col == 2) {
                    col = 0;
                }

                if (col == 0) {
                    teacherChunkLayout = new LinearLayout(this);
                    teacherChunkLayout.setOrientation(LinearLayout.HORIZONTAL);
                    teacherChunkLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    teacherChunkLayout.setPadding((int) (density * 16.0f), (int) (density * 10.0f), (int) (density * 16.0f), (int) (density * 10.0f));
                    teacherChunkLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.chat_background));
                    subjectLayout.addView(teacherChunkLayout);
                }

                RadioGroup group = new RadioGroup(this);
                // Zero width with weight 0.5 makes each group take half of its row.
                group.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
                group.setOnCheckedChangeListener(groupListener);
                group.setTag(level);
                // Stored on the level node so checkListener can clear this group.
                level.radioGroup = group;
                teacherChunkLayout.addView(group);

                if (level.title != null && !level.title.isEmpty()) {
                    TextView levelText = new TextView(this);
                    levelText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    levelText.setText(level.title);
                    levelText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    levelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    group.addView(levelText);

                    // A level title is hidden when the subject has only one level, since there is
                    // nothing to tell apart.
                    if (levelNodes.size() <= 1) {
                        levelText.setVisibility(View.GONE);
                    }
                }

                int index = 0;

                for (MasterNode teacher : level.children) {
                    RadioButton button = new RadioButton(this);
                    // The color listener is attached before setChecked, so a button restored as
                    // checked starts with white text.
                    button.setOnCheckedChangeListener(radioColorListener);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (density * 80.0f), LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.topMargin = (int) (density * 5.0f);
                    button.setLayoutParams(params);
                    button.setPadding(0, (int) (density * 3.0f), 0, (int) (density * 3.0f));
                    button.setGravity(Gravity.CENTER);
                    button.setBackgroundResource(R.drawable.radio_button_box_selector);
                    button.setButtonDrawable(null);
                    button.setText(teacher.title);
                    button.setTextColor(ContextCompat.getColor(this, R.color.main_text));
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    button.setTag(teacher);
                    // The id is the teacher's index within the level, and groupListener maps
                    // checkedId back to children by this index. Ids restart at 0 in every group.
                    button.setId(index);
                    button.setChecked(teacher.checked);
                    group.addView(button);
                    index++;
                }

                col++;
            }

            View lineTwo = new View(this);
            lineTwo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (density * 0.5f)));
            lineTwo.setBackgroundColor(ContextCompat.getColor(this, R.color.main_bottom_line));
            subjectLayout.addView(lineTwo);
        }
    }

    private void populateMasterList() {
        // An absent list and an empty list both count as no items.
        noItems = (masterInfo == null || masterInfo.length() <= 0);

        // First join shows the description and the next button; with no items, the empty notice
        // replaces the list and the show choice is hidden.
        if (joinFirst) {
            if (!noItems) {
                firstDescLayout.setVisibility(View.VISIBLE);
                scrollFrame.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                firstBtnLayout.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.GONE);
                commentText.setVisibility(View.VISIBLE);
                showLayout.setVisibility(View.VISIBLE);
            } else {
                scrollFrame.setVisibility(View.GONE);
                firstDescLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                firstBtnLayout.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.GONE);
                commentText.setVisibility(View.GONE);
                showLayout.setVisibility(View.GONE);
            }
        } else {
            // Outside first join the show choice is preset from the stored specialAgreed value.
            if (settings.specialAgreed) {
                agreeButton.setChecked(true);
            } else {
                disagreeButton.setChecked(true);
            }

            // Settings mode uses the confirm button instead; with no items the empty layout shows,
            // but its text stays hidden.
            firstDescLayout.setVisibility(View.GONE);

            if (!noItems) {
                scrollFrame.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                firstBtnLayout.setVisibility(View.GONE);
                confirmButton.setVisibility(View.VISIBLE);
                commentText.setVisibility(View.VISIBLE);
                showLayout.setVisibility(View.VISIBLE);
            } else {
                scrollFrame.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                firstBtnLayout.setVisibility(View.GONE);
                confirmButton.setVisibility(View.VISIBLE);
                commentText.setVisibility(View.GONE);
                showLayout.setVisibility(View.GONE);
            }
        }

        if (!noItems) {
            try {
                for (int i = 0; i < masterInfo.length(); i++) {
                    JSONObject object = masterInfo.getJSONObject(i);
                    // A blank Grade is read as 0; a non-numeric value throws and lands in the
                    // catch below.
                    String gradeText = object.getString("Grade").trim();
                    int grade = gradeText.length() > 0 ? Integer.parseInt(gradeText) : 0;
                    Subject course = SubjectCatalog.findSubjectByText(object.getString("DomCode"), object.getString("SubCode"));
                    MasterNode childNode = new MasterNode(course, object.getString("TeacherName"), object.getString("TeacherCode"), grade, false);

                    // Teachers are grouped under their top subject: a course with a positive
                    // parent code is filed under that parent, otherwise under itself. For example,
                    // a course with parent code 5 goes under the subject found for codes (5, 0).
                    Subject level = course;

                    if (course.getParentCode() > 0) {
                        level = SubjectCatalog.findSubjectByCodes(course.getParentCode(), 0);
                    }

                    MasterNode parentNode = null;

                    for (int j = 0; j < nodes.size(); j++) {
                        // Subject nodes are matched with equals, so all entries of the same top
                        // subject share one node.
                        if (nodes.get(j).course.equals(level)) {
                            parentNode = nodes.get(j);
                            break;
                        }
                    }

                    if (parentNode == null) {
                        parentNode = new MasterNode(level, level.getName(), "", 0, false);
                        nodes.add(parentNode);
                    }

                    MasterNode levelNode = null;

                    // Within a subject, a course with its own code and a parent becomes its own
                    // level, matched by reference. A top-level course is split into levels by
                    // grade instead.
                    for (int j = 0; j < parentNode.children.size(); j++) {
                        if (course.getCode() > 0 && course.getParentCode() > 0) {
                            if (parentNode.children.get(j).course == childNode.course) {
                                levelNode = parentNode.children.get(j);
                                break;
                            }
                        } else {
                            if (parentNode.children.get(j).grade == childNode.grade) {
                                levelNode = parentNode.children.get(j);
                                break;
                            }
                        }
                    }

                    if (levelNode == null) {
                        String title;

                        if (course.getCode() > 0 && course.getParentCode() > 0) {
                            title = childNode.course.getName();
                            levelNode = new MasterNode(childNode.course, title, "", childNode.grade, false);
                        } else {
                            // Grade 2 gets a fixed title; other grades use the subject name.
                            if (childNode.grade == 2) {
                                title = "고 1,2 전문";
                            } else {
                                title = level.getName();
                            }

                            levelNode = new MasterNode(level, title, "", childNode.grade, false);
                        }

                        levelNode.parent = parentNode;

                        // When the first level carries the grade 2 title, a new level is inserted
                        // in front of it; otherwise it is appended. For example, levels arriving
                        // as grade 2, then B, then C end up ordered B, grade 2, C.
                        if (!(parentNode.children.size() > 0 && parentNode.children.get(0).title.equals("고 1,2 전문"))) {
                            parentNode.children.add(levelNode);
                        } else {
                            parentNode.children.add(0, levelNode);
                        }
                    }

                    // Teacher nodes keep no parent link; only levels point back to their subject.
                    levelNode.children.add(childNode);
                }

                // Pre-checks the teachers already stored in the session. Each stored entry marks
                // the first teacher with an equal course and the same teacher code, together with
                // its level and subject. Entries without a match are ignored.
                if (settings.specialMasters != null && settings.specialMasters.length() > 0) {
                    for (int i = 0; i < settings.specialMasters.length(); i++) {
                        JSONObject object = settings.specialMasters.getJSONObject(i);
                        String gradeText = object.getString("Grade").trim();
                        int grade = gradeText.length() > 0 ? Integer.parseInt(gradeText) : 0;
                        Subject course = SubjectCatalog.findSubjectByText(object.getString("DomCode"), object.getString("SubCode"));
                        MasterNode childNode = new MasterNode(course, object.getString("TeacherName"), object.getString("TeacherCode"), grade, false);
                        boolean checkOne = false;

                        for (int j = 0; j < nodes.size(); j++) {
                            MasterNode parentNode = nodes.get(j);

                            for (int k = 0; k < parentNode.children.size(); k++) {
                                MasterNode levelNode = parentNode.children.get(k);

                                for (int l = 0; l < levelNode.children.size(); l++) {
                                    MasterNode teacherNode = levelNode.children.get(l);

                                    if (teacherNode.course.equals(childNode.course) && teacherNode.teacherCode.equals(childNode.teacherCode)) {
                                        teacherNode.checked = true;
                                        levelNode.checked = true;
                                        parentNode.checked = true;
                                        checkOne = true;
                                        break;
                                    }
                                }

                                if (checkOne) {
                                    break;
                                }
                            }

                            if (checkOne) {
                                break;
                            }
                        }
                    }
                }

                // Views are built only after the tree is complete, so check boxes and buttons
                // start from the restored checked values.
                buildMasterViews();
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse or lookup failure, including one while building views, discards the
                // partial tree and views and shows the network error, leaving an empty list.
                nodes.clear();
                contentLayout.removeAllViews();
                Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
            }
        }

    }

    /*
     * 선택한 설정 정보를 쿠폰리스트 Json으로 생성
     */
    private JSONArray buildMasterJson() {
        // Collects every checked teacher across all subjects and levels into one array. Teachers
        // under a subject the user unticked were already unchecked through checkListener and
        // groupListener.
        JSONArray array = null;

        try {
            array = new JSONArray();

            for (int i = 0; i < nodes.size(); i++) {
                MasterNode sNode = nodes.get(i);

                for (int j = 0; j < sNode.children.size(); j++) {
                    MasterNode lNode = sNode.children.get(j);

                    for (int k = 0; k < lNode.children.size(); k++) {
                        MasterNode tNode = lNode.children.get(k);

                        if (tNode.checked) {
                            JSONObject object = new JSONObject();
                            // With account linking the member key comes from joinMemKey rather than
                            // stored storage.
                            object.put("mem_key", accountLink ? settings.joinMemKey : settings.getStoredMemKey(this));
                            // A course with no parent is sent as the domain itself, with empty sub
                            // fields; a sub-course sends its parent as the domain. For example,
                            // code 12 under parent 3 gives DomCode 3 and SubCode 12.
                            int domCode = tNode.course.getParentCode();
                            int subCode = tNode.course.getCode();

                            if (domCode <= 0) {
                                object.put("DomCode", subCode);
                                object.put("DomName", tNode.course.getName());
                                object.put("SubCode", "");
                                object.put("SubName", "");
                            } else {
                                object.put("DomCode", domCode);
                                object.put("DomName", tNode.course.getParentName());
                                object.put("SubCode", subCode);
                                object.put("SubName", tNode.course.getName());
                            }

                            object.put("TeacherCode", tNode.teacherCode);
                            object.put("TeacherName", tNode.title);
                            object.put("Grade", tNode.grade);
                            array.put(object);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On failure the array holds the entries added so far; it is never null, because it is
            // created before anything can throw.
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Joins each field of specialMasters and classSubjects into comma-separated strings for the form
     * request. Example: coupons with DomCode 10 and 20 give "10,20".
     */
    private void buildSelectionStrings() {
        try {
            StringBuilder domCode = new StringBuilder();
            StringBuilder domName = new StringBuilder();
            StringBuilder subCode = new StringBuilder();
            StringBuilder subName = new StringBuilder();
            StringBuilder teacherCode = new StringBuilder();
            StringBuilder teacherName = new StringBuilder();
            StringBuilder grade = new StringBuilder();
            // When reached from submitSettings, specialMasters has just been rebuilt by
            // buildMasterJson, so it holds exactly the checked teachers.
            int count = settings.specialMasters.length();

            for (int i = 0; i < count; i++) {
                JSONObject object = settings.specialMasters.getJSONObject(i);
                domCode.append(object.getString("DomCode")).append(",");
                domName.append(object.getString("DomName")).append(",");
                subCode.append(object.getString("SubCode")).append(",");
                subName.append(object.getString("SubName")).append(",");
                teacherCode.append(object.getString("TeacherCode")).append(",");
                teacherName.append(object.getString("TeacherName")).append(",");
                grade.append(object.getString("Grade")).append(",");
            }

            // The trailing comma is cut only when there was at least one entry; with none, the
            // field is emptied.
            if (count > 0) {
                domCodes = domCode.substring(0, domCode.length() - 1);
                domNames = domName.substring(0, domName.length() - 1);
                subCodes = subCode.substring(0, subCode.length() - 1);
                subNames = subName.substring(0, subName.length() - 1);
                teacherCodes = teacherCode.substring(0, teacherCode.length() - 1);
                teacherNames = teacherName.substring(0, teacherName.length() - 1);
                grades = grade.substring(0, grade.length() - 1);
            } else {
                domCodes = domNames = subCodes = subNames = "";
                teacherCodes = teacherNames = grades = "";
            }

            StringBuilder cDomCode = new StringBuilder();
            StringBuilder cDomName = new StringBuilder();
            StringBuilder cSubCode = new StringBuilder();
            StringBuilder cSubName = new StringBuilder();
            StringBuilder cClass = new StringBuilder();
            // Unlike the fields above, the class fields keep their previous values when
            // classSubjects is empty.
            int cCount = settings.classSubjects.length();

            for (int i = 0; i < cCount; i++) {
                JSONObject object = settings.classSubjects.getJSONObject(i);
                cDomCode.append(object.getString("DomCode")).append(",");
                cDomName.append(object.getString("DomName")).append(",");
                cSubCode.append(object.getString("SubCode")).append(",");
                cSubName.append(object.getString("SubName")).append(",");
                cClass.append(object.getString("Class")).append(",");
            }

            if (cCount > 0) {
                classDomCodes = cDomCode.substring(0, cDomCode.length() - 1);
                classDomNames = cDomName.substring(0, cDomName.length() - 1);
                classSubCodes = cSubCode.substring(0, cSubCode.length() - 1);
                classSubNames = cSubName.substring(0, cSubName.length() - 1);
                classNumbers = cClass.substring(0, cClass.length() - 1);
            }
        } catch (Exception e) {
            // A failure, such as a missing key, leaves every field not yet assigned at its
            // previous value.
            e.printStackTrace();
        }
    }

    /*
     * 과목별 전문 강좌 목록을 서버에 요청
     */
    private void requestMasterInfo() {
        // Request type 3 asks for the course list; account linking sends the join keys instead of
        // the stored ones.
        try {
            JSONObject object = new JSONObject();

            if (accountLink) {
                object.put("enc_key", settings.joinEncKey);
                object.put("mem_key", settings.joinMemKey);
            } else {
                object.put("enc_key", settings.getEncKey(this));
                object.put("mem_key", settings.getStoredMemKey(this));
            }

            object.put("mem_type", "S");
            sendRequest(3, object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 수강설정 정보를 서버에 전송
     */
    private void submitSettings() {
        try {
            // Order matters: specialMasters is rebuilt from the current checks, then flattened into
            // strings, then sent.
            settings.specialMasters = buildMasterJson();   //쿠폰리스트 배열을 생성한다.
            buildSelectionStrings();
            // The form always uses the stored member and encryption keys, whatever accountLink is.
            // Nothing is sent while another request is running.
            if (!requesting) {
                cancelRequest();
                requesting = true;
                StringBuffer params = new StringBuffer();
                // Each agreement flag is sent as Y or N, and the selection fields carry the
                // comma-joined strings from buildSelectionStrings.
                params.append("mem_key=" + settings.getStoredMemKey(this))
                        .append("&enc_key=" + settings.getEncKey(this))
                        .append("&Grade=" + settings.getLevelText())
                        .append("&Affiliation=" + settings.getLectureKindName())
                        .append("&ClassGbn=" + settings.getGradeLetter())
                        .append("&Agree1=" + (settings.serviceAgreed ? "Y" : "N"))
                        .append("&Agree2=" + (settings.personalInfoAgreed ? "Y" : "N"))
                        .append("&Agree3=" + (settings.qaPushAgreed ? "Y" : "N"))
                        .append("&Agree4=" + (settings.noticePushAgreed ? "Y" : "N"))
                        .append("&Agree5=" + (settings.marketingAgreed ? "Y" : "N"))
                        .append("&Agree6=" + (settings.entrustAgreed ? "Y" : "N"))
                        .append("&grd_agree=" + (settings.isNeedsAuth() ? "Y" : "N"))
                        .append("&spe_agree=" + (settings.specialAgreed ? "Y" : "N"))
                        .append("&domCode1=" + domCodes)
                        .append("&domName1=" + domNames)
                        .append("&subCode1=" + subCodes)
                        .append("&subName1=" + subNames)
                        .append("&teacherCode1=" + teacherCodes)
                        .append("&teacherName1=" + teacherNames)
                        .append("&Grd1=" + grades)
                        .append("&domCode2=" + classDomCodes)
                        .append("&domName2=" + classDomNames)
                        .append("&subCode2=" + classSubCodes)
                        .append("&subName2=" + classSubNames)
                        .append("&Cls2=" + classNumbers)
                        .append("&accGbn=C");
                // Set before execute because onSuccess dispatches on requestType.
                requestType = 4;

                // Posts the form string built above, rather than the JSON object used by
                // sendRequest.
                requestTask = new DownloadTask(this, false, params.toString());
                requestTask.execute(ApiHelper.buildApiPath(requestType));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True from the start of a request until onComplete, or until onSuccess hits a parse failure;
     * it blocks new requests and clicks.
     */
    private boolean requesting = false;
    /**
     * Kind of the running request (3 for the course list, 4 for the save); onSuccess parses the
     * response by it.
     */
    private int requestType = 0;
    private DownloadTask requestTask;

    /*
     * 지정한 요청 종류에 따라 Json오브젝트 데이터와 함께 요청을 수행
     *
     * [param]
     * type         요청 종류 식별자
     * json         요청 파라미터
     */
    private void sendRequest(int type, JSONObject json) {
        // A call made while a request is running is dropped, not queued.
        if (!requesting) {
            cancelRequest();
            requesting = true;
            requestType = type;
            requestTask = new DownloadTask(this, json);
            requestTask.execute(ApiHelper.buildApiPath(requestType));
        }
    }

    /*
     * 현재 요청중인 작업 중지
     */
    public void cancelRequest() {
        // Does nothing before the first request; otherwise it cancels the last task, whether or
        // not it has finished.
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    /*
     * 콜백함수들
     */
    @Override
    public void onComplete() {    //수행 완료 시
        // Frees the screen for the next request or click.
        requesting = false;
        cancelRequest();
    }

    @Override
    public void onError(String message){}   //오류 수신 시

    /**
     * Type 3 responses wrap the payload: field d holds a JSON string that is parsed again before
     * result is read. Type 4 responses carry result at the top level. A result other than 0000
     * falls through to the error toast.
     */
    @Override
    public void onSuccess(String response) {   //요청 결과 수신 시
        try {
            JSONObject o;
            String result;

            switch (requestType) {
                case 3: {   //전문강좌 목록조회 요청 결과 수신
                    o = new JSONObject(response);
                    result = o.getString("d");
                    o = new JSONObject(result);
                    result = o.getString("result");

                    if (result.equals("0000")) {    //성공 시
                        masterInfo = o.getJSONArray("UserSpecialMasterInfoList");   //전문강좌 목록 저장
                        populateMasterList();   //전문강좌 목록을 표시
                        return;
                    }
                }
                break;

                case 4: { //설정 저장 결과 수신
                    o = new JSONObject(response);
                    result = o.getString("result");

                    if (result.equals("0000")) {    //성공한 경우
                        // RESULT_OK tells the screen that opened this one that the settings were
                        // saved.
                        setResult(RESULT_OK);
                        finish();
                        return;
                    }
                }
                break;

                // Responses of any other type are ignored without a message.
                default:
                    return;
            }

            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show(); //오류 메시지 표시
        } catch (Exception e) {
            // A malformed response clears requesting here, so the screen does not stay blocked.
            onComplete();
            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onProgress(int message, int requestType) {  //진행률 표시

    }

    @Override
    public NetworkInfo getNetworkInfo() {
        // Gives the active network, or null when there is none, as ConnectivityManager does.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onClick(View v) {
        // Clicks within 500 ms of the last accepted one are ignored, as are all clicks while a
        // request runs. The time is updated before the request check.
        if ((System.currentTimeMillis() - lastClickTime) < 500) {
            return;
        }

        lastClickTime = System.currentTimeMillis();

        if (requesting) {
            return;
        }

        switch (v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;

            case R.id.ll_btn_next:
                if (validate()) {
                    // A show choice is required when there are items; with no items, a missing
                    // choice counts as not showing.
                    int id = showGroup.getCheckedRadioButtonId();

                    // With account linking the choice is stored in linkSpecialAgreed instead of
                    // specialAgreed.
                    if (id == R.id.rb_master_show_agree) {
                        if (!accountLink) {
                            settings.specialAgreed = true;
                        } else {
                            settings.linkSpecialAgreed = true;
                        }
                    } else if (id == R.id.rb_master_show_agree_no) {
                        if (!accountLink) {
                            settings.specialAgreed = false;
                        } else {
                            settings.linkSpecialAgreed = false;
                        }
                    } else {
                        if (noItems) {
                            if (!accountLink) {
                                settings.specialAgreed = false;
                            } else {
                                settings.linkSpecialAgreed = false;
                            }
                        } else {
                            Toast.makeText(this, getText(R.string.activity_s_setting_master_show_agree), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // The selection goes to specialMasters, or to linkSpecialMasters when linking an account;
                    // nothing is sent here, the grade screen continues the flow.
                    if (!accountLink) {
                        settings.specialMasters = buildMasterJson();   //쿠폰리스트 배열을 생성한다.
                    } else {
                        settings.linkSpecialMasters = buildMasterJson();
                    }

                    // This screen stays open under the grade screen, and both flags are passed on
                    // to it.
                    Intent intent = new Intent(this, S_SettingGradeActivity.class);
                    intent.putExtra("intent_join_first", true);
                    intent.putExtra("intent_join_account_link", accountLink);
                    startActivity(intent);
                }
                break;

            case R.id.btn_confirm:
                if (validate()) {
                    int id = showGroup.getCheckedRadioButtonId();

                    // With no choice made, specialAgreed keeps its previous value.
                    if (id == R.id.rb_master_show_agree) {
                        settings.specialAgreed = true;
                    } else if (id == R.id.rb_master_show_agree_no) {
                        settings.specialAgreed = false;
                    }

                    submitSettings();
                }
                break;
        }
    }

    /**
     * Views are looked up and intent flags read before requestMasterInfo, since the request uses
     * accountLink and its result fills these views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_setting_master);
        settings = MemberSession.getInstance();
        density = getResources().getDisplayMetrics().density;
        firstDescLayout = (LinearLayout) findViewById(R.id.ll_first_description);
        firstBtnLayout = (LinearLayout) findViewById(R.id.ll_first_btn_frame);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty_description);
        emptyText = (TextView) findViewById(R.id.tv_empty_description);
        scrollFrame = (ScrollView) findViewById(R.id.sv_master_frame);
        contentLayout = (LinearLayout) findViewById(R.id.ll_master_content);
        commentText = (TextView) findViewById(R.id.tv_setting_master_comment);
        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.ll_btn_next).setOnClickListener(this);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        showLayout = (LinearLayout) findViewById(R.id.ll_master_show);
        showGroup = (RadioGroup) findViewById(R.id.rg_master_show);
        agreeButton = (RadioButton) findViewById(R.id.rb_master_show_agree);
        disagreeButton = (RadioButton) findViewById(R.id.rb_master_show_agree_no);

        Intent intent = getIntent();

        if (intent != null) {
            if (intent.hasExtra("intent_join_first")) {
                joinFirst = intent.getBooleanExtra("intent_join_first", false);
            }

            if (intent.hasExtra("intent_join_account_link")) {
                accountLink = intent.getBooleanExtra("intent_join_account_link", false);
            }
        }

        requestMasterInfo();
    }

    /*
     * 트리 구성을 위한 트리 노드 클래스
     *
     */
    private class MasterNode {

        /**
         * Set only on level nodes, pointing to their subject.
         */
        public MasterNode parent;
        /**
         * For roots, the top subject; for levels, the sub-course or top subject; for teachers, the
         * entry's course.
         */
        public Subject course;
        public String title;
        /**
         * Set only on teacher nodes; empty for subjects and levels.
         */
        public String teacherCode;
        /**
         * Grade from the entry; levels of a top-level course are told apart by it.
         */
        public int grade;
        public boolean checked = false;
        public ArrayList<MasterNode> children = new ArrayList<MasterNode>();
        /**
         * View of a subject node, set by buildMasterViews; null on other levels.
         */
        public CheckBox checkBox = null;
        /**
         * View of a level node, set by buildMasterViews; null on other levels.
         */
        public RadioGroup radioGroup = null;

        MasterNode(Subject c, String t, String tc, int g, boolean checked) {
            course = c;
            title = t;
            teacherCode = tc;
            grade = g;
            this.checked = checked;
        }
    }
}
