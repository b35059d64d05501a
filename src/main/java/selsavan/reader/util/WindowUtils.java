/*
 * Static helpers that make an Activity full screen and hide the soft keyboard.
 */
package selsavan.reader.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * 窗口工具类
 */
public class WindowUtils {

	/**
	 * 进入全屏模式
	 */
	public static void enterFullscreen(Activity activity) {
		// requestWindowFeature must run before the Activity's content view is set, or Android
		// throws, so this call belongs early in onCreate.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	/**
	 * 隐藏键盘
	 *
	 * @param activity 当前使用输入法的 Activity
	 */
	public static boolean hideKeyboard(Activity activity) {
		// Returns false when no view in the Activity has focus.
		return hideSoftInput(activity.getCurrentFocus());
	}
	/**
	 * 隐藏输入法面板
	 *
	 * @param view 当前 Window 内的任意一个 View
	 */
	public static boolean hideSoftInput(View view) {
		if(null == view)
			return false;

		InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS keeps a keyboard that was shown with SHOW_FORCED on screen; the result
		// is whatever InputMethodManager reports.
		return manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
