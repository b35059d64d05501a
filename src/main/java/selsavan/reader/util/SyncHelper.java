/*
 * Gathers usage records from the local ReadInfoTable and uploads usage data to the server. The
 * "data_base" preference holds the first record id not yet uploaded, and lastId marks one past the
 * newest row. uploadRecords sets lastId and reads the rows in [data_base, lastId), and
 * SaveUserActionTask stores lastId into "data_base" after a successful upload. WifiVerifyTask runs
 * first: it probes the verify URL to pick the direct or domain endpoint, then starts
 * SaveUserActionTask with the info text it was given.
 */
package selsavan.reader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.db.QueryDatabase;
import selsavan.reader.net2.HttpClient2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用内使用记录辅助类。
 */
public class SyncHelper {
    private SharedPreferences prefs;

    private String lastId;

    public SyncHelper(SharedPreferences prefs, String lastId) {
        this.prefs = prefs;
        this.lastId = lastId;
    }

    /**
     * 读取尚未上传的使用记录。
     */
    public void uploadRecords(SQLiteDatabase db, QueryDatabase dbHelper) {
        // one past the newest record id: the upper bound of the range below
        StringBuilder sql = new StringBuilder("select max(id) + 1 from " + QueryDatabase.ReadInfoTable.TABLE_NAME);

        // max(id) is SQL NULL on an empty table, so getString returns null and lastId falls back
        // to "1". If data_base is also "1", the range below is then empty.
        Cursor c = db.rawQuery(sql.toString(), null);
        if (c.moveToNext()) {
            lastId = c.getString(0);
            if (null == lastId) lastId = "1";
        }

        sql.setLength(0);
        sql.append("select * from ").append(QueryDatabase.ReadInfoTable.TABLE_NAME);
        // Example: data_base "5" and a newest id of 9 give lastId "10", which selects rows 5
        // through 9.
        sql.append(" where id ").append(">=").append(prefs.getString("data_base", "1"));
        sql.append(" and").append(" id").append("<").append(lastId);
        Cursor cursor = dbHelper.queryCursor(sql.toString(), null);

        JSONArray info = new JSONArray();
        // The stored user id is the same for every row. uid is the device mac from the
        // application, and mac is the value saved with each row.
        String userID = prefs.getString("userid", "");
        while (cursor.moveToNext()) {
            String bookID = cursor.getString(cursor
                    .getColumnIndex("bookid"));
            String bookCode = cursor.getString(cursor
                    .getColumnIndex("bookcode"));
            String category = cursor.getString(cursor
                    .getColumnIndex("category"));
            String mac = cursor.getString(cursor.getColumnIndex("mac"));
            JSONObject object = new JSONObject();
            // A JSONException while filling one object skips only that row; the loop continues.
            try {
                object.put("uid", MbookReaderApplication.macAddress);
                object.put("bookid", bookID);
                object.put("bookCode", bookCode);
                object.put("userid", userID);
                object.put("category", category);
                object.put("mac", mac);
                object.put("qTime",
                        cursor.getString(cursor.getColumnIndex(QueryDatabase.ReadInfoTable.TIME)));
                info.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Equal bounds mean no rows were added since the last successful upload.
        if (lastId.equals(prefs.getString("data_base", "1"))) {
            return;
        }
    }

    /**
     * 上传应用内使用记录的异步任务类。
     */
    public class SaveUserActionTask extends AsyncTask<String, Void, Boolean> {
        private String result;

        private int netStatus;

        private String info;

        /**
         * netStatus uses WifiVerifyTask's codes. info must already be JSON text, because it is
         * inserted into the body unquoted.
         */
        public SaveUserActionTask(int netStatus, String info) {
            this.netStatus = netStatus;
            this.info = info;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return saveAction(params);
        }

        /**
         * netStatus picks the endpoint: 1 is the direct address and 2 is the domain address.
         * "data_base" advances to lastId only when the server answers resultCode "1". Any other
         * answer or exception leaves it unchanged, so the same range is sent again next time.
         */
        protected Boolean saveAction(String... param) {
            String newUrl = null;
            if (this.netStatus == 1) {
                newUrl = UrlConfig.URL_USER;
            } else if (this.netStatus == 2) {
                newUrl = UrlConfig.DOMAIN_URL_USER;
            }
            String params = "{\"head\":{\"method\":\"USER_ACTION_SAVE\"},\"body\":{\"info\":" + info + "}}";
            try {
                result = HttpClient2.post(newUrl, params);
                JSONObject jsonObj = new JSONObject(result);
                // resultCode is read as a string, so a numeric 1 in the response matches too.
                // lastId is whatever uploadRecords last set on this helper.
                if (jsonObj.getString("resultCode").equals("1")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("data_base", lastId);
                    editor.commit();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * 验证Wifi是否可以连接到外网的异步任务类。
     */
    public class WifiVerifyTask extends AsyncTask<String, Void, Integer> {
        private Context context = null;
        String lastError = null;
        boolean cancelled = false;

        String status;

        String message;

        JSONObject response;
        String info;

        public WifiVerifyTask(Context context, String info) {
            this.context = context;
            this.info = info;

        }

        @Override
        protected Integer doInBackground(String... params) {
            return checkWifi(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }


        protected Integer checkWifi(String... param) {

            // 1：使用直连地址，2：使用域名地址，0：不上传
            int result = 1;
            try {
                String xinitUrl = UrlConfig.URL_VERIFY;
                String secretParams = "{\"head\":{\"method\":\"SYSTEM_WIFI_VERIFY\"},\"body\":{}}";
                String responseStr = HttpClient2
                        .post(xinitUrl, secretParams);

                // A null or empty response returns 0, so nothing is uploaded.
                if (null == responseStr || responseStr.equals("")) {
                    return 0;
                }
                JSONObject jsonObject = new JSONObject(responseStr);
                int resultCode = jsonObject.getInt("resultCode");
                // resultCode 0 selects the direct address, 1 selects the domain address, and any
                // other code skips the upload.
                if (0 == resultCode) {
                    result = 1;
                } else if (1 == resultCode) {
                    result = 2;
                } else {
                    result = 0;
                }
            } catch (Exception e) {
                // Any exception, such as the probe failing to connect, still selects the domain
                // address, so an upload is attempted.
                result = 2;
            }

            return result;
        }

        /**
         * The result values match SaveUserActionTask's netStatus, so a positive result is passed
         * straight through as the endpoint choice.
         */
        protected void handleResult(Integer result) {
            super.onPostExecute(result);
            if (result > 0) {
                //后台上传用户操作
                new SaveUserActionTask(result, info).execute(new String[]{""});
            }
        }
    }
}
