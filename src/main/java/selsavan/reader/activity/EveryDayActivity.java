/*
 * Builds the main five-tab screen, where each tab hosts a separate activity and each indicator is
 * inflated from the same bottom-bar layout, and repaints the icons whenever the current tab
 * changes. Taps on the first four indicators go through switchTab, which reads a network status
 * string and the login and authorization flags from the "selsavan_off" preferences before it
 * allows a switch. NetworkCheckThread refreshes that status in the background, so a refused tap
 * can only succeed on a later tap, after the thread has written the new value. onCreate also
 * starts permission, authorization, update, pending-upload and download-manager work. The back key
 * is intercepted, and the app exits only on two presses within two seconds.
 */
package selsavan.reader.activity;

import android.Manifest;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.R;
import selsavan.reader.auth.AuthCheckThread;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.download.DownloadService;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.player.Player;
import selsavan.reader.util.AppSys;
import selsavan.reader.util.AppUpdater;
import selsavan.reader.util.BookFileManager;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.view.dialog.LoginDialog;

import org.json.JSONObject;

public class EveryDayActivity extends TabActivity {
    /**
     * Static and assigned in onCreate, so it points at the host of the most recently created
     * instance; switchTab and the change listener both read it.
     */
    public static TabHost tabHost;
    private ImageView recommendIcon;
    private ImageView bookstoreIcon;
    private ImageView audioIcon;
    private ImageView videoIcon;
    private ImageView userIcon;

    private TextView recommendLabel;
    private TextView bookstoreLabel;
    private TextView audioLabel;
    private TextView videoLabel;
    private TextView userLabel;

    private TabWidget tabWidget;

    private LinearLayout recommendTab;
    private LinearLayout bookstoreTab;
    private LinearLayout audioTab;
    private LinearLayout videoTab;
    private LinearLayout userTab;

    private MbookReaderApplication app;

    private SharedPreferences prefs;

