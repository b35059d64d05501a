/*
 * Wraps an xUtils BitmapUtils, bound to one context, to show remote images in ImageViews. The
 * constructor sets one placeholder for both loading and failure and decodes with RGB_565. display
 * attaches a CustomBitmapLoadCallBack that routes completion to fadeInBitmap. The pauseOnScroll
 * overloads let a grid or an XListView hold loading while it flings.
 */
package selsavan.reader.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import selsavan.reader.R;

import me.maxwin.view.XListView;

public class xUtilsImageLoader {
	private static final ColorDrawable transparentDrawable = new ColorDrawable(android.R.color.transparent);
	private Context context;
	private BitmapUtils bitmapUtils;

	public xUtilsImageLoader(Context context) {
		this.context = context;
		bitmapUtils = new BitmapUtils(this.context);
		bitmapUtils.configDefaultLoadingImage(R.drawable.f1);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.f1);
		// RGB_565 stores two bytes per pixel and has no alpha channel, which halves memory against
		// ARGB_8888 for opaque images.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
	}

	// 可以设置透明度，来使一张图片从一个透明渐变到该图片的过程（适用于ImageView.setImageDrawable(transitionDrawable);）
	private void fadeInBitmap(ImageView imageView, Bitmap bitmap) {
		final TransitionDrawable td = new TransitionDrawable(new Drawable[] { transparentDrawable, new BitmapDrawable(imageView.getResources(), bitmap) });
		imageView.setImageBitmap(bitmap);
		td.startTransition(500);
	}

	public void display(ImageView imageView, String url) {
		bitmapUtils.display(imageView, url, new CustomBitmapLoadCallBack());
	}

	public void pauseOnScroll(GridView gridView) {
		// The flags keep loading during an ordinary drag and pause it only during a fling.
		gridView.setOnScrollListener(new PauseOnScrollListener(bitmapUtils, false, true));
	}

	public void pauseOnScroll(XListView xListView) {
		xListView.setOnScrollListener(new PauseOnScrollListener(bitmapUtils, false, true));
	}

	/**
	 * Being an inner class, it can reach the enclosing loader's fadeInBitmap; the three overrides
	 * forward to public hooks that a subclass can replace.
	 */
	public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {

		@Override
		public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			onBitmapLoaded(container, uri, bitmap, config, from);
		}

		@Override
		public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
			onLoadFailedView(container, uri, drawable);
		}

		@Override
		public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {
			onLoadingProgress(container, uri, config, total, current);
		}

		public void onLoadingProgress(ImageView imageView, String uri, BitmapDisplayConfig config, long total, long current) {

		}

		public void onBitmapLoaded(ImageView imageView, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			fadeInBitmap(imageView, bitmap);
		}

		public void onLoadFailedView(ImageView imageView, String uri, Drawable drawable) {

		}
	}
}
