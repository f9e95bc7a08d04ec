/*
 * Lets a student pick which subjects to include, across elementary, middle and high tabs, and
 * returns the chosen subject codes to the caller. onCreate builds one flat list of PartItem
 * entries from the SubjectCatalog groups, pads the high-school rows with code-0 placeholder cells
 * to fill rows of three, and appends two elementary and two middle-school subjects at the end.
 * Three PartAdapter instances each show a slice of that shared list. Their click handlers toggle
 * the shared items, reload the slice and resync the select-all box. Save collects the selected
 * codes that are not placeholders, persists them through MemberSession unless told not to, and
 * returns them in the "intent_subject_list" extra.
 */
package net.garrafen.qube.Student;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.chat.Subject;
import net.garrafen.qube.chat.SubjectCatalog;

/**
 * Tab, close and save clicks arrive through onClick. Grid and select-all clicks use anonymous
 * listeners set up in onCreate.
 */
public class S_ChoosePartActivity extends BaseActivity implements View.OnClickListener
{
    ///////////////////////////////////////////////////////////////////////////////////////////
    class PartItem
    {
        /**
         * Padding cells hold the subject returned by SubjectCatalog.findSubjectByCode(0); the
         * high-grid click handler, the initial selection pass and Save all skip that subject.
         */
        public Subject subject;
        /**
         * Boxed, but every construction and assignment in this class passes a plain boolean or
         * true, so the unboxing in the checks below never meets null.
         */
        public Boolean selected;
        /**
         * False only for subjects missing from the "intent_subject_select_list" extra; disabled
         * cells ignore taps and are left alone by select-all.
         */
        public Boolean enabled;
        /**
         * Color resource applied as the whole cell's background in getView, whether or not the
         * cell is hidden.
         */
        public int backgroundRes;

        PartItem(Subject subject, Boolean selected, Boolean enabled, int backgroundRes)
        {
            this.subject = subject;
            this.selected = selected;
            this.enabled = enabled;
            this.backgroundRes = backgroundRes;
        }
    }

    /**
     * Cleared when the caller supplies an allowed-subject list, so Save then returns the choice
     * without writing it to MemberSession.
     */
    private boolean shouldSave = true;
    /**
     * Shared by all three tabs; its order is fixed in onCreate, and the adapters and click
     * handlers index into it by offset, so adding entries anywhere else shifts every tab.
     */
    private ArrayList<PartItem> items = new ArrayList<>();
    private GridView highGrid, middleGrid, elementaryGrid;
    private PartAdapter highAdapter, middleAdapter, elementaryAdapter;
    private CheckBox selectAllCheckBox;
    private TextView elementaryTab, middleTab, highTab;
    private View elementaryLine, middleLine, highLine;
    /**
     * Starts at -1 so the first selectTab call always applies its styling instead of hitting the
     * same-tab early return.
     */
    private int currentTab = -1;

    /**
     * Checks the select-all box only when no enabled item is unselected; disabled items are
     * ignored and placeholder cells are scanned like any other. Example: if the third item is
     * enabled and unselected, the loop breaks there and the box is cleared.
     */
    private void updateSelectAllCheckBox()
    {
        boolean allSelected = true;
        for (int i = 0; i < items.size(); i++)
        {
            PartItem item = items.get(i);
            if (item.enabled && !item.selected)
            {
                allSelected = false;
                break;
            }
        }
        selectAllCheckBox.setChecked(allSelected);
    }

    /**
     * Shows the grid for the given tab (0 elementary, 1 middle, 2 high) and hides the other two.
     * The active label gets main_text, bold and a colorPrimary underline; the others get sub_text,
     * normal weight and a grey line. Any other index only updates currentTab.
     */
    private void selectTab(int tabIndex)
    {
        if (currentTab == tabIndex) return;

        currentTab = tabIndex;

        switch (tabIndex)
        {
            case 0:
                highGrid.setVisibility(View.GONE);
                middleGrid.setVisibility(View.GONE);
                elementaryGrid.setVisibility(View.VISIBLE);

                elementaryTab.setTextColor(ContextCompat.getColor(this, R.color.main_text));
                // Style 1 is bold and 0 is normal; with a null typeface the platform picks its
                // default face in that style.
                elementaryTab.setTypeface(null, 1);
                elementaryLine.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

                middleTab.setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                middleTab.setTypeface(null, 0);
                middleLine.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_line));

