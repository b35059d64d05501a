/*
 * Shows the user's reading history as a pull-to-refresh list of books fetched from a server, and
 * opens a detail fragment over the list when a row is tapped. A pull or load-more gesture runs
 * BookActionTask, whose runAction checks the network and launches RefreshBooksTask or
 * LoadMoreBooksTask. These tasks post a READING_BOOK_ACT request carrying the device MAC, keep
 * books whose formatType lies outside 21 to 50, and then replace or append the adapter's rows. The
 * page counter is shared state: a successful refresh resets it to 1 and each load more advances
 * it. The back key first hides the detail view, then finishes with a result extra.
 */
package selsavan.reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.R;
import selsavan.reader.adapter.GridBookAdapter;
import selsavan.reader.entity.BookInfo;
import selsavan.reader.detail.BookDetailFragment;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.util.AppSys;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.RefreshTimeUtil;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.view.TitleView;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserReadedBookActivity extends FragmentActivity implements
		me.maxwin.view.IXListViewLoadMore, me.maxwin.view.IXListViewRefreshListener {

	protected MbookReaderApplication application;
	private static final String BACK_RESULT = "READED_BOOK_LIST_BACK";
	private GridBookAdapter adapter = null;
	private XListView listView;
	/**
	 * Backing list handed to the adapter at creation; item clicks index into this list.
	 */
	private ArrayList<BookInfo> books = new ArrayList<BookInfo>();
	private boolean firstLoad = true;
	/**
	 * Only passed to the tasks and to RefreshTimeUtil when reading or saving the refresh time; the
	 * request bodies hard-code a page size of 20.
	 */
	private int pageSize = 200;
	/**
	 * Page last loaded: set to 1 by a successful refresh, raised by each load more and lowered
	 * again when that page yields no books.
	 */
	private int currentPage = 1;
	private LinearLayout bookInfoLayout;
	private SharedPreferences prefs;
	private RelativeLayout noReadedBookView;
	/**
	 * Request tags passed into BookActionTask; runAction dispatches on them.
	 */
	private static final int REFRESH_REQUEST = 0x111;
	private static final int LOAD_MORE_REQUEST = 0x110;
	/**
	 * Results that runAction may hand to finishAction, each mapped there to a toast.
	 */
	private static final int NO_NETWORK_CODE = 0x112;
	private static final int SERVER_ERROR_CODE = 0x113;

	private TitleView titleView;

	/**
	 * Last fetched JSON array, overwritten by whichever task parsed most recently.
	 */
	private JSONArray bookList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_readed_book_list);
		AppSys.getInstance().addActivity(UserReadedBookActivity.this);
		application = (MbookReaderApplication) getApplication();
		bookInfoLayout = (LinearLayout) findViewById(R.id.ac_bookinfo_layout);
		noReadedBookView = (RelativeLayout) findViewById(R.id.noReadedBook);
		titleView = (TitleView) findViewById(R.id.readed_book_list_title);
		titleView
				.setTitleViewBackBtnClickListener(new TitleView.BackClickListener() {

					@Override
					public void onBackClick(View v) {
						// 返回
						Intent i = new Intent();
						i.putExtra("result",
								BACK_RESULT);
						setResult(RESULT_OK, i);
						finish();
					}
				});
		// The tasks read the "netstatus" entry from these preferences to choose the server URL.
		prefs = getSharedPreferences("selsavan_off", MODE_PRIVATE);

		listView = (XListView) findViewById(R.id.readed_book_list);
		adapter = new GridBookAdapter(UserReadedBookActivity.this, books, listView);
		listView.setAdapter(adapter);

		listView.setPullRefreshEnable(this);
		listView.setPullLoadEnable(this);
		listView.setRefreshTime(RefreshTimeUtil.getRefreshTime(UserReadedBookActivity.this, pageSize));

		// A fresh instance has firstLoad true, so the list's refresh starts 500 ms after creation
		// and the flag is then cleared.
		if (firstLoad) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.startRefresh();
					firstLoad = false;
				}
			}, 500);
		} else {
			listView.NotRefreshAtBegin();
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The detail view opens only with a network; position is shifted down by one, so
				// tapped row 1 shows books index 0.
				if (NetworkUtil.isNetworkAvailable((UserReadedBookActivity.this))) {
					BookDetailFragment bookInfoFragment = new BookDetailFragment(
							UserReadedBookActivity.this, books.get(position - 1), "0");
					bookInfoLayout.setVisibility(View.VISIBLE);
					FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction();
					ft.replace(R.id.ac_bookinfo_layout, bookInfoFragment);
					ft.addToBackStack(null);
					ft.commit();
				} else {
					ToastUtil
							.show(UserReadedBookActivity.this, "没有网络连接！");
				}
			}

		});
	}

	public void hideBookInfo() {
		// 隐藏书籍简介
		bookInfoLayout.setVisibility(View.GONE);
	}

	@Override
	public void onLoadMore() {
		// 加载更多
		new BookActionTask().execute(LOAD_MORE_REQUEST);
	}

	@Override
	public void onRefresh() {
		// 刷新
		new BookActionTask().execute(REFRESH_REQUEST);
	}

	/**
	 * 异步加载数据
	 * 
	 */
	class BookActionTask extends AsyncTask<Integer, String, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			return runAction(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			finishAction(result);
		}

	}

	/**
	 * REFRESH_REQUEST returns refreshBooks' code; LOAD_MORE_REQUEST starts loadMoreBooks, falls
	 * into default and yields -1, as does any other tag.
	 */
	protected Integer runAction(Integer... params) {
		switch (params[0]) {
		case REFRESH_REQUEST:
			return refreshBooks();
		case LOAD_MORE_REQUEST:
			loadMoreBooks();
		default:
			return -1;
		}
	}

	/**
	 * Because runAction only launches the fetching task, this runs once that launch returns rather
	 * than when the books arrive; -1 shows no toast, and the list's indicators are stopped in
	 * every case.
	 */
	protected void finishAction(Integer result) {
		switch (result) {
		case NO_NETWORK_CODE:
			// 网络未启用
			ToastUtil.show(UserReadedBookActivity.this, "您还没有开启网络连接哦~");
			break;
		case SERVER_ERROR_CODE:
			// 没有得到服务器返回
			ToastUtil.show(UserReadedBookActivity.this, "服务器错误！");
			break;
		}
		listView.setRefreshTime(RefreshTimeUtil.getRefreshTime(UserReadedBookActivity.this,
				pageSize));
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	/**
	 * Returns -1 after starting the fetch, or NO_NETWORK_CODE without starting anything, which
	 * finishAction turns into a toast.
	 */
	public Integer refreshBooks() {
		if (NetworkUtil.isNetworkAvailable((UserReadedBookActivity.this))) {// 获取网络状态
			new UserReadedBookActivity.RefreshBooksTask(pageSize).execute("");
			return -1;
		} else {
			return NO_NETWORK_CODE;
		}
	}

	/**
	 * Without a network nothing is started and no code is returned, so the load-more gesture just
	 * ends with no message.
	 */
	public void loadMoreBooks() {
		if (NetworkUtil.isNetworkAvailable((UserReadedBookActivity.this))) {// 获取网络状态
			new UserReadedBookActivity.LoadMoreBooksTask(pageSize)
					.execute("");
		}
	}

	private class RefreshBooksTask extends
			AsyncTask<String, Integer, ArrayList<BookInfo>> {

		// 阅读历史书籍
		ArrayList<BookInfo> books;
		private ProgressDialog progressDialog = null;
		boolean loadFailed = false;
		private int pageSize;

		RefreshBooksTask(int pageSize) {
			this.pageSize = pageSize;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected ArrayList<BookInfo> doInBackground(String... params) {
			try {
				String url = null;
				// netstatus "0" marks the load failed without a request, "1" selects URL_BOOK and
				// "2" selects DOMAIN_URL_BOOK.
				if (!prefs.getString("netstatus", "").equals("0")) {
					if (prefs.getString("netstatus", "").equals("1")) {
						url = UrlConfig.URL_BOOK;
					} else {
						if (prefs.getString("netstatus", "").equals("2")) {
							url = UrlConfig.DOMAIN_URL_BOOK;
						}
					}
					String responseText = null;
					try {
						responseText = HttpClient2
								.post(
										url,
										"{\"head\":{\"method\":\"READING_BOOK_ACT\"},"
												+ "\"body\":{\"mac\":\""
												+ application.macAddress
												+ "\",\"pageSize\":20,\"currentPage\":1}}");
					} catch (Exception ex) {
						// 错误处理
						if (ex.getMessage().indexOf(
								"No address associated with hostname") >= 0) {
							// Only a host lookup failure sets the flag; any other request error
							// leaves responseText null and loadFailed false.
							loadFailed = true;
						}
					}

					JSONObject listJSON = new JSONObject(responseText);// data数据中解析
					bookList = listJSON.getJSONArray("bookList");
					books = new ArrayList<BookInfo>();
					int length = bookList.length();
					for (int i = 0; i < length; i++) {
						// Keeps books whose formatType is below 21 or above 50, so "10" and "51"
						// are kept while "21", "30" and "50" are dropped.
						if (Integer.parseInt(bookList.getJSONObject(i)
								.getString("formatType")) < 21
								|| Integer.parseInt(bookList.getJSONObject(i)
										.getString("formatType")) > 50) {
							books.add(new BookInfo(bookList.getJSONObject(i)));
						}

					}
				} else
					loadFailed = true;
			} catch (Exception e) {
				// Any request, parse or number error ends up here, so the task returns whatever
				// books holds, which is null if the list was never built.
				e.printStackTrace();
			}
			return books;

		}

		@Override
		protected void onPostExecute(ArrayList<BookInfo> result) {

			showBooks(result);
		}

		protected void showBooks(ArrayList<BookInfo> result) {
			// A failed load leaves the current rows and the empty-state view as they were.
			if (loadFailed) {
				// 没有网络或没找到服务器
				ToastUtil.show(UserReadedBookActivity.this, "您没有连接正确的网络哦~");
			} else {
				// A null or empty result, including one caused by a swallowed error, shows the
				// empty-history view instead of clearing the adapter.
				if (result != null && result.size() > 0) {
					currentPage = 1;
					noReadedBookView.setVisibility(View.GONE);
					adapter.replaceBooks(result);
					RefreshTimeUtil.saveRefreshTime(UserReadedBookActivity.this,
							pageSize);
				}else{
					noReadedBookView.setVisibility(View.VISIBLE);
				}
			}

		}
	}

	private class LoadMoreBooksTask extends
			AsyncTask<String, Integer, ArrayList<BookInfo>> {

		// 阅读历史书籍
		ArrayList<BookInfo> books;
		boolean loadFailed = false;
		private int pageSize;

		LoadMoreBooksTask(int pageSize) {
			this.pageSize = pageSize;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected ArrayList<BookInfo> doInBackground(String... params) {
			try {
				// The counter is bumped before the request, so the first load more after a refresh
				// asks for page 2; appendBooks steps it back when the page fails.
				currentPage++;
				String url = null;
				if (!prefs.getString("netstatus", "").equals("0")) {
					if (prefs.getString("netstatus", "").equals("1")) {
						url = UrlConfig.URL_BOOK;
					} else {
						if (prefs.getString("netstatus", "").equals("2")) {
							url = UrlConfig.DOMAIN_URL_BOOK;
						}
					}
					String responseText = null;
					try {
						responseText = HttpClient2
								.post(
										url,
										"{\"head\":{\"method\":\"READING_BOOK_ACT\"},"
												+ "\"body\":{\"mac\":\""
												+ application.macAddress
												+ "\",\"pageSize\":20,\"currentPage\":"
												+ currentPage + "}}");
					} catch (Exception ex) {
						// 错误处理
						if (ex.getMessage().indexOf(
								"No address associated with hostname") >= 0) {
							loadFailed = true;
						}
					}

					JSONObject listJSON = new JSONObject(responseText);// data数据中解析
					// resultCode 1 returns null, which appendBooks treats as no more history; 0
					// parses the page; any other code leaves books null with the same outcome.
					if (listJSON.getInt("resultCode") == 1) {// 没有更多数据
						return null;
					} else if (listJSON.getInt("resultCode") == 0) {// 成功
						bookList = listJSON.getJSONArray("bookList");
						// An empty array leaves books null, so appendBooks also reports no more
						// history.
						if (bookList.length() > 0) {
							books = new ArrayList<BookInfo>();
							int length = bookList.length();
							for (int i = 0; i < length; i++) {
								if (Integer.parseInt(bookList.getJSONObject(i)
										.getString("formatType")) < 21
										|| Integer
												.parseInt(bookList
														.getJSONObject(i)
														.getString("formatType")) > 50) {
									books.add(new BookInfo(bookList.getJSONObject(i)));
								}
							}
						}
					}
				} else {
					loadFailed = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return books;

		}

		@Override
		protected void onPostExecute(ArrayList<BookInfo> result) {

			appendBooks(result);
		}

		protected void appendBooks(ArrayList<BookInfo> result) {
			// Both branches that add no rows step currentPage back, so after a failed page 3 the
			// next load more asks for page 3 again.
			if (loadFailed) {
				// 没有网络或没找到服务器
				currentPage--;
				ToastUtil.show(UserReadedBookActivity.this, "您没有连接正确的网络哦~");
			} else {
				if (result != null && result.size() > 0) {
					adapter.addBooks(result);
				} else {
					currentPage--;
					ToastUtil.show(UserReadedBookActivity.this, "没有更多阅读历史了");
				}
			}
		}
	}

	/**
	 * The key-down back event is consumed here so the activity can close the detail view before
	 * leaving.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 监听后退按键
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// While the detail view is visible, back only hides it; the second press sets the
			// result and finishes.
			if (bookInfoLayout.getVisibility() == View.VISIBLE) {
				bookInfoLayout.setVisibility(View.GONE);
			} else {
				Intent i = new Intent();
				i.putExtra("result", BACK_RESULT);
				setResult(RESULT_OK, i);
				finish();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
