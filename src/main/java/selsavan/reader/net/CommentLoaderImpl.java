/*
 * Loads comments for one item over HTTP in the background. setParams must run before load, because
 * the task reads url, srcType, wxId and srcCode when it executes, and each load call starts a new
 * AsyncTask. The task posts a JSON request through HttpClient2 and converts each element of the
 * reply's commentList into a CommentRecord. It then hands the list to the listener's onSuccess on
 * the UI thread.
 */
package selsavan.reader.net;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.entity.CommentRecord;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.loader.CommentLoadListener;
import selsavan.reader.loader.CommentLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentLoaderImpl implements CommentLoader {
	private String url ;
	private int srcType ;
	private String wxId ;
	private String srcCode ;
	
	public void setParams(String url, int srcType, String wxId, String srcCode) {
		this.url = url;
		this.srcType = srcType;
		this.wxId = wxId;
		this.srcCode = srcCode;
	}
	
	@Override
	public void load(CommentLoadListener listener) {
		new CommentFetchTask( listener ).execute(new String[0]);
	}

	private class CommentFetchTask extends AsyncTask<String, Void, List<CommentRecord>> {

		private CommentLoadListener listener;

		public CommentFetchTask( CommentLoadListener listener ) {
			this.listener = listener;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<CommentRecord> doInBackground(String... params) {
			return fetch(params);
		}

		protected List<CommentRecord> fetch(String... params) {
			List<CommentRecord> recordList = new ArrayList<CommentRecord>();
			try {
				// Asks for page 1 with up to 100 comments. With wxId "w1", srcType 2 and srcCode
				// "c9" the body ends "wxId":"w1","srcType":2,"srcCode":"c9"}}, with srcType
				// unquoted as a number.
				String jsonReq = "{\"head\":{\"method\":\"APP_FIND_COMMENT\"},\"body\":{\"pageSize\":100,\"currentPage\":1,"
						+ "\"mac\":\""
						+ MbookReaderApplication.macAddress
						+ "\",\"wxId\":\""
						+ wxId
						+ "\",\"srcType\":"
						+ srcType
						+ ",\"srcCode\":\"" + srcCode + "\"}}";
				
				String response = HttpClient2.post(url, jsonReq);
				JSONObject jsonWrapper = new JSONObject(response);
				int resultCode = jsonWrapper.optInt("resultCode");
				// Any failure, such as a missing commentList key, is caught, so the listener
				// receives an empty list or the records parsed before the error.
				JSONArray jsonArray = jsonWrapper.getJSONArray("commentList");
				
				int commentCount = jsonArray.length();
	
				if (commentCount > 0) {
					for (int i = 0; i < commentCount; i++) {
						JSONObject everyJsonObj = jsonArray
								.getJSONObject(i);
						recordList.add(new CommentRecord(everyJsonObj, srcType ));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return recordList;
		}

		@Override
		protected void onPostExecute(List<CommentRecord> result) {
			deliver(result);
		}

		protected void deliver(List<CommentRecord> result) {
			listener.onSuccess(result);
		}
	}
}
