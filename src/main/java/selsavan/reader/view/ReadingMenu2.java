/*
 * Drives the reading screen's menu overlay. The constructor finds a bottom row of main buttons and
 * a popup that holds several submenus, and wires every button, toggle, seek bar and the
 * color-scheme grid back to this one object. It then reacts in onClick, the seek-bar callbacks and
 * onItemPressed. At most one submenu is visible at a time: currentSubMenu tracks it, and
 * toggleSubMenu, showSubMenu and hideSubMenu keep it and the popup's visibility in step. Actions
 * are forwarded to the ReadingBoard and the activity, and choices are stored in activity.settings,
 * which the toggles and grid are read from at start-up.
 */
package selsavan.reader.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.R;
import selsavan.reader.activity.MbookReaderActivity;
import selsavan.reader.util.StringUtils;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.view.dialog.ReadingCatalogDialog3;

public class ReadingMenu2 implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, KGridView.GridClickListener {

	private View menuView;
	private View popupTriangle;// 弹出指针View
	private View currentSubMenu;// 当前打开的子菜单
	private View mainPopupMenu;// 主弹出菜单, 用于管理弹出子菜单
	private ViewGroup mainMenuButtonLayout;
	private View catalogPopupMenu, progressPopupMenu, orientationAutoScrollPopupMenu, settingsPopupMenu, exitPopupMenu;
	private SeekBar progressSeekBar;
	private TextView progressText;
	private int startProgress;
	private Button screenOrientationButton;
	private ToggleButton nightModeToggle, lockBrightnessToggle;
	private ColorSchemeMenu colorSchemeMenu;// 主题色类型菜单
	
	private TextView bookmarkPrompt;
	private Runnable hideBookmarkPromptTask;
	private String pendingText="";
	/**
	 * Holds the last scheme applied from the grid; -1 means none yet, so the first grid press
	 * always passes the check in onItemPressed.
	 */
	int currentColorScheme = -1;
	
	
	private MbookReaderActivity activity;
	private ReadingBoard readingBoard;
	private MbookReaderApplication application;

	/**
	 * The activity must be an MbookReaderActivity whose reading board already exists, because the
	 * board is fetched here and used while the menu is built; any other activity fails on the
	 * cast.
	 */
	public ReadingMenu2(Activity activity) {
		this.activity = (MbookReaderActivity) activity;
		this.readingBoard = this.activity.getReadingBoard();
		this.application = (MbookReaderApplication) activity.getApplication();
		initMainMenu();
		initBookmarkPrompt();
	}

