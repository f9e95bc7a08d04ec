package net.garrafen.qube.Master;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeHost;
import net.garrafen.qube.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static net.garrafen.qube.Master.MasterJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The master's answering: the question board, the timed chat and its reports (C1-C3). */
@RunWith(RobolectricTestRunner.class)
public class MasterAnswerJobsTest {
    @Before
    public void setUp() throws Exception {
        QubeHost.server();
        MemberSession.resetSession(RuntimeEnvironment.getApplication());
    }

    // C1: the home board lists an open question; tapping it opens the timed chat and takes the question.
    @Test
    public void c1HomeBoardOpensAQuestionInTheTimedChat() throws Exception {
        JSONObject q = ask("c1 관계대명사 질문", "1", "");
        Activity main = logIn("master1");
        GridView board = main.findViewById(R.id.gv_qube_question_list);
        Activity chat = tapItem(main, board, board.getAdapter().getCount() - 1);
        assertTrue(chat instanceof M_AnswerChatActivity);
        assertEquals("20001", q.getString("RepMasterKey"));
        assertTrue(chatText(chat).contains("c1 관계대명사 질문"));
        assertTrue(timer(chat).startsWith("19:5"));
    }

    // C2: the master answers by text, photo and video and submits; the question is answered (G).
    @Test
    public void c2AnswerByTextPhotoAndVideoThenSubmit() throws Exception {
        JSONObject q = ask("c2 질문", "1", "");
        logIn("master1");
        Activity chat = chat(q);
        ((EditText) chat.findViewById(R.id.et_input_text)).setText("what 은 선행사를 포함합니다");
        tap(chat, R.id.btn_input_send);
        assertTrue(chatText(chat).contains("what 은 선행사를 포함합니다"));
        pick(chat, chat.findViewById(R.id.btn_media_camera), new Intent().putExtra("intent_gallery_image_path_list", new String[]{photo()}));
        pick(chat, chat.findViewById(R.id.btn_media_video), new Intent().putExtra("intent_camera_video_path", photo()));
        JSONArray dtl = q.getJSONArray("dtl");
        assertEquals(3, dtl.length());
        assertEquals("what 은 선행사를 포함합니다", dtl.getJSONObject(0).getString("QstText"));
        assertTrue(chatText(chat).contains(dtl.getJSONObject(1).getJSONArray("imgs").getString(0)));
        assertTrue(dtl.getJSONObject(2).getString("DngUrl").startsWith("v"));
        tap(chat, R.id.btn_explan_complete);
        assertEquals("답변 제출이 완료되었습니다.", message());
        assertEquals("G", q.getString("QstFlg"));
    }

    // C1: after logging in, the summary of answers the students newly rated opens the rated answer's chat.
    @Test
    public void c1NewRatingsSummaryOpensTheRatedAnswer() throws Exception {
        JSONObject q = taken("20001", "c1 평가된 답변", "D").put("Star", "4.5").put("eval_seen", false);
        Activity main = logIn("master1");
        Dialog summary = dialogWith(R.id.bt_move);
        assertEquals("이서연 학생의 질문", ((TextView) summary.findViewById(R.id.tv_title)).getText().toString());
        Activity chat = tap(main, summary.findViewById(R.id.bt_move));
        assertTrue(chatText(chat).contains("c1 평가된 답변"));
        assertTrue(q.getBoolean("eval_seen"));
    }

    // C1 rule: with fewer than 50 points no question opens; the board tells why and the question stays untaken.
    @Test
    public void c1FewerThan50PointsOpenNoQuestion() throws Exception {
        JSONObject q = ask("c1 포인트 부족", "1", "");
        JSONObject master = store().member("20002");
        int points = master.getInt("Point");
        master.put("Point", 49);
        try {
            Activity main = logIn("master2");
            GridView board = main.findViewById(R.id.gv_qube_question_list);
            assertSame(main, tapItem(main, board, board.getAdapter().getCount() - 1));
            assertEquals("문제 확인을 위한 포인트가 부족합니다.", message());
            assertEquals("", q.getString("RepMasterKey"));
        } finally {
            master.put("Point", points);
        }
    }

    // C2: giving up a question meant for this master alone warns that it deletes it; the server deletes it.
    @Test
    public void c2GivingUpAQuestionMeantForThisMasterDeletesIt() throws Exception {
        JSONObject q = ask("c2 포기", "3", "20001");
        logIn("master1");
        Activity chat = chat(q);
        tap(chat, R.id.btn_explan_cancel);
        assertEquals("답변을 포기하면 학생의 질문이 삭제됩니다.\n정말 포기하시겠습니까?", message());
        ok(chat);
        assertTrue(chat.isFinishing());
        assertEquals("2", q.getString("del"));
    }

