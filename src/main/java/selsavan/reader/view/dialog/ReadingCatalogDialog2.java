/*
 * Builds a full-screen catalog for the open document with two tabs, a chapter list and a bookmark
 * list, plus an empty-state panel and a book-info bar that the tabs show and hide. The constructor
 * loads data and wires views in a fixed order. The tab listeners reach into each other's views,
 * all of which are in place by the time show() simulates a tap on the chapter tab. Chapters come
 * from the repository or, failing that, from the PDF outline, and the chapter at the reader's
 * current page is highlighted. Tapping a chapter or a bookmark asks the activity to jump to its
 * page and closes the dialog.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsavan.mupdf.LYMuPDFActivity;
import com.selsavan.mupdf.LYOutlineActivityData;
import com.selsavan.mupdf.LYOutlineItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.db.BookRepository;
import selsavan.reader.entity.AudioProgress;
import selsavan.reader.entity.Bookmark;
import selsavan.reader.net2.NetService;
import selsavan.reader.util.StoragePaths;
import selsavan.reader.util.StringUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * 类介绍：目录列表界面类
 */
public class ReadingCatalogDialog2 extends BaseDialog {
    boolean initialized;
    
    /**
     * Shown by the retry link only when the book case has a non-empty bookInfo; both tab handlers
     * hide it.
     */
    LinearLayout bookInfoBar;          //无介质信息表框
    ImageView bookInfoImage;           //无介质信息图片框
    
    //核心组件
    private ListView chapterList;                 //目录列表视图
    private TextView chapterMenuText;             //目录文字标签显示
    private LinearLayout chapterMenu,emptyLayout; //目录视图区域组件，空白视图
    private ImageView chapterMenuIcon,emptyImage; //目录列表图标，空视图的图标显示

    private ListView bookmarkList;                //书签列表显示
    //核心组件
    private TextView bookmarkMenuText;            //书签文字标签显示
    private LinearLayout bookmarkMenu;            //书签视图区域组件
    private ImageView bookmarkIcon;               //书签列表图标
    private TextView emptyText1,emptyText2,emptyText3;//空视图的文字显示

    
    private NetService dataManager = null;  //数据管理器
    private HttpGet httpGet = null;            //http-get句柄
    private HttpPost httpPost = null;          //http-post句柄
    
    private int bookIndex;
    private String bookFolder;      //书籍文件夹
    /**
     * Read from the shared LYOutlineActivityData when the dialog is built; only used when the
     * repository returns no chapters.
     */
    LYOutlineItem[] outlineItems;
    
    private List<AudioProgress> chapters;
    private List<Bookmark> bookmarks;
    
    private LYMuPDFActivity activity;
    
    /**
     * Set while outline items are scanned; once true, the fallback scan in initChapterList is
     * skipped.
     */
    private boolean currentFound;
    /**
     * Row the chapter adapter draws highlighted. It stays 0 when no rule sets it, and it can
     * become -1, which highlights no row.
     */
    private int currentChapterIndex;
    /**
     * currentPage selects the highlighted chapter, and pageCount is the denominator shown on every
     * bookmark row.
     */
    private int currentPage;
    private int pageCount;
    
    
    //初始化
    public ReadingCatalogDialog2(LYMuPDFActivity context, int bookIndex, int currentPage, int pageCount) {
        super(context);
        
        this.bookIndex = bookIndex;
        this.activity = context;
        this.currentPage = currentPage;
        this.pageCount = pageCount;
        
        contentView = getLayoutInflater().inflate(R.layout.reading_book_chapter, null); 
        setSizeByScreenRatio(1.0f, 1.0f);

        this.bookFolder = StoragePaths.getLoadImageSubDirPath(this.bookIndex);      //获取书籍文件夹
        
        this.outlineItems = LYOutlineActivityData.get().items;
        
        //变量初始化
        this.initState();
        // initState has already fetched bookInfoBar, which every click listener set up below
        // toggles. The empty-state views come last because they are only touched from click
        // handlers, never during construction.
        this.initChapterView();
        this.initBookmarkView();
        this.initEmptyView();
    }
    
    @Override
    public void show() {
        super.show();
        
        // Simulates a tap on the chapter tab so each showing opens on the chapter list; the
        // handler does nothing if that list is already visible.
        this.chapterMenu.performClick();
    }
    
