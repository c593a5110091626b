/*
 * Shows a day's events from a vector the caller supplies instead of a filtered query. The
 * getWithCurrentFilter override hands back that vector. init stores the items and the day
 * timestamp, then calls the inherited fillData, so each init call replaces both.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;

import java.util.Vector;

import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.model.BaseModel;

public class EventListView extends DayView {
	Vector<BaseModel> mPreloadedItems;
	
	public EventListView(Context ctx, BaseMainView parent, MainDbInterface db, long lDate, Vector<BaseModel> items, String fontSizeKey) {
        super(ctx, parent, db, fontSizeKey, false, false);

        init(lDate, items);
	}
	
	//Returns the preloaded items instead of querying with a filter
	@Override
    Vector<BaseModel> getWithCurrentFilter() {
		return mPreloadedItems;
	}

    /**
     * @param lDate - timestamp of the day
     */
    public void init(long lDate, Vector<BaseModel> items) {
        mPreloadedItems = items;

        mDay = lDate;
        fillData(null);
    }
}
