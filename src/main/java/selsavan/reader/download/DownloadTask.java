/*
 * Base for download tasks: it holds the number of items to fetch, a position checked by isValid,
 * and helpers subclasses use to save text and set cookies. writeZip stores content as a one-entry
 * zip named by the zero-padded index. addCookie lets the subclass adjust each cookie before it is
 * stored.
 */
package selsavan.reader.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import selsavan.reader.util.Charsets;
import selsavan.reader.util.StoragePaths;
import selsavan.reader.util.StringUtils;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 下载任务抽象基类;
 */
public abstract class DownloadTask {
    
    public static final String SESSION_COOKIE_NAME = "JSESSIONID";
    
    public static final String SUCCESS_VALUE = "success";

    /**
     * Starts at -1, so isValid is false until reset moves it to 0.
     */
    protected int index = -1;

    private int count;

    /** Cookie 的过期时间*/
    private Calendar expiryCalendar;

    /** 获取要下载的总数*/
    public int getCount() {
        return count;
    }

    /** 设置要下载的总数*/
    public void setCount(int count) {
        this.count = count;
    }

    /** 重置下载内容*/
    public void reset() {
        index = 0;
    }

    /** 是否在要下载的集合范围内*/
    public boolean isValid() {
        // Example: with count 3, indexes 0 to 2 are valid; with count 0 none are.
        return index > -1 && index < count;
    }

    /** 把要下载的内容以GBK编码存入 zip 文件*/
    protected void writeZip(int category, int index, String content) throws IOException {
        String zipName = StringUtils.padLeft(index, 3);
        File saveFile = new File(StoragePaths.getLoadImageSubDir(category), zipName);
        FileOutputStream out = new FileOutputStream(saveFile);
        ZipOutputStream zipOut = new ZipOutputStream(out);
        zipOut.putNextEntry(new ZipEntry(zipName));
        // Text is encoded as GBK bytes before compression.
        zipOut.write(content.getBytes(Charsets.GBK.charset()));
        zipOut.close();
        out.close();
    }

    /** 添加Cookie 值，有效期为30天*/
    protected void addCookie(CookieStore cookieStore, String name, String value) {
        if (expiryCalendar == null) {
            // Fixed on the first call, so every later cookie from this task shares the expiry 30
            // days after that call.
            expiryCalendar = Calendar.getInstance(Locale.CHINA);
            expiryCalendar.add(Calendar.DAY_OF_YEAR, 30);
        }
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setExpiryDate(expiryCalendar.getTime());
        cookieStore.addCookie(decorateCookie(cookie));
    }

    public abstract String resolveName(String name);
    
    protected abstract BasicClientCookie decorateCookie(BasicClientCookie cookie);
}
