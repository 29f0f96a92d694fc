/*
 * Robolectric tests of HorsePurchase, the game-facing billing plugin. Before each test the local
 * server starts on port 8753 and a HorseUtil host is created; the tests then call the plugin's
 * request methods and check the Unity messages, the calls that reach the billing helper and the
 * purchase reports the server received. PaidHelper replaces IabHelper with a device that already
 * holds one purchase, while tests that do not set it get the real helper, which the unpaid test
 * shows answering as an unpaid user. HorseUtil.mHelper is static, so startHost clears it each time
 * to keep one test's helper out of the next.
 */
package jp.co.daldaro.horseplugin;

import static jp.co.daldaro.horseplugin.TestSupport.unity;
import static jp.co.daldaro.horseplugin.TestSupport.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.LocalServer;
import util.IabHelper;
import util.IabResult;
import util.Inventory;
import util.Purchase;

@RunWith(RobolectricTestRunner.class)
public class HorsePurchaseTest {
    HorseUtil m_host;
    HorsePurchase m_plugin;
    /**
     * Kept so the tests can read the purchase bodies the server received.
     */
    LocalServer m_purchaseServer;
    HttpServer m_server;

    @Before
    public void startHost() throws Exception {
        m_purchaseServer = new LocalServer(new File("src/main/assets"));
        m_server = LocalServer.start(m_purchaseServer, 8753);
        m_host = Robolectric.buildActivity(HorseUtil.class).setup().get();
        // Static, so it would otherwise carry the previous test's helper into this one.
        HorseUtil.mHelper = null;
        m_plugin = new HorsePurchase("GameObject");
    }

    @After
    public void stopServer() {
        m_server.stop(0);
    }

    static Purchase purchase(String itemType) throws JSONException {
        // One purchase JSON for all tests; only the item type differs, subs or inapp, and with
        // inapp the purchase is consumed.
        JSONObject json = new JSONObject().put("orderId", "GPA.1").put("packageName", "jp.co.daldaro.horse")
                .put("productId", "horse_weekly_subscription").put("purchaseTime", 1700000000000L).put("purchaseState", 0)
                .put("developerPayload", "weekly_subscription").put("purchaseToken", "token-1").put("autoRenewing", true);
        return new Purchase(itemType, json.toString(), "signature-1");
    }

    /** Billing as a paying user's device answers: it holds the purchase and sells it. */
    static class PaidHelper extends IabHelper {
        final Purchase m_purchase;
        final List<String> m_calls = new ArrayList<>();

        PaidHelper(Context context, Purchase purchase) {
            super(context, HorsePurchase.base64EncodedPublicKey);
            m_purchase = purchase;
        }

        @Override
        public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
            // Answers at once and returns the held purchase only for its own SKU, null for any
            // other.
            listener.onQueryInventoryFinished(new IabResult(0, "ok"), new Inventory() {
                @Override
                public Purchase getPurchase(String sku) {
                    return sku.equals(m_purchase.getSku()) ? m_purchase : null;
                }
            });
        }

