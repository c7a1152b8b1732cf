/*
 * Robolectric tests of in-app billing as the engine sees it, through IAPManager and the callbacks
 * logged for the engine. A test either binds a billing service from Host with two products or
 * binds none. awaitEngine and queryProducts pump the main looper until a callback appears, then
 * clear the log so each later wait sees only new calls. The tests cover the product list and its
 * cache, a missing service, cancelled and unverifiable purchases, and consuming.
 */
package sg.com.obsavik.monsterraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import sg.com.obsavik.util.IAPManager;

public class BillingTest extends AppTestCase {
	/**
	 * The expected JSON for both products, in the order openStore adds them.
	 */
	private static final String PRODUCTS = "[{\"id\":\"coins_100\",\"price\":\"$0.99\"},{\"id\":\"coins_550\",\"price\":\"$4.99\"}]";

	private StandInBillingService store;

	/**
	 * Registers the store so that IAPManager's bind resolves. Without it the query fails, as
	 * withoutABillingServiceTheQueryFails shows.
	 */
	private void openStore() {
		store = Host.bindBillingStore();
		store.addProduct("coins_100", "100 coins", "$0.99");
		store.addProduct("coins_550", "550 coins", "$4.99");
	}

	@After
	public void releaseBilling() {
		// IAPManager is called statically, so its billing is released after each test.
		IAPManager.Release();
	}

	/** Waits for the engine callback that starts so, takes it out of the log and returns it. */
	private static String awaitEngine(String szPrefix) throws Exception {
		// An array so the lambda can set the value; if several calls match, the last one wins.
		final String[] arrFound = new String[1];
		Host.idleUntil(() -> {
			Host.waitForGLThread();
			for (String szCall : Host.engineCalls()) {
				if (szCall.startsWith(szPrefix)) {
					arrFound[0] = szCall;
				}
			}
			return arrFound[0] != null;
		});
		// Clearing the whole log also drops earlier callbacks, so the next awaitEngine cannot find
		// them again.
		ShadowLog.reset();
		return arrFound[0];
	}

	/**
	 * Queries the products and waits for the replay of owned purchases that follows, so that no
	 * query is left running; none is replayed, since no purchase verifies. Returns the callback.
	 */
	private static String queryProducts(String... arrIds) throws Exception {
		IAPManager.queryProductInformation(arrIds);
		// Waits for the HLabs line that reports the owned-purchase count, which marks the
		// follow-up query as done.
		Host.idleUntil(() -> ShadowLog.getLogsForTag("HLabs").stream().anyMatch(l -> l.msg.startsWith("Query Purchase Num:")));
		Host.waitForGLThread();
		assertFalse(Host.engineCalls().stream().anyMatch(c -> c.startsWith("tryPurchaseCallback")));
		return awaitEngine("queryProductInformationCallback");
	}

	@Test
	public void productListComesFromTheStoreThenFromTheCache() throws Exception {
		openStore();
		// The unknown id is left out of the returned list.
		assertEquals("queryProductInformationCallback(200, " + PRODUCTS + ")", queryProducts("coins_100", "coins_550", "unknown"));

		// The empty request and the later single-id request are both answered without a new store
		// query: the empty one with [], the other with the full list.
		IAPManager.queryProductInformation(new String[0]);
		assertEquals("queryProductInformationCallback(200, [])", awaitEngine("queryProductInformationCallback"));
		IAPManager.queryProductInformation(new String[] { "coins_100" });
		assertEquals("queryProductInformationCallback(200, " + PRODUCTS + ")", awaitEngine("queryProductInformationCallback"));
	}

	@Test
	public void withoutABillingServiceTheQueryFails() throws Exception {
		IAPManager.queryProductInformation(new String[] { "coins_100" });
		// No store is bound, so setup fails and the callback carries 300 and null.
		assertEquals("queryProductInformationCallback(300, null)", awaitEngine("queryProductInformationCallback"));
	}

	@Test
	public void purchasesFailWhenCancelledOrUnverified() throws Exception {
		openStore();
		queryProducts("coins_100", "coins_550");

		// The store answers unpaid: its purchase screen says "user cancelled".
		IAPManager.tryPurchase("coins_100");
		ShadowActivity.IntentSenderRequest cRequest = shadowOf(activity).getLastIntentSenderRequest();
		// IAPManager starts the purchase screen with request code 10000, so the result below is
		// routed back with that code.
		assertEquals(10000, cRequest.requestCode);
		Intent cAnswer = store.purchaseScreenAnswer("coins_100");
		activity.onActivityResult(10000, StandInBillingService.purchaseScreenResultCode(cAnswer), cAnswer);
		assertEquals("tryPurchaseCallback(2004, null)", awaitEngine("tryPurchaseCallback"));

		// A signed answer doesn't verify: the engine holds no key.
		store.markBought("coins_550");
		IAPManager.tryPurchase("coins_550");
		cAnswer = store.purchaseScreenAnswer("coins_550");
		assertEquals(Activity.RESULT_OK, StandInBillingService.purchaseScreenResultCode(cAnswer));
		activity.onActivityResult(10000, Activity.RESULT_OK, cAnswer);
		assertEquals("tryPurchaseCallback(2004, null)", awaitEngine("tryPurchaseCallback"));
	}

	@Test
	public void unverifiedPurchaseIsNotReplayedButConsumes() throws Exception {
		openStore();
		// markBought returns the purchase JSON, which is reused below as the purchase's
		// original_json.
		String szData = store.markBought("coins_100");
		assertEquals("queryProductInformationCallback(200, [{\"id\":\"coins_100\",\"price\":\"$0.99\"}])", queryProducts("coins_100"));

		// Built in the form consumeProduct reads: the type, the original JSON and a signature.
		String szPurchase = new JSONObject().put("type", "inapp").put("original_json", szData).put("signature", "c2ln").toString();
		IAPManager.consumeProduct(szPurchase, 100);
		// The first consume succeeds with 200 and the count 100. Consuming the same purchase again
		// gives 2004 and 0.
		assertEquals("consumeProductCallback(200, 100)", awaitEngine("consumeProductCallback"));
		IAPManager.consumeProduct(szPurchase, 100);
		assertEquals("consumeProductCallback(2004, 0)", awaitEngine("consumeProductCallback"));
		// A purchase given only a type, with no original JSON or signature, gets 319 and 0.
		IAPManager.consumeProduct("{\"type\":\"inapp\"}", 100);
		assertEquals("consumeProductCallback(319, 0)", awaitEngine("consumeProductCallback"));
	}
}
