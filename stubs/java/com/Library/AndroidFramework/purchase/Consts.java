package com.Library.AndroidFramework.purchase;

/**
 * Stand-in for the store's billing service constants: the purchase states and response codes that
 * the stand-in store answers with.
 */
public final class Consts {
	public enum PurchaseState {
		PURCHASED,
		REFUNDED
	}

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED
	}
}
