/*
 * Shows groups of tree items as one scrollable column and pins the header of the section scrolled
 * past to the top. The model is a list of ItemGroup objects, each with an optional header and a
 * tree of TreeItem nodes. commit() flattens that model into the children of the inner
 * TreeViewGroupLayout, which stacks them in model order and re-pins a header on each layout pass
 * that a scroll triggers. Header clicks and default item clicks toggle expansion and post commit()
 * on a shared static handler, so model changes show only after commit() runs.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.drawable.BackgroundDrawable;
import net.ixsaza.pocketinformant.controls.drawable.BadgeDrawable;
import net.ixsaza.pocketinformant.controls.drawable.SimpleBackgroundDrawable;

/**
 * Scrollable linear representation of grouped tree nodes with sticky group headers.
 */
public class TreeViewGroup extends FastScrollView {
	/**
	 * Receives the result of getMultiselection() each time onMultiselectChanged runs, which
	 * includes every commit() and reset().
	 */
	public static interface MultiselectChangeListener {
		public void onMultiselectChanged(ArrayList<TreeItem> vSelected); /* Doesn't include group headers */
	}

	/**
	 * Item views that implement this are asked for their state by getMultiselection(); any other
	 * view is never counted as selected.
	 */
	public static interface MultiselectTreeItemView {
		public boolean getMultiselected();
	}

	/**
	 * Holds a list of top-level TreeItem nodes under an optional header and starts expanded.
	 * mParent is assigned only by commit(), so header clicks depend on commit() having run first.
	 */
	public static class ItemGroup implements View.OnClickListener {
		/**
		 * Id given to the group that reset() creates, so callers can find it through
		 * getGroup(ID_DEFAULT).
		 */
		public static final long ID_DEFAULT = -1L;
		public static final int HEADER_TYPE_REGULAR = 0;
		public static final int HEADER_TYPE_INDEX = 1;

		/**
		 * Owning tree, set in commit(); onClick and the header views read it to check the
		 * collapsibility and badge settings.
		 */
		TreeViewGroup mParent;
		Context mCtx;
		long mId;
		/**
		 * Sort key that addGroup uses to place this group among the others, compared ignoring
		 * case.
		 */
		String mOrderByValue;
		View mHeaderView;
		ArrayList<TreeItem> mItems;
		/**
		 * When false, commit() and the layout skip this group's items but keep its header.
		 */
		boolean mExpanded;	

		public ItemGroup(Context ctx, long id, String orderByValue) {
			mCtx = ctx;
			mId = id;
			mOrderByValue = orderByValue;
			mHeaderView = null;
			mItems = new ArrayList<TreeItem>();
			mExpanded = true;
		}

		/**
		 * idxTo is a position in the list before removal, so the item lands just before the item
		 * that was at idxTo. Example: [A,B,C,D] with move(0,2) removes A to give [B,C,D], then
		 * inserts at 1 to give [B,A,C,D]; move(3,1) gives [A,D,B,C]; move(0,4) moves A to the end.
		 */
		public void move(int idxFrom, int idxTo) {
			if(idxFrom == idxTo) return;

			TreeItem ti = mItems.get(idxFrom);
			mItems.remove(idxFrom);
			if(idxTo <= idxFrom)
				mItems.add(idxTo, ti);
			else
				mItems.add(idxTo-1, ti);
		}
		
		public void setExpanded(boolean bExpanded) {
			mExpanded = bExpanded;
		}
		
		public boolean isExpanded() {
			return mExpanded;
		}
		
		private void setParent(TreeViewGroup parent) {
			mParent = parent;
		}

		public ArrayList<TreeItem> getItems() {
			return mItems;
		}

		public long getId() {
			return mId;
		}

		public void setId(long id) {
			mId = id;
		}
		
		public String getOrderByValue() {
			return mOrderByValue;
		}

		public View getHeaderView() {
			return mHeaderView;
		}

		public void setDefaultHeader(Context ctx, int stringId) {
			setDefaultHeader(ctx.getString(stringId));
		}

		public void setDefaultHeader(Context ctx, int stringId, int nType) {
			setDefaultHeader(ctx.getString(stringId), nType);
		}

		public void setDefaultHeader(String s) {
			setDefaultHeader(s, HEADER_TYPE_REGULAR);
		}

		/**
		 * Any type other than HEADER_TYPE_INDEX gives the regular header look, and the new view
		 * sends its clicks back to this group. A view passed to setCustomHeader gets no such
		 * listener.
		 */
		public void setDefaultHeader(String s, int nType) {
			mHeaderView = new DefaultHeaderView(this, s, nType);
			mHeaderView.setOnClickListener(this);
		}

		public void setCustomHeader(View v) {
			mHeaderView = v;
		}

		public void clearDefaultHeader() {
			mHeaderView = null;
		}

		/*
		 * Handles onClick for header.
		 */
		@Override
		public void onClick(View v) {
			// Clearing the pressed state and redrawing keeps the header from staying highlighted
			// after the tap.
			v.setPressed(false);
			v.postInvalidate();

			// The group toggles only when it has items and the tree allows collapsing. The rebuild
			// is posted to the handler, so it runs after this click callback has returned rather
			// than inside it.
			if(mItems.size() != 0 && mParent.areHeadersCollapsible()) {
				mExpanded = !mExpanded;

				mHandler.post(new Runnable() {
					public void run() {
						mParent.commit();
					}
				});
			}
		}
	}

