/*
 * Applies a stored color theme and light or dark style to an activity, and reads the accent color
 * of whatever theme a context currently holds. onActivityCreateSetTheme picks a preferences source
 * by trying two package contexts in turn, falling back to the activity itself. It then reads two
 * int settings and maps them through a switch to one style resource. Android only applies setTheme
 * to views created afterwards, so the call belongs before the activity inflates its layout.
 * Calling getThemeAccentColor on that activity afterwards yields the chosen theme's accent.
 */
package de.galrimex.Arbeitskalender.Share.Googledrive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.TypedValue;

public class Theme {

    /**
     * Both keys are read with getInt. A value stored under either key as another type would make
     * SharedPreferences throw ClassCastException.
     */
    private static final String PREF_THEME = "pref_theme";
    private static final String PREF_THEME_STYLE = "pref_theme_style";

    /**
     * These are the stored theme codes 1 to 19, each mapped by the switch to a Light and Dark
     * style pair. Any other stored value, such as 0 or 20, falls into the default branch, which
     * behaves like LIGHT_BLUE (6).
     */
    private static final int LIGHT_RED = 1;
    private static final int LIGHT_PINK = 2;
    private static final int LIGHT_PURPLE = 3;
    private static final int LIGHT_DEEP_PURPLE = 4;
    private static final int LIGHT_INDIGO = 5;
    private static final int LIGHT_BLUE  = 6;
    private static final int LIGHT_LIGHT_BLUE = 7;
    private static final int LIGHT_CYAN = 8;
    private static final int LIGHT_TEAL = 9;
    private static final int LIGHT_GREEN = 10;
    private static final int LIGHT_LIGHT_GREEN = 11;
    private static final int LIGHT_LIME = 12;
    private static final int LIGHT_YELLOW = 13;
    private static final int LIGHT_AMBER = 14;
    private static final int LIGHT_ORANGE = 15;
    private static final int LIGHT_DEEP_ORANGE = 16;
    private static final int LIGHT_BROWN = 17;
    private static final int LIGHT_GREY = 18;
    private static final int LIGHT_BLUE_GREY = 19;

    /**
     * Only 0 means light. Any other stored style value, for example 1, selects the Dark variant of
     * the chosen color.
     */
    private static final int THEME_STYLE_LIGHT = 0;

    /**
     * An instance is needed only because onActivityCreateSetTheme is not static. The constructor
     * keeps no state.
     */
    public Theme () {

    }

    public static int getThemeAccentColor (Context context) {

        TypedValue outValue = new TypedValue();
        // With resolveRefs set to true, a reference chain is followed so that data holds the final
        // value rather than a resource id. The boolean result is ignored, so an unresolved
        // attribute leaves data at the 0 a new TypedValue starts with.
        context.getTheme().resolveAttribute(R.attr.colorAccent, outValue, true);

        return outValue.data;
    }

    void onActivityCreateSetTheme (Activity activity) {

        SharedPreferences settings;
        // Stays null only if both package lookups fail, which is what selects the activity's own
        // preferences below.
        Context settingsContext = null;
        // Prefer the settings of the installed full or lite app
        try {
            // createPackageContext throws NameNotFoundException when the package is not installed.
            // Because this name is tried first, it wins when both packages are present.
            settingsContext = activity.createPackageContext(
                    "de.galrimex.Arbeitskalender",
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            try {
                // Reached only after the first package was not found.
                settingsContext = activity.createPackageContext(
                        "de.galrimex.Arbeitskalender_Lite",
                        Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e1) {
                // The failure is only logged. Execution continues with a null context, so the
                // theme is still applied from the fallback preferences.
                e1.printStackTrace();
            }
        }
        // Opens the default preferences of the package context that was found, otherwise those of
        // the activity.
        if (settingsContext != null) {
            settings = PreferenceManager.getDefaultSharedPreferences(settingsContext);
        } else {
            settings = PreferenceManager.getDefaultSharedPreferences(activity);
        }

        // A missing key gives 6 (Light Blue) and a missing style gives light. For example, stored
        // values 3 and 1 lead to Theme_Dark_Purple, and an empty preferences file leads to
        // Theme_Light_Blue.
        int theme = settings.getInt(PREF_THEME, LIGHT_BLUE);
        int themeStyle = settings.getInt(PREF_THEME_STYLE, THEME_STYLE_LIGHT);

        // Every case applies the same rule: style 0 takes the Light resource, and any other style
        // takes the Dark one.
        switch (theme) {
            case LIGHT_RED:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Red);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Red);
                }
                break;
            case LIGHT_PINK:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Pink);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Pink);
                }
                break;
            case LIGHT_PURPLE:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Purple);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Purple);
                }
                break;
            case LIGHT_DEEP_PURPLE:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Deep_Purple);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Deep_Purple);
                }
                break;
            case LIGHT_INDIGO:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Indigo);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Indigo);
                }
                break;
            case LIGHT_BLUE:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Blue);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Blue);
                }
                break;
            case LIGHT_LIGHT_BLUE:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Light_Blue);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Light_Blue);
                }
                break;
            case LIGHT_CYAN:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Cyan);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Cyan);
                }
                break;
            case LIGHT_TEAL:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Teal);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Teal);
                }
                break;
            case LIGHT_GREEN:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Green);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Green);
                }
                break;
            case LIGHT_LIGHT_GREEN:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    // The resource names are used exactly as the style resources define them.
                    activity.setTheme(R.style.Theme_Light_Light_Grren);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Light_Grren);
                }
                break;
            case LIGHT_LIME:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Lime);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Lime);
                }
                break;
            case LIGHT_YELLOW:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Yellow);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Yellow);
                }
                break;
            case LIGHT_AMBER:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Amber);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Amber);
                }
                break;
            case LIGHT_ORANGE:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Orange);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Orange);
                }
                break;
            case LIGHT_DEEP_ORANGE:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Deep_Orange);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Deep_Orange);
                }
                break;
            case LIGHT_BROWN:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Brown);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Brown);
                }
                break;
            case LIGHT_GREY:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Grey);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Grey);
                }
                break;
            case LIGHT_BLUE_GREY:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Blue_Grey);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Blue_Grey);
                }
                break;
            // Catches codes outside 1 to 19, such as 0, negatives or future values. It applies the
            // same Blue pair as the key's default, so an unknown code never leaves the activity
            // without a theme set here.
            default:
                if (themeStyle == THEME_STYLE_LIGHT) {
                    activity.setTheme(R.style.Theme_Light_Blue);
                } else {
                    activity.setTheme(R.style.Theme_Dark_Blue);
                }
                break;
        }
    }
}
