/*
 * Phone root layout holding a main view container, an optional view-selector toolbar, the progress
 * spinner and an optional menu button. setMainViewContainer rebuilds the children and picks the
 * toolbar side from the "ToolbarShowToolbar" preference and orientation; onMeasure gives the
 * container the space left after the toolbar, and onLayout places the children on the same split.
 * In both passes the toolbar is skipped when the orientation is portrait but height is not greater
 * than width.
 */
package net.ixsaza.pocketinformant.mainlayout;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.IconButton;
import net.ixsaza.pocketinformant.controls.drawable.SimpleBackgroundDrawable;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.mainview.ViewSelectorToolbar;

public class MainLayoutPhone extends BaseMainLayout {
    ViewSelectorToolbar mViewToolbar;
    ViewGroup mViewToolbarParent;
    View mMainViewContainer;
    IconButton mMenu;
    int mToolbarPosition; // 0 - no toolbar, 1 - top, 2 - bottom, 3 - left, 4 - right

    public MainLayoutPhone(Context context)
    {
        super(context);
        addView(mProgress);
		setBackgroundDrawable(new SimpleBackgroundDrawable(context, R.drawable.main_view_background));
    }

    public void setMainViewContainer(View container, BaseMainView view)
    {
        // Children are rebuilt from scratch each time, starting with no toolbar.
        removeAllViews();
        mToolbarPosition = ViewSelectorToolbar.TOOLBAR_HIDE;
        if (mPrefs.getBoolean("ToolbarShowToolbar"))
        {
            // Any non-portrait orientation puts a vertical toolbar on the right and portrait puts
            // a horizontal one at the bottom; top and left are never chosen by this method.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            {
                mToolbarPosition = ViewSelectorToolbar.TOOLBAR_RIGHT;
                mViewToolbarParent = new ViewSelectorToolbar.ViewSelectorParentVertical(getContext(), mToolbarPosition);
                addView(mViewToolbarParent);
                mViewToolbar = ((ViewSelectorToolbar.ViewSelectorParentVertical)mViewToolbarParent).mContainer;
            }
            else
            {
                mToolbarPosition = ViewSelectorToolbar.TOOLBAR_BOTTOM;
                mViewToolbarParent = new ViewSelectorToolbar.ViewSelectorParentHorizontal(getContext(), mToolbarPosition);
                addView(mViewToolbarParent);
                mViewToolbar = ((ViewSelectorToolbar.ViewSelectorParentHorizontal)mViewToolbarParent).mContainer;
            }
        }
        mMainViewContainer = container;

        if (mViewToolbar != null)
            mViewToolbar.initControls(view);

