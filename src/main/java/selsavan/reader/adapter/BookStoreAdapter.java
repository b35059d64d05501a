/*
 * Binds BookInfo entries to book store rows that show a name, summary, author and cover. Rows are
 * reused through a holder kept in the view tag. Summary and author are shown as given, with no
 * placeholder for missing values.
 */
package selsavan.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import selsavan.reader.R;
import selsavan.reader.entity.BookInfo;
import selsavan.reader.util.ImageUtils;

/**
 * 书籍信息Adapter
 * 
 */
public class BookStoreAdapter extends BaseAdapter {

	private int unusedPosition;

	private Context context;

	private LayoutInflater inflater;

	private List<BookInfo> books;

	public BookStoreAdapter(Context context, List<BookInfo> books) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.books = books;
	}

	/**
	 * Appends to the shared list without notifying, so the caller must call
	 * notifyDataSetChanged().
	 */
	public void addBooks(List<BookInfo> books) {
		this.books.addAll(books);
	}

	/**
	 * Clears and refills the list object the caller passed in, so the caller sees the change. No
	 * refresh is triggered.
	 */
	public void replaceBooks(List<BookInfo> books) {
		this.books.clear();
		this.books.addAll(books);
	}

	/**
	 * Unlike the two methods above, this swaps the list reference and refreshes at once.
	 */
	public void setBooks(List<BookInfo> books) {
		this.books = books;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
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
		BookStoreViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bookstore_eachbook, null);
			holder = new BookStoreViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.sbook_Name);
			holder.authorView = (TextView) convertView
					.findViewById(R.id.sbook_authorName);
			holder.descView = (TextView) convertView
					.findViewById(R.id.sbook_description);
			holder.coverView = (ImageView) convertView
					.findViewById(R.id.sbook_picture);
			convertView.setTag(holder);
		} else {
			holder = (BookStoreViewHolder) convertView.getTag();
		}
		BookInfo book = books.get(position);
		holder.nameView.setText(book.getBookName());
		holder.descView.setText(book.getSummary());
		holder.authorView.setText(book.getAuthor());

		// A null cover URL hides the image, and a non-null one restores visibility for a recycled
		// row.
		if (book.getCoverUrl() != null) {
			holder.coverView.setVisibility(View.VISIBLE);
			ImageUtils.loadImage(context, book.getCoverUrl(),
					holder.coverView);
		} else {
			holder.coverView.setVisibility(View.GONE);
		}
		convertView.setBackgroundResource(R.drawable.item);
		return convertView;
	}

	private final class BookStoreViewHolder {
		TextView nameView;
		TextView authorView;
		TextView descView;
		ImageView coverView;
	}
}
