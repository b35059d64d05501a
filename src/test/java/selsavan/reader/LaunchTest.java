/*
 * Covers start-up and the main tab screen: splash timing, how the netstatus preference gates tab
 * switching, double-back exit, the release check with its APK download, the update service, and
 * uploading queued reading records. mainScreen writes netstatus before building EveryDayActivity,
 * so the screen starts under that status. tapTab clicks a tab widget child, then idles the main
 * looper so the tab change and any toast land before the assertions. Observed statuses: "1" opens
 * tabs, "2" needs the cloud licence and triggers device login and update checks, "4" pins the
 * account tab, and "0" shows a busy toast and rechecks in the background.
 */
package selsavan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import selsavan.reader.activity.AcountActivity;
import selsavan.reader.activity.EveryDayActivity;
import selsavan.reader.activity.HomeScreenActivity;
import selsavan.reader.db.BookRepository;
import selsavan.reader.player.Player;
import selsavan.reader.util.PathConstants;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

    private EveryDayActivity mainScreen(String netstatus) {
        prefs().edit().putString("netstatus", netstatus).commit();
        return Robolectric.buildActivity(EveryDayActivity.class).setup().get();
    }

    private static void tapTab(EveryDayActivity main, int index) {
        main.getTabHost().getTabWidget().getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void splashOpensTheMainTabsAfterThreeSeconds() {
        HomeScreenActivity splash = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // At 2.9 seconds the splash is still open, and 0.2 seconds later it has started the main
        // screen and finished, which brackets its delay near three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(EveryDayActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        EveryDayActivity main = Robolectric.buildActivity(EveryDayActivity.class, next).setup().get();
        // Expected tab order; index 4 is the account tab that statuses "4" and "0" keep selected.
        String[] labels = {"推荐", "书城", "听吧", "视频", "个人"};
        for (int i = 0; i < labels.length; i++) {
            TextView label = main.getTabHost().getTabWidget().getChildAt(i).findViewById(R.id.navigation_textview);
            assertEquals(labels[i], label.getText().toString());
        }
    }

    @Test
    public void venueWifiOpensTabs() {
        EveryDayActivity main = mainScreen("1");
        assertEquals(0, main.getTabHost().getCurrentTab());
        tapTab(main, 1);
        assertEquals(1, main.getTabHost().getCurrentTab());
    }

    @Test
    public void neitherNetworkKeepsTheAccountTab() {
        EveryDayActivity main = mainScreen("4");
        assertEquals(4, main.getTabHost().getCurrentTab());
        tapTab(main, 2);
        assertEquals(4, main.getTabHost().getCurrentTab());
        assertEquals("请连接专属wifi或扫描大屏二维码~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void publicNetworkIsRefusedWithoutTheCloudLicence() throws Exception {
        prefs().edit().putString("pmac", "a4:5e:60:c2:11:07").putString("isLogin", "reader01").commit();
        EveryDayActivity main = mainScreen("2");
        // The wait ends once a preference keyed by the stored MAC is written, the sign that the
        // device-login reply has been handled.
        waitFor(() -> prefs().contains("a4:5e:60:c2:11:07"));
        assertEquals(1, server.received("USER_LOGIN_DEVICE").size());
        int shown = main.getTabHost().getCurrentTab();
        // Taps whichever tab is not current (2 if tab 1 is shown, otherwise 1), so the refusal is
        // tested on a real change.
        tapTab(main, shown == 1 ? 2 : 1);
        assertEquals(shown, main.getTabHost().getCurrentTab());
        assertEquals("云资源未授权或已过期~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recheckSetsTheStatusAndTheNextTapOpensTheTab() throws Exception {
        EveryDayActivity main = mainScreen("0");
        assertEquals("网络繁忙，请稍候重试~", ShadowToast.getTextOfLatestToast());
        // The busy toast appears at once, while the recheck later writes "1" but does not move
        // away from the account tab until the user taps.
        waitFor(() -> "1".equals(prefs().getString("netstatus", "")));
        assertEquals(4, main.getTabHost().getCurrentTab());
        tapTab(main, 1);
        assertEquals(1, main.getTabHost().getCurrentTab());
    }

    @Test
    public void backTwiceExits() {
        // a screen the system destroys without finishing it leaves the app's list of screens
        org.robolectric.android.controller.ActivityController<selsavan.reader.activity.AboutActivity> about =
                Robolectric.buildActivity(selsavan.reader.activity.AboutActivity.class).setup();
        about.pause().stop().destroy();
        assertFalse(app().getActivities().contains(about.get()));
        EveryDayActivity main = mainScreen("4");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back only shows a toast and leaves the process alive; a second back kills the
        // process and stops the Player service.
        main.dispatchKeyEvent(back);
        assertEquals("再按一次返回键,可直接退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        main.dispatchKeyEvent(back);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(Player.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void newerReleaseIsOfferedAndDownloadedForTheInstaller() throws Exception {
        EveryDayActivity main = mainScreen("2");
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.update_version) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Strips everything but digits and dots from the label, so only the offered version
        // number, 1.4, is compared.
        assertEquals("1.4", ((TextView) dialog.findViewById(R.id.update_version)).getText().toString().replaceAll("[^0-9.]", ""));
        dialog.findViewById(R.id.update_now).performClick();
        waitFor(() -> {
            Intent started = shadowOf(app()).peekNextStartedActivity();
            return started != null && Intent.ACTION_VIEW.equals(started.getAction());
        });
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives a content URI rather than a file path, with the APK MIME type.
        assertEquals("content", install.getData().getScheme());
        // The saved APK must match the stub release byte for byte in length.
        assertEquals(new File("stubs/server/data/files/dnc/nr.apk").length(),
                new File(PathConstants.apkDir, "selsavan.apk").length());
    }

    @Test
    public void updateServiceShowsItsProgressAndStopsWhenRestartedEmpty() throws Exception {
        // an update dialog closed before anyone listens closes quietly
        selsavan.reader.view.dialog.UpdateDialog alone = new selsavan.reader.view.dialog.UpdateDialog(
                Robolectric.buildActivity(AcountActivity.class).setup().get());
        alone.show();
        alone.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        org.robolectric.android.controller.ServiceController<selsavan.reader.upgrade.UpdateAppService> restarted =
                Robolectric.buildService(selsavan.reader.upgrade.UpdateAppService.class).create();
        // Restarted with a null intent, the service has nothing to download and stops itself.
        restarted.get().onStart(null, 1);
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());

        Robolectric.buildService(selsavan.reader.upgrade.UpdateAppService.class, new Intent()
                .putExtra("upgrade_url", selsavan.reader.config.UrlConfig.BASE_URL_DOMAIN + "/dnc/nr.apk")).create().startCommand(0, 1);
        android.app.NotificationManager notices = (android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(app()).getNextStartedActivity() != null);
        // The notification reaches 100% by the time the installer activity has been started.
        assertEquals("100%", shadowOf(shadowOf(notices).getNotification(0)).getContentText().toString());
    }

    @Test
    public void manualCheckWithNothingNewerSaysSo() throws Exception {
        String offered = server.release.getString("version");
        // With the server offering 1.3, a manual check finds nothing newer; the finally restores
        // the offered version so later tests still see an update.
        server.release.put("version", "1.3");
        try {
            prefs().edit().putString("netstatus", "2").commit();
            AcountActivity account = Robolectric.buildActivity(AcountActivity.class).setup().get();
            account.findViewById(R.id.update_lay).performClick();
            waitFor(() -> "已经是最新版本了".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.release.put("version", offered);
        }
    }

    @Test
    public void pendingReadRecordsAreUploadedThenCleared() throws Exception {
        // Queues one local read record for B1001 before the main screen starts.
        BookRepository.getInstance().addBookAction("B1001", 2, "7");
        int before = server.readRecords.size();
        mainScreen("2");
        // Opening under status "2" uploads the queue and then empties it, and the server gains
        // exactly one record carrying code B1001.
        waitFor(() -> BookRepository.getInstance().getBookActions().isEmpty());
        assertEquals(before + 1, server.readRecords.size());
        assertEquals("B1001", server.readRecords.get(before).getString("code"));
    }
}
