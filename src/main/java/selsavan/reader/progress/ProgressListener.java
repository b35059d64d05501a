/*
 * Callback with cumulative bytes moved, the total length and a completion flag.
 */
package selsavan.reader.progress;

public interface ProgressListener {
	void onProgress(long bytesRead, long contentLength, boolean done);
}
