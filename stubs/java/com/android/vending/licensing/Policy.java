package com.android.vending.licensing;

/**
 * Stand-in for the licensing library's policy type (see LicenseChecker); the stand-in checker
 * asks it nothing.
 */
public interface Policy {
}
