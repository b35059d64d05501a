/*
 * Shares one DownloadManager across the process and ties it to a started service: every
 * getDownloadManager call starts the service, and when the system destroys that service the
 * manager's download list is backed up.
 */
package selsavan.reader.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lidroid.xutils.exception.DbException;

/** Keeps the book download manager alive; saves the downloads when it stops. */
public class DownloadService extends Service {

    private static DownloadManager downloadManager;

    public static synchronized DownloadManager getDownloadManager(Context context) {
        Context app = context.getApplicationContext();
        if (downloadManager == null) {
            downloadManager = new DownloadManager(app);
        }
        // Runs on every call, not only the first, so the service is started again even when the
        // manager already exists.
        app.startService(new Intent(app, DownloadService.class));
        return downloadManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (downloadManager != null) {
            try {
                downloadManager.backupDownloadInfoList();
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }
}
