/*
 * Shows a pull-to-refresh list of recommended books, each of which opens its detail screen when
 * tapped. loadRecommendList checks connectivity and the "netstatus" preference, picks the book
 * URL, and passes a RECOMMEND_LIST request carrying the device MAC and the "isLogin" value to
 * RecommendPresenter. The presenter reports back through the BookListView methods showLoading,
 * hideLoading, showBooks and showError. RecommendAdapter holds the current list and binds each
 * book's name, author, summary and cover.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.R;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.callback2.BookListView;
import selsavan.reader.entity.BookInfo;
import selsavan.reader.presenter.RecommendPresenter;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.util.ImageUtils;
import selsavan.reader.view.CommonLoadingView;

public class RecommendActivity extends BaseActivity implements BookListView {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private RecommendAdapter adapter;
    private RecommendPresenter presenter;
    private ProgressDialog loadingDialog;
    /**
     * Holds the "selsavan_off" preferences, which supply "netstatus" and "isLogin" for each
     * request.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);
        preferences = getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.recommend_swiperefresh);
        recyclerView = (RecyclerView) findViewById(R.id.recommend_recycler);

        // The views are set up before the presenter is created and the first load starts, so the
        // adapter exists before any results arrive.
        setupViews();

        presenter = new RecommendPresenter(this);
        loadRecommendList();
    }

    private void setupViews() {
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light
        );
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRecommendList();
            }
        });
        // 列表未滚动到顶部时禁用下拉刷新
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // An empty list counts as top 0. A first child whose top is -40 disables refresh,
                // and a top of 0 or more enables it.
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getTop();
                swipeRefresh.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RecommendAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void loadRecommendList() {
        String netstatus = this.preferences.getString("netstatus", "") ;
        // When offline, or when netstatus is "0" or unset, nothing is requested. hideLoading also
        // stops a pull-to-refresh spinner that is already running.
        if(!NetworkUtil.isOnline(this) || (netstatus.equals("0") || netstatus.equals(""))) {
            ToastUtil.show(this, "您没有连接正确的网络哦~") ;
            hideLoading() ;
            return ;
        }
        String url = "" ;
        // Only "1" and "2" pick a URL. Any other value leaves url as the empty string, which is
        // still passed to the presenter.
        if(netstatus.equals("1"))
			url = UrlConfig.URL_BOOK;
		else if(netstatus.equals("2"))
			url = UrlConfig.DOMAIN_URL_BOOK;
        String isLogin = this.preferences.getString("isLogin", "");
        // The request asks for page 1 with 30 books. The stored "isLogin" value is sent as wxId,
        // or an empty string if it has none.
        String requestData = "{\"head\":{\"method\":\"RECOMMEND_LIST\"},\"body\":{\"mac\":\"" + MbookReaderApplication.macAddress + "\",\"pageSize\":30," +
                "\"currentPage\":1,\"wxId\":\"" + isLogin + "\"}}";
        presenter.loadRecommend(url, requestData);
    }

    @Override
    public void showLoading() {
        // Each call creates a new dialog. hideLoading cancels only the one most recently stored in
        // this field.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        loadingDialog.setContentView(new CommonLoadingView(RecommendActivity.this, "正在努力加载..."));
        loadingDialog.setIndeterminate(false);
        loadingDialog.setCancelable(true);
    }

    @Override
    public void hideLoading() {
        if(loadingDialog != null)
            loadingDialog.cancel();

        // The same method ends both the dialog and the swipe spinner, whichever of the two started
        // the load.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void showBooks(List<BookInfo> books) {
        // For a null or empty result, an empty-text toast is shown and the adapter keeps the books
        // it already had.
        if (books == null || books.isEmpty()) {
            showError("");
            return;
        }
        adapter.setBooks(books);
    }

    @Override
    public void showError(String error) {
        ToastUtil.show(this, error);
    }

    class RecommendAdapter extends RecyclerView.Adapter<RecommendAdapter.BookViewHolder> {

        private List<BookInfo> books = new ArrayList<>();

        @Override
        public RecommendAdapter.BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return buildViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecommendAdapter.BookViewHolder holder, int position) {
            bindBook(holder, position);
        }

        public void setBooks(List<BookInfo> books) {
            // The given list is kept as is rather than copied, and the whole list is redrawn.
            this.books = books;
            notifyDataSetChanged();
        }

        public BookViewHolder buildViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gridview_item, parent, false);
            final BookViewHolder bookViewHolder = new BookViewHolder(convertView);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the row is clicked, not when it is bound, so the
                    // book opened matches the row's current place in the list.
                    BookDetailActivity.launch(RecommendActivity.this, books.get(bookViewHolder.getAdapterPosition()), "0");
                }
            });
            return bookViewHolder;
        }

        public void bindBook(BookViewHolder holder, int i) {
            BookInfo book = books.get(i);
            holder.bookName.setText(book.getBookName());  //设置信息
            String introduction = book.getSummary();
            // A null, empty or literal "null" summary shows a placeholder.
            if (introduction == null || introduction.equals("") || introduction.equals("null")) {
                holder.description.setText("暂无简介。");
            } else {
                // Line breaks are turned into newlines, and the text is indented with two tabs and
                // a space, so "A<br/>B" becomes "\t\t A\nB".
                if (introduction.indexOf("<br/>") >= 0) {
                    introduction = introduction.replaceAll("<br/>", "\n");
                }
                String text = "\t\t " + introduction;
                holder.description.setText(text);
            }
            holder.authorName.setText(book.getAuthor());
            // The cover is loaded from the book's URL straight into the row's ImageView.
            ImageUtils.loadImage(RecommendActivity.this, book.getCoverUrl(), holder.cover);
            //设置条目背景
            holder.itemView.setBackgroundResource(R.drawable.item);
        }

        @Override
        public int getItemCount() {
            return books.size();
        }

        class BookViewHolder extends RecyclerView.ViewHolder {

            TextView bookName, authorName, description;
            ImageView cover;

            /**
             * The four child views are looked up once per holder and reused each time the row is
             * bound.
             */
            public BookViewHolder(View convertView) {
                super(convertView);
                bookName = (TextView) convertView.findViewById(R.id.book_Name);
                authorName = (TextView) convertView.findViewById(R.id.book_authorName);
                description = (TextView) convertView.findViewById(R.id.book_description);
                cover = (ImageView) convertView.findViewById(R.id.book_picture);
            }
        }
    }

}
