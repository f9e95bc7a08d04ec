/*
 * Wraps the Play Billing client for in-app purchases. The constructor connects, querySkuDetails
 * loads products and launchBillingFlow starts a purchase. Each purchase that comes back goes
 * through handlePurchase, which starts server verification and also consumes and acknowledges it
 * with the store. Results reach the screen through PurchaseCallback, whose setLoading is switched
 * on when a purchase is handled and off when verification succeeds, finally fails or returns an
 * unreadable response. Verification sends one request at a time and keeps the product, token and
 * retry state in fields so verifyCallback can resend the same request. A verified purchase moves
 * the user to the main screen.
 */
package net.garrafen.qube.Store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import net.garrafen.qube.Contact1to1Activity;
import net.garrafen.qube.MainActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONObject;

public class PurchaseManager
{
    private Activity activity;
    private BillingClient billingClient;
    private PurchaseCallback callback;
    private DownloadTask verifyTask;
    /**
     * Set by the first OK purchase update that has a list. After that, purchaseListener passes
     * over later OK lists without calling the callback.
     */
    private boolean restored = false;
    /**
     * Set by verifyCallback.onSuccess on a 1006 or 1007 answer while fewer than two retries are
     * done. onComplete then raises retryCount and resends. resetState clears both.
     */
    private boolean retryPending = false;
    /**
     * Product and token of the purchase under verification, stored so that a retry resends the
     * same values. Both are cleared back to empty strings by resetState.
     */
    private String productId = "";
    private String purchaseToken = "";
    private int retryCount = 0;

    /**
     * Receives every billing and verification outcome on behalf of the screen. onError gets either
     * a BillingResponseCode or -1 for a lost service connection.
     */
    interface PurchaseCallback
    {
        void onSetupSuccess();

        void onPurchased(Purchase purchase);

        void setLoading(boolean isLoading);

        void onSkuDetailsLoaded(List<SkuDetails> skuDetails);

        void onError(int code);
    }

    /**
     * Passed to startConnection in the constructor. A failed setup and a dropped connection are
     * both reported through onError. Nothing here reconnects.
     */
    private BillingClientStateListener connectionListener = new BillingClientStateListener()
    {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult)
        {
            if (billingResult.getResponseCode() == BillingResponseCode.OK)
            {
                callback.onSetupSuccess();
            }
            else
            {
                callback.onError(billingResult.getResponseCode());
            }
        }

