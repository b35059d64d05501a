/*
 * Callbacks a book list screen implements to show loading, books or an error.
 */
package selsavan.reader.callback2;

import java.util.List;

import selsavan.reader.entity.BookInfo;

public interface BookListView {
	public void showError(String error);

	public void showBooks(List<BookInfo> bookInfos);

	public void showLoading();

	public void hideLoading();
}
