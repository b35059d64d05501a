/*
 * Shows the downloaded and queued audio items of one book and keeps each row's status icons in
 * step with DownLoadService. getView works out a row's state from several sources checked in
 * order: the service's current audio, the files FileOps lists for the book, the item's download
 * status, and the service's download queue, each later match overriding the icons set by an
 * earlier one. updateItemProgress repaints just the visible row of one audio from a progress
 * value. The icon listeners call the activity's download binder or startDownload, and a confirmed
 * delete removes the file and posts a message to the handler so the activity can drop the row.
 */
package selsavan.reader.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.activity.LocalDownloadActivity;
import selsavan.reader.core.DownLoadService;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.entity.DownLoadAudio;
import selsavan.reader.player.Player;
import selsavan.reader.util.FileOps;
import selsavan.reader.util.SystemInfo;

/**
 * 本地已下载音频列表适配器
 * 
 */
public class LocalAudioAdapter extends BaseAdapter {
	private List<DownLoadAudio> audios = new ArrayList<DownLoadAudio>(); // 已下载的音频列表
	/**
	 * Receives what 0 messages with arg1 as the deleted position and arg2 as lastItemFlag.
	 */
	private Handler handler; // 用于通知Activity刷新界面
	private BookEntity book = null; // 书籍实体
	private LocalDownloadActivity activity;
	private TextView dialogTitle;
	private TextView dialogText;
	private Button confirmButton;
	private Button cancelButton;
	private ListView listView = null;
	private int progress = 0;
	/**
	 * Set to 1 when a delete is confirmed while the list holds exactly one item, and sent as arg2;
	 * nothing in this class sets it back to 0.
	 */
	int lastItemFlag = 0;

	/**
	 * 构造函数
	 * 
	 * @param activity
	 *            调用此构造函数的上下文
	 * @param audios
	 *            DownLoadAudio对象集合
	 */
	public LocalAudioAdapter(LocalDownloadActivity activity,
			List<DownLoadAudio> audios, BookEntity book, Handler handler) {
		// The list is stored by reference, not copied, so changes the caller makes to it show up
		// here after a refresh.
		this.audios = audios;
		this.activity = activity;
		this.book = book;
		this.handler = handler;
	}

	/**
	 * 应用程序与ListView绑定
	 * 
	 * @param listView
	 */
	public void setListView(ListView listView) {
		// updateItemProgress does nothing until a ListView is set here, because it needs the
		// visible children to find the row.
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return this.audios == null ? 0 : this.audios.size();
	}

