/*
 * Shows an update prompt with a version line and a description, and reports the user's choice to
 * an UpdateListener. The volatile state moves from normal to updating when the update button
 * starts an update. While updating, the close and wait buttons and further update taps do nothing.
 * dismissLater sets the state to done and closes the dialog.
 */
package selsavan.reader.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import selsavan.reader.R;

public class UpdateDialog extends BaseDialog implements View.OnClickListener {
    private ImageView closeButton;
    private TextView waitButton, nowButton;
    private TextView versionText, contentText;
    private UpdateListener listener;
    /**
     * Distinct codes that are only ever compared for equality.
     */
    private final int stateNormal = 111, stateUpdating = 112, stateDone = 113;
    /**
     * volatile, so a write made on any thread is seen by the click handler.
     */
    private volatile int state = stateNormal;

    public UpdateDialog(Context context) {
        super(context);
        contentView = getLayoutInflater().inflate(R.layout.update_dialog, null);
        setSizeByScreenRatio(1.0f, 1.0f);

        closeButton = (ImageView) findViewById(R.id.update_close);
        waitButton = (TextView) findViewById(R.id.update_wait);
        nowButton = (TextView) findViewById(R.id.update_now);
        versionText = (TextView) findViewById(R.id.update_version);
        contentText = (TextView) findViewById(R.id.update_content);

        closeButton.setOnClickListener(this);
        waitButton.setOnClickListener(this);
        nowButton.setOnClickListener(this);

        // Every dismissal calls onWait, including the ones from the close button and dismissLater,
        // once a listener is set.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null)
                    listener.onWait();
            }
        });

        state = stateNormal;
    }

    public void dismissLater() {
        // Leaves the updating state before closing.
        state = stateDone;
        dismiss();
    }

    public void setVersion(String version) {
        versionText.setText("V " + version);
    }

    public void setContent(String content) {
        // An empty description shows a placeholder text; a null one throws at isEmpty.
        content = content.isEmpty() ? "暂无介绍" : content;
        contentText.setText(content);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_close:
                // Ignored while an update is in progress, as is the wait button below.
                if (state != stateUpdating) dismiss();
                break;
            case R.id.update_wait:
                if (state != stateUpdating) dismiss();
                break;
            case R.id.update_now:
                // With no listener the tap does nothing and the state stays normal; the state
                // check keeps onUpdate from running again while an update is in progress.
                if (listener != null && state != stateUpdating) {
                    state = stateUpdating;
                    listener.onUpdate();
                }
                break;
        }
    }

    public void setNowButtonText(String text) {
        nowButton.setText(text);
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public interface UpdateListener {
        public void onUpdate();

        public void onWait();
    }
}
