package net.garrafen.qube;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.garrafen.qube.Login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import server.QubeServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here, in the place of a device: starts the replacement server (stubs/server),
 * points the app at it and runs LauncherActivity under Robolectric, starting each screen that the
 * app starts, as the system would. It prints the visible text of the screen it ends on and writes
 * target/qube-screen.png. With -Dqube.user and -Dqube.password it then logs in on that screen.
 * Run: mvn -B test -Dtest=QubeHost [-Dqube.user=ID -Dqube.password=PW]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QubeHost {
    private static QubeServer server;
    private static String serverOwner;

    /**
     * Starts the server from its seed for each test class, so that classes don't see each other's
     * changes, and points the app at it; requests run as they are made.
     */
    public static QubeServer server() throws Exception {
        String owner = StackWalker.getInstance().walk(frames -> frames.map(StackWalker.StackFrame::getClassName)
                .filter(name -> name.endsWith("Test")).findFirst().orElse(""));
        if (server == null || !owner.equals(serverOwner)) {
            if (server != null) {
                server.stop();
            }
            server = QubeServer.start(0);
            serverOwner = owner;
        }
        System.setProperty("qube.server", server.baseUrl());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return server;
    }

    /** Starts the activity as the system would and follows the screens it starts; returns the last. */
    public static Activity launch(Class<? extends Activity> type, Intent intent) {
        return follow(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** Runs what the main thread has queued, then starts each screen that was asked for. */
    public static Activity follow(Activity current) {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                return current;
            }
            try {
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return current;
    }

    /** The texts a person sees on the screen, in order, one a line. */
    public static String visibleText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = view instanceof EditText ? ((EditText) view).getHint() : ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void show(Activity activity) throws Exception {
        File png = new File("target/qube-screen.png");
        screenshot(activity, png);
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + ")\n" + visibleText(activity));
    }

    /** Starts the program: the launcher, and the screens it leads to. */
    public static Activity start() {
        return launch(LauncherActivity.class, new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
    }

    /** Types the id and password into the login screen, taps the login button and follows. */
    public static Activity logIn(Activity loginScreen, String user, String password) {
        ((EditText) loginScreen.findViewById(R.id.et_login_id)).setText(user);
        ((EditText) loginScreen.findViewById(R.id.et_password)).setText(password);
        loginScreen.findViewById(R.id.btn_login).performClick();
        return follow(loginScreen);
    }

    @Test
    public void run() throws Exception {
        server();
        Activity screen = start();
        show(screen);
        String user = System.getProperty("qube.user");
        if (user != null && screen instanceof LoginActivity) {
            show(logIn(screen, user, System.getProperty("qube.password", "")));
        }
    }
}
