/*
 * Shows the downloaded audio chapters of one book, taken from the launching intent's "book_info"
 * extra, in a list, and lets the user play, start, pause or delete them. Creation loads all books
 * from DataBaseService and binds to DownLoadService; once connected, the service's progress, error
 * and completion callbacks go to the list adapter as percentages. Each onResume reloads the book's
 * audios and rebuilds the adapter, which is handed messageHandler for delete requests. Tapping a
 * row stops current playback, gives the list to Player.binder, saves the play position and opens
 * PlayerActivity; onDestroy unbinds the service and releases the database helper.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.adapter.LocalAudioAdapter;
import selsavan.reader.callback.DownLoadListener;
import selsavan.reader.config.Messages;
import selsavan.reader.core.DataBaseService;
import selsavan.reader.core.DownLoadService;
import selsavan.reader.db.BookRepository;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.entity.BookStats;
import selsavan.reader.entity.ChapterInfo;
import selsavan.reader.entity.DownLoadAudio;
import selsavan.reader.player.Player;
import selsavan.reader.util.AppConstants;
import selsavan.reader.util.FileOps;
import selsavan.reader.util.PlayerBroadcast;
import selsavan.reader.util.SystemInfo;
import selsavan.reader.view.TitleView;

// 下载后本地书籍状态
public class LocalDownloadActivity extends BaseActivity {
	private TitleView titleView;
	/**
	 * Built with this activity at field initialization; its helper is released in onDestroy, so no
	 * database call may follow that.
	 */
	protected DataBaseService dataManager = new DataBaseService(this);
	// 本地书籍列表
	private List<BookEntity> bookEntities = new ArrayList<BookEntity>();
	// 本地音频下载列表
	private List<DownLoadAudio> downloadAudios = new ArrayList<DownLoadAudio>();
	private ListView audioListView;
	private LocalAudioAdapter audioAdapter;
	private BookEntity book = null;
	private boolean coverLoaded = false;
	/**
	 * Decoded on a row tap from the cover file and also published through
	 * AppConstants.cachedBitmap.
	 */
	private Bitmap coverBitmap = null;
	private Button confirmButton;
	private Button cancelButton;
	private TextView dialogText;
	/**
	 * Holds the last SystemInfo.getNetworkType result; -1 is treated as no network by the
	 * start-download action.
	 */
	private int networkState = RESULT_NONE;
	public static final int RESULT_NONE = 0;
	/**
	 * Null until onServiceConnected runs; every download call checks it, so actions taken before
	 * the service connects do nothing.
	 */
	public DownLoadService.DownLoadBinder downloadBinder;
	// 连接服务事件
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadBinder = (DownLoadService.DownLoadBinder) service;
			if (downloadBinder != null) {
				downloadBinder.setListener(new DownLoadListener() {
					@Override
					public void onProgress(DownLoadAudio audio, int progress) {
						audioAdapter.updateItemProgress(audio, progress);
					}

					@Override
					public void onError(DownLoadAudio audio) {
						// -1 marks the row as failed, apart from the normal 0 to 100 progress
						// range.
						audioAdapter.updateItemProgress(audio, -1);
					}

					@Override
					public void onComplete(DownLoadAudio audio) {
						// Completion is shown as a full 100 percent.
						audioAdapter.updateItemProgress(audio, 100);
					}

					@Override
					public void onCancelAll() {
					}

					@Override
					public void onStart(DownLoadAudio audio, int total) {
					}
				});
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_local_download_list);
		loadBookEntities();
		initViews();
		setListeners();
	}
	// 初始化UI
	private void initViews() {
		titleView = (TitleView) findViewById(R.id.mine_local_title);
		audioListView = (ListView) findViewById(R.id.mine_audio_ld_list);
		Intent intent = new Intent(this, DownLoadService.class);
		// Binding is asynchronous, so downloadBinder is still null when onCreate returns;
		// BIND_AUTO_CREATE creates the service if it is not running.
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		// A transparent cache hint keeps the list background from being painted over while
		// scrolling.
		audioListView.setCacheColorHint(0);
		audioListView.setDividerHeight(0);
	}
	// 加载本地书籍信息
	public void loadBookEntities() {
		bookEntities = dataManager.getAllBooks();
		if (bookEntities == null) {
			Log.d("bookEntityList", "bookEntityList==null");
		}
	}
	// 刷新播放音频列表
	public void refreshAudioList() {
		// Needs book set by onResume; a fresh adapter is built each call, so service callbacks
		// update whichever adapter is current.
		downloadAudios = dataManager.getAudiosByBookId(book.getIdNo());
		audioAdapter = new LocalAudioAdapter(this, downloadAudios, book,
				messageHandler);
		audioListView.setAdapter(audioAdapter);
		audioAdapter.setListView(audioListView);

		// Logs a book action with code 9 for the first audio's book id and catalog; skipped when
		// the book has no downloaded audios.
		if (downloadAudios.size() > 0) {
			DownLoadAudio audioTemp = downloadAudios.get(0);
			BookRepository.getInstance().addBookAction(audioTemp.getBookId(), 9,
					audioTemp.getCatalog());
		}
	}
	// 开始全部下载
	public void startDownloads(List<DownLoadAudio> audios) {
		if (downloadBinder != null) {
			downloadBinder.enqueueAll(audios);
		}
	}

	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 is the row position and arg2 the type; type 1 deletes every download and closes
			// the screen, any other type deletes one row.
			int position = msg.arg1;
			int type = msg.arg2;
			switch (msg.what) {
			case 0:
				if (type == 1) {
					deleteAllDownloads();
					finish();
				} else {
					DownLoadAudio downloadAudio = downloadAudios.get(position);
					dataManager.deleteAudio(downloadAudio.getAudioId(),
							LocalDownloadActivity.this);
					// Only the playlist of this book is adjusted.
					if (Player.playlist != null
							&& Player.currentBook != null && book != null
							&& Player.currentBook.getIdNo().equals(book.getIdNo())
							&& Player.playlist.size() >= position + 1) {
						Player.playlist.remove(position);
						// Keeps the player pointing at the same track: playing index 5, deleting
						// row 2 removes playlist item 2 and moves both indexes to 4; deleting the
						// playing row or a later one leaves them unchanged.
						if (Player.playlistIndex > position) {
							Player.currentIndex--;
							Player.playlistIndex--;
						}
					}
					// Reloads from the database so the deleted row disappears.
					refreshAudioList();
					audioAdapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		}
	};
	// 保存内容到私有文件
	private void saveToFile(String content) {
		String fileName = Messages.PLAYER_FILE_NAME;
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces the file on every call; the row-tap handler stores the played
			// book id here.
			fos = openFileOutput(fileName, MODE_PRIVATE);
			fos.write(content.getBytes());
			fos.flush();
			fos.close();
			// Clearing the stream after a successful close stops the finally block from closing it
			// twice; after a failed write the finally block still closes it.
			fos = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	// 弹出窗口
	public void showPopupWindow(View v) {
		// The popup is 300 pixels wide and focusable, and offers start, pause and delete-all
		// actions for the whole list.
		View view = LayoutInflater.from(this).inflate(R.layout.pop_window,
				null);
		// 创建PopupWindow对象
		final PopupWindow pop = new PopupWindow(view, 300,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 监听
		TextView startDown = (TextView) view.findViewById(R.id.ld_btn_start);
		TextView pauseDown = (TextView) view.findViewById(R.id.ld_btn_pause);
		TextView delDown = (TextView) view.findViewById(R.id.ld_btn_del);
		startDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Downloads start only when a network type other than -1 is reported; the popup
				// closes in every branch.
				networkState = SystemInfo.getNetworkType(LocalDownloadActivity.this);
				if (networkState != -1) {
					audioAdapter.notifyDataSetChanged();
					if (downloadAudios != null) {
						startDownloads(downloadAudios);
					} else {
						Toast.makeText(LocalDownloadActivity.this,
								"downloadaudiolist为空", Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(LocalDownloadActivity.this,
							"网络已经断开，请尝试先连接可用网络", Toast.LENGTH_SHORT).show();
				}
				pop.dismiss();
			}
		});
		pauseDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				audioAdapter.notifyDataSetChanged();
				if (downloadAudios != null) {
					// Pausing is done by removing each audio from the service queue.
					pauseDownloads(downloadAudios);
				}
				pop.dismiss();
			}
		});
		delDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = LayoutInflater
						.from(LocalDownloadActivity.this);
				View view = inflater.inflate(R.layout.book_city_dialog,
						null);
				// A new confirmation dialog is built each time delete-all is tapped.
				final Dialog dialog = new Dialog(LocalDownloadActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(view);
				dialog.show();
				dialogText = (TextView) view
						.findViewById(R.id.book_city_dialog_text);
				dialogText.setText("  您确定要删除全部下载章节吗？");
				confirmButton = (Button) view
						.findViewById(R.id.book_city_dialog_queren);
				cancelButton = (Button) view
						.findViewById(R.id.book_city_dialog_quxiao);
				confirmButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View confirmButton) {
						// Deletion is refused while the player's current book is this book, so its
						// files stay in place during playback.
						if (Player.currentBook != null && book != null && Player.currentBook.getIdNo().equals(book.getIdNo())) {
							dialog.dismiss();
							Toast.makeText(LocalDownloadActivity.this,
									"该音频正在播放，亲，请一会收听完毕再删除.", Toast.LENGTH_SHORT)
									.show();
							
						} else {
							deleteAllDownloads();
							dialog.dismiss();
							finish();
						}
					}
				});
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View cancelButton) {
						dialog.dismiss();
					}
				});
			}
		});
		pop.setTouchable(true);
		// Returning false lets every touch reach the popup as usual; the listener only logs.
		pop.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("mengdd", "onTouch : ");
				return false;
			}
		});
		pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_bg));
		pop.showAsDropDown(v);
	}

	private void setListeners() {
		titleView
				.setTitleViewBackBtnClickListener(new TitleView.BackClickListener() {
					@Override
					public void onBackClick(View v) {
						// Same hide-then-finish order as the hardware back key in onKeyDown.
						PlayerBroadcast
								.notifyPlayerHide(LocalDownloadActivity.this);
						finish();
					}
				});
		titleView.setTitleViewClickListener(new TitleView.TitleClickListener() {
			@Override
			public void onSearchClick(View v) {
			}

			@Override
			public void onRightClick(View v) {
				showPopupWindow(v);
			}
		});
		audioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> view, View v, int index,
					long arg3) {
				Log.d("mine_audio_ld_list", index + "1");
				// Any playing audio is stopped before the new list is handed to the player.
				if (Player.binder.getCurrentAudio() != null) {
					Player.binder.stop();
				}
				// A row plays only when its file exists, at outlineDir + bookId + separator +
				// audioId; a missing file means the download has not finished and a toast is
				// shown.
				String filePath = AppConstants.outlineDir + book.getIdNo()
						+ File.separator + downloadAudios.get(index).getAudioId();
				File file = new File(filePath);
				if (file.exists()) {
					Player.binder.setBook(book);
					Player.binder.playDownloadList(downloadAudios, index, false);
					BookStats bookStats = new BookStats();
					bookStats
							.setAudioId(downloadAudios.get(index).getAudioId());
					// The saved position is one-based: row 0 is stored as 1.
					dataManager.savePlayPosition(bookStats, index + 1, book);

					saveToFile(book.getIdNo());
					// Looks for bookImageDir + bookId + ".jpg"; when that file is missing the
					// previously cached bitmap stays in AppConstants.
					if (coverLoaded == false) {
						String coverPath = AppConstants.bookImageDir
								+ book.getIdNo() + ".jpg";
						File coverFile = new File(coverPath);
						if (coverFile.exists()) {
							coverBitmap = BitmapFactory.decodeFile(coverPath);
							AppConstants.cachedBitmap = coverBitmap;
						}
					}

					Intent intent = new Intent();
					intent.setClass(LocalDownloadActivity.this,
							PlayerActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_right_in,
							R.anim.slide_right_out);
				} else {
					Toast.makeText(LocalDownloadActivity.this,
							"未下载完成,请稍候再试!", Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	// 全部暂停
	private void pauseDownloads(List<DownLoadAudio> audios) {
		// A null or empty list only shows a toast.
		if (audios == null || audios.size() <= 0) {
			Toast.makeText(this, "当前无下载内容", Toast.LENGTH_LONG).show();
			return;
		}
		for (int i = 0; i < audios.size(); i++) {
			if (downloadBinder != null) {
				downloadBinder.removeAudio(audios.get(i));
			}
		}
	}
	// 开始下载
	public void startDownload(DownLoadAudio audio) {
		if (downloadBinder != null) {
			// The audio is marked pending before it is queued so its status shows the waiting
			// state.
			audio.setDownloadStatus(DownLoadService.STATUS_PENDING);
			downloadBinder.enqueue(audio);
		}
	}
	// 删除全部下载
	public void deleteAllDownloads() {
		if (downloadAudios.size() == 0 || downloadAudios == null) {
			return;
		}
		// The book id comes from the first audio; the list was loaded by one book id, so it covers
		// all rows.
		String bookId = downloadAudios.get(0).getBookId();
		Log.d("LocalDownloadActivity====>", "delet");
		// After removing the book's entry, the directory is checked: if it still exists a failure
		// toast is shown and database rows are kept, otherwise each row is deleted and the screen
		// closes.
		FileOps.removeEntry(bookId);
		String inFilePath = AppConstants.outlineDir + bookId + File.separator;
		File rootDir = new File(inFilePath);
		if (rootDir.exists()) {
			Toast.makeText(LocalDownloadActivity.this, "该书所以章节未删除成功",
					Toast.LENGTH_SHORT).show();
		} else {
			Log.d("LocalDownloadActivity====>", "delet");
			for (int i = 0; i < downloadAudios.size(); i++) {
				dataManager
						.deleteAudio(downloadAudios.get(i).getAudioId(), this);
			}
			finish();
		}
	}

	/**
	 * Copies a downloaded audio into a ChapterInfo: time takes the audio size, size takes the time
	 * size, cover takes the book id and the level text is the free flag as a string.
	 */
	public ChapterInfo toAudioInfo(DownLoadAudio downAudio) {
		ChapterInfo audioInfo = new ChapterInfo();
		audioInfo.setId(downAudio.getAudioId());
		audioInfo.setName(downAudio.getAudioName());
		audioInfo.setTime(downAudio.getAudioSize());
		audioInfo.setCover(downAudio.getBookId());
		audioInfo.setSize(downAudio.getTimeSize());
		audioInfo.setLevelText(String.valueOf(downAudio.getAudioFree()));
		return audioInfo;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The book is read again from the intent on every resume.
		book = (BookEntity) this.getIntent().getSerializableExtra(
				"book_info");
		// The list is fetched here only when it is still empty; refreshAudioList then rebuilds the
		// adapter.
		if (downloadAudios == null || downloadAudios.size() <= 0) {
			downloadAudios = dataManager.getAudiosByBookId(book.getIdNo());
		}
		refreshAudioList();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the bindService call in initViews.
		unbindService(serviceConnection);
		dataManager.releaseHelper();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down of back is consumed; returning true skips the default back handling
		// once the player hide broadcast is sent.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			/* 返回键关闭当前页面 */
			PlayerBroadcast.notifyPlayerHide(LocalDownloadActivity.this);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
