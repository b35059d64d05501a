/*
 * Lists an audio book's chapters for download selection, labeling each row with its 1-based number
 * and showing a check icon on chosen rows. When ChapterDownloadActivity builds the adapter, each
 * bind asks that activity whether the position is checked, so the selection state lives in the
 * activity rather than in the adapter. Rows reuse a holder stored in the view tag, and the
 * holder's Checkable methods keep the icon's visibility in step with its flag.
 */
package selsavan.reader.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import selsavan.reader.R;
import selsavan.reader.activity.AudioDetailActivity;
import selsavan.reader.activity.ChapterDownloadActivity;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.entity.ChapterInfo;

/**
 * 有声书章节列表Adapter
 * 
 */
public class ChapterDownloadAdapter extends BaseAdapter {
	private Context context;
	public ChapterDownloadViewHolder holder;
	/**
	 * Each instance keeps its own context and chapters.
	 */
	private List<ChapterInfo> chapters;
	private ChapterInfo aChapterInfo;
	private int selected = -1;
	private BookEntity book = null;
	private Handler handler;
	private LayoutInflater inflater;

	/**
	 * The three constructors differ only in the activity type they accept and in whether an
	 * initial selected index is given. getView() inflates rows from the stored context.
	 */
	public ChapterDownloadAdapter(AudioDetailActivity activity,
			List<ChapterInfo> chapter, Handler handler, BookEntity book) {
		this.chapters = chapter;
		this.context = activity;
		this.handler = handler;
		this.book = book;
	}

	public ChapterDownloadAdapter(ChapterDownloadActivity activity,
			List<ChapterInfo> chapter, Handler handler, BookEntity book) {
		this.chapters = chapter;
		this.context = activity;
		this.handler = handler;
		this.book = book;
	}

	public ChapterDownloadAdapter(AudioDetailActivity activity,
			List<ChapterInfo> chapter, Handler handler, BookEntity book,
			int selected) {
		this.chapters = chapter;
		this.context = activity;
		this.handler = handler;
		this.book = book;
		this.selected = selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChapterDownloadViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.book_download_each, null);
			viewHolder = new ChapterDownloadViewHolder();
			viewHolder.titleView = (TextView) convertView
					.findViewById(R.id.down_chapter_name);
			viewHolder.checkIcon = (ImageView) convertView
					.findViewById(R.id.choosed);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChapterDownloadViewHolder) convertView.getTag();
		}
		// a recycled row shows this chapter's own check state
		if (context instanceof ChapterDownloadActivity) {
			viewHolder.setChecked(((ChapterDownloadActivity) context).isChapterChecked(position));
		}
		// Stored in a field, so it holds the chapter of the most recently bound row.
		aChapterInfo = (ChapterInfo) chapters.get(position);
		if (aChapterInfo != null) {

			// Rows show only their 1-based position, so position 0 reads 1 and position 9 reads
			// 10.
			viewHolder.titleView.setText("" + (position + 1));
		}

		return convertView;
	}

	/**
	 * Swaps the list without notifying, so the caller must refresh the view.
	 */
	public void setChapters(List<ChapterInfo> chapters) {
		this.chapters = chapters;
	}

	@Override
	public int getCount() {
		// A null list yields no rows.
		return chapters == null ? 0 : chapters.size();
	}

	@Override
	public Object getItem(int position) {
		chapters.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds a row's title and check icon. setChecked and toggle show the icon when the flag is
	 * true and remove it from layout when false.
	 */
	public class ChapterDownloadViewHolder implements Checkable {
		public TextView titleView;
		public ImageView checkIcon;
		private boolean checked = false;

		@Override
		public boolean isChecked() {

			return checked;
		}

		@Override
		public void setChecked(boolean checked) {
			this.checked = checked;

			if (true == checked) {
				this.checkIcon.setVisibility(View.VISIBLE);
			} else {

				this.checkIcon.setVisibility(View.GONE);
			}
		}

		@Override
		public void toggle() {
			this.checked = !this.checked;

			if (true == this.checked) {
				this.checkIcon.setVisibility(View.VISIBLE);
			} else {

				this.checkIcon.setVisibility(View.GONE);
			}

		}
	}
}