    /**
     * Time in milliseconds of the last back press that showed the exit hint; it starts at 0, so
     * the first press always shows the hint.
     */
    private long lastBackPressTime;
    /**
     * Window in milliseconds within which a second back press exits instead of showing the hint
     * again.
     */
    private static final int exitInterval = 2000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_every_day);
        app = (MbookReaderApplication) this.getApplication();
        // Holds "isLogin", "pmac", the authorization flag keyed by the pmac value, and
        // "netstatus"; the same object is handed to AuthCheckThread, AppUpdater and
        // BookFileManager.
        prefs = getSharedPreferences("selsavan_off", MODE_PRIVATE);

        this.tabHost = getTabHost();
        // Shrinks the host's bottom padding by 5 pixels; with a bottom padding of 0 the result is
        // -5.
        tabHost.setPadding(tabHost.getPaddingLeft(), tabHost.getPaddingTop(),
                tabHost.getPaddingRight(), tabHost.getPaddingBottom() - 5);

        // Each of the five indicators is a separate inflation of tabwidget_botton, filled with its
        // own normal icon and label; the icon views are kept in fields so onTabChanged can swap
        // them later.
        this.recommendTab = (LinearLayout) (LayoutInflater
                .from(EveryDayActivity.this).inflate(
                        R.layout.tabwidget_botton, null));
        this.recommendIcon = (ImageView) this.recommendTab
                .findViewById(R.id.navigation_bottom);
        this.recommendIcon.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.home_tab_recommend_normal));
        this.recommendLabel = (TextView) this.recommendTab
                .findViewById(R.id.navigation_textview);
        this.recommendLabel.setText("推荐");
        this.recommendLabel.setTextColor(getResources().getColor(
                R.color.selector_blue));

        this.bookstoreTab = (LinearLayout) (LayoutInflater
                .from(EveryDayActivity.this).inflate(
                        R.layout.tabwidget_botton, null));
        this.bookstoreIcon = (ImageView) this.bookstoreTab
                .findViewById(R.id.navigation_bottom);
        this.bookstoreIcon.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.home_tab_bookstore_normal));
        this.bookstoreLabel = (TextView) this.bookstoreTab
                .findViewById(R.id.navigation_textview);
        this.bookstoreLabel.setText("书城");
        this.bookstoreLabel.setTextColor(getResources().getColor(
                R.color.selector_blue));

        this.audioTab = (LinearLayout) (LayoutInflater
                .from(EveryDayActivity.this).inflate(
                        R.layout.tabwidget_botton, null));
        this.audioIcon = (ImageView) this.audioTab
                .findViewById(R.id.navigation_bottom);
        this.audioIcon.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.home_tab_audio_normal));
        this.audioLabel = (TextView) this.audioTab
                .findViewById(R.id.navigation_textview);
        this.audioLabel.setText("听吧");
        this.audioLabel.setTextColor(getResources().getColor(
                R.color.selector_blue));

        this.videoTab = (LinearLayout) (LayoutInflater
                .from(EveryDayActivity.this).inflate(
                        R.layout.tabwidget_botton, null));
        this.videoIcon = (ImageView) this.videoTab
                .findViewById(R.id.navigation_bottom);
        this.videoIcon.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.home_tab_video_normal));
        this.videoLabel = (TextView) this.videoTab
                .findViewById(R.id.navigation_textview);
        this.videoLabel.setText("视频");
        this.videoLabel
                .setTextColor(getResources().getColor(R.color.selector_blue));

        this.userTab = (LinearLayout) (LayoutInflater.from(
                EveryDayActivity.this).inflate(R.layout.tabwidget_botton, null));
        this.userIcon = (ImageView) this.userTab
                .findViewById(R.id.navigation_bottom);
        this.userIcon.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.home_tab_user_normal));
        this.userLabel = (TextView) this.userTab
                .findViewById(R.id.navigation_textview);
        this.userLabel.setText("个人");
        this.userLabel
                .setTextColor(getResources().getColor(R.color.selector_blue));

        // Tabs are added in this order, which fixes the indices used everywhere else: 0 recommend,
        // 1 bookstore, 2 audio, 3 video, 4 user. The tag given to newTabSpec equals the label
        // text.
        Intent recommend = new Intent();
        recommend.setClass(EveryDayActivity.this, RecommendActivity.class);
        TabHost.TabSpec recommendspec = tabHost.newTabSpec("推荐");
        recommendspec.setIndicator(recommendTab);
        recommendspec.setContent(recommend);
        tabHost.addTab(recommendspec);

        Intent bookStore = new Intent();
        bookStore.setClass(EveryDayActivity.this, BookStoreActivity.class);
        TabHost.TabSpec bookstorespec = tabHost.newTabSpec("书城");
        bookstorespec.setIndicator(bookstoreTab);
        bookstorespec.setContent(bookStore);
        tabHost.addTab(bookstorespec);

        Intent audioStore = new Intent();
        audioStore.setClass(EveryDayActivity.this, AudioStoreActivity.class);
        TabHost.TabSpec audiospec = tabHost.newTabSpec("听吧");
        audiospec.setIndicator(audioTab);
        audiospec.setContent(audioStore);
        tabHost.addTab(audiospec);

        Intent video = new Intent();
        video.setClass(EveryDayActivity.this, VideoHomeActivity.class);
        TabHost.TabSpec videospec = tabHost.newTabSpec("视频");
        videospec.setIndicator(videoTab);
        videospec.setContent(video);
        tabHost.addTab(videospec);

        Intent user = new Intent();
        user.setClass(EveryDayActivity.this, AcountActivity.class);
        TabHost.TabSpec userspec = tabHost.newTabSpec("个人");
        userspec.setIndicator(userTab);
        userspec.setContent(user);
        tabHost.addTab(userspec);

        this.tabWidget = tabHost.getTabWidget();
        // Replacing the indicator's click listener routes the tap through switchTab instead of
        // switching directly. Only indices 0 to 3 get a listener here, so the user tab at index 4
        // keeps the widget's own click handling and is not gated by switchTab.
        tabWidget.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(0);
            }
        });
        tabWidget.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(1);
            }
        });
        tabWidget.getChildAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(2);
            }
        });
        tabWidget.getChildAt(3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(3);
            }
        });

        // Repaints all five icons on each change: the current index gets its "click" drawable and
        // the other four get their "normal" drawables. For example, moving to index 2 sets
        // home_tab_audio_click and resets the rest. An index outside 0 to 4 leaves the icons
        // untouched.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String arg0) {
                if (tabHost.getCurrentTab() == 0) {
                    recommendIcon.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.home_tab_recoment_click));
                    bookstoreIcon.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.home_tab_bookstore_normal));
                    audioIcon.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.home_tab_audio_normal));
                    videoIcon.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.home_tab_video_normal));
                    userIcon.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.home_tab_user_normal));
                } else if (tabHost.getCurrentTab() == 1) {
                    recommendIcon.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.home_tab_recommend_normal));
                    bookstoreIcon.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.home_tab_bookstore_click));
                    audioIcon.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.home_tab_audio_normal));
                    videoIcon.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.home_tab_video_normal));
                    userIcon.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.home_tab_user_normal));
                } else if (tabHost.getCurrentTab() == 2) {
                    recommendIcon.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.home_tab_recommend_normal));
                    bookstoreIcon.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.home_tab_bookstore_normal));
                    audioIcon.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.home_tab_audio_click));
                    videoIcon.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.home_tab_video_normal));
                    userIcon.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.home_tab_user_normal));
                } else if (tabHost.getCurrentTab() == 3) {
                    recommendIcon.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.home_tab_recommend_normal));
                    bookstoreIcon.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.home_tab_bookstore_normal));
                    audioIcon.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.home_tab_audio_normal));
                    videoIcon.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.home_tab_video_click));
                    userIcon.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.home_tab_user_normal));
                } else if (tabHost.getCurrentTab() == 4) {
                    recommendIcon.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.home_tab_recommend_normal));
                    bookstoreIcon.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.home_tab_bookstore_normal));
                    audioIcon.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.home_tab_audio_normal));
                    videoIcon.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.home_tab_video_normal));
                    userIcon.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.home_tab_user_click));
                }
            }
        });

        // Requests storage read, phone state and camera permissions through the
        // PermissionRequester helper.
        njj.utils.permission.PermissionRequester.with(this)
                .permissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CAMERA).request();

        // Starts the authorization check with the same preferences before the login and
        // authorization flags are read below.
        AuthCheckThread authThread = new AuthCheckThread(prefs);
        authThread.startAuthCheck();

        // Here the authorization flag, keyed by the stored pmac string, defaults to false, whereas
        // switchTab reads the same key with a default of true.
        String login = prefs.getString("isLogin", "");
        String mac = prefs.getString("pmac", "");
        boolean isAuth = prefs.getBoolean(mac, false);
        // Moving to index 4 first means the host is no longer on tab 0. That lets switchTab(0)
        // pass its "already current" guard, and it makes setCurrentTab(0) in the other branch a
        // real change that fires onTabChanged to paint the recommend icon. If switchTab refuses,
        // for example because netstatus is still the default "4", the screen stays on the user
        // tab.
        tabHost.setCurrentTab(4);
        // Without a stored login or without authorization, the switch to the first tab goes
        // through the full network and login gate; otherwise it is made directly.
        if (login.equals("") || !isAuth) {
            switchTab(0);
        } else {
            tabHost.setCurrentTab(0);
        }

        // The remaining steps start an update check, upload the records that BookFileManager holds
        // as pending, and obtain the download manager with this context; none of their results are
        // used here.
        AppUpdater appUpdater = new AppUpdater(prefs, EveryDayActivity.this);
        appUpdater.checkUpdate(false);

        BookFileManager scanner = new BookFileManager(prefs);
        scanner.uploadPendingRecords();

        DownloadService.getDownloadManager(this);
    }

    /**
     * Switches to tab cur only when it differs from the current one and the device is online, then
     * decides by the "netstatus" preference. "0" starts NetworkCheckThread and asks the user to
     * retry. "4", also the value when nothing is stored, asks the user to join the dedicated Wi-Fi
     * or scan the screen code. "1" switches at once, and "2" requires the pmac-keyed authorization
     * flag (default true) and a stored login. Any other status does nothing, and so does tapping
     * the tab that is already current.
     */
    private void switchTab(final int cur) {
        if (tabHost.getCurrentTab() != cur) {
            if (NetworkUtil.isConnected(this)) {
                String status = prefs.getString("netstatus", "4");
                if (status.equals("0")) {
                    // The thread only writes the new status, so this tap is still refused; the
                    // user must tap again after the thread finishes.
                    new NetworkCheckThread().start();
                    ToastUtil.show(this, "网络繁忙，请稍候重试~");
                } else if (status.equals("4")) {
                    ToastUtil.show(this, "请连接专属wifi或扫描大屏二维码~");
                } else if (status.equals("1")) {
                    tabHost.setCurrentTab(cur);
                } else if (status.equals("2")) {
                    // Authorization is looked up under the key equal to the stored pmac value, and
                    // a missing entry counts as authorized here.
                    String pmac = prefs.getString("pmac", "");
                    boolean isAuth = prefs.getBoolean(pmac, true);
                    if (isAuth) {
                        String login = prefs.getString("isLogin", "");
                        if (login.equals("")) {
                            // With no stored login, the switch waits for the dialog: only
                            // onLoginSuccess moves to cur, which is captured as final for this
                            // callback.
                            LoginDialog loginDialog = new LoginDialog(this,
                                    new LoginDialog.LoginListener() {
                                        @Override
                                        public void onLoginSuccess(String token) {
                                            tabHost.setCurrentTab(cur);
                                        }
                                    });
                            loginDialog.show();
                        } else {
                            tabHost.setCurrentTab(cur);
                        }
                    } else {
                        ToastUtil.show(this, "云资源未授权或已过期~");
                    }
                }
            } else {
                ToastUtil.show(this, "请开启网络再试~");
            }
        }
    }

    /**
     * Inner thread that shares the activity's prefs. It posts a fixed SYSTEM_WIFI_VERIFY request
     * to UrlConfig.URL_VERIFY and maps the reply into netstatus: resultCode 0 becomes "1" and any
     * other code becomes "2".
     */
    public class NetworkCheckThread extends Thread {
        @Override
        public void run() {
            try {
                String request = "{\"head\":{\"method\":\"SYSTEM_WIFI_VERIFY\"},\"body\":{}}";
                String response = HttpClient2.post(UrlConfig.URL_VERIFY, request);
                SharedPreferences.Editor editor = prefs.edit();

                String state = "";
                // A null or empty reply leaves netstatus as it was, so a status of "0" stays "0"
                // and the next tap starts another check. Any exception, including a reply without
                // resultCode, is caught and only printed, which also leaves the status unchanged.
                if (response != null && !response.equals("")) {
                    JSONObject json = new JSONObject(response);
                    int resultCode = json.getInt("resultCode");
                    if (resultCode == 0) {
                        state = "1";
                    } else {
                        state = "2";
                    }
                    // commit writes on this background thread, and the shared preferences object
                    // reflects the value immediately, so switchTab on the main thread sees it on
                    // its next read.
                    editor.putString("netstatus", state);
                    editor.commit();
                }
                Log.i("mingzhao", " -> 特殊情况wifi认证成功 -> " + state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Intercepts the back key-down while one of the five tab activities is current and runs the
     * double-press exit check. Every back key-down returns false without calling super, so the
     * default back handling never receives it, even when the current activity is none of these
     * five. Other keys and back key-up events go to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            Activity activity = getCurrentActivity();
            if (activity instanceof AudioStoreActivity) {
                handleBackPress();
            } else if (activity instanceof AcountActivity) {
                handleBackPress();
            } else if (activity instanceof BookStoreActivity) {
                handleBackPress();
            } else if (activity instanceof RecommendActivity) {
                handleBackPress();
            } else if (activity instanceof VideoHomeActivity) {
                handleBackPress();
            }
            return false;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Exit needs two presses within exitInterval. Example: a press at 10000 ms shows the hint and
     * stores 10000. A press at 11500 ms gives 1500, which is not above 2000, so the app prepares
     * to exit, stops the Player service and calls AppSys.exit. A press at 12500 ms instead gives
     * 2500 and only shows the hint again.
     */
    private void handleBackPress() {
        if ((System.currentTimeMillis() - lastBackPressTime) > exitInterval) {
            ToastUtil.show(this, "再按一次返回键,可直接退出程序");
            lastBackPressTime = System.currentTimeMillis();
        } else {
            app.prepareExit();

            Intent intent = new Intent(EveryDayActivity.this, Player.class);
            stopService(intent);
            AppSys appSys = AppSys.getInstance();
            appSys.exit();
        }
    }
}
