/*
 * Lists the audio books of one category, which is passed in the intent as either an AudioFile or a
 * Catalog, and pages through them from the server ten at a time. Pull-to-refresh and load-more on
 * the XListView start an ActionTask. That task checks connectivity and resolves the category id,
 * then starts a PageLoadTask, which posts a JSON request and parses the reply into BookEntity
 * items. The page task then either replaces the adapter's rows (page one) or appends to them.
 * pageNumber is shared state: load-more raises it before requesting, and a failed or empty later
 * page lowers it again so the same page is asked for next time.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.adapter.BookListAdapter;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.config.Constants;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.entity.AudioFile;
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
 * 本类为接受传递过来的类别id显示同类别下的所有图书
 * @title BookFenLeiListActivity.java
 * @package selsavan.reader.activity 
 */
public class BookFenLeiListActivity extends  BaseActivity implements me.maxwin.view.IXListViewLoadMore, me.maxwin.view.IXListViewRefreshListener {

	
	private final int requestCode = 41;
    private TitleView titleView;
	private AudioFile category;
    private Catalog subCategory;
    private XListView listView;
    private BookListAdapter adapter;
    private List<BookEntity> books = new ArrayList<BookEntity>();
    private JSONArray bookArray;
    private boolean firstLoad = true;
    private int refreshKey = 200;
    /**
     * Page most recently requested; reset to 1 whenever the first page loads with results.
     */
    private int pageNumber = 1;
    private SharedPreferences preferences;
	/**
	 * Action codes passed to ActionTask and result codes it hands to handleResult; -1 and 0 are
	 * used alongside these as "page load started" and "nothing to do".
	 */
	private static final int LOAD_NEXT_ACTION = 272;
	private static final int LOAD_FIRST_ACTION = 273;
	private static final int NO_NETWORK_CODE = 274;
	private static final int SERVER_ERROR_CODE = 275;
	
