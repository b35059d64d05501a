/*
 * Builds an alert dialog from the common_alert_dialog layout, whose parts are found by tag. The
 * constructors fill in an optional title and message and size the window to 90 percent of screen
 * width. Callers then add content views and set up the buttons before showing it.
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
import android.widget.Button;
import android.widget.TextView;

import selsavan.reader.R;

public class CommonAlertDialog extends Dialog {

	/**
	 * Field initializers run after the Dialog constructor, so the dialog's inflater is ready when
	 * this is inflated.
	 */
	protected View dialogView = getLayoutInflater().inflate(R.layout.common_alert_dialog, null);

	public CommonAlertDialog(Context context, CharSequence message) {
		// A dialog made with only a message gets a fixed default title; passing a null title to
		// the other constructor leaves the title layout as the layout file sets it.
		this(context, "提示", message);
	}

	public CommonAlertDialog(Context context, String title, CharSequence message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (title != null) {
			dialogView.findViewWithTag("titleLayout").setVisibility(View.VISIBLE);
			TextView titleView = (TextView) dialogView.findViewWithTag("title");
			titleView.setText(title);
		}
		if (message != null) {
			TextView textView = (TextView) dialogView.findViewWithTag("message");
			textView.setVisibility(View.VISIBLE);
			textView.setText(message);
		}
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Width is 90 percent of the display, for example 972 px on a 1080 px screen, and height
		// wraps the content.
		setContentView(dialogView, new ViewGroup.LayoutParams((int) (display.getWidth() * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT));
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/** 添加内容view */
	public void addContentLayout(int layoutId) {
		ViewGroup contentLayout = (ViewGroup) dialogView.findViewWithTag("contentLayout");
		// Inflating with the container as root attaches the new views to contentLayout directly.
		getLayoutInflater().inflate(layoutId, contentLayout);
	}

	/** 添加内容view */
	public void addContentView(View view) {
		ViewGroup contentLayout = (ViewGroup) dialogView.findViewWithTag("contentLayout");
		contentLayout.addView(view);
	}

	/** 设置肯定按钮 */
	public void setPositiveButton(CharSequence text, android.view.View.OnClickListener listener) {
		Button btnPositive = (Button) dialogView.findViewWithTag("btnPositive");
		btnPositive.setText(text);
		btnPositive.setOnClickListener(listener);
	}

	/** 设置否定按钮 */
	public void setNegativeButton(CharSequence text, android.view.View.OnClickListener listener) {
		Button btnNegative = (Button) dialogView.findViewWithTag("btnNegative");
		// This call also makes the negative button visible; with a null listener the button just
		// cancels the dialog.
		btnNegative.setVisibility(View.VISIBLE);
		btnNegative.setText(text);
		if (listener == null) {
			btnNegative.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					cancel();
				}
			});
		} else {
			btnNegative.setOnClickListener(listener);
		}
	}
}
