/*
 * Lets a student give a grade level to each of six subject categories and then sends those
 * choices, together with other session data, to the server. onCreate places the catalog's subject
 * groups into fixed slots, restores earlier grades from the session and wires the buttons.
 * subjectClickListener chooses a category and shows one of two grade panels. childClickListener
 * chooses a child subject inside the last two categories. The grid listeners write the picked
 * grade into the current item and relabel its button. submitNext or submitConfirm turns the
 * selections into a JSON array and comma-joined strings, then posts them through DownloadTask.
 * onSuccess reads the reply and decides the next screen; selectedSubjectIndex, selectedChildIndex,
 * requesting and lastClickTime are shared by every handler.
 */
package net.garrafen.qube.Student;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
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

/**
 * Description : 학습관심사 설정 화면
 */
public class S_SettingGradeActivity
        extends BaseActivity
        implements View.OnClickListener
        , DownloadCallback<String> {

    /**
     * Read from the intent_join_account_link extra. When true, the link-side session fields
     * (joinMemKey, link* lists and flags) are read and written instead of the main ones in
     * buildSubjectArray, buildSubjectStrings, submitNext and onSuccess, and onCreate skips
     * restoring stored grades.
     */
    private boolean fromAccountLink = false;    // 계정 연결 가입 여부

    /**
     * A click is dropped if it comes within 500 ms of the last accepted click, or while a request
     * is running. For example, clicks at t=1000, 1300 and 1600 ms: 1000 is accepted, 1300 is
     * dropped (300 < 500) and 1600 is accepted (600 ≥ 500). A dropped click does not move
     * lastClickTime, so the window is always measured from the last accepted click.
     */
    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastClickTime) < 500L) {
            return;
        }
        lastClickTime = currentTime;

        if (requesting) {
            return;
        }

        // Next runs submitNext, confirm runs submitConfirm, and close leaves through
        // onBackPressed; any other id falls through and does nothing.
        switch (v.getId()) {
            case R.id.ll_btn_next:
                submitNext();
                break;
            case R.id.btn_confirm:
                submitConfirm();
                break;
            case R.id.ibtn_close:
                onBackPressed();
                break;
        }
    }

    /**
     * Session singleton. It supplies the stored grades, the keys and agreement flags for the
     * request, and it receives the rebuilt subject array before each submit.
     */
    private MemberSession userInfo;             // 사용자 정보

    /**
     * 변수 초기화
     *
     * @param savedInstanceState 시스템 저장 정보
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_setting_grade);

        userInfo = MemberSession.getInstance();

        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.ll_btn_next).setOnClickListener(this);

        Button btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);

        // Each extra is read only when present, so a missing extra leaves its flag false.
        // intent_join_first set to true shows the first-join description and button frame and
        // hides confirm; set to false, it shows confirm. If that extra is absent, the confirm
        // button keeps its layout default.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("intent_join_first")) {
                fromJoinFirst = intent.getBooleanExtra("intent_join_first", false);
                if (fromJoinFirst) {
                    findViewById(R.id.ll_first_description).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_first_btn_frame).setVisibility(View.VISIBLE);

                    TextView description = (TextView)findViewById(R.id.tv_setting_grade_description);
                    description.setText(Html.fromHtml(getString(R.string.activity_s_setting_grade_description)));
                    description.setVisibility(View.VISIBLE);

                    btnConfirm.setVisibility(View.GONE);
                } else {
                    btnConfirm.setVisibility(View.VISIBLE);
                }
            }

            if (intent.hasExtra("intent_join_account_link")) {
                fromAccountLink = intent.getBooleanExtra("intent_join_account_link", false);
            }
        }

        // Each catalog group is a list whose first Subject is the category. Only groups whose
        // first name matches one of the six names in the switch get a slot; any other group is
        // skipped.
        subjectItems = new ArrayList<SubjectItem>();

        int groupCount = SubjectCatalog.getGroupCount();
        for (int ix = 0; ix < groupCount; ++ix) {
            ArrayList<Subject> group = SubjectCatalog.getGroup(ix);
            // Entries from index 1 onward in the group become children, but only for the two
            // categories placed in slots 4 and 5.
            Subject subject = group.get(0);
            // 과목명에 따라서 정렬
            int nIndex = -1;
            // Maps the category name to its fixed slot 0–5. A name not listed keeps -1, matches no
            // case in the next switch and adds nothing.
            switch (subject.getName()) {
                case "국어":
                    nIndex = 0;
                    break;
                case "수학":
                    nIndex = 1;
                    break;
                case "영어":
                    nIndex = 2;
                    break;
                case "한국사":
                    nIndex = 3;
                    break;
                case "사회":
                    nIndex = 4;
                    break;
                case "과학":
                    nIndex = 5;
                    break;
            }

            // ArrayList.add(index, …) throws unless index ≤ current size, so each target slot has
            // to be reachable when its group arrives. For example, a list already holding slots
            // 0–3 accepts slot 4. Every item starts at grade 5, the last gradeNames entry, which
            // buildSubjectArray never sends.
            switch (nIndex) {
                case 0:
                    subjectItems.add(0, new SubjectItem(subject, 5));
                    break;
                case 1:
                    subjectItems.add(1, new SubjectItem(subject, 5));
                    break;
                case 2:
                    subjectItems.add(2, new SubjectItem(subject, 5));
                    break;
                case 3:
                    subjectItems.add(3, new SubjectItem(subject, 5));
                    break;
                case 4:
                case 5:
                    // The parent item keeps grade 5; only its children are graded later, and
                    // childClickListener limits how many of them can hold a grade at once.
                    SubjectItem item = new SubjectItem(subject, 5);

                    ArrayList<SubjectItem> children = new ArrayList<SubjectItem>();
                    for (int jx = 1, jxLen = group.size(); jx < jxLen; ++jx) {
                        Subject child = group.get(jx);
                        children.add(new SubjectItem(child, 5));
                    }
                    item.children = children;

                    // '사회'는 4번, '과학'은 5번 위치에 추가
                    if (subject.getName().equals("사회")) {
                        subjectItems.add(4, item);
                    } else {
                        subjectItems.add(5, item);
                    }

                    break;
            }
        }

        // The six category buttons are added in the same order as the subjectItems slots, so
        // subjectViews.get(i) is always the button for subjectItems.get(i). The listeners and the
        // restore loop rely on that pairing.
        TextView tvSubject01 = (TextView)findViewById(R.id.tv_btn_subject_01);
        TextView tvSubject02 = (TextView)findViewById(R.id.tv_btn_subject_02);
        TextView tvSubject03 = (TextView)findViewById(R.id.tv_btn_subject_03);
        TextView tvSubject04 = (TextView)findViewById(R.id.tv_btn_subject_04);
        TextView tvSubject05 = (TextView)findViewById(R.id.tv_btn_subject_05);
        TextView tvSubject06 = (TextView)findViewById(R.id.tv_btn_subject_06);

        tvSubject01.setOnClickListener(subjectClickListener);
        tvSubject02.setOnClickListener(subjectClickListener);
        tvSubject03.setOnClickListener(subjectClickListener);
        tvSubject04.setOnClickListener(subjectClickListener);
        tvSubject05.setOnClickListener(subjectClickListener);
        tvSubject06.setOnClickListener(subjectClickListener);

        subjectViews.add(tvSubject01);
        subjectViews.add(tvSubject02);
        subjectViews.add(tvSubject03);
        subjectViews.add(tvSubject04);
        subjectViews.add(tvSubject05);
        subjectViews.add(tvSubject06);

        // Restores earlier choices only on the normal path and only when the session already holds
        // classSubjects. Each stored entry is matched to a catalog Subject by DomCode and SubCode.
        // The stored "Class" is 1-based and item.grade is 0-based: Class 3 becomes grade 2, which
        // shows as "3등급".
        try {
            if (fromAccountLink || userInfo.classSubjects == null) {
                // do nothing.
            } else {
                JSONArray array = userInfo.classSubjects;
                JSONObject tempObj;

                for (int ix = 0, ixLen = array.length(); ix < ixLen; ++ix) {
                    tempObj = array.getJSONObject(ix);

                    Subject checkSubject = SubjectCatalog.findSubjectByText(
                            tempObj.getString("DomCode"),
                            tempObj.getString("SubCode"));

                    boolean setGrade = false;
                    // Scans the categories in slot order. A top-level match sets setGrade and ends
                    // the scan. A child match only breaks the inner child loop and leaves setGrade
                    // false, so the scan goes on through the later categories.
                    for (int jx = 0, jxLen = subjectItems.size(); jx < jxLen; ++jx) {
                        SubjectItem item = subjectItems.get(jx);
                        if (item.children != null) {
                            for (int kx = 0, kxLen = item.children.size(); kx < kxLen; kx++) {
                                SubjectItem child = item.children.get(kx);
                                if (child.subject.equals(checkSubject)) {
                                    // The grade goes on the child. The category button shows the
                                    // parent's name and is highlighted, so a category with any
                                    // graded child appears selected.
                                    child.grade = tempObj.getInt("Class") - 1;

                                    TextView targetView = subjectViews.get(jx);
                                    targetView.setText(child.subject.getParentName());
                                    targetView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                                    targetView.setSelected(true);

                                    break;
                                }
                            }
                        } else if (item.subject.equals(checkSubject)) {
                            item.grade = tempObj.getInt("Class") - 1;

                            TextView targetView = subjectViews.get(jx);
                            // Label example: name "수학" with grade 0 gives "수학 1등급". substring(0,
                            // 3) shortens "5등급 이하" to "5등급". The name part is drawn at 0.85 of the
                            // text size and the grade part at full size.
                            String text = String.format("%s %s",
                                    item.subject.getName(), gradeNames[item.grade].substring(0, 3));
                            Spannable span = new SpannableString(text);
                            span.setSpan(
                                    new RelativeSizeSpan(0.85f),
                                    0, item.subject.getName().length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            span.setSpan(
                                    new RelativeSizeSpan(1.0f),
                                    item.subject.getName().length(), text.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            targetView.setText(span);
                            targetView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                            targetView.setSelected(true);

                            setGrade = true;
                        }

                        // 대상 과목의 학년을 설정한 경우
                        if (setGrade) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // gradeFrame01 holds the grid for categories 1–3. gradeFrame02 serves categories 4–6,
        // either as a grid alone or as a child list plus grid.
        gradeFrame01 = (FrameLayout)findViewById(R.id.fl_grade_frame_01);
        gradeFrame02 = (FrameLayout)findViewById(R.id.fl_grade_frame_02);

        // One marker per category, in the same order as subjectViews. subjectClickListener makes
        // only the marker at the selected index visible.
        gradeMarkers.add((View) findViewById(R.id.v_btn_grade_01));
        gradeMarkers.add((View) findViewById(R.id.v_btn_grade_02));
        gradeMarkers.add((View) findViewById(R.id.v_btn_grade_03));
        gradeMarkers.add((View) findViewById(R.id.v_btn_grade_04));
        gradeMarkers.add((View) findViewById(R.id.v_btn_grade_05));
        gradeMarkers.add((View) findViewById(R.id.v_btn_grade_06));

        GridView gridGrade01 = (GridView)findViewById(R.id.gv_grade_01);
        gridGrade02 = (GridView)findViewById(R.id.gv_grade_02);

        // Each adapter keeps its own selectedGrade, so the two grids highlight independently.
        // adapter01 feeds the grid in gradeFrame01 and adapter02 the one in gradeFrame02.
        gradeAdapter01 = new GradeAdapter(this);
        gradeAdapter02 = new GradeAdapter(this);

        gridGrade01.setAdapter(gradeAdapter01);
        gridGrade02.setAdapter(gradeAdapter02);

        // Writes the tapped position (0–5) as the grade of the current category, or of its current
        // child if the category has children. selectedSubjectIndex must already be set by a
        // category click; at -1 the get() call throws.
        gridGrade01.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastClickTime) < 500L) {
                    return;
                }
                lastClickTime = currentTime;

                if (requesting) {
                    return;
                }

                SubjectItem item = subjectItems.get(selectedSubjectIndex);
                TextView targetView = subjectViews.get(selectedSubjectIndex);

                // For a category with children, the child at selectedChildIndex gets the grade and
                // the child button is relabelled instead of the category button.
                if (item.children != null && item.children.size() > 0) {
                    item = item.children.get(selectedChildIndex);
                    targetView = childSubjectViews.get(selectedChildIndex);
                }

                item.grade = position;

                gradeAdapter01.selectedGrade = position;
                gradeAdapter01.notifyDataSetChanged();

                // Position 5 shows the bare name; any other position shows the name plus the
                // shortened grade, as in the restore loop. The button's selected state is not
                // changed here.
                if (item.grade == 5) {
                    targetView.setText(item.subject.getName());
                } else {
                    String text = String.format("%s %s", item.subject.getName(), gradeNames[item.grade].substring(0, 3));
                    Spannable span = new SpannableString(text);
                    span.setSpan(new RelativeSizeSpan(0.85f), 0, item.subject.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new RelativeSizeSpan(1.0f), item.subject.getName().length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    targetView.setText(span);
                }
            }
        });

        // Same flow as the first grid, but it updates adapter02. It serves category 4 directly,
        // and the children of categories 5 and 6 through selectedChildIndex.
        gridGrade02.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastClickTime) < 500L) {
                    return;
                }
                lastClickTime = currentTime;

                if (requesting) {
                    return;
                }

                SubjectItem item = subjectItems.get(selectedSubjectIndex);
                TextView targetView = subjectViews.get(selectedSubjectIndex);

                if (item.children != null && item.children.size() > 0) {
                    item = item.children.get(selectedChildIndex);
                    targetView = childSubjectViews.get(selectedChildIndex);
                }

                item.grade = position;

                gradeAdapter02.selectedGrade = position;
                gradeAdapter02.notifyDataSetChanged();

                if (item.grade == 5) {
                    targetView.setText(item.subject.getName());
                } else {
                    String text = String.format("%s %s", item.subject.getName(), gradeNames[item.grade].substring(0, 3));
                    Spannable span = new SpannableString(text);
                    span.setSpan(new RelativeSizeSpan(0.85f), 0, item.subject.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new RelativeSizeSpan(1.0f), item.subject.getName().length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    targetView.setText(span);
                }
            }
        });

        // Ten child buttons, in list order matching the children list. Children past the tenth
        // never get a button, because the refresh loop runs only over childSubjectViews.
        childSubjectFrame = (LinearLayout)findViewById(R.id.ll_child_subject_frame_02);

        TextView tvChild01 = (TextView)findViewById(R.id.tv_btn_child_subject_01);
        TextView tvChild02 = (TextView)findViewById(R.id.tv_btn_child_subject_02);
        TextView tvChild03 = (TextView)findViewById(R.id.tv_btn_child_subject_03);
        TextView tvChild04 = (TextView)findViewById(R.id.tv_btn_child_subject_04);
        TextView tvChild05 = (TextView)findViewById(R.id.tv_btn_child_subject_05);
        TextView tvChild06 = (TextView)findViewById(R.id.tv_btn_child_subject_06);
        TextView tvChild07 = (TextView)findViewById(R.id.tv_btn_child_subject_07);
        TextView tvChild08 = (TextView)findViewById(R.id.tv_btn_child_subject_08);
        TextView tvChild09 = (TextView)findViewById(R.id.tv_btn_child_subject_09);
        TextView tvChild10 = (TextView)findViewById(R.id.tv_btn_child_subject_10);

        tvChild01.setOnClickListener(childClickListener);
        tvChild02.setOnClickListener(childClickListener);
        tvChild03.setOnClickListener(childClickListener);
        tvChild04.setOnClickListener(childClickListener);
        tvChild05.setOnClickListener(childClickListener);
        tvChild06.setOnClickListener(childClickListener);
        tvChild07.setOnClickListener(childClickListener);
        tvChild08.setOnClickListener(childClickListener);
        tvChild09.setOnClickListener(childClickListener);
        tvChild10.setOnClickListener(childClickListener);

        childSubjectViews.add(tvChild01);
        childSubjectViews.add(tvChild02);
        childSubjectViews.add(tvChild03);
        childSubjectViews.add(tvChild04);
        childSubjectViews.add(tvChild05);
        childSubjectViews.add(tvChild06);
        childSubjectViews.add(tvChild07);
        childSubjectViews.add(tvChild08);
        childSubjectViews.add(tvChild09);
        childSubjectViews.add(tvChild10);

        // Divider shown above grid02 in the child layout. It is made visible when a child is
        // picked or a child category opens, and hidden for category 4.
        gradeVar = findViewById(R.id.v_grade_var);
    }

    /**
     * Grid adapter with one row per gradeNames entry (six rows). It highlights the row whose
     * position equals selectedGrade. Rows are inflated with the enclosing activity's inflater; the
     * constructor's Context is not stored.
     */
    public class GradeAdapter extends BaseAdapter {

        /**
         * Starts at 5, so the last row is highlighted until a category click copies the item's
         * grade here.
         */
        private int selectedGrade = 5;

        public GradeAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return gradeNames.length;
        }

        /**
         * Always null; the click listeners use the position itself as the grade.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused without inflating. Every bind sets both the selected state
            // and the text colour, so a reused row never keeps the highlight of the row it showed
            // before.
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.s_part_list_in_item_radio_box, viewGroup, false);
            }

            TextView tvGrade = (TextView) view.findViewById(R.id.tv_part_item_radio);
            tvGrade.setText(gradeNames[i]);

            if (selectedGrade == i) {
                tvGrade.setSelected(true);
                tvGrade.setTextColor(ContextCompat.getColor(S_SettingGradeActivity.this, android.R.color.white));
            } else {
                tvGrade.setSelected(false);
                tvGrade.setTextColor(ContextCompat.getColor(S_SettingGradeActivity.this, R.color.main_text));
            }

            return view;
        }
    }

    /**
     * Set from intent_join_first. It decides the layout in onCreate and makes onSuccess go to the
     * join-complete screen instead of returning a result.
     */
    private boolean fromJoinFirst = false;      // 회원가입을 통해서 가입한 후 설정창으로 이동한 경우

    /**
     * One SubjectItem per category, in slots 0–5 as built by onCreate; the index matches
     * subjectViews and gradeMarkers.
     */
    private ArrayList<SubjectItem> subjectItems = new ArrayList<SubjectItem>();

    private ArrayList<TextView> subjectViews = new ArrayList<TextView>();
    /**
     * Child buttons for the current category; position i shows children.get(i) of subjectItems at
     * selectedSubjectIndex.
     */
    private ArrayList<TextView> childSubjectViews = new ArrayList<TextView>();

    private ArrayList<View> gradeMarkers = new ArrayList<View>();

    /**
     * -1 means nothing is chosen. selectedChildIndex goes back to -1 whenever the category
     * changes, because child positions belong to one category.
     */
    private int selectedSubjectIndex = -1;
    private int selectedChildIndex = -1;

    private FrameLayout gradeFrame01;  // 등급 선택: 1등급 ~ 5등급 이하 / 선택안함
    private FrameLayout gradeFrame02;  // 하위 과목 선택 및 등급 선택 영역

    private GridView gridGrade02;

    /**
     * The array position is the grade index. Indexes 0–4 are sent as Class 1–5; index 5 is never
     * sent and is shown as the bare subject name.
     */
    private String[] gradeNames = new String[] {
            "1등급",
            "2등급",
            "3등급",
            "4등급",
            "5등급 이하",
            "선택안함"
    };

    private LinearLayout childSubjectFrame;

    private GradeAdapter gradeAdapter01;
    private GradeAdapter gradeAdapter02;

    private View gradeVar;

    /**
     * Shared by every click handler, so the 500 ms window covers clicks on different buttons too,
     * e.g. a grid tap right after a category tap is dropped.
     */
    private long lastClickTime = 0;

    /**
     * grade is an index into gradeNames. children is non-null only for the two categories in slots
     * 4 and 5. The field default for subject is replaced by the constructor argument.
     */
    private class SubjectItem {
        public Subject subject = SubjectCatalog.findSubjectByCode(0);
        public int grade = 0;
        public ArrayList<SubjectItem> children = null;

        SubjectItem(Subject _subject, int _grade) {
            subject = _subject;
            grade = _grade;
        }
    }

    // 데이터(과목 목록) 설정
    private String domCodes1 = "";
    /**
     * Set 1 fields hold comma-joined values from the session's special master list. They start
     * empty and keep their last values when that list is empty.
     */
    private String domNames1 = "";
    private String subCodes1 = "";
    private String subNames1 = "";
    private String teacherCodes1 = "";
    private String teacherNames1 = "";
    private String grades1 = "";

    /**
     * Set 2 fields hold comma-joined values from the class subject list. buildSubjectStrings
     * resets them to empty when that list has no entries.
     */
    private String domCodes2 = "";
    private String domNames2 = "";
    private String subCodes2 = "";
    private String subNames2 = "";
    private String classes2 = "";

    /**
     * Finds the tapped button's slot by comparing view ids. If no id matches, index stays 0.
     * Tapping the category that is already selected does nothing, because all work sits inside the
     * index-change check.
     */
    private View.OnClickListener subjectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastClickTime) < 500L) {
                return;
            }
            lastClickTime = currentTime;

            if (requesting) {
                return;
            }

            // 과목 선택 '카테고리' 클릭
            TextView selectedView = (TextView)v;
            int index = 0;
            for (int ix = 0; ix < subjectViews.size(); ++ix) {
                TextView subjectView = subjectViews.get(ix);
                if (subjectView.getId() == selectedView.getId()) {
                    index = ix;
                    break;
                }
            }

            if (selectedSubjectIndex != index) {
                // 이전 과목이 '선택안함' 상태이고 소분류 과목도 모두 '선택안함' 상태인 경우 선택 해제
                if (selectedSubjectIndex >= 0) {
                    SubjectItem item = subjectItems.get(selectedSubjectIndex);
                    TextView targetView = subjectViews.get(selectedSubjectIndex);
                    if (item.grade == 5) {
                        if (item.children != null) {
                            boolean canReset = true;
                            for (SubjectItem child : item.children) {
                                if (child.grade < 5) {
                                    canReset = false;
                                    break;
                                }
                            }
                            if (canReset) {
                                targetView.setSelected(false);
                                targetView.setTextColor(ContextCompat.getColor(S_SettingGradeActivity.this, R.color.main_text));
                            }
                        } else {
                            targetView.setSelected(false);
                            targetView.setTextColor(ContextCompat.getColor(S_SettingGradeActivity.this, R.color.main_text));
                        }
                    }
                }

                // Child positions belong to the old category, so the child selection is cleared
                // before the new category becomes current.
                selectedChildIndex = -1;
                selectedSubjectIndex = index;

                selectedView.setSelected(true);
                selectedView.setTextColor(ContextCompat.getColor(S_SettingGradeActivity.this, android.R.color.white));

                for (int ix = 0; ix < gradeMarkers.size(); ++ix) {
                    View marker = gradeMarkers.get(ix);
                    if (ix == selectedSubjectIndex) {
                        marker.setVisibility(View.VISIBLE);
                    } else {
                        marker.setVisibility(View.INVISIBLE);
                    }
                }

                SubjectItem item = subjectItems.get(selectedSubjectIndex);

                // Picks the panel by button id. Categories 1–3 show gradeFrame01 and load the
                // item's grade into adapter01. Category 4 shows gradeFrame02 with the grid only.
                // Categories 5–6 show the child list and hide the grid until a child is picked.
                switch (selectedView.getId()) {
                    case R.id.tv_btn_subject_01:
                    case R.id.tv_btn_subject_02:
                    case R.id.tv_btn_subject_03:
                        gradeFrame01.setVisibility(View.VISIBLE);
                        gradeFrame02.setVisibility(View.GONE);

                        gradeAdapter01.selectedGrade = item.grade;
                        gradeAdapter01.notifyDataSetChanged();
                        break;
                    case R.id.tv_btn_subject_04:
                        gradeFrame01.setVisibility(View.GONE);
                        gradeFrame02.setVisibility(View.VISIBLE);

                        childSubjectFrame.setVisibility(View.GONE);
                        gradeVar.setVisibility(View.INVISIBLE);

                        gridGrade02.setVisibility(View.VISIBLE);

                        gradeAdapter02.selectedGrade = item.grade;
                        gradeAdapter02.notifyDataSetChanged();
                        break;

                    case R.id.tv_btn_subject_05:
                    case R.id.tv_btn_subject_06:
                        gradeFrame01.setVisibility(View.GONE);
                        gradeFrame02.setVisibility(View.VISIBLE);

                        gradeVar.setVisibility(View.VISIBLE);
                        gridGrade02.setVisibility(View.GONE);

                        childSubjectFrame.setVisibility(View.VISIBLE);

                        // Rebuilds every child button from the new category's children. Positions
                        // past the child count become INVISIBLE, which keeps their space in the
                        // layout. A child with grade 5 shows its bare name un-highlighted; any
                        // other grade shows name plus grade, highlighted.
                        ArrayList<SubjectItem> children = subjectItems.get(selectedSubjectIndex).children;
                        for (int ix = 0; ix < childSubjectViews.size(); ++ix) {
                            TextView targetView = childSubjectViews.get(ix);

                            if (children.size() <= ix) {
                                targetView.setVisibility(View.INVISIBLE);
                            } else {
                                targetView.setVisibility(View.VISIBLE);

                                SubjectItem child = children.get(ix);
                                if (child.grade == 5) {
                                    targetView.setText(child.subject.getName());
                                    targetView.setTextColor(ContextCompat.getColor(S_SettingGradeActivity.this, R.color.main_text));
                                    targetView.setSelected(false);
                                } else {
                                    String text = String.format("%s %s", child.subject.getName(), gradeNames[child.grade].substring(0, 3));
                                    Spannable span = new SpannableString(text);
                                    span.setSpan(new RelativeSizeSpan(0.85f), 0, child.subject.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    span.setSpan(new RelativeSizeSpan(1.0f), child.subject.getName().length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    targetView.setText(span);
                                    targetView.setTextColor(ContextCompat.getColor(S_SettingGradeActivity.this, android.R.color.white));
                                    targetView.setSelected(true);
                                }
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Handles taps on child buttons, which only categories 5–6 show. It assumes
     * selectedSubjectIndex points to a category whose children list is non-null.
     */
    private View.OnClickListener childClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastClickTime) < 500L) {
                return;
            }
            lastClickTime = currentTime;

            if (requesting) {
                return;
            }

            TextView selectedView = (TextView)v;

            ArrayList<SubjectItem> children = subjectItems.get(selectedSubjectIndex).children;

            // 2개 까지만 허용함
            int checkCount = 0;
            // One pass finds the tapped button's position and counts the children holding a grade
            // below 5. For example, children A (grade 0) and B (grade 3) with the rest at 5 give
            // checkCount 2: tapping an un-highlighted C shows the limit dialog, while tapping the
            // highlighted A goes on.
            int index = 0;
            for (int ix = 0; ix < childSubjectViews.size(); ++ix) {
                TextView childView = childSubjectViews.get(ix);
                if (childView.getId() == selectedView.getId()) {
                    index = ix;
                }

                if (ix < children.size()) {
                    SubjectItem item = children.get(ix);
                    if (item.grade < 5) {
                        ++checkCount;
                    }
                }
            }

            // The check uses the button's selected state, not the tapped child's grade. So a
            // highlighted button can always be reopened to change or clear its grade, even when
            // two children are already graded.
            if (checkCount >= 2 && !selectedView.isSelected()) {
                // 최대 선택 개수 안내 메시지를 보여줌.
                MessageDialog dialog = new MessageDialog();
                dialog.setMessageRes(R.string.activity_s_setting_grade_max_count_msg);
                dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                    }
                });
                dialog.show(getFragmentManager(), "");

                return;
            }

            // Tapping the current child again does nothing. When moving to another child, the
            // previous child button is un-highlighted only if its grade is 5; graded children keep
            // their highlight.
            if (selectedChildIndex != index) {
                if (selectedChildIndex >= 0) {
                    SubjectItem item = subjectItems.get(selectedSubjectIndex);
                    if (item.children.get(selectedChildIndex).grade == 5) {
                        TextView targetView = childSubjectViews.get(selectedChildIndex);
                        targetView.setSelected(false);
                        targetView.setTextColor(ContextCompat.getColor(S_SettingGradeActivity.this, R.color.main_text));
                    }
                }

                selectedChildIndex = index;

                selectedView.setSelected(true);
                selectedView.setTextColor(ContextCompat.getColor(S_SettingGradeActivity.this, android.R.color.white));

                // The divider and grid02 appear only once a child is chosen. adapter02 then shows
                // that child's current grade.
                gradeVar.setVisibility(View.VISIBLE);
                gridGrade02.setVisibility(View.VISIBLE);

                SubjectItem item = subjectItems.get(selectedSubjectIndex);
                item = item.children.get(selectedChildIndex);

                gradeAdapter02.selectedGrade = item.grade;
                gradeAdapter02.notifyDataSetChanged();
            }
        }
    };

    /**
     * 데이터 요청 수행 중 여부
     */
    private boolean requesting = false;

    /**
     * 과목 정보를 전송할 형식으로 가공한다.
     *
     * @return 가공된 JSON 데이터
     */
    private JSONArray buildSubjectArray() {
        // Walks the categories in slot order and emits one object for each item whose grade is
        // 0–4; grade 5 is left out. A child entry uses its parent's code and name as DomCode and
        // DomName; a top-level entry uses its own code, an empty SubName and SubCode 0. Class is
        // grade + 1, so grade 2 is sent as 3.
        JSONArray output = null;
        try {
            // 과목 별로 전송 형식으로 저장
            output = new JSONArray();
            for (SubjectItem item : subjectItems) {
                if (item.children != null && item.children.size() > 0) {
                    for (SubjectItem child : item.children) {
                        if (child.grade >= 0 && child.grade < 5) {
                            JSONObject tempObj = new JSONObject();
                            // mem_key comes from joinMemKey on the account-link path and from the
                            // stored key otherwise, matching the key used in the request body.
                            tempObj.put("mem_key",
                                    fromAccountLink ? userInfo.joinMemKey : userInfo.getStoredMemKey(this));
                            tempObj.put("DomCode", child.subject.getParentCode());
                            tempObj.put("DomName", child.subject.getParentName());
                            tempObj.put("SubName", child.subject.getName());
                            tempObj.put("SubCode", child.subject.getCode());
                            tempObj.put("Class", child.grade + 1);

                            output.put(tempObj);
                        }
                    }
                } else {
                    if (item.grade >= 0 && item.grade < 5) {
                        JSONObject tempObj = new JSONObject();
                        tempObj.put("mem_key",
                                fromAccountLink ? userInfo.joinMemKey : userInfo.getStoredMemKey(this));
                        tempObj.put("DomCode", item.subject.getCode());
                        tempObj.put("DomName", item.subject.getName());
                        tempObj.put("SubName", "");
                        tempObj.put("SubCode", 0);
                        tempObj.put("Class", item.grade + 1);

                        output.put(tempObj);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return output;
    }

    /**
     * 과목 정보를 전송할 형식(쉼표로 구분된 문자열)으로 가공한다.
     */
    private void buildSubjectStrings() {
        try {
            // Builds parallel comma-joined strings, one per field, so position n in each string
            // describes the same entry. Each value gets a trailing comma, and the last one is cut
            // off by substring when the count is above zero. For example, DomCodes "A" and "B"
            // give "A,B," and then "A,B".
            StringBuilder domCodeBuilder = new StringBuilder();
            StringBuilder domNameBuilder = new StringBuilder();

            StringBuilder subCodeBuilder = new StringBuilder();
            StringBuilder subNameBuilder = new StringBuilder();

            StringBuilder teacherCodeBuilder = new StringBuilder();
            StringBuilder teacherNameBuilder = new StringBuilder();

            StringBuilder gradeBuilder = new StringBuilder();

            JSONObject tempObj;

            // Set 1 comes from specialMasters, or linkSpecialMasters on the account-link path. Either list
            // must be non-null, or the catch leaves the strings unchanged.
            int count = fromAccountLink ? userInfo.linkSpecialMasters.length() : userInfo.specialMasters.length();


            for (int ix = 0; ix < count; ++ix) {
                tempObj = fromAccountLink ? userInfo.linkSpecialMasters.getJSONObject(ix)
                        : userInfo.specialMasters.getJSONObject(ix);

                domCodeBuilder.append(tempObj.getString("DomCode"));
                domCodeBuilder.append(",");

                domNameBuilder.append(tempObj.getString("DomName"));
                domNameBuilder.append(",");

                subCodeBuilder.append(tempObj.getString("SubCode"));
                subCodeBuilder.append(",");

                subNameBuilder.append(tempObj.getString("SubName"));
                subNameBuilder.append(",");

                teacherCodeBuilder.append(tempObj.getString("TeacherCode"));
                teacherCodeBuilder.append(",");

                teacherNameBuilder.append(tempObj.getString("TeacherName"));
                teacherNameBuilder.append(",");

                gradeBuilder.append(tempObj.getString("Grade"));
                gradeBuilder.append(",");
            }

            if (count > 0) {
                domCodes1 = domCodeBuilder.substring(0, domCodeBuilder.length() - 1);
                domNames1 = domNameBuilder.substring(0, domNameBuilder.length() - 1);

                subCodes1 = subCodeBuilder.substring(0, subCodeBuilder.length() - 1);
                subNames1 = subNameBuilder.substring(0, subNameBuilder.length() - 1);

                teacherCodes1 = teacherCodeBuilder.substring(0, teacherCodeBuilder.length() - 1);
                teacherNames1 = teacherNameBuilder.substring(0, teacherNameBuilder.length() - 1);

                grades1 = gradeBuilder.substring(0, gradeBuilder.length() - 1);
            }

            StringBuilder domCodeBuilder2 = new StringBuilder();
            StringBuilder domNameBuilder2 = new StringBuilder();

            StringBuilder subCodeBuilder2 = new StringBuilder();
            StringBuilder subNameBuilder2 = new StringBuilder();

            StringBuilder classBuilder2 = new StringBuilder();

            // Set 2 reads classSubjects (or linkClassSubjects), which the submit methods replace
            // with buildSubjectArray output just before calling here. So set 2 reflects the grades
            // currently on screen, and that call order has to stay.
            int count2 = fromAccountLink ? userInfo.linkClassSubjects.length() : userInfo.classSubjects.length();

            for (int ix = 0; ix < count2; ++ix) {
                tempObj = fromAccountLink ? userInfo.linkClassSubjects.getJSONObject(ix)
                        : userInfo.classSubjects.getJSONObject(ix);

                domCodeBuilder2.append(tempObj.getString("DomCode"));
                domCodeBuilder2.append(",");

                domNameBuilder2.append(tempObj.getString("DomName"));
                domNameBuilder2.append(",");

                subCodeBuilder2.append(tempObj.getString("SubCode"));
                subCodeBuilder2.append(",");

                subNameBuilder2.append(tempObj.getString("SubName"));
                subNameBuilder2.append(",");

                classBuilder2.append(tempObj.getString("Class"));
                classBuilder2.append(",");
            }

            if (count2 > 0) {
                domCodes2 = domCodeBuilder2.substring(0, domCodeBuilder2.length() - 1);
                domNames2 = domNameBuilder2.substring(0, domNameBuilder2.length() - 1);

                subCodes2 = subCodeBuilder2.substring(0, subCodeBuilder2.length() - 1);
                subNames2 = subNameBuilder2.substring(0, subNameBuilder2.length() - 1);

                classes2 = classBuilder2.substring(0, classBuilder2.length() - 1);
            } else {
                domCodes2 = "";
                domNames2 = "";
                subCodes2 = "";
                subNames2 = "";
                classes2 = "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 다음 버튼 클릭
     */
    private void submitNext() {
        // Order matters: the array is stored in the session first, the strings are built from it,
        // and only then is the request sent. The store and the string build run even when a
        // request is already in progress; only the send is skipped.
        try {
            // 현재 선택된 과목 설정 값을 저장한다.
            if (fromAccountLink) {
                userInfo.linkClassSubjects = buildSubjectArray();
            } else {
                userInfo.classSubjects = buildSubjectArray();
            }
            buildSubjectStrings();

            if (!requesting) {
                // Any earlier task is cancelled before a new one starts, so at most one response
                // reaches onSuccess.
                cancelRequest();

                requesting = true;

                // Builds the request body as name=value pairs joined by '&'. Values are appended
                // exactly as they stand, with no encoding step in this method.
                StringBuffer params = new StringBuffer();

                // The account-link branch takes keys, grade, affiliation, ClassGbn and agreement
                // flags from the join and link fields. The other branch takes them from the stored
                // session, where grd_agree comes from isNeedsAuth().
                if (fromAccountLink) {
                    params
                            .append("mem_key=" + userInfo.joinMemKey)
                            .append("&enc_key=" + userInfo.joinEncKey)
                            .append("&Grade=" + userInfo.linkGradeValue)
                            .append("&Affiliation=" + userInfo.linkAffiliation)
                            .append("&ClassGbn=" + userInfo.linkClassGbn)
                            .append("&Agree1=" + (userInfo.linkServiceAgreed ? "Y" : "N"))
                            .append("&Agree2=" + (userInfo.linkPersonalInfoAgreed ? "Y" : "N"))
                            .append("&Agree3=" + (userInfo.linkQaPushAgreed ? "Y" : "N"))
                            .append("&Agree4=" + (userInfo.linkNoticePushAgreed ? "Y" : "N"))
                            .append("&Agree5=" + (userInfo.linkMarketingAgreed ? "Y" : "N"))
                            .append("&Agree6=" + (userInfo.linkEntrustAgreed ? "Y" : "N"))
                            .append("&grd_agree=" + (userInfo.linkGradeAgreed ? "Y" : "N"))
                            .append("&spe_agree=" + (userInfo.linkSpecialAgreed ? "Y" : "N"));
                } else {
                    params
                            .append("mem_key=" + userInfo.getStoredMemKey(this))
                            .append("&enc_key=" + userInfo.getEncKey(this))
                            .append("&Grade=" + userInfo.gradeValue)
                            .append("&Affiliation=" + userInfo.affiliation)
                            .append("&ClassGbn=" + userInfo.classGbn)
                            .append("&Agree1=" + (userInfo.serviceAgreed ? "Y" : "N"))
                            .append("&Agree2=" + (userInfo.personalInfoAgreed ? "Y" : "N"))
                            .append("&Agree3=" + (userInfo.qaPushAgreed ? "Y" : "N"))
                            .append("&Agree4=" + (userInfo.noticePushAgreed ? "Y" : "N"))
                            .append("&Agree5=" + (userInfo.marketingAgreed ? "Y" : "N"))
                            .append("&Agree6=" + (userInfo.entrustAgreed ? "Y" : "N"))
                            .append("&grd_agree=" + (userInfo.isNeedsAuth() ? "Y" : "N"))
                            .append("&spe_agree=" + (userInfo.specialAgreed ? "Y" : "N"));
                }

                // Both branches end with the same set 1 and set 2 fields and accGbn=A;
                // submitConfirm sends the same fields with accGbn=D.
                params
                        .append("&domCode1=" + domCodes1)
                        .append("&domName1=" + domNames1)
                        .append("&subCode1=" + subCodes1)
                        .append("&subName1=" + subNames1)
                        .append("&teacherCode1=" + teacherCodes1)
                        .append("&teacherName1=" + teacherNames1)
                        .append("&Grd1=" + grades1)
                        .append("&domCode2=" + domCodes2)
                        .append("&domName2=" + domNames2)
                        .append("&subCode2=" + subCodes2)
                        .append("&subName2=" + subNames2)
                        .append("&Cls2=" + classes2)
                        .append("&accGbn=A");

                // requestType tells onSuccess how to parse the reply. 4 is the only type handled
                // there.
                requestType = 4;
                requestTask = new DownloadTask(this, false, params.toString());
                // The endpoint URL comes from ApiHelper.buildApiPath for requestType 4.
                // DownloadTask reports back through the DownloadCallback methods of this activity.
                requestTask.execute(ApiHelper.buildApiPath(requestType));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 설정 완료 클릭
     */
    private void submitConfirm() {
        // Unlike submitNext, this always writes classSubjects, even when fromAccountLink is set.
        // Grade, Affiliation and ClassGbn come from the session getters rather than the raw
        // fields. buildSubjectStrings still picks its lists by fromAccountLink.
        try {
            // 현재 선택된 과목 설정 값을 저장한다.
            userInfo.classSubjects = buildSubjectArray();
            buildSubjectStrings();

            if (!requesting) {
                cancelRequest();

                requesting = true;

                StringBuffer params = new StringBuffer();

                params
                        .append("mem_key=" + userInfo.getStoredMemKey(this))
                        .append("&enc_key=" + userInfo.getEncKey(this))
                        .append("&Grade=" + userInfo.getLevelText())
                        .append("&Affiliation=" + userInfo.getLectureKindName())
                        .append("&ClassGbn=" + userInfo.getGradeLetter())
                        .append("&Agree1=" + (userInfo.serviceAgreed ? "Y" : "N"))
                        .append("&Agree2=" + (userInfo.personalInfoAgreed ? "Y" : "N"))
                        .append("&Agree3=" + (userInfo.qaPushAgreed ? "Y" : "N"))
                        .append("&Agree4=" + (userInfo.noticePushAgreed ? "Y" : "N"))
                        .append("&Agree5=" + (userInfo.marketingAgreed ? "Y" : "N"))
                        .append("&Agree6=" + (userInfo.entrustAgreed ? "Y" : "N"))
                        .append("&grd_agree=" + (userInfo.isNeedsAuth() ? "Y" : "N"))
                        .append("&spe_agree=" + (userInfo.specialAgreed ? "Y" : "N"))
                        .append("&domCode1=" + domCodes1)
                        .append("&domName1=" + domNames1)
                        .append("&subCode1=" + subCodes1)
                        .append("&subName1=" + subNames1)
                        .append("&teacherCode1=" + teacherCodes1)
                        .append("&teacherName1=" + teacherNames1)
                        .append("&Grd1=" + grades1)
                        .append("&domCode2=" + domCodes2)
                        .append("&domName2=" + domNames2)
                        .append("&subCode2=" + subCodes2)
                        .append("&subName2=" + subNames2)
                        .append("&Cls2=" + classes2)
                        .append("&accGbn=D");

                requestType = 4;
                requestTask = new DownloadTask(this, false, params.toString());
                requestTask.execute(ApiHelper.buildApiPath(requestType));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 요청 작업 취소
     */
    public void cancelRequest() {
        // Cancels the last started task, allowing it to be interrupted. The reference is not
        // cleared, so later calls cancel that same task again.
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    /**
     * 네트워크 상태를 리턴한다.
     *
     * @return 현재 사용 가능한 네트워크 정보
     */
    @Override
    public NetworkInfo getNetworkInfo() {
        // Returns the active network from ConnectivityManager, which is null when no network is
        // active.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Progress is not shown. Errors bring no message from this class; the requesting flag is
     * cleared only in onComplete.
     */
    @Override
    public void onProgress(int current, int max) {

    }

    @Override
    public void onError(String code) {

    }

    /**
     * Set just before each send so onSuccess knows how to parse the reply; 4 is the only case
     * there, and any other value is ignored.
     */
    private int requestType;
    private DownloadTask requestTask;   // 요청 처리 객체

    /**
     * Parses the reply and acts only when "result" equals "0000", reading the first object of
     * aData. Any other result shows a network error toast and stays on this screen.
     */
    @Override
    public void onSuccess(String result) {
        try {
            switch (requestType) {
                case 4: {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getString("result").equals("0000")) {
                        JSONObject data = obj.getJSONArray("aData").getJSONObject(0);

                        if (fromAccountLink) {
                            // Once the link-side save succeeds, the link-side fields are copied
                            // into the main fields in the same pairing that submitNext used, for
                            // example linkServiceAgreed → serviceAgreed (Agree1).
                            userInfo.serviceAgreed = userInfo.linkServiceAgreed;
                            userInfo.personalInfoAgreed = userInfo.linkPersonalInfoAgreed;
                            userInfo.qaPushAgreed = userInfo.linkQaPushAgreed;
                            userInfo.noticePushAgreed = userInfo.linkNoticePushAgreed;
                            userInfo.optionalAgreed = userInfo.linkOptionalAgreed;
                            userInfo.marketingAgreed = userInfo.linkMarketingAgreed;
                            userInfo.entrustAgreed = userInfo.linkEntrustAgreed;

                            userInfo.setNeedsAuth(userInfo.linkGradeAgreed);
                            userInfo.specialAgreed = userInfo.linkSpecialAgreed;

                            userInfo.classGbn = userInfo.linkClassGbn;
                            userInfo.gradeValue = userInfo.linkGradeValue;
                            userInfo.affiliation = userInfo.linkAffiliation;

                            // Plain assignment, so the main and link fields now refer to the same
                            // JSONArray objects; a later change through either name shows through
                            // the other.
                            userInfo.classSubjects = userInfo.linkClassSubjects;
                            userInfo.specialMasters = userInfo.linkSpecialMasters;

                            // Each of the four Y/N flags is updated only when its key is present
                            // in aData[0]; an absent key leaves the session flag unchanged.
                            if (data.has("MegaPassYn")) {
                                userInfo.setAppUser(data.getString("MegaPassYn").equals("Y"));
                            }
                            if (data.has("acaYn")) {
                                userInfo.setUnusedFlag(data.getString("acaYn").equals("Y"));
                            }
                            if (data.has("ReJoinYn")) {
                                userInfo.setExamUser(data.getString("ReJoinYn").equals("Y"));
                            }
                            if (data.has("q3Yn")) {
                                userInfo.setMobileUser(data.getString("q3Yn").equals("Y"));
                            }

                            Intent intent = new Intent(this, S_AccountLinkActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP brings an existing S_AccountLinkActivity to
                            // the top, closing the activities stacked above it. The link flag is
                            // passed on through the same extra name this screen reads.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("intent_join_account_link", fromAccountLink);
                            startActivity(intent);

                        } else if (fromJoinFirst) {
                            if (data.has("MegaPassYn")) {
                                userInfo.setAppUser(data.getString("MegaPassYn").equals("Y"));
                            }
                            if (data.has("acaYn")) {
                                userInfo.setUnusedFlag(data.getString("acaYn").equals("Y"));
                            }
                            if (data.has("ReJoinYn")) {
                                userInfo.setExamUser(data.getString("ReJoinYn").equals("Y"));
                            }
                            if (data.has("q3Yn")) {
                                userInfo.setMobileUser(data.getString("q3Yn").equals("Y"));
                            }
                            startActivity(new Intent(this, S_JoinCompleteActivity.class));
                        } else {
                            // When opened from settings rather than a join flow, the screen
                            // reports RESULT_OK to its caller and closes.
                            setResult(RESULT_OK);
                            onBackPressed();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // A parse failure, such as a missing key or empty aData, calls onComplete first so
            // requesting is cleared and the screen takes clicks again, then shows the network
            // error toast.
            onComplete();

            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onComplete() {
        // Clears the in-flight flag so the click handlers work again, then cancels the finished
        // task through cancelRequest.
        requesting = false;

        cancelRequest();
    }
}
