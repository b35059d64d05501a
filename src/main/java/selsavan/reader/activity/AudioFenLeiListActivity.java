/*
 * Shows a paged list of audio books for the AudioFile or Catalog passed in the book_class_info
 * extra, and opens AudioDetailActivity for a tapped item. A pull to refresh or load more reaches
 * onRefresh or onLoadMore, which run PullActionTask. Its background step calls refreshBooks or
 * loadNextPage, and these can start a BookListLoadTask for one page of the id returned by
 * classId(). BookListLoadTask posts the request and turns the bookList reply into BookEntity
 * objects. Its showResult then replaces or extends the adapter's list and adjusts currentPage. The
 * netstatus preference picks both the request URL and the cover URL base.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.adapter.BookListAdapter;
import selsavan.reader.config.Constants;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.entity.AudioFile;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.entity.Catalog;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.RefreshTimeUtil;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.view.TitleView;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *音频分类列表
 */

public class AudioFenLeiListActivity extends BaseActivity implements me.maxwin.view.IXListViewLoadMore, me.maxwin.view.IXListViewRefreshListener{
	//书籍分类信息
	private AudioFile categoryInfo;
	//专题信息
	private Catalog specialInfo;
	//书籍列表控件
	private XListView listView;
	//书籍适配器
	private BookListAdapter adapter;
	private TitleView titleView;
	
	/**
	 * The selsavan_off preferences. Their netstatus value picks the list URL in loadBooks and the
	 * cover URL base in buildUrl, and the value "0" stops a load before any request is made.
	 */
	private SharedPreferences preferences;
	
	//加载更多的代码
	private static final int CODE_LOAD_MORE = 272;
	//刷新的代码
	private static final int CODE_REFRESH = 273;
	//没有网络的代码
	private static final int CODE_NO_NETWORK = 274;
	//服务器错误
	private static final int CODE_SERVER_ERROR = 275;
	/**
	 * Last bookList array parsed by a BookListLoadTask. It is written on the task's background
	 * thread and read only inside loadBooks.
	 */
	private JSONArray bookListJson;
	/**
	 * The list given to BookListAdapter in onCreate and indexed by item clicks. The load tasks
	 * never assign this field; each page they parse goes to adapter.replaceBooks or
	 * adapter.addBooks.
	 */
	private List<BookEntity> books = new ArrayList<BookEntity>();
	
	/**
	 * 标记是否是第一次加载，如果是第一次加载会进行一次数据的自动刷新
	 */
	private boolean firstLoad = true;
	
	/**
	 * Key under which RefreshTimeUtil keeps this screen's last refresh time. It is read in
	 * onCreate and after every load, and saved only after a non-empty first page.
	 */
	private int refreshTimeKey = 200;
	
	//请求码
	private final int requestCode = 41;
	
