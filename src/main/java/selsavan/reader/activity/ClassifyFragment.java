/*
 * Shows book channels from a server in a pull-to-refresh grid and opens a channel's book list on
 * tap. onActivityCreated reads the "selsavan_off" preferences, attaches an adapter over the
 * channels list and starts a ChannelLoadTask. Pulling down or up clears the list and starts
 * another task when the device is connected. Each task shows a progress dialog and posts a
 * CHANNEL_LIST request off the main thread. It parses the reply into StatusEntry items, then on
 * the main thread copies them into channels, hands them to the adapter and ends the refresh.
 */
package selsavan.reader.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.adapter.ClassifyAdapter;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.download.DownloadManager;
import selsavan.reader.download.DownloadService;
import selsavan.reader.entity.StatusEntry;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.view.CommonLoadingView;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ClassifyFragment extends Fragment {

	/**
	 * The adapter's list. Each refresh clears it before reloading, and ChannelLoadTask copies the
	 * channels it loaded into it on the main thread.
	 */
	private List<StatusEntry> channels = new ArrayList<StatusEntry>();
	private ClassifyAdapter channelAdapter;
	/**
	 * Pull-to-refresh wrapper around the grid; every load path, including the offline branches of
	 * the listeners, must call onRefreshComplete or the header stays in its refreshing state.
	 */
	private PullToRefreshGridView classifyList;
	private DownloadManager downloadManager;
	// 最近一次加载的进度框，离开界面时关闭
	private ProgressDialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fView = inflater.inflate(R.layout.classify_layout, container,
				false);

		return fView;
	}

	/**
	 * Read by ChannelLoadTask for the "pmac" and "netstatus" keys. It is set in onActivityCreated
	 * before the first task starts, so the background load never sees it unset.
	 */
	private SharedPreferences prefs;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		prefs = this.getActivity().getSharedPreferences(
				"selsavan_off", Context.MODE_PRIVATE);
		classifyList = (PullToRefreshGridView) getActivity().findViewById(
				R.id.classify_list);
		classifyList.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
		channelAdapter = new ClassifyAdapter(getActivity(), channels);
		// The task starts before the adapter is attached. onPostExecute is posted to the main
		// thread, which is still running this method, so the adapter is in place before results
		// arrive.
		new ChannelLoadTask().execute("");
		classifyList.setAdapter(channelAdapter);
		classifyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int index, long id) {
				// The click position indexes channels directly, the same list object the adapter
				// was built over.
				StatusEntry status = channels.get(index);
				if (status.getLevel() > 0) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ClassifyEachAcitivity.class);
					intent.putExtra("cType", status.getCode());
					intent.putExtra("cName", status.getMessage());
					intent.putExtra("cNum", status.getLevel());
					startActivity(intent);
				} else {
					ToastUtil.show(getActivity(), "[" + status.getMessage()
							+ "] 分类下暂无图书哦~");
				}

			}

		});
		classifyList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						Log.e("TAG", "onPullDownToRefresh");
						// The pull header's last-updated label shows the current date and time in
						// abbreviated form.
						String label = DateUtils.formatDateTime(getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						// The list is cleared and the adapter notified before the new task runs,
						// so the grid empties while loading. Without a connection no task starts,
						// so the refresh has to be completed here.
						if (NetworkUtil.isConnected(getActivity())) {
							channels.clear();
							channelAdapter.notifyDataSetChanged();
							new ChannelLoadTask().execute("");
						} else {
							classifyList.onRefreshComplete();
							ToastUtil.show(getActivity(), "您没有连接正确的网络哦~");
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Same as a pull down, except the last-updated label is left unchanged.
						Log.e("TAG", "onPullUpToRefresh");
						if (NetworkUtil.isConnected(getActivity())) {
							channels.clear();
							channelAdapter.notifyDataSetChanged();
							new ChannelLoadTask().execute("");
						} else {
							classifyList.onRefreshComplete();
							ToastUtil.show(getActivity(), "您没有连接正确的网络哦~");
						}

					}

				});

	}

	/**
	 * networkError is written in doInBackground and read in onPostExecute; AsyncTask orders these
	 * two steps, so no extra locking is used. progressDialog belongs to this run only.
	 */
	private class ChannelLoadTask extends AsyncTask<String, Void, List<StatusEntry>> {

		private JSONArray channelArray;
		private ProgressDialog progressDialog;
		boolean networkError = false;
		@Override
		protected List<StatusEntry> doInBackground(String... params) {

			return loadChannels(params);
		}

		@Override
		protected void onPostExecute(List<StatusEntry> result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(getActivity());
			// Also stored on the fragment so onDestroy can dismiss the newest dialog if the
			// fragment goes away mid-load.
			loadingDialog = progressDialog;
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			progressDialog.setContentView(new CommonLoadingView(getActivity(),
					"正在努力加载..."));
			progressDialog.setIndeterminate(false);
			// Back can close the dialog early; the task keeps running, and showResult cancels the
			// dialog again.
			progressDialog.setCancelable(true);
		}

		protected List<StatusEntry> loadChannels(String... params) {
			// filled off the main thread, so the adapter's list is left alone until showResult
			List<StatusEntry> loaded = new ArrayList<StatusEntry>();

			try {
				String postResult = null;
				String MAC = prefs.getString("pmac", "");
				String netStatus = prefs.getString("netstatus", "");
				// "0" skips the request and counts as a network error. "1" selects URL_BOOK and
				// "2" selects DOMAIN_URL_BOOK. Any other value leaves url null.
				if (!netStatus.equals("0")) {
					String url = null;
					if (prefs.getString("netstatus", "").equals("1")) {
						url = UrlConfig.URL_BOOK;
					} else if (prefs.getString("netstatus", "").equals("2")) {
						url = UrlConfig.DOMAIN_URL_BOOK;
					}
					try {
						// Asks for the first page of at most 100 channels, sending the stored MAC
						// inside the JSON body.
						postResult = HttpClient2
								.post(url,
										"{\"head\":{\"method\":\"CHANNEL_LIST\"},\"body\":{\"pageSize\":100,"
												+ "\"currentPage\":1,\"mac\":\""
												+ MAC + "\"}}");
					} catch (Exception e) {
						// Only a hostname lookup failure is flagged as a network error. Other
						// failures leave postResult null, so the parse below throws into the outer
						// catch and the channels loaded so far are returned.
						String s = e.getMessage();
						int i = s.indexOf("No address associated with hostname");
						if(i>=0){
							networkError = true;
						}
					}

					// The reply must hold a "channelList" array whose objects carry id, name,
					// bookCn and coverUrl. A missing key throws into the outer catch, which keeps
					// the entries parsed before it.
					JSONObject postResultJson = new JSONObject(postResult);
					channelArray = postResultJson.getJSONArray("channelList");
					// For example, a channelList of three objects yields three StatusEntry items
					// in server order.
					for (int i = 0; i < channelArray.length(); i++) {
						loaded.add(new StatusEntry(channelArray
								.getJSONObject(i).getInt("id"), channelArray
								.getJSONObject(i).getString("name"),
								channelArray.getJSONObject(i).getInt("bookCn"),
								channelArray.getJSONObject(i)
										.getString("coverUrl")));
					}
				} else {
					networkError = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return loaded;
		}

		protected void showResult(List<StatusEntry> channels) {
			 // Dismissed first so the dialog closes on every outcome; a fragment that has left its
			 // activity shows nothing more.
			 progressDialog.cancel();
			if (getActivity() == null) {
				return;
			}
			// A network error takes precedence over any loaded channels and leaves the current
			// list as it is.
			if(networkError){
				classifyList.onRefreshComplete();
				ToastUtil.show(getActivity(), "您没有连接正确的网络哦~");
			}else{
				// An empty result, from a failed parse or an empty channelList, keeps the old list
				// and shows the no-categories toast.
				if (channels != null && channels.size() > 0) {
					// The field is refilled rather than reassigned, so onItemClick keeps reading
					// the same list object.
					ClassifyFragment.this.channels.clear();
					ClassifyFragment.this.channels.addAll(channels);
					channelAdapter.setItems(ClassifyFragment.this.channels);
					classifyList.onRefreshComplete();
				} else {
					classifyList.onRefreshComplete();
					ToastUtil.show(getActivity(), "暂时没有图书分类哦~");
				}	
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// 获取下载线程管理器
		downloadManager = DownloadService.getDownloadManager(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the newest dialog is dismissed here; each earlier task cancelled its own dialog in
		// showResult.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	
}
