/*
 * Stand-in for the unpublished njj.utils screen adapter: scales the activity's density so that
 * layouts designed for a 360dp-wide screen fill the width of this one.
 */
package njj.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenAdapter {

    private static final float DESIGN_WIDTH_DP = 360f;

    public static void adapt(Activity activity) {
        DisplayMetrics app = activity.getApplication().getResources().getDisplayMetrics();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float density = app.widthPixels / DESIGN_WIDTH_DP;
        metrics.density = density;
        metrics.scaledDensity = density * (app.scaledDensity / app.density);
        metrics.densityDpi = (int) (160 * density);
    }
}
