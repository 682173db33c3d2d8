/*
 * Robolectric tests of the main activity: the start screen and drawer, the theme as chosen from
 * stored settings, back-key handling and each drawer entry. The drawer is read from the private
 * field navDrawer by reflection. Entries are clicked through its RecyclerView and then followed
 * through Launcher.settle, so dialogs and started intents exist before they are checked. The
 * static mGoogleApiClient is cleared before every test.
 */
package de.galrimex.Arbeitskalender.Share.Googledrive;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.mikepenz.aboutlibraries.ui.LibsActivity;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.gmariotti.changelibs.library.view.ChangeLogRecyclerView;

import static de.galrimex.Arbeitskalender.Share.Googledrive.Launcher.install;
import static de.galrimex.Arbeitskalender.Share.Googledrive.Launcher.launch;
import static de.galrimex.Arbeitskalender.Share.Googledrive.Launcher.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void noClient() {
        // The client is static, so clearing it stops a connection made in one test from affecting
        // the next.
        MainActivity.mGoogleApiClient = null;
    }

    private static Drawer drawer(MainActivity activity) throws Exception {
        // Reflection ties this to the private field's name; renaming it makes every drawer test
        // fail with NoSuchFieldException.
        Field navDrawer = MainActivity.class.getDeclaredField("navDrawer");
        navDrawer.setAccessible(true);
        return (Drawer) navDrawer.get(activity);
    }

    /**
     * The identifier is the drawer item's own, and getPosition maps it to the adapter row. Each
     * call launches a fresh activity.
     */
    private static MainActivity clickDrawerEntry(long identifier) throws Exception {
        MainActivity activity = (MainActivity) launch().get();
        Drawer drawer = drawer(activity);
        drawer.getRecyclerView().findViewHolderForAdapterPosition(drawer.getPosition(identifier))
                .itemView.performClick();
        settle();
        return activity;
    }

    /** Every text shown in a view and its children. */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    @Test
    public void startShowsTheDriveScreenUnderTheToolbarAndDrawer() throws Exception {
        MainActivity activity = (MainActivity) launch().get();

        assertEquals(context.getString(R.string.googledrive_title), activity.getSupportActionBar().getTitle());
        Drawer drawer = drawer(activity);
        assertEquals(6, drawer.getDrawerItems().size());
        // The selection is reported as an item identifier, here 1, the Drive entry, and not as a
        // row position.
        assertEquals(1L, drawer.getCurrentSelection());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_content) instanceof GoogleDriveFragment);
        // Passing false as the default proves the launch itself stored drive_security as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("drive_security", false));
    }

    /** Launches with these theme settings and returns the accent colour and whether it is light. */
    private static String theme(Context settings, int theme, int style) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(settings).edit()
                .putInt("pref_theme", theme).putInt("pref_theme_style", style).commit();
        return look();
    }

    private static String look() throws Exception {
        MainActivity activity = (MainActivity) launch().get();
        TypedValue light = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        // colorAccent is static and set during launch; for example, the ARGB int 0xff448aff prints
        // as "ff448aff". A nonzero isLightTheme value adds " light".
        return Integer.toHexString(MainActivity.colorAccent) + (light.data != 0 ? " light" : " dark");
    }

    @Test
    public void themeFollowsColourAndStyleSettings() throws Exception {
        // With nothing stored, the default accent and a light theme are used.
        assertEquals("ff448aff light", look());
        assertEquals("ffff5252 light", theme(context, 1, 0));
        assertEquals("ff536dfe dark", theme(context, 5, 1));
        assertEquals("ffb2ff59 dark", theme(context, 11, 2));
        // Theme 20 gives the same accent as the default, and the style still makes it dark.
        assertEquals("ff448aff dark", theme(context, 20, 1));
        assertEquals("ff448aff light", theme(context, 0, 0));

        // The calendar app's settings come first, the full app's before the Lite one's.
        assertEquals("ff64ffda light", theme(install("de.galrimex.Arbeitskalender_Lite"), 9, 0));
        // The Lite app stays installed, so this shows the full app's 3,1 taking precedence over
        // the Lite app's settings.
        assertEquals("ffe040fb dark", theme(install("de.galrimex.Arbeitskalender"), 3, 1));
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsAndBackClosesTheDrawer() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        MainActivity activity = (MainActivity) controller.get();

        // The first press at 10000 ms is consumed and shows the exit toast. The press at 12500 is
        // 2500 ms later, too late to exit. The press at 14000 is 1500 ms after that one and
        // finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(10000, 10000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)));
        assertEquals(context.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(12500, 12500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(14000, 14000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        assertTrue(activity.isFinishing());

        Drawer drawer = drawer(activity);
        drawer.getDrawerLayout().openDrawer(drawer.getSlider(), false);
        // The press and release are sent as a pair; with the drawer open, back closes the drawer.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The close slides: a second later, one frame finishes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll advances the drawer's slide by one frame, after the looper clock has moved
        // on a second.
        drawer.getDrawerLayout().computeScroll();
        settle();
        assertFalse(drawer.isDrawerOpen());

        // Built and connected here, then settled so the posted connect has run. onBackPressed must
        // disconnect it, and pausing and stopping the activity must do so too after it reconnects.
        MainActivity.mGoogleApiClient = new GoogleApiClient.Builder(activity).build();
        MainActivity.mGoogleApiClient.connect();
        settle();
        activity.onBackPressed();
        assertFalse(MainActivity.mGoogleApiClient.isConnected());
        MainActivity.mGoogleApiClient.connect();
        settle();
        controller.pause().stop();
        assertFalse(MainActivity.mGoogleApiClient.isConnected());
    }

    @Test
    public void changelogEntryShowsTheAppsChangelog() throws Exception {
        MainActivity activity = clickDrawerEntry(2);

        // The changelog is a support DialogFragment under the tag "changelogdemo_dialog". Its
        // custom view holds the ChangeLogRecyclerView, and the check looks for one of its entries
        // by its text.
        DialogFragment changelog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("changelogdemo_dialog");
        ViewGroup custom = changelog.getDialog().findViewById(android.R.id.custom);
        assertTrue(custom.getChildAt(0) instanceof ChangeLogRecyclerView);
        assertTrue(texts(custom, new ArrayList<String>())
                .contains("Back up the calendar files to Google Drive: upload, download and delete"));
    }

    @Test
    public void feedbackEntryOpensTheStorePage() throws Exception {
        MainActivity activity = clickDrawerEntry(4);

        // Robolectric records the started intent instead of opening another app, so only its
        // action and data are checked.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=de.galrimex.Arbeitskalender.Share.Googledrive", store.getDataString());
    }

    @Test
    public void privacyEntryShowsThePolicyWithItsLink() throws Exception {
        clickDrawerEntry(5);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The policy text is in the view with id ueber2_abrechn_zeit_monat; its first URLSpan is
        // the link the policy shows.
        TextView text = dialog.findViewById(R.id.ueber2_abrechn_zeit_monat);
        assertTrue(text.getText().toString().startsWith("Privacy policy"));
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals("http://www.calendar-maker.example", links[0].getURL());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void licencesEntryOpensTheLicencesScreen() throws Exception {
        MainActivity activity = clickDrawerEntry(6);

        Intent licences = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibsActivity.class.getName(), licences.getComponent().getClassName());
        // The screen is built from the recorded intent, because Robolectric does not start it by
        // itself.
        LibsActivity screen = Robolectric.buildActivity(LibsActivity.class, licences).setup().get();
        settle();
        RecyclerView list = screen.findViewById(com.mikepenz.aboutlibraries.R.id.cardListView);
        // The libraries are read in the background.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 2; i++) {
            settle();
        }
        assertTrue(texts(list, new ArrayList<String>()).contains("Android ChangeLog Library"));
    }
}
