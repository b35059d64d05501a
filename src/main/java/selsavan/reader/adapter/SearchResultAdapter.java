/*
 * Binds search-result books to search_each_audio rows showing name, author, short description and
 * a cover picture, with fallback text when author or description is empty. setBooks swaps the list
 * and refreshes; addBooks and replaceBooks modify the current list in place and leave the refresh
 * to the caller.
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
 * 搜索结果适配器
 * 
 */
public class SearchResultAdapter extends BaseAdapter {
	private List<BookEntity> books;
	private LayoutInflater inflater;
	private Context context;// 运行上下文
	private int itemCount;
	private SharedPreferences prefs;

	public SearchResultAdapter(Context context, List<BookEntity> books) {
		this.inflater = LayoutInflater.from(context);// 创建视图容器并设置上下文
		this.context = context;
		this.books = books;
		prefs = context.getSharedPreferences("selsavan_off",
				Context.MODE_PRIVATE);
	}

	public void addBooks(List<BookEntity> books) {
		// Appends to the current list, which must be modifiable; no refresh happens here.
		this.books.addAll(books);
	}

	public void replaceBooks(List<BookEntity> books) {
		// Clears then refills the same list object, so any other holder of that list sees the
		// change.
		this.books.clear();
		this.books.addAll(books);
	}

	public void setBooks(List<BookEntity> books) {
		this.books = books;
		this.notifyDataSetChanged();// 强制android刷新该listView
	}

	public int getCount() {
		return books.size();
	}

	public Object getItem(int index) {
		return books.get(index);// 返回对应项
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Views are found once per inflated row and kept in its tag, so recycled rows skip
	 * findViewById.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchHolder holder;// 简易视图包装
		if (convertView == null) {
			// item视图与search_each_audio适配
			convertView = inflater.inflate(R.layout.search_each_audio, null);
			holder = new SearchHolder();
			holder.nameText = (TextView) convertView
					.findViewById(R.id.search_Name);
			holder.authorText = (TextView) convertView
					.findViewById(R.id.search_authorName);
			holder.descriptionText = (TextView) convertView
					.findViewById(R.id.search_description);
			holder.pictureView = (ImageView) convertView
					.findViewById(R.id.search_picture);

			convertView.setTag(holder);// 设置标签
		} else {
			holder = (SearchHolder) convertView.getTag();
		}

		BookEntity entity = books.get(position);
		holder.nameText.setText(entity.getNameCode());// 设置标题
		// Null and empty descriptions both fall back to 暂无简介。; the author falls back to 佚名 the
		// same way.
		if (entity.getSimpleDescrCode() != null
				&& !entity.getSimpleDescrCode().equals(""))
			holder.descriptionText.setText(entity.getSimpleDescrCode());// 设置文字说明
		else
			holder.descriptionText.setText("暂无简介。");
		if (entity.getAuthorNameCode() != null
				&& !entity.getAuthorNameCode().equals(""))
			holder.authorText.setText(entity.getAuthorNameCode());
		else
			holder.authorText.setText("佚名");

		// Only a null image code hides the picture; an empty string still shows the view and is
		// passed to ImageUtils. VISIBLE is set again because a recycled row may have been hidden
		// for a book without an image.
		if (entity.getImageCode() != null) {
			holder.pictureView.setVisibility(View.VISIBLE);
			ImageUtils.loadImage(this.context, entity.getImageCode(),
					holder.pictureView);
		} else {
			holder.pictureView.setVisibility(View.GONE);
		}
		// The background is set on every bind, replacing any background the row had before.
		convertView.setBackgroundResource(R.drawable.item);
		return convertView;
	}

	private final class SearchHolder {
		TextView nameText;
		TextView authorText;
		TextView descriptionText;
		ImageView pictureView;
	}
}
