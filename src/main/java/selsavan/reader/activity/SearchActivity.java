/*
 * Drives a book search screen made of a text box, a grid of hot keywords and a pull-to-refresh
 * result list backed by one BookStoreAdapter. A search started from the button, the keyboard or a
 * keyword tap shows a loading dialog and calls startRefresh on the list. onRefresh and onLoadMore
 * hand off to RefreshTask, which starts SearchBooksTask for page 1 or LoadMoreSearchTask for the
 * next page. Each network task reads the "netstatus" preference to pick a server URL, posts a JSON
 * request through HttpClient2 and parses the reply in doInBackground, then updates the adapter and
 * cancels the dialog in onPostExecute. The tasks share the activity's searchPage counter and the
 * hotKeys list.
 */
package selsavan.reader.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;
import java.util.List;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.R;
import selsavan.reader.adapter.BookStoreAdapter;
import selsavan.reader.adapter.SearchKeyAdapter;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.entity.BookInfo;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.RefreshTimeUtil;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.view.CommonLoadingView;
import selsavan.reader.view.NonScrollGridView;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click handler for its own buttons and as both the load-more and the refresh listener
 * of resultList, so all three kinds of callback land in this class.
 */
public class SearchActivity extends FragmentActivity implements
		android.view.View.OnClickListener, me.maxwin.view.IXListViewLoadMore, me.maxwin.view.IXListViewRefreshListener {

	/**
	 * Holds the activity itself so inner listeners such as SearchEditorActionListener can build
	 * views without an outer-class reference.
	 */
	private Context context;
	
	private EditText searchEdit;

	private ImageView cancelButton;
	private ImageView searchButton;
	private ImageView clearButton;

	private NonScrollGridView keysGrid;

	private TextView changeKeysView;

	private XListView resultList;

	private LinearLayout bookInfoLayout;

	/**
	 * One dialog is reused by every search trigger; only showBooks and showNextPage cancel it.
	 */
	private ProgressDialog loadingDialog;
	
	private SearchKeyAdapter hotKeywordAdapter;
	private BookStoreAdapter resultAdapter;
	/**
	 * Private preferences whose "netstatus" value selects the server or marks the network as off.
	 */
	private SharedPreferences prefs;

	/**
	 * Shared by hotKeywordAdapter and HotKeysTask: the task appends names into this same list and
	 * returns it.
	 */
	private List<String> hotKeys = new ArrayList<String>();

	/**
	 * Starts at 1 and is raised before each "change keys" fetch, so the first press asks for page
	 * 2.
	 */
	private int hotKeysPage = 1;
	private int refreshPage = 1;
	/**
	 * Next-page loads raise this before requesting; a successful new search resets it to 1.
	 */
	private int searchPage = 1;

	private static final String BACK_ACTION_KEY = "SEARCH_BACK";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_layout);
		prefs = getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);
		loadingDialog = new ProgressDialog(this);
		context=this;
		searchEdit = (EditText) findViewById(R.id.search_edit);

		cancelButton = (ImageView) findViewById(R.id.search_cancel);

		searchButton = (ImageView) findViewById(R.id.search_btn);

		clearButton = (ImageView) findViewById(R.id.search_clear_btn);

		keysGrid = (NonScrollGridView) findViewById(R.id.search_keys);
		hotKeywordAdapter = new SearchKeyAdapter(this, hotKeys);
		keysGrid.setAdapter(hotKeywordAdapter);
		keysGrid.setOnItemClickListener(new KeywordClickListener());

		changeKeysView = (TextView) findViewById(R.id.change_keys);

		resultList = (XListView) findViewById(R.id.search_keys_list);

		bookInfoLayout = (LinearLayout) findViewById(R.id.search_bookinfo_layout);

		cancelButton.setOnClickListener(this);

		searchButton.setOnClickListener(this);

		clearButton.setOnClickListener(this);

		changeKeysView.setOnClickListener(this);

		searchEdit.addTextChangedListener(this.textWatcher);
		searchEdit.setOnTouchListener(this.clearTouchListener);

		OnEditorActionListener actionListener = new SearchEditorActionListener();

		searchEdit.setOnEditorActionListener(actionListener);
		searchEdit.setOnFocusChangeListener(new SearchFocusListener());

		resultAdapter = new BookStoreAdapter(this, new ArrayList<BookInfo>());
		resultList.setAdapter(resultAdapter);
		resultList.setPullRefreshEnable(this);
		resultList.setPullLoadEnable(this);
		// refreshPage is used as the key for the stored last-refresh time shown in the list
		// header.
		resultList.setRefreshTime(RefreshTimeUtil.getRefreshTime(this, refreshPage));
		resultList.NotRefreshAtBegin();
		resultList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					if (NetworkUtil.isNetworkAvailable(SearchActivity.this)) {
						// Positions are shifted down by one before the adapter lookup, so list
						// position 1 maps to book index 0.
						BookInfo book = (BookInfo) resultAdapter.getItem(position - 1);
						BookDetailActivity.launch(SearchActivity.this, book,"0");

					}else {
						ToastUtil.show(SearchActivity.this, "没有网络连接！");
					}
				}
		});
		
		// Fills the box and immediately runs a search for a fixed keyword when the screen opens.
		searchEdit.setText("共产党");
		new SearchBooksTask("共产党").execute(new String[] { "" });
	}
	
	public void hideBookInfo() {
		this.bookInfoLayout.setVisibility(View.GONE);
	}

	@Override
	public void onLoadMore() {
		new RefreshTask().execute(new Integer[] { TASK_LOAD_MORE });
	}

	@Override
	public void onRefresh() {
		new RefreshTask().execute(new Integer[] { TASK_REFRESH });
	}

	/**
	 * Returns -1 when a search task was started and ERROR_NO_NETWORK otherwise; finishLoad shows a
	 * toast only for the latter.
	 */
	public Integer refreshSearch() {
		Integer code = -1;

		if (NetworkUtil.isNetworkAvailable(this)) {
			new SearchBooksTask(searchEdit.getText().toString()).execute(new String[] { "" });
		} else {
			code = ERROR_NO_NETWORK;
		}

		return code;
	}

	/**
	 * Unlike refreshSearch, this gives no signal when offline, so finishLoad shows no network
	 * toast for load-more.
	 */
	public void loadNextSearchPage() {
		if (NetworkUtil.isNetworkAvailable(this)) {
		    new LoadMoreSearchTask(this.searchEdit.getText().toString()).execute(new String[] { "" });
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_cancel:
			finish();
			break;

		case R.id.search_btn:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);		    
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			String keyword = this.searchEdit.getText().toString();
			// Spaces are stripped before the emptiness check, so "  a b " passes as "ab" while "
			// " becomes "" and shows the prompt toast.
			if ((keyword != null) && (!keyword.replaceAll(" ", "").equals(""))) {
					loadingDialog.setCanceledOnTouchOutside(false);
					loadingDialog.show();
					loadingDialog.setContentView(new CommonLoadingView(this,"正在努力搜索..."));
					loadingDialog.setIndeterminate(false);
					loadingDialog.setCancelable(true);
					// No task is started here directly; the dialog shown above stays until a
					// search task's onPostExecute cancels it.
					resultList.startRefresh();
					resultList.setAdapter(resultAdapter);	
			} else {
				ToastUtil.show(this, "请输入关键字");
			}
			break;

		case R.id.search_clear_btn:
			this.searchEdit.setText("");
			// Same reset as in clearTouchListener: the input type is saved, briefly set to
			// TYPE_NULL, then restored.
			int inType = this.searchEdit.getInputType();
			this.searchEdit.setInputType(InputType.TYPE_NULL);
			this.searchEdit.setInputType(inType);
			break;

		case R.id.change_keys:
			// The old keywords are dropped first because HotKeysTask appends into this same list.
			hotKeys.clear();
			hotKeysPage++;
			new HotKeysTask(hotKeysPage).execute(new String[] { "" });
			break;

		}
	}
	

	/**
	 * Shows the clear button when the box gains text and hides it when it becomes empty.
	 * clearVisible is true while the button has not been shown since the last clear, so
	 * setVisibility runs only on a change.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		private boolean clearVisible = true;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(s)) {
				if (!clearVisible) {
					SearchActivity.this.clearButton.setVisibility(View.GONE);
					clearVisible = true;
				}

			} else {
				if (clearVisible) {
					SearchActivity.this.clearButton.setVisibility(View.VISIBLE);
					clearVisible = false;
				}
			}
		}
	};

	private OnTouchListener clearTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			boolean advance = false;
			switch (motionEvent.getAction()) {
			case (MotionEvent.ACTION_UP):
				// Treats a release in the rightmost 38 pixels as a tap on the clear area, e.g. on
				// a 400-pixel-wide box any x above 362, and only acts when there is text to clear.
				if (((int) motionEvent.getX() > (view.getWidth() - 38))
						&& (!TextUtils
								.isEmpty(SearchActivity.this.searchEdit.getText()))) {
					SearchActivity.this.searchEdit.setText("");
					final int inType = SearchActivity.this.searchEdit.getInputType(); // backup
																					  // the
																					  // input
																					  // type

					SearchActivity.this.searchEdit.setInputType(InputType.TYPE_NULL); // disable
																					  // soft
																					  // input

					SearchActivity.this.searchEdit.onTouchEvent(motionEvent); // call
																			  // default
																			  // handler

					SearchActivity.this.searchEdit.setInputType(inType); // restore
																		 // input
																		 // type
					advance = true;
				}
				// Returns true only when the tap cleared the text; other touches fall through to
				// the normal handling.
				break;
			}

			return advance;
		}
	};

	/**
	 * Task codes and error codes are all distinct from each other and from the default -1, so
	 * finishLoad's switch stays silent for -1.
	 */
	private static final int TASK_LOAD_MORE = 0x110;
	private static final int TASK_REFRESH = 0x111;

	private static final int ERROR_NO_NETWORK = 0x112;
	private static final int ERROR_SERVER = 0x113;

	class RefreshTask extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			return runLoad(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			finishLoad(result);
		}

		/**
		 * Dispatches on the first parameter only: TASK_LOAD_MORE always leaves the code at -1, and
		 * TASK_REFRESH returns what refreshSearch reports.
		 */
		protected Integer runLoad(Integer... params) {

			Integer code = -1;
			switch (params[0]) {
			case TASK_LOAD_MORE:
				loadNextSearchPage();
				break;
			case TASK_REFRESH:
				code = refreshSearch();
				break;
			}

			return code;

		}

		/**
		 * Runs for both task kinds, so the refresh-time label is reset and both the refresh and
		 * load-more indicators are stopped either way.
		 */
		protected void finishLoad(Integer code) {
			switch (code) {
			case ERROR_NO_NETWORK:
				ToastUtil.show(SearchActivity.this, "您还没有开启网络连接哦~");
				break;
			case ERROR_SERVER:
				ToastUtil.show(SearchActivity.this, "服务器错误！");
				break;
			}
			resultList.setRefreshTime(RefreshTimeUtil.getRefreshTime(SearchActivity.this,
					refreshPage));
			resultList.stopRefresh();
			resultList.stopLoadMore();
		}

	}


	class SearchEditorActionListener implements OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean advance = false;
			String keyword = searchEdit.getText().toString().trim();

			// Triggers on the keyboard's search action or on an Enter key event; event is null for
			// plain IME actions, hence the null check.
			if ((actionId == EditorInfo.IME_ACTION_SEARCH)
					|| ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

				if ((keyword != null)
						&& (!keyword.replaceAll(" ", "").equals(""))) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					loadingDialog.setCanceledOnTouchOutside(false);
					loadingDialog.show();
					loadingDialog.setContentView(new CommonLoadingView(context,"正在努力搜索..."));
					loadingDialog.setIndeterminate(false);
					loadingDialog.setCancelable(true);
					resultList.startRefresh();
					resultList.setAdapter(resultAdapter);
				} else {
					ToastUtil.show(SearchActivity.this, "请输入关键字");
				}
				// The key is consumed for every search or Enter action, even when the keyword was
				// empty and only a toast was shown.
				advance = true;
			}

			return advance;
		}
	}

	class SearchFocusListener implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The hint is cleared while the box has focus and restored when focus leaves.
			if (hasFocus) {
				searchEdit.setHint(null);
			} else {
				searchEdit.setHint("按照作者/图书名称搜索");
			}
		}
	}

	class KeywordClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Takes the tapped hot keyword's text, puts it in the box, then follows the same
			// loading sequence as the search button, without the emptiness or network checks.
			String keyword = parent.getItemAtPosition(position).toString();

			searchEdit.setText(keyword);

			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
			loadingDialog.setContentView(new CommonLoadingView(SearchActivity.this,"正在努力搜索..."));
			loadingDialog.setIndeterminate(false);
			loadingDialog.setCancelable(true);
			resultList.startRefresh();
			resultList.setAdapter(resultAdapter);
		}
	}


	// 搜索热词
	private class HotKeysTask extends AsyncTask<String, Void, List<String>> {
		/**
		 * Page number sent as currentPage, fixed when the task is created.
		 */
		private int page;

		private JSONArray hotKeysArray;
		boolean noNetwork = false;

		public HotKeysTask(int page) {
			this.page = page;
		}

		@Override
		protected List<String> doInBackground(String... params) {
			return fetchHotKeys(params);
		}

		@Override
		protected void onPostExecute(List<String> result) {
			showHotKeys(result);
		}

		protected List<String> fetchHotKeys(String... words) {

			try {
				String url = "";
				// "0" means the network is off. "1" and "2" choose URL_BOOK or DOMAIN_URL_BOOK,
				// and any other value leaves url null.
				if (!prefs.getString("netstatus", "").equals("0")) {
					url = prefs.getString("netstatus", "").equals("1") ? UrlConfig.URL_BOOK
							: prefs.getString("netstatus", "").equals("2") ? UrlConfig.DOMAIN_URL_BOOK
									: null;
					String result = null;

					// Requests six hot keywords per page.
					String jsonParam = "{\"head\":{\"method\":\"SEARCH_NAMEHOTS\"},\"body\":{\"pageSize\":"
							+ 6 + ",\"currentPage\":" + page + "}}";

					try {
						result = HttpClient2.post(url, jsonParam);
					} catch (Exception e) {
						// Only a host-lookup failure marks noNetwork; other post failures just
						// leave result null.
						if (e.getMessage().indexOf(
								"No address associated with hostname") >= 0) {
							noNetwork = true;
						}
					}
					JSONObject object = new JSONObject(result);

					hotKeysArray = object.getJSONArray("orderList");

					for (int i = 0; i < hotKeysArray.length(); i++) {
						JSONObject array = hotKeysArray.getJSONObject(i);
						// Each entry's "name" is appended to the shared hotKeys list.
						hotKeys.add(array.getString("name"));
					}
				} else {
					noNetwork = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns the shared list even after an exception, so it holds whatever names were
			// added before the failure.
			return hotKeys;
		}

		protected void showHotKeys(List<String> keys) {
			// The offline toast takes priority over the empty-result messages.
			if (noNetwork) {
				ToastUtil.show(SearchActivity.this, "您没有连接正确的网络哦~");
			} else {
				if ((keys != null) && keys.size() > 0) {
					hotKeywordAdapter.setKeys(keys);
				} else {
					// Page 1 says there are no hot keywords; later pages say there are no more.
					if (page == 1) {
						ToastUtil.show(SearchActivity.this, "暂时没有热门搜索哦~");
					} else {
						ToastUtil.show(SearchActivity.this, "暂时没有更多热门搜索了~");
					}
				}
			}
		}
	}

	// 在线搜索图书
	private class SearchBooksTask extends AsyncTask<String, Void, List<BookInfo>> {
		private String keyword;

		private JSONArray bookArray;
		boolean noNetwork = false;
		List<BookInfo> results = new ArrayList<BookInfo>();

		public SearchBooksTask(String word) {
			this.keyword = word;
		}

		@Override
		protected List<BookInfo> doInBackground(String... params) {
			return fetchBooks(params);
		}

		@Override
		protected void onPostExecute(List<BookInfo> result) {
			showBooks(result);
		}

		protected List<BookInfo> fetchBooks(String... words) {

			try {
				String url = "";
				if (!prefs.getString("netstatus", "").equals("0")) {
				url = prefs.getString("netstatus", "").equals("1") ? UrlConfig.URL_BOOK
						: prefs.getString("netstatus", "").equals("2") ? UrlConfig.DOMAIN_URL_BOOK
								: null;
				String result = null;

				// Always asks for page 1 with ten books. The keyword goes through JSONObject.quote
				// so quotes and backslashes in it are escaped, and the application's MAC address
				// is sent alongside.
				String jsonParam = "{\"head\":{\"method\":\"BOOK_SEARCH_LIST\"},\"body\":{\"mac\":\""
						+ MbookReaderApplication.macAddress
						+ "\",\"name\":"
						+ JSONObject.quote(keyword)
						+ ",\"pageSize\":"
						+ 10 + ",\"currentPage\":" + 1 + "}}";

				try {
					result = HttpClient2.post(url, jsonParam);
				} catch (Exception e) {
					if (e.getMessage().indexOf(
							"No address associated with hostname") >= 0) {
						noNetwork = true;
					}
				}
				JSONObject object = new JSONObject(result);

				// Each "bookList" entry is turned into a BookInfo by its JSON constructor.
				bookArray = object.getJSONArray("bookList");

				for (int i = 0; i < bookArray.length(); i++) {
					JSONObject array = bookArray.getJSONObject(i);
					results.add(new BookInfo(array));
				}
			} else {
				noNetwork = true;
			}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return results;
		}

		protected void showBooks(List<BookInfo> books) {
			loadingDialog.cancel();
			if (noNetwork) {
				ToastUtil.show(SearchActivity.this, "您没有连接正确的网络哦~");
			} else {
				if ((books != null) && books.size() > 0) {
					// A non-empty result replaces the whole list; an empty one leaves the earlier
					// results on screen.
					resultAdapter.setBooks(books);
					// Resets paging so the next load-more asks for page 2 of this keyword.
					searchPage = 1;
					// Stores the current time under refreshPage so the header's last-refresh label
					// follows this search.
					RefreshTimeUtil.saveRefreshTime(SearchActivity.this, refreshPage);
				} else {
					ToastUtil.show(SearchActivity.this, "没有搜索到相关图书哦~");
				}
			}
		}
	}

	// 在线搜索图书
	private class LoadMoreSearchTask extends AsyncTask<String, Void, List<BookInfo>> {
		private String keyword;

		private JSONArray bookArray;
		ArrayList<BookInfo> results;
		boolean noNetwork = false;

		public LoadMoreSearchTask(String word) {
			this.keyword = word;
		}

		@Override
		protected List<BookInfo> doInBackground(String... params) {
			return fetchNextPage(params);
		}

		@Override
		protected void onPostExecute(List<BookInfo> result) {
			showNextPage(result);
		}

		protected List<BookInfo> fetchNextPage(String... words) {

			try {
				String url = "";
				// The page is raised before the request and is not rolled back on failure, so a
				// failed load skips that page next time.
				++searchPage;
				if (!prefs.getString("netstatus", "").equals("0")) {
					url = prefs.getString("netstatus", "").equals("1") ? UrlConfig.URL_BOOK
								: prefs.getString("netstatus", "").equals("2") ? UrlConfig.DOMAIN_URL_BOOK
										: null;
					String result = null;

					String jsonParam = "{\"head\":{\"method\":\"BOOK_SEARCH_LIST\"},\"body\":{\"mac\":\""
								+ MbookReaderApplication.macAddress
								+ "\",\"name\":"
								+ JSONObject.quote(keyword)
								+ ",\"pageSize\":"
								+ 10
								+ ",\"currentPage\":"
								+ searchPage + "}}";

					try {
							result = HttpClient2.post(url, jsonParam);
					} catch (Exception e) {
						if (e.getMessage().indexOf(
									"No address associated with hostname") >= 0) {
							noNetwork = true;
						}
					}

					JSONObject object = new JSONObject(result);
					bookArray = object.getJSONArray("bookList");

					// results stays null when netstatus is "0" or anything fails before this line,
					// which showNextPage treats as no more results.
					results = new ArrayList<BookInfo>();
					for (int i = 0; i < bookArray.length(); i++) {
						JSONObject array = bookArray.getJSONObject(i);
						results.add(new BookInfo(array));
					}
				}else {
					noNetwork = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// May return null or a partial list, depending on where an exception stopped parsing.
			return results;
		}

		protected void showNextPage(List<BookInfo> books) {
			loadingDialog.cancel();
			// Appends to the current list rather than replacing it. noNetwork is not checked here,
			// so an offline failure shows the "no more results" toast.
			if ((books != null) && books.size() > 0) {
				resultAdapter.addBooks(books);
			} else {
				ToastUtil.show(SearchActivity.this, "没有更多搜索结果了~");
			}
		}
	}

}
