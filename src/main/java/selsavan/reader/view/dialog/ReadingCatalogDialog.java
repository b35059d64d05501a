/*
 * Shows a dialog with a chapter tab and a bookmark tab for a book open in FBReader, and moves the
 * reader to the chosen place. Chapters come from BookRepository using reader.c().g; when none are
 * stored, entries are built from the table of contents in outlineItems. Tapping a chapter moves
 * FBReaderApp's text view to the paragraph of the TOC entry at that row, and tapping a bookmark
 * passes its indexes to reader.a. Long-pressing a bookmark asks for confirmation, then deletes it
 * from storage and from the list. Each tab hides the other list, the info bar and the empty panel,
 * and show() clicks the chapter tab.
 */
package selsavan.reader.view.dialog;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.db.BookRepository;
import selsavan.reader.entity.Bookmark;
import selsavan.reader.entity.Mp3ChapterInfo;
import selsavan.reader.net2.NetService;
import selsavan.reader.util.StoragePaths;
import selsavan.reader.util.StringUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;

public class ReadingCatalogDialog extends BaseDialog {

    private ListView chapterListView;
    private LinearLayout chapterMenu;
    private ImageView chapterMenuIcon;
    private TextView chapterMenuText;

    private ListView bookmarkListView;
    private LinearLayout bookmarkMenu;
    private ImageView bookmarkMenuIcon;
    private TextView bookmarkMenuText;

    /**
     * Row positions of chapterListView are used as indexes into outlineItems by the chapter click
     * handler; for the fallback list the two line up one to one.
     */
    private List<Mp3ChapterInfo> chapters;
    private List<Bookmark> bookmarks;
    /**
     * Replaced in the constructor by reader.p() before initChapterView reads it.
     */
    private List<TOCTree> outlineItems = new ArrayList<TOCTree>();

    private NetService netService = null;
    private HttpGet httpGet = null;
    private HttpPost httpPost = null;
    boolean initialized;
    String bookPath;

    private LinearLayout noDataLayout;
    private ImageView noDataImage;
    private TextView noDataText1, noDataText2, noDataText3;
    LinearLayout bookInfoBar;
    ImageView bookInfoImage;
    private int index;
    private FBReader reader;
    private String imageDir;
    private boolean fromBookmark;
    private String currentTitle;

    /**
     * outlineItems must be set before initChapterView, because the fallback rows are built from
     * it. The tab and retry listeners use bookInfoBar, noDataLayout and both lists only when
     * clicked, once all init calls have run.
     */
    public ReadingCatalogDialog(FBReader reading, int index, boolean fromBookmark) {
        super(reading);
        this.index = index;
        reader = reading;
        contentView = getLayoutInflater().inflate(R.layout.reading_book_chapter, null);
        setSizeByScreenRatio(1.0F, 1.0F);
        imageDir = StoragePaths.getLoadImageSubDirPath(index);

        outlineItems = reader.p();
        initState();
        initChapterView();
        initBookmarkView();
        initEmptyView();
        this.fromBookmark = fromBookmark;
        // When there is no current TOC element, currentTitle stays null, so equals never matches
        // and no row is highlighted. Rows read it in getView when they are drawn, so setting it
        // after the adapter is attached still takes effect.
        if (reader.g().getCurrentTOCElement() != null) {
            currentTitle = ((FBReaderApp) ZLApplication.Instance()).getCurrentTOCElement().getText();
        }

    }

    @Override
    public void show() {
        super.show();
        // The chapter tab listener only acts when the chapter list is not already visible.
        chapterMenu.performClick();
    }

