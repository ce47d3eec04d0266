package com.Library.AndroidFramework.purchase;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the store's billing service. The store is not here, so it answers unpaid: billing is
 * supported, a purchase request is answered as not bought and a restore brings back no items. Only
 * a test's own call to setPurchaseState makes the stand-in store count an item as bought or
 * refunded; then a request for a bought item answers it bought, and a restore reports each item's
 * state before its own answer.
 */
public final class BillingService {
	public static final class RequestPurchase {
	}

	public static final class RestoreTransactions {
	}

	private record Sale(Consts.PurchaseState state, long time) {
	}

	private static final Map<String, Sale> store = new LinkedHashMap<>();

	private Context context;

	/** For tests only: from now on the stand-in store counts the item as bought or refunded. */
	public static synchronized void setPurchaseState(String itemId, Consts.PurchaseState state) {
		store.put(itemId, new Sale(state, System.currentTimeMillis()));
	}

	private static synchronized Map<String, Sale> sales() {
		return new LinkedHashMap<>(store);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean checkBillingSupported(String type) {
		// Billing is always answered supported, for any type, in this stub, unlike the real
		// service, which asks the market.
		ResponseHandler.answer(observer -> observer.onBillingSupported(true, type));
		return true;
	}

	public boolean requestPurchase(String itemId, String type, String developerPayload) {
		Sale sale = sales().get(itemId);
		boolean bought = (sale != null) && (sale.state() == Consts.PurchaseState.PURCHASED);
		ResponseHandler.answer(observer -> {
			observer.onRequestPurchaseResponse(new RequestPurchase(), bought ? Consts.ResponseCode.RESULT_OK : Consts.ResponseCode.RESULT_USER_CANCELED);
			if (bought) observer.onPurchaseStateChange(sale.state(), itemId, 1, sale.time(), developerPayload);
		});
		return true;
	}

	public boolean restoreTransactions() {
		Map<String, Sale> sales = sales();
		ResponseHandler.answer(observer -> {
			for (Map.Entry<String, Sale> item : sales.entrySet()) {
				observer.onPurchaseStateChange(item.getValue().state(), item.getKey(), 1, item.getValue().time(), null);
			}
			observer.onRestoreTransactionsResponse(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		});
		return true;
	}

	public void unbind() {
		context = null;
	}
}
