/*
 * Mutable record of one transfer's progress with plain getters and setters; nothing ties the
 * fields together, so bytesRead may exceed totalBytes, and done changes only through setDone.
 */
package selsavan.reader.progress;

/** Bytes read so far, the total, and whether the transfer is done. */
public class ProgressInfo {
	private long bytesRead;
	private long totalBytes;
	private boolean done;

	public long getBytesRead() {
		return bytesRead;
	}

	public void setBytesRead(long bytesRead) {
		this.bytesRead = bytesRead;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}
}
