/*
 * Shows a full-screen login form for an account name and password, tinting each field's underline
 * while it has focus. Confirming with both fields filled starts a background task and closes the
 * dialog at once. The task encrypts the password, posts a JSON request to the user endpoint and
 * reads a numeric resultCode from the reply. Back on the UI thread the code picks a toast; on
 * success it also notifies the listener and records the name in the app's private preferences.
 */
package selsavan.reader.view.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.R;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.util.TripleDesCipher;

import org.json.JSONObject;

/**
 * Implements both listener interfaces itself, so one onClick switch serves all three clickable
 * views and one onFocusChange serves both inputs.
 */
public class LoginDialog extends BaseDialog implements View.OnClickListener, View.OnFocusChangeListener {
    protected final String focesLineColor = "#51ADDC";   //输入框获取焦点时下划线颜色
    protected final String idleLineColor = "#CCCCCC";    //输入框失去焦点的下划线颜色
    
    private Button cancelButton;                 //取消按钮
    private Button confirmButton;                //确认按钮
    private EditText nameInput;                  //登录账号输入框
    private EditText passInput;                  //登录密码输入框
    private View nameLine;                       //账号输入框组件的下划线
    private View passLine;                       //密码输入框组件的下划线
    private TextView forgetPassText;             //忘记密码显示文本组件

    /**
     * Opened from the "selsavan_off" file in the constructor; showLoginResult writes the logged-in
     * name into it under the "isLogin" key.
     */
    private SharedPreferences prefs;
    
    /**
     * May be null, since the success path checks before calling it; setLoginListener can replace
     * it after construction.
     */
    private LoginListener loginListener;

    public LoginDialog(Context context, LoginListener loginListener) {
        super(context);
        
        contentView = getLayoutInflater().inflate(R.layout.login_dialog, null); 
        setSizeByScreenRatio(1.0f, 1.0f);
        
        prefs = context.getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);
        
        this.loginListener = loginListener;
        
        //获取核心组件
        cancelButton = (Button) findViewById(R.id.login_cancel_btn);
        confirmButton = (Button) findViewById(R.id.login_confirm_btn);
        nameInput = (EditText) findViewById(R.id.login_name);
        passInput = (EditText) findViewById(R.id.login_pass);
        nameLine = findViewById(R.id.login_name_line);
        passLine = findViewById(R.id.login_pass_line);
        forgetPassText = (TextView) findViewById(R.id.login_forget_pass);
        
        //注册事件处理
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        forgetPassText.setOnClickListener(this);
        nameInput.setOnFocusChangeListener(this);
        passInput.setOnFocusChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.login_forget_pass:    //忘记密码点击事件
                ToastUtil.show(getContext(), "请联系管理员重置密码");
                break;
            case R.id.login_cancel_btn:     //取消按钮事件
                this.dismiss();
                break;
            case R.id.login_confirm_btn:    //确认按钮事件
                String loginName = nameInput.getText().toString();
                String password = passInput.getText().toString();
                
                // The checks run in order, so with both fields blank only the account message is
                // shown; whitespace-only input is not equal to "" and passes.
                if(loginName.equals("")){
                    ToastUtil.show(getContext(), "账号不能为空");
                } else if(password.equals("")) {
                    ToastUtil.show(getContext(), "密码不能为空");
                } else {
                    // The task keeps both strings in its own fields, so dismissing right after
                    // execute does not stop it; its result toast appears after the dialog has
                    // already closed.
                    new LoginTask(loginName, password).execute(new String[] {});
                    this.dismiss();
                }
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasfocus) {
        switch(view.getId()){
            case R.id.login_name:
                nameLine.setBackgroundColor(Color.parseColor(hasfocus ? focesLineColor : idleLineColor));
                break;
            case R.id.login_pass:
                passLine.setBackgroundColor(Color.parseColor(hasfocus ? focesLineColor : idleLineColor));
                break;
        }
    }
    
    public void setLoginListener(LoginListener listener) {
        this.loginListener = listener;
    }
    
    /**
     *  登录请求异步任务
     *
     */
    private class LoginTask extends AsyncTask<String, Void, Integer> {
        /**
         * loginName stays as typed and is reported to the listener, while password is overwritten
         * with its encrypted form inside login.
         */
        private String loginName;
        private String password;

        public LoginTask(String loginName, String password) {
            this.loginName = loginName;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // params is always an empty array here, because onClick executes the task with new
            // String[] {}, and login ignores it.
            return login(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread, which is why the toasts and the listener call happen here
            // rather than in login.
            showLoginResult(result);
        }

        /**
         * 发送登录信息，密码加密后提交.
         *
         * @param params 未使用
         * @return 返回错误码
         */
        protected Integer login(String... params) {
            //默认错误码
            int resultCode = -1;
            // -1 stays the result if encryption, the request or JSON parsing throws;
            // showLoginResult reports that as the generic failure.
            try {
                // Overwrites the field, so from here on password holds the ciphertext that goes
                // into the request.
                password = TripleDesCipher.encrypt(password);

                // Only the account name goes through JSONObject.quote; the encrypted password and
                // the MAC address are placed between literal quotes as they are.
                String paramString = "{\"head\":{\"method\":\"SPECIAL_USER_UPDATE\"},\"body\":{\"wxId\":"
                        + JSONObject.quote(loginName) + ",\"password\":\"" + password + "\","
                        + "\"userMac\":\"" + MbookReaderApplication.macAddress + "\",\"userType\":1}}";

                String resultString = HttpClient2.post(UrlConfig.DOMAIN_URL_USER, paramString);
                JSONObject jobj;
                // optInt below falls back to -1 when the reply has no resultCode, so a well-formed
                // reply without one also counts as a failure.
                jobj = new JSONObject(resultString);

                //获取错误码成功
                resultCode = jobj.optInt("resultCode", -1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return resultCode;
        }
        
        protected void showLoginResult(Integer resultCode) {
            // 0 means success and 1 means wrong account or password; -1 and every other code fall
            // through to the retry message.
            if(resultCode==0){
                ToastUtil.show(getContext(), "登录成功");
                if(loginListener!=null){
                    loginListener.onLoginSuccess(loginName);
                }
                // The name is saved after the listener has run; apply writes to disk in the
                // background.
                prefs.edit().putString("isLogin", loginName).apply();
            } else if (resultCode==1){
                ToastUtil.show(getContext(), "账号或密码错误");
            } else {
                ToastUtil.show(getContext(), "登录失败，请稍候重试");
            }
        }
    }
    
    public interface LoginListener{
        public void onLoginSuccess(String loginName);
    }

}