	@Override 
    protected void onSaveInstanceState(Bundle outState) { 
        super.onSaveInstanceState(outState); 
        outState.putLong("id", 1234567890L); 
    }  
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.book_city_fenlei_list);//指定布局文件
		preferences = getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);
		
		listView = (XListView) findViewById(R.id.book_city_fenlei_booklist);
		titleView = (TitleView) findViewById(R.id.book_city_fenlei_title);
		
		titleView.setTitleViewBackBtnClickListener(new TitleView.BackClickListener() {

            @Override
            public void onBackClick(View view) {
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
            }
        });
        titleView.setTitleViewClickListener(new TitleView.TitleClickListener() {
			
			@Override
			public void onRightClick(View view) {
				Intent intent = new Intent();
				intent.setClass(BookFenLeiListActivity.this, PlayerActivity.class);
				startActivityForResult(intent,requestCode);
			}
			
			@Override
			public void onSearchClick(View view) {
			}
		});
        // The extra decides which of category or subCategory is set; categoryId() later needs one
        // of them to be non-null, and category wins if both were.
        Intent intent = getIntent();
        Object m = intent.getSerializableExtra("book_class_info");
        if(m instanceof AudioFile){
        	category = (AudioFile)m;
        	titleView.setTitleName(category.getName());
        }
        if(m instanceof Catalog){
        	subCategory = (Catalog)m;
        	titleView.setTitleName(subCategory.getTitle());
        }
        adapter = new BookListAdapter(BookFenLeiListActivity.this ,books);
        listView.setAdapter(adapter);

        // 设置可刷新可加载模式
        listView.setPullRefreshEnable(this);
        listView.setPullLoadEnable(this);

        // 显示刷新时间
        listView.setRefreshTime(RefreshTimeUtil.getRefreshTime(this,
                refreshKey));
		
		// 请求网络数据，下拉刷新
		if (firstLoad) {
			// The first refresh is posted 500 ms later rather than started inside onCreate.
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
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is offset by one, so position 1 opens books[0].
				if (NetworkUtil.isConnected(BookFenLeiListActivity.this)) {
					Intent intent = new Intent();
					Bundle b = new Bundle();
					b.putSerializable("book_info", books.get(position - 1));
					b.putString("catalog", categoryId());
					intent.putExtras(b);
					intent.setClass(BookFenLeiListActivity.this,
							AudioDetailActivity.class);
					startActivity(intent);
				} else {
					ToastUtil.show(BookFenLeiListActivity.this, "没有网络连接！");
				}
			}
		});
	}

	@Override
	public void onLoadMore() {
		new ActionTask().execute(LOAD_NEXT_ACTION);
	}

	@Override
	public void onRefresh() {
		new ActionTask().execute(LOAD_FIRST_ACTION);
	}
	class ActionTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			return runAction(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// no page load started: stop the indicators here
			if (result != -1) {
				listView.stopRefresh();
				listView.stopLoadMore();
			}
			handleResult(result);
		}
		
		/**
		 * -1 when a page load started; only the first-page load reports NO_NETWORK_CODE.
		 */
		protected Integer runAction(Integer... actions) {
			switch (actions[0]) {
			case LOAD_FIRST_ACTION:
				return loadFirstPage();

			case LOAD_NEXT_ACTION:
				return loadNextPage();
			default:
				break;
			}
			return -1;
		}
		protected void handleResult(Integer result) {
			switch (result) {
			case NO_NETWORK_CODE:
				ToastUtil.show(BookFenLeiListActivity.this, "您还没有开启网络连接哦~");
				break;
			case SERVER_ERROR_CODE:
				ToastUtil.show(BookFenLeiListActivity.this, "服务器错误！");
				break;
			default:
				break;
			}
		}
		
	}
	/**
	 * Returns NO_NETWORK_CODE when offline, -1 when a request started, 0 otherwise. A null
	 * or empty category id starts no request; the id must parse as an int.
	 */
	public Integer loadFirstPage() {
		if (NetworkUtil.isConnected(this)) {
			String catalog = categoryId();
			if (catalog != null && !catalog.equals("")) {
				new PageLoadTask(1).execute(Integer.parseInt(catalog));
				return -1;
			}
		} else {
			return NO_NETWORK_CODE;
		}
		return 0;
	}

	public Integer loadNextPage() {
		if (NetworkUtil.isConnected(this)) {
			// The page number is raised before the request; showPage lowers it again if the page
			// fails or comes back empty. For example, pageNumber 3 becomes 4, an empty reply sets
			// it back to 3, and the next load-more asks for page 4 again.
			pageNumber++;
			String catalog = categoryId();
			if (catalog != null && !catalog.equals("")) {
				new PageLoadTask(pageNumber).execute(Integer.parseInt(catalog));
				return -1;
			}
		}
		// Offline load-more returns 0, so the indicators are stopped without a toast.
		return 0;
	}

	/** The id of the AudioFile or Catalog that opened the screen. */
	private String categoryId() {
		return category != null ? category.getId() : subCategory.getId();
	}
	
	private class PageLoadTask extends AsyncTask<Integer, Boolean, List<BookEntity>> {

		private int page;
		/**
		 * Separate from the activity's books list; this holds only the current page's results.
		 */
		private List<BookEntity> books;
		private int classId;
		/**
		 * Set when the saved net status is "0" or the host name cannot be resolved; showPage then
		 * toasts instead of touching the list.
		 */
		boolean noNetwork = false;

		PageLoadTask(int page) {
			this.page = page;
		}

		@Override
		protected List<BookEntity> doInBackground(Integer... params) {
			return loadPage(params);
		}

		@Override
		protected void onPostExecute(List<BookEntity> result) {
			showPage(result);
		}
		
		protected List<BookEntity> loadPage(Integer... params) {
			try {
				// The saved "netstatus" value picks the server: "1" uses URL_AUDIO and "2" uses
				// DOMAIN_URL_AUDIO.
				if (!(preferences.getString("netstatus", "").equals("0"))) {
					String url = null;
					if (preferences.getString("netstatus", "").equals("1")) {
						url = UrlConfig.URL_AUDIO;
					} else if (preferences.getString("netstatus", "").equals("2")) {
						url = UrlConfig.DOMAIN_URL_AUDIO;
					}
					classId = params[0];
					books = new ArrayList<BookEntity>();
					String data = null;
					try {
						// For classId 5 and page 2 the body is
						// {"classIdNo":5,"pageSize":10,"currentPage":2}, with the method name in
						// the head.
						String params1="{\"head\":{\"method\":\"AUDIO_LIST_BY_CHANNEL\"},\"body\":{\"classIdNo\":"+classId+
								",\"pageSize\":10,\"currentPage\":"+page+"}}";
						data = HttpClient2.post(url,params1);
					} catch (Exception e) {
						if (e.getMessage().indexOf("No address associated with hostname") >= 0) {
							noNetwork = true;
						}
					}
					// If the post failed, data is still null and parsing throws. The outer catch
					// then returns the empty list created above, which showPage treats as an empty
					// page.
					JSONObject jsonObject = new JSONObject(data);
					JSONObject des = jsonObject.getJSONObject("description");
					bookArray = des.getJSONArray("bookList");
					int size = bookArray.length();
					for (int i = 0; i < size; i++) {
						// Each bookList entry must carry all five fields; a missing one throws and
						// ends the loop, and the books parsed so far are returned.
						books.add(new BookEntity(bookArray.getJSONObject(i).getString("bidNo"), bookArray.getJSONObject(i).getString("bnameCode"),
								bookArray.getJSONObject(i).getString("bauthorNameCode"), bookArray.getJSONObject(i).getString("bsimpleDescrCode"), buildUrl(bookArray.getJSONObject(i).getString("bimageCode"))));
					}
				}else{
					noNetwork = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return books;
		}

		protected void showPage(List<BookEntity> result) {
			listView.setRefreshTime(RefreshTimeUtil.getRefreshTime(BookFenLeiListActivity.this, refreshKey));
			listView.stopRefresh();
			listView.stopLoadMore();
			if(noNetwork){
				// the failed page is asked again by the next load-more
				if (page > 1) pageNumber = page - 1;
				ToastUtil.show(BookFenLeiListActivity.this, "您没有连接正确的网络哦~");
			}else {
				if(result!=null&&result.size()>0){
					// 第一页时替换列表并记录刷新时间，否则追加
					if (page == Constants.FIRST_PAGE) {
						pageNumber = 1;
						adapter.replaceBooks(result);
						RefreshTimeUtil.saveRefreshTime(BookFenLeiListActivity.this, refreshKey);
					} else {
						adapter.addBooks(result);
					}
				}else{
					if(page==Constants.FIRST_PAGE){
						ToastUtil.show(BookFenLeiListActivity.this, "此分类下暂时没有音频哦~");
					}else {
						// An empty later page means the end of the list, so the counter goes back
						// to the last page that had results.
						pageNumber = page - 1;
						ToastUtil.show(BookFenLeiListActivity.this, "没有更多音频了");
					}
				}
			}
		}

	}
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds the cover image URL from the image code. Net status "2" uses DNU_URL_DOMAIN; any
	 * other value, including none, uses DNU_URL.
	 */
	private String buildUrl(String book) {
		String url = "";
		if(preferences.getString("netstatus", "").equals("1")){
			url = UrlConfig.DNU_URL + book;
		}else if(preferences.getString("netstatus", "").equals("2")){
			 url = UrlConfig.DNU_URL_DOMAIN + book;
		}else{
			url = UrlConfig.DNU_URL + book;
		}
		return url;
	}
}
