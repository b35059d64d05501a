package selsavan.reader.progress;

import b.ae;
import b.w;

import c.i;
import c.p;
import c.y;

import java.io.IOException;

public class ProgressResponseBody extends ae {
	private final ae body;

	private final ProgressListener listener;

	private c.e bufferedSource;

	public ProgressResponseBody(ae body, ProgressListener listener) {
		this.body = body;
		this.listener = listener;
	}

	@Override
	public w a() {
		return body.a();
	}

	@Override
	public long b() {
		return body.b();
	}

	@Override
	public c.e c() {
		if (bufferedSource == null) {
			bufferedSource = p.a(wrapSource(body.c()));
		}
		return bufferedSource;
	}

	private y wrapSource(y source) {
		return new i(source) {
			long totalBytesRead = 0L;

			@Override
			public long a(c.c_2 sink, long byteCount) throws IOException {
				long bytesRead = super.a(sink, byteCount);
				// read() returns the number of bytes read, or -1 if this source is exhausted
				totalBytesRead += bytesRead != -1 ? bytesRead : 0;
				listener.onProgress(totalBytesRead, body.b(), bytesRead == -1);
				return bytesRead;
			}
		};
	}
}
