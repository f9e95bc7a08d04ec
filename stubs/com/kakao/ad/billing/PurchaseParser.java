package com.kakao.ad.billing;

import android.content.Context;
import android.content.Intent;

import com.kakao.ad.common.json.InAppPurchase;
import com.kakao.ad.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for the ad SDK's purchase reader (the SDK's other files are not in this app): only the
 * members AdTracker calls. It hands on the store's purchase JSON as an InAppPurchase event.
 */
public final class PurchaseParser {

    public static final PurchaseParser instance = new PurchaseParser();

    private PurchaseParser() {
    }

    /** Calls block once when resultData is a JSON object; anything else is logged and dropped. */
    public final void parseFromString(Context context, String resultData, Function1<InAppPurchase, Unit> block) {
        try {
            new JSONObject(resultData);
        } catch (JSONException e) {
            Logger.instance.warn("Failed to parse the purchase data", e);
            return;
        }
        InAppPurchase purchase = new InAppPurchase();
        purchase.purchase_data = resultData;
        block.invoke(purchase);
    }

    /** Reads the purchase JSON from the billing result's INAPP_PURCHASE_DATA extra. */
    public final void parseFromIntent(Context context, Intent resultData, Function1<InAppPurchase, Unit> block) {
        String data = resultData.getStringExtra("INAPP_PURCHASE_DATA");
        if (data == null) {
            Logger.instance.warn("No purchase data in the result", null);
            return;
        }
        parseFromString(context, data, block);
    }
}
