package com.Library.AndroidFramework.purchase;

/**
 * Stand-in for the store's billing response handler: it hands each answer of the stand-in store to
 * the registered observer, on the observer's handler, as the store's answers arrive.
 */
public final class ResponseHandler {
	private static PurchaseObserver observer;

	public static synchronized void register(PurchaseObserver observer) {
		ResponseHandler.observer = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (ResponseHandler.observer == observer) ResponseHandler.observer = null;
	}

	/** An answer that comes while no observer is registered is lost, as it is with the store. */
	static synchronized void answer(Answer answer) {
		PurchaseObserver target = observer;
		if (target != null) target.post(() -> answer.to(target));
	}

	interface Answer {
		void to(PurchaseObserver observer);
	}
}
