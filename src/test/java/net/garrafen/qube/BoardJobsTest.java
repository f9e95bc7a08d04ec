/*
 * Robolectric tests of the board jobs: member notices, the guide and FAQ boards, 1:1 contact and
 * error reports with text and photos, the main notice popup and banners, web pages chosen by
 * target code, and the alert dialogs. Tests write their own rows straight into the in-process
 * server's lists and tag each one with a per-test mark. tearDown removes the tagged rows from bbs,
 * banners and alims; rows in dialogs stay, so tests locate their own rows by index from the list's
 * end or from a length read beforehand. Screens are opened by taps through StoreJobs.tap, or
 * launched with intents through QubeHost.launch.
 */
package net.garrafen.qube;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.garrafen.qube.WebView.PrivacyWebActivity;
import net.garrafen.qube.WebView.TermsWebActivity;
import net.garrafen.qube.WebView.WebViewActivity;
import net.garrafen.qube.chat.ChatAdapter;
import net.garrafen.qube.chat.ChatMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import server.Store;

import static net.garrafen.qube.StoreJobs.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notices, guide, FAQ, 1:1 contact, error reports and web pages (F1-F10). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardJobsTest {
    /**
     * This is the live store that the app's requests read and write, so rows put here show up in
     * the screens and changes the app makes show up here.
     */
    private Store server;
    /**
     * JUnit builds a new instance for each test, so every test gets its own mark, and tearDown
     * removes only the rows whose JSON text contains it.
     */
    private final String mark = "t" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        server = QubeHost.server().store();
        MemberSession.resetSession(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Each list is walked from its end, so a removal does not shift rows that are still to be
        // checked.
        for (String name : new String[]{"bbs", "banners", "alims"}) {
            for (int i = server.list(name).length() - 1; i >= 0; i--) {
                if (server.list(name).opt(i).toString().contains(mark)) {
                    server.list(name).remove(i);
                }
            }
        }
    }

    /**
     * Adds a notice for member `to`, titled with the mark, and returns the very object stored,
     * which is how f1 sees the server set ViewYN. Seq is nanoTime modulo 10^9, so it fits an int
     * for getInt in f10; for example, 12345678901234 gives 678901234. AdminYN picks the sender
     * label, and ViewYN starts as N.
     */
    private JSONObject alim(String to, String admin) throws Exception {
        JSONObject a = new JSONObject().put("Seq", System.nanoTime() % 1000000000).put("mem_key", to).put("Title", mark).put("Content", "본문 " + mark)
                .put("SendKey", "20001").put("SendNM", "최수학").put("SendImg", "").put("AdminYN", admin).put("ViewYN", "N").put("RegDt", System.currentTimeMillis());
        server.list("alims").put(a);
        return a;
    }

    /**
     * Removes and returns the oldest queued start intent, or null when none is queued.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A photo as the gallery hands it back: a JPEG file given by its file:// path. */
    private static Intent photo() throws Exception {
        // Every call overwrites the same cache file. The class runs in native graphics mode, so
        // compress writes real JPEG bytes.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return new Intent().putExtra("intent_gallery_image_path_list", new String[]{"file://" + f.getPath()});
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so the bytes survive. Callers either compare
     * raw bytes, such as the JPEG start marker FF D8, or turn the text back into bytes and decode
     * it as UTF-8.
     */
    private static String served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    /**
     * The adapter's messages list is the order the chat screen shows, with the newest message
     * last.
     */
    private static ChatAdapter chat(Activity screen) {
        return (ChatAdapter) ((RecyclerView) screen.findViewById(R.id.rv_chat_list)).getAdapter();
    }

    @Test
    public void f1AMemberReadsHisOnlyNoticeAndDeletesIt() throws Exception {
        // Removing every notice of member 10002 first makes the new one the only row in his list.
        for (int i = server.list("alims").length() - 1; i >= 0; i--) {
            if ("10002".equals(server.list("alims").getJSONObject(i).optString("mem_key"))) {
                server.list("alims").remove(i);
            }
        }
        JSONObject notice = alim("10002", "Y");
        Activity main = QubeHost.logIn(QubeHost.start(), "student2", "pass1234");
        Activity list = tap(main, R.id.ibtn_alarm);
        View rows = list.findViewById(R.id.rv_notice_list);
        // Each row's text begins with the notice title, followed by a space.
        assertTrue(StoreJobs.rows(rows).startsWith(mark + " "));
        StoreJobs.row(rows, 0).findViewById(R.id.ll_notice_title_frame).performClick();
        Activity detail = QubeHost.follow(list);
        // With AdminYN set to Y, the sender line shows the administrator label instead of the
        // sender's name.
        assertTrue(QubeHost.visibleText(detail).startsWith(mark + "\n- 큐브관리자 -\n본문 " + mark + "\n삭제\n"));
        // Opening the detail marks the notice as read on the server.
        assertEquals("Y", notice.getString("ViewYN"));
        tap(detail, R.id.btn_delete);
        StoreJobs.tapDialog(R.id.bt_positive);
        assertFalse(server.list("alims").toString().contains(mark));
        assertTrue(detail.isFinishing());
        // Robolectric does not pass a finished screen's result back by itself, so the RESULT_OK is
        // handed to the list here. The list then reloads and shows its empty view.
        shadowOf(list).receiveResult(detail.getIntent(), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals("", StoreJobs.rows(rows));
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void f2TheGuideBoardListsItsOwnEntriesInFourTabs() throws Exception {
        // BBSCode 2 rows belong to the guide board and code 3 rows to the FAQ, so only the guide
        // row may appear here. The row's BBSGbn places it on tab 1, and tab 3 shows none of the
        // marked rows.
        server.list("bbs").put(new JSONObject().put("BBSCode", "2").put("BBSGbn", "질문/답변").put("Title", "guide " + mark).put("Content", "c").put("MemType", ""));
        server.list("bbs").put(new JSONObject().put("BBSCode", "3").put("BBSGbn", "질문/답변").put("Title", "faq " + mark).put("Content", "c").put("MemType", ""));
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        Activity guide = tap(main, R.id.tv_btn_drawer_menu_02);
        View rows = guide.findViewById(R.id.rv_notice_list);
        assertTrue(StoreJobs.rows(rows).contains("큐브 서비스 오픈 안내"));
        ((TabLayout) guide.findViewById(R.id.tab_layout)).getTabAt(1).select();
        assertTrue(StoreJobs.rows(rows).startsWith("guide " + mark));
        assertFalse(StoreJobs.rows(rows).contains("faq " + mark));
        ((TabLayout) guide.findViewById(R.id.tab_layout)).getTabAt(3).select();
        assertFalse(StoreJobs.rows(rows).contains(mark));
    }

    @Test
    public void f3TheFaqBoardListsItsOwnEntriesForTheMemberType() throws Exception {
        // This mirrors f2: the FAQ board takes the code 3 row only, and shows it on tab 2, the tab
        // of its BBSGbn.
        server.list("bbs").put(new JSONObject().put("BBSCode", "3").put("BBSGbn", "결제/Q").put("Title", "faq " + mark).put("Content", "c").put("MemType", ""));
        server.list("bbs").put(new JSONObject().put("BBSCode", "2").put("BBSGbn", "결제/Q").put("Title", "guide " + mark).put("Content", "c").put("MemType", ""));
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        Activity faq = tap(main, R.id.tv_btn_drawer_menu_03);
        View rows = faq.findViewById(R.id.rv_notice_list);
        assertTrue(StoreJobs.rows(rows).contains("질문은 어떻게 하나요?"));
        // The first tab lists one seeded question but not the other; the test name ties this to
        // the member type.
        assertFalse(StoreJobs.rows(rows).contains("포인트 환급은 언제 되나요?"));
        ((TabLayout) faq.findViewById(R.id.tab_layout)).getTabAt(2).select();
        assertTrue(StoreJobs.rows(rows).startsWith("질문권은 어디서 사나요?"));
        assertTrue(StoreJobs.rows(rows).contains("faq " + mark));
        assertFalse(StoreJobs.rows(rows).contains("guide " + mark));
    }

    @Test
    public void f4AStudentWritesToOneToOneContact() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        Activity contact = tap(main, R.id.tv_btn_drawer_menu_07);
        ((EditText) contact.findViewById(R.id.et_input_text)).setText("문의 " + mark);
        tap(contact, R.id.btn_input_send);
        // The sent text is added as the last chat message, and the last dialogs row holds the
        // sender's mem_key, BBSCode 4 and the content.
        assertEquals("문의 " + mark, chat(contact).messages.get(chat(contact).messages.size() - 1).text);
        JSONObject sent = server.list("dialogs").getJSONObject(server.list("dialogs").length() - 1);
        assertEquals("10001 4 문의 " + mark, sent.getString("mem_key") + " " + sent.getString("BBSCode") + " " + sent.getString("Content"));
        assertTrue(StoreJobs.rows(contact.findViewById(R.id.rv_chat_list)).contains("문의 " + mark));
    }

    @Test
    public void f5AMemberSendsAnErrorReport() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        Activity report = QubeHost.launch(ErrorSendActivity.class, new Intent(main, ErrorSendActivity.class));
        ((EditText) report.findViewById(R.id.et_input_text)).setText("오류 " + mark);
        tap(report, R.id.btn_input_send);
        assertEquals("오류 " + mark, chat(report).messages.get(chat(report).messages.size() - 1).text);
        JSONObject sent = server.list("dialogs").getJSONObject(server.list("dialogs").length() - 1);
        // Error reports are stored with BBSCode 5, against 4 for 1:1 contact.
        assertEquals("5 오류 " + mark, sent.getString("BBSCode") + " " + sent.getString("Content"));
        Activity again = QubeHost.launch(ErrorSendActivity.class, new Intent(main, ErrorSendActivity.class));
        // A fresh launch lists the report again, so the board's list is loaded back from the
        // server.
        assertTrue(StoreJobs.rows(again.findViewById(R.id.rv_chat_list)).contains("오류 " + mark));
    }

    @Test
    public void f4f5APhotoGoesAsMultipartAndComesBackInItsBoardsList() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student2", "pass1234");
        // The two photo sends add rows at before and before + 1, and both are checked by those
        // positions.
        int before = server.list("dialogs").length();
        Activity contact = tap(main, R.id.tv_btn_drawer_menu_07);
        tap(contact, R.id.ibtn_input_more);
        StoreJobs.click(contact, R.id.btn_media_gallery);
        // started() removes the gallery intent that the media button queued, and the result
        // photo() builds answers it.
        shadowOf(contact).receiveResult(started(), Activity.RESULT_OK, photo());
        ShadowLooper.idleMainLooper();
        Activity report = QubeHost.launch(ErrorSendActivity.class, new Intent(main, ErrorSendActivity.class));
        tap(report, R.id.ibtn_input_more);
        StoreJobs.click(report, R.id.btn_media_gallery);
        shadowOf(report).receiveResult(started(), Activity.RESULT_OK, photo());
        ShadowLooper.idleMainLooper();
        assertEquals("4", server.list("dialogs").getJSONObject(before).getString("BBSCode"));
        assertEquals("5", server.list("dialogs").getJSONObject(before + 1).getString("BBSCode"));
        for (int i = 0; i < 2; i++) {
            Class<? extends Activity> board = i == 0 ? Contact1to1Activity.class : ErrorSendActivity.class;
            ChatAdapter list = chat(QubeHost.launch(board, new Intent(main, board)));
            ChatMessage back = list.messages.get(list.messages.size() - 1);
            // Media type 1 marks an image message. Its text is the URL the server stored under the
            // Iamge1Url key, and fetching that URL returns the JPEG start marker.
            assertEquals(1, back.mediaType);
            assertEquals(server.list("dialogs").getJSONObject(before + i).getString("Iamge1Url"), back.text);
            assertTrue(served(back.text).startsWith("\u00ff\u00d8"));
        }
    }

    @Test
    public void f6TheMainNoticePopupOpensTheNoticesAndHidesForAWeek() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        // A login shows the notice popup, whose pager page 0 opens the notice list in the web
        // screen and closes the popup.
        ViewPager pages = ShadowDialog.getLatestDialog().findViewById(R.id.vp_notice);
        ((View) pages.getAdapter().instantiateItem(pages, 0)).performClick();
        Activity web = QubeHost.follow(main);
        assertTrue(shadowOf((WebView) web.findViewById(R.id.wv_web_main)).getLastLoadedUrl().endsWith("/AppWeb/notice_list.asp"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        MemberSession.resetSession(main);
        // The popup comes back at the next login. After iv_btn_week is tapped, the login after
        // that shows no popup.
        QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.vp_notice) != null);
        StoreJobs.tapDialog(R.id.iv_btn_week);
        MemberSession.resetSession(main);
        QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void f6APopupsHttpLinkOpensTheBrowserAndItsToNoticeLinkOneNotice() throws Exception {
        // Both banners are main popups, so they join the popup pager after the seeded one, at
        // pages 1 and 2.
        server.list("banners").put(new JSONObject().put("Seq", mark).put("flg", "M").put("popup", true).put("ImageUrl", "").put("tabImageUrl", "")
                .put("Link", "https://example.org/" + mark).put("LinkType", 4).put("AdvYn", "N"));
        server.list("banners").put(new JSONObject().put("Seq", mark).put("flg", "M").put("popup", true).put("ImageUrl", "").put("tabImageUrl", "")
                .put("Link", "toNotice,1").put("LinkType", 4).put("AdvYn", "N"));
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        ViewPager pages = ShadowDialog.getLatestDialog().findViewById(R.id.vp_notice);
        View http = (View) pages.getAdapter().instantiateItem(pages, 1), toNotice = (View) pages.getAdapter().instantiateItem(pages, 2);
        http.performClick();
        // An http link is handed on as an intent carrying the link as its data, while "toNotice,1"
        // opens the web screen on notice_view.asp with idx=1.
        assertEquals("https://example.org/" + mark, started().getDataString());
        toNotice.performClick();
        Activity web = QubeHost.follow(main);
        String url = shadowOf((WebView) web.findViewById(R.id.wv_web_main)).getLastLoadedUrl();
        assertTrue(url.endsWith("/AppWeb/notice_view.asp?idx=1"));
        // The expected text is turned into ISO-8859-1 chars of its UTF-8 bytes, to match how
        // served() reads the page.
        assertTrue(served(url).contains(new String("리뷰 쓰고 무료 질문권 받기".getBytes("UTF-8"), "ISO-8859-1")));
    }

    @Test
    public void f7ABannerIsLoggedWhenShownAndWhenTapped() throws Exception {
        JSONObject banner = server.list("banners").getJSONObject(0);
        // hits and clicks may be absent at first; optInt then gives 0.
        int hits = banner.optInt("hits"), clicks = banner.optInt("clicks");
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        // Showing the banner on the main screen raises its hits, and tapping the current page
        // starts its Link and adds exactly one click.
        assertTrue(banner.optInt("hits") > hits);
        ViewPager pager = main.findViewById(R.id.vp_event_banner);
        ((View) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).performClick();
        assertEquals(banner.getString("Link"), started().getDataString());
        assertEquals(clicks + 1, banner.optInt("clicks"));
    }

    @Test
    public void f8WebPagesOpenByTarget() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        assertTrue(shadowOf((WebView) tap(main, R.id.ll_btn_drawer_menu_01).findViewById(R.id.wv_web_main)).getLastLoadedUrl().endsWith("/AppWeb/notice_list.asp"));
        // Each row holds a goto target code, the URL's expected end, the title bar text, and a
        // text the page must contain.
        String[][] pages = {{"9", "file:///android_asset/terms.htm", "이용약관", "서비스 이용약관"}, {"10", "file:///android_asset/privicy.htm", "개인정보 처리방침", "개인정보 처리방침"},
                {"12", "/AppWeb/event.asp", "이벤트", "리뷰 쓰고 무료 질문권 받기"}, {"13", "/AppWeb/notice_list.asp", "공지사항", "큐브 서비스 오픈 안내"},
                {"16", "/AppWeb/qcc_guide.asp", "QCC 만들기 안내", "QCC는 선생님이 만드는 공부 영상과 칼럼입니다."}};
        for (String[] page : pages) {
            Activity web = QubeHost.launch(WebViewActivity.class, new Intent(main, WebViewActivity.class).putExtra("intent_webview_goto_target", Integer.parseInt(page[0])));
            String url = shadowOf((WebView) web.findViewById(R.id.wv_web_main)).getLastLoadedUrl();
            assertEquals(page[2], ((TextView) web.findViewById(R.id.tv_web_view_title)).getText().toString());
            String html = url.startsWith("file:") ? new String(main.getAssets().open(url.substring(22)).readAllBytes(), "UTF-8")
                    : new String(served(url).getBytes("ISO-8859-1"), "UTF-8");
            assertTrue(url.endsWith(page[1]) && html.contains(page[3]));
        }
        // Target 19 loads the banner URL extra as it is given. The terms and privacy screens load
        // their asset pages even with an empty intent.
        Intent banner = new Intent(main, WebViewActivity.class).putExtra("intent_webview_goto_target", 19).putExtra("intent_webview_banner_url", "https://example.org/b");
        assertEquals("https://example.org/b", shadowOf((WebView) QubeHost.launch(WebViewActivity.class, banner).findViewById(R.id.wv_web_main)).getLastLoadedUrl());
        assertEquals("file:///android_asset/terms.htm", shadowOf((WebView) QubeHost.launch(TermsWebActivity.class, new Intent()).findViewById(R.id.wv_web_main)).getLastLoadedUrl());
        assertEquals("file:///android_asset/privicy.htm", shadowOf((WebView) QubeHost.launch(PrivacyWebActivity.class, new Intent()).findViewById(R.id.wv_web_main)).getLastLoadedUrl());
    }

    @Test
    public void f9ThePartnershipNoticeClosesWithItsDialog() {
        Activity host = QubeHost.launch(NoticeDialogActivity.class, new Intent(RuntimeEnvironment.getApplication(), NoticeDialogActivity.class));
        // The dialog shows the partnership text followed by the confirm button label, and its
        // positive button finishes the host screen.
        assertTrue(StoreJobs.dialogText().startsWith(host.getString(R.string.partnership_comment) + "\n" + host.getString(R.string.confirm)));
        StoreJobs.tapDialog(R.id.bt_positive);
        assertTrue(host.isFinishing());
    }

    @Test
    public void f10TheAlertDialogShowsOnlyTheButtonsGivenAndRunsTheirActions() throws Exception {
        // A notice with AdminYN N gets reply and delete buttons. The detail screen is launched
        // with extras, without going through the list.
        JSONObject notice = alim("10001", "N");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NoticeDetailActivity.class).putExtra("intent_alarm_detail_title", mark)
                .putExtra("intent_alarm_detail_content", "c").putExtra("intent_alarm_detail_seq", notice.getInt("Seq")).putExtra("intent_alarm_detail_sender_key", "20001")
                .putExtra("intent_alarm_detail_sender_name", "최수학").putExtra("intent_alarm_detail_sender_image", "").putExtra("intent_alarm_detail_admin", "N");
        Activity detail = QubeHost.launch(NoticeDetailActivity.class, open);
        tap(detail, R.id.btn_reply);
        // The reply shows a single-button maintenance dialog, and after its positive tap no dialog
        // text is left.
        assertEquals("쪽지 발송 서비스 점검중입니다.\n확인\n", StoreJobs.dialogText());
        StoreJobs.tapDialog(R.id.bt_positive);
        assertEquals("", StoreJobs.dialogText());
        tap(detail, R.id.btn_delete);
        // Delete asks with both buttons. Tapping the negative one keeps the notice on the server
        // and leaves the screen open.
        assertEquals("메시지를 삭제하시겠습니까?\n확인\n" + detail.getString(android.R.string.no) + "\n", StoreJobs.dialogText());
        StoreJobs.tapDialog(R.id.bt_negative);
        assertTrue(server.list("alims").toString().contains(mark));
        assertFalse(detail.isFinishing());
    }
}
