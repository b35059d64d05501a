/*
 * Inflates the common loading layout into itself and can replace its title text. Each constructor
 * sets context, and title if one is given, before calling initView, because initView inflates from
 * context and applies title at once.
 */
package selsavan.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import selsavan.reader.R;

public class CommonLoadingView extends LinearLayout {

	private Context context;
	private TextView titleView;
	private String title = "";

	public CommonLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public CommonLoadingView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public CommonLoadingView(Context context, String title) {
		super(context);
		this.context = context;
		this.title = title;
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View loadingView = inflater.inflate(R.layout.common_loading, this, true);
		titleView = (TextView) loadingView.findViewById(R.id.txtTitleName);
		updateTitle();
	}

	private void updateTitle() {
		if (titleView != null) {
			// A null or empty title keeps whatever text the layout itself defines.
			if (title != null && !"".equals(title)) {
				titleView.setText(title);
			}
		}
	}

	/**
	 * Callers can change the title after construction through the returned view.
	 */
	public TextView getmTitleName() {
		return titleView;
	}

}
