/* Stand-in for the XListView fork (me.maxwin.view, not served anywhere): the refresh listener. */
package me.maxwin.view;

public interface IXListViewRefreshListener {
    void onRefresh();
}
