/*
 * Loads the comments for one source and hands them to the view, choosing the server from the
 * "netstatus" preference. Status "0" skips the network and shows a null list; "1" and "2" pick one
 * of two comment URLs, and the stored "isLogin" value goes along with the request.
 */
package selsavan.reader.presenter;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import selsavan.reader.callback2.CommentListView;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.entity.CommentRecord;
import selsavan.reader.loader.CommentLoadListener;
import selsavan.reader.net.CommentLoaderImpl;

public class CommentListPresenter {

	private CommentListView view;
	private CommentLoaderImpl model;
	private SharedPreferences prefs;
	
	public CommentListPresenter(CommentListView view, SharedPreferences prefs) {
		this.view = view;
		this.model = new CommentLoaderImpl();
		this.prefs = prefs;
	}
	
	public void loadComments(final int srcType, String srcCode) {
		view.showLoading();
		final String prefNetStatus = prefs.getString("netstatus", "");
		if(prefNetStatus.equals("0")) {
			view.setResultList(null);
			view.hideLoading();
		}else {
			// Any other status, an unset one included, leaves the url empty.
			String url = "";
			if(prefNetStatus.equals("1")) {
				url = UrlConfig.URL_COMMENT;
			}else if(prefNetStatus.equals("2")) {
				url = UrlConfig.DOMAIN_URL_COMMENT;
			}
			String prefLogin = prefs.getString("isLogin", "");
			model.setParams(url, srcType, prefLogin, srcCode);
			model.load(new CommentLoadListener() {
				
				@Override
				public void onSuccess(List<CommentRecord> result) {
					view.setResultList(result);
					view.hideLoading();
				}

				@Override
				public void onStart() {
					// onStart sets an empty, non-null list, unlike status "0", which passes null.
					view.setResultList(new ArrayList<CommentRecord>());
					view.hideLoading();
				}
			});
		}
	}
	
}
