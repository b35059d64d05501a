/*
 * createLayout keeps the size and paint and starts load once on its own thread. load fills the
 * chapters, lets the subclass position itself and decodes the first window. To draw a page,
 * callers call rewind, then nextLine until it returns 0, then commitPage. nextPage and prevPage
 * move startOffset and re-decode, so each window begins at the current page's start. This class
 * never opens randomAccessFile or sets contentLength, so a subclass must do so before refresh can
 * yield text. File reads and buffer changes happen under the object's lock.
 */
package selsavan.reader.download;

import android.graphics.Paint;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import selsavan.reader.db.BookRepository;
import selsavan.reader.entity.AudioProgress;
import selsavan.reader.entity.BookcaseItem;
import selsavan.reader.util.Charsets;
import selsavan.reader.util.EncodingDetector;

/**
 * Pages a book's text for ReadingBoard. The text is read from randomAccessFile a window at a time,
 * starting at the current page's byte offset (startOffset), and laid out in lines that fit the
 * content width and height. Offsets are byte offsets into the file; chapters are found in the
 * background (from the book database when it has them, else by parseChapters) before the saved
 * position is restored.
 *
 * In ReadingBoard's words, turnBackward() is the next page and turnForward() the previous one.
 */
public abstract class AbstractPageLoader {

    /** Bytes decoded into textBuffer at a time: many pages' worth. */
    private static final int WINDOW = 16 * 1024;

    /** Where the book is and where its reading stopped. */
    public static class Config {
        /** the book file */
        public String bookPath;
        /** non-empty: the text comes from the decoded copy instead of bookPath */
        public String sourceOverride;
        /** saved page start (byte offset) */
        public long startOffset;
        /** saved chapter */
        public int startChapter;
        /** the bookcase row's _id */
        public int bookId;
        /**
         * Returned by getChapterTitle and getPageInfo unless a subclass overrides them.
         */
        public String title;
    }

    /**
     * Filled once by the constructor from the BookcaseItem.
     */
    protected final Config config = new Config();
    protected RandomAccessFile randomAccessFile;
    /**
     * Used for every decode and every byte count; GBK unless a subclass sets another.
     */
    protected Charsets charset = Charsets.GBK;
    /**
     * Byte length of the text; refresh, nextPage and isAtEnd compare offsets with it.
     */
    protected long contentLength;
    /** byte range decoded into textBuffer */
    protected long startOffset;
    protected long endOffset;
    /** byte offset of the current page's start */
    protected long savedPos;
    /**
     * Filled by load from the database or parseChapters; getChapterList hands out this live list.
     */
    protected final List<AudioProgress> chapters = new ArrayList<AudioProgress>();
    /** set by close(): parsing stops */
    protected volatile boolean hasMore;
    /**
     * -1 until locateChapter sets it; isAtStart treats -1 like the first chapter.
     */
    protected int chapterIndex = -1;
    protected final StringBuilder textBuffer = new StringBuilder();
    /** char index of the current page's start in textBuffer */
    protected int bufferPos;
    /** starts of the pages turned past, to turn back to */
    protected final List<Long> pageCache = new ArrayList<Long>();
    /** chars on the current page (0 until it is laid out) */
    protected int pageSize;

    /**
     * Added below each line in nextLine: paragraphSpacing after a paragraph's last line,
     * lineSpacing after the others.
     */
    private final int lineSpacing;
    private final int paragraphSpacing;
    private int width;
    private int height;
    private Paint paint;
    /** bytes before textBuffer's first char that it does not hold (a byte order mark) */
    private int leadBytes;
    /**
     * Layout cursor: linePos is the next char to lay out and lineY the height used so far; rewind
     * resets both and nextLine advances them.
     */
    private int linePos;
    private float lineY;
    /**
     * volatile because the loader thread writes these flags while the UI thread reads them.
     */
    private volatile boolean loading;
    private volatile boolean loaded;
    private volatile int loadState;

