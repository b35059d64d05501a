/*
 * Shows a locally stored book full screen and turns touch, key and battery events into reading
 * actions. onCreate looks the book up by the intent action and marks it as being read. It then
 * builds an EPUB or TXT page loader on the application's task runner. Message 1 to the handler
 * then sets the layout, animations, status bar and ReadingBoard on the main thread. Until then
 * readingBoard, toolbarController and the status bar views are null, and the touch and key
 * handlers check for this. onPause saves the reading position, and finishing closes the document.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.R;
import selsavan.reader.db.BookRepository;
import selsavan.reader.download.AbstractPageLoader;
import selsavan.reader.download.DownloadManager2;
import selsavan.reader.download.EpubPageLoader;
import selsavan.reader.download.TxtPageLoader;
import selsavan.reader.download.DownloadInfo;
import selsavan.reader.download.DownloadManager;
import selsavan.reader.download.DownloadService;
import selsavan.reader.entity.AudioProgress;
import selsavan.reader.entity.BookcaseItem;
import selsavan.reader.entity.Prefs;
import selsavan.reader.handler.MotionPointerExtractor;
import selsavan.reader.handler.PointerExtractor;
import selsavan.reader.net2.NetService;
import selsavan.reader.util.CryptoUtil;
import selsavan.reader.util.FileHelper;
import selsavan.reader.util.StringUtils;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.util.ViewAnimator;
import selsavan.reader.util.WindowUtils;
import selsavan.reader.view.BatteryView;
import selsavan.reader.view.CommonLoadingView;
import selsavan.reader.view.ReadingBoard;
import selsavan.reader.view.ReadingMenu2;
import selsavan.reader.view.TitleView;
import selsavan.reader.view.dialog.CommonAlertDialog;
import selsavan.reader.view.dialog.ReadingCatalogDialog3;

/**
 * Annotation turns off lint warnings for framework calls newer than the minimum API level.
 */
@SuppressLint("NewApi")
public class MbookReaderActivity extends BaseActivity {

	public MbookReaderApplication app;
	/**
	 * Shared reader preferences; this activity writes guideMode and brightness back into it.
	 */
	public Prefs.ReaderPrefs settings;
	private TitleView titleView;
	/**
	 * The book being read, set by openBook; its bookId is used as the file path and its extension
	 * picks the page loader.
	 */
	protected BookcaseItem book;
	protected NetService readerStore;

	//<editor-fold desc="View div">
	/** Slide animations */
	protected Animation slideLeftInAnim;
	protected Animation slideLeftOutAnim;

	/** Fade in/out animations */
	protected Animation fadeInAnim;
	protected Animation fadeOutAnim;

	protected View statusBar;

	//</editor-fold>

	//<editor-fold desc="Reading board">

	/** The text board to hold reading contents rendered */
	protected ReadingBoard readingBoard;
	/**
	 * Written by the background task in openBook and read by the handler when message 1 arrives;
	 * stays null when the extension is neither .epub nor .txt.
	 */
	private AbstractPageLoader document;
	/**
	 * Created in initReadingBoard, so a null value means the book is not laid out yet.
	 */
	private ReadingMenu2 toolbarController;
	private ReadingCatalogDialog3 catalogDialog;
	protected PointerExtractor touchTracker;
	private DownloadManager downloadManager;
	/**
	 * Download record looked up by book.publisher; its read state and reading progress are updated
	 * in openBook and onPause.
	 */
	private DownloadInfo downloadInfo;
	private Context context;
	//</editor-fold>

	//<editor-fold desc="State fields">
	private String action;
	/**
	 * Created together with readingBoard, so the readingBoard null check in onTouchEvent also
	 * guards this field.
	 */
	private GestureDetector gestureDetector;
	//</editor-fold>

	//<editor-fold desc="Child views">

	/** panel showing the chapter list of this book */
	protected DownloadManager2 chapterDownloader;

	//</editor-fold>

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WindowUtils.enterFullscreen(this);
		app = (MbookReaderApplication)getApplicationContext() ;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setBackgroundDrawableResource(R.drawable.reading_bg_load);
		settings = app.getReaderPrefs();

