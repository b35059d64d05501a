/*
 * Keeps decoded bitmaps under positive integer ids in memory, with a byte budget of one sixth of
 * the VM's maximum heap. put adds the new bitmap's byte count to a running total and then calls
 * trimToSize. trimToSize removes and recycles bitmaps from the least recently accessed end until
 * the total fits the budget. clear empties the map and resets the total to zero.
 */
package selsavan.reader.cache;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapCache {

    /** 最大内存值 **/
    private long maxSize = 0;

    /** 当前内存值大小 **/
    private long currentSize = 0;

    /** 存放key-value容器 **/
    private Map<Integer, Bitmap> cache;

    /**
     * 设置最大内存值为：JVM最大内存值的1/6
     */
    public BitmapCache() {
        // 通过Runtime.getRuntime()获取JVM最大内存值
        maxSize = Runtime.getRuntime().maxMemory() / 6;
        // The true flag orders iteration from least to most recently accessed, which is the order
        // trimToSize evicts in.
        cache = Collections.synchronizedMap(new LinkedHashMap<Integer, Bitmap>(
                10, 1.5f, true));
    }

    /**
     * 根据key获取Bitmap
     **/
    public Bitmap get(int id) {
        try {
            if (!cache.containsKey(id))
                return null;
            Bitmap bmp = cache.get(id);
            return bmp;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * 根据key存放value到Map容器中，其中限定不能Map中的存放的图片不能大于设置的最大内存maxSize，
     * 否则会动态调用trimToSize()方法减去先前的内存
     **/
	public void put(int id, Bitmap bitmap) {
        if (id < 1 || bitmap == null)
            return;
        try {
            if (cache.containsKey(id)){
                // Subtracting the replaced bitmap's size first keeps currentSize counting each id
                // once.
                currentSize = currentSize - sizeOf(cache.get(id));
            }
            cache.put(id, bitmap);
            currentSize = currentSize + sizeOf(bitmap);
            trimToSize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 动态调整Map容器
     **/
	private void trimToSize() {
        if (currentSize > maxSize) {
            Iterator<Map.Entry<Integer, Bitmap>> iterator = cache.entrySet()
                    .iterator();
            // With maxSize 16 MB and 20 MB held, entries go oldest first until 16 MB or less
            // remain.
            while (iterator.hasNext()) {
                Map.Entry<Integer, Bitmap> entry = (Map.Entry<Integer, Bitmap>) iterator
                        .next();
                Bitmap bmp = entry.getValue();
                if (bmp != null) {
                    currentSize = currentSize - sizeOf(bmp);
                    bmp.recycle();
                    iterator.remove();
                    if (currentSize <= maxSize)
                        break;
                }
            }
        }
    }

    /**
     * 获取图片内存值
     **/
	private long sizeOf(Bitmap bitmap) {
        // A 1080-wide ARGB_8888 bitmap has 4320 row bytes, so 1920 rows give 8,294,400 bytes.
        return bitmap == null ? 0 : bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * 清除Map容器
     **/
    public void clear() {
        cache.clear();
        currentSize = 0;
    }

}
