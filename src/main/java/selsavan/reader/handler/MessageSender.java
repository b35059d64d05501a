/*
 * send wraps a ValueHolder in a message, and handleMessage later calls its dispatch on this
 * handler's thread.
 */
package selsavan.reader.handler;

import android.os.Handler;
import android.os.Message;

public class MessageSender extends Handler
{
	@Override
	public void handleMessage(Message msg)
	{
		((ValueHolder) msg.obj).dispatch();
	}

	public void send(ValueHolder vh)
	{
		Message msg = Message.obtain();
		msg.obj = vh;
		sendMessage(msg);
	}

}
