/*
 * Turns a list of search keywords into recycled rows built from the audio row layout, each showing
 * at most five characters of its key over a background color chosen by position from an
 * eight-entry palette. setKeys replaces the list and refreshes, while appendKeys and replaceKeys
 * edit the held list in place without a refresh.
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

public class SearchKeyAudioAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The caller's own list is held, so the in-place edits below change it too.
	 */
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
	
	
	public SearchKeyAudioAdapter(Context context, List<String> keys) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.keys = keys;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated only when no recycled view is offered; the holder in the tag spares a
		// findViewById on every reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_keys_each_audio, null);
			holder = new ViewHolder();
			holder.keyName = (TextView)convertView.findViewById(R.id.key_name);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		String key = keys.get(position);
		
		String keyStr;
		// "abcdef" shows as "abcde…"; keys of five or fewer characters, empty keys and null are
		// set as given.
		if(key != null && !key.equals("") && key.length() > 5){
			keyStr = key.substring(0,5)+"…";
		}else{
			keyStr = key;
		}
		
		holder.keyName.setText(keyStr);
		int color = 0;
		try {
			// Rows 0 to 7 take their own color; past the array's end the exception branch wraps,
			// so row 9 takes classify_2.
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
	/**
	 * If newKeys is the same list object as keys, clear empties it first and nothing is added back.
	 */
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
