/*
 * Drives the reader screen's bottom menu: one click handler routes the main bar's buttons and the
 * buttons of its popup submenus, the seekbar listener moves through the book, and the grid
 * listener changes the color scheme. At most one submenu is open at a time, and activeMenu tracks
 * it. The main buttons toggle a submenu and move the popup's pointer under the pressed button.
 * Settings are read from and written to reader.d_3 and handed to the reader's own methods, so the
 * toggles, the grid and the seekbar start out matching that state.
 */
package selsavan.reader.view;

import android.app.Activity;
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
import selsavan.reader.util.StringUtils;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.view.dialog.ReadingCatalogDialog;

import org.geometerplus.android.fbreader.FBReader;

public class ReadingMenu implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, KGridView.GridClickListener {

  private View menuView;
  private View popupMenu;
  private ViewGroup mainButtonLayout;

  private View catalogMenu;
  private View progressMenu;
  private View settingsMenu;
  private View orientationMenu;
  private View exitMenu;

  private SeekBar progressSeekBar;
  private TextView progressText;

  private ToggleButton nightModeToggle;
  private ToggleButton lockBrightnessToggle;
  private Button orientationButton;

  /**
   * Seekbar value when a drag starts; onStopTrackingTouch compares the final value against it.
   */
  private int lastProgress;
  /**
   * The submenu shown inside popupMenu, or null when none is open; toggleSubMenu and hideSubMenus
   * both depend on it.
   */
  private View activeMenu;
  private View popupTriangle;

  private ColorSchemeMenu colorSchemeMenu;
  private TextView bookmarkPrompt;
  private String promptText = "";

  private MbookReaderApplication application;

  private FBReader reader;
  private Runnable hidePromptTask;
  /**
   * Last grid position applied through onItemPressed; starting at -1 means the first press on any
   * position is applied.
   */
  int colorScheme = -1;

  /**
   * The activity must be an FBReader whose application is an MbookReaderApplication, because both
   * are cast here; its content view must already be set, since every view is looked up in it.
   */
  public ReadingMenu(Activity activity) {
    this.reader = (FBReader) activity;
    this.application = (MbookReaderApplication) activity.getApplication();
    initMenuViews();
    initBookmarkPrompt();
  }

  private void initMenuViews() {
    menuView = reader.findViewById(R.id.readingMenu);
    // A click on the menu backdrop reaches onClick with an id that matches no case, so it does
    // nothing.
    menuView.setOnClickListener(this);

    //主菜单 --start
    popupMenu = menuView.findViewById(R.id.mainPopupMenu);
    // Its child count divides the menu width in updateTriangle, giving one slot per main button.
    mainButtonLayout = (ViewGroup) menuView.findViewById(R.id.mainMenuBtnLayout);
    menuView.findViewById(R.id.mainMenuBtnCatalog).setOnClickListener(this);
    menuView.findViewById(R.id.mainMenuBtnProgress).setOnClickListener(this);
    menuView.findViewById(R.id.mainMenuBtnSetting).setOnClickListener(this);
    menuView.findViewById(R.id.mainMenuBtnQuit).setOnClickListener(this);
    //主菜单 -- END



    catalogMenu = popupMenu.findViewById(R.id.subPopupMenuCatalog);
    progressMenu = popupMenu.findViewById(R.id.subPopupMenuProgress);
    settingsMenu = popupMenu.findViewById(R.id.subPopupMenuSettings);
    exitMenu = popupMenu.findViewById(R.id.subPopupMenuExit);
    orientationMenu = popupMenu.findViewById(R.id.subPopupMenuScreenOrientationAutoScroll);
    orientationButton = (Button) orientationMenu.findViewById(R.id.subMenuBtnScreenOrientation);
    orientationButton.setOnClickListener(this);
    orientationMenu.findViewById(R.id.subMenuBtnAutoScroll).setOnClickListener(this);

    catalogMenu.findViewById(R.id.subMenuBtnCatalog).setOnClickListener(this);
    catalogMenu.findViewById(R.id.subMenuBtnAddBookmark).setOnClickListener(this);

    progressSeekBar = (SeekBar) progressMenu.findViewById(R.id.subMenuProgressSeekbar);
    progressSeekBar.setOnSeekBarChangeListener(this);
    progressText = (TextView) progressMenu.findViewById(R.id.tvCurProgress);

    settingsMenu.findViewById(R.id.subMenuBtnDecreaseTextSize).setOnClickListener(this);
    settingsMenu.findViewById(R.id.subMenuBtnIncreaseTextSize).setOnClickListener(this);

    nightModeToggle = (ToggleButton) settingsMenu.findViewById(R.id.toggleBtnNightMode);
    nightModeToggle.setOnClickListener(this);
    lockBrightnessToggle = (ToggleButton) settingsMenu.findViewById(R.id.toggleBtnLockBrightness);
    lockBrightnessToggle.setOnClickListener(this);
    // Seeded from reader.d_3 so the toggles show the stored values before the first tap.
    nightModeToggle.setChecked(reader.d_3.s);
    lockBrightnessToggle.setChecked(reader.d_3.z);

    exitMenu.findViewById(R.id.subMenuBtnExit).setOnClickListener(this);
    popupTriangle = popupMenu.findViewById(R.id.popupMenuTriangle);

    initColorSchemeMenu();
  }

