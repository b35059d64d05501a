/*
 * Callbacks for a string request: a start notice and the result text.
 */
package selsavan.reader.loader;

public interface StringLoadListener {
	public void onStart();
	
	public void onResult( String result );
}
