/*
 * Posts a body to a URL on an AsyncTask and passes the raw reply text to the listener's onResult
 * on the UI thread. request's params must hold the URL first and the body second.
 */
package selsavan.reader.net;

import android.os.AsyncTask;

import selsavan.reader.net2.HttpClient2;
import selsavan.reader.loader.StringLoadListener;
import selsavan.reader.loader.UrlLoader;

public class UrlLoaderImpl implements UrlLoader {

	@Override
	public void request(StringLoadListener listener, String... params) {
		new UrlFetchTask(listener).execute(params);
	}

	private class UrlFetchTask extends AsyncTask<String, Void, String> {
		private StringLoadListener callback;

		public UrlFetchTask(StringLoadListener callback) {
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			return fetch(params);
		}

		protected String fetch(String... params) {
			String result = "";
			try {
				// Any exception, including one from fewer than two params, leaves result as the
				// empty string that is delivered.
				result = HttpClient2.post( params[0], params[1] );
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			deliver(result);
		}

		protected void deliver(String out) {
			callback.onResult(out);
		}
	}

}
