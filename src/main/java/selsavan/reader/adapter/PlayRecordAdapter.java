/*
 * Shows play-history bookmarks as rows with a cover, book name, announcer and the episode being
 * listened to, each with a delete icon. Deleting goes through a confirmation dialog; on confirm
 * the adapter leaves its list untouched and sends a what 0 message carrying the row position to
 * the handler, so the removal is done by the handler's owner. setBookmarks swaps the list without
 * a refresh, so the caller must call notifyDataSetChanged afterwards.
 */
package selsavan.reader.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import selsavan.reader.R;
import selsavan.reader.entity.BookMarkEntity;
import selsavan.reader.util.ImageUtils;

/**
 * 播放记录适配器
 * 
 */
public class PlayRecordAdapter extends BaseAdapter {

	private List<BookMarkEntity> bookmarks = null;
	private Activity activity;
	private SharedPreferences prefs;
	private Handler handler;
	private TextView dialogTitle;
	private TextView dialogText;
	private Button confirmButton;
	private Button cancelButton;

	/**
	 * 构造函数
	 * 
	 * @param activity
	 *            调用此适配器的上下文
	 * @param bookmarks
	 *            播放记录数据集合
	 */
	public PlayRecordAdapter(Activity activity, List<BookMarkEntity> bookmarks) {
		// This constructor leaves handler and prefs null, so confirming a delete needs the
		// three-argument constructor.
		this.bookmarks = bookmarks;
		this.activity = activity;
	}

	public PlayRecordAdapter(Activity activity, List<BookMarkEntity> bookmarks,
			Handler handler) {
		this.bookmarks = bookmarks;
		this.activity = activity;
		this.handler = handler;
		prefs = activity.getSharedPreferences("selsavan_off",
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns the list the adapter holds, not a copy, typed as a raw List.
	 */
	public List getBookmarks() {
		return bookmarks;
	}

	public void setBookmarks(List<BookMarkEntity> bookmarks) {
		this.bookmarks = bookmarks;
	}

	@Override
	public int getCount() {
		// bookmarks must be non-null; its size is read directly.
		return bookmarks.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PlayRecordHolder holder;
		if (convertView == null) {
			holder = new PlayRecordHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.mine_playrecord_booklist_item, null);
			holder.coverView = (ImageView) convertView
					.findViewById(R.id.mine_playrecord_book_image);
			holder.titleText = (TextView) convertView
					.findViewById(R.id.mine_playrecord_book_title);
			holder.announcerText = (TextView) convertView
					.findViewById(R.id.mine_playrecord_book_text_announcer);
			holder.audioCountText = (TextView) convertView
					.findViewById(R.id.mine_playrecord_book_text_audio);

			holder.deleteIcon = (ImageView) convertView
					.findViewById(R.id.mine_playrecord_deleteimage);

			convertView.setTag(holder);
		} else {
			// A recycled row reuses the views stored in its tag.
			holder = (PlayRecordHolder) convertView.getTag();
		}
		BookMarkEntity entity = bookmarks.get(position);
		ImageUtils.loadImage(this.activity, entity.getBImageCode(),
				holder.coverView);
		holder.titleText.setText(entity.getBookName());
		String announcer = entity.getAudioAnnouncer();
		if (announcer != null && !announcer.equals(""))
			holder.announcerText.setText("播音：" + announcer);
		else
			holder.announcerText.setText("播音：佚名");
		// getIdx is shown as stored, e.g. 3 displays 在听：第3集.
		holder.audioCountText.setText("在听：" + "第" + entity.getIdx() + "集");
		// A new listener is set on every bind, so a recycled row's delete icon refers to the
		// position it currently shows.
		holder.deleteIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each tap builds a new dialog; the dialog views are kept in fields, so they refer
				// to the most recently opened dialog.
				View view = LayoutInflater.from(activity).inflate(
						R.layout.book_city_dialog, null);
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(view);
				dialog.show();

				dialogTitle = (TextView) view
						.findViewById(R.id.book_city_dialog_queren_text_1);
				dialogTitle.setText("删除提示");

				dialogText = (TextView) view
						.findViewById(R.id.book_city_dialog_text);

				dialogText.setText("  您确定要删除该播放记录吗？");

				confirmButton = (Button) view
						.findViewById(R.id.book_city_dialog_queren);
				cancelButton = (Button) view
						.findViewById(R.id.book_city_dialog_quxiao);

				confirmButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// arg1 carries the row's adapter position; arg2 is left unset.
						Message msg = handler.obtainMessage();
						msg.arg1 = position;
						msg.what = 0;
						msg.sendToTarget();

						dialog.dismiss();
					}
				});

				cancelButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

			}
		});

		return convertView;
	}

	/**
	 * Static, so holders keep no reference to the adapter; views are found once per inflated row.
	 */
	final static class PlayRecordHolder {
		ImageView coverView;
		TextView titleText;
		TextView announcerText;
		TextView audioCountText;
		ImageView deleteIcon;

	}
}
