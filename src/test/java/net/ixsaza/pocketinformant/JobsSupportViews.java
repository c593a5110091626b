/*
 * Flattens a view tree into a list by recursion: each view is added before its children, and
 * children are taken in index order, so callers search in screen order.
 */
package net.ixsaza.pocketinformant;

import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

/** Every view under a root, depth first. */
final class JobsSupportViews {
	private JobsSupportViews() {}

	static Vector<View> all(View root) {
		Vector<View> out = new Vector<View>();
		add(root, out);
		return out;
	}

	private static void add(View v, Vector<View> out) {
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				add(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
