/*
 * Drives the app under Robolectric against the fake server reached through QubeHost and checks
 * what happens to push messages: how the messaging service turns them into a notification, a toast
 * or a broadcast, how the saved push key reaches the server at login, where a notification tap
 * lands after login, and how an academy Wi-Fi connection changes the member record and reloads the
 * ticket list. Each test starts from setUp, which clears the member session so the app begins
 * logged out. The helpers fake the outside world: install adds a launcher app to the package
 * manager, push builds an incoming message, and onWifi connects to a network and announces it.
 */
package net.garrafen.qube;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import net.garrafen.qube.Login.LoginActivity;
import net.garrafen.qube.Master.M_AnswerChatActivity;
import net.garrafen.qube.Message.MyFirebaseMessagingService;
import net.garrafen.qube.Student.S_QccDetailActivity;
import net.garrafen.qube.Student.S_QuestionChatActivity;
import net.garrafen.qube.Student.S_TicketUsedActivity;
import net.garrafen.qube.WebView.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, the push key, the push target after login, the reload broadcasts and the academy Wi-Fi check. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * The Robolectric application for the running test; system services, shadows and the session
     * reset all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        QubeHost.server();
        // Without this a session left by an earlier test would carry over; H3 depends on a
        // logged-out start, since it expects a launch to land on LoginActivity.
        MemberSession.resetSession(app);
    }

    /**
     * Registers pkg + ".Main" as a MAIN/LAUNCHER activity in the shadow package manager, so the
     * package looks installed to code that queries it. addActivityIfNotPresent lets a test install
     * the same package twice without error.
     */
    static void install(String pkg) throws Exception {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * The Bundle is shaped the way an FCM message arrives: "from" is the sender and
     * "google.message_id" is made unique with nanoTime, so two pushes never share an id. The data
     * keys are meta, title and message; meta is a target, optionally followed by a comma and a
     * key, as in "toTalk,5001".
     */
    static RemoteMessage push(String meta, String title, String message) {
        Bundle extras = new Bundle();
        extras.putString("from", "1234567890");
        extras.putString("google.message_id", "0:" + System.nanoTime());
        extras.putString("meta", meta);
        extras.putString("title", title);
        extras.putString("message", message);
        return new RemoteMessage(extras);
    }

    /**
     * The ssid is passed with its surrounding quotes, as WifiInfo reports it, for example
     * "\"QUBE_ACADEMY\"".
     */
    private void onWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the type name directly, so code that reads getTypeName() sees "WIFI" on the active
        // network.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // Receivers learn of the new network only through this broadcast. Idling the main looper
        // for two seconds then lets them, and any delayed or posted work they start, finish before
        // the test asserts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    // H1
    @Test
    public void h1APushBecomesANotificationACompanionBroadcastOrAToast() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no companion app installed, a toTalk push should post a notification. The empty
        // message that follows should add nothing, which is why exactly one notification is
        // expected.
        service.onMessageReceived(push("toTalk,5001", "새 답변", "답변이 도착했습니다."));
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("새 답변", shadowOf(n).getContentTitle().toString());
        // The tap intent opens LauncherActivity and carries the meta unchanged; H3 checks where
        // that meta leads.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("toTalk,5001", tap.getStringExtra("meta"));

        // Once the first companion package is installed, the same kind of push is expected to
        // appear as a toast of its message text. The looper is idled because the toast is shown on
        // the main thread.
        install("kr.co.mbest.smartlearningtab");
        service.onMessageReceived(push("toMsg", "쪽지", "새 쪽지가 있습니다."));
        ShadowLooper.idleMainLooper();
        assertEquals("새 쪽지가 있습니다.", ShadowToast.getTextOfLatestToast());
        // With the second package installed as well, the push is expected to leave as a broadcast
        // whose action is named after that package, so the last broadcast sent is the one checked.
        install("com.awesomeit.garrafen_high_home");
        service.onMessageReceived(push("toMsg", "쪽지", "또 쪽지"));
        assertEquals("com.awesomeit.garrafen_high_home.action.CUBE_NOTIFICATION",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        // Neither companion case posts a notification, so the count stays at the one from the
        // toTalk push.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    // H2
    @Test
    public void h2ThePushKeyGoesWithTheLogin() throws Exception {
        // The key is saved in preferences before login; the login must send it, so that the server
        // record of member 10002 (student2) holds it.
        MemberSession.getInstance().setPushKeyPref(app, "fcm-token-h2");
        QubeHost.logIn(QubeHost.start(), "student2", "pass1234");
        assertEquals("fcm-token-h2", QubeHost.server().store().member("10002").getString("pushKey"));
    }

    // H3
    @Test
    public void h3APushTargetOpensItsScreenAfterLogin() throws Exception {
        // Stands in for a notification tap. With "toQCC,301" the key 301 should arrive as the int
        // extra intent_qcc_index.
        Intent tap = new Intent(app, LauncherActivity.class).putExtra("meta", "toQCC,301");
        Activity login = QubeHost.launch(LauncherActivity.class, tap);
        assertTrue(login instanceof LoginActivity);
        Activity qcc = QubeHost.follow(QubeHost.logIn(login, "student1", "pass1234"));
        assertTrue(qcc instanceof S_QccDetailActivity);
        assertEquals(301, qcc.getIntent().getIntExtra("intent_qcc_index", 0));

        Object[][] targets = {{"toTalk,5001", S_QuestionChatActivity.class}, {"toQst", Contact1to1Activity.class},
                {"toOpn", ErrorSendActivity.class}, {"toNotice", WebViewActivity.class}, {"toMsg", NoticeActivity.class}};
        for (Object[] target : targets) {
            // The same Intent is reused; each putExtra overwrites meta. Because the session stays
            // logged in, each launch is expected to go straight to the target screen.
            Activity screen = QubeHost.follow(QubeHost.launch(LauncherActivity.class, tap.putExtra("meta", (String) target[0])));
            assertEquals(target[1], screen.getClass());
        }
        // A start without any meta goes to MainActivity.
        assertEquals(MainActivity.class, QubeHost.follow(QubeHost.start()).getClass());
        MemberSession.resetSession(app);
        // A master receives a toTalk push as M_AnswerChatActivity, and the key comes through as
        // the string extra "5001" rather than an int.
        QubeHost.logIn(QubeHost.start(), "master1", "pass1234");
        Activity chat = QubeHost.follow(QubeHost.launch(LauncherActivity.class, tap.putExtra("meta", "toTalk,5001")));
        assertTrue(chat instanceof M_AnswerChatActivity);
        assertEquals("5001", chat.getIntent().getStringExtra("intent_question_key"));
    }

    // H4
    @Test
    public void h4TheAcademyResultReloadsTheTicketList() throws Exception {
        QubeHost.logIn(QubeHost.start(), "student2", "pass1234");
        JSONObject me = QubeHost.server().store().member("10002");
        // acaYn is removed so the member counts as outside the academy, and the Wi-Fi check has
        // something to do (compare H5).
        me.remove("acaYn");
        S_TicketUsedActivity tickets = Robolectric.buildActivity(S_TicketUsedActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The row count is taken before the server gains a new ticket_log entry; the academy Wi-Fi
        // event must reload the list to show one more row.
        int rows = ((ListView) tickets.findViewById(R.id.lv_used_list)).getAdapter().getCount();
        // The member record may have no ticket_log yet, so an empty array is created first.
        if (!me.has("ticket_log")) {
            me.put("ticket_log", new JSONArray());
        }
        me.getJSONArray("ticket_log").put(new JSONObject().put("UseDt", "2026.12.01").put("UseMsg", "학원 무료").put("QstCnt", 1));
        onWifi("\"QUBE_ACADEMY\"");
        assertEquals(rows + 1, ((ListView) tickets.findViewById(R.id.lv_used_list)).getAdapter().getCount());
        assertTrue(QubeHost.visibleText(tickets).contains("학원 무료"));
    }

    // H5
    @Test
    public void h5AStudentOnTheAcademyWifiBecomesAnAcademyMember() throws Exception {
        QubeHost.logIn(QubeHost.start(), "master2", "pass1234");
        onWifi("\"QUBE_ACADEMY\"");
        // A master on the academy Wi-Fi is expected to get no acaYn; only students become academy
        // members.
        assertFalse(QubeHost.server().store().member("20002").has("acaYn"));
        MemberSession.resetSession(app);
        QubeHost.logIn(QubeHost.start(), "student2", "pass1234");
        JSONObject me = QubeHost.server().store().member("10002");
        me.remove("acaYn");
        // A different SSID leaves acaYn unset; only the academy SSID sets it to "Y".
        onWifi("\"HOME_WIFI\"");
        assertFalse(me.has("acaYn"));
        onWifi("\"QUBE_ACADEMY\"");
        assertEquals("Y", me.getString("acaYn"));
    }
}
