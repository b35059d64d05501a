/*
 * Drives the shared Player.binder. It reads the current book and chapter from the binder and
 * registers a listener whose callbacks refresh the title, seek bar, time labels and play/pause
 * buttons. Button and seek-bar actions are forwarded back to the binder. DownLoadService is bound
 * in onCreate and unbound in onDestroy, and the download button queues the current chapter through
 * that binding as a pending DownLoadAudio. Closing or pressing back finishes the activity with a
 * slide transition.
 */
package selsavan.reader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.R;
import selsavan.reader.callback.EmptyPlayerListener;
import selsavan.reader.core.DownLoadService;
import selsavan.reader.db.BookRepository;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.entity.ChapterInfo;
import selsavan.reader.entity.DownLoadAudio;
import selsavan.reader.player.Player;
import selsavan.reader.util.AppConstants;
import selsavan.reader.util.AudioDownloadTask;
import selsavan.reader.util.FormatUtil;
import selsavan.reader.util.ImageUtils;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.StackBlur;
import selsavan.reader.util.TimeFormatUtil;

@SuppressLint("HandlerLeak")
public class PlayerActivity extends Activity {

	private ImageView closeView;
	/**
	 * Compared with the state given to onProgress and with Player.playState. STATE_STARTED shares
	 * value 1 with STATE_PLAYING, so the two cannot be told apart.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_STARTED = 1;
	public static final int STATE_BUFFERING = 3;
	public static final int STATE_STOPPED = 4;
	public static final int STATE_COMPLETED = 5;
	public Handler handler;
	private TextView playingTitle;
	private ImageView bookCover;
	private SeekBar progressBar;
	private TextView startTimeText;
	private TextView stopTimeText;
	private TextView bookNameText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton nextButton;
	private ImageButton backButton;
	
	private MbookReaderApplication app;
	
	private BookEntity currentBook;//书籍信息
	private ChapterInfo currentChapter;//播放的章节信息
	private SharedPreferences prefs;
	/**
	 * Taken from the launching intent, or "0" when the extra is absent; copied into every queued
	 * download and into the book-action record.
	 */
	private String catalogId;
	
