/*
 * Shows the chapters of the player's current playlist over a blurred copy of the cached cover
 * image, and restarts playback from a tapped chapter. onCreate binds the views first, then
 * initData fills them, then listeners are attached, because initData and bindListeners both use
 * the views found in bindViews. Both the back button and the back key open PlayerActivity and
 * finish this screen.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import selsavan.reader.R;
import selsavan.reader.adapter.AudioChapterAdapter;
import selsavan.reader.entity.ChapterInfo;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.player.Player;
import selsavan.reader.util.StackBlur;
import selsavan.reader.util.AppConstants;

public class PlayerAudioListActivity extends BaseActivity {

	/**
	 * A snapshot of the binder's playlist taken in initData; taps index into it.
	 */
	private List<ChapterInfo> audioList;
	private AudioChapterAdapter audioAdapter;
	private LinearLayout backgroundLayout;
	private StackBlur coverBlur;
	private ListView audioListView;
	private ImageView backButton;
	private TextView titleText;
	private BookEntity book;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_audiolist);
		bindViews();
		initData();
		bindListeners();
	}

	public void bindViews() {
		backButton = (ImageView) findViewById(R.id.player_audiolist_back_btn);
		audioListView = (ListView) findViewById(R.id.player_audiolist);
		titleText = (TextView) findViewById(R.id.player_audiolist_show_tv);
		backgroundLayout =(LinearLayout) findViewById(R.id.player_audiolist_layout);
	}

	public void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PlayerAudioListActivity.this,PlayerActivity.class);
				startActivity(intent);
				PlayerAudioListActivity.this.finish();
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			}
		});

		audioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Playback is stopped before the book and list are replaced, and then the tapped
				// position becomes the start of the new playlist.
				Player.binder.stop();
				Player.binder.setBook(book);
				Player.binder.playList(audioList, position, false);
		        // Records the chosen chapter index in shared static state.
		        AppConstants.defaultIndex = position;
			}
		});
	}

	public void initData() {
		// The intent must carry "book_info"; its name becomes the title.
		book = (BookEntity) getIntent().getSerializableExtra("book_info");
		audioList = new java.util.ArrayList<ChapterInfo>(Player.binder.getPlaylist());
		titleText.setText(book.getNameCode());
		Bitmap bm = null;
        if (AppConstants.cachedBitmap != null ){
        	bm = AppConstants.cachedBitmap;
        } else {
        	bm = null;
        }
		coverBlur = new StackBlur(bm);
		// Blurs the cover with radius 40. The background is replaced only when the blur produced a
		// bitmap, so without a cached cover the layout keeps its own background.
		coverBlur.blur(40);
		if(coverBlur.toBitmap() != null){
			BitmapDrawable bd = new BitmapDrawable(coverBlur.toBitmap());
			backgroundLayout.setBackgroundDrawable(bd);
		}
		
		audioAdapter = new AudioChapterAdapter(this, audioList, book, new android.os.Handler());
		audioListView.setAdapter(audioAdapter);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Same navigation as the back button: open the player, then finish with the
			// slide-right animation.
			Intent intent = new Intent();
			intent.setClass(PlayerAudioListActivity.this,PlayerActivity.class);
			startActivity(intent);
			this.finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
