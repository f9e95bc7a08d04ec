/*
 * Robolectric tests that drive the app's join, terms, account-link, account-switch, notice and
 * tutorial screens the way a user would, then check where each step leads and what lands on the
 * member record that member(id) reads back. Before each test, QubeHost.server() is called and the
 * MemberSession is reset, so every test starts logged out. The private helpers either move from
 * one screen to the next through QubeHost.follow, or play a screen that was started for a result
 * by draining the caller's queued intents and handing a result back. Tests assert on the screen
 * type, intent extras, alert messages, toasts and session state.
 */
package net.garrafen.qube;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import net.garrafen.qube.Login.AccessTermsActivity;
import net.garrafen.qube.Login.DualJoinActivity;
import net.garrafen.qube.Login.DualLoginActivity;
import net.garrafen.qube.Login.InactiveAccountActivity;
import net.garrafen.qube.Login.JoinActivity;
import net.garrafen.qube.Login.LoginActivity;
import net.garrafen.qube.Login.SwitchAccountActivity;
import net.garrafen.qube.Master.M_JoinResultActivity;
import net.garrafen.qube.Master.M_SearchSchoolActivity;
import net.garrafen.qube.Master.M_SettingStudentIDActivity;
import net.garrafen.qube.Media.GalleryGridActivity;
import net.garrafen.qube.Student.S_AccountLinkActivity;
import net.garrafen.qube.Student.S_JoinCompleteActivity;
import net.garrafen.qube.Student.S_SettingYearTypeActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static net.garrafen.qube.AccountJobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs A6-A15 (join choices, terms, the student and master join wizards, account link and switch, notices, tutorial) and their rules. */
@RunWith(RobolectricTestRunner.class)
public class JoinJobsTest {
    /**
     * JUnit makes a new test instance for each test method, so this reads the application that
     * Robolectric set up for the current test; it is used for strings, colours and building
     * intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The return value is dropped here; MasterJobs makes the same call to reach store().
        QubeHost.server();
        // Tests such as a7 (stored member key cleared) and a13 (locked) read the session
        // afterwards, so it must hold only what the current test did.
        MemberSession.resetSession(app);
    }

    /**
     * Clicks the view with this id and returns whatever QubeHost.follow gives for the screen; a9
     * shows that this is the same activity when the click opens nothing.
     */
    private static Activity tap(Activity screen, int id) throws Exception {
        // pause() runs ahead of every click made through tap and pick; MasterJobs' tap sleeps 510
        // ms at the same point to get past what it calls a 500 ms double-tap guard.
        pause();
        screen.findViewById(id).performClick();
        return QubeHost.follow(screen);
    }

    /**
     * Finds the control by its visible text through tapText, with no pause, so it suits controls
     * that are reached by label, such as the terms screen's "동의하고 가입".
     */
    private static Activity tapLabel(Activity screen, String label) {
        tapText(screen, label);
        return QubeHost.follow(screen);
    }

    /** Taps the items of a grid or list as a user picks them. */
    private static void pick(Activity screen, int id, int position) throws Exception {
        // performItemClick passes no row view and uses the position as both position and id; any
        // listener that reads the row view gets null.
        pause();
        ((AbsListView) screen.findViewById(id)).performItemClick(null, position, position);
        // Runs the work the click posted, so the grid or list state is settled before the next
        // assert; unlike tap, this does not follow to another screen.
        ShadowLooper.idleMainLooper();
    }

    /** Ticks every box of the terms and agrees. */
    private static Activity agree(Activity terms) {
        // The check boxes must be ticked first: a9 shows that the agree button with the required
        // boxes unticked keeps the same screen and raises an error alert.
        tapText(terms, "전체 동의");
        // Any dialog that the agree step raises is left open; a9 answers its push popup itself.
        return tapLabel(terms, "동의하고 가입");
    }

