/*
 * Displays the comments for the code and type named in its start intent as rows in a vertical
 * RecyclerView, with a text view shown in the list's place while loading or when nothing comes
 * back. onCreate sets up the list with an empty CommentAdapter before asking CommentListPresenter,
 * built with this view and the shared preferences, to load. The presenter's callbacks open a
 * progress dialog, close it again and pick whether the text view or the list is visible.
 */
package selsavan.reader.activity;

import selsavan.reader.BaseActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.callback2.CommentListView;
import selsavan.reader.entity.CommentRecord;
import selsavan.reader.presenter.CommentListPresenter;
import selsavan.reader.view.CommonLoadingView;
import selsavan.reader.view.TitleView;

/**
 * Shows the comments for one code and type pair. CommentListPresenter loads them and calls back
 * showLoading and then setResultList.
 */
public class CommentListActivity extends BaseActivity implements CommentListView {

    private TitleView titleView;
    private SharedPreferences prefs;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private CommentListPresenter presenter;
    private ProgressDialog loadingDialog;
    private String code;
    private int type;
    private CommentAdapter commentAdapter;

    /**
     * Entry point for other screens; code and type travel as intent extras that onCreate reads
     * back, with type falling back to 0 when absent.
     */
    public static void start(Context ctx, String code, int type) {
        Intent intent = new Intent(ctx, CommentListActivity.class);
        intent.putExtra("code", code);
        intent.putExtra("type", type);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        code = getIntent().getStringExtra("code");
        type = getIntent().getIntExtra("type", 0);
        titleView = (TitleView) findViewById(R.id.comment_titleview);
        prefs = getSharedPreferences("selsavan_off", MODE_PRIVATE);
        recyclerView = (RecyclerView) findViewById(R.id.comment_recyclerview);
        emptyView = (TextView) findViewById(R.id.comment_nullview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Starts with an empty list so the RecyclerView has an adapter to draw before any result
        // arrives.
        commentAdapter = new CommentAdapter(new ArrayList<CommentRecord>());
        recyclerView.setAdapter(commentAdapter);

        presenter = new CommentListPresenter(this, prefs);
        // The load is requested last, after the adapter is attached, so setResultList always finds
        // commentAdapter set.
        presenter.loadComments(type, code);
    }

    @Override
    public void showLoading() {
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        loadingDialog.setContentView(new CommonLoadingView(this, "正在加载..."));
        loadingDialog.setIndeterminate(false);
        loadingDialog.setCancelable(true);
    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void setResultList(List<CommentRecord> results) {
        // loadingDialog is created only in showLoading, so this call relies on showLoading having
        // run first.
        loadingDialog.cancel();
        // Null and empty results are treated alike: the text view stays visible and the list stays
        // hidden.
        if (results == null || results.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            commentAdapter.setComments(results);
        }
    }

    /**
     * Holds the list reference it is given without copying it; setComments swaps in a whole new
     * list and redraws every row.
     */
    public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentHolder> {

        private List<CommentRecord> comments;

        public CommentAdapter(List<CommentRecord> comments) {
            this.comments = comments;
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        public void setComments(List<CommentRecord> comments) {
            this.comments = comments;
            notifyDataSetChanged();
        }

        @Override
        public CommentAdapter.CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both callbacks delegate to public methods, which do the inflating and binding.
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(CommentAdapter.CommentHolder holder, int position) {
            bindHolder(holder, position);
        }

        public CommentHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(CommentListActivity.this).inflate(R.layout.view_item_comment, parent, false);
            return new CommentHolder(view);
        }

        /**
         * Each row shows the record's wxId as its name, then its createDate and comment text.
         */
        public void bindHolder(CommentHolder holder, int position) {
            CommentRecord record = comments.get(position);
            holder.nameView.setText(record.getWxId());
            holder.timeView.setText(record.getCreateDate());
            holder.contentView.setText(record.getComment());
        }

        /**
         * Looks up the three text views once per inflated row, so binding only has to set their
         * text.
         */
        class CommentHolder extends RecyclerView.ViewHolder {

            TextView nameView;
            TextView timeView;
            TextView contentView;

            public CommentHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.item_comment_name);
                timeView = (TextView) itemView.findViewById(R.id.item_comment_time);
                contentView = (TextView) itemView.findViewById(R.id.item_comment_content);
            }
        }
    }
}
