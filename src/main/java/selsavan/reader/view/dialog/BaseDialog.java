/*
 * Base for dialogs that size themselves from the screen: a subclass assigns contentView, then
 * calls one of the sizing methods, each of which ends in setDialogSize to attach that view at the
 * computed size.
 */
package selsavan.reader.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public abstract class BaseDialog extends Dialog {

	protected View contentView;

	public BaseDialog(Context context) {
		super(context);
	}

	protected final void setSizeByScreenRatio(float widthRatio, float heightRatio) {
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Each ratio scales the default display's size and truncates: 0.8 of a 1080 px width gives
		// 864.
		setDialogSize((int) (display.getWidth() * widthRatio), (int) (display.getHeight() * heightRatio));
	}

	protected final void setWidthByScreenRatio(float widthRatio, int height) {
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		setDialogSize((int) (display.getWidth() * widthRatio), height);
	}

	protected final void setHeightByScreenRatio(int width, float heightRatio) {
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		setDialogSize(width, (int) (display.getHeight() * heightRatio));
	}

	protected final void setDialogSize(int width, int height) {
		// The title feature is requested before setContentView, the order Android requires; the
		// transparent background leaves only contentView's own drawing visible. contentView must
		// be set before this call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(contentView, new ViewGroup.LayoutParams(width, height));
	}

}
