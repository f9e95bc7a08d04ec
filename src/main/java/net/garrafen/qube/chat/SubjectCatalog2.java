/*
 * Builds a fixed catalog of chat subjects in static lists that the constructor fills and the
 * static getters hand out. Nothing is filled until an instance is constructed, so before that
 * every getter returns an empty list. Each construction clears and rebuilds the lists, so building
 * the catalog again never duplicates entries. The getters return the live lists, so a reference
 * taken earlier sees the rebuilt contents, and one caller's edits change what every other caller
 * reads. The flat list holds a blank placeholder followed by every group in order, while the
 * elementary and middle-school lists stay separate and never enter the groups.
 */
package net.garrafen.qube.chat;

import java.util.ArrayList;

import net.garrafen.qube.R;

public class SubjectCatalog2 {

	/**
	 * Flat list with the placeholder at index 0, then each group's head and children in insertion
	 * order. An item's index is not its first argument: index 2 holds first argument 2, but index
	 * 3 holds the item whose first argument is 10.
	 */
	private static ArrayList<Subject> subjects			= new ArrayList<Subject>();
	/**
	 * One inner list per group, nine in all, each starting with its head item; the placeholder is
	 * in none of them.
	 */
	private static ArrayList<ArrayList<Subject>> subjectGroups = new ArrayList<ArrayList<Subject>>();
	
