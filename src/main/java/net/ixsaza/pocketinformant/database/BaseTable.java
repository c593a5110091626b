/*
 * Base for table wrappers; it stores the owning MainDbInterface and preferences built from its
 * mCtx, which must already be set.
 */
package net.ixsaza.pocketinformant.database;

import net.ixsaza.pocketinformant.prefs.AppPreferences;

public abstract class BaseTable {

	MainDbInterface mParent;
	AppPreferences mPrefs;

	public BaseTable(MainDbInterface parent) {
		mParent = parent;
		mPrefs = new AppPreferences(parent.mCtx, false);
	}

	public final static int MAX_DB_CACHE_ITEMS = 128;
	
	public void invalidateDatabaseCache() {
	}
	
}
