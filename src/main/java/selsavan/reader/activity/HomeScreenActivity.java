/*
 * Shows a full-screen splash whose three images slide in through a horizontal RecyclerView, and
 * three seconds later opens EveryDayActivity and finishes itself. On the way it recreates the
 * temporary image directory. While the first-run flag in "instruction_soyinke_show" is still true,
 * it also deletes the root directory and clears that flag.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

import selsavan.reader.R;
import selsavan.reader.util.FileOps;
import selsavan.reader.util.PathConstants;
import selsavan.reader.util.PlayerBroadcast;

import njj.utils.ScreenAdapter;

/**
 * 启动页
 */
public class HomeScreenActivity extends BaseActivity {
	private ImageView firstImage;
	private ImageView secondImage;
	private ImageView thirdImage;
	private RecyclerView splashList;
	private SplashAdapter adapter;
	private File imageDir = new File(PathConstants.tmpDir);

	/**
	 * Points at the whole root directory, which is removed recursively only on the first run.
	 */
	private File instructionFlagFile = new File(PathConstants.rootDir);
	
	/**
	 * Item order matters: index 0 is aligned to the top of its item, index 2 to the bottom, and
	 * index 1 gets neither rule.
	 */
	private int[] splashImageIds= {R.drawable.splash_text1,R.drawable.splash_text2,R.drawable.splash_text3};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ScreenAdapter.adapt(this);
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before setContentView adds content, so the window calls
		// above have to stay before this line.
		setContentView(R.layout.splash);

		firstImage = (ImageView) findViewById(R.id.image1);
		secondImage = (ImageView) findViewById(R.id.image2);
		thirdImage = (ImageView) findViewById(R.id.image3);
		splashList = (RecyclerView) findViewById(R.id.splash_recyclerview);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		splashList.setLayoutManager(linearLayoutManager);
		adapter=new SplashAdapter();
		splashList.setAdapter(adapter);
		// The fall-down layout animation plays as the three items are first laid out.
		LayoutAnimationController controller = AnimationUtils
				.loadLayoutAnimation(HomeScreenActivity.this,
						R.anim.layout_anim_fall_down);
		splashList.setLayoutAnimation(controller);
		// File.delete removes a directory only when it is empty; mkdirs then recreates it, and if
		// the delete did not happen the directory simply remains.
		if (imageDir.exists()) {
			imageDir.delete();
			imageDir.mkdirs();
		}
		// The runnable runs on the main thread after 3000 ms. The first-run flag defaults to true,
		// so on the first launch the root directory is deleted and the flag is set to false, and
		// later launches go straight to the main screen.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				SharedPreferences settings = getSharedPreferences(
						"instruction_soyinke_show", Context.MODE_PRIVATE);
				if (settings
						.getBoolean("instruction_soyinke_isShow", true)) {
					if (instructionFlagFile.exists()) {
						FileOps.deleteDirectory(instructionFlagFile);
					}
					SharedPreferences.Editor edit = settings.edit();
					edit.putBoolean("instruction_soyinke_isShow", false);
					edit.commit();
				}
				Intent mainIntent = new Intent(HomeScreenActivity.this,
						EveryDayActivity.class);
				startActivity(mainIntent);
				// Finishing removes the splash from the back stack, so it is not shown again when
				// leaving the main screen.
				HomeScreenActivity.this.finish();
			}

		}, 3000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sends the player-hide notification each time this screen comes to the foreground.
		PlayerBroadcast.notifyPlayerHide(this);
	}
	
	/**
	 * Binds the fixed array of three drawables, one item per entry; getItemCount returns the array
	 * length, so no position past the array is requested.
	 */
	private class SplashAdapter extends RecyclerView.Adapter<SplashAdapter.SplashViewHolder> {

		@Override
		public SplashViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.splash_image_item_layout,
					parent, false);
			return new SplashViewHolder(view);
		}

		@Override
		public void onBindViewHolder(SplashViewHolder holder,
				int position) {
			holder.imageView.setImageResource(splashImageIds[position]);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
			// The rules are added to the item's existing layout params, so the first image sits at
			// the top and the third at the bottom of its item, while the middle one keeps the
			// layout's default placement.
			if (position==0) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}else if(position==2){
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			holder.imageView.setLayoutParams(layoutParams);
		}

		@Override
		public int getItemCount() {
			return splashImageIds.length;
		}
		
		class SplashViewHolder extends RecyclerView.ViewHolder{
			ImageView imageView ;
			public SplashViewHolder(View itemView) {
				super(itemView);
				imageView=(ImageView)itemView.findViewById(R.id.item_image);
			}
			
		}

	}

}
