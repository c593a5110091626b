package net.ixsaza.pocketinformant.billing;

/**
 * Stand-in for the store's in-app billing service, which is not available here. It answers that
 * the app has not been bought; only a test may change that answer (setPurchasedForTests).
 */
public class BillingService {
	/**
	 * Told whether the app has been bought.
	 */
	public interface PurchaseObserver {
		public void onPurchaseStateChange(boolean purchased);
	}

	static volatile boolean msPurchased;

	/**
	 * For tests only: the answer the store gives from now on.
	 */
	public static void setPurchasedForTests(boolean purchased) {
		msPurchased = purchased;
	}

	/**
	 * Asks the store for the purchases already made; the answer goes to the observer.
	 */
	public void restoreTransactions(PurchaseObserver observer) {
		observer.onPurchaseStateChange(msPurchased);
	}
}
