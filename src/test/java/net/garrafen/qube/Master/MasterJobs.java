package net.garrafen.qube.Master;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.garrafen.qube.QubeHost;
import net.garrafen.qube.R;
import net.garrafen.qube.chat.ChatAdapter;
import net.garrafen.qube.chat.ChatMessage;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import server.Store;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the master-side job tests: a master logged in, a student's question on the server, taps and dialogs. */
final class MasterJobs {
    private MasterJobs() {
    }

    static Store store() throws Exception {
        return QubeHost.server().store();
    }

    /** Logs the member in from the start and returns the main screen. */
    static Activity logIn(String id) {
        return QubeHost.logIn(QubeHost.start(), id, "pass1234");
    }

    /** An open question of student2 (영어, one ticket) put on the server as the student's app leaves it. */
    static JSONObject ask(String text, String targetFlg, String masterKey) throws Exception {
        Store st = store();
        Method next = Store.class.getDeclaredMethod("next", String.class, String.class);
        Field db = Store.class.getDeclaredField("db");
        next.setAccessible(true);
        db.setAccessible(true);
        String key = String.valueOf(next.invoke(st, "question", "questions"));
        JSONObject q = new JSONObject("{mem_key:'10002',TeacherCode:'',TeacherName:'',RepMasterKey:'',DomCode:'5',DomName:'영어',SubCode:'',"
                + "SubName:'',QstCnt:1,EnterDt:0,QstFlg:'N',Star:'',HashTag:'',Singo:'N',PubYN:'Y',HitNum:0,del:'',imgs:[],dtl:[]}");
        q.put("QuestionKey", key).put("QstText", text).put("TargetFlg", targetFlg).put("MasterKey", masterKey).put("RegDt", System.currentTimeMillis());
        ((JSONObject) db.get(st)).getJSONObject("questions").put(key, q);
        return q;
    }

    /** A question of student2 that a master has taken (N), answered (G) or that the student then rated (D). */
    static JSONObject taken(String master, String text, String flag) throws Exception {
        return ask(text, "1", "").put("RepMasterKey", master).put("EnterDt", System.currentTimeMillis()).put("QstFlg", flag);
    }

    /** Opens the answer chat of a question with the intent the home board builds. */
    static Activity chat(JSONObject question) throws Exception {
        return QubeHost.launch(M_AnswerChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), M_AnswerChatActivity.class)
                .putExtra("intent_question_key", question.getString("QuestionKey")));
    }

    /** Taps a view once the screen's 500 ms double-tap guard has passed; returns the screen that follows. */
    static Activity tap(Activity screen, View view) throws Exception {
        Thread.sleep(510);
        view.performClick();
        return QubeHost.follow(screen);
    }

    static Activity tap(Activity screen, int id) throws Exception {
        return tap(screen, screen.findViewById(id));
    }

    /** Taps an item of a grid or list view; returns the screen that follows. */
    static Activity tapItem(Activity screen, AdapterView<?> list, int position) throws Exception {
        Thread.sleep(510);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return QubeHost.follow(screen);
    }

    /** Taps a button that opens a camera or gallery screen and gives back the intent that screen returns. */
    static void pick(Activity screen, View button, Intent result) throws Exception {
        Thread.sleep(510);
        button.performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        QubeHost.follow(screen);
    }

    /** A photo written to the app's cache dir, as the camera screen leaves it. */
    static String photo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + file.getPath();
    }

    /** The row a list shows at a position, made and bound as the list makes it. */
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The first view under root that shows this text. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Starts a screen with the intent its caller builds: a member key in intent_member_key. */
    static Activity open(Class<? extends Activity> type, String memberKey) {
        return QubeHost.launch(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("intent_member_key", memberKey));
    }

    /** The rows of a chat screen's list. */
    static List<ChatMessage> rows(Activity chat) {
        return ((ChatAdapter) ((RecyclerView) chat.findViewById(R.id.rv_chat_list)).getAdapter()).messages;
    }

    /** The rows' texts (message texts, image URLs, video thumbnails), one a line. */
    static String chatText(Activity chat) {
        StringBuilder out = new StringBuilder();
        for (ChatMessage m : rows(chat)) {
            out.append(m.text).append('\n');
        }
        return out.toString();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The shown dialog that has a view with this id. */
    static Dialog dialogWith(int id) {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(id) != null) {
                return shown;
            }
        }
        return null;
    }

    /** The message of the alert on top. */
    static String message() {
        return ((TextView) dialog().findViewById(R.id.tv_message)).getText().toString();
    }

    /** Taps the alert's OK button. */
    static Activity ok(Activity screen) throws Exception {
        return tap(screen, dialog().findViewById(R.id.bt_positive));
    }
}
