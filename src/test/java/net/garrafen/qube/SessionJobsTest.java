/*
 * Checks how the app shares its login keys with other apps through a content provider, and how it
 * keeps its session. A ShareKey row holds the member key, the encoded key, a message flag and the
 * version. The app writes it on login, on a push message and on logout, and the test reads it back
 * through the ContentResolver. Each test resets the server and the session first.
 */
package net.garrafen.qube;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import net.garrafen.qube.Login.LoginActivity;
import net.garrafen.qube.Message.MyFirebaseMessagingService;
import net.garrafen.qube.database.QubeShare;
import net.garrafen.qube.database.QubeShareHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The keys shared through QubeProvider, the launch record for the companion launcher and the session store. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    /**
     * This is the provider's ShareKey table. Appending an id as a path segment addresses one row.
     */
    private static final Uri SHARE_KEY = Uri.parse("content://net.garrafen.qube.provider/ShareKey");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() throws Exception {
        QubeHost.server();
        MemberSession.resetSession(app);
    }

    private void awaitShareKey(Uri uri, String memKey, String encKey, String visible) throws Exception {
        // The row may change after the action that causes it returns, so the query is repeated up
        // to 100 times, 50 ms apart (about 5 s). Each query runs on a separate thread. Only the
        // first row is compared, and once all three values match, the version must be 4.0.2.
        for (int i = 0; i < 100; i++) {
            try (Cursor c = Executors.newSingleThreadExecutor().submit(() -> resolver.query(uri, null, null, null, null)).get()) {
                if (c.moveToFirst() && memKey.equals(c.getString(c.getColumnIndex("mem_key"))) && encKey.equals(c.getString(c.getColumnIndex("enc_key")))
                        && visible.equals(c.getString(c.getColumnIndex("message_visible")))) {
                    assertEquals("4.0.2", c.getString(c.getColumnIndex("version")));
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no ShareKey row " + memKey + "/" + encKey + "/" + visible);
    }

    // I1
    @Test
    public void i1OtherAppsReadTheSharedKeysThroughTheProvider() throws Exception {
        // The row is written straight through the helper with id 1, which the single-row URI below
        // addresses.
        new QubeShareHelper(app).insert(new QubeShare(1, "4.0.2", "m-i1", "e-i1", "0"));
        awaitShareKey(SHARE_KEY, "m-i1", "e-i1", "0");
        awaitShareKey(Uri.withAppendedPath(SHARE_KEY, "1"), "m-i1", "e-i1", "0");
        // A single-row URI reports the item MIME type.
        assertEquals("vnd.garrafen.item/net.garrafen.qube.provider.ShareKey", resolver.getType(Uri.withAppendedPath(SHARE_KEY, "1")));
        // The provider answers only for ShareKey, and an unknown table throws. Through the
        // resolver, insert returns null and delete returns -1, and the last read shows the row is
        // still there.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(Uri.parse("content://net.garrafen.qube.provider/Other"), null, null, null, null));
        assertNull(resolver.insert(SHARE_KEY, new ContentValues()));
        assertEquals(-1, resolver.delete(SHARE_KEY, null, null));
        awaitShareKey(SHARE_KEY, "m-i1", "e-i1", "0");
    }

    // I2
    @Test
    public void i2TheCompanionLauncherGetsTheLaunchRecord() throws Exception {
        // The companion launcher package is marked installed before the login writes the record.
        PushJobsTest.install("com.awesomeit.garrafen_high_home");
        QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        String enc = QubeHost.server().store().member("10001").getString("enc_key");
        awaitShareKey(SHARE_KEY, "10001", enc, "0");
        // A toMsg push sets message_visible to 1 and keeps the same keys.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(PushJobsTest.push("toMsg", "쪽지", "새 쪽지"));
        awaitShareKey(SHARE_KEY, "10001", enc, "1");
        Activity setting = QubeHost.launch(SettingActivity.class, new Intent(app, SettingActivity.class));
        setting.findViewById(R.id.btn_logout).performClick();
        QubeHost.follow(setting);
        // Logout empties both keys and sets the flag back to 0.
        awaitShareKey(SHARE_KEY, "", "", "0");
    }

    // I3
    @Test
    public void i3TheSessionStoreKeepsTheLoginUntilTheLogout() throws Exception {
        // The push token is stored before login, so the test can check that logout keeps it.
        MemberSession.getInstance().setPushKeyPref(app, "fcm-token-i3");
        QubeHost.logIn(QubeHost.start(), "student2", "pass1234");
        MemberSession session = MemberSession.getInstance();
        assertEquals(QubeHost.server().store().member("10002").getString("enc_key"), session.getEncKey(app));
        assertEquals("10002", session.getStoredMemKey(app));
        // student2 is user type 1, and logout sets the type back to 0.
        assertEquals(1, session.getUserType(app));
        // Starting again with the stored session leads past login to MainActivity.
        assertTrue(QubeHost.follow(QubeHost.start()) instanceof MainActivity);

        Activity setting = QubeHost.launch(SettingActivity.class, new Intent(app, SettingActivity.class));
        setting.findViewById(R.id.btn_logout).performClick();
        QubeHost.follow(setting);
        session = MemberSession.getInstance();
        assertEquals("", session.getEncKey(app));
        assertEquals(0, session.getUserType(app));
        assertEquals("fcm-token-i3", session.getPushKeyPref(app));
        // After logout, starting again leads back to the login screen.
        assertTrue(QubeHost.start() instanceof LoginActivity);
    }
}
