/*
 * Drives the QCC post screens under Robolectric against the test server, then checks both what the
 * screens show and what the server's store holds afterwards. Before each test, the server comes
 * from QubeHost.server() and the member session is reset, and each test then logs in on its own.
 * The tests act through helpers imported statically from QccJobs, such as tapping a view and
 * taking the screen it leads to. They read results back from views, from Robolectric shadows
 * (toasts, dialogs, WebView loads, result intents) or straight from the store.
 */
package net.garrafen.qube;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.garrafen.qube.Master.M_MyQccActivity;
import net.garrafen.qube.Master.M_QccEditorActivity;
import net.garrafen.qube.Master.M_QccImageEditActivity;
import net.garrafen.qube.Master.M_QccUploadService;
import net.garrafen.qube.Master.M_QccWriteActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static net.garrafen.qube.QccJobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** QCC posts read and made: the post screen, writing, drafts, the editors, the video upload, the guide (jobs D5, D7-D10, D12). */
@RunWith(RobolectricTestRunner.class)
public class QccPostTest {
    @Before
    public void setUp() throws Exception {
        // This runs before the session reset and any login. It sets the qube.server property to
        // the server's address and makes AsyncTasks run at once on the calling thread. A new test
        // class gets a server restarted from its seed.
        QubeHost.server();
        // Clears any stored login, so a session from an earlier test does not carry over.
        MemberSession.resetSession(RuntimeEnvironment.getApplication());
    }

