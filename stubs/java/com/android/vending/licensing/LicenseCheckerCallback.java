package com.android.vending.licensing;

/**
 * Stand-in for the licensing library's result callback (see LicenseChecker): only the answers
 * the app handles.
 */
public interface LicenseCheckerCallback {
	public void allow();

	public void dontAllow();
}
