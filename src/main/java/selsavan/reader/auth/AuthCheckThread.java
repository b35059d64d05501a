/*
 * Background check that, on network code "2" only, posts the device MAC, the stored "pmac" and the
 * login value to the user service. It records whether access is authorized as a boolean preference
 * whose key is the pmac value itself. A response of 1 means authorized.
 */
package selsavan.reader.auth;

import android.content.SharedPreferences;
import android.util.Log;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.net2.HttpClient2;

import org.json.JSONObject;

public class AuthCheckThread extends Thread {

    private SharedPreferences prefs;

    public AuthCheckThread(SharedPreferences prefs) {
        this.prefs = prefs;

    }

    public void startAuthCheck() {

        // start() is called only here, and only when netstatus is "2". A Thread can be started
        // once, so a second call with that status throws IllegalThreadStateException.
        if (prefs.getString("netstatus", "").equals("2")) {

            start();
        }
    }

    @Override
    public void run() {
        try {
            /**
             * 验证域名权限的请求
             */
            String methodName = "USER_LOGIN_DEVICE";
            String pmac = prefs.getString("pmac", "");
            String isLogin = prefs.getString("isLogin", "");
            String xmlstr = "{\"head\":{\"method\":\"" + methodName + "\"},\"body\":{\"mac\":\"" + MbookReaderApplication.mac + "\",\"pmac\":\"" + pmac + "\",\"wxId\":\"" + isLogin + "\"}}";
            String response = HttpClient2.post(UrlConfig.DOMAIN_URL_USER, xmlstr);
            SharedPreferences.Editor editor = prefs.edit();
            if (response != null && !response.equals("")) {
                JSONObject jObject = new JSONObject(response);
                int ifAuthorized = jObject.getInt("ifAuthorized");
                Log.i("liming", " -> 云资源访问权限 -> " + ((ifAuthorized == 1) ? "有效期内" : "未授权或已过期"));
                // An ifAuthorized of 1 stores true and any other value stores false. If the
                // request or the JSON parsing throws, the error is printed and nothing is stored.
                editor.putBoolean(pmac, ifAuthorized == 1 ? true : false);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