    /** The intent of the screen the caller asked for, for a result; the test plays that screen. */
    private static Intent asked(Activity caller, Class<?> screen) {
        // Keeps the last matching intent, not the first. If no started-for-result intent names
        // this class, the result is null.
        Intent found = null;
        for (ShadowActivity.IntentForResult asked; (asked = shadowOf(caller).getNextStartedActivityForResult()) != null; ) {
            // Intents that have no component, such as implicit ones, are skipped instead of
            // throwing.
            if (asked.intent.getComponent() != null && asked.intent.getComponent().getClassName().equals(screen.getName())) {
                found = asked.intent;
            }
        }
        // Empties the started-activity queue that next() reads one intent at a time, so a later
        // next() sees only screens started after this call.
        while (next() != null) {
        }
        return found;
    }

    /** Hands the screen asked for last to the caller as the system would, after it has done its part. */
    private static void answer(Activity caller, Intent asked, int resultCode, Intent data) {
        // Delivers the result for the request that the intent was started with; idling the looper
        // then lets the caller's onActivityResult updates run before the test reads the views.
        shadowOf(caller).receiveResult(asked, resultCode, data);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each branch launches a fresh JoinActivity, because the first tap has already moved away from
     * the first one.
     */
    @Test
    public void a6TheJoinTypeLeadsToTheStudentOrMasterTerms() throws Exception {
        Activity terms = tap(QubeHost.launch(JoinActivity.class, new Intent(app, JoinActivity.class)), R.id.btn_join_master);
        assertTrue(terms instanceof AccessTermsActivity);
        // The push-agree label depends on the join type; this is the master variant.
        assertEquals(app.getString(R.string.activity_access_term_M), ((TextView) terms.findViewById(R.id.qu_push_agree)).getText().toString());
        Activity student = tap(QubeHost.launch(JoinActivity.class, new Intent(app, JoinActivity.class)), R.id.btn_join_student);
        // 0 is the fallback when the extra is missing. The student button sends 1, while a13's
        // switch to master reaches the terms with 2.
        assertEquals(1, student.getIntent().getIntExtra("intent_join_type", 0));
    }

    @Test
    public void a7TheMiddleJoinOfAHighLoginGoesBackToTheMiddleLogin() throws Exception {
        // In these tests, the letter passed to newMember decides where login lands: B goes to
        // DualJoin, S with 2 to DualLogin, S with integrated_yn N to InactiveAccount, and R or C
        // to M_JoinResult.
        Activity dual = QubeHost.logIn(QubeHost.start(), newMember("B", 1), "pass1234");
        assertTrue(dual instanceof DualJoinActivity);
        assertTrue(tap(dual, R.id.btn_join_high) instanceof JoinActivity);
        // The dual screen is still usable after tap returned the high join screen, so the middle
        // button is pressed on it directly.
        press(dual, R.id.btn_join_middle);
        assertEquals(app.getString(R.string.activity_join_dual_alert_mbest), message());
        tapDialog(R.id.bt_positive);
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("intent_login_tab", false));
        // The member key stored in the session is emptied, so the middle login that follows starts
        // without an account.
        assertEquals("", MemberSession.getInstance().getStoredMemKey(app));
    }

    @Test
    public void a8AMiddleAccountOnTheHighLoginSwitchesAndJoinsAgain() throws Exception {
        String id = newMember("S", 2);
        Activity dual = QubeHost.logIn(QubeHost.start(), id, "pass1234");
        assertTrue(dual instanceof DualLoginActivity);
        press(dual, R.id.btn_garrafen_middle);
        // The same dialog object is used across the three taps: the first OK, made without ticking
        // the box, only raises an error and leaves the dialog in place.
        Dialog agreement = dialog();
        tapIn(agreement, R.id.tv_dual_login_ok);
        assertEquals(app.getString(R.string.activity_login_dual_agree_error), message());
        tapIn(agreement, R.id.cb_dual_login_agree);
        tapIn(agreement, R.id.tv_dual_login_ok);
        Activity year = QubeHost.follow(dual);
        year.findViewById(R.id.tv_btn_year_middle_02).performClick();
        year.findViewById(R.id.rb_year_type_show_agree).performClick();
        assertTrue(tap(year, R.id.ll_btn_next) instanceof S_JoinCompleteActivity);
        // Picking the second middle year results in Grade "2" and ClassGbn "M" on the member
        // record.
        assertEquals("2", member(id).getString("Grade"));
        assertEquals("M", member(id).getString("ClassGbn"));
    }

