/*
 * Drives MbookReaderActivity over books copied from the stub server's data into the storage root
 * and registered on the bookcase through BookRepository. The reader is opened with an Intent whose
 * action is the book code. The board is drawn once before the tests turn pages, because
 * Robolectric never draws it. The tests cover taps at the page ends, the progress seek bar and
 * settings menu, saving and restoring position, bookmarks, an encrypted download, an epub file, a
 * missing file, and drawing of the grid and battery views.
 */
package selsavan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selsavan.reader.activity.BookDetailActivity;
import selsavan.reader.activity.MbookReaderActivity;
import selsavan.reader.db.BookRepository;
import selsavan.reader.entity.BookInfo;
import selsavan.reader.entity.BookcaseItem;
import selsavan.reader.util.StoragePaths;
import selsavan.reader.view.ReadingBoard;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends AppTest {

    /**
     * Copies the stub text to book/txt/<code>.txt, replacing any earlier copy so that repeated
     * runs succeed. The method then adds a bookcase row and returns the row as read back from the
     * repository.
     */
    private static BookcaseItem onBookcase(String code, String name) throws Exception {
        File file = new File(StoragePaths.getRootDir() + "book/txt/" + code + ".txt");
        file.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/data/files/book/" + code + ".txt").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        BookRepository.getInstance().addBookcase(new BookcaseItem(file.getPath(), code, name, "林青", 0, ""));
        return BookRepository.getInstance().getBookcaseByBookNo(code);
    }

    private static String text(MbookReaderActivity reader, int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    /** Opens the reader on a book and waits until its first text page is drawn. */
    private static ActivityController<MbookReaderActivity> open(Intent intent) throws Exception {
        // The board is looked up only after waitFor, because the reader's layout may appear after
        // setup returns.
        ActivityController<MbookReaderActivity> controller = Robolectric.buildActivity(MbookReaderActivity.class, intent).setup();
        MbookReaderActivity reader = controller.get();
        waitFor(() -> reader.findViewById(R.id.readingBoard) != null);
        ReadingBoard board = reader.findViewById(R.id.readingBoard);
        // the screen draws the board once, as a device does
        board.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.RGB_565)));
        // Pages exist only after the draw, so the waits here come before any test reads the title
        // or progress.
        waitFor(() -> board.hasDrawnText());
        return controller;
    }

    /**
     * A down and an up 50 ms apart at the board's vertical middle, sent to the activity rather
     * than the board. An x at 90% of the width turns forward and an x at 10% turns back.
     */
    private static void tap(MbookReaderActivity reader, float x) {
        long now = SystemClock.uptimeMillis();
        ReadingBoard board = reader.findViewById(R.id.readingBoard);
        float y = board.getHeight() / 2f;
        reader.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        reader.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void txtBookOpensOnItsFirstPageAndTurnsToItsEnds() throws Exception {
        onBookcase("B1001", "山居笔记");
        MbookReaderActivity reader = open(new Intent("B1001")).get();
        ReadingBoard board = reader.findViewById(R.id.readingBoard);
        // A fresh book opens at its first chapter at 0.0%, and opening it sets the bookcase
        // sortOrder to 1.
        assertEquals("第一章 雾中的村庄", text(reader, R.id.chapterTitle));
        assertEquals("0.0%", text(reader, R.id.progressInPercentage));
        assertTrue(BookRepository.getInstance().getBookcaseByBookNo("B1001").sortOrder == 1);

        float right = board.getWidth() * 0.9f;
        float left = board.getWidth() * 0.1f;
        tap(reader, right);
        assertNotEquals("0.0%", text(reader, R.id.progressInPercentage));
        // One tap back returns to the first page; two more taps there raise the first-page toast.
        tap(reader, left);
        assertEquals("0.0%", text(reader, R.id.progressInPercentage));
        tap(reader, left);
        tap(reader, left);
        assertEquals("到达第一页", ShadowToast.getTextOfLatestToast());

        // After the reset a null toast means none yet. Forward taps, up to 100, stop at the first
        // toast, which must be the last-page toast at 100.0% in the final chapter.
        ShadowToast.reset();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            tap(reader, right);
        }
        assertEquals("到达最后一页", ShadowToast.getTextOfLatestToast());
        assertEquals("100.0%", text(reader, R.id.progressInPercentage));
        assertEquals("第三章 白鹭", text(reader, R.id.chapterTitle));
    }

    @Test
    public void menuSeeksByProgressAndChangesSettings() throws Exception {
        onBookcase("B1001", "山居笔记");
        MbookReaderActivity reader = open(new Intent("B1001")).get();
        // Idling the main looper runs the work the toolbar and the sub menus post before their
        // views are measured.
        reader.toggleToolbar();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View pointer = reader.findViewById(R.id.popupMenuTriangle);
        View progressButton = reader.findViewById(R.id.mainMenuBtnProgress);
        progressButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("当前进度: 0.0%", text(reader, R.id.tvCurProgress));
        assertPointerUnder(pointer, progressButton);

        // drag the seek bar's thumb to the middle and let go
        SeekBar seekBar = reader.findViewById(R.id.subMenuProgressSeekbar);
        float middle = seekBar.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        // The press starts at paddingLeft, where the thumb sits at 0%, then moves to half the
        // width and releases. A y of 5 keeps the touch inside the bar.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getPaddingLeft(), 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, middle, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, middle, 5, 0));
        waitFor(() -> ((ReadingBoard) reader.findViewById(R.id.readingBoard)).hasDrawnText());
        // The parsed value must lie within 5 of 50; for example "47.3%" passes and "56.0%" fails.
        float percent = Float.parseFloat(text(reader, R.id.progressInPercentage).replace("%", ""));
        assertTrue(percent + "%", Math.abs(percent - 50) < 5);
        assertEquals("第二章 木匠", text(reader, R.id.chapterTitle));

        View settingsButton = reader.findViewById(R.id.mainMenuBtnSetting);
        settingsButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertPointerUnder(pointer, settingsButton);
        int size = reader.settings.textSize;
        // Each button changes textSize by one, so increase then decrease restores it. Each toggle
        // inverts its flag.
        reader.findViewById(R.id.subMenuBtnIncreaseTextSize).performClick();
        assertEquals(size + 1, reader.settings.textSize);
        reader.findViewById(R.id.subMenuBtnDecreaseTextSize).performClick();
        assertEquals(size, reader.settings.textSize);
        boolean night = ((ReadingBoard) reader.findViewById(R.id.readingBoard)).isNightMode();
        reader.findViewById(R.id.toggleBtnNightMode).performClick();
        assertEquals(!night, ((ReadingBoard) reader.findViewById(R.id.readingBoard)).isNightMode());
        boolean locked = reader.settings.lockScreenBright;
        reader.findViewById(R.id.toggleBtnLockBrightness).performClick();
        assertEquals(!locked, reader.settings.lockScreenBright);

        // a scheme chosen on the grid again after a swipe to the next one is applied
        selsavan.reader.view.ColorSchemeMenu schemes = reader.findViewById(R.id.subMenuColorSchemeMenu);
        reader.getToolbarController().onItemPressed(schemes, 1);
        reader.getToolbarController().switchColorScheme();
        // switchColorScheme moved the index from the pressed 1 to 2, so pressing 1 again must
        // change it back.
        assertEquals(2, reader.settings.colorSchemeIndex);
        reader.getToolbarController().onItemPressed(schemes, 1);
        assertEquals(1, reader.settings.colorSchemeIndex);

        // closing the sub menu keeps the menu's buttons
        settingsButton.performClick();
        assertTrue(settingsButton.isShown());
    }

    @Test
    public void emptyGridAndLowBatteryDraw() {
        // An empty grid with null attributes is laid out and drawn; the test passes if drawing
        // does not throw.
        selsavan.reader.view.KGridView grid = new selsavan.reader.view.KGridView(app(), null);
        grid.layout(0, 0, 300, 200);
        grid.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));

        selsavan.reader.view.BatteryView battery = new selsavan.reader.view.BatteryView(app());
        // At power 15 the 30x15 bitmap must get a non-transparent pixel at 4,7, which a blank
        // bitmap would not have.
        battery.setPower(15);
        Bitmap drawn = Bitmap.createBitmap(30, 15, Bitmap.Config.ARGB_8888);
        battery.draw(new Canvas(drawn));
        assertNotEquals(0, drawn.getPixel(4, 7));
    }

    private static void assertPointerUnder(View pointer, View button) {
        // Integer midpoint of the pointer, which must lie strictly inside the button. For example,
        // pointer 100..140 gives 120, inside a button at 80..200.
        int centre = (pointer.getLeft() + pointer.getRight()) / 2;
        assertTrue(centre + " not in " + button.getLeft() + ".." + button.getRight(), centre > button.getLeft() && centre < button.getRight());
    }

    @Test
    public void positionIsSavedAndRestored() throws Exception {
        onBookcase("B1002", "河湾人家");
        ActivityController<MbookReaderActivity> first = open(new Intent("B1002"));
        ReadingBoard board = first.get().findViewById(R.id.readingBoard);
        // Repeated turnPrevPage calls move forward through the book, as epubBookPagesByChapter
        // relies on to reach the second chapter.
        for (int i = 0; i < 4; i++) {
            board.turnPrevPage();
        }
        String reached = text(first.get(), R.id.progressInPercentage);
        String chapter = text(first.get(), R.id.chapterTitle);
        // Running the activity through pause, stop and destroy saves the position that the second
        // open must restore.
        first.pause().stop().destroy();

        MbookReaderActivity again = open(new Intent("B1002")).get();
        assertEquals(reached, text(again, R.id.progressInPercentage));
        assertEquals(chapter, text(again, R.id.chapterTitle));
    }

    @Test
    public void bookmarkIsAddedListedAndDeleted() throws Exception {
        BookcaseItem book = onBookcase("B1005", "四季回环");
        MbookReaderActivity reader = open(new Intent("B1005")).get();
        ((ReadingBoard) reader.findViewById(R.id.readingBoard)).turnPrevPage();
        reader.findViewById(R.id.mainMenuBtnQuit).performClick();
        assertTrue(text(reader, R.id.bookmarkPrompt).length() > 0);
        // Bookmarks are looked up by the row's category. A second press at the same place adds
        // nothing and shows the already-exists toast.
        assertEquals(1, BookRepository.getInstance().getBookmarks(book.category).size());
        reader.findViewById(R.id.mainMenuBtnQuit).performClick();
        assertEquals("书签已存在，请查看目录书签!", ShadowToast.getTextOfLatestToast());

        reader.findViewById(R.id.mainMenuBtnCatalog).performClick();
        Dialog catalogue = ShadowDialog.getLatestDialog();
        // The catalogue lists four chapters in the stub book.
        assertTrue(((ListView) catalogue.findViewById(R.id.chapterListView)).getAdapter().getCount() == 4);
        catalogue.findViewById(R.id.bookmarkLinMenu).performClick();
        ListView marks = catalogue.findViewById(R.id.bookmarkListView);
        assertEquals(1, marks.getAdapter().getCount());
        // A long press on row 0 opens a confirmation; its "btnPositive" view deletes the mark from
        // the repository and from the list.
        marks.getOnItemLongClickListener().onItemLongClick(marks, marks.getAdapter().getView(0, null, marks), 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.getWindow().getDecorView().findViewWithTag("btnPositive").performClick();
        assertEquals(0, BookRepository.getInstance().getBookmarks(book.category).size());
        assertEquals(0, marks.getCount());
    }

    @Test
    public void encryptedBookIsDecodedAndRead() throws Exception {
        // Status "1" lets the detail screen reach the server, and catalog "2" is passed with the
        // book. If the server has not registered this device's MAC, a first click only registers
        // it, so a fresh screen is built for the download.
        prefs().edit().putString("netstatus", "1").commit();
        BookInfo info = new BookInfo(new JSONObject().put("bookCode", "B1006").put("name", "古镇纪行").put("author", "陈默")
                .put("summary", "").put("formatType", "1").put("coverUrl", "").put("fileSize", 1));
        Intent detail = new Intent().putExtra("rowmodel", info).putExtra("catalog", "2");
        if (!server.devices.containsKey(MbookReaderApplication.macAddress)) {
            Robolectric.buildActivity(BookDetailActivity.class, detail).setup().get().findViewById(R.id.readerBut).performClick();
            waitFor(() -> "注册成功，请尝试重新下载".equals(ShadowToast.getTextOfLatestToast()));
        }
        BookDetailActivity screen = Robolectric.buildActivity(BookDetailActivity.class, detail).setup().get();
        TextView button = screen.findViewById(R.id.readerBut);
        button.performClick();
        // The button text changes to "阅读" when the download is done. By then the bookcase row's
        // remark is non-empty.
        waitFor(() -> "阅读".contentEquals(button.getText()));
        assertTrue(BookRepository.getInstance().getBookcaseByBookNo("B1006").remark.length() > 0);

        // A second click starts the reader. Opening that intent must reach the first chapter and
        // leave a non-empty navy.txt in the files directory.
        button.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(MbookReaderActivity.class.getName(), opened.getComponent().getClassName());
        MbookReaderActivity reader = open(opened).get();
        assertEquals("序章", text(reader, R.id.chapterTitle));
        assertTrue(new File(app().getFilesDir(), "navy.txt").length() > 0);
    }

    @Test
    public void epubBookPagesByChapter() throws Exception {
        // The epub goes under book/epub, and the loop turns at most 40 pages until the second
        // chapter's title shows.
        File file = new File(StoragePaths.getRootDir() + "book/epub/B1003.epub");
        file.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/data/files/book/B1003.epub").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        BookRepository.getInstance().addBookcase(new BookcaseItem(file.getPath(), "B1003", "城南旧事集", "周远", 0, ""));
        MbookReaderActivity reader = open(new Intent("B1003")).get();
        ReadingBoard board = reader.findViewById(R.id.readingBoard);
        assertEquals("第一章 旧城墙", text(reader, R.id.chapterTitle));
        for (int i = 0; i < 40 && !"第二章 钟楼".equals(text(reader, R.id.chapterTitle)); i++) {
            board.turnPrevPage();
        }
        assertEquals("第二章 钟楼", text(reader, R.id.chapterTitle));
    }

    @Test
    public void missingBookFileEndsInTheExitDialog() throws Exception {
        // The row points at a file that is never created, so the reader ends in a dialog instead
        // of laying out pages.
        BookRepository.getInstance().addBookcase(new BookcaseItem(
                StoragePaths.getRootDir() + "book/txt/gone.txt", "B9999", "不存在", "", 0, ""));
        MbookReaderActivity reader = Robolectric.buildActivity(MbookReaderActivity.class, new Intent("B9999")).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // with no book laid out the menu key shows nothing
        assertTrue(reader.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MENU)));
        // The message view is found by its "message" tag on the dialog's decor view.
        TextView message = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("message");
        assertEquals("温馨提示：书籍文件不存在！", message.getText().toString());
    }
}
