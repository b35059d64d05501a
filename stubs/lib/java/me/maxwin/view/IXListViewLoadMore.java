/* Stand-in for the XListView fork (me.maxwin.view, not served anywhere): the load-more listener. */
package me.maxwin.view;

public interface IXListViewLoadMore {
    void onLoadMore();
}