  private void initColorSchemeMenu() {
    colorSchemeMenu = (ColorSchemeMenu) menuView.findViewById(R.id.subMenuColorSchemeMenu);
    colorSchemeMenu.setOnKGridViewClickListener(this);
    // The grid starts at the index stored in reader.d_3.k, the same index that onItemPressed and
    // switchColorScheme write back.
    colorSchemeMenu.setSelection(reader.d_3.k);
  }

  private void initBookmarkPrompt() {
    bookmarkPrompt = (TextView) reader.findViewById(R.id.bookmarkPrompt);
    // Kept as a single Runnable so that every prompt posts the same task, which later slides the
    // prompt out.
    hidePromptTask = new Runnable() {
      public void run() {
        reader.slideOutLeftAnimation(bookmarkPrompt);
      }
    };
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()){
      case R.id.mainMenuBtnCatalog:
        // The catalog opens as a dialog, not as a submenu, so this button neither changes
        // activeMenu nor moves the triangle.
        ReadingCatalogDialog dialog=new ReadingCatalogDialog(reader, reader.c().g, false);
        dialog.show();
        break;
      case R.id.mainMenuBtnProgress:
        // The value from reader.e() is treated as a percentage: with a bar max of 1000 and a value
        // of 37.5, the bar is set to 375, and the label prints 37.5.
        float progress = reader.e();
        progressSeekBar.setProgress((int)(progressSeekBar.getMax() * progress / 100F));
        progressText.setText("当前进度: " + StringUtils.PERCENT_FORMAT.format(progress) + "%");
        toggleSubMenu(progressMenu);
        updateTriangle(1);
        break;
      case R.id.mainMenuBtnSetting:
        toggleSubMenu(settingsMenu);
        updateTriangle(2);
        break;
      case R.id.mainMenuBtnQuit:
        toggleSubMenu(exitMenu);
        updateTriangle(3);
        break;
      case R.id.subMenuBtnExit:
        reader.finish();
        break;
      case R.id.subMenuBtnAddBookmark:
        showBookmarkPrompt();
        break;
      case R.id.subMenuBtnCatalog:
        hideSubMenus();
        break;
      case R.id.subMenuBtnDecreaseTextSize:
        reader.a(-1);
        break;
      case R.id.subMenuBtnIncreaseTextSize:
        reader.a(1);
        break;
      case R.id.toggleBtnNightMode:
        reader.a(true);
        break;
      case R.id.toggleBtnLockBrightness:
        // Flips the stored flag directly; the ToggleButton flips its own checked state on click,
        // so both stay matched from the values seeded at start.
        reader.d_3.z = !reader.d_3.z;
        break;
      case R.id.subMenuBtnScreenOrientation:
        try {
          hideSubMenus();
          // Alternates between 0 and 1, which Android's setRequestedOrientation reads as landscape
          // and portrait; the value is stored before the request, so it stays stored even if the
          // call throws.
          int orientation=reader.d_3.x==0?1:0;
          reader.d_3.x = orientation;
          reader.setRequestedOrientation(orientation);
        } catch (Exception e) {
          Log.e("ReadingMenu.java error:", e.getMessage());
        }
        break;
    }
  }

  private void toggleSubMenu(View menu) {
    // Decided before hideSubMenus clears activeMenu: pressing the button of the open submenu just
    // closes it, and any other button switches to its own submenu.
    boolean show = activeMenu != menu;
    hideSubMenus();
    if (show) {
      showSubMenu(menu);
    }
  }

  private void showBookmarkPrompt(){
    // A null result shows a toast instead of the prompt; otherwise the text is slid in and the
    // hide task is posted to run 2000 ms later.
    String title=reader.f();
    if(title!=null){
      bookmarkPrompt.setText(title);
      reader.slideInLeftAnimation(bookmarkPrompt);
      bookmarkPrompt.postDelayed(hidePromptTask, 2000);
    }else{
      ToastUtil.show(reader, "书签已存在，请查看目录书签!");
    }
  }

  private void updateTriangle(int index) {
    // Each main button gets an equal share of the padded width. With width 1080, no padding and
    // four children, buttonWidth is 270, so a 40-pixel triangle at index 2 gets a margin of 115 +
    // 540 = 655, centred under the third slot.
    int buttonWidth = (menuView.getWidth() - menuView.getPaddingLeft() - menuView.getPaddingRight()) / mainButtonLayout.getChildCount();
    int triangleWidth = popupTriangle.getWidth();
    // Before its first layout the triangle reports width 0, so it is measured here to get a usable
    // width.
    if (triangleWidth == 0) {
      popupTriangle.measure(menuView.getWidth(), menuView.getHeight());
      triangleWidth = popupTriangle.getMeasuredWidth();
    }
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popupTriangle.getLayoutParams();
    params.leftMargin = (buttonWidth - triangleWidth) / 2 + buttonWidth * index;
  }

  private void showSubMenu(View menu){
    if(activeMenu!=null){
      activeMenu.setVisibility(View.GONE);
    }
    activeMenu=menu;
    activeMenu.setVisibility(View.VISIBLE);
    popupMenu.setVisibility(View.VISIBLE);
  }

  @Override
  public void onItemPressed(KGridView v, int position) {
    // A repeated press on the position already applied does nothing; the grid is redrawn only when
    // the position changes.
    if(colorScheme!=position){
      colorScheme=position;
      v.invalidate();
      if (FBReader.g_3) {
        nightModeToggle.setChecked(false);
        reader.a(true);
      }
      // reader.d_3.k may already equal the position, as it does after switchColorScheme, so the
      // scheme is passed to the reader only when the two differ.
      if(reader.d_3.k != position){
        reader.d_3.k = position;
        reader.a(position, true);
      }
    }
  }

  @Override
  public void onItemTapped(KGridView kGridView, int i) {

  }

  @Override
  public void onItemScrolled(KGridView kGridView, int i) {

  }

  @Override
  public void onItemFlung(KGridView kGridView, int i) {

  }

  public void onStopTrackingTouch(SeekBar paramSeekBar) {
    // Only a drag that ends on a different value calls reader.b, so a touch that leaves the thumb
    // where it started changes nothing.
    if (lastProgress != paramSeekBar.getProgress()) {
      reader.b(paramSeekBar.getProgress());
    }
  }

  public void onStartTrackingTouch(SeekBar paramSeekBar) {
    lastProgress = paramSeekBar.getProgress();
  }

  public void onProgressChanged(SeekBar paramSeekBar, int progress, boolean paramBoolean) {
    // Shows the bar position as a percentage of its max, so progress 250 of max 1000 prints 25;
    // this runs for user drags and for setProgress alike.
    progressText.setText("当前进度: " + StringUtils.PERCENT_FORMAT
        .format((float) progress * 100F / (float) paramSeekBar.getMax()) + "%");
  }

  public void switchColorScheme(){
    // Cycles the stored index: with four schemes, 3 becomes 4, which equals the count and wraps to
    // 0.
    reader.d_3.k++;
    int len=colorSchemeMenu.getColorSchemeCount();
    if(reader.d_3.k== len){
      reader.d_3.k = 0;
    }
    if (FBReader.g_3) {
      nightModeToggle.setChecked(false);
      reader.a(false);
    }
    reader.a(reader.d_3.k, true);
    // the grid's next press of any other scheme applies it
    colorScheme = reader.d_3.k;
  }

  public boolean isMenuVisible() {
    return menuView.getVisibility()== View.VISIBLE;
  }
  public View getMenuView(){
    return menuView;
  }

  public boolean isMenuHidden() {
    // True when no submenu was open; as a side effect, any open submenu is closed by this check.
    return !hideSubMenus();
  }

  public boolean hideSubMenus() {
    // The return value tells callers whether something was actually closed, as opposed to nothing
    // being open.
    if (activeMenu != null) {
      popupMenu.setVisibility(View.GONE);
      activeMenu.setVisibility(View.GONE);
      activeMenu = null;
      return true;
    }
    return false;
  }

}
