package selsavan.reader.progress;

import b.ac;
import b.w;

import c.p;
import c.x;

import java.io.IOException;

public class ProgressRequestBody extends ac {

	private final ac body;

	private final ProgressListener listener;

	private c.d bufferedSink;
	
	public ProgressRequestBody(ac body, ProgressListener listener) {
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
	public void a(c.d sink) throws IOException {
		if(bufferedSink == null) {
			bufferedSink = p.a(wrapSink(sink));
		}
		
		body.a(bufferedSink);
		
		bufferedSink.flush();
	}
	
	private x wrapSink(x sink) {
		return new c.h(sink) {
			long bytesWritten = 0L;
			long contentLength = 0L;
			@Override
			public void a_(c.c_2 source, long byteCount) throws IOException {
				super.a_(source, byteCount);
				if(contentLength == 0) {
					contentLength = ProgressRequestBody.this.b();
				}
				bytesWritten += byteCount;
				listener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength);
			}
		};
	}

}