    @Test
    public void a9TheTermsNeedTheTwoRequiredAgreements() throws Exception {
        // The extra is 1, the value the student join button sends in a6.
        Intent intent = new Intent(app, AccessTermsActivity.class).putExtra("intent_join_type", 1);
        Activity terms = QubeHost.launch(AccessTermsActivity.class, intent);
        // With neither required box ticked, tapLabel gets back the same screen.
        assertSame(terms, tapLabel(terms, "동의하고 가입"));
        assertEquals(app.getString(R.string.activity_Terms_agree_error_message), message());
        terms.findViewById(R.id.service_agree_check_box).performClick();
        terms.findViewById(R.id.personal_agree_check_box).performClick();
        tapLabel(terms, "동의하고 가입");
        assertEquals(app.getString(R.string.activity_s_join_push_popup), message());
        // Confirming the push popup sets qaPushAgreed and starts the year screen, which is read
        // from the started-intent queue rather than followed.
        tapDialog(R.id.bt_positive);
        assertTrue(MemberSession.getInstance().qaPushAgreed);
        assertEquals(S_SettingYearTypeActivity.class.getName(), next().getComponent().getClassName());
    }

    /** The colour that the background of a control shows in its present state (picked, checked or not). */
    private static int fill(Activity screen, int id) {
        // getCurrent() picks the drawable for the view's present state when the background has
        // states. The cast fails with ClassCastException if that drawable is not a plain colour.
        return ((android.graphics.drawable.ColorDrawable) screen.findViewById(id).getBackground().getCurrent()).getColor();
    }

    @Test
    public void a10TheStudentJoinWizardMakesAStudent() throws Exception {
        String id = newMember("B", 1);
        member(id).put("MegaPassYn", "Y");
        Activity join = tap(QubeHost.logIn(QubeHost.start(), id, "pass1234"), R.id.btn_join_high);
        Activity year = agree(tap(join, R.id.btn_join_student));
        year.findViewById(R.id.tv_btn_year_04).performClick();
        int picked = app.getColor(R.color.colorPrimary);
        // Both colours are joined into one string so a failure shows the picked and the unpicked
        // box together, e.g. colorPrimary/grey_line.
        assertEquals(picked + "/" + app.getColor(R.color.grey_line), fill(year, R.id.tv_btn_year_04) + "/" + fill(year, R.id.tv_btn_year_01));
        year.findViewById(R.id.rb_year_type_show_agree).performClick();
        Activity masters = tap(year, R.id.ll_btn_next);
        masters.findViewById(R.id.rb_master_show_agree_no).performClick();
        Activity grade = tap(masters, R.id.ll_btn_next);
        grade.findViewById(R.id.tv_btn_subject_02).performClick();
        assertEquals(picked, fill(grade, R.id.tv_btn_subject_02));
        pick(grade, R.id.gv_grade_01, 1);
        Activity done = tap(grade, R.id.ll_btn_next);
        assertTrue(done instanceof S_JoinCompleteActivity);
        // The complete screen asks for confirmation before going on; the bt_confirm tap answers
        // it, and only then does follow reach MainActivity.
        press(done, R.id.ll_btn_next);
        tapDialog(R.id.bt_confirm);
        Activity main = QubeHost.follow(done);
        assertTrue(main instanceof MainActivity);
        assertEquals(1, MemberSession.getInstance().getUserType(main));
        JSONObject m = member(id);
        assertEquals("S", m.getString("mem_type"));
        assertEquals("2", m.getString("Grade"));
    }

