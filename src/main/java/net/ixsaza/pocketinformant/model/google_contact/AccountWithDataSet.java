package net.ixsaza.pocketinformant.model.google_contact;

import android.accounts.Account;

/**
 * A device account that keeps contacts. The data set tells apart several contact sources that
 * share one account; it is null when the account has only one.
 */
public class AccountWithDataSet extends Account {
	public final String dataSet;

	public AccountWithDataSet(String name, String type, String dataSet) {
		super(name, type);
		this.dataSet = dataSet;
	}
}
