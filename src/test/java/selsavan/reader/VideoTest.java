/*
 * Robolectric tests of the video home channel list and the video detail screen. RecyclerViews
 * create no rows until they are measured and laid out, so laidOut is called again after every
 * click before rows are read. names reports which of a row's six video slots are visible. The
 * detail test builds a Topic by hand and checks the player, the episode list and the action
 * recorded in BookRepository.
 */
package selsavan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jzvd.JZVideoPlayerStandard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import selsavan.reader.activity.VideoDetailActivity;
import selsavan.reader.activity.VideoHomeActivity;
import selsavan.reader.db.BookRepository;
import selsavan.reader.entity.Segment;
import selsavan.reader.entity.Topic;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends AppTest {

    /**
     * Uses a fixed 1080-pixel width and the given height. Running a fresh pass after each click
     * lets changed rows be bound before they are read.
     */
    private static RecyclerView laidOut(RecyclerView list, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return list;
    }

    private static String names(View row) {
        StringBuilder shown = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            // Slots are found by the resource names video_single_item1 to 6 in package
            // selsavan.reader. Hidden slots are skipped, so a page of 2 videos yields 2 names.
            View slot = row.findViewById(row.getResources().getIdentifier("video_single_item" + i, "id", "selsavan.reader"));
            if (slot.getVisibility() == View.VISIBLE) {
                shown.append(((TextView) slot.findViewById(R.id.video_item_name)).getText()).append(' ');
            }
        }
        return shown.toString().trim();
    }

    @Test
    public void channelsShowTheirVideosSixAtATime() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        VideoHomeActivity home = Robolectric.buildActivity(VideoHomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.home_video_recycler);
        // Two channel rows are expected.
        waitFor(() -> laidOut(list, 3000).getAdapter().getItemCount() == 2);
        View documentaries = laidOut(list, 3000).getChildAt(0);
        assertEquals("纪录片", ((TextView) documentaries.findViewById(R.id.video_channel_item_name)).getText().toString());
        assertEquals("长江纪行 黄河纪行 秦岭纪行 洞庭纪行 敦煌纪行 泰山纪行", names(documentaries));
        // the talk without episodes is left out
        assertEquals("读书的方法 古诗里的四季", names(list.getChildAt(1)));

        documentaries.findViewById(R.id.video_channel_item_page_left).performClick();
        assertEquals("前面没有了~", ShadowToast.getTextOfLatestToast());
        // The second page holds only the 7th and 8th videos, so four of its slots are hidden.
        documentaries.findViewById(R.id.video_channel_item_page_right).performClick();
        assertEquals("西湖纪行 漓江纪行", names(laidOut(list, 3000).getChildAt(0)));
        laidOut(list, 3000).getChildAt(0).findViewById(R.id.video_channel_item_page_right).performClick();
        // Another right click on the last page only toasts.
        assertEquals("没有更多了~", ShadowToast.getTextOfLatestToast());

        // Slot 1 of the second page is the 7th video, which is passed on as the "videosingle"
        // Topic.
        laidOut(list, 3000).getChildAt(0).findViewById(R.id.video_single_item1).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("西湖纪行", ((Topic) detail.getSerializableExtra("videosingle")).getTitle());
    }

    @Test
    public void detailPlaysTheEpisodeTapped() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        Topic video = new Topic();
        video.setTitle("长江纪行");
        video.setCover("V3001");
        video.setCount(1);
        // A description holding the string "null" gets the placeholder summary checked below.
        video.setDescription("null");
        video.setUrl("http://127.0.0.1:18080/dnv/cover/v1.png");
        // Three ';'-separated paths make three episodes. The player starts on the first one, and
        // its title ends with " - 1".
        video.setTags("/video/clip1.mp4;/video/clip2.mp4;/video/clip3.mp4");
        VideoDetailActivity screen = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent().putExtra("videosingle", video)).setup().get();
        assertEquals("暂无简介。", ((TextView) screen.findViewById(R.id.video_detail_summary)).getText().toString());
        JZVideoPlayerStandard player = screen.findViewById(R.id.video_detail_videoplayer);
        assertEquals("长江纪行 - 1", player.titleTextView.getText().toString());
        assertTrue(String.valueOf(player.getCurrentUrl()).endsWith("/dnv/video/clip1.mp4"));

        RecyclerView episodes = laidOut(screen.findViewById(R.id.video_detail_set_recyclerview), 200);
        assertEquals(3, episodes.getAdapter().getItemCount());
        ((ViewGroup) episodes.getChildAt(1)).getChildAt(0).performClick();
        assertEquals("长江纪行 - 2", player.titleTextView.getText().toString());
        assertTrue(String.valueOf(player.getCurrentUrl()).endsWith("/dnv/video/clip2.mp4"));
        // After a relayout, the chosen episode's text shows the highlight colour.
        TextView second = (TextView) ((ViewGroup) laidOut(episodes, 200).getChildAt(1)).getChildAt(0);
        assertEquals(Color.parseColor("#51ADDC"), second.getCurrentTextColor());

        boolean recorded = false;
        // Passes if any recorded action has the label V3001, the Topic's cover value, and start
        // 10.
        for (Segment action : BookRepository.getInstance().getBookActions()) {
            recorded |= "V3001".equals(action.label) && action.start == 10;
        }
        assertTrue(recorded);
    }
}
