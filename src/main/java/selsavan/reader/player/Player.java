/*
 * Plays a book's audio chapters as an Android service and keeps the shared state in static fields:
 * playlist, current book, index, play state and binder. Callers fill the playlist through
 * PlayerBinder.playList or playDownloadList, which hand a start index to playFrom. playFrom picks
 * a resume position from the stored bookmark, queues the index in pendingIndexes and calls playAt.
 * playAt prepares a local file, decrypting it first if needed, on a single worker thread, or
 * prepares a network URI; onPrepared then starts and seeks, and plays any chapter queued
 * meanwhile. onCompletion moves to the next chapter, and ProgressUpdater feeds position to the
 * listener and the small player view once a second. A 500 ms timer task shows or hides that view
 * as the app leaves or regains the foreground, and a phone-state listener pauses playback during
 * calls and resumes it afterward.
 */
package selsavan.reader.player;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.R;
import selsavan.reader.activity.PlayerActivity;
import selsavan.reader.core.DataBaseService;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.entity.BookMarkEntity;
import selsavan.reader.entity.BookStats;
import selsavan.reader.entity.ChapterInfo;
import selsavan.reader.entity.DownLoadAudio;
import selsavan.reader.detail.AudioListFragment;
import selsavan.reader.callback.EmptyPlayerListener;
import selsavan.reader.callback.PlayerListener;
import selsavan.reader.util.PlayerBroadcast;
import selsavan.reader.util.AppConstants;
import selsavan.reader.util.PrefsHelper;
import selsavan.reader.util.TimeFormatUtil;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.util.SystemInfo;
import selsavan.reader.util.FileCipher;
import selsavan.reader.util.ImageUtils;

/**
 * 音频播放服务
 */
