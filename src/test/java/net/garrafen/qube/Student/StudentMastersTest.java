/*
 * Robolectric tests cover how a student deals with other members, checking each change both on
 * screen and in the server's store. They cover the master list and its profiles, blocking, other
 * students' profiles, settings, the public question board and its privacy rules. Lists only record
 * a start request when tapped, so several screens are built from started() with Robolectric rather
 * than followed. Every test begins from a reset session, and a very tall screen keeps long lists
 * laid out in full.
 */
package net.garrafen.qube.Student;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import net.garrafen.qube.MainActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeHost;
import net.garrafen.qube.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static net.garrafen.qube.Student.StudentJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The student and the others: masters, their profiles, blocks, other students, settings, the question board. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+h4000dp")
public class StudentMastersTest {
    @Before
    public void setUp() throws Exception {
        QubeHost.server();
        // Each test starts from a reset session, whichever student the previous test logged in as.
        MemberSession.resetSession(RuntimeEnvironment.getApplication());
    }

    private static ViewGroup masters(Activity main) {
        // The fourth tab holds the master list; its fragment is position 3 of the pager.
        tap(main, R.id.ll_btn_tab_04);
        return tab(main, 3).getView().findViewById(R.id.rv_master_list);
    }

    /** Taps a master of the list and opens his profile as the list asks for it. */
    private static Activity profile(ViewGroup masters, String name) {
        tap(row(masters, name));
        // The tap only records the start request, so the profile is built from that intent and run
        // through its lifecycle here.
        return Robolectric.buildActivity(S_MasterViewActivity.class, started()).setup().get();
    }

    @Test
    public void b14MastersAreBrowsedAndMarkedAsMyMaster() throws Exception {
        Activity main = logIn("student2");
        ViewGroup masters = masters(main);
        assertTrue(text(masters).contains("최수학") && text(masters).contains("정영어"));
        tap(row(masters, "정영어").findViewById(R.id.ibtn_profile_heart));
        // The heart writes the master's key into the member's my_masters list on the server; the
        // second tap below empties it again.
        assertEquals("[\"20002\"]", QubeHost.server().store().member("10002").get("my_masters").toString());
        tap(main.findViewById(R.id.tv_btn_my_master));
        assertTrue(text(main.findViewById(R.id.rv_my_master_thumb_list)).contains("정영어"));
        tap(row(masters, "정영어").findViewById(R.id.ibtn_profile_heart));
        assertEquals("[]", QubeHost.server().store().member("10002").get("my_masters").toString());
        tap(main.findViewById(R.id.iv_rank_info));
        // The rank info icon shows RankDialog as a dialog fragment on the main screen.
        assertTrue(dialog(main, RankDialog.class) != null);
    }

