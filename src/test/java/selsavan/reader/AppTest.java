/*
 * Base class for the screen tests. It starts one ContentServer per test class and, before each
 * test, rebuilds the process-wide state that Robolectric's fresh application would otherwise lack
 * or inherit stale. Each test gets an external storage folder shared across the run, an active
 * connected Wi-Fi network, and cleared singletons and database caches. The reflection helpers
 * field and reset do the clearing. app, prefs, pullDown and waitFor give subclasses the
 * application, its "selsavan_off" preferences, a simulated pull-to-refresh and a polling wait that
 * drives the main looper while background threads work.
 */
package selsavan.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import selsavan.stub.ContentServer;

/** Base of the tests: the stand-in server runs, and the app's state is at hand. */
public abstract class AppTest {

    /**
     * Subclasses read its records (users, audioDownloads, fileRanges, received) and set its
     * switches (bytesPerSecond, ignoreRanges) through this field.
     */
    protected static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start();
    }

    /** One external storage for the whole run, as a device has (the app keeps its paths). */
    private static java.nio.file.Path sdcard;

    /** Lets the application's start-up Wi-Fi check finish before a test sets the status. */
    @Before
    public void awaitStartupCheck() throws Exception {
        // Created once, on the first test. Later tests reuse the same folder, so files stored
        // earlier stay where the app's paths point.
        if (sdcard == null) {
            sdcard = java.nio.file.Files.createTempDirectory("sdcard");
        }
        // Set again for every test because Robolectric's shadow settings start over with each
        // test.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sdcard);
        // singletons that a device keeps for the process start again with each test's application
        selsavan.reader.config.UrlConfig.setDomain(System.getProperty("selsavan.domain"));
        // the phone is on Wi-Fi, as in the venue
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi entry, installed both as the Wi-Fi network and as the active one, so
        // lookups by type and by active network agree.
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Nulling these static fields makes the next access build them against this test's
        // application. BookRepository is initialised again right away.
        reset(selsavan.reader.db.BookRepository.class, "instance", null);
        selsavan.reader.db.BookRepository.init(app());
        reset(selsavan.reader.download.DownloadService.class, "downloadManager", null);
        ((java.util.Map<?, ?>) field(com.lidroid.xutils.DbUtils.class, "instances").get(null)).clear();
        com.j256.ormlite.android.apptools.OpenHelperManager.setHelper(null);
        reset(com.j256.ormlite.android.apptools.OpenHelperManager.class, "instanceCount", 0);
        ((java.util.Map<?, ?>) field(selsavan.reader.dao.DatabaseHelper.class, "daoCache").get(null)).clear();
        // Polls through waitFor, so a start-up check that never writes the key ends the test with
        // "timed out" after 10 s.
        waitFor(() -> prefs().contains("netstatus"));
    }

    /**
     * Finds a field declared on exactly that class, private ones included, and opens access. reset
     * writes it as a static field, with a null target.
     */
    private static java.lang.reflect.Field field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void reset(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    protected static MbookReaderApplication app() {
        return (MbookReaderApplication) RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return app().getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);
    }

    /** A pull released past the header, as the touch handling does it: refreshing, then the listener. */
    @SuppressWarnings("unchecked")
    protected static <V extends android.view.View> void pullDown(com.handmark.pulltorefresh.library.PullToRefreshBase<V> pull) throws Exception {
        pull.setRefreshing(false);
        java.lang.reflect.Field listener = com.handmark.pulltorefresh.library.PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        listener.setAccessible(true);
        ((com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2<V>) listener.get(pull)).onPullDownToRefresh(pull);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work included), at most 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round idles 20 ms of looper time, checks the condition, then sleeps 20 ms of real
        // time so background threads progress. The deadline is checked after the condition, so a
        // condition met in the last round still passes. That makes at most roughly 250 rounds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // the main looper's clock moves on with real time, so delayed messages run too
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
