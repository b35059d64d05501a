/*
 * Shows the books stored in the local database as a list, with an empty-state layout when there
 * are none, and keeps each row's download progress current. On activity creation it builds the
 * loading dialog and looks up the views, loads books from DataBaseService, wires the back and
 * item-click listeners, builds a LocalBookAdapter over the same list and store, and then binds to
 * DownLoadService. Progress events from the service's binder go straight to the adapter. onResume
 * reloads the list and replaces the adapter, so the screen shows current data each time it returns
 * to the foreground.
 */
package selsavan.reader.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.adapter.LocalBookAdapter;
import selsavan.reader.callback.EmptyDownLoadListener;
import selsavan.reader.core.DataBaseService;
import selsavan.reader.core.DownLoadService;
import selsavan.reader.detail.BaseHandlerFragment;
import selsavan.reader.entity.BookEntity;
import selsavan.reader.entity.DownLoadAudio;
import selsavan.reader.view.CommonLoadingView;

/**
 * 本地下载
 *
 */

public class LocalDownloadBookFragment extends BaseHandlerFragment {
	/**
	 * Reassigned by each refreshBooks(). The adapter keeps the list it was built with until
	 * setupAdapter() runs again, while the item click listener always reads the current field.
	 */
	private List<BookEntity> books = new ArrayList<BookEntity>();

	private BookEntity selectedBook = null;

	private LocalBookAdapter adapter;

	protected DataBaseService bookStore;

	private ProgressDialog loadingDialog;

	private Boolean loaded = false;

	private ListView bookListView;

	private RelativeLayout emptyLayout;

	private ImageButton backButton;

	private DownLoadService.DownLoadBinder downloadBinder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mine_local_download_book_list, null);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews() must run before refreshBooks(), because refreshBooks() toggles these views
		// and cancels the dialog. setupAdapter() comes after, so it receives the freshly loaded
		// list and store.
		initViews();
		refreshBooks();
		setListeners();
		setupAdapter();
		// BIND_AUTO_CREATE creates the service if it is not running. The binding is released in
		// onDestroy().
		Intent intent = new Intent(getActivity(), DownLoadService.class);
		getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	private void showEmpty() {
		bookListView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		loadingDialog.cancel();
	}

	private void showList() {
		bookListView.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
		loadingDialog.cancel();
	}

	public void refreshBooks() {
		// A new store is opened on every refresh, and setupAdapter() hands it on to the adapter.
		bookStore = new DataBaseService(getActivity());
		books = bookStore.getAllBooks();
		// Either branch cancels the loading dialog shown in initViews().
		if (books.size() != 0) {
			showList();
		} else {
			showEmpty();
		}
	}

	private void initViews() {
		loadingDialog = new ProgressDialog(getActivity());
		loadingDialog.setCanceledOnTouchOutside(false);
		// The dialog is shown before its content is replaced with the loading view. Back can
		// dismiss it, but touching outside cannot.
		loadingDialog.show();
		loadingDialog.setContentView(new CommonLoadingView(getActivity(), "正在努力加载..."));
		loadingDialog.setIndeterminate(false);
		loadingDialog.setCancelable(true);
		// Views are looked up through the activity, so the fragment's layout must already be in
		// the activity's view tree when this runs.
		emptyLayout = (RelativeLayout) getActivity().findViewById(
				R.id.mine_local_download_book_layout);
		backButton = (ImageButton) getActivity().findViewById(R.id.mine_ld_book_btn_back);
		bookListView = (ListView) getActivity().findViewById(R.id.mine_book_ld_list);
	}

	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().finish();
				// The slide-right transition is applied right after finish() to animate leaving
				// the screen.
				getActivity().overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
			}
		});
		bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				String bookId = books.get(position).getIdNo();
				// Only books with a non-empty id open LocalDownloadActivity. The whole BookEntity
				// is passed as a Serializable extra under book_info.
				if (books.get(position) != null && bookId != null
						&& bookId.length() > 0) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("book_info", (Serializable) books.get(position));
					intent.putExtras(bundle);
					intent.setClass(getActivity(), LocalDownloadActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	public void setupAdapter() {
		adapter = new LocalBookAdapter(getActivity(), books, bookStore);
		bookListView.setAdapter(adapter);
		adapter.setListView(bookListView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from the database and builds a new adapter over the new list, so the rows match
		// the stored books on every return to this screen.
		refreshBooks();
		setupAdapter();
	}
	@Override
	public void onDestroy() {
		getActivity().unbindService(connection);
		super.onDestroy();
	}
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadBinder = (DownLoadService.DownLoadBinder) service;
			if (downloadBinder != null) {
				// Progress callbacks from the service are forwarded to the adapter, and completion
				// is reported as 100 percent.
				downloadBinder.setListener(new EmptyDownLoadListener() {

					@Override
					public void onComplete(DownLoadAudio audio) {
						adapter.updateItemProgress(audio, 100);
					}

					@Override
					public void onProgress(DownLoadAudio audio, int progress) {
						adapter.updateItemProgress(audio, progress);
					}
				});
			}

		}
	};

}
