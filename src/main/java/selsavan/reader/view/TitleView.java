/*
 * A compound title bar. The constructor inflates view_title, reads the CustomTitleView attributes
 * into fields, finds the child views, applies the fields to them and then wires the clicks, in
 * that order, because applying needs both the values and the views. A back click finishes the
 * hosting Activity unless a BackClickListener is set, while search and right-icon clicks go to the
 * TitleClickListener. The two public setters change the title text and the right icon after
 * construction.
 */
package selsavan.reader.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selsavan.reader.R;

public class TitleView extends RelativeLayout {

  private String title;
  private float titleSize;
  private int titleColor;

  private Drawable icon;
  private Drawable rightIcon;
  private Drawable backIcon;

  private boolean showBack;
  private boolean showSearch;
  private boolean showRight;

  private TitleClickListener clickListener;
  private BackClickListener backListener;
  private TextView titleText;
  private ImageView backBtn;
  private ImageView searchBtn;
  private ImageView rightBtn;

  public TitleView(Context context) {
    this(context, null);
  }

  public TitleView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Passing this as the root attaches the inflated layout as children, so bindViews can find
    // them.
    View view = inflate(getContext(), R.layout.view_title, this);
    TypedArray arr = getContext()
        .obtainStyledAttributes(attrs, R.styleable.CustomTitleView, defStyleAttr, 0);
    readAttributes(arr);
    bindViews(view);
    refreshViews();
    bindListeners();
  }

  private void refreshViews() {
    titleText.setText(title == null ? "" : title);
    titleText.setTextColor(titleColor);
    // When an attribute drawable is missing, a bundled drawable is used, so the back and right
    // buttons always get an image here.
    backBtn.setImageDrawable(backIcon == null ? getResources().getDrawable(R.drawable.back) : backIcon);
    backBtn.setVisibility(showBack ? VISIBLE : GONE);
    searchBtn.setVisibility(showSearch ? VISIBLE : GONE);
    rightBtn.setImageDrawable(rightIcon == null ? getResources().getDrawable(R.drawable.playing_icon) : rightIcon);
    // A hidden right button keeps its place in the layout with zero width instead of being set to
    // GONE.
    if (!showRight) {
      LayoutParams params = (LayoutParams) rightBtn.getLayoutParams();
      params.width = 0;
      rightBtn.setLayoutParams(params);
    }
  }

  private void bindViews(View view) {
    titleText = view.findViewById(R.id.title_name);
    backBtn = view.findViewById(R.id.title_back_btn);
    searchBtn = view.findViewById(R.id.title_search_btn);
    rightBtn = view.findViewById(R.id.title_right_btn);
  }

  /**
   * The array is recycled at the end, so every attribute must be read before that; the defaults
   * are white text, back shown, and search and right hidden.
   */
  private void readAttributes(TypedArray arr) {
    icon = arr.getDrawable(R.styleable.CustomTitleView_t0Icon);
    title = arr.getString(R.styleable.CustomTitleView_t1Title);
    titleSize = arr.getDimension(R.styleable.CustomTitleView_t2TitleSize, 18f);
    titleColor = arr.getColor(R.styleable.CustomTitleView_t3TitleColor, Color.parseColor("#FFFFFF"));
    backIcon = arr.getDrawable(R.styleable.CustomTitleView_t4BackIcon);
    showBack = arr.getBoolean(R.styleable.CustomTitleView_t5ShowBack, true);
    showSearch = arr.getBoolean(R.styleable.CustomTitleView_t6ShowSearch, false);
    rightIcon = arr.getDrawable(R.styleable.CustomTitleView_t7RightIcon);
    showRight = arr.getBoolean(R.styleable.CustomTitleView_t8ShowRight, false);
    arr.recycle();
  }

  public void setTitleName(CharSequence name) {
    // Replaces the text taken from the title attribute; null here is passed straight to the
    // TextView.
    titleText.setText(name);
  }

  public void setRightDrawable(Drawable drawable) {
    rightBtn.setImageDrawable(drawable);
  }

  private void bindListeners() {
    backBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no BackClickListener set, the context is cast to Activity, so the view must then
        // live in an Activity context.
        if (backListener == null) {
          ((Activity)getContext()).finish();
        } else {
          backListener.onBackClick(v);
        }
      }
    });
    searchBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both the search and right clicks go to the listener from setTitleViewClickListener,
        // which must be set before either button is tapped.
        clickListener.onSearchClick(v);
      }
    });
    rightBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        clickListener.onRightClick(v);
      }
    });
  }

  public void setTitleViewClickListener(TitleClickListener clickListener) {
    this.clickListener = clickListener;
  }

  public void setTitleViewBackBtnClickListener(BackClickListener backListener) {
    this.backListener = backListener;
  }

  public interface BackClickListener {
    void onBackClick(View v);
  }

  public interface TitleClickListener {
    void onSearchClick(View v);
    void onRightClick(View v);
  }
}
