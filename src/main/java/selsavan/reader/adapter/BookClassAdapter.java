/*
 * Binds topic categories of audio books to cells that show a cover, a name and a count, and opens
 * the category's book list on tap. Each cover's relative path is read from the item's getTime()
 * and prefixed with one of two base URLs, chosen by a stored network flag. The tapped AudioFile is
 * passed as a Serializable extra to AudioFenLeiListActivity.
 */
package selsavan.reader.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import selsavan.reader.R;
import selsavan.reader.activity.AudioFenLeiListActivity;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.entity.AudioFile;
import selsavan.reader.util.ImageUtils;

/**
 * 获取主题分类有声书列表
 *
 */
public class BookClassAdapter extends BaseAdapter {
	private Context context;

	private List<AudioFile> classes;

	private SharedPreferences prefs;

	public BookClassAdapter(Context context, List<AudioFile> classes) {
		this.classes = classes;
		this.context = context;
		// getView() reads this preferences file for the netstatus flag on every bind.
		this.prefs = context.getSharedPreferences(
				"selsavan_off", Context.MODE_PRIVATE);
	}

	public void setClasses(List<AudioFile> classes) {
		this.classes = classes;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list shows no cells.
		return this.classes == null ? 0 : classes.size();
	}

	@Override
	public Object getItem(int position) {
		return this.classes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BookClassViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.book_city_fenlei_child_item, null);
			holder = new BookClassViewHolder();
			holder.container = (RelativeLayout) convertView
					.findViewById(R.id.bookcity_fenlei_child_linear);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.bookcity_fenlei_child_tv);
			holder.countView = (TextView) convertView
					.findViewById(R.id.classify_num);
			holder.coverView = (ImageView) convertView
					.findViewById(R.id.video_class_type_view);
			convertView.setTag(holder);
		} else {
			holder = (BookClassViewHolder) convertView.getTag();
		}
		if (classes != null) {
			String imgurl = classes.get(position).getTime();
			if (imgurl != null) {
				holder.coverView.setVisibility(View.VISIBLE);
				// A netstatus of 1 selects HOST_BASE_ALIAS. Any other value, including a missing
				// key that defaults to empty, selects DOMAIN_BASE_URL. For path a.png with flag 1,
				// the URL is HOST_BASE_ALIAS followed by a.png.
				if(prefs.getString("netstatus", "").equals("1")){
					ImageUtils.loadImage(context,
							UrlConfig.HOST_BASE_ALIAS
									+ imgurl, holder.coverView);
				}else{
					ImageUtils.loadImage(context,
							UrlConfig.DOMAIN_BASE_URL
									+ imgurl, holder.coverView);
				}
			}
		final AudioFile audio = classes.get(position);
		holder.nameView.setText(audio.getName());
		holder.countView.setText(audio.getSize());
		holder.container.setEnabled(true);
		// The click listener is replaced on each bind, so a recycled cell opens its current
		// category.
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("book_class_info", audio);
				intent.putExtras(bundle);
				intent.setClass(context, AudioFenLeiListActivity.class);
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(
						R.anim.slide_left_in, R.anim.slide_left_out);

			}
		});
	}
		return convertView;
	}

	class BookClassViewHolder {
		RelativeLayout container;
		TextView nameView;
		TextView countView;
		ImageView coverView;
	}
}
