/*
 * Preference that opens TaskSortOrderActivity to edit a task sort order stored as a string under
 * its key, and shows that order as its summary. The stored string is parsed with
 * AppPreferences.SortOrderInfo.stringToVector, and each field name is mapped to its label through
 * the parallel FIELD_NAMES and FIELD_LABELS arrays.
 */
package net.ixsaza.pocketinformant.controls.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.TaskSortOrderActivity;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class SortOrderPreference extends Preference {

	LinearLayout mParent;
	ScrollView mRoot;
	Vector<AppPreferences.SortOrderInfo> mvSortOrder;

	public SortOrderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SortOrderPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		// The summary is rebuilt before the row is bound, so a sort order saved by the activity
		// appears the next time the row is drawn.
		updateSummary();
		return super.getView(convertView, parent);
	}

	@Override
	protected void onClick() {
		// getContext must be an Activity for this cast; the result returns to that activity's
		// onActivityResult with request code 2003.
		Intent i = new Intent(getContext(), TaskSortOrderActivity.class);
		((Activity)getContext()).startActivityForResult(i, 2003);
	}
	
	public void updateSummary() {
		StringBuffer sb = new StringBuffer();
		
		// When nothing is stored, the empty string goes to stringToVector; the labels of the
		// parsed entries are joined with ", ", so two fields give "A, B".
		String strValue = getSharedPreferences().getString(getKey(), ""); //$NON-NLS-1$
		Vector<AppPreferences.SortOrderInfo> vSortOrder = AppPreferences.SortOrderInfo.stringToVector(strValue);
		Enumeration<AppPreferences.SortOrderInfo> e = vSortOrder.elements();
		while (e.hasMoreElements()) {
			// The separator goes only before entries after the first non-empty text, so the
			// summary never starts with a comma.
			if (sb.length() != 0) {
				sb.append(", "); //$NON-NLS-1$
			}
			AppPreferences.SortOrderInfo info = e.nextElement();
			sb.append(fieldNameToLabel(info.mFieldName));
		}
		
		setSummary(sb.toString());
	}
	
    private String fieldNameToLabel(String fieldName) {
    	for (int i = 0; i < TaskSortOrderActivity.FIELD_NAMES.length; ++i) {
    		if (TaskSortOrderActivity.FIELD_NAMES[i].equals(fieldName)) {
    			return getContext().getString(TaskSortOrderActivity.FIELD_LABELS[i]);
    		}
    	}
    	// A field name missing from FIELD_NAMES adds no text, though later entries still get a
    	// separator before them.
    	return ""; //$NON-NLS-1$
    }	

}
