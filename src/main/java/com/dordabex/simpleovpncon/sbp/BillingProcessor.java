/*
 * Wraps the Google Play Billing client for one app and reports results to an IBillingHandler
 * delegate. initialize() builds the client with a purchases-updated listener and connects; when
 * setup succeeds it signals readiness on a new thread. getPurchaseListingDetails reduces product
 * details to a price string and an MBSKUDetails, and subscribe/purchase query details before
 * launching the billing flow. Purchases from that flow, or from an already-owned retry, pass
 * through handlePurchases and handlePurchase, which notify the delegate and acknowledge.
 * initialize must run first, since mBillingClient stays null until then, and
 * PurchaseUtils.isSubscription() picks the product type for most queries.
 */
package com.dordabex.simpleovpncon.sbp;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class BillingProcessor {

    private final static String TAG = "BillingProcessor";

    /**
     * Callbacks the processor raises; for a new unacknowledged purchase onProductPurchased(String)
     * fires once on receipt and again after acknowledgment succeeds, and each product-details
     * result triggers both onInitSKUPrices overloads, the string one first.
     */
    public interface IBillingHandler {
        void onBillingError(int errorCode, @Nullable Throwable error);

        void onBillingInitialized();

        void onProductPurchased(@NonNull String productId);

        void onProductPurchased(@NonNull Purchase purchase);

        void onInitSKUPrices(@NonNull MBSKUDetails skuDetails);
        void onInitSKUPrices(String productId, String price);

        void onPurchaseHistoryRestored();
    }

    /**
     * Immutable price snapshot built in getPurchaseListingDetails; fields with no data hold empty
     * strings and priceAmountMicros holds 0.
     */
    public static class MBSKUDetails {
        private final String sku;
        private final String title;

        public String getSubscriptionPeriod() {
            return subscriptionPeriod;
        }

        private final String subscriptionPeriod;

        public String getFreeTrialPeriod() {
            return freeTrialPeriod;
        }

        private final String freeTrialPeriod;
        private final String price;
        private final long priceAmountMicros;
        private final String currency;

        public MBSKUDetails(String sku,
                            String title,
                            String price,
                            long priceAmountMicros,
                            String currency,
                            String subscriptionPeriod,
                            String freeTrialPeriod) {
            this.sku = sku;
            this.title = title;
            this.price = price;
            this.priceAmountMicros = priceAmountMicros;
            this.currency = currency;
            this.subscriptionPeriod = subscriptionPeriod;
            this.freeTrialPeriod = freeTrialPeriod;
        }

        public String getSku() {
            return sku;
        }

        public String getTitle() {
            return title;
        }

        public String getPrice() {
            return price;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getCurrency() {
            return currency;
        }
    }


    private final Context context;
    /**
     * Null until initialize() runs; the query, purchase, acknowledge and finalize paths
     * dereference it.
     */
    private BillingClient mBillingClient;

    public void setDelegate(IBillingHandler delegate) {
        this.delegate = delegate;
    }

    /**
     * May be null or replaced at any time through setDelegate; every use checks it for null except
     * the setup thread, which runs only after a non-null check.
     */
    private IBillingHandler delegate;

    /**
     * Only stores references; no connection is made until initialize() is called.
     */
    public BillingProcessor(Context context, IBillingHandler _delegate) {
        this.context = context;
        delegate = _delegate;
    }



    /**
     * Pending purchases fail the PURCHASED check and are skipped here, so they are neither
     * reported nor acknowledged until they arrive again as PURCHASED.
     */
    protected void handlePurchase(final Purchase purchase) {
        Log.d(TAG, "BillingProcessor handlePurchase");
    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        for (String product : purchase.getProducts()) {
            if (delegate != null)
                delegate.onProductPurchased(product);
        }
        if (delegate != null)
            delegate.onProductPurchased(purchase);

        // Acknowledging only once avoids repeat calls for purchases already confirmed; on an OK
        // response the same product ids are reported to the delegate a second time.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (String product : purchase.getProducts()) {
                            if (delegate != null)
                                delegate.onProductPurchased(product);
                        }
                    }
                }
            });
        }
    }
}

    /**
     * With no delegate set the whole batch is dropped, so nothing is reported and nothing gets
     * acknowledged.
     */
    private void handlePurchases(List<Purchase> purchases) {
        if (delegate != null)
            if (purchases != null)
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
    }
    /**
     * Creates the client and starts the asynchronous connection; results come back through the
     * listeners set up here, not through a return value.
     */
    public void initialize() {
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                           @Nullable List<Purchase> purchases) {
                Log.d(TAG, "onPurchasesUpdated");
                // A successful update with a list covers purchases completed through
                // launchBillingFlow in initiatePurchase.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases != null) {
                    handlePurchases(purchases);

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // When the store says the item is already owned, the owned purchases of the
                    // current type are re-queried and run through handlePurchases so the delegate
                    // still learns of them and any missing acknowledgment is sent.
                    String skuTypeAO=getSKUType();
                    QueryPurchasesParams  queryPurchasesParams=QueryPurchasesParams.newBuilder().setProductType(skuTypeAO).build();
                    mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                            handlePurchases(list);
                        }
                    });

                } else {
                    // Every other code, including a user cancel or OK with a null list, reaches
                    // onBillingError only when the code is not OK; an OK with null purchases falls
                    // here too and is reported with code 0.
                    if (delegate != null)
                        delegate.onBillingError(billingResult.getResponseCode(), null);
                }
            }
        };

        mBillingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts().build())
                .build();
        // Connection setup is asynchronous; isReady() stays false until it completes, which makes
        // subscribe and purchase return silently.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "onBillingSetupFinished");
                // Without a delegate at setup time neither success nor failure is reported
                // anywhere.
                if (delegate != null) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                        // The two callbacks run on a new thread, not the thread that delivered
                        // onBillingSetupFinished, so delegates touching UI must switch threads;
                        // history-restored is always signalled before initialized.
                        Thread t = new Thread() {
                            public void run() {
                                delegate.onPurchaseHistoryRestored();
                                delegate.onBillingInitialized();
                            }

                        };
                        t.start();
                    } else {
                        delegate.onBillingError(billingResult.getResponseCode(), null);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected");
            }
        });



    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        //обработать завершение соединения
        if (mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
    }

    /**
     * One global switch decides whether price queries, owned-product listing and already-owned
     * recovery use subscription or one-time product types.
     */
    private String getSKUType() {
        return PurchaseUtils.isSubscription() ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
    }
    /**
     * Queries a single product of the current type and reports its prices through both
     * onInitSKUPrices overloads; nothing is reported on a non-OK response.
     */
    public void getPurchaseListingDetails(String SKU) {
        String skuType = getSKUType();
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(SKU)
                .setProductType(skuType)
                .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                // check billingResult
                // process returned productDetailsList
                Log.d(TAG, "onProductDetailsResponse");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (ProductDetails pDetail : queryProductDetailsResult.getProductDetailsList()) {
                        Log.d(TAG, "onProductDetailsResponse=" + pDetail );
                        String _sku = pDetail.getProductId();
                        // Defaults stay empty or 0 when the product has neither a one-time offer
                        // nor a matching pricing phase.
                        String price = "";
                        String currency = "";
                        String subPeriod = "";
                        String freeTrialPeriod="";
                        long priceAmountMicros = 0;
                        if (pDetail.getOneTimePurchaseOfferDetails() != null) {
                            price = pDetail.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            currency = pDetail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                            priceAmountMicros = pDetail.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                        }
                        String productName = pDetail.getTitle();
                        // price of the paid subscription phase, falls back to the one-time price
                        String detailsPrice = price;
                        // Every phase of every offer is scanned and later phases overwrite earlier
                        // ones, so the last paid phase and the last free phase win; for example, a
                        // free P1W phase followed by a paid P1M phase yields freeTrialPeriod P1W,
                        // subPeriod P1M and the paid phase's price, micros and currency.
                        if (TextUtils.equals(skuType, BillingClient.ProductType.SUBS)) {
                            List<ProductDetails.SubscriptionOfferDetails> offerDetails = pDetail.getSubscriptionOfferDetails();
                            if (offerDetails != null) {

                                for (ProductDetails.SubscriptionOfferDetails offer : offerDetails) {
                                    for (ProductDetails.PricingPhase pricingPhase : offer.getPricingPhases().getPricingPhaseList()) {
                                        if (pricingPhase.getPriceAmountMicros() > 0) {
                                            detailsPrice = pricingPhase.getFormattedPrice();
                                            priceAmountMicros = pricingPhase.getPriceAmountMicros();
                                            currency = pricingPhase.getPriceCurrencyCode();
                                            subPeriod = pricingPhase.getBillingPeriod();
                                        } else {
                                            freeTrialPeriod=pricingPhase.getBillingPeriod();
                                        }
                                    }

                                }
                            }
                        }
                        // Subscriptions have no one-time offer, so price is empty and takes the
                        // paid-phase price; for one-time products price and detailsPrice are
                        // already equal.
                        if (TextUtils.isEmpty(price)) {
                            price = detailsPrice;
                        }
                        MBSKUDetails skuDetails = new MBSKUDetails(_sku, productName, detailsPrice, priceAmountMicros, currency,subPeriod,freeTrialPeriod);
                        if (delegate != null) {
                            delegate.onInitSKUPrices(_sku, price);
                            delegate.onInitSKUPrices(skuDetails);
                        }
                    }
                }
            }
        };
        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                productDetailsResponseListener
        );

    }

    public interface BillingSubsListener {
        public void onResult(List<Purchase> purchases);
    }
    public interface BillingOwnedProdListener {
        public void onResult(List<String> purchases);
    }

    /**
     * Always queries subscriptions regardless of getSKUType, ignores the result code and passes
     * the raw list on, pending purchases included; with a null listener no query is made.
     */
    public void getSubscribes(BillingSubsListener _delegate) {
        if (_delegate != null) {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            PurchasesResponseListener listener = new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                    _delegate.onResult(purchases);
                }
            };

            mBillingClient.queryPurchasesAsync(
                    queryPurchasesParams,
                    listener
            );
        }
    }

    /**
     * True as soon as any PURCHASED purchase lists the given id; SKU must be non-null because
     * equals is called on it, and a null or empty list gives false.
     */
    public boolean isSubscribed(List<Purchase> purschases, String SKU) {
        if (purschases != null)
            for (Purchase purschase : purschases) {
              for ( String product_ : purschase.getProducts()) {
                    if (SKU.equals(product_) && purschase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                        purschase.getOriginalJson();
                        return true;
                    }
                }
            }
        return false;
    }


    /**
     * Collects product ids from PURCHASED purchases of the current type and always calls back,
     * with an empty list when none qualify; an id owned through several purchases appears once per
     * purchase.
     */
    public void listOwnedProducts(BillingOwnedProdListener _delegate) {
        if (_delegate != null) {
            String skuType = getSKUType();
            final ArrayList<String> res=new ArrayList<String>();

            QueryPurchasesParams queryPurchasesParams=QueryPurchasesParams.newBuilder().setProductType(skuType).build();
            PurchasesResponseListener listener = new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                    for (Purchase purchase_ : purchases) {
                        if (purchase_.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            for (String product_ : purchase_.getProducts())
                                res.add(product_);
                        }
                    }
                    _delegate.onResult(res);
                }
            };

            mBillingClient.queryPurchasesAsync(
                    queryPurchasesParams,
                    listener
            );
            }
    }

    /**
     * Returns without any callback if the client is not connected yet.
     */
    public void subscribe(Activity activity, String SKU) {

        if (!mBillingClient.isReady()) {
            return;
        }
       initiatePurchase(activity, SKU, BillingClient.ProductType.SUBS);

    }

    /**
     * Same readiness guard as subscribe, but for one-time products.
     */
    public void purchase(Activity activity, String SKU) {
        if (!mBillingClient.isReady()) {
            return;
        }
        initiatePurchase(activity, SKU, BillingClient.ProductType.INAPP);

    }

    /**
     * Looks up the product first because launchBillingFlow needs a ProductDetails object, then
     * starts the flow; the purchase outcome arrives later through the listener set in
     * initialize().
     */
    private void initiatePurchase(Activity activity, String SKU, String billingType) {

        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(SKU)
                        .setProductType(billingType)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                // check billingResult
                // process returned productDetailsList
                Log.d(TAG, "initiatePurchase onProductDetailsResponse");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // An empty details list means the id is unknown for this type; the delegate
                    // gets the local code -100 rather than a store response code.
                    if (!queryProductDetailsResult.getProductDetailsList().isEmpty()) {

                        // Only the first returned product is used, matching the single product
                        // requested.
                        ProductDetails productDetails = queryProductDetailsResult.getProductDetailsList().get(0);
                        // One-time products keep the empty token; subscriptions take the first
                        // offer's token, and if reading it throws, for example on an empty offer
                        // list, the empty token is kept.
                        String offerToken="";

                        if (productDetails.getSubscriptionOfferDetails() != null) {
                            try {
                                offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                            } catch (Exception ignored) {
                            }
                        }
                        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                                // for a list of offers that are available to the user
                                                .setOfferToken(offerToken)
                                                .build()
                                );

                        // The result of launchBillingFlow is not checked here, so launch failures
                        // surface only through the purchases-updated listener.
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();

// Launch the billing flow
                        mBillingClient.launchBillingFlow(activity, billingFlowParams);


                    } else {
                        if (delegate != null)
                            delegate.onBillingError(-100, null) ;
                    }
                } else {
                    if (delegate != null)
                        delegate.onBillingError(billingResult.getResponseCode(), null) ;
                }
            }
        };
        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                productDetailsResponseListener
        );

    }



}
