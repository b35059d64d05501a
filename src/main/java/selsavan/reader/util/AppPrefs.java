/*
 * Static helpers that write and read string, int and boolean values by key in one preference file,
 * and remove a key. Every call fetches the SharedPreferences handle again, so the class keeps no
 * state of its own. A value written by one method is read back by the matching getter under the
 * same key.
 */
package selsavan.reader.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All accessors use the private preference file AppConstants.APP_NAME. commit() writes
 * synchronously and blocks the calling thread.
 */
public class AppPrefs {

    //--------String类型共享数据----------------
    public static void putString(Context cxt,String key, String content) {
        SharedPreferences cache = cxt.getSharedPreferences(AppConstants.APP_NAME, Context.MODE_PRIVATE);
        cache.edit().putString(key, content).commit();
    }

    //------int类型共享数据-----------------------
    public static void putInt(Context cxt,String key, int content) {
        SharedPreferences cache = cxt.getSharedPreferences(AppConstants.APP_NAME, Context.MODE_PRIVATE);
        cache.edit().putInt(key, content).commit();
    }

    //------boolean类型共享数据--------------------
    public static void putBoolean(Context cxt,String key, Boolean content) {
        SharedPreferences cache = cxt.getSharedPreferences(AppConstants.APP_NAME, Context.MODE_PRIVATE);
        // content is unboxed here, so putBoolean needs a non-null Boolean.
        cache.edit().putBoolean(key, content).commit();
    }

    //------String类型读取共享数据----------
    public static String getString(Context cxt,String key) {
        SharedPreferences cache = cxt.getSharedPreferences(AppConstants.APP_NAME, Context.MODE_PRIVATE);
        // A missing key returns "", so an absent string looks the same as a stored empty one;
        // getInt and getBoolean fall back to 0 and false in the same way.
        return cache.getString(key, "");
    }

    //------int类型读取共享数据----------
    public static int getInt(Context cxt,String key) {
        SharedPreferences cache = cxt.getSharedPreferences(AppConstants.APP_NAME, Context.MODE_PRIVATE);
        return cache.getInt(key, 0);
    }

    //------boolean类型读取共享数据--------------
    public static Boolean getBoolean(Context cxt,String key) {
        SharedPreferences cache = cxt.getSharedPreferences(AppConstants.APP_NAME, Context.MODE_PRIVATE);
        return cache.getBoolean(key, false);
    }

    //-------删除节点数据--------------
    public static void remove(Context cxt,String value){
        SharedPreferences cache = cxt.getSharedPreferences(AppConstants.APP_NAME, Context.MODE_PRIVATE);
        // The parameter is the key to delete. Removing an absent key changes nothing, and that
        // key's getter then returns its default.
        cache.edit().remove(value).commit();
    }

}
