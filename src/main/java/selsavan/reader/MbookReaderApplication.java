/*
 * Starts the app in onCreate, which records the singleton and device id, then applies the server
 * domain saved under "serverip" in "selsavan_off". After that it starts the book repository and
 * the net service, and when a network is up it posts the venue Wi-Fi check to a background handler
 * thread. Reader settings are read once from "reader_prefs" into one cached object. Screens change
 * that object in memory, and onReaderExit writes it all back. prepareExit calls onReaderExit after
 * finishing every tracked activity.
 */
package selsavan.reader;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import selsavan.reader.config.AppConfig;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.db.BookRepository;
import selsavan.reader.entity.Prefs;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.net2.NetService;
import selsavan.reader.util.DeviceInfo;
import selsavan.reader.util.NetworkUtil;

/**
 * The application: device id, the activity stack of BaseActivity, reader settings, a background
 * task runner, and the start-up work (saved domain, book database, file client, venue Wi-Fi
 * check).
 */
public class MbookReaderApplication extends Application {

    /** Device id sent to the server as "mac"; mac holds the same value. */
    public static String macAddress;
    public static String mac;

    /**
     * Set in onCreate, so getInstance and getAppContext return null until Application.onCreate has
     * run.
     */
    private static MbookReaderApplication instance;

    public NotificationManager notificationManager;

    private final List<Activity> activities = new ArrayList<Activity>();
    private Prefs.ReaderPrefs readerPrefs;
    /**
     * Created on the first getTaskRunner call; its one thread runs posted tasks one after another
     * in posting order, and the shown code never quits it.
     */
    private Handler taskRunner;

    public static MbookReaderApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so anything started below that calls getInstance or getAppContext
        // already gets this object.
        instance = this;
        DeviceInfo.init(this);
        // DeviceInfo.init must run before DeviceInfo.getInstance() is used; both statics get the
        // same string.
        macAddress = mac = DeviceInfo.getInstance().getMacAddress();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        final SharedPreferences prefs = getSharedPreferences("selsavan_off", MODE_PRIVATE);
        // A domain saved under "serverip" replaces the default UrlConfig.DOMAIN; with nothing
        // saved, the default stays.
        UrlConfig.setDomain(prefs.getString("serverip", UrlConfig.DOMAIN));
        BookRepository.init(this);
        NetService.init(AppConfig.MODE_ONE, this);