	/**
	 * Wraps one header drawing view plus an optional extra view shown beneath it. mLayoutHeight is
	 * the height the header takes in the list flow, which the tree layout uses in place of the
	 * measured height for every header except the last.
	 */
	public static class DefaultHeaderView extends ViewGroup {
		ItemGroup mGroup;
		BaseHeaderView mHeaderView;
		int mLayoutHeight;
		View mExtraView;

		public DefaultHeaderView(ItemGroup group, String sLabel, int nType) {
			super(group.mCtx);

			mGroup = group;
			if(nType == ItemGroup.HEADER_TYPE_INDEX)
				mHeaderView = new IndexHeaderView(group.mCtx, group, sLabel);
			else
				mHeaderView = new HeaderView(group.mCtx, group, sLabel);

			addView(mHeaderView);

			mExtraView = null;
		}

		public String getLabel() {
			return mHeaderView.getLabel();
		}

		public void colorize(int bgColor) {
			mHeaderView.colorize(bgColor, Utils.getContrastColor(bgColor));
		}

		public void setScale(float dScale) {
			mHeaderView.setScale(dScale);
		}

		public void colorize(int bgColor, int textColor) {
			mHeaderView.colorize(bgColor, textColor);
		}

		public int getLayoutHeight() {
			return mLayoutHeight;
		}

		/**
		 * The extra view is added before the header so the header, as the later child, draws on
		 * top of it. Re-adding the header after removeAllViews keeps it a child.
		 */
		public void setExtraView(View v) {
			mExtraView = v;
			removeAllViews();

			if(mExtraView != null)
				addView(mExtraView);

			addView(mHeaderView);
		}

		/**
		 * The extra view may be at most as tall as the header and is stacked below the header's
		 * own layout height. Example: a header measured at 30 with layout height 30 and an extra
		 * view of 20 gives mLayoutHeight 50 and a measured height of max(30, 50) = 50.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);

			int nWidth = MeasureSpec.getSize(widthMeasureSpec);
			int nHeight = mHeaderView.getMeasuredHeight();
			mLayoutHeight = mHeaderView.getLayoutHeight();

			if(mExtraView != null) {
				measureChild(mExtraView, MeasureSpec.makeMeasureSpec(nWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(nHeight, MeasureSpec.AT_MOST));

				mLayoutHeight += mExtraView.getMeasuredHeight();
			}

			setMeasuredDimension(nWidth, Math.max(nHeight, mLayoutHeight));			
		}

		@Override
		protected void onLayout(boolean arg0, int l, int t, int r, int b) {
			// The extra view ends exactly at the layout height, so with the numbers above it spans
			// 30 to 50 under the header.
			mHeaderView.layout(0, 0, getWidth(), mHeaderView.getMeasuredHeight());

			if(mExtraView != null)
				mExtraView.layout(0, getLayoutHeight() - mExtraView.getMeasuredHeight(), getWidth(), getLayoutHeight());
		}

		/**
		 * Draws a header in layers: the background drawable, an optional colored gradient, an
		 * expand arrow, the label and an item count badge. Subclasses supply the sizes, colors,
		 * margins and the colored background bitmap.
		 */
		public abstract static class BaseHeaderView extends View {
			ItemGroup mGroup;
			String mLabel;
			Paint mTextPaint;
			BadgeDrawable mNumber;
			Drawable mCollapsed, mExpanded;
			int mMargin;
			BackgroundDrawable mBgDrawable;
			Paint mMaskPaint;
			/**
			 * Cached gradient bitmap for colorize(), rebuilt in onDraw whenever it is missing or
			 * the view size has changed.
			 */
			Bitmap mBmpBg;
			/**
			 * Zero means no colorize() color is set, and the gradient step is skipped.
			 */
			int mBgColor;
			float mScale;
			/**
			 * Filled by onMeasure from calculateLayoutHeight; used to center the count badge.
			 */
			int mLayoutHeight;
			int mRegularBackground;
			int mCollapsibleBackground;

			public BaseHeaderView(Context ctx, ItemGroup group, String sLabel, int regularBackground, int collapsibleBackground) {
				super(ctx);

				setBackgroundColor(0x0);

				mRegularBackground = regularBackground;
				mCollapsibleBackground = collapsibleBackground;

				mGroup = group;

				mExpanded = getContext().getResources().getDrawable(R.drawable.header_expanded);
				mCollapsed = getContext().getResources().getDrawable(R.drawable.header_collapsed);

				mLabel = sLabel;
				mMargin = Utils.scale(2.0f);
				mBgColor = 0;
				mScale = 1;

				mTextPaint = new Paint();
				mTextPaint.setColor(getTextColor());
				mTextPaint.setAntiAlias(true);
			}

			public String getLabel() {
				return mLabel;
			}

			protected void setScale(float dScale) {
				mScale = dScale;
				invalidate();
			}

			/**
			 * mMaskPaint is only created here, and onDraw only builds the gradient when mBgColor
			 * is nonzero, so the colored path runs only after a call with a nonzero color.
			 * Dropping mBmpBg forces the gradient to be rebuilt with the new color.
			 */
			public void colorize(int bgColor, int textColor) {
				mBgColor = bgColor;
				mTextPaint.setColor(textColor);

				setBackgroundDrawable(null);
				setBackgroundColor(0);

				mMaskPaint = new Paint();
				mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				mMaskPaint.setAntiAlias(true);

				mBmpBg = null;
			}
			

