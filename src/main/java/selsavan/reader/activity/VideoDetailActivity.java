/*
 * Shows one video passed in as a serialized Topic: its title, description and cover, a JZ video
 * player prepared with the current episode, an episode picker when the Topic has more than one
 * tag, and a comment view. Each tag is an episode path, and buildPlayUrl prefixes it with a base
 * URL chosen by the "netstatus" preference. playEpisode and EpisodeAdapter share currentIndex. A
 * tap on an episode stores its position, restarts playback and redraws the list so that only the
 * current number is highlighted. Playback is released whenever the activity pauses.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jzvd.JZVideoPlayerStandard;

import java.util.List;

import selsavan.reader.R;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.db.BookRepository;
import selsavan.reader.entity.Topic;
import selsavan.reader.util.ImageUtils;
import selsavan.reader.view.TitleView;
import selsavan.reader.view.UserCommentView;

public class VideoDetailActivity extends BaseActivity {

    private Topic video;
    private JZVideoPlayerStandard player;
    private TitleView titleView;
    private TextView summaryView;
    private UserCommentView commentView;
    private RecyclerView recyclerView;
    private LinearLayout subsetLayout;
    private EpisodeAdapter episodeAdapter;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);

        prefs = getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);

        titleView = (TitleView) findViewById(R.id.video_detail_titleview);
        summaryView = (TextView) findViewById(R.id.video_detail_summary);
        commentView = (UserCommentView) findViewById(R.id.video_detail_commentview);
        recyclerView = (RecyclerView) findViewById(R.id.video_detail_set_recyclerview);
        player = (JZVideoPlayerStandard) findViewById(R.id.video_detail_videoplayer);
        subsetLayout = (LinearLayout)findViewById(R.id.video_detail_subset_lay);

        loadVideo(getIntent());
    }

    /**
     * Zero-based index into video.getTags() of the episode loaded in the player; it starts at the
     * first episode.
     */
    private int currentIndex = 0;

    private void loadVideo(Intent intent){
        video = (Topic) intent.getSerializableExtra("videosingle");

        boolean hasMulti = false;
        if(video != null){
            titleView.setTitleName(video.getTitle());
            //内容简介
            if(video.getDescription() == null || video.getDescription().equals("") || video.getDescription().equals("null")){
                // An empty description and the literal text "null" both show the no-summary
                // placeholder.
                summaryView.setText("暂无简介。");
            } else {
                summaryView.setText(video.getDescription());
            }

            //播放地址
            hasMulti = video.getTags().size() > 1;
        }

        // Loads the first episode without starting it, so the user has to press play; the title
        // gets an episode number only when there are several episodes.
        playEpisode(false, hasMulti);

        //封面大图
        ImageUtils.loadImage(video.getUrl(), player.thumbImageView);

        //选集
        if (hasMulti){
            subsetLayout.setVisibility(View.VISIBLE);
            LinearLayoutManager manager = new LinearLayoutManager(this);
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(manager);
            episodeAdapter = new EpisodeAdapter(video.getTags());
            recyclerView.setAdapter(episodeAdapter);
        }else{
            subsetLayout.setVisibility(View.GONE);
        }
        // The Topic's cover field is what goes to the comment view and to addBookAction, and the
        // count is sent as a string.
        commentView.bindComment(3, video.getCover());
        BookRepository.getInstance().addBookAction(video.getCover(), 10, String.valueOf(video.getCount()));
    }

    private void playEpisode(boolean play, boolean multiEpisode){
        // Releases any video already playing before setUp, so switching episodes never leaves two
        // players running.
        JZVideoPlayerStandard.releaseAllVideos();
        // Example: with three tags and currentIndex 1, the title becomes "Title - 2" and the URL
        // is the base URL plus the second tag.
        player.setUp(buildPlayUrl(video.getTags().get(currentIndex)), 0, new Object[] {video.getTitle() + (multiEpisode ? " - " + (currentIndex + 1) : "")});
        if(play){
            player.startVideo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops and frees the player whenever the activity leaves the foreground.
        JZVideoPlayerStandard.releaseAllVideos();
    }

    @Override
    public void onBackPressed() {
        // The JZ player gets the back press first, for example to leave full screen; the activity
        // closes only when backPress returns false.
        if (!JZVideoPlayerStandard.backPress()) {
            super.onBackPressed();
        }
    }

    private String buildPlayUrl(String url){
        String urlStr = "";
        String netStatus = prefs.getString("netstatus", "");
        // A "netstatus" of "2" selects the domain base URL; "1", an empty value or anything else
        // falls back to DNV_URL.
        if(netStatus.equals("1")){
            urlStr = UrlConfig.DNV_URL + url;
        }else if(netStatus.equals("2")){
            urlStr = UrlConfig.DNV_URL_DOMAIN + url;
        }else{
            urlStr = UrlConfig.DNV_URL + url;
        }
        return urlStr;
    }

    class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

        private List<String> episodes;

        public EpisodeAdapter(List<String> episodes){
            this.episodes = episodes;
        }

        @Override
        public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final EpisodeViewHolder holder = new EpisodeViewHolder(LayoutInflater.from(VideoDetailActivity.this).inflate(R.layout.item_video_set_view, parent, false));
            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time rather than at bind time, so the
                    // index stays correct after the list is redrawn.
                    currentIndex = holder.getAdapterPosition();
                    playEpisode(true, true);
                    // Rebinding every row recolours both the old and the new selection through
                    // onBindViewHolder.
                    notifyDataSetChanged();
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(EpisodeViewHolder holder, int position) {
            // Labels are one-based: position 0 shows "1".
            holder.label.setText((position + 1) + "");
            holder.label.setTextColor(Color.parseColor(currentIndex == position ? "#51ADDC" : "#000000"));
        }

        @Override
        public int getItemCount() {
            return episodes.size();
        }

        class EpisodeViewHolder extends RecyclerView.ViewHolder {
            TextView label;

            public EpisodeViewHolder(View itemView) {
                super(itemView);
                label = (TextView) itemView.findViewById(R.id.item_video_set_text);
            }
        }
    }
}
