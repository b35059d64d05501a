/*
 * Turns a TextView into an endless single-line marquee: single line, marquee ellipsizing, a repeat
 * limit of -1 for no limit, and focus reported at all times.
 */
package selsavan.reader.ProgressBar;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/** A one-line text that keeps scrolling when it is too long to show whole. */
public class ScrollForeverTextView extends TextView {

    public ScrollForeverTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
    }

    /**
     * TextView runs its marquee only while the view is focused or selected, so always answering
     * true keeps the text scrolling without taking real focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
