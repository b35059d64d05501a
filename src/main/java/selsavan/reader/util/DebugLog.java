/*
 * Appends timestamped lines to a debug log file in the app's storage root. An exception is first
 * turned into printStackTrace-style text, with each cause shown after a "Caused by:" line.
 */
package selsavan.reader.util;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

public class DebugLog {

    public static void writeLog(String log) {
        if (StringUtils.isEmpty(log)) {
            return;
        }
        try {
            // The file is opened in append mode and closed on every call. Any failure is
            // swallowed, so logging never throws to the caller.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(StoragePaths.getRootDir() + "debug_log_v1.4.2", true)));
            bw.write(StringUtils.dateTimeFormat.format(new Date())+" ");
            bw.write(log+"\n");
            bw.close();
        } catch (Exception e) {

        }
    }

    public static void logException(Exception ex) {
        if (ex != null) {
            StringBuilder sb = new StringBuilder(ex.toString());
            StackTraceElement[] ste = ex.getStackTrace();
            for (int i = 0; i < ste.length; i++) {
                sb.append("\n\tat ").append(ste[i]);
            }
            StringBuilder msg;
            if (ex.getCause() != null) {
                msg = appendCauses(sb, ex.getCause(), ste);
            } else {
                msg = sb;
            }
            writeLog(msg.toString());
        }
    }

    private static StringBuilder appendCauses(StringBuilder buffer, Throwable ex, StackTraceElement[] ste) {
        StackTraceElement[] cSte = ex.getStackTrace();
        int p = cSte.length;
        int pAux = ste.length;
        // 跳过与外层异常相同的栈帧
        while (--p >= 0 && --pAux >= 0 && cSte[p].equals(ste[pAux])) {
        }
        // After the loop, p is the last cause frame that differs from the outer trace's tail.
        // Example: a 5-frame cause whose last 3 frames equal the outer trace's last 3 stops with p
        // = 1, so frames 0 and 1 print, followed by "... 3 more".
        int countDanglingMethods = cSte.length - 1 - p;
        buffer.append("\nCaused by: ").append(ex.toString());
        for (int j = 0; j <= p; j++) {
            buffer.append("\n\tat ").append(cSte[j]);
        }
        if (countDanglingMethods != 0) {
            buffer.append("\n\t... ").append(countDanglingMethods).append(" more");
        }
        StringBuilder sb;
        // Deeper causes are compared against the outermost trace, not against their direct parent.
        if (ex.getCause() != null) {
            sb = appendCauses(buffer, ex.getCause(), ste);
        } else {
            sb = buffer;
        }
        return sb;
    }
}
