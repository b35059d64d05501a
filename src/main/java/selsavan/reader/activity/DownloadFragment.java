/*
 * Shows downloaded and downloading books in a grid and lets the user read, pause, resume or delete
 * each one. Rows read straight from the DownloadManager fetched in onResume. DownloadListAdapter
 * chooses between the grid and an empty hint, and each row's DownloadItemHolder binds one
 * DownloadInfo to views injected by ViewUtils. Unfinished downloads carry a DownloadCallBack that
 * redraws the row through a weak reference kept as the callback's user tag. A "book_down_list"
 * broadcast rebuilds or refreshes the adapter, and onDestroyView unregisters it and backs up the
 * download list.
 */
package selsavan.reader.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsavan.mupdf.LYMuPDFActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnLongClick;
import com.lidroid.xutils.view.annotation.event.OnTouch;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import selsavan.reader.R;
import selsavan.reader.ProgressBar.RoundProgressBar;
import selsavan.reader.ProgressBar.ScrollForeverTextView;
import selsavan.reader.db.BookRepository;
import selsavan.reader.detail.BaseHandlerFragment;
import selsavan.reader.download.DownloadInfo;
import selsavan.reader.entity.BookcaseItem;
import selsavan.reader.download.DownloadManager;
import selsavan.reader.download.DownloadService;
import selsavan.reader.util.AppSys;
import selsavan.reader.util.BookFileManager;
import selsavan.reader.util.ImageUtils;
import selsavan.reader.util.StringUtils;
import selsavan.reader.view.dialog.CommonAlertDialog;

import org.geometerplus.android.fbreader.FBReader;

public class DownloadFragment extends BaseHandlerFragment {

	/**
	 * Type "1" rebuilds the adapter, which also re-decides between hint and grid; type "2" queries
	 * the manager and only notifies the existing adapter. Other types are ignored.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("book_down_list")) {
				String type = intent.getStringExtra("type");
				if (type.equals("1")) {
					listAdapter = new DownloadListAdapter(DownloadFragment.this.context);
					downloadGrid.setAdapter(listAdapter);
				} else if (type.equals("2")) {
					downloadManager.getDownloadInfoList();
					listAdapter.notifyDataSetChanged();
				}
			}

		}
	};

	private DownloadManager downloadManager;
	private DownloadListAdapter listAdapter;
	private LinearLayout hintLayout;
	private GridView downloadGrid;
	/**
	 * Application context taken in onActivityCreated; it is used to look up the download manager
	 * and to build every new adapter.
	 */
	private Context context;
	/**
	 * Repository used to record book actions and to delete bookcase rows.
	 */
	public BookRepository dataManager;

