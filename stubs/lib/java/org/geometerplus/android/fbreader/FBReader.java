/*
 * Stand-in for FBReader (org.geometerplus, a host reader program not served anywhere): opens the
 * EPUB file it is handed (the intent's data) and shows that it did, with its size and the number
 * of entries in the book's zip; it renders no pages.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class FBReader extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(24, 24, 24, 24);
        setContentView(text);
        File file = new File(getIntent().getData().getPath());
        // A non-zip book, such as FB2 or plain text, fails here; FBReader reads those.
        try (ZipFile zip = new ZipFile(file)) {
            text.setText("已打开 " + file.getName() + "（" + file.length() + " 字节，" + zip.size() + " 个条目）");
        } catch (IOException e) {
            text.setText("无法打开 " + file.getPath());
        }
    }
}
