/*
 * Detail screen for an audio book. It takes a BookEntity from the intent, saves it locally if
 * absent, shows its title, author and cover, and hosts an intro page and an audio list page in a
 * ViewPager with a sliding cursor under the tabs. It binds to DownLoadService when created and
 * unbinds in onDestroy; download requests only reach the service once the binder has arrived. The
 * audio list fragment receives the handler. Messages posted to that handler start playback or
 * queue downloads using the audioList field, which must be set through setAudioList first.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.R;
import selsavan.reader.config.Messages;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.core.DataBaseService;
import selsavan.reader.core.DownLoadService;
import selsavan.reader.db.BookRepository;
import selsavan.reader.detail.AudioListFragment;
import selsavan.reader.detail.IntroFragment;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.entity.BookStats;
import selsavan.reader.entity.ChapterInfo;
import selsavan.reader.entity.DownLoadAudio;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.player.Player;
import selsavan.reader.util.AppConstants;
import selsavan.reader.util.ImageUtils;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.view.CircularImage;
import selsavan.reader.view.TitleView;

import org.json.JSONObject;

public class AudioDetailActivity extends BaseActivity {
	private static final String BACK_RESULT_KEY="BOOK_DETAIL_BACK";

	private TitleView titleView;

	private TextView authorView;

	private CircularImage bookImage;
	
	private ImageView cursorImage;
	private DownLoadService.DownLoadBinder downLoadBinder;

	private LinearLayout backgroundLayout,tabContainer;
	
	private BookEntity book;
	private ProgressDialog progressDialog;
	/**
	 * Built with the activity when the field is initialised, before onCreate; its helper is
	 * released in onDestroy.
	 */
	protected DataBaseService dataManager = new DataBaseService(this);
	private ViewPager viewPager;

	private RelativeLayout rootLayout;
	private List<ChapterInfo> audioList;
	private MbookReaderApplication application;


	/**
	 * Pixel width of the cursor drawable; together with cursorOffset it gives the distance between
	 * tab positions.
	 */
	private int cursorWidth;

	// 游标偏移量
	private int cursorOffset =0;

	private TabPagerAdapter pagerAdapter;

	/**
	 * Page the cursor currently sits under. onPageSelected animates away from it and then updates
	 * it.
	 */
	private int currentPage = 0;
	private String catalogId;
	
	private SharedPreferences prefs;
	
	private ArrayList<Fragment> fragments=new ArrayList<Fragment>();
	
	private Bitmap coverBitmap = null;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downLoadBinder = (DownLoadService.DownLoadBinder) service;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_detail);
		initViews();
		setupListeners();

		// A missing "catalog" extra defaults to "0". The id is set before loadBookFromIntent,
		// which passes it to the list fragment, the book action log and every download entry.
		catalogId = getIntent().getStringExtra("catalog")==null?"0":getIntent().getStringExtra("catalog");
		loadBookFromIntent();
	}

	private void initViews() {

		// bindService is asynchronous, so downLoadBinder stays null until onServiceConnected.
		// Until then the add and download methods skip enqueueing.
		bindService(new Intent(this, DownLoadService.class), connection, BIND_AUTO_CREATE);

		prefs = getSharedPreferences("selsavan_off", MODE_PRIVATE);

		backgroundLayout = (LinearLayout)findViewById(R.id.background);
		titleView = (TitleView) findViewById(R.id.book_detail_title);
		authorView = (TextView) findViewById(R.id.author_name);

		bookImage = (CircularImage) findViewById(R.id.book_image);
		tabContainer=(LinearLayout)findViewById(R.id.bookdetail_linearlayout);

		viewPager=(ViewPager)findViewById(R.id.bookdetail_vPager);
		cursorImage=(ImageView)findViewById(R.id.bookdetail_cursor);
		
		Bitmap cursorBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.cursor);
		cursorWidth=cursorBitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Centers the cursor under the first tab. For example, a 1080-pixel screen with 3 tabs and
		// a 60-pixel cursor gives (360 - 60) / 2 = 150.
		cursorOffset = (dm.widthPixels / AppConstants.audioDetailTabCount - cursorWidth) / 2;

		// 将游标移动到初始位置
		Matrix matrix = new Matrix();
		matrix.postTranslate(cursorOffset, 0);
		cursorImage.setImageMatrix(matrix);
		
		// The adapter reads the shared fragments list, which is still empty at this point;
		// setupTabs fills it and notifyDataSetChanged refreshes the pager.
		pagerAdapter=new TabPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		rootLayout = (RelativeLayout)findViewById(R.id.bookdetail);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		// arg1 is an index into audioList. what 1 plays from that index; what 0 queues that one
		// item, or the whole list when arg2 is 100; what 4 queues the whole list item by item.
		int index = msg.arg1;
			if (msg.what==1){
				// Playback goes through the static Player.binder, which is used without a null
				// check. It is stopped first so the new book and list replace whatever was
				// playing.
				Player.binder.stop();
				Player.binder.setBook(getBook());
				Player.binder.playList(getAudioList(), index, false);


				BookStats audioStats = new BookStats();
				audioStats.setAudioId(audioList.get(index).getId());
				// Stored progress is 1-based (index + 1), while defaultIndex keeps the 0-based index.
				dataManager.savePlayPosition(audioStats, index + 1,
						book);
				//保存当前全局变量
				AppConstants.cachedBitmap = coverBitmap;
				// The cover bitmap and index are kept in AppConstants statics shared across the
				// app. The book id is then written to the player file.
				AppConstants.defaultIndex = index;
				saveAudioListToFile(getBook().getIdNo());
			}
			if (msg.what == 0) {
				if (msg.arg2 == 100) {
					// arg2 100 sends the whole list in one enqueueEntities call; otherwise only
					// the item at arg1 is converted and enqueued.
					addAudioList(audioList);
				} else {
					addAudio(audioList.get(index));
				}

			}

			if (msg.what == 4) {
				// Unlike what 0 with arg2 100, this path converts and enqueues each chapter
				// separately, and shows a toast when the list is null or empty.
				downloadAudioList(audioList);
			}
		}
	};
	
	private void saveAudioListToFile(String bookId) {
		String playFileName = Messages.PLAYER_FILE_NAME;
		FileOutputStream fileOutputStream = null;
		try {
			// MODE_PRIVATE overwrites the file, so it holds only the last book id, as bytes in the
			// platform default charset. The stream is closed in the try and again in finally;
			// closing a FileOutputStream a second time has no effect.
			fileOutputStream = openFileOutput(playFileName, Context.MODE_PRIVATE);
			fileOutputStream.write(bookId.getBytes());
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if (fileOutputStream!=null){
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 加载书籍信息
	 */
	private void loadBookFromIntent() {
		// The "book_info" extra is required: book.getIdNo() is called below without a null check.
		book = (BookEntity) getIntent().getSerializableExtra("book_info");
		// Both branches leave AppConstants.currentBook set to this intent's book. The != test
		// compares references, not contents.
		if(AppConstants.currentBook==null){
			AppConstants.currentBook=book;
		}else{
			if(AppConstants.currentBook!=book){
				AppConstants.currentBook=book;
			}
		}
		// The book is saved only when no row exists for its id, so an existing stored entry is
		// left as it is.
		if(dataManager.getBookById(book.getIdNo())==null){
			dataManager.saveBook(book);
		}
		
		showBookInfo(book);
	}

	private void showBookInfo(BookEntity book) {
		if(book!=null)
		{
			titleView.setTitleName(book.getNameCode());
		if (book.getAuthorNameCode()==null ||book.getAuthorNameCode().equals("")) {
			authorView.setText("作者：佚名");
		}else {
			authorView.setText("作者："+ book.getAuthorNameCode());
		}

			ImageUtils.loadImage(this, book.getImageCode(), bookImage);
		// Records action code 6 with the catalog id each time a non-null book is shown.
		BookRepository.getInstance().addBookAction(book.getIdNo(), 6, catalogId);
			backgroundLayout.setVisibility(View.VISIBLE);
		}
		// setBook and setupTabs also run for a null book. Each setupTabs call appends two more
		// fragments to the shared list.
		setBook(book);
		setupTabs();
		pagerAdapter.notifyDataSetChanged();
	}

	public String getBookId()
	{
		return book.getIdNo();
	}
	/**
	 * 初始化顶部菜单
	 */
	private void setupTabs(){
		
		// The list order fixes the page indices: 0 is the intro page and 1 is the audio list. The
		// pager then opens on page 1.
		fragments.add(new IntroFragment(this));
		fragments.add(new AudioListFragment(this, handler, book, catalogId));
		viewPager.setCurrentItem(1);

		// A tab's child position in tabContainer is the page it selects. The click handler scans
		// the children again to find the clicked one and deselects all the others.
		for (int i=0; i<tabContainer.getChildCount(); i++){
			View view = tabContainer.getChildAt(i);
			// 默认状态
			if(i == 0){
				view.setSelected(true);
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i=0; i<tabContainer.getChildCount(); i++){
						View view = tabContainer.getChildAt(i);
						if(view != v){
							view.setSelected(false);
						}else{
							viewPager.setCurrentItem(i);

							view.setSelected(true);
						}
					}
				}
			});
		}
	}


	// ViewPager适配器
	public class TabPagerAdapter extends FragmentPagerAdapter {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Pages come straight from the shared fragments list. FragmentPagerAdapter keeps the
			// fragments it has created, so positions must stay stable.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

	}

	// Tab页面单击监听器
	public class PageTabClickListener implements View.OnClickListener{
    /**
     * Fixed page index this listener moves the pager to when clicked.
     */
    private int position=0;
		public PageTabClickListener(int i) {
			position=i;
		}

		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(position);
		}
		
	}

	public void addAudioList(List<ChapterInfo> list) {
		// Requests made before the service is bound are dropped without any message.
		if (downLoadBinder!=null){
			downLoadBinder.enqueueEntities(list,catalogId);
		}
	}

	public void addAudio(ChapterInfo audio) {
		Log.d("BookDetailActivity","addAudio");
		if (downLoadBinder!=null){
			DownLoadAudio downLoadAudio = toDownloadAudio(audio);
			downLoadBinder.enqueue(downLoadAudio);
		}else {
			Log.d("BookDetailActivity","addAudio==null");
		}
	}

	private void downloadAudioList(List<ChapterInfo> list) {
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (downLoadBinder != null) {
					downLoadBinder.enqueue(toDownloadAudio(list.get(i)));
				}
			}

		} else {
			Toast.makeText(this, "当前无下载内容", Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Builds a pending download entry. The chapter's order goes into the audio path, its cover
	 * into the book id, and its time, as a string, into the size; the catalog comes from this
	 * screen.
	 */
	public DownLoadAudio toDownloadAudio(ChapterInfo audio) {
		DownLoadAudio downLoadAudio = new DownLoadAudio();
		downLoadAudio.setAudioId(audio.getId());
		downLoadAudio.setAudioName(audio.getName());
		downLoadAudio.setAudioPath(audio.getOrder());
		downLoadAudio.setBookId(audio.getCover());
		downLoadAudio.setDownloadStatus(DownLoadService.STATUS_PENDING);
		downLoadAudio.setAudioSize(String.valueOf(audio.getTime()));
		downLoadAudio.setCatalog(catalogId);
		return downLoadAudio;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds the connection made in initViews and releases the database helper. The binder is
		// not usable after this.
		unbindService(connection);
		dataManager.releaseHelper();
	}

	/**
	 * 设置监听器
	 */
	private void setupListeners(){
		
		titleView.setTitleViewBackBtnClickListener(new TitleView.BackClickListener() {
			
			@Override
			public void onBackClick(View v) {
				finish();
			}
		});

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			// 页面切换后调用
			@Override
			public void onPageSelected(int page) {
				// Out-of-range pages and reselecting the current page return early, before any
				// animation is built.
				if(page<0 || page>fragments.size()-1 || currentPage == page)
				{
					return;
				}
				
				Animation animation = null;
				// one is a full tab width, 2 * offset + cursor width. With an offset of 150 and a
				// width of 60, one = 360 and two = 720. Moves out of page 0 start at cursorOffset,
				// and moves into page 0 end at 0.
				int one =  cursorOffset * 2 + cursorWidth; // 页卡1 -> 页卡2 偏移量
			    int two =  one * 2; // 页卡1 -> 页卡3 偏移量
				switch (page) {
				case 0:
					if(currentPage==1)
					{
						animation = new TranslateAnimation(one,0,0,0);
					}
					else if(currentPage==2)
					{
						animation = new TranslateAnimation(two,0,0,0);
					}
					break;
				case 1:
					if(currentPage==0)
					{
						animation = new TranslateAnimation(cursorOffset,one,0,0);
					}
					else if(currentPage==2)
					{
						animation = new TranslateAnimation(two,one,0,0);
					}
					break;
				case 2:
					if(currentPage==0)
					{
						animation = new TranslateAnimation(cursorOffset,two,0,0);
					}
					else if(currentPage==1)
					{
						animation = new TranslateAnimation(one,two,0,0);
					}
					break;

				default:
					break;
				}
				
				// setFillAfter keeps the cursor at the end position, because a TranslateAnimation
				// does not move the view's layout.
				currentPage = page;
				animation.setFillAfter(true);// True:图片停在动画结束位置
				animation.setDuration(300);
				cursorImage.startAnimation(animation);
			}
			
			// 页面滚动时调用
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int position) {

			}
		});
	}
	public BookEntity getBook() {
		return book;
	}

	public void setBook(BookEntity book) {
		this.book = book;
	}

	public List<ChapterInfo> getAudioList() {
		return audioList;
	}

	public void setAudioList(List<ChapterInfo> audioList) {
		this.audioList = audioList;
	}

	public void appendAudioList(List<ChapterInfo> audioList) {
		this.audioList.addAll(audioList);
	}

	private class BookLoadTask extends AsyncTask{
		boolean netnotuse;
		private String bookCode;

		@Override
		protected Object doInBackground(Object... params) {
			// Runs loadBookDetail off the main thread; onPostExecute then passes its result to
			// onBookLoaded on the main thread.
			return loadBookDetail((String [])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onBookLoaded((BookEntity)result);
		}

		protected BookEntity loadBookDetail(String ...params){

			// Network code "0" skips the request and sets netnotuse. "1" uses the private audio
			// URL and "2" the domain audio URL; any other code leaves url null.
			if(!prefs.getString("netstatus", "").equals("0"))
			{
			try {
				bookCode=params[0];
				String methodName = "AUDIO_DETAIL_BY_ID";
				String url=null;

				if(prefs.getString("netstatus", "").equals("1"))
				{	url=UrlConfig.URL_AUDIO; }
				else if(prefs.getString("netstatus", "").equals("2"))
				{	url=UrlConfig.DOMAIN_URL_AUDIO;}
				try
				{
					// The JSON body is built by string concatenation from the audio code and the
					// MAC address. Fields of description.bookInfo then replace the activity's book
					// field directly from the background thread.
					String xmlStr = "{\"head\":{\"method\":\""+methodName+"\"},\"body\":{\"audioCode\":\""+bookCode+"\", \"mac\":\""+MbookReaderApplication.macAddress+"\"}}";
					String resultStr = HttpClient2.post(url, xmlStr);
					JSONObject jObj = new JSONObject(resultStr);
					JSONObject resultObj = (JSONObject)jObj.get("description");
					JSONObject bookObj=(JSONObject)resultObj.get("bookInfo");
					book=new BookEntity(bookObj.getString("bidNo"), bookObj.getString("bnameCode"), bookObj.getString("bauthorNameCode"), bookObj.getString("bsimpleDescrCode"), getAudioBaseUrl(bookObj.getString("bimageCode")));
				}catch (Exception e) {
					// Only a hostname lookup failure sets netnotuse. Any other error leaves the
					// previous book in place, and that book is still returned.
					if(e.getMessage().indexOf("No address associated with hostname")>=0)
					{
						netnotuse=true;
					}
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
			else {netnotuse=true;}
			return book;
		}

		protected void onBookLoaded(BookEntity book){
			// The progress dialog is cancelled without a check, so it must have been created
			// before the task runs.
			progressDialog.cancel();

			if(netnotuse)
			{
				ToastUtil.show(AudioDetailActivity.this,"没有连接正确的网络哦~");
			}
			else
			{if(book != null){
				// Saves and shows the activity's book field, not the result parameter. Calling
				// showBookInfo again also runs setupTabs again.
				dataManager.saveBook(AudioDetailActivity.this.book);
				
				showBookInfo(AudioDetailActivity.this.book);
				}
			}
		}
	}

	//Activity切换动画
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下键盘上返回按钮
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// The back key sets RESULT_OK with the back marker, finishes and plays the slide-right
			// transition. The event still goes on to the default handling afterwards.
			Intent intent = new Intent();
			intent.putExtra("result", BACK_RESULT_KEY);
			AudioDetailActivity.this.setResult(RESULT_OK,intent);

			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	private String getAudioBaseUrl(String fileUrl) {
		String url;
		// Picks the file host by network code. "2" uses DNU_URL_DOMAIN; "1" and every other code
		// use DOMAIN_BASE_URL.
		if (prefs.getString("netstatus", "").equals("1")) {
			url = UrlConfig.DOMAIN_BASE_URL + fileUrl;
		}
		else if (prefs.getString("netstatus", "").equals("2"))
		{
			url = UrlConfig.DNU_URL_DOMAIN + fileUrl;
		}else {
			url = UrlConfig.DOMAIN_BASE_URL + fileUrl;
		}

		return url;
	}

}
