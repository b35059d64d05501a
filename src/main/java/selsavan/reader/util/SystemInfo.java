/*
 * Static helpers that read Android environment state: external storage, screen metrics, SDK and
 * app version, device id, connection type and the HTTP proxy to use. The only state kept is one
 * DisplayMetrics object, which the screen-size methods refill from the given activity's default
 * display before they read a field. The network methods query ConnectivityManager on every call,
 * so each answer reflects the moment of the call.
 */
package selsavan.reader.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * 安卓系统信息相关类，包含设备信息收集
 *
 */

public class SystemInfo
{

    public static final int NETWORK_UNKNOWN = -1;
    public static final int NETWORK_MOBILE = 1;
    public static final int NETWORK_WIFI = 2;
    public static boolean enabled = true;
    /**
     * A single object shared by all callers of getScreenWidth and getScreenHeight, overwritten on
     * every call.
     */
    private static DisplayMetrics displayMetrics = null;

    static
    {
        displayMetrics = new DisplayMetrics();
    }

    /**
     * True only for the MEDIA_MOUNTED state; a read-only mount or any other state counts as not
     * mounted.
     */
    public static boolean isSdCardMounted()
    {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns null when storage is not mounted, and getSdCardPath passes that null on.
     */
    public static File getSdCardDirectory()
    {
        if (isSdCardMounted())
        {
            return Environment.getExternalStorageDirectory();
        }

        return null;
    }

    /**
     * 获得sd卡目录
     *
     * @return
     */
    public static String getSdCardPath()
    {
        return getSdCardDirectory() != null ? getSdCardDirectory()
                .getAbsolutePath() : null;
    }

    /**
     * 获得屏幕宽度
     *
     * @param activity
     * @return
     */
    public static int getScreenWidth(Activity activity)
    {
        // Refills the shared displayMetrics from this activity's display before the width is read,
        // so the value is never left over from an earlier call.
        activity.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);

        return displayMetrics.widthPixels;
    }

    /**
     * 获得屏幕高度
     *
     * @param activity
     * @return
     */
    public static int getScreenHeight(Activity activity)
    {
        activity.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * 获取当前屏幕默认dpi
     *
     * @return
     */
    public static int getScreenDensityDpi()
    {
        // read from the display itself, as no activity is at hand to fill displayMetrics
        return android.content.res.Resources.getSystem().getDisplayMetrics().densityDpi;
    }

    /**
     * 安卓SDK版本号
     *
     * @return
     */
    public static String getSdkVersion()
    {
        // Build.VERSION.SDK holds the API level as a string.
        return android.os.Build.VERSION.SDK;
    }

    /**
     * Wifi is tested first, so with both wifi and mobile connected the result is NETWORK_WIFI.
     * When the connectivity service is missing the result is 0, which differs from
     * NETWORK_UNKNOWN, so callers can see four distinct outcomes.
     */
    public static int getNetworkType(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr != null)
        {
            NetworkInfo mobNetInfo = connMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo = connMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Compares the state's enum name with "CONNECTED"; connecting, suspended and
            // disconnected states all fall through to the next test.
            if ((wifiNetInfo != null)
                    && wifiNetInfo.getState().toString().equals("CONNECTED"))
            {
                // wifi
                return NETWORK_WIFI;
            }
            else
            {
                if ((mobNetInfo != null)
                        && mobNetInfo.getState().toString().equals("CONNECTED"))
                // mobile
                {

                    return NETWORK_MOBILE;
                }
                else
                {
                    return NETWORK_UNKNOWN;
                }
            }
        }
        else
        {
            return 0;
        }
    }

    /**
     * The proxy to use: the mobile network's system proxy when one is set, else the one given.
     */
    public static Proxy applyProxy(Context context, Proxy proxy)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, or one reported as unavailable, the caller's proxy is returned
        // untouched, and that proxy may be null.
        if (networkInfo == null || !networkInfo.isAvailable())
        {
            // 当前没有网络可用
            return proxy;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)// 当前使用2G/3G网络
        {
            String host = android.net.Proxy.getDefaultHost();
            int port = android.net.Proxy.getDefaultPort();
            if (host != null)// 存在代理
            {
                // A new Proxy is built on each call from the system default host and port; the
                // object passed in is never changed, only replaced in the returned value.
                InetSocketAddress addr = new InetSocketAddress(host, port);
                proxy = new Proxy(Proxy.Type.HTTP, addr);
            }
        }
        else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)// 当前使用无线网络
        {
        }
        return proxy;
    }

    /**
     * Looks up the fixed package name in the call rather than the context's own package, so it
     * reports that package's versionCode whichever app calls it, and throws NameNotFoundException
     * when that package is not installed.
     */
    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException
    {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = manager.getPackageInfo("com.nr.android", 0);
        return info.versionCode;
    }

    /**
     * Uses the same fixed package lookup as getVersionCode, and fails in the same way.
     */
    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException
    {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = manager.getPackageInfo("com.nr.android", 0);
        return info.versionName;
    }

    /**
     * 获取DeviceId 用Telephone Manager 实现
     *
     * @param context
     * @return
     */
    public static String getDeviceId(Context context)
    {
        // 获取telephone 的manager
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Reads the id from TelephonyManager on every call, without the cached copy that
        // DeviceInfo keeps.
        return telephonyManager.getDeviceId();
    }
}
