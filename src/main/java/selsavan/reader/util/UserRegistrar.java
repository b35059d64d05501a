/*
 * Registers the device with a server on a background thread and stores the returned user id and
 * related settings in the "selsavan_off" preferences. The task must be started through
 * startRegister, because that is where the preferences RegisterTask reads are opened. The stored
 * netstatus picks the endpoint. Value "1" turns on a mode that also expects pMac and serverIp in
 * the reply and can change UrlConfig's domain.
 */
package selsavan.reader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

import selsavan.reader.config.UrlConfig;
import selsavan.reader.net2.HttpClient2;

public class UserRegistrar {

    private Context context;
    private SharedPreferences prefs;
    private String mac;
    private String deviceName;
    private int channel;
    private boolean showResult = false;

    public UserRegistrar(Context context, String mac, String deviceName, int channel){
        this.mac = mac;
        this.deviceName = deviceName;
        this.context  = context;
        this.channel = channel;
    }

    public void startRegister(boolean showResult){
        this.showResult = showResult;
        // The preferences are opened here rather than in the constructor, so a RegisterTask run
        // without this call would find prefs null.
        prefs = context.getSharedPreferences("selsavan_off", context.MODE_PRIVATE);
        RegisterTask task = new RegisterTask(mac,deviceName, channel);
        task.execute();
    }

    public class RegisterTask extends AsyncTask<String, Object, Boolean> {
        private String mac;
        private String deviceName;
        private int type;

        private String localPmac;
        private String pMac;
        private String serverIp;

        /**
         * Set in registerUser and read in handleResult; AsyncTask makes writes in doInBackground
         * visible to onPostExecute.
         */
        private boolean blueMode = false;

        private String userId;

        RegisterTask(String mac, String deviceName, int type) {
            this.mac = mac;
            this.deviceName = deviceName;
            this.type = type;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected Boolean doInBackground(String... params) {
            return registerUser(params);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }
        protected Boolean registerUser(String... params) {
            Boolean b = false;
            String urlString = null;
            try {

                String netstatus = prefs.getString("netstatus", "");
                localPmac = prefs.getString("pmac", "");
                String wxId = prefs.getString("isLogin", "");

                // netstatus "0" returns false with no request; "1" uses UrlConfig.URL_USER; "2"
                // and "4" use UrlConfig.DOMAIN_URL_USER; any other value leaves urlString null.
                if(netstatus.equals("0"))
                    return b;
                else if(netstatus.equals("1")) {
                    urlString = UrlConfig.URL_USER;
                    blueMode = true;
                }
                else if(netstatus.equals("2") || netstatus.equals("4"))
                    urlString = UrlConfig.DOMAIN_URL_USER;
                Log.i("zhangsan","urlString = "+urlString);

                // pmac and wxId come from the stored "pmac" and "isLogin" preferences; userAgents
                // is Build.BRAND and Build.MODEL joined by a space.
                String json = "{\"head\":{\"method\":\"USER_REGIST\"},\"body\":{\"mac\":\""+mac+"\",\"deviceName\":\""+deviceName+"\",\"pmac\":\""+localPmac+"\",\"wxId\":\""+wxId+"\",\"deviceId\":\"\",\"sim\":\"\",\"versionNum\":\"\",\"nickName\":\"\",\"mobile\":\"\",\"userAgents\":\""+Build.BRAND+" "+ Build.MODEL +"\"}}";
                Log.i("zhangsan", "RegisterTask -> json = " + json);

                String resultString = HttpClient2.post(urlString, json);

                Log.i("zhangsan", "RegisterTask -> resultString = " + resultString);
                JSONObject jsonObject = new JSONObject(resultString);

                Log.i("zhangsan","RegisterTask - > resultString = "+resultString);

                // userId is read before resultCode, so a reply without it throws and the catch
                // returns false even when resultCode is 0.
                userId = jsonObject.getString("userId");
                int resultCode = jsonObject.getInt("resultCode");
                if(!blueMode){
                    if(resultCode == 0)
                        b = true;
                }else{
                    // In this mode success also requires pMac and serverIp; if either is missing,
                    // getString throws and the registration fails.
                    if(resultCode == 0){
                        pMac = jsonObject.getString("pMac");
                        serverIp = jsonObject.getString("serverIp");
                        b = true;
                    }
                    else if(resultCode == 4)
                        ToastUtil.show(context, "系统验证失败！");
                    else if(resultCode == 5)
                        ToastUtil.show(context, "数据库连接失败！");
                }
            } catch (Exception e) {
                e.printStackTrace();
                b = false;
            }
            return b;
        }
        protected void handleResult(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                SharedPreferences.Editor e = prefs.edit();
                if(blueMode){
                    e.putBoolean("blueread_register", true);
                    // getString renders a JSON null as the text "null", so neither that nor an
                    // empty string overwrites the stored pmac.
                    if(pMac != null && !pMac.equals("") && !pMac.equals("null"))
                        e.putString("pmac",pMac);
                    if(serverIp != null && !serverIp.equals("")) {
                        // The domain is switched only when the server's address differs from the
                        // stored one, which defaults to UrlConfig.SERVER_IP_DEFAULT.
                        String ip_local = prefs.getString("serverip", UrlConfig.SERVER_IP_DEFAULT);
                        if(!ip_local.equals(serverIp)){
                            e.putString("serverip", serverIp);
                            UrlConfig.setDomain(serverIp);
                        }
                    }
                }
                else{
                    // registration flag keyed by the server registered with
                    e.putBoolean(UrlConfig.DOMAIN, true);
                }
                e.putString("userid", userId);
                // commit writes synchronously, so the values are saved before the toast and log
                // below.
                e.commit();
                if(showResult) {
                    ToastUtil.show(context, "注册成功，请尝试重新下载");
                }
                System.out.println("用户id生成成功");
            } else{
                System.out.println("用户id生成失败");
            }
        }


    }
}
