/*
 * Styles a KGridView as a group of buttons, with a nine-patch frame around the whole area and one
 * shared nine-patch backdrop behind each item. Selected items are drawn over the same backdrop
 * with white text.
 */
package selsavan.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;

import selsavan.reader.R;

public class KButtonGroup extends KGridView {
    private NinePatchDrawable backdrop;

    public KButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        backdrop = (NinePatchDrawable) getResources().getDrawable(R.drawable.button_backdrop);
    }

    @Override
    public void onDrawBackground(Canvas canvas, Paint paint, Rect bounds) {
        // The resource is loaded again on every draw and must be a nine-patch, or the cast fails.
        NinePatchDrawable bkg = (NinePatchDrawable) getResources().getDrawable(R.drawable.login_edited_backdrop);
        bkg.setBounds(bounds);
        bkg.draw(canvas);
    }

    @Override
    protected void drawItemBackground(Canvas canvas, Rect bounds, int position) {
        backdrop.setBounds(bounds);
        backdrop.draw(canvas);
    }

    @Override
    protected boolean drawSelected(Canvas canvas, Rect bounds, int position) {
        backdrop.setBounds(bounds);
        backdrop.draw(canvas);
        // The text color is set before the content is drawn and is not reset here.
        super.setTextColor(Color.WHITE);
        super.drawItemContent(canvas, bounds, position);
        return true;
    }
}
