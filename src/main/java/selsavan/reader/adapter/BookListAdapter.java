/*
 * Binds audio book entities to list rows with a name, author, description and cover. An empty
 * description or author falls back to fixed placeholder text, and the listening icon is always
 * hidden here. The list field is shared with the caller: addBooks() and replaceBooks() change it
 * in place, setBooks() swaps in another list, and each refreshes the view.
 */
package selsavan.reader.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import selsavan.reader.R;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.util.ImageUtils;

/**
 * 获取有声书列表-
 *
 */
public class BookListAdapter extends BaseAdapter {
	private int unusedPosition;
	private Context context;
	private LayoutInflater inflater;
	private List<BookEntity> books;
	private SharedPreferences prefs;

	public BookListAdapter(Context context, List<BookEntity> books) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.books = books;
		this.prefs = context.getSharedPreferences(
				"selsavan_off", Context.MODE_PRIVATE);
	}

	/**
	 * addBooks() and replaceBooks() change the list in place and refresh the view. The adapter holds
	 * the caller's list, so replaceBooks() also clears that list.
	 */
	public void addBooks(List<BookEntity> books) {
		this.books.addAll(books);
		this.notifyDataSetChanged();
	}

	public void replaceBooks(List<BookEntity> books) {
		this.books.clear();
		this.books.addAll(books);
		this.notifyDataSetChanged();
	}

	public void setBooks(List<BookEntity> books) {
		this.books = books;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The list must be non-null, since size() is called on it directly.
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookListViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recommend_each_audio, null);
			holder = new BookListViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.sbook_Name);
			holder.authorView = (TextView) convertView
					.findViewById(R.id.sbook_authorName);
			holder.descView = (TextView) convertView
					.findViewById(R.id.sbook_description);
			holder.coverView = (ImageView) convertView
					.findViewById(R.id.sbook_picture);
			holder.hearIcon = (ImageView) convertView
					.findViewById(R.id.sbook_hear);
			convertView.setTag(holder);
		} else {
			holder = (BookListViewHolder) convertView.getTag();
		}
		BookEntity book = books.get(position);
		// Hidden on every bind, so a recycled row never shows it.
		holder.hearIcon.setVisibility(View.GONE);
		holder.nameView.setText(book.getNameCode());
		// A null or empty description shows the placeholder. The same rule applies to the author
		// below.
		if (book.getSimpleDescrCode() != null
				&& !book.getSimpleDescrCode().equals("")) {
			holder.descView.setText(book.getSimpleDescrCode());
		} else {
			holder.descView.setText("暂无简介。");
		}
		if (book.getAuthorNameCode() != null
				&& !book.getAuthorNameCode().equals("")) {
			holder.authorView.setText(book.getAuthorNameCode());
		} else {
			holder.authorView.setText("佚名");
		}

		// A null image hides the cover. Otherwise the cover is made visible again, which matters
		// for recycled rows.
		if (book.getImageCode() != null) {
			holder.coverView.setVisibility(View.VISIBLE);
			ImageUtils.loadImage(context,
					book.getImageCode(), holder.coverView);
		} else {
			holder.coverView.setVisibility(View.GONE);
		}
		// The background is reset to the item drawable on every bind.
		convertView.setBackgroundResource(R.drawable.item);
		return convertView;
	}

	private final class BookListViewHolder {
		TextView nameView;
		TextView authorView;
		TextView descView;
		ImageView coverView;
		ImageView hearIcon;
	}
}