    private void initEmptyView(){
        this.emptyLayout = (LinearLayout) findViewById(R.id.haveNothing);
        this.emptyImage = (ImageView) findViewById(R.id.haveNothingImg);
        this.emptyText1 = (TextView) findViewById(R.id.haveNothingTxt1);
        this.emptyText2 = (TextView) findViewById(R.id.haveNothingTxt2);
        this.emptyText3 = (TextView) findViewById(R.id.haveNothingTxt3);
        // Html.fromHtml renders the retry text underlined so it reads as a link.
        this.emptyText3.setText(Html.fromHtml("<u>再试试看</u>"));
        this.emptyText3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(emptyLayout.isShown()){
                    emptyLayout.setVisibility(View.GONE);
                }
                // A non-empty bookInfo reveals the info bar and stops here; otherwise the bar is
                // hidden and the no-info empty state takes its place.
                String ln = activity.getBookCase().bookInfo;
                
                if(ln != null && !ln.equals("")){
                    bookInfoBar.setVisibility(View.VISIBLE);
                    return;
                }
                if(bookInfoBar.isShown()){
                    bookInfoBar.setVisibility(View.GONE);
                }
                
                showEmptyView(2);
            }
            
        });
    }
    
    /**
     * 显示无结果提示视图.
     *
     * <Pre>
     * 1提示无书签，2提示无书籍信息
     *
     * <Pre/>
     * @param flag 1提示无书签，2提示无书籍信息
     */
    private void showEmptyView(int flag){
        // Any flag other than 1 gives the no-info state, not only 2.
        if(flag==1){
            this.emptyImage.setImageResource(R.drawable.not_have_mark);
            this.emptyText1.setVisibility(View.VISIBLE);
            this.emptyText2.setVisibility(View.GONE);
            this.emptyText3.setVisibility(View.GONE);
        } else {
            this.emptyImage.setImageResource(R.drawable.not_have_info);
            this.emptyText1.setVisibility(View.GONE);
            this.emptyText2.setVisibility(View.VISIBLE);
            this.emptyText3.setVisibility(View.VISIBLE);
        }        
        
        this.emptyLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * 初始化状态.
     *
     * <Pre>
     * 数据管理器句柄, http-get句柄, http-post句柄
     * 信息栏组件
     * <Pre/>
     */
    private void initState(){
        this.initialized = false;
        
        //各个变量对象初始化
        this.dataManager = NetService.getInstance();
         
        this.httpGet = new HttpGet();
        this.httpPost = new HttpPost();
        
        // Fetched here, before the tab views are wired, because their click handlers show and hide
        // it.
        this.bookInfoBar = (LinearLayout) findViewById(R.id.bookInfoViewBar_reading);
    }
    
    /**
     * 介绍：初始化目录列表
     * 
     */
    private void initChapterView(){
        //核心视图初始化
        this.chapterList = (ListView) findViewById(R.id.chapterListView);
        this.chapterMenuText = (TextView) findViewById(R.id.chapterTextMenu);
        this.chapterMenu = (LinearLayout) findViewById(R.id.chapterLinMenu);
        this.chapterMenuIcon = (ImageView) findViewById(R.id.chapterImgMenu);
        
        this.chapterMenu.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor") 
            @Override
            public void onClick(View v) {
                // Only switches when the chapter list is hidden, so repeated taps on the active
                // tab change nothing.
                if(!chapterList.isShown()){
                    //目录视图未显示，开启目录视图
                    if(bookInfoBar.isShown())
                        bookInfoBar.setVisibility(View.GONE);
                    if(emptyLayout.isShown()){
                        //若视图为空视图则隐藏
                        emptyLayout.setVisibility(View.GONE);
                    }
                    
                    bookmarkList.setVisibility(View.GONE);
                    
                    //各个组件的显示调整
                    chapterMenuText.setTextColor(activity.getResources().getColor(R.color.chocolate));
                    bookmarkMenuText.setTextColor(Color.GRAY);
                    chapterMenuIcon.setBackgroundResource(R.drawable.conect_click);
                    bookmarkIcon.setBackgroundResource(R.drawable.bookmark_normal);
                    

                    chapterList.setVisibility(View.VISIBLE);
                }
            }
        });
        
        //每一行点击事件
        this.chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The stored position is cast to int for gotoPage, and cancel then closes the
                // dialog.
                activity.gotoPage((int) chapters.get(position).position);
                
                cancel();
            }
        });
        
        // Repository chapters for the book take precedence; initChapterList falls back to the
        // outline only when this is null or empty.
        this.chapters = BookRepository.getInstance().getChapters(activity.getBookCase().bookId);
        initChapterList();
    }
    
    /**
     * 初始化目录视图列表.
     *
     * <Pre>
     * 数据源判断
     * 初始化列表适配器, 应用外观
     * <Pre/>
     */
    private void initChapterList(){
        // Outline items become chapters only if the repository gave none. While they are appended,
        // the current chapter is the first entry whose page equals currentPage, or the entry
        // before the first one past it. Example: pages 0, 5, 12 with currentPage 7 stop at i=2 and
        // pick index 1; a currentPage below the first entry's page yields -1.
        if((chapters==null || chapters.size() == 0) && outlineItems != null && outlineItems.length > 0) {
            if(chapters==null) {
                chapters = new ArrayList<AudioProgress>();
            }
            for(int i=0;i<outlineItems.length;i++) {
                LYOutlineItem outline = outlineItems[i];
                this.chapters.add(new AudioProgress(outline.title, outline.page));
                
                if(!currentFound) {
                    if(outline.page==this.currentPage) {
                        currentFound = true;
                        currentChapterIndex = i;
                    } else if(this.currentPage < outline.page) {
                        currentFound = true;
                        currentChapterIndex = i-1;
                    }
                }
            }
        }
        // stored chapters, or a page past the last outline entry: the last chapter starting at or
        // before the current page
        if(!currentFound && chapters != null) {
            // The loop keeps overwriting, so the result is the last index whose position is at
            // most currentPage. With pages 0, 5, 12 and currentPage 20 it ends at 2; if no entry
            // qualifies, the index stays 0.
            for(int i=0;i<chapters.size();i++) {
                if(chapters.get(i).position <= this.currentPage) {
                    currentChapterIndex = i;
                }
            }
        }

        // Resource id 0 is passed because getView inflates each row itself instead of leaving it
        // to ArrayAdapter.
        ListAdapter adapter = new ArrayAdapter<AudioProgress>(getContext(), 0, chapters){

            @Override
            public View getView(final int position, View view, ViewGroup viewGroup) {
                class ChapterViewHolder {
                    TextView chapterTitle;
                    ImageView readingMark;
                    ImageView dotMark;
                }

                ChapterViewHolder holder;

                // Recycled rows carry their holder in the tag, so the view lookups happen only
                // when a row is first inflated.
                if(view == null) {
                    view = getLayoutInflater().inflate(R.layout.reading_book_chapter_item, null);
                    holder = new ChapterViewHolder();
                    holder.chapterTitle = (TextView) view.findViewById(R.id.tvChapterTitle);
                    holder.readingMark = (ImageView) view.findViewById(R.id.ivReadingMark);
                    holder.dotMark = (ImageView) view.findViewById(R.id.imvDotMark);
                    view.setTag(holder);
                } else {
                    holder = (ChapterViewHolder) view.getTag();
                }
                AudioProgress chapterItem = getItem(position);
                holder.chapterTitle.setText(chapterItem.name);
                // Both the mark and the title colour are set on every call, so a recycled row that
                // was once current is reset to the normal look.
                holder.readingMark.setVisibility(position == currentChapterIndex ? View.VISIBLE : View.GONE);


                if(position == currentChapterIndex){
                    holder.chapterTitle.setTextColor(activity.getResources().getColor(R.color.salmon));
                }
                else{
                    holder.chapterTitle.setTextColor(getContext().getResources().getColor(R.color.reading_catalog_font_color));
                }
                if(chapterItem.hasDuration()){
                    new File(bookFolder + StringUtils.padLeft(position, 3));
                }
                return view;
            }
        };
        
        this.chapterList.setAdapter(adapter);
        
        //将列表定位到当前章节附近
        int currentChapterId = 0;
        // For .txt books the loop scans backward for the last chapter starting at or before
        // readPosition; for other books the stored chapterIndex is used if it names an existing
        // row, otherwise 0.
        if(StringUtils.endsWith(activity.getBookCase().filePath, ".txt")){
            for(int i = chapters.size()-1;i>-1;i--){
                AudioProgress progress = chapters.get(i);
                if(progress.position <= activity.getBookCase().readPosition){
                    currentChapterId = i;
                    break;
                }
            }
        }
        else{
            for(int i=0;i<chapters.size();i++) {
                if(activity.getBookCase().chapterIndex==i) {
                     currentChapterId = i;
                     break;
                }
            }
        }
        
        // Scrolls so the current chapter sits two rows below the top, e.g. id 10 selects row 8; at
        // 2 or less the list stays at its top, where the row is already visible.
        if(currentChapterId>2) {
            this.chapterList.setSelection(currentChapterId-2);
        }
    }
    
    /**
     * 介绍：初始化书签列表
     * 
     */
    private void initBookmarkView(){
        // Loaded once; the same list backs the adapter and is edited in place when a bookmark is
        // deleted.
        if(bookmarks==null) {
            bookmarks = BookRepository.getInstance().getBookmarks(activity.getBookCase().bookId);
        }
        
        this.bookmarkList = (ListView) findViewById(R.id.bookmarkListView);
        this.bookmarkMenuText = (TextView) findViewById(R.id.bookmarkTextMenu);
        this.bookmarkMenu = (LinearLayout) findViewById(R.id.bookmarkLinMenu);
        this.bookmarkIcon = (ImageView) findViewById(R.id.bookmarkImgMenu);
        this.bookmarkMenu.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("ResourceAsColor") 
            @Override
            public void onClick(View v) {
                if(!bookmarkList.isShown()){
                    //书签视图未显示
                    if(bookInfoBar.isShown())  //若信息栏显示则隐藏
                        bookInfoBar.setVisibility(View.GONE);
                    //隐藏目录视图
                    chapterList.setVisibility(View.GONE);
                    //各个组件显示信息调整
                    chapterMenuText.setTextColor(Color.GRAY);
                    bookmarkMenuText.setTextColor(activity.getResources().getColor(R.color.chocolate));
                    chapterMenuIcon.setBackgroundResource(R.drawable.conect_normal);
                    bookmarkIcon.setBackgroundResource(R.drawable.bookmark_click);

                    // With no bookmarks the bookmark list stays hidden and the no-bookmark empty
                    // state is shown instead.
                    if(bookmarks.size() == 0){
                        //若没有书签内容则提示用户添加书签
                        showEmptyView(1);
                    }
                    else{
                        if(emptyLayout.isShown()){
                            //若视图为空视图则隐藏
                            emptyLayout.setVisibility(View.GONE);
                        }
                        bookmarkList.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        
        // The adapter and the item listeners are created only if bookmarks existed when the dialog
        // was built.
        if(bookmarks.size() != 0){
            //书签列表不空
            ListAdapter adapter = new ArrayAdapter<Bookmark>(getContext(), 0, bookmarks){

                @Override
                public View getView(final int position, View view, ViewGroup viewGroup) {
                    class BookmarkViewHolder {
                        TextView title;
                        TextView percentage;
                        TextView timestamp;
                    }

                    BookmarkViewHolder holder;

                    if(view == null) {
                        view = getLayoutInflater().inflate(R.layout.reading_bookmark_item, null);
                        holder = new BookmarkViewHolder();
                        holder.title = (TextView) view.findViewById(R.id.bookmarkTitle);
                        holder.percentage = (TextView) view.findViewById(R.id.bookmarkPercentage);
                        holder.timestamp = (TextView) view.findViewById(R.id.bookmarkTimestamp);
                        view.setTag(holder);
                    } else {
                        holder = (BookmarkViewHolder) view.getTag();
                    }
                    Bookmark bookmark = getItem(position);
                    holder.title.setText(bookmark.title);
                    // Pages are stored zero-based and shown one-based: pageIndex 4 in a 120-page
                    // book reads "5/120".
                    holder.percentage.setText((bookmark.pageIndex+1)+"/"+pageCount);
                    holder.timestamp.setText(StringUtils.formatTime(bookmark.timestamp));

                    return view;
                }

            };

            this.bookmarkList.setAdapter(adapter);
            
            this.bookmarkList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
                
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The bookmark object is captured, so the confirm handler removes that exact
                    // entry even if the positions shift before it runs.
                    final Bookmark bookmark = bookmarks.get(position);
                    final CommonAlertDialog dialog = new CommonAlertDialog(activity, "删除书签", "是否确认删除书签：" + bookmark.title);
                    dialog.setPositiveButton("确认删除", new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            // Deletes from storage first, then from the adapter's backing list,
                            // then refreshes the visible rows.
                            BookRepository.getInstance().deleteBookmark(bookmark);
                            bookmarks.remove(bookmark);
                            ((ArrayAdapter<?>) bookmarkList.getAdapter()).notifyDataSetChanged();
                            dialog.cancel();
                        }
                    });
                    dialog.setNegativeButton("取消返回", null);
                    dialog.show();
                    // Returning true consumes the long press so the item click listener does not
                    // also fire.
                    return true;
                }
            });
            
            bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    activity.gotoPage((int)bookmarks.get(position).pageIndex);
                    
                    cancel();
                }
            });
        }
    }
   
}
