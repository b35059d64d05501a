/*
 * Opens stored books in the reader that matches their format, and queues new book downloads.
 * downloadBook and addDownload set shared fields, then start a BookDownloadTask that copies those
 * fields. In the background the task posts a BOOK_DOWNLOAD request to the server picked by the
 * "netstatus" preference. On the UI thread it then passes the returned url to the DownloadManager,
 * saves a bookcase entry and broadcasts "book_down_list". Each entry point also records an action
 * code through BookRepository: 2 when opening and 4 when downloading. BookStatusTask posts a
 * status request built from the last opened bookCode and the stored userId.
 */
package selsavan.reader.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.selsavan.mupdf.LYMuPDFActivity;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.activity.MbookReaderActivity;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.db.BookRepository;
import selsavan.reader.db.QueryDatabase;
import selsavan.reader.download.DownloadManager;
import selsavan.reader.download.DownloadService;
import selsavan.reader.entity.BookcaseItem;
import selsavan.reader.net2.HttpClient2;

import org.json.JSONObject;

/**
 * 图书下载的帮助类。
 */
public class BookDownloader {

    private Context context;

    private DownloadManager downloadManager;
    private BookcaseItem currentBook;
    MbookReaderApplication application;
    private String bookCode;
    private String bookName="";
    private String coverUrl="";
    private String author="";
    private String bookTitle;
    private SQLiteDatabase db;
    private QueryDatabase dbHelper;

    private boolean updateMode;

    private SharedPreferences prefs;

    private String userId;