			public int getLayoutHeight() {
				return mLayoutHeight;
			}

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// The background drawable is created once, on the first measure, and takes the
				// collapsible variant if the tree allows collapsing at that moment. mGroup.mParent
				// must already be set, which commit() does before adding the header.
				if(mBgDrawable == null) {
					mBgDrawable = new BackgroundDrawable(getContext(), ((mGroup != null && mGroup.mParent.areHeadersCollapsible()) ? mCollapsibleBackground : mRegularBackground));					
					mBgDrawable.setScaleY(mScale);
				}

				// The height comes from the background drawable for the given width, and the text
				// size and layout height are both derived from it.
				int nHeight = mBgDrawable.getHeight(MeasureSpec.getSize(widthMeasureSpec));
				updateTextSize(nHeight);

				int nWidth = MeasureSpec.getSize(widthMeasureSpec);
				mLayoutHeight = calculateLayoutHeight(nHeight);				
				setMeasuredDimension(nWidth, nHeight);

				// The badge is created once, when the group first has items, and its text holds
				// the item count at that time.
				if(mGroup != null && mGroup.mParent.shouldShowNumber()) {
					if (mNumber == null && mGroup.getItems().size() != 0) {
						mNumber = new BadgeDrawable(" " + mGroup.getItems().size() + " ", false, true);
						mNumber.setBgColor(getBadgeBgColor());
					}
				}
			}

			protected abstract int calculateLayoutHeight(int nHeight);
			protected abstract int getBadgeBgColor();
			protected abstract int getTextColor();
			protected abstract int getTextTopMargin();
			protected abstract int getArrowTopMargin();
			protected abstract void updateTextSize(int nHeight);
			protected abstract void prepareColoredBackground();

			@Override
			protected void onDraw(Canvas canvas) {
				// Draw background.
				if(mBgDrawable != null) {
					mBgDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
					mBgDrawable.draw(canvas);
				}

				if(mBgColor != 0) {
					// The gradient bitmap matches the view size, so it is recreated after a
					// resize; the old one is recycled first.
					if(mBmpBg == null || getWidth() != mBmpBg.getWidth() || getHeight() != mBmpBg.getHeight()) {
						if(mBmpBg != null)
							mBmpBg.recycle();

						prepareColoredBackground();
					}

					canvas.drawBitmap(mBmpBg, 0, 0, new Paint());			
				}

				// Draw arrow indicator.
				int nCurMargin = mMargin;
				// The arrow shows the group's expanded state and appears only when collapsing is
				// allowed; the label then starts after the arrow width plus another margin. The
				// label baseline is getTextTopMargin() plus the text size.
				if(mGroup != null && mGroup.mParent.areHeadersCollapsible()) {
					Drawable sign = (mGroup.isExpanded() ? mExpanded : mCollapsed);
					sign.setBounds(nCurMargin, getArrowTopMargin(), nCurMargin + sign.getIntrinsicWidth(), getArrowTopMargin() + sign.getIntrinsicHeight());
					sign.draw(canvas);
					nCurMargin += sign.getIntrinsicWidth() + mMargin;
				}

				// Draw text.
				canvas.drawText(mLabel, nCurMargin, getTextTopMargin() + mTextPaint.getTextSize(), mTextPaint);

				// Draw number of child nodes.
				if(mGroup != null && mGroup.mParent.shouldShowNumber() && mNumber != null) {
					// The badge is centered vertically within the layout height and right-aligned
					// one margin from the edge. Example: layout height 40 and badge height 20 give
					// a top of 10.
					int top = (getLayoutHeight() - mNumber.getIntrinsicHeight())/2;
					mNumber.setBounds(getWidth() - mMargin - mNumber.getIntrinsicWidth(), top, getWidth() - mMargin, top + mNumber.getIntrinsicHeight());
					mNumber.draw(canvas);
				}
			}			
		}

		/**
		 * Regular header: a gradient background shaped by the background drawable, white text and
		 * a translucent grey badge, drawn at 0.8 alpha when Utils.isIceCream() is true.
		 */
		public static class HeaderView extends BaseHeaderView {
			public HeaderView(Context ctx, ItemGroup group, String sLabel) {
				super(ctx, group, sLabel, R.drawable.header_background, R.drawable.header_collapsible_background);

				if(Utils.isIceCream())
					setAlpha(0.8f);
			}

			@Override
			protected int calculateLayoutHeight(int nHeight) {
				return nHeight;
			}

			@Override
			protected int getBadgeBgColor() {
				return 0xc0808080;
			}

			@Override
			protected int getTextColor() {
				return 0xffffffff;
			}

			@Override
			protected int getTextTopMargin() {
				return Utils.scale(1.0f);
			}

			@Override
			protected int getArrowTopMargin() {
				return Utils.scale(1.0f);
			}
			
			@Override
			protected void updateTextSize(int nHeight) {
				// Example: with nHeight 40 and Utils.scale(1.0f) returning 1, the text size is 40
				// * 0.8 - 2 = 30.
				mTextPaint.setTextSize(nHeight * 0.8f - Utils.scale(1.0f) * 2);
			}

			@Override
			protected void prepareColoredBackground() {
				// Paints a top-to-bottom gradient from a lighter to a darker shade of mBgColor. It
				// then draws the background drawable into a mask and composites that mask with
				// DST_IN, which keeps the gradient only where the mask is opaque, so the gradient
				// takes the drawable's shape. The temporary mask bitmap is recycled at once.
				Drawable bgGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Utils.getLighterColor(mBgColor), Utils.getDarkerColor(mBgColor)});

