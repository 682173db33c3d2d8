/*
 * Helpers that start the app the way the home screen does and then act on its screens. Every
 * helper that acts ends with settle(), which runs the main looper until it stays idle for about
 * 200 ms. As a result, work posted to the main thread, such as a client's connect or a result
 * callback, has finished before the caller asserts. install() must run before launch() when a test
 * needs another calendar app's preferences to be visible.
 */
package de.galrimex.Arbeitskalender.Share.Googledrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the launcher does and works its screens as a user would. */
final class Launcher {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Launcher() {
    }

    /** Starts the manifest's launcher activity and lets the main thread settle. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the manifest's launcher activity; if there is none the intent is null and the
        // next line throws a NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and becoming visible before
        // settle() runs the posted work.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        settle();
        return controller;
    }

    /** Installs a calendar app, full or Lite, and returns its context. */
    static Context install(String calendar) throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = calendar;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = calendar;
        Context context = RuntimeEnvironment.getApplication();
        installed.applicationInfo.dataDir = context.getDataDir() + "/" + calendar;
        // Registering the package lets createPackageContext find it instead of throwing
        // NameNotFoundException. Its data directory sits under this app's own directory, named
        // after the package.
        shadowOf(context.getPackageManager()).installPackage(installed);
        return context.createPackageContext(calendar, 0);
    }

    /** Runs the main thread until it has had nothing to do for 200 ms, for the background work. */
    static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // quiet counts checks in a row that found the looper idle, and any new task resets it to
        // 0. At least 20 checks of 10 ms each, so about 200 ms, pass before it returns. A main
        // thread that never stops posting would keep it looping.
        for (int quiet = 0; quiet < 20; ) {
            main.idle();
            // The pause gives background threads time to post their results back onto the main
            // thread before the next check.
            Thread.sleep(10);
            quiet = main.isIdle() ? quiet + 1 : 0;
        }
    }

    /** Taps the preference with this key. */
    static void tap(PreferenceFragment fragment, String key) throws InterruptedException {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Matches the row by identity with the preference object. An unknown key matches no
            // row, and the method then only settles, without failing.
            if (rows.getItem(i) == fragment.findPreference(key)) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        settle();
    }

    /** The rows of a file list, each as its title and the name of its icon. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only rows that are laid out have a view holder; others give null and a
            // NullPointerException, which is why tests with long lists use a tall screen.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            ImageView icon = row.findViewById(R.id.row_mimetype);
            // For example, "a.csv cmd_file_document": the title from text1, then the name of the
            // IconicsDrawable icon in row_mimetype.
            rows.add(((TextView) row.findViewById(R.id.text1)).getText() + " "
                    + ((IconicsDrawable) icon.getDrawable()).getIcon().getName());
        }
        return rows;
    }

    /** Taps the row of a file list that has this title. */
    static void pick(RecyclerView list, String title) throws InterruptedException {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(((TextView) row.findViewById(R.id.text1)).getText().toString())) {
                // Clicks only the first row with this title and settles; if no row matches, the
                // loop ends and the test fails.
                row.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }
}
