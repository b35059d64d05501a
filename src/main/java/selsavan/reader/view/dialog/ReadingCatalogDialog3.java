/*
 * Shows the reading activity's book as a full-screen table of contents with two tabs, chapters and
 * bookmarks, both loaded from BookRepository by the book's category. The constructor saves the
 * reading position, then builds the shared views, the chapter tab, the bookmark tab and the
 * empty-state views, in that order, and show() opens the chapter tab. Tapping a chapter or a
 * bookmark asks the activity to seek there and cancels the dialog; a long press on a bookmark
 * deletes it after confirmation. The current chapter comes from the book's pageEnd, and for .txt
 * books also from where lastReadTime falls among the chapter positions.
 */
package selsavan.reader.view.dialog;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.activity.MbookReaderActivity;
import selsavan.reader.db.BookRepository;
import selsavan.reader.entity.AudioProgress;
import selsavan.reader.entity.Bookmark;
import selsavan.reader.net2.NetService;
import selsavan.reader.util.StoragePaths;
import selsavan.reader.util.StringUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * 阅读目录（含目录列表和书签列表）
 */
public class ReadingCatalogDialog3 extends BaseDialog {

	// 网络相关**********************
	String bookTitle; // 书的标题
	LinearLayout bookInfoBar; // 书本信息bar
	ImageView loadingIcon; // 显示加载
	boolean loading;
	// 不能数据*************************8
	private LinearLayout noDataLayout; // 没有任何数据——无任何信息
	private ImageView noDataImage;
	private TextView noBookmarkText; // 去阅读——没有书签
	private TextView noNetworkText; // 没有网络
	private TextView retryText; // 重试
	// view的控件***********************************
	private LinearLayout chapterMenu;
	private ImageView chapterMenuIcon;
	private TextView chapterMenuText;
	private ListView chapterListView;
	private List<AudioProgress> chapters; // 目录数据
	private LinearLayout bookmarkMenu;
	private List<Bookmark> bookmarks; // 书签集合
	private ImageView bookmarkMenuIcon;
	private TextView bookmarkMenuText;
	private ListView bookmarkListView;

	// 网络图片相关*********************
	private HttpGet httpGet = null; // 获取网络的链接=-
	private HttpPost httpPost = null;// 获取网络链接
	private NetService manager = null;

	private MbookReaderActivity activity;
	private String bookPath;
	private int bookIndex;
	private boolean showBookmarks;

	/**
	 * 构造函数
	 */
	public ReadingCatalogDialog3(MbookReaderActivity activity, int bookIndex, boolean showBookmarks) {
		super(activity);
		this.bookIndex = bookIndex;
		this.activity = activity;
		this.contentView = getLayoutInflater().inflate(R.layout.reading_book_chapter, null);
		this.setSizeByScreenRatio(1.0f, 1.0f);
		bookPath = StoragePaths.getLoadImageSubDirPath(this.bookIndex);
		// Runs before the lists are built; the chapter list marks and scrolls to the current
		// chapter using the book's pageEnd and lastReadTime.
		this.activity.getReadingBoard().saveReadingPosition();
		initState();
		initChapterView();
		initBookmarkView();
		// The empty-state views are looked up only here, after the tab setup; the tab listeners
		// that use noDataLayout run only on clicks, and those come after construction.
		showNoData();
		this.showBookmarks = showBookmarks;
	}

	@Override
	public void show() {
		super.show();
		// Runs the chapter tab's click listener, so the dialog opens on the chapter list with the
		// chapter tab highlighted.
		chapterMenu.performClick();
	}

