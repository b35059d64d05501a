/*
 * Shows the audio categories in a pull-to-refresh grid. On activity creation, and on every pull in
 * either direction while a network is available, it clears the list and starts a CategoryLoadTask.
 * The task shows a progress dialog and posts an AUDIO_CHANNEL_LIST request on a worker thread. It
 * then flattens every class's typeList into AudioFile entries and copies them into categoryList on
 * the main thread. Each task records its dialog in loadingDialog so onDestroy can dismiss it.
 */
package selsavan.reader.detail;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.adapter.BookClassAdapter;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.entity.AudioFile;
import selsavan.reader.entity.Catalog;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.PlayerBroadcast;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.view.CommonLoadingView;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookCityCategoryFragment extends Fragment {

    private PullToRefreshGridView categoryGrid;
    private List<AudioFile> categoryList = new ArrayList<>();
    private JSONArray jsonCategories;
    private String className = getClass().getName();
    private BookClassAdapter categoryAdapter;
    private SharedPreferences prefs;
    // 最近一次加载的进度框，离开界面时关闭
    private ProgressDialog loadingDialog;

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the fragment resumes, so the player is asked to hide whenever this grid
        // comes back into view.
        PlayerBroadcast.notifyPlayerHide(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                         Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.book_city_fenlei_fragment,
                container, false);
        initViews(view);
        Log.e("BookCityFenLeiFragment", "onCreateView");
        // onCreateView runs before onActivityCreated, so prefs is already set when the first load
        // reads "netstatus" and "pmac".
        prefs = getActivity().getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);
        return view;
    }

    private void initViews(View view) {
        categoryGrid = (PullToRefreshGridView) view.findViewById(R.id.bookcity_listview);
        categoryGrid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        categoryAdapter = new BookClassAdapter(getActivity(), categoryList);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no network no task starts, but the grid still gets its adapter and pull listener,
        // so a later pull can retry.
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            // Cleared before the grid gets its adapter, so the grid counts the emptied list.
            categoryList.clear();
            new CategoryLoadTask().execute("", "");
        } else {
            ToastUtil.show(getActivity(), "您没有连接正确的网络哦~");
        }
        categoryGrid.setAdapter(categoryAdapter);
        // Both pull directions reload page 1 from scratch rather than fetching the next page. A
        // pull down also stamps the current date and time as the last-updated label.
        categoryGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                Log.e("TAG", "onPullDownToRefresh");
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                if (NetworkUtil.isNetworkAvailable(getActivity())) {
                    // The list is emptied and the grid redrawn before the request, so the old
                    // categories disappear while the load runs.
                    categoryList.clear();
                    categoryAdapter.notifyDataSetChanged();
                    new CategoryLoadTask().execute("", "");
                } else {
                    // Ends the pull's refreshing state, which otherwise stays on because no task
                    // will end it.
                    categoryGrid.onRefreshComplete();
                    ToastUtil.show(getActivity(), "您没有连接正确的网络哦~");
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                Log.e("TAG", "onPullUpToRefresh");
                if (NetworkUtil.isNetworkAvailable(getActivity())) {
                    categoryList.clear();
                    categoryAdapter.notifyDataSetChanged();
                    new CategoryLoadTask().execute("", "");
                } else {
                    categoryGrid.onRefreshComplete();
                    ToastUtil.show(getActivity(), "您没有连接正确的网络哦~");
                }
            }
        });
    }

    private class CategoryLoadTask extends AsyncTask<String, Object, List<AudioFile>> {

        private ProgressDialog progressDialog = null;
        /**
         * netError lives on each task instance, so every load starts with it set to false.
         */
        boolean netError = false;

        @Override
        protected List<AudioFile> doInBackground(String... params) {
            return loadCategories(params);
        }

        @Override
        protected void onPostExecute(List<AudioFile> result) {
            showCategories(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the worker starts. The custom view is set after
            // show() because ProgressDialog builds its own layout on the first show, which would
            // replace a view set earlier. Back cancels the dialog; touches outside it do not.
            progressDialog = new ProgressDialog(getActivity());
            loadingDialog = progressDialog;
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            progressDialog.setContentView(new CommonLoadingView(getActivity(), "正在努力加载..."));

            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
        }

        protected List<AudioFile> loadCategories(String... params) {
            // filled off the main thread, so the adapter's list is left alone until showCategories
            List<AudioFile> loaded = new ArrayList<AudioFile>();

            String url = null;
            String result = null;
            try {
                // The stored "pmac" value, or an empty string when none is stored, goes into the
                // request body.
                String mac = prefs.getString("pmac", "");

                // A netstatus of "0" skips the request and flags a network error; "1" and "2"
                // choose the primary or the secondary API.
                if (prefs.getString("netstatus", "").equals("0")) {
                    netError = true;
                } else {
                    if (prefs.getString("netstatus", "").equals("1")) {

                        url = UrlConfig.PRIMARY_API_URL;

                    } else if (prefs.getString("netstatus", "").equals("2")) {

                        url = UrlConfig.SECONDARY_API_URL;
                    }

                    try {
                        // Asks for page 1 of the channel list with a pageSize of 100.
                        result = HttpClient2.post(
                                url,
                                "{\"head\":{\"method\":\"AUDIO_CHANNEL_LIST\"},\"body\":{\"pageSize\":100,\"currentPage\":1,\"mac\":\""
                                        + mac + "\"}}");
                    } catch (Exception e) {
                        // A failed host lookup flags netError. After any failure result stays
                        // null, the parse below throws, and the outer catch returns the empty
                        // list.
                        if (e.getMessage().indexOf(
                                "No address associated with hostname") >= 0) {
                            netError = true;
                        }
                    }
                    JSONObject reply = new JSONObject(result);
                    JSONObject bodyObj = reply.getJSONObject("description");

                    // Every entry of description.classList holds a typeList, and the types are
                    // appended in order; classes with 3 and 4 types give 7 AudioFile entries. The
                    // fourth AudioFile argument is always an empty string.
                    jsonCategories = bodyObj.getJSONArray("classList");
                    int length = jsonCategories.length();
                    new Catalog();
                    for (int i = 0; i < length; i++) {
                        JSONArray typeList = jsonCategories.getJSONObject(i).getJSONArray("typeList");
                        int typeCount = typeList.length();
                        for (int j = 0; j < typeCount; j++) {
                            loaded.add(new AudioFile(

                                    typeList.getJSONObject(j).getString("typeIdNo"),
                                    typeList.getJSONObject(j).getString("typeNameCode"),
                                    typeList.getJSONObject(j).getString("typeDescrCode"),
                                    "",
                                    typeList.getJSONObject(j).getString("coverUrl")));
                        }
                    }
                }
            } catch (Exception e) {
                // When an entry is malformed, the types added before it are still returned.
                e.printStackTrace();
            }
            // Returns this load's own list; showCategories copies it into the adapter's list.
            return  loaded;
        }

        protected void showCategories(List<AudioFile> result) {

            // The dialog is cancelled before the detached check, so it closes even when the
            // fragment has already left.
            progressDialog.cancel();
            // a fragment that has left its activity shows nothing more
            if (getActivity() == null) {
                return;
            }
            // Every finished load ends the pull indicator, whether it succeeded or failed.
            categoryGrid.onRefreshComplete();
            if (netError) {
                ToastUtil.show(getActivity(),
                        "您没有连接正确的网络哦~");
            } else {
                // Because the list was cleared before the load, an empty result leaves the grid
                // empty and shows a no-categories toast.
                if (result != null && result.size() > 0) {
                    categoryList.clear();
                    categoryList.addAll(result);
                    categoryAdapter.setClasses(categoryList);
                } else {
                    ToastUtil.show(getActivity(),
                            "暂时没有分类信息哦~");
                }

            }
        }

    }

    @Override
    public void onDestroy() {
        Log.e("onDestroy", "分类onDestroy");
        super.onDestroy();
        // Only the dialog of the most recent load is kept, and it is dismissed here if one was
        // ever created.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

}
