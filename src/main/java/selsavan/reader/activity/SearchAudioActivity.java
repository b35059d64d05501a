/*
 * Runs the audio-book search screen: a search can start from the search button, a hot-keyword tap
 * or the keyboard search action, and each of these shows a loading dialog and starts the XListView
 * refresh. The list's refresh and load-more callbacks pass ACTION_SEARCH or ACTION_SEARCH_HOT to
 * ActionTask, which starts SearchTask for page 1 or SearchPageTask for the next page. Both tasks
 * post a JSON request to the endpoint picked by the "netstatus" preference, turn
 * description.searchList into BookEntity rows and give them to resultAdapter. HotKeysTask fills
 * the shared hotKeys list behind the keyword grid, and searchPage and progressDialog are shared
 * across the tasks. Tapping a result opens AudioDetailActivity, and the cancel button or the back
 * key finishes the screen with SEARCH_BACK as its result.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.adapter.SearchKeyAudioAdapter;
import selsavan.reader.adapter.SearchResultAdapter;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.util.DeviceInfo;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.PlayerBroadcast;
import selsavan.reader.util.RefreshTimeUtil;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.view.CommonLoadingView;
import selsavan.reader.view.NonScrollGridView;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索界面
 */
public class SearchAudioActivity extends BaseActivity implements View.OnClickListener, me.maxwin.view.IXListViewLoadMore,
		me.maxwin.view.IXListViewRefreshListener {
	/** 搜索回退获取结果 */
	private final static String SEARCH_BACK_RESULT = "SEARCH_BACK";
	/** 图书详情回退获取结果 */
	private final static String BOOK_DETAIL_BACK_RESULT = "BOOK_DETAIL_BACK";

	/** 意图请求:图书详情 */
	private final static int BOOK_DETAIL_REQUEST = 109;

	/**
	 * Codes passed to ActionTask: ACTION_SEARCH_HOT leads to loadNextPage and ACTION_SEARCH to
	 * searchInBackground. ACTION_NO_NETWORK is the code searchInBackground returns without a
	 * connection, and ACTION_SERVER_ERROR maps to a toast in showActionResult.
	 */
	private final static int ACTION_SEARCH_HOT = 272;
	private final static int ACTION_SEARCH = 273;
	private final static int ACTION_NO_NETWORK = 274;
	private final static int ACTION_SERVER_ERROR = 275;

	/** 取消按钮 */
	private ImageView cancelButton;
	/** 搜索输入框 */
	private EditText searchEdit;
	/** 搜索按钮 */
	private ImageView searchButton;
	/** 清空输入框内容按钮 */
	private ImageView clearButton;
	/** 换一批按钮 */
	private TextView changeKeysView;
	/** 热门搜索关键字列表 */
	private NonScrollGridView keysGrid;
	/** 搜索结果列表 */
	private XListView keysList;
	/** 个体图书信息 */
	private LinearLayout bookInfoLayout;

	/** 热门搜索关键字 */
	private List<String> hotKeys = new ArrayList<String>();
	/** 当前显示的热门关键字页数。 */
	private int hotKeyPage = 1;
	/** 用于读写刷新时间的编号 */
	private int refreshPage = 1;
	/**
	 * Number of the last results page requested. SearchPageTask raises it before each request, and
	 * SearchTask sets it back to 1 when a first page with books arrives.
	 */
	private int searchPage = 1;
	/** 热门搜索关键字的适配器 */
	private SearchKeyAudioAdapter hotKeysAdapter;
	/** 搜索结果的适配器 */
	private SearchResultAdapter resultAdapter;

	private DeviceInfo listHelper;

	private String macAddress;

	/**
	 * Preference file whose "netstatus" value is "0" for no network, or "1" or "2" to choose
	 * between the two API and image hosts.
	 */
	private SharedPreferences prefs;

	/**
	 * One dialog is shared by every search trigger, and it is cancelled when SearchTask or
	 * SearchPageTask delivers its result.
	 */
	private ProgressDialog progressDialog;

	/**
	 * The activity itself; EditorActionListener uses it to build the loading view.
	 */
	private Context context;

	/**
	 * 文字输入监听器
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		// 删除按钮当前是否隐藏
		private boolean clearHidden = true;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		// 文字变化之后根据是否有文字显示或隐藏删除按钮
		public void afterTextChanged(Editable editable) {
			// clearHidden remembers the last visibility set, so setVisibility runs only when the
			// text switches between empty and non-empty. It starts as true, so it matches the
			// button only if the button starts out hidden.
			if (TextUtils.isEmpty(editable)) {
				if (!clearHidden) {
					clearButton.setVisibility(View.GONE);
					clearHidden = true;
				}
			} else {
				if (clearHidden) {
					clearButton.setVisibility(View.VISIBLE);
					clearHidden = false;
				}
			}
		}
	};

	/**
	 * 输入框的触屏监听 判断若意图为删除，则进行删除操作
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			boolean canclear = false;
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_UP:
				// Only an ACTION_UP whose x lies in the rightmost 38 pixels of the field counts as
				// a tap on the clear icon; on a field 400 pixels wide, that means x above 362.
				if ((int) motionEvent.getX() > view.getWidth() - 38) {
					if (!TextUtils.isEmpty(searchEdit.getText())) {
						searchEdit.setText("");
						// The touch is passed to the field while its input type is TYPE_NULL, and
						// the saved type is restored right after.
						int inType = searchEdit.getInputType();
						searchEdit.setInputType(InputType.TYPE_NULL);
						searchEdit.onTouchEvent(motionEvent);
						searchEdit.setInputType(inType);
						canclear = true;
					}
				}
				break;
			}
			// Returning true consumes the event only when text was cleared; every other touch
			// returns false and gets the EditText's normal handling.
			return canclear;
		}
	};

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout_audio);
		prefs = this.getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);

		progressDialog = new ProgressDialog(this);

		context = this;

		cancelButton = (ImageView) findViewById(R.id.search_cancel);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchButton = (ImageView) findViewById(R.id.search_btn);
		clearButton = (ImageView) findViewById(R.id.search_clear_btn);
		keysGrid = (NonScrollGridView) findViewById(R.id.search_keys);
		hotKeysAdapter = new SearchKeyAudioAdapter(this, hotKeys);
		keysGrid.setAdapter(hotKeysAdapter);
		keysGrid.setOnItemClickListener(new SuggestionClickListener());
		changeKeysView = (TextView) findViewById(R.id.change_keys);
		keysList = (XListView) findViewById(R.id.search_keys_list);
		bookInfoLayout = (LinearLayout) findViewById(R.id.search_bookinfo_layout);

		this.cancelButton.setOnClickListener(this);
		this.searchButton.setOnClickListener(this);
		this.clearButton.setOnClickListener(this);
		this.changeKeysView.setOnClickListener(this);
		searchEdit.addTextChangedListener(textWatcher);
		searchEdit.setOnTouchListener(touchListener);
		searchEdit.setOnEditorActionListener(new EditorActionListener());
		searchEdit.setOnFocusChangeListener(new HintFocusListener());

		// 搜索结果的适配和监听
		resultAdapter = new SearchResultAdapter(this, new ArrayList<BookEntity>());
		keysList.setAdapter(resultAdapter);

		// The activity is both the refresh and the load-more listener, so a pull runs onRefresh
		// and a load-more runs onLoadMore.
		keysList.setPullRefreshEnable(this);
		keysList.setPullLoadEnable(this);

		keysList.setRefreshTime(RefreshTimeUtil.getRefreshTime(this, refreshPage));

		keysList.NotRefreshAtBegin();

		keysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (NetworkUtil.isConnected(SearchAudioActivity.this)) {
					// The adapter index is one less than the list position, so position 1 maps to
					// the first book.
					final BookEntity selectedBook = (BookEntity) resultAdapter.getItem(position - 1);
					Intent toBookDetailIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("book_info", selectedBook);
					toBookDetailIntent.putExtras(bundle);
					toBookDetailIntent.setClass(SearchAudioActivity.this, AudioDetailActivity.class);
					startActivityForResult(toBookDetailIntent, BOOK_DETAIL_REQUEST);
				} else {

					ToastUtil.showToast(SearchAudioActivity.this, "没有网络连接！");

				}

			}
		});

		// The screen opens by putting this preset keyword in the field and running a page-1 search
		// at once, without the dialog or ActionTask.
		searchEdit.setText("战");
		new SearchTask("战").execute("");

	}

	/**
	 * 隐藏搜索结果图书简介
	 */
	public void hideBookInfo() {
		bookInfoLayout.setVisibility(View.GONE);
	}

	/**
	 * 加载下一页
	 */
	@Override
	public void onLoadMore() {
		// Despite its name, ACTION_SEARCH_HOT makes runAction call loadNextPage, which fetches the
		// next page of results, not hot keywords.
		new ActionTask().execute(ACTION_SEARCH_HOT);
	}

	/**
	 * 重新搜索
	 */
	@Override
	public void onRefresh() {
		// Runs a fresh page-1 search with whatever text is in the field at that moment.
		new ActionTask().execute(ACTION_SEARCH);
	}

	/**
	 * 后台运行搜索任务
	 * 
	 * @return 无网络时返回 ACTION_NO_NETWORK，否则返回 -1
	 */
	public Integer searchInBackground() {
		// Starts SearchTask and returns at once, so -1 only means the task was started, not that
		// any results arrived.
		int code = -1;
		if (NetworkUtil.isConnected(SearchAudioActivity.this)) {
			new SearchTask(searchEdit.getText().toString()).execute("");
		} else {
			code = ACTION_NO_NETWORK;
		}
		return code;
	}

	/**
	 * 加载下一页搜索结果
	 */
	public void loadNextPage() {
		// Without a connection nothing happens and no message is shown; ActionTask still stops the
		// load-more indicator.
		if (NetworkUtil.isConnected(SearchAudioActivity.this)) {
			new SearchPageTask(searchEdit.getText().toString()).execute("");
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.search_cancel:
			// Finishes with the same result as the back key in dispatchKeyEvent, so the caller
			// can't tell the two exits apart.
			PlayerBroadcast.notifyPlayerHide(SearchAudioActivity.this);
			Intent toMainIntent = new Intent();
			toMainIntent.putExtra("result", this.SEARCH_BACK_RESULT);
			setResult(Activity.RESULT_OK, toMainIntent);
			finish();
			break;
		case R.id.search_btn:
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			String keywords = searchEdit.getText().toString();
			if (keywords != null) {
				// Only spaces are removed before the emptiness check, so "   " is refused but text
				// made only of tabs gets through.
				if (keywords.replaceAll(" ", "").equals("")) {
					ToastUtil.showToast(this, "请输入关键字");
					return;
				}
			} else {
				ToastUtil.showToast(this, "请输入关键字");
				return;
			}
			// No search task is started here directly; the dialog is shown, the list refresh is
			// started, and a search runs only if that refresh reaches onRefresh.
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			progressDialog.setContentView(new CommonLoadingView(this, "正在努力搜索..."));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			keysList.startRefresh();
			keysList.setAdapter(this.resultAdapter);
			break;
		case R.id.search_clear_btn:
			// After clearing, the input type is set to TYPE_NULL and then restored at once, so the
			// type ends up unchanged.
			searchEdit.setText("");
			int typeType = searchEdit.getInputType();
			searchEdit.setInputType(InputType.TYPE_NULL);
			searchEdit.setInputType(typeType);
			break;
		case R.id.change_keys:
			// The list is emptied before the task adds the next batch, so the grid shows only the
			// new keywords. hotKeyPage starts at 1, so the first tap asks for page 2.
			hotKeys.clear();
			hotKeyPage++;
			new HotKeysTask(hotKeyPage).execute("");
			break;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		String result;
		switch (requestCode) {
		case BOOK_DETAIL_REQUEST:
			// Only the detail screen's reply is read; its "result" extra is compared with
			// BOOK_DETAIL_BACK_RESULT.
			result = data.getExtras().getString("result");
			if (result != null && result.equals(this.BOOK_DETAIL_BACK_RESULT)) {
			}
			break;
		}
	}

	/** 返回键关闭搜索界面 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Acting only on ACTION_DOWN makes one key press finish the screen once; returning true
		// keeps the default back handling from also running.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			PlayerBroadcast.notifyPlayerHide(SearchAudioActivity.this);
			Intent toMainIntent = new Intent();
			toMainIntent.putExtra("result", this.SEARCH_BACK_RESULT);
			setResult(Activity.RESULT_OK, toMainIntent);
			finish();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * 热门搜索查询异步 为热门搜索填充信息
	 */
	private class HotKeysTask extends AsyncTask<String, Integer, List<String>> {
		private JSONArray hotList;
		/** 用于获取热门搜索当前浏览页数 */
		private int page;
		/**
		 * Set when "netstatus" is "0" or the host name lookup fails; showHotKeys then shows the
		 * network toast instead of the keywords.
		 */
		boolean noNetwork = false;

		public HotKeysTask(int page) {
			this.page = page;
		}

		@Override
		protected List<String> doInBackground(String... params) {
			try {
				String result = null;
				// With "netstatus" at "0" no request is made. "1" or "2" chooses the API host, and
				// any other value leaves url null.
				if (!prefs.getString("netstatus", "").equals("0")) {
					String url = null;
					if (prefs.getString("netstatus", "").equals("1")) {
						url = UrlConfig.API_URL_1;
					} else if (prefs.getString("netstatus", "").equals("2")) {
						url = UrlConfig.API_URL_2;
					}
					try {
						// Asks for 6 keywords on the requested page, so page 2 means the 7th to
						// 12th hot keywords.
						result = HttpClient2.post(
								url,
								"{\"head\":{\"method\":\"AUDIO_SEARCH_NAMEHOTS\"},\"body\":{\"pageSize\":6,\"currentPage\":" + page + "}}");

					} catch (Exception e) {

						// Only a failed host name lookup counts as no network. Any other failure
						// leaves result null, so new JSONObject(result) below throws and the outer
						// catch returns the list as it is.
						if (e.getMessage().indexOf("No address associated with hostname") >= 0) {
							noNetwork = true;
						}
					}

					JSONObject reply = new JSONObject(result);
					JSONObject descriptionObject = reply.getJSONObject("description");
					hotList = descriptionObject.getJSONArray("hotList");

					for (int i = 0; i < hotList.length(); i++) {
						// Names are added on the background thread to the same hotKeys list the
						// adapter was built with, and that same list is returned.
						hotKeys.add(hotList.getJSONObject(i).getString("name"));
					}
				} else {
					noNetwork = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return hotKeys;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			showHotKeys(result);
		}

		protected void showHotKeys(List<String> keys) {
			if (noNetwork) {
				ToastUtil.showToast(SearchAudioActivity.this, "您没有连接正确的网络哦~");
			} else {
				if (keys != null && keys.size() > 0) {
					hotKeysAdapter.setKeys(keys);
				} else {
					// An empty result on page 1 means there are no hot keywords at all; on a later
					// page it means the pages have run out.
					if (page == 1) {
						ToastUtil.showToast(SearchAudioActivity.this, "暂时没有热门搜索哦~");
					} else {
						ToastUtil.showToast(SearchAudioActivity.this, "暂时没有更多热门搜索了~");
					}
				}
			}
		}
	}

	/**
	 * 搜索任务异步类 为搜索结果后台填充图书信息
	 */
	private class SearchTask extends AsyncTask<String, Integer, List<BookEntity>> {

		private String keyword;
		private JSONArray searchList;

		/**
		 * Created up front, so a failed request still returns an empty list rather than null.
		 */
		List<BookEntity> results = new ArrayList<BookEntity>();

		boolean noNetwork = false;

		public SearchTask(String keyword) {
			this.keyword = keyword;
		}

		@Override
		protected List<BookEntity> doInBackground(String... params) {
			try {
				String result = null;
				if (!prefs.getString("netstatus", "").equals("0")) {
					String url = null;
					if (prefs.getString("netstatus", "").equals("1")) {
						url = UrlConfig.API_URL_1;
					} else if (prefs.getString("netstatus", "").equals("2")) {
						url = UrlConfig.API_URL_2;
					}
					try {
						// The keyword goes through JSONObject.quote, so quotes and backslashes in
						// it are escaped; this task always asks for page 1 with 10 books.
						result = HttpClient2
								.post(url,
										"{\"head\":{\"method\":\"AUDIO_SEARCH_LIST\"},\"body\":{\"mac\":\""
												+ macAddress
												+ "\",\"name\":"
												+ JSONObject.quote(keyword)
												+ ",\"pageSize\":10,\"currentPage\":1}}");

					} catch (Exception e) {

						if (e.getMessage().indexOf("No address associated with hostname") >= 0) {
							noNetwork = true;
						}
					}
					JSONObject reply = new JSONObject(result);

					JSONObject descriptionObject = reply.getJSONObject("description");

					searchList = descriptionObject.getJSONArray("searchList");
					for (int i = 0; i < searchList.length(); i++) {
						// Each searchList entry must have all five keys; a missing one throws,
						// which stops parsing and keeps the books read so far.
						results.add(new BookEntity(searchList.getJSONObject(i).getString("bidNo"), searchList.getJSONObject(i).getString("bnameCode"), searchList
								.getJSONObject(i).getString("bauthorNameCode"), searchList.getJSONObject(i).getString("bsimpleDescrCode"), buildImageUrl(searchList
								.getJSONObject(i).getString("bimageCode"))));
					}
				} else {
					noNetwork = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return results;
		}

		@Override
		protected void onPostExecute(List<BookEntity> result) {
			showFirstResults(result);
		}

		/**
		 * 展示搜索到的书籍的结果
		 * 
		 * @param results
		 */
		protected void showFirstResults(List<BookEntity> results) {
			// The dialog is cancelled before anything else, so it closes on success, on an empty
			// result and on a network error alike.
			progressDialog.cancel();
			if (noNetwork) {
				ToastUtil.showToast(SearchAudioActivity.this, "您没有连接正确的网络哦~");
			} else {
				if (results != null && results.size() > 0) {
					resultAdapter.setBooks(results);
					// searchPage is set back to 1 and the refresh time is saved only when books
					// arrived; an empty search leaves the earlier paging state unchanged.
					searchPage = 1;
					RefreshTimeUtil.saveRefreshTime(SearchAudioActivity.this, refreshPage);
				} else {
					ToastUtil.showToast(SearchAudioActivity.this, "没有搜索到相关图书哦~");
				}
			}
		}
	}

	/**
	 * 搜索更多书籍异步任务
	 */
	private class SearchPageTask extends AsyncTask<String, Integer, List<BookEntity>> {

		private String keyword;
		private JSONArray searchList;

		/**
		 * Stays null until a reply has parsed.
		 */
		List<BookEntity> results;

		boolean noNetwork = false;

		public SearchPageTask(String keyword) {
			this.keyword = keyword;
		}

		@Override
		protected List<BookEntity> doInBackground(String... params) {
			try {
				String result = null;
				// searchPage is raised before the request, even if the request then fails. After a
				// first search it is 1, so the first load-more asks for page 2 and the next one
				// for page 3.
				searchPage = searchPage + 1;
				if (!prefs.getString("netstatus", "").equals("0")) {
					String url = null;
					if (prefs.getString("netstatus", "").equals("1")) {
						url = UrlConfig.API_URL_1;
					} else if (prefs.getString("netstatus", "").equals("2")) {
						url = UrlConfig.API_URL_2;
					}
					try {
						result = HttpClient2
								.post(url,
										"{\"head\":{\"method\":\"AUDIO_SEARCH_LIST\"},\"body\":{\"mac\":\""
												+ macAddress
												+ "\",\"name\":"
												+ JSONObject.quote(keyword)
												+ ",\"pageSize\":10,\"currentPage\":"
												+ searchPage + "}}");

					} catch (Exception e) {

						if (e.getMessage().indexOf("No address associated with hostname") >= 0) {
							noNetwork = true;
						}
					}
					JSONObject reply = new JSONObject(result);

					JSONObject descriptionObject = reply.getJSONObject("description");

					searchList = descriptionObject.getJSONArray("searchList");

					// results is created only after the reply parses, so a failed request or a
					// malformed reply returns null, which showResults handles like an empty page.
					results = new ArrayList<BookEntity>();

					for (int i = 0; i < searchList.length(); i++) {
						results.add(new BookEntity(searchList.getJSONObject(i).getString("bidNo"), searchList.getJSONObject(i).getString("bnameCode"), searchList
								.getJSONObject(i).getString("bauthorNameCode"), searchList.getJSONObject(i).getString("bsimpleDescrCode"), buildImageUrl(searchList
								.getJSONObject(i).getString("bimageCode"))));
					}
				} else {
					noNetwork = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return results;
		}

		@Override
		protected void onPostExecute(List<BookEntity> result) {
			// 展示搜索到的书籍的结果

			showResults(result);
		}

		/**
		 * 展示搜索到的书籍的结果
		 * 
		 * @param results
		 */
		protected void showResults(List<BookEntity> results) {
			// noNetwork is not checked here; any null or empty result shows the "no more results"
			// toast.
			progressDialog.cancel();
			if (results != null && results.size() > 0) {
				resultAdapter.addBooks(results);
			} else {
				ToastUtil.showToast(SearchAudioActivity.this, "没有更多搜索结果了~");
			}
		}
	}

	/**
	 * 点击热门关键字后进行搜索
	 */
	class SuggestionClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tapped keyword replaces the field text; the search itself depends on the list
			// refresh started below, as with the search button.
			String result = parent.getItemAtPosition(position).toString();
			searchEdit.setText(result);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			progressDialog.setContentView(new CommonLoadingView(SearchAudioActivity.this, "正在努力搜索..."));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			keysList.startRefresh();
			keysList.setAdapter(resultAdapter);
		}
	}

	/**
	 * 搜索框按键帮助类
	 */
	class EditorActionListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// The text is trimmed here, unlike the search button path, but only spaces are removed
			// before the emptiness check.
			String keywords = searchEdit.getText().toString().trim();
			boolean ready = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				ready = true;
				if (keywords != null) {
					if (keywords.replaceAll(" ", "").equals("")) {
						ToastUtil.showToast(SearchAudioActivity.this, "请输入关键字");
						return ready;
					}
				} else {
					ToastUtil.showToast(SearchAudioActivity.this, "请输入关键字");
					return ready;
				}
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(SearchAudioActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				progressDialog.setContentView(new CommonLoadingView(context, "正在努力搜索..."));
				progressDialog.setIndeterminate(false);
				progressDialog.setCancelable(true);
				keysList.startRefresh();
				keysList.setAdapter(resultAdapter);
			}
			// true when the action was search or Enter, even for empty input, so the event is
			// consumed; any other action returns false for default handling.
			return ready;
		}
	}

	/**
	 * 输入框焦点监听类
	 */
	class HintFocusListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus) {
				// The hint is removed while the field has focus and shown again when focus leaves.
				searchEdit.setHint(null);
			} else {
				searchEdit.setHint("按照作者名/图书名称搜索");
			}
		}
	}

	class ActionTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * 需要处理的事务
		 * 
		 * @return 处理状态码
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			// runAction runs off the UI thread and only starts the search task, which shows its
			// own results.
			return runAction(params);
		}

		/**
		 * 处理结果后做的事情
		 * 
		 * @param result
		 *            处理状态码
		 */
		@Override
		protected void onPostExecute(Integer result) {
			showActionResult(result);
		}

		protected Integer runAction(Integer... params) {
			int code = -1;
			switch (params[0]) {
			case ACTION_SEARCH_HOT:
				loadNextPage();
				break;
			case ACTION_SEARCH:
				code = searchInBackground();
				break;
			}
			return code;
		}

		protected void showActionResult(Integer code) {
			switch (code) {
			case ACTION_NO_NETWORK:
				ToastUtil.showToast(SearchAudioActivity.this, "您还没有开启网络连接哦~");
				break;
			case ACTION_SERVER_ERROR:
				ToastUtil.showToast(SearchAudioActivity.this, "服务器错误！");
				break;
			default:
				break;
			}
			// Runs whatever runAction returned, so the refresh and load-more indicators stop as
			// soon as the search task has been started.
			keysList.setRefreshTime(RefreshTimeUtil.getRefreshTime(SearchAudioActivity.this, refreshPage));
			keysList.stopRefresh();
			keysList.stopLoadMore();
		}
	}

	private String buildImageUrl(String bimageCode) {
		String result = "";
		// A "netstatus" of "2" uses the second image host, and any other value, including "0" or a
		// missing key, uses the first. For example, code "x.jpg" with status "2" becomes
		// IMAGE_URL_2 followed by "x.jpg".
		if (prefs.getString("netstatus", "").equals("1")) {
			result = UrlConfig.IMAGE_URL_1 + bimageCode;
		} else if (prefs.getString("netstatus", "").equals("2")) {
			result = UrlConfig.IMAGE_URL_2 + bimageCode;
		} else {
			result = UrlConfig.IMAGE_URL_1 + bimageCode;
		}
		return result;
	}
}
