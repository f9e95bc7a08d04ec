/*
 * Runs the app's main screen: a five-page non-swiping pager, a bottom tab bar, a top title bar and
 * an end-side drawer, all built per session user type (type 2 gets the Master package fragments,
 * any other type the Student ones). Clicks pass from onClick through handleNavigationClick to
 * navigateToTab, which moves currentTab, pushes onto tabHistory for onBackPressed and swaps icons.
 * Server calls share one slot, requestTask, guarded by requestInProgress, while requestCode tells
 * onSuccess and onComplete which reply arrived; the VIP and SSID posts use their own tasks and
 * callbacks. onCreate builds the views and fragments and registers the receiver that onDestroy
 * removes.
 */
package net.garrafen.qube;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.caldeza.utility.NonSwipeableViewPager;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import net.garrafen.qube.Login.LoginActivity;
import net.garrafen.qube.Master.M_AnswerChatActivity;
import net.garrafen.qube.Master.M_MyQubeFragment;
import net.garrafen.qube.Master.M_QccDetailActivity;
import net.garrafen.qube.Master.M_QccFragment;
import net.garrafen.qube.Store.StoreActivity;
import net.garrafen.qube.Student.S_EventActivity;
import net.garrafen.qube.Student.S_MyQubeFragment;
import net.garrafen.qube.Student.S_QccDetailActivity;
import net.garrafen.qube.Student.S_QccFragment;
import net.garrafen.qube.Student.S_QuestionChatActivity;
import net.garrafen.qube.WebView.WebViewActivity;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own DownloadCallback for requestTask, as the pager's page listener, as click
 * listener for the tab bar and header buttons, and as receiver of the drawer and event callbacks
 * handled further down.
 */
