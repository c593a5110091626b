/*
 * Base for task list views. Their state lives in a StatusFilterInfo holding a filter kind, a
 * status or lookup id, and a date. setStatusFilter is the single point that replaces this state.
 * It pushes the new state into the header label, the current day and the activity's layout, and
 * optionally reloads data. Both setCurrentDay and applySettings go through it. StatusFilterInfo
 * turns into a comma-separated "filter,status,date" string and parses back from one, and it builds
 * the localized header title.
 */
package net.ixsaza.pocketinformant.mainview;

import android.content.Context;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelTask;

abstract public class BaseMainViewTask extends BaseMainView {

    /**
     * Starts on the active-tasks filter, with zero status and zero date.
     */
    StatusFilterInfo mStatusFilter = new StatusFilterInfo(ModelTask.FILTER_ACTIVE, 0, 0);
    
    public BaseMainViewTask(Context context, MainDbInterface db, String sTag) {
        // The title is active only when the tablet setting is off.
        super(context, db, sTag, !Utils.isTabletSetting());
        mHeader.setLabel(context.getString(R.string.title_view_task));
    }

    public StatusFilterInfo getStatusFilter() {
        return mStatusFilter;
    }
    
    /**
     * The header label is rebuilt from the new filter before the current day and header are
     * refreshed. The layout is then told that this view changed. Data reloads only when bFillData
     * is true, so callers can copy filter state without a reload.
     */
    public void setStatusFilter(StatusFilterInfo statusFilter, boolean bFillData) {
        mStatusFilter = statusFilter;
        setMainHeaderLabel(mStatusFilter.toHeaderString(getContext(), mDb));
        updateCurrentDay(mStatusFilter.getDate());
        updateHeader();
        // StatusFilterInfo itself returns false from isDateFilter, so this branch runs only for a
        // subclass that overrides it.
        if (statusFilter.isDateFilter()) {
            MainActivity parent = (MainActivity)getContext();
            parent.setCurrentDay(statusFilter.getDate(), false);    
        }
        
        MainActivity parent = (MainActivity)getContext();
        parent.getLayout().viewUpdated(this);

        
        if (bFillData) {
            fillData();
        }
    }
    
    @Override
    public void applySettings(BaseMainView view) {
        // The other view's filter object is assigned as it is, so both views hold the same
        // instance; no data is reloaded here.
        super.applySettings(view);
        if (view instanceof BaseMainViewTask) {
            setStatusFilter(((BaseMainViewTask)view).getStatusFilter(), false);
        }
    }
    
    @Override
    public boolean supportsToggle() {
        return false;
    }
    
    @Override
    public int getOrientation() {
        return mPrefs.getOrientation("OrientationTask");
    }
    
    @Override
    public boolean isObservedTable(String sTable) {
        return sTable.equals("TableTask") ||
            sTable.equals("TableLookup");
    }
    
    @Override
    public void setCurrentDay(long lDay) {
        super.setCurrentDay(lDay);
        // A new filter keeps the filter kind and status but takes the new date and reloads data. A
        // view sharing the old object through applySettings is left unchanged.
        setStatusFilter(new StatusFilterInfo(mStatusFilter.getFilter(),
            mStatusFilter.getStatus(),
            lDay), true);
        postSetCurrentDay(lDay);
    }

    @Override
    public long getCurrentDay() {
        // The current day is stored as the filter's date, so it stays in step with
        // setStatusFilter.
        return mStatusFilter.getDate();
    }
    
    public static class StatusFilterInfo {
        int mFilter;
        long mStatus;
        long mDate;
        
        public StatusFilterInfo(int iFilter, long lStatus, long lDate) {
            mFilter = iFilter;
            mStatus = lStatus;
            mDate = lDate;
        }
        
        /**
         * Parses the form written by toString, for example "3,42,0". A null string or any field
         * count other than three leaves all three values at zero.
         */
        public StatusFilterInfo(String sStatusFilter) {
            if (sStatusFilter != null) {
                String[] vFields = sStatusFilter.split(",");
                if (vFields.length == 3) {
                    mFilter = Utils.strToInt(vFields[0]);
                    mStatus = Utils.strToLong(vFields[1]);
                    mDate = Utils.strToLong(vFields[2]);
                }
            }
        }
        
        public int getFilter() {
            return mFilter;
        }
        
        public long getStatus() {
            return mStatus;
        }
        
        public long getDate() {
            return mDate;
        }
        
        public void setDate(long lDate) {
            mDate = lDate;
        }
        
        public boolean isDateFilter() {
            return false;
        }
        
        public String toHeaderString(Context context, MainDbInterface db) {
            StringBuffer sb = new StringBuffer();
            
            // Context and project filters append the name of the lookup whose id is mStatus. If no
            // lookup is found, the label ends with a bare space. The actions filter indexes
            // LABELS_GTD_STATUS by mStatus. Any filter not listed yields an empty string.
            switch (mFilter) {
            case ModelTask.FILTER_OVERDUE:
                sb.append(context.getString(R.string.title_view_task_filter_overdue));
                break;
            case ModelTask.FILTER_STARRED:
                sb.append(context.getString(R.string.title_view_task_filter_starred));
                break;
            case ModelTask.FILTER_UNDATED:
                sb.append(context.getString(R.string.title_view_task_filter_undated));
                break;
            case ModelTask.FILTER_CONTEXTS:
                sb.append(context.getString(R.string.title_view_task_filter_context));
                sb.append(" ");
                ModelLookup lookContext = db.mTblLookup.get(mStatus);
                if (lookContext != null) {
                    sb.append(lookContext.getValue());
                }
                break;
            case ModelTask.FILTER_PROJECTS:
                sb.append(context.getString(R.string.title_view_task_filter_project));
                sb.append(" ");
                ModelLookup lookProject = db.mTblLookup.get(mStatus);
                if (lookProject != null) {
                    sb.append(lookProject.getValue());
                }
                break;       
            case ModelTask.FILTER_INBOX:
                sb.append(context.getString(R.string.title_view_task_filter_inbox));
                break;
            case ModelTask.FILTER_DUE_TODAY_TOMORROW:
                sb.append(context.getString(R.string.title_view_task_filter_due_today_tomorrow));
                break;
            case ModelTask.FILTER_IN_PROGRESS:
                sb.append(context.getString(R.string.title_view_task_filter_in_progress));
                break;
            case ModelTask.FILTER_ACTIONS:
                sb.append(context.getString(ModelTask.LABELS_GTD_STATUS[(int)mStatus]));
                break;
            case ModelTask.FILTER_COMPLETED_TODAY:
                sb.append(context.getString(R.string.title_view_task_filter_completed_today));
                break;
            case ModelTask.FILTER_COMPLETED:
                sb.append(context.getString(R.string.title_view_task_filter_completed));
                break;
            case ModelTask.FILTER_ACTIVE:
                sb.append(context.getString(R.string.title_view_task_filter_active));
                break;
            }
            
            return sb.toString();
        }
        
        @Override
        public String toString() {
            // This is the inverse of the string constructor; filter 3, status 42 and date 0
            // produce "3,42,0".
            StringBuffer sb = new StringBuffer();
            sb.append(mFilter);
            sb.append(",");
            sb.append(mStatus);
            sb.append(",");
            sb.append(mDate);
            return sb.toString();
        }
        
        
    }
}
