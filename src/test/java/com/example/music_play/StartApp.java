/*
 * Launches the app the way the manifest declares it, waits for its lists and dumps the main screen
 * as text. The launcher class comes from the package manager's launch intent and is built with
 * Robolectric. Host.waitFor advances the main looper until exactly two shown ListViews have
 * adapters. print then walks the visible view tree depth first, and the two helpers, lists and
 * texts, recurse through child views in the same way.
 */
package com.example.music_play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: the music server stand-in, then the activity the
 * manifest names as launcher; lets both lists load and prints what the main screen shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("music server stand-in: " + Host.startServer());
        Context app = RuntimeEnvironment.getApplication();
        // This returns null when no activity in the manifest is declared as the launcher, and the
        // next line would then fail.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The two lists fill as network answers arrive, and waitFor moves the main looper a frame
        // at a time until both are ready.
        Host.waitFor(() -> lists(activity.getWindow().getDecorView()) == 2);
        System.out.println("main screen of " + launcher.getName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static int lists(View v) {
        if (v instanceof ListView) {
            // A list counts only when shown with an adapter set, and the recursion stops here, so
            // a list nested inside another list is never counted.
            return ((ListView) v).getAdapter() != null && v.isShown() ? 1 : 0;
        }
        int n = 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += lists(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    private static void print(View v, String indent) {
        // Hidden subtrees are skipped entirely, and with them the panels that are not open.
        if (!v.isShown()) {
            return;
        }
        // AdapterView is checked before ViewGroup because it is one; its rows are printed from the
        // adapter instead of from its laid-out children.
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            System.out.println(indent + "list of " + list.getCount() + " songs:");
            for (int i = 0; i < list.getCount(); i++) {
                // Each row is built fresh with getView and no recycled view, so rows that are off
                // screen are printed too.
                System.out.println(indent + "  " + texts(list.getAdapter().getView(i, null, list)));
            }
        } else if (v instanceof TextView) {
            // CompoundButton extends TextView, so radio buttons reach this branch and print a
            // checked mark when selected.
            boolean checked = v instanceof CompoundButton && ((CompoundButton) v).isChecked();
            System.out.println(indent + v.getClass().getSimpleName() + " " + ((TextView) v).getText() + (checked ? " (checked)" : ""));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }

    private static String texts(View row) {
        if (row instanceof TextView) {
            return ((TextView) row).getText() + " ";
        }
        String s = "";
        // All TextView texts in the row are joined in tree order, each followed by a space.
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            s += texts(((ViewGroup) row).getChildAt(i));
        }
        return s;
    }
}
