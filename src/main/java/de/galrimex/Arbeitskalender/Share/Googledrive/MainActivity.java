/*
 * Hosts a single screen made of a toolbar and a navigation drawer. The drawer entries open the
 * Google Drive fragment, the change log dialog, the store page, a privacy text dialog and the
 * open-source licence list. The activity keeps a static GoogleApiClient field and disconnects that
 * client when it stops, or when back is pressed with the drawer closed. Leaving takes two back
 * presses within two seconds, which onKeyDown handles; a single press only shows a hint.
 */
package de.galrimex.Arbeitskalender.Share.Googledrive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.api.GoogleApiClient;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {

    /**
     * Window in milliseconds within which a second back press closes the activity.
     */
    private static final int PERIOD = 2000;
    /**
     * Time of the last back press that showed the exit hint; it starts at 0.
     */
    private long lastPressedTime;
    private Drawer navDrawer = null;
    /**
     * Static, so it is shared across instances and outlives this activity. This class only checks
     * and disconnects it and never assigns it.
     */
    public static GoogleApiClient mGoogleApiClient;
    private Toolbar toolbar;

    /**
     * Accent color read from the current theme on each onCreate.
     */
    public static int colorAccent;

    /**
     * Copies a raw resource into memory in 4096-byte chunks and decodes it with the platform
     * default charset. Any exception, such as a missing resource, gives null.
     */
    public static String loadResToString(int id, Activity activity) {
        try {
            InputStream raw = activity.getResources().openRawResource(id);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            int i;
            byte[] buf = new byte[4096];

            while ((i = raw.read(buf)) != -1) {
                stream.write(buf, 0, i);
            }

            stream.close();
            raw.close();

            return stream.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shows the dialog under a fixed tag. Any fragment already holding that tag is removed first,
     * in the same transaction, so repeated drawer taps do not stack two dialogs. A null argument
     * does nothing.
     */
    private void openDialogFragment(DialogFragment dialogFragment) {
        if (dialogFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment currentDialog = fragmentManager.findFragmentByTag("changelogdemo_dialog");

            //Dialog may be null if it has not been opened since leaving and returning to current activity

            if (currentDialog != null) {
                transaction.remove(currentDialog);
            }
            dialogFragment.show(transaction, "changelogdemo_dialog");
        }
    }

    /**
     * Builds the drawer with entries identified as 1, 2, 4, 5 and 6. Only the Drive entry is
     * selectable, so the others run their action without moving the highlight. The click listener
     * switches on these identifiers, so changing one here means changing its case as well.
     */
    private void setDrawer(Bundle savedInstanceState) {
        IDrawerItem item1;

        item1 = new PrimaryDrawerItem().withName(R.string.settings_googledrive)
                .withIcon(CommunityMaterial.Icon.cmd_google_drive).withIdentifier(1).withSelectable(true);

        IDrawerItem section1 = new SectionDrawerItem().withName(R.string.addon);
        IDrawerItem item2 = new PrimaryDrawerItem().withName(R.string.settings_version)
                .withIcon(GoogleMaterial.Icon.gmd_label).withIdentifier(2).withSelectable(false);

        IDrawerItem item4 = new PrimaryDrawerItem().withName(R.string.settings_feedback)
                .withIcon(GoogleMaterial.Icon.gmd_star).withIdentifier(4).withSelectable(false);

        IDrawerItem item5 = new PrimaryDrawerItem().withName(R.string.settings_privacy)
                .withIcon(FontAwesome.Icon.faw_info).withIdentifier(5).withSelectable(false);

        IDrawerItem item6 = new PrimaryDrawerItem().withName(R.string.main_menu_opensource)
                .withIcon(FontAwesome.Icon.faw_code).withIdentifier(6).withSelectable(false);


        // withSavedInstance restores the drawer state after re-creation, and
        // withShowDrawerOnFirstLaunch opens the drawer once on the very first start.
        navDrawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withHeader(R.layout.header)
                .withHasStableIds(true)
                .withTranslucentStatusBar(true)
                .withActionBarDrawerToggle(true)
                .addDrawerItems(
                        item1,
                        section1,
                        item2,
                        item4,
                        item5,
                        item6
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                        // The drawer is closed before acting, so the new screen or dialog is not
                        // hidden behind it.
                        if (drawerItem != null) {
                            navDrawer.closeDrawer();

                            switch ((int) drawerItem.getIdentifier()) {
                                case 1:
                                    assert getSupportActionBar() != null;
                                    getSupportActionBar().setTitle(R.string.googledrive_title);
                                    // Every selection swaps a fresh Drive fragment into
                                    // main_content and resets the toolbar title.
                                    getFragmentManager().beginTransaction()
                                            .replace(R.id.main_content, new GoogleDriveFragment())
                                            .commit();

                                    break;
                                case 2:
                                    openDialogFragment(new ChangeLogFragment());
                                    break;
                                case 4:

                                    // Opens the store listing in whatever app handles the link; if
                                    // no app can, the exception is only logged and nothing is
                                    // shown.
                                    Intent intent = new Intent(Intent.ACTION_VIEW);

                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=de.galrimex.Arbeitskalender.Share.Googledrive"));
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                case 5:
                                    // Renders the privacy text, raw HTML from resources, into the
                                    // dialog's TextView; the pattern then turns matching text into
                                    // http links. The pattern is a regex, so its dots match any
                                    // character.
                                    View v = getLayoutInflater().inflate(R.layout.dialog_info, null);
                                    TextView tv = v.findViewById(R.id.ueber2_abrechn_zeit_monat);
                                    tv.setText(Html.fromHtml(loadResToString(R.raw.privacy_policy, MainActivity.this)));

                                    Pattern pattern = Pattern.compile("http://www.calendar-maker.example");
                                    Linkify.addLinks(tv, pattern, "http://");

                                    new MaterialDialog.Builder(MainActivity.this)
                                            .title(R.string.settings_privacy)
                                            .customView(v, true)
                                            .positiveText(R.string.button_okay)
                                            .show();
                                    break;
                                case 6:
                                    // The R.string fields are handed over so the licence screen
                                    // can read library definitions from string resources;
                                    // changeloglibrary is also named explicitly.
                                    new LibsBuilder()
                                            .withFields(R.string.class.getFields())
                                            .withLibraries("changeloglibrary")
                                            .withAboutIconShown(true)
                                            .withAboutAppName(getString(R.string.app_name))
                                            .withAboutVersionShown(true)
                                            //show a license dialog for all (aboutLibraries defined) libs
                                            .withLicenseDialog(true)
                                            //show the version number of in the LicenseDialog
                                            .withVersionShown(true)
                                            .withActivityTitle(getString(R.string.main_menu_opensource))
                                            .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                                            .start(MainActivity.this);
                                    break;
                            }
                        }
                        return false; // return false if the click does not result in the drawer to be closed
                    }
                })

                .withShowDrawerOnFirstLaunch(true)
                .withSavedInstance(savedInstanceState)
                .build();

        // Marks the Drive entry, identifier 1, as selected once the drawer is built.
        navDrawer.setSelection(1L);
    }

    /**
     * With the drawer open, back closes it. Otherwise this only disconnects a connected client and
     * does not finish the activity; leaving goes through the double press in onKeyDown.
     */
    @Override
    public void onBackPressed() {
        if (navDrawer != null && navDrawer.isDrawerOpen()) {
            navDrawer.closeDrawer();
        } else {
            if (mGoogleApiClient != null) {
                if (mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.disconnect();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate and setContentView, so whatever theme it applies is in effect
        // before any view is inflated.
        new Theme().onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);

        colorAccent = Theme.getThemeAccentColor(this);
        // With readAgain set to false, the defaults from settings_drive are written only the first
        // time, and values the user has changed stay as they are.
        PreferenceManager.setDefaultValues(this, R.xml.settings_drive, false);

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.googledrive_title);

        // Must come after setSupportActionBar because the drawer toggle attaches to this toolbar.
        setDrawer(savedInstanceState);
    }

    /**
     * Intercepts back before onBackPressed. A first press shows a hint and records its time, and a
     * second press whose down time is less than PERIOD later finishes the activity. For example,
     * presses at 10000 and 11500 ms finish it. Presses at 10000 and 12500 ms only show the hint
     * again, and the second press becomes the new reference.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

        boolean handled = false;
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // With the drawer open, back takes the usual way to onBackPressed, which closes it.
            if (navDrawer != null && navDrawer.isDrawerOpen()) {
                return super.onKeyDown(keyCode, keyEvent);
            }

            switch (keyEvent.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    // A held key repeats its down event with the same down time; only the first
                    // one is a press.
                    if (keyEvent.getRepeatCount() > 0) {
                        handled = true;
                        break;
                    }
                    // Key times are in uptime milliseconds and lastPressedTime starts at 0, so the
                    // first press is normally far outside the window and only shows the hint.
                    if ((keyEvent.getDownTime() - lastPressedTime) < PERIOD) {
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.exit_message),
                                Toast.LENGTH_SHORT).show();
                        lastPressedTime = keyEvent.getEventTime();
                    }
                    handled = true;
                    break;
            }
        }
        // Returning true for back consumes the key, so the default back handling does not run
        // while the drawer is closed.
        return handled;
    }

    /**
     * Disconnects the shared client whenever the activity is no longer visible, before the
     * superclass stop runs.
     */
    @Override
    protected void onStop () {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }

        super.onStop();
    }

}
