/*
 * Splits a book file into lines by scanning its raw bytes in the detected encoding, and reports
 * each line matching the heading pattern, with its starting byte offset. The whole file is read
 * into memory, and the listener is polled before every step so it can stop the scan.
 */
package selsavan.reader.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

import selsavan.reader.entity.AudioProgress;

/**
 * Finds the chapter headings of a text book ("第一章 …", "第12回 …", "序章" …) and reports each
 * with the byte offset of its line in the file.
 */
public class TextFileParser {

    /** What the parser reports to, and asks whether to stop (isActive() true stops it). */
    public interface ChapterListener {
        void onChapter(AudioProgress chapter);

        boolean isActive();

        int chapterCount();

        AudioProgress lastChapter();
    }

    private static final Pattern HEADING = Pattern.compile(
            "^[\\s\\u3000]*(第[0-9０-９一二三四五六七八九十百千万零〇两]+[章节回卷集部篇]|序章|序言|楔子|引子|尾声|后记)[^\\n]{0,30}$");

    private final String path;

    public TextFileParser(String path) {
        this.path = path;
    }

    public void parse(ChapterListener listener) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            Charsets charset = EncodingDetector.detectEncoding(file);
            byte[] bytes = new byte[(int) file.length()];
            file.seek(0);
            file.readFully(bytes);
            boolean wide = charset == Charsets.UTF16LE || charset == Charsets.UTF16BE;
            // UTF-16 steps two bytes at a time, so a line feed counts only as a whole code unit:
            // 0x0A and a zero byte, in the order the byte order gives.
            int unit = wide ? 2 : 1;
            int lineStart = 0;
            for (int i = 0; i <= bytes.length - unit && !listener.isActive(); i += unit) {
                boolean lineFeed = wide
                        ? bytes[charset == Charsets.UTF16LE ? i : i + 1] == '\n' && bytes[charset == Charsets.UTF16LE ? i + 1 : i] == 0
                        : bytes[i] == '\n';
                // The second test fires on the last step, so the final line, which has no line
                // feed, is checked too.
                if (lineFeed || i + unit > bytes.length - unit) {
                    int lineEnd = lineFeed ? i : bytes.length;
                    String line = new String(bytes, lineStart, lineEnd - lineStart, charset.charset())
                            .replace("\uFEFF", "").replace("\r", "");
                    if (line.length() > 0 && HEADING.matcher(line).matches()) {
                        AudioProgress chapter = new AudioProgress(line.trim(), lineStart);
                        // The index is read from the listener before onChapter, so a listener
                        // counting what it has received numbers the chapters 0, 1, 2 and on.
                        chapter.index = listener.chapterCount();
                        listener.onChapter(chapter);
                    }
                    lineStart = i + unit;
                }
            }
        } finally {
            file.close();
        }
    }
}
