/*
 * Shows one book's details and drives a button whose label tracks that book's download state. The
 * constructor copies the BookInfo fields, and onCreateView inflates the layout and registers a
 * receiver for "book_read_state" broadcasts. onActivityCreated opens the xUtils database, records
 * an action through BookRepository, fills the views and attaches the listeners. onResume sets the
 * label from the stored DownloadInfo row, and the receiver switches it to 阅读 (read) for broadcasts
 * about this book. The click handler reads the label to choose between opening the book and
 * queuing its download.
 */
package selsavan.reader.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import selsavan.reader.R;
import selsavan.reader.activity.BookStoreActivity;
import selsavan.reader.activity.ClassifyEachAcitivity;
import selsavan.reader.activity.SearchActivity;
import selsavan.reader.db.BookRepository;
import selsavan.reader.download.DownloadInfo;
import selsavan.reader.entity.BookInfo;
import selsavan.reader.util.BookDownloader;
import selsavan.reader.util.ImageUtils;
import selsavan.reader.view.TitleView;
import selsavan.reader.view.UserCommentView;

@SuppressLint("ValidFragment")
public class BookDetailFragment extends Fragment {
	public BookRepository repository;
	private Activity activity;
	private DbUtils dbUtils;
	private TextView bookNameView, authorView, descriptionView, fileSizeView,
			typeView;
	private ImageView coverView;
	private Button readButton;
	private UserCommentView commentView;
	private TitleView titleView;
	private String coverUrl = null;
	private String author = null;
	private String bookName = null;
	private String description = null;
	private String bookType = null;
	private String sourceType = "0";
	private String fileSize = "";
	private String bookId;
	
