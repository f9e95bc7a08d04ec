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
@Config(qualifiers = "h4000dp")
public class StudentMastersTest {
    @Before
    public void setUp() throws Exception {
        QubeHost.server();
        MemberSession.resetSession(RuntimeEnvironment.getApplication());
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ViewGroup masters(Activity main) {
        tap(main, R.id.ll_btn_tab_04);
        return tab(main, 3).getView().findViewById(R.id.rv_master_list);
    }

    /** Taps a master of the list and opens his profile as the list asks for it. */
    private static Activity profile(ViewGroup masters, String name) {
        tap(row(masters, name));
        return Robolectric.buildActivity(S_MasterViewActivity.class, started()).setup().get();
    }

    @Test
    public void b14MastersAreBrowsedAndMarkedAsMyMaster() throws Exception {
        Activity main = logIn("student2");
        ViewGroup masters = masters(main);
        assertTrue(text(masters).contains("최수학") && text(masters).contains("정영어"));
        tap(row(masters, "정영어").findViewById(R.id.ibtn_profile_heart));
        assertEquals("[\"20002\"]", QubeHost.server().store().member("10002").get("my_masters").toString());
        tap(main.findViewById(R.id.tv_btn_my_master));
        assertTrue(text(main.findViewById(R.id.rv_my_master_thumb_list)).contains("정영어"));
        tap(row(masters, "정영어").findViewById(R.id.ibtn_profile_heart));
        assertEquals("[]", QubeHost.server().store().member("10002").get("my_masters").toString());
        tap(main.findViewById(R.id.iv_rank_info));
        assertTrue(dialog(main, RankDialog.class) != null);
    }

    @Test
    public void b15AMastersProfileShowsSubjectsAnswersAndPostsAndPicksHimAsRecipient() throws Exception {
        Activity main = logIn("student2");
        ViewGroup masters = masters(main);
        Activity english = profile(masters, "정영어");
        assertTrue(QubeHost.visibleText(english).contains("영어\n"));
        tap(english.findViewById(R.id.tv_btn_master_talk));
        assertTrue(english.getResources().getString(R.string.activity_s_master_view_impossible_time).equals(text(dialog()).split("\n")[0]));
        Activity math = profile(masters, "최수학");
        assertTrue(QubeHost.visibleText(math).contains("수학I\n수학II") && QubeHost.visibleText(math).contains("로그함수 한 번에 정리하기"));
        tap(math.findViewById(R.id.tv_master_answer_more));
        Activity answers = Robolectric.buildActivity(S_MasterAnswerActivity.class, started()).setup().get();
        assertTrue(QubeHost.visibleText(answers).contains("수학I"));
        Intent asked = new Intent(main, S_MasterViewActivity.class).putExtra("intent_member_key", "20001");
        tap(math.findViewById(R.id.tv_btn_master_talk));
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, shadowOf(math).getResultIntent());
        assertEquals("20001/1", MemberSession.getInstance().birthDate + "/" + MainActivity.getCurrentTab());
    }
}
