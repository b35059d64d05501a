/*
 * Covers audio chapter downloads. Chapters are chosen on ChapterDownloadActivity, a paused chapter
 * resumes through DownLoadService's binder with a byte range, the play-record table is upgraded by
 * DatabaseHelper, a downloaded chapter is deleted from LocalDownloadActivity, and chapters are
 * queued from AudioDownloadDialog. Finished files sit in AppConstants.outlineDir, in one folder
 * per book, named by chapter id, and must carry FileCipher's marker. Partial data sits in
 * AppConstants.tmpDir. waitDownloaded is the shared finish line: the file exists, the queue is
 * empty, and the database row reports success. Server switches changed by a test are reset in
 * finally, because the server lasts for the class.
 */
package selsavan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import selsavan.reader.activity.ChapterDownloadActivity;
import selsavan.reader.core.DataBaseService;
import selsavan.reader.core.DownLoadService;
import selsavan.reader.entity.ChapterInfo;
import selsavan.reader.entity.DownLoadAudio;
import selsavan.reader.util.AppConstants;
import selsavan.reader.util.FileCipher;
import selsavan.reader.view.dialog.AudioDownloadDialog;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloadTest extends AppTest {

    /**
     * Chapter k is fetched from this base as a<k>.mp3.
     */
    private static final String STUB = "http://127.0.0.1:18080/dnu/audio/";

    /**
     * Builds three chapters of one book. Ids are prefix + "0" + k, so prefix "2002" gives 200201,
     * 200202 and 200203. Each chapter gets duration "00:02" and size "6489"; the resume test uses
     * 6489 as the full byte length.
     */
    private static ArrayList<ChapterInfo> chapters(String book, String prefix) {
        ArrayList<ChapterInfo> list = new ArrayList<ChapterInfo>();
        for (int k = 1; k <= 3; k++) {
            list.add(new ChapterInfo(prefix + "0" + k, "第" + k + "集", book, "00:02", "6489", STUB + "a" + k + ".mp3"));
        }
        return list;
    }

    /**
     * outlineDir is joined to the book id directly, so it has to end with a separator. The file
     * has no extension, only the chapter id.
     */
    private static File stored(String book, String chapter) {
        return new File(AppConstants.outlineDir + book + File.separator + chapter);
    }

    /**
     * Needs both the file and an empty downloadQueue before reading the row. findFirst().get()
     * throws if no row for that chapter exists.
     */
    private static void waitDownloaded(String book, String chapter) throws Exception {
        waitFor(() -> stored(book, chapter).isFile() && DownLoadService.downloadQueue.isEmpty());
        assertTrue(FileCipher.hasMarker(stored(book, chapter).getPath()));
        assertEquals(DownLoadService.STATUS_SUCCESS, new DataBaseService(app()).getAudiosByBookId(book).stream()
                .filter(a -> a.getAudioId().equals(chapter)).findFirst().get().getDownloadStatus());
    }

    /**
     * Chapters 1 and 3 are checked out of three, so only 200201 and 200203 may be stored, and
     * 200202 must not exist.
     */
    @Test
    public void chosenChaptersDownloadEncryptedIntoTheBooksFolder() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        AudioTest.runServices();
        ChapterDownloadActivity screen = Robolectric.buildActivity(ChapterDownloadActivity.class, new Intent()
                .putExtra("CHAPTER_LIST", chapters("A2002", "2002")).putExtra("catalog", "11")).setup().get();
        GridView grid = screen.findViewById(R.id.book_chapter_down_list);
        // A GridView has no child views until it is measured and laid out, so getChildAt would
        // return null without these two lines.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1080, 2000);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        // a checked row's view recycled for another chapter shows that chapter unchecked
        View recycled = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        assertTrue(!((selsavan.reader.adapter.ChapterDownloadAdapter.ChapterDownloadViewHolder) recycled.getTag()).isChecked());
        // Binds the view back to position 0 so the first child shows its own chapter again before
        // confirming.
        grid.getAdapter().getView(0, recycled, grid);
        // another book's chapter screen keeps its own chapters
        Robolectric.buildActivity(ChapterDownloadActivity.class, new Intent()
                .putExtra("CHAPTER_LIST", new ArrayList<ChapterInfo>(chapters("A2003", "2003").subList(0, 1))).putExtra("catalog", "11")).setup();
        // After a second screen is built with one chapter of another book, the first grid must
        // still count its own three.
        assertEquals(3, grid.getAdapter().getCount());
        screen.findViewById(R.id.sure_choosed_btn).performClick();
        waitDownloaded("A2002", "200201");
        waitDownloaded("A2002", "200203");
        assertTrue(!stored("A2002", "200202").exists());
        waitFor(() -> !server.audioDownloads.isEmpty());
        // The server's last download record carries the book id, not the chapter id, under
        // "audioId".
        assertEquals("A2002", server.audioDownloads.get(server.audioDownloads.size() - 1).getString("audioId"));
    }

    /**
     * At 2048 bytes per second the 6489-byte file takes about 3 s. That leaves time to pause it
     * while the temporary file is partly written.
     */
    @Test
    public void pausedChapterResumesFromTheByteReached() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        DownLoadService service = Robolectric.buildService(DownLoadService.class).create().get();
        DownLoadService.DownLoadBinder binder = (DownLoadService.DownLoadBinder) service.onBind(null);
        DownLoadAudio audio = service.toDownLoadAudio(chapters("A2003", "2003").get(0), "11");
        File partial = new File(AppConstants.tmpDir + "200301");
        server.bytesPerSecond = 2048;
        try {
            binder.enqueue(audio);
            waitFor(() -> partial.length() > 0);
            // Removing the audio pauses it. The 600 ms sleep lets writing stop before the length
            // is read as the resume point.
            binder.removeAudio(audio);
            Thread.sleep(600);
            long reached = partial.length();
            assertTrue(reached > 0 && reached < 6489);
            server.bytesPerSecond = 0;
            binder.enqueue(audio);
            waitDownloaded("A2003", "200301");
            // The resumed request must ask for the rest from the byte reached. For example, 1300
            // bytes written gives "bytes=1300-".
            assertEquals("bytes=" + reached + "-", server.fileRanges.get(server.fileRanges.size() - 1));

            // a server that sends the whole file again leaves no bytes of the first try before it
            File second = new File(AppConstants.tmpDir + "200302");
            // The thousand zero bytes play the first try's leftovers. With ranges ignored, the
            // server returns the whole file, and the decrypted result must equal the source
            // exactly, leftovers gone.
            java.nio.file.Files.write(second.toPath(), new byte[1000]);
            server.ignoreRanges = true;
            binder.enqueue(service.toDownLoadAudio(chapters("A2003", "2003").get(1), "11"));
            waitDownloaded("A2003", "200302");
            assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(new File("stubs/server/data/files/dnu/audio/a2.mp3").toPath()),
                    java.nio.file.Files.readAllBytes(new File(FileCipher.decryptFile(stored("A2003", "200302").getPath())).toPath())));
        } finally {
            server.bytesPerSecond = 0;
            server.ignoreRanges = false;
        }
    }

    /**
     * Builds a version-1 database by hand whose bookmark table lacks bImageCode. Opening it
     * through DatabaseHelper must add that column. Deleting first makes openOrCreate start empty,
     * and mkdirs creates the database folder if it is missing.
     */
    @Test
    public void aPlayRecordTableOfTheFirstVersionGetsItsCoverColumn() throws Exception {
        java.io.File path = app().getDatabasePath("ahNavyAudio.db");
        app().deleteDatabase("ahNavyAudio.db");
        path.getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table tbl_book_mark_info (id integer primary key autoincrement, bookId varchar)");
        old.setVersion(1);
        old.close();
        android.database.Cursor columns = new selsavan.reader.dao.DatabaseHelper(app()).getWritableDatabase()
                .rawQuery("pragma table_info(tbl_book_mark_info)", null);
        boolean cover = false;
        while (columns.moveToNext()) {
            cover |= columns.getString(1).equals("bImageCode");
        }
        columns.close();
        assertTrue(cover);
    }

    /**
     * One chapter, 200502, is downloaded through the binder, so the local download screen lists
     * exactly one row.
     */
    @Test
    public void deletingADownloadedChapterRemovesItsFileAndRow() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        AudioTest.runServices();
        DownLoadService service = Robolectric.buildService(DownLoadService.class).create().get();
        ((DownLoadService.DownLoadBinder) service.onBind(null)).enqueue(service.toDownLoadAudio(chapters("A2005", "2005").get(1), "11"));
        waitDownloaded("A2005", "200502");

        selsavan.reader.activity.LocalDownloadActivity local = Robolectric.buildActivity(selsavan.reader.activity.LocalDownloadActivity.class,
                new Intent().putExtra("book_info", AudioTest.book("A2005", "星河故事"))).setup().get();
        android.widget.ListView rows = local.findViewById(R.id.mine_audio_ld_list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // the player holds another book's list, which a delete here leaves alone
        selsavan.reader.player.Player.binder.setBook(AudioTest.book("A2001", "山居夜话"));
        selsavan.reader.player.Player.playlist.addAll(chapters("A2001", "2001"));
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("第2集", ((android.widget.TextView) row.findViewById(R.id.mine_ld_text_download)).getText().toString());
        row.findViewById(R.id.mine_ld_deleteimage_download).performClick();
        // Deleting asks for confirmation in a dialog. The wait ends only when both the file and
        // the book's database rows are gone.
        ShadowDialog.getLatestDialog().findViewById(R.id.book_city_dialog_queren).performClick();
        waitFor(() -> !stored("A2005", "200502").exists()
                && new DataBaseService(app()).getAudiosByBookId("A2005").isEmpty());
        assertEquals(3, selsavan.reader.player.Player.playlist.size());
    }

    @Test
    public void scannedAudioDialogQueuesTheSelectedRows() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        AudioTest.runServices();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AudioDownloadDialog dialog = new AudioDownloadDialog(host, "A2101", "杨家将");
        dialog.show();
        RecyclerView rows = dialog.findViewById(R.id.audio_download_recyclerview);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);
        rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 800, 1600);
        rows.getChildAt(1).performClick();
        dialog.findViewById(R.id.audio_dialog_ok).performClick();
        // A dialog other than this one means a confirmation was shown. Its confirm button has to
        // be pressed before the download starts.
        if (ShadowDialog.getLatestDialog() != dialog) {
            // on a mobile network the code asks first
            ShadowDialog.getLatestDialog().findViewById(R.id.nettips_confirm_btn).performClick();
        }
        waitDownloaded("A2101", "210102");
    }
}
