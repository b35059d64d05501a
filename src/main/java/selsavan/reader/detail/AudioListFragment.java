/*
 * Lists the audio chapters of one book and lets the user open the player or the chapter download
 * screen. After the activity is created, AudioSetLoadTask fetches the chapter list on a worker
 * thread, choosing the server from the "netstatus" preference, and then passes the result to the
 * adapter, the owning activity and the download label on the main thread. The adapter is static
 * and shared with the static adapterHandler, so code outside the fragment can move the selected
 * row by sending a message. A row tap reports its position to the activity's handler before
 * PlayerActivity starts.
 */
package selsavan.reader.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.activity.AudioDetailActivity;
import selsavan.reader.activity.ChapterDownloadActivity;
import selsavan.reader.activity.PlayerActivity;
import selsavan.reader.adapter.AudioChapterAdapter;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.db.BookRepository;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.entity.ChapterInfo;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.player.Player;
import selsavan.reader.util.AppConstants;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.PlayerBroadcast;
import selsavan.reader.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class AudioListFragment extends Fragment {

	private String className = getClass().getName();
	private TextView downloadText;
	private List<ChapterInfo> chapters = new ArrayList<>();
	ListView audioListView;
	@SuppressWarnings("unused")
	private ImageView coverImage;
	@SuppressWarnings("unused")
	private ImageView playImage;
	private static ListView listView;
	/**
	 * Every new view replaces this shared adapter, so adapterHandler and onDestroy act on the most
	 * recently created one.
	 */
	public static AudioChapterAdapter adapter;
	private RelativeLayout listButton, tabLayout;
	private AudioDetailActivity activity;
	private BookEntity book;
	private String catalog;
	private Handler handler;
	private JSONArray audioList;
	private SharedPreferences prefs;
	private int requestCode = 129;

	
	/**
	 * A message with what 1 makes row arg1 the selected row and redraws the list; for example,
	 * what 1 with arg1 4 selects row 4. Other codes are ignored, and so are messages that arrive
	 * before any adapter exists.
	 */
	public static Handler adapterHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (msg.what==1) {
				if (adapter!=null) {
					adapter.setSelectedPosition(msg.arg1);
					adapter.notifyDataSetChanged();
				}
				
			}
		}
		
	};
	
	public static Handler getHandler(){
		return adapterHandler;
	}
	
	/**
	 * The collaborators come in through the constructor. The handler receives row-tap messages,
	 * and the catalog is forwarded to the download and player screens.
	 */
	public AudioListFragment(AudioDetailActivity activity, Handler handler,
			BookEntity book, String catalog) {
		super();
		this.handler = handler;
		this.activity = activity;
		this.book = book;
		this.catalog = catalog;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bookdetail_liebiao_fragment,
				container, false);
		// The "netstatus" value in this preferences file decides which server is used, both in the
		// loader and in buildAudioUrl.
		prefs = getActivity().getSharedPreferences("selsavan_off",
				Context.MODE_PRIVATE);
		AppConstants.updateChecked = true;

		listView = (ListView) view.findViewById(R.id.set_list);
		listButton = (RelativeLayout) view.findViewById(R.id.liebiao_lay);
		downloadText = (TextView) view
				.findViewById(R.id.bookdetail_liebiao_down);
		listView.setOnItemClickListener(new AudioItemClickListener());
		listButton.setOnClickListener(listClickListener);
		// When the player's current book has this book's id, the adapter also receives
		// AppConstants.defaultIndex; otherwise it is built without it.
		if (Player.binder.getBook()!=null&&book.getIdNo().equals(Player.binder.getBook().getIdNo())) {
			adapter = new AudioChapterAdapter(activity, chapters, book,handler, AppConstants.defaultIndex);
		}else{
			adapter = new AudioChapterAdapter(activity, chapters, book,handler);
		}
		listView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		new AudioSetLoadTask().execute(book.getIdNo(), "");

	}

	private void sendLoadingMessage() {
		Message message = handler.obtainMessage();
		message.arg2 = 100;
		message.what = 0;
		message.sendToTarget();
	}

	private void sendRefreshMessage() {
		Message message = handler.obtainMessage();
		message.what = 4;
		message.sendToTarget();
	}

	View.OnClickListener listClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.liebiao_lay:
				PlayerBroadcast.notifyPlayerHide(getActivity());
				Intent intent = new Intent();
				intent.setClass(getActivity(), ChapterDownloadActivity.class);
				// The chapters list goes over as a Serializable extra, and requestCode 129 tags
				// the result of that screen.
				intent.putExtra("CHAPTER_LIST", (Serializable)chapters);
				intent.putExtra("catalog", catalog);
				startActivityForResult(intent, requestCode);
				break;

			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter is static and outlives the fragment, so its selected position is reset to -1
		// here.
		adapter.setSelectedPosition(-1);
	}

	class AudioItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			if (NetworkUtil.isNetworkAvailable(getActivity())) {
				// Sends what 1 with arg1 set to the tapped position to the owning activity's
				// handler; tapping row 2 sends what 1, arg1 2. Without network nothing is sent or
				// started, and only a toast appears.
				Message message = handler.obtainMessage();
				message.arg1 = position;
				message.what = 1;
				message.sendToTarget();

				AudioChapterAdapter.AudioChapterViewHolder viewHolder = (AudioChapterAdapter.AudioChapterViewHolder) view
						.getTag();

				// The row is marked and selected only when its view holder is not already checked,
				// so tapping a row that is already checked skips the redraw.
				if (!viewHolder.isChecked()) {
					viewHolder.setChecked(true);

					if (adapter != null) {
						adapter.setSelectedPosition(position);
						adapter.notifyDataSetChanged();
					}
				}

				BookRepository.getInstance().addBookAction(chapters.get(position).getCover(), 9,
						catalog);
				Intent intent = new Intent();
				intent.setClass(getActivity(), PlayerActivity.class);
				intent.putExtra("catalog", catalog);
				getActivity().startActivity(intent);
				// 添加动画效果
				getActivity().overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);

			} else {
				ToastUtil.show(getActivity(),"没有网络连接！");
			}
		}

	}
	


