package net.garrafen.qube.Master;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeHost;
import net.garrafen.qube.R;
import net.garrafen.qube.Student.S_QuestionChatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static net.garrafen.qube.Master.MasterJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The master's own and others' profiles: my answers, My Qube, hearts, blocks, student and master views (C4-C9, C13). */
@RunWith(RobolectricTestRunner.class)
public class MasterProfileJobsTest {
    @Before
    public void setUp() throws Exception {
        QubeHost.server();
        MemberSession.resetSession(RuntimeEnvironment.getApplication());
    }

    // C4: the my-answers tab shows the master's stats and answers; tapping an answer opens its chat.
    @Test
    public void c4MyAnswersTabListsAnswersAndOpensOne() throws Exception {
        taken("20001", "c4 답변한 질문", "G");
        Activity main = logIn("master1");
        tap(main, R.id.ll_btn_tab_02);
        assertEquals(String.valueOf(store().member("20001").getInt("RepCnt")), text(main, R.id.tv_answer_count));
        Activity chat = tapItem(main, main.findViewById(R.id.gv_answer_list), 0);
        assertTrue(chat instanceof M_AnswerChatActivity);
        assertTrue(chatText(chat).contains("c4 답변한 질문"));
    }

    // C5: My Qube shows the profile and own posts; the master edits the comment and sets a photo from the gallery.
    @Test
    public void c5MyQubeProfileCommentPhotoAndPosts() throws Exception {
        Activity main = logIn("master2");
        tap(main, R.id.ll_btn_tab_03);
        assertEquals("연세대학교 영어영문학과", text(main, R.id.tv_master_subject));
        GridView posts = main.findViewById(R.id.gv_qcc_list);
        assertEquals("정영어", text(main, R.id.tv_master_name));
        boolean shown = false;
        for (int i = 0; i < posts.getAdapter().getCount(); i++) {
            shown |= ((TextView) posts.getAdapter().getView(i, null, posts).findViewById(R.id.tv_qcc_title)).getText().toString().startsWith("영어 지문 빨리 읽는 법");
        }
        assertTrue(shown);
        tap(main, R.id.ll_profile_edit);
        EditText comment = main.findViewById(R.id.et_profile_edit);
        comment.setText("독해는 주제문부터");
        comment.onEditorAction(EditorInfo.IME_ACTION_NEXT);     // a keyboard's Next comes with no key event
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        QubeHost.follow(main);
        assertEquals("독해는 주제문부터", store().member("20002").getString("Comment"));
        pick(main, main.findViewById(R.id.iv_profile_image), new Intent().putExtra("intent_gallery_image_path_list", new String[]{photo()}));
        assertTrue(store().member("20002").getString("MemberImage").startsWith(QubeHost.server().baseUrl() + "/files/"));
        // Coming back to My Qube from another tab shows the profile again, without a crash.
        tap(main, R.id.ll_btn_tab_05);
        tap(main, R.id.ll_btn_tab_03);
        assertEquals("정영어", text(main, R.id.tv_master_name));
    }

    // C6: from the my-answers tab the master lists the students who hearted them and opens one.
    @Test
    public void c6StudentsWhoHeartedTheMaster() throws Exception {
        Activity main = logIn("master1");
        tap(main, R.id.ll_btn_tab_02);
        Activity hearts = tap(main, R.id.ll_choice);
        assertTrue(hearts instanceof M_ZzimStudentActivity);
        RecyclerView list = hearts.findViewById(R.id.rv_student_list);
        Activity student = tap(hearts, row(list, 0));
        assertTrue(student instanceof M_StudentViewActivity);
        assertEquals("김민준", text(student, R.id.tv_profile_name));
    }

    // C7: the blocked-students list from My Qube lets the master unblock a student.
    @Test
    public void c7BlockedStudentsUnblock() throws Exception {
        JSONObject master = store().member("20002");
        master.put("bans", new JSONArray().put(new JSONObject().put("key", "10001").put("TargetFlg", "S").put("RegDt", System.currentTimeMillis())));
        Activity main = logIn("master2");
        tap(main, R.id.ll_btn_tab_03);
        Activity blocked = tap(main, R.id.tv_goto_block);
        RecyclerView list = blocked.findViewById(R.id.rv_student_list);
        assertEquals(1, list.getAdapter().getItemCount());
        tap(blocked, row(list, 0).findViewById(R.id.tv_btn_unblock));
        assertEquals("김민준 학생의 차단을 해제할까요?", message());
        ok(blocked);
        assertEquals(0, master.getJSONArray("bans").length());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    // C8: a student's profile shows the student and their answered questions (one opens in a view-only chat); the master blocks and unblocks them.
    @Test
    public void c8StudentProfileBlockAndUnblock() throws Exception {
        JSONObject q = taken("20002", "c8 다른 선생님의 답변", "D");
        logIn("master1");
        Activity profile = open(M_StudentViewActivity.class, "10002");
        assertEquals("이서연", text(profile, R.id.tv_profile_name));
        RecyclerView questions = profile.findViewById(R.id.rv_question_list);
        Activity chat = tap(profile, row(questions, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(chat.isFinishing());
        assertTrue(chatText(chat).contains("c8 다른 선생님의 답변"));
        assertEquals("20002", q.getString("RepMasterKey"));
        tap(profile, R.id.ll_btn_blocking);
        assertEquals("이서연 학생을 차단할까요?", message());
        ok(profile);
        assertTrue(store().member("20001").getJSONArray("bans").toString().contains("\"key\":\"10002\""));
        tap(profile, R.id.ll_btn_blocking);
        assertEquals("이서연 학생의 차단을 해제할까요?", message());
        ok(profile);
        assertFalse(store().member("20001").getJSONArray("bans").toString().contains("\"key\":\"10002\""));
    }

    // C9: another master's profile shows the master, the students who hearted them and their answers.
    @Test
    public void c9AnotherMastersProfile() throws Exception {
        taken("20001", "c9 최수학의 답변", "D");
        logIn("master2");
        Activity profile = open(M_MasterViewActivity.class, "20001");
        assertEquals("최수학", text(profile, R.id.tv_profile_name));
        assertEquals("서울대학교 수학교육과", text(profile, R.id.tv_profile_subject));
        assertTrue(withText(row(profile.findViewById(R.id.rv_student_list), 0), "김민준") != null);
        tap(profile, R.id.tv_tab_answer);
        Activity chat = tapItem(profile, profile.findViewById(R.id.gv_answer_list), 0);
        assertTrue(chat instanceof S_QuestionChatActivity);
        assertTrue(chatText(chat).contains("c9 최수학의 답변"));
    }

    // C13: in the answer chat the master taps their own profile and gets the own-profile screen, which closes.
    @Test
    public void c13OwnProfileFromTheChat() throws Exception {
        JSONObject q = taken("20001", "c13 질문", "G");
        q.getJSONArray("dtl").put(new JSONObject("{dtl_no:'9913',MemKey:'20001',QstText:'c13 답변',imgs:[]}").put("RegDt", System.currentTimeMillis()));
        logIn("master1");
        Activity chat = chat(q);
        Activity mine = tap(chat, row(chat.findViewById(R.id.rv_chat_list), rows(chat).size() - 1).findViewById(R.id.ll_profile_frame));
        assertTrue(mine instanceof M_MyViewActivity);
        tap(mine, R.id.ibtn_close);
        assertTrue(mine.isFinishing());
    }
}
