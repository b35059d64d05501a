/*
 * Checks comment posting and listing on a book's detail screen, and that a video's comments are
 * requested under their own source type. publish() opens the comment dialog, types the text,
 * confirms, and waits until the dialog closes and the latest-comment view shows that text, so
 * consecutive posts reach the server in order. The list check follows the "more" link into
 * CommentListActivity, forces a layout so the RecyclerView creates its rows, and expects the
 * newest comment first.
 */
package selsavan.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selsavan.reader.activity.BookDetailActivity;
import selsavan.reader.activity.CommentListActivity;
import selsavan.reader.activity.VideoDetailActivity;
import selsavan.reader.entity.BookInfo;
import selsavan.reader.entity.Topic;

@RunWith(RobolectricTestRunner.class)
public class CommentTest extends AppTest {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void publish(BookDetailActivity screen, String comment) throws Exception {
        screen.findViewById(R.id.comment_publish).performClick();
        Dialog box = ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(R.id.sublimt_comment_edit)).setText(comment);
        box.findViewById(R.id.sublimt_comment_comfirm).performClick();
        waitFor(() -> !box.isShowing());
        waitFor(() -> comment.equals(text(screen.getWindow().getDecorView(), R.id.comment_content)));
    }

    @Test
    public void commentsArePostedShownAndListed() throws Exception {
        // isLogin holds the user name that the detail screen shows beside a posted comment.
        prefs().edit().putString("netstatus", "1").putString("isLogin", "reader01").commit();
        BookInfo book = new BookInfo(new JSONObject().put("bookCode", "B1005").put("name", "四季回环").put("author", "林青")
                .put("summary", "").put("formatType", "1").put("coverUrl", "").put("fileSize", 1));
        BookDetailActivity screen = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent().putExtra("rowmodel", book).putExtra("catalog", "1")).setup().get();

        screen.findViewById(R.id.comment_publish).performClick();
        // Confirming with an empty box only shows a toast and keeps the dialog open; cancel then
        // closes it before the real posts.
        ShadowDialog.getLatestDialog().findViewById(R.id.sublimt_comment_comfirm).performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().findViewById(R.id.sublimt_comment_cancel).performClick();

        publish(screen, "春天那一回最好看。");
        publish(screen, "第二遍读更有味道。");
        assertEquals("reader01", text(screen.getWindow().getDecorView(), R.id.comment_username));

        screen.findViewById(R.id.comment_more).performClick();
        Intent more = shadowOf(app()).getNextStartedActivity();
        assertEquals(CommentListActivity.class.getName(), more.getComponent().getClassName());
        CommentListActivity list = Robolectric.buildActivity(CommentListActivity.class, more).setup().get();
        RecyclerView rows = list.findViewById(R.id.comment_recyclerview);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() >= 2);
        // A RecyclerView creates no child views until measured and laid out; an exact 1080 by 3000
        // box is tall enough for both rows.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 3000);
        // Child 0 is the later post, so the list is ordered newest first.
        assertEquals("第二遍读更有味道。", text(rows.getChildAt(0), R.id.item_comment_content));
        assertEquals("春天那一回最好看。", text(rows.getChildAt(1), R.id.item_comment_content));
    }

    @Test
    public void videoCommentsAreKeptApartFromBooks() throws Exception {
        prefs().edit().putString("netstatus", "1").commit();
        Topic video = new Topic();
        video.setTitle("敦煌纪行");
        // The video is given code B1003 through its cover field, the same code as a book that has
        // a comment.
        video.setCover("B1003");
        video.setUrl("");
        video.setTags("/video/clip1.mp4");
        VideoDetailActivity screen = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent().putExtra("videosingle", video)).setup().get();
        int asked = server.received("APP_FIND_COMMENT").size();
        waitFor(() -> server.received("APP_FIND_COMMENT").size() >= asked);
        Thread.sleep(300);
        // The hidden-comment text becomes visible when the video's query returns no comments.
        waitFor(() -> screen.findViewById(R.id.comment_hide_text).getVisibility() == View.VISIBLE);
        // the book B1003 has a comment; the video with the same code has none
        assertEquals(3, server.received("APP_FIND_COMMENT").get(server.received("APP_FIND_COMMENT").size() - 1)
                .getJSONObject("body").getInt("srcType"));
    }
}
