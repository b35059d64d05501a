/*
 * Application subclass that holds one WindowManager.LayoutParams instance, created with the
 * application and handed out by reference to every caller.
 */
package selsavan.reader.core;

import android.app.Application;
import android.view.WindowManager;

//自定义的application  保存浮动窗口的布局参数
public class MyApplication extends Application
{
    private WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();

    public WindowManager.LayoutParams getWindowParams()
    {
        return windowParams;
    }
}
