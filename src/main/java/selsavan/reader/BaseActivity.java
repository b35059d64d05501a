package selsavan.reader;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.List;

/**
 * Each instance adds itself to the application's shared activity list on creation and removes
 * itself in finish() or, when the system destroys it without finish(), in onDestroy().
 */
public class BaseActivity  extends FragmentActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<Activity> list = getActivityStack();
		list.add(this);
	}

	public void finishAll(){
		// Ends only because each finish() here shrinks the shared list; entries are closed newest
		// first.
		while (true) {
			List<Activity> list = getActivityStack();
			if (list.size() > 0) {
				Activity act = list.get(list.size() -1);
				act.finish();
			} else {
				return;
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		List<Activity> list = getActivityStack();
		list.remove(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getActivityStack().remove(this);
	}

	public MbookReaderApplication getReaderApplication() {
		return (MbookReaderApplication) getApplication();
	}
	
	private List<Activity> getActivityStack(){
		return getReaderApplication().getActivities();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