    /**
     * Only copies item fields into config; no file is opened and nothing is read here.
     */
    public AbstractPageLoader(BookcaseItem item, int lineSpacing, int paragraphSpacing) throws IOException {
        this.lineSpacing = lineSpacing;
        this.paragraphSpacing = paragraphSpacing;
        config.bookPath = item.bookId;
        config.sourceOverride = item.remark;
        config.startOffset = item.lastReadTime;
        config.startChapter = item.pageEnd;
        config.bookId = item.category;
        config.title = item.title;
    }

    // ---- hooks of the subclasses ----

    protected abstract void parseChapters() throws Exception;

    public abstract boolean resumeFromCache();

    public abstract boolean nextChapter();

    public abstract boolean prevChapter();

    public abstract boolean seekToProgress(float progress);

    public abstract boolean jumpTo(long offset, int chapterIndex);

    public abstract float getProgressPercent();

    /**
     * Cached page starts depend on the old size or font, so they are dropped and the window is
     * decoded again from startOffset.
     */
    public void relayout() {
        pageCache.clear();
        refresh();
    }

    /** Sets chapterIndex to the chapter of savedPos; chapters of a whole file (txt) need it. */
    protected void locateChapter() {
    }

    public String getChapterTitle() {
        return config.title;
    }

    // ---- loading ----

