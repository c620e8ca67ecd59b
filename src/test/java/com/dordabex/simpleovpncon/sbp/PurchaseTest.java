/*
 * Robolectric tests of the paywall and of who counts as a payer. Each test seeds SharedPreferences
 * with plan details, purchase records, a paywall timer or remote config, then drives
 * SplashActivity into SubscribeActivity or the main screen. It reads back the rendered plan rows,
 * toasts, started intents and the TenjinSDK log lines. One test swaps the BillingClient inside
 * BPManager's BillingProcessor for a Mockito mock that answers product queries synchronously.
 * Period parsing is checked on its own.
 */
package com.dordabex.simpleovpncon.sbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.dordabex.simpleovpncon.Activity.SOVPNConMainActivity;
import com.dordabex.simpleovpncon.Activity.SplashActivity;
import com.dordabex.simpleovpncon.Activity.SubscribeActivity;
import com.dordabex.simpleovpncon.AppTestBase;
import com.dordabex.simpleovpncon.R;
import com.dordabex.simpleovpncon.utils.Constants;
import com.dordabex.simpleovpncon.utils.Period;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The paywall and who counts as a payer. */
public class PurchaseTest extends AppTestBase {

    /** Stores a plan's store details the way BPManager.onInitSKUPrices does. */
    private void storePlan(String sid, String title, String cost, String period, String trial) {
        // Keys are the sid plus a suffix. commit() writes synchronously, so an activity launched
        // right after reads the values.
        prefs.edit().putString(sid + "_title", title).putString(sid + "_cost", cost)
                .putString(sid + "_period", period).putString(sid + "_trialperiod", trial).commit();
    }

