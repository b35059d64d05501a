/*
 * Covers how the detail screen renders a book and labels its button from any stored download
 * record, and how search, paging, hot words and blank input behave. detail() builds the screen
 * from JSON whose summary contains an HTML line break. record() writes a bare DownloadInfo holding
 * only a code and a state into ly_xUtils.db, which is enough to change the button label. Search
 * runs against the stub server with netstatus "1", and results are read through the list adapter,
 * where header and footer rows occupy the first and last positions.
 */
package selsavan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.http.HttpHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import selsavan.reader.activity.BookDetailActivity;
import selsavan.reader.activity.SearchActivity;
import selsavan.reader.db.BookRepository;
import selsavan.reader.download.DownloadInfo;
import selsavan.reader.entity.BookInfo;
import selsavan.reader.entity.Segment;

@RunWith(RobolectricTestRunner.class)
public class DetailSearchTest extends AppTest {

    private static BookDetailActivity detail(String code, String type) throws Exception {
        BookInfo book = new BookInfo(new JSONObject().put("bookCode", code).put("name", "山居笔记").put("author", "林青")
                .put("summary", "山村四季。<br/>雾与白鹭。").put("formatType", type).put("coverUrl", "").put("fileSize", 7029));
        Intent open = new Intent().putExtra("rowmodel", book).putExtra("catalog", "1");
        return Robolectric.buildActivity(BookDetailActivity.class, open).setup().get();
    }

    private static String text(BookDetailActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Stores a download record with only a code and a state, so the detail screen's label is
     * driven by the state alone.
     */
    private static void record(String code, HttpHandler.State state) throws Exception {
        DbUtils.DaoConfig config = new DbUtils.DaoConfig(app());
        config.setDbName("ly_xUtils.db");
        DownloadInfo info = new DownloadInfo();
        info.setBookId(code);
        info.setState(state);
        DbUtils.create(config).saveBindingId(info);
    }

    @Test
    public void detailShowsTheBookAndTheButtonForItsDownload() throws Exception {
        BookDetailActivity screen = detail("B1001", "1");
        assertEquals("山居笔记", text(screen, R.id.bookName));
        assertEquals("[ 作者 ] 林青/著", text(screen, R.id.bookAuthor));
        assertEquals("[ 类型 ] TXT", text(screen, R.id.booktype));
        assertEquals("\t\t 山村四季。\n雾与白鹭。", text(screen, R.id.bookinfo_comment_item_1));
        assertEquals("下载", text(screen, R.id.readerBut));
        boolean recorded = false;
        // Opening the detail logs a book action labelled with the code and with start 1; the loop
        // accepts any matching entry among those stored.
        for (Segment action : BookRepository.getInstance().getBookActions()) {
            recorded |= "B1001".equals(action.label) && action.start == 1;
        }
        assertTrue(recorded);

        record("B1005", HttpHandler.State.LOADING);
        // A LOADING record shows the downloading label without any transfer actually running.
        assertEquals("下载中", text(detail("B1005", "1"), R.id.readerBut));
        record("B1003", HttpHandler.State.SUCCESS);
        // formatType "4" displays as EPUB, as "1" displays as TXT above, and a SUCCESS record
        // turns the button into the read label.
        BookDetailActivity done = detail("B1003", "4");
        assertEquals("阅读", text(done, R.id.readerBut));
        assertEquals("[ 类型 ] EPUB", text(done, R.id.booktype));
    }

    @Test
    public void searchFindsPagesAndSaysWhenNothingIsFound() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Opening the screen runs an initial search that finds nothing, which the toast reports.
        waitFor(() -> "没有搜索到相关图书哦~".equals(ShadowToast.getTextOfLatestToast()));

        // the box has the focus, as after typing in it (Robolectric tracks the focus apart)
        shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.search_edit));
        ((EditText) screen.findViewById(R.id.search_edit)).setText("林青");
        screen.findViewById(R.id.search_btn).performClick();
        ListView results = screen.findViewById(R.id.search_keys_list);
        // Two results plus a header and a footer, so position 1 is the first book.
        waitFor(() -> results.getAdapter().getCount() == 2 + 2);
        assertEquals("山居笔记", ((TextView) results.getAdapter().getView(1, null, results)
                .findViewById(R.id.sbook_Name)).getText().toString());

        ShadowToast.reset();
        screen.onLoadMore();
        waitFor(() -> "没有更多搜索结果了~".equals(ShadowToast.getTextOfLatestToast()));

        // Position 2 is the second result, whose BookInfo travels to the next screen as the
        // rowmodel extra.
        results.performItemClick(null, 2, 2);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals("B1005", ((BookInfo) opened.getSerializableExtra("rowmodel")).getBookCode());

        ((EditText) screen.findViewById(R.id.search_edit)).setText("  ");
        screen.findViewById(R.id.search_btn).performClick();
        // Checked without waiting, so a blank keyword is rejected on the click itself with no
        // server round trip.
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hotWordsPageOnAndATapSearchesTheWord() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The change_keys button loads a page of hot words; this page holds two.
        screen.findViewById(R.id.change_keys).performClick();
        GridView words = screen.findViewById(R.id.search_keys);
        waitFor(() -> words.getAdapter().getCount() == 2);
        assertEquals("林青", words.getAdapter().getItem(0));

        int searches = server.received("BOOK_SEARCH_LIST").size();
        words.performItemClick(null, 1, 1);
        assertEquals("陈默", ((EditText) screen.findViewById(R.id.search_edit)).getText().toString());
        waitFor(() -> server.received("BOOK_SEARCH_LIST").size() > searches);
        // Tapping a hot word copies it into the box and sends it as the body's name field of the
        // next search request.
        assertEquals("陈默", server.received("BOOK_SEARCH_LIST").get(searches).getJSONObject("body").getString("name"));
    }
}