    /** Keeps the content size and paint, and starts loading the book in the background. */
    public AbstractPageLoader createLayout(int width, int height, Paint paint) {
        this.width = width;
        this.height = height;
        this.paint = paint;
        // Loading starts only once. A later call just updates the size and paint, but after a
        // failed load both flags are false again, so the next call retries.
        if (!loading && !loaded) {
            loading = true;
            loadState = 1;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    load();
                }
            }, "page-loader").start();
        }
        return this;
    }

    private void load() {
        try {
            BookRepository repository = BookRepository.getInstance();
            // Chapters come from the database when it has them; otherwise they are parsed and
            // saved, so the next open of this book skips parsing.
            if (repository.hasChapters(config.bookId)) {
                chapters.addAll(repository.getChapters(config.bookId));
            } else {
                parseChapters();
                repository.saveBookChapters(config.bookId, chapters);
            }
            loadState = 0;
            // When resumeFromCache returns false, loaded stays false and a later createLayout
            // loads again.
            if (resumeFromCache()) {
                synchronized (this) {
                    // Decodes only if resumeFromCache left the buffer empty, under the lock that
                    // the UI thread's layout also takes.
                    if (textBuffer.length() == 0) {
                        refresh();
                    }
                }
                loaded = true;
            }
        } catch (Exception e) {
            // Any failure is only logged; loaded stays false, and finally still clears loading.
            e.printStackTrace();
        } finally {
            loading = false;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    /** 1 while chapters are being found, 0 after. */
    public int getLoadState() {
        return loadState;
    }

    public boolean shouldShowCover() {
        return true;
    }

    // ---- the text window ----

    /** Decodes the window that starts at startOffset; the page starts at its first char. */
    protected synchronized void refresh() {
        textBuffer.setLength(0);
        bufferPos = 0;
        pageSize = 0;
        // Both are reset to the window start first, so a missing file or an offset at or past the
        // end leaves an empty page at startOffset.
        savedPos = startOffset;
        endOffset = startOffset;
        try {
            if (randomAccessFile != null && startOffset < contentLength) {
                // For example, contentLength 40000 and startOffset 30000 read min(16384, 10000) =
                // 10000 bytes.
                int want = (int) Math.min(WINDOW, contentLength - startOffset);
                byte[] bytes = new byte[want];
                randomAccessFile.seek(startOffset);
                randomAccessFile.readFully(bytes);
                int n = want;
                // Only a window that stops before the end of the file can cut a char. UTF-16 drops
                // an odd last byte (16383 becomes 16382), and other charsets drop the bytes of an
                // unfinished multi-byte char, so the String never ends in a broken char.
                if (startOffset + n < contentLength) {
                    n = charset == Charsets.UTF16LE || charset == Charsets.UTF16BE ? n & ~1
                            : n - EncodingDetector.trailingPartialCharLength(bytes, n, charset);
                }
                textBuffer.append(new String(bytes, 0, n, charset.charset()));
                leadBytes = 0;
                // A U+FEFF at the window start is removed from the text, and its encoded length is
                // kept in leadBytes so offsetOf still maps chars to file bytes; in UTF-8 that is
                // 3.
                if (textBuffer.length() > 0 && textBuffer.charAt(0) == '\uFEFF') {
                    leadBytes = byteLength("\uFEFF");
                    textBuffer.deleteCharAt(0);
                }
                // Uses the trimmed count, so endOffset stays below contentLength whenever bytes
                // were held back.
                endOffset = startOffset + n;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Run after every decode so chapterIndex follows savedPos.
        locateChapter();
    }

    protected void clearBuffer() {
        textBuffer.setLength(0);
        bufferPos = 0;
        pageSize = 0;
    }

    /**
     * Byte counts come from re-encoding decoded chars in the book's charset; the cost grows with
     * the length of the text.
     */
    private int byteLength(CharSequence text) {
        Charset cs = charset.charset();
        return text.toString().getBytes(cs).length;
    }

    /** The byte offset of a char of textBuffer. */
    private long offsetOf(int charIndex) {
        // Example in GBK: startOffset 1000, no lead bytes, prefix "ab中" of 1 + 1 + 2 bytes gives
        // 1004.
        return startOffset + leadBytes + byteLength(textBuffer.subSequence(0, charIndex));
    }

    /** The start of the line that holds offset (after the last line feed before it). */
    protected long alignToLine(long offset) {
        // Looks back at most WINDOW bytes: offset 5000 scans bytes 0 to 4999, and offset 30000
        // scans 13616 to 29999.
        long from = Math.max(0, offset - WINDOW);
        try {
            byte[] bytes = new byte[(int) (offset - from)];
            // The seek and read share the file pointer with refresh, so they run under the same
            // lock.
            synchronized (this) {
                randomAccessFile.seek(from);
                randomAccessFile.readFully(bytes);
            }
            boolean wide = charset == Charsets.UTF16LE || charset == Charsets.UTF16BE;
            for (int i = bytes.length - 1; i >= 0; i--) {
                // A single 0x0A byte is a real line feed in GBK and UTF-8, because neither
                // encoding uses 0x0A inside a multi-byte char.
                if (!wide && bytes[i] == '\n') {
                    return from + i + 1;
                }
                // In UTF-16 a line feed is the unit 0A 00 (LE) or 00 0A (BE). An odd i and an odd
                // file offset make the pair start on an even file offset, so a pair at file bytes
                // 10 and 11 returns 12.
                if (wide && i % 2 == 1 && (from + i) % 2 == 1
                        && bytes[charset == Charsets.UTF16LE ? i - 1 : i] == '\n'
                        && bytes[charset == Charsets.UTF16LE ? i : i - 1] == 0) {
                    return from + i + 1;
                }
            }
            if (wide) {
                // With no line feed, UTF-16 rounds down to an even offset so no unit is split:
                // 5001 becomes 5000.
                return offset & ~1L;
            }
            // no line feed: the byte after the last ASCII byte starts a char in every encoding
            for (int i = bytes.length - 1; i >= 0; i--) {
                // The bound is 0x40, not 0x80, because GBK second bytes start at 0x40; only a byte
                // below it is surely a whole char by itself.
                if ((bytes[i] & 0xff) < 0x40) {
                    return from + i + 1;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when no boundary is found or the read fails: the start of the scanned range is
        // returned.
        return from;
    }

    protected long progressToOffset(float progress) {
        // A plain byte fraction: 0.5 of 40000 gives 20000, which may land inside a line or a char;
        // alignToLine can move it to a line start.
        return (long) (contentLength * progress);
    }

    // ---- lines of the current page ----

    public float getLineHeight() {
        // Needs the paint from createLayout; for example, ascent -30 and descent 8 give 38.
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /** Restarts the lines at the current page's start. */
    public void rewind() {
        linePos = bufferPos;
        lineY = 0;
    }

    /**
     * Puts the next line of the page into line. Returns 0 when the page has no more lines, else
     * 1 with 0x02 for a line to spread to the full width or 0x04 for a paragraph's last line.
     */
    public synchronized byte nextLine(StringBuilder line) {
        // A line after the first stops once it would pass the height. The first line is always
        // given, so every page holds at least one line, even when it is taller than the view.
        if (linePos >= textBuffer.length() || (lineY > 0 && lineY + getLineHeight() > height)) {
            return 0;
        }
        int paraEnd = textBuffer.indexOf("\n", linePos);
        if (paraEnd < 0) {
            paraEnd = textBuffer.length();
        }
        // A '\r' before the '\n' is left out of the line, so CRLF text lays out like LF text.
        int textEnd = paraEnd > linePos && textBuffer.charAt(paraEnd - 1) == '\r' ? paraEnd - 1 : paraEnd;
        int n = textEnd > linePos ? TextLayout.measureBreak(textBuffer, linePos, textEnd, width, paint) : 0;
        // At least 1 char, so a width too narrow for one char still moves forward; at most the
        // rest of the paragraph. Example: "abcdef" with 4 fitting gives "abcd" with flags 3, then
        // "ef" with flags 5. An empty paragraph gives no chars with flags 5.
        n = Math.min(Math.max(n, textEnd > linePos ? 1 : 0), textEnd - linePos);
        line.append(textBuffer, linePos, linePos + n);
        linePos += n;
        byte flags = 1;
        if (linePos >= textEnd) {
            flags |= 0x04;
            // Steps over the '\n'; min keeps linePos at the buffer length when the last paragraph
            // has none.
            linePos = Math.min(paraEnd + 1, textBuffer.length());
        } else {
            flags |= 0x02;
        }
        lineY += getLineHeight() + ((flags & 0x04) != 0 ? paragraphSpacing : lineSpacing);
        return flags;
    }

    /** 1 when the page is full or the text ends, else 0. */
    public int getPageState() {
        return linePos >= textBuffer.length() || lineY + getLineHeight() > height ? 1 : 0;
    }

    /** Fixes the page's end at the last line given. */
    public void commitPage() {
        // Needs a rewind and nextLine pass just before it: pageSize counts the chars laid out, and
        // savedPos becomes the byte offset of the page start.
        pageSize = linePos - bufferPos;
        savedPos = offsetOf(bufferPos);
        locateChapter();
    }

    /**
     * Lays the page out into a scratch buffer only to count its chars; it moves the line cursor,
     * so a drawing pass must call rewind again.
     */
    private void measurePage() {
        rewind();
        StringBuilder scratch = new StringBuilder();
        while (nextLine(scratch) != 0) {
            scratch.setLength(0);
        }
        commitPage();
    }

    public String getPageInfo() {
        return getChapterTitle();
    }

    // ---- turning ----

    /** The next page within the loaded text; false at its end. */
    public boolean nextPage() {
        // Measured here if no drawing pass has committed the page yet.
        if (pageSize == 0) {
            measurePage();
        }
        int next = bufferPos + pageSize;
        // A page size of 0 means nothing was decoded. A page that reaches the buffer end of a
        // window that reaches the end of the file is the last page.
        if (pageSize == 0 || (next >= textBuffer.length() && endOffset >= contentLength)) {
            return false;
        }
        // The current start is saved so prevPage can return to exactly this page.
        pageCache.add(startOffset);
        // The next page's byte offset becomes the new window start, so after refresh the page
        // starts at char 0 again.
        startOffset = offsetOf(next);
        refresh();
        return true;
    }

    /** The previous page within the loaded text; false at its start. */
    public boolean prevPage() {
        // False at the file start, or when only the byte order mark lies before the page.
        if (startOffset <= 0 || (startOffset <= leadBytes && bufferPos == 0)) {
            return false;
        }
        if (!pageCache.isEmpty()) {
            startOffset = pageCache.remove(pageCache.size() - 1);
        } else {
            // With no saved starts, as after a seek or relayout, pages are laid out again from an
            // earlier line start, so they may break differently from the pages seen before.
            startOffset = lastPageStartBefore(startOffset);
        }
        refresh();
        return true;
    }

    /** The start of the page that ends at (or holds) end, laying pages out from a line start. */
    private long lastPageStartBefore(long end) {
        // Starting at a line start up to WINDOW bytes back makes the breaks match forward paging
        // from that paragraph.
        long start = alignToLine(Math.max(0, end - WINDOW));
        long last = start;
        startOffset = start;
        refresh();
        // Walks one page at a time; last keeps the start of the last page that began before end.
        // Example: end 10000 with pages at 8000, 9200 and 10100 returns 9200.
        while (startOffset < end) {
            last = startOffset;
            measurePage();
            // Stops on an empty page, or when the page takes the rest of the window, since the
            // next start would be outside the decoded text.
            if (pageSize == 0 || bufferPos + pageSize >= textBuffer.length()) {
                break;
            }
            startOffset = offsetOf(bufferPos + pageSize);
            refresh();
        }
        return last;
    }

    /** The start of the last page of the loaded text. */
    protected long chapterEndPos() {
        // Leaves startOffset and the buffer on a page after the result; the caller must set
        // startOffset and refresh.
        return lastPageStartBefore(contentLength);
    }

    public boolean turnBackward() {
        return nextPage();
    }

    public boolean turnForward() {
        return prevPage();
    }

    public boolean isAtEnd() {
        // Measured first so pageSize is known before the end test.
        if (pageSize == 0) {
            measurePage();
        }
        return endOffset >= contentLength && bufferPos + pageSize >= textBuffer.length();
    }

    public boolean isAtStart() {
        // Also requires chapterIndex ≤ 0, so a position in a later chapter never counts as the
        // start.
        return startOffset <= leadBytes && bufferPos == 0 && chapterIndex <= 0;
    }

    public boolean advance() {
        return prevChapter();
    }

    public boolean seekToPercent(float progress) {
        // The pages before the new position are unknown, so prevPage will lay them out again from
        // a line start.
        pageCache.clear();
        return seekToProgress(progress);
    }

    public boolean seek(long offset, int chapterIndex) {
        return jumpTo(offset, chapterIndex);
    }

    public float getPercent() {
        return getProgressPercent();
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        relayout();
    }

    // ---- chapters and position ----

    protected int currentChapterIndex() {
        // Recomputed on every call; locateChapter here does nothing, so the index stays as it was
        // last set.
        locateChapter();
        return chapterIndex;
    }

    public AudioProgress getCurrentChapter() {
        int index = currentChapterIndex();
        // null while the index is -1 or outside the list.
        return index >= 0 && index < chapters.size() ? chapters.get(index) : null;
    }

    public List<AudioProgress> getChapterList() {
        return chapters;
    }

    public void setChapterList(List<AudioProgress> list) {
        chapters.clear();
        chapters.addAll(list);
    }

    public long getParagraphStart() {
        // Byte offset of the current page start, set by refresh and commitPage.
        return savedPos;
    }

    public int getChapterIndex() {
        return currentChapterIndex();
    }

    public String getExcerpt(int maxChars) {
        // Up to maxChars from the page start; fewer when the window ends sooner.
        return textBuffer.substring(bufferPos, Math.min(textBuffer.length(), bufferPos + maxChars));
    }

    public void close() {
        hasMore = true;
        // After this, reads throw IOException, which refresh logs, leaving an empty page.
        try {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