	@Override
	public Object getItem(int position) {
		return this.audios.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 根据下载进度更新音频列表项
	 * 
	 * @param audio
	 *            DownLoadAudio实体对象
	 * @param progress
	 *            下载进度
	 */
	public void updateItemProgress(DownLoadAudio audio, int progress) {
		this.progress = progress;
		if (listView != null) {
			// The ListView only has child views for visible rows, so an adapter position becomes a
			// child index by subtracting the first visible position; e.g. item 7 with first
			// visible 5 is child 2.
			int firstPos = listView.getFirstVisiblePosition();
			int curPos = 0;
			if (this.audios != null && this.audios.size() > 0) {
				// Counts up to the index of the item whose audio id matches; if the network type
				// check reports -1 during the loop, the whole update is skipped.
				for (DownLoadAudio item : this.audios) {
					if (SystemInfo.getNetworkType((Context) this.activity) == -1) {
						return;
					}
					if (item != null && this.audios != null
							&& item.getAudioId().equals(audio.getAudioId()))
						break;
					curPos++;
				}
			}
			View current = listView.getChildAt(curPos - firstPos);
			// A null child means the row is scrolled out of view; it gets its state from getView
			// when it is bound again.
			if (current == null) {
				return;
			} else {
				// A fresh holder is filled from the child view instead of read from its tag,
				// giving the same set of views that getView stores.
				AudioHolder holder = new AudioHolder();
				holder.titleText = (TextView) current
						.findViewById(R.id.mine_ld_text_download);
				holder.progressBar = (ProgressBar) current
						.findViewById(R.id.mine_ld_progressbar_download);
				holder.downloadIcon = (ImageView) current
						.findViewById(R.id.mine_ld_image_download);
				holder.pauseIcon = (ImageView) current
						.findViewById(R.id.mine_ld_imagepause_download);
				holder.waitIcon = (ImageView) current
						.findViewById(R.id.mine_ld_imagewait_download);
				holder.deleteIcon = (ImageView) current
						.findViewById(R.id.mine_ld_deleteimage_download);
				holder.localIcon = (ImageView) current
						.findViewById(R.id.mine_ld_bendi_download);

				// 根据下载进度切换各图标的显示
				if (progress == -1) {
					holder.progressBar.setVisibility(View.GONE);
					holder.pauseIcon.setVisibility(View.GONE);
					holder.waitIcon.setVisibility(View.GONE);
					holder.localIcon.setVisibility(View.GONE);
				} else {
					// A progress of 0 or below, other than -1, changes nothing; 100 or more counts
					// as finished and shows only the local icon; 1 to 99 shows the download icon
					// and sets the bar to that value, e.g. 42 sets it to 42.
					if (progress > 0) {
						if (progress >= 100) {
							holder.localIcon.setVisibility(View.VISIBLE);
							holder.downloadIcon.setVisibility(View.GONE);

							holder.progressBar.setVisibility(View.GONE);
							holder.pauseIcon.setVisibility(View.GONE);
							holder.waitIcon.setVisibility(View.GONE);
						} else {
							holder.downloadIcon.setVisibility(View.VISIBLE);
							holder.progressBar.setVisibility(View.VISIBLE);
							holder.progressBar.setProgress(progress);

							holder.localIcon.setVisibility(View.GONE);
							holder.pauseIcon.setVisibility(View.GONE);
							holder.waitIcon.setVisibility(View.GONE);
						}

					}
				}
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AudioHolder holder;
		// Views are looked up once per inflated row and kept in its tag, so recycled rows reuse
		// them.
		if (convertView == null) {
			holder = new AudioHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.mine_local_download_list_audio_item, null);
			holder.titleText = (TextView) convertView
					.findViewById(R.id.mine_ld_text_download);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.mine_ld_progressbar_download);
			holder.downloadIcon = (ImageView) convertView
					.findViewById(R.id.mine_ld_image_download);
			holder.pauseIcon = (ImageView) convertView
					.findViewById(R.id.mine_ld_imagepause_download);
			holder.waitIcon = (ImageView) convertView
					.findViewById(R.id.mine_ld_imagewait_download);
			holder.deleteIcon = (ImageView) convertView
					.findViewById(R.id.mine_ld_deleteimage_download);
			holder.localIcon = (ImageView) convertView
					.findViewById(R.id.mine_ld_bendi_download);
			convertView.setTag(holder);
		} else {
			holder = (AudioHolder) convertView.getTag();
		}
		// The listeners below are anonymous classes, which can only capture final locals, and
		// holder is assigned in two branches, hence this final copy.
		final AudioHolder finalHolder = holder;

		if (audios != null) {
			holder.titleText.setText(audios.get(position).getAudioName()); // 设置音频名称

			// 如果该音频正在下载，显示下载进度
			if (DownLoadService.currentAudio != null
					&& audios.get(position).getAudioId()
							.equals(DownLoadService.currentAudio.getAudioId())) {
				holder.downloadIcon.setVisibility(View.VISIBLE);
				holder.localIcon.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressBar.setProgress(DownLoadService.progressPercent);

				holder.pauseIcon.setVisibility(View.GONE);
				holder.waitIcon.setVisibility(View.GONE);

			}
			// 如果获取文件列表中已经有这份文件了，那么表明已经下载
			List<String> lists = FileOps.listEntries(audios.get(position)
					.getBookId());
			if (lists != null
					&& lists.contains(audios.get(position).getAudioId()
							.toString())) {
				holder.downloadIcon.setVisibility(View.GONE);
				holder.localIcon.setVisibility(View.VISIBLE);

				holder.progressBar.setVisibility(View.GONE);
				holder.pauseIcon.setVisibility(View.GONE);
				holder.waitIcon.setVisibility(View.GONE);
			}
			// 如果文件列表中没有这份文件且下载状态为STATUS_PENDING，显示暂停图标
			if (lists != null
					&& !lists.contains(audios.get(position).getAudioId())
					&& audios.get(position).getDownloadStatus()
							.equals(DownLoadService.STATUS_PENDING)) {
				holder.downloadIcon.setVisibility(View.GONE);
				holder.localIcon.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
				holder.pauseIcon.setVisibility(View.VISIBLE);
				holder.waitIcon.setVisibility(View.GONE);
			}

			// 如果下载队列里面有这份文件，显示等待图标
			if (DownLoadService.downloadQueue != null
					&& DownLoadService.downloadQueue.size() > 0) {
				// 下载线程会同时改动队列，遍历时持有它的锁
				synchronized (DownLoadService.downloadQueue) {
					for (DownLoadAudio audio : DownLoadService.downloadQueue) {
						if (audios.get(position).getAudioId()
								.equals(audio.getAudioId())) {
							holder.downloadIcon.setVisibility(View.GONE);
							holder.localIcon.setVisibility(View.GONE);

							holder.pauseIcon.setVisibility(View.GONE);
							holder.waitIcon.setVisibility(View.VISIBLE);

							holder.progressBar.setVisibility(View.GONE);
						}

					}
				}
			}

			// Tapping the download icon removes the item from the binder and shows the pause icon
			// right away.
			holder.downloadIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finalHolder.downloadIcon.setVisibility(View.GONE);
					finalHolder.localIcon.setVisibility(View.GONE);
					finalHolder.pauseIcon.setVisibility(View.VISIBLE);
					finalHolder.waitIcon.setVisibility(View.GONE);

					activity.downloadBinder.removeAudio(audios.get(position));
				}
			});

