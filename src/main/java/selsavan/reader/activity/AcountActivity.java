/*
 * Account and settings screen that keeps login state in the shared "selsavan_off" preferences and
 * sends taps on its rows to other screens. onResume redraws the login label and the logout button
 * from the "isLogin" value, and logout clears that value and calls onResume to redraw. Taps on the
 * cover and the login label go through isLoggedIn. When nobody is logged in, that method shows a
 * network toast or opens a login dialog, depending on the stored "netstatus" code.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selsavan.reader.R;
import selsavan.reader.util.AppUpdater;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.view.dialog.LoginDialog;

/**
 * 用户信息跟设置界面
 */

public class AcountActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout modifyPassLayout,aboutLayout,updateLayout,bookcaseLayout;
    private TextView loginStateView, logoutView;
    private SharedPreferences prefs;

    private ImageView coverImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_message);
        // Same prefs file, "selsavan_off", that the other screens read for "isLogin" and
        // "netstatus".
        prefs = getSharedPreferences("selsavan_off", MODE_PRIVATE);

        modifyPassLayout = (RelativeLayout) findViewById(R.id.modify_pass_lay);
        aboutLayout = (RelativeLayout) findViewById(R.id.about_lay);
        updateLayout = (RelativeLayout) findViewById(R.id.update_lay);
        bookcaseLayout = (RelativeLayout) findViewById(R.id.bookcase_lay);
        coverImage = (ImageView) findViewById(R.id.cover_image);
        loginStateView = (TextView) findViewById(R.id.login_state_tv);
        logoutView = (TextView) findViewById(R.id.user_logout);

        modifyPassLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        updateLayout.setOnClickListener(this);
        bookcaseLayout.setOnClickListener(this);

        coverImage.setOnClickListener(this);
        loginStateView.setOnClickListener(this);
        logoutView.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty "isLogin" means logged out. Any other value is shown as the user's name in
        // place of the login label, and the logout button is shown.
        String isLogin = prefs.getString("isLogin", "");
        loginStateView.setText(isLogin.equals("") ? "登录" :  isLogin);
        logoutView.setVisibility(isLogin.equals("") ? View.GONE :View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            // These two taps act only through isLoggedIn: when logged out it gives a toast or
            // login dialog, and when logged in nothing happens.
            case R.id.cover_image:
                if (isLoggedIn()) {}
                break;
            case R.id.login_state_tv://点击“登录”TextView事件
                if (isLoggedIn()) {

                }
                break;
            case R.id.bookcase_lay:// 我的书柜
                intent.setClass(AcountActivity.this, SwitchActivity.class);
                intent.putExtra("selectId", 0);
                startActivity(intent);
                break;
            case R.id.update_lay:// 版本更新
                // Connectivity is checked first, so the update request is made only with a
                // network; otherwise a toast asks the user to turn it on.
                if (NetworkUtil.isNetworkAvailable(this)) {
                    AppUpdater updater = new AppUpdater(prefs, this);
                    updater.checkUpdate(true);
                } else {
                    ToastUtil.show(this, "请开启网络再试~");
                }
                break;
            case R.id.modify_pass_lay:// 修改密码
                if (isLoggedIn()) {
                    // If "netstatus" was never stored it reads as "4", which counts as public
                    // network just like "2". Any code other than 0, 1, 2 or 4 does nothing.
                    String networkState = prefs.getString("netstatus", "4");
                    if (networkState.equals("0")) {//无网络
                        ToastUtil.show(AcountActivity.this, "请检查网络是否连接");
                    } else if (networkState.equals("1")) {//专网
                        ToastUtil.show(AcountActivity.this, "专属网络无法进行该操作，请连接公网");
                    } else if (networkState.equals("2") || networkState.equals("4")) {//公网
                        intent.setClass(AcountActivity.this, ModifyPasswordActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.about_lay:// “关于”
                intent.setClass(AcountActivity.this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.user_logout://退出登录事件
                SharedPreferences.Editor userMsgEdit = prefs.edit();
                // The value is set to "" rather than removed, so the empty-string logged-out test
                // still matches. onResume is then called directly to re-read prefs and hide the
                // logout button. apply() writes to disk asynchronously, but later reads in this
                // process already see the new value.
                userMsgEdit.putString("isLogin", "");
                userMsgEdit.apply();
                onResume();
                break;
        }
    }

    /**
     * 检测是否登录
     */
    private boolean isLoggedIn() {
        // The local is true when no login is stored, so the method returns true only when a login
        // exists.
        boolean isLogin = prefs.getString("isLogin", "").equals("");
        if(isLogin) {
            String networkState = prefs.getString("netstatus", "4");
            if (networkState.equals("0")) {//无网络
                ToastUtil.show(AcountActivity.this, "请检查网络是否连接");
            } else if (networkState.equals("1")) {//专网
                ToastUtil.show(AcountActivity.this, "专属网络无法进行该操作，请连接公网");
            } else if (networkState.equals("2") || networkState.equals("4")) {//公网
                // The dialog callback updates the label and shows logout on its own. The current
                // call has already returned false, because the check ran before the dialog opened.
                new LoginDialog(this, new LoginDialog.LoginListener() {
                    @Override
                    public void onLoginSuccess(String loginName) {
                        loginStateView.setText(loginName);
                        logoutView.setVisibility(View.VISIBLE);
                    }
                }).show();
            }
        }
        return !isLogin;
    }
}
