/*
 * Shows the saved play records as a list and starts playback of the book a user taps. Records come
 * from DataBaseService: onResume builds the adapter, and refreshList reloads the records once a
 * second until onDestroy stops it. A tap loads the book and its cover, sets the AppConstants
 * fields, and runs AudioListTask, which posts an AUDIO_SET_LIST request, parses the chapters, and
 * passes them to Player.binder before opening PlayerActivity. The adapter sends delete requests
 * back through the handler, and a record is not deleted while its book is the one Player is
 * playing.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.adapter.PlayRecordAdapter;
import selsavan.reader.config.Messages;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.core.DataBaseService;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.entity.BookMarkEntity;
import selsavan.reader.entity.ChapterInfo;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.player.Player;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.AppConstants;
import selsavan.reader.util.AndroidUtils;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.view.CommonLoadingView;
import selsavan.reader.view.TitleView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayrecordActivity extends BaseActivity {

	// 记录删除标记的msg.what
	public static final int MSG_DELETE = 0;
	// 打开播放界面的请求码
	public static final int REQUEST_PLAY = 21;
	// 播放记录适配器类
	private PlayRecordAdapter adapter;
	// 播放记录数据库类
	protected DataBaseService playRecordManager = new DataBaseService(this);
	/**
	 * Holds the class name and is not read elsewhere in this class.
	 */
	private String TAG = this.getClass().getName() ;
	/**
	 * Filled from getAllBookMarks; list positions, handler arg1 values and AudioListTask's
	 * selectedIndex all index into this list.
	 */
	private List<BookMarkEntity> bookMarks = null;
	private List<ChapterInfo> audioList = null;
	private BookEntity currentBook = null;
	/**
	 * Set on each tap from the cached cover file, or left null so AudioListTask downloads the
	 * cover.
	 */
	private Bitmap coverBitmap = null;
	private RelativeLayout emptyLayout;
	private TitleView titleView;
	private ListView listView;
	private ProgressDialog progressDialog;
	/**
	 * Holds the "selsavan_off" preferences; its "netstatus" value picks the server in
	 * fetchAudioList and buildAudioUrl.
	 */
	private SharedPreferences preferences;
	
	/**
	 * The adapter receives this handler, so its delete messages arrive here, and refreshList also
	 * uses it to schedule itself.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// arg1 carries the row position in bookMarks for the record to delete.
			int position = msg.arg1;
			switch (msg.what) {
			// 删除播放记录，正在播放的音频不能删除
			case MSG_DELETE:
				// With nothing loaded in Player, any record may go. Otherwise the record is
				// removed only if its bookId differs from the playing book's id.
				if(Player.currentBook == null) {
					playRecordManager.deleteBookMark(bookMarks.get(position));
					deleteItem(position) ;
				} else {
					String bookId = Player.currentBook.getIdNo();
					String _bookId = bookMarks.get(position).getBookId() ;
					if (!bookId.equals(_bookId)) {
						playRecordManager.deleteBookMark(bookMarks.get(position));
						deleteItem(position);
					} else {
						Toast.makeText(PlayrecordActivity.this, "该音频正在播放，亲，请一会收听完毕再删除.",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_playrecord_booklist);
		// These preferences must be loaded before initViews, because the first refresh and any
		// later tap read them.
		this.preferences = getSharedPreferences("selsavan_off",Context.MODE_PRIVATE);
		initViews();
		initListeners();
	}
	
	/**
	 * 初始化View对象
	 */
	private void initViews(){
		progressDialog = new ProgressDialog(PlayrecordActivity.this);
		progressDialog.setCanceledOnTouchOutside(false);
		// The dialog stays open until the first refresh that finds an adapter calls showListView
		// or showEmptyView.
		progressDialog.show();
		progressDialog.setContentView(new CommonLoadingView(
				PlayrecordActivity.this, "正在努力加载..."));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		emptyLayout = (RelativeLayout) this.findViewById(R.id.mine_playrecord_book_layout);
		titleView = (TitleView) findViewById(R.id.playrecord_title);
		titleView.setTitleViewBackBtnClickListener(new TitleView.BackClickListener() {
			public void onBackClick(View textView) {
				PlayrecordActivity.this.finish();
				PlayrecordActivity.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		listView = (ListView) this.findViewById(R.id.mine_playrecord_book_list);
		// 初始化数据加载
		refreshList();
	}
	
	/**
	 * 初始化Listeners对象
	 */
	private void initListeners(){
		// 设置播放记录列表项点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int position, long id) {
				// position is also sent to AudioListTask, so the tap is resolved against the list
				// as it is at that moment.
				adapter.notifyDataSetChanged();
				if (bookMarks != null) {
					currentBook = playRecordManager.getBookById(bookMarks
							.get(position).getBookId());
					// The cover is read from the cache file named after the book id, or downloaded
					// through AndroidUtils by AudioListTask when that file is absent.
					String filePath = AppConstants.bookImageDir
							+ currentBook.getIdNo() + ".jpg";
					File file = new File(filePath);
					if (file.exists()) {
						coverBitmap = BitmapFactory.decodeFile(filePath);
					} else {
						coverBitmap = null;
					}
					AppConstants.currentBook = currentBook;
					AppConstants.cachedBitmap = coverBitmap;
					// idx is stored 1-based and must parse as an integer, so an idx of "3" gives
					// index 2.
					AppConstants.defaultIndex = Integer.parseInt(bookMarks.get(position).getIdx()) - 1;
					// When offline, the globals above are set but no chapter request is made.
					if(NetworkUtil.isOnline(PlayrecordActivity.this)){
						new AudioListTask().execute(
								new String[] { currentBook.getIdNo(), String.valueOf(position) });
					} else {
						ToastUtil.show(PlayrecordActivity.this, "您没有连接正确的网络哦~");
					}
				}
			}
		});
	}
	
	/**
	 * 写入缓存文件
	 * 
	 * @param bookId
	 */
	private void writeCacheFile(String bookId) {
		// The book id is written to a private app file. MODE_PRIVATE replaces the previous
		// contents rather than appending to them.
		String filename = Messages.PLAYER_FILE_NAME;
		FileOutputStream fileOutputStream = null;
		try {
			// 使用MODE_PRIVATE时，文件只有本应用可读
			fileOutputStream = this.openFileOutput(filename, MODE_PRIVATE);
			// 写入文件
			fileOutputStream.write(bookId.getBytes());
			// The bytes use the platform's default charset.
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (FileNotFoundException fileNotFoundException) {
			fileNotFoundException.printStackTrace();
		} catch (IOException iOException) {
			iOException.printStackTrace();
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException iOException) {
					iOException.printStackTrace();
				}
			}
		}
	}

	/**
	 * 无数据记录时显示空视图
	 */
	private void showEmptyView() {
		// Both views are switched together, so exactly one of the list and the empty layout is
		// visible.
		listView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		progressDialog.cancel();
	}

	/**
	 * 有数据记录时显示的ListView
	 */
	private void showListView() {
		listView.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
		progressDialog.cancel();
	}

	/**
	 * 刷新列表数据，每秒重复一次
	 */
	public void refreshList() {
		// Each run re-reads every bookmark from the database and shows either the list or the
		// empty layout, depending on whether any rows came back.
		if (adapter != null) {
			bookMarks = playRecordManager.getAllBookMarks();
			if (bookMarks.size() != 0) {
				showListView();
			} else {
				showEmptyView();
			}
			adapter.setBookmarks(bookMarks);
			adapter.notifyDataSetChanged();
		}
		Runnable handlerTask = new Runnable() {
			@Override
			public void run() {
				refreshList();
			}
		};
		// Each run posts a new one-second repeat of itself. The cycle ends only when onDestroy
		// clears the handler's callbacks.
		handler.postDelayed(handlerTask, 1000);
	}

	/**
	 * 加载适配器
	 */
	private void loadAdapter() {
		// This runs on every resume, so records added while another screen was open show up on
		// return.
		bookMarks = playRecordManager.getAllBookMarks();
		adapter = new PlayRecordAdapter(PlayrecordActivity.this, bookMarks, handler);
		listView.setAdapter(adapter);
	}

	/**
	 * 从当前列表中移除一条记录
	 */
	public void removeItem(int currentPos) {
		// This only updates the list in memory; the adapter is not notified, and the database row
		// is untouched.
		bookMarks.remove(currentPos);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadAdapter();
	}

	/**
	 * 从列表中移除记录并重新设置适配器
	 */
	private void deleteItem(int position) {
		// The caller has already deleted the database row. A new adapter is built from the
		// shortened list.
		bookMarks.remove(position);
		adapter = new PlayRecordAdapter(this, bookMarks, handler);
		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After finishing with the slide animation, the key is still passed on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 根据当前条目编号获取音频列表
	 * 
	 */
	private class AudioListTask extends AsyncTask<String, Void, List<ChapterInfo>> {

		private ProgressDialog loadingDialog = null;
		/**
		 * This is set when netstatus is "0" or the post fails with a hostname lookup error.
		 * playAudios checks it before it checks the list.
		 */
		boolean networkError = false ;
		private String audioCode ;
		private JSONArray audioJson ;
		/**
		 * This is the tapped row position, used to read the bookmark's idx when playback starts.
		 */
		private int selectedIndex ;
		
		@Override
		protected List<ChapterInfo> doInBackground(String... params) {
			return fetchAudioList(params) ;
		}

		@Override
		protected void onPostExecute(List<ChapterInfo> result) {
			playAudios(result) ;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new ProgressDialog(PlayrecordActivity.this);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
			loadingDialog.setContentView(new CommonLoadingView(
					PlayrecordActivity.this, "正在努力加载..."));
			loadingDialog.setIndeterminate(false);
			loadingDialog.setCancelable(true);
		}
		
		// 解析后台数据
		protected  List<ChapterInfo> fetchAudioList(String... params) {
			// a failed fetch returns no list rather than an earlier book's
			audioList = null;
			try {
				// A missing cover file is downloaded here, in the background, before the chapter
				// request is sent.
				if (coverBitmap == null) {
					coverBitmap = AndroidUtils.downloadAndSaveBitmap(currentBook.getImageCode(), currentBook.getIdNo());
				}
				String url = null ;
				// With netstatus "1" the first audio URL is used, and with "2" the domain URL. "0"
				// marks a network error, and any other value leaves url null.
				if(!PlayrecordActivity.this.preferences.getString("netstatus", "").equals("0")) {
					if(PlayrecordActivity.this.preferences.getString("netstatus", "").equals("1")) 
						url = UrlConfig.URL_AUDIO ;
					else if(PlayrecordActivity.this.preferences.getString("netstatus", "").equals("2"))
						url = UrlConfig.DOMAIN_URL_AUDIO ;
					this.audioCode = params[0] ;
					this.selectedIndex = Integer.parseInt(params[1]) ;
					String response = null ;
					try {
						// The request asks for page 1 with up to 500 chapters. If the post throws,
						// response stays null, and the parse below fails into the outer catch.
						response = HttpClient2.post(url, "{\"head\":{\"method\":\"AUDIO_SET_LIST\"},\"body\":{\"audioCode\":\"" + audioCode + "\",\"pageSize\":500,\"currentPage\":1}}");
					} catch (Exception e) {
						if(e.getMessage().indexOf("No address associated with hostname") >= 0) {	// 网络异常
							networkError = true ;
						}
					}
					JSONObject jsonObject = new JSONObject(response) ;
					// The response must contain a "description" object that holds an "audioList"
					// array.
					this.audioJson = ((JSONObject)jsonObject.get("description")).getJSONArray("audioList") ;
					int size = this.audioJson.length() ;
					audioList = new ArrayList<ChapterInfo>() ;
					// Each chapter entry needs all six keys, because getString throws on a missing
					// key. The file path is made into a full URL by buildAudioUrl.
					for (int i = 0; i < size; i++)
						audioList.add(new ChapterInfo(
								this.audioJson.getJSONObject(i).getString("chapterIdNo"),
								this.audioJson.getJSONObject(i).getString("chapterNameCode"),
								this.audioJson.getJSONObject(i).getString("bidCode"),
								this.audioJson.getJSONObject(i).getString("audioFileTimeLenNo"),
								this.audioJson.getJSONObject(i).getString("audioFileSizeNo"),
								buildAudioUrl(this.audioJson.getJSONObject(i).getString("audioFilePath"))
								)) ;
				} else {
					networkError = true ;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns the activity field, which is set only once the response has been parsed.
			return audioList ;
		}
		
		// 播放音频
		protected void playAudios(List<ChapterInfo> audios) {
			// This runs on the UI thread after the background fetch, so the dialog is closed
			// whatever the result.
			loadingDialog.cancel();
			if(networkError)
				ToastUtil.show(PlayrecordActivity.this, "您没有连接正确的网络哦~") ;
			else {
				if (audios != null && audios.size() > 0) {
					AppConstants.cachedBitmap = coverBitmap;
					// The current playback is stopped before the new book and chapter list are
					// set. Playback starts at the bookmark's 1-based idx minus one.
					Player.binder.stop();
					Player.binder.setBook(currentBook);
					Player.binder.playList(audios, Integer.parseInt(bookMarks.get(selectedIndex).getIdx()) - 1, false);
					// Playback starts before the book id is saved and the player screen opens.
					writeCacheFile(currentBook.getIdNo());
					Intent intent = new Intent();
					intent.setClass(PlayrecordActivity.this, PlayerActivity.class);
					PlayrecordActivity.this
							.startActivityForResult(intent, REQUEST_PLAY);
				} else {
					ToastUtil.show(PlayrecordActivity.this, "暂时没有音频哦~") ;
				}
			}
		}
	}
	
	private String buildAudioUrl(String audioUrl) {
		String url = null ;
		// "2" selects the domain base URL, and every other value, including "" and "0", falls back
		// to DNU_URL.
		if(preferences.getString("netstatus", "").equals("1"))
			url = UrlConfig.DNU_URL + audioUrl ;
		else if(preferences.getString("netstatus", "").equals("2"))
			url = UrlConfig.DNU_URL_DOMAIN + audioUrl ;
		else
			url = UrlConfig.DNU_URL + audioUrl ;
		return url ;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the repeating refresh, then releases the database helper created together with
		// the activity.
		handler.removeCallbacksAndMessages(null);
		// This runs after the callbacks are cleared, so no queued refresh can query the database
		// once the helper is released.
		playRecordManager.releaseHelper();
	}
}
