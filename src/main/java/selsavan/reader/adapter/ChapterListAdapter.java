/*
 * Supplies a list with a fixed number of rows, each a freshly inflated listenbookitem layout whose
 * text reads 第N章 with N the 1-based position; rows carry no data objects, so getItem returns null
 * and every item id is 0.
 */
package selsavan.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import selsavan.reader.R;

/**
 * 章节选择适配器
 * 
 */
public class ChapterListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;// 运行上下文
	int count;

	public ChapterListAdapter(Context context, int count) {
		this.count = count;
		this.inflater = LayoutInflater.from(context);// 创建视图容器并设置上下文
		this.context = context;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so nothing from a
		// previous row carries over.
		convertView = inflater.inflate(R.layout.listenbookitem, null);
		TextView text = (TextView) convertView
				.findViewById(R.id.listenbook_text);
		// Position is zero-based, so row 0 shows 第1章 and row 4 shows 第5章.
		text.setText("第" + (position + 1) + "章");
		return convertView;
	}

}