				mBmpBg = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				Canvas cBg = new Canvas(mBmpBg);

				bgGradient.setBounds(0, 0, getWidth(), getHeight());
				bgGradient.draw(cBg);

				Bitmap bmpMask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);						
				Canvas cMask = new Canvas(bmpMask);

				mBgDrawable.setBounds(0, 0, getWidth(), getHeight());
				mBgDrawable.draw(cMask);

				cBg.drawBitmap(bmpMask, 0, 0, mMaskPaint);
				bmpMask.recycle();
			}
		}

		/**
		 * Header variant for index-style groups. It draws a plain floating background under the
		 * usual header drawing, uses its own mask drawable for coloring and keeps a fixed dark
		 * text color.
		 */
		public static class IndexHeaderView extends BaseHeaderView {
			BackgroundDrawable mColoringMask;
			SimpleBackgroundDrawable mFloatingBg;

			public IndexHeaderView(Context ctx, ItemGroup group, String sLabel) {
				super(ctx, group, sLabel, R.drawable.header_index_background_, R.drawable.header_index_collapsible_background_);
				mFloatingBg = new SimpleBackgroundDrawable(ctx, R.drawable.main_view_background);

				if(Utils.isIceCream())
					setAlpha(0.8f);
			}

			@Override
			protected void onDraw(Canvas canvas) {
				// Drawn before super.onDraw so the rest of the header paints over it.
				mFloatingBg.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
				mFloatingBg.draw(canvas);

				super.onDraw(canvas);
			}

			@Override
			protected int calculateLayoutHeight(int nHeight) {
				return nHeight;
			}
			
			@Override
			protected int getBadgeBgColor() {
				return 0xff333333;
			}

			@Override
			protected int getTextColor() {
				return 0xff333333;
			}
			
			@Override
			protected void prepareColoredBackground() {
				Drawable bgGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Utils.getLighterColor(mBgColor), Utils.getDarkerColor(mBgColor)});

				mBmpBg = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				Canvas cBg = new Canvas(mBmpBg);

				bgGradient.setBounds(0, 0, getWidth(), getHeight());
				bgGradient.draw(cBg);

				Bitmap bmpMask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);						
				Canvas cMask = new Canvas(bmpMask);

				// The mask drawable is created once, at unit vertical scale, with the variant
				// chosen by the tree's collapsible setting at first use.
				if(mColoringMask == null) {
					mColoringMask = new BackgroundDrawable(getContext(), ((mGroup != null && mGroup.mParent.areHeadersCollapsible()) ? R.drawable.header_index_collapsible_background_mask_ : R.drawable.header_index_background_mask_));					
					mColoringMask.setScaleY(1);
				}

				mColoringMask.setBounds(0, 0, getWidth(), getHeight());
				mColoringMask.draw(cMask);

				cBg.drawBitmap(bmpMask, 0, 0, mMaskPaint);
				bmpMask.recycle();				
			}
			
			@Override
			protected int getTextTopMargin() {
				// Text and arrow sit lower when collapsing is enabled, and their offsets change
				// together.
				return Utils.scale((mGroup != null && mGroup.mParent.areHeadersCollapsible()) ? 14 : 11);
			}

			@Override
			protected int getArrowTopMargin() {
				return Utils.scale((mGroup != null && mGroup.mParent.areHeadersCollapsible()) ? 12 : 9);
			}
			
			@Override
			protected void updateTextSize(int nHeight) {
				// Example: nHeight 40 with Utils.scale(1.0f) returning 1 gives 18 when collapsible
				// and 20 in bold otherwise. nHeight/2 is integer division, so 41 also gives 20.
				if(mGroup != null && mGroup.mParent.areHeadersCollapsible())
					mTextPaint.setTextSize(nHeight/2 - 2*Utils.scale(1.0f));
				else {
					mTextPaint.setTextSize(nHeight/2);
					mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);					
				}
			}

			@Override
			public void colorize(int bgColor, int textColor) {
				super.colorize(bgColor, textColor);
				mTextPaint.setColor(getTextColor());
			}			
		}
	}

	/**
	 * Default row view: a Button whose text and compound drawables are rebuilt lazily from the
	 * label, details, icon and accessory. Setters mark the view stale through invalidate(), and
	 * init() runs at the next measure or draw.
	 */
	public static class DefaultTreeItemView extends Button {
		TreeItem mTreeItem;

		Drawable mIcon;
		String mLabel;
		String mDetails;
		Drawable mAccessory;
		Paint mSeparatorPaint;
		/**
		 * Drives the blue selection fill in onDraw and the white text; set through
		 * setSelectedItem.
		 */
		boolean mSelectedItem;
		Drawable mSelectedDrawable;
		float mLabelMultiplier;
		boolean mLabelItalic;
		/**
		 * False until init() has rebuilt the text for the current field values.
		 */
		boolean mValid;

		public DefaultTreeItemView(Context ctx, TreeItem treeItem) {
			super(ctx, null, 0);

			mTreeItem = treeItem;
			mIcon = null;
			mLabel = null;
			mDetails = null;
			mAccessory = null;
			mSeparatorPaint = new Paint();
			mSeparatorPaint.setColor(0xffcccccc);

			mSelectedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xff0099ff, 0xff0066ff});

			setBackgroundResource(R.drawable.empty_button);

			// Full-width row; onMeasure also forces an exact width.
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			setSelectedItem(false);
			mLabelMultiplier = 1;
			mLabelItalic = false;
			setGravity(Utils.getAlignment(ctx) | Gravity.CENTER_VERTICAL);
			setPadding(Utils.scale(4.0f), Utils.scale(2.0f), Utils.scale(2.0f), Utils.scale(2.0f));

			mValid = false;
		}

		/*
		 * Marks the text and compound drawables for rebuilding on the next measure or draw.
		 */
		@Override
		public void invalidate() {
			mValid = false;
			super.invalidate();
		}

		/**
		 * Builds an HTML string with the escaped label in big bold, optionally resized and
		 * italicized, and the details on a following line after a small spacer. Details are
		 * skipped when there is no label, and a null or empty label yields empty text.
		 */
		public void init() {
			final StringBuilder sb = new StringBuilder();
			if(mLabel != null && mLabel.length() != 0) {
				sb.append("<big><b>" + TextUtils.htmlEncode(mLabel) + "</b></big>");

				// Font size tagging is skipped at the default multiplier of 1.
				if(mLabelMultiplier != 1)
					Utils.tagFontSize(sb, mLabelMultiplier);

				if(mLabelItalic)
					Utils.tag(sb, "i");

				if(mDetails != null && mDetails.length() != 0)
					sb.append("<br><ssmall><br></ssmall>" + TextUtils.htmlEncode(mDetails));
			}

			// Html.fromHtml hands tags it does not handle itself, such as ssmall, to the
			// Utils.ExtraTagsHandler passed here.
			setText(Html.fromHtml(sb.toString(), null, new Utils.ExtraTagsHandler()));

			Drawable iconL = null, iconR = null;
			if(mIcon != null) {
				// The icon is inset on its right by Utils.scale(5.0f) to leave space before the
				// text, and its bounds widen by the same amount.
				iconL = new InsetDrawable(mIcon, 0, 0, Utils.scale(5.0f), 0);
				iconL.setBounds(0, 0, mIcon.getIntrinsicWidth() + Utils.scale(5.0f), mIcon.getIntrinsicHeight());
			}

			if(mAccessory != null) {
				iconR = mAccessory;
				iconR.setBounds(0, 0, mAccessory.getIntrinsicWidth(), mAccessory.getIntrinsicHeight());
			}

			// setCompoundDrawables uses the bounds already set on each drawable, which is why both
			// are sized above.
			setCompoundDrawables(iconL, null, iconR, null);

			mValid = true;
		}

		public TreeItem getTreeItem() {
			return mTreeItem;
		}

		public void setTreeItem(TreeItem treeItem) {
			mTreeItem = treeItem;
		}

		public void setIcon(int id) {
			setIcon(getContext().getResources().getDrawable(id));
		}

		public void setIcon(Drawable icon) {
			mIcon = icon;
			invalidate();
		}

		public void setLabel(int id) {
			setLabel(getContext().getString(id));
		}

		public void setLabel(String label) {
			mLabel = label;
			invalidate();
		}

		public void setDetails(int id) {
			setDetails(getContext().getString(id));
		}

		public void setDetails(String details) {
			mDetails = details;
			invalidate();
		}

		public boolean isSelectedItem() {
			return mSelectedItem;
		}

		public void setSelectedItem(boolean selectedItem) {
			mSelectedItem = selectedItem;
			setTextColor(selectedItem ? 0xffffffff : 0xff000000);
		}

		public void setLabelMultiplier(float dMultiplier) {
			mLabelMultiplier = dMultiplier;
			invalidate();
		}

		public void setLabelItalic(boolean bItalic) {
			mLabelItalic = bItalic;
			invalidate();
		}

		/**
		 * Indents nested rows: left padding is Utils.scale(4.0f) plus Utils.scale(20.0f) per
		 * level, so level 2 gets scale(4) + 2 * scale(20).
		 */
		public void setLevel(int nLevel) {
			setPadding(Utils.scale(4.0f) + Utils.scale(20.0f) * nLevel, Utils.scale(2.0f), Utils.scale(2.0f), Utils.scale(2.0f));
		}

		public void setAccessoryView(Drawable view) {
			mAccessory = view;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if(!mValid)
				init();

			// Width is forced to exactly the offered size so the row fills the list whatever the
			// incoming mode.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// Rows shorter than Utils.scale(44.0f) are measured again with that exact height. A
			// row that measures 30 against a threshold of 44 ends up 44 tall; taller rows keep
			// their height.
			if(getMeasuredHeight() < Utils.scale(44.0f)) {
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Utils.scale(44.0f), MeasureSpec.EXACTLY));
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if(!mValid)
				init();

			// The selection fill is drawn only while the row is neither focused nor pressed, so
			// the button's own pressed or focused background shows in those states. The fill goes
			// under the text because super.onDraw follows.
			if(!this.isFocused() && !this.isPressed() && isSelectedItem()) {
				mSelectedDrawable.setBounds(new Rect(0, 0, getWidth(), getHeight()));
				mSelectedDrawable.draw(canvas);
			}
			super.onDraw(canvas);
			// One-pixel separator along the last row of pixels.
			canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, mSeparatorPaint);
		}
	}

	/**
	 * Tree node holding a view, an opaque cookie and child nodes. It starts collapsed, and its
	 * children are added and laid out only while it is expanded.
	 */
	public static class TreeItem implements View.OnClickListener {
		Context mCtx;
		View mView;
		ArrayList<TreeItem> mItems;
		boolean mExpanded;
		Object mCookie;
		TreeViewGroup mParent;

		public TreeItem(Context ctx) {
			this(ctx, (View)null);
		}

		public TreeItem(Context ctx, View customView) {
			mCtx = ctx;

			// Only the default view gets this node as its click listener; a custom view must
			// handle its own clicks.
			if (customView == null) {
				mView = new DefaultTreeItemView(ctx, this);
				mView.setOnClickListener(this);
			}
			else {
				mView = customView;
			}

			mItems = new ArrayList<TreeItem>();
			mExpanded = false;
		}

		public ArrayList<TreeItem> getItems() {
			return mItems;
		}

		public void setCookie(Object cookie) {
			mCookie = cookie;
		}

		public Object getCookie() {
			return mCookie;
		}

		public void setExpanded(boolean bExpanded) {
			mExpanded = bExpanded;
		}

		public boolean isExpanded() {
			return mExpanded;
		}

		private void setParent(TreeViewGroup parent) {
			mParent = parent;
		}

		public View getView() {
			return mView;
		}

		public DefaultTreeItemView getDefaultView() {
			return (mView instanceof DefaultTreeItemView ? (DefaultTreeItemView)mView : null);
		}

		/*
		 * Handles onClick for item.
		 */
		@Override
		public void onClick(View v) {
			v.setPressed(false);
			v.postInvalidate();

			// Leaf nodes ignore clicks. Otherwise the toggle takes effect when the posted commit()
			// rebuilds the rows, which needs mParent set by an earlier commit().
			if(mItems.size() != 0) {
				mExpanded = !mExpanded;

				mHandler.post(new Runnable() {
					public void run() {
						mParent.commit();
					}
				});
			}
		}
	}

	/**
	 * Inner container whose children are the flat rows from commit(). Measure sums their heights,
	 * and layout positions them from the model order rather than the child order, since commit()
	 * moves each group header after its items.
	 */
	private class TreeViewGroupLayout extends ViewGroup {
		TreeViewGroup mParent;

		public TreeViewGroupLayout(Context ctx, TreeViewGroup parent) {
			super(ctx);

			setBackgroundColor(0x0);
			mParent = parent;
		}		

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int nHeight = 0;

			for(int i = 0; i < getChildCount(); i++) {
				View v = getChildAt(i);

				measureChild(v, widthMeasureSpec, heightMeasureSpec);
				// The default header that is the last child before the footer adds its full
				// measured height; every other default header adds only its layout height. Because
				// commit() places each group header after its items, that child is the final
				// group's header when it has one.
				if(v instanceof DefaultHeaderView && i < getChildCount() - 1 - (mFooterView != null ? 1 : 0))
					nHeight += ((DefaultHeaderView)v).getLayoutHeight();
				else
					nHeight += v.getMeasuredHeight();
			}

			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), nHeight);
		}

		@Override
		protected void onLayout(boolean arg0, int l, int t, int r, int b) {
			int nCurY = 0;

			/* Place normal header. */
			int nNaturalYOffset = 0;
			int nNaturalYPos = 0;
			if(mHeaderView != null) {
				mHeaderView.layout(0, nCurY, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight() + nCurY);
				nCurY += mHeaderView.getMeasuredHeight();
			}

			/* Place every item row in the correct place. */
			for(ItemGroup ig : mParent.mGroups) {
				// Headers advance the cursor by their layout height. nNaturalYOffset keeps the
				// part of a default header's measured height beyond that, and nNaturalYPos records
				// where the cursor stood right after the header.
				if(ig.getHeaderView() != null) {
					ig.getHeaderView().layout(0, nCurY, ig.getHeaderView().getMeasuredWidth(), ig.getHeaderView().getMeasuredHeight() + nCurY);
					if(ig.getHeaderView() instanceof DefaultHeaderView) {
						nCurY += ((DefaultHeaderView)ig.getHeaderView()).getLayoutHeight();
						nNaturalYOffset = ig.getHeaderView().getMeasuredHeight() - ((DefaultHeaderView)ig.getHeaderView()).getLayoutHeight();
					}
					else {
						nCurY += ig.getHeaderView().getMeasuredHeight();
						nNaturalYOffset = 0;
					}

					nNaturalYPos = nCurY;
				}

				// Collapsed groups keep their header but contribute no rows.
				if(ig.isExpanded())
					nCurY = layoutItems(ig.getItems(), nCurY);
			}

			if(mEmptyView != null) {
				mEmptyView.layout(0, nCurY, mEmptyView.getMeasuredWidth(), mEmptyView.getMeasuredHeight() + nCurY);
				nCurY += mEmptyView.getMeasuredHeight();
			}

			if(mFooterView != null) {
				// If nothing was laid out after the last header, the footer is pushed down by that
				// header's extra height so the two do not overlap.
				if(nCurY == nNaturalYPos)
					nCurY += nNaturalYOffset;

				mFooterView.layout(0, nCurY, mFooterView.getMeasuredWidth(), mFooterView.getMeasuredHeight() + nCurY);
				nCurY += mFooterView.getMeasuredHeight();
			}

			/* Pin the current section header to the top while scrolling. */
			DefaultHeaderView lastInvisibleHeader = null;
			DefaultHeaderView firstVisibleHeader = null;
			// Child order lists the headers in group order, so the scan finds the last header
			// starting at or above the scroll position and the first one below it, using the tops
			// assigned just above.
			for(int i = 0; i < getChildCount(); i++) {
				View v = getChildAt(i);
				if(v instanceof DefaultHeaderView) {
					if(v.getTop() > mParent.getScrollY()) {
						firstVisibleHeader = (DefaultHeaderView)v;
						break;
					}
					else 
						lastInvisibleHeader = (DefaultHeaderView)v;
				}
			}

			// The pinned header also supplies getCurrentSection(); null means no header is pinned.
			mParent.setFirstHeader(lastInvisibleHeader);

			if(lastInvisibleHeader != null) {
				int newYPos = mParent.getScrollY();
				// The pinned header sits at the scroll position but is pushed up when it would
				// overlap the next header. Example: scrollY 100, layout height 30 and a next
				// header top of 120 give 130 > 120, so the header moves to 90 and spans 90 to 120.
				if(firstVisibleHeader != null && lastInvisibleHeader.getLayoutHeight() + newYPos > firstVisibleHeader.getTop())
					newYPos = firstVisibleHeader.getTop() - lastInvisibleHeader.getLayoutHeight();

				lastInvisibleHeader.layout(0, newYPos, lastInvisibleHeader.getMeasuredWidth(), lastInvisibleHeader.getMeasuredHeight() + newYPos);
			}
		}

		/**
		 * Lays out rows depth first, in the same order addItems added them, descending only into
		 * expanded nodes, and returns the y just below the last row.
		 */
		private int layoutItems(ArrayList<TreeItem> vItems, int nCurY) {
			for(TreeItem item : vItems) {
				item.getView().layout(0, nCurY, item.getView().getMeasuredWidth(), item.getView().getMeasuredHeight() + nCurY);
				nCurY += item.getView().getMeasuredHeight();

				if(item.isExpanded())
					nCurY = layoutItems(item.getItems(), nCurY);
			}

			return nCurY;
		}
	}	

	/**
	 * Shared by every tree for posted rebuilds; new Handler() binds to the looper of the thread
	 * that first initializes this class.
	 */
	static Handler mHandler = new Handler();

	TreeViewGroupLayout mRoot;	
	View mHeaderView, mFooterView;
	View mEmptyView;
	/**
	 * Header currently pinned at the top, set during layout and cleared by commit().
	 */
	DefaultHeaderView mFirstHeader;
	ArrayList<ItemGroup> mGroups;
	MultiselectChangeListener mMultiselectListener;
	/**
	 * Time of the last scroll, recorded after each scroll change.
	 */
	long mLastScrolled;

    boolean mHeadersCollapsible = false;
	boolean mThumbScrolling = false;
	boolean mShowNumber = false;

	public TreeViewGroup(Context ctx) {
		super(ctx);

		setVerticalFadingEdgeEnabled(false);

		// The group list must exist before reset(), which clears it and adds the default group.
		mGroups = new ArrayList<ItemGroup>();		
		reset();

		mRoot = new TreeViewGroupLayout(ctx, this);
		addView(mRoot);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// Each scroll schedules a relayout, and that relayout is what moves the pinned header to
		// the new scroll position.
		post(new Runnable() {
			@Override
			public void run() {
				mLastScrolled = System.currentTimeMillis();
				mRoot.requestLayout();
			}			
		});
	}

	void setFirstHeader(DefaultHeaderView header) {
		mFirstHeader = header;
	}

	@Override
	public String getCurrentSection() {
		return (mFirstHeader == null ? "" : mFirstHeader.getLabel());
	}

	public void setMultiselectChangeListener(MultiselectChangeListener listener) {
		mMultiselectListener = listener;
	}

	public void setEmptyView(View v) {
		mEmptyView = v;
	}

	public void setFooterView(View v) {
		mFooterView = v;
	}

	public void setHeaderView(View v) {
		mHeaderView = v;
	}	
	
	public boolean areHeadersCollapsible() {
	    return mHeadersCollapsible;
	}

	public void setHeadersCollapsible(boolean collapsible) {
	    mHeadersCollapsible = collapsible;
	}

	public boolean shouldShowNumber() {
	    return mShowNumber;
	}

	public void setShowNumber(boolean show) {
	    mShowNumber = show;
	}
	
	/**
	 * Ids of the collapsed groups, in group order.
	 */
	public ArrayList<Long> getCollapsedGroups() {
		ArrayList<Long> groups = new ArrayList<Long>();

		for(ItemGroup ig : mGroups)
			if(!ig.isExpanded())
				groups.add(ig.getId());

		return groups;
	}

	public ArrayList<ItemGroup> getGroups() {
		return mGroups;
	}

	public ItemGroup getGroup(long id) {
		for(ItemGroup ig : mGroups)
			if(ig.getId() == id)
				return ig;

		return null;
	}	

	public ItemGroup getOrAddGroup(int nHeaderStringId, long id, String orderByValue) {
		return getOrAddGroup(getContext().getString(nHeaderStringId), ItemGroup.HEADER_TYPE_REGULAR,  id, orderByValue);
	}	

	public ItemGroup getOrAddGroup(int nHeaderStringId, int nHeaderType, long id, String orderByValue) {
		return getOrAddGroup(getContext().getString(nHeaderStringId), nHeaderType,  id, orderByValue);
	}

	public ItemGroup getOrAddGroup(String sHeader, long id, String orderByValue) {
		return getOrAddGroup(sHeader, ItemGroup.HEADER_TYPE_REGULAR,  id, orderByValue);
	}

	/**
	 * An existing group with the id is returned unchanged, ignoring the header arguments and
	 * orderByValue; only a new group gets a default header.
	 */
	public ItemGroup getOrAddGroup(String sHeader, int nHeaderType, long id, String orderByValue) {
		ItemGroup ig = getGroup(id);
		if(ig == null) {
			ig = addGroup(id, orderByValue);
			ig.setDefaultHeader(sHeader, nHeaderType);
		}

		return ig;
	}

	/**
	 * Inserts before the first group whose order value is greater ignoring case, so equal values
	 * keep insertion order, and orderByValue must not be null. Example: with apple and cherry
	 * present, adding Banana compares apple (less), then cherry (greater), and lands at index 1.
	 * No check is made for an existing id.
	 */
	public ItemGroup addGroup(long id, String orderByValue) {
		boolean bAdded = false;
		ItemGroup ig = new ItemGroup(getContext(), id, orderByValue);

		for (int i = 0; i < mGroups.size(); i++) {
			if (mGroups.get(i).getOrderByValue().compareToIgnoreCase(orderByValue) > 0) {
				mGroups.add(i, ig);
				bAdded = true;
				break;
			}
		}
		
		if (!bAdded)
			mGroups.add(ig);
		
		return ig;
	}

	public TreeItem getItemByView(View v) {
		for(ItemGroup ig : mGroups) {
			TreeItem ti = getItemByView(ig.getItems(), v);
			if (ti != null)
				return ti;
		}

		return null;
	}

	/**
	 * Depth-first search that also looks inside collapsed nodes; returns the first node whose view
	 * is v by identity.
	 */
	private TreeItem getItemByView(ArrayList<TreeItem> items, View v) {
		for(TreeItem ti : items) {
			if (ti.getView() == v)
				return ti;
			
			TreeItem subItem = getItemByView(ti.getItems(), v);
			if (subItem != null)
				return subItem;
		}

		return null;
	}

	/**
	 * Only the model is cleared; the old rows stay on screen until commit(). The listener is told
	 * about an empty selection.
	 */
	public void reset() {
		mGroups.clear();
		mGroups.add(new ItemGroup(getContext(), ItemGroup.ID_DEFAULT, ""));

		onMultiselectChanged(null);
	}

	public void commit() {
		// Rebuilds the rows from the model. The scroll offset is taken before the children are
		// removed and restored afterwards. The empty view is added only when no group header and
		// no item row was added.
		final int nScroll = getScrollY();

		// Remove existing content.
		mRoot.removeAllViews();		

		// Add static header if defined.
		if(mHeaderView != null)
			mRoot.addView(mHeaderView);

		// Add each group header and item.
		for(ItemGroup ig : mGroups) {
			// Parents are assigned here, and header clicks, item clicks and header measuring all
			// depend on them.
			ig.setParent(this);

			if(ig.getHeaderView() != null) {
				mRoot.addView(ig.getHeaderView());
				mRoot.bringChildToFront(ig.getHeaderView());
			}

			if(ig.isExpanded())
				addItems(ig.getItems(), 0);

			// Moving the header behind its items makes it the later child, so it draws over the
			// rows when pinned. Headers still appear among the children in group order, which the
			// pinning scan relies on.
			if(ig.getHeaderView() != null)
				mRoot.bringChildToFront(ig.getHeaderView());
		}

		// Add "empty list" view if there are no items in the tree.
		if(mRoot.getChildCount() == (mHeaderView != null ? 1 : 0) && mEmptyView != null)
			mRoot.addView(mEmptyView);

		// Add static footer view if defined.
		if(mFooterView != null)
			mRoot.addView(mFooterView);

		// Notify the listener about the current selection.
		onMultiselectChanged(null);

		// Reset scroll position to where it was before new views were created.
		scrollTo(0, nScroll);

		// Trigger repositioning of "sticky" elements.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mRoot.requestLayout();
			}			
		}, 0);

		// The pinned header stays cleared until the posted layout finds it again.
		setFirstHeader(null);
	}

	/**
	 * Adds rows depth first and sets the indentation level on default views; children of collapsed
	 * nodes are skipped.
	 */
	private void addItems(ArrayList<TreeItem> vItems, int nLevel) {
		for(TreeItem item : vItems) {
			item.setParent(this);

			if(item.getDefaultView() != null)
				item.getDefaultView().setLevel(nLevel);

			mRoot.addView(item.getView());

			if(item.isExpanded())
				addItems(item.getItems(), nLevel+1);
		}
	}

	/**
	 * Only the top-level items of each group are checked; nested children and group headers are
	 * never included.
	 */
	public ArrayList<TreeItem> getMultiselection() {
		ArrayList<TreeItem> vSelection = new ArrayList<TreeItem>();
		for(ItemGroup ig : mGroups) {			
			for(TreeItem ti : ig.mItems) {
				if(ti.getView() instanceof TreeViewGroup.MultiselectTreeItemView && ((TreeViewGroup.MultiselectTreeItemView)ti.getView()).getMultiselected())
					vSelection.add(ti);
			}
		}

		return vSelection;
	}

	/**
	 * The view argument is not used; the whole selection is recomputed on each call.
	 */
	public void onMultiselectChanged(View v) {
		// Inform parent about selection events.
		if(mMultiselectListener != null)
			mMultiselectListener.onMultiselectChanged(getMultiselection());
	}
}