	/**
	 * Null until onServiceConnected runs, which happens asynchronously after bindService, so
	 * addToDownloadQueue checks it before use.
	 */
	private DownLoadService.DownLoadBinder downloadBinder;//下载服务
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadBinder = (DownLoadService.DownLoadBinder) service;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);

		app = (MbookReaderApplication)getApplication();

		// Must run before initPlayer and setListeners, which dereference the views it assigns.
		bindViews();
		//绑定播放
		initPlayer();
		setListeners();
		//绑定下载服务
		Intent intent = new Intent(this, DownLoadService.class);
		// BIND_AUTO_CREATE starts the service when needed; the matching unbindService call is in
		// onDestroy.
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);

		// Assigned after the listeners are set, but it is read only by a download click, by which
		// time it holds a value.
		catalogId = getIntent().getStringExtra("catalog") == null ? "0" : getIntent().getStringExtra("catalog");
	}

	//初始化界面元素
	private void bindViews() {
		//存储sf
		prefs = getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);

		bookNameText = (TextView) findViewById(R.id.player_bookname);
		closeView = (ImageView) findViewById(R.id.player_close_slidingdrawer);
		playingTitle = (TextView) findViewById(R.id.playing_show_tv);
		bookCover = (ImageView) findViewById(R.id.player_book_iv);
		downloadButton = (ImageView) findViewById(R.id.player_down);
		progressBar = (SeekBar) findViewById(R.id.playerseek);
		startTimeText = (TextView) findViewById(R.id.start_time);
		stopTimeText = (TextView) findViewById(R.id.stop_time);
		playButton = (ImageButton) findViewById(R.id.player_play);
		pauseButton = (ImageButton) findViewById(R.id.player_pause);
		nextButton = (ImageButton) findViewById(R.id.player_next);
		backButton = (ImageButton) findViewById(R.id.player_back);
	}

	//初始化播放器
	private void initPlayer() {
		//监听播放状态改变和切集
		Player.binder.setListener(new EmptyPlayerListener() {
			@Override
			public void onStart() {
				super.onStart();
				// In this listener onStart shows a "last episode finished" toast and closes the
				// screen.
				Toast.makeText(PlayerActivity.this, "最后一集播放完毕。", Toast.LENGTH_LONG).show();
				PlayerActivity.this.finish();
			}

			@Override
			public void onBuffer(int position, int duration) {
				// A zero position or duration resets the labels and bar to placeholders, which
				// also keeps the division below from dividing by zero.
				if(position == 0 || duration == 0){
					bookNameText.setText("倾听知识的声音");
					progressBar.setProgress(0);
					startTimeText.setText("00:00");
					stopTimeText.setText("00:00");
				}else {
					bookNameText.setText(Player.binder.getCurrentAudio().getName());
					// Percentage of the 0–100 bar: position 30000 with duration 120000 gives 25.
					// Both values are divided by 1000 before formatting, giving formatTime(30) and
					// formatTime(120).
					progressBar.setProgress(position * 100 / duration);//播放进度条更新
					startTimeText.setText(TimeFormatUtil
							.formatTime(position / 1000));
					stopTimeText.setText(TimeFormatUtil
							.formatTime(duration / 1000));
				}
			}

			@Override
			public void onProgress(int playState) {
				//播放状态更改，改变切换按钮状态
				if (playState == STATE_PLAYING) {
					playButton.setVisibility(View.GONE);
					pauseButton.setVisibility(View.VISIBLE);
				}
				if (playState == STATE_PAUSED) {
					playButton.setVisibility(View.VISIBLE);
					pauseButton.setVisibility(View.GONE);
				}
				if(playState == STATE_IDLE){
					playButton.setVisibility(View.VISIBLE);
					pauseButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void onTrackChanged(ChapterInfo chapterInfo) {
				// Keeps currentChapter in step with the binder, so a later download click queues
				// the chapter now playing.
				currentChapter = chapterInfo;
			}
		});
		currentBook = Player.binder.getBook();//获取书籍信息
		currentChapter = Player.binder.getCurrentAudio();//正在播放的章节
		// With no book the title labels keep their layout text.
		if (currentBook != null) {
			Bitmap bitmap = AppConstants.cachedBitmap;
			blurHelper = new StackBlur(bitmap);
			blurHelper.blur(20);
			Bitmap blurred = blurHelper.toBitmap();
			if (blurred == null) {
			}
			playingTitle.setText(currentBook.getNameCode());
			bookNameText.setText(Player.binder.getCurrentAudio().getName());
		}
		if (currentBook != null
				&& null != currentBook.getImageCode()) {
			ImageUtils.loadImage(this, currentBook.getImageCode(), bookCover);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a configuration change the cover animation is restarted, but only if one was
		// assigned and had already started.
		if(animation!=null){
			if(bookCover!=null&&animation.hasStarted()){
				bookCover.clearAnimation();
				bookCover.startAnimation(animation);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The track may have changed while the screen was hidden, so both titles are read again
		// from the binder.
		if (currentBook != null) {
			playingTitle.setText(currentBook.getNameCode());
			bookNameText.setText(Player.binder.getCurrentAudio().getName());
		}
	}

	//添加事件监听
	private void setListeners() {
		// 关闭播放控制的抽屉
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.slide_up_in,
						R.anim.slide_down_out);
			}
		});
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addToDownloadQueue();
			}
		});
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Play and pause both call the same toggle; which of the two buttons is visible is
				// set by onProgress.
				Player.binder.togglePlaySafe();
			}
		});
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Player.binder.togglePlaySafe();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Player.binder.playNext();
				// The title is updated at once from the binder instead of waiting for a callback,
				// and is skipped when no book was loaded.
				if(currentBook != null)
					bookNameText.setText(Player.binder.getCurrentAudio().getName());
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Player.binder.playPrevious();
				if(currentBook != null)
					bookNameText.setText(Player.binder.getCurrentAudio().getName());
			}
		});
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				if(Player.binder.getCurrentAudio() != null){
					// The chapter size string is parsed to minutes and the fraction is dropped:
					// 5.7 becomes 5, and progress 40 gives 40 × 50 = 2000 as the seek target.
					Float minute= Float.valueOf(FormatUtil.parseMinutes(Player.binder.getCurrentAudio().getSize()));
					
					int aumLong = progress * (minute.intValue()*10);
					Player.binder.seekTo(aumLong);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled like the close button: finish with the slide transition, then the
		// default handling still runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_up_in,
					R.anim.slide_down_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	 //************************************缓存播放******************************



	private ImageView downloadButton;
	
	private StackBlur blurHelper;
	private Animation animation;
	
	/**
	 * 下载按钮
	 */
	public void addToDownloadQueue() {
		
		// Needs a chapter and a player that is not idle; otherwise the user is told there is
		// nothing to download.
		if (currentChapter != null
				&& Player.playState!=STATE_IDLE) {
			Log.d("BookDetailActivity","addAudio");
			
			if (downloadBinder != null) {
				DownLoadAudio dal;
				
				// The network task runs only when a connection is available, but the record and
				// the queue entry below are made either way.
				if(NetworkUtil.isNetworkAvailable(PlayerActivity.this)){
					
					AudioDownloadTask task = new AudioDownloadTask();
					task.execute(currentChapter.getCover(), prefs.getString("netstatus", ""), MbookReaderApplication.macAddress);
				}
				//更新缓存表
				BookRepository.getInstance().addBookAction(currentChapter.getCover(), 8, catalogId);
				dal = buildDownloadAudio(currentChapter);
				// A missing binder only logs, so clicks made before the service connects queue
				// nothing.
				downloadBinder.enqueue(dal);
				
			} else {
				Log.d("BookDetailActivity", "addAudio==null");
			}
			
		} else {
			Toast.makeText(this, "当前没有可下载章节。", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Copies chapter fields one by one, including cover into book id, time into audio size, size
	 * into time size, level as a string and order into path; it always starts as STATUS_PENDING.
	 */
	public DownLoadAudio buildDownloadAudio(ChapterInfo ai){
		DownLoadAudio dAudio =new DownLoadAudio();
		dAudio.setAudioId(ai.getId());
		dAudio.setAudioName(ai.getName());
		dAudio.setAudioSize(ai.getTime());
		dAudio.setBookId(ai.getCover());
		dAudio.setDownloadStatus(DownLoadService.STATUS_PENDING);
		dAudio.setTimeSize(ai.getSize());
		dAudio.setAudioFree(String.valueOf(ai.getLevel()));
		dAudio.setAudioPath(ai.getOrder());
		dAudio.setCatalog(catalogId);
		return dAudio;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with bindService in onCreate.
		unbindService(serviceConnection);
	}
	@Override
	public void finish() {
		super.finish();
	}
}
