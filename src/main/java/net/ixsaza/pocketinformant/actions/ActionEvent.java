/*
 * Creates a new event, sets its date when one is known, and opens it in ActionModel's editor.
 */
package net.ixsaza.pocketinformant.actions;

import android.content.Context;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelEvent;

public class ActionEvent {

	public static void newEvent(Context ctx, MainDbInterface dbHelper)
	{
		ModelEvent event = new ModelEvent();
		// Only from MainActivity does the event take the day its view currently shows.
		if (ctx instanceof MainActivity) {
			MainActivity main = (MainActivity) ctx;
			event.moveToDate(main.getView().getCurrentDay());
		}
		ActionModel.editItem(ctx, dbHelper, event);
	}
	
	public static void newEvent(Context ctx, MainDbInterface dbHelper, long timeToMove) 
	{
		ModelEvent event = new ModelEvent();
		// Zero means no target time, so the event keeps its default date.
		if (timeToMove != 0) {
			event.moveToDate(timeToMove);
		}
		ActionModel.editItem(ctx, dbHelper, event);
	}

}
