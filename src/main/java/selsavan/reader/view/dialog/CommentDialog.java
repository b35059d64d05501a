/*
 * Collects a comment on one article and posts it. A confirm tap with text starts a
 * CommentSubmitTask. The task picks an endpoint from the stored netstatus flag and sends a JSON
 * request built from the device mac, the stored login id, the source type, the article id and the
 * quoted text. It then reads resultCode from the reply. On success the CommentListener is told and
 * the dialog closes; on any other outcome a failure toast appears and the dialog stays open.
 */
package selsavan.reader.view.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.R;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.net2.HttpClient2;
import selsavan.reader.util.ToastUtil;

import org.json.JSONObject;

public class CommentDialog extends BaseDialog implements View.OnClickListener {
	private String articleId;
	private int sourceType;
	private CommentListener listener;
	private EditText inputEdit;
	private TextView cancelButton;
	private TextView confirmButton;
	private SharedPreferences prefs;
	private String loginId;

	public CommentDialog(Context context, String articleId, int articleType, CommentListener listener) {
		super(context);
		this.listener = listener;
		this.articleId = articleId;
		this.sourceType = articleType;

		prefs = context.getSharedPreferences("selsavan_off", Context.MODE_PRIVATE);
		// Read once here, so every request from this dialog carries the login id stored when it
		// was built.
		loginId = prefs.getString("isLogin", "");

		contentView = getLayoutInflater().inflate(R.layout.view_submit_comment, null);
		setSizeByScreenRatio(1.0f, 1.0f);

		inputEdit = (EditText) findViewById(R.id.sublimt_comment_edit);
		cancelButton = (TextView) findViewById(R.id.sublimt_comment_cancel);
		confirmButton = (TextView) findViewById(R.id.sublimt_comment_comfirm);

		inputEdit.setFocusable(true);

		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sublimt_comment_cancel:
			inputEdit.setText("");
			dismiss();
			break;
		case R.id.sublimt_comment_comfirm:
			String text = inputEdit.getText().toString();
			// Only the exact empty string is refused; text made only of spaces is still sent.
			if (text.equals("")) {
				ToastUtil.show(getContext(), "请输入评论内容");
				return;
			} else {
				// Each confirm tap with text starts its own task, and the dialog stays open until
				// a task succeeds.
				new CommentSubmitTask(text).execute();
			}
			break;
		}
	}

	private class CommentSubmitTask extends AsyncTask<String, Integer, Boolean> {
		private String content;

		public CommentSubmitTask(String content) {
			this.content = content;
		};

		protected void onPreExecute() {

			super.onPreExecute();
		};

		protected Boolean doInBackground(String... param) {

			try {

				// Flag "0" returns null, which onPostExecute handles as a failure; "1" and "2"
				// select one of two comment endpoints.
				String flag = prefs.getString("netstatus", "");
				String url = "";
				if (flag.equals("0")) {
					return null;
				} else if (flag.equals("1")) {
					url = UrlConfig.URL_COMMENT;
				} else if (flag.equals("2")) {
					url = UrlConfig.DOMAIN_URL_COMMENT;
				}

				// Only the comment goes through JSONObject.quote, which adds the surrounding
				// quotes and escapes characters such as quotes and newlines; the other values are
				// inserted as they are.
				String resultJson = HttpClient2.post(url,
						"{\"head\":{\"method\":\"APP_ADD_COMMENT\"},\"body\":{\"mac\":\"" + MbookReaderApplication.macAddress + "\",\"wxId\":\"" + loginId
								+ "\",\"srcType\":" + sourceType + ",\"srcCode\":\"" + articleId + "\",\"comment\":" + JSONObject.quote(content) + "}}");

				JSONObject object = new JSONObject(resultJson);

				// optInt gives 0 when resultCode is absent or not a number, so such a reply also
				// counts as success.
				return object.optInt("resultCode")==0;
			} catch (Exception e) {
				// Network, parse and any other errors all end as false.
				e.printStackTrace();
				return false;
			}
		};

		protected void onPostExecute(Boolean result) {

			// A null or false result, or a missing listener, shows the failure toast.
			if (result != null && result && listener != null) {
				listener.onCommentAdded();

				CommentDialog.this.dismiss();
			} else {
				ToastUtil.show(getContext(), "提交失败");

			}
		};
	}

	public interface CommentListener {
		public void onCommentAdded();
	}

}
