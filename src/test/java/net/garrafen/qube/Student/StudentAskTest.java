/*
 * Robolectric tests of a student's question, from the ticket check and photo editing through
 * sending, follow-ups, reports and ratings, to asking again after a master gives up. Native
 * graphics mode makes saved bitmaps hold real pixels, and the +h2000dp qualifier gives a tall
 * screen. Steps go mostly through the statically imported StudentJobs helpers, and results are
 * checked on screen and in the server store's question and member records. setUp resets the
 * session before each test; several tests end by deleting their question, which, as b06 shows,
 * gives the ticket back on the server.
 */
package net.garrafen.qube.Student;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeHost;
import net.garrafen.qube.R;
import net.garrafen.qube.Media.CameraActivity;
import net.garrafen.qube.Media.CropImageActivity;
import net.garrafen.qube.Media.GalleryGridActivity;

import me.gujun.android.taggroup.TagGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static net.garrafen.qube.Student.StudentJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The student asks: the ticket check, the photo editor, composing and sending, the chat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+h2000dp")
public class StudentAskTest {
    @Before
    public void setUp() throws Exception {
        QubeHost.server();
        MemberSession.resetSession(RuntimeEnvironment.getApplication());
    }

    @Test
    public void b04AQuestionStartsByCameraGalleryOrText() {
        Activity main = withTickets("student2");
        tap(main, R.id.ll_btn_tab_02);
        // Each entry button starts a different screen: the camera with the edit flag, the gallery
        // capped at 5 images, or the text send screen.
        tap(main.findViewById(R.id.ll_btn_question_picture));
        Intent camera = started();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(camera.getBooleanExtra("intent_question_image_edit", false));
        tap(main.findViewById(R.id.ll_btn_question_gallery));
        assertEquals(5, started().getIntExtra("intent_gallery_select_max_count", 0));
        tap(main.findViewById(R.id.ll_btn_question_text));
        assertEquals(S_QuestionSendActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void b05TheQuestionPhotoIsCroppedAndDrawnOn() throws Exception {
        // Builds the intent the editor would get from the camera, with a photo from photo() and
        // the edit flag set.
        Intent fromCamera = new Intent(RuntimeEnvironment.getApplication(), S_ImageEditActivity.class)
                .putExtra("intent_photo_result_type", 257).putExtra("intent_photo_type", 257)
                .putExtra("intent_camera_image_path", photo()).putExtra("intent_question_image_edit", true);
        Activity edit = Robolectric.buildActivity(S_ImageEditActivity.class, fromCamera).setup().get();
        tap(edit.findViewById(R.id.btn_image_crop));
        // The crop screen is built from the intent the editor just started; Robolectric does not
        // pass results between activities, so the result is handed back with receiveResult below.
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, started()).setup().get();
        tap(crop.findViewById(R.id.ibtn_save));
        assertTrue(crop.isFinishing());
        shadowOf(edit).receiveResult(new Intent(edit, CropImageActivity.class), Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        tap(edit.findViewById(R.id.btn_image_drawing));
        View canvas = ((android.view.ViewGroup) edit.findViewById(R.id.fl_drawing_view)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A press at (5,5), a move to (30,20) and a release draw one stroke on the first child of
        // the drawing frame.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 30, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 30, 20, 0));
        tap(edit.findViewById(R.id.btn_image_save));
        Intent send = started();
        assertEquals(S_QuestionSendActivity.class.getName(), send.getComponent().getClassName());
        String[] paths = send.getStringArrayExtra("intent_question_image_path_list");
        assertEquals(1, paths.length);
        // Drops the first seven characters of the returned path so decodeFile receives the
        // remainder as the file path.
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(paths[0].substring(7));
        int red = 0;
        // Walks every pixel by one index: x % width is the column and x / width the row, so at
        // width 100, index 250 is (50, 2).
        for (int x = 0; x < saved.getWidth() * saved.getHeight(); x++) {
            int pixel = saved.getPixel(x % saved.getWidth(), x / saved.getWidth());
            // A pixel counts when red is above 200 and blue below 100; finding at least one shows
            // the stroke was saved into the image.
            red += android.graphics.Color.red(pixel) > 200 && android.graphics.Color.blue(pixel) < 100 ? 1 : 0;
        }
        assertTrue(red > 0);
    }

    private static JSONObject question(Activity chat) throws Exception {
        // Looks the question up in the server store by the key the chat screen was opened with.
        return QubeHost.server().store().question(chat.getIntent().getStringExtra("intent_question_key"));
    }

    /** Deletes the open question on its chat screen (its tickets come back). */
    private static void delete(Activity chat) {
        tap(chat.findViewById(R.id.ibtn_delete));
        // Deleting needs the confirm dialog's positive button, after which the chat screen
        // finishes.
        press(R.id.bt_positive);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void b06AQuestionWithAPhotoGoesToMyMasterForOneTicket() throws Exception {
        // Sends a text with one photo, then checks the server's question fields and that one
        // ticket is taken both from the session and from the server.
        Activity main = withTickets("student1");
        int tickets = MemberSession.getInstance().getTicketCount(main);
        Activity chat = send(Robolectric.buildActivity(S_QuestionSendActivity.class, new Intent(main, S_QuestionSendActivity.class)
                .putExtra("intent_question_image_path_list", new String[]{photo()})).setup().get(), "지수함수 그래프 질문입니다.", R.id.btn_step_03_03);
        assertTrue(chat instanceof S_QuestionChatActivity);
        JSONObject q = question(chat);
        assertEquals("지수함수 그래프 질문입니다.", q.getString("QstText"));
        // Joins domain, subject, target, master key and image count so that one assert checks them
        // all; the question goes to master key 20001.
        assertEquals("2/11/3/20001/1", q.getString("DomCode") + "/" + q.getString("SubCode") + "/" + q.getString("TargetFlg") + "/" + q.getString("MasterKey") + "/" + q.getJSONArray("imgs").length());
        assertEquals(tickets - 1, MemberSession.getInstance().getTicketCount(main));
        assertEquals(tickets - 1, serverTickets("10001"));
        delete(chat);
        // Deleting the question returns the ticket on the server.
        assertEquals(tickets, serverTickets("10001"));
    }

    @Test
    public void b07AFollowUpGoesByTextAndPhoto() throws Exception {
        Activity chat = ask(withTickets("student1"), "로그 계산 질문", R.id.btn_step_03_01);
        ((EditText) chat.findViewById(R.id.et_input_text)).setText("바보 같은 질문");
        tap(chat.findViewById(R.id.btn_input_send));
        // A message with a filtered word is refused with a dialog naming the word in parentheses;
        // it is not stored, as the first detail entry below is the later text.
        assertTrue(text(dialog()).contains("(바보)"));
        ((EditText) chat.findViewById(R.id.et_input_text)).setText("추가 질문입니다");
        tap(chat.findViewById(R.id.btn_input_send));
        tap(chat.findViewById(R.id.ibtn_input_more));
        tap(chat.findViewById(R.id.btn_media_gallery));
        assertEquals(GalleryGridActivity.class.getName(), started().getComponent().getClassName());
        shadowOf(chat).receiveResult(new Intent(chat, GalleryGridActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("intent_gallery_image_path_list", new String[]{photo()}));
        // The upload started by the gallery result runs on the main looper and must finish before
        // the server is read.
        ShadowLooper.idleMainLooper();
        JSONArray messages = question(chat).getJSONArray("dtl");
        // Detail 0 is the text follow-up and detail 1 is the photo, stored under a /files/ path.
        assertEquals("추가 질문입니다", messages.getJSONObject(0).getString("QstText"));
        assertTrue(messages.getJSONObject(1).getJSONArray("imgs").getString(0).contains("/files/"));
        assertTrue(QubeHost.visibleText(chat).contains("추가 질문입니다"));
        delete(chat);
    }

    @Test
    public void b08TheAnswerIsReportedTheReportCancelledAndTheAnswerRated() throws Exception {
        Activity chat = ask(withTickets("student2"), "삼각함수 질문", R.id.btn_step_03_01);
        // Once a master has answered, a refresh shows the answer, so it can be reported.
        answer(chat.getIntent().getStringExtra("intent_question_key"));
        tap(chat.findViewById(R.id.tv_chat_refresh));
        tap(chat.findViewById(R.id.tv_btn_sm_qna_report));
        press(R.id.ll_btn_check_box);
        press(R.id.bt_confirm);
        // Singo flips to "Y" on a report and back to "N" when the report is cancelled from the
        // chat list.
        assertEquals("Y", question(chat).getString("Singo"));
        tap(((android.view.ViewGroup) chat.findViewById(R.id.rv_chat_list)).findViewById(R.id.tv_cancel));
        press(R.id.bt_positive);
        assertEquals("N", question(chat).getString("Singo"));
        tap(chat.findViewById(R.id.ll_btn_rating));
        press(R.id.ibtn_rate_03);
        // Of seven typed tags, one a repeat, the rating keeps the first five different ones, without a crash.
        TagGroup tags = dialog().findViewById(R.id.tag_group_edit);
        for (String tag : new String[]{"t1", "t2", "t1", "t3", "t4", "t5", "t6"}) {
            ((TextView) tags.getChildAt(tags.getChildCount() - 1)).setText(tag);
            tags.submitTag();
            // Idling after each submit lets the TagGroup add its next input tag before the loop
            // reads its last child.
            ShadowLooper.idleMainLooper();
        }
        press(R.id.bt_complete);
        JSONObject q = question(chat);
        // A rating of 3 sets QstFlg to "D", and after rating the input frame is hidden, so no more
        // messages can be sent.
        assertEquals("D/3", q.getString("QstFlg") + "/" + q.getString("Star"));
        // Kept tags are joined with a "#" before each one.
        assertEquals("#t1#t2#t3#t4#t5", q.getString("HashTag"));
        assertEquals(View.GONE, chat.findViewById(R.id.ll_input_frame).getVisibility());
    }

    @Test
    public void b02AQuestionGivenUpIsAskedAgainFromTheSummary() throws Exception {
        Activity chat = ask(withTickets("student1"), "수열 질문", R.id.btn_step_03_03);
        String key = chat.getIntent().getStringExtra("intent_question_key");
        // The master opens the question's details, then gives it up, in that order.
        asMaster("/questionInfoService.asmx/getQuestionDtlList", "QstGbn=1&QuestionKey=" + key);
        asMaster("/questionInfoService.asmx/giveUpQuestion2", "qst_no=" + key);
        Activity main = restart();
        android.app.Dialog summary = dialog(main, AlertSummaryFragment.class);
        tap(summary.findViewById(R.id.tv_tab_delete));
        // The summary's delete tab names the master who gave up.
        assertTrue(text(summary).contains("최수학"));
        tap(summary.findViewById(R.id.bt_move));
        Activity send = QubeHost.follow(main);
        // Moving from the summary opens the send screen with the old question text filled in.
        assertEquals("수열 질문", ((EditText) send.findViewById(R.id.et_step_01_description)).getText().toString());
        chat = send(send, "수열 질문 다시", R.id.btn_step_03_01);
        JSONObject again = question(chat);
        // The new question links to the old one through reask_of, and the old one is marked
        // del_ack.
        assertEquals(key + "/수열 질문 다시", again.getString("reask_of") + "/" + again.getString("QstText"));
        assertTrue(QubeHost.server().store().question(key).getBoolean("del_ack"));
        delete(chat);
    }

    @Test
    public void b19TheEventsGiveOneFreeTicketEachOnce() throws Exception {
        Activity main = logIn("student2");
        tap(main.findViewById(R.id.ll_btn_drawer_menu_event));
        ActivityController<S_EventActivity> events = next(S_EventActivity.class);
        // Takes every free ticket the event screen offers, then taps event 01 again.
        takeFreeTickets(events);
        tap(events.get().findViewById(R.id.fl_btn_event_01));
        // A full stop, restart and resume makes the screen reload as it would when the user
        // returns to it, which brings up the once-only message.
        events.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(text(dialog()).contains("아이디 당 1회"));
        JSONObject student = QubeHost.server().store().member("10002");
        // Each of events 3 and 4 is recorded as used once, and each added one lot, giving 2 lots
        // in total.
        assertEquals("{\"3\":1,\"4\":1}", student.getJSONObject("free_charges").toString());
        assertEquals(2, student.getJSONArray("tickets").length());
    }

    @Test
    public void noTicketNoQuestionAndNoReAsk() throws Exception {
        Activity chat = ask(withTickets("student1"), "포기될 질문", R.id.btn_step_03_03);
        String key = chat.getIntent().getStringExtra("intent_question_key");
        asMaster("/questionInfoService.asmx/getQuestionDtlList", "QstGbn=1&QuestionKey=" + key);
        asMaster("/questionInfoService.asmx/giveUpQuestion2", "qst_no=" + key);
        Activity main = restart();
        // Closing the summary with back, instead of re-asking, leaves the given-up question
        // waiting.
        dialog(main, AlertSummaryFragment.class).onBackPressed();
        int tickets = MemberSession.getInstance().getTicketCount(main);
        tap(main, R.id.ll_btn_tab_02);
        Activity send = tap(main, R.id.ll_btn_question_text);
        tap(send.findViewById(R.id.tv_ticket_use_count));
        // The count starts at 1, so tickets - 1 taps spend them all; with 4 tickets, 3 taps give
        // 4.
        for (int i = 1; i < tickets; i++) {
            press(R.id.ibtn_plus);
        }
        press(R.id.bt_confirm);
        chat = send(send, "질문권을 다 쓰는 질문", R.id.btn_step_03_01);
        assertEquals(0, MemberSession.getInstance().getTicketCount(main));
        // Spending every ticket leaves 0 in both the session and the server.
        assertEquals(0, serverTickets("10001"));
        main = restart();
        android.app.Dialog summary = dialog(main, AlertSummaryFragment.class);
        tap(summary.findViewById(R.id.tv_tab_delete));
        tap(summary.findViewById(R.id.bt_move));
        // With no tickets, re-asking from the summary is refused; the text is the message line
        // then the button label line.
        assertEquals("질문권이 없습니다.\n확인\n", text(dialog()));
        tap(summary.findViewById(R.id.bt_close));
        // Closing the summary still marks the old question del_ack, even though the re-ask did not
        // go through.
        assertTrue(QubeHost.server().store().question(key).getBoolean("del_ack"));
        tap(main, R.id.ll_btn_tab_02);
        tap(main.findViewById(R.id.ll_btn_question_picture));
        // With no tickets, the picture button opens EmptyTicketDialog.
        assertNotNull(dialog(main, EmptyTicketDialog.class));
        tap(main, R.id.ll_btn_tab_03);
        // Re-asking from tab index 2 and from the question list are refused the same way.
        tap(shown(tab(main, 2).getView(), R.id.tv_layout_re));
        assertEquals("질문권이 없습니다.\n확인\n", text(dialog()));
        Activity list = tap(main, R.id.ll_btn_my_questions_count);
        tap(shown(list.getWindow().getDecorView(), R.id.tv_layout_re));
        assertEquals("질문권이 없습니다.\n확인\n", text(dialog()));
        delete(chat);
    }

    @Test
    public void theSendScreenFiltersWordsAndCostsTicketsBySubject() throws Exception {
        Activity main = withTickets("student1");
        // Opens the send screen directly, without photos.
        Activity send = Robolectric.buildActivity(S_QuestionSendActivity.class, new Intent(main, S_QuestionSendActivity.class)).setup().get();
        ((EditText) send.findViewById(R.id.et_step_01_description)).setText("멍청이 질문");
        tap(send.findViewById(R.id.ll_btn_step_01_next));
        assertTrue(text(dialog()).contains("(멍청이)"));
        // A filtered word in the description keeps step 1 visible and names the word in a dialog.
        assertEquals(View.VISIBLE, send.findViewById(R.id.ll_step_01_frame).getVisibility());
        ((EditText) send.findViewById(R.id.et_step_01_description)).setText("비용 확인");
        tap(send.findViewById(R.id.ll_btn_step_01_next));
        tap(send.findViewById(R.id.tv_btn_step_02_06));
        ((GridView) send.findViewById(R.id.gv_step_02_part_02)).performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(text(dialog()).contains("3개"));
        press(R.id.bt_confirm);
        // This student cannot pay 3, so confirming opens EmptyTicketDialog.
        assertNotNull(dialog(send, EmptyTicketDialog.class));
        tap(send.findViewById(R.id.tv_btn_step_02_02));
        ((GridView) send.findViewById(R.id.gv_step_02_part_01)).performItemClick(null, 5, 5);
        ShadowLooper.idleMainLooper();
        assertTrue(text(dialog()).contains("2개"));
        press(R.id.bt_confirm);
        // After confirming the 2-ticket subject, the count reads 2 and the subject tab's label
        // changes to include the chosen subject on a second line.
        assertEquals("2개|수학\n기하", ((android.widget.TextView) send.findViewById(R.id.tv_ticket_use_count)).getText() + "|" + ((android.widget.TextView) send.findViewById(R.id.tv_btn_step_02_02)).getText());
    }
}