        @Override
        public void onBillingServiceDisconnected()
        {
            // -1 marks a disconnect, so the screen can tell it apart from the library's response
            // codes.
            callback.onError(-1);
        }
    };

    /**
     * Receives results of launchBillingFlow. An OK result with a null list counts as an error,
     * like any non-OK code.
     */
    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener()
    {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
        {
            if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null)
            {
                if (!restored)
                {
                    // 딱 한번만 실행한다
                    restored = true;

                    // Each purchase in the first list is verified, consumed and acknowledged on
                    // its own.
                    for(int i = 0; i < purchases.size(); i++)
                    {
                        handlePurchase(purchases.get(i));
                    }

                }
            }
            else
            {
                callback.onError(billingResult.getResponseCode());
            }
        }
    };

    /**
     * Builds and connects the client at once, so callback.onSetupSuccess or onError may arrive
     * soon after construction. The billing library requires enablePendingPurchases before build().
     */
    public PurchaseManager(Activity activity, PurchaseCallback callback)
    {
        this.activity = activity;
        this.callback = callback;

        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.setListener(purchaseListener);
        builder.enablePendingPurchases();
        billingClient = builder.build();
        billingClient.startConnection(connectionListener);
    }

    /**
     * Clears retry state and the stored product and token after verification reaches a final
     * outcome. Called before setLoading(false) in each such branch.
     */
    private void resetState()
    {
        retryPending = false;
        retryCount = 0;
        productId = "";
        purchaseToken = "";
    }

    /**
     * Turns loading on, then starts three independent steps: server verification, consumeAsync
     * and, for an unacknowledged completed purchase, acknowledgePurchase. Consume and acknowledge
     * each report onPurchased or onError separately. A purchase that passes both can therefore
     * call onPurchased twice.
     */
    private void handlePurchase(final Purchase purchase)
    {
        callback.setLoading(true);

        // Only the first SKU of the purchase is sent to the server as the product ID.
        productId = purchase.getSkus().get(0);
        purchaseToken = purchase.getPurchaseToken();
        verifyPurchase(productId, purchaseToken);
        ConsumeParams.Builder builder = ConsumeParams.newBuilder();
        builder.setPurchaseToken(purchase.getPurchaseToken());
        billingClient.consumeAsync(builder.build(), new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String inAppToken)
            {
                if (billingResult.getResponseCode() == BillingResponseCode.OK)
                {
                    callback.onPurchased(purchase);
                }
                else
                {
                    callback.onError(billingResult.getResponseCode());
                }
            }
        });

        // Pending purchases and already acknowledged ones skip acknowledgement. Only consume and
        // verification run for them.
        if (purchase.getPurchaseState() == PurchaseState.PURCHASED && !purchase.isAcknowledged()) // 구매 완료 후 아직 확인되지 않은 구매는 확인 처리
        {
            AcknowledgePurchaseParams.Builder consumeBuilder = AcknowledgePurchaseParams.newBuilder();
            consumeBuilder.setPurchaseToken(purchase.getPurchaseToken());
            billingClient.acknowledgePurchase(consumeBuilder.build(), new AcknowledgePurchaseResponseListener()
            {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK)
                    {
                        callback.onPurchased(purchase);
                    }
                    else
                    {
                        callback.onError(billingResult.getResponseCode());
                    }
                }
            });
        }
    }

    ////////////

    private boolean verifying = false;
    /**
     * Does nothing while a request is still running, because the verifying flag is only cleared in
     * onComplete. Otherwise it cancels any earlier task and posts the member keys, product and
     * token to API path 152. The parameter names are sent exactly as written here.
     */
    private void verifyPurchase(final String productId, final String purchaseToken)
    {
        if (verifying)
        {
            return;
        }

        if (verifyTask != null)
        {
            verifyTask.cancel(true);
        }

        verifying = true;
        StringBuffer apiParams = new StringBuffer();
        apiParams.append("enc_key=" + MemberSession.getInstance().getEncKey(activity));
        apiParams.append("&mem_key=" + MemberSession.getInstance().getStoredMemKey(activity));
        apiParams.append("&ProductID=" + productId);
        apiParams.append("&PuchaseToken=" + purchaseToken);

        verifyTask = new DownloadTask(verifyCallback, false, apiParams.toString());
        // Runs in the background. The answer arrives in verifyCallback.onSuccess and the end of
        // the request in onComplete.
        verifyTask.execute(new String[]{ApiHelper.buildApiPath(152)});
    }

    private DownloadCallback<String> verifyCallback = new DownloadCallback<String>()
    {
        @Override
        public NetworkInfo getNetworkInfo()
        {
            // getActiveNetworkInfo returns null when no network is active.
            ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            return connMgr.getActiveNetworkInfo();
        }

        @Override
        public void onComplete()
        {
            // Clears the guard first so the retry call below is not rejected by verifyPurchase.
            verifying = false;

            if (verifyTask != null)
            {
                verifyTask.cancel(true);
            }

            // A retry happens only if onSuccess has already set retryPending for this response.
            // Example: 1006 at retryCount 0 retries and makes the count 1. Another 1006 retries
            // again with the count at 2. A third answer of 1006 reaches the failure dialog.
            if(retryPending)
            {
                retryCount++;
                verifyPurchase(productId, purchaseToken);
            }
        }

        @Override
        public void onError(String s)
        {
        }

        @Override
        public void onProgress(int req, int progress)
        {
        }

        @Override
        public void onSuccess(String result)
        {
            try
            {
                // The result arrives as a JSON string, for example "0". A missing key or a
                // non-numeric value throws and ends in the catch below.
                String resultCode = new JSONObject(result).getString("result");
                int resultCodeInt = Integer.parseInt(resultCode);

                switch (resultCodeInt)
                {
                    // Verification succeeded. FLAG_ACTIVITY_CLEAR_TOP brings an existing
                    // MainActivity forward and finishes the activities above it.
                    case 0:
                        // 검증 완료 후 메인 화면으로 이동
                        resetState();
                        callback.setLoading(false);
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        break;
                    case 1006:
                    case 1007:
                        // 재시도 2번 후에 안되면 예외 메시지 노출
                        if (retryCount < 2)
                        {
                            // 재시도
                            retryPending = true;
                        }
                        else
                        {
                            // Retries are used up, so loading stops and a dialog offers to open
                            // the one-to-one contact screen.
                            resetState();
                            callback.setLoading(false);

                            final MessageDialog dlg = new MessageDialog();
                            dlg.setMessageRes(R.string.activity_store_server_error);
                            dlg.setPositiveButton(R.string.drawer_menu_07, new MessageDialog.ButtonClickListener()
                            {
                                @Override
                                public void onButtonClick()
                                {
                                    Intent intent = new Intent(activity, Contact1to1Activity.class);
                                    activity.startActivity(intent);
                                }
                            });
                            dlg.show(activity.getFragmentManager(), null);
                        }
                        break;
                }
            }
            catch (Exception e)
            {
                // A response that cannot be parsed also ends verification: state is reset, loading
                // stops and a network error toast is shown.
                resetState();
                callback.setLoading(false);
                Toast.makeText(activity, R.string.error_network, Toast.LENGTH_LONG).show();
            }
        }
    };

    ////////////

    public void launchBillingFlow(SkuDetails skuDetails)
    {
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(skuDetails);
        // The returned result only covers starting the purchase screen. The purchase itself
        // arrives later in purchaseListener.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, builder.build());
        if (billingResult.getResponseCode() != BillingResponseCode.OK)
        {
            callback.onError(billingResult.getResponseCode());
        }
    }

    /**
     * Does nothing if the client is not connected yet. Uses the synchronous queryPurchases for the
     * given type, so it only sees purchases the store already knows about.
     */
    public void restorePurchases(String type)
    {
        if (billingClient.isReady())
        {
            List<Purchase> purchases = billingClient.queryPurchases(type).getPurchasesList();
            if (purchases != null)
            {
                // Restore purchases.
                for (int i = 0; i < purchases.size(); i++)
                {
                    final Purchase purchase = purchases.get(i);

                    final ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                    builder.setPurchaseToken(purchase.getPurchaseToken());
                    // Every found purchase is consumed here, each reporting onPurchased or onError
                    // on its own.
                    billingClient.consumeAsync(builder.build(), new ConsumeResponseListener()
                    {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String inAppToken)
                        {
                            if (billingResult.getResponseCode() == BillingResponseCode.OK)
                            {
                                callback.onPurchased(purchase);
                            }
                            else
                            {
                                callback.onError(billingResult.getResponseCode());
                            }
                        }
                    });

                    // Completed but unacknowledged purchases also go through handlePurchase, which
                    // verifies them with the server and issues its own consume and acknowledge
                    // calls.
                    if (!purchase.isAcknowledged() && purchase.getPurchaseState() == PurchaseState.PURCHASED)
                    {
                        // 아직 확인되지 않은 구매는 다시 처리한다
                        handlePurchase(purchase);
                    }
                }
            }
        }
    }

    /**
     * Asynchronous: the product list for the given type and IDs comes back through
     * onSkuDetailsLoaded, and a non-OK result through onError.
     */
    public void querySkuDetails(String type, List<String> skuList)
    {
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList);
        builder.setType(type);

        billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
            {
                if (billingResult.getResponseCode() == BillingResponseCode.OK)
                {
                    callback.onSkuDetailsLoaded(skuDetailsList);
                }
                else
                {
                    callback.onError(billingResult.getResponseCode());
                }
            }
        });
    }
}