	/**
	 * 显示无数据
	 */
	private void showNoData() {
		// 获取无数据view
		this.noDataLayout = (LinearLayout) this.findViewById(R.id.haveNothing);
		this.noDataImage = (ImageView) this.findViewById(R.id.haveNothingImg);
		this.noBookmarkText = (TextView) this.findViewById(R.id.haveNothingTxt1);
		this.noNetworkText = (TextView) this.findViewById(R.id.haveNothingTxt2);
		this.retryText = (TextView) this.findViewById(R.id.haveNothingTxt3);
		this.retryText.setText(Html.fromHtml("<u>再试试看</u>"));
		this.retryText.setOnClickListener(new View.OnClickListener() {
			// Hides the empty state, then shows the book info bar when the book has a non-empty
			// title; with no title the bar is hidden and the load-failed view (type 2) is shown
			// again.
			public void onClick(View v) {
				if (noDataLayout.isShown()) {
					noDataLayout.setVisibility(View.GONE);
				}
				String bookInfo = activity.getBook().title;
				if (bookInfo != null && !bookInfo.equals("")) {
					bookInfoBar.setVisibility(View.VISIBLE);
				} else {
					// 没有书本信息 去掉bookinfoBar
					if (bookInfoBar.isShown()) {
						bookInfoBar.setVisibility(View.GONE);
					}
					showEmptyState(2);
				}
			}
		});
	}

