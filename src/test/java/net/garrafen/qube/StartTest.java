/*
 * Robolectric tests that start the app signed out, then sign in as a student and as a master and
 * check the screen, the home tab and the session that result. setUp calls QubeHost.server() and
 * resets MemberSession before every test, so each test begins with no one logged in. homeTab reads
 * page 0 of the main screen's tab pager.
 */
package net.garrafen.qube;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import net.garrafen.qube.Login.LoginActivity;
import net.garrafen.qube.Master.HomeFragment;
import net.garrafen.qube.Student.StudentHomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The program's start: the launcher, the login and each member type's home tab. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        QubeHost.server();
        // Without this reset, a login kept from an earlier test could send the launcher past the
        // login screen.
        MemberSession.resetSession(RuntimeEnvironment.getApplication());
    }

    private static Object homeTab(Activity main) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The cast requires the pager's adapter to be MainActivity.TabPagerAdapter; any other
        // adapter type throws ClassCastException here.
        return ((MainActivity.TabPagerAdapter) pager.getAdapter()).getItem(0);
    }

    @Test
    public void aGuestStartsOnTheLoginScreen() {
        Activity screen = QubeHost.start();
        assertTrue(screen instanceof LoginActivity);
        assertTrue(QubeHost.visibleText(screen).contains("비밀번호"));
    }

    @Test
    public void aStudentAndAMasterLogInToTheirHomeTabs() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        assertTrue(main instanceof MainActivity);
        assertTrue(homeTab(main) instanceof StudentHomeFragment);
        // In these asserts the session reports type 1 for a student and 2 for a master.
        assertEquals(1, MemberSession.getInstance().getUserType(main));

        // The session is cleared before the second start so that it opens on the login screen
        // again, not on the student's main screen.
        MemberSession.resetSession(main);
        main = QubeHost.logIn(QubeHost.start(), "master1", "pass1234");
        assertTrue(homeTab(main) instanceof HomeFragment);
        assertEquals(2, MemberSession.getInstance().getUserType(main));
        // master1 is stored as member "20001", so the key in the session must equal that record's
        // enc_key.
        assertEquals(QubeHost.server().store().member("20001").getString("enc_key"),
                MemberSession.getInstance().getEncKey(main));
    }
}
