/*
 * Gives subclasses a handler in which every message, whatever it contains, calls the
 * onHandlerMessage hook, which does nothing by default.
 */
package selsavan.reader.detail;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

public class BaseHandlerFragment extends Fragment {
	
	protected Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			BaseHandlerFragment.this.onHandlerMessage();
		}
	};

	public void onHandlerMessage() {
		
	}

}