	private void initMainMenu() {
		menuView = activity.findViewById(R.id.readingMenu);
		// Clicks on the menu background also reach onClick, where their id matches no case and
		// they are ignored.
		menuView.setOnClickListener(this);
		// 获取底部弹出菜单
		mainPopupMenu = menuView.findViewById(R.id.mainPopupMenu);
		mainMenuButtonLayout = (ViewGroup) menuView.findViewById(R.id.mainMenuBtnLayout);

		// 主菜单按钮
		menuView.findViewById(R.id.mainMenuBtnCatalog).setOnClickListener(this);// 目录按钮
		menuView.findViewById(R.id.mainMenuBtnProgress).setOnClickListener(this);// 进度按钮
		menuView.findViewById(R.id.mainMenuBtnSetting).setOnClickListener(this);// 设置按钮
		menuView.findViewById(R.id.mainMenuBtnQuit).setOnClickListener(this);// 退出按钮

		// 子弹出菜单声明
		catalogPopupMenu = mainPopupMenu.findViewById(R.id.subPopupMenuCatalog);
		progressPopupMenu = mainPopupMenu.findViewById(R.id.subPopupMenuProgress);
		settingsPopupMenu = mainPopupMenu.findViewById(R.id.subPopupMenuSettings);
		exitPopupMenu = mainPopupMenu.findViewById(R.id.subPopupMenuExit);
		orientationAutoScrollPopupMenu = mainPopupMenu.findViewById(R.id.subPopupMenuScreenOrientationAutoScroll);

		// 横竖屏切换按钮
		screenOrientationButton = (Button) orientationAutoScrollPopupMenu.findViewById(R.id.subMenuBtnScreenOrientation);
		screenOrientationButton.setOnClickListener(this);
		// 自动滚屏
		orientationAutoScrollPopupMenu.findViewById(R.id.subMenuBtnAutoScroll).setOnClickListener(this);
		// 目录按钮和书签按钮
		catalogPopupMenu.findViewById(R.id.subMenuBtnCatalog).setOnClickListener(this);
		catalogPopupMenu.findViewById(R.id.subMenuBtnAddBookmark).setOnClickListener(this);
		// 进度控制条
		progressSeekBar = (SeekBar) progressPopupMenu.findViewById(R.id.subMenuProgressSeekbar);
		progressSeekBar.setOnSeekBarChangeListener(this);
		progressText = (TextView) progressPopupMenu.findViewById(R.id.tvCurProgress);
		// 字体大小调节按钮
		settingsPopupMenu.findViewById(R.id.subMenuBtnDecreaseTextSize).setOnClickListener(this);
		settingsPopupMenu.findViewById(R.id.subMenuBtnIncreaseTextSize).setOnClickListener(this);
		// 夜间模式和锁定亮度切换按钮
		nightModeToggle = (ToggleButton) settingsPopupMenu.findViewById(R.id.toggleBtnNightMode);
		nightModeToggle.setOnClickListener(this);
		lockBrightnessToggle = (ToggleButton) settingsPopupMenu.findViewById(R.id.toggleBtnLockBrightness);
		lockBrightnessToggle.setOnClickListener(this);
		// The toggles start from the saved settings; after that a ToggleButton flips its own
		// checked state on each click, so the setting flags must be kept in step through onClick.
		nightModeToggle.setChecked(activity.settings.nightMode);
		lockBrightnessToggle.setChecked(activity.settings.lockScreenBright);
		// 退出按钮
		exitPopupMenu.findViewById(R.id.subMenuBtnExit).setOnClickListener(this);
		// 底部弹出菜单的指示符
		popupTriangle = mainPopupMenu.findViewById(R.id.popupMenuTriangle);

		// 主题选择菜单
		initColorSchemeMenu();
	}

	private void initColorSchemeMenu() {
		colorSchemeMenu = (ColorSchemeMenu) menuView.findViewById(R.id.subMenuColorSchemeMenu);
		colorSchemeMenu.setOnKGridViewClickListener(this);
		colorSchemeMenu.setSelectedItemIndex(activity.settings.colorSchemeIndex);
		// Applies the saved scheme when the menu is built, so the board shows it before any grid
		// press.
		readingBoard.setTheme(colorSchemeMenu.getColorScheme(activity.settings.colorSchemeIndex), false);
	}

	private void initBookmarkPrompt() {
		bookmarkPrompt = (TextView) activity.findViewById(R.id.bookmarkPrompt);
		// One task is reused for every prompt: showBookmarkPrompt posts it to slide the prompt
		// back out.
		hideBookmarkPromptTask = new Runnable() {
			public void run() {
				activity.slideOutLeftAnimation(bookmarkPrompt);
			};
		};
	}

