/*
 * Shows up to six video topics in fixed slots from video_channel_mulit_layout, each slot holding
 * an image and a title. setChannelItems hides every slot, then fills slots in order from the first
 * list, loading each image through ImageUtils. Clicking slot n opens VideoDetailActivity with
 * topic n-1 of that same list. The list is stored by reference, so the click handlers read
 * whatever it holds at click time.
 */
package selsavan.reader.view;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.activity.VideoDetailActivity;
import selsavan.reader.entity.Topic;
import selsavan.reader.util.ImageUtils;

public class VideoChannelLayout extends LinearLayout{

  private LinearLayout singleItem1;
  private LinearLayout singleItem2;
  private LinearLayout singleItem3;
  private LinearLayout singleItem4;
  private LinearLayout singleItem5;
  private LinearLayout singleItem6;
  private TextView itemName1;
  private TextView itemName2;
  private TextView itemName3;
  private TextView itemName4;
  private TextView itemName5;
  private TextView itemName6;
  private ImageView itemImage1;
  private ImageView itemImage2;
  private ImageView itemImage3;
  private ImageView itemImage4;
  private ImageView itemImage5;
  private ImageView itemImage6;
  /**
   * Empty until setChannelItems replaces it; the click handlers index into it by slot.
   */
  private List<Topic> items = new ArrayList<>();
  private List<Topic> recommendItems = new ArrayList<>();

  /**
   * Only this constructor inflates and binds; the other two chain into it, so the views are ready
   * whichever constructor is used.
   */
  public VideoChannelLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflate(context, R.layout.video_channel_mulit_layout, this);
    bindItemViews();
    bindClickListeners();
  }

  public VideoChannelLayout(Context context) {
    this(context, null);
  }

  public VideoChannelLayout(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private void bindItemViews() {
    singleItem1 = (LinearLayout) findViewById(R.id.video_single_item1);
    singleItem2 = (LinearLayout) findViewById(R.id.video_single_item2);
    singleItem3 = (LinearLayout) findViewById(R.id.video_single_item3);
    singleItem4 = (LinearLayout) findViewById(R.id.video_single_item4);
    singleItem5 = (LinearLayout) findViewById(R.id.video_single_item5);
    singleItem6 = (LinearLayout) findViewById(R.id.video_single_item6);

    // Every slot's children share the same ids, so each lookup is scoped to its own slot instead
    // of this layout.
    itemImage1 = (ImageView) singleItem1.findViewById(R.id.video_item_img);
    itemImage2 = (ImageView) singleItem2.findViewById(R.id.video_item_img);
    itemImage3 = (ImageView) singleItem3.findViewById(R.id.video_item_img);
    itemImage4 = (ImageView) singleItem4.findViewById(R.id.video_item_img);
    itemImage5 = (ImageView) singleItem5.findViewById(R.id.video_item_img);
    itemImage6 = (ImageView) singleItem6.findViewById(R.id.video_item_img);

    itemName1 = (TextView) singleItem1.findViewById(R.id.video_item_name);
    itemName2 = (TextView) singleItem2.findViewById(R.id.video_item_name);
    itemName3 = (TextView) singleItem3.findViewById(R.id.video_item_name);
    itemName4 = (TextView) singleItem4.findViewById(R.id.video_item_name);
    itemName5 = (TextView) singleItem5.findViewById(R.id.video_item_name);
    itemName6 = (TextView) singleItem6.findViewById(R.id.video_item_name);
  }

  public void setChannelItems(List<Topic> items, List<Topic> reItems){
    // Stored without copying, so later changes to the caller's list also change which topic a
    // visible slot opens.
    this.items = items;
    this.recommendItems = reItems;
    // All slots are reset first, so a shorter list does not leave slots from an earlier, longer
    // list showing.
    singleItem6.setVisibility(View.GONE);
    singleItem5.setVisibility(View.GONE);
    singleItem4.setVisibility(View.GONE);
    singleItem3.setVisibility(View.GONE);
    singleItem2.setVisibility(View.GONE);
    singleItem1.setVisibility(View.GONE);
    // cases fall through so that every item up to the list size is shown
    switch (items.size()){
      // With three topics the switch enters case 3 and fills slots 3, 2 and 1 from indexes 2, 1
      // and 0 before reaching the break; slots 4 to 6 stay hidden. An empty list matches no case
      // and leaves all six hidden.
      case 6:
        singleItem6.setVisibility(VISIBLE);
        itemName6.setText(items.get(5).getTitle());
        ImageUtils.loadImage(items.get(5).getUrl(), itemImage6);
      case 5:
        singleItem5.setVisibility(VISIBLE);
        itemName5.setText(items.get(4).getTitle());
        ImageUtils.loadImage(items.get(4).getUrl(), itemImage5);
      case 4:
        singleItem4.setVisibility(VISIBLE);
        itemName4.setText(items.get(3).getTitle());
        ImageUtils.loadImage(items.get(3).getUrl(), itemImage4);
      case 3:
        singleItem3.setVisibility(VISIBLE);
        itemName3.setText(items.get(2).getTitle());
        ImageUtils.loadImage(items.get(2).getUrl(), itemImage3);
      case 2:
        singleItem2.setVisibility(VISIBLE);
        itemName2.setText(items.get(1).getTitle());
        ImageUtils.loadImage(items.get(1).getUrl(), itemImage2);
      case 1:
        singleItem1.setVisibility(VISIBLE);
        itemName1.setText(items.get(0).getTitle());
        ImageUtils.loadImage(items.get(0).getUrl(), itemImage1);
        break;
    }
  }

  private void bindClickListeners() {
    // Slot n opens index n-1; a GONE slot takes no clicks, and setChannelItems shows only slots
    // that have a topic at their index.
    singleItem1.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openDetail(0);
      }
    });
    singleItem2.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openDetail(1);
      }
    });
    singleItem3.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openDetail(2);
      }
    });
    singleItem4.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openDetail(3);
      }
    });
    singleItem5.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openDetail(4);
      }
    });
    singleItem6.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openDetail(5);
      }
    });
  }

  private void openDetail(int i) {
    // The Topic is put in as the "videosingle" extra, so it must be a type that an Intent extra
    // can carry.
    Intent intent = new Intent(getContext(), VideoDetailActivity.class);
    intent.putExtra("videosingle", items.get(i));
    getContext().startActivity(intent);
  }
}
