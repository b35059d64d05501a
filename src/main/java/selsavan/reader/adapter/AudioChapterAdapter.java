/*
 * Binds audio chapters to list rows, showing each chapter's name and size and marking one selected
 * row with a blue logo. The selected position lives in a static field, so every instance shares it
 * and it survives recreating the adapter. Tapping a row's more button posts a message to the
 * caller's Handler, with what set to 0 and the row position in arg1, only when the book and its id
 * are non-null. The chapter list is the caller's own object, and addChapters() and
 * replaceChapters() modify it in place.
 */
package selsavan.reader.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import selsavan.reader.R;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.entity.ChapterInfo;

import me.maxwin.view.XListView;

/**
 * 有声书章节列表Adapter
 * 
 */
public class AudioChapterAdapter extends BaseAdapter {

	private List<ChapterInfo> chapters;

	private BookEntity book = null;

	private LayoutInflater inflater;

	private Context activity;

	private Handler handler;


	private XListView listView;

	private int index;

	public AudioChapterAdapter(Context activity,
			List<ChapterInfo> chapters, BookEntity book, Handler handler) {
		this.inflater = LayoutInflater.from(activity);
		this.activity = activity;
		this.chapters = chapters;
		this.book = book;
		this.handler = handler;
	}

	public AudioChapterAdapter(Context activity,
			List<ChapterInfo> chapters, BookEntity book, Handler handler,
			int index) {
		this.inflater = LayoutInflater.from(activity);
		this.activity = activity;
		this.chapters = chapters;
		this.book = book;
		this.handler = handler;
		// Writes the shared static selectedPosition, which changes the highlighted row for every
		// instance.
		selectedPosition = index;
	}

	/**
	 * Does not call notifyDataSetChanged(), so the caller must refresh the list.
	 */
	public void addChapters(List<ChapterInfo> chapters) {
		this.chapters.addAll(chapters);
	}

	/**
	 * Clears and refills the same list object, so the caller's reference sees the new contents. No
	 * refresh is triggered.
	 */
	public void replaceChapters(List<ChapterInfo> chapters) {
		if (this.chapters != null)
			this.chapters.clear();
		this.chapters.addAll(chapters);
	}

	public void setChapters(List<ChapterInfo> chapters) {
		this.chapters = chapters;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, and getView() then skips binding.
		return chapters != null ? chapters.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return chapters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AudioChapterViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.bookdetail_liebiao_fragment_item, null);
			holder = new AudioChapterViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.audio_name);
			holder.durationView = (TextView) convertView
					.findViewById(R.id.time_length);
			holder.moreButton = (ImageView) convertView
					.findViewById(R.id.bookdetail_more_button);
			holder.blueLogo = (ImageView) convertView
					.findViewById(R.id.blue_logo);
			convertView.setTag(holder);
		} else {

			holder = (AudioChapterViewHolder) convertView.getTag();
		}
		if (chapters != null) {
			// Both branches set the state because rows are recycled. With selectedPosition 3, only
			// row 3 shows the logo, and a view reused from row 3 is cleared.
			if (position == selectedPosition) {
				holder.setChecked(true);
			} else {
				holder.setChecked(false);
			}
			ChapterInfo chapter = (ChapterInfo) chapters.get(position);
			holder.nameView.setText(chapter.getName());
			holder.durationView.setText(chapter.getSize());
			// A new listener is attached on each bind, so the posted arg1 matches the row
			// currently shown.
			holder.moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (book != null && book.getIdNo() != null) {
						Message msg = handler.obtainMessage();
						msg.arg1 = position;
						msg.what = 0;
						msg.sendToTarget();
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * A value of -1 means no row is selected, since no position can equal it.
	 */
	public static int selectedPosition = -1;

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	/**
	 * Holds a row's views and its checked flag. setChecked and toggle keep the blue logo's
	 * visibility in step with the flag.
	 */
	public final class AudioChapterViewHolder implements Checkable {
		public TextView nameView;
		TextView durationView;
		ImageView moreButton;
		ImageView blueLogo;
		boolean checked = false;

		@Override
		public boolean isChecked() {

			return checked;
		}

		@Override
		public void setChecked(boolean checked) {
			this.checked = checked;

			if (true == checked) {
				this.blueLogo.setVisibility(View.VISIBLE);
			} else {

				this.blueLogo.setVisibility(View.GONE);
			}
		}

		@Override
		public void toggle() {
			this.checked = !this.checked;

			if (true == this.checked) {
				this.blueLogo.setVisibility(View.VISIBLE);
			} else {

				this.blueLogo.setVisibility(View.GONE);
			}
		}

	}

}
