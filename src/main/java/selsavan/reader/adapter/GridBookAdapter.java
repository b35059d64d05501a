/*
 * Binds BookInfo entries to grid cells with a name, author, formatted summary and cover, plus a
 * listening icon for a range of format types. The list is shared with the caller: addBooks() and
 * replaceBooks() change it in place, setBooks() swaps it, and each refreshes the view.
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

import me.maxwin.view.XListView;

/**
 * 书籍GridView-Adapter
 *
 */
public class GridBookAdapter extends BaseAdapter {
	private int unusedPosition;
	private Context context;
	private LayoutInflater inflater;
	private List<BookInfo> books;

	public GridBookAdapter(Context context, List<BookInfo> books, XListView listView) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.books = books;
	}

	public void addBooks(List<BookInfo> books) {
		this.books.addAll(books);
		this.notifyDataSetChanged();
	}

	public void replaceBooks(List<BookInfo> books) {
		this.books.clear();
		this.books.addAll(books);
		this.notifyDataSetChanged();
	}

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
		GridBookViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_item, null);
			holder = new GridBookViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.book_Name);
			holder.authorView = (TextView) convertView
					.findViewById(R.id.book_authorName);
			holder.descView = (TextView) convertView
					.findViewById(R.id.book_description);
			holder.coverView = (ImageView) convertView
					.findViewById(R.id.book_picture);
			holder.hearIcon = (ImageView) convertView
					.findViewById(R.id.book_hear);
			convertView.setTag(holder);
		} else {
			holder = (GridBookViewHolder) convertView.getTag();
		}
		BookInfo book = books.get(position);
		// The icon shows when formatType parses to a number from 21 through 50 inclusive. So 30
		// shows it, while 51 or null hides it. A non-numeric value throws NumberFormatException.
		if( book.getFormatType()!=null&&(Integer.parseInt(book.getFormatType())>=21&&Integer.parseInt(book.getFormatType())<=50)){
			holder.hearIcon.setVisibility(View.VISIBLE);
		}else{
			holder.hearIcon.setVisibility(View.GONE);
		}
		holder.nameView.setText(book.getBookName());
		String summary = book.getSummary();
		// Null, empty or the literal text null all show the placeholder. Otherwise each <br/>
		// becomes a newline and the text is indented with two tabs and a space.
		if (summary != null && !summary.equals("") && !summary.equals("null")) {
			if (summary.indexOf("<br/>") >= 0) {
				summary = summary.replaceAll("<br/>", "\n");
			}
			holder.descView.setText("\t\t " + summary);
		} else {
			holder.descView.setText("暂无简介。");
		}
		holder.authorView.setText(book.getAuthor());

		// A null cover URL hides the image, and a non-null one makes it visible again for recycled
		// cells.
		if (book.getCoverUrl() != null) {
			holder.coverView.setVisibility(View.VISIBLE);
			ImageUtils.loadImage(context, book.getCoverUrl(),
					holder.coverView);
		} else {
			holder.coverView.setVisibility(View.GONE);
		}
		// The background is reset to the item drawable on every bind.
		convertView.setBackgroundResource(R.drawable.item);
		return convertView;
	}

	private final class GridBookViewHolder {
		TextView nameView;
		TextView authorView;
		TextView descView;
		ImageView coverView;
		ImageView hearIcon;
	}
}
