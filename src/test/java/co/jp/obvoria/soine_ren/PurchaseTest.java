package co.jp.obvoria.soine_ren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Library.AndroidFramework.InAppPurchaser;
import com.Library.AndroidFramework.purchase.BillingService;
import com.Library.AndroidFramework.purchase.Consts;

import org.junit.Before;
import org.junit.Test;

public class PurchaseTest extends AppTest {
	private InAppPurchaser purchaser;

	@Before
	public void initialize() throws Exception {
		purchaser = (InAppPurchaser) call("getPurchaser");
		assertTrue(purchaser.initialize(fw, "public key"));
		// The support check is answered through the looper, so idling is needed before the state
		// reads standby.
		idle();
		assertEquals(InAppPurchaser.STATE_STANDBY, purchaser.getState());
		assertTrue(purchaser.isSupported());
	}

	@Test
	public void unsoldItemCompletesWithNothingBought() {
		assertNull(purchaser.getPurchasedItems());
		// An empty item id is refused, and so is a second request while the first is still open.
		assertFalse(purchaser.request(""));
		assertTrue(purchaser.request("item.unsold"));
		assertFalse(purchaser.request("item.other"));
		// No items are ready until the answer has been delivered by idling.
		assertNull(purchaser.getPurchasedItems());
		idle();
		assertEquals(InAppPurchaser.STATE_COMPLETE_REQUEST, purchaser.getState());
		assertArrayEquals(new String[0], purchaser.getPurchasedItems());
		// Reading the bought items after a completed request is what puts the purchaser back in
		// standby.
		assertEquals(InAppPurchaser.STATE_STANDBY, purchaser.getState());
	}

	@Test
	public void restoreGivesBoughtAndRefundedItemsOnceAndABoughtItemIsGiven() {
		BillingService.setPurchaseState("item.bought", Consts.PurchaseState.PURCHASED);
		BillingService.setPurchaseState("item.refunded", Consts.PurchaseState.REFUNDED);
		assertTrue(purchaser.restore());
		idle();
		assertArrayEquals(new String[] {"item.bought"}, purchaser.getPurchasedItems());
		assertArrayEquals(new String[] {"item.refunded"}, purchaser.getRefundItems());
		// Refunded items are handed out once; the next read gives an empty array.
		assertArrayEquals(new String[0], purchaser.getRefundItems());

		// An item the store already counts as bought is given again on a new request.
		assertTrue(purchaser.request("item.bought"));
		idle();
		assertArrayEquals(new String[] {"item.bought"}, purchaser.getPurchasedItems());
	}
}
