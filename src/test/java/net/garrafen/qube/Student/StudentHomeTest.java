/*
 * Robolectric tests drive the student's own screens against the in-process QubeHost server. They
 * log in as seeded students and tap through views with the StudentJobs helpers, then check both
 * what the screen shows and what the server's store holds. The tall screen qualifier gives lists
 * enough height that their rows are laid out as child views, which the text-reading helpers can
 * then walk. Some tests seed the store before logging in; the banner test removes its extra banner
 * again in a finally block.
 */
package net.garrafen.qube.Student;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import net.garrafen.qube.MainActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeHost;
import net.garrafen.qube.R;
import net.garrafen.qube.chat.SubjectCatalog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static net.garrafen.qube.Student.StudentJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The student's own pages: the home, My Qube, the question list, the tickets and the ranking. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+h2000dp")
public class StudentHomeTest {
    @Before
    public void setUp() throws Exception {
        QubeHost.server();
        // Runs before every test, so each one starts from a reset session rather than from whoever
        // the previous test logged in as.
        MemberSession.resetSession(RuntimeEnvironment.getApplication());
    }

    /**
     * Throws if the id is missing or is not a TextView, which fails the test at the lookup rather
     * than at a later comparison.
     */
    private static String shownText(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Counts the adapter's items, not the laid-out children, so rows filtered in or out are
     * counted even when they are off-screen.
     */
    private static int rows(Activity list) {
        return ((androidx.recyclerview.widget.RecyclerView) list.findViewById(R.id.rv_question_list)).getAdapter().getItemCount();
    }

    @Test
    public void b01TheHomeShowsMyTicketsQuestionsMastersAndPostsAndWrites() throws Exception {
        Activity main = logIn("student1");
        String home = QubeHost.visibleText(main);
        assertTrue(home.contains("김민준") && home.contains("최수학") && home.contains("로그함수 한 번에 정리하기"));
        // The shown count must equal the sum of "left" over all ticket lots the server stores for
        // member 10001, as summed by serverTickets.
        assertEquals(String.valueOf(serverTickets("10001")), shownText(main, R.id.tv_s_ticket_count));
        tap(main.findViewById(R.id.iv_question_write));
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.rl_question_write_menu).getVisibility());
        tap(main.findViewById(R.id.rv_question_write_text));
        // tap only runs tasks already due, so the clock is advanced 600 ms to let a delayed tab
        // switch run before the tab is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // Tab 1 is the second tab, the one ll_btn_tab_02 opens.
        assertEquals(1, MainActivity.getCurrentTab());
    }

    @Test
    public void b03AQuestionDeletedAfterAReportIsAcknowledged() throws Exception {
        // The notice is stored before login so it is already waiting when the home screen loads
        // and asks for report notices.
        JSONObject notice = new JSONObject().put("mem_key", "10002").put("idx_no", "9001").put("str_txt", "이서연")
                .put("singo_str", "부적절한 내용").put("reg_dt", System.currentTimeMillis());
        QubeHost.server().store().list("singo_news").put(notice);
        Activity main = logIn("student2");
        android.app.Dialog deleted = dialog(main, QuestionDeleteDialog.class);
        assertTrue(text(deleted).contains("삭제 사유: 부적절한 내용"));
        tap(deleted.findViewById(R.id.bt_close));
        // The store keeps the very object put into its list, so closing the dialog is seen here as
        // "auth" set to true on the server side.
        assertTrue(notice.getBoolean("auth"));
        assertTrue(!deleted.isShowing());
    }

    @Test
    public void b09MyQubeTakesACommentAndAPhotoAndShowsStatsAndLikedPosts() throws Exception {
        Activity main = logIn("student2");
        tap(main, R.id.ll_btn_tab_03);
        tap(main.findViewById(R.id.ibtn_profile_edit));
        EditText comment = main.findViewById(R.id.et_profile_edit);
        comment.setText("영어 독해 연습 중");
        comment.onEditorAction(EditorInfo.IME_ACTION_NEXT);     // a keyboard's Next comes with no key event
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
        assertEquals("영어 독해 연습 중", QubeHost.server().store().member("10002").getString("Comment"));
        tap(main.findViewById(R.id.iv_profile_image));
        Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(1, gallery.getIntExtra("intent_gallery_select_max_count", 0));
        tab(main, 2).onActivityResult(256, Activity.RESULT_OK, new Intent().putExtra("intent_gallery_image_path_list", new String[]{photo()}));
        ShadowLooper.idleMainLooper();
        // The server replaces the local path with the address of an uploaded file, which contains
        // "/files/".
        assertTrue(QubeHost.server().store().member("10002").getString("MemberImage").contains("/files/"));
        tap(main.findViewById(R.id.tv_tab_statistic));
        assertTrue(text(tab(main, 2).getView()).contains("가장 많이 질문한 과목은 영어"));
        tap(main.findViewById(R.id.tv_tab_qcc));
        assertTrue(text(tab(main, 2).getView()).contains("로그함수 한 번에 정리하기"));
    }

    @Test
    public void myQubeBannersRotateOnlyWhileTheScreenIsShown() throws Exception {
        // A second banner is added so there are at least two pages to rotate between.
        JSONObject second = new JSONObject().put("Seq", "91").put("flg", "Q").put("ImageUrl", "").put("tabImageUrl", "")
                .put("Link", "https://example.org/q").put("LinkType", 2).put("AdvYn", "N");
        QubeHost.server().store().list("banners").put(second);
        try {
            org.robolectric.android.controller.ActivityController<MainActivity> shown =
                    org.robolectric.Robolectric.buildActivity(MainActivity.class, logIn("student2").getIntent()).setup();
            tap(shown.get(), R.id.ll_btn_tab_03);
            androidx.viewpager.widget.ViewPager banners = tab(shown.get(), 2).getView().findViewById(R.id.vp_event_banner);
            ((S_MyQubeFragment) tab(shown.get(), 2)).reloadAll();
            // Pausing before the banner list arrives checks that a late answer does not start
            // rotation on a screen that is no longer shown.
            shown.pause();      // the banner list answers after the screen has been left
            ShadowLooper.idleMainLooper();
            int first = banners.getCurrentItem();
            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
            // Three paused seconds leave the page where it was.
            assertEquals(first, banners.getCurrentItem());
            shown.resume();
            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
            // After resuming, the same three seconds advance the pager by exactly one page.
            assertEquals(first + 1, banners.getCurrentItem());
        } finally {
            // Removes the last banner, the one added above, even when an assertion fails, so later
            // tests see the seeded list.
            QubeHost.server().store().list("banners").remove(QubeHost.server().store().list("banners").length() - 1);
        }
    }

    @Test
    public void b10MyQuestionsAreSearchedAndFilteredByStateAndSubject() throws Exception {
        Activity main = logIn("student1");
        tap(main, R.id.ll_btn_tab_03);
        Activity list = tap(main, R.id.ll_btn_my_questions_count);
        ((EditText) list.findViewById(R.id.et_search_text)).setText("평행이동");
        tap(list.findViewById(R.id.ibtn_search));
        // The search narrows the student's questions to one row.
        assertEquals(1, rows(list));
        tap(list.findViewById(R.id.ll_btn_question_state));
        android.widget.PopupMenu states = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Menu item id 2 sets the state filter to waiting for an answer, under which this student
        // has no question.
        shadowOf(states).getOnMenuItemClickListener().onMenuItemClick(states.getMenu().findItem(2));
        ShadowLooper.idleMainLooper();
        assertEquals("0/답변 대기", rows(list) + "/" + shownText(list, R.id.tv_btn_question_state));
        // Item id 4 brings the one matching row back.
        shadowOf(states).getOnMenuItemClickListener().onMenuItemClick(states.getMenu().findItem(4));
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows(list));
        Activity parts = tap(list, R.id.ll_btn_question_filter);
        tap(parts.findViewById(R.id.cb_select_all));
        android.widget.GridView subjects = parts.findViewById(R.id.gv_part_list);
        subjects.performItemClick(null, 1, 1);
        subjects.performItemClick(null, 4, 4);
        tap(parts.findViewById(R.id.btn_save));
        // After toggling select-all and then clicking grid positions 1 and 4, exactly one subject
        // code, 11, remains in the result.
        assertEquals("[11]", java.util.Arrays.toString(shadowOf(parts).getResultIntent().getIntArrayExtra("intent_subject_list")));
        // The chooser's result is delivered to the list by hand with receiveResult, and the list
        // then reloads with the chosen subject.
        shadowOf(list).receiveResult(new Intent(list, S_ChoosePartActivity.class), Activity.RESULT_OK, shadowOf(parts).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows(list));
    }

    @Test
    public void b11TheTicketsLeftShowTheirExpiryDateAndDDay() throws Exception {
        Activity main = withTickets("student2");
        tap(main, R.id.ll_btn_tab_03);
        // The free tickets in this test expire 30 days from now, which gives the D-30 shown below.
        long expiry = System.currentTimeMillis() + 30 * 86400000L;
        assertEquals(MemberSession.getInstance().getTicketCount(main) + "Q/" + new java.text.SimpleDateFormat("yy/MM/dd").format(expiry) + "/D-30",
                shownText(main, R.id.tv_ticket_count) + "/" + shownText(main, R.id.tv_expried_date) + "/" + shownText(main, R.id.tv_expried_dday));
        String left = QubeHost.visibleText(tap(main, R.id.ll_btn_my_ticket_un_used));
        // The unused-ticket list writes the same date with dots instead of slashes.
        assertTrue(left.contains("스토어 리뷰 이벤트 무료 질문권\n1Q\n" + new java.text.SimpleDateFormat("yy.MM.dd").format(expiry)));
    }

    @Test
    public void b12TheTicketHistoryShowsWhereTicketsCameFromAndWent() throws Exception {
        Activity main = withTickets("student2");
        tap(main, R.id.ll_btn_tab_03);
        Activity used = tap(main, R.id.ll_btn_my_ticket_used);
        // The history's total must equal the count the session holds.
        assertEquals(MemberSession.getInstance().getTicketCount(main) + "Q", shownText(used, R.id.tv_table_01_total));
        assertTrue(QubeHost.visibleText(used).contains("친구 공유 이벤트 무료 질문권\n1Q"));
    }

    @Test
    public void theDDayCountsWholeDaysToTheEndOfTheExpiryDay() {
        MemberSession session = MemberSession.getInstance();
        session.setExpireDate(new java.util.Date());
        String today = session.getDDayText();
        session.setExpireDate(new java.util.Date(System.currentTimeMillis() - 86400000L));
        String yesterday = session.getDDayText();
        session.setNoExpireDate(true);
        // An expiry at the current moment still counts as today ("D-day"), one a day back shows an
        // empty string, and no expiry shows "-", so the joined result is "D-day||-".
        assertEquals("D-day||-", today + "|" + yesterday + "|" + session.getDDayText());
    }

    @Test
    public void b13TheRankingListsStudentsAndOpensTheirProfiles() throws Exception {
        Activity main = logIn("student2");
        tap(main, R.id.ll_btn_tab_03);
        tap(main.findViewById(R.id.tv_tab_statistic));
        tap(shown(tab(main, 2).getView(), R.id.tv_statistic_ranking));
        // The ranking is started from the fragment on the main screen, so it is followed from
        // main.
        Activity ranking = QubeHost.follow(main);
        // Each ranking row reads rank, name, grade, master and comment, one per line.
        assertTrue(QubeHost.visibleText(ranking).contains("1\n김민준\n고2\n정수학 선생님\n수학 열심히 공부 중!"));
        tap(((android.view.ViewGroup) ranking.findViewById(R.id.rv_student_list)).getChildAt(0));
        // Tapping the first row asks for the profile of member 10001.
        assertEquals("10001", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("intent_member_key"));
    }

    @Test
    public void subjectCatalogFindsSubjectsByGradeAndCodes() {
        String found = SubjectCatalog.findSubjectByText("5", "").getName() + SubjectCatalog.findSubjectByText("3", "11").getName()
                + SubjectCatalog.findSubjectByText("E", "12").getName() + SubjectCatalog.findSubjectByText("2", "14").getName()
                + SubjectCatalog.findSubjectByCodes(2, 21).getName() + SubjectCatalog.getSubjectForGradeE(102).getName()
                + SubjectCatalog.getSubjectForOtherGrade(201).getName();
        // The expected string is the seven subject names joined in call order; the first lookup
        // passes an empty code.
        assertEquals("영어한국지리이과상담미적분초등수학영재/경시수학중등수학", found);
    }
}
