/*
 * Abstract root ViewGroup for the main screen: it loads preferences and creates an indeterminate
 * progress spinner, hidden with GONE until showProgress(true). Subclasses add mProgress as a
 * child, place the main view container and report its position.
 */
package net.ixsaza.pocketinformant.mainlayout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public abstract class BaseMainLayout extends ViewGroup {

    ProgressBar mProgress;
    AppPreferences mPrefs;

    public BaseMainLayout(Context context)
    {
        super(context);
        mPrefs = new AppPreferences(context, false);
        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(View.GONE);
    }

    public abstract void setMainViewContainer(View container, BaseMainView view);
    public abstract void setMainViewHelper(BaseMainView.MainViewHelper helper);
    public abstract int getMainViewX();
    public abstract int getMainViewY();
    public abstract void viewUpdated(BaseMainView view);
    public void showProgress(boolean b)
    {
        mProgress.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing here; subclasses override it to persist layout state.
     */
    public void saveState() {

    }
}
