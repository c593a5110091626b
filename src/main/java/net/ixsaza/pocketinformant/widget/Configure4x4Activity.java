/*
 * Supplies the shared widget configure screen with the 4x4 widget provider to redraw after saving,
 * and its title.
 */
package net.ixsaza.pocketinformant.widget;

import net.ixsaza.pocketinformant.R;

/**
 * Configures one 4x4 widget (App4x4Widget).
 */
public class Configure4x4Activity extends BaseConfigureActivity {

	@Override
	Class<?> getWidgetClass() {
		return App4x4Widget.class;
	}

	@Override
	int getTitleRes() {
		return R.string.title_widget_4x4;
	}
}
