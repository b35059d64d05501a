/*
 * Downloads a book cover into the image folder, named after the book id, then decodes it from disk
 * into a Bitmap.
 */
package selsavan.reader.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** A book cover fetched once and kept as bookImageDir/<bookId>.jpg. */
public class AndroidUtils {

    /** The cover, downloaded if it is not kept yet; null when it cannot be had. */
    public static Bitmap downloadAndSaveBitmap(String imageUrl, String bookId) {
        new java.io.File(AppConstants.bookImageDir).mkdirs();
        // A negative result from downloadFile means failure, so nothing is decoded.
        if (new UrlHelper().downloadFile(imageUrl, AppConstants.bookImageDir, bookId + ".jpg") < 0) {
            return null;
        }
        return BitmapFactory.decodeFile(AppConstants.bookImageDir + bookId + ".jpg");
    }
}
