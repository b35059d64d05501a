/*
 * Plain holder for one saved bookmark of a book: the constructor copies its eight arguments, in
 * order, into public mutable fields without checks, so callers must pass title and timestamp in
 * the column forms noted below.
 */
package selsavan.reader.entity;

/** A row of mbook_bookmarks. */
public class Bookmark {
    public int id;
    public int bookId;
    /** the excerpt shown for the mark (column summary) */
    public String title;
    public long position;
    public int chapterIndex;
    public int percentage;
    public int charIndex;
    /** create_time, as "yyyy-MM-dd HH:mm:ss" */
    public String timestamp;

    public Bookmark(int id, int bookId, String title, long position, int chapterIndex,
            int percentage, int charIndex, String timestamp) {
        this.id = id;
        this.bookId = bookId;
        this.title = title;
        this.position = position;
        this.chapterIndex = chapterIndex;
        this.percentage = percentage;
        this.charIndex = charIndex;
        this.timestamp = timestamp;
    }
}
