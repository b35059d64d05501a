package selsavan.reader.presenter;

import java.util.ArrayList;
import java.util.List;

import selsavan.reader.callback2.BookListView;
import selsavan.reader.entity.BookInfo;
import selsavan.reader.loader.StringLoadListener;
import selsavan.reader.loader.UrlLoader;
import selsavan.reader.net.UrlLoaderImpl;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendPresenter {
	
	private BookListView view;
	private UrlLoader model;
	
	public RecommendPresenter(BookListView view) {
		this.view = view;
		this.model = new UrlLoaderImpl();
	}
	
	public void loadRecommend(String... params) {
		view.showLoading();
		model.request(new StringLoadListener() {

			@Override
			public void onResult(String response) {
				if(view != null) {
					// a failed request delivers an empty string
					if(response == null || response.length() == 0) {
						view.showError("加载失败，请检查网络是否正确~");
					} else {
						parseRecommend(response);
					}
					view.hideLoading();
				}
			}

			@Override
			public void onStart() {
			}
			
		}, params);
	}
	
	private void parseRecommend(String response) {
		List<BookInfo> recommend_list = new ArrayList<BookInfo>();
		try {
			JSONObject jo = new JSONObject(response);
			JSONArray ja = jo.getJSONArray("recommendList");
			int length = ja.length();
			for(int i=0; i<length; i++) {
				JSONObject j = ja.getJSONObject(i);
				BookInfo book = new BookInfo(j);
				recommend_list.add(book);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		view.showBooks(recommend_list);
	}
}