    @Test
    public void b15AMastersProfileShowsSubjectsAnswersAndPostsAndPicksHimAsRecipient() throws Exception {
        Activity main = logIn("student2");
        ViewGroup masters = masters(main);
        Activity english = profile(masters, "정영어");
        assertTrue(QubeHost.visibleText(english).contains("영어\n"));
        tap(english.findViewById(R.id.tv_btn_master_talk));
        // The English master cannot be asked now, so the dialog's first line is the
        // not-available-now message.
        assertTrue(english.getResources().getString(R.string.activity_s_master_view_impossible_time).equals(text(dialog()).split("\n")[0]));
        Activity math = profile(masters, "최수학");
        assertTrue(QubeHost.visibleText(math).contains("수학I\n수학II") && QubeHost.visibleText(math).contains("로그함수 한 번에 정리하기"));
        tap(math.findViewById(R.id.tv_master_answer_more));
        Activity answers = Robolectric.buildActivity(S_MasterAnswerActivity.class, started()).setup().get();
        assertTrue(QubeHost.visibleText(answers).contains("수학I"));
        // Stands in for the request the main screen makes when it opens a master's profile, so the
        // profile's result can be delivered back to it.
        Intent asked = new Intent(main, S_MasterViewActivity.class).putExtra("intent_member_key", "20001");
        tap(math.findViewById(R.id.tv_btn_master_talk));
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, shadowOf(math).getResultIntent());
        // After the result arrives, the session's birthDate field holds the picked master's key
        // and the main screen has moved to tab 1, where questions are written.
        assertEquals("20001/1", MemberSession.getInstance().birthDate + "/" + MainActivity.getCurrentTab());
    }

    @Test
    public void b16ABlockedMasterIsListedAndUnblocked() throws Exception {
        Activity main = logIn("student2");
        Activity english = profile(masters(main), "정영어");
        tap(english.findViewById(R.id.tv_btn_master_block));
        // Blocking writes the master's key into the member's bans on the server.
        assertTrue(QubeHost.server().store().member("10002").getJSONArray("bans").toString().contains("20002"));
        Activity blocked = tap(main, R.id.tv_btn_block_master);
        assertTrue(QubeHost.visibleText(blocked).contains("정영어"));
        // shown() picks the unblock button that is actually visible, skipping hidden copies with
        // the same id.
        tap(shown(blocked.getWindow().getDecorView(), R.id.tv_btn_unblock));
        assertEquals("[]", QubeHost.server().store().member("10002").getJSONArray("bans").toString());
        // With the only blocked master released, the list falls back to its empty message.
        assertTrue(QubeHost.visibleText(blocked).contains("마스터가 없습니다"));
    }

    @Test
    public void b17AnotherStudentsProfileShowsHisMastersAndQuestions() throws Exception {
        Activity main = logIn("student2");
        tap(main, R.id.ll_btn_tab_03);
        tap(main.findViewById(R.id.tv_tab_statistic));
        tap(shown(tab(main, 2).getView(), R.id.tv_statistic_ranking));
        Activity ranking = QubeHost.follow(main);
        tap(row(ranking.findViewById(R.id.rv_student_list), "김민준"));
        Activity other = QubeHost.follow(ranking);
        String shown = QubeHost.visibleText(other);
        assertTrue(shown.contains("수학 열심히 공부 중!") && shown.contains("서울대학교 수학교육과 최수학"));
        tap(other.findViewById(R.id.tv_tab_question));
        // Switching to the question tab lists that student's questions by subject line.
        assertTrue(QubeHost.visibleText(other).contains("수학 | 수학I"));
        tap(row(other.findViewById(R.id.rv_question_list), "수학 | 수학I"));
        assertEquals("5001", started().getStringExtra("intent_question_key"));
    }

    @Test
    public void b18TheSettingsOpenTheJoinScreensToEditAndSave() throws Exception {
        Activity main = logIn("student1");
        tap(main, R.id.ll_btn_tab_03);
        Activity settings = tap(main, R.id.ll_btn_setting);
        // Each settings button leads to the same screen used at sign-up, checked by the type of
        // the activity it starts.
        assertTrue(tap(settings, R.id.btn_setting_year_type) instanceof S_SettingYearTypeActivity);
        assertTrue(tap(settings, R.id.btn_setting_grade) instanceof S_SettingGradeActivity);
        Activity teachers = tap(settings, R.id.btn_setting_master);
        assertEquals(android.view.View.VISIBLE, teachers.findViewById(R.id.btn_confirm).getVisibility());
        tap(teachers.findViewById(R.id.btn_confirm));
        assertTrue(teachers.isFinishing());
        // Confirming saves the member's teacher choices, including T001, on the server and closes
        // the screen.
        assertTrue(QubeHost.server().store().member("10001").getJSONArray("specials").toString().contains("T001"));
    }

    /** Taps the row of the board that shows this text. */
    private static void open(Activity board, String shownText) {
        android.widget.ListView list = board.findViewById(R.id.lv_question_list);
        android.view.View row = row(list, shownText);
        // The ListView's click listener works by position, so the row's adapter position is looked
        // up rather than assumed.
        list.performItemClick(row, list.getPositionForView(row), 0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private static Activity board(Activity main) {
        // Built directly with an explicit intent, so the board does not depend on a path through
        // the tabs.
        return Robolectric.buildActivity(S_QuestionActivity.class, new Intent(main, S_QuestionActivity.class)).setup().get();
    }

    @Test
    public void b20TheQuestionBoardIsSearchedAndOpensAQuestion() throws Exception {
        Activity board = board(logIn("student1"));
        ((android.widget.EditText) board.findViewById(R.id.et_search_text)).setText("관계대명사");
        tap(board.findViewById(R.id.ibtn_search));
        String shown = QubeHost.visibleText(board);
        // The search keeps only the matching question, so the other student's post disappears.
        assertTrue(shown.contains("이서연") && !shown.contains("김민준"));
        open(board, "이서연");
        assertEquals("5002", started().getStringExtra("intent_question_key"));
    }

    @Test
    public void privateQuestionsAndOthersImagesNeedThePaymentFlag() throws Exception {
        // Sending a question costs a ticket, so the student gets the free event tickets first if
        // he has none.
        Activity main = withTickets("student1");
        Activity chat = send(Robolectric.buildActivity(S_QuestionSendActivity.class, new Intent(main, S_QuestionSendActivity.class)
                .putExtra("intent_question_image_path_list", new String[]{photo()})).setup().get(), "그래프 사진 질문", R.id.btn_step_03_01);
        String key = chat.getIntent().getStringExtra("intent_question_key");
        tap(shown(chat.findViewById(R.id.rv_chat_list), R.id.fl_chat_image_frame));
        // The author's own image opens the image viewer.
        assertEquals(net.garrafen.qube.Media.ImageViewActivity.class.getName(), started().getComponent().getClassName());
        MemberSession.resetSession(main);
        // With the flag set to "N" on the server, the question becomes private to everyone but its
        // author.
        QubeHost.server().store().question(key).put("PubYN", "N");
        Activity board = board(logIn("student2"));
        open(board, board.getString(R.string.q_private));
        // Another student opening the private row gets only the author-only message and a confirm
        // button.
        assertEquals("질문 작성자만 확인이 가능합니다.\n확인\n", text(dialog()));
        QubeHost.server().store().question(key).put("PubYN", "Y");
        Activity other = Robolectric.buildActivity(S_QuestionChatActivity.class, new Intent(board, S_QuestionChatActivity.class).putExtra("intent_question_key", key)).setup().get();
        tap(shown(other.findViewById(R.id.rv_chat_list), R.id.fl_chat_image_frame));
        // Even once public, another student's image opens nothing without the payment flag.
        assertEquals(null, started());
        MemberSession.resetSession(main);
        logIn("student1");
        chat = Robolectric.buildActivity(S_QuestionChatActivity.class, new Intent(main, S_QuestionChatActivity.class).putExtra("intent_question_key", key)).setup().get();
        tap(chat.findViewById(R.id.ibtn_delete));
        press(R.id.bt_positive);
        // The author's delete marks the question on the server with "S".
        assertEquals("S", QubeHost.server().store().question(key).getString("del"));
    }

    @Test
    public void b21TheOcrSampleCoversTheBoxesOfItsAsset() {
        Activity ocr = Robolectric.buildActivity(S_OCRImageActivity.class).setup().get();
        ViewGroup boxes = (ViewGroup) ((ViewGroup) ocr.findViewById(R.id.fl_ocr_image_layout)).getChildAt(0);
        // The OCR layout holds three box views; the second must sit at 40,140 with size 320x40.
        assertEquals("3 40,140 320x40", boxes.getChildCount() + " " + boxes.getChildAt(1).getLeft() + "," + boxes.getChildAt(1).getTop()
                + " " + boxes.getChildAt(1).getWidth() + "x" + boxes.getChildAt(1).getHeight());
    }

    @Test
    public void b22MyOwnProfileOpensFromMyChatAndCloses() throws Exception {
        Activity main = logIn("student1");
        Activity chat = Robolectric.buildActivity(S_QuestionChatActivity.class, new Intent(main, S_QuestionChatActivity.class).putExtra("intent_question_key", "5001")).setup().get();
        tap(shown(chat.findViewById(R.id.rv_chat_list), R.id.ll_profile_frame));
        Activity me = QubeHost.follow(chat);
        // Tapping one's own profile in one's own chat opens S_MyViewActivity rather than another
        // member's profile.
        assertTrue(me instanceof S_MyViewActivity);
        tap(me.findViewById(R.id.ibtn_close));
        assertTrue(me.isFinishing());
    }
}
