/*
 * Lists the books of one channel, whose id comes from the launching intent's cType extra, in a
 * pull-to-refresh XListView backed by GridBookAdapter. The list's refresh and load-more callbacks
 * start an ActionTask, which checks connectivity and starts a FirstPageTask or NextPageTask. Those
 * tasks post a BOOK_LIST_BY_CHANNEL JSON request to a URL chosen from the saved netstatus
 * preference and turn the bookList array into BookInfo items. A first page replaces the adapter's
 * books and a later page is appended, with currentPage as the paging state the two tasks share.
 * The title bar's back button, or the back key when the book info panel is hidden, finishes with a
 * result carrying CLASSIFY_EACH_BACK.
 */
package selsavan.reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.R;
import selsavan.reader.adapter.GridBookAdapter;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.entity.BookInfo;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.RefreshTimeUtil;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.util.UserRegistrar;
import selsavan.reader.view.TitleView;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the XListView load-more and refresh listener interfaces, so the list calls onLoadMore
 * and onRefresh on this activity.
 */
public class ClassifyEachAcitivity extends FragmentActivity implements me.maxwin.view.IXListViewLoadMore, me.maxwin.view.IXListViewRefreshListener{
	/**
	 * Action codes handed to ActionTask, and result codes its background work returns; -1 stands
	 * for nothing to report.
	 */
	private static final int ACTION_LOAD_NEXT_PAGE = 0x110;
	private static final int ACTION_LOAD_FIRST_PAGE = 0x111;
	private static final int RESULT_NO_NETWORK = 0x112;
	private static final int RESULT_SERVER_ERROR = 0x113;
	private XListView listView;
	private TitleView titleView;
	private SharedPreferences prefs;
	private JSONArray bookList;
	private GridBookAdapter adapter;
	private LinearLayout bookInfoLayout;
	protected MbookReaderApplication app;
	private boolean firstLoad=true;
	/**
	 * pageSize is the key under which RefreshTimeUtil saves and reads the refresh time, and it is
	 * also passed to the page tasks' constructors; the request bodies themselves ask for 20 books
	 * per page.
	 */
	private int pageSize=200;
	/**
	 * One-based number of the last page requested: set to 1 by each refresh, raised by each
	 * load-more and lowered again when that load fails or brings nothing.
	 */
	private int currentPage = 1;
	/**
	 * The list handed to GridBookAdapter at creation; the item click handler reads books from it
	 * by position.
	 */
	private List<BookInfo> books = new ArrayList<BookInfo>();
	private static final String BACK_RESULT = "CLASSIFY_EACH_BACK";
	private int channelType;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rank_more);
		app=(MbookReaderApplication) getApplication();
		
        prefs = getSharedPreferences("selsavan_off", MODE_PRIVATE);
		bookInfoLayout = (LinearLayout) findViewById(R.id.rank_more_bookinfo_layout);
		titleView = (TitleView) findViewById(R.id.rank_more_list_title);

		titleView.setTitleViewBackBtnClickListener(new TitleView.BackClickListener()
		{

			@Override
			public void onBackClick(View v)
			{
                Intent intent = new Intent();
                intent.putExtra("result", BACK_RESULT);
                // -1 is Activity.RESULT_OK.
                ClassifyEachAcitivity.this.setResult(-1, intent);
                ClassifyEachAcitivity.this.finish();
			}
		});
		titleView.setTitleViewClickListener(new TitleView.TitleClickListener()
		{
			@Override
			public void onSearchClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(ClassifyEachAcitivity.this, SearchActivity.class);
				startActivity(intent);
			}

			@Override
			public void onRightClick(View v)
			{
				
			}
		});
		listView = (XListView) findViewById(R.id.rank_more_list);
		adapter = new GridBookAdapter(this, books, listView);
		listView.setAdapter(adapter);
		listView.setPullRefreshEnable(this);
		listView.setPullLoadEnable(this);
		// Shows the last refresh time saved under pageSize before any load has run.
		listView.setRefreshTime(RefreshTimeUtil.getRefreshTime(this, pageSize));
		Intent in = getIntent();
		channelType = in.getIntExtra("cType", 0);
		titleView.setTitleName(in.getStringExtra("cName"));
		// firstLoad starts out true for each new instance, so half a second after creation the
		// list is put into its refreshing state by startRefresh.
		if(firstLoad){
			(new Handler()).postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					listView.startRefresh();
					firstLoad=false;
				}
			},500);
		}else{
			listView.NotRefreshAtBegin();
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(NetworkUtil.isConnected(ClassifyEachAcitivity.this)){
					// Item positions are one ahead of the books list, so clicking position 1 opens
					// books.get(0).
					BookDetailActivity.launch(ClassifyEachAcitivity.this, books.get(position - 1), String.valueOf(channelType));
				}else{
					ToastUtil.show(ClassifyEachAcitivity.this, "没有网络连接！");
				}
			}

		});

    }

	@Override
	protected void onResume()
	{
		super.onResume();
		// Inside this block the flag stored under UrlConfig.BASE_URL is already true, so the
		// registrar starts only when no userid is saved.
		if(prefs.getString("netstatus", "").equals("2") && prefs.getBoolean(UrlConfig.BASE_URL, false)){
			boolean isUserRegistered = prefs.getBoolean(UrlConfig.BASE_URL, false);
			String userId = prefs.getString("userid", "");
			if(!isUserRegistered || userId == null || userId.equals("")){
				UserRegistrar registrar = new UserRegistrar(this, MbookReaderApplication.macAddress, "mac", 1);
				registrar.startRegister(false);
			}
		}

	}
	/**
	 * The back key also hides this panel before it will finish the activity.
	 */
	public void hideBookInfoLayout(){
		bookInfoLayout.setVisibility(View.GONE);
	}

	@Override
	public void onLoadMore() {
		new ActionTask().execute(ACTION_LOAD_NEXT_PAGE);
	}

	@Override
	public void onRefresh() {
		new ActionTask().execute(ACTION_LOAD_FIRST_PAGE);
		
	}
	/**
	 * Runs the chosen load off the main thread: a refresh returns loadFirstPage's code, a next
	 * page returns -1, and onPostExecute turns the code into a toast.
	 */
	class ActionTask extends AsyncTask<Integer, Void, Integer>{

		@Override
		protected Integer doInBackground(Integer... actions) {
			switch(actions[0]){
			case ACTION_LOAD_FIRST_PAGE:
				return loadFirstPage();
			case ACTION_LOAD_NEXT_PAGE:
				loadNextPage();
			}
			return -1;
		}
		
		protected void onPostExecute(Integer result){
			showError(result);
		}


		protected void showError(Integer result){
			// -1 and any other code match no case and show nothing.
			switch(result){
			case RESULT_NO_NETWORK:
				ToastUtil.show(ClassifyEachAcitivity.this, "您还没有开启网络连接哦~");
			
				break;
			case RESULT_SERVER_ERROR:
				ToastUtil.show(ClassifyEachAcitivity.this, "服务器错误！");
			}
		}
	}
	/**
	 * When offline, returns RESULT_NO_NETWORK without starting a request; otherwise starts
	 * FirstPageTask and returns -1, since that task shows its own fetch errors.
	 */
	public Integer loadFirstPage(){
		Integer result = -1;
		if (NetworkUtil.isConnected(ClassifyEachAcitivity.this)){
			(new FirstPageTask(pageSize)).execute("");
		}
		else{
			result = RESULT_NO_NETWORK;
		}
		return result;
	}
	/**
	 * Starts NextPageTask only when connected; offline, nothing runs and, because ActionTask then
	 * returns -1, no toast is shown.
	 */
	public void loadNextPage() {
		if (NetworkUtil.isConnected(ClassifyEachAcitivity.this)){
			(new NextPageTask(pageSize)).execute("");
		}

	}
	
	/**
	 * Fetches page 1 of the channel and replaces the whole list with it.
	 */
	private class FirstPageTask extends AsyncTask<String, Void, ArrayList<BookInfo>> {

		private int channelId;
		private ProgressDialog progressDialog = null;
		/**
		 * Set when netstatus is "0", or when the post fails with a message about a hostname with
		 * no address; showBooks then shows a toast and keeps the list as it is.
		 */
		boolean networkError = false;
		ArrayList<BookInfo> books;

		FirstPageTask(int channelId) {
			this.channelId = channelId;
		}

		protected void onPreExecute() {

			super.onPreExecute();
		}

		protected ArrayList<BookInfo> doInBackground(String... params) {
			try {
				// A refresh starts paging over from the first page
				currentPage = 1;
				String bladeUrl = null;
				// netstatus "1" selects UrlConfig.URL_BOOK and "2" selects
				// UrlConfig.DOMAIN_URL_BOOK; any other value except "0" leaves bladeUrl null.
				if (!prefs.getString("netstatus", "").equals("0")){
					if(prefs.getString("netstatus", "").equals("1")){
						bladeUrl = UrlConfig.URL_BOOK;
					}
					else if(prefs.getString("netstatus", "").equals("2")){
						bladeUrl = UrlConfig.DOMAIN_URL_BOOK;
					}
					String responseResult = null;
					try {
						responseResult=HttpClient2
								.post(bladeUrl,
										"{\"head\":{\"method\":\"BOOK_LIST_BY_CHANNEL\"},\"body\":{\"channelId\":\"" + channelType + "\" ,"+ "\"pageSize\":20,\"currentPage\":1}}");
					}catch(Exception e) {
						if(e.getMessage().indexOf("No address associated with hostname")>=0)
							networkError=true;
					}
					// When the post failed, responseResult is still null and this constructor
					// throws, so the outer catch returns books as it stands, null if nothing was
					// parsed.
					JSONObject bookListObject = new JSONObject(responseResult);
					bookList = bookListObject.getJSONArray("bookList");
					books = new ArrayList<BookInfo>();
					int bookCount = bookList.length();
					for (int i = 0; i < bookCount; i++){
						// getString throws when formatType is missing, which ends the loop through
						// the outer catch with books holding only the items added before it.
						if(bookList.getJSONObject(i).getString("formatType")!=null){
							books.add(new BookInfo(bookList.getJSONObject(i)));
						}
					}
				}
				else{
					networkError=true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return books;
		}

		protected void onPostExecute(ArrayList<BookInfo> result) {
			showBooks(result);
		}

		protected void showBooks(ArrayList<BookInfo> result) {


			// Stops both the refresh and the load-more indicator, whichever started this task, and
			// reloads the shown refresh time.
			listView.setRefreshTime(RefreshTimeUtil.getRefreshTime(ClassifyEachAcitivity.this, pageSize));
			listView.stopRefresh();

			listView.stopLoadMore();

			if (networkError) {
				ToastUtil.show(ClassifyEachAcitivity.this,"您没有连接正确的网络哦~");

			} else {
				if ((result != null) && (result.size() > 0)) {
					adapter.replaceBooks(result);
					// Only a non-empty first page records a new refresh time.
					RefreshTimeUtil.saveRefreshTime(ClassifyEachAcitivity.this, pageSize);
				}
				else{
					ToastUtil.show(ClassifyEachAcitivity.this, "此分类下暂无图书哦~");
				}


			}

		}

	}
	/**
	 * Fetches the page after currentPage and appends it to the list.
	 */
	private class NextPageTask extends
			AsyncTask<String, Integer, ArrayList<BookInfo>> {

		private int channelId;
		ArrayList<BookInfo> books;
		boolean networkError = false;

		NextPageTask(int channelId) {
			this.channelId = channelId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<BookInfo> doInBackground(String... params) {

			try {

				// Incremented before the request; showNextPage steps it back when the page fails.
				currentPage++;
				String bladeUrl = null;
				if (!prefs.getString("netstatus", "").equals("0")){
					if(prefs.getString("netstatus", "").equals("1")){
						bladeUrl = UrlConfig.URL_BOOK;
					}
					else if(prefs.getString("netstatus", "").equals("2")){
						bladeUrl = UrlConfig.DOMAIN_URL_BOOK;
					}
					String responseResult = null;
					try {
						responseResult = HttpClient2
								.post(bladeUrl,
										"{\"head\":{\"method\":\"BOOK_LIST_BY_CHANNEL\"},\"body\":{\"channelId\":\"" + channelType + "\" ,"+ "\"pageSize\":20,\"currentPage\":"+currentPage+"}}");
					}catch(Exception e) {
						if(e.getMessage().indexOf("No address associated with hostname")>=0)
							networkError=true;
					}
					JSONObject responseObject = new JSONObject(responseResult);
					// resultCode 1 returns null at once, which showNextPage treats as no more
					// books; a code other than 0 or 1 returns books while it is still null.
					if(responseObject.getInt("resultCode") == 1){
						return null;
					}else if(responseObject.getInt("resultCode") == 0){
						bookList = responseObject.getJSONArray("bookList");
						// An empty bookList leaves books null.
						if (bookList.length() > 0){
							books = new ArrayList<BookInfo>();
							int bookCount = bookList.length();
							// Books with a formatType from 21 to 50 are left out
							for (int i = 0; i < bookCount; i++) {
								// A formatType that is not a whole number makes parseInt throw,
								// ending the loop through the outer catch with the books added so
								// far; "20" and "51" are kept, "21" and "50" are not.
								if (Integer.parseInt(bookList.getJSONObject(i)
										.getString("formatType")) < 21
										|| Integer.parseInt(bookList
												.getJSONObject(i).getString(
														"formatType")) > 50)
									books.add(new BookInfo(bookList
											.getJSONObject(i)));
							}
						}
					}
				}
				else{
					networkError=true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return books;
		}

		@Override
		protected void onPostExecute(ArrayList<BookInfo> result) {
			showNextPage(result);
		}

		protected void showNextPage(ArrayList<BookInfo> result) {
			listView.setRefreshTime(RefreshTimeUtil.getRefreshTime(ClassifyEachAcitivity.this, pageSize));
			listView.stopRefresh();

			listView.stopLoadMore();
			if (networkError) {
				currentPage--;
				ToastUtil.show(ClassifyEachAcitivity.this, "您没有连接正确的网络哦~");
			} else {
				// Results are appended. A null or empty result leaves the list as it is, is asked
				// again by the next load-more and shows the no-more-books toast.
				if ((result != null) && (result.size() > 0)) {
					adapter.addBooks(result);
				}
				else{
					currentPage--;
					ToastUtil.show(ClassifyEachAcitivity.this, "此分类下没有更多图书了");
				}
			}
		}

	}
	/**
	 * Handles the back key itself: its down event hides the book info panel if shown, otherwise
	 * finishes with the same result as the title bar's back button; its up event and every other
	 * key go to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean value = true;
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_BACK:
				if(event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if(bookInfoLayout.getVisibility() == View.VISIBLE)
					{
						bookInfoLayout.setVisibility(View.GONE);
						value = true;
					}else {
						Intent intent = new Intent();
						intent.putExtra("result", BACK_RESULT);
						ClassifyEachAcitivity.this.setResult(-1, intent);
						ClassifyEachAcitivity.this.finish();
						value = true;
					}
				}
				else
				{
					value = super.dispatchKeyEvent(event);
				}
				break;
			default:
				value = super.dispatchKeyEvent(event);
				break;
		}
		return value;
	}
}
