/*
 * Runs the ad SDK under Robolectric: event tracking, purchases, the advertising id cache, the
 * install referrer, the on-disk event queue, the foreground monitor and crash reports. Most checks
 * look at side effects, not return values. Tracked events land as JSON lines in the event journal
 * under the app's files directory; journal() reads that file and await() pumps the main looper
 * until the expected text shows up. Assertions match substrings of that text, so they depend on
 * the exact JSON spelling of each field.
 */
package com.kakao.ad.cache;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.kakao.ad.common.json.Event;
import com.kakao.ad.crashreport.CrashReporter;
import com.kakao.ad.crashreport.ReportData;
import com.kakao.ad.crashreport.ReportKey;
import com.kakao.ad.util.AppContext;

import net.garrafen.qube.QubeHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The ad SDK: tracked events, purchases, the advertising id cache, the install referrer, the event queue, crash reports. */
@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A custom event. The journal should record its class name as event_code and its public field
     * as params.
     */
    public static class Search extends Event {
        public String keyword = "수학";
    }

    @Before
    public void setUp() {
        AppContext.instance.init(app);
    }

    /**
     * Checks up to 300 times and idles the main looper before each check. This lets work posted
     * back from background threads run. It sleeps 50 ms between checks and fails after about 15
     * seconds.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    private String journal() throws Exception {
        File file = new File(app.getFilesDir(), "kakaoad_cache/event_journal");
        // A missing journal reads as empty text, so a wait can begin before the first event is
        // written.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so a match at the very end still counts: "ab"
        // in "xab" splits into two pieces, giving 1. part is a regular expression.
        return text.split(part, -1).length - 1;
    }

    // J1
    @Test
    public void j1TheTrackerSendsInstallLaunchAndCustomEvents() throws Exception {
        AdTracker tracker = new AdTracker("track-j1");
        // Bringing an activity up is what produces AppLaunch.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        tracker.track(new Search());
        await(() -> journal().contains("\"event_code\":\"Search\"") && journal().contains("AppLaunch"));
        String line = Arrays.stream(journal().split("\n")).filter(l -> l.contains("\"params\":{\"keyword\":\"수학\"}")).findFirst().get();
        assertTrue(line.contains("\"track_id\":\"track-j1\"") && line.contains("\"type\":\"AA\"") && line.contains("\"dnt\":\"Y\""));
        assertEquals(1, count(journal(), "\"event_code\":\"AppInstall\""));

        // After the screen goes to the background, a new tracker and a new screen count as a
        // second launch, but AppInstall is not sent again.
        screen.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        new AdTracker("track-j1");
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> count(journal(), "AppLaunch") == 2);
        assertEquals(1, count(journal(), "\"event_code\":\"AppInstall\""));
    }

    // J2
    @Test
    public void j2TheTrackerSendsAPurchase() throws Exception {
        AdTracker tracker = new AdTracker("track-j2");
        // Text that is not JSON produces no event. A JSON purchase, given as a string or as an
        // intent's INAPP_PURCHASE_DATA extra, produces one InAppPurchase each.
        tracker.trackPurchaseFromString("not a purchase");
        tracker.trackPurchaseFromString("{\"productId\":\"ticket_10\"}");
        tracker.trackPurchaseFromIntent(new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"ticket_30\"}"));
        await(() -> count(journal(), "\"event_code\":\"InAppPurchase\"") == 2);
        assertTrue(journal().contains("ticket_10") && journal().contains("ticket_30"));
        assertFalse(journal().contains("not a purchase"));
    }

    // J3
    @Test
    public void j3TheAdvertisingIdIsCachedForFiveMinutes() throws Exception {
        AdIdProvider ids = AdIdProvider.instance;
        ids.saveAdId("ad-id-j3");
        ids.saveLimited(false);
        // A cache four minutes old is inside the five-minute limit, so the cached id reaches the
        // callback before fetchAdId returns.
        ids.saveCachedTime(System.currentTimeMillis() - 4 * 60 * 1000);
        List<String> got = new ArrayList<>();
        // The ternary only turns add's boolean into the Unit the callback must return.
        ids.fetchAdId(app, (id, limited) -> got.add(id + "/" + limited) ? Unit.INSTANCE : Unit.INSTANCE);
        assertEquals(Arrays.asList("ad-id-j3/false"), got);

        // A cache six minutes old is stale. The callback does not run at once; the id is fetched
        // in the background and the cache time moves to later than the old time plus five minutes.
        long stale = System.currentTimeMillis() - 6 * 60 * 1000;
        ids.saveCachedTime(stale);
        ids.fetchAdId(app, (id, limited) -> got.add(id + "/" + limited) ? Unit.INSTANCE : Unit.INSTANCE);
        assertEquals(1, got.size());
        await(() -> got.size() == 2);
        assertTrue(ids.readCachedTime() > stale + 5 * 60 * 1000);
        assertEquals("ad-id-j3/false", got.get(1));
    }

    // J4
    @Test
    public void j4TheInstallReferrerIsFetchedAndSaved() throws Exception {
        // Registers a store package and binds the referrer service action to an in-process stub,
        // so the SDK's bind call finds a service.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(service), service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", "utm_source=qube_j4");
                        return details;
                    }
                });
        AdTracker tracker = new AdTracker("track-j4");
        Robolectric.buildActivity(Activity.class).setup();
        // The referrer check runs in the background once a screen is up. The saved referrer then
        // goes out as ref_url on later events.
        await(() -> AdTracker.companion.isReferrerChecked());
        assertEquals("utm_source=qube_j4", AdTracker.companion.readInstallReferrer());
        tracker.track(new Search());
        await(() -> journal().contains("\"ref_url\":\"utm_source=qube_j4\""));
    }

    // J5
    @Test
    public void j5TheEventQueueKeepsEventsOnDiskWithinItsLimits() throws Exception {
        String dir = new File(app.getFilesDir(), "j5").getPath();
        JournalCache cache = new JournalCache(dir);
        long now = System.currentTimeMillis();
        char[] megabyte = new char[1024 * 1024];
        Arrays.fill(megabyte, 'x');
        // An entry 25 hours old plus four one-megabyte entries exceed the cache limits. After
        // trim, a new JournalCache on the same directory finds "b" oldest, so both the old entry
        // and "a" were dropped on disk.
        cache.append(now - 25 * 60 * 60 * 1000L, "expired");
        for (String name : new String[]{"a", "b", "c", "d"}) {
            cache.append(now++, name + new String(megabyte));
        }
        assertTrue(cache.needsTrim());
        cache.trim();
        assertFalse(cache.needsTrim());
        assertTrue(new JournalCache(dir).readOldest().getData().startsWith("bxx"));

        List<String> handled = new ArrayList<>();
        // Each readAndHandle hands the handler one entry, oldest first. A removed entry shows up
        // in the journal followed by REMOVED.
        AsyncDiskCache queue = new AsyncDiskCache(app, editor -> {
            handled.add(editor.readString());
            editor.remove();
            return Unit.INSTANCE;
        });
        queue.writeData(() -> "e1");
        Thread.sleep(5);
        queue.writeData(() -> "e2");
        queue.readAndHandle();
        await(() -> handled.size() == 1);
        queue.readAndHandle();
        await(() -> handled.size() == 2 && journal().contains("e2 REMOVED"));
        assertEquals(Arrays.asList("e1", "e2"), handled);

        List<Boolean> visible = new ArrayList<>();
        // The subscriber gets false, then true once the screen is up. It is still true right after
        // stop and turns false within 700 ms of idle time.
        ForegroundMonitor.Installer.create(app).subscribe((subscription, shown) -> visible.add(shown) ? Unit.INSTANCE : Unit.INSTANCE);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.pause().stop();
        assertEquals(Arrays.asList(false, true), visible);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(false, true, false), visible);
    }

    // J6
    @Test
    public void j6ACrashReportIsStoredOfflineAndUploadedLater() throws Exception {
        JSONArray reports = QubeHost.server().store().list("crash_reports");
        // Reports in the test server's list past this index come from this test.
        int before = reports.length();
        CrashReporter reporter = CrashReporter.getInstance();
        reporter.init(app);
        ReportData report = new ReportData();
        report.put(ReportKey.SERVICE, "qube");
        report.put(ReportKey.REFERER, "MainActivity");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the report is kept in crash_info.xml instead of being sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        reporter.report(report);
        File stored = new File(app.getFilesDir(), "crash_info.xml");
        assertTrue(stored.exists());

        shadowOf(cm).setActiveNetworkInfo(online);
        // With the network back, report(null) sends the kept report. The sent fields include
        // service but not referer.
        reporter.report(null);
        await(() -> reports.length() > before);
        JSONObject sent = reports.getJSONObject(before);
        assertEquals("REPORT_API_KEY", sent.getString("key"));
        assertEquals("qube", sent.getJSONObject("fields").getString("service"));
        assertNull(sent.getJSONObject("fields").optString("referer", null));
        // Once the send has finished, the delivered report is no longer kept for report(null).
        CountDownLatch done = new CountDownLatch(1);
        // AsyncTask.execute runs tasks one at a time in order, so countDown runs only after the
        // tasks queued before it have finished.
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertFalse(stored.exists());
    }
}
