/*
 * Shows an about screen with the app name and a fixed version suffix. On back press it returns
 * RESULT_OK with a "result" extra that marks the screen as cancelled, instead of a plain cancel
 * result.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import selsavan.reader.R;

public class AboutActivity extends BaseActivity {
    private static final String CANCEL_RESULT = "ABOUT_CANCEL";

    private TextView nameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        nameView = (TextView) findViewById(R.id.about_name_view);
        nameView.setText(getString(R.string.app_name) + " V1.3");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the back key's ACTION_DOWN is consumed here. Its ACTION_UP and every other key fall
        // through to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Intent intent = new Intent();
                intent.putExtra("result", CANCEL_RESULT);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }
}
