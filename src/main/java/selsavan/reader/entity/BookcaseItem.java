/*
 * One entry on the reading bookcase. Callers read and write its public fields directly, covering
 * title, author, publisher, reading progress, rating and paging or sort data. Constants give the
 * storage key, the fallback title, file extensions and the type codes 0, 1 and 2. The two static
 * sorters reorder the caller's list in place, comparing the lower-cased title or author with a
 * Chinese-locale Collator.
 */
package selsavan.reader.entity;

import java.io.Serializable;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 书架条目
 */
public class BookcaseItem implements Serializable {
    /**
     * The fixed serial id lets stored bookcase entries read back after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = -3586930941130857895L;
    public static final String BOOKCASE_INFO_KEY = "readingBookcaseInfo";
    public static final String DEFAULT_TITLE = "佚名";
    public static final String BOOKMARK_EXT = ".mbk";
    public static final String TXT_EXT = ".txt";
    public static final String EPUB_EXT = ".epub";
    public static final String PDF_EXT = ".pdf";
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    public String title;
    public String author;
    public String publisher;
    public int progress; // 阅读位置
    public String remark;
    public int rating;
    public int count;
    public int category;
    public String coverUrl;
    public String summary;
    public int sortOrder;
    public int pageStart;
    public int pageEnd;
    public long lastReadTime;
    /**
     * Starts as an empty string rather than null, unlike the other String fields.
     */
    public String keyword = "";
    public boolean checked;

    public String bookId;

    public BookcaseItem() {
        super();
    }

    public BookcaseItem(int category) {
        this.category = category;
    }

    public BookcaseItem(String title, String author, String publisher,
                        int progress, int rating) {
        this.title = title;
        this.author = author;
        this.publisher = publisher;
        this.progress = progress;
        this.rating = rating;
    }

    /**
     * Argument order differs from the five-argument constructor: bookId comes first and title
     * third, so swapped strings still compile.
     */
    public BookcaseItem(String bookId, String publisher, String title, String author,
                        int rating, String remark) {
        this.publisher = publisher;
        this.author = author;
        this.title = title;
        this.bookId = bookId;
        this.rating = rating;
        this.remark = remark;
    }

    /**
     * Only a strictly positive progress counts; 0 or any negative value means no progress.
     */
    public boolean hasProgress() {
        return progress > 0;
    }

    /**
     * 按书名排序
     */
    public static void sortByTitle(List<BookcaseItem> books) {
        // The Chinese-locale Collator orders text by that locale's collation rules rather than by
        // raw char values. One instance serves every comparison in this sort.
        final Collator collator = Collator.getInstance(Locale.CHINA);
        // Collections.sort is stable, so items with equal titles keep their earlier relative
        // order.
        Collections.sort(books, new Comparator<BookcaseItem>() {
            @Override
            public int compare(BookcaseItem item1, BookcaseItem item2) {
                // an item without a title sorts as an empty title
                return collator.compare((item1.title == null ? "" : item1.title).toLowerCase(),
                        (item2.title == null ? "" : item2.title).toLowerCase());
            }
        });
    }

    /**
     * 按作者排序
     */
    public static void sortByAuthor(List<BookcaseItem> books) {
        // Same approach as sortByTitle, keyed on author; a null author compares as an empty
        // string.
        final Collator collator = Collator.getInstance(Locale.CHINA);
        Collections.sort(books, new Comparator<BookcaseItem>() {
            @Override
            public int compare(BookcaseItem item1, BookcaseItem item2) {
                // an item without an author sorts as an empty author
                return collator.compare((item1.author == null ? "" : item1.author).toLowerCase(),
                        (item2.author == null ? "" : item2.author).toLowerCase());
            }
        });
    }

}
