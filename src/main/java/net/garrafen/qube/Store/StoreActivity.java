/*
 * Runs an in-app store screen of fifteen products grouped into three collapsible sections,
 * elementary, middle and high, of five items each. On creation it picks one section to expand and
 * theme from the member session. It then builds a PurchaseManager whose setup success triggers a
 * product-detail query for all fifteen ids. Tapping an item records its index and starts one
 * server request. When that reply carries result "0000", the matching product details go to the
 * billing flow; otherwise a message dialog is shown. Billing failures arrive through the
 * callback's onError and become toasts, and purchases are restored on every resume.
 */
package net.garrafen.qube.Store;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONObject;

public class StoreActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Product ids sent to billing, indexed like itemLayouts, priceTexts, wonTexts and infoTexts:
     * 0–4 elementary, 5–9 middle, 10–14 high. For example, tapping ll_high_1 selects index 10,
     * whose id is "15".
     */
    private final String[] skuIds =
            { "29", "30", "31", "32", "33", "34", "35", "36", "37", "38", "15", "16", "17", "18", "19" };
    /**
     * Filled in onCreate by formatting five question templates with each section's name, in the
     * same index order as skuIds.
     */
    private final String[] infoTexts = new String[15];
    /**
     * Expanded state of the elementary, middle and high sections in that order; true means the
     * price layout is visible and the arrow shows ic_store_down.
     */
    private final boolean[] arrowStates = { false, false, false };

    private FrameLayout progressLayout;
    private TextView paymentButton;
    private LinearLayout elementaryPriceLayout, middlePriceLayout, highPriceLayout;
    private ImageView elementaryArrow, middleArrow, highArrow;
    private final LinearLayout[] itemLayouts = new LinearLayout[15];
    private final TextView[] priceTexts = new TextView[15];
    private final TextView[] wonTexts = new TextView[15];
    private final View[] lineViews = new View[3];
    /**
     * Index into skuIds of the last tapped item. onSuccess reads it when the server reply arrives,
     * so a tap made while a request is pending changes which product that reply buys.
     */
    private int selectedIndex;

    private PurchaseManager billing;
    /**
     * Null until onSkuDetailsLoaded runs; each load replaces the whole list.
     */
    private List<SkuDetails> skuDetails;
    private PurchaseManager.PurchaseCallback billingListener = new PurchaseManager.PurchaseCallback() {
        @Override
        public void setLoading(boolean state) {
            // Shows or hides the full-screen progress overlay whenever the billing manager asks.
            progressLayout.setVisibility(state ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onSetupSuccess() {
            // Copies the fixed id array into a list and requests details for all fifteen as
            // one-time "inapp" products once the billing connection is ready.
            List<String> skuList = new ArrayList<>();
            Collections.addAll(skuList, skuIds);
            billing.querySkuDetails("inapp", skuList);
        }

        @Override
        public void onPurchased(Purchase purchase) {

        }

        @Override
        public void onSkuDetailsLoaded(List<SkuDetails> skuDetails) {
            StoreActivity.this.skuDetails = skuDetails;
        }

        @Override
        public void onError(int resultCode) {
            Toast toast = null;
            // The cases follow the Play Billing library's response-code numbering, which the
            // string resource names mirror; a code with no case, such as 0, shows the raw number.
            // Every branch, default included, assigns toast, so show() below never meets null.
            switch( resultCode ) {
                case 1 :
                    toast = Toast.makeText(StoreActivity.this, R.string.activity_store_billing_USER_CANCELED, Toast.LENGTH_SHORT);
                    break;
                case 2 :
                    toast = Toast.makeText(StoreActivity.this, R.string.activity_store_billing_SERVICE_UNAVAILABLE, Toast.LENGTH_SHORT);
                    break;
                case 3 :
                    toast = Toast.makeText(StoreActivity.this, R.string.activity_store_billing_BILLING_UNAVAILABLE, Toast.LENGTH_SHORT);
                    break;
                case 4 :
                    toast = Toast.makeText(StoreActivity.this, R.string.activity_store_billing_ITEM_UNAVAILABLE, Toast.LENGTH_SHORT);
                    break;
                case 5 :
                    toast = Toast.makeText(StoreActivity.this, R.string.activity_store_billing_DEVELOPER_ERROR, Toast.LENGTH_SHORT);
                    break;
                case 6 :
                    toast = Toast.makeText(StoreActivity.this, R.string.activity_store_billing_ERROR, Toast.LENGTH_SHORT);
                    break;
                case 7 :
                    toast = Toast.makeText(StoreActivity.this, R.string.activity_store_billing_ITEM_ALREADY_OWNED, Toast.LENGTH_SHORT);
                    break;
                case 8 :
                    toast = Toast.makeText(StoreActivity.this, R.string.activity_store_billing_ITEM_NOT_OWNED, Toast.LENGTH_SHORT);
                    break;
                case -3 :
                    toast = Toast.makeText(StoreActivity.this, R.string.activity_store_billing_SERVICE_TIMEOUT, Toast.LENGTH_SHORT);
                    break;
                case -2 :
                    toast = Toast.makeText(StoreActivity.this, R.string.activity_store_billing_FEATURE_NOT_SUPPORTED, Toast.LENGTH_SHORT);
                    break;
                case -1 :
                    toast = Toast.makeText(StoreActivity.this, R.string.activity_store_billing_SERVICE_DISCONNECTED, Toast.LENGTH_SHORT);
                    break;
                default :
                    toast = Toast.makeText(StoreActivity.this, "error : " + resultCode, Toast.LENGTH_SHORT);
                    break;
            }
            toast.show();
        }
    };

    private DownloadTask downloadTask;
    private boolean calledGetPrice = false;
    /**
     * Handles the price request started in getPrice; onComplete clears the guard that getPrice
     * sets.
     */
    private DownloadCallback<String> downloadCallback = new DownloadCallback<String>() {
        @Override
        public NetworkInfo getNetworkInfo() {
            // getActiveNetworkInfo returns null when no network is active, and that null is handed
            // to DownloadTask unchanged.
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            return connMgr.getActiveNetworkInfo();
        }

        @Override
        public void onSuccess(String result) {
            try {
                // The reply must be JSON with a string "result". A parse failure or missing key
                // throws, the catch below prints it, and nothing is shown to the user.
                JSONObject root = new JSONObject(result);
                String resultCode = root.getString("result");
                // Only "0000" goes on to billing; any other result code shows the dialog instead.
                if( "0000".equals(resultCode) ) {
                    SkuDetails sku = null;
                    if( skuDetails != null ) {
                        // Linear search by product id. The loop bound reads the field, but inside
                        // the body a local of the same name shadows it, which is why the field is
                        // reached through StoreActivity.this.
                        for( int i = 0; i < skuDetails.size(); i++ ) {
                            SkuDetails skuDetails = StoreActivity.this.skuDetails.get(i);
                            if( skuDetails.getSku().equals(skuIds[selectedIndex]) ) {
                                sku = skuDetails;
                                break;
                            }
                        }
                    }
                    if( sku != null ) {
                        billing.launchBillingFlow(sku);
                    } else {
                        // A null list (details not loaded yet) and a list with no matching id are
                        // both reported as code 4, the item-unavailable toast.
                        billingListener.onError(4);
                    }
                } else {
                    // 해외 IP 차단
                    MessageDialog msgDialog = new MessageDialog();
                    msgDialog.setMessageRes(R.string.activity_store_overseas_block);
                    msgDialog.show(getFragmentManager(), null);
                }
            } catch(Exception e) { e.printStackTrace(); }
        }

        @Override
        public void onProgress(int progress, int state) {

        }

        @Override
        public void onComplete() {
            // Resets the guard so the next tap can send a request again, and cancels the task if a
            // reference is still held.
            calledGetPrice = false;
            if( downloadTask != null ) downloadTask.cancel(true);
        }

        @Override
        public void onError(String result) {

        }


    };

    /**
     * Single-flight: while a request is outstanding, further taps only change selectedIndex. The
     * guard is cleared only by onComplete.
     */
    private void getPrice() {
        if( calledGetPrice ) return;
        // Cancels any leftover task before the reference is replaced.
        if( downloadTask != null ) downloadTask.cancel(true);

        calledGetPrice = true;
        downloadTask = new DownloadTask(downloadCallback, false, "");
        // The reply comes back through downloadCallback.onSuccess, which looks up the product and
        // may launch billing.
        downloadTask.execute(ApiHelper.buildApiPath(153));
    }

    private void selectItem(int index) {
        // The index must be 0–14, because onSuccess uses it to index skuIds.
        selectedIndex = index;
        getPrice();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        MemberSession memberSession = MemberSession.getInstance();

        findViewById(R.id.ibtn_close).setOnClickListener(this);
        elementaryPriceLayout = findViewById(R.id.ll_elementary_price_layout);
        middlePriceLayout = findViewById(R.id.ll_middle_price_layout);
        highPriceLayout = findViewById(R.id.ll_high_price_layout);
        elementaryArrow = (ImageView) findViewById(R.id.iv_elementary_arrow);
        middleArrow = (ImageView) findViewById(R.id.iv_middle_arrow);
        highArrow = (ImageView) findViewById(R.id.iv_high_arrow);
        // Index order here must match skuIds: five elementary, then five middle, then five high.
        itemLayouts[0] = (LinearLayout) findViewById(R.id.ll_elementary_1);
        itemLayouts[1] = (LinearLayout) findViewById(R.id.ll_elementary_2);
        itemLayouts[2] = (LinearLayout) findViewById(R.id.ll_elementary_3);
        itemLayouts[3] = (LinearLayout) findViewById(R.id.ll_elementary_4);
        itemLayouts[4] = (LinearLayout) findViewById(R.id.ll_elementary_5);
        itemLayouts[5] = (LinearLayout) findViewById(R.id.ll_middle_1);
        itemLayouts[6] = (LinearLayout) findViewById(R.id.ll_middle_2);
        itemLayouts[7] = (LinearLayout) findViewById(R.id.ll_middle_3);
        itemLayouts[8] = (LinearLayout) findViewById(R.id.ll_middle_4);
        itemLayouts[9] = (LinearLayout) findViewById(R.id.ll_middle_5);
        itemLayouts[10] = (LinearLayout) findViewById(R.id.ll_high_1);
        itemLayouts[11] = (LinearLayout) findViewById(R.id.ll_high_2);
        itemLayouts[12] = (LinearLayout) findViewById(R.id.ll_high_3);
        itemLayouts[13] = (LinearLayout) findViewById(R.id.ll_high_4);
        itemLayouts[14] = (LinearLayout) findViewById(R.id.ll_high_5);
        priceTexts[0] = (TextView) findViewById(R.id.tv_elementary_1_price);
        priceTexts[1] = (TextView) findViewById(R.id.tv_elementary_2_price);
        priceTexts[2] = (TextView) findViewById(R.id.tv_elementary_3_price);
        priceTexts[3] = (TextView) findViewById(R.id.tv_elementary_4_price);
        priceTexts[4] = (TextView) findViewById(R.id.tv_elementary_5_price);
        priceTexts[5] = (TextView) findViewById(R.id.tv_middle_1_price);
        priceTexts[6] = (TextView) findViewById(R.id.tv_middle_2_price);
        priceTexts[7] = (TextView) findViewById(R.id.tv_middle_3_price);
        priceTexts[8] = (TextView) findViewById(R.id.tv_middle_4_price);
        priceTexts[9] = (TextView) findViewById(R.id.tv_middle_5_price);
        priceTexts[10] = (TextView) findViewById(R.id.tv_high_1_price);
        priceTexts[11] = (TextView) findViewById(R.id.tv_high_2_price);
        priceTexts[12] = (TextView) findViewById(R.id.tv_high_3_price);
        priceTexts[13] = (TextView) findViewById(R.id.tv_high_4_price);
        priceTexts[14] = (TextView) findViewById(R.id.tv_high_5_price);
        wonTexts[0] = (TextView) findViewById(R.id.tv_elementary_1_won);
        wonTexts[1] = (TextView) findViewById(R.id.tv_elementary_2_won);
        wonTexts[2] = (TextView) findViewById(R.id.tv_elementary_3_won);
        wonTexts[3] = (TextView) findViewById(R.id.tv_elementary_4_won);
        wonTexts[4] = (TextView) findViewById(R.id.tv_elementary_5_won);
        wonTexts[5] = (TextView) findViewById(R.id.tv_middle_1_won);
        wonTexts[6] = (TextView) findViewById(R.id.tv_middle_2_won);
        wonTexts[7] = (TextView) findViewById(R.id.tv_middle_3_won);
        wonTexts[8] = (TextView) findViewById(R.id.tv_middle_4_won);
        wonTexts[9] = (TextView) findViewById(R.id.tv_middle_5_won);
        wonTexts[10] = (TextView) findViewById(R.id.tv_high_1_won);
        wonTexts[11] = (TextView) findViewById(R.id.tv_high_2_won);
        wonTexts[12] = (TextView) findViewById(R.id.tv_high_3_won);
        wonTexts[13] = (TextView) findViewById(R.id.tv_high_4_won);
        wonTexts[14] = (TextView) findViewById(R.id.tv_high_5_won);
        // Every item layout reports to onClick, which maps its view id back to an index. If a view
        // is missing from the layout, findViewById returns null and this line throws.
        for( LinearLayout itemLayout : itemLayouts ) {
            itemLayout.setOnClickListener(this);
        }
        LinearLayout paymentLayout = (LinearLayout) findViewById(R.id.ll_payment_layout);
        lineViews[0] = findViewById(R.id.v_line_1);
        lineViews[1] = findViewById(R.id.v_line_2);
        lineViews[2] = findViewById(R.id.v_line_3);
        LinearLayout infoLayout = (LinearLayout) findViewById(R.id.ll_info_layout);
        TextView tvTotal = (TextView) findViewById(R.id.tv_total);
        paymentButton = (TextView) findViewById(R.id.tv_payment);
        paymentButton.setOnClickListener(this);

        LinearLayout priceLayout;
        // Chooses one section to theme and expand. Subscription logins with grade letter "E" get
        // elementary, other subscription logins get middle, and everyone else gets high, which
        // leaves the line and button colors as laid out.
        if( memberSession.isSubscriptionLogin(this) ) {
            if( memberSession.getGradeLetter().equals("E") ) {
                lineViews[0].setBackgroundColor(ContextCompat.getColor(this, R.color.store_elementary_text_on));
                lineViews[1].setBackgroundColor(ContextCompat.getColor(this, R.color.store_elementary_text_on));
                lineViews[2].setBackgroundColor(ContextCompat.getColor(this, R.color.store_elementary_text_on));
                paymentButton.setBackgroundResource(R.drawable.round_rect_elementary_full);
                priceLayout = elementaryPriceLayout;
                arrowStates[0] = true;
                elementaryArrow.setImageResource(R.drawable.ic_store_down);
                // Opens the whole section container; the price layout inside it is shown after the
                // branch.
                findViewById(R.id.ll_elementary_layout).setVisibility(View.VISIBLE);
            } else {
                lineViews[0].setBackgroundColor(ContextCompat.getColor(this, R.color.store_middle_text_on));
                lineViews[1].setBackgroundColor(ContextCompat.getColor(this, R.color.store_middle_text_on));
                lineViews[2].setBackgroundColor(ContextCompat.getColor(this, R.color.store_middle_text_on));
                paymentButton.setBackgroundResource(R.drawable.round_rect_middle_full);
                priceLayout = middlePriceLayout;
                arrowStates[1] = true;
                middleArrow.setImageResource(R.drawable.ic_store_down);
                findViewById(R.id.ll_middle_layout).setVisibility(View.VISIBLE);
            }
        } else {
            priceLayout = highPriceLayout;
            arrowStates[2] = true;
            highArrow.setImageResource(R.drawable.ic_store_down);
            findViewById(R.id.ll_high_layout).setVisibility(View.VISIBLE);
        }
        // priceLayout is assigned in every branch above, so this always shows the chosen section's
        // prices.
        priceLayout.setVisibility(View.VISIBLE);

        // Each template gets the section name as its format argument. For example, index 5 is
        // question 1 formatted with the middle section's name.
        infoTexts[0] = String.format(getString(R.string.activity_store_info_q_1), getString(R.string.activity_store_elementary));
        infoTexts[1] = String.format(getString(R.string.activity_store_info_q_2), getString(R.string.activity_store_elementary));
        infoTexts[2] = String.format(getString(R.string.activity_store_info_q_3), getString(R.string.activity_store_elementary));
        infoTexts[3] = String.format(getString(R.string.activity_store_info_q_4), getString(R.string.activity_store_elementary));
        infoTexts[4] = String.format(getString(R.string.activity_store_info_q_5), getString(R.string.activity_store_elementary));
        infoTexts[5] = String.format(getString(R.string.activity_store_info_q_1), getString(R.string.activity_store_middle));
        infoTexts[6] = String.format(getString(R.string.activity_store_info_q_2), getString(R.string.activity_store_middle));
        infoTexts[7] = String.format(getString(R.string.activity_store_info_q_3), getString(R.string.activity_store_middle));
        infoTexts[8] = String.format(getString(R.string.activity_store_info_q_4), getString(R.string.activity_store_middle));
        infoTexts[9] = String.format(getString(R.string.activity_store_info_q_5), getString(R.string.activity_store_middle));
        infoTexts[10] = String.format(getString(R.string.activity_store_info_q_1), getString(R.string.activity_store_high));
        infoTexts[11] = String.format(getString(R.string.activity_store_info_q_2), getString(R.string.activity_store_high));
        infoTexts[12] = String.format(getString(R.string.activity_store_info_q_3), getString(R.string.activity_store_high));
        infoTexts[13] = String.format(getString(R.string.activity_store_info_q_4), getString(R.string.activity_store_high));
        infoTexts[14] = String.format(getString(R.string.activity_store_info_q_5), getString(R.string.activity_store_high));

        progressLayout = findViewById(R.id.fl_progress);
        // Created last because setLoading in billingListener uses progressLayout, which is
        // assigned on the line before.
        billing = new PurchaseManager(this, billingListener);
    }

    @Override
    public void onClick(View v) {
        // Arrow cases toggle a section's price layout and flip its arrowStates entry and icon;
        // item cases pass fixed indices 0–14 to selectItem.
        switch( v.getId() ) {
            case R.id.ibtn_close :
                onBackPressed();
                break;
            case R.id.ll_elementary_arrow_layout :
                if( arrowStates[0] ) {
                    arrowStates[0] = false;
                    elementaryArrow.setImageResource(R.drawable.ic_store_up);
                    elementaryPriceLayout.setVisibility(View.GONE);
                } else {
                    arrowStates[0] = true;
                    elementaryArrow.setImageResource(R.drawable.ic_store_down);
                    elementaryPriceLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ll_middle_arrow_layout :
                if( arrowStates[1] ) {
                    arrowStates[1] = false;
                    middleArrow.setImageResource(R.drawable.ic_store_up);
                    middlePriceLayout.setVisibility(View.GONE);
                } else {
                    arrowStates[1] = true;
                    middleArrow.setImageResource(R.drawable.ic_store_down);
                    middlePriceLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ll_high_arrow_layout :
                if( arrowStates[2] ) {
                    arrowStates[2] = false;
                    highArrow.setImageResource(R.drawable.ic_store_up);
                    highPriceLayout.setVisibility(View.GONE);
                } else {
                    arrowStates[2] = true;
                    highArrow.setImageResource(R.drawable.ic_store_down);
                    highPriceLayout.setVisibility(View.VISIBLE);
                }
                break;
            // Each item id maps to its product's index in skuIds, e.g. ll_middle_1 maps to 5,
            // whose id is "34".
            case R.id.ll_elementary_1 : selectItem(0); break;
            case R.id.ll_elementary_2 : selectItem(1); break;
            case R.id.ll_elementary_3 : selectItem(2); break;
            case R.id.ll_elementary_4 : selectItem(3); break;
            case R.id.ll_elementary_5 : selectItem(4); break;
            case R.id.ll_middle_1 : selectItem(5); break;
            case R.id.ll_middle_2 : selectItem(6); break;
            case R.id.ll_middle_3 : selectItem(7); break;
            case R.id.ll_middle_4 : selectItem(8); break;
            case R.id.ll_middle_5 : selectItem(9); break;
            case R.id.ll_high_1 : selectItem(10); break;
            case R.id.ll_high_2 : selectItem(11); break;
            case R.id.ll_high_3 : selectItem(12); break;
            case R.id.ll_high_4 : selectItem(13); break;
            case R.id.ll_high_5 : selectItem(14); break;
            case R.id.tv_payment :
                // the payment button does nothing
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, including the first one after onCreate, and asks the
        // billing manager to restore one-time ("inapp") purchases.
        billing.restorePurchases("inapp");
    }
}
