/*
 * Robolectric tests of the account jobs: the main screen's tabs and drawer, the update prompt,
 * login and the next start's auto login, logout, the other-app account check, the guest gate, the
 * drawer's screens, partner apps and the help desk. Each test drives real screens against the
 * in-process server from QubeHost.server(), whose store a test may edit through AccountJobs.db()
 * or newMember. setUp clears the saved session first, so every test begins as a guest and logs in
 * itself. Screens that a tap opens are either followed with QubeHost.follow or only read from the
 * intent queue with next(), which also removes that intent.
 */
package net.garrafen.qube;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import net.garrafen.qube.Login.LoginActivity;
import net.garrafen.qube.Login.MemberJoinActivity;
import net.garrafen.qube.Master.HomeFragment;
import net.garrafen.qube.Student.S_EventActivity;
import net.garrafen.qube.Student.StudentHomeFragment;
import net.garrafen.qube.WebView.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static net.garrafen.qube.AccountJobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs A1-A5 and A16-A19 (main hub, update prompt, login, logout, session guard, guest gate, drawer, partner apps, help desk) and their rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Before
    public void setUp() throws Exception {
        // The server is set up before the session is cleared and before any screen starts, so the
        // first start already has a store to read from.
        QubeHost.server();
        // Without this reset, a login kept by an earlier test would make QubeHost.start() land on
        // the main screen instead of the login screen.
        MemberSession.resetSession(RuntimeEnvironment.getApplication());
    }

    /**
     * The cast holds only for MainActivity's pager. Position 0 is the home tab, whose fragment
     * class depends on the user type, as theUserTypeDecidesTheTabs checks.
     */
    private static Object tab(Activity main, int position) {
        return ((MainActivity.TabPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter()).getItem(position);
    }

    /** Taps as a person would, past the screens' 500 ms double-tap guard. */
    private static Activity tap(Activity screen, int id) throws InterruptedException {
        Thread.sleep(510);
        screen.findViewById(id).performClick();
        // Callers use the returned Activity as the screen now in front, and compare it with the
        // class the tap should open.
        return QubeHost.follow(screen);
    }

    /**
     * The id must name a TextView, or the cast fails.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Opens the drawer with its button, taps one item, and returns the main screen itself. The
     * caller then learns what the item did from next(), message() or QubeHost.follow.
     */
    private static Activity drawer(Activity main, int item) throws Exception {
        // Together with the wait inside tap(), this adds about one second of real time for each
        // drawer use.
        pause();
        tap(main, R.id.ibtn_drawer_menu);
        // The item is clicked directly, without the guard wait, because the drawer button tap has
        // just waited it out.
        main.findViewById(item).performClick();
        // Runs the tasks posted in the next second of looper time, so delayed work the item
        // schedules happens before the caller checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    @Test
    public void a1MainHubShowsFiveTabsAndTheDrawer() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        // QubeHost.visibleText joins the visible texts with newlines, so this checks that the five
        // tab labels appear in this order.
        assertTrue(QubeHost.visibleText(main).contains("홈\n질문\n마이큐브\n마스터\n큐브톡"));
        // The third tab button maps to pager index 2.
        tap(main, R.id.ll_btn_tab_03);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        drawer(main, R.id.ll_btn_close_frame);
        assertEquals("김민준", text(main, R.id.tv_profile_name));
        // A student's drawer value is a question-ticket count such as "질문권 3개", while a master's
        // shows points. For example, a Point of 12345 is formatted by %,d as "12,345 포인트".
        assertTrue(text(main, R.id.tv_aq_value).matches("질문권 \\d+개"));
        // Logging out here makes the next start show the login screen, so the master can log in.
        MemberSession.resetSession(main);
        main = QubeHost.logIn(QubeHost.start(), "master1", "pass1234");
        drawer(main, R.id.ll_btn_close_frame);
        assertEquals("최수학 마스터", text(main, R.id.tv_profile_name));
        assertEquals(String.format("%,d 포인트", QubeHost.server().store().member("20001").getInt("Point")), text(main, R.id.tv_aq_value));
    }

    @Test
    public void a2AnOldVersionIsAskedToUpdate() throws Exception {
        // A minimum version above the app's own version should trigger the prompt. The static
        // firstRun flag is set so that this start runs as the first one.
        db().getJSONObject("settings").put("min_app_ver", "9.0.0");
        MainActivity.firstRun = true;
        try {
            Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
            // Lets the delayed version check post its dialog before the message is read.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            QubeHost.follow(main);
            assertEquals(main.getString(R.string.main_need_update_message), message());
            tapDialog(R.id.bt_positive);
        } finally {
            // Restored in finally so later tests are not shown the prompt, even when an assertion
            // above fails.
            db().getJSONObject("settings").put("min_app_ver", "4.0.0");
        }
        // The positive button's intent is still queued after the finally block, and it opens the
        // app's own store page.
        assertEquals("market://details?id=net.garrafen.qube", next().getDataString());
    }

    @Test
    public void a3LogInAndLogInAgainOnTheNextStart() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        String key = QubeHost.server().store().member("10001").getString("enc_key");
        assertEquals(key, MemberSession.getInstance().getEncKey(main));
        // A second start with the saved key skips the login screen and shows the student home tab.
        Activity again = QubeHost.start();
        assertTrue(again instanceof MainActivity);
        assertTrue(tab(again, 0) instanceof StudentHomeFragment);
        assertEquals(key, MemberSession.getInstance().getEncKey(again));
        // Once the server's key no longer matches the saved one, as after a login on another
        // device, the start falls back to the login screen.
        QubeHost.server().store().member("10001").put("enc_key", "other-device");
        assertTrue(QubeHost.start() instanceof LoginActivity);
    }

    @Test
    public void a4LogOutFromTheSettings() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student2", "pass1234");
        // The key is read before logout, so the server's key can be compared with it afterwards.
        String key = MemberSession.getInstance().getEncKey(main);
        Activity settings = QubeHost.follow(drawer(main, R.id.tv_btn_drawer_menu_08));
        assertTrue(settings instanceof SettingActivity);
        // press() does not follow the started screen, so next() below still finds the login
        // intent.
        press(settings, R.id.btn_logout);
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        // User type 0 is the guest state after logout; theLoginRefusesAWrongPasswordAndEmptyFields
        // checks it the same way.
        assertEquals(0, MemberSession.getInstance().getUserType(settings));
        // Logout changes the member's key on the server, so the old saved key stops working.
        assertNotEquals(key, QubeHost.server().store().member("10002").getString("enc_key"));
    }

    @Test
    public void a5AnotherAppsAccountIsAskedToGoBackOrLogOut() throws Exception {
        QubeHost.logIn(QubeHost.start(), "master2", "pass1234");
        String key = MemberSession.getInstance().getEncKey(RuntimeEnvironment.getApplication());
        // The master-joined flag and a push key naming another app's package make the next
        // MainActivity launch show the account-mismatch dialog.
        MemberSession.getInstance().setMasterJoined(true);
        MemberSession.getInstance().setPushKey("net.garrafen.smartplay.main");
        Activity main = QubeHost.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals("스마트러닝 앱에 로그인한 계정과 다른 계정입니다.", message());
        // Going back to the other app when it is not installed leaves the user on Qube, without a crash.
        tapDialog(R.id.bt_positive);
        assertNull(next());
        MemberSession.getInstance().setMasterJoined(true);
        QubeHost.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The negative button logs out as well: it opens the login screen and changes the server's
        // key.
        tapDialog(R.id.bt_negative);
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertNotEquals(key, QubeHost.server().store().member("20002").getString("enc_key"));
    }

    @Test
    public void a16AGuestIsSentToTheLogin() throws Exception {
        Activity main = QubeHost.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // A guest cannot pull the drawer open from the end side.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.END));
        // As a guest, the third tab shows the need-login dialog instead of switching pages. Its
        // positive button opens the login screen, whose register link leads to the join screen and
        // back.
        tap(main, R.id.ll_btn_tab_03);
        assertEquals(main.getString(R.string.main_need_login_message), message());
        tapDialog(R.id.bt_positive);
        assertTrue(QubeHost.follow(main) instanceof LoginActivity);
        Activity join = tap(main, R.id.tv_btn_register);
        assertTrue(join instanceof MemberJoinActivity);
        assertTrue(tap(join, R.id.btn_login) instanceof LoginActivity);
    }

    @Test
    public void a17TheDrawerItemsOpenTheirScreens() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        // items[i] must open screens[i]. Each next() call removes one intent from the queue, so
        // each check sees only the intent its own item started.
        int[] items = {R.id.ll_btn_drawer_menu_01, R.id.tv_btn_drawer_menu_02, R.id.tv_btn_drawer_menu_03, R.id.tv_btn_drawer_menu_07, R.id.tv_btn_drawer_menu_08, R.id.ll_btn_drawer_menu_event};
        Class<?>[] screens = {WebViewActivity.class, GuideActivity.class, FreqQuestionsActivity.class, Contact1to1Activity.class, SettingActivity.class, S_EventActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer(main, items[i]);
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
        // The store button shows a payment notice dialog, not a screen, and the profile frame
        // switches the pager to index 2.
        drawer(main, R.id.btn_store);
        assertEquals(main.getString(R.string.payment_user_comment), message());
        drawer(main, R.id.ll_btn_profile_frame);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void a18PartnerAppsOpenOrTheirStorePage() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        // No launcher is registered for the first partner package, so the app falls back to that
        // package's store page.
        drawer(main, R.id.ll_btn_goto_01);
        assertEquals("market://details?id=net.garrafen.smartplay.main", next().getDataString());
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "net.garrafen.integral";
        app.activityInfo.name = "net.garrafen.integral.Main";
        // Registering a launcher activity for this package lets the package manager resolve it, so
        // the second item starts that activity directly instead of opening a store page.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("net.garrafen.integral"), app);
        drawer(main, R.id.ll_btn_goto_02);
        assertEquals("net.garrafen.integral.Main", next().getComponent().getClassName());
    }

    @Test
    public void a19TheHelpDeskIsDialled() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        // The permission is granted before the item is opened. The intent checked afterwards is a
        // dial intent with a tel: URI taken from the dialog's number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        drawer(main, R.id.ll_btn_drawer_menu_06);
        assertEquals("고객센터(1588-0000)로 전화할까요?", message());
        tapDialog(R.id.bt_positive);
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1588-0000", dial.getDataString());
    }

    @Test
    public void theUserTypeDecidesTheTabs() throws Exception {
        // A guest also gets the student home tab, but without the alarm button. A student sees the
        // alarm button, and a master gets HomeFragment with a different set of five tabs.
        Activity guest = QubeHost.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(tab(guest, 0) instanceof StudentHomeFragment);
        assertEquals(View.GONE, guest.findViewById(R.id.rl_alarm).getVisibility());
        Activity student = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        assertTrue(tab(student, 0) instanceof StudentHomeFragment);
        assertEquals(View.VISIBLE, student.findViewById(R.id.rl_alarm).getVisibility());
        MemberSession.resetSession(student);
        Activity master = QubeHost.logIn(QubeHost.start(), "master1", "pass1234");
        assertTrue(tab(master, 0) instanceof HomeFragment);
        assertTrue(QubeHost.visibleText(master).contains("질문\n내 답변\n마이큐브\n큐브톡\n스토어"));
    }

    @Test
    public void theLoginRefusesAWrongPasswordAndEmptyFields() throws Exception {
        Activity login = QubeHost.start();
        // A refused login leaves the same LoginActivity in front. A wrong password is answered
        // with a dialog, while an empty id or an empty password is answered with a toast before
        // any login is sent.
        assertSame(login, QubeHost.logIn(login, "student1", "wrong"));
        assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.", message());
        assertSame(login, QubeHost.logIn(login, "", "pass1234"));
        assertEquals(login.getString(R.string.activity_login_error_id), ShadowToast.getTextOfLatestToast());
        assertSame(login, QubeHost.logIn(login, "student1", ""));
        assertEquals(login.getString(R.string.activity_login_error_pwd), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MemberSession.getInstance().getUserType(login));
    }

    @Test
    public void theSubscriptionLoginSwitchesLayoutsAndPollsTheVipFlag() throws Exception {
        // The new member has type "S" and login type 2, and the returned id has the form
        // "new9000N". The middle radio button picks the subscription login before the id is sent.
        String id = newMember("S", 2);
        Activity login = QubeHost.start();
        login.findViewById(R.id.rb_login_middle).performClick();
        Activity main = QubeHost.logIn(login, id, "pass1234");
        assertTrue(MemberSession.getInstance().isSubscriptionLogin(main));
        // Subscription logins show this center number on the main screen.
        assertEquals("1588-0001", ((TextView) main.findViewById(R.id.tv_center_number)).getText().toString());
        // Changing the flag on the server takes effect in the app only after a tap; tapping the
        // third tab refreshes it into the session's preferences.
        member(id).put("VIP_FLG", "N");
        tap(main, R.id.ll_btn_tab_03);
        assertEquals("N", MemberSession.getInstance().getVipFlgPref(main));
        tap(main, R.id.ll_btn_tab_05);
        // With the flag now N, the fifth tab is refused with the high-only message.
        assertEquals(main.getString(R.string.main_high_only), message());
    }
}
