/*
 * Drives the bookcase flows end to end under Robolectric against the stub server that AppTest
 * exposes as server. The flows are downloading from a book's detail screen, pausing and resuming
 * by byte range, listing reading history, deleting by long press, and opening finished books in
 * the reader for their type. The helpers build a detail screen from a JSON-made BookInfo, compute
 * where a book file lands on the device, register the device through one refused first download,
 * and plant an already-finished download both in the xUtils database and in the manager's
 * in-memory list. Asynchronous results are awaited with waitFor, not fixed delays, except where a
 * short sleep lets a cancelled transfer settle.
 */
package selsavan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.http.HttpHandler;
import com.selsavan.mupdf.LYMuPDFActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selsavan.reader.activity.BookDetailActivity;
import selsavan.reader.activity.MbookReaderActivity;
import selsavan.reader.activity.SwitchActivity;
import selsavan.reader.activity.UserReadedBookActivity;
import selsavan.reader.db.BookRepository;
import selsavan.reader.download.DownloadInfo;
import selsavan.reader.download.DownloadManager;
import selsavan.reader.download.DownloadService;
import selsavan.reader.entity.BookInfo;
import selsavan.reader.util.StoragePaths;

import org.geometerplus.android.fbreader.FBReader;

@RunWith(RobolectricTestRunner.class)
public class BookcaseTest extends AppTest {

    /**
     * Files the stub server hands out; local copies are compared by length against these to prove
     * a download or resume wrote the whole book.
     */
    private static final File STUB_BOOKS = new File("stubs/server/data/files/book");

    private static BookDetailActivity detail(String code, String name, String type) throws Exception {
        BookInfo book = new BookInfo(new JSONObject().put("bookCode", code).put("name", name).put("author", "林青")
                .put("summary", "").put("formatType", type).put("coverUrl", "").put("fileSize", 1));
        // Catalog "1" is the same catalog finished() stores, so detail screens and planted
        // downloads refer to the same book entries.
        Intent open = new Intent().putExtra("rowmodel", book).putExtra("catalog", "1");
        return Robolectric.buildActivity(BookDetailActivity.class, open).setup().get();
    }

    private static File bookFile(String code, String ext) {
        // Layout is root, then "book/<ext>/<code>.<ext>"; for example B1001 with txt resolves to
        // the root followed by book/txt/B1001.txt.
        return new File(StoragePaths.getRootDir() + "book/" + ext + "/" + code + "." + ext);
    }