        @Override
        public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                OnIabPurchaseFinishedListener listener, String extraData) {
            // Records the SKU and request code, then reports success with the held purchase.
            m_calls.add("buy " + sku + " " + requestCode);
            listener.onIabPurchaseFinished(new IabResult(0, "ok"), m_purchase);
        }

        @Override
        public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
            // Only records the call; the listener is never called back.
            m_calls.add("consume " + purchase.getSku());
        }

        @Override
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            // Returns true so the result counts as handled.
            m_calls.add("result " + requestCode);
            return true;
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidUserGoesToTheWebAndCannotBuy() {
        m_plugin.requestPurchaseCheck();
        idle();
        // The plugin's helper is also published in the static HorseUtil.mHelper, through which the
        // host forwards activity results.
        assertSame(m_plugin.mHelper, HorseUtil.mHelper);
        m_plugin.requestPurchaseCheck2();
        m_plugin.requestBuy();
        idle();
        // An unpaid user is sent to the web, gets setting 0, and a buy ends as CANCEL.
        assertEquals(Arrays.asList("GameObject.NextGoldStageWeb()", "GameObject.NextSetting(0)",
                "GameObject.NextGoldStageCancel(CANCEL)"), unity());
    }

    @Test
    public void paidSubscriptionIsAuthorisedBoughtAndReported() throws Exception {
        PaidHelper helper = new PaidHelper(m_host, purchase("subs"));
        m_plugin.mHelper = helper;
        m_plugin.requestPurchaseCheck();
        m_plugin.requestPurchaseCheck2();
        m_plugin.requestBuy();
        idle();
        assertEquals(Arrays.asList("GameObject.NextGoldStage(AUTH)", "GameObject.NextSetting(1)",
                "GameObject.NextGoldStage(BUY)"), unity());
        // 10001 is the request code that the plugin passes to the subscription flow.
        assertEquals(Arrays.asList("buy horse_weekly_subscription 10001"), helper.m_calls);

        // Reports go out in the background, so the test waits until the server holds three of them
        // before reading the first.
        until(() -> m_purchaseServer.m_purchases.size() == 3);
        JSONObject sent = new JSONObject(m_purchaseServer.m_purchases.get(0));
        // Eleven fields: the purchase's own fields plus itemType, signature and the original JSON
        // among them.
        assertEquals(11, sent.length());
        assertEquals("GPA.1", sent.getString("orderId"));
        assertEquals("token-1", sent.getString("purchaseToken"));
        assertEquals("subs", sent.getString("itemType"));
        assertEquals(1700000000000L, sent.getLong("purchaseTime"));
        assertEquals("signature-1", sent.getString("signature"));
        assertEquals(purchase("subs").getOriginalJson(), sent.getString("originalJson"));
    }

    @Test
    public void inappItemIsConsumed() throws Exception {
        PaidHelper helper = new PaidHelper(m_host, purchase("inapp"));
        m_plugin.mHelper = helper;
        m_plugin.requestPurchaseCheck();
        idle();
        // An inapp purchase is consumed during the check, and Unity gets no message at all.
        assertEquals(Arrays.asList("consume horse_weekly_subscription"), helper.m_calls);
        assertEquals(Arrays.asList(), unity());
        until(() -> m_purchaseServer.m_purchases.size() == 1);
    }

    @Test
    public void activityResultsGoToTheHelperWhileThereIsOne() throws Exception {
        PaidHelper helper = new PaidHelper(m_host, purchase("subs"));
        // While HorseUtil.mHelper is null this result does not reach the helper; only the second
        // call, made after it is set, is recorded.
        m_host.onActivityResult(10001, Activity.RESULT_OK, new Intent());
        HorseUtil.mHelper = helper;
        m_host.onActivityResult(10001, Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList("result 10001"), helper.m_calls);
    }

    @Test
    public void otherPluginCalls() {
        m_plugin.onResume();
        idle();
        assertNotNull(m_plugin.mHelper);
        m_plugin.requestPurchaseCheck();
        idle();
        // Dispose clears both the plugin's helper and the static one.
        m_plugin.Dispose();
        assertNull(m_plugin.mHelper);
        assertNull(HorseUtil.mHelper);

        // Init changes the object name for later messages: NextSetting goes to Other, while the
        // message from the earlier check still names GameObject.
        m_plugin.Init("Other");
        m_plugin.requestPurchaseCheck2();
        // Opens the given URL with a VIEW intent started on the host.
        m_plugin.requestJumptoURL("https://example.com/horse");
        idle();
        assertEquals(Arrays.asList("GameObject.NextGoldStageWeb()", "Other.NextSetting(0)"), unity());
        Intent view = shadowOf(m_host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/horse", view.getDataString());
    }
}
