/*
 * Base for delivering transfer progress on a given Looper's thread. Subclasses post a ProgressInfo
 * in sendProgress, and DispatchHandler hands each message back to dispatchMessage on that looper,
 * which then calls onProgress.
 */
package selsavan.reader.progress;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class ProgressDispatcher {
	
	protected abstract void dispatchMessage(Message msg);
	
	protected abstract void onProgress(long bytesRead, long contentLength, boolean done);
	
	protected abstract void sendProgress(ProgressInfo progressinfo);
	
	protected static class DispatchHandler extends Handler{
		private ProgressDispatcher dispatcher;
		
		public DispatchHandler(ProgressDispatcher dispatcher, Looper looper) {
			super(looper);
			this.dispatcher = dispatcher;
		}

		@Override
		public void handleMessage(Message msg) {
			dispatcher.dispatchMessage(msg);
		}
		
	}
	
	
}
