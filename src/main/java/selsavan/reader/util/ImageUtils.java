package selsavan.reader.util;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.c_2;
import com.bumptech.glide.f.f;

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
        c_2.c(MbookReaderApplication.getInstance()).a(path).a(view);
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
        c_2.c(context == null ? MbookReaderApplication.getInstance() : context).a(path).a(view);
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
        f options = new f();

        // With two values, case 2 falls through, so both resize[1] and resize[0] are applied. One
        // value applies only resize[0]. None, or more than two, leaves the options at their
        // defaults.
        switch (resize.length) {
            case 2:
                options.g(resize[1]);
            case 1:
                options.e(resize[0]);
                break;
        }
        c_2.c(context == null ? MbookReaderApplication.getInstance() : context).a(path).a(options).a(view);
    }

    /**
     * 关闭正在加载的图片
     */
    public static void pauseLoading() {
        c_2.b(MbookReaderApplication.getInstance()).g();
    }

    /**
     * 恢复加载图片
     */
    public static void resumeLoading() {
        c_2.b(MbookReaderApplication.getInstance()).h();
    }
}
