/*
 * Reads the default display's metrics once at construction and derives two values from them: the
 * physical diagonal in inches and the width in density-independent pixels. Both are logged for
 * diagnostics.
 */
package com.cyveria.unbornheart.data;

import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cyveria.unbornheart.DLog;

public class DisplayProperties {

    public DisplayMetrics displayMetrics = new DisplayMetrics();
    public double screenSizeInches;
    public float dpWidth;

    public DisplayProperties( WindowManager windowManager ) {
        windowManager.getDefaultDisplay().getMetrics( displayMetrics );
        // Pythagoras on each side in inches, which is pixels divided by dpi; for example, 3 in
        // wide and 4 in tall gives 5.
        screenSizeInches = Math.sqrt( Math.pow( displayMetrics.widthPixels / displayMetrics.xdpi, 2) +
                Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2) );
        // For example, 1080 px at density 3.0 gives 360 dp.
        dpWidth = displayMetrics.widthPixels / displayMetrics.density;

        DLog.log( "----- Screen Properties -----" );
        DLog.log( "Size (in): " + screenSizeInches );
        DLog.log( "Size (px): " + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels );
        DLog.log( "xdpi: " + displayMetrics.xdpi );
        DLog.log( "Width (dp): " + dpWidth );
        DLog.log( "Density: " + displayMetrics.density );
    }

}
