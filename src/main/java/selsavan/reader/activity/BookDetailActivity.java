/*
 * Shows one book's details from the BookInfo in the rowmodel extra and the catalog extra, both put
 * there by launch. onCreate registers a broadcast receiver, copies the model into fields, fills
 * the views, then attaches listeners. The read button's text holds the download state: onResume
 * sets it from the book's DownloadInfo record, and a book_read_state broadcast for this book sets
 * it to 阅读. A click then opens the book, ignores the tap, or queues a download through
 * BookDownloader, depending on that text. The receiver is unregistered in onDestroy.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import selsavan.reader.R;
import selsavan.reader.db.BookRepository;
import selsavan.reader.download.DownloadInfo;
import selsavan.reader.entity.BookInfo;
import selsavan.reader.util.BookDownloader;
import selsavan.reader.util.ImageUtils;
import selsavan.reader.view.TitleView;
import selsavan.reader.view.UserCommentView;

/**
 * 书籍详情界面
 */
public class BookDetailActivity extends BaseActivity {
	/**
	 * 阅读/下载按钮
	 */
	private Button readButton;
	/**
	 * 上部的标题栏
	 */
	private TitleView titleView;
	/**
	 * 书籍封面显示的控件
	 */
	private ImageView coverView;
	/**
	 * 书籍名称显示
	 */
	private TextView nameView;
	/**
	 * 书籍作者显示
	 */
	private TextView authorView;
	/**
	 * 书籍类型显示
	 */
	private TextView typeView;
	/**
	 * 书籍简介
	 */
	private TextView introView;
	/**
	 * 书籍文件大小
	 */
	private TextView sizeView;
	
	private UserCommentView commentView;
	private String coverUrl = null;
	private String bookId;
	private String author = null;
	private String bookName = null;
	private String bookDesc = null;
	private String bookType = null;
	/**
	 * xUtils database ly_xUtils.db, version 1, opened in initData. onResume queries it for this
	 * book's download record.
	 */
	private DbUtils dbUtils;
	/**
	 * initData replaces this default with the catalog extra, which is null when the extra is
	 * absent.
	 */
	private String catalog = "0";
	/**
	 * The text "null", not a null reference, means no size is shown.
	 */
	private String fileSize = "";
	/**
	 * 书籍模型
	 */
	private BookInfo bookModel;
	
	/**
	 * 评论管理器
	 */
	public BookRepository commentManager;
	
