/*
 * Hosts a two-tab screen that swaps a DownloadFragment (book tab) and a LocalDownloadBookFragment
 * (audio tab) inside fl_content, with extra buttons to scan a QR code, open the player screen or
 * close. onCreate starts the Player service and wires one shared click listener to all five views.
 * It then reattaches the fragments the FragmentManager restored, or shows the book tab, and
 * finally simulates a click on the tab chosen by the "selectId" extra. Tab clicks recolour both
 * buttons and pass through switchTab into showFragment, which keeps both fragments alive and only
 * toggles which one is visible.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import selsavan.reader.R;
import selsavan.reader.player.Player;
import selsavan.reader.presenter.QrCodeHandler;
import selsavan.reader.util.CameraChecker;
import selsavan.reader.util.PlayerBroadcast;
import selsavan.reader.zxing.activity.CaptureActivity;

/**
 * 在两个 Fragment 分页之间切换，并提供扫码和播放入口
 */
public class SwitchActivity extends BaseActivity {
	public Button bookButton, audioButton;
	private ImageView playingView, qrcodeView, backView;//播放/扫描二维码/返回
	/**
	 * Both tab ids are above 0 on purpose: getInt returns 0 when "currentFragmentType" is absent,
	 * and the restore path skips showFragment for savedTab <= 0.
	 */
	public final int TAB_BOOK = 1;
	public final int TAB_AUDIO = 2;
    /**
     * Holds TAB_BOOK or TAB_AUDIO once showFragment has run; -1 means no tab has been shown yet.
     */
    public int currentTab = -1;
	private LocalDownloadBookFragment audioFragment;
	private DownloadFragment bookFragment;
	private int requestCode = 1;
	// 扫码成功时返回的 resultCode
	private int scanResultCode = CaptureActivity.RESULT_SCANNED;
	private SharedPreferences offPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch);
		//启动Player类(播放器)
		Intent playerIntent = new Intent();
		playerIntent.setClass(this,Player.class);
		// The Player service is started on every onCreate, including a recreation after a
		// configuration change; nothing here stops it.
		startService(playerIntent);

		// The same "selsavan_off" preferences file is read by the video pages and is handed to
		// QrCodeHandler with each scan.
		offPreferences = getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);
		// 初始化视图
		bookButton = (Button) findViewById(R.id.btn_message);
		audioButton = (Button) findViewById(R.id.btn_call);
		playingView = (ImageView) findViewById(R.id.store_audio_playing);
		qrcodeView = (ImageView) findViewById(R.id.store_audio_qrcode);
		backView = (ImageView) findViewById(R.id.bookcase_back_btn);
		bookButton.setOnClickListener(clickListener);
		audioButton.setOnClickListener(clickListener);
		playingView.setOnClickListener(clickListener);
		qrcodeView.setOnClickListener(clickListener);
		backView.setOnClickListener(clickListener);
		// 从保存的Bundle中恢复fragment，避免重叠
		FragmentManager fm = getSupportFragmentManager();
		// Restore branch: savedTab stays 0 when nothing was saved, and then no fragment is shown here.
		if (savedInstanceState != null) {
			int savedTab = savedInstanceState.getInt("currentFragmentType");// 获得保存的当前的Fragment
			// 界面被重新创建，fm会自动把之前的fragment缓存实例恢复过来
			// 获取各个fragment的缓存实例
			audioFragment = (LocalDownloadBookFragment) fm.findFragmentByTag("message");
			// Restored fragments are found by the tags showFragment gave them: "message" for the
			// audio fragment and "call" for the book fragment, so these tags must stay in step
			// with showFragment.
			bookFragment = (DownloadFragment) fm.findFragmentByTag("call");

			// 显示回到销毁时正在显示的Fragment
			if (savedTab > 0) {
				showFragment(savedTab);
			}
		} else {
			//里面有添加fragment的语句
			FragmentTransaction transaction = fm.beginTransaction();
			// 首次调用这个Activity，需要show一个fragment
			Fragment audioTabFragment = fm.findFragmentByTag("message");
			// A fragment already tagged "message" is put straight into the container; otherwise
			// the book tab is added through showFragment.
			if (audioTabFragment != null) {
				transaction.replace(R.id.fl_content, audioTabFragment);
				transaction.commit();
			} else {
				showFragment(TAB_BOOK);
			}
		}
		Intent intent = getIntent();
		// selectId 0 (or missing) opens the book tab, and any other value opens the audio tab.
		int selectId = intent.getIntExtra("selectId", 0);
		if (selectId == 0) {
			// performClick runs clickListener synchronously, so a first launch calls
			// showFragment(TAB_BOOK) twice: the first call adds the book fragment, and the second
			// finds it non-null and only shows it.
			bookButton.performClick();
		} else {
			audioButton.performClick();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, not only after onCreate.
		PlayerBroadcast.notifyPlayerHide(this);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.store_audio_qrcode://扫一扫
					// The scanner opens only when CameraChecker reports a usable camera; otherwise
					// a toast asks the user to grant camera permission.
					if (CameraChecker.isCameraAvailable()){
						Intent intent = new Intent(SwitchActivity.this, CaptureActivity.class);
						startActivityForResult(intent,requestCode);
					}else{
						Toast.makeText(SwitchActivity.this,"请打开此应用的摄像头权限！",Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.bookcase_back_btn://返回
					SwitchActivity.this.finish();
					break;
				case R.id.btn_message:
					// The selected tab gets blue text and the pink drawable, and the other gets
					// white text and the transparent drawable; the btn_call case mirrors this.
					bookButton.setTextColor(Color.parseColor("#10b0dd"));
					audioButton.setTextColor(Color.WHITE);

					bookButton.setBackgroundResource(R.drawable.baike_btn_pink_left_f_96);
					audioButton.setBackgroundResource(R.drawable.baike_btn_trans_right_f_96);

					switchTab(TAB_BOOK);
					break;
				case R.id.btn_call:
					bookButton.setTextColor(Color.WHITE);
					audioButton.setTextColor(Color.parseColor("#10b0dd"));

					bookButton.setBackgroundResource(R.drawable.baike_btn_trans_left_f_96);
					audioButton.setBackgroundResource(R.drawable.baike_btn_pink_right_f_96);

					switchTab(TAB_AUDIO);
					break;
				case R.id.store_audio_playing://播放
					Intent intent = new Intent();
					intent.setClass(SwitchActivity.this,PlayerActivity.class);
					startActivity(intent);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Any value other than TAB_BOOK or TAB_AUDIO is ignored.
	 */
	private void switchTab(int tab) {
		switch (tab) {
			case TAB_BOOK:
				showFragment(TAB_BOOK);
				break;
			case TAB_AUDIO:
				showFragment(TAB_AUDIO);
				break;
			default:
				break;
		}
	}

	/* 显示Fragment,同时隐藏其他的fragment */
	private void showFragment(int whichFragment) {
		// Adds the requested fragment under its tag the first time and shows it on later calls,
		// hiding the other one if it exists, all in one transaction. Any value other than
		// TAB_AUDIO shows the book tab. Example: with the book tab visible and audioFragment null,
		// showFragment(TAB_AUDIO) adds it as "message", hides bookFragment and sets currentTab to
		// 2.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if (whichFragment == TAB_AUDIO) {
			if (audioFragment == null) {
				audioFragment = new LocalDownloadBookFragment();
				transaction.add(R.id.fl_content, audioFragment, "message");
			} else {
				transaction.show(audioFragment);// 直接显示已有的fragment
			}
			if (bookFragment != null) {// 隐藏另一个fragment
				transaction.hide(bookFragment);
			}
			currentTab = TAB_AUDIO;
		} else {
			if (bookFragment == null) {
				bookFragment = new DownloadFragment();
				transaction.add(R.id.fl_content, bookFragment, "call");
			} else {
				transaction.show(bookFragment);// 直接显示已有的fragment
			}
			if (audioFragment != null) {// 隐藏另一个fragment
				transaction.hide(audioFragment);
			}
			currentTab = TAB_BOOK;
		}
		// commitAllowingStateLoss does not throw if the activity state has already been saved, but
		// the transaction may then be lost on restore.
		transaction.commitAllowingStateLoss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only CaptureActivity.RESULT_SCANNED counts as a scan, whichever request it answers.
		// Cancelled or other results are only logged.
		if(resultCode == scanResultCode){
			// The decoded text comes from the "qr_scan_result" extra; each scan builds a new
			// QrCodeHandler with the same "selsavan_off" preferences.
			String qrCode = data.getExtras().getString("qr_scan_result");
			QrCodeHandler qrCodeHandler = new QrCodeHandler(this,offPreferences);
			qrCodeHandler.handleScan(qrCode);
		} else {
			Log.i("testuser"," ->  -> ");
		}
	}
}