    @Test
    public void a11ThePortalAccountIsJoinedAndLinked() throws Exception {
        String id = newMember("B", 1);
        // The link is made from a logged-in student2, with the new member's id and password typed
        // into the link screen.
        QubeHost.logIn(QubeHost.start(), "student2", "pass1234");
        Activity link = QubeHost.launch(S_AccountLinkActivity.class, new Intent(app, S_AccountLinkActivity.class));
        ((EditText) link.findViewById(R.id.et_account_link_id)).setText(id);
        ((EditText) link.findViewById(R.id.et_account_link_password)).setText("pass1234");
        press(link, R.id.btn_account_link);
        tapDialog(R.id.cb_account_link_agree);
        tapDialog(R.id.tv_account_link_ok);
        Activity year = agree(QubeHost.follow(link));
        year.findViewById(R.id.tv_btn_year_01).performClick();
        year.findViewById(R.id.rb_year_type_show_agree_no).performClick();
        Activity masters = tap(year, R.id.ll_btn_next);
        masters.findViewById(R.id.rb_master_show_agree_no).performClick();
        // Two taps: the first on the masters screen, the second on the next button of the screen
        // it opens, which leads back to S_AccountLinkActivity with its after-link panel visible.
        Activity linked = tap(tap(masters, R.id.ll_btn_next), R.id.ll_btn_next);
        assertTrue(linked instanceof S_AccountLinkActivity);
        assertEquals(View.VISIBLE, linked.findViewById(R.id.ll_link_after).getVisibility());
        // Advances the main looper 4 seconds so the delayed move to MainActivity fires, then reads
        // that intent from the queue.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("S", member(id).getString("mem_type"));
        assertEquals(member(id).getString("mem_key"), MemberSession.getInstance().getStoredMemKey(app));
    }

    @Test
    public void a12TheMasterJoinWizardMakesAMaster() throws Exception {
        String id = newMember("B", 1);
        Activity join = tap(QubeHost.logIn(QubeHost.start(), id, "pass1234"), R.id.btn_join_high);
        Activity card = agree(tap(join, R.id.btn_join_master));
        assertTrue(card instanceof M_SettingStudentIDActivity);
        press(card, R.id.ibtn_gallery);
        // The gallery screen is never run; its result, a one-element array of file paths, is
        // handed straight back to the card screen.
        answer(card, asked(card, GalleryGridActivity.class), Activity.RESULT_OK, new Intent().putExtra("intent_gallery_image_path_list", new String[]{photo()}));
        pause();
        press(card, R.id.ll_school_search_frame);
        Intent asked = asked(card, M_SearchSchoolActivity.class);
        // Robolectric does not run activities that were started for a result, so the search screen
        // is built from the intent the card asked with.
        Activity search = Robolectric.buildActivity(M_SearchSchoolActivity.class, asked).setup().get();
        ((EditText) search.findViewById(R.id.et_search_school)).setText("서울");
        press(search, R.id.btn_search);
        // Row 0 and then row 1 are picked on the same list before its result is read.
        pick(search, R.id.lv_search_school, 0);
        pick(search, R.id.lv_search_school, 1);
        // The search screen's own result code and intent go back to the card, exactly as set.
        answer(card, asked, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("서울대학교 수학과", ((TextView) card.findViewById(R.id.tv_school_name)).getText().toString());
        Activity grades = tap(card, R.id.ll_btn_next);
        grades.findViewById(R.id.cb_grade_2).performClick();
        assertEquals(app.getColor(R.color.colorPrimary), fill(grades, R.id.cb_grade_2));
        Activity parts = tap(grades, R.id.ll_btn_next);
        pick(parts, R.id.gv_part_list, 0);
        Activity times = tap(parts, R.id.ll_btn_next);
        times.findViewById(R.id.tv_btn_select_all).performClick();
        Activity teachers = tap(times, R.id.ll_btn_next);
        Activity result = tap(teachers, R.id.ll_btn_next);
        assertTrue(result instanceof M_JoinResultActivity);
        assertEquals(app.getString(R.string.activity_m_join_result_request), ((TextView) result.findViewById(R.id.tv_title)).getText().toString());
        JSONObject m = member(id);
        assertEquals("M", m.getString("mem_type"));
        assertEquals("서울대학교", m.getString("UnivName"));
        assertEquals("1", m.getString("MathCls"));
        assertEquals("Y", m.getString("AllRepYN"));
        assertTrue(m.getString("StudentID").startsWith("http"));
    }

    private static String photo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + file.getAbsolutePath();
    }