    // C2 rule: deleting a video still converting sends 89; its 5004 reloads the chat without the video.
    @Test
    public void c2DeletingAConvertingVideoSucceedsOn5004() throws Exception {
        JSONObject q = taken("20001", "c2 영상 삭제", "N");
        q.getJSONArray("dtl").put(new JSONObject("{dtl_no:'9901',MemKey:'20001',QstText:'',DngUrl:'vconverting',UpdKey:'vconverting',"
                + "DngThumbnaill:'',imgs:[]}").put("RegDt", System.currentTimeMillis()));
        logIn("master1");
        Activity chat = chat(q);
        View video = row(chat.findViewById(R.id.rv_chat_list), rows(chat).size() - 1);
        ShadowLooper.idleMainLooper();
        View converting = video.findViewById(R.id.rl_chat_video_progress);
        assertEquals(View.VISIBLE, converting.getVisibility());
        tap(chat, converting);
        ok(chat);
        assertEquals(0, q.getJSONArray("dtl").length());
        assertEquals(0, rows(chat).get(rows(chat).size() - 1).mediaType);
    }

    // C2 rule: the countdown runs from 55's elapsed time, warns once at two minutes left and ends the answer at zero.
    @Test
    public void c2CountdownFrom55WarnsAtTwoMinutesAndEnds() throws Exception {
        JSONObject q = taken("20001", "c2 시간", "N");
        logIn("master1");
        q.put("EnterDt", System.currentTimeMillis() - 1078_500);
        Activity chat = chat(q);
        assertTrue(timer(chat).startsWith("2:0"));
        assertEquals("답변 시간이 2분 남았습니다.", message());
        q.put("EnterDt", System.currentTimeMillis() - 1199_000);
        chat = chat(q);
        assertEquals("0:00", timer(chat));
        assertEquals("답변 시간이 끝났습니다.", message());
        ok(chat);
        assertTrue(chat.isFinishing());
    }

    private static String timer(Activity chat) {
        return ((TextView) chat.findViewById(R.id.tv_explan_timer)).getText().toString();
    }

    // C2 rule: when the check 125 answers 5007 (another master took the question), the chat shows why and closes.
    @Test
    public void c2AlreadyCheck5007ClosesTheChat() throws Exception {
        JSONObject q = ask("c2 이미 답변 중", "1", "");
        logIn("master1");
        Activity chat = chat(q);
        assertFalse(chat.isFinishing());
        q.put("RepMasterKey", "20002");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(chat.isFinishing());
        assertEquals("이미 다른 선생님이 답변 중이거나 삭제된 질문입니다.", ShadowToast.getTextOfLatestToast());
    }

    // C3: on a question the student rated, the master rates the student with a hashtag, or reports the student.
    @Test
    public void c3RateOrReportTheStudent() throws Exception {
        JSONObject rated = taken("20001", "c3 평가", "D").put("Star", "4.5");
        JSONObject reported = taken("20001", "c3 신고", "D").put("Star", "4.5");
        logIn("master1");
        Activity chat = chat(rated);
        tap(chat, R.id.ll_btn_rating);
        Dialog rating = dialog();
        ((ViewGroup) rating.findViewById(R.id.tag_group)).getChildAt(0).performClick();
        tap(chat, rating.findViewById(R.id.bt_complete));
        assertTrue(rated.getBoolean("MasterEval"));
        assertEquals("##질문이명확해요", rated.getString("StuHashTag"));
        assertEquals("해시태그 : #질문이명확해요", ((TextView) chat.findViewById(R.id.tv_review_hash)).getText().toString());

        chat = chat(reported);
        tap(chat, R.id.tv_btn_sm_qna_report);
        Dialog report = dialog();
        report.findViewById(R.id.ll_btn_check_box).performClick();
        tap(chat, report.findViewById(R.id.bt_confirm));
        assertEquals("Y", reported.getString("Singo"));
        JSONObject sent = lastReport();
        assertEquals("부적절한 내용", sent.getString("Reason"));
        assertEquals("10002", sent.getString("TargetMemKey"));
        assertEquals(6, rows(chat).get(rows(chat).size() - 1).viewType);
    }

    private static JSONObject lastReport() throws Exception {
        JSONArray reports = store().list("reports");
        return reports.getJSONObject(reports.length() - 1);
    }

    // C3 rule: reporting the question's content in answer mode sends 127; its result 0 says the report was sent and closes the chat.
    @Test
    public void c3ReportingTheQuestionSucceedsOn0() throws Exception {
        JSONObject q = ask("c3 문제 신고", "1", "");
        logIn("master1");
        Activity chat = chat(q);
        tap(chat, R.id.ll_report_frame);
        Dialog report = dialog();
        report.findViewById(R.id.rbtn_report_02).performClick();
        report.findViewById(R.id.ll_btn_check_box).performClick();
        tap(chat, report.findViewById(R.id.bt_confirm));
        assertEquals("신고가 접수되었습니다.", message());
        ok(chat);
        assertTrue(chat.isFinishing());
        assertEquals("2", lastReport().getString("singo_flg"));
        assertEquals(q.getString("QuestionKey"), lastReport().getString("QuestionKey"));
    }
}
