/*
 * Loads a recommended book list through a UrlLoader and shows it on a BookListView. loadRecommend
 * shows the spinner and sends the request; the callback then reports an error for an empty reply
 * or parses it, and hides the spinner either way.
 */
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
		List<BookInfo> recommendList = new ArrayList<BookInfo>();
		try {
			JSONObject reply = new JSONObject(response);
			JSONArray recommendArray = reply.getJSONArray("recommendList");
			int length = recommendArray.length();
			for(int i=0; i<length; i++) {
				JSONObject bookJson = recommendArray.getJSONObject(i);
				BookInfo book = new BookInfo(bookJson);
				recommendList.add(book);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Reached even when parsing fails, so the view gets the books parsed before the failure,
		// or an empty list if the reply was not JSON or had no recommendList.
		view.showBooks(recommendList);
	}
}
