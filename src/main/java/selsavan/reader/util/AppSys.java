/*
 * Process-wide registry of activities: screens register through init or addActivity, and exit
 * finishes each one, forgets them all and kills the process.
 */
package selsavan.reader.util;

import android.app.Activity;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/** Screens to close on exit; exit() closes them and ends the process. */
public class AppSys {
    private static final AppSys instance = new AppSys();
    private final List<Activity> activities = new ArrayList<Activity>();

    public static AppSys getInstance() {
        return instance;
    }

    public void init(Activity activity) {
        addActivity(activity);
    }

    public void addActivity(Activity activity) {
        // Skips an activity already held, so registering twice does not finish it twice.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void exit() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
        Process.killProcess(Process.myPid());
    }
}
