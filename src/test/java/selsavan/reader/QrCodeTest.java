/*
 * Exercises QR codes from the camera frame to the screens that act on them. The first test renders
 * a code into an NV21 preview frame, feeds it to CaptureActivity's camera callback, and expects
 * result 161 with the text under "qr_scan_result". The other tests skip the camera. They hand the
 * same result shape to BookStoreActivity or SwitchActivity through onActivityResult, then check
 * preference changes, the server switch, registration, download, refusal of a bad code and the
 * audio dialog. prefs(), app(), server and waitFor come from AppTest.
 */
package selsavan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selsavan.reader.activity.BookStoreActivity;
import selsavan.reader.activity.SwitchActivity;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.download.DownloadService;
import selsavan.reader.util.StoragePaths;
import selsavan.reader.view.dialog.AudioDownloadDialog;
import selsavan.reader.zxing.activity.CaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest extends AppTest {

    /**
     * Last field of every scanned code. The book test expects it stored under "pmac" and later as
     * a boolean key of its own.
     */
    private static final String PMAC = "a4:5e:60:c2:11:07";

    @Test
    public void previewFrameIsDecodedToTheCodesText() throws Exception {
        // The code's "type" value is underscore-separated fields ending in PMAC. Its host and port
        // are what the book test expects to become the new server.
        String code = "http://localhost:18080/qr?type=1_B1001_1_20240101_" + PMAC;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // The camera is read through reflection because CaptureActivity exposes no accessor for
        // it.
        Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(capture);
        Camera.Parameters parameters = camera.getParameters();
        // The preview size must match the 320x240 frame built below so that the decoder reads the
        // planes at the right offsets.
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);

        // an NV21 frame: the luminance plane of the rendered code, then neutral chroma
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        // NV21 size: a 320*240 = 76800-byte luminance plane plus 38400 bytes of interleaved
        // chroma, 115200 in all. The fill value 128 stays only in the chroma part, because the
        // loop overwrites every luminance byte.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // The 200x200 code sits at offset 60,20, ending at x 260 and y 220. This leaves a
                // light border inside the 320x240 frame. Dark modules become 10 and everything
                // else 240.
                int mx = x - 60, my = y - 20;
                boolean dark = mx >= 0 && my >= 0 && mx < 200 && my < 200 && matrix.get(mx, my);
                frame[y * 320 + x] = (byte) (dark ? 10 : 240);
            }
        }
        // Delivers the frame to the preview callback the activity registered; a successful decode
        // finishes the activity.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());
        assertEquals(161, shadowOf(capture).getResultCode());
        assertEquals(code, shadowOf(capture).getResultIntent().getStringExtra("qr_scan_result"));
    }

    /**
     * Reflection is needed because onActivityResult is not public. The call passes request 1,
     * result 161 and the text under "qr_scan_result", the same shape the capture screen returns.
     */
    private static void scanned(Activity screen, String text) throws Exception {
        java.lang.reflect.Method result = screen.getClass().getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(screen, 1, 161, new Intent().putExtra("qr_scan_result", text));
    }

    @Test
    public void bookCodeFromNeitherNetworkSwitchesServerRegistersAndDownloads() throws Exception {
        // Status "4" before the scan; a book code pointing at another server must change it to "2"
        // and switch the server and URLs to that host.
        prefs().edit().putString("netstatus", "4").commit();
        BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class).setup().get();
        scanned(store, "http://localhost:18080/qr?type=1_B1005_1_20240101_" + PMAC);
        assertEquals("2", prefs().getString("netstatus", ""));
        assertEquals("localhost:18080", prefs().getString("serverip", ""));
        assertEquals(PMAC, prefs().getString("pmac", ""));
        assertEquals("http://localhost:18080/cp/client/interfacebook!bookClient.htm", UrlConfig.DOMAIN_URL_BOOK);

        // Registration runs in the background. Once the NetTipsDialog shows, the host key is true
        // and a userid is stored.
        waitFor(() -> netTips() != null);
        assertTrue(prefs().getBoolean("localhost:18080", false));
        assertTrue(prefs().contains("userid"));
        // Confirming the dialog starts the download. The wait ends only when the download manager
        // knows B1005 and the saved file is as long as the stub's source file.
        netTips().findViewById(R.id.nettips_confirm_btn).performClick();
        File book = new File(StoragePaths.getRootDir() + "book/txt/B1005.txt");
        waitFor(() -> DownloadService.getDownloadManager(app()).getDownloadInfoByBookNo("B1005") != null
                && book.length() == new File("stubs/server/data/files/book/B1005.txt").length());
        // After the download the PMAC key is written as false; true is the default so that a
        // missing key fails the check.
        waitFor(() -> prefs().contains(PMAC));
        assertEquals(false, prefs().getBoolean(PMAC, true));
    }

    /**
     * Returns the first shown NetTipsDialog or null, so it can serve as a waitFor condition.
     */
    private static Dialog netTips() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof selsavan.reader.view.dialog.NetTipsDialog) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void invalidCodeIsRefused() throws Exception {
        prefs().edit().putString("netstatus", "4").commit();
        BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class).setup().get();
        // Type 9 with too few fields is refused with a toast, and the status stays "4".
        scanned(store, "http://localhost:18080/qr?type=9_X_" + PMAC);
        assertEquals("二维码无效", ShadowToast.getTextOfLatestToast());
        assertEquals("4", prefs().getString("netstatus", ""));
    }

    @Test
    public void audioCodeScannedInTheBookcaseOpensTheAudioDownloadDialog() throws Exception {
        // In SwitchActivity an audio code opens an AudioDownloadDialog instead of starting a book
        // download.
        prefs().edit().putString("netstatus", "1").commit();
        SwitchActivity bookcase = Robolectric.buildActivity(SwitchActivity.class).setup().get();
        scanned(bookcase, "http://localhost:18080/qr?type=2_A2001_山居夜话_" + PMAC);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof AudioDownloadDialog);
    }
}
