/*
 * Passes each message's what, arg1 and arg2 to the MessageTarget held in its obj.
 */
package selsavan.reader.handler;

import android.os.Handler;
import android.os.Message;

public class MessageHandler extends Handler
{
	@Override
	public void handleMessage(Message msg)
	{
		((MessageTarget) msg.obj).handleResult(msg.what, msg.arg1, msg.arg2);
	}

}
