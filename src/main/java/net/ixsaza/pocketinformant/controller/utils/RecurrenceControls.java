/*
 * Builds an expandable Android form for editing a repeat pattern and turns its settings into a
 * ModelRecur and back. load() fills the selectors from a pattern, or collapses the section when
 * there is none. getRecurModel() reads the selectors back into a new pattern made by the parent
 * model, and isModified() compares that result with the loaded one. The type and end-type
 * selectors use their selected index directly as the ModelRecur type and end-type constants.
 * Parallel value vectors map each selector index to the stored number. refreshControlsVisibility()
 * shows only the rows that the current type and end type use, and the inner WeekdayMaskView edits
 * the weekly day mask as a row of toggle cells.
 */
package net.ixsaza.pocketinformant.controller.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.controls.ButtonSpinner;
import net.ixsaza.pocketinformant.controls.dialog.LabelEntryDialog;
import net.ixsaza.pocketinformant.controls.dialog.MonthGridDatePickerDialog;
import net.ixsaza.pocketinformant.controls.drawable.FrameDrawable;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * Vertical layout holding a header, the type and interval row, one row per type, the end row, any
 * extra controls and a closing separator, in that order.
 */
public class RecurrenceControls extends LinearLayout {
    
    // Control handles.
    ButtonSpinner   mTypeSelector, 
                    mIntervalSelector,
                    mMonthlyDaySelector, 
                    mYearlyDaySelector, 
                    mInstanceOrderSelector,  
                    mInstanceWeekdaySelector,
                    mYearlyMonthSelector,  
                    mYearNthMonthSelector, 
                    mEndTypeSelector, 
                    mEndsAfterSelector;
    /**
     * Horizontal rows that group two or three selectors so they can be shown or hidden as one
     * unit.
     */
    LinearLayout    mTypeIntervalSelector,              // Type and interval of measurement
                    mInstanceOrderWeekdaySelector,      // Nth weekday of the month
                    mEndSelector,
                    mYearlyDayMonthSelector;            // Date of the year (date+month)
    /**
     * Its image shows minus while the section is expanded and plus while it is collapsed.
     */
    ImageButton     mHeaderButton;                      // Header expand/collapse button
    /**
     * Seven toggle cells whose active set forms the weekly day mask.
     */
    WeekdayMaskView mWeekdayMask;
    /**
     * Its text shows mEndDate; a click opens a date picker that writes the date back through
     * setEndsOnDate.
     */
    Button          mEndsOnDateSelector; 
    
    // Values asigned to the selectors
    Vector<Integer>     mIntervalValues, mDayValues, mInstanceOrderValues, mWeekdayMasks, mMonthValues, mEndsAfterValues;
    
