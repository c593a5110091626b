package com.android.vending.licensing;

/**
 * Stand-in for the licensing library's strict policy (see LicenseChecker).
 */
public class StrictPolicy implements Policy {
}
