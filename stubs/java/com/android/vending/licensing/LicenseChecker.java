package com.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the store's licence checker (Google Play licensing library), which no package
 * registry serves. There is no store here, so every check is refused: checkAccess always calls
 * the callback's dontAllow.
 */
public class LicenseChecker {
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}

	public synchronized void onDestroy() {
	}
}
