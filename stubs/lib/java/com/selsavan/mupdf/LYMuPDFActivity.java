/*
 * Stand-in for the MuPDF viewer (com.selsavan.mupdf, a renderer not served anywhere): opens the
 * PDF file it is handed (the intent's data) and shows that it did, with the file's size and PDF
 * version; it renders no pages.
 */
package com.selsavan.mupdf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LYMuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(24, 24, 24, 24);
        setContentView(text);
        File file = new File(getIntent().getData().getPath());
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] head = new byte[8];
            int n = in.read(head);
            String magic = new String(head, 0, Math.max(n, 0), "ISO-8859-1");
            text.setText("已打开 " + file.getName() + "（" + file.length() + " 字节，"
                    + (magic.startsWith("%PDF-") ? "PDF " + magic.substring(5).trim() : "不是PDF文件") + "）");
        } catch (IOException e) {
            text.setText("无法打开 " + file.getPath());
        }
    }
}