                highTab.setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                highTab.setTypeface(null, 0);
                highLine.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_line));
                break;
            case 1:
                highGrid.setVisibility(View.GONE);
                elementaryGrid.setVisibility(View.GONE);
                middleGrid.setVisibility(View.VISIBLE);

                elementaryTab.setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                elementaryTab.setTypeface(null, 0);
                elementaryLine.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_line));

                middleTab.setTextColor(ContextCompat.getColor(this, R.color.main_text));
                middleTab.setTypeface(null, 1);

                middleLine.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

                highTab.setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                highTab.setTypeface(null, 0);

                highLine.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_line));
                break;
            case 2:
                highGrid.setVisibility(View.VISIBLE);
                middleGrid.setVisibility(View.GONE);
                elementaryGrid.setVisibility(View.GONE);

                elementaryTab.setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                elementaryTab.setTypeface(null, 0);
                elementaryLine.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_line));

                middleTab.setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                middleTab.setTypeface(null, 0);

                middleLine.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_line));

                highTab.setTextColor(ContextCompat.getColor(this, R.color.main_text));
                highTab.setTypeface(null, 1);

                highLine.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

                break;
        }
    }

    /**
     * Shows one tab's slice of the activity's list. It holds references to the same PartItem
     * objects, so a flag changed through the outer list shows up once the cells rebind.
     */
    public class PartAdapter extends BaseAdapter
    {
        /**
         * Shadows the activity's items field, which is why loadTab names the outer list as
         * S_ChoosePartActivity.this.items.
         */
        private ArrayList<PartItem> items = new ArrayList<>();

        /**
         * The context argument is not stored; getView inflates through the activity's
         * getLayoutInflater.
         */
        public PartAdapter(Context context)
        {
        }

        /**
         * Clears and refills this adapter's list with the slice for the given tab; callers follow
         * it with setAdapter or notifyDataSetChanged. An unknown index leaves the list empty.
         */
        public void loadTab(int tabIndex)
        {
            items.clear();

            switch (tabIndex)
            {
                case 0: // elementary
                    // Slice layout of the outer list: every high-school cell first, then the two
                    // elementary subjects (size-4, size-3) for this tab, then the two middle-school
                    // subjects (size-2, size-1) for the middle tab. The click handlers rely on
                    // these same offsets.
                    items.addAll(S_ChoosePartActivity.this.items.subList(
                        S_ChoosePartActivity.this.items.size() - 4, S_ChoosePartActivity.this.items.size() - 2));
                    break;
                case 1: // middle
                    items.addAll(S_ChoosePartActivity.this.items.subList(
                        S_ChoosePartActivity.this.items.size() - 2, S_ChoosePartActivity.this.items.size()));
                    break;
                // With 13 items in total, this takes indices 0 to 8, tab 0 takes 9 and 10, and tab
                // 1 takes 11 and 12.
                case 2: // high
                    items.addAll(S_ChoosePartActivity.this.items.subList(
                        0, S_ChoosePartActivity.this.items.size() - 4));
                    break;
            }
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses the recycled cell when there is one, sets padding by column, then binds name,
         * state and colors. A cell whose subject name is empty has its check row made invisible,
         * so it still fills its grid slot.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            if (view == null)
            {
                view = getLayoutInflater().inflate(R.layout.s_part_list_in_item, parent, false);
            }
            // Treats positions as three per row, matching the multiples of three built in
            // onCreate. The left column gets a 12dp left inset, the middle gets 4dp on both sides,
            // and the right gets 12dp on the right. Example: position 5 gives 5 % 3 = 2, so
            // right-column padding.
            switch (position % 3)
            {
                case 0:
                    view.setPadding(QubeUtils.dpToPx(12), QubeUtils.dpToPx(2), 0, QubeUtils.dpToPx(2));
                    break;
                case 1:
                    view.setPadding(QubeUtils.dpToPx(4), QubeUtils.dpToPx(2), QubeUtils.dpToPx(4), QubeUtils.dpToPx(2));
                    break;
                default:
                    view.setPadding(0, QubeUtils.dpToPx(2), QubeUtils.dpToPx(12), QubeUtils.dpToPx(2));
                    break;
            }

            PartItem item = items.get(position);
            LinearLayout partItemCheckBox = view.findViewById(R.id.ll_part_item_check);
            TextView name = view.findViewById(R.id.cb_part_item_check);
            if (item.subject.getName().length() <= 0)
            {
                partItemCheckBox.setVisibility(View.INVISIBLE);
            }
            else
            {
                partItemCheckBox.setVisibility(View.VISIBLE);
                name.setText(item.subject.getName());
                // These set the row's selected and enabled view states, which state-based
                // drawables in the item layout can react to.
                partItemCheckBox.setSelected(item.selected);
                partItemCheckBox.setEnabled(item.enabled);
                // Enabled and selected gives white, enabled but unselected gives colorPrimary, and
                // any disabled cell gets sub_text_02 whatever its selection.
                name.setTextColor(
                    item.enabled ?
                    (item.selected ?
                        getResources().getColor(android.R.color.white) :
                        getResources().getColor(R.color.colorPrimary)) :
                        getResources().getColor(R.color.sub_text_02));

                // The view's first text size, in pixels, is cached in the tag so that a recycled
                // view that showed a long name can be restored.
                if (name.getTag() == null)
                    name.setTag(name.getTextSize());
                // Names longer than 8 characters drop to 11sp. Shorter ones restore the cached
                // size, which needs COMPLEX_UNIT_PX because getTextSize returns pixels. Example: a
                // 9-character name gets 11sp; a 3-character name gets the original size back.
                if (item.subject.getName().length() > 8)
                    name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                else
                    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) name.getTag());
            }

            // Applied to hidden placeholder cells too, so they still show their group's background
            // color.
            view.setBackgroundResource(item.backgroundRes);
            return view;
        }
    }

    /**
     * onCreate registers the activity as listener for the three tab labels, the close icon and the
     * save button.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.tv_elementary:
                selectTab(0);
                break;
            case R.id.tv_middle:
                selectTab(1);
                break;
            case R.id.tv_high:
                selectTab(2);
                break;
            case R.id.iv_close:
                // Close reports RESULT_CANCELED with no data before leaving.
                setResult(RESULT_CANCELED);
                onBackPressed();
                break;
            // Builds the result from the outer list, so selected items on every tab count, not
            // just the visible tab.
            case R.id.btn_save:
                {
                    Intent ret = new Intent();

                    ArrayList<Integer> selectedSubjects = new ArrayList<>();

                    for (PartItem item : items)
                    {
                        // Placeholder cells start selected and select-all can keep them selected,
                        // so they are dropped by comparing against the subject
                        // SubjectCatalog.findSubjectByCode(0) returns.
                        if (item.selected && item.subject != SubjectCatalog.findSubjectByCode(0))
                        {
                            selectedSubjects.add(item.subject.getCode());
                        }
                    }

                    // Copied into an int[] because both the result extra and saveQuestionFilter
                    // take a primitive array.
                    int[] selectedSubjectArray = new int[selectedSubjects.size()];
                    for (int i = 0; i < selectedSubjects.size(); i++)
                    {
                        selectedSubjectArray[i] = selectedSubjects.get(i);
                    }

                    // An empty selection keeps the screen open and shows an error toast instead of
                    // returning a result.
                    if (selectedSubjectArray.length > 0)
                    {
                        // Skipped when the caller passed its own allowed-subject list; see
                        // onCreate.
                        if (shouldSave)
                            MemberSession.getInstance().saveQuestionFilter(this, selectedSubjectArray);

                        // intent 전달
                        ret.putExtra("intent_subject_list", selectedSubjectArray);
                        setResult(RESULT_OK, ret);
                        onBackPressed();
                    }
                    else
                    {
                        // 없음
                        Toast.makeText(this, R.string.activity_s_choose_part_error, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
        }
    }

    /**
     * Builds the shared item list, applies any incoming selection extras, creates one adapter and
     * click listener per grid, picks the starting tab from the member's grade, and wires the
     * buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_choose_part);

        elementaryTab = findViewById(R.id.tv_elementary);
        middleTab = findViewById(R.id.tv_middle);
        highTab = findViewById(R.id.tv_high);

        elementaryLine = findViewById(R.id.v_elementary_line);
        middleLine = findViewById(R.id.v_middle_line);
        highLine = findViewById(R.id.v_high_line);

        // Each catalog group's first subject names the group, and that name decides where its
        // entries go and what background they get. Groups with other names add nothing.
        int n = SubjectCatalog.getGroupCount();
        for (int i = 0; i < n; i++)
        {
            ArrayList<Subject> subjects = SubjectCatalog.getGroup(i);
            int m = subjects.size();
            Subject majorSubj = subjects.get(0);
            int backgroundRes = R.color.part_item_backcolor;
            int subIndex;

            switch (majorSubj.getName())
            {
                case "국어":
                    subIndex = 0;
                    backgroundRes = android.R.color.white;
                    break;
                case "영어":
                    subIndex = 1;
                    backgroundRes = android.R.color.white;
                    break;
                case "한국사":
                    subIndex = 2;
                    backgroundRes = android.R.color.white;
                    break;
                case "수학":
                    subIndex = 3;
                    break;
                case "과학":
                    subIndex = 4;
                    break;
                case "제2외국어":
                    subIndex = 5;
                    break;
                case "사회":
                    subIndex = 6;
                    backgroundRes = android.R.color.white;
                    break;
                case "논술":
                    subIndex = 7;
                    backgroundRes = android.R.color.white;
                    break;
                case "상담/기타":
                    subIndex = 8;
                    backgroundRes = android.R.color.white;
                    break;
                default:
                    subIndex = -1;
                    break;
            }

            // 국어, 영어 and 한국사 contribute their major subject itself at fixed indices 0 to 2,
            // forming the first row. Inserting at index 1 or 2 needs that many items already in
            // the list, or add throws IndexOutOfBoundsException, so catalog group order matters.
            // The other groups append their sub-subjects in catalog order.
            switch (subIndex)
            {
                case 0: // 국어
                    items.add(0, new PartItem(majorSubj, true, true, backgroundRes));
                    break;
                case 1: // 영어
                    items.add(1, new PartItem(majorSubj, true, true, backgroundRes));
                    break;
                case 2: // 한국사
                    items.add(2, new PartItem(majorSubj, true, true, backgroundRes));
                    break;
                case 3: // 수학
                case 4: // 과학
                case 5: // 제2외국어
                    // Starts at j = 1 because index 0 is the major subject, which here serves only
                    // for the name check.
                    for (int j = 1; j < m; j++)
                    {
                        items.add(new PartItem(subjects.get(j), true, true, R.color.part_item_backcolor));
                    }
                    // Pads the group to a multiple of three cells with code-0 placeholders, so the
                    // next group starts on a new row. Example: m = 5 gives 4 sub-subjects and (5 -
                    // 1) % 3 = 1, so two placeholders make 6 cells; m = 3 gives 2 sub-subjects and
                    // one placeholder.
                    switch ((m - 1) % 3)
                    {
                        case 0: // 3의 배수. 아무것도 안하면 됨.
                            break;
                        case 1: // 1
                            items.add(new PartItem(SubjectCatalog.findSubjectByCode(0), true, true, R.color.part_item_backcolor));
                            items.add(new PartItem(SubjectCatalog.findSubjectByCode(0), true, true, R.color.part_item_backcolor));
                            break;
                        case 2: // 2
                            items.add(new PartItem(SubjectCatalog.findSubjectByCode(0), true, true, R.color.part_item_backcolor));
                            break;
                    }
                    break;
                case 6: // 사회
                case 7: // 논술
                case 8: // 상담/기타
                    // Same layout as above, but every cell, placeholders included, gets a white
                    // background.
                    for (int j = 1; j < m; j++)
                    {
                        items.add(new PartItem(subjects.get(j), true, true, android.R.color.white));
                    }
                    switch ((m - 1) % 3)
                    {
                        case 0: // 3의 배수. 아무것도 안하면 됨.
                            break;
                        case 1: // 1
                            items.add(new PartItem(SubjectCatalog.findSubjectByCode(0), true, true, android.R.color.white));
                            items.add(new PartItem(SubjectCatalog.findSubjectByCode(0), true, true, android.R.color.white));
                            break;
                        case 2: // 2
                            items.add(new PartItem(SubjectCatalog.findSubjectByCode(0), true, true, android.R.color.white));
                            break;
                    }
                    break;
            }
        }
        // These four must stay last and in this order: loadTab and the elementary and middle click
        // handlers find them by offset from the end.
        items.add(new PartItem(SubjectCatalog.findElementarySubject(101), true, true, android.R.color.white));
        items.add(new PartItem(SubjectCatalog.findElementarySubject(102), true, true, android.R.color.white));
        items.add(new PartItem(SubjectCatalog.findMiddleSchoolSubject(201), true, true, android.R.color.white));
        items.add(new PartItem(SubjectCatalog.findMiddleSchoolSubject(202), true, true, android.R.color.white));

        selectAllCheckBox = findViewById(R.id.cb_select_all);

        int[] profileSubjectList = null;
        // When present, only the subjects listed here stay enabled, and those all start selected.
        if (getIntent().hasExtra("intent_subject_select_list"))
        {
            // 있으면 사용. 이때 save 안함
            profileSubjectList = getIntent().getIntArrayExtra("intent_subject_select_list");
            shouldSave = false;
        }

        int[] selectedSubjectList = null;
        // This extra overrides only the selected flags, and it runs after the profile list, so a
        // subject disabled above can still start selected if it is listed here.
        if (getIntent().hasExtra("intent_subject_list"))
        {
            // 있으면 사용.
            selectedSubjectList = getIntent().getIntArrayExtra("intent_subject_list");
        }

        // 설정
        boolean allSelected = true;
        // Placeholders are skipped, so they keep enabled and selected true and never count against
        // allSelected here.
        for (PartItem item : items)
        {
            if (item.subject.equals(SubjectCatalog.findSubjectByCode(0)))
                continue;

            if (profileSubjectList != null)
            {
                boolean found = false;
                for (int i = 0; i < profileSubjectList.length; i++)
                {
                    if (item.subject.getCode() == profileSubjectList[i])
                    {
                        found = true;
                        break;
                    }
                }
                item.enabled = found;
                item.selected = found;
            }
            if (selectedSubjectList != null)
            {
                boolean found = false;
                for (int i = 0; i < selectedSubjectList.length; i++)
                {
                    if (item.subject.getCode() == selectedSubjectList[i])
                    {
                        found = true;
                        break;
                    }
                }
                item.selected = found;
            }

            // allSelected ends true only if every enabled real subject is selected; with neither
            // extra present every item stays selected and the box starts checked.
            if (item.enabled && !item.selected)
                allSelected = false;
        }

        highGrid = findViewById(R.id.gv_part_list);

        highAdapter = new PartAdapter(this);
        highAdapter.loadTab(2);
        highGrid.setAdapter(highAdapter);

        highGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The high slice starts at index 0 of the outer list, so the grid position maps
                // straight to it. Placeholders and disabled cells ignore taps.
                PartItem item = items.get(position);
                if (!item.enabled || item.subject.equals(SubjectCatalog.findSubjectByCode(0)))
                    return;
                item.selected = !item.selected;
                // Re-slicing and then notifyDataSetChanged rebinds the cells with the toggled
                // state; updateSelectAllCheckBox then syncs the box with the whole list.
                highAdapter.loadTab(2);
                highAdapter.notifyDataSetChanged();

                updateSelectAllCheckBox();
            }
        });

        elementaryGrid = findViewById(R.id.gv_part_list_elementary);

        elementaryAdapter = new PartAdapter(this);
        elementaryAdapter.loadTab(0);
        elementaryGrid.setAdapter(elementaryAdapter);

        elementaryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Elementary cells sit four from the end. With 13 items, position 1 maps to 13 - 4
                // + 1 = 10.
                PartItem item = items.get(items.size() - 4 + position);
                if (!item.enabled)
                    return;
                item.selected = !item.selected;
                elementaryAdapter.loadTab(0);
                elementaryAdapter.notifyDataSetChanged();

                updateSelectAllCheckBox();
            }
        });

        middleGrid = findViewById(R.id.gv_part_list_middle);

        middleAdapter = new PartAdapter(this);
        middleAdapter.loadTab(1);
        middleGrid.setAdapter(middleAdapter);

        middleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Middle cells are the last two, so position 0 maps to size - 2 and position 1 to
                // size - 1.
                PartItem item = items.get(items.size() - 2 + position);
                if (!item.enabled)
                    return;
                item.selected = !item.selected;
                middleAdapter.loadTab(1);
                middleAdapter.notifyDataSetChanged();

                updateSelectAllCheckBox();
            }
        });

        // Grade letter E opens the elementary tab, M the middle tab, and anything else the high
        // tab.
        int startingTab = 2;
        if (MemberSession.getInstance().getGradeLetter().equals("E"))
        {
            startingTab = 0;
        }
        else if (MemberSession.getInstance().getGradeLetter().equals("M"))
        {
            startingTab = 1;
        }
        // Must run after all three grids are looked up, because selectTab changes their
        // visibility.
        selectTab(startingTab);

        // Uses the value computed from the extras above; later changes go through
        // updateSelectAllCheckBox.
        selectAllCheckBox.setChecked(allSelected);

        selectAllCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The CheckBox has already toggled when this listener runs, so isChecked gives the
                // new state. Only enabled items follow it, placeholder cells included.
                for (int i = 0; i < items.size(); i++)
                {
                    PartItem item = items.get(i);
                    if (item.enabled)
                    {
                        item.selected = selectAllCheckBox.isChecked();
                    }
                }
                // All three adapters are refreshed because the change spans every tab. No loadTab
                // is needed, since the slices hold the same PartItem objects.
                highAdapter.notifyDataSetChanged();
                elementaryAdapter.notifyDataSetChanged();
                middleAdapter.notifyDataSetChanged();
            }
        });

        // Tab, close and save clicks go to this activity's onClick.
        elementaryTab.setOnClickListener(this);
        middleTab.setOnClickListener(this);
        highTab.setOnClickListener(this);

        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }
}
