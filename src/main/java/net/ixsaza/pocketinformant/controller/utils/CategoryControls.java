package net.ixsaza.pocketinformant.controller.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import net.ixsaza.pocketinformant.CategorySelectorActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionCategory;
import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelCategory;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;

/**
 * Category row of the editors: a header whose button opens the category selector, and the
 * selected names with their colour swatches (a tap on them opens the selector too). Categories
 * are held as the models store them, names joined by commas.
 */
public class CategoryControls extends LinearLayout {
	// Request code of the selector; the editors pass every result to onActivityResult
	static final int CODE_CATEGORIES = 103;

	MainDbInterface mDb;
	String mCategories;
	Button mValue;

	public CategoryControls(Context ctx, MainDbInterface db) {
		super(ctx);

		mDb = db;
		mCategories = "";

		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		View.OnClickListener select = new View.OnClickListener() {
			public void onClick(View v) {
				// The context must be an Activity; the result comes back through onActivityResult.
				Intent i = new Intent(getContext(), CategorySelectorActivity.class);
				i.putExtra("categories", mCategories);
				i.putExtra("cookie", "");
				((Activity)getContext()).startActivityForResult(i, CODE_CATEGORIES);
			}
		};

		BaseController.ModelFieldEditHeaderView header = new BaseController.ModelFieldEditHeaderView(ctx, R.string.label_categories, Utils.scale(40));
		header.getButton().setOnClickListener(select);
		addView(header);

		mValue = new Button(ctx);
		mValue.setBackgroundResource(R.drawable.empty_button);
		mValue.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mValue.setTextColor(Color.BLACK);
		mValue.setPadding(Utils.scale(5), Utils.scale(2), 0, Utils.scale(2));
		mValue.setOnClickListener(select);
		addView(mValue);
	}

	public void load(String categories) {
		mCategories = Utils.strNull(categories);
		mValue.setText(getCategoriesText(mDb, mCategories));
	}

	public String getSelectedCategories() {
		return mCategories;
	}

	/**
	 * Takes the selector's result; results of other request codes are left alone.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CODE_CATEGORIES && resultCode == Activity.RESULT_OK && data != null) {
			load(data.getStringExtra("categories"));
		}
	}

	public static View getCategoryViewControl(Context ctx, MainDbInterface db, ModelEvent model) {
		return getCategoryViewControl(ctx, db, model, model.getCategories());
	}

	public static View getCategoryViewControl(Context ctx, MainDbInterface db, ModelTask model) {
		return getCategoryViewControl(ctx, db, model, model.getCategories());
	}

	/**
	 * Read-only row of the viewers: header and categories, with an edit button that opens the
	 * selector for the model (its result is applied by the viewer, request code 103).
	 */
	private static View getCategoryViewControl(final Context ctx, final MainDbInterface db, final BaseModel model, String categories) {
		String header = ctx.getString(R.string.label_categories);
		SpannableStringBuilder label = new SpannableStringBuilder(Html.fromHtml(
				"<big><b>" + TextUtils.htmlEncode(header) + "</b></big><br><ssmall><br></ssmall>",
				null, new Utils.ExtraTagsHandler()));
		label.append(getCategoriesText(db, categories));
		return new BaseController.ModelFieldView(ctx, header, Utils.strNull(categories), label, 0, null,
				new int[] { android.R.drawable.ic_menu_edit },
				new Runnable[] {
					new Runnable() {
						public void run() {
							ActionCategory.setCategories(ctx, db, model);
						}
					}
				});
	}

	/**
	 * The names with the colour swatches of the known categories, e.g. "Work ■, Home"; the "no
	 * category" label when empty.
	 */
	private static CharSequence getCategoriesText(MainDbInterface db, String categories) {
		if (TextUtils.isEmpty(categories)) {
			return db.mCtx.getString(R.string.label_no_category);
		}
		SpannableStringBuilder text = new SpannableStringBuilder();
		for (String name : categories.split(",")) {
			name = name.trim();
			if (text.length() > 0) {
				text.append(", ");
			}
			ModelCategory category = db.mTblCategory.getCategoryByName(name);
			text.append(category != null ? category.getCharSequence() : name);
		}
		return text;
	}
}
