package net.garrafen.qube.Student;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeHost;
import net.garrafen.qube.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Steps the student job tests share: logging in, tapping, dialogs and the events' free tickets. */
final class StudentJobs {
    private StudentJobs() {
    }

    static Activity logIn(String user) {
        return QubeHost.logIn(QubeHost.start(), user, "pass1234");
    }

    /** Starts the program again in a new process: the session in memory is gone, the stored one stays. */
    static Activity restart() {
        try {
            java.lang.reflect.Field instance = MemberSession.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return QubeHost.start();
    }

    /** Taps a view after the screens' 500 ms double-tap guard and runs what it queued. */
    static void tap(View view) {
        try {
            Thread.sleep(520);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the view with this id on the screen and follows the screens it starts. */
    static Activity tap(Activity screen, int id) {
        tap(screen.findViewById(id));
        return QubeHost.follow(screen);
    }

    static Fragment tab(Activity main, int position) {
        return ((androidx.fragment.app.FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter()).getItem(position);
    }

    /** The dialog shown last, or null. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The texts of the visible views under this one, one a line. */
    static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String out = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out += text(((ViewGroup) view).getChildAt(i));
        }
        return out;
    }

    static String text(Dialog d) {
        return text(d.getWindow().getDecorView());
    }

    /** The first visible view with this id under root, or null. */
    static View shown(View root, int id) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shown(((ViewGroup) root).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of a list that shows this text, or null. */
    static View row(ViewGroup list, String shownText) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(shownText)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The dialog of the shown dialog fragment of this type. */
    static Dialog dialog(Activity screen, Class<?> type) {
        for (android.app.Fragment f : screen.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return ((android.app.DialogFragment) f).getDialog();
            }
        }
        return null;
    }

    /** Taps a button of the dialog shown last. */
    static void press(int id) {
        tap(dialog().findViewById(id));
    }

    /** Logs in and, without tickets, takes the events' free ones from the question tab's empty-ticket dialog. */
    static Activity withTickets(String user) {
        Activity main = logIn(user);
        if (MemberSession.getInstance().getTicketCount(main) > 0) {
            return main;
        }
        tap(main, R.id.ll_btn_tab_02);
        tap(main.findViewById(R.id.ll_btn_question_text));
        press(R.id.bt_goto_event);
        takeFreeTickets(next(S_EventActivity.class));
        return tap(main, R.id.ll_btn_tab_01);
    }

    /** A photo file as the camera or the gallery hands it on. */
    static String photo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return "file://" + file.getPath();
    }

    /** The tickets the server holds for the member, in all lots. */
    static int serverTickets(String memKey) throws Exception {
        org.json.JSONArray lots = QubeHost.server().store().member(memKey).optJSONArray("tickets");
        int n = 0;
        for (int i = 0; lots != null && i < lots.length(); i++) {
            n += lots.getJSONObject(i).getInt("left");
        }
        return n;
    }

    /** The screen that was asked for last, as its intent, or null. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the screen that was asked for last and keeps its controller (to leave and come back). */
    static <T extends Activity> ActivityController<T> next(Class<T> type) {
        return Robolectric.buildActivity(type, started()).setup();
    }

    /** Writes a question on the send screen, picks 수학 | 수학I and the recipient tab, sends it and returns the chat. */
    static Activity send(Activity send, String text, int recipientTab) {
        ((EditText) send.findViewById(R.id.et_step_01_description)).setText(text);
        tap(send.findViewById(R.id.ll_btn_step_01_next));
        tap(send.findViewById(R.id.tv_btn_step_02_02));
        ((GridView) send.findViewById(R.id.gv_step_02_part_01)).performItemClick(null, 1, 1);
        tap(send.findViewById(R.id.ll_btn_step_02_next));
        tap(send.findViewById(recipientTab));
        tap(send.findViewById(R.id.btn_step_03_next));
        press(R.id.bt_positive);
        return QubeHost.follow(send);
    }

    /** Asks 수학I from the question tab (one ticket) to every master or to My마스터 and returns the chat. */
    static Activity ask(Activity main, String text, int recipientTab) {
        tap(main, R.id.ll_btn_tab_02);
        return send(tap(main, R.id.ll_btn_question_text), text, recipientTab);
    }

    /** What a master does on his own device: posts to the server as master1 and returns the reply. */
    static String asMaster(String path, String form) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(QubeHost.server().baseUrl() + path).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("mem_key=20001&" + form).getBytes("UTF-8"));
            return new String(c.getInputStream().readAllBytes(), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Master1 takes the question, writes an answer and finishes it. */
    static void answer(String questionKey) {
        asMaster("/questionInfoService.asmx/getQuestionDtlList", "QstGbn=1&QuestionKey=" + questionKey);
        asMaster("/insertQuestionDtl.asp", "QstText=answer&QuestionKey=" + questionKey);
        asMaster("/questionInfoService.asmx/answerQuestion", "qst_no=" + questionKey);
    }

    /** On the event screen: rates the app in the store and shares it, coming back after each. */
    static void takeFreeTickets(ActivityController<S_EventActivity> events) {
        tap(events.get().findViewById(R.id.fl_btn_event_01));
        events.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        tap(events.get().findViewById(R.id.fl_btn_event_02));
        events.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
    }
}
