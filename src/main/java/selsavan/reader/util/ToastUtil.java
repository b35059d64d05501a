/*
 * Shows a short toast at once on the main thread and otherwise posts it to the main looper, so
 * background threads may call it; showToast is another name for show.
 */
package selsavan.reader.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Short toasts, shown on the main thread whichever thread asks. */
public class ToastUtil {

    public static void show(final Context context, final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            // The posted toast appears later, after this method has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showToast(Context context, String text) {
        show(context, text);
    }
}
