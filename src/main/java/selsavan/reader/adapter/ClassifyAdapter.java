/*
 * Binds a list of StatusEntry records to classify_each rows, showing each entry's message as the
 * name, its level as a count, and, when it has a detail path, an icon loaded by ImageUtils. The
 * icon's base address is picked per row from the netstatus value in the selsavan_off preferences,
 * read at bind time, so a change there affects rows bound afterwards. setItems swaps the backing
 * list and refreshes; addItems and replaceItems change the current list in place without calling
 * notifyDataSetChanged, so callers must refresh afterwards.
 */
package selsavan.reader.adapter;

import android.annotation.SuppressLint;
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
import selsavan.reader.config.UrlConfig;
import selsavan.reader.entity.StatusEntry;
import selsavan.reader.util.ImageUtils;

/**
 * 分类列表适配器
 * 
 */
@SuppressLint("ResourceAsColor")
public class ClassifyAdapter extends BaseAdapter {

	private List<StatusEntry> items;
	private LayoutInflater inflater;
	private Context context;// 运行上下文
	private SharedPreferences prefs;

	public ClassifyAdapter(Context context, List<StatusEntry> list) {
		this.inflater = LayoutInflater.from(context);// 创建视图容器并设置上下文
		this.context = context;
		this.items = list;
		prefs = context.getSharedPreferences("selsavan_off",
				Context.MODE_PRIVATE);
	}

	/**
	 * A recycled row is reused through the ClassifyHolder stored in its tag, so findViewById runs
	 * only when a row is first inflated.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ClassifyHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.classify_each, null);
			holder = new ClassifyHolder();
			// 从classify_each中依次获取其中的各个组件
			holder.nameText = (TextView) convertView
					.findViewById(R.id.classify_name);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.classify_type_view);
			holder.countText = (TextView) convertView
					.findViewById(R.id.classify_num);
			convertView.setTag(holder);
		} else {
			holder = (ClassifyHolder) convertView.getTag();
		}

		StatusEntry statusEntry = items.get(position);

		String name = statusEntry.getMessage();

		holder.nameText.setText(name);
		// String.valueOf turns the level into display text, e.g. a level of 12 shows as "12".
		holder.countText.setText(String.valueOf(statusEntry.getLevel()));

		// Rows without a detail leave the icon view untouched, so a recycled row keeps whatever
		// visibility and image its earlier entry gave it.
		if (statusEntry.getDetail() != null) {
			holder.iconView.setVisibility(View.VISIBLE);
			// Only a netstatus of exactly "1" selects HOST_BASE_ALIAS; a missing key defaults to
			// "" and, like any other value, selects DOMAIN_BASE_URL. The detail is appended as-is,
			// so it must fit directly after the chosen base.
			if (prefs.getString("netstatus", "").equals("1")) {
				ImageUtils.loadImage(this.context, UrlConfig.HOST_BASE_ALIAS
						+ statusEntry.getDetail(), holder.iconView);
			} else {
				ImageUtils.loadImage(this.context, UrlConfig.DOMAIN_BASE_URL
						+ statusEntry.getDetail(), holder.iconView);
			}
		}
		return convertView;
	}

	public void setItems(List<StatusEntry> items) {
		this.items = items;
		// 强制刷新该ListView
		this.notifyDataSetChanged();
	}

	/**
	 * Appends to the current list without a refresh, so the list from the constructor or setItems
	 * must be modifiable.
	 */
	public void addItems(List<StatusEntry> items) {
		this.items.addAll(items);
	}

	/**
	 * Clears then refills the same list object, so any other holder of that list sees the new
	 * contents too; no refresh happens here.
	 */
	public void replaceItems(List<StatusEntry> items) {
		this.items.clear();
		this.items.addAll(items);
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int index) {
		return items.get(index);
	}

	public long getItemId(int position) {
		return position;
	}

	private final class ClassifyHolder {
		TextView nameText;
		ImageView iconView;
		TextView countText;
	}
}