        // Add order is toolbar, container, spinner, then menu, so later children draw over earlier
        // ones; mProgress must be re-added because removeAllViews dropped it.
        addView(mMainViewContainer);
        addView(mProgress);
        if (mMenu != null)
            addView(mMenu);
    }


    @Override
    public int getMainViewX()
    {
        return mMainViewContainer.getLeft();
    }

    @Override
    public int getMainViewY()
    {
        return mMainViewContainer.getTop();
    }

    public void viewUpdated(BaseMainView view)
    {
    }

    public void saveState()
    {
        // Stores the toolbar scroll position under "LastToolbarScroll" when a toolbar exists.
        if (mViewToolbar != null)
            mPrefs.setInt("LastToolbarScroll", mViewToolbar.getScrollPosition());
    }

    public void setMainViewHelper(BaseMainView.MainViewHelper helper)
    {
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // maxWidth and maxHeight keep the full size for setMeasuredDimension, while width and
        // height are reduced by the toolbar.
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Example: a 600x600 area in portrait hides the toolbar; a 480x800 one keeps it.
        boolean showToolbar = true;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && height <= width)
            showToolbar = false;


        if (mToolbarPosition != ViewSelectorToolbar.TOOLBAR_HIDE && showToolbar) {
            mViewToolbarParent.measure(widthMeasureSpec, heightMeasureSpec);
        }
        // The spinner is always measured at exactly 32 scaled units square.
        mProgress.measure(MeasureSpec.makeMeasureSpec(Utils.scale(32), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.scale(32), MeasureSpec.EXACTLY));

        // Example: a bottom toolbar measured 60 high in a 480x800 area leaves the container
        // 480x740; a right one 64 wide in 800x480 leaves 736x480.
        if (mViewToolbarParent != null && showToolbar) {
            if (mToolbarPosition == ViewSelectorToolbar.TOOLBAR_TOP || mToolbarPosition == ViewSelectorToolbar.TOOLBAR_BOTTOM)
                height -= mViewToolbar.getMeasuredHeight();
            else if (mToolbarPosition == ViewSelectorToolbar.TOOLBAR_LEFT || mToolbarPosition == ViewSelectorToolbar.TOOLBAR_RIGHT)
                width -= mViewToolbar.getMeasuredWidth();
        }

        // The container is forced to exactly the remaining size.
        mMainViewContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        if (mMenu != null)
            measureChild(mMenu, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(maxWidth, maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // width and height shrink and xpos and ypos move as the toolbar is placed, ending as the
        // container's rectangle.
        int height = b - t;
        int width = r - l;

        int xpos = 0, ypos = 0;

        // The spinner sits at fixed scaled offsets 5 and 4 from the top-left corner, drawn above
        // the container.
        mProgress.layout(
                Utils.scale(5),
                Utils.scale(4),
                Utils.scale(5) + mProgress.getMeasuredWidth(),
                Utils.scale(4) + mProgress.getMeasuredHeight());


        boolean showToolbar = true;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && height <= width)
            showToolbar = false;

        // Left and top toolbars are placed before the container and shift its origin; right and
        // bottom ones only reduce its size here and are placed after it.
        if (mViewToolbarParent != null && showToolbar) {
            if (mToolbarPosition == ViewSelectorToolbar.TOOLBAR_LEFT) {
                mViewToolbarParent.layout(xpos, ypos, mViewToolbar.getMeasuredWidth() + xpos, b - t);
                width -= mViewToolbarParent.getMeasuredWidth();
                xpos += mViewToolbarParent.getMeasuredWidth();
            } else if (mToolbarPosition == ViewSelectorToolbar.TOOLBAR_RIGHT) {
                width -= mViewToolbarParent.getMeasuredWidth();
            } else if (mToolbarPosition == ViewSelectorToolbar.TOOLBAR_TOP) {
                mViewToolbarParent.layout(xpos, ypos, r - l, mViewToolbar.getMeasuredHeight() + ypos);
                height -= mViewToolbarParent.getMeasuredHeight();
                ypos += mViewToolbarParent.getMeasuredHeight();
            }

            if (mToolbarPosition == ViewSelectorToolbar.TOOLBAR_BOTTOM)
                height -= mViewToolbarParent.getMeasuredHeight();
        }

        // Example: 800x480 with a 64-wide right toolbar gives the container 0,0 to 736,480 and the
        // toolbar 736,0 to 800,480.
        mMainViewContainer.layout(xpos, ypos, xpos + width, ypos + height);

        ypos += height;

        if (mViewToolbarParent != null && showToolbar)
        {
            if (mToolbarPosition == ViewSelectorToolbar.TOOLBAR_BOTTOM)
                mViewToolbarParent.layout(xpos, ypos, r - l, ypos + mViewToolbarParent.getMeasuredHeight());
            else if (mToolbarPosition == ViewSelectorToolbar.TOOLBAR_RIGHT)
            {
                xpos += width;
                mViewToolbarParent.layout(xpos, 0, xpos + mViewToolbarParent.getMeasuredWidth(), b - t);
            }
        }

        // The menu button is pinned to the bottom-right corner at its measured size.
        if (mMenu != null)
            mMenu.layout(r - l - mMenu.getMeasuredWidth(), b-t-mMenu.getMeasuredHeight(), r - l, b-t);
    }
}
