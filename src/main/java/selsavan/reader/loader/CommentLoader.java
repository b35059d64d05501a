/*
 * Starts a comment load whose results go to the given listener.
 */
package selsavan.reader.loader;

public interface CommentLoader {
	public void load( CommentLoadListener listener );
}
