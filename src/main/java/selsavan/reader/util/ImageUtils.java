package selsavan.reader.util;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import selsavan.reader.MbookReaderApplication;

public class ImageUtils {
    /**
     * 直接加载图片
     *
     * @param path
     * @param view
     */
    public static void loadImage(@Nullable Object path,ImageView view) {
        // Uses the application instance, so the load is not tied to any Activity's lifecycle.
        Glide.with(MbookReaderApplication.getInstance()).load(path).into(view);
    }

    /**
     * 直接加载图片
     *
     * @param context 上下文
     * @param path
     * @param view
     */
    public static void loadImage(Context context,@Nullable Object path,ImageView view) {
        // A null context falls back to the application instance instead of failing.
        Glide.with(context == null ? MbookReaderApplication.getInstance() : context).load(path).into(view);
    }

    /**
     * 加载指定分辨率的图片
     *
     * @param context 上下文
     * @param path
     * @param view
     * @param resize
     */
    public static void loadImageResized(Context context,
                                        @Nullable Object path, ImageView view, int... resize) {
        RequestOptions options = new RequestOptions();

        // Two values give width and height, one value a square. None, or more than two, leaves
        // the options at their defaults.
        switch (resize.length) {
            case 2:
                options.override(resize[0], resize[1]);
                break;
            case 1:
                options.override(resize[0]);
                break;
        }
        Glide.with(context == null ? MbookReaderApplication.getInstance() : context).load(path).apply(options).into(view);
    }

    /**
     * 关闭正在加载的图片
     */
    public static void pauseLoading() {
        Glide.with(MbookReaderApplication.getInstance()).pauseRequests();
    }

    /**
     * 恢复加载图片
     */
    public static void resumeLoading() {
        Glide.with(MbookReaderApplication.getInstance()).resumeRequests();
    }
}