			// 已下载完成的音频点击时仅作提示
			holder.localIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(activity, "已下载完成", Toast.LENGTH_SHORT).show();
				}
			});

			// Tapping pause shows the wait icon and asks the activity to start this item's
			// download.
			holder.pauseIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					finalHolder.downloadIcon.setVisibility(View.GONE);
					finalHolder.localIcon.setVisibility(View.GONE);
					finalHolder.pauseIcon.setVisibility(View.GONE);
					finalHolder.waitIcon.setVisibility(View.VISIBLE);

					activity.startDownload(audios.get(position));

				}
			});

			// Tapping wait takes the item out of the binder and returns the row to the pause icon,
			// the same as the download icon does.
			holder.waitIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finalHolder.downloadIcon.setVisibility(View.GONE);
					finalHolder.localIcon.setVisibility(View.GONE);
					finalHolder.pauseIcon.setVisibility(View.VISIBLE);
					finalHolder.waitIcon.setVisibility(View.GONE);

					activity.downloadBinder.removeAudio(audios.get(position));
				}
			});

			// 设置"删除"按钮监听器
			holder.deleteIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each delete tap builds a new confirmation dialog; the dialog views are kept
					// in fields, so they refer to the most recently opened dialog.
					View view = LayoutInflater.from(activity).inflate(
							R.layout.book_city_dialog, null);
					final Dialog dialog = new Dialog(activity);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(view);
					dialog.show();

					dialogTitle = (TextView) view
							.findViewById(R.id.book_city_dialog_queren_text_1);
					dialogTitle.setText("删除提示");
					confirmButton = (Button) view
							.findViewById(R.id.book_city_dialog_queren);
					cancelButton = (Button) view
							.findViewById(R.id.book_city_dialog_quxiao);
					dialogText = (TextView) view
							.findViewById(R.id.book_city_dialog_text);
					dialogText.setText(" 您确定要删除该下载章节吗？");
					confirmButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Deletion is refused while Player's current book and current audio
							// match this item by both book id and audio id.
							if (Player.currentBook != null
									&& Player.currentBook.getIdNo().equals(
											audios.get(position).getBookId())
									&& Player.currentAudio.getId().equals(
											audios.get(position).getAudioId())) {
								Toast.makeText(activity,
										"该音频正在播放，亲，请一会收听完毕再删除.",
										Toast.LENGTH_SHORT).show();
							} else {
								// Order on confirm: delete the stored file, drop the item from the
								// binder, then post to the handler with the position and the
								// last-item flag.
								FileOps.deleteEntry(book.getIdNo(),
										audios.get(position).getAudioId());
								// With one item in the list it will be empty after this delete,
								// e.g. size 1 sets the flag to 1.
								if (audios.size() == 1) {
									lastItemFlag = 1;
								}

								activity.downloadBinder.removeAudio(audios
										.get(position));

								// obtainMessage ties the message to handler, so sendToTarget
								// delivers it there.
								Message msg = handler.obtainMessage();
								msg.arg1 = position;
								msg.arg2 = lastItemFlag;
								msg.what = 0;
								msg.sendToTarget();
							}

							dialog.dismiss();
						}
					});

					cancelButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

				}
			});

		}
		return convertView;
	}

	/**
	 * Row views found once per inflated row and kept in its tag; updateItemProgress builds one
	 * directly from a visible child.
	 */
	class AudioHolder {
		TextView titleText;
		ProgressBar progressBar;
		ImageView downloadIcon;
		ImageView pauseIcon;
		ImageView waitIcon;
		ImageView deleteIcon;
		ImageView localIcon;
	}

}
