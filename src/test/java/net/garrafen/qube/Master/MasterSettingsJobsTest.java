package net.garrafen.qube.Master;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeHost;
import net.garrafen.qube.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static net.garrafen.qube.Master.MasterJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The master's questions asked as a student, the settings menu and its subject, time and teacher settings (C10-C12). */
@RunWith(RobolectricTestRunner.class)
public class MasterSettingsJobsTest {
    @Before
    public void setUp() throws Exception {
        QubeHost.server();
        MemberSession.resetSession(RuntimeEnvironment.getApplication());
    }

    /** master2's My Qube tab, then its settings menu. */
    private static Activity settings() throws Exception {
        Activity main = logIn("master2");
        tap(main, R.id.ll_btn_tab_03);
        return tap(main, R.id.ll_btn_setting);
    }

    // C10: a master who switched from student opens the questions they asked from My Qube and reads one's chat.
    @Test
    public void c10QuestionsAskedAsAStudentAndTheirChat() throws Exception {
        JSONObject q = taken("20001", "c10 학생 때 한 질문", "D").put("mem_key", "20002").put("Star", "5");
        q.getJSONArray("dtl").put(new JSONObject("{dtl_no:'9910',MemKey:'20001',QstText:'c10 답변',imgs:[]}").put("RegDt", System.currentTimeMillis()));
        store().member("20002").put("MemTransYn", "Y");
        Activity main = logIn("master2");
        tap(main, R.id.ll_btn_tab_03);
        Activity asked = tap(main, R.id.tv_question_history);
        Activity chat = tap(asked, row(asked.findViewById(R.id.rv_question_list), 0));
        assertTrue(chat instanceof M_QuestionChatActivity);
        assertTrue(chatText(chat).contains("c10 학생 때 한 질문\nc10 답변"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_review).getVisibility());
    }

    // C11: the settings menu opens the subject setting with the master's subjects, the time and teacher settings, and the grade-card mail.
    @Test
    public void c11SettingsMenu() throws Exception {
        Activity menu = settings();
        Activity part = tap(menu, R.id.btn_setting_subject);
        assertTrue(part instanceof M_SettingPartActivity);
        assertEquals(store().member("20002").getJSONArray("subjects").length(), part.getIntent().getIntArrayExtra("intent_subject_list").length);
        assertTrue(tap(menu, R.id.btn_setting_time) instanceof M_SettingTimeActivity);
        assertTrue(tap(menu, R.id.btn_setting_teacher) instanceof M_SettingTeacherActivity);
        tap(menu, R.id.btn_setting_grade_card);
        dialog().findViewById(R.id.bt_positive).performClick();
        Intent mail = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("help@mail.example", mail.getData().getSchemeSpecificPart());
    }

    // C12 rule: the subject grid keeps the master's subjects and is sent as the server reads it: a domain with an empty SubCode, a subject (high or elementary) under its domain.
    @Test
    public void c12SubjectGridSentAsTheServerReadsIt() throws Exception {
        Activity part = tap(settings(), R.id.btn_setting_subject);
        GridView grid = part.findViewById(R.id.gv_part_list);
        tapItem(part, grid, 0);
        tapItem(part, grid, 3);
        tap(part, R.id.tv_elementary);
        tapItem(part, part.findViewById(R.id.gv_part_list_elementary), 0);
        tap(part, R.id.btn_confirm);
        assertTrue(part.isFinishing());
        StringBuilder sent = new StringBuilder();
        JSONArray subjects = store().member("20002").getJSONArray("subjects");
        for (int i = 0; i < subjects.length(); i++) {
            JSONObject subject = subjects.getJSONObject(i);
            sent.append(subject.getString("DomCode")).append('/').append(subject.getString("SubCode")).append(' ');
        }
        assertEquals("1/ 5/ 2/17 2/21 ", sent.toString());
    }

    // C12 rule: the time grid is sent as the server reads it: seven days of twelve two-hour slots, Y or N.
    @Test
    public void c12TimeGridSentAsTheServerReadsIt() throws Exception {
        Activity time = tap(settings(), R.id.btn_setting_time);
        tap(time, time.findViewById(R.id.ll_time_02).findViewById(R.id.btn_time_01_06));
        tap(time, R.id.btn_confirm);
        assertTrue(time.isFinishing());
        JSONArray days = store().member("20002").getJSONArray("times");
        assertEquals(7, days.length());
        assertEquals("화", days.getJSONObject(1).getString("DayName"));
        assertEquals("Y", days.getJSONObject(1).getString("h10"));
        assertEquals("N", days.getJSONObject(1).getString("h12"));
    }

    // C12: the master picks a special teacher of their subject; the server holds the teacher.
    @Test
    public void c12SpecialTeachers() throws Exception {
        Activity teacher = tap(settings(), R.id.btn_setting_teacher);
        View content = teacher.getWindow().getDecorView();
        tap(teacher, withText(content, "한영어 선생님"));
        tap(teacher, R.id.btn_confirm);
        assertTrue(teacher.isFinishing());
        JSONArray teachers = store().member("20002").getJSONArray("mspecials");
        assertEquals("T002", teachers.getJSONObject(0).getString("TeacherCode"));
    }
}