    /**
     * setup() runs the splash through create, start and resume. AppTestBase's follow is then
     * expected to land on the paywall.
     */
    private SubscribeActivity launchToPaywall() {
        return follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), SubscribeActivity.class);
    }

    /**
     * Each row is built through the adapter's getView, so every one of getCount() items is read,
     * not only rows the ListView has laid out. A plan with no stored details renders as "sid:   /
     * ", as the discount test expects.
     */
    private static List<String> plans(SubscribeActivity paywall) {
        ListView list = paywall.findViewById(R.id.planslist_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The format is "sid: title costPeriod". It is joined from the row's two TextViews so
            // order, title cleanup and price wording are all checked at once.
            rows.add(((SubscribeItem) list.getItemAtPosition(i)).getSid() + ": "
                    + ((TextView) row.findViewById(R.id.siTitle)).getText() + " "
                    + ((TextView) row.findViewById(R.id.siCostPeriod)).getText());
        }
        return rows;
    }

    @Test
    public void paywallListsStoredPlansAndTapChecksOne() {
        // The year plan has a three-day trial and the week plan none. This is what makes "after"
        // appear only in the year row.
        storePlan("premiumy", "VIP year (Simple OVPN Connect)", "$29.99", "P1Y", "P3D");
        storePlan("premiumw", "VIP week", "$1.99", "P1W", "");
        SubscribeActivity paywall = launchToPaywall();
        // The week plan comes first even though it was stored second. The parenthesised app name
        // is dropped from the title, and P1W is shown as "7 days".
        assertEquals(List.of("premiumw: VIP week $1.99 / 7 days",
                "premiumy: VIP year after $29.99 / 1 year"), plans(paywall));

        ListView list = paywall.findViewById(R.id.planslist_list);
        SubscribeItem first = (SubscribeItem) list.getItemAtPosition(0);
        SubscribeItem second = (SubscribeItem) list.getItemAtPosition(1);
        // The first row starts checked. The click at position 1 moves the check, so only one plan
        // stays selected.
        assertTrue(first.isChecked());
        list.performItemClick(null, 1, 1);
        assertTrue(second.isChecked());
        assertFalse(first.isChecked());

        // the store is unavailable here, so Subscribe only says so
        paywall.findViewById(R.id.btnSubscribe).performClick();
        assertEquals(paywall.getString(R.string.sus_billnotinit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseStoresFlagAndOpensMainWithFirstVipServer() throws Exception {
        startedBefore();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ActivityController<SOVPNConMainActivity> mainController = start(splash.get(), SOVPNConMainActivity.class);
        SOVPNConMainActivity main = waitForServer(mainController.get());
        assertEquals("United States", text(main, R.id.chooser_current_title));

        main.findViewById(R.id.ivBanner).performClick();
        SubscribeActivity paywall = follow(main, SubscribeActivity.class);
        // The purchase completion is called directly, without going through the store.
        BPManager.getInstance(app).doPurchaseDone("premiumy");

        assertTrue(PurchaseUtils.isAlreadyPurchasedSP(app));
        assertTrue(paywall.isFinishing());
        android.content.Intent toMain = org.robolectric.Shadows.shadowOf(paywall).getNextStartedActivity();
        assertTrue(toMain.getBooleanExtra("only_purchased", false));
        // the main screen is singleTask: the running one gets the intent
        mainController.newIntent(toMain);
        // Before the purchase the chooser shows United States. After the only_purchased intent it
        // shows Japan, the first VIP server in the test's name, and the banner is hidden.
        assertEquals("Japan", text(main, R.id.chooser_current_title));
        assertEquals(View.GONE, main.findViewById(R.id.ivBanner).getVisibility());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField does not search superclasses, so the name must be declared on the
        // owner's runtime class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void reportedPurchaseOpensMainAndGivesTenjinThePriceAsNumber() throws Exception {
        SubscribeActivity paywall = launchToPaywall();
        // The test reaches the BillingProcessor held by the BPManager singleton and replaces its
        // private client with a mock. Later calls on bp then talk only to the mock.
        BillingProcessor bp = (BillingProcessor) field(BPManager.getInstance(app), "mBP");
        BillingClient store = mock(BillingClient.class);
        Field client = BillingProcessor.class.getDeclaredField("mBillingClient");
        client.setAccessible(true);
        client.set(bp, store);
        // The String constructor is not public, so reflection builds details from JSON. The offer
        // has two phases: a free P3D trial, then 29990000 micros, which is 29.99 USD, per year.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        ProductDetails year = details.newInstance("{productId:premiumy,type:subs,title:'VIP year',"
                + "subscriptionOfferDetails:[{offerIdToken:t,pricingPhases:["
                + "{priceAmountMicros:0,priceCurrencyCode:USD,formattedPrice:Free,billingPeriod:P3D},"
                + "{priceAmountMicros:29990000,priceCurrencyCode:USD,formattedPrice:'$29.99',billingPeriod:P1Y}]}]}");
        // The answer calls the listener (argument 1) on the same thread with OK and the single
        // product. getPurchaseListingDetails has therefore finished before the next assert runs.
        doAnswer(call -> {
            ((ProductDetailsResponseListener) call.getArgument(1)).onProductDetailsResponse(
                    BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                    QueryProductDetailsResult.create(List.of(year), List.of()));
            return null;
        }).when(store).queryProductDetailsAsync(any(), any());
        bp.getPurchaseListingDetails("premiumy");
        // The stored cost is the paid phase's formatted price, not the trial's "Free".
        assertEquals("$29.99", prefs.getString("premiumy_cost", null));

        // purchaseState 0 with acknowledged false is the case where the mocked store should later
        // be asked to acknowledge.
        bp.handlePurchase(new Purchase("{productId:premiumy,purchaseState:0,purchaseToken:tok,acknowledged:false}", "sig"));
        assertTrue(PurchaseUtils.isAlreadyPurchasedSP(app));
        assertEquals(SOVPNConMainActivity.class.getName(),
                shadowOf(paywall).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowLog.getLogsForTag("TenjinSDK").stream()
                .anyMatch(log -> log.msg.equals("transaction premiumy 1 x 29.99 USD")));
        verify(store).acknowledgePurchase(any(), any());
    }

    @Test
    public void discountIsOfferedTwoDaysAfterFirstRun() {
        long now = System.currentTimeMillis();
        // At 47 hours since the timer the level is 0; at 49 hours it is 1. The switch lies between
        // them, near the two days in the test's name.
        prefs.edit().putLong("paywalltimer", now - TimeUnit.HOURS.toMillis(47)).commit();
        assertEquals(0, PurchaseUtils.getPurchaseCL(app));
        prefs.edit().putLong("paywalltimer", now - TimeUnit.HOURS.toMillis(49)).commit();
        assertEquals(1, PurchaseUtils.getPurchaseCL(app));
        // With the timer already past two days, the remote value 2 raises the level to 2.
        prefs.edit().putLong(Constants.RC_PAYWALL_T, 2).commit();
        assertEquals(2, PurchaseUtils.getPurchaseCL(app));
    }

    @Test
    public void discountPaywallListsTheOfferedPlans() {
        startedBefore();
        // Three days puts the paywall at level 1. It then shows the discount title and the
        // discount sids, none of which have stored details.
        prefs.edit().putLong("paywalltimer", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)).commit();
        SubscribeActivity paywall = launchToPaywall();
        assertEquals(paywall.getString(R.string.ms_upgrade_to_vip_disc), text(paywall, R.id.tvTitle));
        assertEquals(List.of("discount_month:   / ", "tryme_d_vip12m:   / "), plans(paywall));

        // The same timer with the remote value 2 swaps the list to a different pair of sids.
        prefs.edit().putLong(Constants.RC_PAYWALL_T, 2).commit();
        assertEquals(List.of("80discm:   / ", "80discy:   / "), plans(launchToPaywall()));
    }

    @Test
    public void remoteSidsConfigDecidesWhoPaid() {
        storePurchase("premiumy");
        // The remote list names only premium_new, so the stored premiumy purchase stops counting.
        prefs.edit().putString(Constants.RC_SIDS_CONFIG, "{\"sids\":[{\"sid\":\"premium_new\"}]}").commit();
        assertFalse(PurchaseUtils.isAlreadyPurchasedSP(app));
        storePurchase("premium_new");
        assertTrue(PurchaseUtils.isAlreadyPurchasedSP(app));

        // With unparsable config, no purchase counts and the paywall lists no plans at all.
        prefs.edit().putString(Constants.RC_SIDS_CONFIG, "{sids: broken").commit();
        assertFalse(PurchaseUtils.isAlreadyPurchasedSP(app));
        assertTrue(plans(launchToPaywall()).isEmpty());
    }

    @Test
    public void periodParsesStoreForms() throws Exception {
        // Weeks are folded into days: P1W gives 7 days. In the mixed form, 1W3D gives 10.
        Period week = Period.parse("P1W");
        assertEquals(7, week.getDays());
        assertEquals(0, week.getMonths());
        assertEquals(3, Period.parse("P3M").getMonths());
        assertEquals(1, Period.parse("P1Y").getYears());
        Period mixed = Period.parse("P1Y2M1W3D");
        assertEquals(1, mixed.getYears());
        assertEquals(2, mixed.getMonths());
        assertEquals(10, mixed.getDays());
        // Each input must throw Period.DateTimeParseException. fail(bad) throws an AssertionError,
        // which this catch does not swallow, and it names the input that wrongly parsed.
        for (String bad : new String[]{"", "P", "1M", "PM", "P1X", "P1M junk"}) {
            try {
                Period.parse(bad);
                fail(bad);
            } catch (Period.DateTimeParseException expected) {
            }
        }
    }
}