    private void initEmptyView() {
        noDataLayout = (LinearLayout) findViewById(R.id.haveNothing);
        noDataImage = (ImageView) findViewById(R.id.haveNothingImg);
        noDataText1 = (TextView) findViewById(R.id.haveNothingTxt1);
        noDataText2 = (TextView) findViewById(R.id.haveNothingTxt2);
        noDataText3 = (TextView) findViewById(R.id.haveNothingTxt3);
        // The <u> tag underlines the retry text so it reads as a link.
        noDataText3.setText(Html.fromHtml("<u>再试试看</u>"));

        // Hides the empty panel, then checks reader.c().j. When it is null or empty, the info bar
        // is hidden and the style 2 panel with this retry text is shown again; otherwise the info
        // bar is shown.
        noDataText3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (noDataLayout.isShown()) {
                    noDataLayout.setVisibility(View.GONE);
                }

                String bookPath = reader.c().j;
                if (bookPath == null || bookPath.equals("")) {
                    if (bookInfoBar.isShown()) {
                        bookInfoBar.setVisibility(View.GONE);
                    }
                    showEmptyView(2);
                } else {
                    bookInfoBar.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * Style 1 shows the no-bookmark image with only the first text; any other value shows the info
     * image with the second text and the retry link. Either way the panel is made visible.
     */
    private void showEmptyView(int style) {
        if (style == 1) {
            noDataImage.setImageResource(R.drawable.not_have_mark);
            noDataText1.setVisibility(View.VISIBLE);
            noDataText2.setVisibility(View.GONE);
            noDataText3.setVisibility(View.GONE);
        } else {
            noDataImage.setImageResource(R.drawable.not_have_info);
            noDataText1.setVisibility(View.GONE);
            noDataText2.setVisibility(View.VISIBLE);
            noDataText3.setVisibility(View.VISIBLE);
        }
        noDataLayout.setVisibility(View.VISIBLE);

    }

    private void initState() {
        initialized = false;
        netService = NetService.getInstance();
        httpGet = new HttpGet();
        httpPost = new HttpPost();

        bookInfoBar = (LinearLayout) findViewById(R.id.bookInfoViewBar_reading);
    }

    private void initChapterView() {
        chapterListView = (ListView) findViewById(R.id.chapterListView);
        chapterMenuText = (TextView) findViewById(R.id.chapterTextMenu);
        chapterMenu = (LinearLayout) findViewById(R.id.chapterLinMenu);
        chapterMenuIcon = (ImageView) findViewById(R.id.chapterImgMenu);
        chapterMenu.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {
                // Hides the info bar, the empty panel and the bookmark list, then highlights the
                // chapter tab and shows the chapter list.
                if (!chapterListView.isShown()) {
                    if (bookInfoBar.isShown()) {
                        bookInfoBar.setVisibility(View.GONE);
                    }

                    if (noDataLayout.isShown()) {
                        noDataLayout.setVisibility(View.GONE);
                    }

                    bookmarkListView.setVisibility(View.GONE);
                    chapterMenuText.setTextColor(reader.getResources().getColor(R.color.chocolate));
                    bookmarkMenuText.setTextColor(Color.GRAY);
                    chapterMenuIcon.setBackgroundResource(R.drawable.conect_click);
                    bookmarkMenuIcon.setBackgroundResource(R.drawable.bookmark_normal);
                    chapterListView.setVisibility(View.VISIBLE);
                }
            }
        });

        chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes outlineItems, not chapters. An entry without a reference
                // just closes the dialog without moving.
                TOCTree.Reference reference = ((TOCTree) outlineItems.get(position)).getReference();
                if (reference != null) {
                    FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
                    // Jumps to the start of the entry's paragraph, shows the book text view and
                    // stores the new position.
                    fbreader.BookTextView.gotoPosition(reference.ParagraphIndex, 0, 0);
                    fbreader.showBookTextView();
                    fbreader.storePosition();
                }

                cancel();

            }
        });

        // The stored chapter list for the book keyed by reader.c().g; it may be null or empty,
        // which initChapterList handles.
        chapters = BookRepository.getInstance().getChapters(reader.c().g);

        initChapterList();
    }

    /**
     * Attaches the chapter adapter, then scrolls so the current chapter sits near the top of the
     * list.
     */
    private void initChapterList() {
        // fall back to the table of contents when no chapters are stored
        if(chapters==null||chapters.size()==0){
            if(chapters==null){
                chapters=new ArrayList<Mp3ChapterInfo>();
            }
            for(TOCTree tree:outlineItems){
                // Each fallback entry uses the entry's text as its name and its paragraph index as
                // its position; an entry without a reference keeps its row at position 0.
                chapters.add(new Mp3ChapterInfo(tree.getText(),tree.getReference()==null?0:tree.getReference().ParagraphIndex));
            }
        }
        // Resource id 0 is passed because getView inflates its own row layout and never uses
        // ArrayAdapter's default view.
        chapterListView.setAdapter(new ArrayAdapter<Mp3ChapterInfo>(
                getContext(), 0, chapters) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ChapterItemHolder o;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(
                            R.layout.reading_book_chapter_item, null);
                    o = new ChapterItemHolder();
                    o.titleView = (TextView) convertView
                            .findViewById(R.id.tvChapterTitle);
                    o.readingMarkIcon = (ImageView) convertView
                            .findViewById(R.id.ivReadingMark);
                    o.dotMarkIcon = (ImageView) convertView
                            .findViewById(R.id.imvDotMark);
                    // The holder kept in the tag lets recycled rows skip the findViewById lookups.
                    convertView.setTag(o);
                } else {
                    o = (ChapterItemHolder) convertView.getTag();
                }

                Mp3ChapterInfo chapter = getItem(position);
                o.titleView.setText(chapter.name);
                // The current chapter is matched by name, so chapters sharing currentTitle's text
                // all get the marker and the salmon colour.
                o.readingMarkIcon
                        .setVisibility(chapter.name.equals(currentTitle) ? View.VISIBLE
                                : View.GONE);
                if (chapter.name.equals(currentTitle)) {
                    o.titleView.setTextColor(reader.getResources().getColor(R.color.salmon));
                } else {
                    o.titleView
                            .setTextColor(getContext().getResources()
                                    .getColor(
                                            R.color.reading_catalog_font_color));
                }

                if (chapter.hasDuration()) {
                    File file =  new File(imageDir
                            + StringUtils.padLeft(position, 3));
                }
                return convertView;
            }

            class ChapterItemHolder {
                TextView titleView;
                ImageView readingMarkIcon;
                ImageView dotMarkIcon;
            }
        });

        // For a path in reader.c().i ending in ".txt", it scans from the last row backwards for
        // the last chapter whose position is at most reader.c().u; positions 0, 120 and 400 with u
        // 250 give sel 1. Otherwise sel is the row equal to reader.c().t, or 0 when t is out of
        // range.
        int sel = 0;
        if (StringUtils.endsWith(reader.c().i, ".txt")) { // txt
            for (int i = chapters.size() - 1; i > -1; i--) {
                if (chapters.get(i).position <= reader.c().u) {
                    sel = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < chapters.size(); i++) {
                if (reader.c().t == i) {
                    sel = i;
                    break;
                }
            }
        }
        // Scrolls to two rows above the chosen one, so sel 10 gives setSelection(8); for sel 0 to
        // 2 the list stays at the top.
        if (sel > 2) {
            chapterListView.setSelection(sel - 2);
        }
    }

    private void initBookmarkView() {
        // Loaded only once, while the field is still null.
        if (bookmarks == null) {
            bookmarks = BookRepository.getInstance()
                    .getBookmarks(reader.c().g);
        }
        bookmarkListView = (ListView) findViewById(R.id.bookmarkListView);
        bookmarkMenuText = (TextView) findViewById(R.id.bookmarkTextMenu);
        bookmarkMenu = (LinearLayout) findViewById(R.id.bookmarkLinMenu);
        bookmarkMenuIcon = (ImageView) findViewById(R.id.bookmarkImgMenu);
        bookmarkMenu.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {
                if (!bookmarkListView.isShown()) {

                    if (bookInfoBar.isShown()) {
                        bookInfoBar.setVisibility(View.GONE);
                    }
                    chapterListView.setVisibility(View.GONE);
                    chapterMenuText.setTextColor(Color.GRAY);
                    bookmarkMenuText.setTextColor(reader.getResources().getColor(R.color.chocolate));
                    chapterMenuIcon.setBackgroundResource(R.drawable.conect_normal);
                    bookmarkMenuIcon.setBackgroundResource(R.drawable.bookmark_click);
                    // With no bookmarks, the bookmark list stays hidden and the style 1 panel is
                    // shown instead.
                    if (bookmarks.size() == 0) {
                        showEmptyView(1);
                    } else {
                        if (noDataLayout.isShown()) {
                            noDataLayout.setVisibility(View.GONE);
                        }
                        bookmarkListView.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
        // With no bookmarks, no adapter or item listeners are attached, but the tab listener above
        // is already set and shows the empty panel.
        if (bookmarks.size() == 0) {
            return;
        }

        // Wraps the bookmarks list itself, so removals in the delete handler appear after
        // notifyDataSetChanged.
        bookmarkListView.setAdapter(new ArrayAdapter<Bookmark>(getContext(), 0, bookmarks) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                BookmarkItemHolder o;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.reading_bookmark_item, null);
                    o = new BookmarkItemHolder();
                    o.titleView = (TextView) convertView.findViewById(R.id.bookmarkTitle);
                    o.percentageView = (TextView) convertView.findViewById(R.id.bookmarkPercentage);
                    o.timestampView = (TextView) convertView.findViewById(R.id.bookmarkTimestamp);
                    convertView.setTag(o);
                } else {
                    o = (BookmarkItemHolder) convertView.getTag();
                }

                Bookmark bookmark = getItem(position);
                o.titleView.setText(bookmark.title);
                // A percentage of 42 is shown as "42%".
                o.percentageView.setText(bookmark.percentage + "%");
                o.timestampView.setText(StringUtils.formatTime(bookmark.timestamp));

                return convertView;
            }

            class BookmarkItemHolder {
                TextView titleView;
                TextView percentageView;
                TextView timestampView;
            }
        });

        bookmarkListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The bookmark object is captured at long-press time, so the delete callback
                // removes that object by identity rather than by position.
                final Bookmark bookmark = bookmarks.get(position);
                final CommonAlertDialog dialog = new CommonAlertDialog(reader, "删除书签", "是否确认删除书签："
                        + bookmark.title);

                dialog.setPositiveButton("确认删除", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Deletes from storage first, then from the list the ArrayAdapter shares,
                        // and tells the adapter; the last one gone shows the empty panel.
                        BookRepository.getInstance().deleteBookmark(bookmark);
                        bookmarks.remove(bookmark);
                        ((ArrayAdapter<?>) bookmarkListView.getAdapter()).notifyDataSetChanged();
                        if (bookmarks.size() == 0) {
                            showEmptyView(1);
                        }
                        dialog.cancel();
                    }
                });

                dialog.setNegativeButton("取消返回", null);
                dialog.show();

                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });
        bookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // paragraphIndex is narrowed to int before the call, and the dialog closes right
                // after.
                reader.a((int) bookmarks.get(position).paragraphIndex, bookmarks.get(position).elementIndex, bookmarks.get(position).charIndex);
                cancel();
            }
        });
    }
}
