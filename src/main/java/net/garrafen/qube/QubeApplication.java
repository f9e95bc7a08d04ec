package net.garrafen.qube;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * The app's Application. It follows every activity through ActivityLifecycleCallbacks, so that
 * MainActivity can tell whether the app is in front, AppUtils can close all screens, and an
 * academy Wi-Fi result that came while the app was in the background reaches the screens later.
 */
public class QubeApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static QubeApplication instance;

    /** Activities created and not yet destroyed, oldest first. */
    private final ArrayList<Activity> activities = new ArrayList<>();
    /** Activities started and not yet stopped, i.e. on screen. */
    private int activityCount = 0;
    private boolean wifiResultPending = false;

    /** The running application, for code that has no Context at hand. */
    public static QubeApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    /** Number of activities on screen; 0 while the app is in the background. */
    public int getActivityCount() {
        return activityCount;
    }

    /**
     * Marks an academy Wi-Fi result (aca_chk "1503") that arrived while no screen was shown; the
     * next activity to come to the front hands it on.
     */
    public void setWifiResultPending(boolean pending) {
        wifiResultPending = pending;
    }

    /**
     * Hands the academy Wi-Fi result to the screens now in front: sends the WifiReceiver
     * broadcast again, since screens that listen only while resumed missed the first one.
     */
    public void handleWifiResult() {
        wifiResultPending = false;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent().setAction("net.garrafen.qube.WifiReceiver"));
    }

    /** The activities still alive, for AppUtils.finishActivities. */
    ArrayList<Activity> getActivities() {
        return activities;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityCount++;
    }

    /**
     * A pending Wi-Fi result is handed on 1 s after a screen resumes, as MainActivity does, so the
     * screen's fragments have registered their receivers by then.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (wifiResultPending) {
            wifiResultPending = false;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleWifiResult();
                }
            }, 1000);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
