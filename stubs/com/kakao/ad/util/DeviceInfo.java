package com.kakao.ad.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Stand-in for the ad SDK's device facts (the SDK's other files are not in this app): only the
 * members AdTracker calls, read from the system services.
 */
public final class DeviceInfo {

    public static final DeviceInfo instance = new DeviceInfo();

    private DeviceInfo() {
    }

    /** The mobile network operator's name, or null without a telephony service. */
    public final String getCarrierName() {
        TelephonyManager manager = (TelephonyManager) AppContext.instance.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return (manager != null) ? manager.getNetworkOperatorName() : null;
    }

    /** The ConnectivityManager type of the active network, or null when offline. */
    public final Integer getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.instance.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null && info.isConnected()) ? info.getType() : null;
    }
}