	public void onClick(View v) {
		switch (v.getId()) {

		// ==============================================================
		// 副菜单: 目录
		// ==============================================================
		case R.id.subMenuBtnCatalog:
			// Closes the open submenu first so it is not left showing behind the catalog dialog.
			hideSubMenu();
			new ReadingCatalogDialog3(activity, activity.getBook().category, false).show();
			break;

		// ==============================================================
		// 副菜单: 设置
		// ==============================================================
		// 缩小字号
		case R.id.subMenuBtnDecreaseTextSize:
			readingBoard.changeTextSize(-1);
			break;

		// 加大字号
		case R.id.subMenuBtnIncreaseTextSize:
			readingBoard.changeTextSize(1);
			break;

		// 夜间模式
		case R.id.toggleBtnNightMode:
			readingBoard.toggleNightMode(true);
			break;

		// 锁定亮度
		case R.id.toggleBtnLockBrightness:
			// Only the setting is flipped; the toggle has already changed its own checked state on
			// this click, so both stay matched as long as they started equal.
			activity.settings.lockScreenBright = !activity.settings.lockScreenBright;
			break;

		// ==============================================================
		// 副菜单: 横竖屏 / 自动阅读
		// ==============================================================
		// 切换横竖屏
		case R.id.subMenuBtnScreenOrientation:
			try {
				// Page bitmaps are released before the orientation request. Any orientation other
				// than landscape switches to landscape, and landscape switches to portrait; an
				// exception anywhere here is logged and swallowed.
				readingBoard.releaseBitmaps();
				hideSubMenu();
				activity.settings.screenOrientation = (activity.settings.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				activity.setRequestedOrientation(activity.settings.screenOrientation);
			} catch (Exception e) {
				Log.e("ReadingMenu.java error:",e.getMessage());
			}

			break;
		// 自动阅读
		case R.id.subMenuBtnAutoScroll:
			// The state before toggleAutoScroll is compared with its result; if they are equal the
			// toggle did not take effect, which the toast reports as having reached the book's
			// last page. The submenu and toolbar are closed either way.
			if (readingBoard.isAutoScrolling() == readingBoard.toggleAutoScroll()) {
				
				ToastUtil.show(activity, "已到达书籍最后一页");
			}
			hideSubMenu();
			activity.toggleToolbar();
			break;
			
			
			

		// ==============================================================
		// 主菜单
		// ==============================================================
		// 目录
		case R.id.mainMenuBtnCatalog:
			new ReadingCatalogDialog3(activity, activity.getBook().category, false).show();
			break;
		// 进度
		case R.id.mainMenuBtnProgress:
			float currentProgress = readingBoard.getProgress();
			// getProgress is a percentage, so it is scaled to the bar's range: at 37.5 percent and
			// a max of 1000 the bar is set to 375.
			progressSeekBar.setProgress((int) (progressSeekBar.getMax() * currentProgress / 100F));
			progressText.setText("当前进度: " + StringUtils.PERCENT_FORMAT.format(currentProgress) + "%");
			// The bar and label are refreshed on every press, but a second press on this button
			// closes the submenu again through toggleSubMenu.
			toggleSubMenu(progressPopupMenu);
			// The index is the button's slot in the main row, used to place the triangle under it:
			// 1 for progress, 2 for settings.
			updatePopupTriangle(1);
			break;

		// 设置
		case R.id.mainMenuBtnSetting:
			toggleSubMenu(settingsPopupMenu);
			updatePopupTriangle(2);
			break;

		// 退出
		case R.id.mainMenuBtnQuit:
			// The quit button only shows the bookmark prompt; it does not leave the activity here.
			showBookmarkPrompt();
			break;

		default:
			break;
		}
	}

	private void toggleSubMenu(View subMenu) {
		// Decided before hideSubMenu clears currentSubMenu: pressing the button of the open
		// submenu closes it, while pressing another one closes the old submenu and opens the new
		// one.
		boolean showSubMenu = currentSubMenu != subMenu;
		hideSubMenu();
		if (showSubMenu) {
			showSubMenu(subMenu);
		}
	}

	private void showBookmarkPrompt() {
		// A null excerpt is taken to mean the bookmark already exists; otherwise the text slides
		// in and is slid out after 2000 ms. Each call posts its own hide task.
		String s = readingBoard.fetchExcerpt();
		if (s != null) {
			bookmarkPrompt.setText(s);
			activity.slideInLeftAnimation(bookmarkPrompt);
			bookmarkPrompt.postDelayed(hideBookmarkPromptTask, 2000L);
		} else {
			ToastUtil.show(activity, "书签已存在，请查看目录书签!");
		}
	}

	private void updatePopupTriangle(int index) {
		// Splits the menu's inner width evenly among the children of the main button row and
		// centers the triangle in slot index. For a 720 px menu without padding, 4 children and a
		// 40 px triangle, slot 1 gives 180 * 1 + (180 - 40) / 2 = 250. A row with no children
		// would divide by zero.
		int avgMarginWidth = (menuView.getWidth() - menuView.getPaddingLeft() - menuView.getPaddingRight()) / mainMenuButtonLayout.getChildCount();
		int triangleWidth = popupTriangle.getWidth();
		// Before the triangle has been laid out its width is 0, so it is measured against the
		// menu's size to get a usable width.
		if (triangleWidth == 0) {
			popupTriangle.measure(menuView.getWidth(), menuView.getHeight());
			triangleWidth = popupTriangle.getMeasuredWidth();
		}
		RelativeLayout.LayoutParams triangleLayoutParams = (RelativeLayout.LayoutParams) popupTriangle.getLayoutParams();
		triangleLayoutParams.leftMargin = avgMarginWidth * index + (avgMarginWidth - triangleWidth) / 2;
	}

	/** 显示特定子菜单 */
	private void showSubMenu(View subMenu) {
		// Hides any submenu still open so only one is visible; toggleSubMenu has normally cleared
		// it already.
		if (currentSubMenu != null) {
			currentSubMenu.setVisibility(View.GONE);
		}
		currentSubMenu = subMenu;
		currentSubMenu.setVisibility(View.VISIBLE);
		// The shared popup is shown along with the submenu, and hideSubMenu hides both.
		mainPopupMenu.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemPressed(KGridView gridView, int position) {
		// Presses on the scheme already chosen from the grid are ignored. Night mode is switched
		// off first, in both the toggle and the board, so the picked scheme is seen; the theme is
		// applied and saved only if it differs from the saved index.
		if (currentColorScheme != position) {
			currentColorScheme = position;
			gridView.invalidate();
			if (readingBoard.isNightMode()) {
				nightModeToggle.setChecked(false);
				readingBoard.toggleNightMode(false);
			}
			if (activity.settings.colorSchemeIndex != position) {
				activity.settings.colorSchemeIndex = position;
				readingBoard.setTheme(colorSchemeMenu.getColorScheme(position), true);
			}
		}
	}

	@Override
	public void onItemTapped(KGridView kGridView, int position) {

	}

	@Override
	public void onItemScrolled(KGridView kGridView, int position) {

	}

	@Override
	public void onItemFlung(KGridView kGridView, int position) {

	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// The page is turned only if the thumb ended somewhere other than where the drag began;
		// the offset is the bar's fraction, such as 375 / 1000 = 0.375.
		if (startProgress != seekBar.getProgress()) {
			readingBoard.turnByOffset((float) seekBar.getProgress() / seekBar.getMax());
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		// Remembered so onStopTrackingTouch can skip a drag that returns to its start.
		startProgress = seekBar.getProgress();
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Updates the label live during a drag by turning the bar position back into a percent:
		// 375 of 1000 shows as 37.5 after StringUtils.PERCENT_FORMAT.
		progressText.setText("当前进度: " + StringUtils.PERCENT_FORMAT.format(progress * 100.0f / seekBar.getMax()) + "%");
	}

	public void switchColorScheme() {
		// Cycles to the next scheme and wraps to 0 after the last. currentColorScheme follows, so
		// a later press on the grid's earlier scheme applies it again; the grid selection stays.
		if (++activity.settings.colorSchemeIndex == colorSchemeMenu.getColorSchemeCount()) {
			activity.settings.colorSchemeIndex = 0;
		}
		if (readingBoard.isNightMode()) {
			nightModeToggle.setChecked(false);
			readingBoard.toggleNightMode(false);
		}
		readingBoard.setTheme(colorSchemeMenu.getColorScheme(activity.settings.colorSchemeIndex), true);
		currentColorScheme = activity.settings.colorSchemeIndex;
	}

	public boolean isMenuVisible() {
		return menuView.getVisibility() == View.VISIBLE;
	}

	public View getMenuView() {
		return menuView;
	}

	public boolean isNoSubMenuOpen() {
		// Calling this also closes any open submenu: it returns true when none was open, and
		// either way none is open afterwards.
		return !hideSubMenu();
	}

	/** 若有子菜单隐藏之，如果隐藏动作执行了则返回true, 否则返回false */
	public boolean hideSubMenu() {
		// currentSubMenu is null exactly when no submenu is open, and the return value reports
		// that to callers such as isNoSubMenuOpen.
		if (currentSubMenu != null) {
			mainPopupMenu.setVisibility(View.GONE);
			currentSubMenu.setVisibility(View.GONE);
			currentSubMenu = null;
			return true;
		}
		return false;
	}
}
