package selsavan.reader.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides common stream operations.
 */
public class StreamUtils {

	/** The size of the internal buffer used for custom copy operations. */
	public static final int BUFFER_SIZE = 1024 * 4; // 4KB

	/**
	 * Adds two integers, returning -1 instead of overflowing. A negative {@code b} is returned unchanged.
	 */
	public static int safeAdd(final int a, final int b) {
		if (b < 0) {
			return b;
		}
		if (b > Integer.MAX_VALUE - a) {
			return -1;
		}
		return a + b;
	}

	/**
	 * Reads the contents of an {@code InputStream} fully and returns the result as a byte array.
	 */
	public static byte[] readBytes(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(input, out);
		out.flush();
		// The caller's stream is closed here after copying, so it cannot be reused.
		input.close();
		return out.toByteArray();
	}

	/**
	 * Reads bytes from the input stream and writes them to the output stream using a custom buffer size of {@link #BUFFER_SIZE}.
	 */
	public static int copy(InputStream source, OutputStream destination) throws IOException {
		final byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		int total = 0;
		// read returns -1 at end of stream. The buffer is never empty, so a 0 count writes
		// nothing.
		while ((count = source.read(buffer)) >= 0) {
			destination.write(buffer, 0, count);
			// Past Integer.MAX_VALUE bytes the total becomes -1 and stays there, because safeAdd
			// returns a negative b unchanged.
			total = safeAdd(count, total);
		}
		destination.flush();
		return total;
	}
}