	/**
	 * 更新阅读状态的消息接收器
	 */
	private BroadcastReceiver readStateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			//当action是book_read_state的时候，说明当前界面的书籍被点击了阅读，那么将该按钮的文本修改掉就好了
			String action = intent.getAction();
			if(action.equals("book_read_state")){
				String bookid = intent.getStringExtra("id");
				// Only a broadcast whose id equals this screen's bookId changes the button; reads
				// of other books are ignored.
				if(bookid.equals(bookId)){
					readButton.setText("阅读");
				}
			}
		}
	};

	/**
	 * 向外暴露的启动方法
	 * @param context 要启动该界面的context
	 * @param bookInfo 书籍的模型数据
	 * @param catalog 当前书籍所属的分类
	 */
	public static void launch(Context context,BookInfo bookInfo, String catalog){
		Intent intent = new Intent(context, BookDetailActivity.class);
		// initData reads these two keys back, taking rowmodel with getSerializableExtra.
		intent.putExtra("rowmodel", bookInfo);
		intent.putExtra("catalog", catalog);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_detail);
		registerReadStateReceiver();
		// Order matters: initData fills the fields that bindViews shows, and setListeners needs
		// the titleView and readButton that bindViews finds.
		initData();
		bindViews();
		setListeners();	
	}
	
	private void initData() {
		Intent intent = getIntent();
		bookModel = (BookInfo) intent.getSerializableExtra("rowmodel");
		catalog = intent.getStringExtra("catalog");
		// The rowmodel extra must be present, since each getter is called on it without a check.
		coverUrl = bookModel.getCoverUrl();
		bookId = bookModel.getBookCode();
		author = bookModel.getAuthor();
		bookName = bookModel.getBookName();
		bookDesc = bookModel.getSummary();
		bookType = bookModel.getFormatType();
		fileSize = bookModel.getFileSize();
		DbUtils.DaoConfig config = new DbUtils.DaoConfig(this);
		config.setDbName("ly_xUtils.db");
		config.setDbVersion(1);
		dbUtils = DbUtils.create(config);
		//初始化评论的管理类
		commentManager = BookRepository.getInstance();
		// Records an action for bookId through the shared BookRepository instance, passing 1 and
		// the catalog as given.
		commentManager.addBookAction(bookId, 1, catalog);
	}
	/**
	 * 给界面的状态信息做重设
	 */
	@Override
	public void onResume(){
		super.onResume();
		try{
			//查找下载队列中是否存在这本书的记录
			DownloadInfo downloadInfo = (DownloadInfo) dbUtils.findFirst(Selector.from(DownloadInfo.class).where("bookId", "=",bookId));
			if(downloadInfo!=null){
				//细化处理设置书籍的状态信息
				if(downloadInfo.getState().toString().equals("SUCCESS")){
					readButton.setText("阅读");
				}else if(downloadInfo.getState().toString().equals("LOADING")){
					readButton.setText("下载中");
				}
			}else{
				readButton.setText("下载");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化布局，找控件
	 */
	private void bindViews() {
		// An exception, such as one from a null bookType or fileSize, is swallowed and leaves the
		// remaining views as the layout set them.
		try{
			titleView = (TitleView) findViewById(R.id.book_detail_title);
			nameView = (TextView) findViewById(R.id.bookName);
			authorView = (TextView) findViewById(R.id.bookAuthor);
			typeView = (TextView) findViewById(R.id.booktype);
			sizeView = (TextView)findViewById(R.id.bookfilesize);
			coverView = (ImageView) findViewById(R.id.info_book_cover);
			readButton = (Button) findViewById(R.id.readerBut);
			commentView = (UserCommentView)findViewById(R.id.bookinfo_commentview);
			introView = (TextView) findViewById(R.id.bookinfo_comment_item_1);
			nameView.setText(bookName);
			authorView.setText("[ 作者 ] " + author + "/著");
			// For example, "2.1M" shows as "[ 大小 ] 2.1M".
			sizeView.setText(fileSize.equals("null")?"":"[ 大小 ] "+fileSize);
			// Only the codes "1", "3" and "4" set a type label; any other value leaves typeView
			// unchanged.
			if(bookType.equals("1")){
				typeView.setText("[ 类型 ] TXT");
			}else if(bookType.equals("3")){
				typeView.setText("[ 类型 ] PDF");
			}else if(bookType.equals("4")){
				typeView.setText("[ 类型 ] EPUB");
			}
			// A null, empty or "null" summary shows the placeholder. Otherwise each <br/> becomes
			// a newline and the text gets a two-tab prefix, so "a<br/>b" becomes "\t\t a\nb".
			if (bookDesc != null && !bookDesc.equals("") && !bookDesc.equals("null")) {
				if(bookDesc.indexOf("<br/>") >= 0){
					bookDesc = bookDesc.replaceAll("<br/>", "\n");
				}
				introView.setText("\t\t " + bookDesc);
			} else {
				introView.setText("暂无简介。");
			}
			ImageUtils.loadImage(coverUrl,coverView);
			//绑定评论数据
			commentView.bindComment(1, bookId);
		}catch(Exception e){
		}
	}
	
	public void setListeners() {
		titleView.setTitleViewClickListener(new TitleView.TitleClickListener() {
			@Override
			public void onSearchClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BookDetailActivity.this, SearchActivity.class);
				startActivity(intent);
			}

			@Override
			public void onRightClick(View v) {
			}
		});
		
		readButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//如果阅读按钮的文本是阅读的话，打开书籍
				if (readButton.getText().equals("阅读")) {
					new BookDownloader(BookDetailActivity.this).openBook(bookId, catalog,bookType);
				}else if(readButton.getText().equals("下载中")){
					
				}
				else{
					//设置按钮文本为下载中
					readButton.setText("下载中");
					//点击下载按钮后，通过下载器将这本书加入到下载队列中
					BookDownloader downloader = new BookDownloader(BookDetailActivity.this);
					// The 下载中 text set just before this is later confirmed or replaced by onResume
					// from the DownloadInfo record.
					downloader.addDownload(bookId, catalog, bookType,bookName,coverUrl,author); 
				}
			}
		});
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Pairs with the registration in onCreate, so each created screen removes its own
		// receiver.
		unregisterReceiver(readStateReceiver);
	}
	
	/**
	 * 注册广播接收器，收到阅读状态的广播后更新按钮的文本
	 */
	public void registerReadStateReceiver(){
		IntentFilter filter = new IntentFilter();
		// The receiver is given only the book_read_state action.
		filter.addAction("book_read_state");
		registerReceiver(readStateReceiver, filter);
	}
}
