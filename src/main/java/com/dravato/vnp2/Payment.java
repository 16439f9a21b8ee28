/*
 * Runs in-app purchases through Google Play Billing together with the app's order server.
 * purchaseEditionId gets an order id and a Play product id from "order", and pay launches the
 * billing flow. The purchases listener records each bought item in a cached "pendingPayments"
 * list. handlePurchase then verifies it through "order_verify", removes it from the list and
 * consumes it. The singleton tracks one purchase at a time in tmpOrderId, tmpCbResponse and
 * isPaying, which clean resets. setup must run first, and once connected it retries purchases that
 * Play still reports as owned.
 */
package com.dravato.vnp2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import manage.ApiUtils;
import manage.CacheData;
import manage.Utility;
import manage.connection.ClientRest;
import manage.connection.NSURLConnection;
import manage.network.NetworkChangeReceiver;

import org.apache.commons.lang3.StringUtils;

public class Payment {

    static final public Payment shared = new Payment();
    private BillingClient billingClient;
    /**
     * The server order id of the purchase under way. It is set in purchaseEditionId and read by
     * the purchases listener and handlePurchase to tie the Play purchase to the server order.
     */
    private String tmpOrderId = null;
    private String tmpAndroidProductId = null;

    /**
     * The caller's callback for the purchase under way. It receives true after consumption or
     * false on cancel or error, and is then cleared by clean.
     */
    Consumer<Boolean> tmpCbResponse = null;
    /**
     * Blocks a second purchaseEditionId while the order request is in flight. It is reset as soon
     * as the server replies, and again by clean.
     */
    private boolean isPaying = false;

    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Each purchase is written to the pending list, keyed by its Play order id together
            // with the server order id, before verification starts. If verification does not
            // finish, checkPendingPayments can still find the server order id on the next setup.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    addPendingPayment(purchase.getOrderId(), tmpOrderId, purchase.getPurchaseToken());
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                if (tmpCbResponse != null) {
                    tmpCbResponse.accept(false);
                }
                clean();
            } else {
                // Handle any other error codes.
                if (tmpCbResponse != null) {
                    tmpCbResponse.accept(false);
                }
                clean();
            }
        }
    };

    /**
     * Verifies with the server order id from tmpOrderId. The pending entry is removed whatever the
     * verification result is, and only a verified purchase is consumed and reported as true. When
     * verification fails, neither the callback nor clean runs here.
     */
    void handlePurchase(Purchase purchase) {
        Utility.Log("Purchase handle " + purchase.getOrderId() + " - " + purchase.getPurchaseToken());
        verify(Utility.mainActivity, tmpOrderId, purchase.getPurchaseToken(), (result) -> {
            removePendingPayment(purchase.getOrderId());
            if (result) {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (tmpCbResponse != null) {
                            tmpCbResponse.accept(true);
                        }
                        clean();
                    }
                };
                billingClient.consumeAsync(consumeParams, listener);
            }
        });
    }

    void clean() {
        tmpAndroidProductId = null;
        tmpOrderId = null;
        tmpCbResponse = null;
        isPaying = false;
    }

    /**
     * Handles purchases found at startup. Only those recorded in the pending list are processed,
     * and they are verified with the stored server order id. The purchase is consumed whatever the
     * verification result, and the pending entry is left in place here.
     */
    void consumePurchase(Purchase purchase) {
        Utility.Log("Purchase handle " + purchase.getOrderId() + " - " + purchase.getPurchaseToken());
        Map purchaseRestored = getPendingPaymentById(purchase.getOrderId());
        if (purchaseRestored != null) {
            verify(Utility.mainActivity, ApiUtils.getString(purchaseRestored.get("orderId")), purchase.getPurchaseToken(), (result) -> {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    }
                };
                billingClient.consumeAsync(consumeParams, listener);
            });
        }
    }

    /**
     * initPendingPayments runs before the client exists so that the cached list is present before
     * any lookup. getPendingPaymentById iterates it and cannot handle a missing list.
     */
    public void setup(Context context) {
        initPendingPayments();
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Pending purchases are checked only after a successful connection, because
                    // queryPurchases needs a ready client.
                    checkPendingPayments();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void checkPendingPayments() {
        // Only in-app purchases are queried. Subscriptions owned by the user are not revisited
        // here.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        for (Purchase purchase : purchasesResult.getPurchasesList()) {
            Utility.Log("Purchase in pending " + purchase.getOrderId() + " - " + purchase.getPurchaseToken());
            consumePurchase(purchase);
        }
    }

    public void pay(Activity activity, String applicationId, Consumer<Boolean> cbResponse) {
        // The short form always treats the product as a one-time in-app item.
        pay(activity, applicationId, BillingClient.SkuType.INAPP, cbResponse);
    }

    public void pay(Activity activity, String applicationId, String type, Consumer<Boolean> cbResponse) {

        List<String> skuList = new ArrayList<>();
        skuList.add(applicationId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(type);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // A null or empty SKU list means Play does not know the product id: the caller
                // gets false and an error is shown.
                if (skuDetailsList == null || skuDetailsList.size() == 0) {
                    cbResponse.accept(false);
                    Theme.error(activity, Configuration.shared.i18n("purchase.error.webservice"));
                    return;
                }

                // Only the first returned SKU is used. The list holds at most the one id that was
                // requested.
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
                int responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();

                // Only a failed launch is reported here. A completed or cancelled purchase reaches
                // the caller later through purchasesUpdatedListener and tmpCbResponse.
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    cbResponse.accept(false);
                    Theme.error(activity, Configuration.shared.i18n("purchase.error.webservice"));
                }
            }

        });

    }

    public void purchaseEditionId(Activity activity, Consumer<Boolean> cbResponse, String productId, String editionId, String titleId) {

        // A second call while the order request is in flight only shows the "already" error, and
        // its callback is never called.
        if (!isPaying) {
            if (NetworkChangeReceiver.isOnline) {
                isPaying = true;
                Theme.showLoader(activity, null);

                HashMap<String, String> params = new HashMap<>();
                params.put("productId", productId);
                // Blank edition and title ids are left out of the request rather than sent empty.
                if (StringUtils.isNotBlank(editionId))
                    params.put("editionId", editionId);
                if (StringUtils.isNotBlank(titleId))
                    params.put("titleId", titleId);

                ClientRest.request(Configuration.shared.url("order"), params, NSURLConnection.RequestType.POST, new ClientRest.InterfaceFunctionHttp() {
                    @Override
                    public void ready(String fileData, Integer statusCode, String error) {
                        // The guard is released as soon as the server answers, so it covers only
                        // the order request and not the billing flow that follows.
                        isPaying = false;
                        activity.runOnUiThread(() -> {
                            Map data = new Gson().fromJson(fileData, Map.class);
                            // The server reply must contain androidProductId. Without it the
                            // purchase stops with an error and false.
                            if (ApiUtils.getString(data.get("androidProductId")) != null) {
                                Utility.Log("ANDROID PRODUCT ID -> " + ApiUtils.getString(data.get("androidProductId")));
                                tmpOrderId = ApiUtils.getString(data.get("orderId"));
                                tmpAndroidProductId = ApiUtils.getString(data.get("androidProductId"));
                                // These three fields are set before pay so that the purchases
                                // listener can link the Play purchase to this order and report
                                // back to this caller.
                                tmpCbResponse = cbResponse;
                                Theme.hideLoader();
                                pay(activity, tmpAndroidProductId, cbResponse);
                            } else {
                                Theme.hideLoader();
                                Theme.error(activity, Configuration.shared.i18n("purchase.error.webservice"));
                                cbResponse.accept(false);
                            }
                        });
                    }
                });
            } else {
                // When offline, the caller gets false on the UI thread after the offline screen is
                // shown.
                activity.runOnUiThread(() -> {
                    Theme.offline(activity);
                    cbResponse.accept(false);
                });
            }
        } else {
            Theme.error(activity, Configuration.shared.i18n("purchase.error.already"));
        }
    }


    /**
     * Opens a purchase page supplied by the server ("purchase_link") in WebViewActivity, with no
     * callback to the caller. A reply without "purchaseLink" only hides the loader.
     */
    public void purchaseEditionLink(Activity activity, String productId, String editionId, String titleId) {
        if (NetworkChangeReceiver.isOnline) {

            Theme.showLoader(activity, null);
            HashMap<String, String> params = new HashMap<>();
            params.put("productId", productId);
            if (StringUtils.isNotBlank(editionId))
                params.put("editionId", editionId);
            if (StringUtils.isNotBlank(titleId))
                params.put("titleId", titleId);

            Utility.Log("Purchasing " + productId + " - " + editionId + " - " + titleId);

            ClientRest.request(Configuration.shared.url("purchase_link"), params, NSURLConnection.RequestType.POST, new ClientRest.InterfaceFunctionHttp() {
                @Override
                public void ready(String fileData, Integer statusCode, String error) {
                    activity.runOnUiThread(() -> {
                        Theme.hideLoader();
                        Map data = new Gson().fromJson(fileData, Map.class);
                        if (ApiUtils.getString(data.get("purchaseLink")) != null) {
                            Utility.Log("PURCHASE LINK -> " + ApiUtils.getString(data.get("purchaseLink")));
                            Utility.Log(activity.getLocalClassName());
                            Intent intent = new Intent(activity, WebViewActivity.class);
                            // NEW_TASK lets the activity start from the given context even when it
                            // is not the top activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("url", ApiUtils.getString(data.get("purchaseLink")));
                            intent.putExtra("nativeApp", true);
                            activity.startActivity(intent);
                        }
                    });
                }
            });
        } else {
            activity.runOnUiThread(() -> {
                Theme.offline(activity);
            });
        }
    }


    /**
     * Posts the edition id to "order_scale" and passes the reply's "status" to the callback on the
     * UI thread. When offline, it reports false at once on the calling thread.
     */
    public void credits(Activity activity, String editionId, Consumer<Boolean> cbResponse) {
        if (NetworkChangeReceiver.isOnline) {
            HashMap<String, String> params = new HashMap<>();
            params.put("editionId", editionId);
            ClientRest.request(Configuration.shared.url("order_scale"), params, NSURLConnection.RequestType.POST, new ClientRest.InterfaceFunctionHttp() {
                @Override
                public void ready(String fileData, Integer statusCode, String error) {
                    activity.runOnUiThread(() -> {
                        Theme.hideLoader();
                        Map data = new Gson().fromJson(fileData, Map.class);
                        if (ApiUtils.getBoolean(data.get("status")))
                            cbResponse.accept(true);
                        else
                            cbResponse.accept(false);
                    });
                }
            });
        } else {
            cbResponse.accept(false);
        }
    }

    public void verify(Activity activity, String orderId, String receipt) {
        verify(activity, orderId, receipt, null);
    }

    /**
     * Sends the Play purchase token as "verifyReceipt" with the server order id. The callback is
     * optional, and the three-argument form passes null. When offline it reports false immediately
     * without any request.
     */
    public void verify(Activity activity, String orderId, String receipt, Consumer<Boolean> cbResponse) {
        if (NetworkChangeReceiver.isOnline) {
            HashMap<String, String> params = new HashMap<>();
            params.put("verifyReceipt", receipt);
            params.put("orderId", orderId);
            ClientRest.request(Configuration.shared.url("order_verify"), params, NSURLConnection.RequestType.POST, new ClientRest.InterfaceFunctionHttp() {
                @Override
                public void ready(String fileData, Integer statusCode, String error) {
                    activity.runOnUiThread(() -> {
                        Theme.hideLoader();
                        Utility.Log("JSON RECEIPT " + fileData);

                        Map data = new Gson().fromJson(fileData, Map.class);
                        if (ApiUtils.getBoolean(data.get("status"))) {
                            if (cbResponse != null)
                                cbResponse.accept(true);
                        } else {
                            if (cbResponse != null)
                                cbResponse.accept(false);
                        }
                    });
                }
            });
        } else {
            if (cbResponse != null)
                cbResponse.accept(false);
        }
    }


    /**
     * Creates an empty list in the cache only when none is stored, so entries saved before a
     * restart are kept.
     */
    public static void initPendingPayments() {
        Utility.Log("PAYMENT CREATED");
        ArrayList<Map> data = (ArrayList<Map>) CacheData.getSharedInstance().getSavedJsonData("pendingPayments");
        Utility.Log("" + data);

        if (data == null) {
            data = new ArrayList<Map>();
            CacheData.getSharedInstance().saveJsonWithData(data, "pendingPayments", false);
        }
    }

    public static ArrayList<Map> getPendingPayments() {
        ArrayList<Map> data = (ArrayList<Map>) CacheData.getSharedInstance().getSavedJsonData("pendingPayments");
        return data;
    }

    /**
     * Returns the first entry whose googlePlayId matches, ignoring case, or null when none does.
     */
    public static Map getPendingPaymentById(String googlePlayId) {
        ArrayList<Map> pendingPayments = getPendingPayments();
        for (Map data : pendingPayments) {
            if (googlePlayId.equalsIgnoreCase(ApiUtils.getString(data.get("googlePlayId")))) {
                return data;
            }
        }
        return null;
    }

    /**
     * Reads the whole list, appends the entry and saves the whole list again. Duplicates are not
     * checked, so the same Play id can appear twice, and removePendingPayment then removes every
     * copy.
     */
    public static void addPendingPayment(String googlePlayId, String orderId, String receipt) {
        HashMap data = new HashMap();
        data.put("googlePlayId", googlePlayId);
        data.put("orderId", orderId);
        data.put("receipt", receipt);

        ArrayList<Map> tmp = getPendingPayments();
        tmp.add(data);
        CacheData.getSharedInstance().saveJsonWithData(tmp, "pendingPayments", false);
    }

    /**
     * Removes every entry whose googlePlayId matches, ignoring case.
     */
    public static void removePendingPayment(String googlePlayId) {
        ArrayList<Map> data = getPendingPayments();
        // After remove(i) the index steps back, so an entry right after a removed one is checked
        // too. The list is saved after every removal.
        for (int i = 0; i < data.size(); i++) {
            Map obj = data.get(i);
            if (googlePlayId.equalsIgnoreCase(ApiUtils.getString(obj.get("googlePlayId")))) {
                Utility.Log("Removed google play id " + obj.get("googlePlayId") + " - with order id " + obj.get("orderId"));
                data.remove(i--);
                CacheData.getSharedInstance().saveJsonWithData(data, "pendingPayments", false);
            }
        }

    }

}
