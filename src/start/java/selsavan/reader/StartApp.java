/*
 * Runs the app under Robolectric as a manual start check: starts the local content server, builds
 * the manifest's launcher activity, advances the main looper three seconds so the splash can move
 * on, then prints the visible text of whichever screen is showing. It prints instead of asserting,
 * so it fails only when something throws.
 */
package selsavan.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import selsavan.stub.ContentServer;

/**
 * The start command (README.md): Robolectric runs the application and the manifest's launcher
 * activity with the stand-in content server on 127.0.0.1, lets the splash's 3 s pass and prints
 * what the screen then shows. Run only on demand: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity answering MAIN with LAUNCHER in the app's own package.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> first;
        try {
            first = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("launcher " + launcher.activityInfo.name + " is not in the build yet (README.md)");
            return;
        }
        Activity splash = Robolectric.buildActivity(first).setup().get();
        System.out.println("launcher: " + splash.getClass().getName());
        Thread.sleep(500);
        // Robolectric's paused main looper does not follow real time; idleFor moves its clock
        // three seconds and runs the tasks due by then, such as a delayed start of the next
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Null means the splash started nothing in those three seconds, so its own screen is
        // printed.
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            print(splash);
            return;
        }
        // Passes the splash's intent along, so its extras reach the next activity.
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("splash finished: " + splash.isFinishing());
        print(main);
    }

    private static void print(Activity activity) {
        System.out.println("screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped along with all its children; only text views with text
        // print, all at the same indent.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
