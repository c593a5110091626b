/*
 * Shows a month-grid date picker in a dialog and reports the chosen date through
 * OnDateChangedListener. The whole view tree is built in code from onCreate. The picked date is
 * kept in mCurrentDate and changed by the grid, the month/year spinners and the arrow buttons. Two
 * MonthGridView children of a ViewSwitcher take turns, so a horizontal fling slides in a
 * neighbouring month. OK, the optional Today/Tomorrow/Next Monday shortcuts, or a single tap (when
 * the preference allows it) send a date to the listener and dismiss the dialog; Cancel only
 * dismisses.
 */
package net.ixsaza.pocketinformant.controls.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import java.util.Calendar;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.ButtonSpinner;
import net.ixsaza.pocketinformant.controls.MonthGridView;
import net.ixsaza.pocketinformant.controls.MonthGridView.OnDaySelected;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * Serves as click listener for every button, as day listener for the shown grid, and as item
 * listener for both spinners, so each callback tells its sources apart by identity or ignores
 * them.
 */
public class MonthGridDatePickerDialog extends Dialog implements OnClickListener, OnDaySelected, OnItemSelectedListener {

    /**
     * Receives the same long date values that Utils produces and consumes, such as
     * Utils.getToday() or a truncated Calendar time.
     */
    public static interface OnDateChangedListener { public void dateChanged( long date ); };
    private final OnDateChangedListener mListener;
    /**
     * Read once, by prepareContentView during onCreate; later changes go to mCurrentDate only.
     */
    private final long mInitialDate;

    /**
     * Fed from the root layout's dispatchTouchEvent, so it sees every touch before any child does.
     */
    public GestureDetector mGestureDetector;
    AppPreferences mPrefs;
    MainDbInterface mDb;    

    /**
     * Minimum horizontal travel, in raw MotionEvent coordinate units, that a swipe needs before it
     * changes the month.
     */
    static private int HORIZONTAL_SCROLL_THRESHOLD = 50;
    /**
     * Length of the slide animation in milliseconds; switchViews scales it by the remaining
     * progress.
     */
    private static final long ANIMATION_DURATION = 400;

    public MonthGridDatePickerDialog( Context context, OnDateChangedListener listener, long initialDate ) {
        super( context );

        mGestureDetector = new GestureDetector( context, new GestureListener() );
        mPrefs = new AppPreferences( context, false );
        // The database is only opened when events are shown in the selector; otherwise both grids
        // get a null interface.
        if ( mPrefs.getBoolean( "EventShowInSelector" ) )
            mDb = new MainDbInterface( context );
        else
            mDb = null;

        mListener = listener;
        mInitialDate = initialDate;
    }

