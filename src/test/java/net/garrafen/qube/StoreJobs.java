package net.garrafen.qube;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.internal.play_billing.zzd;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test-only stand-ins for the device around the app: the Play Store's billing service and the dialogs on screen. */
class StoreJobs {
    /** Binds a Play billing service (the library's own AIDL interface) that offers every item asked for. */
    static void playStore() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(app.getPackageManager()).addIntentFilterForService(play, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        Binder binder = new Binder();
        Object service = Proxy.newProxyInstance(zzd.class.getClassLoader(), new Class<?>[]{zzd.class}, (proxy, m, args) -> {
            if (m.getReturnType() == int.class) {
                return 0;
            }
            if (m.getReturnType() != Bundle.class) {
                return m.getName().equals("asBinder") ? binder : m.invoke(binder, args);
            }
            Bundle out = new Bundle();
            ArrayList<String> details = new ArrayList<>();
            for (Object a : args) {
                if (a instanceof Bundle && ((Bundle) a).containsKey("ITEM_ID_LIST")) {
                    for (String sku : ((Bundle) a).getStringArrayList("ITEM_ID_LIST")) {
                        details.add(new JSONObject().put("productId", sku).put("type", "inapp").toString());
                    }
                }
            }
            out.putStringArrayList("DETAILS_LIST", details);
            out.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return out;
        });
        binder.attachInterface((IInterface) service, "com.android.vending.billing.IInAppBillingService");
        shadowOf(app).setComponentNameAndServiceForBindService(play, binder);
    }

    /** Gives the store's purchase screen (opened by the library's ProxyBillingActivity) a paid result for the item. */
    static void pay(Activity proxyBilling, String sku, String token) throws Exception {
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "test").putExtra("INAPP_PURCHASE_DATA",
                new JSONObject().put("orderId", "GPA." + token).put("packageName", proxyBilling.getPackageName()).put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", token).toString());
        shadowOf(proxyBilling).callOnActivityResult(100, Activity.RESULT_OK, paid);
    }

    /** Taps a view after the screens' 500 ms double-tap guard (on the real clock) and follows what it starts. */
    static Activity tap(Activity screen, int id) throws InterruptedException {
        click(screen, id);
        return QubeHost.follow(screen);
    }

    /** Taps a view after the double-tap guard, leaving what it starts to the caller. */
    static void click(Activity screen, int id) throws InterruptedException {
        Thread.sleep(510);
        screen.findViewById(id).performClick();
    }

    /** Runs the main looper until the condition holds, letting the library's own threads work. */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The text of the dialog on top, "" when none is showing. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : text(d.getWindow().getDecorView());
    }

    /** Taps a view of the dialog on top and runs what follows. */
    static void tapDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Row i of a list, as its adapter builds and binds it. */
    static View row(View list, int i) {
        if (list instanceof AdapterView) {
            return ((AdapterView<?>) list).getAdapter().getView(i, null, (ViewGroup) list);
        }
        RecyclerView rv = (RecyclerView) list;
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(i));
        rv.getAdapter().bindViewHolder(h, i);
        return h.itemView;
    }

    /** The texts of a list's rows, one row a line. */
    static String rows(View list) {
        StringBuilder out = new StringBuilder();
        int n = list instanceof AdapterView ? ((AdapterView<?>) list).getCount() : ((RecyclerView) list).getAdapter().getItemCount();
        for (int i = 0; i < n; i++) {
            out.append(text(row(list, i)).replace('\n', ' ')).append('\n');
        }
        return out.toString();
    }

    /** The texts of the visible views, one a line. */
    static String text(View view) {
        return QccJobs.text(view);
    }
}