        // The venue Wi-Fi check: resultCode 0 gives "1", another code "2"; no answer leaves it.
        if (NetworkUtil.isConnected(this)) {
            // The blocking HttpClient2.post runs on the task thread, because Android does not
            // allow network calls on the main thread.
            getTaskRunner().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String request = "{\"head\":{\"method\":\"SYSTEM_WIFI_VERIFY\"},\"body\":{}}";
                        String response = HttpClient2.post(UrlConfig.URL_VERIFY, request);
                        int resultCode = new JSONObject(response).getInt("resultCode");
                        // commit writes synchronously, which is fine here because this runs on the
                        // task thread; any exception above skips the write, so the old "netstatus"
                        // stays.
                        prefs.edit().putString("netstatus", resultCode == 0 ? "1" : "2").commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns the live list, not a copy; callers add and remove activities directly.
     */
    public List<Activity> getActivities() {
        return activities;
    }

    /** Closes the screens of the activity stack, newest first, and saves the reader settings. */
    public void prepareExit() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).finish();
        }
        // Clearing drops every reference at once, so a later removal by a finishing activity finds
        // nothing and changes nothing.
        activities.clear();
        onReaderExit();
    }

    /**
     * synchronized so that two threads calling for the first time cannot each create a
     * HandlerThread.
     */
    public synchronized Handler getTaskRunner() {
        if (taskRunner == null) {
            HandlerThread thread = new HandlerThread("reader-tasks");
            thread.start();
            taskRunner = new Handler(thread.getLooper());
        }
        return taskRunner;
    }

    private SharedPreferences readerPreferences() {
        return getSharedPreferences("reader_prefs", MODE_PRIVATE);
    }

    public Prefs.ReaderPrefs getReaderPrefs() {
        // Loaded only on the first call; later calls return the same object, so edits made by
        // callers persist until onReaderExit saves them. Defaults: brightness -1, orientation 1,
        // everything else 0 or false.
        if (readerPrefs == null) {
            SharedPreferences sp = readerPreferences();
            readerPrefs = new Prefs.ReaderPrefs();
            readerPrefs.textSize = sp.getInt(Prefs.ReaderPrefs.KEY_TEXT_SIZE, Prefs.ReaderPrefs.DEFAULT_TEXT_SIZE);
            readerPrefs.colorSchemeIndex = sp.getInt(Prefs.ReaderPrefs.KEY_COLOR_SCHEME_INDEX, 0);
            readerPrefs.brightness = sp.getFloat(Prefs.ReaderPrefs.KEY_BRIGHTNESS, -1f);
            readerPrefs.lineSpacing = sp.getInt(Prefs.ReaderPrefs.KEY_LINE_SPACING, 0);
            readerPrefs.paragraphSpacing = sp.getInt(Prefs.ReaderPrefs.KEY_PARAGRAPH_SPACING, 0);
            readerPrefs.nightMode = sp.getBoolean(Prefs.ReaderPrefs.KEY_NIGHT_MODE, false);
            readerPrefs.screenOrientation = sp.getInt(Prefs.ReaderPrefs.KEY_SCREEN_ORIENTATION, 1);
            readerPrefs.lockScreenBright = sp.getBoolean(Prefs.ReaderPrefs.KEY_LOCK_SCREEN_BRIGHT, false);
            readerPrefs.directlyReaderBookId = sp.getInt(Prefs.ReaderPrefs.KEY_DIRECTLY_READER_BOOK_ID, 0);
        }
        return readerPrefs;
    }

    /**
     * Writes the key at once. Of the cached fields, only directlyReaderBookId is updated to match;
     * for other keys the cached object keeps its value, and that value is what onReaderExit
     * writes.
     */
    public void setPreference(String key, int value) {
        readerPreferences().edit().putInt(key, value).commit();
        if (Prefs.ReaderPrefs.KEY_DIRECTLY_READER_BOOK_ID.equals(key)) {
            // getReaderPrefs loads the cache first if needed, so this works even before any
            // settings were read.
            getReaderPrefs().directlyReaderBookId = value;
        }
    }

    /** Saves the reader settings when the reader closes. */
    public void onReaderExit() {
        // No cache means nothing was changed in memory, so the stored values stand.
        if (readerPrefs == null) {
            return;
        }
        // All nine values go through one editor and one commit, so they are saved together.
        readerPreferences().edit()
                .putInt(Prefs.ReaderPrefs.KEY_TEXT_SIZE, readerPrefs.textSize)
                .putInt(Prefs.ReaderPrefs.KEY_COLOR_SCHEME_INDEX, readerPrefs.colorSchemeIndex)
                .putFloat(Prefs.ReaderPrefs.KEY_BRIGHTNESS, readerPrefs.brightness)
                .putInt(Prefs.ReaderPrefs.KEY_LINE_SPACING, readerPrefs.lineSpacing)
                .putInt(Prefs.ReaderPrefs.KEY_PARAGRAPH_SPACING, readerPrefs.paragraphSpacing)
                .putBoolean(Prefs.ReaderPrefs.KEY_NIGHT_MODE, readerPrefs.nightMode)
                .putInt(Prefs.ReaderPrefs.KEY_SCREEN_ORIENTATION, readerPrefs.screenOrientation)
                .putBoolean(Prefs.ReaderPrefs.KEY_LOCK_SCREEN_BRIGHT, readerPrefs.lockScreenBright)
                .putInt(Prefs.ReaderPrefs.KEY_DIRECTLY_READER_BOOK_ID, readerPrefs.directlyReaderBookId)
                .commit();
    }
}
