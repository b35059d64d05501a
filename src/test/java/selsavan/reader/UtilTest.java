/*
 * Direct tests of static helpers and small classes, with no screen built; AppTest supplies app()
 * and prefs(). Each test checks a result, except the last, which passes as long as the upload does
 * not throw.
 */
package selsavan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import selsavan.reader.db.QueryDatabase;
import selsavan.reader.entity.BookcaseItem;
import selsavan.reader.util.FileHelper;
import selsavan.reader.util.FileOps;
import selsavan.reader.util.SyncHelper;
import selsavan.reader.util.UrlHelper;
import selsavan.reader.util.WorkdayUtil;

/** The shared helpers' rules and error paths. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest extends AppTest {

    @Test
    public void filesAreDeletedAndFailedWritesAndFetchesSaySo() throws Exception {
        File file = File.createTempFile("gone", ".txt");
        assertTrue(FileOps.deletePath(file.getPath()));
        assertFalse(file.exists());
        // The file was just deleted, so the folders on this path do not exist, and appendText
        // reports failure instead of throwing.
        assertFalse(FileHelper.appendText(new File(file, "no/such/folder.txt"), "text"));
        // Nothing is expected to answer on this loopback port, so the fetch fails and yields null.
        assertNull(new UrlHelper().downloadString("http://127.0.0.1:9/nothing"));
    }

    @Test
    public void bookcaseSortsByAuthorAndTitleWithAnItemThatHasNeither() {
        List<BookcaseItem> books = new ArrayList<BookcaseItem>(Arrays.asList(
                new BookcaseItem("河湾人家", "林青", "", 0, 0), new BookcaseItem(3)));
        // BookcaseItem(3) has only a category; both sorts place it ahead of the item that has a
        // title and an author.
        BookcaseItem.sortByAuthor(books);
        assertEquals(3, books.get(0).category);
        BookcaseItem.sortByTitle(books);
        assertEquals(3, books.get(0).category);
    }

    @Test
    public void workdaysSkipWeekendsBothWaysInOneFormat() {
        // 2026-12-19 is a Saturday: five workdays back is Monday the 14th
        assertEquals(-5, WorkdayUtil.getWorkdayAdjustment("20261219", -5));
        // One workday back from that Saturday is Friday the 18th, one calendar day, hence -1. The
        // -5 case likewise counts calendar days.
        assertEquals(-1, WorkdayUtil.getWorkdayAdjustment("20261219", -1));
        // The offset date comes back as eight digits, the same form as the inputs.
        assertTrue(WorkdayUtil.getWorkdayOffsetDate(3).matches("\\d{8}"));
    }

    @Test
    public void readingRecordsAreReadFromTheirTable() {
        QueryDatabase records = new QueryDatabase(app());
        SQLiteDatabase db = records.getWritableDatabase();
        QueryDatabase.ReadInfoTable.create(db);
        db.execSQL("insert into read_info_table (userid, mac, category, bookid, bookcode) values (?, ?, ?, ?, ?)",
                new Object[] {"7", "02:00:00:00:00:00", "1", "1", "B1001"});
        // One row with bound values is in place before uploadRecords reads the table.
        new SyncHelper(prefs(), "1").uploadRecords(db, records);
    }
}
