/*
 * Checks the player's support code under Robolectric: the preference wrappers and the files they
 * write, the control overlay's buttons and time labels inside a MovieActivity, the list dialog
 * shown as a fragment, and the lines the error logger writes. The overlay test records listener
 * calls through a dynamic proxy, so the order and arguments of each call are compared as strings.
 * The dialog test idles the main looper after show and after dismiss, since fragment transactions
 * run there.
 */
package net.garrafen.qube.player;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.garrafen.qube.R;
import net.garrafen.qube.player.error.ErrorLogException;
import net.garrafen.qube.player.m.DefaultDialog;
import net.garrafen.qube.player.m.DialogListAdapter;
import net.garrafen.qube.player.prefs.DevicePrefs;
import net.garrafen.qube.player.prefs.PlayerSettings;
import net.garrafen.qube.player.prefs.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The player's settings, its control overlay, its list dialog and its error log. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // I4
    @Test
    public void i4PlayerAndDevicePrefsKeepTheirValuesInTheirOwnFiles() {
        // Before anything is stored, the defaults are brightness 255 and rate 1.0.
        PlayerSettings settings = PlayerSettings.getInstance(app);
        assertEquals(255, settings.getBrightnessValue());
        assertEquals(1.0, settings.getPlaybackRate(), 0);
        settings.setBrightnessValue(120);
        // The stored 120 is read back here, and below it is read straight from the player_setting
        // file.
        assertEquals(120, PlayerSettings.getInstance(app).getBrightnessValue());
        DevicePrefs device = DevicePrefs.getInstance(app);
        // Device preferences default to memory type 2 and are written to the pref_v400 file.
        assertEquals(2, device.getMemoryType());
        device.setMemoryType(1);
        assertEquals(1, PrefsHelper.create(app, "pref_v400").getInt("MemoryType", 2));
        assertEquals(120, PrefsHelper.create(app, "player_setting").getInt(PlayerSettings.BRIGHTNESS_VALUE, 255));
        // The two wrappers use separate files, so MemoryType is not written to player_setting.
        assertFalse(app.getSharedPreferences("player_setting", Context.MODE_PRIVATE).contains("MemoryType"));
        // putValue rejects a double with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PrefsHelper.create(app, "pref_v400").putValue("when", 1.5));
    }

    // L1
    @Test
    public void l1TheOverlayControlsReachThePlayer() {
        // The overlay inflates its controls into the stage it is given, so buttons are looked up
        // on the stage.
        MovieActivity movie = Robolectric.buildActivity(MovieActivity.class).setup().get();
        FrameLayout stage = new FrameLayout(movie);
        movie.setContentView(stage);
        // The subclass makes the bookmark list calls only toggle the protected
        // bookmarkListLayout's visibility, so the test can observe them.
        PlayerControlOverlay overlay = new PlayerControlOverlay(movie, stage) {
            public void showBookmarkList() {
                bookmarkListLayout.setVisibility(View.VISIBLE);
            }

            public void hideBookmarkList() {
                bookmarkListLayout.setVisibility(View.GONE);
            }
        };
        List<String> heard = new ArrayList<>();
        // A tap before any listener is set must not fail, and it adds nothing to heard, since
        // recording starts only with setListener.
        stage.findViewById(R.id.btn_rate_up).performClick();
        // The proxy records each call as the method name plus its arguments; the ternary returns
        // null for every call whatever add returns.
        overlay.setListener((PlayerControl.PlayerEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{PlayerControl.PlayerEventListener.class}, (proxy, method, args) -> heard.add(method.getName() + (args == null ? "" : Arrays.toString(args))) ? null : null));
        // Nine taps give seven events. The rate taps give steps 1 and -1, and of the four repeat
        // taps only two change the repeat step, first to 1 and then to 2.
        int[] taps = {R.id.btn_rate_up, R.id.btn_rate_down, R.id.btn_ab_repeat, R.id.button_repeat_end, R.id.button_repeat_start, R.id.button_repeat_end,
                R.id.button_lock, R.id.button_bookmark_add, R.id.btn_play_pause};
        for (int tap : taps) {
            stage.findViewById(tap).performClick();
        }
        // After pause(), a further play/pause tap adds no event, since the expected list holds
        // only one onPlayPauseToggle.
        overlay.pause();
        stage.findViewById(R.id.btn_play_pause).performClick();
        assertEquals(Arrays.asList("onPlaybackRateStep[1]", "onPlaybackRateStep[-1]", "onRepeatStepChanged[1]", "onRepeatStepChanged[2]",
                "onLockChanged[true]", "onBookmarkAdd", "onPlayPauseToggle"), heard);
        // Locking shows the lock layout, and the repeat taps leave the A-B repeat layout visible.
        assertEquals(View.VISIBLE, stage.findViewById(R.id.lock_layout).getVisibility());
        assertEquals(View.VISIBLE, stage.findViewById(R.id.layout_repeat_ab).getVisibility());

        overlay.setPlaybackRate(1.5);
        // 65000 ms shows as 0:01:05 and 3725000 ms as 1:02:05, both in H:MM:SS form, while the
        // thumbnail time at 70000 ms uses MM:SS, where 70 s is 01:10.
        overlay.updateProgress(65000, 0, 3725000, 0, 0);
        overlay.showSeekThumbnail(70000, 30, true);
        assertEquals("1.5X", ((TextView) stage.findViewById(R.id.text_speed_control)).getText().toString());
        assertEquals("0:01:05 1:02:05 01:10", ((TextView) stage.findViewById(R.id.current_time)).getText() + " "
                + ((TextView) stage.findViewById(R.id.total_time)).getText() + " " + ((TextView) stage.findViewById(R.id.seek_thumbnail_time)).getText());
        // This tap goes through the overridden showBookmarkList, whose visibility change is
        // checked next.
        stage.findViewById(R.id.button_bookmark_list).performClick();
        assertEquals(View.VISIBLE, stage.findViewById(R.id.bookmark_list_layout).getVisibility());
    }

    // L2
    @Test
    public void l2TheDefaultDialogShowsItsListAndButtons() {
        MovieActivity movie = Robolectric.buildActivity(MovieActivity.class).setup().get();
        List<Integer> picked = new ArrayList<>();
        String[] rows = {"0.5배속", "1.0배속", "2.0배속"};
        // Only a left button is set, so the right button is hidden.
        DefaultDialog dialog = new DefaultDialog.Builder().setTitle("재생 속도").setLeftButton("닫기").build();
        // The adapter supplies the rows and receives the clicked position through onItemClick.
        dialog.setAdapter(new DialogListAdapter<String>() {
            public void onItemClick(int position) {
                picked.add(position);
            }

            public int getCount() {
                return rows.length;
            }

            public Object getItem(int position) {
                return rows[position];
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View view, ViewGroup parent) {
                TextView row = new TextView(parent.getContext());
                row.setText(rows[position]);
                return row;
            }
        });
        // The dialog is a fragment; idling the looper runs the pending transaction so that
        // getDialog returns the shown dialog.
        dialog.show(movie.getSupportFragmentManager(), "speed");
        ShadowLooper.idleMainLooper();
        ListView list = dialog.getDialog().findViewById(R.id.contentListView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("재생 속도", ((TextView) dialog.getDialog().findViewById(R.id.txt_title)).getText().toString());
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.btnRight).getVisibility());
        // Clicking row 2 passes position 2 to onItemClick.
        list.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList(2), picked);
        // The left button dismisses the dialog, and once the looper idles the fragment no longer
        // holds one.
        dialog.getDialog().findViewById(R.id.btnLeft).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(dialog.getDialog());
    }

    // L3
    @Test
    public void l3AnErrorIsLoggedWithTheUserAndNetwork() {
        // The user, error code, device time and network state are logged as four lines in that
        // order under one tag, each with the same bracketed prefix.
        new ErrorLogException().logErrorWithNetworkState("student1", 4003, false);
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics")) {
            lines.add(item.msg);
        }
        assertEquals("I/[에러 발생 기록 로그]: 사용자 ID : student1", lines.get(0));
        assertEquals("I/[에러 발생 기록 로그]: 에러코드 : 4003", lines.get(1));
        // The device time is formatted as year-month-day followed by 24-hour time with seconds.
        assertTrue(lines.get(2).matches("I/\\[에러 발생 기록 로그]: 사용자 디바이스 시간 : \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Passing false for the network state gives the offline label.
        assertEquals("I/[에러 발생 기록 로그]: 사용자 네트워크 상태 : 오프라인", lines.get(3));
    }
}
