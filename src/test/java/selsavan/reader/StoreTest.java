/*
 * Robolectric tests of the bookstore channel grid (BookStoreActivity) and one channel's book list
 * (ClassifyEachAcitivity). Each test sets the "netstatus" preference before building its screen.
 * It then uses AppTest's helpers to poll for loads and to read the requests the test server got.
 * Where load order matters, AsyncTask bodies are held with overrideExecutor and run by hand after
 * the executor is reset to null.
 */
package selsavan.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import selsavan.reader.activity.BookDetailActivity;
import selsavan.reader.activity.BookStoreActivity;
import selsavan.reader.activity.ClassifyEachAcitivity;
import selsavan.reader.entity.BookInfo;

@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AppTest {

    /**
     * Inflates a fresh row (null convertView) and reads one TextView in it. The parent must be a
     * ViewGroup, which GridView and ListView both are.
     */
    private static String text(ListAdapter adapter, int position, View parent, int id) {
        return ((TextView) adapter.getView(position, null, (android.view.ViewGroup) parent).findViewById(id)).getText().toString();
    }

    @Test
    public void channelGridOpensAChannelOrSaysItIsEmpty() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class).setup().get();
        GridView grid = ((PullToRefreshGridView) store.findViewById(R.id.classify_list)).getRefreshableView();
        // Position 0 has 3 books and position 3 has none; the clicks below depend on that.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        assertEquals("文学", text(grid.getAdapter(), 0, grid, R.id.classify_name));
        assertEquals("3", text(grid.getAdapter(), 0, grid, R.id.classify_num));
        assertEquals("0", text(grid.getAdapter(), 3, grid, R.id.classify_num));

        // A click on the empty channel only toasts and starts nothing, so the next started intent
        // comes from the click at position 1.
        grid.performItemClick(null, 3, 3);
        assertEquals("[诗歌] 分类下暂无图书哦~", ShadowToast.getTextOfLatestToast());
        grid.performItemClick(null, 1, 1);
        Intent next = shadowOf(store).getNextStartedActivity();
        assertEquals(ClassifyEachAcitivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("cType", 0));
        assertEquals("历史", next.getStringExtra("cName"));

        // two pulls before either load ends bring the channels once
        java.util.List<Runnable> held = new java.util.ArrayList<Runnable>();
        // Loads are held, so both pulls start before either ends. The grid is already empty, which
        // shows a pull clears the channels before reloading.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        PullToRefreshGridView pull = store.findViewById(R.id.classify_list);
        pullDown(pull);
        pullDown(pull);
        assertEquals(0, grid.getCount());
        // The executor is reset first so that tasks started by the held bodies run normally. A
        // count of 4 rather than 8 afterwards means the two loads did not both add rows.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        waitFor(() -> !pull.isRefreshing());
        assertEquals(4, grid.getCount());

        // offline, a pull says so and ends
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        pullDown(pull);
        assertEquals("您没有连接正确的网络哦~", ShadowToast.getTextOfLatestToast());
        // With no network the pull indicator must be reset, not left spinning.
        org.junit.Assert.assertFalse(pull.isRefreshing());
    }

    @Test
    public void channelGridsLeftBeforeTheirLoadsEndShowNothing() throws Exception {
        prefs().edit().putString("netstatus", "0").commit();
        java.util.List<Runnable> held = new java.util.ArrayList<Runnable>();
        // Holding the loads lets both screens be built and destroyed before any load ends.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Robolectric.buildActivity(BookStoreActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(selsavan.reader.activity.AudioStoreActivity.class).setup().pause().stop().destroy();
        // the loading dialogs close with their screens
        org.junit.Assert.assertFalse(ShadowDialog.getShownDialogs().isEmpty());
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            org.junit.Assert.assertFalse(dialog.isShowing());
        }
        // The held bodies now run for screens that are already destroyed. Toasts are reset first,
        // so only these late results could raise one.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        ShadowToast.reset();
        // 25 rounds of 20 ms advance the paused main looper and real time together, so posted
        // callbacks get their chance to run.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void channelBooksLoadPageByPageToTheEnd() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        Intent open = new Intent().putExtra("cType", 1).putExtra("cName", "文学").putExtra("cNum", 3);
        ClassifyEachAcitivity screen = Robolectric.buildActivity(ClassifyEachAcitivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ListView list = screen.findViewById(R.id.rank_more_list);
        // one header and one footer row around the books
        waitFor(() -> list.getAdapter().getCount() == 3 + 2);
        assertEquals("山居笔记", text(list.getAdapter(), 1, list, R.id.book_Name));
        // channelId "1" comes from the cType extra of 1.
        assertEquals("1", server.received("BOOK_LIST_BY_CHANNEL").get(server.received("BOOK_LIST_BY_CHANNEL").size() - 1)
                .getJSONObject("body").getString("channelId"));

        ShadowToast.reset();
        screen.onLoadMore();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("此分类下没有更多图书了", ShadowToast.getTextOfLatestToast());
        // The empty page adds no rows, so the count stays at 5.
        assertEquals(5, list.getAdapter().getCount());
        // the page that brought nothing is asked again
        int asked = server.received("BOOK_LIST_BY_CHANNEL").size();
        ShadowToast.reset();
        screen.onLoadMore();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // asked is the request count taken before the second load, so index asked is that load's
        // request. currentPage 2 in it shows the empty page was not skipped.
        assertEquals(2, server.received("BOOK_LIST_BY_CHANNEL").get(asked).getJSONObject("body").getInt("currentPage"));

        // Position 2 is the second book, because the header row takes position 0.
        list.performItemClick(null, 2, 2);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("B1002", ((BookInfo) detail.getSerializableExtra("rowmodel")).getBookCode());
    }
}
