/*
 * Runs the book store screen, which has a header with a classify label and a search label, a
 * recommendation list and a QR scan icon. onCreate wires the views and click handling. onResume
 * shows the one ClassifyFragment tab only on the first resume after creation, using the
 * needRefresh flag. Tapping the QR icon opens CaptureActivity for a result if the camera check
 * passes. A result equal to scanResultCode passes the scanned text and the shared preferences to
 * QrCodeHandler, and tapping the search label opens SearchActivity.
 */
package selsavan.reader.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import selsavan.reader.R;
import selsavan.reader.presenter.QrCodeHandler;
import selsavan.reader.util.CameraChecker;
import selsavan.reader.util.PlayerBroadcast;
import selsavan.reader.zxing.activity.CaptureActivity;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BookStoreActivity extends FragmentActivity implements View.OnClickListener {
    private RelativeLayout headLayout;
    private TextView classifyText;
    private TextView searchText;
    private FragmentManager fragmentManager;
    private ClassifyFragment bookStoreFragment;
    /**
     * Set true in onCreate and cleared after the first onResume, so the fragment transaction in
     * showTab runs once per activity instance and not each time the user returns to the screen.
     */
    private boolean needRefresh;

    /**
     * Public so that other code can collapse it through hideRecList.
     */
    public LinearLayout recList;
    private ImageView qrcodeView;
    private SharedPreferences prefs;
    /**
     * Request code passed to the scanner; scanResultCode is the only result code treated as a
     * successful scan.
     */
    private int requestCode = 1;
    private int scanResultCode = CaptureActivity.RESULT_SCANNED;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.bookstore);

        recList = (LinearLayout) this.findViewById(R.id.rec_bookinfo_layout);

        qrcodeView = (ImageView) this.findViewById(R.id.classify_audio_qrcode);
        qrcodeView.setOnClickListener(this);

        // This is the same "selsavan_off" preference file that ChapterDownloadActivity reads, and
        // it is passed on to QrCodeHandler.
        prefs = getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);

        // Must run before onResume, because showTab and resetTabColors use classifyText and
        // searchText.
        initViews();

        fragmentManager = this.getSupportFragmentManager();

        needRefresh = true;

        // Remove a leftover xUtils database if present
        String path = getFilesDir().getParent();
        File file = new File(path, "databases");
        File dbFile = new File(file, "xUtils.db");
        if (dbFile.exists()) {
            dbFile.delete();
            Log.i("reader_debug", " -> deletedelete -> ");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Broadcasts that the player should hide each time this screen comes to the front.
        PlayerBroadcast.notifyPlayerHide(this);

        headLayout.setVisibility(View.VISIBLE);

        if (needRefresh) {
            showTab(0);
        }

        needRefresh = false;
    }

    private void initViews() {
        headLayout = (RelativeLayout) findViewById(R.id.bookstore_head);
        classifyText = (TextView) findViewById(R.id.classify_text);
        searchText = (TextView) findViewById(R.id.search_text);

        searchText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.classify_audio_qrcode:
                // The camera is checked before the scanner is launched; if it fails, a toast asks
                // the user to allow the camera permission for this app.
                boolean isCameraUse = CameraChecker.isCameraAvailable();
                if (isCameraUse) {
                    Intent intent = new Intent(BookStoreActivity.this, CaptureActivity.class);
                    startActivityForResult(intent, requestCode);

                } else {
                    Toast.makeText(BookStoreActivity.this, "请打开此应用的摄像头权限！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.search_text:
                Intent intentSearch = new Intent();
                intentSearch.setClass(BookStoreActivity.this, SearchActivity.class);
                startActivity(intentSearch);
                break;

            default:
                break;
        }
    }

    /**
     * Only index 0 is handled. Both labels are first reset to the inactive color and any existing
     * fragment is hidden. The classify label is then set to white, and the ClassifyFragment is
     * either added into R.id.content on first use or shown again. Any other index commits a
     * transaction that only hides.
     */
    private void showTab(int index) {
        resetTabColors();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        hideFragments(ft);
        switch (index) {
            case 0:
                classifyText.setTextColor(Color.WHITE);

                if (bookStoreFragment == null) {
                    bookStoreFragment = new ClassifyFragment();
                    ft.add(R.id.content, bookStoreFragment);
                } else {
                    ft.show(bookStoreFragment);
                }
                break;
        }
        ft.commit();
    }

    /**
     * Inactive tab color; showTab then repaints the selected label.
     */
    private void resetTabColors() {
        classifyText.setTextColor(Color.parseColor("#99c4de"));
        searchText.setTextColor(Color.parseColor("#99c4de"));
    }

    private void hideFragments(FragmentTransaction transaction) {
        if (bookStoreFragment != null) {
            transaction.hide(bookStoreFragment);
        }
    }

    public void hideRecList() {
        this.recList.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code, such as a cancelled scan, is only logged. On success the scanned
        // text is read from the "qr_scan_result" extra and handled by a new QrCodeHandler.
        if (resultCode == scanResultCode) {
            Bundle bundel = data.getExtras();
            String scanResult = bundel.getString("qr_scan_result");

            QrCodeHandler mQrCodeHandler = new QrCodeHandler(this, prefs);
            mQrCodeHandler.handleScan(scanResult);

        } else {
            Log.i("reader_debug", " ->  -> ");
        }
    }
}