    public BookRepository bookDb;
    /**
     * Preferences come from "selsavan_off". userId is read once here, so later changes to "userid"
     * are not seen by this instance.
     */
    public BookDownloader (Context cxt) {
        context = cxt;
        bookDb = BookRepository.getInstance();
        prefs = cxt.getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);
        userId = prefs.getString("userid", "");
    }

    public void openBook (final String bookCode, String mbookNo, String bookExt){

        this.bookCode = bookCode;

        // The open action is recorded before the format is checked, so it is logged even when
        // bookExt matches no branch and nothing starts.
        bookDb.addBookAction(bookCode, 2, mbookNo);
        // bookExt must not be null. "1" opens the text reader with bookCode as the intent action,
        // "3" opens the PDF viewer and "4" the EPUB reader; these are the same codes
        // getFileExtension maps to txt, pdf and epub.
        if (bookExt.equals("1")) {
            Intent intent = new Intent();
            intent.setClass(context, MbookReaderActivity.class);
            intent.setAction(bookCode);
            context.startActivity(intent);
        } else if (bookExt.equals("3")) {
            // The book must already be on the bookcase. Its stored bookId is parsed into the data
            // Uri that the viewer opens.
            BookcaseItem bookcaseItem = BookRepository.getInstance().getBookcaseByBookNo(bookCode);
            Intent intent = new Intent();
            Uri uri = Uri.parse(bookcaseItem.bookId);
            intent.setClass(context, LYMuPDFActivity.class);
            intent.putExtra("bookId",bookCode);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            context.startActivity(intent);
        } else if (bookExt.equals("4")){
            BookcaseItem bookcaseItem = BookRepository.getInstance().getBookcaseByBookNo(bookCode);
            Intent intent = new Intent();
            intent.setClass(context, org.geometerplus.android.fbreader.FBReader.class);
            intent.putExtra("bookId",bookCode);
            intent.setData(Uri.parse(bookcaseItem.bookId));
            context.startActivity(intent);
        }
    }

    public void downloadBook(final String bookCode,String mbookNo,String bookExt){
        // In update mode the task replaces the name and cover with the server's values. author is
        // still copied from the field, so it keeps whatever the last addDownload set, or "" if
        // none ran.
        updateMode = true;
        this.downloadManager = DownloadService.getDownloadManager(context);
        // The fields must be assigned before this line, because the task copies them in its
        // constructor.
        new BookDownloadTask(bookCode, bookExt, mbookNo).execute(new String[0]);
        // Action 4 is recorded as soon as the task starts, whatever the task's outcome.
        bookDb.addBookAction(bookCode, 4, mbookNo);
    }

    public void addDownload(final String bookCode, final String mbookNo, String bookExt, String name, String cover, String authorName){
        updateMode = false;
        bookName = name;
        coverUrl = cover;
        author = authorName;
        this.downloadManager = DownloadService.getDownloadManager(context);
        new BookDownloadTask(bookCode, bookExt, mbookNo).execute(new String[0]);
        bookDb.addBookAction(bookCode, 4, mbookNo);
    }

    /**
     * Takes bookName, coverUrl, author and updateMode from the call that made it, so a later call
     * does not change this download; downloadManager is read from the enclosing object.
     */
    public class BookDownloadTask extends AsyncTask<String, Void, Boolean> {
        private String bookCode;

        private String bookName = BookDownloader.this.bookName;

        private String coverUrl = BookDownloader.this.coverUrl;

        private String author = BookDownloader.this.author;

        private final boolean updateMode = BookDownloader.this.updateMode;

        private String fileType;

        private String source;

        /**
         * Failure reasons are appended to this prefix, and handleResult shows the whole string as
         * a toast when the task fails.
         */
        String errorMessage = "图书下载失败 -> ";

        /**
         * url and privateKey are filled in the background step and read by handleResult on the UI
         * thread.
         */
        private String url;

        private String privateKey;

        public BookDownloadTask(String bookId, String fileType, String store) {
            this.bookCode = bookId;
            this.fileType = fileType;
            this.source = store;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return checkDownloadBook(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        protected Boolean checkDownloadBook(String... params) {
            boolean result = false;
            Boolean netStatus = true;
            try {
                String newUrl = null;
                String pmac  = prefs.getString("pmac","");
                // "0" stops before any request is made. "1" uses URL_BOOK and "2" uses
                // DOMAIN_URL_BOOK. Any other or missing value leaves netStatus true and newUrl
                // null, and the post is still made.
                if (prefs.getString("netstatus", "").equals("0")) {
                    netStatus = false;
                    errorMessage += "网络不可用";
                    result = false;
                }
                else if (prefs.getString("netstatus","").equals("1")) {
                    netStatus = true;
                    newUrl = UrlConfig.URL_BOOK;
                } else if (prefs.getString("netstatus", "").equals("2")) {
                    netStatus = true;
                    newUrl = UrlConfig.DOMAIN_URL_BOOK;
                }
                if(netStatus){
                    String wxId = prefs.getString("isLogin","");
                    // The body carries bookCode, the application's mac address, the stored pmac
                    // and the "isLogin" value, which is sent as wxId.
                    String requestBody = "{\"head\":{\"method\":\"BOOK_DOWNLOAD\"},\"body\":{\"bookCode\":\""+bookCode+"\",\"mac\":\""+MbookReaderApplication.macAddress+"\",\"pmac\":\""+pmac+"\",\"wxId\":\""+wxId+"\"}}";
                    String strResult = HttpClient2
                            .post(newUrl, requestBody);
                    if (strResult != null && !strResult.equals("")) {
                        JSONObject object = new JSONObject(strResult);
                        int resultCode = object.getInt("resultCode");
                        // Success needs both a "url" and a "PrivateKey" key. getString throws when
                        // either is missing, and the catch below turns that into the unknown-error
                        // message.
                        if (resultCode == 0) {
                            url = object.getString("url");
                            privateKey = object.getString("PrivateKey");
                            // optString gives "" for a missing name or cover, and that empty value
                            // then replaces the stored one.
                            if(updateMode){
                                bookName = object.optString("name");
                                coverUrl = object.optString("coverUrl");
                            }
                            if (url != null && !url.isEmpty()) {
                                result = true;
                            } else {
                                errorMessage += "下载链接有误";
                                result = false;
                            }
                        } else {
                            errorMessage += object.optString("description");
                            // resultCode 2 also starts a user re-registration keyed on the mac
                            // address; the download still counts as failed.
                            if(object.getInt("resultCode") == 2){
                                new UserRegistrar(context, MbookReaderApplication.macAddress, "mac", 1).startRegister(true);
                            }
                            result = false;
                        }
                    } else {
                        errorMessage = errorMessage + "无结果";
                        result = false;
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                errorMessage += "未知错误";
                result = false;
            }
            return result;
        }


        protected void handleResult(Boolean result) {
            if (result) {

                Date date = new Date();
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Example: fileType "3" and bookCode "B7" give <external
                // storage>/navyanhui/book/pdf/B7.pdf. An unmapped number gives an empty extension,
                // so the folder and the file suffix are both blank.
                String filePath = Environment.getExternalStorageDirectory() + File.separator+"navyanhui"+ File.separator+"book" + File.separator + getFileExtension(fileType)
                        + File.separator + bookCode + "." + getFileExtension(fileType);
                File f = new File(filePath);
                // A file left at the target path is deleted first, so the new download does not
                // meet an old copy.
                if (f.exists()) {
                    f.delete();
                }
                try {
                    downloadManager.addNewDownload(bookCode,
                            coverUrl, url, bookName, author,
                            filePath, simpleDate.format(date), true, false, source, null);
                    // org.json's getString returns the text "null" for a JSON null, so that value
                    // is stored as an empty key instead.
                    if(privateKey.equals("null")){
                        privateKey = "";
                    }
                    // The bookcase entry records the same filePath the download manager was given,
                    // so the entry and the download share one location.
                    currentBook = new BookcaseItem(filePath, bookCode, bookName, author, 0, privateKey);
                    bookDb.addBookcase(currentBook);
                    Intent intent = new Intent();
                    intent.setAction("book_down_list");
                    intent.putExtra("type", "1");
                    context.sendBroadcast(intent);
                    ToastUtil.show(context, "已添加到书架");
                } catch (DbException e) {
                    LogUtils.e("TAG", e);
                }
            } else
                ToastUtil.show(context, errorMessage);
        }
    }

    /**
     * Format codes match openBook's bookExt values; other numbers fall through to "". A
     * non-numeric code makes parseInt throw NumberFormatException.
     */
    private String getFileExtension(String fileType) {
        String extension = "";
        switch (Integer.parseInt(fileType)) {
            case 1:
                extension = "txt";
                break;
            case 3:
                extension = "pdf";
                break;
            case 4:
                extension = "epub";
                break;
        }
        return extension;
    }
    public class BookStatusTask extends AsyncTask<String, Void, Boolean> {
        private String bookCode;

        private String response;
        private String method;
        private String errorText;
        private BookStatusTask(Context cxt,String bookCode,String state) {
            this.bookCode = bookCode;
            this.method = state;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return requestBookStatus(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onStatusChecked(result);
        }

        protected Boolean requestBookStatus(String... param) {
            try {
                // A netstatus of "0" returns false without a request. "1" and "2" pick URL_USER or
                // DOMAIN_URL_USER, as in the download task.
                if(prefs.getString("netstatus", "").equals("0"))
                    return false;
                String newUrl = null;
                if (prefs.getString("netstatus", "").equals("1")) {
                    newUrl = UrlConfig.URL_USER;
                } else if (prefs.getString("netstatus", "").equals("2")) {
                    newUrl = UrlConfig.DOMAIN_URL_USER;
                }
                // An empty userId becomes "0" and is kept in the outer field, so later requests
                // from this instance also send "0". It goes into the JSON unquoted, as a number.
                if(userId == null || userId.equals("")){
                    userId = "0";
                }
                // The book code comes from the enclosing object, set by the last openBook call,
                // and not from this task's own bookCode field.
                String params = "{\"head\":{\"method\":\""+method+"\"},\"body\":{\"bookCode\":\""+BookDownloader.this.bookCode+"\",\"userId\":"+userId+",\"mac\":\""+ MbookReaderApplication.macAddress+"\"}}";
                response = HttpClient2.post(newUrl, params);
                JSONObject object = new JSONObject(response);
                int result = object.getInt("resultCode");
                // Only resultCode 0 counts as success; any other code or an unparsable response
                // yields false.
                if (result == 0 ) {
                    return true;
                }
            } catch (Exception e) {
                this.errorText = this.errorText + " " + e.getMessage();
            }
            return false;
        }

        protected void onStatusChecked(Boolean result) {
            if(result){
            }
        }

    }
}
