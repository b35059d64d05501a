/*
 * Shows a book's introduction and its user comments. Once the activity exists, loadComments first
 * fills the introduction and then binds the comment view, passing 2 and the book id. When the
 * activity has no book the scroll view is hidden. A null or empty description shows a placeholder
 * line, and any other description is shown with leading spaces as an indent.
 */
package selsavan.reader.detail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import selsavan.reader.R;
import selsavan.reader.activity.AudioDetailActivity;
import selsavan.reader.view.UserCommentView;

@SuppressLint("ValidFragment")
public class IntroFragment extends Fragment {
	
	private TextView introText;
	private ScrollView scrollView;
	private AudioDetailActivity activity;
	private UserCommentView commentView;

	public IntroFragment(AudioDetailActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bookdetail_jieshao_fragment,
				container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		scrollView=(ScrollView) view.findViewById(R.id.bookdetail_scroll);
		introText = (TextView) view.findViewById(R.id.bookdetail_introduce);
		commentView = (UserCommentView) view.findViewById(R.id.audio_comment);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated runs after onCreateView, so the views found in initViews already exist
		// here.
		loadComments();
	}

	private void loadComments() {
		showIntroduction();
		commentView.bindComment(2, activity.getBookId());
	}

	private void showIntroduction() {

		if (activity.getBook()!=null) {
			String descr=activity.getBook().getSimpleDescrCode();
			if (descr==null||descr.equals("")) {
				introText.setText("       暂无简介。");
			}else{
				introText.setText("       "+activity.getBook().getSimpleDescrCode());
			}
			scrollView.setVisibility(View.VISIBLE);
		}else{
			scrollView.setVisibility(View.GONE);
		}
		
	}
}
