/*
 * Shows a dialog with three buttons inflated from gl_modify_avatar_choose_dialog and routes all
 * their clicks through one listener: the cancel button dismisses the dialog, and the other two
 * call onChooseImg or onChoosePhone, which do nothing here, so a subclass or anonymous instance
 * must override them to act.
 */
package selsavan.reader.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import selsavan.reader.R;

public class AvatarChooseDialog extends Dialog implements View.OnClickListener{

	
	private Button chooseImgButton, choosePhoneButton, chooseCancelButton;
	private LayoutInflater layoutInflater;
	
	public AvatarChooseDialog(Context context) {
		super(context);
		// The inflater is kept from the constructor because onCreate inflates the layout later,
		// when the dialog is first shown.
		layoutInflater=LayoutInflater.from(context);
	}
	
	public AvatarChooseDialog(Context context,int theme) {
		super(context,theme);
		layoutInflater=LayoutInflater.from(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View view=layoutInflater.inflate(R.layout.gl_modify_avatar_choose_dialog, null);
		setContentView(view);
		chooseImgButton=(Button) findViewById(R.id.gl_choose_img);
		choosePhoneButton=(Button) findViewById(R.id.gl_choose_phone);
		chooseCancelButton=(Button) findViewById(R.id.gl_choose_cancel);
		
		chooseImgButton.setOnClickListener(this);
		choosePhoneButton.setOnClickListener(this);
		chooseCancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by view id; a click from any other view falls to default and is
		// ignored.
		switch (v.getId()) {
		case R.id.gl_choose_img:
			this.onChooseImg();
			break;
		case R.id.gl_choose_phone:
			this.onChoosePhone();
			break;
		case R.id.gl_choose_cancel:
			this.dismiss();
			break;

		default:
			break;
		}
	}
	/**
	 * 点击 gl_choose_img 按钮时调用
	 */
	public void onChooseImg(){}
	/**
	 * 点击 gl_choose_phone 按钮时调用
	 */
	public void onChoosePhone(){}

}