    /** D5: a student reads a post, opens its image, comments, likes and reports it (once). */
    @Test
    public void d5StudentReadsAPostOpensItsImageCommentsLikesAndReports() throws Exception {
        Activity main = logIn("student2");
        Fragment qcc = qccTab(main);
        Activity detail = tap(main, row(page(qcc).findViewById(R.id.rv_qcc_list), "로그함수 한 번에 정리하기").findViewById(R.id.rl_qcc_item_content));
        // The post body reaches the WebView as HTML data rather than as a URL, so the image link
        // is searched for in the last loadDataWithBaseURL call.
        String html = shadowOf((WebView) detail.findViewById(R.id.wv_qcc_item_content)).getLastLoadDataWithBaseURL().data;
        // Group 1 is the href of the link around the image and group 2 the image source. The
        // pattern expects single quotes around the href and double quotes around src.
        Matcher image = Pattern.compile("<a href='([^']+)'><img src=\"([^\"]+)\"").matcher(html);
        assertTrue(html, image.find());
        // The screen opened from the image's link is judged by its window text, which must still
        // carry the post title.
        assertTrue(text(link(detail, image.group(1)).getWindow().getDecorView()).contains("로그함수 한 번에 정리하기"));
        assertTrue(text(detail.findViewById(R.id.tv_qcc_item_hash)).contains("#수학I #고2 #시험대비"));
        View comments = detail.findViewById(R.id.rv_qcc_comment_list);
        assertTrue(rowText(comments).contains("정리 감사합니다!"));
        // Nothing has been typed yet, so sending the empty comment must fail with the error toast.
        tap(detail, detail.findViewById(R.id.tv_qcc_comment_write));
        tap(detail, detail.findViewById(R.id.tv_qcc_comment_send));
        assertEquals("댓글을 등록하지 못했습니다.", ShadowToast.getTextOfLatestToast());
        ((EditText) detail.findViewById(R.id.et_qcc_comment_write)).setText("그래프가 이해됐어요");
        tap(detail, detail.findViewById(R.id.tv_qcc_comment_send));
        assertTrue(rowText(comments).contains("그래프가 이해됐어요"));
        // The comment must reach the stored post 301, not only the list on screen.
        assertTrue(QubeHost.server().store().qcc("301").getJSONArray("comments").toString().contains("그래프가 이해됐어요"));
        // The like toggles, so the test records whether member 10002 (student2) already likes post
        // 301 and only checks that one tap flips it. This holds whichever state the seed starts
        // in.
        boolean liked = QubeHost.server().store().qcc("301").getJSONArray("likes").toString().contains("10002");
        tap(detail, detail.findViewById(R.id.iv_qcc_item_like));
        assertNotEquals(liked, QubeHost.server().store().qcc("301").getJSONArray("likes").toString().contains("10002"));
        tap(detail, detail.findViewById(R.id.tv_title_report));
        tap(detail, ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm));
        assertEquals("게시글을 신고했습니다.", ShadowToast.getTextOfLatestToast());
        // The report is matched as serialized JSON with its fields in the order kind, mem_key,
        // pidx, so the store must write them in that order.
        assertTrue(QubeHost.server().store().list("reports").toString().contains("\"kind\":\"qcc_cast\",\"mem_key\":\"10002\",\"pidx\":\"301\""));
        // A second report of the same post must be refused with the already-reported toast.
        tap(detail, detail.findViewById(R.id.tv_title_report));
        tap(detail, ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm));
        assertEquals("이미 신고한 글입니다.", ShadowToast.getTextOfLatestToast());
    }

    /** D5 on a tablet in landscape: the side list opens the author's other post in the same screen. */
    @Test
    @Config(qualifiers = "+sw800dp-w1280dp-h800dp-land")
    public void d5OnATabletInLandscapeTheSideListOpensTheAuthorsOtherPost() throws Exception {
        Activity main = logIn("student1");
        Fragment qcc = qccTab(main);
        Activity detail = tap(main, row(page(qcc).findViewById(R.id.rv_qcc_list), "로그함수 한 번에 정리하기").findViewById(R.id.rl_qcc_item_content));
        // The qualifiers above give a wide landscape screen, where the detail screen must hold the
        // side list fragment and show it.
        Fragment side = ((FragmentActivity) detail).getSupportFragmentManager().findFragmentById(R.id.fr_land_list);
        assertTrue(side.getView().isShown());
        tap(detail, side.getView().findViewById(R.id.ll_qcc_land_tab_2));
        // Tab 2 switches the side list to its child fragment tagged f1, whose list holds the
        // author's other posts.
        View own = side.getChildFragmentManager().findFragmentByTag("f1").getView().findViewById(R.id.rv_qcc_list);
        tap(detail, row(own, "로그함수 그래프 그리기").findViewById(R.id.ll_qcc_item_content));
        // The other post replaces the first in the same detail activity, and its play icon shows.
        assertEquals("로그함수 그래프 그리기", ((TextView) detail.findViewById(R.id.tv_qcc_item_title)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_qcc_item_play).getVisibility());
    }

    /** D7: a master writes a column with a thumbnail and a hashtag; the server holds it and the list shows it. */
    @Test
    public void d7MasterWritesAColumnWithAThumbnailAndHashtags() throws Exception {
        Activity main = logIn("master1");
        Fragment qcc = qccTab(main);
        // The stored content checked below is the title followed by 본문, so the body is written by
        // this call.
        Activity write = writeColumn(main, qcc, "미적분 공부 순서", "개념");
        // The storage permissions are granted ahead of the thumbnail tap that opens the gallery.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity gallery = tap(write, write.findViewById(R.id.ll_qcc_write_thumb_new));
        // No photo is picked here, so the gallery's result is set by hand with the photo path
        // under the key the app reads.
        gallery.setResult(Activity.RESULT_OK, new Intent().putExtra("intent_gallery_image_path_list", new String[]{photo()}));
        // Finishing the gallery hands the path back to the write screen, which opens the image
        // editor. Saving there returns to the write screen.
        Activity edit = back(gallery, write);
        back(tap(edit, edit.findViewById(R.id.btn_image_save)), write);
        // The first button publishes, and the positive answer to its dialog returns to the main
        // screen.
        tap(write, write.findViewById(R.id.tv_qcc_write_first_btn));
        back(answer(write, R.id.bt_positive), main);
        JSONObject post = post("미적분 공부 순서");
        assertEquals("#개념", post.getString("tag"));
        assertEquals("<p>미적분 공부 순서 본문</p>", post.getString("content"));
        // The thumbnail was uploaded, so its stored address points into the server's files path,
        // not at the local photo.
        assertTrue(post.getString("img"), post.getString("img").startsWith(QubeHost.server().baseUrl() + "/files/"));
        // The page is read after returning, so the list must have been reloaded to include the new
        // column.
        assertTrue(rowText(page(qcc).findViewById(R.id.rv_qcc_list)).contains("미적분 공부 순서"));
    }

    /** D7 and the rule of drafts: a draft (list_gbn 2) stays out of the public list, shows in my posts and is deleted there. */
    @Test
    public void d7MasterSavesADraftThatStaysOutOfThePublicListAndDeletesIt() throws Exception {
        Activity main = logIn("master2");
        Fragment qcc = qccTab(main);
        Activity write = writeColumn(main, qcc, "쓰다 만 칼럼", "공부습관");
        // On a new post the second button saves a draft, stored with list_gbn 2.
        tap(write, write.findViewById(R.id.tv_qcc_write_second_btn));
        assertEquals("임시저장했습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("2", post("쓰다 만 칼럼").getString("list_gbn"));
        back(tap(write, write.findViewById(R.id.ibtn_close)), main);
        // This switches to a list that does show a seeded post, so the draft's absence there is
        // not just an empty list.
        tap(main, qcc.getView().findViewById(R.id.ll_qcc_tab_u5_3));
        assertTrue(rowText(page(qcc).findViewById(R.id.rv_qcc_list)).contains("영어 지문 빨리 읽는 법"));
        assertFalse(rowText(page(qcc).findViewById(R.id.rv_qcc_list)).contains("쓰다 만 칼럼"));
        Activity mine = QubeHost.launch(M_MyQccActivity.class, new Intent(main, M_MyQccActivity.class));
        View draft = row(mine.findViewById(R.id.gv_qcc_list), "쓰다 만 칼럼");
        // Only drafts show the tv_temp marker in the my-posts grid.
        assertEquals(View.VISIBLE, draft.findViewById(R.id.tv_temp).getVisibility());
        write = tap(mine, draft.findViewById(R.id.rl_qcc_item_content));
        assertEquals("쓰다 만 칼럼", ((TextView) write.findViewById(R.id.et_qcc_write_title)).getText().toString());
        // On a reopened draft the second button deletes it. After the positive answer the post is
        // gone from the store and the write screen finishes.
        tap(write, write.findViewById(R.id.tv_qcc_write_second_btn));
        answer(write, R.id.bt_positive);
        assertNull(post("쓰다 만 칼럼"));
        assertTrue(write.isFinishing());
    }

    /** D8: the body editor inserts an uploaded image and a link (its page script does not run here) and returns the body. */
    @Test
    public void d8MasterPutsAnUploadedImageAndALinkIntoThePostBody() throws Exception {
        Activity main = logIn("master1");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The editor starts with the existing body passed in the content extra.
        Activity editor = QubeHost.launch(M_QccEditorActivity.class, new Intent(main, M_QccEditorActivity.class).putExtra("content", "<p>첫 줄</p>"));
        WebView body = editor.findViewById(R.id.qcc_editor);
        // No page script runs here, so the page's load is signalled by hand to let the editor act
        // as if editor.html had finished.
        shadowOf(body).getWebViewClient().onPageFinished(body, "file:///android_asset/editor.html");
        Activity gallery = tap(editor, editor.findViewById(R.id.rl_editor_menu_1));
        gallery.setResult(Activity.RESULT_OK, new Intent().putExtra("intent_gallery_image_path_list", new String[]{photo()}));
        back(gallery, editor);
        String insert = shadowOf(body).getLastEvaluatedJavascript();
        // Only the start is checked, because the uploaded file's name under /files/ is chosen by
        // the server.
        assertTrue(insert, insert.startsWith("javascript:RE.insertImage('" + QubeHost.server().baseUrl() + "/files/"));
        tap(editor, editor.findViewById(R.id.rl_editor_menu_6));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_link_url)).setText("https://example.org/qube");
        tap(editor, ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm));
        // With only an address typed, the inserted link text is 링크.
        assertEquals("javascript:RE.insertLink('https://example.org/qube', '링크');", shadowOf(body).getLastEvaluatedJavascript());
        String html = "<p>첫 줄</p><img src=\"" + insert.split("'")[1] + "\"><a href=\"https://example.org/qube\">링크</a>";
        // This sets the editor's body directly, in place of the page script.
        type(body, html);
        tap(editor, editor.findViewById(R.id.tv_complete));
        // Completing must return the body unchanged in the content extra of the result.
        assertEquals(html, shadowOf(editor).getResultIntent().getStringExtra("content"));
    }

    /** D9: the image editor crops and draws on a post image and returns the edited file. */
    @Test
    public void d9MasterCropsAndDrawsOnAPostImage() throws Exception {
        Activity main = logIn("master1");
        String photo = photo();
        // The photo path travels in the same extra the gallery uses. The two numeric extras are
        // passed as they stand.
        Activity edit = QubeHost.launch(M_QccImageEditActivity.class, new Intent(main, M_QccImageEditActivity.class).putExtra("intent_photo_type", 256)
                .putExtra("intent_gallery_image_path_list", new String[]{photo}).putExtra("intent_photo_result_type", 278));
        Activity crop = tap(edit, edit.findViewById(R.id.btn_image_crop));
        back(tap(crop, crop.findViewById(R.id.ibtn_save)), edit);
        tap(edit, edit.findViewById(R.id.btn_image_drawing));
        tap(edit, edit.findViewById(R.id.btn_draw_blue));
        View canvas = edit.findViewById(R.id.v_drawing_view_01);
        // This makes one stroke: ACTION_DOWN at (2, 2) at time 0, then ACTION_UP at (30, 20) at
        // time 10.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 30, 20, 0));
        tap(edit, edit.findViewById(R.id.btn_image_save));
        String[] saved = shadowOf(edit).getResultIntent().getStringArrayExtra("intent_gallery_image_path_list");
        // Saving must produce a new file, not hand back the original path. The result is a URI
        // string, so its path is taken before the size check.
        assertNotEquals(photo, saved[0]);
        assertTrue(new File(Uri.parse(saved[0]).getPath()).length() > 0);
    }

    /** D10: a video post uploads through the upload service: notice, progress, conversion, publishing, the service stopped. */
    @Test
    public void d10AVideoPostUploadsThroughTheServiceShowingProgressToItsEnd() throws Exception {
        Activity main = logIn("master1");
        Application app = main.getApplication();
        File video = new File(app.getFilesDir(), "lesson.mp4");
        byte[] movie = new URL(QubeHost.server().baseUrl() + "/bratetix/v/v303").openStream().readAllBytes();
        // The first 8192 bytes of the seeded video v303 are written. Arrays.copyOf pads a shorter
        // source with zeros, so the file is always exactly 8192 bytes, the size checked on the
        // server later.
        Files.write(video.toPath(), Arrays.copyOf(movie, 8192));
        // The screen is built through a controller so it can be paused, stopped and destroyed at
        // the end. The extras mark a new video post with a local file and a length of 00:05.
        ActivityController<M_QccWriteActivity> screen = Robolectric.buildActivity(M_QccWriteActivity.class, new Intent(main, M_QccWriteActivity.class)
                .putExtra("intent_qcc_write_or_modify", "write").putExtra("intent_qcc_video_or_column", "video")
                .putExtra("intent_qcc_write_video_url", "file://" + video).putExtra("intent_qcc_write_video_time", "00:05")).setup();
        Activity write = screen.get();
        ((EditText) write.findViewById(R.id.et_qcc_write_title)).setText("지수함수 영상 강의");
        Activity editor = tap(write, write.findViewById(R.id.ll_qcc_write_content));
        type(editor.findViewById(R.id.qcc_editor), "<p>지수함수 영상</p>");
        back(tap(editor, editor.findViewById(R.id.tv_complete)), write);
        tap(write, write.findViewById(R.id.ll_tag_group_layout));
        Dialog hashtags = ShadowDialog.getLatestDialog();
        for (String step : new String[]{"#수학", "#수학I", "#지수와 로그", "#로그함수"}) {
            // Each row is tapped in turn inside the one hashtag dialog, from the broad subject
            // down to 로그함수.
            tap(write, row(hashtags.findViewById(R.id.rv_hashtag_list), step));
        }
        // The hashtags dialog stays referenced, so the loop below ends when a newer dialog becomes
        // the latest.
        tap(write, hashtags.findViewById(R.id.bt_complete));

        ServiceController<M_QccUploadService> service = Robolectric.buildService(M_QccUploadService.class).create();
        Intent bind = new Intent(app, M_QccUploadService.class);
        // Robolectric neither creates services nor delivers binds by itself. So the service is
        // created here, and its binder is registered for the bind intent the write screen uses.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
        Thread.sleep(510);
        write.findViewById(R.id.tv_qcc_write_first_btn).performClick();
        // A LinkedHashSet keeps each distinct screen state once, in the order it first appeared.
        Set<String> shown = new LinkedHashSet<>();
        // The loop takes up to 1000 steps. Each step runs one queued main-thread task, or moves
        // the clock 1 ms when none is queued so that delayed tasks come due. A started service
        // intent is handed to the service by hand, and the upload and progress texts are recorded.
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog() == hashtags; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                service.get().onStartCommand(started, 0, 1);
            }
            shown.add(text(write.findViewById(R.id.tv_qcc_write_uploading)) + text(write.findViewById(R.id.tv_qcc_write_progress)));
        }
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While uploading, the service's notice is posted under id 20000.
        assertEquals("동영상 업로드 중..", shadowOf(shadowOf(notices).getNotification(20000)).getContentText());
        // Both the full-progress state and the conversion state must have appeared at some step.
        assertTrue(shown.toString(), shown.contains("100%\n동영상을 올리는 중입니다.\n") && shown.contains("\n동영상 변환 중입니다.\n"));
        JSONObject post = post("지수함수 영상 강의");
        assertEquals("1", post.getString("dng_flg"));
        // The length given as 00:05 is stored as 00:00:05.
        assertEquals("00:00:05", post.getString("duration"));
        // The bytes read back by the upload key must number the 8192 written.
        assertEquals(8192, new URL(QubeHost.server().baseUrl() + "/bratetix/v/" + post.getString("upload_key")).openStream().readAllBytes().length);
        answer(write, R.id.bt_positive);
        // Destroying the screen after the completion answer must stop the service it bound.
        screen.pause().stop().destroy();
        assertEquals(bind.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
    }

    /** D12: the master's make-QCC button opens the guide page the server serves. */
    @Test
    public void d12TheMakeQccButtonOpensTheGuidePage() throws Exception {
        Activity main = logIn("master1");
        qccTab(main);
        Activity guide = tap(main, main.findViewById(R.id.tv_btn_make_qcc));
        String url = shadowOf((WebView) guide.findViewById(R.id.wv_web_main)).getLastLoadedUrl();
        // The guide is loaded as a URL on the server, and the page at that URL, read as UTF-8,
        // must carry the guide text.
        assertEquals(QubeHost.server().baseUrl() + "/AppWeb/qcc_guide.asp", url);
        assertTrue(new String(new URL(url).openStream().readAllBytes(), "UTF-8").contains("QCC는 선생님이 만드는 공부 영상과 칼럼입니다."));
    }
}