	/**
	 * Last page asked for by load-more. loadNextPage raises it before starting a task, and
	 * showResult sets it to 1 on a filled first page or steps it back after a failed or empty
	 * later page.
	 */
	private int currentPage=1;
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("id", 1234567890L);
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.book_city_fenlei_list);
		preferences = getSharedPreferences("selsavan_off", MODE_PRIVATE);
		
		listView = (XListView)findViewById(R.id.book_city_fenlei_booklist);
		
		titleView = (TitleView)findViewById(R.id.book_city_fenlei_title);
		titleView.setTitleViewBackBtnClickListener(new TitleView.BackClickListener() {
			
			@Override
			public void onBackClick(View v) {
				finish();
				AudioFenLeiListActivity.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		titleView.setTitleViewClickListener(new TitleView.TitleClickListener() {
			
			@Override
			public void onSearchClick(View v) {
				
			}

			@Override
			public void onRightClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AudioFenLeiListActivity.this, PlayerActivity.class);
				startActivityForResult(intent, requestCode);
			}
		});
		
		//获取传递过来的书籍分类信息
		Intent intent = getIntent();
		// The extra's type decides the data source: an AudioFile fills categoryInfo and a Catalog
		// fills specialInfo, and classId() reads whichever is set. Any other type leaves both null
		// and keeps the default title.
		Object args = intent.getSerializableExtra("book_class_info");
		if(args instanceof AudioFile){
			categoryInfo = (AudioFile)args;
			titleView.setTitleName(categoryInfo.getName());
		}
		
		if(args instanceof Catalog){
			specialInfo = (Catalog)args;
			titleView.setTitleName(specialInfo.getTitle());
		}
		
		adapter = new BookListAdapter(this,books);
		listView.setAdapter(adapter);
		// Passing this activity registers it as the pull listener, so gestures arrive at onRefresh
		// and onLoadMore.
		listView.setPullRefreshEnable(this);
		listView.setPullLoadEnable(this);
		listView.setRefreshTime(RefreshTimeUtil.getRefreshTime(this, refreshTimeKey));
		if(firstLoad == true){
			Handler handler = new Handler();
			// The first load goes through listView.startRefresh half a second after setup instead
			// of calling refreshBooks directly.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					listView.startRefresh();
					firstLoad = false;
				}
			}, 500);
		}else{
			listView.NotRefreshAtBegin();
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//点击之后进行网络判断，测试是否可以连接网络
				if(NetworkUtil.isNetworkAvailable(AudioFenLeiListActivity.this)){
					Intent intent = new Intent();
					Bundle args = new Bundle();
					// Sends the entry at position - 1 of the list held by the adapter, plus the
					// class id as catalog, to the detail screen.
					args.putSerializable("book_info", (Serializable) books.get(position-1));
					args.putString("catalog", classId());
					intent.putExtras(args);
					intent.setClass(AudioFenLeiListActivity.this, AudioDetailActivity.class);
					startActivity(intent);
				}else{
					ToastUtil.show(AudioFenLeiListActivity.this, "没有网络连接！");
				}
			}		
		});
	}
	
	/**
	 * 执行加载书籍的异步线程
	 */
	private class BookListLoadTask extends AsyncTask<Integer, Integer, List<BookEntity>>{
		/**
		 * Page built by this task. It starts null and is returned as null when netstatus is "0",
		 * because no request or list is made then.
		 */
		private List<BookEntity> books;
		/**
		 * Id from the first execute argument; it is sent as classIdNo in the request body.
		 */
		private int classId;
		/**
		 * 用来表示是否有网络错误
		 */
		boolean networkError = false;
		/**
		 * 数据的当前页码，如果是刷新则是 1 ，如果是加载更多则 > 1
		 */
		private int page;
		
		/**
		 * 构造函数
		 * @param page 数据的当前页码，如果是刷新则是 1 ，如果是加载更多则 > 1
		 */
		BookListLoadTask(int page){
			this.page = page;
		}
		/**
		 * 在后台执行加载书籍的异步任务
		 */
		protected List<BookEntity> loadBooks(Integer... sequence){
			try {
				// A netstatus of "0" flags a network error without a request. "1" and "2" choose
				// between the two audio list URLs.
				if(!preferences.getString("netstatus", "").equals("0")){
					String url = null;
					if(preferences.getString("netstatus", "").equals("1")){
						url = UrlConfig.URL_AUDIO;
					}else if(preferences.getString("netstatus","").equals("2")){
						url = UrlConfig.DOMAIN_URL_AUDIO;
					}
					//获取音频分类的ID
					classId = sequence[0];
					// A fresh list per call, so a failure partway through parsing still returns
					// the books added before it.
					books = new ArrayList<BookEntity>();
					String response = null;
					JSONObject obj =null;
					try{
						// For class id 5 and page 2 the body is
						// {"head":{"method":"AUDIO_LIST_BY_CHANNEL"},"body":{"classIdNo":5,"pageSize":10,"currentPage":2}}.
						String body = "{"
								+ "\"head\":"
								+ "{"
								+ "\"method\":\"AUDIO_LIST_BY_CHANNEL\""
								+ "},"
								+ "\"body\":"
								+ "{"
								+ "\"classIdNo\":"+classId+","
								+ "\"pageSize\":10,"
								+ "\"currentPage\":"+page
								+ "}"
								+ "}";
						response = HttpClient2.post(url, body);
					}catch(Exception e){
						String msg = e.getMessage();
						// Only a failure whose message contains the hostname-lookup text sets
						// networkError. Any other failure falls through to parsing, and exceptions
						// there are caught by the outer handler.
						if( msg.indexOf("No address associated with hostname") >=0){
							networkError = true;
						}
					}
					// The reply's description object must hold a bookList array. Each entry's
					// bidNo, bnameCode, bauthorNameCode and bsimpleDescrCode, plus its bimageCode
					// prefixed by buildUrl, become one BookEntity, kept in array order.
					JSONObject json= new JSONObject(response);
					obj = (JSONObject)json.get("description");
					bookListJson = obj.getJSONArray("bookList");
					int length = bookListJson.length();
					for(int i=0;i<length;i++){
						books.add(new BookEntity(bookListJson.getJSONObject(i).getString("bidNo"), bookListJson.getJSONObject(i).getString("bnameCode"),
								bookListJson.getJSONObject(i).getString("bauthorNameCode"),bookListJson.getJSONObject(i).getString("bsimpleDescrCode"),
								buildUrl(bookListJson.getJSONObject(i).getString("bimageCode"))));
					}
				}else{
					this.networkError = true;
				}
			} catch (Exception e) {
				// Failures are only logged. The task still returns the list it holds, which
				// showResult treats as empty or partial.
				e.printStackTrace();
			} 
			
			return books;
		}
		
		@Override
		protected List<BookEntity> doInBackground(Integer... params) {
			// Runs on the background thread. onPostExecute later hands the result to showResult on
			// the UI thread.
			return loadBooks(params);
		}
		
		/**
		 * 在后台执行完毕任务后对结果进行的处理
		 */
		protected void showResult(List<BookEntity> books){
			// The label shows the time stored before this load, because the save below happens
			// afterwards. Both indicators stop whatever the outcome.
			listView.setRefreshTime(RefreshTimeUtil.getRefreshTime(AudioFenLeiListActivity.this, refreshTimeKey));
			listView.stopRefresh();
			listView.stopLoadMore();
			if(this.networkError == true){
				//提示网络错误
				ToastUtil.show(AudioFenLeiListActivity.this, "您没有连接正确的网络哦~");
				// the failed page is asked again by the next load-more
				if(page > 1) currentPage = page - 1;
				return;
			}
			if(books!=null&&books.size()>0){
				//刷新
				if(page == Constants.FIRST_PAGE){
					currentPage = 1;
					adapter.replaceBooks(books);
					RefreshTimeUtil.saveRefreshTime(AudioFenLeiListActivity.this, refreshTimeKey);
				}else{
					adapter.addBooks(books);
				}
			}else{
				if(page == Constants.FIRST_PAGE){
					ToastUtil.show(AudioFenLeiListActivity.this, "此分类下暂时没有音频哦~");
				}else{
					// Example: currentPage 3 becomes 4 in loadNextPage. If page 4 comes back
					// empty, currentPage returns to 3, so the next load-more asks for page 4
					// again.
					currentPage = page - 1;
					ToastUtil.show(AudioFenLeiListActivity.this, "没有更多音频了");
				}
			}
		}
		@Override
		protected void onPostExecute(List<BookEntity> books) {
			showResult(books);	
		}
	}
	
	/**
	 * 下拉动作异步线程
	 */
	class PullActionTask extends AsyncTask<Integer, Integer, Integer>{
		@Override
		protected Integer doInBackground(Integer... params) {
			// Runs on a background thread, so refreshBooks and loadNextPage are called off the UI
			// thread and start their BookListLoadTask from there.
			return runAction(params);
		}
		
		protected Integer runAction(Integer...  Integer){
			// -1 when a load task started; otherwise the indicators are stopped here. Only
			// refreshBooks reports CODE_NO_NETWORK.
			Integer result = -1;
			//判断刷新还是加载更多
			switch(Integer[0]){
				//刷新
				case AudioFenLeiListActivity.CODE_REFRESH:
					result = refreshBooks();
					break;
				case AudioFenLeiListActivity.CODE_LOAD_MORE:
					result = loadNextPage();
					break;
			}
			return result;
		}
		
		protected void showMessage(Integer message){
			// Only CODE_NO_NETWORK and CODE_SERVER_ERROR show a toast. Results of -1 and 0 show
			// nothing.
			switch(message){
				case CODE_NO_NETWORK:
					ToastUtil.show(AudioFenLeiListActivity.this, "您还没有开启网络连接哦~");
					break;
				case CODE_SERVER_ERROR:
					ToastUtil.show(AudioFenLeiListActivity.this, "服务器错误！");
					break;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// When a load task was started (-1), stopping the indicators is left to its
			// showResult.
			if(result != -1){
				listView.stopRefresh();
				listView.stopLoadMore();
			}
			showMessage(result);			
		}
	}

	//加载更多
	@Override
	public void onLoadMore() {
		// Both pull gestures go through PullActionTask, which picks its branch by the code passed
		// here.
		new PullActionTask().execute(CODE_LOAD_MORE);
	}

	//刷新
	@Override
	public void onRefresh() {
		new PullActionTask().execute(CODE_REFRESH);
	}
	/**
     * 进行刷新的方法，执行刷新动作，调用列表加载的线程
     */
    public Integer refreshBooks(){
    	// Stays -1 when a page-1 BookListLoadTask is started, so PullActionTask leaves the
    	// indicators running.
    	Integer result = -1;
    	//判断网路
    	if(NetworkUtil.isNetworkAvailable(this) == false){
    		result = CODE_NO_NETWORK;
    	}else{
    		// A null or empty class id starts no load and returns 0, which stops the indicators.
    		String classId = classId();
    		//如果这个分类信息不为空并且可以找到这个分类，则直接通过获得的id进行数据加载
    		if(classId != null && !classId.equals("")){
    			// The id string must be numeric, or Integer.parseInt throws NumberFormatException.
    			new BookListLoadTask(1).execute(Integer.parseInt(classId));
    		}else{
    			result = 0;
    		}
    	}
    	return result;
    }
	
    /**
     * 进行加载更多，执行加载更多动作，调用列表加载的线程
     */
    public Integer loadNextPage() {
    	//进行网络的判断
    	if(NetworkUtil.isNetworkAvailable(this) == true){
	    	 //当前页码自动加1
			currentPage ++;
	    	 //直接通过获得的id进行数据的加载
			String classId = classId();
    		// Being offline or having an empty id returns 0, which stops the indicators with no
    		// toast. currentPage has already been raised only when the network check passed.
    		if(classId != null && !classId.equals("")){
    			new BookListLoadTask(currentPage).execute(Integer.parseInt(classId));
    			return -1;
    		}
    	 }
         return 0;
     }

    /** The class id of the AudioFile or Catalog that opened the screen. */
    private String classId() {
    	// categoryInfo takes precedence when set; otherwise specialInfo must be set.
    	return categoryInfo != null ? categoryInfo.getId() : specialInfo.getId();
    }
    
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the same slide animation as the title's back button, and the event
		// still goes on to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//结束该页面
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 构建展示封面URL
	 */
	private String buildUrl(String suffix){
		// Any netstatus other than "2", including none, uses DNU_URL. For example, a suffix of
		// a.jpg under "1" gives DNU_URL + "a.jpg".
		String url = null;
		if(preferences.getString("netstatus", "").equals("1")){
			url = UrlConfig.DNU_URL + suffix;
		}
		else if(preferences.getString("netstatus", "").equals("2")){
			url =  UrlConfig.DNU_URL_DOMAIN + suffix;
		}else{
			url = UrlConfig.DNU_URL + suffix;
		}
		return url;
	}
	
}
