/*
 * A no-op callback for a message's what, arg1 and arg2; subclasses override handleResult.
 */
package selsavan.reader.handler;

public class MessageTarget
{
	public void handleResult(int what, int arg1, int arg2)
	{

	}
}
