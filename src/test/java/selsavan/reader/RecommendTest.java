/*
 * Tests RecommendActivity's list, which is filled from the stub server's RECOMMEND_LIST answer.
 * The list helper measures and lays out the RecyclerView at a fixed size so that its rows exist as
 * children. The first test checks row contents, a refresh that sends exactly one more request, and
 * a click that opens BookDetailActivity with the row's BookInfo. The second checks that status "0"
 * sends nothing and that an unreachable server is reported after its request fails.
 */
package selsavan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import selsavan.reader.activity.BookDetailActivity;
import selsavan.reader.activity.RecommendActivity;
import selsavan.reader.entity.BookInfo;

@RunWith(RobolectricTestRunner.class)
public class RecommendTest extends AppTest {

    /**
     * Robolectric does not lay out the list by itself, so every call measures and lays it out
     * again. At 4000 pixels high all four rows are children, so getChildAt(i) is position i.
     */
    private static RecyclerView list(RecommendActivity screen) {
        RecyclerView list = screen.findViewById(R.id.recommend_recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheRecommendedBooksAndOpensOne() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        RecommendActivity screen = Robolectric.buildActivity(RecommendActivity.class).setup().get();
        waitFor(() -> list(screen).getAdapter().getItemCount() > 0);
        RecyclerView list = list(screen);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("山居笔记", text(list.getChildAt(0), R.id.book_Name));
        assertEquals("林青", text(list.getChildAt(0), R.id.book_authorName));
        // The description gets a leading "\t\t " prefix, and row 2 shows the placeholder summary
        // instead.
        assertEquals("\t\t 山村四季的日常。\n雾、木匠与白鹭。", text(list.getChildAt(0), R.id.book_description));
        assertEquals("暂无简介。", text(list.getChildAt(2), R.id.book_description));
        assertEquals("四季回环", text(list.getChildAt(3), R.id.book_Name));

        // The request count is taken before the refresh. The refresh listener is read from
        // SwipeRefreshLayout's private mListener field, since no swipe gesture is performed.
        int requests = server.received("RECOMMEND_LIST").size();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.recommend_swiperefresh))).onRefresh();
        // Exactly one more request must arrive, and the list must hold four items again, not
        // eight.
        waitFor(() -> server.received("RECOMMEND_LIST").size() == requests + 1);
        waitFor(() -> list(screen).getAdapter().getItemCount() == 4);

        list(screen).getChildAt(1).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The second row's click starts BookDetailActivity with that row's BookInfo, B1003.
        assertEquals("B1003", ((BookInfo) detail.getSerializableExtra("rowmodel")).getBookCode());
    }

    @Test
    public void refusedStatusRequestsNothing() throws Exception {
        // With status "0" the screen only shows a toast. The 200 ms sleep gives any stray request
        // time to reach the server before the count is compared.
        prefs().edit().putString("netstatus", "0").commit();
        int requests = server.received("RECOMMEND_LIST").size();
        RecommendActivity screen = Robolectric.buildActivity(RecommendActivity.class).setup().get();
        assertEquals("您没有连接正确的网络哦~", ShadowToast.getTextOfLatestToast());
        Thread.sleep(200);
        assertEquals(requests, server.received("RECOMMEND_LIST").size());
        assertTrue(list(screen).getAdapter().getItemCount() == 0);

        // a server that cannot be reached is reported once the request has failed
        prefs().edit().putString("netstatus", "2").commit();
        selsavan.reader.config.UrlConfig.setDomain("127.0.0.1:9");
        ShadowToast.reset();
        Robolectric.buildActivity(RecommendActivity.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("加载失败，请检查网络是否正确~", ShadowToast.getTextOfLatestToast());
    }
}