    @Test
    public void a13AStudentSwitchesToMaster() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student2", "pass1234");
        // SettingActivity is launched directly, with the main screen as the intent's context.
        Activity settings = QubeHost.launch(SettingActivity.class, new Intent(main, SettingActivity.class));
        Activity sw = tap(settings, R.id.btn_switch_account);
        assertTrue(sw instanceof SwitchAccountActivity);
        ((EditText) sw.findViewById(R.id.et_password)).setText("pass1234");
        press(sw, R.id.btn_switch_account);
        tapDialog(R.id.cb_switch_account_agree);
        tapDialog(R.id.tv_switch_account_ok);
        Activity terms = QubeHost.follow(sw);
        assertTrue(terms instanceof AccessTermsActivity);
        // The switch reaches the master terms (type 2), and the session is marked locked.
        assertEquals(2, terms.getIntent().getIntExtra("intent_join_type", 0));
        assertTrue(MemberSession.getInstance().locked);
    }

    @Test
    public void a14AnAccountToConfirmGetsTheNotice() throws Exception {
        String id = newMember("S", 1);
        // The flag is set on the server's record before login; with it, login lands on the
        // inactive-account notice.
        member(id).put("integrated_yn", "N");
        Activity notice = QubeHost.logIn(QubeHost.start(), id, "pass1234");
        assertTrue(notice instanceof InactiveAccountActivity);
        press(notice, R.id.btn_inactive_account_login);
        // The login button on the notice starts a view intent whose data is the portal's mobile
        // login page.
        assertEquals("https://m.learning-portal.example/mobile/smart/login.asp", next().getDataString());
        assertTrue(tap(notice, R.id.btn_inactive_account_qube) instanceof LoginActivity);
    }

    @Test
    public void a15TheTutorialPages() throws Exception {
        Activity tutorial = tap(QubeHost.start(), R.id.tv_btn_tutorial);
        ViewPager pager = tutorial.findViewById(R.id.pager);
        // The pager has six pages; index 5 is the last one, because positions start at 0.
        assertEquals(6, pager.getAdapter().getCount());
        pager.setCurrentItem(5);
        ShadowLooper.idleMainLooper();
        tutorial.findViewById(R.id.ll_btn_close).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void theSwitchCheckAnswers1001And1003() throws Exception {
        QubeHost.logIn(QubeHost.start(), "student2", "pass1234");
        Activity sw = QubeHost.launch(SwitchAccountActivity.class, new Intent(app, SwitchAccountActivity.class));
        ((EditText) sw.findViewById(R.id.et_password)).setText("wrong");
        press(sw, R.id.btn_switch_account);
        assertEquals(app.getString(R.string.activity_remove_account_psd_error_msg), ShadowToast.getTextOfLatestToast());
        // Reset between the two logins so master2 does not log in on top of student2's session.
        MemberSession.resetSession(app);
        QubeHost.logIn(QubeHost.start(), "master2", "pass1234");
        sw = QubeHost.launch(SwitchAccountActivity.class, new Intent(app, SwitchAccountActivity.class));
        ((EditText) sw.findViewById(R.id.et_password)).setText("pass1234");
        press(sw, R.id.btn_switch_account);
        assertEquals(app.getString(R.string.activity_switch_account_error_no_student), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMasterJoinResultWaitsOrShowsTheRejectReason() throws Exception {
        String id = newMember("R", 1);
        member(id).put("rejectReason", "학생증 사진이 흐립니다.");
        Activity result = QubeHost.logIn(QubeHost.start(), id, "pass1234");
        assertTrue(result instanceof M_JoinResultActivity);
        assertEquals("학생증 사진이 흐립니다.", ((TextView) result.findViewById(R.id.tv_reject_note)).getText().toString());
        press(result, R.id.ll_btn_next);
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(0, MemberSession.getInstance().getUserType(app));
        MemberSession.resetSession(app);
        result = QubeHost.logIn(QubeHost.start(), newMember("C", 1), "pass1234");
        assertEquals(app.getString(R.string.activity_m_join_result_wait), ((TextView) result.findViewById(R.id.tv_title)).getText().toString());
    }
}
