/*
 * Exercises the audio store, category list, detail, search and player screens, with Player and
 * DownLoadService running as services. runServices prepares both services and the media shadow.
 * detail and playFirstChapter build on it to reach a playing chapter. Player keeps its state in
 * static fields such as playState, currentAudio, playlist and binder. Screens and tests share
 * those fields, so runServices resets them for each test. Paged lists count two more adapter rows
 * than items, so 10 + 2 means ten books on the first page.
 */
package selsavan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import selsavan.reader.activity.AudioDetailActivity;
import selsavan.reader.activity.AudioFenLeiListActivity;
import selsavan.reader.activity.AudioStoreActivity;
import selsavan.reader.activity.PlayerActivity;
import selsavan.reader.activity.SearchAudioActivity;
import selsavan.reader.core.DownLoadService;
import selsavan.reader.entity.AudioFile;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.player.Player;
import selsavan.reader.util.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class AudioTest extends AppTest {

    /** The player service the system runs. */
    static org.robolectric.android.controller.ServiceController<Player> player;

    /** The system runs the services the app starts and binds; the stand-in's audio files last 2 s. */
    static void runServices() {
        // Every source reports a 2000 ms duration and a 50 ms preparation delay, so a chapter ends
        // two seconds of looper time after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 50));
        // a new process: the player's shared state starts over
        Player.playState = Player.STATE_STOPPED;
        Player.currentAudio = null;
        Player.currentBook = null;
        Player.playlistIndex = 0;
        Player.currentIndex = 0;
        Player.pendingIndexes = new java.util.ArrayList<Integer>();
        // Start command with flags 0 and start id 1.
        player = Robolectric.buildService(Player.class).create().startCommand(0, 1);
        DownLoadService downloads = Robolectric.buildService(DownLoadService.class).create().get();
        // Robolectric does not bind services by itself. This makes a bindService for
        // DownLoadService hand the caller this instance's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DownLoadService.class), downloads.onBind(null));
    }

    /**
     * Inflates a fresh row, with a null convertView, so the text read is what the adapter binds
     * for that position.
     */
    static String text(ListAdapter adapter, int position, View parent, int id) {
        return ((TextView) adapter.getView(position, null, (android.view.ViewGroup) parent).findViewById(id)).getText().toString();
    }

    static BookEntity book(String code, String name) {
        return new BookEntity(code, name, "赵岚", "", "http://127.0.0.1:18080/dnu/cover/a1.png");
    }

    /** The audio detail screen of a book, with its chapters loaded. */
    static AudioDetailActivity detail(BookEntity book) throws Exception {
        AudioDetailActivity screen = Robolectric.buildActivity(AudioDetailActivity.class,
                new Intent().putExtra("book_info", book).putExtra("catalog", "11")).setup().get();
        waitFor(() -> screen.findViewById(R.id.set_list) != null && ((ListView) screen.findViewById(R.id.set_list)).getAdapter().getCount() > 0);
        return screen;
    }

    @Test
    public void categoriesAndACategorysBooksPageToTheEnd() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        runServices();
        AudioStoreActivity store = Robolectric.buildActivity(AudioStoreActivity.class).setup().get();
        GridView grid = ((PullToRefreshGridView) store.findViewById(R.id.bookcity_listview)).getRefreshableView();
        // The store's grid holds three categories. Opening the store must also have started the
        // Player service.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        assertEquals("小说", text(grid.getAdapter(), 0, grid, R.id.bookcity_fenlei_child_tv));
        assertEquals(Player.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // a second store screen shows its own category fragment
        AudioStoreActivity again = Robolectric.buildActivity(AudioStoreActivity.class).setup().get();
        // AudioStoreActivity.fragments is static, so the newest store must own its first entry.
        org.junit.Assert.assertSame(again, AudioStoreActivity.fragments.get(0).getActivity());
        // a recreated store keeps the one category fragment that the system restores
        AudioStoreActivity turned = Robolectric.buildActivity(AudioStoreActivity.class).setup().recreate().get();
        // After recreate(), exactly one fragment sits in audio_tab_content, and it belongs to the
        // new activity.
        assertEquals(1, turned.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.audio_tab_content).count());
        org.junit.Assert.assertSame(turned, AudioStoreActivity.fragments.get(0).getActivity());

        AudioFile type = new AudioFile("11", "小说", "", "", "/dnu/cover/t1.png");
        AudioFenLeiListActivity list = Robolectric.buildActivity(AudioFenLeiListActivity.class,
                new Intent().putExtra("book_class_info", type)).setup().get();
        // Looper time is moved on 600 ms so delayed first-page work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ListView books = list.findViewById(R.id.book_city_fenlei_booklist);
        waitFor(() -> books.getAdapter().getCount() == 10 + 2);
        assertEquals("山居夜话", text(books.getAdapter(), 1, books, R.id.sbook_Name));
        // The second page adds one book, 11 in all. The third call finds none and gives the
        // no-more toast.
        list.onLoadMore();
        waitFor(() -> books.getAdapter().getCount() == 11 + 2);
        list.onLoadMore();
        waitFor(() -> "没有更多音频了".equals(ShadowToast.getTextOfLatestToast()));
        // Row 0 holds no book, so position 11 is the eleventh book, whose id must be A2011.
        books.performItemClick(null, 11, 11);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals("A2011", ((BookEntity) detail.getSerializableExtra("book_info")).getIdNo());

        // a pull whose load fails leaves the grid in step with its list
        prefs().edit().putString("netstatus", "0").commit();
        // netstatus "0" makes the pull's load fail. The grid's own count must still match its
        // adapter's afterwards.
        pullDown(store.findViewById(R.id.bookcity_listview));
        waitFor(() -> "您没有连接正确的网络哦~".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(grid.getAdapter().getCount(), grid.getCount());
        ShadowToast.reset();

        // offline, a pull on the categories says so and ends
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the pull must show the toast at once and leave the refreshing
        // state.
        shadowOf(cm).setActiveNetworkInfo(null);
        PullToRefreshGridView pull = store.findViewById(R.id.bookcity_listview);
        pullDown(pull);
        assertEquals("您没有连接正确的网络哦~", ShadowToast.getTextOfLatestToast());
        assertTrue(!pull.isRefreshing());
    }

    /**
     * The BookEntity passed in has empty author and intro fields. The screen still shows chapter
     * rows, a download label starting with the chapter count 3, and fixed author and intro texts.
     */
    @Test
    public void detailShowsItsTabsAndChapters() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        runServices();
        AudioDetailActivity screen = detail(new BookEntity("A2004", "四季歌谣", "", "", ""));
        assertEquals("作者：佚名", ((TextView) screen.findViewById(R.id.author_name)).getText().toString());
        ListView chapters = screen.findViewById(R.id.set_list);
        assertEquals(3, chapters.getAdapter().getCount());
        assertEquals("第2集", text(chapters.getAdapter(), 1, chapters, R.id.audio_name));
        assertEquals("00:02", text(chapters.getAdapter(), 1, chapters, R.id.time_length));
        assertTrue(((TextView) screen.findViewById(R.id.bookdetail_liebiao_down)).getText().toString().startsWith("3"));
        assertEquals("暂无简介。", ((TextView) screen.findViewById(R.id.bookdetail_introduce)).getText().toString().trim());
    }

    @Test
    public void searchFindsPagesAndHotWordsPageOn() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        SearchAudioActivity screen = Robolectric.buildActivity(SearchAudioActivity.class).setup().get();
        ListView results = screen.findViewById(R.id.search_keys_list);
        // Gives the screen a focused view, as typing into the field would.
        shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.search_edit));
        ((EditText) screen.findViewById(R.id.search_edit)).setText("赵岚");
        screen.findViewById(R.id.search_btn).performClick();
        waitFor(() -> results.getAdapter().getCount() == 3 + 2);
        assertEquals("山居夜话", text(results.getAdapter(), 1, results, R.id.search_Name));
        ShadowToast.reset();
        // The result list holds all three matches, so loading more only brings a toast and the
        // count stays 5.
        screen.onLoadMore();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(5, results.getAdapter().getCount());

        screen.findViewById(R.id.change_keys).performClick();
        GridView words = screen.findViewById(R.id.search_keys);
        waitFor(() -> words.getAdapter().getCount() > 0);
        // The count is taken before the tap, so get(searches) is the first request the hot word
        // sends, and its body's name must be that word.
        int searches = server.received("AUDIO_SEARCH_LIST").size();
        String word = String.valueOf(words.getAdapter().getItem(0));
        words.performItemClick(null, 0, 0);
        waitFor(() -> server.received("AUDIO_SEARCH_LIST").size() > searches);
        assertEquals(word, server.received("AUDIO_SEARCH_LIST").get(searches).getJSONObject("body").getString("name"));

        screen.findViewById(R.id.search_cancel).performClick();
        assertEquals("SEARCH_BACK", shadowOf(screen).getResultIntent().getStringExtra("result"));
    }

    /** On the venue network, taps the first chapter of 山居夜话 and waits until it plays. */
    private static AudioDetailActivity playFirstChapter() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        runServices();
        AudioDetailActivity screen = detail(book("A2001", "山居夜话"));
        ListView chapters = screen.findViewById(R.id.set_list);
        chapters.performItemClick(chapters.getAdapter().getView(0, null, chapters), 0, 0);
        waitFor(() -> Player.binder.getPlayState() == Player.STATE_PLAYING);
        return screen;
    }

    @Test
    public void chapterTapPlaysMovesOnAndKeepsItsPlace() throws Exception {
        AudioDetailActivity screen = playFirstChapter();
        assertEquals("第1集", Player.binder.getCurrentAudio().getName());
        // Notification id 100 is the one whose text must name the book and chapter.
        Notification shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals("正在播放:山居夜话 - 第1集", shadowOf(shown).getContentText().toString());
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());

        // the 2 s chapter ends and the next one starts
        waitFor(() -> "第2集".equals(Player.binder.getCurrentAudio().getName()) && Player.binder.getPlayState() == Player.STATE_PLAYING);
        assertEquals(1, PrefsHelper.getPosition());

        // PlayerActivity is built from the intent the detail screen started, so it opens on the
        // chapter now playing.
        PlayerActivity playerScreen = Robolectric.buildActivity(PlayerActivity.class, player).setup().get();
        assertEquals("第2集", ((TextView) playerScreen.findViewById(R.id.player_bookname)).getText().toString());
        // the chapter playing when the screen opened can be downloaded
        playerScreen.findViewById(R.id.player_down).performClick();
        assertEquals("加入下载队列。", ShadowToast.getTextOfLatestToast());
        waitFor(() -> DownLoadService.downloadQueue.isEmpty());
        assertEquals("山居夜话", ((TextView) playerScreen.findViewById(R.id.playing_show_tv)).getText().toString());
        waitFor(() -> "00:02".equals(((TextView) playerScreen.findViewById(R.id.stop_time)).getText().toString()));

        // Pause and play take effect synchronously, so the state is read without waiting.
        playerScreen.findViewById(R.id.player_pause).performClick();
        assertEquals(Player.STATE_PAUSED, Player.binder.getPlayState());
        playerScreen.findViewById(R.id.player_play).performClick();
        assertEquals(Player.STATE_PLAYING, Player.binder.getPlayState());

        playerScreen.findViewById(R.id.player_back).performClick();
        waitFor(() -> "第1集".equals(Player.binder.getCurrentAudio().getName()) && Player.binder.getPlayState() == Player.STATE_PLAYING);
        playerScreen.findViewById(R.id.player_next).performClick();
        waitFor(() -> "第2集".equals(Player.binder.getCurrentAudio().getName()) && Player.binder.getPlayState() == Player.STATE_PLAYING);
        assertTrue(!playerScreen.isFinishing());
    }

    @Test
    public void playingListAndPlayHistoryScreensWork() throws Exception {
        AudioDetailActivity screen = playFirstChapter();

        // The playing list has five adapter rows, and tapping row 2 must play 第3集.
        selsavan.reader.activity.PlayerAudioListActivity playing = Robolectric.buildActivity(
                selsavan.reader.activity.PlayerAudioListActivity.class, new Intent().putExtra("book_info", book("A2001", "山居夜话"))).setup().get();
        ListView rows = playing.findViewById(R.id.player_audiolist);
        assertEquals(5, rows.getAdapter().getCount());
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        waitFor(() -> "第3集".equals(Player.binder.getCurrentAudio().getName()) && Player.binder.getPlayState() == Player.STATE_PLAYING);

        selsavan.reader.activity.PlayrecordActivity history = Robolectric.buildActivity(selsavan.reader.activity.PlayrecordActivity.class).setup().get();
        ListView records = history.findViewById(R.id.mine_playrecord_book_list);
        // Playing one book leaves exactly one play record.
        waitFor(() -> records.getAdapter() != null && records.getAdapter().getCount() == 1);
        assertEquals("山居夜话", text(records.getAdapter(), 0, records, R.id.mine_playrecord_book_title));
        // the author is not taken for the announcer, which the catalogue does not give
        assertEquals("播音：佚名", text(records.getAdapter(), 0, records, R.id.mine_playrecord_book_text_announcer));

        // after a restart the player holds no book: a deleted record stays deleted
        runServices();
        org.robolectric.android.controller.ActivityController<selsavan.reader.activity.PlayrecordActivity> screenShown =
                Robolectric.buildActivity(selsavan.reader.activity.PlayrecordActivity.class).setup();
        history = screenShown.get();
        ListView again = history.findViewById(R.id.mine_playrecord_book_list);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() == 1);
        again.getAdapter().getView(0, null, again).findViewById(R.id.mine_playrecord_deleteimage).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.book_city_dialog_queren).performClick();
        // 2500 ms of looper time lets the once-a-second refresh run at least twice. A count of 0
        // then shows the deletion held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(0, again.getAdapter().getCount());
        // leaving the screen ends its once-a-second refresh
        screenShown.pause().stop().destroy();
        assertTrue(!history.handler.hasMessages(0));
    }

    @Test
    public void stoppedPlayerPlaysItsListAgainAndARestartedPlayerStartsClean() throws Exception {
        playFirstChapter();
        // started again, the service still has one receiver for its small player
        player.startCommand(0, 2);
        assertEquals(1, playerReceivers());
        // the small player's play button replays the shared list from the stopped state
        Player.binder.stop();
        // playButton belongs to the service's small player. After stop(), it must replay the
        // shared playlist.
        player.get().playButton.performClick();
        waitFor(() -> Player.binder.getPlayState() == Player.STATE_PLAYING);
        assertEquals(5, Player.playlist.size());

        // destroyed, it leaves no receiver or phone listener behind
        android.telephony.TelephonyManager phone = (android.telephony.TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        player.destroy();
        assertEquals(0, playerReceivers());
        // The shadow's listener lookup is not public, so it is called by reflection. No listener
        // for call state may remain after destroy.
        java.lang.reflect.Method listeners = org.robolectric.shadows.ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
        listeners.setAccessible(true);
        assertTrue(!((Iterable<?>) listeners.invoke(shadowOf(phone), android.telephony.PhoneStateListener.LISTEN_CALL_STATE)).iterator().hasNext());

        // a chapter that cannot be loaded leaves the next one free to play
        Robolectric.buildService(Player.class).create().startCommand(0, 1);
        AudioDetailActivity screen = detail(book("A2001", "山居夜话"));
        ListView chapters = screen.findViewById(R.id.set_list);
        // Chapter 0's URL is made to throw IOException on load. The idle lets the failure run
        // before chapter 1 is tapped, and chapter 1 must then play.
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(app(),
                android.net.Uri.parse(screen.getAudioList().get(0).getOrder())), new java.io.IOException("unreadable"));
        chapters.performItemClick(chapters.getAdapter().getView(0, null, chapters), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        chapters.performItemClick(chapters.getAdapter().getView(1, null, chapters), 1, 1);
        waitFor(() -> Player.binder.getPlayState() == Player.STATE_PLAYING);
        assertEquals("第2集", Player.binder.getCurrentAudio().getName());
    }

    @Test
    public void aBookWithoutABookmarkStartsAtItsBeginning() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        runServices();
        selsavan.reader.core.DataBaseService store = new selsavan.reader.core.DataBaseService(app());
        selsavan.reader.entity.BookStats stats = new selsavan.reader.entity.BookStats();
        stats.setAudioId("200101");
        // A saved position and 1500 ms of progress exist only for A2001. A2004 has none.
        store.savePlayPosition(stats, 1, book("A2001", "山居夜话"));
        store.savePlayProgress(stats, 1500, 1, "A2001", book("A2001", "山居夜话"));
        for (String code : new String[] {"A2001", "A2004"}) {
            AudioDetailActivity screen = detail(book(code, code));
            ListView chapters = screen.findViewById(R.id.set_list);
            chapters.performItemClick(chapters.getAdapter().getView(0, null, chapters), 0, 0);
            // The wait also requires the binder's book to be the current code, so the second round
            // does not pass on the first book's playback.
            waitFor(() -> Player.binder.getPlayState() == Player.STATE_PLAYING && code.equals(Player.binder.getBook().getIdNo()));
            // A2001 must resume at 1500 ms, and A2004 must start at 0.
            assertEquals(code.equals("A2001") ? 1500 : 0, player.get().getPosition());
        }
    }

    private static long playerReceivers() {
        // Receivers are matched by simple class name, so any registered class named
        // PlayerUpdateReceiver counts.
        return shadowOf(app()).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver().getClass().getSimpleName().equals("PlayerUpdateReceiver")).count();
    }

    @Test
    public void categoryOpenedWithACatalogPagesAndRefreshesFromTheFirstPage() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        // The category is passed as a Catalog with no children, instead of an AudioFile.
        selsavan.reader.entity.Catalog type = new selsavan.reader.entity.Catalog("11", "小说", "", new java.util.ArrayList<AudioFile>());
        AudioFenLeiListActivity list = Robolectric.buildActivity(AudioFenLeiListActivity.class,
                new Intent().putExtra("book_class_info", type)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ListView books = list.findViewById(R.id.book_city_fenlei_booklist);
        waitFor(() -> books.getAdapter().getCount() == 10 + 2);
        list.onLoadMore();
        waitFor(() -> books.getAdapter().getCount() == 11 + 2);
        // A refresh drops back to the first page's ten books. The next load-more must then ask for
        // page 2 again, which the request recorded after asked shows.
        list.onRefresh();
        waitFor(() -> books.getAdapter().getCount() == 10 + 2);
        int asked = server.received("AUDIO_LIST_BY_CHANNEL").size();
        list.onLoadMore();
        waitFor(() -> books.getAdapter().getCount() == 11 + 2);
        assertEquals(2, server.received("AUDIO_LIST_BY_CHANNEL").get(asked).getJSONObject("body").getInt("currentPage"));

        // offline, a pull shows the message and its header closes
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ((me.maxwin.view.XListView) books).startRefresh();
        waitFor(() -> "您还没有开启网络连接哦~".equals(ShadowToast.getTextOfLatestToast()));
        View header = ((android.widget.HeaderViewListAdapter) books.getAdapter()).getView(0, null, books);
        assertEquals("", ((TextView) header).getText().toString());
    }
}
