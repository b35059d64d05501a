/*
 * Lets a signed-in user change their password. The confirm click validates three text fields, and
 * only when every check passes does a background task run. That task encrypts both passwords with
 * TripleDesCipher, posts a JSON request to UrlConfig.DOMAIN_URL_USER and turns the returned
 * resultCode into a toast. The account id comes from the "isLogin" entry of the "selsavan_off"
 * preferences, which onCreate opens before any task can run. When a field gains or loses focus,
 * the thin line view paired with it is recoloured.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
 * The activity is both the click and the focus listener for its views, so onClick and
 * onFocusChange each dispatch on the view id.
 */
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener{

	private EditText beforePassEdit;
	private EditText newPassEdit;
	private EditText okPassEdit;
	
	private Button confirmButton;
	
	private View beforePassLine;
	private View newPassLine;
	private View okPassLine;
	
	private TextView forgetPassView;
	
	/**
	 * Hex strings for Color.parseColor: the first colours the line under the focused field, the
	 * second colours it otherwise.
	 */
	protected final String focusColor = "#51ADDC";
	protected final String normalColor = "#CCCCCC";
	
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pass);
		// prefs must be assigned here because updatePassword later reads the account id from it on
		// the background thread.
		prefs = getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);
		bindViews();
		bindEvents();
	}
	
	private void bindViews(){
		beforePassEdit = (EditText)findViewById(R.id.modify_before_pass);
		newPassEdit = (EditText)findViewById(R.id.modify_new_pass);
		okPassEdit = (EditText) findViewById(R.id.modify_ok_pass);
		confirmButton = (Button)findViewById(R.id.modify_confirm_btn);
		beforePassLine = findViewById(R.id.modify_before_line);
		newPassLine = findViewById(R.id.modify_new_line);
		okPassLine = findViewById(R.id.modify_ok_line);
		
		forgetPassView = (TextView)findViewById(R.id.modify_forget_pass);
	}
	
	private void bindEvents(){
		confirmButton.setOnClickListener(this);
		beforePassEdit.setOnFocusChangeListener(this);
		newPassEdit.setOnFocusChangeListener(this);
		okPassEdit.setOnFocusChangeListener(this);
		forgetPassView.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.modify_confirm_btn:
			String beforePass = beforePassEdit.getText().toString();
			String newPass = newPassEdit.getText().toString();
			String okPass = okPassEdit.getText().toString();
			// Checks run in order and return at the first failure, so only one toast shows; the
			// old password is checked only for being empty.
			if(beforePass.equals("")){
				ToastUtil.show(this, "原密码不能为空");
				return;
			}
			if(newPass.equals("")){
				ToastUtil.show(this, "新密码不能为空");
				return;
			}
			if(okPass.equals("")){
				ToastUtil.show(this, "确认密码不能为空");
				return;
			}
			// Bounds are inclusive: 8 or 16 characters pass, while 7 or 17 show the password_tips
			// string.
			if((newPass.length() < 8) || (newPass.length() > 16)){
				ToastUtil.show(this, this.getString(R.string.password_tips));
				return;
			}
			if(!newPass.equals(okPass)){
				ToastUtil.show(this, "两次填写的密码不一致");
				return;
			}
			// okPass is sent as the new password; after the equality check it equals newPass.
			// Every click that passes validation starts a new task.
			new PasswordUpdateTask().execute(beforePass, okPass);
			break;
		case R.id.modify_forget_pass:
			ToastUtil.show(this, "请联系管理员重置密码");
			break;
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		switch(view.getId()){
		case R.id.modify_before_pass:
			// All cases of a Java switch share one scope, so color is declared once here and only
			// reassigned by the later cases.
			String color = hasFocus?focusColor:normalColor;
			beforePassLine.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.modify_new_pass:
			color = hasFocus?focusColor:normalColor;
			newPassLine.setBackgroundColor(Color.parseColor(color));
			break;
		case R.id.modify_ok_pass:
			color = hasFocus?focusColor:normalColor;
			okPassLine.setBackgroundColor(Color.parseColor(color));
			break;
		}
	}
	
	private class PasswordUpdateTask extends AsyncTask<String, Integer, Integer>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			return updatePassword(params);
		}

		protected Integer updatePassword(String... params){
			// -1 stays the result if any step below throws, and showResult reports it as a failure
			// to retry.
			int resultCode = -1;
			try {
				String pushUrl = UrlConfig.DOMAIN_URL_USER;
				String oldPassword =  TripleDesCipher.encrypt(params[0]);
				String newPassword = TripleDesCipher.encrypt(params[1]);
				String userMac = MbookReaderApplication.macAddress;
				String wxId = prefs.getString("isLogin", "");
				// The body is built by concatenation: head names the method, and body carries the
				// account id, both encrypted passwords and the application's MAC address.
				String jsonData = "{\"head\":{\"method\":\"SPECIAL_USER_UPDATE_PASSWORD\"},\"body\":{\"wxId\":\"" + wxId + "\",\"oldPassword\":\"" + oldPassword + "\",\"userMac\":\"" + userMac + "\",\"newPassword\":\"" + newPassword + "\"}}";
				String result = HttpClient2.post(pushUrl, jsonData);
				JSONObject jsonObject = new JSONObject(result);
				resultCode = jsonObject.optInt("resultCode");
			}catch (Exception e) {
				e.printStackTrace();
			}
			return resultCode;
	}
		
		@Override
		protected void onPostExecute(Integer resultCode) {
			showResult(resultCode);
		}
		
		protected void showResult(Integer resultCode){
			// 0 shows success and closes the screen; -1 is the local failure value from
			// updatePassword; any other code is reported as a wrong old password.
			switch(resultCode){
				case 0:
					ToastUtil.show(ModifyPasswordActivity.this, "修改成功");
					ModifyPasswordActivity.this.finish();
					break;
				case -1:
					ToastUtil.show(MbookReaderApplication.getAppContext(), "修改失败，请重试");
					break;
				default:
					ToastUtil.show(MbookReaderApplication.getAppContext(), "原密码错误");
					break;
			}
		}
	}
}
