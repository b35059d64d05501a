/*
 * Lists video channels fetched from the server, each as a row of at most six videos, with left and
 * right arrows to page through the rest. initViews sets up pull-to-refresh and the list, and it
 * starts LoadChannelsTask when a network is available, both on create and on every refresh. The
 * task posts a VIDEO_CHANNEL_PARENT_LIST request off the main thread and turns the channelList
 * JSON into TopicGroup objects holding Topic entries. showResult then fills or clears the adapter
 * on the main thread and ends the loading dialog and the refresh spinner. ChannelAdapter keeps a
 * per-row page number in pageMap, which arrow taps change and onBindViewHolder reads. The
 * "netstatus" preference picks both the request URL and the base URL for cover images.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.R;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.entity.Topic;
import selsavan.reader.entity.TopicGroup;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.util.NetworkUtil;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.view.CommonLoadingView;
import selsavan.reader.view.VideoChannelLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按频道分页展示视频的页面
 */
public class VideoHomeActivity extends BaseActivity{

    private RecyclerView recyclerView;
    private ChannelAdapter channelAdapter;
    private String categoryName;
    private SwipeRefreshLayout refreshLayout;
    private SharedPreferences prefs;

    /**
     * Launcher helper; the name travels in the "name" extra, which onCreate reads into
     * categoryName.
     */
    public static void start(Context context, String name){
        Intent intent = new Intent(context, VideoHomeActivity.class);
        intent.putExtra("name", name);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videohome);