    /** The device registers the way the code does it: BOOK_DOWNLOAD answers 2, then USER_REGIST. */
    private static void registerThroughAFirstTry(BookDetailActivity screen) throws Exception {
        // Returns early once the server knows this device's MAC, so the click below is spent only
        // on the registration round trip and never starts a real download.
        if (server.devices.containsKey(MbookReaderApplication.macAddress)) {
            return;
        }
        // On an unregistered device the click registers instead of downloading, and the toast asks
        // for a retry; that is why callers build a fresh detail screen afterwards.
        screen.findViewById(R.id.readerBut).performClick();
        waitFor(() -> "注册成功，请尝试重新下载".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadFromTheDetailScreenReachesTheBookcase() throws Exception {
        // netstatus "1" is the state under which these network calls go out; LaunchTest shows it
        // is also the value that opens the tabs.
        prefs().edit().putString("netstatus", "1").commit();
        registerThroughAFirstTry(detail("B1001", "山居笔记", "1"));

        BookDetailActivity screen = detail("B1001", "山居笔记", "1");
        Button button = screen.findViewById(R.id.readerBut);
        assertEquals("下载", button.getText().toString());
        button.performClick();
        // The label changes synchronously on the click, before any byte arrives, and flips to the
        // read label only when the transfer completes.
        assertEquals("下载中", button.getText().toString());
        waitFor(() -> "阅读".contentEquals(button.getText()));
        assertEquals("已添加到书架", ShadowToast.getTextOfLatestToast());
        assertEquals(new File(STUB_BOOKS, "B1001.txt").length(), bookFile("B1001", "txt").length());
        // The bookcase row's bookId is the full local file path, not the book code, so lookups by
        // code and by path must agree.
        assertEquals(bookFile("B1001", "txt").getPath(), BookRepository.getInstance().getBookcaseByBookNo("B1001").bookId);
        DownloadInfo info = DownloadService.getDownloadManager(app()).getDownloadInfoByBookNo("B1001");
        assertEquals(HttpHandler.State.SUCCESS, info.getState());
        selsavan.reader.entity.BookcaseItem kept = BookRepository.getInstance().getBookcaseByBookNo("B1001");
        // Looking the row up again by its category value must lead back to the same bookId, so
        // category serves as the key getBookcaseById accepts.
        assertEquals(kept.bookId, BookRepository.getInstance().getBookcaseById(kept.category).bookId);

        // two downloads asked one right after the other keep their own names
        selsavan.reader.util.BookDownloader both = new selsavan.reader.util.BookDownloader(app());
        // The two calls are made back to back with no wait, so shared state in the downloader must
        // not let the second name overwrite the first.
        both.addDownload("B1002", "1", "1", "河湾人家", "", "林青");
        both.addDownload("B1003", "1", "4", "城南旧事集", "", "周远");
        DownloadManager manager = DownloadService.getDownloadManager(app());
        // The null checks come first because getDownloadInfoByBookNo returns null until the
        // manager has registered that book.
        waitFor(() -> manager.getDownloadInfoByBookNo("B1002") != null && manager.getDownloadInfoByBookNo("B1003") != null
                && manager.getDownloadInfoByBookNo("B1002").getState() == HttpHandler.State.SUCCESS
                && manager.getDownloadInfoByBookNo("B1003").getState() == HttpHandler.State.SUCCESS);
        assertEquals("河湾人家", manager.getDownloadInfoByBookNo("B1002").getFileName());
        assertEquals("城南旧事集", manager.getDownloadInfoByBookNo("B1003").getFileName());
    }

    @Test
    public void pausedDownloadResumesFromTheByteReached() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        registerThroughAFirstTry(detail("B1002", "河湾人家", "1"));
        // Throttling to 4096 bytes per second keeps the transfer running long enough to be stopped
        // midway; 0 lifts the limit, and the finally restores it for later tests.
        server.bytesPerSecond = 4096;
        try {
            detail("B1002", "河湾人家", "1").findViewById(R.id.readerBut).performClick();
            DownloadManager manager = DownloadService.getDownloadManager(app());
            // Waiting for positive progress ensures the partial file has content, which the range
            // check after resuming depends on.
            waitFor(() -> manager.getDownloadInfoByBookNo("B1002") != null
                    && manager.getDownloadInfoByBookNo("B1002").getProgress() > 0);
            DownloadInfo info = manager.getDownloadInfoByBookNo("B1002");
            // a bookcase row recycled for this download is the one its progress now updates
            finished("B1005", "txt");
            GridView grid = bookcase().findViewById(R.id.download_list);
            waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
            // Grid positions follow the manager's list order, so at is this download's cell; with
            // two cells, 1 - at is the other one (0 gives 1, 1 gives 0).
            int at = manager.getDownloadInfoList().indexOf(info);
            grid.getAdapter().getView(at, null, grid);
            View other = grid.getAdapter().getView(1 - at, null, grid);
            // The view built for the other position is passed back as convertView for this
            // download, just as a scrolling grid recycles rows.
            grid.getAdapter().getView(at, other, grid);
            // The request callback holds its row through a WeakReference user tag; after recycling
            // it must point at the recycled view's tag, or progress would paint a row now showing
            // another book.
            org.junit.Assert.assertSame(other.getTag(), ((java.lang.ref.WeakReference<?>) info.getHandler().getRequestCallBack().getUserTag()).get());
            manager.stopDownload(info);
            // The short sleep lets the cancelled request stop writing before the partial file is
            // measured.
            Thread.sleep(300);
            long reached = bookFile("B1002", "txt").length();
            long total = new File(STUB_BOOKS, "B1002.txt").length();
            // Strictly between 0 and the full size, so the resume below must continue a genuinely
            // partial file.
            assertTrue(reached > 0 && reached < total);
            assertEquals(HttpHandler.State.CANCELLED, info.getState());

            server.bytesPerSecond = 0;
            manager.resumeDownload(info, null);
            waitFor(() -> info.getState() == HttpHandler.State.SUCCESS);
            // Resuming must request only the missing tail; if reached were 8192, the last Range
            // header recorded would be "bytes=8192-".
            assertEquals("bytes=" + reached + "-", server.fileRanges.get(server.fileRanges.size() - 1));
            // A final length equal to the source's shows the tail was appended, not written over
            // the start.
            assertEquals(total, bookFile("B1002", "txt").length());
        } finally {
            server.bytesPerSecond = 0;
        }
    }

    @Test
    public void readingHistoryListsTheDownloadedBookAndOpensItsDetail() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        // Clearing the server history first makes the empty-state view appear for the screen built
        // next.
        server.readingHistory.clear();
        UserReadedBookActivity empty = Robolectric.buildActivity(UserReadedBookActivity.class).setup().get();
        waitFor(() -> empty.findViewById(R.id.noReadedBook).getVisibility() == View.VISIBLE);

        registerThroughAFirstTry(detail("B1005", "四季回环", "1"));
        Button download = detail("B1005", "四季回环", "1").findViewById(R.id.readerBut);
        download.performClick();
        waitFor(() -> "阅读".contentEquals(download.getText()));

        UserReadedBookActivity history = Robolectric.buildActivity(UserReadedBookActivity.class).setup().get();
        ListView list = history.findViewById(R.id.readed_book_list);
        // one header and one footer row around the book
        waitFor(() -> list.getAdapter().getCount() == 1 + 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("四季回环", ((TextView) row.findViewById(R.id.book_Name)).getText().toString());
        assertEquals("林青", ((TextView) row.findViewById(R.id.book_authorName)).getText().toString());
        ShadowToast.reset();
        // With only one page of history, asking for more shows the end-of-history toast.
        history.onLoadMore();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("没有更多阅读历史了", ShadowToast.getTextOfLatestToast());
        // the page that brought nothing is asked again
        int asked = server.received("READING_BOOK_ACT").size();
        ShadowToast.reset();
        history.onLoadMore();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // asked indexes the request sent by this second call; it still carries page 2, so a page
        // that returned nothing does not advance the counter.
        assertEquals(2, server.received("READING_BOOK_ACT").get(asked).getJSONObject("body").getInt("currentPage"));

        // Position 1 skips the header row; the detail opens as a panel inside the same activity,
        // not as a new screen.
        list.performItemClick(row, 1, 1);
        View panel = history.findViewById(R.id.ac_bookinfo_layout);
        waitFor(() -> panel.findViewById(R.id.bookName) != null);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("四季回环", ((TextView) panel.findViewById(R.id.bookName)).getText().toString());
        // The panel's button reads as readable because B1005 was downloaded earlier in this same
        // test.
        waitFor(() -> "阅读".contentEquals(((Button) panel.findViewById(R.id.readerBut)).getText()));
        // back closes the panel and keeps the list
        history.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(list.isShown() && !panel.isShown());
    }

    private static SwitchActivity bookcase() {
        // selectId 0 opens SwitchActivity on the page that holds the download_list grid.
        return Robolectric.buildActivity(SwitchActivity.class, new Intent().putExtra("selectId", 0)).setup().get();
    }

    /**
     * Plants a completed download without the network: it copies the stub file to where a download
     * would write it, records a SUCCESS DownloadInfo whose length and progress equal the file
     * size, saves that record and appends it to the manager's list.
     */
    private static DownloadInfo finished(String code, String ext) throws Exception {
        DownloadManager manager = DownloadService.getDownloadManager(app());
        File file = bookFile(code, ext);
        // The book/<ext> directory may not exist yet, and REPLACE_EXISTING lets a book be planted
        // again over an earlier copy.
        file.getParentFile().mkdirs();
        java.nio.file.Files.copy(new File(STUB_BOOKS, code + "." + ext).toPath(), file.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        DownloadInfo info = new DownloadInfo();
        info.setBookId(code);
        // The file name is set to the code, which is why the grid label later shows B1005 rather
        // than a title.
        info.setFileName(code);
        info.setFileSavePath(file.getPath());
        info.setCatalog("1");
        info.setState(HttpHandler.State.SUCCESS);
        info.setFileLength(file.length());
        info.setProgress(file.length());
        com.lidroid.xutils.DbUtils.DaoConfig config = new com.lidroid.xutils.DbUtils.DaoConfig(app());
        // Same database name the download records use, so the planted row sits beside real ones.
        config.setDbName("ly_xUtils.db");
        com.lidroid.xutils.DbUtils.create(config).saveBindingId(info);
        // The grid is built from this in-memory list, so its order here fixes the cell positions.
        manager.getDownloadInfoList().add(info);
        return info;
    }

    @Test
    public void longPressDeletesTheBookItsRowsAndItsFile() throws Exception {
        finished("B1005", "txt");
        // A bookcase row is added too, so the deletion has all three things to remove: the file,
        // the download record and the row.
        BookRepository.getInstance().addBookcase(new selsavan.reader.entity.BookcaseItem(
                bookFile("B1005", "txt").getPath(), "B1005", "四季回环", "林青", 0, ""));
        SwitchActivity screen = bookcase();
        GridView grid = screen.findViewById(R.id.download_list);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        android.view.View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("B1005", ((TextView) cell.findViewById(R.id.download_label)).getText().toString());
        // A long press on the cover opens a confirmation dialog whose positive button is found by
        // its "btnPositive" tag.
        cell.findViewById(R.id.read_itme_img).performLongClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.getWindow().getDecorView().findViewWithTag("btnPositive").performClick();
        // Deletion finishes asynchronously, so the test waits on the file before checking the
        // records.
        waitFor(() -> !bookFile("B1005", "txt").exists());
        assertNull(DownloadService.getDownloadManager(app()).getDownloadInfoByBookNo("B1005"));
        assertNull(BookRepository.getInstance().getBookcaseByBookNo("B1005"));
    }

    private static String shown(android.app.Activity screen) {
        // Reads the first child of the activity's content view, which these checks expect to be a
        // TextView.
        android.view.ViewGroup content = screen.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void finishedBooksOpenByTheirType() throws Exception {
        // Planting order fixes the grid cells: txt at 0, pdf at 1, epub at 2.
        finished("B1006", "txt");
        finished("B1004", "pdf");
        finished("B1003", "epub");
        SwitchActivity screen = bookcase();
        GridView grid = screen.findViewById(R.id.download_list);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.read_itme_img).performClick();
        Intent txt = shadowOf(screen).getNextStartedActivity();
        assertEquals(MbookReaderActivity.class.getName(), txt.getComponent().getClassName());
        // The txt reader receives the book code as the intent's action, not as an extra.
        assertEquals("B1006", txt.getAction());

        grid.getAdapter().getView(1, null, grid).findViewById(R.id.read_itme_img).performClick();
        Intent pdf = shadowOf(screen).getNextStartedActivity();
        assertEquals(LYMuPDFActivity.class.getName(), pdf.getComponent().getClassName());
        assertTrue(shown(Robolectric.buildActivity(LYMuPDFActivity.class, pdf).setup().get()).startsWith("已打开 B1004.pdf"));

        grid.getAdapter().getView(2, null, grid).findViewById(R.id.read_itme_img).performClick();
        Intent epub = shadowOf(screen).getNextStartedActivity();
        assertEquals(FBReader.class.getName(), epub.getComponent().getClassName());
        // After three launches the grid still holds its items, since opening a book must not empty
        // the bookcase.
        assertTrue(shown(Robolectric.buildActivity(FBReader.class, epub).setup().get()).contains("个条目"));
        assertFalse(grid.getAdapter().isEmpty());
    }
}
