package net.garrafen.qube;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import server.Store;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the start, login, join and account job tests: dialogs, taps by label, the next screen, the server's records. */
final class AccountJobs {
    private static int members = 0;

    /** The message of the message dialog shown last (a popup may have opened after it). */
    static String message() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            TextView message = ShadowDialog.getShownDialogs().get(i).findViewById(R.id.tv_message);
            if (message != null) {
                return message.getText().toString();
            }
        }
        return null;
    }

    /** The dialog shown last. */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a view of the dialog shown last. */
    static void tapDialog(int id) {
        tapIn(dialog(), id);
    }

    /** Taps a view of this dialog. */
    static void tapIn(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a view of the screen and lets the app answer, without starting what it asks for. */
    static void press(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the view of the screen that shows this label. */
    static void tapText(Activity screen, String label) {
        find(screen.getWindow().getDecorView(), label).performClick();
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits out the half second in which the app's screens ignore a second tap. */
    static void pause() throws InterruptedException {
        Thread.sleep(510);
    }

    /** The screen the app asked for last, or null. */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The server's whole store (settings, members), to set up the case a test needs. */
    static JSONObject db() throws Exception {
        Field field = Store.class.getDeclaredField("db");
        field.setAccessible(true);
        return (JSONObject) field.get(QubeHost.server().store());
    }

    /** Adds a member of this type and login type with password pass1234; returns its login id. */
    static String newMember(String memType, int loginType) throws Exception {
        String key = String.valueOf(90000 + ++members);
        db().getJSONObject("members").put(key, new JSONObject().put("mem_key", key).put("mem_id", "new" + key)
                .put("mem_pwd", "pass1234").put("enc_key", "").put("enc_info", "").put("mem_type", memType)
                .put("login_type", loginType).put("adm_yn", "N").put("MemName", "새회원").put("VIP_FLG", "Y").put("Grade", "1").put("ClassGbn", "M"));
        return "new" + key;
    }

    /** The server's record of a member that newMember added. */
    static JSONObject member(String id) throws Exception {
        return QubeHost.server().store().member(String.valueOf(Integer.parseInt(id.substring(3))));
    }
}
