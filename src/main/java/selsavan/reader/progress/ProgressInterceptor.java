/*
 * Adds a network interceptor to an OkHttp builder that wraps each response body, so reading it
 * reports download progress. The dispatcher is a static field read at each callback, so it may be
 * set before or after the builder is made.
 */
package selsavan.reader.progress;

import android.util.Log;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import java.io.IOException;

public class ProgressInterceptor {
	
	/**
	 * This one instance is mutated and posted for every update, so the receiving thread sees
	 * whatever values it holds when the message is handled.
	 */
	private static ProgressInfo progressInfo = new ProgressInfo();

	private static ProgressDispatcher dispatcher;

	public static OkHttpClient.Builder addToBuilder(OkHttpClient.Builder clientBuilder) {
		if (clientBuilder == null) {
			clientBuilder = new OkHttpClient.Builder();
		}
		final ProgressListener listener = new ProgressListener() {
			@Override
			public void onProgress(long bytesRead, long contentLength, boolean done) {
				if (contentLength != 0) {
					Log.d("progress:", String.format("%d%% done\n", (100 * bytesRead) / contentLength));
				}
				// With no dispatcher set, progress is only logged.
				if(dispatcher != null) {
					progressInfo.setBytesRead(bytesRead);
					progressInfo.setTotalBytes(contentLength);
					progressInfo.setDone(done);
					dispatcher.sendProgress(progressInfo);
				}
			}
		};
		clientBuilder.networkInterceptors().add(new Interceptor() {

			@Override
			public Response intercept(Interceptor.Chain chain) throws IOException {
				// 拿到进度，并设置listener
				Response originalResponse = chain.proceed(chain.request());
				return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), listener)).build();
			}
			
		});
		return clientBuilder;
	}
	
	public static void addProgressInterceptor(ProgressDispatcher dispatcher) {
		ProgressInterceptor.dispatcher = dispatcher;
	}

}