    // Data
    BaseModel     mParent;
    /**
     * Pattern given to load, or null; isModified compares the rebuilt pattern against it.
     */
    ModelRecur    mModel;
    /**
     * Views added through addExtraControl; they follow the section's expanded state.
     */
    Vector<View>  mExtraControls;
    /**
     * mStartDate is the lower bound for the end-date picker and the base for the default end date,
     * which is one month later. mEndDate backs the end-date button.
     */
    long          mEndDate, mStartDate;
    /**
     * True when the section is expanded; only then does getRecurModel build a pattern.
     */
    boolean       mRecurPresent;
    /**
     * Created before the weekday view, whose cells read their colours from it.
     */
    AppPreferences mPrefs;
    
    
    public RecurrenceControls(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        
        // Starts collapsed with today as the start date until load or setToParentDate supplies
        // real values.
        mRecurPresent = false;
        mStartDate = Utils.getToday();
        mPrefs = new AppPreferences(context, false);
        mExtraControls = new Vector<View>(); 
        
        // Recurrence header, button + label 
        BaseController.ModelFieldEditHeaderView header = new BaseController.ModelFieldEditHeaderView(getContext(), R.string.label_event_recur, Utils.scale(40));
        // Kept so refreshControlsVisibility can swap its plus and minus image.
        mHeaderButton = header.getButton();
        header.getButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling only flips the flag; the selectors keep their values, so collapsing and
                // expanding again restores the same settings.
                mRecurPresent = !mRecurPresent;
                refreshControlsVisibility();
            }
        });
        addView(header);
        
        // Type and interval selector
        mTypeIntervalSelector = new LinearLayout(context);
        mTypeIntervalSelector.setOrientation(LinearLayout.HORIZONTAL);
        // Selector positions follow ModelRecur.getTypeLabels, so position N must equal the type
        // constant N used throughout this class.
        mTypeSelector = new ButtonSpinner(context, ModelRecur.getTypeLabels());
        mTypeSelector.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        mTypeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any type change resets the interval to 1 and rebuilds the interval labels, so
                // the unit word (day, week, month, year) matches the new type.
                setInterval(1);
                refreshControlsVisibility();
            }
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
        mTypeIntervalSelector.addView(mTypeSelector);
        // Options are filled later by setInterval, which rebuilds them whenever the type or value
        // changes.
        mIntervalSelector = new ButtonSpinner(context, null);
        mIntervalSelector.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        mIntervalSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The last option is the "custom" entry. Choosing it resets the selection to index
                // 0, so the stored index always points into mIntervalValues, and then asks for a
                // number.
                if (((ButtonSpinner)view).getSelectedItem().equals(
                        getContext().getString(R.string.label_custom)) ) {
                    ((ButtonSpinner)view).setSelectedIndex(0);
                    new LabelEntryDialog(getContext(), R.string.title_value_selector, "1", 0, 2, new LabelEntryDialog.OnTextChangedListener() {
                        public void textChanged(String newVal) {
                            // An empty or null entry leaves the interval unchanged. Otherwise
                            // setInterval rebuilds the list, adding the typed value when it lies
                            // outside 1 to 10.
                            if (newVal != null && newVal.length() != 0)
                                setInterval( Utils.strToInt(newVal) );
                        }
                    }).show();
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
        mTypeIntervalSelector.addView(mIntervalSelector);
        addView(mTypeIntervalSelector);

        // Weekday mask view
        mWeekdayMask = new WeekdayMaskView(context);
        addView(mWeekdayMask);
        
        // Monthly and yearly number selectors
        Vector<CharSequence> vTextDays = new Vector<CharSequence>();
        // Long labels feed the monthly selector and short labels feed the yearly day selector.
        // mDayValues holds 1..31, so index i stands for day i+1.
        Vector<CharSequence> vTextMDays = new Vector<CharSequence>();
        mDayValues = new Vector<Integer>();
        for (int i = 1; i <= 31; ++i) { 
            vTextDays.add(String.format(context.getString(R.string.label_recurrence_month_day_long_template), Utils.intToNumberStr(context, i)));
            vTextMDays.add(String.format(context.getString(R.string.label_recurrence_month_day_short_template), Utils.intToNumberStr(context, i)));
            mDayValues.add(i);
        }
        mMonthlyDaySelector = new ButtonSpinner(context, null);
        mMonthlyDaySelector.setOptions(vTextDays);
        mMonthlyDaySelector.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mMonthlyDaySelector);
        
        // No layout params or addView here; this selector goes into the yearly day and month row
        // built further down.
        mYearlyDaySelector = new ButtonSpinner(context, null);
        mYearlyDaySelector.setOptions(vTextMDays);
        
        // Nth order of month day selector
        mInstanceOrderValues = new Vector<Integer>();
        // Values 1 to 6 line up one-to-one with the six order labels built below, so value 6 pairs
        // with the "last" label.
        mInstanceOrderValues.add(1);
        mInstanceOrderValues.add(2);
        mInstanceOrderValues.add(3);
        mInstanceOrderValues.add(4);
        mInstanceOrderValues.add(5);
        mInstanceOrderValues.add(6);
        
        Vector<CharSequence> vTextOrder = new Vector<CharSequence>();
        int[] aResIDs = { R.string.label_recur_instance_first, R.string.label_recur_instance_second,
                          R.string.label_recur_instance_third, R.string.label_recur_instance_fourth,
                          R.string.label_recur_instance_fifth, R.string.label_recur_instance_last };
        for (int i = 0; i < aResIDs.length; ++i) {
            vTextOrder.add(String.format(context.getString(R.string.label_recur_instance_template),
                                         context.getString(aResIDs[i])));
        }
        mInstanceOrderSelector = new ButtonSpinner(context, null);
        mInstanceOrderSelector.setOptions(vTextOrder);
        mInstanceOrderSelector.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        
        // Nth weekday of the month selector
        mWeekdayMasks = new Vector<Integer>();
        // Index i of this vector is the mask for label i of mInstanceWeekdaySelector. The first
        // entry goes with the plain "day" label, and the next two go with the weekday and weekend
        // labels.
        mWeekdayMasks.add(127);
        mWeekdayMasks.add(ModelRecur.DAY_WEEKDAY);
        mWeekdayMasks.add(ModelRecur.DAY_WEEKEND);
        mWeekdayMasks.add(ModelRecur.DAY_SUNDAY);
        mWeekdayMasks.add(ModelRecur.DAY_MONDAY);
        mWeekdayMasks.add(ModelRecur.DAY_TUESDAY);
        mWeekdayMasks.add(ModelRecur.DAY_WEDNESDAY);
        mWeekdayMasks.add(ModelRecur.DAY_THURSDAY);
        mWeekdayMasks.add(ModelRecur.DAY_FRIDAY);
        mWeekdayMasks.add(ModelRecur.DAY_SATURDAY);
        mInstanceWeekdaySelector = new ButtonSpinner(context, new int[] { R.string.label_weekday_day, R.string.label_weekday_weekday,
                                                                              R.string.label_weekday_weekend_day, R.string.label_weekday_sunday,
                                                                              R.string.label_weekday_monday, R.string.label_weekday_tuesday,
                                                                              R.string.label_weekday_wednesday, R.string.label_weekday_thursday,
                                                                              R.string.label_weekday_friday, R.string.label_weekday_saturday });
        mInstanceWeekdaySelector.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        
        //   Control is consisted of order and weekday subcontrols
        mInstanceOrderWeekdaySelector = new LinearLayout(context);
        mInstanceOrderWeekdaySelector.setOrientation(LinearLayout.HORIZONTAL);
        mInstanceOrderWeekdaySelector.addView(mInstanceOrderSelector);
        mInstanceOrderWeekdaySelector.addView(mInstanceWeekdaySelector);
        addView(mInstanceOrderWeekdaySelector);

        // Month of the year selectors (Sep 19-th, 2nd Sunday of November)
        Vector<CharSequence> vTextMonths = new Vector<CharSequence>();
        mMonthValues = new Vector<Integer>();
        // Each pair holds a label resource and a java.util.Calendar month constant. January is 0
        // there, so the selector index equals the Calendar month.
        int[][] aMonths = new int[][] {     {R.string.label_month_january, Calendar.JANUARY},
                                            {R.string.label_month_february, Calendar.FEBRUARY},
                                            {R.string.label_month_march, Calendar.MARCH},
                                            {R.string.label_month_april, Calendar.APRIL},
                                            {R.string.label_month_may, Calendar.MAY},
                                            {R.string.label_month_june, Calendar.JUNE},
                                            {R.string.label_month_july, Calendar.JULY},
                                            {R.string.label_month_august, Calendar.AUGUST},
                                            {R.string.label_month_september, Calendar.SEPTEMBER},
                                            {R.string.label_month_october, Calendar.OCTOBER},
                                            {R.string.label_month_november, Calendar.NOVEMBER},
                                            {R.string.label_month_december, Calendar.DECEMBER} };
        for (int i = 0; i < aMonths.length; ++i) {
            vTextMonths.add(String.format(context.getString(R.string.label_recur_month_template), context.getString(aMonths[i][0])));
            mMonthValues.add(aMonths[i][1]);
        }

        mYearlyMonthSelector = new ButtonSpinner(context, null);
        mYearlyMonthSelector.setOptions(vTextMonths);
        // Both yearly modes share the same month labels and mMonthValues, but each keeps its own
        // selection.
        mYearNthMonthSelector = new ButtonSpinner(context, null);
        mYearNthMonthSelector.setOptions(vTextMonths);
        mYearNthMonthSelector.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mYearNthMonthSelector);
        
        // Yearly date is consisted of month and date
        mYearlyDaySelector.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        mYearlyMonthSelector.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        mYearlyDayMonthSelector = new LinearLayout(context);
        mYearlyDayMonthSelector.setOrientation(LinearLayout.HORIZONTAL);
        mYearlyDayMonthSelector.addView(mYearlyDaySelector);
        mYearlyDayMonthSelector.addView(mYearlyMonthSelector);
        addView(mYearlyDayMonthSelector);
        
        // Ends options subcontrol
        mEndTypeSelector = new ButtonSpinner(context, new int[] { R.string.label_recur_ends_never, R.string.label_recur_ends_on_date, R.string.label_recur_ends_after_number });
        mEndTypeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing an end type always refills that type's default, either 10 occurrences
                // or one month after the start, replacing any earlier value.
                if (position == ModelRecur.PATTERN_END_TYPE_OCCURRENCES)
                    setEndsAfter(10);
                else if (position == ModelRecur.PATTERN_END_TYPE_DATE)
                    setEndsOnDate(Utils.addMonthToDate(mStartDate));
                refreshControlsVisibility();
            }
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
        mEndTypeSelector.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        mEndsAfterSelector = new ButtonSpinner(context, null);
        mEndsAfterSelector.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        // Same custom-entry flow as the interval selector, but setEndsAfter rebuilds the
        // occurrence list.
        mEndsAfterSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (((ButtonSpinner)view).getSelectedItem().equals(
                        getContext().getString(R.string.label_custom))) {
                    ((ButtonSpinner)view).setSelectedIndex(0);
                    new LabelEntryDialog(getContext(), R.string.title_value_selector, "1", 0, 2, new LabelEntryDialog.OnTextChangedListener() {
                        public void textChanged(String newVal) {
                            if (newVal != null && newVal.length() != 0)
                                setEndsAfter( Utils.strToInt(newVal) );
                        }
                    }).show();
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
        mEndsOnDateSelector = new Button(context);
        mEndsOnDateSelector.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MonthGridDatePickerDialog dlg = new MonthGridDatePickerDialog(getContext(), new MonthGridDatePickerDialog.OnDateChangedListener() {
                    public void dateChanged(long newDate) {
                        // Clamps the picked date so the end date is never earlier than the pattern
                        // start; the picker opens on the current end date.
                        if (newDate < mStartDate)
                            newDate = mStartDate;
                        setEndsOnDate(newDate);
                    }
                }, mEndDate);
                dlg.show();
            }
        });
        mEndsOnDateSelector.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        
        //  Ends options is consisted of all sub components.
        mEndSelector = new LinearLayout(context);
        mEndSelector.setOrientation(LinearLayout.HORIZONTAL);
        mEndSelector.addView(mEndTypeSelector);
        mEndSelector.addView(mEndsAfterSelector);
        mEndSelector.addView(mEndsOnDateSelector);
        addView(mEndSelector);
        
        // Defaults are daily, every 1, the first order entry with the first weekday entry, and
        // never ending. The section stays collapsed until load or the header button expands it.
        mTypeSelector.setSelectedIndex(ModelRecur.TYPE_DAILY);
        setInterval(1);
        mInstanceOrderSelector.setSelectedIndex(0);
        mInstanceWeekdaySelector.setSelectedIndex(0);
        mEndTypeSelector.setSelectedIndex(ModelRecur.PATTERN_END_TYPE_NEVER);

        // The separator is added last, and addExtraControl relies on it being the final child.
        addView(Utils.getSeparatorView(context));
    }
    
   
    /**
     * Add additional controls to the recurrence details view
     * @param view to add
     */
    public void addExtraControl(View view) {
        // Inserted at getChildCount()-1, before the separator, so the separator stays at the
        // bottom whatever the number of extra controls.
        addView(view, getChildCount()-1);
        mExtraControls.add(view);
    }
    
    
    /**
     * Set matching values to the parent date
     */
    public void setToParentDate(long lDate) {
        // Matches every type-specific selector to a new parent date without touching the type,
        // interval or end type. It also resets the end date and occurrence count.
        mStartDate = lDate;
        int nWeekday = Utils.dateToDayOfTheWeek(lDate);
        int weekdayMask = ModelRecur.weekdayToMask(nWeekday);
        // The mask is replaced by the single day only when it does not already include that day.
        // For example, a mask of Monday and Wednesday stays as it is for a Wednesday date.
        if ((mWeekdayMask.getWeekdayMask() & weekdayMask) != weekdayMask) 
            mWeekdayMask.setWeekdayMask(weekdayMask);
        int nMDay = Utils.dateToDayOfTheMonth(lDate);
        setMonthDay(mMonthlyDaySelector, nMDay);
        setMonthDay(mYearlyDaySelector, nMDay);
        
        long lFirstMonthDay = Utils.getDayOfMonth(lDate, 1);
        // Last day of the date's month, worked out as the first day of the next month minus one
        // day.
        long lLastMonthDay = Utils.addDays(Utils.addMonthToDate(lFirstMonthDay), -1);
        // Tries instances 1 to 5 and uses the first one whose checkNthWeek result, searching from
        // the day before, is the date itself. If none matches, the order and weekday selectors
        // stay as they were.
        for (int iInstance = 1; iInstance <= 5; ++iInstance) {
            long lCurDate = ModelRecur.checkNthWeek(lFirstMonthDay, lLastMonthDay, lDate-1, weekdayMask, iInstance);
            if (lCurDate == lDate) {
                setInstance(mInstanceOrderSelector, iInstance);
                int selectedMask = 0;
                // A selection outside the mask list counts as mask 0, which forces the weekday
                // selector onto the date's own day.
                if (mInstanceWeekdaySelector.getSelectedIndex() >= 0 && mInstanceWeekdaySelector.getSelectedIndex() < mWeekdayMasks.size())
                    selectedMask = mWeekdayMasks.elementAt(mInstanceWeekdaySelector.getSelectedIndex());
                // Keeps a broader choice such as weekday or weekend when it already covers the
                // date's day; otherwise it switches to that single day.
                if ((selectedMask & weekdayMask) != weekdayMask)
                    setInstanceWeekday(mInstanceWeekdaySelector, weekdayMask);
                break;
            }
        }
        setMonth(mYearlyMonthSelector, Utils.dateToMonth(lDate));
        setMonth(mYearNthMonthSelector, Utils.dateToMonth(lDate));
        // Overwrites any earlier end choices with the defaults: one month after the new date, and
        // 10 occurrences.
        setEndsOnDate(Utils.addMonthToDate(lDate));
        setEndsAfter(10);
    }

    
    /**
     * Refresh controls state
     */
    private void refreshControlsVisibility() {
        // Set the image for the header view.
        mHeaderButton.setImageResource(mRecurPresent ? R.drawable.button_minus :  R.drawable.button_plus );
        
        // Type and interval.
        mTypeIntervalSelector.setVisibility(mRecurPresent ? VISIBLE : GONE);
        
        // Weekday mask (weekly).
        mWeekdayMask.setVisibility(mRecurPresent && (mTypeSelector.getSelectedIndex() == ModelRecur.TYPE_WEEKLY) ? VISIBLE : GONE);
        
        // Day of the month.
        mMonthlyDaySelector.setVisibility(mRecurPresent && (mTypeSelector.getSelectedIndex() == ModelRecur.TYPE_MONTHLY) ? VISIBLE : GONE);
        // TYPE_YEAR_NTH (yearly, nth weekday) shows both this order/weekday row and the month
        // selector below.
        mInstanceOrderWeekdaySelector.setVisibility(mRecurPresent && (
                (mTypeSelector.getSelectedIndex() == ModelRecur.TYPE_MONTH_NTH) ||
                (mTypeSelector.getSelectedIndex() == ModelRecur.TYPE_YEAR_NTH)) ? VISIBLE : GONE);
        // Each row is visible only when the section is expanded and the selected type uses it, so
        // at most the rows of one type show at a time.
        mYearlyDayMonthSelector.setVisibility(mRecurPresent && (mTypeSelector.getSelectedIndex() == ModelRecur.TYPE_YEARLY) ? VISIBLE : GONE);
        mYearNthMonthSelector.setVisibility(mRecurPresent && (mTypeSelector.getSelectedIndex() == ModelRecur.TYPE_YEAR_NTH) ? VISIBLE : GONE);
        
        // End options.
        mEndTypeSelector.setVisibility(mRecurPresent ? VISIBLE : GONE);
        // Of the two end-value controls, only the one matching the selected end type is shown;
        // with "never" both are hidden.
        mEndsAfterSelector.setVisibility(mRecurPresent && (mEndTypeSelector.getSelectedIndex() == ModelRecur.PATTERN_END_TYPE_OCCURRENCES) ? VISIBLE : GONE);
        mEndsOnDateSelector.setVisibility(mRecurPresent && (mEndTypeSelector.getSelectedIndex() == ModelRecur.PATTERN_END_TYPE_DATE) ? VISIBLE : GONE);
        
        // Extra controls.
        for (View view : mExtraControls) {
            view.setVisibility(mRecurPresent ? VISIBLE : GONE);
        }
    }

    
    /**
     * Load recurrence information
     * @param parent - recurrence parent (Task or an Event)
     * @param model - recurrence pattern.
     */
    public void load(BaseModel parent, ModelRecur model) {
        // mParent is stored even when the model is null, because getRecurModel calls createPattern
        // on it once the user expands the section. load must therefore run before a pattern is
        // read.
        mParent = parent;
        mModel = model;
        if (mModel == null) {
            // A null pattern only collapses the section. The selectors keep their earlier values,
            // which will show if the user expands it again.
            mRecurPresent = false;
        } else {
            mRecurPresent = true;
            mStartDate = mModel.getPatternDateStart();

            // Both end defaults are filled first, so the end type that the pattern does not use
            // still has a sensible value if the user switches to it.
            setEndsOnDate(Utils.addMonthToDate(mStartDate));
            setEndsAfter(10);
            // The stored type is used directly as the selector index, and setInterval then labels
            // the interval for that type.
            mTypeSelector.setSelectedIndex(mModel.getType());
            setInterval(mModel.getInterval());
            switch (mModel.getType()) {
            case ModelRecur.TYPE_MONTHLY: // monthly
                setMonthDay(mMonthlyDaySelector, model.getDayOfMonth());
                break;
            
            // Falls through on purpose: the yearly nth-weekday type sets its month here, then
            // shares the instance and weekday loading with TYPE_MONTH_NTH.
            case ModelRecur.TYPE_YEAR_NTH: // yearly, nth weekday
                setMonth(mYearNthMonthSelector, model.getMonthOfYear());
            case ModelRecur.TYPE_MONTH_NTH: // monthly, nth weekday
                setInstance(mInstanceOrderSelector, model.getInstance());
                setInstanceWeekday(mInstanceWeekdaySelector, model.getDayOfWeekMask());
                break;
            
            case ModelRecur.TYPE_WEEKLY: // weekly
                mWeekdayMask.setWeekdayMask(model.getDayOfWeekMask());
                break;
            
            case ModelRecur.TYPE_YEARLY: // yearly, date
                setMonthDay(mYearlyDaySelector, model.getDayOfMonth());
                setMonth(mYearlyMonthSelector, model.getMonthOfYear());
                break;
            }
            // The end-type constant doubles as the selector index, the same mapping getRecurModel
            // uses to read it back.
            mEndTypeSelector.setSelectedIndex(mModel.getPatternEndType());
            switch (mModel.getPatternEndType()) { 
            case ModelRecur.PATTERN_END_TYPE_DATE: // ends on date
                setEndsOnDate(mModel.getPatternDateEnd());
                break;
            
            case ModelRecur.PATTERN_END_TYPE_OCCURRENCES: // ends after occurrences
                setEndsAfter(mModel.getOccurrences());
                break;
            }
            
        }
        refreshControlsVisibility();
    }
    
    /**
     * Get label for interval selector field based on current recurrence type and interval.
     */
    private String getIntervalLabel(int interval) {
        // Zero means no resource; a type outside the known cases yields an empty label.
        int titleIDSin = 0, titleIDPl = 0;
        switch (mTypeSelector.getSelectedIndex()) {
        case ModelRecur.TYPE_DAILY:
            titleIDSin = R.string.label_every_day;
            titleIDPl = R.string.label_every_nth_day;
            break;
        case ModelRecur.TYPE_WEEKLY:
            titleIDSin = R.string.label_every_week;
            titleIDPl = R.string.label_every_nth_week;
            break;
        case ModelRecur.TYPE_MONTHLY:
        case ModelRecur.TYPE_MONTH_NTH:
            titleIDSin = R.string.label_every_month;
            titleIDPl = R.string.label_every_nth_month;
            break;
        case ModelRecur.TYPE_YEARLY:
        case ModelRecur.TYPE_YEAR_NTH:
            titleIDSin = R.string.label_every_year;
            titleIDPl = R.string.label_every_nth_year;
            break;
        }
        // Interval 1 uses the singular resource and other values use the formatted plural. For
        // example, 3 while weekly gives label_every_nth_week formatted with 3.
        if (interval == 1) {
            return titleIDSin == 0 ? "" : getContext().getString(titleIDSin);
        } else {
            return titleIDPl == 0 ? "" : String.format(getContext().getString(titleIDPl), interval);
        }
    }
    
    /**
     * Set interval value
     */
    private void setInterval(int value) {
        // Options are 1 to 10, then the requested value when it lies outside that range, then
        // "custom". For example, value 15 gives 1..10 at indices 0..9, 15 at index 10 and custom
        // at index 11.
        Vector<CharSequence> vIntervalLabels = new Vector<CharSequence>();
        // Rebuilt on every call so the value list stays parallel to the labels; "custom" has no
        // value entry.
        mIntervalValues = new Vector<Integer>();
        int iIndex = -1;
        for (int i = 1; i <= 10; ++i) {
            vIntervalLabels.add(getIntervalLabel(i));
            mIntervalValues.add(i);
            if (i == value)
                iIndex = i-1;
        }
        if (iIndex == -1) {
            vIntervalLabels.add(getIntervalLabel(value));
            mIntervalValues.add(value);
            iIndex = vIntervalLabels.size()-1;
        }
        vIntervalLabels.add(getContext().getString(R.string.label_custom));
        
        mIntervalSelector.setOptions(vIntervalLabels);
        mIntervalSelector.setSelectedIndex(iIndex);
    }

    /**
     * Returns individual end option item label 
     */
    private String getOccurLabel(int interval) {
        if (interval == 1) {
            return getContext().getString(R.string.label_after_1_occurrence);
        } else {
            return String.format(getContext().getString(R.string.label_after_n_occurrences), interval);
        }
    }
    
    /**
     * Set ends after occurrences interval values 
     */
    private void setEndsAfter(int value) {
        // The preset range is 2 to 10, so index i stands for i+2. A value of 1, or one above 10,
        // is appended after the presets and selected, and "custom" always comes last.
        Vector<CharSequence> vOccurLabels = new Vector<CharSequence>();
        mEndsAfterValues = new Vector<Integer>();
        int iIndex = -1;
        // For example, value 10 selects index 8, while value 25 is appended at index 9 with custom
        // at index 10.
        for (int i = 2; i <= 10; ++i) {
            vOccurLabels.add(getOccurLabel(i));
            mEndsAfterValues.add(i);
            if (i == value)
                iIndex = i-2;
        }
        if (iIndex == -1) {
            vOccurLabels.add(getOccurLabel(value));
            mEndsAfterValues.add(value);
            iIndex = vOccurLabels.size()-1;
        }
        vOccurLabels.add(getContext().getString(R.string.label_custom));

        mEndsAfterSelector.setOptions(vOccurLabels);
        mEndsAfterSelector.setSelectedIndex(iIndex);
    }
    
    /**
     * Set selector to the specific day of the month.
     */
    private void setMonthDay(ButtonSpinner control, int day) {
        // Linear search of mDayValues. A day that is not listed, such as 0 or 32, leaves the
        // selection unchanged.
        int i = 0;
        for (int curDay : mDayValues) {
            if (curDay == day) {
                control.setSelectedIndex(i);
                break;
            }
            ++i;
        }
    }

    /**
     * Set month selector to the specific month.
     */
    private void setMonth(ButtonSpinner control, int month) {
        // Matches against the Calendar month constants in mMonthValues; a month that is not found
        // leaves the selection unchanged.
        int i = 0;
        for (int curMonth : mMonthValues) {
            if (curMonth == month) {
                control.setSelectedIndex(i);
                break;
            }
            ++i;
        }
    }

    
    /**
     * Set selector to the specific weekday mask.
     */
    private void setInstanceWeekday(ButtonSpinner control, int weekdayMask) {
        // Needs an exact match with one of the listed masks. A combined mask that is not in
        // mWeekdayMasks leaves the selection unchanged.
        int i = 0;
        for (int curMask : mWeekdayMasks) {
            if (curMask == weekdayMask) {
                control.setSelectedIndex(i);
                break;
            }
            ++i;
        }
    }
    
    /**
     * Set selector to the specific instance.
     */
    private void setInstance(ButtonSpinner control, int instance) {
        // Instances outside 1..6 leave the selection unchanged.
        int i = 0;
        for (int curInstance : mInstanceOrderValues) {
            if (curInstance == instance) {
                control.setSelectedIndex(i);
                break;
            }
            ++i;
        }
    }

    
    /**
     * Set text of the ends on date button.
     */
    private void setEndsOnDate(long date) {
        // Stores the date used by getRecurModel and shows it on the button as weekday, date and
        // year text.
        mEndDate = date;
        mEndsOnDateSelector.setText(Utils.dateToWeekDayYearStr(mEndDate));
    }

    /**
     * Has recurrence pattern been modified by the user?
     */
    public boolean isModified() {
        // Builds a fresh pattern from the controls and compares it with the one passed to load.
        boolean bModified = false;
        ModelRecur curRecur = getRecurModel();
        // Presence differs when a pattern was added or removed, which always counts as a change.
        // When both are null there is no change.
        if ((mModel == null) != (curRecur == null)) {
            bModified = true;
        } else {
            // When both exist, equality is left to ModelRecur.equals.
            if (curRecur != null && !curRecur.equals(mModel))
                bModified = true;
        }
        return bModified;
    }
    
    /**
     * Get recurrence pattern from the recurrence controls
     */
    public ModelRecur getRecurModel() {
        // Stays null while the section is collapsed, so a collapsed section means no repeat
        // pattern.
        ModelRecur model = null;
        if (mRecurPresent) {
            model = mParent.createPattern();
            model.setType(mTypeSelector.getSelectedIndex());
            // Reads the value at the selected index of each parallel vector. The custom listeners
            // reset to index 0 before opening their dialogs, so the custom slot's index is never
            // read here.
            model.setInterval(mIntervalValues.elementAt(mIntervalSelector.getSelectedIndex()));
            // Only the fields of the selected type are set; the other selectors' values are
            // ignored.
            switch (mTypeSelector.getSelectedIndex()) {
            case ModelRecur.TYPE_MONTHLY: // monthly
                model.setDayOfMonth(mDayValues.elementAt(mMonthlyDaySelector.getSelectedIndex()));
                break;

            // Falls through on purpose, as in load: TYPE_YEAR_NTH adds the month, then uses the
            // TYPE_MONTH_NTH instance and weekday fields.
            case ModelRecur.TYPE_YEAR_NTH: // yearly, nth weekday
                model.setMonthOfYear(mMonthValues.elementAt(mYearNthMonthSelector.getSelectedIndex()));
            case ModelRecur.TYPE_MONTH_NTH: // monthly, nth weekday
                model.setInstance(mInstanceOrderValues.elementAt(mInstanceOrderSelector.getSelectedIndex()));
                model.setDayOfWeekMask(mWeekdayMasks.elementAt(mInstanceWeekdaySelector.getSelectedIndex()));
                break;

            case ModelRecur.TYPE_WEEKLY: // weekly
                model.setDayOfWeekMask(mWeekdayMask.getWeekdayMask());
                break;

            case ModelRecur.TYPE_YEARLY: // yearly, date
                model.setMonthOfYear(mMonthValues.elementAt(mYearlyMonthSelector.getSelectedIndex()));
                model.setDayOfMonth(mDayValues.elementAt(mYearlyDaySelector.getSelectedIndex()));
                break;
            }
            
            // Exactly one end field is kept: the date, the occurrence count, or neither. The
            // unused one is set to 0.
            switch (mEndTypeSelector.getSelectedIndex()) {
            case ModelRecur.PATTERN_END_TYPE_NEVER: // never ends
                model.setPatternDateEnd(0);
                model.setOccurrences(0);
                break;
                
            case ModelRecur.PATTERN_END_TYPE_DATE: // ends on date
                model.setPatternDateEnd(mEndDate);
                model.setOccurrences(0);
                break;
                
            case ModelRecur.PATTERN_END_TYPE_OCCURRENCES: // ends after occurrences
                model.setPatternDateEnd(0);
                model.setOccurrences(mEndsAfterValues.elementAt(mEndsAfterSelector.getSelectedIndex()));
                break;
            }
            // Stamped with the current time on every call, including calls made only by
            // isModified.
            model.setModified(System.currentTimeMillis());
        }
        return model;
    }
    
    
    /**
     * Day of the week - selection control
     */
    class WeekdayMaskView extends ViewGroup {
        
        /**
         * Individual day of the week cell
         */
        public class DayCell extends View {
            /**
             * Set from the outer class's preferences by WeekdayMaskView.
             */
            AppPreferences mPrefs;
            String  mLabel;
            /**
             * mWeekdayMask is the single-day bit for mWeekday, given by ModelRecur.weekdayToMask;
             * the parent ORs these bits together.
             */
            int     mWeekday, mWeekdayMask, mColor, mDefaultTextColor;
            boolean mActive;
            Paint   mTextPaint, mBorderDarkPaint, mBorderLightPaint;
            Drawable mBgFocusDrawable, mBgDrawable, mActiveDrawable;
            
            /**
             * The fill colour depends on whether the day is a weekend day, using the weekend or
             * workday colour from preferences. The text uses a colour that contrasts with it.
             */
            public DayCell(Context context, AppPreferences prefs, int weekday) {
                super(context);
                
                // Background color.
                setBackgroundColor(0);

                // Data.
                mWeekday = weekday;
                // Worked out once, so the parent can build and test masks without converting days
                // again.
                mWeekdayMask = ModelRecur.weekdayToMask(mWeekday);
                mPrefs = prefs;
                mActive = false;
                mLabel = Utils.dayOfTheWeekToStr(weekday);
                
                // Text formatting.
                mTextPaint = new Paint();
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                mTextPaint.setTextSize(Utils.scaleFloat(mTextPaint.getTextSize()));
                mTextPaint.setAntiAlias(true);
                
                // Utils.isWeekdayWeekend decides whether the weekend or workday colour is used.
                if (Utils.isWeekdayWeekend(mWeekday)) {
                    mColor = mPrefs.getInt("ColorWeekend");
                } else {
                    mColor = mPrefs.getInt("ColorWorkday");
                }
                mDefaultTextColor = Utils.getContrastColor(mColor); 
                mTextPaint.setColor(mDefaultTextColor);
                
                // Active cell drawable
                mActiveDrawable = new FrameDrawable(new int[] { mPrefs.getInt("ColorMVSelected"), mColor});
                ((FrameDrawable)mActiveDrawable).setStripeWidth(Utils.scale(5));
                
                // Borders
                mBorderDarkPaint = new Paint();
                mBorderDarkPaint.setColor(0xff666666);
                mBorderLightPaint = new Paint();
                mBorderLightPaint.setColor(0xffcccccc);
                
                // Background drawables
                mBgDrawable = new ColorDrawable(mColor);
                mBgFocusDrawable = context.getResources().getDrawable(android.R.drawable.list_selector_background);
                // The state is fixed once so the focus drawable always draws its pressed and
                // focused look when onDraw picks it.
                mBgFocusDrawable.setState(new int[] {android.R.attr.state_enabled, android.R.attr.state_focused, android.R.attr.state_window_focused, android.R.attr.state_pressed});
                
                // Focusable and clickable
                setFocusable(true);
                // Focusable and clickable so the parent's click listener and the focus and pressed
                // highlight both work.
                setClickable(true);
            }
            
            public int getWeekday() {
                return mWeekday;
            }
            public int getWeekdayMask() {
                return mWeekdayMask;
            }
            public void setActive(boolean active) {
                // Redraws only when the state actually changes, so setting the same value again
                // costs nothing.
                if (active != mActive) {
                    mActive = active;
                    postInvalidate();
                }
            }
            public boolean isActive() {
                return mActive;
            }
            
            @Override
            protected void onDraw(Canvas c) {
                Drawable background;
                // Priority is active first, then focused or pressed, then the plain colour; an
                // active cell never shows the focus highlight.
                if (mActive)
                    background = mActiveDrawable;
                else if (isFocused() || isPressed())
                    background = mBgFocusDrawable;
                else
                    background = mBgDrawable;
                // Inset by one pixel on the left and bottom so the fill stays clear of the border
                // lines drawn below.
                background.setBounds(new Rect(1, 0, getMeasuredWidth(), getMeasuredHeight()-1));
                
                // Draw the background.
                background.draw(c);
                
                // Draw the text.
                Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
                // Centres the text vertically. With height 44, ascent -12 and descent 3, the text
                // is 15 tall and the baseline is (44-15)/2+12 = 26.5.
                c.drawText(mLabel, getMeasuredWidth()/2, (getMeasuredHeight() - (metrics.descent - metrics.ascent))/2 - metrics.ascent, mTextPaint);

                // Draw borders.
                c.drawLine(0, getMeasuredHeight()-1, getMeasuredWidth(), getMeasuredHeight()-1, mBorderDarkPaint);
                c.drawLine(0, 0, getMeasuredWidth(), 0, mBorderLightPaint);
                c.drawLine(0, 0, 0, getMeasuredHeight()-1, mBorderDarkPaint);
                c.drawLine(1, 0, 1, getMeasuredHeight()-1, mBorderLightPaint);
                c.drawLine(getMeasuredWidth()-1, 0, getMeasuredWidth()-1, getMeasuredHeight()-1, mBorderLightPaint);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                boolean bRet = super.onTouchEvent(event);
                // Redraws after every touch so onDraw picks up pressed-state changes as they
                // happen.
                postInvalidate();
                return bRet;
            }
        }

        /**
         * mPadding is the inset on the left and top. mHeight is the cell height plus three
         * paddings, which leaves two paddings below the row.
         */
        int mHeight, mPadding;
            
        public WeekdayMaskView(Context context) {
            super(context);
            mPadding = Utils.scale(3);
            mHeight = Utils.scale(44) + 3*mPadding;
            
            int[] aWeekDayName = Utils.getDaysOfWeekNames();
            // Adds one cell per entry of Utils.getDaysOfWeekNames, in that order, which sets the
            // order of the row.
            for (int weekday : aWeekDayName) {
                DayCell cell = new DayCell(context, mPrefs, weekday);
                cell.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Clears the pressed state on this row view and redraws it after each cell
                        // click.
                        setPressed(false);
                        postInvalidate();
                        DayCell cell = (DayCell)v;

                        // Must have at least one
                        // active cell at all times.
                        int activeCount = 0;
                        for (int i = 0; i < getChildCount(); ++i) {
                            View curV = getChildAt(i);
                            if (curV instanceof DayCell) {
                                if (((DayCell)curV).isActive()) {
                                    ++activeCount;
                                }
                            }
                        }
                        // Toggles unless this cell is the only active one. For example, with only
                        // Monday active, a click on Monday changes nothing, while a click on
                        // Tuesday turns Tuesday on.
                        if ((activeCount > 1) || !cell.isActive())
                            cell.setActive(!cell.isActive());
                    }
                });
                addView(cell);
            }
        }
        
        /**
         * Set active cells based on the specific
         * weekday mask.
         * @param mask
         */
        public void setWeekdayMask(int mask) {
            // A cell becomes active when its bit is in the mask. Cells whose bit is not in the
            // mask are turned off, so the mask fully replaces the previous selection.
            for (int i = 0; i < getChildCount(); ++i) {
                View v = getChildAt(i);
                if (v instanceof DayCell) {
                    ((DayCell)v).setActive(((((DayCell)v).getWeekdayMask() & mask) == 0) ? false : true);
                }
            }
        }
        
        /**
         * Get mask of the active cells
         */
        public int getWeekdayMask() {
            // ORs the bits of all active cells; with no active cell the result is 0.
            int mask = 0;
            for (int i = 0; i < getChildCount(); ++i) {
                View v = getChildAt(i);
                if (v instanceof DayCell) {
                    if (((DayCell)v).isActive()) {
                        mask |= ((DayCell)v).getWeekdayMask();
                    }
                }
            }
            return mask;
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

            // Distribute the width between
            // the days of the week cells.
            int[] widths = Utils.getSizeArray(widthSpecSize-2*mPadding, 7);
            for (int i = 0; i < getChildCount(); ++i) {
                if (i < 7) {
                    View v = getChildAt(i);
                    v.measure(MeasureSpec.makeMeasureSpec(widths[i], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mHeight-3*mPadding, MeasureSpec.EXACTLY));
                }
            }

            // Takes the full offered width and the fixed height, whatever the height spec asks
            // for.
            setMeasuredDimension(widthSpecSize, mHeight);
        }
        
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Lays the cells out left to right from the left padding, each starting where the
            // previous one ended, all at the top padding.
            int curX = mPadding;
            for (int i = 0; i < getChildCount(); ++i) {
                View v = getChildAt(i);
                v.layout( curX, mPadding, curX+v.getMeasuredWidth(), mPadding+v.getMeasuredHeight());
                curX += v.getMeasuredWidth();
            }
        }
    }
}