	/**
	 * Rebuilt by the constructor with its own blank placeholder first, and never added to subjects
	 * or subjectGroups.
	 */
	private static ArrayList<Subject> elementarySubjects = new ArrayList<Subject>();
	private static ArrayList<Subject> middleSchoolSubjects = new ArrayList<Subject>();
	
	
	/**
	 * Works only through side effects on the shared static lists, so the instance itself holds no
	 * data.
	 */
	public SubjectCatalog2() {
		
		// Clearing first keeps a second construction from appending another copy of every group.
		subjects.clear();
		subjectGroups.clear();
		
		{
			// Blank entry with -1 and null in place of real values, added before any group so that
			// index 0 never holds a real subject.
			subjects.add(new Subject(0, "", -1, null, -1, -1, -1));
		}
		
		{
			// Each block builds one group, adds it to subjectGroups, then appends the same Subject
			// objects to subjects, so both lists share the same instances.
			ArrayList<Subject> group_01 = new ArrayList<Subject>();
			
			group_01.add(new Subject(1, "국어", 1, null, -1, R.color.subject_01, R.drawable.btn_subject_bg_01_selector));
			
			subjectGroups.add(group_01);
			subjects.addAll(group_01);
		}
		
		{
			ArrayList<Subject> group_02 = new ArrayList<Subject>();
			
			group_02.add(new Subject(2, "수학", 2, null, -1, R.color.subject_02, R.drawable.btn_subject_bg_02_selector));
			// Child rows put the head's second and third arguments (here "수학" and 2) in their
			// fourth and fifth positions, while the head passes null and -1 there. Keep that
			// pairing when adding children.
			group_02.add(new Subject(10, "고등수학", 17, "수학", 2, R.color.subject_02, R.drawable.btn_subject_bg_02_selector));
			group_02.add(new Subject(11, "수학I", 11, "수학", 2, R.color.subject_02, R.drawable.btn_subject_bg_02_selector));
			group_02.add(new Subject(12, "수학II", 12, "수학", 2, R.color.subject_02, R.drawable.btn_subject_bg_02_selector));
			// Third arguments do not follow first-argument order within a group (14 here, 13 on
			// the next row), and values such as 11 repeat across groups, so they are not unique
			// across the catalog.
			group_02.add(new Subject(13, "미적분", 14, "수학", 2, R.color.subject_02, R.drawable.btn_subject_bg_02_selector));
			group_02.add(new Subject(14, "확률과통계", 13, "수학", 2, R.color.subject_02, R.drawable.btn_subject_bg_02_selector));
			group_02.add(new Subject(15, "기하", 16, "수학", 2, R.color.subject_02, R.drawable.btn_subject_bg_02_selector));
			
			subjectGroups.add(group_02);
			subjects.addAll(group_02);
		}
		
		{
			ArrayList<Subject> group_03 = new ArrayList<Subject>();
			
			group_03.add(new Subject(3, "영어", 5, null, -1, R.color.subject_03, R.drawable.btn_subject_bg_03_selector));
			
			subjectGroups.add(group_03);
			subjects.addAll(group_03);
		}
		
		{
			ArrayList<Subject> group_04 = new ArrayList<Subject>();
			
			group_04.add(new Subject(4, "한국사", 9, null, -1, R.color.subject_04, R.drawable.btn_subject_bg_04_selector));
			
			subjectGroups.add(group_04);
			subjects.addAll(group_04);
		}
		
		{
			ArrayList<Subject> group_05 = new ArrayList<Subject>();
			
			group_05.add(new Subject(5, "사회", 3, null, -1, R.color.subject_05, R.drawable.btn_subject_bg_05_selector));
			group_05.add(new Subject(16, "한국지리", 11, "사회", 3, R.color.subject_05, R.drawable.btn_subject_bg_05_selector));
			group_05.add(new Subject(17, "세계지리", 12, "사회", 3, R.color.subject_05, R.drawable.btn_subject_bg_05_selector));
			group_05.add(new Subject(18, "동아시아사", 13, "사회", 3, R.color.subject_05, R.drawable.btn_subject_bg_05_selector));
			group_05.add(new Subject(19, "세계사", 14, "사회", 3, R.color.subject_05, R.drawable.btn_subject_bg_05_selector));
			group_05.add(new Subject(20, "생활과윤리", 15, "사회", 3, R.color.subject_05, R.drawable.btn_subject_bg_05_selector));
			group_05.add(new Subject(21, "사회문화", 16, "사회", 3, R.color.subject_05, R.drawable.btn_subject_bg_05_selector));
			group_05.add(new Subject(22, "윤리와사상", 17, "사회", 3, R.color.subject_05, R.drawable.btn_subject_bg_05_selector));
			group_05.add(new Subject(23, "정치와법", 18, "사회", 3, R.color.subject_05, R.drawable.btn_subject_bg_05_selector));
			group_05.add(new Subject(24, "경제", 19, "사회", 3, R.color.subject_05, R.drawable.btn_subject_bg_05_selector));
			group_05.add(new Subject(25, "통합사회", 10, "사회", 3, R.color.subject_05, R.drawable.btn_subject_bg_05_selector));
			
			subjectGroups.add(group_05);
			subjects.addAll(group_05);
		}
		
		{
			ArrayList<Subject> group_06 = new ArrayList<Subject>();
			
			group_06.add(new Subject(6, "과학", 4, null, -1, R.color.subject_06, R.drawable.btn_subject_bg_06_selector));
			group_06.add(new Subject(26, "물리학I", 11, "과학", 4, R.color.subject_06, R.drawable.btn_subject_bg_06_selector));
			group_06.add(new Subject(27, "물리학II", 12, "과학", 4, R.color.subject_06, R.drawable.btn_subject_bg_06_selector));
			group_06.add(new Subject(28, "화학I", 13, "과학", 4, R.color.subject_06, R.drawable.btn_subject_bg_06_selector));
			group_06.add(new Subject(29, "화학II", 14, "과학", 4, R.color.subject_06, R.drawable.btn_subject_bg_06_selector));
			group_06.add(new Subject(30, "생명과학I", 15, "과학", 4, R.color.subject_06, R.drawable.btn_subject_bg_06_selector));
			group_06.add(new Subject(31, "생명과학II", 16, "과학", 4, R.color.subject_06, R.drawable.btn_subject_bg_06_selector));
			group_06.add(new Subject(32, "지구과학I", 17, "과학", 4, R.color.subject_06, R.drawable.btn_subject_bg_06_selector));
			group_06.add(new Subject(33, "지구과학II", 18, "과학", 4, R.color.subject_06, R.drawable.btn_subject_bg_06_selector));
			group_06.add(new Subject(34, "통합과학", 19, "과학", 4, R.color.subject_06, R.drawable.btn_subject_bg_06_selector));
			
			subjectGroups.add(group_06);
			subjects.addAll(group_06);
		}
		
		{
			ArrayList<Subject> group_07 = new ArrayList<Subject>();
			
			group_07.add(new Subject(7, "논술", 8, null, -1, R.color.subject_07, R.drawable.btn_subject_bg_07_selector));
			group_07.add(new Subject(35, "언어논술", 11, "논술", 8, R.color.subject_07, R.drawable.btn_subject_bg_07_selector));
			group_07.add(new Subject(36, "수리논술", 12, "논술", 8, R.color.subject_07, R.drawable.btn_subject_bg_07_selector));
			group_07.add(new Subject(37, "과학논술", 13, "논술", 8, R.color.subject_07, R.drawable.btn_subject_bg_07_selector));
			
			subjectGroups.add(group_07);
			subjects.addAll(group_07);
		}
		
		{
			ArrayList<Subject> group_08 = new ArrayList<Subject>();
			
			group_08.add(new Subject(8, "제2외국어", 6, null, -1, R.color.subject_08, R.drawable.btn_subject_bg_08_selector));
			group_08.add(new Subject(38, "아랍어", 11, "제2외국어", 6, R.color.subject_08, R.drawable.btn_subject_bg_08_selector));
			group_08.add(new Subject(39, "일본어", 12, "제2외국어", 6, R.color.subject_08, R.drawable.btn_subject_bg_08_selector));
			group_08.add(new Subject(40, "중국어", 13, "제2외국어", 6, R.color.subject_08, R.drawable.btn_subject_bg_08_selector));
			group_08.add(new Subject(41, "독일어", 14, "제2외국어", 6, R.color.subject_08, R.drawable.btn_subject_bg_08_selector));
			group_08.add(new Subject(42, "프랑스어", 15, "제2외국어", 6, R.color.subject_08, R.drawable.btn_subject_bg_08_selector));
			group_08.add(new Subject(43, "스페인어", 16, "제2외국어", 6, R.color.subject_08, R.drawable.btn_subject_bg_08_selector));
			group_08.add(new Subject(44, "한문", 17, "제2외국어", 6, R.color.subject_08, R.drawable.btn_subject_bg_08_selector));
			group_08.add(new Subject(45, "베트남어", 18, "제2외국어", 6, R.color.subject_08, R.drawable.btn_subject_bg_08_selector));
			group_08.add(new Subject(46, "러시아어", 19, "제2외국어", 6, R.color.subject_08, R.drawable.btn_subject_bg_08_selector));
			
			subjectGroups.add(group_08);
			subjects.addAll(group_08);
		}
		
		{
			ArrayList<Subject> group_09 = new ArrayList<Subject>();
			
			// This head's third argument, 500, is repeated by its three children in their fifth
			// position, following the same pattern as the other groups.
			group_09.add(new Subject(9, "상담/기타", 500, null, -1, R.color.subject_09, R.drawable.btn_subject_bg_09_selector));
			group_09.add(new Subject(47, "문과상담", 11, "상담/기타", 500, R.color.subject_09, R.drawable.btn_subject_bg_09_selector));
			group_09.add(new Subject(48, "이과상담", 12, "상담/기타", 500, R.color.subject_09, R.drawable.btn_subject_bg_09_selector));
			group_09.add(new Subject(49, "기타상담", 13, "상담/기타", 500, R.color.subject_09, R.drawable.btn_subject_bg_09_selector));
			
			subjectGroups.add(group_09);
			subjects.addAll(group_09);
		}
		
		{
			// Cleared separately because the clears at the top of the constructor cover only
			// subjects and subjectGroups.
			elementarySubjects.clear();
			
			// Placeholder with first argument 100 mirrors the 0 entry in subjects. The two real
			// items reuse the second group's colour, selector and parent pairing ("수학", 2).
			elementarySubjects.add(new Subject(100, "", -1, null, -1, -1, -1));
			elementarySubjects.add(new Subject(101, "초등수학", 21, "수학", 2, R.color.subject_02, R.drawable.btn_subject_bg_02_selector));
			elementarySubjects.add(new Subject(102, "영재/경시수학", 22, "수학", 2, R.color.subject_02, R.drawable.btn_subject_bg_02_selector));
		}
		
		{
			middleSchoolSubjects.clear();
			
			// Same layout as the elementary list, with first arguments starting at 200.
			middleSchoolSubjects.add(new Subject(200, "", -1, null, -1, -1, -1));
			middleSchoolSubjects.add(new Subject(201, "중등수학", 23, "수학", 2, R.color.subject_02, R.drawable.btn_subject_bg_02_selector));
			middleSchoolSubjects.add(new Subject(202, "특목/경시수학", 24, "수학", 2, R.color.subject_02, R.drawable.btn_subject_bg_02_selector));
		}
		
	}
	
	/**
	 * Returns the live shared list, not a copy, and it stays empty until the constructor has run
	 * once.
	 */
	public static ArrayList<Subject> getSubjects() {
		return subjects;
	}
	
	public static ArrayList<Subject> getElementarySubjects() {
		return elementarySubjects;
	}
	
	public static ArrayList<Subject> getMiddleSchoolSubjects() {
		return middleSchoolSubjects;
	}
	
	/**
	 * Live list of groups; position 0 holds the group whose head has first argument 1.
	 */
	public static ArrayList<ArrayList<Subject>> getSubjectGroups() {
		return subjectGroups;
	}
}