		// After this, guideMode is true if either it or readingGuideShown was true.
		if (!settings.guideMode)
			settings.guideMode = settings.readingGuideShown;
		// setRequestedOrientation is only called when the stored value is 0, which Android reads
		// as landscape; other values leave the orientation alone.
		if (settings.screenOrientation == 0)
			setRequestedOrientation(settings.screenOrientation);

		// The intent action string is used as the book number for the repository lookup in
		// openBook.
		action = getIntent().getAction();
		context = this;
		downloadManager = DownloadService.getDownloadManager(context);

		// openBook only starts the loading; the reading layout appears later, when the handler
		// gets message 1.
		openBook(action);
		touchTracker = new MotionPointerExtractor();
	}

	/**
	 * The lookup and the file check run on the calling thread, and the text is decoded and the
	 * loader built on the task runner. A missing book, or an unreadable file when rating is 0,
	 * throws FileNotFoundException, and its message is shown in the exit dialog.
	 */
	private void openBook(String action) {
		try {
			book = BookRepository.getInstance().getBookcaseByBookNo(action);
			if (book == null)
				throw new FileNotFoundException("温馨提示：书籍不存在！");
			if (book.rating == 0 && !new File(book.bookId).canRead())
				throw new FileNotFoundException("温馨提示：书籍文件不存在！");

			BookRepository.getInstance().updateReadState(book, 1);

			//更改阅读状态
			downloadInfo = downloadManager.getDownloadInfoByBookNo(String.valueOf(book.publisher));
			// A failure to update the download record, including a null record, is only printed
			// and does not stop the opening.
			try{
				downloadInfo.setReadState(1);
				downloadManager.updateDownload(downloadInfo,"readState");
			}catch(Exception e){
				e.printStackTrace();
			}

			//加载文本内容
			app.getTaskRunner().post(new Runnable(){
                @Override
                public void run() {
                    try {
                        boolean flag = true;

                        // Only .txt books with a non-empty remark go through this step; remark is
                        // replaced with its decrypted form before it is used.
                        if (StringUtils.endsWith(book.bookId, ".txt")
                                && book.remark != null
                                && !book.remark.equals("")) {

                            book.remark = CryptoUtil.decrypt(book.remark,
                                    "1F7UxlZOoz9HZyud2mr8Dw==");
                            // verify the book file against the decrypted remark
                            if (!FileHelper.saveDecodedText(book.bookId, book.remark))
                                flag = false;
                        }

                        // flag stays true unless FileHelper.saveDecodedText reports failure, in
                        // which case the exit dialog is shown and no loader is built.
                        if (flag) {
                            document = createDocument();
                            handler.sendEmptyMessage(1);
                        } else {
                            showExitDialog("内容加载异常，无法进入阅读");
                        }
                    }catch (Exception e){
						e.printStackTrace();
					}
                }
            });
			readerStore = NetService.getInstance();

		} catch (IOException e) {
			showExitDialog(e.getMessage());
			return;
		} catch (Exception e) {
			showExitDialog("程序出现未知错误，无法进入阅读");
			Log.e("MbookReaderActivity", e.getMessage(), e);
			return;
		}

		if (book.rating == 4) {
		}
	}

	/**
	 * Must run after setContentView(R.layout.reading_board), because it looks the board up by id;
	 * the handler calls it in that order.
	 */
	protected void initReadingBoard(AbstractPageLoader pageLoader)
	{
		readingBoard = (ReadingBoard)findViewById(R.id.readingBoard);
		// The board is drawn with a software layer instead of hardware acceleration.
		readingBoard.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		readingBoard.setDocument(pageLoader);
		gestureDetector = new GestureDetector(new GestureListener());

		toolbarController = new ReadingMenu2(this);

		// Sets an absolute brightness from the saved setting, so later relative changes from
		// onScroll start from a value in 0.01 to 1.0.
		adjustBrightness(settings.brightness, false);
	}

	/**
	 * Picks the loader by file extension; any other extension returns null, and the handler then
	 * skips the layout.
	 */
	public AbstractPageLoader createDocument() throws IOException
	{
		AbstractPageLoader doc = null;
		if (StringUtils.endsWith(book.bookId, ".epub"))
			doc = new EpubPageLoader(book, settings.lineSpacing, settings.paragraphSpacing);
		else if (StringUtils.endsWith(book.bookId, ".txt"))
			doc = new TxtPageLoader(book, settings.lineSpacing, settings.paragraphSpacing);
		return doc;
	}

	public BookcaseItem getBook()
	{
		return book;
	}

	/**
	 * The switch runs only when the gesture detector did not handle the event, for example a
	 * release after a slow drag that is neither a tap nor a fling. Before the board exists every
	 * event is reported as consumed.
	 */
	@Override public boolean onTouchEvent(MotionEvent ev)
	{
		boolean consume = true;
		if (readingBoard != null && !gestureDetector.onTouchEvent(ev)) {
			switch (ev.getAction())
			{
				case MotionEvent.ACTION_UP:
					// In this mode a settled drag ends with zero velocity; otherwise a release
					// resumes an auto scroll that onDown paused.
					if (settings.lockScreenBright && readingBoard.isSettled())
						readingBoard.endDrag(0f);
					else if (readingBoard.isAutoScrollPaused())
						readingBoard.resumeAutoScroll();
					break;
				default:
					consume = false;
					break;
			}
		}
		return consume;
	}

	/**
	 * Back works in steps: close a sub menu or the menu, stop auto scrolling, leave guide mode,
	 * and only then leave the reader. Menu stops auto scrolling or toggles the toolbar.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean consume = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// a visible menu first closes its open sub menu, otherwise the menu is toggled
				if (toolbarController != null && toolbarController.isMenuVisible()) {
					if (toolbarController.hideSubMenu())
						break;
					toggleToolbar();
					break;
				}
				// if auto scroll is not stopped, the first back touch will stop it.
				if (readingBoard != null && readingBoard.isAutoScrolling()) {
					readingBoard.toggleAutoScroll();
					break;
				}
				// if the flag is set, the first back touch clears it and refreshes the page
				if (readingBoard != null && settings.guideMode) {
					settings.guideMode = false;
					readingBoard.refreshPage(false);
					break;
				}
				// otherwise, the back touch will close this activity
				app.setPreference("directlyReaderBookId", 0);
				finish();
				break;
			case KeyEvent.KEYCODE_MENU:
				// no menu before the book is laid out (initReadingBoard)
				if (toolbarController == null)
					break;
				// readingBoard is never null here, because initReadingBoard creates it together
				// with toolbarController.
				if (readingBoard.isAutoScrolling()) {
					readingBoard.toggleAutoScroll();
					break;
				}
				toggleToolbar();
				break;
			default:
				consume = super.onKeyDown(keyCode, event);
				break;
		}
		return consume;
	}

	/**
	 * hide/show the toolbar
	 */
	public void toggleToolbar()
	{
		// When the menu is visible but a sub menu is still open, neither branch runs and nothing
		// changes.
		if (!toolbarController.isMenuVisible()) {
			ViewAnimator.animate(statusBar, fadeOutAnim, View.GONE);
			ViewAnimator.animate(toolbarController.getMenuView(), fadeInAnim, View.VISIBLE);
			ViewAnimator.animate(titleView, fadeInAnim, View.VISIBLE);
		} else if (toolbarController.isNoSubMenuOpen()) {
			ViewAnimator.animate(toolbarController.getMenuView(), fadeOutAnim, View.GONE);
			ViewAnimator.animate(statusBar, fadeInAnim, View.VISIBLE);
			ViewAnimator.animate(titleView, fadeOutAnim, View.GONE);
		}
	}

	/**
	 * Opens the catalog dialog only when the book has progress and the board is not at the
	 * document start, and never while a catalog dialog is already showing; it always returns true.
	 */
	public boolean showBookInfo()
	{
		if (book.hasProgress() && !readingBoard.isAtDocumentStart()) {
			if (catalogDialog == null || !catalogDialog.isShowing()) {
				catalogDialog = new ReadingCatalogDialog3(this, book.category, true);
				catalogDialog.show();
			}
		}
		return true;
	}

	public void refreshChapters()
	{
		chapterDownloader.pause();
	}

	/**
	 * Updates the list of chapters of this book.
	 *
	 * @param chapterList The list of chapters of this book
	 */
	public void setChapters(List<AudioProgress> chapterList)
	{
	 	// update the chapter list of the document
		readingBoard.setChapterList(chapterList);
		// Passes the board's own chapter list to the downloader, not the list that was given, so
		// the downloader uses the document's view of the chapters.
		chapterDownloader.initStates(readingBoard.getDocChapterList());
	}

	public void seekTo(long progress, int chapterIndex)
	{
		readingBoard.seekToPosition(progress, chapterIndex);
	}

	public ReadingBoard getReadingBoard()
	{
		return readingBoard;
	}

	public ReadingMenu2 getToolbarController()
	{
		return toolbarController;
	}

	//<editor-fold desc="Class members">

	private int textColor;
	private ProgressDialog progressDialog;

	/**
	 * Needs the reading_board layout to be set, and must run before updateStatusBar or
	 * applyTextColor, which use the views it finds.
	 */
	private void initStatusBar()
	{
		statusBar = findViewById(R.id.statusBar);
		currentTimeView = (TextView)statusBar.findViewById(R.id.currentTime);
		batteryView = (BatteryView)statusBar.findViewById(R.id.batteryLevel);
		chapterTitleView = (TextView)statusBar.findViewById(R.id.chapterTitle);
		progressView = (TextView)statusBar.findViewById(R.id.progressInPercentage);

		titleView = (TitleView)findViewById(R.id.reading_board_list_title);
		titleView.setTitleName(getBook().title);
	}

	/**
     * show current time, percentage of this reading, and the chapter being read
     *
     * @param chapterTitle
     *            the title of the chapter being read
     * @param progress
     *            the reading progress in percent.
     */
	public void updateStatusBar(String chapterTitle, float progress)
	{
        currentTimeView.setText(StringUtils.timeFormat.format(new Date()));

        // The chapter title is only set again when it changes, while the time and percentage are
        // refreshed on every call.
        if (!chapterTitleView.getText().equals(chapterTitle))
            chapterTitleView.setText(chapterTitle);
        progressView.setText(StringUtils.PERCENT_FORMAT.format(progress) + "%");
    }

	/**
	 * apply the color of font to the status bar texts with a fixed alpha.
	 *
	 * @param foreColor
	 *            color of font.
	 */
	public void applyTextColor(int foreColor) {
		// Skips the work when the color is unchanged. textColor starts at 0, so a first call with
		// 0 does nothing. Example: 0xFF336699 keeps its RGB 0x336699 and gets alpha 0x99, giving
		// 0x99336699, about 60% opaque.
		if (textColor != foreColor) {
			textColor = foreColor;

			foreColor &= 0xffffff;
			foreColor |= 0x99000000;
			currentTimeView.setTextColor(foreColor);
			chapterTitleView.setTextColor(foreColor);
			progressView.setTextColor(foreColor);
		}
	}

	/**
	 * With adjust, brightness is a change added to the window's current value; without it, an
	 * absolute value. Both are clamped to 0.01..1.0, for example 0.95 + 0.1 gives 1.0 and an
	 * absolute 0 gives 0.01. The result is saved to settings.
	 */
	public void adjustBrightness(float brightness, boolean adjust) {
		WindowManager.LayoutParams attr = getWindow().getAttributes();
		if (adjust) {
			if (attr.screenBrightness + brightness > 1.0f)
				attr.screenBrightness = 1.0f;
			else if (attr.screenBrightness + brightness < 0.01)
				attr.screenBrightness = 0.01f;
			else
				attr.screenBrightness += brightness;
		} else {
			if (brightness < 0.01)
				attr.screenBrightness = 0.01f;
			else if (brightness > 1.0f)
				attr.screenBrightness = 1.0f;
			else
				attr.screenBrightness = brightness;
		}
		getWindow().setAttributes(attr);
		settings.brightness = attr.screenBrightness;
	}

	/**
	 * Must run before toggleToolbar or the animation helpers, which pass these animations on.
	 */
	private void loadAnimations() {
		slideLeftInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
	}

	public void slideInLeftAnimation(View view) {
		startAnimation(view, slideLeftInAnim, View.VISIBLE);
	}

	public void slideOutLeftAnimation(View view) {
		startAnimation(view, slideLeftOutAnim, View.INVISIBLE);
	}

	public void fadeInAnimation(View view) {
		startAnimation(view, fadeInAnim, View.VISIBLE);
	}

	public void fadeOutAnimation(View view) {
		startAnimation(view, fadeOutAnim, View.INVISIBLE);
	}

	/**
	 * The visibility is set at once and the animation plays on top of it, so a fade out ends
	 * INVISIBLE, not GONE as in toggleToolbar.
	 */
	private void startAnimation(View view, Animation animation, int vibility) {
		view.setVisibility(vibility);
		view.setAnimation(animation);
		animation.start();
	}

	//</editor-fold>

	//<editor-fold desc="Status bar">

	@Override protected void onResume()
	{
		super.onResume();
		// Paired with unregisterReceiver in onPause, so the battery level is only tracked while
		// the activity is in the foreground.
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * Shows a non-dismissable progress dialog, tells listeners of "book_down_list" with type 2
	 * that reading ended, closes the document, and then finishes; onStop cancels the dialog.
	 */
	@Override
	public void finish() {

		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		progressDialog.setContentView(new CommonLoadingView(this, "正在退出阅读..."));
		progressDialog.setIndeterminate(false);

		Intent msg = new Intent();
		msg.setAction("book_down_list");
		msg.putExtra("type", "2");
		sendBroadcast(msg);

		if(readingBoard != null)
			readingBoard.closeDocument();

		app.onReaderExit();
		super.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(batteryReceiver);
		// Saving happens only after text has been drawn, so a pause before loading finishes writes
		// no position or statistics.
		if (readingBoard != null) {
	        // save the view state of current page to database prior to switching to
			// other activities.
	        if (readingBoard.hasDrawnText()) {
	            readingBoard.saveReadingPosition();
	            BookRepository.getInstance().persistReadingStatistics(book);

				//更新阅读进度
				downloadInfo = downloadManager.getDownloadInfoByBookNo(String.valueOf(book.publisher));
				try{
					// The download record stores book.pageStart as the reading progress; failures,
					// including a missing record, are only printed.
					downloadInfo.setReadingProgress(book.pageStart);
					downloadManager.updateDownload(downloadInfo, "readingProgress");
				}catch(Exception e){
					e.printStackTrace();
				}
	        }

			// Runs only when the activity is finishing, and sends the same "book_down_list"
			// broadcast with type 2 as finish().
			if (isFinishing()) {

				Intent msg = new Intent();
				msg.setAction("book_down_list");
				msg.putExtra("type", "2");
				sendBroadcast(msg);
				readingBoard.closeDocument();
				app.onReaderExit();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (chapterDownloader != null)
			chapterDownloader.cancel();

		// Dismisses the exit progress dialog that finish() shows.
		if (progressDialog != null)
			progressDialog.cancel();
	}

	/**
	 * The dialog cannot be cancelled, so the only way out is its button, which also finishes the
	 * activity.
	 */
	private void showExitDialog(String text) {
		final CommonAlertDialog dialog = new CommonAlertDialog(this, "退出", text);
		dialog.setCancelable(false);
		dialog.setPositiveButton("退出阅读", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				finish();
			}
		});

		dialog.show();
	}

	//</editor-fold>

	/**
	 * Gestures for this reading activity.
	 *
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Filled by touchTracker with two pointers: x and y of the first at 0 and 1, of the second
		 * at 2 and 3.
		 */
		private float[] pointerCoords = new float[4];

		private float totalDx;
		private float totalDy;
		/**
		 * Cleared after a horizontal two-finger swipe acts, so one gesture changes the chapter or
		 * page only once; onDown sets it again.
		 */
		private boolean tracking;
		private float startSpanX;
		private float startSpanY;

		@Override
		public boolean onDown(MotionEvent e)
		{
			//totalDx/Dy track the x/y offsets traveled of a gesture since its beginning. 
			totalDx = 0;
			totalDy = 0;
			startSpanX = 0;
			startSpanY = 0;
			tracking = true;
			// A press in the board's top shadow pauses auto scroll; onTouchEvent resumes it on a
			// release the detector did not handle.
			if (readingBoard.isInTopShadow((int)e.getY())) {
				readingBoard.pauseAutoScroll();
			}
			return true;
		}

		/*
		 * Toggle the menu on a tap in the middle of the screen, turn the page
		 * on a tap at the sides.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			float x = e.getX();
			float y = e.getY();
			if (toolbarController.isMenuVisible()) {
				if (!toolbarController.hideSubMenu())
					toggleToolbar();
			} 
			else if (readingBoard.isAutoScrolling()) {
				readingBoard.toggleAutoScroll();
			} 
			else {
				// The board is split into thirds with integer division. Example 1080x1920: w=360,
				// h=640. A tap at (500,300) is in the left column or top-middle cell, so
				// turnNextPage runs. A tap at (500,1500) is in the right column or bottom-middle
				// cell, so turnPrevPage runs. A tap at (500,900) toggles the toolbar.
				float w = readingBoard.getWidth() / 3;
				float h = readingBoard.getHeight() / 3;

				if (x < w || (x < w * 2 && y < h)) {
						if (!readingBoard.turnNextPage()) {
							 if (!readingBoard.isAtDocumentEnd()) {
								 ToastUtil.show(MbookReaderActivity.this, "到达第一页");
							 }
						}
				} else if (x > w * 2 || (x > w && y > h * 2)) {
						if (!readingBoard.turnPrevPage()) {
							ToastUtil.show(MbookReaderActivity.this, "到达最后一页");
						}
				} else
					toggleToolbar();
			}

			return true;
		}

		/*
		 * Two-finger swipes change the chapter or the color scheme; a one-finger
		 * vertical scroll adjusts the screen brightness, a horizontal one drags
		 * the page.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			if (toolbarController.isMenuVisible()) {
				toolbarController.hideSubMenu();
				toggleToolbar();
			}
			// While guideMode is set, scrolling only closes the menu; onFling handles the
			// gesture.
			if (!settings.guideMode) {
				if (readingBoard.isAutoScrolling()) {
					if (readingBoard.isAutoScrollPaused())
						readingBoard.scrollContentBy((int)-distanceY);
					else
						readingBoard.adjustAutoScrollSpeed(distanceY > 0 ? 3 : -3);
				} else {
					// Distances add up as absolute values from onDown, and moves below 5 px on
					// both axes are ignored as jitter.
					totalDx += Math.abs(distanceX);
					totalDy += Math.abs(distanceY);
					if (totalDx < 5 && totalDy < 5)
						return true;
					float spanX = 0, spanY = 0;
					// The first move with at least two pointers records the starting spans; later
					// moves record the current spans. Any recorded start makes the rest of the
					// gesture a two-finger swipe.
					if (touchTracker != null && touchTracker.collectPointers(e2, pointerCoords) >= 2) {
						if (startSpanX == 0) {
							startSpanX = Math.abs(pointerCoords[0] - pointerCoords[2]);
							startSpanY = Math.abs(pointerCoords[1] - pointerCoords[3]);
						}
						else {
							spanX = Math.abs(pointerCoords[0] - pointerCoords[2]);
							spanY = Math.abs(pointerCoords[1] - pointerCoords[3]);
						}
					}
					if (startSpanX > 0 || startSpanY > 0)
						handleSwipeEnd(distanceX, distanceY, spanX, spanY);
					else if (totalDy >= totalDx) {
						// distanceY is the previous minus the current position, so moving the
						// finger up brightens. Example: distanceY 30 gives 30/600 = 0.05.
						if (!settings.lockScreenBright)
							adjustBrightness((float)((distanceY%2000)/600), true);
					} 
					else if (settings.lockScreenBright) {
						if (readingBoard.isSettled()) {
							// When settled the board follows the finger; otherwise a move starts a
							// drag only if the board can turn in that direction, and shows at most
							// one edge toast until the next fling.
							readingBoard.setScrollDirection(distanceX > 0 ? 1 : 0);
							readingBoard.dragBy(distanceX);
						}
						else if (distanceX > 0) {
							if (readingBoard.tryTurnBackward())
								readingBoard.beginDrag();
							else if (!edgeToastShown) {
								edgeToastShown = true;
								ToastUtil.show(MbookReaderActivity.this, "到达最后一页");
							}
						}
						else if (readingBoard.tryTurnForward())
							readingBoard.beginDrag();
						else if (!readingBoard.isAtDocumentEnd() && !edgeToastShown) {
							edgeToastShown = true;
							ToastUtil.show(MbookReaderActivity.this, "到达第一页");
						}
					}
				}
			}
			return true;
		}

		/**
		 * Set when an edge toast is shown during a drag and cleared only in onFling.
		 */
		boolean edgeToastShown = false;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			edgeToastShown = false;
			if (settings.guideMode) {
				readingBoard.setScrollDirection(velocityX > 0 ? 0 : 1);
				// In guide mode a fling only advances the guide, and the board's result decides
				// whether guide mode stays on.
				settings.guideMode = readingBoard.updateGuideState();
				readingBoard.invalidate();
			}
			else if (settings.lockScreenBright && readingBoard.isSettled())
				readingBoard.endDrag(velocityX);
			else if (readingBoard.isAutoScrolling() && Math.abs(velocityY) > Math.abs(velocityX)
					&& readingBoard.isAutoScrollPaused()) {
				// The cast binds to -velocityY before the division, so a fling at -2000 px/s
				// scrolls by 20 px before auto scroll resumes.
				readingBoard.scrollContentBy((int)-velocityY/100);
				readingBoard.resumeAutoScroll();
			}
			return true;
		}

		/**
		 * Acts once the swipe has moved far enough while the finger span stays almost the same,
		 * which tells a swipe from a pinch. The span limit is width/24 on both axes, about 45 px
		 * on a 1080 px board. Only the horizontal branch clears tracking.
		 */
		private void handleSwipeEnd(float distanceX, float distanceY,
				float spanX, float spanY)
		{
			if (!tracking)
				return;
			if (totalDy >= totalDx) {
				// An upward two-finger swipe of at least a twelfth of the board height switches
				// the color scheme.
				if (totalDy >= readingBoard.getHeight() / 12 &&
						Math.abs(spanY - startSpanY) < readingBoard.getWidth() / 24 &&
						distanceY < 0) {//如果向上滑动一定范围，描述为"切换主题"
					toolbarController.switchColorScheme();
				}
			} 
			else {
				if (totalDx >= readingBoard.getWidth() / 12 &&
						Math.abs(spanX - startSpanX) < readingBoard.getWidth() / 24) {//如果水平滑动一定范围，描述为"切换上下页"
					// A negative distanceX goes to the next chapter; otherwise the page advances.
					// If either fails, showBookInfo runs.
					if (distanceX < 0) {
						if (!readingBoard.nextChapter()) {
							showBookInfo();
						}
					} 
					else if (!readingBoard.advancePage())
						showBookInfo();
					tracking = false;
				}
			}
		}
	}

	/**
	 * Created with the activity so the same instance can be registered in onResume and
	 * unregistered in onPause.
	 */
	protected BatteryReceiver batteryReceiver = new BatteryReceiver();

	class BatteryReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts that arrive before initStatusBar has found the battery view are ignored.
			if (batteryView == null)
				return;
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int current = intent.getIntExtra("level", 0);// 获得当前电量
				int total = intent.getIntExtra("scale", 100);// 获得总电量
				// Integer percentage of level over scale, for example level 45 of scale 100 gives
				// 45, and level 3 of scale 5 gives 60.
				int percent = current * 100 / total;//转换成百分比
				batteryView.setPower(percent);
			} 
		}
	}

	private TextView currentTimeView;
	private BatteryView batteryView;
	private TextView chapterTitleView;
	private TextView progressView;

	/**
	 * Created on the main thread when the activity is built, so its messages run on the main
	 * thread even when sent from the task runner.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {//创建了content
				// A null document, from an unsupported extension, leaves the window on the loading
				// background.
				if(document != null) {
					setContentView(R.layout.reading_board);
					loadAnimations();
					initStatusBar();
					initReadingBoard(document);
				}
			} else if(msg.what == 2){

			}
		}
	};



}
