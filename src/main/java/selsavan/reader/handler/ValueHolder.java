/*
 * Holds a value; dispatch passes it to accept, which does nothing unless a subclass overrides it.
 */
package selsavan.reader.handler;

public abstract class ValueHolder<T>
{
	public T value;

	public ValueHolder()
	{

	}

	public ValueHolder(T v)
	{
		value = v;
	}

	public void dispatch()
	{

		accept(value);
	}

	public void accept(T value)
	{

	}

}