	/**
	 * 展示空的数据（没有内容） 1 显示没有书签（去阅读） 2 显示加载失败的界面
	 */
	private void showEmptyState(int type) {
		// Any type other than 1 gets the load-failed view; both branches end with the empty-state
		// layout visible.
		if (type == 1) {
			this.noDataImage.setImageResource(R.drawable.not_have_mark);
			this.noBookmarkText.setVisibility(View.VISIBLE);
			this.noNetworkText.setVisibility(View.GONE);
			this.retryText.setVisibility(View.GONE);
		} else {
			this.noDataImage.setImageResource(R.drawable.not_have_info);
			this.noBookmarkText.setVisibility(View.GONE);
			this.noNetworkText.setVisibility(View.VISIBLE);
			this.retryText.setVisibility(View.VISIBLE);
		}
		this.noDataLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化变量状态
	 */
	private void initState() {
		this.loading = false;// 正在加载状态为否
		this.manager = NetService.getInstance();
		this.httpGet = new HttpGet();
		this.httpPost = new HttpPost();// 使用类创建对象
		// 获取书籍信息bar
		this.bookInfoBar = (LinearLayout) this.findViewById(R.id.bookInfoViewBar_reading);
	}

	/**
	 * 初始化目录列表
	 */
	private void initChapterView() {
		this.chapterListView = (ListView) this.findViewById(R.id.chapterListView);
		this.chapterMenuText = (TextView) this.findViewById(R.id.chapterTextMenu);
		this.chapterMenu = (LinearLayout) this.findViewById(R.id.chapterLinMenu);
		this.chapterMenuIcon = (ImageView) this.findViewById(R.id.chapterImgMenu);
		this.chapterMenu.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ResourceAsColor")
			public void onClick(View v) {
				// 目录列表
				if (!chapterListView.isShown()) {
					// 隐藏bookInfoBar和NoDataLayout
					if (bookInfoBar.isShown()) {
						bookInfoBar.setVisibility(View.GONE);
					}
					if (noDataLayout.isShown()) {
						noDataLayout.setVisibility(View.GONE);
					}
					bookmarkListView.setVisibility(View.GONE);
					chapterMenuText.setTextColor(activity.getResources().getColor(R.color.chocolate));
					bookmarkMenuText.setTextColor(Color.GRAY);
					chapterMenuIcon.setBackgroundResource(R.drawable.conect_click);
					bookmarkMenuIcon.setBackgroundResource(R.drawable.bookmark_normal);
					chapterListView.setVisibility(View.VISIBLE);
				}
			}
		});
		this.chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The list index is passed on too, since the adapter wraps this same chapters list
				// and rows match its indices.
				activity.seekTo(chapters.get(position).position, position);
				cancel();
			}
		});
		// Must be loaded before initChapterList, which wraps this list in the adapter and scans it
		// for the current chapter.
		this.chapters = BookRepository.getInstance().getChapters(activity.getBook().category);// 获取目录列表
		initChapterList();
	}

	/**
	 * 初始化目录列表
	 */
	private void initChapterList() {
		chapterListView.setAdapter(new ArrayAdapter<AudioProgress>(getContext(), 0, chapters) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				// Rows are recycled: a row is inflated only when none is offered, and its
				// ViewHolder is kept in the view's tag.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.reading_book_chapter_item, null);
					holder = new ViewHolder();
					holder.title = (TextView) convertView.findViewById(R.id.tvChapterTitle);
					holder.readingMark = (ImageView) convertView.findViewById(R.id.ivReadingMark);
					holder.dotMark = (ImageView) convertView.findViewById(R.id.imvDotMark);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final AudioProgress chapter = getItem(position);

				holder.title.setText(chapter.name);
				// Marked rows get the reading icon and the salmon title colour; every other row
				// gets the normal catalog colour.
				holder.readingMark.setVisibility(isCurrentChapter(position) ? View.VISIBLE : View.GONE);
				if (isCurrentChapter(position)) {
					holder.title.setTextColor(activity.getResources().getColor(R.color.salmon));
				} else {
					holder.title.setTextColor(getContext().getResources().getColor(R.color.reading_catalog_font_color));
				}
				if (chapter.hasDuration()) {
					String path = bookPath + StringUtils.padLeft(position, 3);// book图片文件路径+index（010 011 。。。）
					File file = new File(path);
				}

				return convertView;
			}

			/*
			 * 视图信息
			 */
			class ViewHolder {
				TextView title;
				ImageView readingMark;
				ImageView dotMark;
			}// 视图信息••••••••••••••••••••••••••••••••••••••••••••••••••••
		});// 填充书籍数据-适配器•••••••••••••••••••••••••••••••••••

		// i ends as the index of the current chapter, or 0 when none is found. Books not ending in
		// .txt look for the index equal to pageEnd; .txt books scan from the last chapter back to
		// the first whose position is at most lastReadTime.
		int i = -1;
		boolean found = false;
		if (!StringUtils.endsWith(activity.getBook().bookId, ".txt")) {
			for (i = 0; i < chapters.size(); ++i) {
				if (activity.getBook().pageEnd == i) {
					found = true;
					break;
				}
			}
		} else {
			for (i = chapters.size() - 1; i > -1; --i) {
				if (chapters.get(i).position <= activity.getBook().lastReadTime) {
					found = true;
					break;
				}
			}
		}
		// 未找到当前章节时不滚动
		if (!found) {
			i = 0;
		}

		// Scrolls so the current chapter sits third from the top: pageEnd 7 gives setSelection(5),
		// leaving rows 5 and 6 above it; indexes 0 to 2 need no scroll.
		if (i > 2) {
			chapterListView.setSelection(i - 2);
		}
	}

	private boolean isCurrentChapter(int position) {
		// A pageEnd at or past the end of the list marks no row at all, for .txt books too.
		if (chapters.size() <= activity.getBook().pageEnd) {
			return false;
		}

		if (StringUtils.endsWith(activity.getBook().bookId, ".txt")) {
			// For .txt books a row matches when lastReadTime equals its position, or lies above it
			// and below the next chapter's position, or lies above it with no next chapter. With
			// positions 0, 500 and 1200 and lastReadTime 700, row 1 matches.
			if (activity.getBook().lastReadTime == chapters.get(position).position
					|| (activity.getBook().lastReadTime > chapters.get(position).position
							&& (position + 1 >= chapters.size() || activity.getBook().lastReadTime < chapters.get(position + 1).position))) {
				return true;
			}
		}
		// Reached for other books and for .txt rows that fail the range test, so the row equal to
		// pageEnd is marked as well.
		return activity.getBook().pageEnd == position;
	}

	/**
	 * 初始化书签列表
	 */
	private void initBookmarkView() {
		// bookmarks is still null on the constructor's call, which is the only one, so the list is
		// always loaded here.
		if (bookmarks == null) {
			this.bookmarks = BookRepository.getInstance().getBookmarks(activity.getBook().category);
		}

		this.bookmarkListView = (ListView) this.findViewById(R.id.bookmarkListView);
		this.bookmarkMenuText = (TextView) this.findViewById(R.id.bookmarkTextMenu);
		this.bookmarkMenu = (LinearLayout) this.findViewById(R.id.bookmarkLinMenu);
		this.bookmarkMenuIcon = (ImageView) this.findViewById(R.id.bookmarkImgMenu);
		this.bookmarkMenu.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ResourceAsColor")
			public void onClick(View v) {
				// 书签列表
				if (!bookmarkListView.isShown()) {
					// 隐藏bookInfoBar
					if (bookInfoBar.isShown()) {
						bookInfoBar.setVisibility(View.GONE);
					}
					chapterListView.setVisibility(View.GONE);
					chapterMenuText.setTextColor(Color.GRAY);
					bookmarkMenuText.setTextColor(activity.getResources().getColor(R.color.chocolate));
					chapterMenuIcon.setBackgroundResource(R.drawable.conect_normal);
					bookmarkMenuIcon.setBackgroundResource(R.drawable.bookmark_click);
					// 如果有书签显示书签listView无书签显示无书签样式（跳阅读）
					if (bookmarks.size() == 0) {
						showEmptyState(1);
					} else {
						// 防止切换到目录时再切换回来无书签listView还显示
						if (noDataLayout.isShown()) {
							noDataLayout.setVisibility(View.GONE);
						}
						bookmarkListView.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		// The adapter and both item listeners are attached only when bookmarks exist at
		// construction; otherwise the tab only ever shows the empty state.
		if (bookmarks.size() != 0) {
			this.bookmarkListView.setAdapter(new ArrayAdapter<Bookmark>(getContext(), 0, bookmarks) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					ViewHolder holder = null;
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(R.layout.reading_bookmark_item, null);

						holder = new ViewHolder();
						holder.title = (TextView) convertView.findViewById(R.id.bookmarkTitle);
						holder.percentage = (TextView) convertView.findViewById(R.id.bookmarkPercentage);
						holder.timestamp = (TextView) convertView.findViewById(R.id.bookmarkTimestamp);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					Bookmark bookmark = getItem(position);
					holder.title.setText(bookmark.title);
					holder.percentage.setText(bookmark.percentage + "%");
					holder.timestamp.setText(StringUtils.formatTime(bookmark.timestamp));

					return convertView;
				}

				/*
				 * 视图信息
				 */
				class ViewHolder {
					TextView title;
					TextView percentage;
					TextView timestamp;
				}// 视图信息••••••••••••••••••••••••••••••••••••••••••••••••••••
			});
			this.bookmarkListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes bookmarks directly because the adapter wraps this same
					// list.
					final Bookmark bookmark = bookmarks.get(position);
					final CommonAlertDialog dialog = new CommonAlertDialog(activity, "删除书签", "是否确认删除书签：" + bookmark.title);
					dialog.setPositiveButton("确认删除", new View.OnClickListener() {
						public void onClick(View v) {
							// The row is removed from the database first, then from the same list
							// the ArrayAdapter wraps, which is then told of the shorter list.
							BookRepository.getInstance().deleteBookmark(bookmark);
							bookmarks.remove(bookmark);
							((ArrayAdapter<?>) bookmarkListView.getAdapter()).notifyDataSetChanged();
							dialog.cancel();
						}
					});

					dialog.setNegativeButton("取消返回", null);
					dialog.show();

					// Returning true consumes the long press, so the item click does not also
					// seek.
					return true;
				}
			});
			this.bookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Unlike a chapter tap, the chapter index comes from the bookmark itself, not
					// from the row position.
					activity.seekTo(bookmarks.get(position).position, bookmarks.get(position).chapterIndex);
					cancel();
				}
			});
		}
	}

}
