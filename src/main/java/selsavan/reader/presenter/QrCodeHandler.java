/*
 * Turns a scanned QR code URL into a reader action, after first saving server and device fields
 * from the URL and starting registration when the stored netstatus calls for it. handleScan is the
 * entry point, saveServer writes prefs, and handleBookAction parses the URL's fields to open a
 * book, download it or offer audio. When registration is needed, the handler polls every 100 ms
 * until the UrlConfig.DOMAIN flag appears in prefs and then replays pendingUrl.
 */
package selsavan.reader.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.auth.AuthCheckThread;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.download.DownloadInfo;
import selsavan.reader.util.BookDownloader;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.UserRegistrar;
import selsavan.reader.view.dialog.AudioDownloadDialog;
import selsavan.reader.view.dialog.NetTipsDialog;

public class QrCodeHandler {
	
	private Context context;
	private SharedPreferences prefs;
	private DbUtils dbUtils;
	/**
	 * Counts poll ticks; at 100 ms per tick, the 200-tick limit stops polling after about 20
	 * seconds.
	 */
	private int retryCount;
	/**
	 * URL from the latest scan, replayed by the poll once the domain flag is set.
	 */
	private String pendingUrl;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// poll until the domain flag is set, giving up after 200 tries
				retryCount++;
				if(!prefs.getBoolean(UrlConfig.DOMAIN, false)) {
					if(retryCount <= 200) {
						handler.sendEmptyMessageDelayed(1, 100);
					}else {
						handler.removeCallbacksAndMessages(null);
					}
				}else {
					handler.removeCallbacksAndMessages(null);
					handleBookAction(pendingUrl);
				}
				
				break;
			default:
				break;
			}
		}
	};
	
	public QrCodeHandler(Context context, SharedPreferences prefs) {
		this.context = context;
		this.prefs = prefs;
		DbUtils.DaoConfig daoConfig = new DbUtils.DaoConfig(this.context);
		daoConfig.setDbName("ly_xUtils.db");
		daoConfig.setDbVersion(1);
		dbUtils = DbUtils.create(daoConfig);
	}
	
	public void handleScan(String url) {
		try {
			// Cancels any poll left from an earlier scan, so only the newest URL is replayed.
			handler.removeCallbacksAndMessages(null);
			SharedPreferences.Editor editor = prefs.edit();
			this.pendingUrl = url;
			if(prefs.getString("netstatus", "").equals("1")) {
				handleBookAction(url);
			}else if(prefs.getString("netstatus", "").equals("4")) {
				if(url.contains("type=1") || url.contains("type=2")) {
					editor.putString("netstatus", "2");
					editor.putBoolean("blueread_register", true);
					editor.apply();
					saveServer(url);
					new UserRegistrar(context, MbookReaderApplication.macAddress, "mac", 1).startRegister(false);
					// Registration runs elsewhere; the poll waits for it to set the domain flag
					// before handling pendingUrl.
					handler.sendEmptyMessageDelayed(1, 100);
				}else {
					Toast.makeText(context, "二维码无效", Toast.LENGTH_SHORT).show();
				}
			}else if(prefs.getString("netstatus", "").equals("2")) {
				saveServer(url);
				if(!prefs.getBoolean(UrlConfig.DOMAIN, false)) {
					new UserRegistrar(context, MbookReaderApplication.macAddress, "mac", 1).startRegister(false);
					handler.sendEmptyMessageDelayed(1, 100);
				}else {
					handleBookAction(url);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "二维码无效", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void saveServer(String url) {
		SharedPreferences.Editor editor = prefs.edit();
		String server = url.split("/")[2].replace("http://", "");
		if(url.contains(";")) {
			server = server.split("\\?")[0];
		}
		final String oldServer = prefs.getString("serverip", UrlConfig.DOMAIN);
		if(!oldServer.equals(server)) {
			editor.putString("serverip", server);
		}
		UrlConfig.setDomain(server);
		String separator = url.contains(";") ? ";" : "_";
		
		// The device field is the last separator field after "type="; in the example above it is
		// "M". pmac is rewritten and the auth check started only when this value differs.
		String[] parts = url.split("type=")[1].split(separator);
		String mac = parts[parts.length - 1];
		
		if(mac != null && !mac.equals("") && !prefs.getString("pmac", "").equals(mac)) {
			editor.putString("pmac", mac);
			// the check reads pmac from prefs, so it is saved first
			editor.apply();
			new AuthCheckThread(prefs).startAuthCheck();
		}
		
		editor.apply();
	}
	
	
	private void handleBookAction(String url) {
		if(url.contains("type=2")) {
			String separator = url.contains(";") ? ";" : "_";
			String[] urlarr = url.split(separator);
			// Type 2 needs exactly four fields across the whole URL: field 1 is the audio id and
			// field 2 its time. The context must be an Activity for the dialog cast.
			if(urlarr.length == 4) {
				String audioid = urlarr[1];
				String audioTime = urlarr[2];
				new AudioDownloadDialog((Activity) context, audioid, audioTime).show();
			}else {
				Toast.makeText(context, "二维码无效", Toast.LENGTH_SHORT).show();
			}
		}else if(url.contains("type=1")) {
			String separator = url.contains(";") ? ";" : "_";
			String[] urlarr = url.split(separator);
			if(urlarr.length == 5) {
				String bookId = urlarr[1];
				String bookExt;
				if(url.contains(";")) {
					bookExt = urlarr[3];
				}else {
					bookExt = urlarr[2];
				}
				
				try {
					DownloadInfo downloadInfo = dbUtils.findFirst(Selector.from(DownloadInfo.class).where("bookId", "=", bookId));
					if(downloadInfo != null) {
						// A finished download opens at once, a running one only shows a toast, and
						// any other state does nothing.
						if(downloadInfo.getState().toString().equals("SUCCESS")) {
							new BookDownloader(context).openBook(bookId, "0", bookExt);
						}else if(downloadInfo.getState().toString().equals("LOADING")) {
							Toast.makeText(context, "正在下载...", Toast.LENGTH_SHORT).show();
						}
					}else {
						// With no local record, a reachable network asks for confirmation before
						// downloading; otherwise the download starts directly.
						if(NetworkUtil.isNetworkAvailable(context)) {
							new NetTipsDialog(context, new NetTipsDialog.ConfirmListener() {
								
								@Override
								public void onConfirm() {
									new BookDownloader(context).downloadBook(bookId, "0", bookExt);
								}
							}).show();
						}else {
							new BookDownloader(context).downloadBook(bookId, "0", bookExt);
						}
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
				
			}else {
				Toast.makeText(context, "二维码无效", Toast.LENGTH_SHORT).show();
			}
		}else {
			Toast.makeText(context, "二维码无效", Toast.LENGTH_SHORT).show();
		}
	}
}
