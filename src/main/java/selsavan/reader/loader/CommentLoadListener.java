/*
 * Callbacks for a comment load: a start notice and the resulting records.
 */
package selsavan.reader.loader;

import java.util.List;

import selsavan.reader.entity.CommentRecord;

public interface CommentLoadListener {
	public void onStart();
	
	public void onSuccess(List<CommentRecord> record);
}
