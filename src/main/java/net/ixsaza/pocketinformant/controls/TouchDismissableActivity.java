/*
 * Closes the activity with RESULT_CANCELED when a touch goes down outside the window's decor view
 * and lifts outside it within 500 ms.
 */
package net.ixsaza.pocketinformant.controls;

import android.app.Activity;
import android.view.MotionEvent;

/* ================================================
 * A simple base class that allows a dialog activity
 * to be dismissable by tapping outside its bounds.
 */
public class TouchDismissableActivity extends Activity {
    /**
     * Time of the last down outside the window. The starting value of 0 keeps a lone up from
     * closing it.
     */
    private long mDownOutside = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

      	int w = getWindow().getDecorView().getMeasuredWidth();
      	int h = getWindow().getDecorView().getMeasuredHeight();
       	
        // Coordinates beyond the decor view's measured size count as outside.
        if (x < 0 || y < 0 || x > w || y > h) {
        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
        		mDownOutside = System.currentTimeMillis();
        	
        	} else if ( (event.getAction() == MotionEvent.ACTION_UP) &&
        			(System.currentTimeMillis() - mDownOutside < 500) ) {
        		
        		setResult(RESULT_CANCELED);
        		finish();
        	}
        }

        return super.onTouchEvent(event);
    }
}
