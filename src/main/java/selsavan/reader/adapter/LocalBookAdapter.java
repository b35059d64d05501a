/*
 * Lists books that have downloaded audio, showing title, announcer, the number of audios stored
 * for the book in DataBaseService, and a cover image. A book whose audio DownLoadService is
 * currently downloading gets the highlighted background mine_list_bg_btn_item_2. Once setListView
 * has supplied the list, updateItemProgress switches the visible row of a book between that
 * background and the normal one as progress is reported.
 */
package selsavan.reader.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.core.DataBaseService;
import selsavan.reader.core.DownLoadService;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.entity.DownLoadAudio;
import selsavan.reader.util.ImageUtils;

/**
 * 本地下载专辑列表适配器
 * 
 */
public class LocalBookAdapter extends BaseAdapter {

	private SharedPreferences prefs;
	private Activity activity;
	private List<BookEntity> entities = null;
	private DataBaseService downloadStore;
	private AnimationDrawable animation;

	/**
	 * 构造函数
	 * 
	 * @param activity
	 * @param entities
	 *            BookEntity对象
	 */
	public LocalBookAdapter(Activity activity, List<BookEntity> entities,
			DataBaseService downloadStore) {
		this.entities = entities;
		this.activity = activity;
		this.downloadStore = downloadStore;
		prefs = activity.getSharedPreferences("selsavan_off",
				Context.MODE_PRIVATE);
	}

	/**
	 * 应用程序与ListView绑定
	 * 
	 * @param listView
	 */
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public int getCount() {
		return entities.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	// 重写getView方法
	public View getView(int position, View convertView, ViewGroup parent) {
		BookHolder holder;
		if (convertView == null) {
			holder = new BookHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.mine_local_download_list_item, null);
			holder.itemLayout = (RelativeLayout) convertView
					.findViewById(R.id.mine_list_item_layout);
			holder.titleText = (TextView) convertView
					.findViewById(R.id.mine_ld_text_download);
			holder.coverView = (ImageView) convertView
					.findViewById(R.id.mine_ld_img_download);
			holder.authorText = (TextView) convertView
					.findViewById(R.id.mine_ld_author_download);
			holder.audioCountText = (TextView) convertView
					.findViewById(R.id.mine_ld_jinum_download);

			convertView.setTag(holder);
		} else {
			holder = (BookHolder) convertView.getTag();
		}

		// The normal background is set first on every bind so a recycled row highlighted for
		// another book is reset before the check below.
		holder.itemLayout.setBackgroundResource(R.drawable.mine_list_bg_btn_item);

		BookEntity bookEntity = entities.get(position);

		// 取出数据库中该专辑的音频数量
		int audioCount = this.downloadStore.countAudiosByBookId(bookEntity
				.getIdNo());

		holder.titleText.setText(bookEntity.getNameCode()); // 设置专辑title
		// A null or empty announcer falls back to 播音：佚名.
		if (bookEntity.getAuthorNameCode() != null
				&& !bookEntity.getAuthorNameCode().equals(""))
			holder.authorText.setText("播音：" + bookEntity.getAuthorNameCode()); // 设置作者
		else
			holder.authorText.setText("播音：佚名");
		holder.audioCountText.setText("音频文件共：" + audioCount); // 设置下载音频的数量

		ImageUtils.loadImage(this.activity, bookEntity.getImageCode(),
				holder.coverView); // 设置专辑封面图片

		// Only the book owning the audio currently being downloaded gets the highlighted
		// background.
		if (DownLoadService.currentAudio != null
				&& DownLoadService.currentAudio.getBookId().equals(
						bookEntity.getIdNo())) {
			holder.itemLayout.setBackgroundResource(R.drawable.mine_list_bg_btn_item_2);
		}

		return convertView;
	}

	private ListView listView;

	/*
	 * 根据下载进度更新专辑项的背景
	 */
	public void updateItemProgress(DownLoadAudio audio, int progress) {
		if (audio == null || listView == null)
			return;
		int firstPos = listView.getFirstVisiblePosition();
		int curPos = 0;
		if (this.entities != null && this.entities.size() > 0) {
			Iterator<BookEntity> iterator = this.entities.iterator();
			// next() is called only inside the condition, so the loop stops on the first book
			// whose id equals the audio's book id and curPos ends as that book's index.
			while (iterator.hasNext()
					&& !iterator.next().getIdNo().equals(audio.getBookId())) {
				curPos++;
			}
		}
		// Adapter position minus first visible position gives the child index, e.g. book 3 with
		// first visible 1 is child 2.
		View current = listView.getChildAt(curPos - firstPos);
		if (current == null) {
			return;
		} else {
			BookHolder holder = new BookHolder();

			holder.itemLayout = (RelativeLayout) current
					.findViewById(R.id.mine_list_item_layout);

			// Progress of 100 or more restores the normal background; anything lower, including -1
			// and 0, keeps the row highlighted.
			if (progress >= 100) {
				holder.itemLayout
						.setBackgroundResource(R.drawable.mine_list_bg_btn_item);
			} else {
				holder.itemLayout
						.setBackgroundResource(R.drawable.mine_list_bg_btn_item_2);
			}
		}
	}

	/**
	 * Views of one row, kept in its tag; updateItemProgress fills only itemLayout.
	 */
	class BookHolder {
		TextView titleText;
		ImageView playIcon;
		RelativeLayout itemLayout;
		ImageView coverView;
		TextView authorText;
		TextView audioCountText;
	}
}
