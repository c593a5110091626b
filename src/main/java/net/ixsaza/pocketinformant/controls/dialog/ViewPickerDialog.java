/*
 * Shows a single-choice list of the app's main views, each row an icon followed by its label, with
 * the current view checked. Tapping a row reports that view's identifier to the listener and
 * closes the dialog.
 */
package net.ixsaza.pocketinformant.controls.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;

/**
 * View picker dialog
 */
public class ViewPickerDialog {
	// View identifiers, in the same order as the labels and icons below
	static int[] viewIdentifiers = {
		MainActivity.VIEW_CONTACT,
		MainActivity.VIEW_EVENT_DAY,
		MainActivity.VIEW_EVENT_WEEK,
		MainActivity.VIEW_EVENT_MONTH,
		MainActivity.VIEW_EVENT_AGENDA,
		MainActivity.VIEW_TODAY,
		MainActivity.VIEW_TASK
	};

	/**
	 * Labels and icons are matched to viewIdentifiers by index, so all three arrays must keep the
	 * same length and order.
	 */
	static int[] viewLabels = {
		R.string.title_view_contact,
		R.string.title_view_day,
		R.string.title_view_week,
		R.string.title_view_month,
		R.string.title_view_agenda,
		R.string.title_view_today,
		R.string.title_view_task
	};

	static int[] viewIconsNormal = {
		R.drawable.contact,
		R.drawable.day,
		R.drawable.week,
		R.drawable.month,
		R.drawable.agenda,
		R.drawable.today,
		R.drawable.task
	};
	
	/**
	 * View change notification interface
	 */
	public interface OnViewChangedListener {
		public void viewChanged(int viewID);
	}

	/**
	 * Show view picker
	 * @param ctx
	 * @param listener
	 * @param currentView
	 */
	public static void pickView(Context ctx, final OnViewChangedListener listener, int currentView)
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    builder.setTitle(R.string.title_select_view);
	    
	    CharSequence[] items = new CharSequence[viewIdentifiers.length];
	    // Stays -1 when currentView is not in the list, which leaves no row checked.
	    int sel = -1;
	    for (int i = 0; i < viewIdentifiers.length; i++) {
	    	SpannableStringBuilder ssb = new SpannableStringBuilder();
	    	// A placeholder space carries the ImageSpan, so the icon is drawn in place of that
	    	// character ahead of the label.
	    	ssb.append(" ");
	    	ssb.setSpan(new ImageSpan(ctx, viewIconsNormal[i], ImageSpan.ALIGN_BOTTOM), ssb.length() - 1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	ssb.append(" ");
	    	ssb.append(ctx.getString(viewLabels[i]));
	    	items[i] = ssb;
	    	
	    	if (viewIdentifiers[i] == currentView)
	    		sel = i;
	    }

	    builder.setSingleChoiceItems(items, sel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int item) {
	            // The clicked position indexes back into viewIdentifiers to get the view ID that
	            // is reported.
	            listener.viewChanged(viewIdentifiers[item]);
	            dialog.dismiss();
	        }
	    });

	    builder.show();
	}
}
