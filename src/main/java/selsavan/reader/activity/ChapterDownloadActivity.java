/*
 * Lets the user pick chapters from a grid and queue them for download through DownLoadService,
 * which it binds in onCreate and unbinds in onDestroy. The chapter list and catalog come in as
 * intent extras. The current selection is kept in checkedMap, keyed by a zero-based index taken
 * from the number shown as each cell's title. The confirm button either queues the whole list in
 * one call or sends one handler message per checked index, and each message becomes a
 * DownLoadAudio queued on the binder. Both paths start an AudioDownloadTask when the network is
 * available and record a book action. Closing or pressing back returns RESULT_OK with a "result"
 * extra.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.R;
import selsavan.reader.adapter.ChapterDownloadAdapter;
import selsavan.reader.adapter.ChapterDownloadAdapter.ChapterDownloadViewHolder;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.core.DownLoadService;
import selsavan.reader.db.BookRepository;
import selsavan.reader.entity.ChapterInfo;
import selsavan.reader.entity.DownLoadAudio;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.util.AudioDownloadTask;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.StorageUtils;
import selsavan.reader.view.NonScrollGridView;

import org.json.JSONObject;

public class ChapterDownloadActivity extends BaseActivity {
    private ImageButton closeButton;
    private TextView localMemoryText;
    private List<ChapterInfo> chapters;
    private Button chooseAllButton;
    private Button sureButton;
    public ChapterDownloadAdapter adapter;
    private String catalog;
    /**
     * Null until onServiceConnected runs. addChapter and addChapters skip queueing while it is
     * null, so a confirm tapped before the bind completes queues nothing.
     */
    private DownLoadService.DownLoadBinder downloadBinder;
    // 定一个要被选中的Map
    private Map<Integer, Boolean> checkedMap = null;
    private SharedPreferences prefs;
    protected MbookReaderApplication app;
    private TextView downedText;

    private NonScrollGridView chapterList;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadBinder = (DownLoadService.DownLoadBinder) service;
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_download);

        Intent intent = new Intent(this, DownLoadService.class);
        // Binding is asynchronous, so downloadBinder is set later in onServiceConnected.
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        app = (MbookReaderApplication)getApplication();
        prefs = getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);

        chapterList = (NonScrollGridView) findViewById(R.id.book_chapter_down_list);
        chooseAllButton = (Button) findViewById(R.id.choose_all_btn);
        sureButton = (Button) findViewById(R.id.sure_choosed_btn);
        closeButton = (ImageButton) findViewById(R.id.book_chapter_down_close);
        localMemoryText=(TextView) findViewById(R.id.local_memory_view);
        localMemoryText.setText(StorageUtils.getStorageSummary());

        downedText = (TextView) findViewById(R.id.book_chapter_downed_text);

        checkedMap = new HashMap<Integer, Boolean>();

        // Unchecked cast, so the caller must store a List<ChapterInfo> under "CHAPTER_LIST".
        // Confirming reads chapters.get(0), so the list needs at least one entry.
        chapters = (List<ChapterInfo>) getIntent()
                .getSerializableExtra(
                        "CHAPTER_LIST");

        catalog=getIntent().getStringExtra("catalog");

        adapter = new ChapterDownloadAdapter(
                this, chapters, handler, null);
        chapterList.setAdapter(adapter);
        chapterList.setOnItemClickListener(new ItemClickListener());
        chooseAllButton.setOnClickListener(clickListener);
        sureButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        downedText.setOnClickListener(clickListener);
    }

    /**
     * Acts only on what == 0. If arg2 == 100 the whole list is queued; otherwise arg1 is the index
     * to queue, so arg1 = 2 queues chapters.get(2), the third chapter. Other what values, such as
     * the 4 from sendRefreshMessage, do nothing here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int position = msg.arg1;
            if (msg.what == 0) {
                if (msg.arg2 == 100) {
                    addChapters(chapters);
                } else {
                    addChapter(chapters.get(position));
                }
            }
        }
    };

    /** Whether the chapter at this zero-based index is checked. */
    public boolean isChapterChecked(int index) {
        // Only checks that the key exists; for example, the cell titled "3" is index 2.
        return checkedMap.containsKey(index);
    }

    /**
     * arg2 = 100 is the select-all marker that handleMessage checks for.
     */
    private void notifyAllSelected() {
        Message msg = handler.obtainMessage();
        msg.arg2 = 100;
        msg.what = 0;
        msg.sendToTarget();
    }

    private void sendRefreshMessage() {
        Message msg = handler.obtainMessage();
        msg.what = 4;
        msg.sendToTarget();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.book_chapter_down_close:
                    intent.putExtra("result", "CHAPTER_DOWNLOAD_BACK");
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case R.id.choose_all_btn:
                    // The button's current label picks the mode: "全选" selects every cell and
                    // "取消全选" clears them. The labels set here and in ItemClickListener must match
                    // these literals exactly.
                    String chooseAllText = chooseAllButton.getText().toString();
                    if (chooseAllText.equals("全选")) {
                        for (int i = 0; i < chapterList.getCount(); i++) {
                            // 获取章节
                            ChapterDownloadViewHolder viewHolder = (ChapterDownloadViewHolder) chapterList.getChildAt(i).getTag();
                            viewHolder.setChecked(true);
                            checkedMap.put(Integer.parseInt(viewHolder.titleView.getText().toString()) - 1, true);
                        }
                        chooseAllButton.setText("取消全选");
                        chooseAllButton.setBackgroundResource(R.drawable.corners_bg_blue);
                        // The count goes into the label; for example, 12 selected gives
                        // "确定下载（12）".
                        sureButton.setText(formatSureText(checkedMap.size()));
                        sureButton.setBackgroundResource(R.drawable.corners_bg_blue);
                    } else if (chooseAllText.equals("取消全选")) {
                        for (int i = 0; i < chapterList.getCount(); i++) {
                            ChapterDownloadViewHolder viewHolder = (ChapterDownloadViewHolder) chapterList.getChildAt(i).getTag();
                            viewHolder.setChecked(false);
                            checkedMap.clear();
                        }
                        chooseAllButton.setText("全选");
                        chooseAllButton.setBackgroundResource(R.drawable.corners_bg_gray);
                        sureButton.setText("确定下载");
                        sureButton.setBackgroundResource(R.drawable.corners_bg_gray);
                    }
                    break;
                case R.id.sure_choosed_btn:
                    if (checkedMap.size() > 0) {
                    	
                        // A full selection queues the whole list in one binder call through
                        // notifyAllSelected. A partial selection posts one message per checked
                        // index, and each is handled later on the main thread. Each message
                        // carries its index in arg1, so clearing checkedMap below, before the
                        // messages are handled, loses nothing.
                        if (checkedMap.size() == chapters.size()) {
                            // 直接记录该专辑下载
                            if(NetworkUtil.isNetworkAvailable(ChapterDownloadActivity.this)){
                    			AudioDownloadTask task=new AudioDownloadTask();
                    			// Passes the first chapter's cover value (which buildAudio uses as
                    			// the book id), the stored "netstatus" (an empty string when
                    			// unset) and the device MAC address.
                    			task.execute(chapters.get(0).getCover(),prefs.getString("netstatus", ""),MbookReaderApplication.macAddress);
                        	}
                            notifyAllSelected();
                        } else {
                            for (Map.Entry<Integer, Boolean> entry : checkedMap.entrySet()) {
                            	Message msg = handler.obtainMessage();
                            	msg.arg1 = entry.getKey();
                            	msg.what = 0;
                            	msg.sendToTarget();
                            }

                            if(NetworkUtil.isNetworkAvailable(ChapterDownloadActivity.this)){
                    			AudioDownloadTask task=new AudioDownloadTask();
                    			task.execute(chapters.get(0).getCover(),prefs.getString("netstatus", ""),MbookReaderApplication.macAddress);
                        	}
                        }
                        // After queueing, resets every cell and both buttons to the unselected
                        // state.
                        for (int i = 0; i < chapterList.getCount(); i++) {
                            ChapterDownloadViewHolder viewHolder = (ChapterDownloadViewHolder) chapterList.getChildAt(i).getTag();
                            viewHolder.setChecked(false);
                            checkedMap.clear();
                        }
                        chooseAllButton.setText("全选");
                        chooseAllButton.setBackgroundResource(R.drawable.corners_bg_gray);
                        sureButton.setText("确定下载");
                        sureButton.setBackgroundResource(R.drawable.corners_bg_gray);
                        // Records a book action with code 8 and the catalog, keyed by the first
                        // chapter's cover field; this runs on both the full and partial paths.
                        BookRepository.getInstance().addBookAction(chapters.get(0).getCover(), 8, catalog);
                    } else {
                        Toast.makeText(ChapterDownloadActivity.this,"请选择要下载的章节!", Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.book_chapter_downed_text:
                	// Switches EveryDayActivity's static tabHost to its first tab, then opens
                	// SwitchActivity with selectId 1.
                	EveryDayActivity.tabHost.setCurrentTab(0);
                	intent.setClass(ChapterDownloadActivity.this,SwitchActivity.class);
                	intent.putExtra("selectId", 1);
                	startActivity(intent);
                	break;
            }
        }
    };

    /**
     * Flips the tapped cell's checked state and adds or removes its index. It then syncs both
     * buttons: confirm shows the count while any cell is checked, and select-all reads "取消全选" only
     * when every chapter is checked. Exceptions, such as one from a non-numeric title, are caught
     * and printed.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {
        	try {
        		ChapterDownloadViewHolder viewHolder = (ChapterDownloadViewHolder) arg1.getTag();
                // 获取章节
            	String chapterName = viewHolder.titleView.getText().toString();
            	if (viewHolder.isChecked()) {
                	viewHolder.setChecked(false);
                	checkedMap.remove(Integer.parseInt(chapterName) - 1);
                } else {
                	viewHolder.setChecked(true);
                	checkedMap.put(Integer.parseInt(chapterName) - 1, true);
                }
                
                if (checkedMap.size() > 0) {
                	sureButton.setText(formatSureText(checkedMap.size()));
                	sureButton.setBackgroundResource(R.drawable.corners_bg_blue);
                } else {
                	sureButton.setText("确定下载");
                	sureButton.setBackgroundResource(R.drawable.corners_bg_gray);
                }
                if (checkedMap.size() == chapters.size()) {
                	chooseAllButton.setText("取消全选");
                	chooseAllButton.setBackgroundResource(R.drawable.corners_bg_blue);
                } else {
                	chooseAllButton.setText("全选");
                	chooseAllButton.setBackgroundResource(R.drawable.corners_bg_gray);
                }
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	
        }
    }

    /**
     * Queues the whole list with the catalog in one binder call.
     */
    public void addChapters(List<ChapterInfo> chapters) {
        if (downloadBinder!= null) {
            downloadBinder.enqueueEntities(chapters, catalog);
        }
    }

    public void addChapter(ChapterInfo chapter) {
        Log.d("BookDetailActivity", "addAudio");
        if (downloadBinder != null){
            downloadBinder.enqueue(buildAudio(chapter));
        } else {
            Log.d("BookDetailActivity", "addAudio==null");
        }
    }
    
    /**
     * Copies ChapterInfo into a pending DownLoadAudio. Note the mapping: time goes to audio size,
     * size to time size, cover to book id, order to audio path, and level to the free flag as a
     * string.
     */
    public DownLoadAudio buildAudio(ChapterInfo audio) {
		DownLoadAudio mAudio = new DownLoadAudio();
		mAudio.setAudioId(audio.getId());
		mAudio.setAudioName(audio.getName());
		mAudio.setAudioSize(audio.getTime());
		mAudio.setBookId(audio.getCover());
		mAudio.setDownloadStatus(DownLoadService.STATUS_PENDING);
		mAudio.setTimeSize(audio.getSize());
		mAudio.setAudioFree(String.valueOf(audio.getLevel()));
		mAudio.setAudioPath(audio.getOrder());
		mAudio.setCatalog(catalog);

		return mAudio;
	}
    
    /**
     * For example, 3 gives "确定下载（3）".
     */
    private String formatSureText(int count) {
    	return String.format("确定下载（%s）", count);
    }

    /**
     * Posts an AUDIO_DOWNLOAD JSON request with input[0] as audioId plus the MAC address. The
     * "netstatus" preference picks the endpoint: "0" skips the request, "1" uses URL_AUDIO and "2"
     * uses DOMAIN_URL_AUDIO.
     */
    private class DownloadAudioTask extends AsyncTask<String, Void, String> {
   	 
        private String audioId;
        protected String doInBackground(String... input) {
        	try {
        		audioId = input[0];
				if(!prefs.getString("netstatus","").equals("0"))
				{
					String url = null;
					if(prefs.getString("netstatus","").equals("1"))
					{
						url = UrlConfig.URL_AUDIO;
					}
					else if(prefs.getString("netstatus","").equals("2"))
					{
						url = UrlConfig.DOMAIN_URL_AUDIO;
					}
					String reply = null;
					try {
						reply = HttpClient2.post(url, "{\"head\":{\"method\":\"AUDIO_DOWNLOAD\"},\"body\":{\"audioId\":\""+ audioId +"\",\"mac\":\""+MbookReaderApplication.macAddress+"\"}}");
						System.out.println("RETURN JSON===="+reply);
					
					} catch (Exception e) {
						 if (e.getMessage().indexOf("No address associated with hostname") >= 0){
						 }
					}
					// Parsing and reading resultCode sit inside the outer try, so any exception is
					// printed and the task still returns null.
					JSONObject response = new JSONObject(reply);
					int resultCode = Integer.parseInt(response.get("resultCode").toString());
					if(resultCode==0)
					{
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
           
        }
        protected void onPostExecute(String result) {
       	 onResult(result);
        }
        /**
         * Hook that onPostExecute calls with the result; the body is empty here.
         */
        protected void onResult(String result){
        }
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in onCreate.
		unbindService(serviceConnection);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		// The back key on press-down acts like the close button: it returns RESULT_OK with
		// "result" set to "CHAPTER_DOWNLOAD_BACK" and finishes. Key-up events and all other keys
		// go to the default dispatch.
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			 Intent intent = new Intent();
		     intent.putExtra("result", "CHAPTER_DOWNLOAD_BACK");
		     setResult(RESULT_OK, intent);
		     finish();
		     result= true;
		}else{
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

}
