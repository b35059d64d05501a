/*
 * Wraps an upload RequestBody so every write reports the bytes sent so far through a
 * ProgressListener, passing the content type and length straight through.
 */
package selsavan.reader.progress;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

public class ProgressRequestBody extends RequestBody {

	private final RequestBody body;

	private final ProgressListener listener;

	private BufferedSink bufferedSink;
	
	public ProgressRequestBody(RequestBody body, ProgressListener listener) {
		this.body = body;
		this.listener = listener;
	}
	
	@Override
	public MediaType contentType() {
		return body.contentType();
	}

	@Override
	public long contentLength() throws IOException {
		return body.contentLength();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		if(bufferedSink == null) {
			bufferedSink = Okio.buffer(wrapSink(sink));
		}
		
		body.writeTo(bufferedSink);
		
		// Flushing pushes the bytes held in the buffer through the counting sink, so the final
		// progress call happens before writeTo returns.
		bufferedSink.flush();
	}
	
	private Sink wrapSink(Sink sink) {
		return new ForwardingSink(sink) {
			long bytesWritten = 0L;
			long contentLength = 0L;
			@Override
			public void write(Buffer source, long byteCount) throws IOException {
				super.write(source, byteCount);
				// The length is fetched on the first write; for a 1000-byte body written as 600
				// then 400 bytes, the listener gets (600, 1000, false) and then (1000, 1000,
				// true).
				if(contentLength == 0) {
					contentLength = ProgressRequestBody.this.contentLength();
				}
				bytesWritten += byteCount;
				listener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength);
			}
		};
	}

}
