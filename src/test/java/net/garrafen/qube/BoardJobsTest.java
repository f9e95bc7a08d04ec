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

/** Notices, guide, FAQ, 1:1 contact, error reports and web pages (JOBS.md F1-F10). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardJobsTest {
    private Store server;
    private final String mark = "t" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        server = QubeHost.server().store();
        MemberSession.resetSession(RuntimeEnvironment.getApplication());
    }

    private JSONObject alim(String to, String admin) throws Exception {
        JSONObject a = new JSONObject().put("Seq", System.nanoTime() % 1000000000).put("mem_key", to).put("Title", mark).put("Content", "본문 " + mark)
                .put("SendKey", "20001").put("SendNM", "최수학").put("SendImg", "").put("AdminYN", admin).put("ViewYN", "N").put("RegDt", System.currentTimeMillis());
        server.list("alims").put(a);
        return a;
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A photo as the gallery hands it back: a JPEG file given by its file:// path. */
    private static Intent photo() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return new Intent().putExtra("intent_gallery_image_path_list", new String[]{"file://" + f.getPath()});
    }

    private static String served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    private static ChatAdapter chat(Activity screen) {
        return (ChatAdapter) ((RecyclerView) screen.findViewById(R.id.rv_chat_list)).getAdapter();
    }

    @Test
    public void f1AMemberReadsANoticeAndDeletesIt() throws Exception {
        JSONObject notice = alim("10001", "Y");
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        Activity list = tap(main, R.id.ibtn_alarm);
        View rows = list.findViewById(R.id.rv_notice_list);
        assertTrue(StoreJobs.rows(rows).startsWith(mark + " "));
        StoreJobs.row(rows, 0).findViewById(R.id.ll_notice_title_frame).performClick();
        Activity detail = QubeHost.follow(list);
        assertTrue(QubeHost.visibleText(detail).startsWith(mark + "\n- 큐브관리자 -\n본문 " + mark + "\n삭제\n"));
        assertEquals("Y", notice.getString("ViewYN"));
        tap(detail, R.id.btn_delete);
        StoreJobs.tapDialog(R.id.bt_positive);
        assertFalse(server.list("alims").toString().contains(mark));
        assertTrue(detail.isFinishing());
        shadowOf(list).receiveResult(detail.getIntent(), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertFalse(StoreJobs.rows(rows).contains(mark));
    }

    @Test
    public void f2TheGuideBoardListsItsOwnEntriesInFourTabs() throws Exception {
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
        server.list("bbs").put(new JSONObject().put("BBSCode", "3").put("BBSGbn", "결제/Q").put("Title", "faq " + mark).put("Content", "c").put("MemType", ""));
        server.list("bbs").put(new JSONObject().put("BBSCode", "2").put("BBSGbn", "결제/Q").put("Title", "guide " + mark).put("Content", "c").put("MemType", ""));
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        Activity faq = tap(main, R.id.tv_btn_drawer_menu_03);
        View rows = faq.findViewById(R.id.rv_notice_list);
        assertTrue(StoreJobs.rows(rows).contains("질문은 어떻게 하나요?"));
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
        ChatMessage sent = chat(contact).messages.get(chat(contact).messages.size() - 1);
        assertEquals("문의 " + mark, sent.text);
        assertTrue(server.list("dialogs").toString().contains("\"mem_key\":\"10001\",\"BBSCode\":\"4\",\"DlgFlg\":\"Q\""));
        assertTrue(StoreJobs.rows(contact.findViewById(R.id.rv_chat_list)).contains("문의 " + mark));
    }

    @Test
    public void f5AMemberSendsAnErrorReport() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        Activity report = QubeHost.launch(ErrorSendActivity.class, new Intent(main, ErrorSendActivity.class));
        ((EditText) report.findViewById(R.id.et_input_text)).setText("오류 " + mark);
        tap(report, R.id.btn_input_send);
        assertEquals("오류 " + mark, chat(report).messages.get(chat(report).messages.size() - 1).text);
        assertTrue(server.list("dialogs").toString().contains("\"BBSCode\":\"5\",\"DlgFlg\":\"Q\""));
        Activity again = QubeHost.launch(ErrorSendActivity.class, new Intent(main, ErrorSendActivity.class));
        assertTrue(StoreJobs.rows(again.findViewById(R.id.rv_chat_list)).contains("오류 " + mark));
    }

    @Test
    public void f4f5APhotoGoesAsMultipartAndComesBackInItsBoardsList() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student2", "pass1234");
        int before = server.list("dialogs").length();
        Activity contact = tap(main, R.id.tv_btn_drawer_menu_07);
        tap(contact, R.id.ibtn_input_more);
        StoreJobs.click(contact, R.id.btn_media_gallery);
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
            assertEquals(1, back.mediaType);
            assertEquals(server.list("dialogs").getJSONObject(before + i).getString("Iamge1Url"), back.text);
            assertTrue(served(back.text).startsWith("\u00ff\u00d8"));
        }
    }

    @Test
    public void f6TheMainNoticePopupOpensTheNotices() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        ViewPager pages = ShadowDialog.getLatestDialog().findViewById(R.id.vp_notice);
        ((View) pages.getAdapter().instantiateItem(pages, 0)).performClick();
        Activity web = QubeHost.follow(main);
        assertTrue(web instanceof WebViewActivity);
        assertTrue(shadowOf((WebView) web.findViewById(R.id.wv_web_main)).getLastLoadedUrl().endsWith("/AppWeb/notice_list.asp"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