/**
 * doInBackground runs loadAudioSet on a worker thread, and onPostExecute hands the returned list
 * to showAudioSet on the main thread.
 */
private class AudioSetLoadTask extends
AsyncTask<String, Integer, List<ChapterInfo>> {


/**
 * This stays null when netstatus is "0", because the list is created only on the request path.
 */
private List<ChapterInfo> loadedChapters;
private String audioCode;
boolean	netError=false;


protected List<ChapterInfo> loadAudioSet(String... params) {
String url=null;
String result=null;
try {


	// A netstatus of "0" skips the request and flags a network error; "1" and "2" choose the
	// primary or the secondary API.
	if (prefs.getString("netstatus", "").equals("0")) {
		netError=true;
	}else{
		if (prefs.getString("netstatus", "").equals("1")) {
				
				url=UrlConfig.PRIMARY_API_URL;
				
		}else if (prefs.getString("netstatus", "").equals("2")) {

				url=UrlConfig.SECONDARY_API_URL;
		}
		audioCode = params[0];
	
		loadedChapters = new ArrayList<>();
		try {
			// Requests page 1 with a pageSize of 500.
			result=HttpClient2
			.post(url,
					"{\"head\":{\"method\":\"AUDIO_SET_LIST\"},\"body\":{\"audioCode\":\""
							+ audioCode + "\",\"pageSize\":500,\"currentPage\":1}}");
		
		} catch (Exception e) {
			// A failed host lookup flags netError. After any failure result stays null, the parse
			// below throws, and the outer catch returns the still-empty list.
			if (e.getMessage().indexOf(
							"No address associated with hostname") >= 0) {
						netError=true;
					}
				}
		
		// The reply carries the chapters under description.audioList. Each element's six fields
		// fill one ChapterInfo, and its file path is made absolute by buildAudioUrl.
		JSONObject reply = new JSONObject(result);
		JSONObject bodyObj = reply.getJSONObject("description");

		audioList = bodyObj.getJSONArray("audioList");
		int length = audioList.length();
		for (int i = 0; i < length; i++) {
			loadedChapters.add(new ChapterInfo(audioList
					.getJSONObject(i).getString("chapterIdNo"),
					audioList.getJSONObject(i)
					.getString("chapterNameCode"),
					audioList.getJSONObject(i)
					.getString("bidCode"),
					audioList.getJSONObject(i)
					.getString("audioFileTimeLenNo"),
					audioList.getJSONObject(i)
					.getString("audioFileSizeNo"),
					buildAudioUrl(audioList.getJSONObject(i)
							.getString("audioFilePath"))));

		}
	
	}
	
	
} catch (Exception e) {
	// A malformed element stops the loop, but the chapters added before it are still returned.
	e.printStackTrace();
}
return loadedChapters;
}

@Override
protected void onPostExecute(List<ChapterInfo> result) {
	showAudioSet(result);
}
@Override
protected List<ChapterInfo> doInBackground(String... params) {
	return loadAudioSet(params);
}

protected void showAudioSet(List<ChapterInfo> childs) {
	// netError is checked before the list, so a flagged network problem always shows the network
	// toast.
	if (netError) {
		ToastUtil.show(getActivity(),
				"您没有连接正确的网络哦~");
	}else{
	
		// A non-empty list goes to the adapter, the activity and the label; 20 chapters make the
		// label start with "20". A null or empty list shows a no-audio toast.
		if (childs != null && childs.size()>0) {
			
			adapter.replaceChapters(childs);
			activity.setAudioList(childs);
			downloadText.setText(childs.size()+"集全 - 选集下载");
		} else {
            ToastUtil.show(getActivity(), "暂时没有音频哦~");
		}
	}
	
	
}
}

/**
 * The base URL follows netstatus: "2" uses the secondary audio host, and "1" or any other value
 * uses the primary one. For example, status "2" with path "a.mp3" gives SECONDARY_AUDIO_URL +
 * "a.mp3".
 */
private String buildAudioUrl(String path) {
	String audioUrl = "";
	if (prefs.getString("netstatus", "").equals("1")) {

		audioUrl = UrlConfig.PRIMARY_AUDIO_URL + path;

	} else if (prefs.getString("netstatus", "").equals("2")) {

		audioUrl = UrlConfig.SECONDARY_AUDIO_URL + path;
	} else {
		audioUrl = UrlConfig.PRIMARY_AUDIO_URL + path;
	}
	return audioUrl;
}
}
