/*
 * Callbacks a comment list screen implements for loading state and loaded records.
 */
package selsavan.reader.callback2;

import java.util.List;

import selsavan.reader.entity.CommentRecord;

public interface CommentListView {
	public void showLoading();

	public void hideLoading();

	public void setResultList(List<CommentRecord> recordList);
}