	private SharedPreferences prefs;
	ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fView = inflater.inflate(R.layout.download_list, null);
		return fView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppSys sys = AppSys.getInstance();
		sys.init(getActivity());
		context = getActivity().getApplicationContext();
		dataManager = BookRepository.getInstance();
		registerDownloadReceiver();
		downloadGrid = (GridView) getActivity()
				.findViewById(R.id.download_list);
		hintLayout = (LinearLayout) getActivity().findViewById(R.id.download_hint_lin);
		prefs = this.getActivity().getSharedPreferences(
				"selsavan_off", Context.MODE_PRIVATE);
		progressDialog = new ProgressDialog(getActivity());
	}
	
	public void registerDownloadReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("book_down_list");
		// Paired with the unregister in onDestroyView().
		getActivity().registerReceiver(downloadReceiver, intentFilter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The manager is looked up on every resume and a fresh adapter is built on it, which also
		// resets hint and grid visibility from the current count.
		downloadManager = DownloadService.getDownloadManager(context);
		listAdapter = new DownloadListAdapter(context);
		downloadGrid.setAdapter(listAdapter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The receiver is unregistered before the backup, so it is removed even when the backup
		// throws a DbException.
		try {
			getActivity().unregisterReceiver(downloadReceiver);
			// Both fields are first set in onResume, so the backup only runs once the fragment has
			// resumed.
			if (listAdapter != null && downloadManager != null) {
				downloadManager.backupDownloadInfoList();
			}
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

	/**
	 * Adapter with no list of its own: count, items and rows all come from the download manager by
	 * position, and the count is 0 while the manager is unset.
	 */
	public class DownloadListAdapter extends BaseAdapter {

		private final Context context;
		private final LayoutInflater inflater;

		/**
		 * Construction shows the hint when there are no downloads and the grid otherwise, so
		 * downloadManager must already be set; rebuilding the adapter is how other code refreshes
		 * this choice.
		 */
		private DownloadListAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			if (downloadManager.getDownloadInfoListCount() <= 0) {
				hintLayout.setVisibility(View.VISIBLE);
				downloadGrid.setVisibility(View.GONE);
			} else {
				hintLayout.setVisibility(View.GONE);
				downloadGrid.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public int getCount() {
			return downloadManager == null ? 0 : downloadManager
					.getDownloadInfoListCount();
		}

		@Override
		public Object getItem(int i) {
			return downloadManager.getDownloadInfo(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {

			// A new row gets a holder injected into its views and drawn; a recycled row's holder
			// is rebound to this position's download. The cover is loaded every time because a
			// recycled row may show another book.
			DownloadInfo downloadInfo = downloadManager
					.getDownloadInfo(position);
			DownloadItemHolder downloadItemHolder = null;
			if (view == null) {
				Log.i("view == null", "view == null");
				view = inflater.inflate(R.layout.download_item, null);
				downloadItemHolder = new DownloadItemHolder(downloadInfo);
				ViewUtils.inject(downloadItemHolder, view);
				view.setTag(downloadItemHolder);
				downloadItemHolder.updateViews();
			} else {
				downloadItemHolder = (DownloadItemHolder) view.getTag();
				downloadItemHolder.bind(downloadInfo);
			}
			ImageUtils.loadImage(downloadInfo.getImgurl(),
					downloadItemHolder.coverImage);

			// Unfinished downloads get a DownloadCallBack if none is set yet, and a weak reference
			// to the holder that now shows them, so a recycled row follows its new download. The
			// weak reference lets a discarded row be collected.
			if (!downloadInfo.getState().equals(HttpHandler.State.SUCCESS)) {
				HttpHandler<File> handler = downloadInfo.getHandler();
				if (handler != null) {
					RequestCallBack<File> callBack = handler
							.getRequestCallBack();
					if (callBack instanceof DownloadManager.ManagerCallBack) {
						DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
						// An existing base callback is kept, so one passed to resumeDownload is
						// not replaced.
						if (managerCallBack.getBaseCallBack() == null) {
							managerCallBack
									.setBaseCallBack(new DownloadCallBack());
						}
					}
					// The user tag is set on whatever callback the handler holds, not only on a
					// ManagerCallBack.
					callBack.setUserTag(new WeakReference<DownloadItemHolder>(
							downloadItemHolder));
				}
			}
			return view;
		}
	}

	/**
	 * Holds one row's injected views and the DownloadInfo they show; bind swaps in a new
	 * DownloadInfo when the row is reused.
	 */
	public class DownloadItemHolder {

		@ViewInject(R.id.download_label)
		TextView titleText;
		@ViewInject(R.id.download_state)
		TextView stateText;
		@ViewInject(R.id.download_pb)
		RoundProgressBar progressBar;
		@ViewInject(R.id.read_item_text)
		ScrollForeverTextView percentText;// 进度百分比
		@ViewInject(R.id.download_stop_btn)
		Button actionButton;
		@ViewInject(R.id.read_itme_img)
		ImageView coverImage;
		@ViewInject(R.id.book_proressbar)
		ProgressBar readingBar;
		@ViewInject(R.id.read_noread_img)
		ImageView unreadImage;

		private DownloadInfo downloadInfo;

		public DownloadItemHolder(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
		}

		@OnTouch(R.id.read_itme_img)
		public boolean onCoverTouch(View v, MotionEvent event) {
			// Darkens the cover by 80 on each colour channel while it is pressed and restores it
			// on release or cancel. Returning false lets the click and long-click handlers still
			// receive the gesture.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				adjustBrightness((ImageView) v, -80);
				break;
			case MotionEvent.ACTION_UP:
				// 恢复亮度
				adjustBrightness((ImageView) v, 0);
				break;
			case MotionEvent.ACTION_CANCEL:
				adjustBrightness((ImageView) v, 0);
				break;
			}

			return false;
		}

		@OnClick(R.id.read_itme_img)
		public void onCoverClick(View view) {
			// The button text stands in for the state. updateViews sets "阅读" only for SUCCESS, so
			// only finished books open; in any other state a tap acts as a press of the action
			// button.
			if (this.actionButton.getText().equals("阅读")) {
				try {

					// The last read time is stored as yyyy-MM-dd HH:mm:ss. A DbException is
					// printed and the book still opens.
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String lastBookTime = formatter.format(new Date());
					downloadInfo.setLastBookTime(lastBookTime);
					downloadManager.updateDownload(downloadInfo,
							"lastBookTime");
				} catch (DbException e) {
					e.printStackTrace();
				}
				// Records action 2 for this book with its download's catalog.
				isBookDownloaded(this.downloadInfo.getBookId());
				// The reader is picked from the text after the last dot, e.g. "/books/a.b.epub"
				// gives "epub". A path with no dot yields the whole path, which matches no branch,
				// so nothing opens.
				String[] fileSuffix = this.downloadInfo.getFileSavePath()
						.split("\\.");
				String suffix = fileSuffix[fileSuffix.length - 1];


				if (suffix.equals("txt")) {
					Intent intent = new Intent();
					intent.setClass(getActivity(),
							MbookReaderActivity.class);
					// The txt reader gets the book id as the intent action, while the pdf and epub
					// readers get it as a "bookId" extra with the save path as data.
					intent.setAction(this.downloadInfo.getBookId());
					startActivity(intent);
				} else if (suffix.equals("pdf")) {
					Intent intent = new Intent();
					final android.net.Uri uri = android.net.Uri
							.parse(this.downloadInfo.getFileSavePath());
					intent.setClass(getActivity(),
							LYMuPDFActivity.class);
					intent.putExtra("bookId", this.downloadInfo.getBookId());
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(uri);
					startActivity(intent);
				} else if (suffix.equals("epub")) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), FBReader.class);
					intent.putExtra("bookId", this.downloadInfo.getBookId());
					intent.setData(Uri.parse(this.downloadInfo
							.getFileSavePath()));
					startActivity(intent);
				}
			} else {
				actionButton.performClick();
			}
		}

		@OnLongClick(R.id.read_itme_img)
		public Boolean onCoverLongClick(View view) {
			// Long press asks for confirmation before deleting; returning true consumes the press
			// so no click follows.
			final CommonAlertDialog dialog = new CommonAlertDialog(
					getActivity(), "删除图书", "是否确认删除图书："
							+ downloadInfo.getFileName());
			dialog.setPositiveButton("确认删除", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// On confirm the download entry is removed first, then hint and grid
						// visibility follow the new count, then the bookcase row and the book file
						// are deleted.
						downloadManager.removeDownload(downloadInfo);
						if (downloadManager.getDownloadInfoListCount() <= 0) {
							hintLayout.setVisibility(View.VISIBLE);
							downloadGrid.setVisibility(View.GONE);
						} else {
							hintLayout.setVisibility(View.GONE);
							downloadGrid.setVisibility(View.VISIBLE);
						}
						BookcaseItem bookcaseRow = dataManager.getBookcaseByBookNo(downloadInfo.getBookId());
						// Passes the bookcase row's category, or 0 when the book has no row; the
						// adapter is notified only when the repository reports a deletion.
						if (dataManager.deleteBookcase(downloadInfo.getBookId(),
								bookcaseRow == null ? 0 : bookcaseRow.category)) {
							listAdapter.notifyDataSetChanged();
							
						}
						// File type code from the extension: .txt is 1, .pdf is 3, .epub is 4, and
						// anything else stays 0; e.g. "a.pdf" gives 3.
						int type_ = 0;
						if (StringUtils.endsWith(downloadInfo.getFileSavePath(),
								".txt")) {
							type_ = 1;
						} else if (StringUtils.endsWith(
								downloadInfo.getFileSavePath(), ".pdf")) {
							type_ = 3;
						} else if (StringUtils.endsWith(
								downloadInfo.getFileSavePath(), ".epub")) {
							type_ = 4;
						}
						BookFileManager bfManager = new BookFileManager();
						bfManager.deleteBookAsync(downloadInfo.getBookId(),
								type_);
					} catch (DbException e) {
						LogUtils.e(e.getMessage(), e);
					}
					// The dialog closes even after a logged DbException.
					dialog.cancel();
				}
			});
			dialog.setNegativeButton("取消返回", null);
			dialog.show();
			return true;
		}

		@OnClick(R.id.download_stop_btn)
		public void onStateButtonClick(View view) {
			// Waiting, started or loading downloads are stopped and labelled paused. Cancelled or
			// failed ones resume with a new DownloadCallBack, and the adapter is rebuilt so every
			// row and the hint are redrawn. SUCCESS and other states do nothing.
			HttpHandler.State state = downloadInfo.getState();
			switch (state) {
			case WAITING:
			case STARTED:
			case LOADING:
				try {
					downloadManager.stopDownload(downloadInfo);
					percentText.setText("暂停");// stop
				} catch (DbException e) {
					LogUtils.e(e.getMessage(), e);
				}
				break;
			case CANCELLED:
			case FAILURE:
				try {
					downloadManager.resumeDownload(downloadInfo,
							new DownloadCallBack());
				} catch (DbException e) {
					LogUtils.e(e.getMessage(), e);
				}
				listAdapter = new DownloadListAdapter(context);
				downloadGrid.setAdapter(listAdapter);
				break;
			default:
				break;
			}
		}

		public void bind(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
			this.updateViews();
		}

		/**
		 * Redraws every view from downloadInfo; it runs when a row is created, when it is rebound
		 * and on each DownloadCallBack event.
		 */
		public void updateViews() {
			if (downloadInfo.getReadState() == 0) {
				unreadImage.setVisibility(View.VISIBLE);
			} else {
				unreadImage.setVisibility(View.GONE);
			}
			titleText.setText(downloadInfo.getFileName());
			readingBar.setProgress(downloadInfo.getReadingProgress());
			stateText.setText(downloadInfo.getState().toString());
			// The percentage is progress * 100 / fileLength, e.g. 512 of 2048 bytes gives 25. A
			// length of 0 or less skips the division and shows the failure text.
			if (downloadInfo.getFileLength() > 0) {
				progressBar
						.setProgress((int) (downloadInfo.getProgress() * 100 / downloadInfo
								.getFileLength()));
				percentText
						.setText((int) (downloadInfo.getProgress() * 100 / downloadInfo
								.getFileLength()) + "");
			} else {
				progressBar.setProgress(0);
				progressBar.setVisibility(View.GONE);
				percentText.setText("下载失败");
			}
			// Both are shown again here whatever the branch above did; only the SUCCESS case below
			// hides them.
			progressBar.setVisibility(View.VISIBLE);
			percentText.setVisibility(View.VISIBLE);
			// Default label; the switch replaces it for cancelled, failed and finished downloads.
			actionButton.setText("暂停");
			HttpHandler.State state = downloadInfo.getState();
			switch (state) {
			case WAITING:
				actionButton.setText("暂停");// waiting
				break;
			case STARTED:
				actionButton.setText("暂停");
				break;
			case LOADING:
				actionButton.setText("暂停");
				break;
			case CANCELLED:
				actionButton.setText("开始");
				break;
			case FAILURE:
				actionButton.setText("重新下载");
				break;
			case SUCCESS:
				actionButton.setText("阅读");
				progressBar.setVisibility(View.INVISIBLE);
				percentText.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Uses the catalog of the book's download, or "0" when there is none, records action 2 through
	 * the repository and returns the repository's result.
	 */
	public boolean isBookDownloaded(String bookId) {
		DownloadInfo downloadInfo = downloadManager.getDownloadInfoByBookNo(
					bookId);
		String catalog = "0";
		if (downloadInfo != null) {
			catalog = downloadInfo.getCatalog();
		}
		boolean hasDown = dataManager.addBookAction(bookId,
					2, catalog);
		return hasDown;
	}

	/**
	 * The matrix adds progress to red, green and blue and leaves alpha unchanged: -80 darkens the
	 * image and 0 is the identity.
	 */
	private void adjustBrightness(ImageView mImageView, int progress) {
		ColorMatrix cMatrix = new ColorMatrix();
		cMatrix.set(new float[] { 1, 0, 0, 0, progress, 0, 1, 0, 0, progress,
				0, 0, 1, 0, progress, 0, 0, 0, 1, 0 });
		mImageView.setColorFilter(new ColorMatrixColorFilter(cMatrix));
	}

	/**
	 * Each download event redraws the row whose holder is in the user tag, as long as that holder
	 * has not been collected.
	 */
	private class DownloadCallBack extends RequestCallBack<File> {

		private void refreshHolder() {
			if (userTag != null) {
				// getView is the only place in this class that sets the user tag, always to a
				// WeakReference of a holder.
				WeakReference<DownloadItemHolder> tag = (WeakReference<DownloadItemHolder>) userTag;
				DownloadItemHolder holder = tag.get();
				if (holder != null) {
					holder.updateViews();
				}
			}
		}

		@Override
		public void onStart() {
			refreshHolder();
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			refreshHolder();
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			refreshHolder();
		}

		@Override
		public void onFailure(HttpException e, String s) {
			refreshHolder();
		}

		@Override
		public void onCancelled() {
			refreshHolder();
		}
	}

}
