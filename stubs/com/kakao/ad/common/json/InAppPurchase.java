package com.kakao.ad.common.json;

/**
 * Stand-in for the ad SDK's purchase event (the SDK's other files are not in this app), built by
 * PurchaseParser. EventSender writes the public fields as JSON.
 */
public class InAppPurchase extends Event {
    /** The store's purchase JSON as the purchase result carried it. */
    public String purchase_data;
}
