package net.ixsaza.pocketinformant.controller.utils;

import android.content.Context;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.controls.ButtonComboBox;

/**
 * Privacy chooser. The option index is the privacy value itself, BaseModel.PRIVACY_NORMAL (0)
 * to PRIVACY_CONFIDENTIAL (3).
 */
public class PrivacyControls extends ButtonComboBox {

	public PrivacyControls(Context ctx) {
		super(ctx, R.string.label_privacy, new int[] {
			R.string.label_privacy_normal,
			R.string.label_privacy_personal,
			R.string.label_privacy_private,
			R.string.label_privacy_confidential
		});
	}
}