	/**
	 * Takes the host activity directly because the back handler dispatches on its concrete type;
	 * the fields copied here are what initViews and the download calls use.
	 */
	public BookDetailFragment(Activity activity, BookInfo bookInfo,
			String sourceType) {
		this.activity = activity;
		coverUrl = bookInfo.getCoverUrl();
		bookId = bookInfo.getBookCode();
		author = bookInfo.getAuthor();
		bookName = bookInfo.getBookName();
		description = bookInfo.getSummary();
		bookType = bookInfo.getFormatType();
		this.sourceType = sourceType;
		fileSize = bookInfo.getFileSize();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_book_detail, container, false);
		// Each run registers the receiver again and onDestroy() unregisters it, so the two calls must stay
		// paired.
		registerReadStateReceiver();
		return view;
	}
	
	public void registerReadStateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("book_read_state");
		getActivity().registerReceiver(receiver, filter);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only this book's broadcasts matter: the id extra must equal bookId before the label
			// changes to 阅读.
			if (action.equals("book_read_state")) {
				if (intent.getStringExtra("id").equals(bookId)) {
					readButton.setText("阅读");
				}
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// dbUtils and readButton are set in onActivityCreated, which the lifecycle runs before
			// onResume. A SUCCESS row shows 阅读 and a LOADING row shows 下载中 (downloading). No row
			// shows 下载 (download), and any other state leaves the label as it was.
			DownloadInfo downloadInfo = dbUtils
					.findFirst(Selector.from(DownloadInfo.class).where("bookId",
							   "=", bookId));
			if (downloadInfo != null) {
				if (downloadInfo.getState().toString().equals("SUCCESS")) {
					readButton.setText("阅读");
				} else if (downloadInfo.getState().toString().equals("LOADING"))
					readButton.setText("下载中");
			} else
				readButton.setText("下载");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The DownloadInfo rows read in onResume() come from this database file, so its name and version
		// matter.
		DbUtils.DaoConfig config = new DbUtils.DaoConfig(getActivity());
		config.setDbName("ly_xUtils.db");
		config.setDbVersion(1);
		dbUtils = DbUtils.create(config);
		// Views and listeners are set up here rather than in onCreateView; getView() is non-null
		// by now because onCreateView has returned.
		repository = BookRepository.getInstance();
		repository.addBookAction(bookId, 1, sourceType);
		initViews();//加载控件。
		initListeners();//加载事件
	}
	
	private void initViews() {
		// Any exception here is swallowed, so a view missing from the layout or a null field
		// silently stops the remaining setup.
		try {
			titleView = (TitleView) getView().findViewById( R.id.book_detail_title );
			bookNameView = (TextView) getView().findViewById(R.id.bookName);
			authorView = (TextView) getView().findViewById(R.id.bookAuthor);
			typeView = (TextView) getView().findViewById(R.id.booktype);
			fileSizeView = (TextView) getView().findViewById(R.id.bookfilesize);
			coverView = (ImageView) getView().findViewById(R.id.info_book_cover);
			readButton = (Button) getView().findViewById(R.id.readerBut);
			commentView = (UserCommentView) getView().findViewById(R.id.bookinfo_commentview);
			descriptionView = (TextView) getView().findViewById(R.id.bookinfo_comment_item_1);
			bookNameView.setText(bookName);
			authorView.setText("[ 作者 ] " + author + "/著");
			// A size read as the text "null" is shown as blank rather than with a label.
			fileSizeView.setText(fileSize.equals("null") ? "" : "[ 大小 ] " + fileSize);
			// Format codes 1, 3 and 4 map to TXT, PDF and EPUB; any other code leaves the type
			// view as the layout set it.
			if ( bookType.equals("1") ) {
				typeView.setText( "[ 类型 ] TXT" );
			}
			else if ( bookType.equals("3") ) {
				typeView.setText( "[ 类型 ] PDF" );
			}
			else if ( bookType.equals("4") ) {
				typeView.setText( "[ 类型 ] EPUB" );
			}
			// A summary that is null, empty or the text "null" shows 暂无简介 (no summary yet);
			// otherwise each <br/> becomes a line break, so "a<br/>b" shows on two lines.
			if(description != null && !description.equals("") && !description.equals("null")){
				if( description.indexOf("<br/>") >= 0 ){
					description = description.replaceAll("<br/>", "\n");
				}
				descriptionView.setText("\t\t " + description);
			}else{
				descriptionView.setText("暂无简介。");
			}
			ImageUtils.loadImage(coverUrl, coverView);
			commentView.bindComment(1, bookId);
		} catch (Exception e) {
		}
	}
	
	/**
	 * 加载事件
	 */
	public void initListeners() {
		titleView.setTitleViewBackBtnClickListener( new TitleView.BackClickListener() {
			@Override
			public void onBackClick(View v) {
				// Uses the activity passed to the constructor and calls the hide method of
				// whichever of the three hosts it is; other hosts get no action.
				if( activity instanceof SearchActivity ){
					((SearchActivity) activity).hideBookInfo();
				}else if( activity instanceof BookStoreActivity ){
					((BookStoreActivity) activity).hideRecList();
				}else if ( activity instanceof ClassifyEachAcitivity ){
					((ClassifyEachAcitivity)activity).hideBookInfoLayout();
				}
			}});
		titleView.setTitleViewClickListener( new TitleView.TitleClickListener(){
			@Override
			public void onSearchClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), SearchActivity.class );
				startActivity(intent);
			}
			@Override
			public void onRightClick(View v) {
			}});
		// The button label doubles as the download state, so this branches on the exact strings.
		// Changing the texts here, in onResume() or in the receiver changes behavior.
		readButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A 阅读 label opens the book. Otherwise the label is set to 下载中 before the task is
				// queued, so later taps while it reads 下载中 do nothing and this button does not
				// queue the same book twice.
				if (readButton.getText().equals("阅读")) {
					BookDownloader bd = new BookDownloader(getActivity());
					bd.openBook(bookId, sourceType, bookType);
				}
				else {
					if(!readButton.getText().equals("下载中")){
						readButton.setText( "下载中" );
						BookDownloader bd = new BookDownloader(getActivity());
						bd.addDownload(bookId, sourceType, bookType, bookName,
								coverUrl, author);// 添加下载任务
					}
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that onCreateView registered, through the same host activity.
		getActivity().unregisterReceiver(receiver);
	}
	
}
