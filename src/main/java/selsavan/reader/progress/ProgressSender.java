/*
 * Same as ProgressReceiver except that updates are tagged 1: sendProgress posts the ProgressInfo
 * to the main looper, and dispatchMessage unpacks it into onProgress on the main thread.
 */
package selsavan.reader.progress;

import android.os.Looper;
import android.os.Message;

public abstract class ProgressSender extends ProgressDispatcher {
	
	private static final int PROGRESS_MESSAGE = 1;
	
	/**
	 * Built on the main looper, so sendProgress can be called from any thread.
	 */
	protected DispatchHandler handler = new DispatchHandler(this, Looper.getMainLooper());
	
	@Override
	protected void sendProgress(ProgressInfo progressinfo) {
		handler.obtainMessage(PROGRESS_MESSAGE, progressinfo).sendToTarget();
	}

	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case PROGRESS_MESSAGE:
			ProgressInfo info = (ProgressInfo) msg.obj;
			onProgress(info.getBytesRead(), info.getTotalBytes(), info.isDone());
			break;

		default:
			break;
		}
	}

}
