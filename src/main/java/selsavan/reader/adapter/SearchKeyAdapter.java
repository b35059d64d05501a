/*
 * Supplies a list widget with search keywords, inflating one row per key that shows at most five
 * characters over a background color picked by position from eight palette entries. Rows are
 * recycled, with the TextView kept in a ViewHolder stored in the view's tag. setKeys swaps the
 * list and refreshes, while appendKeys and replaceKeys edit the held list in place.
 */
package selsavan.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import selsavan.reader.R;

public class SearchKeyAdapter extends BaseAdapter {

	private Context context;
	private List<String> keys;
	private LayoutInflater inflater;
	private Integer[] classifyColors = new Integer[]{
			R.color.classify_1,
			R.color.classify_2,
			R.color.classify_3,
			R.color.classify_4,
			R.color.classify_5,
			R.color.classify_6,
			R.color.classify_7,
			R.color.classify_8,
	
	};
	
	
	public SearchKeyAdapter(Context context, List<String> keys) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.keys = keys;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_keys_each, null);
			holder = new ViewHolder();
			holder.keyName = (TextView)convertView.findViewById(R.id.key_name);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		String key = keys.get(position);
		
		String keyStr;
		// "abcdefg" shows as "abcde…"; keys of five characters or fewer, empty keys and null are
		// set unchanged.
		if(key != null && !key.equals("") && key.length() > 5){
			keyStr = key.substring(0,5)+"…";
		}else{
			keyStr = key;
		}
		
		holder.keyName.setText(keyStr);
		int color = 0;
		// Positions 0 to 7 index the array directly; from 8 on the lookup throws and position%8 is
		// used, so row 10 takes classify_3.
		try {
			color = classifyColors[position];
		} catch (Exception e) {
			color = classifyColors[position%8];
		}
		
		convertView.setBackgroundResource(color);
		
		return convertView;
	}
	public void setKeys(List<String> keys) {
		this.keys = keys;
		this.notifyDataSetChanged();
	}
	public void appendKeys(List<String> newKeys){
		this.keys.addAll(newKeys);
	}
	public void replaceKeys(List<String> newKeys) {
		this.keys.clear();
		this.keys.addAll(newKeys);
	}
	@Override
	public int getCount() {
		return keys.size();
	}
	@Override
	public Object getItem(int position) {
		return keys.get(position);
	}
	@Override
	public long getItemId(int id) {
		return id;
	}
	private final class ViewHolder{
		public TextView keyName;
	}

}
