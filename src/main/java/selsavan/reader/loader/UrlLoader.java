/*
 * Issues a request from string params, reporting the text result to a listener.
 */
package selsavan.reader.loader;

public interface UrlLoader {
	public void request( StringLoadListener listener, String... params );
}
