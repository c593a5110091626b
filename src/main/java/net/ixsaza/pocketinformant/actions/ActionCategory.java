/*
 * Launches the category selector for one or many records and applies its result. Each record is
 * encoded in a cookie as table_type_id (table name, event type or 0, and record id), with several
 * entries joined by commas. The selector receives the current categories plus this cookie and is
 * started for a result. postSetCategory then splits the returned cookie and writes the returned
 * categories to each listed event or task. Both launchers cast the context they use to Activity.
 */
package net.ixsaza.pocketinformant.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.CategorySelectorActivity;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelContact;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;

public class ActionCategory {
	public static void setCategories(Context ctx, MainDbInterface db,
			BaseModel model) {
		String categories = "";
		String metaCookie = "";
		if(model instanceof ModelEvent) {
			categories = ((ModelEvent)model).getCategories();
			// Example: an event of type 2 with id 15 yields TableEvent_2_15.
			metaCookie = "TableEvent" + "_" + ((ModelEvent)model).getType();
		}
		else if(model instanceof ModelTask) {
			categories = ((ModelTask)model).getCategories();
			metaCookie = "TableTask" + "_0";
		}
		else if(model instanceof ModelContact) {
			categories = ((ModelContact)model).getCategories();
			metaCookie = "TableContact" + "_0";
		}

		metaCookie += "_" + model.getId();
		
		Intent i = new Intent(ctx, CategorySelectorActivity.class);
		i.putExtra("categories", categories);
		i.putExtra("cookie", metaCookie);
		((Activity)ctx).startActivityForResult(i, 103);
	}

	public static void setCategories(final MainDbInterface db,
			Vector<BaseModel> models) {
		// When several records are edited, the selector is sent an empty categories string.
		String categories = "";
		StringBuffer metaCookie = new StringBuffer();
		Enumeration<BaseModel> e = models.elements();
		while(e.hasMoreElements()) {
			BaseModel model = e.nextElement();
			if(model instanceof ModelTask) {
				// Commas separate entries, e.g. TableTask_0_4,TableEvent_1_9; models that are
				// neither tasks nor events are left out.
				if(metaCookie.length() != 0) metaCookie.append(",");
				metaCookie.append("TableTask"); metaCookie.append("_");
				metaCookie.append("0"); metaCookie.append("_");
				metaCookie.append(model.getId());
			}
			else if(model instanceof ModelEvent) {
				if(metaCookie.length() != 0) metaCookie.append(",");
				metaCookie.append("TableEvent"); metaCookie.append("_");
				metaCookie.append(((ModelEvent)model).getType());  metaCookie.append("_");
				metaCookie.append(model.getId());
			}
		}

		Intent i = new Intent(db.mCtx, CategorySelectorActivity.class);
		i.putExtra("categories", categories);
		i.putExtra("cookie", metaCookie.toString());
		((Activity)db.mCtx).startActivityForResult(i, 103);
	}

	/**
	 * Reads the cookie and categories extras sent back from the selector.
	 */
	public static void postSetCategory(MainDbInterface db, Bundle extras) {
		String metaCookie = extras.getString("cookie");
		String categories = extras.getString("categories");

		String vMetaCookie[] = metaCookie.split(",");

		if(TextUtils.isEmpty(metaCookie)) return;

		for(String s : vMetaCookie) {
			String vCookie[] = s.split("_");
			
			// An entry that does not split into exactly three parts ends processing, leaving any
			// later entries unchanged.
			if(vCookie.length != 3) return;

			long recordId = Utils.strToLong(vCookie[2]);

			// The middle part is the event type passed to the event lookup; the task lookup does
			// not use it.
			int type = Utils.strToInt(vCookie[1]);
		
			if(vCookie[0].equals("TableEvent")) {
				ModelEvent model = db.mTblEvent.get(recordId, type);
				// Records whose categories already match are neither modified nor committed.
				if(!categories.equals(model.getCategories())) {
					model.setCategories(categories);
					model.modify();
					db.mTblEvent.commit(model, true, true);
				}
			}
			else if(vCookie[0].equals("TableTask")) {
				ModelTask model = db.mTblTask.get(recordId);
				if(!categories.equals(model.getCategories())) {
					model.setCategories(categories);
					model.modify();
					db.mTblTask.commit(model);
				}
			}
			else if(vCookie[0].equals("TableContact")) {
			}
		}
	}
}
