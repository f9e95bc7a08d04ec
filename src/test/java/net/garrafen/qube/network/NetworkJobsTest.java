/*
 * Drives DownloadTask against a local QubeServer and checks both what arrives at the server and
 * what reaches the callbacks. Each test builds a Calls recorder and hands it to a task, then runs
 * the task on a URL from ApiHelper. It idles the main looper so queued callbacks land before the
 * assertions read the recorded events or the member data the server stored. The last test checks
 * ApiHelper's URL table, version keys and AES round trip, and restores the static state it changes
 * in a finally block.
 */
package net.garrafen.qube.network;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.garrafen.qube.QubeHost;
import net.garrafen.qube.QubeUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.QubeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The HTTP layer's four body kinds and its failures, and the API table and its AES. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private QubeServer server;
    /**
     * Member 10001's enc_key, read from the server store in setUp and sent with each request that
     * changes that member.
     */
    private String enc;

    /**
     * Records each callback as a string in call order, so a test can check both what was reported
     * and whether complete followed; progress calls are ignored.
     */
    private class Calls implements DownloadCallback<String> {
        final List<String> seen = new ArrayList<>();

        @Override
        public NetworkInfo getNetworkInfo() {
            // Reads the live connectivity state, so the shadow change in the failure test makes
            // this return null and the task sees no network.
            return ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        }

        @Override
        public void onSuccess(String result) {
            seen.add("success " + result);
        }

        @Override
        public void onError(String errorMsg) {
            seen.add("error " + errorMsg);
        }

        @Override
        public void onProgress(int progressCode, int percentComplete) {
        }

        @Override
        public void onComplete() {
            seen.add("complete");
        }
    }

    /**
     * Starts the task and then runs the main looper's pending work, where the results are
     * delivered; without idling, seen could still be empty when the assertions run.
     */
    private Calls run(DownloadTask task, Calls calls, String url) {
        task.execute(url);
        ShadowLooper.idleMainLooper();
        return calls;
    }

    @Before
    public void setUp() throws Exception {
        server = QubeHost.server();
        enc = server.store().member("10001").getString("enc_key");
        QubeUtils.initExternalDir(app);
    }

    // M1
    @Test
    public void m1TheFourBodyKindsReachTheServer() throws Exception {
        Calls json = new Calls();
        // A JSONObject body. Index 27 is an endpoint that stores the Comment field on the member,
        // which the next line reads back.
        run(new DownloadTask(json, new JSONObject().put("mem_key", "10001").put("enc_key", enc).put("Comment", "제이슨 본문")), json, ApiHelper.buildApiPath(27));
        assertEquals("제이슨 본문", server.store().member("10001").getString("Comment"));
        // The second event is complete, so the success call came first and complete followed it.
        assertEquals("complete", json.seen.get(1));

        Calls form = new Calls();
        // The false flag with a string sends the string as a form body, and the same endpoint
        // stores this Comment too.
        run(new DownloadTask(form, false, "mem_key=10001&enc_key=" + enc + "&Comment=폼 본문"), form, ApiHelper.buildApiPath(27));
        assertEquals("폼 본문", server.store().member("10001").getString("Comment"));

        File png = new File(app.getFilesDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 40 by 30 PNG written to app storage to serve as the upload.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Calls multipart = new Calls();
        run(new DownloadTask(multipart, new String[]{"mem_key", "enc_key", "ImageData"}, new String[]{"10001", enc, "file://" + png.getPath()}),
                multipart, ApiHelper.buildApiPath(39));
        try (InputStream in = new URL(server.store().member("10001").getString("MemberImage")).openStream()) {
            byte[] jpeg = in.readAllBytes();
            // The stored image starts with FF D8, the JPEG start-of-image marker, so the uploaded
            // PNG ends up stored as JPEG.
            assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        }

        Calls slot = new Calls();
        // Index 60 reserves an upload slot, and its reply carries upload_url and upload_file_key
        // in the first aData entry.
        run(new DownloadTask(slot, false, "mem_key=10001&enc_key=" + enc + "&user_id=student1&title=m1"), slot, ApiHelper.buildApiPath(60));
        // substring(8) drops the recorded prefix "success ", which is eight characters, leaving
        // the raw JSON reply.
        JSONObject upload = new JSONObject(slot.seen.get(0).substring(8)).getJSONArray("aData").getJSONObject(0);
        File video = new File(app.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[5000]);
        }
        Calls movie = new Calls();
        // The true flag with a file path sends the file as the raw body to the slot's URL. The
        // server then records the video's size under the slot key, 5000 bytes here.
        run(new DownloadTask(movie, true, "file://" + video.getPath()), movie, upload.getString("upload_url"));
        assertEquals(5000, new JSONObject(server.store().dump()).getJSONObject("videos").getJSONObject(upload.getString("upload_file_key")).getInt("size"));
    }

    // M1 failures
    @Test
    public void m1FailuresReachTheCallbacksTheCallersExpect() throws Exception {
        Calls notFound = new Calls();
        // A path the server does not serve reaches onError with this message, and complete still
        // follows.
        run(new DownloadTask(notFound, false, "mem_key=10001"), notFound, server.baseUrl() + "/no/such/endpoint.asp");
        assertEquals(Arrays.asList("error No response received.", "complete"), notFound.seen);

        // Removing the active network makes Calls.getNetworkInfo return null.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Calls offline = new Calls();
        run(new DownloadTask(offline, false, "mem_key=10001&enc_key=" + enc + "&Comment=오프라인"), offline, ApiHelper.buildApiPath(27));
        // With no network the task reports onSuccess with a null result and no complete. The
        // request does not reach the server, so the stored Comment stays as it was.
        assertEquals(Arrays.asList("success null"), offline.seen);
        assertTrue(!"오프라인".equals(server.store().member("10001").getString("Comment")));
    }

    // M2
    @Test
    public void m2TheApiTablePicksHostsAndVersionKeys() {
        // The base URL is what the qube.server property holds, and the finally block below
        // restores the property from this value.
        String base = server.baseUrl();
        assertEquals(base + "/AppMem_User/app_csr_login.asp", ApiHelper.buildApiPath(0));
        assertEquals(base + "/FileServer/file_asp/app/setMemImage.asp", ApiHelper.buildApiPath(39));
        assertEquals(base + "/payInfoService.asmx/getCpnExpDtlList", ApiHelper.buildApiPath(34));
        // An index with no entry yields the bare base URL.
        assertEquals(base, ApiHelper.buildApiPath(7777));
        // Version keys come from system properties: 4.0.2 gets the v400 key, while 3.9.9 and the
        // non-numeric 4.0.x both fall back to the legacy key.
        String v400 = ApiHelper.getVersionKey("4.0.2");
        assertEquals(System.getProperty("qube.aes.key.v400"), v400);
        assertEquals(System.getProperty("qube.aes.key.legacy"), ApiHelper.getVersionKey("3.9.9"));
        assertEquals(System.getProperty("qube.aes.key.legacy"), ApiHelper.getVersionKey("4.0.x"));
        // Encrypting and then decrypting with the same key gives back the text unchanged,
        // including its non-ASCII characters and its plus sign.
        assertEquals("비밀번호+1234", ApiHelper.decrypt(ApiHelper.encrypt("비밀번호+1234", v400), v400));

        // With qube.server cleared, URLs use the built-in hosts; dev mode picks the dev API host
        // and adds a dev segment to the file server path.
        System.clearProperty("qube.server");
        try {
            ApiHelper.devMode = true;
            assertEquals("https://apidev.service.example/AppMem_User/app_csr_login.asp", ApiHelper.buildApiPath(0));
            assertEquals("https://files.service.example/FileServer/file_asp/app/dev/setMemImage.asp", ApiHelper.buildApiPath(39));
            ApiHelper.devMode = false;
            assertEquals("https://api.service.example/AppMem_User/app_csr_login.asp", ApiHelper.buildApiPath(0));
            // With qube.server cleared, the built-in key comes back even though the AES key
            // property is still set.
            assertEquals("YOUR_AES_KEY_V400", ApiHelper.getVersionKey("4.0.2"));
        } finally {
            // devMode is static and qube.server is a JVM-wide property, so both are reset here.
            ApiHelper.devMode = false;
            System.setProperty("qube.server", base);
        }
    }
}
