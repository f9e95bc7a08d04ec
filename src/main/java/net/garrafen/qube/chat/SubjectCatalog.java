/*
 * Parses a subject catalog from a JSON response into static lists shared by the whole process and
 * answers lookups by code, parent code or id. The constructor clears and refills four lists: all
 * subjects in one flat list headed by a placeholder, the same subjects split into groups led by a
 * header entry, and separate elementary and middle-school lists, each with its own placeholder.
 * Every public static method reaches ensureLoaded, directly or through another method, and that
 * takes the lists from SubjectCatalog2 when no parse has succeeded. The searching lookups scan in
 * list order, return the first match and otherwise fall back to the placeholder at index 0.
 */
package net.garrafen.qube.chat;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.garrafen.qube.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubjectCatalog {

    /**
     * Placeholder with id 0 first, then each group's header followed by its children, in response
     * order.
     */
    private static ArrayList<Subject> allSubjects = new ArrayList<>();

    /**
     * One list per entry of "result"; index g holds the group whose header has id g + 1.
     */
    private static ArrayList<ArrayList<Subject>> subjectGroups = new ArrayList<>();

    /**
     * Each starts with a placeholder, id 100 and id 200, which lookups return when nothing
     * matches.
     */
    private static ArrayList<Subject> elementarySubjects = new ArrayList<>();
    private static ArrayList<Subject> middleSchoolSubjects = new ArrayList<>();

    /**
     * Set by a successful parse or by ensureLoaded; a failed parse leaves it false so the next
     * lookup falls back to SubjectCatalog2.
     */
    private static boolean loaded = false;

    public SubjectCatalog(String json) {
        // The lists are static, so building any instance replaces the data every caller sees;
        // clearing first keeps a second parse from appending to the first.
        allSubjects.clear();
        subjectGroups.clear();
        elementarySubjects.clear();
        middleSchoolSubjects.clear();

        // Maps a code to its color resource and its button background selector. Headers look up
        // their own code, while children and the school-level entries look up their parent code. A
        // code missing from the map makes get return null, the array access throws, and the catch
        // leaves loaded false.
        Map<Integer, int[]> colorMap = new HashMap<>();
        colorMap.put(-1, new int[]{-1, -1});
        colorMap.put(1, new int[]{R.color.subject_01, R.drawable.btn_subject_bg_01_selector});
        colorMap.put(2, new int[]{R.color.subject_02, R.drawable.btn_subject_bg_02_selector});
        colorMap.put(3, new int[]{R.color.subject_05, R.drawable.btn_subject_bg_05_selector});
        colorMap.put(4, new int[]{R.color.subject_06, R.drawable.btn_subject_bg_06_selector});
        colorMap.put(5, new int[]{R.color.subject_03, R.drawable.btn_subject_bg_03_selector});
        colorMap.put(6, new int[]{R.color.subject_08, R.drawable.btn_subject_bg_08_selector});
        colorMap.put(8, new int[]{R.color.subject_07, R.drawable.btn_subject_bg_07_selector});
        colorMap.put(9, new int[]{R.color.subject_04, R.drawable.btn_subject_bg_04_selector});
        colorMap.put(500, new int[]{R.color.subject_09, R.drawable.btn_subject_bg_09_selector});

        try {
            JSONObject resultJson = new JSONObject(json);
            // The payload sits under "d" as a JSON string, so it is parsed a second time.
            JSONObject responseJson = new JSONObject(resultJson.getString("d"));
            JSONArray primaryGroups = responseJson.getJSONArray("result");
            allSubjects.add(new Subject(0, "", -1, null, -1, -1, -1));
            elementarySubjects.add(new Subject(100, "", -1, null, -1, -1, -1));
            middleSchoolSubjects.add(new Subject(200, "", -1, null, -1, -1, -1));
            int primaryGroupCount = primaryGroups.length();
            // Child ids continue after the ids taken by the group headers
            int childSubjectHeaderIndexGlobal = primaryGroupCount + 1;
            // For example, two groups of three and two entries get header ids 1 and 2 and child
            // ids 3 and 4, then 5, since the child counter runs across groups.
            for (int primaryGroupIndex = 0; primaryGroupIndex < primaryGroupCount; primaryGroupIndex++) {
                JSONArray primaryGroup = primaryGroups.getJSONArray(primaryGroupIndex);
                ArrayList<Subject> group = new ArrayList<>();
                for (int i = 0; i < primaryGroup.length(); i++) {
                    JSONObject itemJson = primaryGroup.getJSONObject(i);
                    // The first entry of each inner array is the group header and takes its colors
                    // from its own code.
                    if (i == 0) {
                        group.add(new Subject(primaryGroupIndex + 1, itemJson.getString("name"), itemJson.getInt("code"), itemJson.getString("pname"), itemJson.getInt("pcode"), colorMap.get(itemJson.getInt("code"))[0], colorMap.get(itemJson.getInt("code"))[1]));
                    } else {
                        group.add(new Subject(childSubjectHeaderIndexGlobal, itemJson.getString("name"), itemJson.getInt("code"), itemJson.getString("pname"), itemJson.getInt("pcode"), colorMap.get(itemJson.getInt("pcode"))[0], colorMap.get(itemJson.getInt("pcode"))[1]));
                        childSubjectHeaderIndexGlobal++;
                    }
                }
                subjectGroups.add(group);
                allSubjects.addAll(group);
            }
            JSONArray elementarySubjectGroups = responseJson.getJSONArray("resultB");
            int elemGroupCount = elementarySubjectGroups.length();
            for (int elemGroupIdx = 0; elemGroupIdx < elemGroupCount; elemGroupIdx++) {
                JSONArray elemGroup = elementarySubjectGroups.getJSONArray(elemGroupIdx);
                for (int i = 0; i < elemGroup.length(); i++) {
                    JSONObject itemJson = elemGroup.getJSONObject(i);
                    // Ids start at 101 and continue across elementary groups, so each one is
                    // unique.
                    elementarySubjects.add(new Subject(elementarySubjects.size() + 100, itemJson.getString("name"), itemJson.getInt("code"), itemJson.getString("pname"), itemJson.getInt("pcode"), colorMap.get(itemJson.getInt("pcode"))[0], colorMap.get(itemJson.getInt("pcode"))[1]));
                }
            }
            JSONArray middleSchoolSubjectGroups = responseJson.getJSONArray("resultC");
            int midGroupCount = middleSchoolSubjectGroups.length();
            for (int midGroupIdx = 0; midGroupIdx < midGroupCount; midGroupIdx++) {
                JSONArray midGroup = middleSchoolSubjectGroups.getJSONArray(midGroupIdx);
                for (int i = 0; i < midGroup.length(); i++) {
                    JSONObject itemJson = midGroup.getJSONObject(i);
                    // Unlike the elementary ids, these restart at 201 for each inner array, so
                    // with more than one array ids repeat and id lookups return the earliest
                    // entry.
                    middleSchoolSubjects.add(new Subject(i + 201, itemJson.getString("name"), itemJson.getInt("code"), itemJson.getString("pname"), itemJson.getInt("pcode"), colorMap.get(itemJson.getInt("pcode"))[0], colorMap.get(itemJson.getInt("pcode"))[1]));
                }
            }
            loaded = true;
        } catch(Exception ex) {
            // Whatever was added before the failure stays, but with loaded false the next lookup
            // replaces all four lists through ensureLoaded.
            loaded = false;
            Log.e("QSUBJECT", ex.toString());
        }
    }

    public static ArrayList<Subject> getLastGroupSubjects() {
        ArrayList<Subject> subjects = new ArrayList<>();
        // Needs at least one group, since with none getGroup(-1) throws; starting at index 1 skips
        // the header, so only the last group's children are returned.
        int subjectCount = getGroup(getGroupCount() - 1).size();
        for (int subjectIndex = 1; subjectIndex < subjectCount; subjectIndex++) {
            subjects.add(getGroup(getGroupCount() - 1).get(subjectIndex));
        }
        return subjects;
    }

    public static Subject findSubjectByCode(int subjectCode) {
        ensureLoaded();
        int subjectCount = allSubjects.size();
        // The first entry with that code wins; with no match the placeholder with id 0 and code -1
        // comes back.
        for (int subjectIndex = 0; subjectIndex < subjectCount; subjectIndex++) {
            Subject subject = allSubjects.get(subjectIndex);
            if (subject.getCode() == subjectCode) {
                return subject;
            }
        }
        return allSubjects.get(0);
    }

    public static Subject findSubjectByCodes(int groupCode, int itemCode) {
        ensureLoaded();
        // Group 2 with items 21 or 22 searches the elementary list, and items 23 or 24 search the
        // middle-school list, both by code.
        if (groupCode == 2 && itemCode == 21 || groupCode == 2 && itemCode == 22) {
            int subjectCount = elementarySubjects.size();
            for (int subjectIndex = 0; subjectIndex < subjectCount; subjectIndex++) {
                Subject subject = elementarySubjects.get(subjectIndex);
                if (itemCode == subject.getCode()) {
                    return subject;
                }
            }
            // An elementary code that is not found returns the elementary placeholder with id 100,
            // not the general one.
            return elementarySubjects.get(0);
        } else if (groupCode == 2 && itemCode == 23 || groupCode == 2 && itemCode == 24) {
            int subjectCount = middleSchoolSubjects.size();
            for (int subjectIndex = 0; subjectIndex < subjectCount; subjectIndex++) {
                Subject subject = middleSchoolSubjects.get(subjectIndex);
                if (itemCode == subject.getCode()) {
                    return subject;
                }
            }
            return middleSchoolSubjects.get(0);
        }
        int subjectCount = allSubjects.size();
        // For example, (5, 0) returns the first entry with code 5, while (5, 7) needs an entry
        // whose parent code is 5 and whose code is 7; group 2 with items other than 21 to 24 also
        // lands here.
        for (int subjectIndex = 0; subjectIndex < subjectCount; subjectIndex++) {
            Subject subject = allSubjects.get(subjectIndex);
            // Item 0 selects the entry whose code equals the group code. Other items match on both
            // parent code and code.
            if (groupCode == subject.getCode() && itemCode == 0) {
                return subject;
            }
            if (groupCode == subject.getParentCode() && itemCode == subject.getCode()) {
                return subject;
            }
        }
        return allSubjects.get(0);
    }

    public static Subject findSubjectByText(String groupCodeStr, String itemId) {
        // Both strings are trimmed, so null for either throws here, and text that is not a number
        // throws NumberFormatException from parseInt.
        groupCodeStr = groupCodeStr.trim();
        itemId = itemId.trim();
        int code = 0;
        // The letter group "E" becomes code 500 before parsing.
        if (groupCodeStr.equals("E")) {
            groupCodeStr = "500";
        }
        int group = Integer.parseInt(groupCodeStr);
        // An empty item keeps code 0, which findSubjectByCodes reads as a request for the entry
        // whose code is the group code; for example ("E", "") looks up code 500 with item 0.
        if (!TextUtils.isEmpty(itemId)) {
            code = Integer.parseInt(itemId);
        }
        return findSubjectByCodes(group, code);
    }

    public static int getGroupCount() {
        ensureLoaded();
        // Counts only the groups from "result"; the elementary and middle-school lists are not
        // part of it.
        return subjectGroups.size();
    }

    /**
     * Elementary subject by the catalog id its callers pass, such as 101, or the list's placeholder.
     */
    public static Subject findElementarySubject(int subjectCode) {
        ensureLoaded();
        int subjectCount = elementarySubjects.size();
        for (int subjectIndex = 0; subjectIndex < subjectCount; subjectIndex++) {
            Subject subject = elementarySubjects.get(subjectIndex);
            // Matches on id, not code, whereas findSubjectByCodes searches this same list by code.
            if (subject.getId() == subjectCode) {
                return subject;
            }
        }
        return elementarySubjects.get(0);
    }

    /**
     * Middle-school subject by the catalog id its callers pass, such as 201, or the list's
     * placeholder.
     */
    public static Subject findMiddleSchoolSubject(int subjectCode) {
        ensureLoaded();
        int subjectCount = middleSchoolSubjects.size();
        for (int subjectIndex = 0; subjectIndex < subjectCount; subjectIndex++) {
            Subject subject = middleSchoolSubjects.get(subjectIndex);
            if (subject.getId() == subjectCode) {
                return subject;
            }
        }
        return middleSchoolSubjects.get(0);
    }

    /**
     * Elementary (grade "E") subject with the given id, such as 101, or the list's placeholder when
     * no entry has it.
     */
    public static Subject getSubjectForGradeE(int subjectId) {
        ensureLoaded();
        for (Subject subject : elementarySubjects) {
            if (subject.getId() == subjectId) {
                return subject;
            }
        }
        return elementarySubjects.get(0);
    }

    /**
     * Middle-school subject (every grade but "E") with the given id, such as 201, or the list's
     * placeholder when no entry has it.
     */
    public static Subject getSubjectForOtherGrade(int subjectId) {
        ensureLoaded();
        for (Subject subject : middleSchoolSubjects) {
            if (subject.getId() == subjectId) {
                return subject;
            }
        }
        return middleSchoolSubjects.get(0);
    }

    /**
     * Unless a parse has succeeded, constructs SubjectCatalog2 and replaces all four lists with
     * the ones its static getters return, then sets loaded so later calls skip this.
     */
    private static void ensureLoaded() {
        if (!loaded) {
            new SubjectCatalog2();
            allSubjects = SubjectCatalog2.getSubjects();
            subjectGroups = SubjectCatalog2.getSubjectGroups();
            elementarySubjects = SubjectCatalog2.getElementarySubjects();
            middleSchoolSubjects = SubjectCatalog2.getMiddleSchoolSubjects();
            loaded = true;
        }
    }

    public static ArrayList<Subject> getGroup(int groupNumber) {
        ensureLoaded();
        // Zero-based, so group g has header id g + 1; an index outside 0 to getGroupCount() - 1
        // throws.
        return subjectGroups.get(groupNumber);
    }
}
