/*
 * Shows a one-comment preview for a piece of content, with buttons to open the full list and to
 * post a comment. bindComment stores the content type and code and asks a CommentListPresenter,
 * built with this view and the "selsavan_off" preferences, to load comments. setResultList shows
 * the first record, or the hint text when there are none. Posting first checks login state in the
 * same preferences and, after a comment is added, reloads through the presenter.
 */
package selsavan.reader.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import selsavan.reader.R;
import selsavan.reader.activity.CommentListActivity;
import selsavan.reader.callback2.CommentListView;
import selsavan.reader.entity.CommentRecord;
import selsavan.reader.presenter.CommentListPresenter;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.view.dialog.CommentDialog;
import selsavan.reader.view.dialog.LoginDialog;

public class UserCommentView extends LinearLayout implements View.OnClickListener, CommentListView {

  private TextView moreText;
  private TextView usernameText;
  private TextView dateText;
  private TextView contentText;
  private Button publishButton;
  private SharedPreferences prefs;
  private TextView hideText;
  private LinearLayout showLayout;
  private CommentListPresenter presenter;
  private int commentType;
  private String commentCode;

  public UserCommentView(Context context) {
    this(context, null);
  }

  public UserCommentView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public UserCommentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    inflate(context, R.layout.view_user_comment, this);
    // The same preferences object is read by checkLogin and handed to the presenter.
    prefs = getContext().getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);
    presenter = new CommentListPresenter(this, prefs);
    initViews();

  }

  /**
   * commentType and commentCode are kept for the list screen and for reloading after a post, so call
   * this before those buttons are used.
   */
  public void bindComment(int commentType, String commentCode) {
    this.commentType = commentType;
    this.commentCode = commentCode;
    presenter.loadComments(this.commentType, this.commentCode);
  }

  private void initViews() {
    moreText = (TextView) findViewById(R.id.comment_more);
    usernameText = (TextView) findViewById(R.id.comment_username);
    dateText = (TextView) findViewById(R.id.comment_date);
    contentText = (TextView) findViewById(R.id.comment_content);
    publishButton = (Button) findViewById(R.id.comment_publish);
    hideText = (TextView) findViewById(R.id.comment_hide_text);
    showLayout = (LinearLayout) findViewById(R.id.comment_show_lay);

    moreText.setOnClickListener(this);
    publishButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {
      case R.id.comment_more:
        // Uses the stored code and type, so without bindComment the list opens with a null code
        // and type 0.
        CommentListActivity.start(getContext(), commentCode, commentType);
        break;
      case R.id.comment_publish:
        // 登录处理
        if (checkLogin()){
          // 提交
          CommentDialog dialog = new CommentDialog(getContext(), commentCode, commentType, new CommentDialog.CommentListener() {
            @Override
            public void onCommentAdded() {
              // Reloads with the values kept by bindComment so the preview can pick up the new
              // comment.
              presenter.loadComments(commentType, commentCode);
            }
          });
          dialog.show();
        }
        break;
      default:
        break;
    }
  }

  private boolean checkLogin() {
    boolean isLogin = true;
    // A missing or empty "isLogin" entry counts as logged out; any non-empty value counts as
    // logged in.
    String str = prefs.getString("isLogin", "");
    if (str.equals("")) {
      isLogin = false;
      // A missing "netstatus" defaults to "4", which opens the login dialog; "0" and "1" only show
      // a toast, and any other value shows nothing. The method returns false in all of these
      // cases, so posting takes another tap after logging in.
      String status = prefs.getString("netstatus", "4");
      if (status.equals("0")) {
        ToastUtil.show(getContext(), "请检查网络是否连接");
      } else if (status.equals("1")) {
        ToastUtil.show(getContext(), "请先连接公网，进行登录操作");
      } else if (status.equals("2") || status.equals("4")) {
        LoginDialog dialog = new LoginDialog(getContext(), new LoginDialog.LoginListener() {
          @Override
          public void onLoginSuccess(String name) {

          }
        });
        dialog.show();
      }
    }

    return isLogin;
  }

  @Override
  public void showLoading() {
    // Loading uses the same state as an empty result: the hint text is shown and the preview is
    // hidden.
    hideText.setVisibility(VISIBLE);
    showLayout.setVisibility(GONE);
  }

  @Override
  public void hideLoading() {

  }

  @Override
  public void setResultList(List<CommentRecord> beanList) {
    // Only the first record is shown; a null or empty list falls back to the hint text.
    if(beanList != null && !beanList.isEmpty()){
      hideText.setVisibility(GONE);
      showLayout.setVisibility(VISIBLE);
      CommentRecord bean = beanList.get(0);
      usernameText.setText(bean.getWxId());
      dateText.setText(bean.getCreateDate());
      contentText.setText(bean.getComment());
    } else {
      hideText.setVisibility(VISIBLE);
      showLayout.setVisibility(GONE);
    }
  }
}
