/*
 * Shows a dialog listing a book's audio chapters so the user can tick the ones to download and
 * hand them to the download service. On construction it binds to DownLoadService and starts
 * AudioListTask to fetch the chapter list. If the book is not yet in the local database, it also
 * starts AudioDetailTask to fetch and save the book record. Fetched ChapterInfo entries become
 * DownLoadAudio objects in audioList, which the adapter displays; each row's state comes from
 * getAudioStatus, which checks the service's static queue, the database and the file on disk. Row
 * taps toggle entries in selectMap by position, and confirming enqueues them through the bound
 * binder, first asking on a mobile network.
 */
package selsavan.reader.view.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.R;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.core.DataBaseService;
import selsavan.reader.core.DownLoadService;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.entity.ChapterInfo;
import selsavan.reader.entity.DownLoadAudio;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.util.AppConstants;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioDownloadDialog extends BaseDialog implements View.OnClickListener {

    private RecyclerView recyclerView;

    private Button cancelButton;
    private Button confirmButton;

    private AudioAdapter adapter;
    private Activity activity;
    private String bookCode;
    private String bookName;
    private DataBaseService dataService;

    /**
     * Keys are adapter positions, which are also indexes into audioList because the adapter is
     * handed audioList itself. A key exists only while its row is selected, since deselecting
     * removes it, so every value kept is true.
     */
    private Map<Integer, Boolean> selectMap = new HashMap<Integer, Boolean>();
    /**
     * Filled only in AudioListTask.onResult, on the main thread; downloadSelected reads it by the
     * positions stored in selectMap.
     */
    private List<DownLoadAudio> audioList = new ArrayList<DownLoadAudio>();
    /**
     * Null until onServiceConnected runs; enqueueAudio only logs while it is still null.
     */
    private DownLoadService.DownLoadBinder downloadBinder;
    /**
     * Key "netstatus" of this preferences file picks the server URL in both tasks and the file
     * host prefix in resolveUrl.
     */
    private SharedPreferences prefs;

    public AudioDownloadDialog(Activity activity, String bookCode, String bookName) {
        super(activity);
        this.bookName = bookName;
        this.activity = activity;
        this.bookCode = bookCode;
        dataService = new DataBaseService(activity);

        Intent intent = new Intent(activity, DownLoadService.class);
        // Binding goes through the application context, so the matching unbindService in onClick
        // uses getApplicationContext() as well. The connection arrives asynchronously, so
        // downloadBinder stays null for a while after this call.
        activity.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        prefs = activity.getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);

        contentView = getLayoutInflater().inflate(R.layout.audio_download_dialog, null);
        setSizeByScreenRatio(1.0F, 1.0F);
        setCancelable(false);
        // query book data from server while the book is not stored locally
        if (dataService.getBookById(bookCode) == null) {
            // Only params[0] is read by fetchDetail; the second argument is not used.
            new AudioDetailTask().execute(bookCode, "");
        }
        recyclerView = (RecyclerView) findViewById(R.id.audio_download_recyclerview);
        cancelButton = (Button) findViewById(R.id.audio_dialog_cancel);
        confirmButton = (Button) findViewById(R.id.audio_dialog_ok);

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Starts with an empty list so the RecyclerView has an adapter before AudioListTask
        // finishes; onResult later swaps in audioList through setAudios.
        adapter = new AudioAdapter(new ArrayList<DownLoadAudio>());
        recyclerView.setAdapter(adapter);
        // Runs with no parameters; fetchList takes bookCode from the enclosing dialog, and
        // onResult runs back on the main thread.
        new AudioListTask().execute();

    }

    /**
     * The queue is checked first, so an entry that is queued reports 2 even if it was downloaded
     * before. Status 1 needs both a database record and a file at outlineDir + bookId + separator
     * + audioId, for example bookId "b1" and audioId "7" give outlineDir + "b1" + "/" + "7" on a
     * Unix separator. A record whose file is gone falls back to 0, so the row can be selected
     * again.
     */
    private int getAudioStatus(DownLoadAudio audio) {
        //status=0  未选中状态
        //status=1  已经下载完成
        //status=2  正在下载
        int status = 0;
        if (!isQueued(audio)) {
            if (dataService.hasAudio(audio.getAudioId(), audio.getBookId())) {
                String path = AppConstants.outlineDir + audio.getBookId() + File.separator + audio.getAudioId();
                if (new File(path).exists()) {
                    status = 1;
                }
            }
        } else {
            status = 2;
        }
        return status;
    }

    public static boolean isQueued(DownLoadAudio audio) {
        // contains uses DownLoadAudio's equals, so a match depends on how that class compares
        // entries.
        return DownLoadService.downloadQueue.contains(audio);
    }

    /**
     * Every converted entry starts as STATUS_PENDING.
     */
    public DownLoadAudio toDownLoadAudio(ChapterInfo chapterInfo) {
        DownLoadAudio audio = new DownLoadAudio();
        audio.setAudioId(chapterInfo.getId());
        audio.setAudioName(chapterInfo.getName());
        audio.setAudioSize(chapterInfo.getTime());
        audio.setBookId(chapterInfo.getCover());
        // getAudioStatus never reads this status; rows are classified by queue, database and file
        // instead.
        audio.setDownloadStatus(DownLoadService.STATUS_PENDING);
        audio.setTimeSize(chapterInfo.getSize());
        audio.setAudioPath(chapterInfo.getOrder());
        return audio;
    }

    /**
     * Only stores the binder; onServiceDisconnected leaves downloadBinder unchanged.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            downloadBinder = (DownLoadService.DownLoadBinder) iBinder;
            Log.i("audio_dl", "ServiceConnection -> onServiceConnected -> ");
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };


    public void enqueueAudio(DownLoadAudio audio) {
        // If the service has not connected yet, the audio is not enqueued and only a log line is
        // written.
        if (downloadBinder != null) {
            downloadBinder.enqueue(audio);
        } else {
            Log.d("BookDetailActivity", "addAudio==null");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.audio_dialog_cancel:
                // Releasing the helper and unbinding happen only here; confirming leaves the
                // dialog open and still bound.
                dataService.releaseHelper();
                activity.getApplicationContext().unbindService(connection);
                dismiss();
                break;
            case R.id.audio_dialog_ok:
                // On a mobile network downloadSelected runs only from the NetTipsDialog confirm
                // callback; otherwise it runs at once.
                if (NetworkUtil.isMobileNetwork(activity)) {
                    new NetTipsDialog(activity, new NetTipsDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            downloadSelected();
                        }
                    }).show();
                } else {
                    downloadSelected();
                }
                break;
        }
    }

    /**
     * Enqueues audioList.get(key) for each selected position in HashMap iteration order, and
     * refreshes the list so each row rebinds with the status getAudioStatus now reports. Nothing
     * happens while selectMap is empty.
     */
    private void downloadSelected() {
        if (selectMap.size() > 0) {
            Log.i("audio_dl", " -> mSelectMap -> " + selectMap.size());
            for (Map.Entry<Integer, Boolean> entry : selectMap.entrySet()) {
                Integer key = entry.getKey();
                Log.i("audio_dl", " -> mSelectMap -> " + key + " ; " + entry.getValue());
                enqueueAudio(audioList.get(key));
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Keeps a reference to the list it is given, not a copy, so after setAudios it shares
     * audioList with the dialog and its positions match selectMap.
     */
    public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.AudioViewHolder> {

        private List<DownLoadAudio> audios;

        @Override
        public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(AudioViewHolder holder, int position) {
            bindAudioHolder(holder, position);
        }

        public AudioAdapter(List<DownLoadAudio> audios) {
            this.audios = audios;
        }

        public void setAudios(List<DownLoadAudio> audios) {
            this.audios = audios;
            notifyDataSetChanged();
        }

        /**
         * The click listener is made once per holder and reads holder.getAdapterPosition() at tap
         * time, so it follows whichever row the holder is bound to. Only status 0 rows react;
         * downloaded or queued rows ignore taps. The icon and colour are changed directly, without
         * a rebind.
         */
        public AudioViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aduio_download_dialog_item, parent, false);
            final AudioViewHolder holder = new AudioViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int status = getAudioStatus(audios.get(holder.getAdapterPosition()));
                    if (status == 0) {	//只对未选中状态进行相应的点击处理
                        Boolean isChecked = selectMap.get(holder.getAdapterPosition());
                        if (isChecked != null && isChecked) {
                            selectMap.put(holder.getAdapterPosition(), false);
                            selectMap.remove(holder.getAdapterPosition());
                            holder.checkImage.setImageResource(R.drawable.aduio_dialog_unchecked);
                            holder.nameView.setTextColor(Color.parseColor("#B0B0B0"));
                        } else {
                            selectMap.put(holder.getAdapterPosition(), true);
                            holder.checkImage.setImageResource(R.drawable.aduio_dialog_checked);
                            holder.nameView.setTextColor(Color.parseColor("#40A2FE"));
                        }
                    }
                }
            });
            return holder;
        }

        /**
         * The label is bookName + "_" + audio name, for example "Book_Chapter 1". Statuses 1 and 2
         * share the downloaded icon and grey text. Status 0 rebuilds the selected or unselected
         * look from selectMap, so a recycled view never keeps another row's state.
         */
        public void bindAudioHolder(AudioViewHolder holder, int position) {
            DownLoadAudio audio = audios.get(position);
            holder.nameView.setText(bookName + "_" + audio.getAudioName());
            switch (getAudioStatus(audio)) {
                case 1:
                    holder.statusView.setText("(已下载)");
                    holder.nameView.setTextColor(Color.parseColor("#B0B0B0"));
                    holder.checkImage.setImageResource(R.drawable.aduio_dialog_downloaded);
                    break;
                case 2:
                    holder.statusView.setText("(正在下载)");
                    holder.nameView.setTextColor(Color.parseColor("#B0B0B0"));
                    holder.checkImage.setImageResource(R.drawable.aduio_dialog_downloaded);
                    break;
                default:
                    holder.statusView.setText("");
                    Boolean isChecked = selectMap.get(position);
                    if (isChecked != null && isChecked) {
                        holder.checkImage.setImageResource(R.drawable.aduio_dialog_checked);
                        holder.nameView.setTextColor(Color.parseColor("#40A2FE"));
                    } else {
                        holder.checkImage.setImageResource(R.drawable.aduio_dialog_unchecked);
                        holder.nameView.setTextColor(Color.parseColor("#B0B0B0"));
                    }
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return audios.size();
        }

        public class AudioViewHolder extends RecyclerView.ViewHolder {

            ImageView checkImage;
            TextView nameView;
            TextView statusView;

            public AudioViewHolder(View view) {
                super(view);
                checkImage = (ImageView) view.findViewById(R.id.audio_dialog_item_img);
                nameView = (TextView) view.findViewById(R.id.audio_dialog_item_name);
                statusView = (TextView) view.findViewById(R.id.audio_dialog_item_status);
            }
        }
    }

    /**
     * Fetches the book's detail on a background thread, stores it in the static
     * AppConstants.currentBook and saves it to the database on the main thread. failed is set when
     * netstatus is "0" or when any exception is thrown.
     */
    private class AudioDetailTask extends AsyncTask<String, Integer, BookEntity> {

        boolean failed = false;
        private String audioCode;

        @Override
        protected BookEntity doInBackground(String... params) {
            BookEntity book = fetchDetail(params);
            return book;
        }

        @Override
        protected void onPostExecute(BookEntity result) {
            onResult(result);
        }

        protected BookEntity fetchDetail(String... params) {
            try {
                audioCode = params[0];
                String url = null;
                if (prefs.getString("netstatus","").equals("0")) {
                    failed = true;
                } else {
                    if (prefs.getString("netstatus", "").equals("1")) {
                        url = UrlConfig.URL_AUDIO;
                    } else if (prefs.getString("netstatus", "").equals("2")) {
                        url = UrlConfig.DOMAIN_URL_AUDIO;
                    }

                    StringBuffer startBuffer = new StringBuffer();
                    // With audioCode X and MAC M this builds "audioCode":"X", "mac":"M", which is
                    // wrapped below as the body object of the AUDIO_DETAIL_BY_ID request.
                    startBuffer.append("\"audioCode\":\"").append(audioCode).append("\"").append(", \"mac\":\"")
                            .append(MbookReaderApplication.macAddress).append("\"");
                    String responseJson = HttpClient2.post(url,
                            "{\"head\":{\"method\":\"AUDIO_DETAIL_BY_ID\"},\"body\":{" + startBuffer.toString() + "}}");
                    JSONObject jsonObject = new JSONObject(responseJson);

                    // A missing description or bookInfo key throws JSONException, which lands in
                    // the catch and marks the fetch failed.
                    JSONObject bookInfo = jsonObject.getJSONObject("description").getJSONObject("bookInfo");
                    AppConstants.currentBook = new BookEntity(bookInfo.getString("bidNo"), bookInfo.getString("bnameCode"),
                            bookInfo.getString("bauthorNameCode"), bookInfo.getString("bsimpleDescrCode"),
                            resolveUrl(bookInfo.getString("bimageCode")));
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            // Returns the static value, so after a failure it may still return a book stored there
            // earlier; onResult checks failed first, so that value is not saved.
            return AppConstants.currentBook;
        }


        protected void onResult(BookEntity result) {

            if (failed) {
                ToastUtil.show(activity, "没有连接正确的网络哦~");
            } else {

                if (!(result == null)) {
                    // Saves AppConstants.currentBook, the same object fetchDetail returned as
                    // result.
                    dataService.saveBook(AppConstants.currentBook);
                }
            }
        }



    }

    /**
     * Asks for page 1 with pageSize 500; later pages are not requested.
     */
    private class AudioListTask extends AsyncTask<String, Integer, List<ChapterInfo>> {

        private String bookCode;
        private List<ChapterInfo> chapters;

        boolean failed = false;

        @Override
        protected List<ChapterInfo> doInBackground(String... params) {
            List<ChapterInfo> chapters = fetchList(params);

            return chapters;
        }

        @Override
        protected void onPostExecute(List<ChapterInfo> result) {
            onResult(result);
        }

        protected List<ChapterInfo> fetchList(String... params) {
            String url =null;
            try {
                if (prefs.getString("netstatus","").equals("0")) {
                    failed = true;
                } else {
                    if (prefs.getString("netstatus", "").equals("1")) {
                        url = UrlConfig.URL_AUDIO;
                    } else if (prefs.getString("netstatus", "").equals("2")) {
                        url = UrlConfig.DOMAIN_URL_AUDIO;
                    }
                    bookCode = AudioDownloadDialog.this.bookCode;
                    // chapters stays null when netstatus is "0". If an exception is thrown after
                    // this line, a partly filled list is returned, but failed is true, so onResult
                    // only shows the toast.
                    chapters = new ArrayList<ChapterInfo>();
                    String responseJson = HttpClient2.post(url,
                            "{\"head\":{\"method\":\"AUDIO_SET_LIST\"},\"body\":{\"audioCode\":\"" + bookCode
                                    + "\",\"pageSize\":500,\"currentPage\":1}}");
                    JSONObject jsonObject = new JSONObject(responseJson);
                    JSONObject description = jsonObject.getJSONObject("description");
                    JSONArray jsonArray = description.getJSONArray("audioList");
                    int count = jsonArray.length();
                    for (int i = 0; i < count; i++) {
                        // Each field is read by key; a missing key throws JSONException, which
                        // ends the loop and marks the whole fetch failed.
                        ChapterInfo chapter = new ChapterInfo(jsonArray.getJSONObject(i).getString("chapterIdNo"),
                                jsonArray.getJSONObject(i).getString("chapterNameCode"), jsonArray.getJSONObject(i).getString("bidCode"),
                                jsonArray.getJSONObject(i).getString("audioFileTimeLenNo"),
                                jsonArray.getJSONObject(i).getString("audioFileSizeNo"),
                                resolveUrl(jsonArray.getJSONObject(i).getString("audioFilePath")));
                        chapters.add(chapter);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return chapters;
        }

        protected void onResult(List<ChapterInfo> result) {

            if (failed) {
                ToastUtil.show(activity, "您没有连接正确的网络哦~");
            } else {

                // Appends to audioList rather than replacing it, then passes that same list to the
                // adapter. A null or empty result shows the no-audio toast instead.
                if (result != null && result.size() > 0) {
                    for (ChapterInfo chapter : result) {
                        audioList.add(toDownLoadAudio(chapter));
                    }
                    adapter.setAudios(audioList);
                } else {
                    ToastUtil.show(activity, "暂时没有音频哦~");
                }
            }

        }



    }

    /**
     * Prefixes a relative path with a host chosen by netstatus: "2" uses DNU_URL_DOMAIN, while "1"
     * and every other value use DNU_URL. For example, netstatus "1" and "a/b.mp3" give DNU_URL +
     * "a/b.mp3". It only reads prefs and is called from both tasks' background threads.
     */
    private String resolveUrl(String url) {
        if (prefs.getString("netstatus","").equals("1")) {// 获取缓存的状态
            url = UrlConfig.DNU_URL+url;
        } else if (prefs.getString("netstatus","").equals("2")) {
            url = UrlConfig.DNU_URL_DOMAIN + url;
        } else {
            url = UrlConfig.DNU_URL + url;
        }
        return url;
    }

}
