/*
 * A checkable list cell inflated from the download-chapter layout, with a name label and an inner
 * layout whose background shows the checked state. setChecked keeps the flag and both backgrounds
 * in step, and toggle and isChecked work through that flag, so an adapter view with a choice mode
 * can drive selection.
 */
package selsavan.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selsavan.reader.R;

public class GridItem extends RelativeLayout implements Checkable {
	private boolean checked;
	private TextView nameView = null;
	private RelativeLayout itemLayout = null;
	private Context context;

	public GridItem(Context context) {
		this(context, null);
	}

	public GridItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GridItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// Inflating with this as root attaches the layout's contents, so the lookups that follow
		// search this view.
		LayoutInflater.from(this.context).inflate(R.layout.book_download_each, this);
		nameView = (TextView) findViewById(R.id.down_chapter_name);
		itemLayout = (RelativeLayout) findViewById(R.id.book_down_chapter_each_lay);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// Both this view and itemLayout get new backgrounds. itemLayout must be non-null, or this
		// throws NullPointerException.
		if (checked) {
			setBackgroundDrawable(getResources().getDrawable(R.drawable.background));
		} else {
			setBackgroundDrawable(null);
		}
		if (checked) {
			itemLayout.setBackgroundResource(R.drawable.button_orange_press);
		} else {
			itemLayout.setBackgroundResource(R.drawable.button_gray_default);
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		this.setChecked(!checked);
	}

	public void setName(String text) {
		if (nameView != null) {
			nameView.setText(text);
		}
	}

	public TextView getNameView() {
		return nameView;
	}

	/**
	 * Swapping these references changes which views setName and setChecked touch; the new views
	 * are not added to this layout.
	 */
	public void setNameView(TextView nameView) {
		this.nameView = nameView;
	}

	public RelativeLayout getItemLayout() {
		return itemLayout;
	}

	public void setItemLayout(RelativeLayout itemLayout) {
		this.itemLayout = itemLayout;
	}

}
