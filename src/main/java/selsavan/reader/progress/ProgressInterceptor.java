package selsavan.reader.progress;

import android.util.Log;

import b.ad;
import b.v;
import b.y;

import java.io.IOException;

public class ProgressInterceptor {
	
	private static ProgressInfo progressInfo = new ProgressInfo();

	private static ProgressDispatcher dispatcher;

	public static y.a_2 addProgressInterceptor(y.a_2 clientBuilder) {
		if (clientBuilder == null) {
			clientBuilder = new y.a_2();
		}
		final ProgressListener listener = new ProgressListener() {
			@Override
			public void onProgress(long bytesRead, long contentLength, boolean done) {
				if (contentLength != 0) {
					Log.d("progress:", String.format("%d%% done\n", (100 * bytesRead) / contentLength));
				}
				if(dispatcher != null) {
					progressInfo.setBytesRead(bytesRead);
					progressInfo.setTotalBytes(contentLength);
					progressInfo.setDone(done);
					dispatcher.sendProgress(progressInfo);
				}
			}
		};
		clientBuilder.b().add(new v() {

			@Override
			public ad a(v.a_2 chain) throws IOException {
				// 拿到进度，并设置listener
				ad originalResponse = chain.a(chain.a());
				return originalResponse.i().a(new ProgressResponseBody(originalResponse.h(), listener)).a();
			}
			
		});
		return clientBuilder;
	}
	
	public static void setDispatcher(ProgressDispatcher dispacher) {
		ProgressInterceptor.dispatcher = dispacher;
	}

}
