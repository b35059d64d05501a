/*
 * Starts an animation after setting the final visibility, and converts dp to pixels.
 */
package selsavan.reader.util;

import android.view.View;
import android.view.animation.Animation;

/** View show/hide with an animation, and dp to pixel conversion. */
public class ViewAnimator {

    /** Plays the animation on the view and leaves it with the given visibility. */
    public static void animate(View view, Animation animation, int visibility) {
        if (view == null) {
            return;
        }
        view.clearAnimation();
        view.setVisibility(visibility);
        view.startAnimation(animation);
    }

    public static int dpToPx(float density, int dp) {
        // Adding 0.5 before the cast rounds: 3 dp at density 1.5 is 4.5 and gives 5 pixels.
        return (int) (dp * density + 0.5f);
    }
}
