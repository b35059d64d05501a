/*
 * Service that downloads an APK from the URL in its starting intent, shows progress in a single
 * status-bar notification, and then opens the package installer. onStart builds the notification
 * and starts DownloadTask. The task's background step writes the file through NetService, and its
 * progress and completion callbacks run on the main thread to update that same notification. When
 * the task ends, whether it succeeded or not, the service stops itself. The downloading flag keeps
 * a later start command from launching a second download.
 */
package selsavan.reader.upgrade;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import java.io.File;

import selsavan.reader.R;
import selsavan.reader.activity.AcountActivity;
import selsavan.reader.net2.NetService;
import selsavan.reader.util.StorageUtils;

import org.apache.http.client.methods.HttpGet;

public class UpdateAppService extends Service
{
    private PendingIntent		pendingIntent;
    private Notification		notification;
    private Notification.Builder	builder;
    private NotificationManager	notificationManager;
    private NetService		downloader;
    private String				downloadUrl;
    /**
     * Set in onStart before the task starts, so later start commands to this instance return early
     * instead of starting a parallel download.
     */
    private boolean				downloading;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onStart(Intent intent, int startId)
    {
        // Taken before the null check, so the downloader field is set even when the service stops
        // at once.
        downloader = NetService.getInstance();
        if (intent == null)
        {
            stopSelf(); // 系统重启服务时没有下载地址
            return;
        }
        if (downloading)
            return; // 如果正在下载中，则不继续执行下去了
        downloading = true; // 设置为正在下载

        // 点击后所要跳转到的页面
        Intent nfIntent = new Intent(this, AcountActivity.class);
        nfIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0, nfIntent, 0);
        // 设置通知栏相关文本
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.logo);
        builder.setTicker("开始下载");
        builder.setContentTitle("蓝悦阅读");
        // The text starts at 0% and is later replaced with the percentage from each progress
        // update.
        builder.setContentText("0%");
        builder.setContentIntent(pendingIntent);
        notification = builder.build();
        // 获取下载软件所在的url
        downloadUrl = intent.getStringExtra("upgrade_url");
        // 通知栏上显示提示信息
        notificationManager.notify(0, notification);
        new DownloadTask().execute(downloadUrl); // 开始下载
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * 下载职责，异步内部类实现回报
     */
    class DownloadTask extends AsyncTask<String, Float, Boolean>
    {
        private File	apkFile;
        @Override
        protected Boolean doInBackground(String... strs)
        {
            try
            {
                File downloadDir = StorageUtils.getDownloadDir();
                // The name keeps its leading slash, for example ".../files/reader.apk" gives
                // "/reader.apk", which File joins under the download directory. A URL with no
                // slash gives index -1, so substring throws, and the catch below turns that into a
                // failed result.
                apkFile = new File(downloadDir, downloadUrl.substring(downloadUrl.lastIndexOf("/")));
                // The listener runs on the download thread and hands each value to
                // publishProgress, which delivers it to onProgressUpdate on the main thread.
                return downloader.downloadFile(new HttpGet(), downloadUrl, apkFile, new NetService.ProgressListener()
                {

                    @Override
                    public void onProgress(final float progress)
                    {
                        publishProgress(progress);
                    }
                });
            }
            catch (Exception e)
            {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean successful)
        {
            notifyFinished(successful);
        }

        @Override
        protected void onProgressUpdate(Float... args)
        {
            notifyProgress(args);
        }

        protected void notifyProgress(Float... args)
        {
            try
            {
                // The builder from onStart is reused and only its text changes. Progress is
                // treated as a fraction, so 0.42 becomes "42%" after the int cast.
                notification = builder.setContentText((int) (args[0] * 100) + "%").build();
                notificationManager.notify(0, notification);
            }
            catch (Exception e)
            {
            }
        }

        protected void notifyFinished(Boolean successful)
        {
            try
            {
                if (successful)
                {
                    // On success the last notification plays the default sound and dismisses
                    // itself when tapped. Its text stays at the last percentage shown.
                    notification.defaults = Notification.DEFAULT_SOUND;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notificationManager.notify(0, notification);
                    Uri uri = Uri.fromFile(apkFile);
                    Intent installintent = new Intent(Intent.ACTION_VIEW);
                    installintent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // NEW_TASK is required because this activity is started from a service context
                    // rather than from an activity.
                    installintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(installintent);
                }
                else
                {
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notificationManager.notify(0, notification);
                }
            }
            catch (Exception e)
            {
            }
            // This sits outside the try, so the service is stopped after every finished download,
            // even if the notification or install step threw.
            UpdateAppService.this.stopService(new Intent(UpdateAppService.this, UpdateAppService.class));
        }
    }
}
