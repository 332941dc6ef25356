/*
 * Boots AppHost, asks the package manager which activity is this package's launcher, and starts
 * it. It then waits until the recent-bikes list has rows and the second news title has text.
 * Finally it prints the screen title, the launcher's class name, and every non-empty visible text
 * in view-tree order.
 */
package in.solbetia.bikeprice;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start: under Robolectric (the app's host here) it starts the manifest's launcher
 * activity against the stubs/ server and prints the texts the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppHost.boot();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // Takes the first launcher match; asSubclass on the next line throws ClassCastException if
        // that activity does not extend MainActivity.
        Class<?> launcher = Class.forName(launchers.get(0).activityInfo.name);
        final MainActivity home = (MainActivity) AppHost.start(launcher.asSubclass(MainActivity.class), launch);
        // idleUntil's result is ignored, so if loading times out, whatever is on screen is printed
        // anyway.
        AppHost.idleUntil(() -> ((RecyclerView) home.findViewById(R.id.recentBikes)).getChildCount() > 0
                && ((TextView) home.findViewById(R.id.newsTitle2)).getText().length() > 0);
        System.out.println("=== " + home.getTitle() + " (" + launcher.getSimpleName() + ") ===");
        print(home.getWindow().getDecorView());
    }

    /**
     * A view that is not VISIBLE cuts off its whole subtree; other views print depth-first in
     * child order.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
