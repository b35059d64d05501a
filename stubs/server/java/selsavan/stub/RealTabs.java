/*
 * Host configuration for Robolectric, not a stand-in: Robolectric fakes TabHost and TabActivity
 * (tabs that never show their activities) and cannot run LocalActivityManager. These shadows let
 * the framework's own TabHost, TabActivity and ActivityGroup run as on a device, and start each
 * tab's activity through Robolectric, giving its window to the tab as LocalActivityManager does.
 * robolectric.properties names them.
 */
package selsavan.stub;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

public class RealTabs {

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(LocalActivityManager.class)
    public static class RoboLocalActivityManager {
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        private ActivityController<? extends Activity> current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> controller = started.get(id);
            if (current != null && current != controller) {
                current.pause();
            }
            // An id already started keeps its activity whatever the new intent is, unlike the
            // framework's LocalActivityManager, which restarts it for a different intent.
            if (controller == null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
                started.put(id, controller);
            } else if (current != controller) {
                controller.resume();
            }
            current = controller;
            return controller.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : current.get();
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> controller = started.get(id);
            return controller == null ? null : controller.get();
        }

        /**
         * Empty here, so saved tab state is never restored, unlike the framework, which rebuilds
         * its activities from the bundle.
         */
        @Implementation
        protected void dispatchCreate(Bundle state) {
        }

        @Implementation
        protected Bundle saveInstanceState() {
            // Always null, where the framework gathers each started activity's saved state into a
            // bundle.
            return null;
        }

        @Implementation
        protected void dispatchResume() {
            if (current != null && !current.get().isFinishing()) {
                current.resume();
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (current != null) {
                current.pause();
            }
        }

        @Implementation
        protected void dispatchStop() {
            if (current != null) {
                current.stop();
            }
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<? extends Activity> controller : started.values()) {
                controller.destroy();
            }
            started.clear();
            current = null;
        }
    }
}