public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener,EventCallback,
        DrawerFragment.DrawerListener,
        View.OnClickListener, DownloadCallback<String> {
    /**
     * Static, so it lasts as long as the process rather than one activity instance. The first
     * completed request 87 clears it and starts checkAppVersion; later badge replies skip the
     * version check.
     */
    public static boolean firstRun = true;
    private ConnectivityReceiver connectivityReceiver;
    private RelativeLayout topTitleLayout;
    private LinearLayout bottomTabLayout;
    private int topBarHeight;
    private int bottomBarHeight;
    /**
     * Static and exposed through getCurrentTab. Holds the pager position, 0 to 4, that is shown as
     * selected; setupTabViews resets it to 0 on each onCreate, and every tab switch changes it
     * between two updateTabIcon calls (old position false, new position true).
     */
    private static int currentTab;
    /**
     * Target chosen in onClick before handleNavigationClick reads it through navigateToTab: 0 to 4
     * are pager positions, 10 opens the drawer.
     */
    private int pendingTab;
    private NonSwipeableViewPager viewPager;
    private MemberSession session;
    /**
     * Stack of visited pager positions, seeded with 0 in onCreate. Switches push the new position
     * and onBackPressed pops one. Example: visiting 2 then 4 from home gives [0, 2, 4]; Back shows
     * 2 and leaves [0, 2]. Entries are pushed without checking the top, so onResult or drawer item
     * 12 can push the position already shown, and Back then stays on it once.
     */
    private ArrayList<Integer> tabHistory;
    /**
     * The Master fragment fields are set only for user type 2 and the Student fragment fields only
     * for other types (see setupViewPager); the set not chosen stays null.
     */
    private net.garrafen.qube.Master.HomeFragment masterHomeFragment;
    private net.garrafen.qube.Master.MyAnswerFragment masterAnswerFragment;
    private M_MyQubeFragment masterMyQubeFragment;
    private M_QccFragment masterQccFragment;
    private net.garrafen.qube.Master.PointStoreFragment masterStoreFragment;
    private net.garrafen.qube.Student.StudentHomeFragment studentHomeFragment;
    private net.garrafen.qube.Student.SQuestionFragment studentQuestionFragment;
    private S_MyQubeFragment studentMyQubeFragment;
    private net.garrafen.qube.Student.MasterListFragment studentMasterFragment;
    private S_QccFragment studentQccFragment;
    private DrawerLayout drawerLayout;
    private DrawerFragment drawerFragment;
    private RelativeLayout alarmLayout;
    private ImageView mainTextIcon;
    private TextView mainTextView;
    private TextView makeQccButton;
    /**
     * Index-aligned with pager positions: slot n holds the icon and title of tab n, filled by
     * setupTabViews.
     */
    private ImageView[] tabIcons = new ImageView[5];
    private TextView[] tabTitles = new TextView[5];
    private ImageView alarmRedDot;
    private ImageView drawerMenuRedDot;
    private ImageView masterRedDot;
    private ImageView studentRedDot;
    /**
     * Time in milliseconds of the last click onClick accepted; used to drop clicks that arrive
     * within 500 ms of it.
     */
    private long lastClickTime = 0;
    /**
     * True while an SSID post is in flight; set by ConnectivityReceiver and cleared at the end of
     * wifiCallback.onSuccess, so repeated connectivity broadcasts send at most one post at a time.
     */
    private boolean macSyncing = false;
    /**
     * Guard for requestTask. requestLogout, checkAppVersion, requestBadges and
     * handleNavigationClick start a request only when it is false and then set it; onComplete and
     * handleNetworkError clear it.
     */
    private boolean requestInProgress = false;
    /**
     * Single task slot shared by request codes 2, 87, 131 and 148; each starter cancels the
     * previous task before replacing it.
     */
    private DownloadTask requestTask;
    private DownloadTask wifiTask;
    /**
     * Code of the last request started on requestTask. onSuccess and onComplete branch on it.
     */
    private int requestCode;
    /**
     * Created during construction on the thread that builds the activity, so badgeRefreshTask runs
     * on that thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Posted by onReset with a 500 ms delay; it calls requestBadges, which does nothing if another
     * requestTask call is still running.
     */
    private Runnable badgeRefreshTask = new Runnable() {
        @Override
        public void run(){
            requestBadges();
        }
    };
    /**
     * Separate guard for vipTask, so a VIP refresh can run alongside whatever requestTask is
     * doing.
     */
    private boolean vipRequestInProgress = false;
    private DownloadTask vipTask;

    /**
     * Callback for vipTask. On result "0000" it reads VIP_FLG from the first aData entry and
     * stores it through session.setVipFlgPref; onComplete clears vipRequestInProgress so the next
     * handleNavigationClick can ask again.
     */
    private DownloadCallback<String> vipCallback = new DownloadCallback<String>() {
        @Override
        public void onProgress(int done, int total) {
        }

        @Override
        public void onComplete() {
            vipRequestInProgress = false;
            if (vipTask != null) {
                vipTask.cancel(true);
            }
        }

        @Override
        public NetworkInfo getNetworkInfo() {
            // Returns the active network, or null when the device has none.
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            return networkInfo;
        }

        @Override
        public void onError(String message) {
        }

        @Override
        public void onSuccess(String response) {
            // Any parse failure (bad JSON, missing key, empty aData array) falls into the empty
            // catch, so the stored VIP flag keeps its previous value.
            try {
                final JSONObject json = new JSONObject(response);
                String result = json.getString("result");
                if ("0000".equals(result)) {
                    JSONArray array = json.getJSONArray("aData");
                    JSONObject obj = array.getJSONObject(0);

                    String vipChk = obj.getString("VIP_FLG");
                    session.setVipFlgPref(MainActivity.this, vipChk);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Runs on every connectivity broadcast. For type 1 users on Wi-Fi it posts the current SSID.
     * macSyncing blocks further posts until wifiCallback.onSuccess clears it. The reply goes
     * to wifiCallback, so it never reaches the main onSuccess switch.
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only user type 1 posts its SSID; other types ignore connectivity changes.
            if (session.getUserType(MainActivity.this) == 1) {
                if (isWifiConnected() && !macSyncing) {
                    macSyncing = true;
                    // The body is a form-style string; values are appended as they come, without
                    // URL encoding.
                    StringBuffer sb = new StringBuffer();
                    sb.append("enc_key=" + session.getEncKey(MainActivity.this))
                            .append("&mem_key=" + session.getStoredMemKey(MainActivity.this))
                            .append("&mac_addr=" + getWifiSsid());
                    // wifiTask is a separate slot from requestTask, so this post neither waits for
                    // nor cancels a running requestTask call.
                    wifiTask = new DownloadTask(wifiCallback, false, sb.toString());
                    wifiTask.execute(ApiHelper.buildApiPath(88));
                }
            }
        }
    }

    /**
     * Callback for the SSID post. onComplete only cancels wifiTask; clearing macSyncing is left to
     * onSuccess.
     */
    private DownloadCallback<String> wifiCallback = new DownloadCallback<String>() {
        @Override
        public void onProgress(int done, int total) {
        }

        @Override
        public void onComplete() {
            if (wifiTask != null) {
                wifiTask.cancel(true);
            }
        }

        @Override
        public NetworkInfo getNetworkInfo() {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            return networkInfo;
        }

        @Override
        public void onError(String message) {
        }

        @Override
        public void onSuccess(String response) {
            // A null or empty reply skips parsing but still reaches the macSyncing reset below.
            if (!TextUtils.isEmpty(response)) {
                try {
                    final JSONObject json = new JSONObject(response);
                    String result = json.getString("result");
                    // Only result "1503" triggers anything. It broadcasts the WifiReceiver action
                    // through LocalBroadcastManager. Then, if the application counts at least one
                    // activity, it runs handleWifiResult after 1 s; otherwise it marks the result
                    // pending.
                    if (result.equals("1503")) {
                        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent().setAction("net.garrafen.qube.WifiReceiver"));
                        QubeApplication app = (QubeApplication) getApplication();
                        if (app.getActivityCount() > 0) {
                            // This Handler is created without a looper argument, so the delayed
                            // call runs on the thread that runs onSuccess.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    app.handleWifiResult();
                                }
                            }, 1000);
                        } else {
                            app.setWifiResultPending(true);
                        }
                    }
                } catch (Exception e) {
                    Log.e("MainActivity", e.toString());
                }
            }
            // Cleared after parsing, whatever the result, so the next connectivity broadcast may
            // post again.
            macSyncing = false;
        }
    };

    /**
     * Runs after each requestTask reply. The guard is cleared before checkAppVersion is called
     * because checkAppVersion skips its request while requestInProgress is true; with these steps
     * swapped the version check would never start.
     */
    @Override
    public void onComplete() {
        requestInProgress = false;
        cancelRequest();

        // Only a finished request 87 can trigger the version check, and firstRun limits it to the
        // first such reply in the process.
        if (requestCode == 87) {
            if (firstRun) {
                firstRun = false;
                checkAppVersion();
            }
        }
    }

    /**
     * Parses the reply once and branches on requestCode, which the starter of that request set
     * just before executing it.
     */
    @Override
    public void onSuccess(String response) {
        // A null reply is treated as a network failure: error dialog, guard reset and task
        // cancelled.
        if (response == null) {
            handleNetworkError();
        } else {
            try {
                final JSONObject json = new JSONObject(response);
                switch (requestCode) {
                    case 2:
                        // The result is parsed as an integer, so "0000" and "0" both count as
                        // success; a non-numeric result throws NumberFormatException, which only
                        // the generic catch logs.
                        if (Integer.parseInt(json.getString("result")) == 0) {
                            // Success wipes the session and the launch record, then, depending on
                            // QubeUtils.isSmartTabInstalled, either closes every activity in the
                            // task or restarts this activity with FLAG_ACTIVITY_CLEAR_TOP and
                            // opens LoginActivity.
                            MemberSession.resetSession(this);
                            QubeUtils.saveLaunchRecord(this, "", "", 0);
                            if (QubeUtils.isSmartTabInstalled(this)) {
                                finishAffinity();
                            } else {
                                Intent i = new Intent(this, MainActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                startActivity(new Intent(this, LoginActivity.class));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 87:
                        String resultCode = json.getString("result");
                        if (resultCode.equals("0000")) {
                            JSONArray jsonArray = json.getJSONArray("aData");
                            JSONObject jsonObject = jsonArray.getJSONObject(0);

                            // Each of the three flags shows its red dot when it equals "Y" and
                            // hides it with GONE for any other value; a missing key throws
                            // JSONException and ends in handleNetworkError.
                            String noticeCount = jsonObject.getString("notiChk");
                            String alarmCount = jsonObject.getString("almChk");
                            String questionCount = jsonObject.getString("qstChk");

                            // 알림
                            if ("Y".equals(alarmCount)) {
                                alarmRedDot.setVisibility(View.VISIBLE);
                            } else {
                                alarmRedDot.setVisibility(View.GONE);
                            }

                            // 공지 사항
                            if ("Y".equals(noticeCount)) {
                                drawerMenuRedDot.setVisibility(View.VISIBLE);
                            } else {
                                drawerMenuRedDot.setVisibility(View.GONE);
                            }

                            // 질문
                            if ("Y".equals(questionCount)) {
                                // The question dot belongs to whichever tab bar was built:
                                // masterRedDot for user type 2, studentRedDot otherwise.
                                if (session.getUserType(MainActivity.this) == 2) {
                                    masterRedDot.setVisibility(View.VISIBLE);
                                } else {
                                    studentRedDot.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (session.getUserType(MainActivity.this) == 2) {
                                    masterRedDot.setVisibility(View.GONE);
                                } else {
                                    studentRedDot.setVisibility(View.GONE);
                                }
                            }
                        }
                        break;
                    case 131:
                        String appCode = json.getString("result");
                        // Only result "2104" shows the dialog; any other result code leaves the
                        // screen unchanged.
                        if (appCode.equals("2104")) {
                            MessageDialog dialog = new MessageDialog();
                            dialog.setMessageRes(R.string.main_need_update_message);
                            dialog.setPositiveButton(R.string.main_need_update_message_button, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                    try {
                                        // Tries the market: scheme first; if no activity handles
                                        // it, ActivityNotFoundException falls back to the web
                                        // store page for the same package id.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                    } catch (ActivityNotFoundException e) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                    }
                                }
                            });
                            dialog.setNegativeButton(R.string.cancel, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                }
                            });
                            dialog.show(getFragmentManager(), "");
                        }
                        break;
                    case 148:
                        // Any result other than "0000" shows the server's msg text; a missing msg
                        // key throws JSONException and is handled as a network error.
                        if (!"0000".equals(json.getString("result"))) {
                            MessageDialog dialog = new MessageDialog();
                            dialog.setMessage(json.getString("msg"));
                            dialog.show(getFragmentManager(), null);
                        }
                        break;
                }
            } catch (JSONException e) {
                // A malformed reply shows the network error dialog, while other exceptions are
                // only logged and leave the screen as it was.
                handleNetworkError();
            } catch (Exception e) {
                Log.e("MainActivity", e.toString());
            }
        }
    }

    @Override
    public void onResult(String birthDate, String gender, String zipCode) {
        // Acts only for user type 1: switches to pager position 1 and stores the three values on
        // the shared session fields. onMenuSelected and onClick later clear birthDate and zipCode,
        // but not gender.
        if (session.getUserType(this) == 1) {
            tabHistory.add(1);
            updateTabIcon(currentTab, false);
            currentTab = 1;
            updateTabIcon(currentTab, true);
            viewPager.setCurrentItem(currentTab, false);
            session.birthDate = birthDate;
            session.gender = gender;
            session.zipCode = zipCode;
        }
    }

    @Override
    public void onItemChanged(int position, boolean add) {
        // Shows the header first so the new page does not open with the bars hidden. add is true
        // for ordinary switches; onBackPressed passes false because it pops the history itself.
        showHeader();
        if (add) {
            tabHistory.add(position);
        }
        updateTabIcon(currentTab, false);
        currentTab = position;
        updateTabIcon(currentTab, true);
        viewPager.setCurrentItem(currentTab, false);
    }

    @Override
    public void onMenuSelected(int drawerItem) {
        // Clears session.birthDate and session.zipCode as onClick does, closes the drawer if open,
        // then acts on the item number. Request codes 260 and 261 are handled in onActivityResult;
        // 262 has no case there, so the settings result is not acted on here.
        session.birthDate = null;
        session.zipCode = null;
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        }

        Intent targetIntent;
        switch (drawerItem) {
            case 3:
                // Item 3 depends on user type: type 2 jumps to pager position 4; type 1 opens the
                // store only when the payment pref is set and neither QubeUtils package check is
                // true, and shows a dialog otherwise; other types do nothing.
                if (session.getUserType(this) == 2) {
                    tabHistory.add(4);
                    updateTabIcon(currentTab, false);
                    currentTab = 4;
                    updateTabIcon(currentTab, true);
                    viewPager.setCurrentItem(currentTab, false);
                } else if (session.getUserType(this) == 1) {
                    if (session.getPaymentUserPref(this)) {
                        if (QubeUtils.isHighHomeInstalled(this) || QubeUtils.isSmartTabInstalled(this)) {
                            MessageDialog dialog = new MessageDialog();
                            dialog.setMessage(getString(R.string.activity_store_impossible));
                            dialog.setPositiveButton(R.string.ask, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                    Intent intent = new Intent(net.garrafen.qube.MainActivity.this, Contact1to1Activity.class);
                                    startActivity(intent);
                                }
                            });
                            dialog.setNegativeButton(R.string.close, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                }
                            });
                            dialog.show(getFragmentManager(), "");
                        } else {
                            targetIntent = new Intent(this, StoreActivity.class);
                            startActivityForResult(targetIntent, 260);
                        }
                    } else {
                        // If the dialog cannot be shown, the same text falls back to a long toast.
                        try {
                            MessageDialog dialog = new MessageDialog();
                            dialog.setMessage(getString(R.string.payment_user_comment));
                            dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                }
                            });
                            dialog.show(getFragmentManager(), "");
                        } catch (Exception e) {
                            Toast.makeText(this, getString(R.string.payment_user_comment), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 4:
                targetIntent = new Intent(this, S_EventActivity.class);
                startActivityForResult(targetIntent, 261);
                break;
            case 11:
                targetIntent = new Intent(this, SettingActivity.class);
                startActivityForResult(targetIntent, 262);
                break;
            case 6:
                targetIntent = new Intent(this, GuideActivity.class);
                startActivity(targetIntent);
                break;
            case 7:
                targetIntent = new Intent(this, FreqQuestionsActivity.class);
                startActivity(targetIntent);
                break;
            case 10:
                targetIntent = new Intent(this, Contact1to1Activity.class);
                startActivity(targetIntent);
                break;
            case 5:
                // The WebViewActivity items differ only in the intent_webview_goto_target value
                // passed on (13, 9, 10); WebViewActivity decides what each value loads.
                targetIntent = new Intent(this, WebViewActivity.class);
                targetIntent.putExtra("intent_webview_goto_target", 13);
                startActivity(targetIntent);
                break;
            case 8:
                targetIntent = new Intent(this, WebViewActivity.class);
                targetIntent.putExtra("intent_webview_goto_target", 9);
                startActivity(targetIntent);
                break;
            case 9:
                targetIntent = new Intent(this, WebViewActivity.class);
                targetIntent.putExtra("intent_webview_goto_target", 10);
                startActivity(targetIntent);
                break;
            case 12:
                // Item 12 jumps to pager position 2 without a login check.
                tabHistory.add(2);
                updateTabIcon(currentTab, false);
                currentTab = 2;
                updateTabIcon(currentTab, true);
                viewPager.setCurrentItem(currentTab, false);
                break;
            case 13:
                // Shows the call dialog only when AppUtils.requestPermissions returns true for
                // request code 3.
                if (AppUtils.requestPermissions(this, 3, new String[]{Manifest.permission.CALL_PHONE})) {
                    showCallDialog();
                }
                break;
            case 14:
                // Items 14 to 18 share one pattern: launch the named package if it is installed,
                // otherwise open its store page through a market: URI in a new task.
                targetIntent = getPackageManager().getLaunchIntentForPackage("net.garrafen.smartplay.main");
                if (targetIntent == null) {
                    targetIntent = new Intent(Intent.ACTION_VIEW);
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    targetIntent.setData(Uri.parse("market://details?id=net.garrafen.smartplay.main"));
                }
                startActivity(targetIntent);
                break;
            case 15:
                targetIntent = getPackageManager().getLaunchIntentForPackage("net.garrafen.integral");
                if (targetIntent == null) {
                    targetIntent = new Intent(Intent.ACTION_VIEW);
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    targetIntent.setData(Uri.parse("market://details?id=net.garrafen.integral"));
                }
                startActivity(targetIntent);
                break;
            case 16:
                targetIntent = getPackageManager().getLaunchIntentForPackage("start.FoodTime");
                if (targetIntent == null) {
                    targetIntent = new Intent(Intent.ACTION_VIEW);
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    targetIntent.setData(Uri.parse("market://details?id=start.FoodTime"));
                }
                startActivity(targetIntent);
                break;
            case 17:
                targetIntent = getPackageManager().getLaunchIntentForPackage("kr.co.mbest.smartlearning.android");
                if (targetIntent == null) {
                    targetIntent = new Intent(Intent.ACTION_VIEW);
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    targetIntent.setData(Uri.parse("market://details?id=kr.co.mbest.smartlearning.android"));
                }
                startActivity(targetIntent);
                break;
            case 18:
                targetIntent = getPackageManager().getLaunchIntentForPackage("start.eFoodTime");
                if (targetIntent == null) {
                    targetIntent = new Intent(Intent.ACTION_VIEW);
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    targetIntent.setData(Uri.parse("market://details?id=start.eFoodTime"));
                }
                startActivity(targetIntent);
                break;
        }
    }

    public void showStudentQuestions(int pageID) {
        // Forwards pageID to the student question fragment, which exists only when the user type
        // is not 2.
        studentQuestionFragment.triggerButton(pageID);
    }

    @Override
    public void onToggle(boolean isOpen) {
        // Refreshes the drawer on open and on close alike; isOpen is not consulted.
        drawerFragment.refreshViews();
    }

    @Override
    public void onReset() {
        // Delays the badge request by 500 ms through badgeRefreshTask.
        handler.postDelayed(badgeRefreshTask, 500);
    }

    @Override
    public void onCancel() {
        // Same as onToggle: only the drawer views are refreshed.
        drawerFragment.refreshViews();
    }

    @Override
    public void onRetry() {
        // Asks for storage and camera permissions under request code 1 for type 1, adds audio
        // recording under request code 2 for type 2; type 0 requests nothing.
        if (session.getUserType(this) == 1) {
            AppUtils.requestPermissions(this, 1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
        } else if (session.getUserType(this) == 2) {
            AppUtils.requestPermissions(this, 2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.RECORD_AUDIO});
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: session is read before setContentView because the layout depends on
        // isSubscriptionLogin, alarmLayout is found before setupViewPager sets its visibility, and
        // tabHistory exists before the intent extras may call onItemChanged.
        super.onCreate(savedInstanceState);
        session = MemberSession.getInstance();
        // Both layouts must contain every view id looked up below, since the results are used
        // without null checks.
        setContentView(session.isSubscriptionLogin(this) ? R.layout.activity_main_mbest : R.layout.activity_main);
        QubeUtils.initExternalDir(this);
        AppUtils.clearCacheFiles();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fm_navigation_drawer);
        // Type 0 cannot open the drawer by gesture; navigateToTab also refuses it through
        // checkLoginRequired.
        if (session.getUserType(this) == 0) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        alarmLayout = (RelativeLayout) findViewById(R.id.rl_alarm);
        viewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        setupTabViews();

        View alarmButton = findViewById(R.id.ibtn_alarm);
        alarmButton.setOnClickListener(this);
        mainTextIcon = (ImageView) findViewById(R.id.iv_main_text_icon);
        mainTextIcon.setOnClickListener(this);
        mainTextView = (TextView) findViewById(R.id.tv_main_text_icon);
        mainTextView.setOnClickListener(this);
        makeQccButton = (TextView) findViewById(R.id.tv_btn_make_qcc);
        makeQccButton.setOnClickListener(this);
        View menuButton = findViewById(R.id.ibtn_drawer_menu);
        menuButton.setOnClickListener(this);

        alarmRedDot = (ImageView) findViewById(R.id.iv_alarm_red_dot);
        drawerMenuRedDot = (ImageView) findViewById(R.id.iv_drawer_menu_red_dot);
        masterRedDot = (ImageView) findViewById(R.id.iv_master_red_dot);
        studentRedDot = (ImageView) findViewById(R.id.iv_student_red_dot);

        View apiCaption = findViewById(R.id.easter_egg_dev_title);
        // The caption shows only when ApiHelper.devMode is true.
        apiCaption.setVisibility(ApiHelper.devMode ? View.VISIBLE : View.GONE);

        tabHistory = new ArrayList<>();
        tabHistory.add(0);
        Intent intent = getIntent();

        // The push extra takes precedence: the event extra is read only when
        // intent_goto_sm_qna_activity is absent. With the push flag true it selects pager position
        // 2 and opens the question chat with the passed key.
        if (null != intent && intent.hasExtra("intent_goto_sm_qna_activity")) {
            boolean isFromPush = intent.getBooleanExtra("intent_goto_sm_qna_activity", false);
            if (isFromPush) {
                onItemChanged(2, true);
                Intent qnaIntent = new Intent(this, S_QuestionChatActivity.class);
                qnaIntent.putExtra("intent_question_key", intent.getStringExtra("intent_question_key"));
                qnaIntent.putExtra("intent_question_first", true);
                startActivity(qnaIntent);
            }
        } else if (intent.getBooleanExtra("intent_goto_s_event_activity", false)) {
            Intent eventIntent = new Intent(this, S_EventActivity.class);
            startActivityForResult(eventIntent, 261);
        }

        // Checked independently of the two extras above, so the gift dialog can appear on top of
        // either.
        if (intent.getBooleanExtra("intent_account_link_gift", false)) {
            new net.garrafen.qube.Student.AccountLinkGiftDialog().show(getFragmentManager(), "");
        }

        topTitleLayout = (RelativeLayout) findViewById(R.id.rl_main_top_title);
        bottomTabLayout = (LinearLayout) findViewById(R.id.ll_main_bottom_tab);
        // Heights from QubeUtils.dpToPx for 40 and 79; animateHeader moves the bars and the pager
        // margins by exactly these amounts.
        topBarHeight = QubeUtils.dpToPx(40);
        bottomBarHeight = QubeUtils.dpToPx(79);
        IntentFilter connFilter = new IntentFilter();
        connFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityReceiver();
        // Registered here and unregistered in onDestroy, so the SSID post is attempted for the
        // whole life of this activity, not only while it is in the foreground.
        registerReceiver(connectivityReceiver, connFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With the login-checked flag set, handlePushIntent routes to the screen the session
        // names. Otherwise a one-time master-joined flag is consumed: for a logged-in user whose
        // login enc key differs from the member key, a dialog offers to launch the package stored
        // as push key or to log out through request 2.
        if (session.isLoginChecked()) {
            handlePushIntent();
        } else {
            if (session.isMasterJoined()) {
                session.setMasterJoined(false);
                if (session.getUserType(this) != 0 && !session.getLoginEncKey().equals(session.getMemberKey())) {
                    // The label inserted into both messages is picked by whether the push key
                    // contains a fixed package name.
                    String product = session.getPushKey().contains("net.garrafen.smartplay.main") ? "스마트러닝" : "기존";
                    MessageDialog dialog = new MessageDialog();
                    dialog.setMessage(String.format(getString(R.string.another_user_different), product));
                    dialog.setPositiveButton(String.format(getString(R.string.another_return), product), new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            Intent mainIntent = getPackageManager().getLaunchIntentForPackage(session.getPushKey());
                            if (mainIntent != null) {
                                startActivity(mainIntent);
                            }
                        }
                    });
                    dialog.setNegativeButton(getString(R.string.another_qube_logout), new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            requestLogout();
                        }
                    });
                    // Not cancelable, so the user has to choose one of the two buttons.
                    dialog.setCancelable(false);
                    dialog.show(getFragmentManager(), "");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the drawer first. Otherwise, with history [0, 3] it shows position 0 and trims
        // the list to [0]; with one entry left it asks before closing every activity in the task.
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else {
            int pos = tabHistory.size();
            if (pos > 1) {
                // Switches before removing, passing false so the target is not pushed again.
                onItemChanged(tabHistory.get(pos - 2), false);
                tabHistory.remove(pos - 1);
            } else {
                MessageDialog dialog = new MessageDialog();
                dialog.setMessageRes(R.string.main_app_close);
                dialog.setPositiveButton(R.string.yes, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        finishAffinity();
                    }
                });
                dialog.setNegativeButton(R.string.no, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                    }
                });
                dialog.show(getFragmentManager(), "");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request codes 260 and 261 with RESULT_OK refresh anything, and only the fragment at
        // the current position; position 1 has no reload. The fields used are the Student ones,
        // which are set only for user types other than 2.
        switch (requestCode) {
            case 260:
            case 261:
                if (resultCode == RESULT_OK) {
                    switch (currentTab) {
                        case 0:
                            studentHomeFragment.reload();
                            break;
                        case 2:
                            studentMyQubeFragment.reloadAll();
                            break;
                        case 3:
                            studentMasterFragment.resetList();
                            break;
                        case 4:
                            studentQccFragment.loadCategories();
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Debounce: a click within 500 ms of the last accepted one is dropped. Example: accepted
        // at 1000, a click at 1300 is ignored and one at 1600 is accepted; dropped clicks do not
        // move lastClickTime.
        if ((System.currentTimeMillis() - lastClickTime) < 500L) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        // Like onMenuSelected, every accepted click discards session.birthDate and
        // session.zipCode.
        session.birthDate = null;
        session.zipCode = null;
        switch (view.getId()) {
            case R.id.ibtn_alarm:
                Intent alarmIntent = new Intent(this, NoticeActivity.class);
                startActivity(alarmIntent);
                overridePendingTransition(R.anim.activity_in_left, R.anim.activity_in_left);
                break;
            case R.id.ibtn_drawer_menu:
                pendingTab = 10;
                handleNavigationClick();
                break;
            case R.id.ll_btn_tab_01:
                pendingTab = 0;
                handleNavigationClick();
                break;
            case R.id.ll_btn_tab_02:
                pendingTab = 1;
                handleNavigationClick();
                break;
            case R.id.ll_btn_tab_03:
                pendingTab = 2;
                handleNavigationClick();
                break;
            case R.id.ll_btn_tab_04:
                pendingTab = 3;
                handleNavigationClick();
                break;
            case R.id.ll_btn_tab_05:
                pendingTab = 4;
                handleNavigationClick();
                break;
            // Both the header text and its icon lead back to position 0.
            case R.id.tv_main_text_icon:
            case R.id.iv_main_text_icon:
                pendingTab = 0;
                handleNavigationClick();
                break;
            case R.id.tv_btn_make_qcc:
                Intent qccIntent = new Intent(this, WebViewActivity.class);
                qccIntent.putExtra("intent_webview_goto_target", 16);
                startActivity(qccIntent);
                break;
        }
    }

    @Override
    public void onProgress(int done, int total) {
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onError(String message) {
    }

    /**
     * Binds the five tab icons and titles and paints the start state: position 0 selected (select
     * drawable, black title), the other four normal with sub_text titles. These drawables must
     * match those updateTabIcon uses, or the first switch would change the look of untouched tabs.
     */
    private void setupTabViews() {
        tabIcons[0] = (ImageView) findViewById(R.id.iv_btn_tab_01);
        tabIcons[1] = (ImageView) findViewById(R.id.iv_btn_tab_02);
        tabIcons[2] = (ImageView) findViewById(R.id.iv_btn_tab_03);
        tabIcons[3] = (ImageView) findViewById(R.id.iv_btn_tab_04);
        tabIcons[4] = (ImageView) findViewById(R.id.iv_btn_tab_05);
        tabTitles[0] = (TextView) findViewById(R.id.tv_btn_tab_01);
        tabTitles[1] = (TextView) findViewById(R.id.tv_btn_tab_02);
        tabTitles[2] = (TextView) findViewById(R.id.tv_btn_tab_03);
        tabTitles[3] = (TextView) findViewById(R.id.tv_btn_tab_04);
        tabTitles[4] = (TextView) findViewById(R.id.tv_btn_tab_05);
        if (session.getUserType(this) == 2) {
            tabIcons[0].setImageResource(R.drawable.ic_tab_m_question_select);
            tabIcons[1].setImageResource(R.drawable.ic_tab_answer_normal);
            tabIcons[2].setImageResource(R.drawable.ic_tab_my_qube_normal);
            tabIcons[3].setImageResource(R.drawable.ic_tab_qcc_normal);
            tabIcons[4].setImageResource(R.drawable.ic_tab_store_normal);
            tabTitles[0].setText(R.string.main_tab_title_m_01);
            tabTitles[1].setText(R.string.main_tab_title_m_02);
            tabTitles[2].setText(R.string.main_tab_title_m_03);
            tabTitles[3].setText(R.string.main_tab_title_m_04);
            tabTitles[4].setText(R.string.main_tab_title_m_05);
        } else {
            tabIcons[0].setImageResource(R.drawable.ic_tab_home_select);
            tabIcons[1].setImageResource(R.drawable.ic_tab_question_normal);
            tabIcons[2].setImageResource(R.drawable.ic_tab_my_qube_normal);
            tabIcons[3].setImageResource(R.drawable.ic_tab_master_normal);
            tabIcons[4].setImageResource(R.drawable.ic_tab_qcc_normal);
            tabTitles[0].setText(R.string.main_tab_title_s_01);
            tabTitles[1].setText(R.string.main_tab_title_s_02);
            tabTitles[2].setText(R.string.main_tab_title_s_03);
            tabTitles[3].setText(R.string.main_tab_title_s_04);
            tabTitles[4].setText(R.string.main_tab_title_s_05);
        }
        tabTitles[0].setTextColor(ContextCompat.getColor(this, R.color.black));
        tabTitles[1].setTextColor(ContextCompat.getColor(this, R.color.sub_text));
        tabTitles[2].setTextColor(ContextCompat.getColor(this, R.color.sub_text));
        tabTitles[3].setTextColor(ContextCompat.getColor(this, R.color.sub_text));
        tabTitles[4].setTextColor(ContextCompat.getColor(this, R.color.sub_text));
        LinearLayout tabOne = (LinearLayout) findViewById(R.id.ll_btn_tab_01);
        LinearLayout tabTwo = (LinearLayout) findViewById(R.id.ll_btn_tab_02);
        LinearLayout tabThree = (LinearLayout) findViewById(R.id.ll_btn_tab_03);
        LinearLayout tabFour = (LinearLayout) findViewById(R.id.ll_btn_tab_04);
        LinearLayout tabFive = (LinearLayout) findViewById(R.id.ll_btn_tab_05);
        tabOne.setOnClickListener(this);
        tabTwo.setOnClickListener(this);
        tabThree.setOnClickListener(this);
        tabFour.setOnClickListener(this);
        tabFive.setOnClickListener(this);
        // Matches the pager starting at position 0 and the history seeded with 0.
        currentTab = 0;
    }

    private void setupViewPager(ViewPager viewPager) {
        // Adds five fragments in tab order, so pager position n is fragment n, matching tabIcons
        // and the switches in updateTabIcon and onPageSelected. The alarm bar is visible for types
        // 1 and 2 and gone for any other type.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        if (session.getUserType(this) == 2) {
            alarmLayout.setVisibility(View.VISIBLE);
            masterHomeFragment = new net.garrafen.qube.Master.HomeFragment();
            masterAnswerFragment = new net.garrafen.qube.Master.MyAnswerFragment();
            masterMyQubeFragment = new M_MyQubeFragment();
            masterQccFragment = new M_QccFragment();
            masterStoreFragment = new net.garrafen.qube.Master.PointStoreFragment();
            adapter.addTab(masterHomeFragment, getString(R.string.main_tab_title_m_01));
            adapter.addTab(masterAnswerFragment, getString(R.string.main_tab_title_m_02));
            adapter.addTab(masterMyQubeFragment, getString(R.string.main_tab_title_m_03));
            adapter.addTab(masterQccFragment, getString(R.string.main_tab_title_m_04));
            adapter.addTab(masterStoreFragment, getString(R.string.main_tab_title_m_05));
        } else {
            alarmLayout.setVisibility(session.getUserType(this) == 1 ? View.VISIBLE : View.GONE);
            studentHomeFragment = new net.garrafen.qube.Student.StudentHomeFragment();
            studentQuestionFragment = new net.garrafen.qube.Student.SQuestionFragment();
            studentMyQubeFragment = new S_MyQubeFragment();
            studentMasterFragment = new net.garrafen.qube.Student.MasterListFragment();
            studentQccFragment = new S_QccFragment();
            adapter.addTab(studentHomeFragment, getString(R.string.main_tab_title_s_01));
            adapter.addTab(studentQuestionFragment, getString(R.string.main_tab_title_s_02));
            adapter.addTab(studentMyQubeFragment, getString(R.string.main_tab_title_s_03));
            adapter.addTab(studentMasterFragment, getString(R.string.main_tab_title_s_04));
            adapter.addTab(studentQccFragment, getString(R.string.main_tab_title_s_05));
        }
        viewPager.setAdapter(adapter);
        // Registers this activity for page changes, which drives the reloads in onPageSelected.
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Static, so other screens can read the selected position without a reference to this
     * activity.
     */
    public static int getCurrentTab() {
        return currentTab;
    }

    private void updateTabIcon(int position, boolean selected) {
        // Gives one position its normal or selected look after refreshing the drawer. For user
        // type 2, position 3 also swaps the header: selected shows mainTextView and makeQccButton
        // and hides mainTextIcon, deselected reverses that. Callers deselect the old tab before
        // selecting the new one, so leaving position 3 restores the icon header. Positions outside
        // 0 to 4 only refresh the drawer.
        drawerFragment.refreshViews();
        if (session.getUserType(this) == 2) {
            switch (position) {
                case 0:
                    if (!selected) {
                        tabIcons[0].setImageResource(R.drawable.ic_tab_m_question_normal);
                        tabTitles[0].setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                    } else {
                        tabIcons[0].setImageResource(R.drawable.ic_tab_m_question_select);
                        tabTitles[0].setTextColor(ContextCompat.getColor(this, R.color.black));
                    }
                    break;
                case 1:
                    if (!selected) {
                        tabIcons[1].setImageResource(R.drawable.ic_tab_answer_normal);
                        tabTitles[1].setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                    } else {
                        tabIcons[1].setImageResource(R.drawable.ic_tab_answer_select);
                        tabTitles[1].setTextColor(ContextCompat.getColor(this, R.color.black));
                    }
                    break;
                case 2:
                    if (!selected) {
                        tabIcons[2].setImageResource(R.drawable.ic_tab_my_qube_normal);
                        tabTitles[2].setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                    } else {
                        tabIcons[2].setImageResource(R.drawable.ic_tab_my_qube_select);
                        tabTitles[2].setTextColor(ContextCompat.getColor(this, R.color.black));
                    }
                    break;
                case 3:
                    if (!selected) {
                        mainTextIcon.setVisibility(View.VISIBLE);
                        mainTextView.setVisibility(View.GONE);
                        makeQccButton.setVisibility(View.GONE);
                        tabIcons[3].setImageResource(R.drawable.ic_tab_qcc_normal);
                        tabTitles[3].setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                    } else {
                        mainTextIcon.setVisibility(View.GONE);
                        mainTextView.setVisibility(View.VISIBLE);
                        makeQccButton.setVisibility(View.VISIBLE);
                        tabIcons[3].setImageResource(R.drawable.ic_tab_qcc_select);
                        tabTitles[3].setTextColor(ContextCompat.getColor(this, R.color.black));
                    }
                    break;
                case 4:
                    if (!selected) {
                        tabIcons[4].setImageResource(R.drawable.ic_tab_store_normal);
                        tabTitles[4].setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                    } else {
                        tabIcons[4].setImageResource(R.drawable.ic_tab_store_select);
                        tabTitles[4].setTextColor(ContextCompat.getColor(this, R.color.black));
                    }
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    if (!selected) {
                        tabIcons[0].setImageResource(R.drawable.ic_tab_home_normal);
                        tabTitles[0].setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                    } else {
                        tabIcons[0].setImageResource(R.drawable.ic_tab_home_select);
                        tabTitles[0].setTextColor(ContextCompat.getColor(this, R.color.black));
                    }
                    break;
                case 1:
                    if (!selected) {
                        tabIcons[1].setImageResource(R.drawable.ic_tab_question_normal);
                        tabTitles[1].setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                    } else {
                        tabIcons[1].setImageResource(R.drawable.ic_tab_question_select);
                        tabTitles[1].setTextColor(ContextCompat.getColor(this, R.color.black));
                    }
                    break;
                case 2:
                    if (!selected) {
                        tabIcons[2].setImageResource(R.drawable.ic_tab_my_qube_normal);
                        tabTitles[2].setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                    } else {
                        tabIcons[2].setImageResource(R.drawable.ic_tab_my_qube_select);
                        tabTitles[2].setTextColor(ContextCompat.getColor(this, R.color.black));
                    }
                    break;
                case 3:
                    if (!selected) {
                        tabIcons[3].setImageResource(R.drawable.ic_tab_master_normal);
                        tabTitles[3].setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                    } else {
                        tabIcons[3].setImageResource(R.drawable.ic_tab_master_select);
                        tabTitles[3].setTextColor(ContextCompat.getColor(this, R.color.black));
                    }
                    break;
                case 4:
                    if (!selected) {
                        tabIcons[4].setImageResource(R.drawable.ic_tab_qcc_normal);
                        tabTitles[4].setTextColor(ContextCompat.getColor(this, R.color.sub_text));
                    } else {
                        tabIcons[4].setImageResource(R.drawable.ic_tab_qcc_select);
                        tabTitles[4].setTextColor(ContextCompat.getColor(this, R.color.black));
                    }
                    break;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Runs when the pager's selected item changes. For type 2 it hides the home fragment's
        // bonus on every change before reloading the page now shown; position 3 for type 2, and
        // positions 1 and 4 for other types, reload nothing.
        if (session.getUserType(this) == 2) {
            masterHomeFragment.hideBonus();
            switch (position) {
                case 0:
                    masterHomeFragment.restartLoading();
                    break;
                case 1:
                    masterAnswerFragment.startLoadSteps();
                    break;
                case 2:
                    masterMyQubeFragment.restartLoad();
                    break;
                case 3:
                    break;
                case 4:
                    masterStoreFragment.reload();
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    studentHomeFragment.reload();
                    break;
                case 1:
                    break;
                case 2:
                    studentMyQubeFragment.reloadAll();
                    break;
                case 3:
                    studentMasterFragment.resetList();
                    break;
                case 4:
                    break;
            }
        }
    }

    private int getTopMargin() {
        // Top margin of the pager in pixels, read from its FrameLayout params; it is the state the
        // header methods compare against.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
        return params.topMargin;
    }

    private boolean isHeaderVisible() {
        // True when the top margin is 0 or less, the margin hideHeader's animation ends at
        // (translation -topBarHeight plus topBarHeight), so showHeader acts from that state.
        return getTopMargin() <= 0;
    }

    private boolean isHeaderHidden() {
        // True for a positive top margin, as left by showHeader's animation (translation 0 plus
        // topBarHeight).
        return getTopMargin() > 0;
    }

    private boolean isWifiConnected() {
        // Counts a connecting network as well as a connected one and compares the type name with
        // "WIFI"; no active network gives false.
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return networkInfo.getTypeName().equals("WIFI");
        }
        return false;
    }

    private String getWifiSsid() {
        // SSID as WifiManager reports it, passed on without trimming; an empty string when there
        // is no connection info.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        return wm.getConnectionInfo() == null ? "" : wm.getConnectionInfo().getSSID();
    }

    private void handleNetworkError() {
        // Shows the error dialog only if none with the error tag is already attached, so repeated
        // failures do not stack dialogs, then frees the request slot.
        if (getFragmentManager().findFragmentByTag(getString(R.string.error_network_tag)) == null) {
            QubeUtils.showNetworkError(this, false);
        }
        requestInProgress = false;
        cancelRequest();
    }

    private void requestLogout() {
        // Starts request 2, skipped while another requestTask call runs. requestCode is set before
        // execute so onSuccess handles the reply in case 2.
        if (!requestInProgress) {
            cancelRequest();
            requestInProgress = true;
            StringBuffer sb = new StringBuffer();
            sb.append("app_key=YOUR_APP_KEY")
                    .append("&enc_key=" + session.getEncKey(this))
                    .append("&mem_key=" + session.getStoredMemKey(this))
                    .append("&app_ver=" + QubeUtils.getAppVersion(this))
                    .append("&model=" + Build.MODEL)
                    .append("&pushKey=" + session.getPushKeyPref(this));
            requestCode = 2;
            requestTask = new DownloadTask(MainActivity.this, false, sb.toString());
            requestTask.execute(ApiHelper.buildApiPath(requestCode));
        }
    }

    private void checkAppVersion() {
        // Request 131 with app version and model; case 131 in onSuccess shows the update dialog
        // for result "2104".
        if (!requestInProgress) {
            cancelRequest();
            requestInProgress = true;
            StringBuffer sb = new StringBuffer();
            sb.append("app_ver=" + QubeUtils.getAppVersion(this))
                    .append("&model=" + Build.MODEL);
            requestCode = 131;
            requestTask = new DownloadTask(this, false, sb.toString());
            requestTask.execute(ApiHelper.buildApiPath(requestCode));
        }
    }

    private void requestBadges() {
        // Request 87; the reply sets the alarm, drawer and question red dots in onSuccess, and the
        // first reply in the process also triggers checkAppVersion from onComplete.
        if (!requestInProgress) {
            cancelRequest();
            requestInProgress = true;
            StringBuffer sb = new StringBuffer();
            sb.append("enc_key=" + session.getEncKey(this))
                    .append("&mem_key=" + session.getStoredMemKey(this))
                    .append("&app_ver=" + QubeUtils.getAppVersion(this));
            requestCode = 87;
            requestTask = new DownloadTask(MainActivity.this, false, sb.toString());
            requestTask.execute(ApiHelper.buildApiPath(requestCode));
        }
    }

    private void requestVip() {
        // Request 151 through vipTask and vipCallback, guarded by vipRequestInProgress instead of
        // requestInProgress. Any previous vipTask is cancelled before a new one starts.
        if (!vipRequestInProgress) {
            if (vipTask != null) {
                vipTask.cancel(true);
            }
            vipRequestInProgress = true;
            StringBuffer sb = new StringBuffer();
            sb.append("enc_key=" + session.getEncKey(this))
                    .append("&mem_key=" + session.getStoredMemKey(this));
            vipTask = new DownloadTask(vipCallback, false, sb.toString());
            vipTask.execute(ApiHelper.buildApiPath(151));
        }
    }

    public void cancelRequest() {
        // Cancels the current requestTask if there is one; requestInProgress is left as it is.
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    public void refreshStudentMyQube() {
        // Asks the student fragment at position 2 to reload its statistics tab; that field is set
        // only when the user type is not 2.
        studentMyQubeFragment.requestStatisticTab();
    }

    private void handlePushIntent() {
        // Type 0 is sent to LoginActivity and keeps the login-checked flag, so each resume repeats
        // that. Other types branch on the exact value of session.getPwdHint(); for "toTalk" and
        // "toQCC" the target also depends on user type (1 versus any other), and getPwdHintAnswer
        // supplies the question key or index. The flag is then cleared even if no hint matched.
        if (session.getUserType(this) == 0) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            Intent pushIntent;
            if (session.getPwdHint().equals("toTalk")) {
                if (session.getUserType(this) == 1) {
                    pushIntent = new Intent(this, S_QuestionChatActivity.class);
                } else {
                    pushIntent = new Intent(this, M_AnswerChatActivity.class);
                }
                pushIntent.putExtra("intent_question_key", session.getPwdHintAnswer());
                startActivity(pushIntent);
            } else if (session.getPwdHint().equals("toQst")) {
                pushIntent = new Intent(this, Contact1to1Activity.class);
                startActivity(pushIntent);
            } else if (session.getPwdHint().equals("toOpn")) {
                pushIntent = new Intent(this, ErrorSendActivity.class);
                startActivity(pushIntent);
            } else if (session.getPwdHint().equals("toNotice")) {
                pushIntent = new Intent(this, WebViewActivity.class);
                pushIntent.putExtra("intent_webview_goto_target", 14);
                startActivity(pushIntent);
            } else if (session.getPwdHint().equals("toMsg")) {
                pushIntent = new Intent(this, NoticeActivity.class);
                startActivity(pushIntent);
            } else if (session.getPwdHint().equals("toQCC")) {
                if (session.getUserType(this) == 1) {
                    pushIntent = new Intent(this, S_QccDetailActivity.class);
                } else {
                    pushIntent = new Intent(this, M_QccDetailActivity.class);
                }
                // The index goes through Integer.parseInt, so a non-numeric answer throws
                // NumberFormatException out of onResume.
                pushIntent.putExtra("intent_qcc_index", Integer.parseInt(session.getPwdHintAnswer()));
                startActivity(pushIntent);
            }
            session.setLoginChecked(false);
        }
    }

    public void hideHeader() {
        // Moves the top bar up by topBarHeight and the tab bar down by bottomBarHeight, starting
        // only from a positive top margin.
        if (isHeaderHidden()) {
            animateHeader(-topBarHeight, bottomBarHeight);
        }
    }

    public void showHeader() {
        // Moves both bars back to translation 0, starting only from a top margin of 0 or less.
        if (isHeaderVisible()) {
            animateHeader(0, 0);
        }
    }

    private void animateHeader(float yTopPos, float yBottomPos) {
        // Runs only when the pager's top margin equals -yTopPos exactly, so hideHeader needs a
        // margin of topBarHeight and showHeader a margin of 0; otherwise nothing moves. Both 200
        // ms animations start from the bars' current translation. Example with topBarHeight 80 and
        // bottomBarHeight 158: hiding takes the top bar from 0 to -80 and the pager top margin
        // from 80 to 0, and the tab bar from 0 to 158 with the bottom margin from 158 to 0.
        if (getTopMargin() == -yTopPos) {
            ValueAnimator topBar = ValueAnimator.ofFloat(ViewHelper.getTranslationY(topTitleLayout), yTopPos);
            topBar.setDuration(200);
            topBar.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    ViewHelper.setTranslationY(topTitleLayout, value);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
                    // The margin is translation plus topBarHeight, keeping the pager just below
                    // the moving top bar on every frame.
                    params.topMargin = (int) value + topBarHeight;
                    viewPager.setLayoutParams(params);
                }
            });
            topBar.start();
            ValueAnimator bottomBar = ValueAnimator.ofFloat(ViewHelper.getTranslationY(bottomTabLayout), yBottomPos);
            bottomBar.setDuration(200);
            bottomBar.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    ViewHelper.setTranslationY(bottomTabLayout, value);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
                    // The margin shrinks as the tab bar slides down, so the pager grows into the
                    // space it frees.
                    params.bottomMargin = bottomBarHeight - (int) value;
                    viewPager.setLayoutParams(params);
                }
            });
            bottomBar.start();
        }
    }

    private void navigateToTab() {
        // Applies pendingTab. Position 0 needs no login and calls setCurrentItem even when already
        // selected; positions 1 to 4 and the drawer need checkLoginRequired to return false.
        // Switches are skipped when the target is already current, so this method adds no
        // duplicate history entry.
        switch (pendingTab) {
            case 0:
                if (currentTab != 0) {
                    tabHistory.add(0);
                    updateTabIcon(currentTab, false);
                    currentTab = 0;
                    updateTabIcon(currentTab, true);
                }
                viewPager.setCurrentItem(currentTab, false);
                break;
            case 1:
                if (!checkLoginRequired()) {
                    if (currentTab != 1) {
                        tabHistory.add(1);
                        updateTabIcon(currentTab, false);
                        currentTab = 1;
                        updateTabIcon(currentTab, true);
                        viewPager.setCurrentItem(currentTab, false);
                    }
                }
                break;
            case 2:
                if (!checkLoginRequired()) {
                    if (currentTab != 2) {
                        tabHistory.add(2);
                        updateTabIcon(currentTab, false);
                        currentTab = 2;
                        updateTabIcon(currentTab, true);
                        viewPager.setCurrentItem(currentTab, false);
                    }
                }
                break;
            case 3:
                if (!checkLoginRequired()) {
                    if (currentTab != 3) {
                        tabHistory.add(3);
                        updateTabIcon(currentTab, false);
                        currentTab = 3;
                        updateTabIcon(currentTab, true);
                        viewPager.setCurrentItem(currentTab, false);
                    }
                }
                break;
            case 4:
                if (!checkLoginRequired()) {
                    if (currentTab != 4) {
                        // Subscription logins cannot reach position 4; the dialog replaces the
                        // switch.
                        if (session.isSubscriptionLogin(this)) {
                            MessageDialog dialog = new MessageDialog();
                            dialog.setMessageRes(R.string.main_high_only);
                            dialog.show(getFragmentManager(), null);
                        } else {
                            tabHistory.add(4);
                            updateTabIcon(currentTab, false);
                            currentTab = 4;
                            updateTabIcon(currentTab, true);
                            viewPager.setCurrentItem(currentTab, false);
                        }
                    }
                }
                break;
            case 10:
                if (!checkLoginRequired()) {
                    if (!drawerLayout.isDrawerOpen(GravityCompat.END)) {
                        // The drawer opens from the end edge, matching the GravityCompat.END
                        // checks in onBackPressed and onMenuSelected.
                        drawerLayout.openDrawer(GravityCompat.END);
                    }
                }
                break;
        }
    }

    // Tab and menu clicks: refresh VIP state for subscription logins, switch tab, then send request 148
    private void handleNavigationClick() {
        if (session.isSubscriptionLogin(this)) {
            requestVip();
        }
        // Navigation happens before request 148 is sent, so the tab changes without waiting for
        // the reply.
        navigateToTab();
        // Request 148 has an empty body and is skipped while another requestTask call runs; it is
        // sent even when navigateToTab changed nothing, such as after a login prompt.
        if (!requestInProgress) {
            cancelRequest();
            requestInProgress = true;
            requestCode = 148;
            requestTask = new DownloadTask(this, false, "");
            requestTask.execute(ApiHelper.buildApiPath(requestCode));
        }
    }

    private boolean checkLoginRequired() {
        // Returns true for user type 0 and, as a side effect, shows a dialog whose OK button opens
        // LoginActivity; callers proceed only on false.
        boolean result;
        if (session.getUserType(this) == 0) {
            result = true;
        } else {
            result = false;
        }
        if (result) {
            MessageDialog dialog = new MessageDialog();
            dialog.setMessageRes(R.string.main_need_login_message);
            dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {
                    Intent login = new Intent(net.garrafen.qube.MainActivity.this, LoginActivity.class);
                    startActivity(login);
                }
            });
            dialog.setNegativeButton(R.string.cancel, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {
                }
            });
            dialog.show(getFragmentManager(), "");
        }
        return result;
    }

    private void showCallDialog() {
        // The number comes from one of two string resources chosen by isSubscriptionLogin. OK
        // opens the dialer with the number filled in through ACTION_DIAL; placing the call is left
        // to the user.
        final String phone = getString(session.isSubscriptionLogin(this) ? R.string.drawer_menu_06_03 : R.string.drawer_menu_06_02);
        MessageDialog dialog = new MessageDialog();
        dialog.setMessage(String.format(getString(R.string.drawer_menu_06_call_message), phone));
        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClick() {
                String uri = "tel:" + phone;
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClick() {
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Pager adapter whose fragments and titles are two parallel lists filled by addTab in order;
     * position n returns entry n of each, and the count equals the number of addTab calls, five in
     * setupViewPager.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        private TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private void addTab(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
