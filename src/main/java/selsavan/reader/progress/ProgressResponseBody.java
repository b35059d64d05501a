/*
 * Wraps a download ResponseBody so reading its source reports the cumulative bytes read through a
 * ProgressListener.
 */
package selsavan.reader.progress;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import java.io.IOException;

public class ProgressResponseBody extends ResponseBody {
	private final ResponseBody body;

	private final ProgressListener listener;

	private BufferedSource bufferedSource;

	public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
		this.body = body;
		this.listener = listener;
	}

	@Override
	public MediaType contentType() {
		return body.contentType();
	}

	@Override
	public long contentLength() {
		return body.contentLength();
	}

	@Override
	public BufferedSource source() {
		// The wrapped source is built once, so repeated source() calls share one running byte
		// count.
		if (bufferedSource == null) {
			bufferedSource = Okio.buffer(wrapSource(body.source()));
		}
		return bufferedSource;
	}

	private Source wrapSource(Source source) {
		return new ForwardingSource(source) {
			long totalBytesRead = 0L;

			@Override
			public long read(Buffer sink, long byteCount) throws IOException {
				long bytesRead = super.read(sink, byteCount);
				// read() returns the number of bytes read, or -1 if this source is exhausted
				totalBytesRead += bytesRead != -1 ? bytesRead : 0;
				// Example: reads of 8192 and 1808 bytes on a 10000-byte body, then end of stream,
				// report 8192, then 10000, then 10000 again with done true.
				listener.onProgress(totalBytesRead, body.contentLength(), bytesRead == -1);
				return bytesRead;
			}
		};
	}
}
