/*
 * Shows a color picker: a grid of fixed palette swatches followed by five custom swatches kept in
 * app preferences, with optional None, Default and OK/Cancel buttons below. The constructor maps
 * the initial color to a grid cell; if no cell matches, it writes the color into the least
 * recently modified custom slot. PaletteAdapter draws the cells and highlights mSelectedPosition.
 * Clicks update mSelectedPosition and mSelectedColor, then either report to the listener at once
 * or wait for OK. Colors are passed as decimal strings of ARGB ints, and setDefaultValue must be
 * called before onCreate builds the buttons.
 */
package net.ixsaza.pocketinformant.controls.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class ColorPalettePickerDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {
    
    GridView mColorGrid;
    AppPreferences mPrefs;
    Button mNoneButton, mDefaultButton;
    
    /**
     * Receives each chosen color as a decimal string. The None button sends an empty string.
     */
    private final OnColorChangedListener mListener;
    
    private final boolean mNoneAllowed;
    /**
     * Zero means no Default button is created.
     */
    int mDefaultValue;
    
    boolean mOkCancelButtons;
    /**
     * Decimal text of an ARGB int. For example, palette white 16777215 | 0xFF000000 is the int -1,
     * stored as "-1".
     */
    String mSelectedColor;
    /**
     * Grid index of the highlighted cell, or -1 for none. Indices from maPalette.length to
     * maPalette.length + 4 address custom slots 0 to 4.
     */
    int mSelectedPosition;
    
    LinearLayout mOkCancelLayout;

    /**
     * Entries carry no alpha byte. Every reader ORs in 0xFF000000 before comparing or drawing.
     */
    private final static int[] maPalette = {
        16777215, 13421772, 10066329, 6710886, 3355443,
        16764108, 13408665, 10053222, 6697779, 3342336,
        16751001, 13395558, 13382451, 10040115, 6684672,
        16737894, 16724787, 16711680, 13369344, 10027008,
        16750950, 16737843, 16724736, 13382400, 10040064,
        16764057, 13408614, 13395507, 10053171, 6697728,
        16750899, 16737792, 16750848, 13395456, 13408563,
        16764006, 16763955, 16763904, 13408512, 10053120,
        16777164, 13421721, 10066278, 6710835, 3355392,
        16777113, 13421670, 13421619, 10066227, 6710784,
        16777062, 16777011, 16776960, 13421568, 10066176,
        13434726, 13434675, 13434624, 10079232, 6723840,
        13434777, 10079334, 10079283, 6723891, 3368448,
        10092339, 10092288, 6749952, 6736896, 6736947,
        10092390, 6750003, 3407616, 3394560, 3381504,
        13434828, 10079385, 6723942, 3368499, 13056,
        10092441, 6736998, 3394611, 3381555, 26112,
        6750054, 3407667, 65280, 52224, 39168,
        6750105, 3407718, 65331, 52275, 39219,
        10092492, 6737049, 3394662, 3381606, 26163,
        3407769, 65382, 65433, 52326, 3394713,
        6750156, 3407820, 65484, 52377, 39270,
        13434879, 10079436, 6723993, 3368550, 13107,
        10092543, 6737100, 3394764, 3381657, 26214,
        6750207, 3407871, 65535, 52428, 39321,
        6737151, 3394815, 52479, 39372, 26265,
        10079487, 6724044, 3381708, 3368601, 13158,
        3381759, 39423, 26367, 26316, 3368652,
        6724095, 3368703, 13311, 13260, 13209,
        13421823, 10066380, 6710937, 3355494, 51,
        10066431, 6710988, 3355596, 3355545, 102,
        6711039, 3355647, 255, 204, 153,
        10053375, 6697983, 3342591, 3342540, 3342489,
        13408767, 10053324, 6697932, 6697881, 3342438,
        10040319, 6684927, 10027263, 6684876, 10040268,
        13395711, 13382655, 13369599, 10027212, 6684825,
        16764159, 13408716, 10053273, 6697830, 3342387,
        16751103, 13395660, 13382604, 10040217, 6684774,
        16738047, 16724991, 16711935, 13369548, 10027161,
        16737996, 16724940, 16711884, 13369497, 10027110,
        16751052, 13395609, 13382553, 10040166, 6684723,
        16724889, 16711833, 16711782, 13369446, 13382502,
        16737945, 16724838, 16711731, 13369395, 10027059
    };
    
    public interface OnColorChangedListener {
        void colorChanged(String color);
    }
    
    /**
     * Paints its whole area with one color at a fixed scaled size of 50 by 30, whatever the parent
     * offers. The constructor forces full alpha, but setColor stores its argument unchanged.
     */
    public static class ColorView extends View {
        private final Paint mPaint;

        ColorView(Context c, int color) {
            super(c);
            this.setBackgroundColor(0);
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(0xFF000000 | color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        }
        
        public int getColor() {
            return mPaint.getColor();
        }
        
        public void setColor(int color) {
            mPaint.setColor(color);
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(Utils.scale(50), Utils.scale(30));
        }
    }

    /**
     * Serves the palette cells followed by the five custom slots. Observer registration is
     * ignored, so changes show only through the explicit mColorGrid.invalidate() calls in the
     * dialog.
     */
    public class PaletteAdapter implements ListAdapter {
        
        Context mCtx;
        Paint mSelectionPaint;
        
        public PaletteAdapter(Context ctx) {
            mCtx = ctx;
            
            mSelectionPaint = new Paint();
            mSelectionPaint.setStyle(Paint.Style.STROKE);
            mSelectionPaint.setStrokeWidth(Utils.scale(6)); 
            mSelectionPaint.setColor(0xFFCC6600);
        }
        
        public int getCount() {
            // The five extra positions are the custom color slots read from preferences.
            return maPalette.length + 5;
        }
        /**
         * Palette items come back without alpha. Custom items come back exactly as stored in
         * preferences.
         */
        public Object getItem(int position) {
            if (position < maPalette.length)
                return Integer.valueOf(maPalette[position]);
            else 
                return mPrefs.getInt("CustomColor" + (position - maPalette.length));
        }
        /**
         * Custom ids are computed as ((position - maPalette.length) + 1) << 24, because + binds
         * tighter than <<. Slot 0 gets 16777216 and slot 1 gets 33554432, both above every palette
         * value, so ids stay unique and stable.
         */
        public long getItemId(int position) {
            if (position < maPalette.length)
                return maPalette[position];
            else
                return (position - maPalette.length) + 1 << 24;
        }
        public int getItemViewType(int position) {
            return 0;
        }
        /**
         * Each view reads its position from its tag when drawing. That lets a recycled convertView
         * serve any position once it is retagged below.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView != null) {
                v = convertView;
            } else {
                v = new View(mCtx) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        // The cell takes the full column width the grid offers and a fixed scaled
                        // height of 30.
                        int width = MeasureSpec.getSize(widthMeasureSpec);
                        setMeasuredDimension(width, Utils.scale(30));
                    }
                    @Override
                    protected void onDraw(Canvas c) {
                        super.onDraw(c);
                        // This local shadows the position parameter on purpose. A recycled view
                        // must draw the position in its current tag, not the one it was created
                        // for.
                        Integer position = (Integer) getTag();
                        int color;
                        if (position < maPalette.length)
                            color = maPalette[position] | 0xFF000000;
                        else 
                            color = mPrefs.getInt("CustomColor" + (position - maPalette.length));
                        // The selected cell is filled edge to edge. Other cells are inset by 4
                        // scaled units on each side, and the missing border is what marks them as
                        // unselected.
                        Paint p = new Paint();
                        p.setColor(color);
                        // Paint background color swatch
                        if (getSelectedPosition() == position)
                            c.drawRect(0, 0, getWidth(), getHeight(), p);
                        else
                            c.drawRect(Utils.scale(4), Utils.scale(4), getWidth()-Utils.scale(4), getHeight()-Utils.scale(4), p);
                        // Paint text if it's a custom color
                        if (position >= maPalette.length) {
                            String text = Utils.intToHexColor(color, 6);
                            // Text width is the cell width less 4 units of padding per side, and
                            // an unselected cell loses another 4 per side for its inset. For
                            // example, in a 100-pixel cell at scale 1, selected gives 92 and
                            // unselected gives 84.
                            int textWidth = getWidth() - Utils.scale(4) * 2;
                            if (getSelectedPosition() != position)
                                textWidth -= Utils.scale(4) * 2;
                            Paint pText = new Paint();
                            pText.setAntiAlias(true);
                            // Text starts at four times the unscaled default size. Each loop pass
                            // then shrinks it by 5% (for example 48, 45.6, 43.32, ...) until the
                            // hex text fits textWidth.
                            float textSize = Utils.unScaleFloat(pText.getTextSize()) * 4.0f;
                            pText.setTextSize(textSize);
                            // Figure out the best text size
                            while (Utils.getAdvance(pText, text) > textWidth) {
                                textSize *= 0.95;
                                pText.setTextSize(textSize);
                            }
                            pText.setTextAlign(Paint.Align.CENTER);
                            // Use a text color that contrasts with the swatch
                            pText.setColor(Utils.getContrastColor(color));
                            // The text box is placed so it starts (height - textSize) / 2 from the
                            // top. Subtracting the negative ascent moves the baseline down so the
                            // glyphs sit centered vertically.
                            c.drawText(text, getWidth() / 2, (int) (((float) getHeight() - pText.getTextSize()) / 2.0f - pText.getFontMetrics().ascent), pText);
                        }
                    }
                };
            }
            // The tag is reset on every call, including for recycled views, so onDraw always sees
            // the current position.
            v.setTag(new Integer(position));
            return v;
        }
        public int getViewTypeCount() {
            return 1;
        }
        public boolean hasStableIds() {
            return true;
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public boolean isEnabled(int position) {
            return true;
        }

        public boolean isEmpty() {
            return getCount() == 0;
        }

        public void registerDataSetObserver(DataSetObserver observer) {
        }
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }
    }

    /**
     * initialColorHex is an ARGB int. Matching is done against opaque palette colors, so a color
     * without full alpha will not match a palette cell.
     */
    public ColorPalettePickerDialog(Context context, OnColorChangedListener listener, int initialColorHex, boolean bNoneAllowed, boolean okCancelButtons) {
        super(context);
        mPrefs = new AppPreferences(context, false);
        mOkCancelButtons = okCancelButtons; 
        mListener = listener;
        mSelectedColor = "" + initialColorHex;
        mSelectedPosition = -1;
        // A zero initial color skips the lookup, leaving no cell selected and mSelectedColor as
        // "0".
        if (initialColorHex != 0) {
            int oldestIndex = 0;
            long oldestDate = Long.MAX_VALUE;
            for (int i=0; i< maPalette.length; i++)
                if ((maPalette[i] | 0xFF000000) == initialColorHex) {
                    mSelectedPosition = i;
                    break;
                }
            if (mSelectedPosition == -1) {
                // Scans custom slots 0 to 4 for an exact match. Along the way it records the slot
                // with the smallest modification time, which only matters if no slot matches.
                for (int i=0; i<5; i++) {
                    // Store the oldest custom color for insertion later...
                    
                    if (mPrefs.getInt("CustomColor" + i) == initialColorHex) {
                        mSelectedPosition = maPalette.length + i;
                        break;
                    } else {
                        // The strict comparison keeps the earliest slot on ties. For example,
                        // modification times {500, 200, 900, 200, 700} pick slot 1.
                        if (oldestDate > mPrefs.getLong("CustomColorModified" + i)) {
                            oldestIndex = i;
                            oldestDate = mPrefs.getLong("CustomColorModified" + i);
                        }
                    }
                }
                                    
                if (mSelectedPosition == -1) {
                    // Couldn't find a custom color for this value, so we're going to change the oldest custom color to the one passed in
                    mSelectedPosition = maPalette.length + oldestIndex;
                    // This permanently overwrites that slot in preferences, even if the dialog is
                    // later cancelled. Refreshing its timestamp makes it the newest slot, so it
                    // will be replaced last.
                    mPrefs.setInt("CustomColor" + oldestIndex, initialColorHex);
                    mPrefs.setLong("CustomColorModified" + oldestIndex, System.currentTimeMillis());
                }
            }
        }
        mNoneAllowed = bNoneAllowed;
        mDefaultValue = 0;
    }
    
    public void setDefaultValue(int defaultValue) {
        mDefaultValue = defaultValue;
    }
    
    /**
     * Builds the content tree. The grid comes first, then a 5-unit gap, then each optional None,
     * Default and OK/Cancel row stacked and horizontally centered.
     */
    public View prepareContentView() {        
        ViewGroup v = new ViewGroup(getContext()) {
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
                int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
                // The grid gets whatever height remains after the 5-unit gap and every optional
                // child's measured height. It is then forced to exactly that size, narrowed by 5
                // units on each side.
                int m = measuredHeight - Utils.scale(5);
                if (mNoneButton != null) {
                    measureChild(mNoneButton, widthMeasureSpec, heightMeasureSpec);
                    m -= mNoneButton.getMeasuredHeight();
                }
                if (mDefaultButton != null) {
                    measureChild(mDefaultButton, widthMeasureSpec, heightMeasureSpec);
                    m -= mDefaultButton.getMeasuredHeight();
                }
                if (mOkCancelLayout != null) {
                    measureChild(mOkCancelLayout, widthMeasureSpec, heightMeasureSpec);
                    m -= mOkCancelLayout.getMeasuredHeight();
                }
                
                mColorGrid.measure(MeasureSpec.makeMeasureSpec(measuredWidth - Utils.scale(5) * 2, MeasureSpec.EXACTLY), 
                        MeasureSpec.makeMeasureSpec(m, MeasureSpec.EXACTLY));
                
                setMeasuredDimension(measuredWidth, measuredHeight);
            }
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                int x = 0, y = 0;
                
                // The grid is placed at the top, indented 5 units. Each later child starts where
                // the previous one ended, matching the heights subtracted in onMeasure.
                mColorGrid.layout(x + Utils.scale(5), y, x + Utils.scale(5) + mColorGrid.getMeasuredWidth(), y + mColorGrid.getMeasuredHeight());
                y += mColorGrid.getMeasuredHeight();
                
                y += Utils.scale(5);
                
                if (mNoneButton != null) {
                    mNoneButton.layout(x + (getMeasuredWidth() - mNoneButton.getMeasuredWidth()) / 2, y, 
                            x + (getMeasuredWidth() + mNoneButton.getMeasuredWidth()) / 2, y + mNoneButton.getMeasuredHeight());
                    y += mNoneButton.getMeasuredHeight();
                }
                if (mDefaultButton != null) {
                    mDefaultButton.layout(x + (getMeasuredWidth() - mDefaultButton.getMeasuredWidth()) / 2, y, 
                            x + (getMeasuredWidth() + mDefaultButton.getMeasuredWidth()) / 2, y + mDefaultButton.getMeasuredHeight());
                    y += mDefaultButton.getMeasuredHeight();
                }
                if (mOkCancelLayout != null) {
                    mOkCancelLayout.layout(x + (getMeasuredWidth() - mOkCancelLayout.getMeasuredWidth()) / 2, y, 
                            x + (getMeasuredWidth() + mOkCancelLayout.getMeasuredWidth()) / 2, y + mOkCancelLayout.getMeasuredHeight());
                }
            }
        };
        
        mColorGrid = new GridView(getContext());
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Landscape displays (wider than tall) get 10 columns and portrait gets 5, so the grid
        // layout follows screen orientation at creation time.
        if (display.getWidth() > display.getHeight())
            mColorGrid.setNumColumns(10);
        else
            mColorGrid.setNumColumns(5);
        mColorGrid.setAdapter(new PaletteAdapter(getContext()));
        mColorGrid.setOnItemClickListener(this);
        mColorGrid.setOnCreateContextMenuListener(this);
        v.addView(mColorGrid);

        if (mNoneAllowed) {
            mNoneButton = new Button(getContext());
            mNoneButton.setText(R.string.label_none);
            mNoneButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mListener.colorChanged("");
                    dismiss();
                }
            });
            v.addView(mNoneButton);
        }
         
        // This is checked only while the content is built, so setDefaultValue has no visible
        // effect once the dialog has been created.
        if (mDefaultValue != 0) {
            mDefaultButton = new Button(getContext());
            mDefaultButton.setText(R.string.label_set_default);
            mDefaultButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectColor(mDefaultValue);
                }
            });
            v.addView(mDefaultButton);
        }

        
        if (mOkCancelButtons) {
            mOkCancelLayout = new LinearLayout(getContext());
            mOkCancelLayout.setOrientation(LinearLayout.HORIZONTAL);
            mOkCancelLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            
            Button b = new Button(getContext());
            b.setText(R.string.button_ok);
            b.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            b.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    // Reports whatever mSelectedColor holds at that moment. If nothing was ever
                    // picked, that is still the initial value, for example "0".
                    mListener.colorChanged(getSelectedColor());
                    dismiss();
                }
            });
            mOkCancelLayout.addView(b);
            
            b = new Button(getContext());
            b.setText(R.string.button_cancel);
            b.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            b.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    dismiss();
                }
            });
            mOkCancelLayout.addView(b);
            
            v.addView(mOkCancelLayout);
        }
        
        return v;
    }
    
    /**
     * Works out the cell's opaque ARGB color the same way the adapter draws it. Without OK/Cancel
     * buttons, every click is reported at once and the dialog stays open.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Store the selected position
        mSelectedPosition = position;
        if (position < maPalette.length)
            mSelectedColor = "" + (maPalette[position] | 0xFF000000);
        else
            mSelectedColor = "" + mPrefs.getInt("CustomColor" + (position - maPalette.length));
        // Redraw the color swatches
        mColorGrid.invalidate();
        // If there are no Ok/Cancel buttons, report the selected color immediately
        if (mOkCancelLayout == null) {
            mListener.colorChanged(getSelectedColor());
        }
    }
    
    /**
     * Adds an Edit entry only for custom slots. Menu info of any other type is ignored by
     * returning without adding items.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }
        
        final int position = info.position;

        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Only item id 601 is handled. Any other item returns false, leaving it to the
                // default menu handling.
                switch (item.getItemId()) {
                case 601: // Edit
                    ColorPickerDialog d = new 
                    ColorPickerDialog(getContext(), 
                        new ColorPickerDialog.OnColorChangedListener() {
                    public void colorChanged(String color) {
                        // Saves the edited color into this slot and stamps the current time, so
                        // the slot becomes the newest when the constructor later looks for the
                        // oldest.
                        mPrefs.setInt("CustomColor" + (position - maPalette.length), Utils.strToInt(color));
                        mPrefs.setLong("CustomColorModified" + (position - maPalette.length), System.currentTimeMillis());
                        // If the edited slot is the selected one, mSelectedColor is refreshed so
                        // that OK reports the new value.
                        if (mSelectedPosition == position)
                            mSelectedColor = "" + mPrefs.getInt("CustomColor" + (position - maPalette.length));
                        mColorGrid.invalidate();
                    }
                }, mPrefs.getInt("CustomColor" + (position - maPalette.length)), false, true);
                    d.show();
                    return true;
                }
                return false;
            }
        };

        // Only custom colors can be edited
        if (position >= maPalette.length) {
            // The header shows the slot's current color as six hex digits.
            menu.setHeaderTitle(Utils.intToHexColor(mPrefs.getInt("CustomColor" + (position - maPalette.length)), 6));
            menu.add(0, 601, 0, R.string.menu_edit).setOnMenuItemClickListener(listener);
        }
    }
    
    public int getSelectedPosition() {
        return mSelectedPosition;
    }
    
    public String getSelectedColor() {
        return mSelectedColor;
    }

    /**
     * Only the color string and redraw are affected. mSelectedPosition is left as it was, so the
     * highlighted cell does not move.
     */
    public void selectColor(int hexColor) {
        mSelectedColor = "" + hexColor;
        
        // Redraw the color swatches
        mColorGrid.invalidate();
        // If there are no Ok/Cancel buttons, report the selected color immediately
        if (mOkCancelLayout == null) {
            mListener.colorChanged(getSelectedColor());
        }
    }

    /**
     * The content must be built here rather than in the constructor so that setDefaultValue,
     * called between the two, can decide whether the Default button exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(prepareContentView());
        setTitle(R.string.title_select_color);
    }

}