    /**
     * Wraps the given views in a centred, full-width horizontal row and appends that row to the
     * container.
     */
    void addRowOfButtons( LinearLayout container, View[] buttons ){
        LinearLayout row = new LinearLayout( getContext() );
        row.setOrientation( LinearLayout.HORIZONTAL );
        row.setLayoutParams( new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ) );
        row.setGravity( Gravity.CENTER );
        for ( int i = 0; i < buttons.length; i++ )
            row.addView( buttons[i] );
        container.addView( row );
    }

    /**
     * Both switcher children are MonthGridView, so the casts hold, but mRootSwitcher exists only
     * after prepareContentView has run.
     */
    public MonthGridView getCurrentView() { return (MonthGridView)mRootSwitcher.getCurrentView(); }
    public MonthGridView getNextView() { return (MonthGridView)mRootSwitcher.getNextView(); }

    boolean mPreparingContent;
    ViewSwitcher mRootSwitcher;
    public View prepareContentView() {
        // Stays true only while the view tree below is being built, and is cleared just before the
        // layout is returned.
        mPreparingContent = true;

        LinearLayout layout = new LinearLayout( getContext() ) {

            @Override
            public boolean dispatchTouchEvent( MotionEvent event ) {
                // A new touch clears both flags, so a fling from the previous gesture cannot keep
                // the next tap from acting as a single-tap selection.
                if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    mFlingJustHappened = false;
                    mContextMenuShown = false;
                }
                // A fling consumed by the detector is not passed on, so the grid under the finger
                // never sees it as a tap.
                if ( mGestureDetector.onTouchEvent( event ) )
                    return true;
                return super.dispatchTouchEvent( event );
            }	
        };
        layout.setOrientation( LinearLayout.VERTICAL );
        layout.setGravity( Gravity.CENTER );
        layout.setPadding( 10, 10, 10, 10 );

        /* Prepare title and navigation buttons */
        mMonth = new ButtonSpinner( getContext(), new int[] {
                R.string.label_month_january,   R.string.label_month_february,  R.string.label_month_march,
                R.string.label_month_april,     R.string.label_month_may,       R.string.label_month_june,
                R.string.label_month_july,      R.string.label_month_august,    R.string.label_month_september,
                R.string.label_month_october,   R.string.label_month_november,  R.string.label_month_december
        } );
        // Shrinks the spinner text to 85% of its default pixel size so month, year and arrows fit
        // on one row.
        mMonth.setTextSize( TypedValue.COMPLEX_UNIT_PX, mMonth.getTextSize() * 0.85f );
        mMonth.setOnItemSelectedListener( this );

        mYear = new ButtonSpinner( getContext(), null );
        mYear.setOnItemSelectedListener( this );
        mYear.setTextSize( TypedValue.COMPLEX_UNIT_PX, mYear.getTextSize() * 0.85f );
        // Years 1900 to 2049 as strings; index = year - 1900 (2024 is index 124), an offset that
        // daySelected and onItemSelected also rely on.
        Vector<CharSequence> vYears = new Vector<CharSequence>();
        for ( int i = 1900; i < 2050; i++ ) vYears.add( i + "" );
        mYear.setOptions( vYears );

        mNavigateLeft = new Button( getContext() );
        mNavigateLeft.setText( "< " );
        mNavigateLeft.setOnClickListener( this );

        mNavigateRight = new Button( getContext() );
        mNavigateRight.setText( " >" );
        mNavigateRight.setOnClickListener( this );

        mRootSwitcher = new ViewSwitcher( getContext() );
        // Only the first grid gets the day listener here; switchViews later moves it to whichever
        // grid comes into view.
        MonthGridView mgv0 = new MonthGridView( getContext(), null, mDb );
        mgv0.setOnDaySelected( this );
        mRootSwitcher.addView( mgv0, 0, new ViewGroup.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) );
        MonthGridView mgv1 = new MonthGridView( getContext(), null, mDb );
        mRootSwitcher.addView( mgv1, 1, new ViewGroup.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) );
        // Child 0 is shown first, so getCurrentView returns mgv0 for the setPickerDate call below.
        mRootSwitcher.setDisplayedChild( 0 );

        // Needs mRootSwitcher, so it must come after the switcher and its grids are created.
        setPickerDate( mInitialDate );

        mOkButton = new Button( getContext() );
        mOkButton.setText( getContext().getString( R.string.button_ok ) );
        mOkButton.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1 ) );
        mOkButton.setOnClickListener( this );

        mCancelButton = new Button( getContext() );
        mCancelButton.setText( getContext().getString( R.string.button_cancel ) );
        mCancelButton.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1 ) );
        mCancelButton.setOnClickListener( this );

        // The three shortcut buttons exist only with this preference; otherwise the fields stay
        // null, and the null checks and onClick comparisons skip them.
        if ( mPrefs.getBoolean( "CommonDateSelectorButtonsEx" ) ) {
            mTodayButton = new Button( getContext() );
            mTodayButton.setTextSize( TypedValue.COMPLEX_UNIT_PX, mTodayButton.getTextSize() * 0.85f );
            mTodayButton.setText( getContext().getString( R.string.button_today ) );
            mTodayButton.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1 ) );
            mTodayButton.setOnClickListener( this );

            mTomorrowButton = new Button( getContext() );
            mTomorrowButton.setTextSize( TypedValue.COMPLEX_UNIT_PX, mTomorrowButton.getTextSize() * 0.85f );
            mTomorrowButton.setText( getContext().getString( R.string.button_tomorrow ) );
            mTomorrowButton.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1 ) );
            mTomorrowButton.setOnClickListener( this );

            mNextMondayButton = new Button( getContext() );
            mNextMondayButton.setTextSize( TypedValue.COMPLEX_UNIT_PX, mNextMondayButton.getTextSize() * 0.85f );
            mNextMondayButton.setText( getContext().getString( R.string.button_next_monday ) );
            mNextMondayButton.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1 ) );
            mNextMondayButton.setOnClickListener( this );
        }

        // Lays out the title row by hand: arrows at the edges, then month and year centred as a
        // pair between them.
        final ViewGroup titleContainer = new ViewGroup( getContext() ) {

            @Override
            protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
                int width = MeasureSpec.getSize( widthMeasureSpec );
                int height = MeasureSpec.getSize( heightMeasureSpec );

                // The arrows are measured first at their natural size because the space for the
                // spinners is what they leave.
                mNavigateLeft.measure(
                        MeasureSpec.makeMeasureSpec( width, MeasureSpec.AT_MOST ),
                        MeasureSpec.makeMeasureSpec( height, MeasureSpec.AT_MOST ) );

                mNavigateRight.measure(
                        MeasureSpec.makeMeasureSpec( width, MeasureSpec.AT_MOST ),
                        MeasureSpec.makeMeasureSpec( height, MeasureSpec.AT_MOST ) );

                // The year spinner may use up to the width between the arrows, capped at the left
                // arrow's height.
                mYear.measure(
                        MeasureSpec.makeMeasureSpec( width - mNavigateLeft.getMeasuredWidth() - mNavigateRight.getMeasuredWidth(), MeasureSpec.AT_MOST ),
                        MeasureSpec.makeMeasureSpec( mNavigateLeft.getMeasuredHeight(), MeasureSpec.AT_MOST ) );

                // The month spinner gets exactly the remaining width. For example, width 300,
                // arrows 50 each and year 60 give the month 140.
                mMonth.measure(
                        MeasureSpec.makeMeasureSpec( width - mNavigateLeft.getMeasuredWidth() - mNavigateRight.getMeasuredWidth() - mYear.getMeasuredWidth(), MeasureSpec.EXACTLY ),
                        MeasureSpec.makeMeasureSpec( mNavigateLeft.getMeasuredHeight(), MeasureSpec.AT_MOST ) );

                // Height is the taller of the left arrow and the month spinner; the year is not
                // taken into account.
                setMeasuredDimension( width, Math.max( mNavigateLeft.getMeasuredHeight(), mMonth.getMeasuredHeight() ) );					
            }

            @Override
            protected void onLayout( boolean changed, int l, int t, int r, int b ) {

                mNavigateLeft.layout( 0, 0, mNavigateLeft.getMeasuredWidth(), mNavigateLeft.getMeasuredHeight() );					
                // The right arrow is stretched to the full row height, while the left one keeps
                // its measured height.
                mNavigateRight.layout( getMeasuredWidth() - mNavigateRight.getMeasuredWidth(), 0, getMeasuredWidth(), getMeasuredHeight() );

                // Centres the month+year pair in the gap between the arrows. With W=300, L=R=50,
                // month 140 and year 60, x=(300-140-60+50-50)/2=50, just past the left arrow.
                int y = ( getMeasuredHeight() - mMonth.getMeasuredHeight() ) / 2;
                int x = ( getMeasuredWidth() - mMonth.getMeasuredWidth() - mYear.getMeasuredWidth() 
                        + mNavigateLeft.getMeasuredWidth() - mNavigateRight.getMeasuredWidth() ) / 2;
                mMonth.layout( x, y, x + mMonth.getMeasuredWidth(), y + mMonth.getMeasuredHeight() );

                x += mMonth.getMeasuredWidth();
                // The year follows directly to the right of the month at the same vertical offset.
                mYear.layout( x, y, x + mYear.getMeasuredWidth(), y + mYear.getMeasuredHeight() );
            }		
        };
        titleContainer.addView( mNavigateLeft );
        titleContainer.addView( mMonth );
        titleContainer.addView( mYear );
        titleContainer.addView( mNavigateRight );

        Display disp = ((WindowManager)getContext().getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        // Tablets always use the stacked portrait arrangement; phones use it only when the display
        // is at least as tall as it is wide.
        boolean portraitMode = Utils.isTabletHardware() || disp.getHeight() >= disp.getWidth();

        if ( portraitMode ) {
            final LinearLayout bottomButtons = new LinearLayout( getContext() );

            LinearLayout extraButtons = null;
            boolean commonDateSelectorButtonsEx = mPrefs.getBoolean( "CommonDateSelectorButtonsEx" );
            if ( commonDateSelectorButtonsEx ) {
                // After the normal pass, Today and Tomorrow are forced to Next Monday's measured
                // size so that all three shortcut buttons match.
                extraButtons = new LinearLayout( getContext() ) {
                    @Override
                    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
                        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                        mTodayButton.measure(
                                MeasureSpec.makeMeasureSpec( mNextMondayButton.getMeasuredWidth(), MeasureSpec.EXACTLY ),
                                MeasureSpec.makeMeasureSpec( mNextMondayButton.getMeasuredHeight(), MeasureSpec.EXACTLY ) );
                        mTomorrowButton.measure(
                                MeasureSpec.makeMeasureSpec( mNextMondayButton.getMeasuredWidth(), MeasureSpec.EXACTLY ),
                                MeasureSpec.makeMeasureSpec( mNextMondayButton.getMeasuredHeight(), MeasureSpec.EXACTLY ) );
                    }							
                };
            }
            // A final copy so the anonymous container below can read the possibly null extra row.
            final LinearLayout extraButtonsContainer = extraButtons;

            // Stacks the title, the grid, a small gap, the optional shortcut row and the OK/Cancel
            // row from top to bottom.
            ViewGroup elementsContainer = new ViewGroup( getContext() ) {

                @Override
                protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
                    int w = MeasureSpec.getSize( widthMeasureSpec );
                    int h = MeasureSpec.getSize( heightMeasureSpec );

                    titleContainer.measure( 
                            MeasureSpec.makeMeasureSpec( w, MeasureSpec.EXACTLY ), 
                            MeasureSpec.makeMeasureSpec( h, MeasureSpec.AT_MOST ) );
                    bottomButtons.measure(
                            MeasureSpec.makeMeasureSpec( w, MeasureSpec.EXACTLY ), 
                            MeasureSpec.makeMeasureSpec( h, MeasureSpec.AT_MOST ) );

                    // The grid gets what is left after the title and button rows and a gap of
                    // Utils.scale(4.0f).
                    int gridHeight = h - titleContainer.getMeasuredHeight() - bottomButtons.getMeasuredHeight();
                    if ( extraButtonsContainer != null ) {
                        extraButtonsContainer.measure(
                                MeasureSpec.makeMeasureSpec( w, MeasureSpec.EXACTLY ), 
                                MeasureSpec.makeMeasureSpec( h, MeasureSpec.AT_MOST ) );
                        gridHeight -= extraButtonsContainer.getMeasuredHeight();
                    }
                    gridHeight -= Utils.scale( 4.0f );

                    // Caps the grid at 1.5 times its width and shrinks the container by the
                    // excess. For example, w=300, h=800, title 60, bottom 50, extra 50 and gap 4
                    // give a grid of 636, which is cut to 450, so h becomes 614.
                    if ( gridHeight > w * 1.5 ) {
                        h -= gridHeight;
                        gridHeight = (int)( w * 1.5 );
                        h += gridHeight;
                    }

                    mRootSwitcher.measure(
                            MeasureSpec.makeMeasureSpec( w, MeasureSpec.EXACTLY ), 
                            MeasureSpec.makeMeasureSpec( gridHeight, MeasureSpec.EXACTLY ) );

                    setMeasuredDimension( w, h );
                }

                @Override
                protected void onLayout( boolean changed, int l, int t, int r, int b ) {
                    // The placement order and the 4-unit gap after the grid must match the
                    // subtractions in onMeasure, or rows would overlap or leave holes.
                    int y = 0;

                    titleContainer.layout( 0, y, titleContainer.getMeasuredWidth(), y + titleContainer.getMeasuredHeight() );
                    y += titleContainer.getMeasuredHeight();

                    mRootSwitcher.layout( 0, y, mRootSwitcher.getMeasuredWidth(), y + mRootSwitcher.getMeasuredHeight() );
                    y += mRootSwitcher.getMeasuredHeight() + Utils.scale( 4.0f );

                    if ( extraButtonsContainer != null ) {
                        extraButtonsContainer.layout( 0, y, extraButtonsContainer.getMeasuredWidth(), y + extraButtonsContainer.getMeasuredHeight() );
                        y += extraButtonsContainer.getMeasuredHeight();
                    }

                    bottomButtons.layout( 0, y, bottomButtons.getMeasuredWidth(), y + bottomButtons.getMeasuredHeight() );
                }			
            };
            elementsContainer.addView( titleContainer );
            elementsContainer.addView( mRootSwitcher );

            // The shortcut buttons were created with weight 1, so in this row they share the width
            // evenly.
            if ( extraButtonsContainer != null ) {
                extraButtonsContainer.setOrientation( LinearLayout.HORIZONTAL );
                extraButtonsContainer.setLayoutParams( new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ) );
                extraButtonsContainer.setGravity( Gravity.CENTER );
                if ( mTodayButton != null )
                    extraButtonsContainer.addView( mTodayButton );
                if ( mTomorrowButton != null )
                    extraButtonsContainer.addView( mTomorrowButton );
                if ( mNextMondayButton != null )
                    extraButtonsContainer.addView( mNextMondayButton );

                elementsContainer.addView( extraButtonsContainer );
            }

            bottomButtons.setOrientation( LinearLayout.HORIZONTAL );
            bottomButtons.setLayoutParams( new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ) );
            bottomButtons.setGravity( Gravity.CENTER );
            // OK and Cancel also carry weight 1 and split the bottom row evenly.
            bottomButtons.addView( mOkButton );
            bottomButtons.addView( mCancelButton );
            elementsContainer.addView( bottomButtons );

            layout.addView( elementsContainer );

        } else {
            // In landscape the grid column and a vertical button column sit side by side.
            layout.setOrientation( LinearLayout.HORIZONTAL );

            ViewGroup elementsContainer = new ViewGroup( getContext() ) {

                @Override
                protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
                    int w = MeasureSpec.getSize( widthMeasureSpec );
                    int h = MeasureSpec.getSize( heightMeasureSpec );

                    // The title and grid take two thirds of the offered width (600 gives 400),
                    // leaving the rest of the row to the button column.
                    w = w * 2 / 3;
                    titleContainer.measure( 
                            MeasureSpec.makeMeasureSpec( w, MeasureSpec.EXACTLY ), 
                            MeasureSpec.makeMeasureSpec( h, MeasureSpec.AT_MOST ) );
                    mRootSwitcher.measure( 
                            MeasureSpec.makeMeasureSpec( w, MeasureSpec.EXACTLY ),
                            MeasureSpec.makeMeasureSpec( h - titleContainer.getMeasuredHeight(), MeasureSpec.EXACTLY ) );

                    setMeasuredDimension( w, h );
                }

                @Override
                protected void onLayout( boolean changed, int l, int t, int r, int b ) {
                    titleContainer.layout( 0, 0, titleContainer.getMeasuredWidth(), titleContainer.getMeasuredHeight() );
                    mRootSwitcher.layout( 0, titleContainer.getMeasuredHeight(), mRootSwitcher.getMeasuredWidth(), titleContainer.getMeasuredHeight() + mRootSwitcher.getMeasuredHeight() );
                }			
            };
            elementsContainer.addView( titleContainer );
            elementsContainer.addView( mRootSwitcher );

            layout.addView( elementsContainer );

            LinearLayout buttons = new LinearLayout( getContext() );
            buttons.setOrientation( LinearLayout.VERTICAL );
            buttons.setLayoutParams( new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) );
            buttons.setGravity( Gravity.BOTTOM );
            // Layout params are replaced by weightless full-width ones so the buttons stack
            // vertically instead of splitting the width.
            if ( mTodayButton != null ) {
                mTodayButton.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ) );
                buttons.addView( mTodayButton );
            }
            if ( mTomorrowButton != null ) {
                mTomorrowButton.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ) );
                buttons.addView( mTomorrowButton );
            }
            if ( mNextMondayButton != null ) {
                mNextMondayButton.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ) );
                buttons.addView( mNextMondayButton );
            }
            mOkButton.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ) );
            mCancelButton.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ) );
            buttons.addView( mOkButton );
            buttons.addView( mCancelButton );

            layout.addView( buttons );
        }

        mPreparingContent = false;
        return layout;
    }

    Button mNavigateRight;
    Button mNavigateLeft;
    ButtonSpinner mMonth;
    ButtonSpinner mYear;
    Button mTodayButton;
    Button mTomorrowButton;
    Button mNextMondayButton;
    Button mOkButton;
    Button mCancelButton;

    long mCurrentDate;
    /**
     * Moves the shown grid to the date without animation; the spinners are not touched here.
     */
    void setPickerDate( long lDate ) {
        mCurrentDate = lDate;
        getCurrentView().setCurrentDay( lDate, null );
    }
    long getPickerDate() {
        return mCurrentDate;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( prepareContentView() );
    }

    public void onClick( View v ) {
        // Focus is cleared first, whatever was clicked.
        getCurrentView().clearFocus();
        if ( v == mOkButton )
            mListener.dateChanged( getPickerDate() );

        if ( v == mTodayButton )
            mListener.dateChanged( Utils.getToday() );

        if ( v == mTomorrowButton )
            mListener.dateChanged( Utils.addDays( Utils.getToday(), 1 ) );

        if ( v == mNextMondayButton ) {
            long lDate = Utils.getToday();
            // Steps forward before the first check, so a match on today is skipped and the result
            // is 1 to 7 days ahead, the first day for which Utils.dateToDayOfTheWeek gives 1.
            do {
                lDate = Utils.addDays( lDate, 1 );
            } while ( Utils.dateToDayOfTheWeek( lDate ) != 1 );
            mListener.dateChanged( lDate );
        }

        // All five closing buttons dismiss after any listener call above; the arrows keep the
        // dialog open.
        if ( v == mOkButton || v == mCancelButton || v == mTodayButton || v == mTomorrowButton || v == mNextMondayButton )
            dismiss();

        // The arrows change the month in place without the slide animation that a fling uses.
        if ( v == mNavigateLeft )
            setPickerDate( Utils.subMonthFromDate( getPickerDate() ) );
        if ( v == mNavigateRight )
            setPickerDate( Utils.addMonthToDate( getPickerDate() ) );
    }

    /**
     * Called by the shown grid when a day is touched; bSelection comes from the grid.
     */
    public void daySelected( MonthGridView view, long lDay, boolean bSelection ) {
        boolean bSingleTap = mPrefs.getBoolean( "CommonDateSelectorSingleTap" );
        // With the single-tap preference, a real selection closes the dialog at once unless the
        // current gesture was a fling.
        if ( bSingleTap && bSelection && !mFlingJustHappened ) {
            mListener.dateChanged( lDay );
            dismiss();
        } else {
            // Otherwise the day only becomes the pending date, and the spinners follow the month
            // shown by the grid, the year at index year - 1900.
            mCurrentDate = lDay;
            mMonth.setSelectedIndex( Utils.dateToMonth( view.getMonthDay() ) );
            mYear.setSelectedIndex( Utils.dateToYear( view.getMonthDay() ) - 1900 );
        }
    }

    /**
     * Static, so it is shared by every instance of the dialog; it is set by doFling and cleared on
     * each ACTION_DOWN.
     */
    static volatile boolean mFlingJustHappened;

    /**
     * Also static and cleared on ACTION_DOWN; while true, doFling ignores swipes.
     */
    static volatile boolean mContextMenuShown;
    
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Flings count only while the shown grid's window has focus; otherwise false is returned
		 * and the touch goes on to the children.
		 */
		@Override public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
			boolean bRetVal = false;
			if ( getCurrentView().hasWindowFocus() )
				bRetVal = doFling( e1, e2, velocityX, velocityY );
			return bRetVal;
		}
	}    

	/**
	 * Uses only start and end positions; the velocities are ignored.
	 */
	public boolean doFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
		int dx = (int)e2.getX() - (int)e1.getX();
		int absDx = Math.abs( dx );
		int dy = (int)e2.getY() - (int)e1.getY();
		int absDy = Math.abs( dy );

		boolean bFlingHappened = false;
		// The swipe must be at least the threshold and more horizontal than vertical. For example,
		// x 200 to 120 with y drift 30 gives dx=-80, so the view moves forward one month.
		if ( absDx >= HORIZONTAL_SCROLL_THRESHOLD && absDx > absDy && !mContextMenuShown ) {
		    mFlingJustHappened = true;
			switchViews( dx < 0 /*forward*/ );
			bFlingHappened = true;
		}
		return bFlingHappened;
	}	

	/**
	 * Slides the hidden grid in with the month after or before the picked date, and the shown grid
	 * out.
	 */
	public void switchViews( boolean bForward ) {

		// Fixed at 0, so the incoming grid always starts a full width off-screen and the duration
		// stays at 400.
		float fCurrentProgress = 0.0f;

		float inFromXValue = 0.0f, inToXValue = 0.0f;
		float outFromXValue = 0.0f, outToXValue = 0.0f;

		if ( bForward ) {

			// Forward: the new grid slides in from the right (1 to 0) while the old one leaves to
			// the left (0 to -1); backward mirrors this.
			inFromXValue = 1.0f - fCurrentProgress;
			inToXValue = 0.0f;

			outFromXValue = -fCurrentProgress;
			outToXValue = -1.0f;

		} else {

			inFromXValue = fCurrentProgress - 1.0f;
			inToXValue = 0.0f;

			outFromXValue = fCurrentProgress;
			outToXValue = 1.0f;

		}

		TranslateAnimation inAnimation = new TranslateAnimation( Animation.RELATIVE_TO_SELF, inFromXValue, 
				Animation.RELATIVE_TO_SELF, inToXValue, 
				Animation.ABSOLUTE, 0.0f, 
				Animation.ABSOLUTE, 0.0f );

		TranslateAnimation outAnimation = new TranslateAnimation( Animation.RELATIVE_TO_SELF, outFromXValue, 
				Animation.RELATIVE_TO_SELF, outToXValue, 
				Animation.ABSOLUTE, 0.0f, 
				Animation.ABSOLUTE, 0.0f );

		long lDuration = (long)( ANIMATION_DURATION * ( 1.0f - fCurrentProgress ) );
		inAnimation.setDuration( lDuration );
		outAnimation.setDuration( lDuration );
		mRootSwitcher.setInAnimation( inAnimation );
		mRootSwitcher.setOutAnimation( outAnimation );

		// The target month comes from getPickerDate; this method never writes mCurrentDate itself.
		long lCurrentDate = getPickerDate();
		if ( bForward )
			lCurrentDate = Utils.addMonthToDate( lCurrentDate );
		else
			lCurrentDate = Utils.subMonthFromDate( lCurrentDate );
		// The day listener moves to the incoming grid, so only the grid on screen reports taps.
		getCurrentView().setOnDaySelected( null );
		getNextView().setOnDaySelected( this );
		getNextView().setCurrentDay( lCurrentDate, null );
		// With two children, showNext alternates between them, so the outgoing grid is reused on
		// the next switch.
		mRootSwitcher.showNext();
	}

    /**
     * Rebuilds the date from the current day of month plus the month and year spinner indexes, the
     * year index being year - 1900.
     */
    public void onItemSelected( AdapterView<?> arg0, View arg1, int arg2, long arg3 ) {
        int day = Utils.dateToDayOfTheMonth( mCurrentDate );
        int month = mMonth.getSelectedIndex();
        int year = mYear.getSelectedIndex() + 1900;
        // The Calendar keeps the current time of day in its other fields; the value is passed
        // through Utils.truncateDate before it is stored.
        Calendar calendar = Calendar.getInstance();
        calendar.set( Calendar.YEAR, year );
        calendar.set( Calendar.MONTH, month );
        // Calendar is lenient by default, so a day past the month's end rolls over. For example,
        // day 31 with February 2023 becomes 3 March 2023.
        calendar.set( Calendar.DAY_OF_MONTH, day );
        long lDate = calendar.getTime().getTime(); 

        setPickerDate( Utils.truncateDate( lDate ) );


    }

    /**
     * Nothing to do; the picked date stays as it was.
     */
    public void onNothingSelected( AdapterView<?> arg0 ) {
    }
}