@SuppressLint("NewApi")
public final class Player extends Service implements
        AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * Assigned only by getInstance, which creates it with new on first use; onCreate does not set
     * it.
     */
    private static Player instance;
    private MediaPlayer mediaPlayer;    // 音频播放器
    /**
     * Static so that code without a bound reference, such as PhoneCallListener, the sleep timer
     * and the view's click handlers, can reach the binder; created in onCreate and set to null in
     * onDestroy.
     */
    public static PlayerBinder binder;
    /**
     * Shared chapter list, created in onCreate and refilled in place by playList and
     * playDownloadList. It is set to null in onDestroy, which is why readers check it for null
     * first.
     */
    public static Vector<ChapterInfo> playlist;
    public static BookEntity currentBook;
    private PlayerListener playerListener;    //播放状态监听器
    /**
     * Index of the chapter last found by playAt. playPrevious and playNext step from it, and
     * failedToLoad and onPrepared use its value to drop that chapter from pendingIndexes.
     */
    public static int currentIndex = 0;    //当前播放索引
    //等待播放的索引集合
    public static ArrayList<Integer> pendingIndexes = new ArrayList<Integer>();
    /**
     * Changed by setPlaylistIndex at the very start of playAt, before the range check. Through
     * playFrom, which rejects out-of-range positions first, it ends up equal to currentIndex.
     */
    public static int playlistIndex = 0; // 记录当前播放的下标

    /**
     * Chapter that playAt resolved for the current index; set to null when playAt is given an
     * index outside the playlist.
     */
    public static ChapterInfo currentAudio = null;    //当前播放实体内容

    //记录播放位置
    protected DataBaseService recorder = new DataBaseService(this);
    /**
     * Loaded by book id in playFrom; its getCurMilliTime string is parsed into seekPosition, which
     * is passed to MediaPlayer.seekTo in milliseconds.
     */
    public static BookMarkEntity bookmark = null;    //播放的书签
    private Timer timer;
    /**
     * Resume point in milliseconds, applied in onPrepared after start. 0 means play from the
     * beginning.
     */
    private int seekPosition = 0;  //记录播放进度
    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    /**
     * Holds one of the three constants above. It becomes PLAYING in onPrepared, start and seekTo,
     * PAUSED in pause, and STOPPED in stop, onCompletion, playFrom, playAt with a bad index, and
     * onDestroy.
     */
    public static int playState = STATE_STOPPED;
    /**
     * True from the moment playFrom hands a chapter to playAt until onPrepared or failedToLoad
     * clears it. While it is true, playFrom only queues the requested index. playList and
     * playDownloadList treat a toggle request made during loading as a cancel.
     */
    private boolean loadingAudio = false;
    /**
     * Set by setBook when the new book has the same id as the current one, and always by
     * playPrevious and playNext. playFrom then ignores the bookmark, so switching chapters inside
     * a book starts each one at 0.
     */
    private boolean sameBook = false;
    /**
     * True after playDownloadList and false after playList. When true, playFrom leaves
     * seekPosition as playDownloadList set it, which is 0.
     */
    private boolean fromDownload = false;    //记录是否是播放下载
    /**
     * Single worker thread, so local-file preparation, including any decryption, runs off the
     * caller's thread and one task at a time in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();   // 创建线程池

    private TelephonyManager telephonyManager;
    private PhoneCallListener phoneCallListener;
    public Handler handler;
    public ProgressUpdater progressUpdater;
    public ProgressBar progressBar;
    public ImageView coverImage;
    public TextView titleText;

    private PlayerUpdateReceiver updateReceiver;
    public RelativeLayout smallLayout, titleLayout;
    public View smallView;
    public ImageButton playButton, pauseButton, nextButton;
    //状态改变打印log
    private String tag = "Player";

    private SharedPreferences prefs;
    private MbookReaderApplication application;
    /**
     * Last known playback position in milliseconds. ProgressUpdater refreshes it each second,
     * onPrepared and seekTo set it, playFrom resets it to 0, and saveProgress, playPrevious and
     * playNext store it.
     */
    private int playedPosition = 0;

    /**
     * One object reused for every progress save; its audio id is overwritten just before each
     * savePlayProgress call.
     */
    private BookStats playbackRecord = new BookStats();
    NotificationCompat.Builder notificationBuilder;
    WindowManager windowManager = null;
    WindowManager.LayoutParams windowParams = null;
    private Handler mainHandler = new Handler();
    /**
     * At most one countdown runs at a time, because startSleepTimer cancels the previous one
     * before creating another.
     */
    private CountDownTimer sleepTimer = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // One MediaPlayer serves every chapter. It goes back to the idle state through reset (in
        // onCompletion, stop and playFrom) before the next setDataSource, and it is released only
        // in onDestroy.
        mediaPlayer = new MediaPlayer();
        this.playlist = new Vector<ChapterInfo>(); // 当前播放集合
        this.pendingIndexes = new ArrayList<Integer>();
        this.binder = new PlayerBinder();
        this.handler = new Handler();
        this.playerListener = new EmptyPlayerListener();

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);

        progressUpdater = new ProgressUpdater();
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneCallListener = new PhoneCallListener();
        // Call-state events go to PhoneCallListener for the whole life of the service; onDestroy
        // unsubscribes it with LISTEN_NONE.
        telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        // The small player view is inflated without a parent. bindViews, setClickListeners and
        // registerListener all work on this one instance.
        smallView = LayoutInflater.from(this).inflate(R.layout.player_small, null);
        prefs = getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);
        application = (MbookReaderApplication) getApplication();

        // 通知栏信息
        notificationBuilder = new NotificationCompat.Builder(this);// 构造

        // Ongoing notification template; playAt later replaces the text with the book and chapter
        // name and posts it under id 100.
        notificationBuilder
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_name))
                .setWhen(System.currentTimeMillis()).setOngoing(true)
                .setSmallIcon(R.drawable.logo);

        // SINGLE_TOP lets a tap on the notification reuse a PlayerActivity already at the top of
        // its task instead of stacking a second copy.
        Intent intent = new Intent(this, PlayerActivity.class);    // 创建意图
        //设置启动标记
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Creates an PendingIntent for the Intent  将Intent封装为PendingIntent
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pi);     // 将PendingIntent赋值给notificationBuilder
    }

    /**
     * Creates the instance with new on the first call and returns that same object on later calls.
     */
    public static Player getInstance() {
        if (instance == null) {
            instance = new Player();
        }
        return instance;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // bindViews has to run before setClickListeners and registerListener, because both
        // dereference the view fields it fills. stopForeground(true) also removes any notification
        // tied to foreground state.
        Log.d("FloatService", "onStartLoading");
        //移除该前台服务的通知
        this.stopForeground(true);
        bindViews();        //绑定View
        setClickListeners();        //设置监听事件
        registerListener();    //设置播放器监听器
        super.onStart(intent, startId);
    }

    /**
     * Replaces whatever listener a client installed with one that draws onto the small player
     * view. It installs it through binder.setListener, which at once pushes the current play state
     * and track and posts the progress updater.
     */
    private void registerListener() {
        //设置 播放器监听器
        this.playerListener = new EmptyPlayerListener() {
            // 切换Track 显示的UI
            @Override
            public void onTrackChanged(ChapterInfo audioItem) {
                //显示播放内容
                titleText.setText("正在播放:" + currentBook.getNameCode() + " - " + audioItem.getName()); //show 显示内容
                // Track titles and cover read currentBook, so a book must be set before any track
                // change is reported.
                ImageUtils.loadImage(currentBook.getImageCode(), coverImage);
            }

            //播放暂停 监听事件
            @Override
            public void onProgress(int playState) {
                // PAUSED and STOPPED show the same buttons: play visible, pause hidden.
                if (playState == STATE_PLAYING) {        // 播放状态
                    playButton.setVisibility(View.GONE);    //隐藏播放按钮
                    pauseButton.setVisibility(View.VISIBLE);    //显示暂停按钮
                }
                if (playState == STATE_PAUSED) {        // 暂停状态  改变按钮状态
                    playButton.setVisibility(View.VISIBLE);    //显示播放按钮
                    pauseButton.setVisibility(View.GONE);    //隐藏暂停按钮
                }
                if (playState == STATE_STOPPED) {        // 停止状态
                    playButton.setVisibility(View.VISIBLE);    // 显示播放按钮
                    pauseButton.setVisibility(View.GONE);    // 隐藏暂停按钮
                }
            }
        };
        // Going through the binder rather than assigning the field directly makes the view catch
        // up with the current state straight away.
        this.binder.setListener(this.playerListener);   //设置监听器
    }

    //绑定View
    private void bindViews() {
        playButton = (ImageButton) smallView.findViewById(R.id.player_play);    //播放按钮
        pauseButton = (ImageButton) smallView.findViewById(R.id.player_pause);    // 暂停按钮
        nextButton = (ImageButton) smallView.findViewById(R.id.player_next);    // 下一个按钮
        progressBar = (ProgressBar) smallView.findViewById(R.id.player_small_progressbar);    //进度栏
        smallLayout = (RelativeLayout) smallView.findViewById(R.id.player_small_linearlayout);
        titleLayout = (RelativeLayout) smallView.findViewById(R.id.player_small_title);
        titleText = (TextView) smallView.findViewById(R.id.playing_show_tv);    //显示内容 播放内容
        coverImage = (ImageView) smallView.findViewById(R.id.player_book_iv);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * index + 1 <= size is the same as index < size. With 3 chapters, indexes 0 to 2 return a
     * chapter, while 3 and -1 return null.
     */
    public ChapterInfo getAudioAt(int index) {
        return ((index >= 0) && (index + 1 <= playlist.size())) ? playlist.get(index) : null;
    }

    // 开始播放
    public void playAt(int index) {
        // 更新索引的位置
        setPlaylistIndex(index);
        currentAudio = getAudioAt(index);    //当前的播放实体

        if (this.currentAudio == null) { // 当前播放实体不存在
            // 当前播放状态为停止
            playState = STATE_STOPPED;
            return;
        }
        // currentIndex moves only once a chapter exists at the index, so a bad index leaves it
        // where it was.
        currentIndex = index;
        if (this.playerListener != null && playlist.size() > 0) {
            this.playerListener.onTrackChanged(currentAudio);
            // Listeners first receive the new chapter, then a stop for the previous one, before
            // any loading starts.
            this.playerListener.onStop();
        }
        // A downloaded copy is tried first; only when no file exists at the computed path does the
        // chapter go to the network branch.
        final String path = getLocalPath(currentAudio);
        if (path != null) {        // 本地文件存在
            // Runs on the single executor thread. Any exception from setDataSource or prepareAsync
            // ends in failedToLoad, which clears loadingAudio so later playFrom calls are not
            // stuck queuing.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // FileCipher.hasMarker decides whether the file is decrypted first. The
                    // MediaPlayer is given whatever path decryptFile returns, or the original path
                    // when no marker is found.
                    boolean isEncrypted = FileCipher.hasMarker(path);    // 下载是否加密

                    // 是否加密处理
                    String dataPath = isEncrypted ? FileCipher.decryptFile(path) : path;
                    try {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(dataPath);
                        // prepareAsync returns at once; playback continues in onPrepared, which
                        // the MediaPlayer calls when preparation succeeds.
                        mediaPlayer.prepareAsync();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        failedToLoad();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        failedToLoad();
                    } catch (IOException e) {
                        e.printStackTrace();
                        failedToLoad();
                    }
                }
            };
            executor.submit(task);
        } else {
            playAudioItem(currentAudio);
        }
        // Runs right after the load is started, without waiting for preparation, and needs
        // currentBook to be non-null for the title text.
        notificationBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText("正在播放:" + currentBook.getNameCode() + " - " + currentAudio.getName());
        application.notificationManager.notify(100, notificationBuilder.build());
    }

    /**
     * Network path for a chapter with no local file. With no network at all, the listener is told
     * that loading completed and that it should release, and the method returns without preparing
     * anything.
     */
    public void playAudioItem(ChapterInfo audioItem) {
        int networkType = SystemInfo.getNetworkType(getApplicationContext());
        // 无网络
        if (networkType == SystemInfo.NETWORK_UNKNOWN) {
            if (this.playerListener != null) {
                this.playerListener.onComplete();
                this.playerListener.onRelease();
            }
            this.loadingAudio = false;
            this.playerListener.onComplete();
            return;
        }
        // With SystemInfo.enabled set and a connection other than Wi-Fi, the listener gets
        // onComplete and onPause. Execution then carries on to the URI check below.
        if (SystemInfo.enabled && networkType != SystemInfo.NETWORK_WIFI) {
            this.loadingAudio = false;
            this.playerListener.onComplete();
            this.playerListener.onPause();
        }
        // getOrder holds the stream address. When it is null or empty the chapter cannot be
        // streamed, so playback is stopped and the listener is told loading has finished.
        if ((audioItem.getOrder() != null) && (!audioItem.getOrder().equals(""))) {
            // 播放网络地址
            playUri(audioItem.getOrder());
        } else {
            this.binder.stop();
            if (this.playerListener != null) {
                this.playerListener.onComplete();
            }
        }
    }

    /**
     * Prepares a stream asynchronously; any of the four exceptions from setDataSource or
     * prepareAsync routes to failedToLoad.
     */
    public void playUri(String uri) {

        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(this, Uri.parse(uri));
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            failedToLoad();
        } catch (SecurityException e) {
            e.printStackTrace();
            failedToLoad();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            failedToLoad();
        } catch (IOException e) {
            e.printStackTrace();
            failedToLoad();
        }
    }

    /** A chapter that cannot be loaded frees the player and leaves the waiting list; the others stay. */
    private void failedToLoad() {
        this.loadingAudio = false;
        // Integer.valueOf forces remove(Object) instead of remove(int index). For currentIndex 5
        // it removes the value 5 wherever it sits, not the sixth entry.
        this.pendingIndexes.remove(Integer.valueOf(currentIndex));
    }

    //本地存在判断
    public String getLocalPath(ChapterInfo chapter) {
        // Local copies live at outlineDir/cover/id. For downloaded chapters toAudioItem puts the
        // book id in cover, so chapter a7 of book b1 resolves to outlineDir/b1/a7.
        String path = AppConstants.outlineDir + File.separator + chapter.getCover()
                + File.separator + chapter.getId();
        File file = new File(path);
        if (file.exists()) {
            return path;
        }
        return null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // reset returns the MediaPlayer to idle so the next chapter's setDataSource is accepted.
        mp.reset();
        playState = STATE_STOPPED;

        // On the last chapter (for example index 4 of 5, since 4 + 1 >= 5) the listener only
        // receives onStart; otherwise the binder's playNext saves progress and loads the next
        // chapter.
        if (playlistIndex + 1 >= playlist.size()) {
            this.playerListener.onStart();
        } else {
            binder.playNext();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    /**
     * A real change of index is reported through onIndexChanged with the new index, and setting
     * the same index again reports nothing.
     */
    public void setPlaylistIndex(int index) {
        if (this.playlistIndex != index) {
            this.playlistIndex = index;
            this.playerListener.onIndexChanged(this.playlistIndex);
        }
    }

    // 从指定集开始播放
    public synchronized void playFrom(int pos) {
        // Downloaded lists skip the bookmark, and playDownloadList resets seekPosition to 0, so
        // they always start at the beginning. When sameBook is set, as by the previous/next
        // buttons, the bookmark is ignored and the chapter starts at 0, as it does when no
        // bookmark is found.
        if (!fromDownload) {
            // The bookmark is looked up by book id. A stored time of "" or "0", a missing
            // bookmark, or sameBook all give seekPosition 0, while "125000" resumes at 125000 ms.
            this.bookmark = this.recorder.getBookMarkByBookId(this.currentBook.getIdNo());
            if ((this.bookmark != null) && (this.bookmark.getCurMilliTime() != null)) {
                if ((!(this.bookmark.getCurMilliTime().equals(""))) && (!(this.bookmark.getCurMilliTime().equals("0"))) && (!this.sameBook)) {
                    this.seekPosition = Integer.parseInt(this.bookmark.getCurMilliTime());
                } else {
                    this.seekPosition = 0;
                }
            } else {
                this.seekPosition = 0;
            }
        }
        // The reported position is reset before the new chapter loads; onPrepared sets it again if
        // it seeks.
        playedPosition = 0;
        this.playerListener.onStop();

        // An empty or null playlist ends here with onComplete, so listeners stop showing loading
        // without anything being queued.
        if ((this.playlist == null) || (this.playlist.size() < 1)) {
            //播放列队为空
            this.playerListener.onComplete();
            return;
        }

        // 切换到上一集
        if (pos < 0) {
            ToastUtil.show(getApplicationContext(), "已经是第一集了.");
            this.playerListener.onComplete();
            return;
        }

        // 切换到下一集    到最后一集的最后一个时
        if (pos + 1 > this.playlist.size()) {
            ToastUtil.show(getApplicationContext(), "已经是最后一集了.");
            this.playerListener.onComplete();
            return;
        }

        // Each index is queued at most once, so repeated taps on the same chapter do not cause it
        // to be loaded twice.
        if (!this.pendingIndexes.contains(pos)) {
            this.pendingIndexes.add(Integer.valueOf(pos));
        }

        // 未缓冲
        if (!(this.loadingAudio)) {
            this.loadingAudio = true;
            playerListener.onProgress(STATE_STOPPED);     // 切换 上一集 下一集 是状态
            playerListener.onComplete();

            // Stop and reset are skipped when already stopped, because onCompletion and stop have
            // already reset the player in that state.
            if (this.playState != STATE_STOPPED) {     // 当前状态不为停止状态
                this.mediaPlayer.stop();
                this.mediaPlayer.reset();
            }

            playState = STATE_STOPPED;   //当前状态  停止
            playAt(pos);    //播放位置索引
            // Starts the once-per-second progress loop, which keeps posting itself. playList and
            // playDownloadList remove pending callbacks before calling here.
            this.handler.postDelayed(progressUpdater, 1000L);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // start comes before seekTo; the seek then moves an already running player to the
        // bookmark.
        mp.start();

        if (this.seekPosition > 0) {
            this.playedPosition = this.seekPosition;
            mp.seekTo(this.seekPosition);
            playState = STATE_PLAYING;
        }

        // Stores the chapter index, which togglePlayback later reads with PrefsHelper.getPosition
        // to resume from a stopped state.
        PrefsHelper.savePosition(this.currentIndex);
        playState = STATE_PLAYING;
        playerListener.onProgress(playState);

        if (this.playerListener != null) {
            this.playerListener.onComplete();
        }
        this.loadingAudio = false;
        this.playerListener.onComplete();

        // The queue is drained in order. Tapping next twice quickly queues [3, 4]; when 3 is
        // prepared, 3 is removed, and playFrom(4) then stops 3 and loads 4.
        if (this.pendingIndexes.contains(this.currentIndex)) { //如果当前索引在等待列表中
            this.pendingIndexes.remove(Integer.valueOf(this.currentIndex));     // 移除此集.
        }

        if (this.pendingIndexes.size() > 0) {       // 有等待播放的集
            playFrom(this.pendingIndexes.get(0));
        }
    }

    // 记录播放的位置
    public int getPosition() {
        // Milliseconds as last refreshed by ProgressUpdater, onPrepared or seekTo, not read from
        // the MediaPlayer at call time.
        return playedPosition;
    }

    //处理播放进度更新
    private class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            if (playerListener != null) {
                if (playState != STATE_STOPPED) {
                    playedPosition = mediaPlayer.getCurrentPosition();
                    playerListener.onBuffer(mediaPlayer.getCurrentPosition(),
                            mediaPlayer.getDuration());
                    progressBar.setProgress(mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration());
                } else {
                    playerListener.onBuffer(0, 0);
                    progressBar.setProgress(0);
                }
                // While stopped, the stopped state is reported every tick, so the buttons fall
                // back to showing play.
                if (playState == STATE_STOPPED) {
                    playerListener.onProgress(STATE_STOPPED);
                }
            }
            handler.postDelayed(progressUpdater, 1000);
        }
    }

    // 解绑时停止进度更新
    @Override
    public boolean onUnbind(Intent i) {
        // Stops the progress loop when clients unbind; setListener or playFrom starts it again.
        handler.removeCallbacks(progressUpdater);
        return super.onUnbind(i);
    }

    @Override
    public void onDestroy() {
        // The MediaPlayer is stopped only if it is playing and is released before being nulled.
        // Later in this method the static binder, playlist and queue are also nulled, so code that
        // reaches them through Player must not run after destroy.
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
        }
        this.mediaPlayer.release();
        this.mediaPlayer = null;
        playState = STATE_STOPPED;
        this.binder = null;
        this.playlist = null;
        this.pendingIndexes = null;
        // shutdown lets an already submitted loading task finish but accepts no new ones.
        this.executor.shutdown();
        this.handler.removeCallbacks(this.progressUpdater);
        if (this.timer != null) {
            this.timer.cancel();
        }
        if (this.updateReceiver != null) {
            this.unregisterReceiver(this.updateReceiver);
        }
        // Matches the listen call in onCreate so call events stop arriving after the service ends.
        this.telephonyManager.listen(this.phoneCallListener, PhoneStateListener.LISTEN_NONE);
        this.recorder.releaseHelper();
        super.onDestroy();
    }

    // 点击播放界面
    protected void setClickListeners() {
        // Every handler works on smallView's children, so bindViews must have run first, as
        // onStart ensures.
        this.titleLayout.setOnClickListener(new View.OnClickListener() {    //放大图标
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();       // 创建Intent
                // 让新的Activity 为一个新的栈，来启动
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(Player.this, PlayerActivity.class);

                // The broadcast to hide the small player goes out before PlayerActivity opens;
                // NEW_TASK is needed because the activity is started from a service context.
                PlayerBroadcast.notifyPlayerHide(Player.this);
                startActivity(intent);
            }
        });
        this.playButton.setOnClickListener(new View.OnClickListener() {    //播放按钮
            @Override
            public void onClick(View v) {
                if (Player.playlist != null) {
                    // Same three-way toggle as the pause button: pause when playing, resume when
                    // paused, and reload from the saved index when stopped.
                    Player.this.binder.togglePlayback(Player.playlist);
                }
                if (currentBook != null) {
                    titleText.setText("正在播放:" + currentBook.getNameCode() + " - "
                            + Player.this.binder.getCurrentAudio().getName());
                    ImageUtils.loadImage(currentBook.getImageCode(), coverImage);

                    // Only when the played book is the one whose list is shown does the list
                    // fragment get message what=1 with the index in arg1, so it highlights the
                    // current chapter.
                    if (AppConstants.currentBook != null && currentBook.getIdNo().equals(AppConstants.currentBook.getIdNo())) {
                        if (AudioListFragment.adapter != null) {
                            AppConstants.defaultIndex = playlistIndex;
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = playlistIndex;
                            AudioListFragment.getHandler().sendMessage(message);
                        }
                    }
                }
            }
        });
        this.pauseButton.setOnClickListener(new View.OnClickListener() {    //暂停 播放按钮
            @Override
            public void onClick(View v) {
                if (Player.playlist != null) {
                    Player.binder.togglePlayback(Player.playlist);
                }
            }
        });
        this.nextButton.setOnClickListener(new View.OnClickListener() {       //下一集 按钮
            @Override
            public void onClick(View v) {
                // playNext changes currentAudio synchronously through playFrom and playAt (loading
                // itself runs later), so the title below already shows the new chapter.
                Player.this.binder.playNext();
                if (currentBook != null) {
                    titleText.setText("正在播放:" + currentBook.getNameCode() + " - "
                            + Player.this.binder.getCurrentAudio().getName());
                    ImageUtils.loadImage(currentBook.getImageCode(), coverImage);
                }
            }
        });
    }

    /**
     * Both the foreground check and the update receiver are created once, guarded by null checks,
     * no matter how often the service is started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 相对0时间启动,0.5秒检查一次,检查是否已经退出前台
        if (timer == null) {
            timer = new Timer();
            // First run is immediate, then every 500 ms on the Timer's own thread; the task
            // therefore posts its UI work to handler.
            timer.scheduleAtFixedRate(new ForegroundCheckTask(), 0, 500);
        }
        // 注册更新播放器显示状态的广播接收者，只注册一次
        if (this.updateReceiver == null) {
            this.updateReceiver = new PlayerUpdateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.nr.android.UPDATE_ACTION");
            this.registerReceiver(updateReceiver, intentFilter);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // 程序前后台转换的检查
    class ForegroundCheckTask extends TimerTask {

        @Override
        public void run() {
            // isAppInBackground returns true when the top task belongs to another package. The
            // hide branch runs when the player bar is shown and another package is on top. The
            // show branch runs when this package is on top again, the bar was hidden that way and
            // is not shown. playerHiddenInBackground records that the bar was hidden, so each
            // transition is posted only once.
            if (!isAppInBackground() || AppConstants.playerShown) {
                if (isAppInBackground() && AppConstants.playerShown) {
                    // Hides the small player while another package is on top and records that the
                    // hiding was automatic, so only that case is undone on return.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppConstants.playerHiddenInBackground = true;
                            PlayerBroadcast.notifyPlayerHide(Player.this);
                        }
                    });
                } else if (!isAppInBackground() && AppConstants.playerHiddenInBackground && !AppConstants.playerShown) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppConstants.playerHiddenInBackground = false;
                            PlayerBroadcast.notifyPlayerShow(Player.this);
                            // Reinstalls the view's listener after showing, so buttons and title
                            // match the current state again.
                            registerListener();
                        }
                    });
                }
            }
        }

    }

    /**
     * 判断当前最上层的界面是否不属于本应用
     */
    private boolean isAppInBackground() {
        // Only the single topmost task is read, and its top activity's package is compared with
        // this app's package name literal.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);

        ActivityManager.RunningTaskInfo runningTaskInfo = runningTasks.get(0);
        if (runningTaskInfo.topActivity.getPackageName().equals("selsavan.reader")) {
            return false;
        }
        return true;
    }

    /**
     * 获取系统 Home 界面的包名集合
     */
    private List<String> getHomePackageNames() {
        // Collects the package of every activity that answers ACTION_MAIN with CATEGORY_HOME, that
        // is, the installed launchers.
        List<String> names = new ArrayList<String>();
        PackageManager packageManager = getPackageManager();
        // 系统的 Home 界面都包含此类别
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : list) {
            String packageName = info.activityInfo.packageName;
            names.add(packageName);
        }
        return names;
    }

    // 当更新时接收广播，更新界面
    class PlayerUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on the update action registered in onStartCommand; the playerShow extra
            // chooses between the hide and show branches.
            if (intent.getAction().equals("com.nr.android.UPDATE_ACTION")) {
                // When the playerShow extra is missing, the playerShown value decides whether the
                // player is shown or hidden.
                if (!intent.getBooleanExtra("playerShow", AppConstants.playerShown)) {
                    // 隐藏播放器
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (smallView.getParent() != null) {
                            }
                        }
                    });
                } else { // 显示播放器
                    if (intent.getBooleanExtra("playerShow", AppConstants.playerShown)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (smallView.getParent() == null) {
                                }
                                // Showing the player reinstalls the view's listener so it receives
                                // the current state and track.
                                registerListener();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * 呼叫状态监听器
     */
    class PhoneCallListener extends PhoneStateListener {
        /**
         * Set only when this listener paused playback for a call. Resuming on idle depends on it,
         * so a pause the user made before the call is not undone.
         */
        private boolean pausedForCall = false;
        private boolean inCall = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Call events are ignored while stopped, so a call never starts playback that was not
            // running.
            if (Player.playState != STATE_STOPPED) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE: // 来电挂断
                        // Resumes only if playback is still paused and the pause came from a call.
                        if (Player.playState == STATE_PAUSED && !this.inCall && this.pausedForCall) {
                            Player.binder.start();
                            this.pausedForCall = false;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK: // 接听电话
                        if (Player.playState != STATE_PAUSED) {
                            Player.binder.pause();
                            this.pausedForCall = true;
                        }
                        break;
                    // Ringing pauses like off-hook, then falls into default, which only breaks.
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (Player.playState != STATE_PAUSED) {
                            Player.binder.pause();
                            this.pausedForCall = true;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 绑定器
     */
    public class PlayerBinder extends Binder {
        /**
         * Either branch stores the book; the branch only sets sameBook by comparing ids, which
         * makes playFrom skip the bookmark for the same book.
         */
        public void setBook(BookEntity book) {
            if ((Player.currentBook != null) && (Player.currentBook.getIdNo().equals(book.getIdNo()))) {
                Player.this.sameBook = true;
                Player.currentBook = book;
            } else {
                Player.this.sameBook = false;
                Player.currentBook = book;
            }
        }

        public BookEntity getBook() {
            return Player.currentBook;
        }

        /**
         * Returns the shared Vector itself, so changes made by the caller show up in the playlist.
         */
        public List<ChapterInfo> getPlaylist() {
            return Player.playlist;
        }

        public ChapterInfo getCurrentAudio() {
            return Player.this.currentAudio;
        }

        /**
         * With toggle set and a chapter still loading, the call cancels: playback stops and
         * nothing new is queued. Otherwise the shared playlist is replaced and playFrom starts at
         * startIndex.
         */
        public synchronized void playList(List<ChapterInfo> list, int startIndex, boolean toggle) {
            Player.this.fromDownload = false;
            if ((Player.this.loadingAudio) && (toggle)) {
                Player.this.loadingAudio = false;
                Player.this.binder.stop();
                Player.this.playerListener.onComplete();
                return;
            }
            Player.this.handler.removeCallbacks(Player.this.progressUpdater);
            if ((Player.this.currentBook == null) || (list == null)) {
                Toast.makeText(Player.this, "当前无播放内容。", Toast.LENGTH_LONG).show();
                return;
            }

            // copied first: the list may be the shared playlist itself
            Iterator<ChapterInfo> iterator = new ArrayList<ChapterInfo>(list).iterator();
            // Cleared and refilled in place, so anyone holding the Vector from getPlaylist sees
            // the new chapters.
            Player.playlist.clear();
            while (iterator.hasNext()) {
                ChapterInfo audioItem = iterator.next();
                Player.playlist.add(audioItem);
            }
            Player.this.playFrom(startIndex);
        }

        /**
         * Same flow as playList, except that it converts download records to chapters and sets
         * fromDownload. seekPosition is set to 0 first, so downloads always start at the
         * beginning.
         */
        public synchronized void playDownloadList(List<DownLoadAudio> list, int startIndex, boolean toggle) {
            Player.this.fromDownload = true;
            Player.this.seekPosition = 0;
            if ((Player.this.loadingAudio) && (toggle)) {
                Player.this.loadingAudio = false;
                Player.this.binder.stop();
                Player.this.playerListener.onComplete();
                return;
            }
            Player.this.handler.removeCallbacks(Player.this.progressUpdater);
            if ((Player.this.currentBook == null) || (list == null)) {
                Toast.makeText(Player.this, "当前无播放内容。", Toast.LENGTH_LONG).show();
                return;
            }

            // Built in full before the shared playlist is cleared, so the conversion never touches
            // the list being replaced.
            List<ChapterInfo> chapters = new ArrayList<ChapterInfo>();

            Iterator<DownLoadAudio> downloadIterator = list.iterator();
            while (downloadIterator.hasNext()) {
                DownLoadAudio downloadAudio = downloadIterator.next();
                ChapterInfo chapter = toAudioItem(downloadAudio);
                chapters.add(chapter);
            }

            Player.playlist.clear();
            Iterator<ChapterInfo> iterator = chapters.iterator();
            while (iterator.hasNext()) {
                ChapterInfo audioItem = iterator.next();
                Player.playlist.add(audioItem);
            }
            Log.d("playDownLoadAudio=====>", "" + Player.playlist.size());
            Player.this.playFrom(startIndex);
        }

        /**
         * Maps a download record onto ChapterInfo. The book id goes into cover, which getLocalPath
         * uses as the folder, and the free flag becomes level text.
         */
        public ChapterInfo toAudioItem(DownLoadAudio downloadAudio) {
            ChapterInfo chapter = new ChapterInfo();
            chapter.setId(downloadAudio.getAudioId());
            chapter.setName(downloadAudio.getAudioName());
            chapter.setTime(downloadAudio.getAudioSize());
            chapter.setCover(downloadAudio.getBookId());
            chapter.setSize(downloadAudio.getTimeSize());
            chapter.setLevelText(String.valueOf(downloadAudio.getAudioFree()));
            return chapter;
        }

        // 切换播放
        public synchronized void togglePlayback(List<ChapterInfo> playlist) {
            if (Player.playState == STATE_PLAYING) {    // 播放状态则暂停
                this.pause();
            } else if (Player.playState == STATE_PAUSED) {    //暂停状态则继续播放
                this.start();
            } else if (Player.playState == STATE_STOPPED) {    // 停止状态则从记录的位置开始播放
                this.playList(playlist, PrefsHelper.getPosition(), true);
            }
        }

        /**
         * 在播放与暂停之间切换
         */
        public synchronized void togglePlaySafe() {
            // Needs a current book; in the stopped state it does nothing, unlike togglePlayback.
            if (Player.this.currentBook == null) {
                Toast.makeText(Player.this, "当前无播放内容。", Toast.LENGTH_LONG).show();
                return;
            }
            if (Player.playState == STATE_PLAYING) {
                this.pause();
            } else if (Player.playState == STATE_PAUSED) {
                this.start();
            }
        }

        /**
         * Sets the state before calling into the MediaPlayer, so listeners notified afterward see
         * PLAYING.
         */
        public synchronized void start() {
            playState = STATE_PLAYING;
            Player.this.mediaPlayer.start();
            Player.this.playerListener.onProgress(playState);
        }

        public synchronized void pause() {
            Log.d("Player==========>", "pause()");
            playState = STATE_PAUSED;
            Player.this.mediaPlayer.pause();
            Player.this.playerListener.onProgress(playState);
        }

        // 保存播放进度
        public void saveProgress() {

            // Saves progress of the chapter at playlistIndex. The chapter number passed is
            // one-based, so index 0 is stored as 1.
            if (playlist == null || playlist.isEmpty()) return;
            playbackRecord.setAudioId(playlist.get(playlistIndex).getId());
            recorder.savePlayProgress(playbackRecord, playedPosition, playlistIndex + 1, getBook().getIdNo(), currentBook);
        }


        //上一首
        public void playPrevious() {
            if (playlist == null || playlist.isEmpty()) {
                Toast.makeText(Player.this, "当前无播放内容。", Toast.LENGTH_LONG).show();
                return;
            }
            // Progress of the chapter being left is saved before moving, but only if some playback
            // position has been recorded.
            playbackRecord.setAudioId(playlist.get(playlistIndex).getId());
            if (null != mediaPlayer && playedPosition > 0 && getBook().getIdNo() != null) {
                recorder.savePlayProgress(playbackRecord, playedPosition, playlistIndex + 1, getBook().getIdNo(), currentBook);
            }
            // Setting sameBook makes playFrom start the previous chapter at 0 instead of at the
            // book's bookmark.
            Player.this.sameBook = true;
            playFrom(currentIndex - 1);
            // 保存上一首为当前播放
            if (getBook() != null)
                recorder.saveCurrentAudio(getBook().getIdNo(), playlistIndex + 1, getAudioAt(playlistIndex).getId());
            // 控制AudioListFragment 播放信息的刷新
            AppConstants.defaultIndex = playlistIndex;
            // With autoPlay on and this book shown in the list, the fragment is told to highlight
            // the new index.
            if (AppConstants.autoPlay) {
                if (currentBook.getIdNo().equals(AppConstants.currentBook.getIdNo())) {
                    if (AudioListFragment.adapter != null) {
                        AppConstants.defaultIndex = playlistIndex;
                        Message message = new Message();
                        message.what = 1;
                        message.arg1 = playlistIndex;
                        AudioListFragment.getHandler().sendMessage(message);
                    }
                }
            }
        }

        // 下一首
        public void playNext() {
            if (playlist == null || playlist.isEmpty()) {
                Toast.makeText(Player.this, "当前无播放内容。", Toast.LENGTH_LONG).show();
                return;
            }

            // Saves only when the entry at playlistIndex is the chapter currently loaded,
            // comparing them by id.
            if (playlist.get(playlistIndex).getId().equals(currentAudio.getId())) {
                playbackRecord.setAudioId(playlist.get(playlistIndex).getId());
                recorder.savePlayProgress(playbackRecord, playedPosition, playlistIndex + 1, getBook().getIdNo(), currentBook);
            }
            Player.this.sameBook = true;
            // Past the last chapter playFrom shows a toast and returns, leaving the indexes where
            // they were.
            playFrom(currentIndex + 1);

            // Records the chapter now current as the book's current audio, one-based like the
            // progress save.
            if (getBook() != null && getBook().getIdNo()!=null && getAudioAt(currentIndex).getId()!=null) {
                recorder.saveCurrentAudio(getBook().getIdNo(), playlistIndex + 1, getAudioAt(playlistIndex).getId());
            }
            AppConstants.defaultIndex = playlistIndex;
            if (AppConstants.autoPlay) {
                if (currentBook.getIdNo().equals(AppConstants.currentBook.getIdNo())) {
                    if (AudioListFragment.adapter != null) {
                        AppConstants.defaultIndex = playlistIndex;
                        Message message = new Message();
                        message.what = 1;
                        message.arg1 = playlistIndex;
                        AudioListFragment.getHandler().sendMessage(message);
                    }
                }
            }

        }

        /**
         * Safe to call when already stopped: it then only notifies listeners of STOPPED.
         */
        public void stop() {
            if (playState != STATE_STOPPED) {
                Player.this.mediaPlayer.stop();
                Player.this.mediaPlayer.reset();
            }
            playState = STATE_STOPPED;
            Player.this.playerListener.onProgress(playState);
        }

        /**
         * Ignored when stopped. Otherwise it seeks, records the position and resumes playback even
         * if it was paused.
         */
        public void seekTo(int position) {
            // 当前播放不为停止状态
            if (playState != STATE_STOPPED) {
                Player.this.playedPosition = position;
                Player.this.mediaPlayer.seekTo(position);
                start();
                playState = STATE_PLAYING;
            }
        }

        public int getPlayState() {
            return Player.this.playState;
        }

        /**
         * The countdown ticks every 1000 ms; 90500 ms left gives sec 90 for the display text. When
         * it ends, playback stops through the static binder.
         */
        public void startSleepTimer(long millisInFuture) {
            if (Player.this.sleepTimer != null) {
                Player.this.sleepTimer.cancel();
            }
            Player.this.sleepTimer = new CountDownTimer(millisInFuture, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long sec = millisUntilFinished / 1000;
                    PlayerBinder.this.timerText = TimeFormatUtil.formatTime(sec);
                }

                @Override
                public void onFinish() {
                    PlayerBinder.this.timerText = "已完成";
                    Player.binder.stop();
                }
            };
            Player.this.sleepTimer.start();
        }

        /**
         * Resets the display text only if a timer was ever created.
         */
        public void cancelSleepTimer() {
            if (Player.this.sleepTimer != null) {
                Player.this.sleepTimer.cancel();
                this.timerText = "未定时";
            }
        }

        public String getTimerText() {
            return this.timerText;
        }

        //当前定时控件显示的内容
        private String timerText = "未定时";

        /**
         * Installs the listener, then pushes the current state and, if the playlist has chapters,
         * the chapter at playlistIndex. It then posts the progress loop so the listener starts
         * receiving positions.
         */
        public void setListener(PlayerListener playerListener) {
            Player.this.playerListener = playerListener;
            playerListener.onProgress(playState);
            if ((playlist != null) && (playlist.size() > 0)) {
                playerListener.onTrackChanged(Player.this.playlist.get(Player.this.playlistIndex));
            }
            Player.this.handler.post(Player.this.progressUpdater);
        }
    }
}