        prefs = getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);

        categoryName = getIntent().getStringExtra("name");

        initViews();
    }

    private void initViews(){
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.home_video_swiperefresh);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline, no task starts, so the spinner is stopped here directly; otherwise
                // showResult stops it.
                if(NetworkUtil.isNetworkAvailable(VideoHomeActivity.this)){
                    new LoadChannelsTask().execute("");
                }else{
                    ToastUtil.show(VideoHomeActivity.this, "您没有连接正确的网络哦~");
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.home_video_recycler);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Takes the top edge of the first attached child, or 0 for an empty list.
                // Pull-to-refresh is enabled only while that edge is at or below the list's top,
                // so swiping down in the middle of the list scrolls instead of refreshing.
                int topRowVerticalPosition = (recyclerView == null || recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getTop();
                refreshLayout.setEnabled(topRowVerticalPosition >= 0);
            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);

        // Starts with an empty mutable list so the screen can render before data arrives;
        // clearData calls clear() on whichever list the adapter currently holds.
        channelAdapter = new ChannelAdapter(new ArrayList<TopicGroup>());
        recyclerView.setAdapter(channelAdapter);

        // The initial load uses the same network check as a refresh; offline, the list stays empty
        // and only a toast appears.
        if(NetworkUtil.isNetworkAvailable(this)){
            new LoadChannelsTask().execute("");
        }else{
            ToastUtil.show(VideoHomeActivity.this, "您没有连接正确的网络哦~");
        }
    }

    class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

        private List<TopicGroup> channels;
        /**
         * Maps adapter position to a one-based page number. onBindViewHolder stores 1 the first
         * time a row is bound, and replaceData and clearData empty the map because positions then
         * point to different channels.
         */
        private Map<Integer, Integer> pageMap = new HashMap<>();

        public ChannelAdapter(List<TopicGroup> channels){
            this.channels = channels;
        }

        /**
         * Keeps the given list itself rather than a copy, and resets every row to page 1.
         */
        public void replaceData(List<TopicGroup> channels){
            this.channels = channels;
            pageMap.clear();
            notifyDataSetChanged();
        }

        public void clearData(){
            channels.clear();
            pageMap.clear();
            notifyDataSetChanged();
        }

        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final ChannelViewHolder holder = new ChannelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_channel_item, parent, false));
            holder.leftArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time so it matches the row after rebinding;
                    // its page was stored as 1 on first bind.
                    int postion = holder.getAdapterPosition();
                    Integer page = pageMap.get(postion);
                    // Page 1 is the lower bound; going back from it only shows a toast.
                    if(page > 1){
                        pageMap.put(postion, page - 1);
                        // Rebinds only this row, so onBindViewHolder draws the new page.
                        notifyItemChanged(postion);
                    }else{
                        ToastUtil.show(getApplicationContext(), "前面没有了~");
                    }
                }
            });

            holder.rightArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int postion = holder.getAdapterPosition();
                    Integer page = pageMap.get(postion);
                    // Moves forward only while videos remain beyond the current page. Example:
                    // with 14 topics on page 2, 14 > 12 holds, so page 3 shows the last two; on
                    // page 3, 14 > 18 fails and the toast appears.
                    if(channels.get(postion).getTopics().size() > page * 6){
                        pageMap.put(postion, page + 1);
                        notifyItemChanged(postion);
                    }else{
                        ToastUtil.show(getApplicationContext(), "没有更多了~");
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ChannelViewHolder holder, int position) {
            TopicGroup group = channels.get(position);
            holder.nameView.setText(group.getDescription());
            // A row with no stored page is drawn as page 1 and recorded in pageMap; later binds
            // slice by the stored page.
            Integer page = pageMap.get(position);
            int size = group.getTopics().size();
            // 每页显示 6 个视频
            if(page != null && page > 0){
                Integer integer = pageMap.get(position);
                // Page p covers indices (p - 1) * 6 up to min(p * 6, size), end exclusive.
                // Example: 14 topics on page 3 gives subList(12, 14).
                List<Topic> sub = group.getTopics().subList((integer - 1) * 6,
                        size >= integer * 6 ? (integer * 6) : size);
                holder.channelLayout.setChannelItems(sub, group.getTopics());
            }else{
                // The first-page slice has at most six items; a channel with 4 topics gives
                // subList(0, 4).
                List<Topic> sub = group.getTopics()
                        .subList(0, size >= 6 ? 6 : size);
                holder.channelLayout.setChannelItems(sub, group.getTopics());
                pageMap.put(position, 1);
            }
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }

        public class ChannelViewHolder extends RecyclerView.ViewHolder {
            ImageView leftArrow;
            ImageView rightArrow;
            TextView nameView;
            VideoChannelLayout channelLayout;

            public ChannelViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.video_channel_item_name);
                channelLayout = (VideoChannelLayout) itemView.findViewById(R.id.video_channel_item_layout);
                rightArrow = (ImageView) itemView.findViewById(R.id.video_channel_item_page_right);
                leftArrow = (ImageView) itemView.findViewById(R.id.video_channel_item_page_left);
            }
        }
    }

    /**
     * Same rule as the detail page: "2" uses DNV_URL_DOMAIN and anything else uses DNV_URL. Here
     * it builds cover URLs during parsing, so the prefix reflects the setting at load time.
     */
    private String buildPlayUrl(String url){
        String urlStr = "";
        String netStatus = prefs.getString("netstatus", "");
        if(netStatus.equals("1")){
            urlStr = UrlConfig.DNV_URL + url;
        }else if(netStatus.equals("2")){
            urlStr = UrlConfig.DNV_URL_DOMAIN + url;
        }else{
            urlStr = UrlConfig.DNV_URL + url;
        }
        return urlStr;
    }

    /**
     * Runs loadChannels in the background and showResult on the main thread, with a progress
     * dialog shown in between.
     */
    private class LoadChannelsTask extends AsyncTask<String, Integer, List<TopicGroup>> {
        private List<TopicGroup> channels;
        private ProgressDialog progressDialog = null;
        /**
         * Set when "netstatus" is "0" or when the post fails with an unresolved-host message;
         * showResult then shows the network toast instead of any data.
         */
        boolean noNetwork = false;

        @Override
        protected List<TopicGroup> doInBackground(String... params) {
            return loadChannels(params);
        }

        @Override
        protected void onPostExecute(List<TopicGroup> result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(VideoHomeActivity.this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // The custom loading view is set after show() so that it replaces the content the
            // ProgressDialog builds when it is first shown.
            progressDialog.setContentView(new CommonLoadingView(VideoHomeActivity.this, "正在努力加载..."));
            progressDialog.setIndeterminate(false);
            // The dialog can be dismissed with back but not by touching outside it; dismissing it
            // does not stop the task.
            progressDialog.setCancelable(true);
        }

        protected List<TopicGroup> loadChannels(String... params) {
            try {
                String url = null;
                String response = null;
                // "0" skips the request and marks no network; "1" picks URL_VIDEO and "2" picks
                // DOMAIN_URL_VIDEO.
                String netStatus = prefs.getString("netstatus", "");
                if(!netStatus.equals("0")){
                    if(netStatus.equals("1")){
                        url = UrlConfig.URL_VIDEO;
                    }else if(netStatus.equals("2")){
                        url = UrlConfig.DOMAIN_URL_VIDEO;
                    }
                    try {
                        // Asks for page 1 with up to 200 channels in one request and sends the MAC
                        // address held by MbookReaderApplication.
                        response = HttpClient2.post(url,
                                "{\"head\":{\"method\":\"VIDEO_CHANNEL_PARENT_LIST\"},\"body\":{\"pageSize\":"
                                        + 200 + ",\"mac\":\"" + MbookReaderApplication.macAddress + "\" ,\"currentPage\":"
                                        + 1 + "}}");
                    } catch (Exception e) {

                        // Only a failure whose message mentions an unresolved host sets noNetwork.
                        if (e.getMessage().indexOf(
                                "No address associated with hostname") >= 0) {
                            noNetwork = true;
                        }
                    }
                    // The list is created before parsing, so a response that cannot be parsed
                    // gives an empty list and the no-categories toast; when "netstatus" is "0",
                    // channels stays null.
                    channels = new ArrayList<TopicGroup>();
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("channelList");
                    int size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        TopicGroup group = new TopicGroup();
                        // Stores channelId as the group title and channelName as its description;
                        // the adapter displays the description.
                        group.setTitle(json.optString("channelId")); // 分类
                        // ID,
                        group.setDescription(json.optString("channelName"));
                        try {
                            List<Topic> topics = new ArrayList<Topic>();
                            // A channel whose video array is missing or malformed is logged and
                            // skipped, and the remaining channels still parse.
                            JSONArray courseArr = json.getJSONArray("videoListByChannel");
                            int courseSize = courseArr.length();
                            for (int m = 0; m < courseSize; m++) {
                                JSONObject course = courseArr.getJSONObject(m);
                                Topic topic = new Topic();
                                topic.setTitle(course.optString("videoName"));
                                topic.setSubtitle(course.optString("videoAuthor"));
                                // Topic fields are reused: count holds videoChannel, cover holds
                                // videoCode and order holds videoId.
                                topic.setCount(course.optInt("videoChannel"));
                                topic.setCover(course.optString("videoCode"));
                                // Cover paths become full URLs here through buildPlayUrl.
                                topic.setUrl(buildPlayUrl(course.optString("videoCover")));// 影片封面图片
                                topic.setDescription(course.optString("videoDesc")); // 内容简介
                                topic.setOrder(course.optInt("videoId")); // 影片ID
                                // Spaces are removed from videoSetSrc before it is passed to
                                // setTags; getTags below returns the list that the entry is
                                // checked against.
                                topic.setTags(course.optString("videoSetSrc").replace(" ", ""));// 影片播放地址路径和集数
                                // A video is dropped when it has no tags or its first tag is
                                // empty, so every kept Topic has a first entry to play.
                                if(topic.getTags() == null || topic.getTags().isEmpty() || topic.getTags().get(0).isEmpty()){
                                    continue;
                                }

                                topics.add(topic);
                            }
                            // Channels with no usable videos are left out entirely.
                            if (topics.size() > 0) {
                                group.setTopics(topics);
                                channels.add(group);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    noNetwork = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return channels;
        }

        protected void showResult(List<TopicGroup> book) {
            // Closes the loading dialog first, whatever the outcome.
            progressDialog.cancel();
            // The network toast takes priority. Otherwise a non-empty result replaces the data and
            // resets paging, and anything else clears the list and shows the empty-category toast.
            if (noNetwork) {
                ToastUtil.show(VideoHomeActivity.this, "您没有连接正确的网络哦~");
            } else if (book != null && book.size() > 0) {
                channelAdapter.replaceData(book);
                int num = 0;
                for (TopicGroup group : book) {
                    num += group.getTopics().size();
                }
            } else {
                if (channelAdapter.getItemCount() > 0) {
                    channelAdapter.clearData();
                }
                ToastUtil.show(VideoHomeActivity.this, "暂时没有分类信息哦~");
            }
            // Stops the spinner after a pull; on the initial load it is not refreshing, so nothing
            // changes.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }
}
