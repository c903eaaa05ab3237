/*
 * Holds the app's runtime settings in static fields that other classes read and write directly.
 * loadPreferences copies stored preference values into those fields and applies the stored clock
 * type. isScreenOn refreshes screenOff from the PowerManager.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

import androidx.preference.PreferenceManager;

import com.cyvirel.luckyclockfree2.ClockTypeApplier;
import com.cyvirel.luckyclockfree2.R;

public class AppSettings {
    public static boolean screenOff = false;
    public static boolean showTreasureChest = true;
    public static boolean showFire = true;
    public static boolean applyWeek = true;
    public static boolean whiteDialogShown = false;
    public static String luckyString = "";

    /**
     * Updates the screen power state.
     * <p>
     * screenOff is TRUE when the device is not interactive.
     *
     * @return true when the screen is on
     */

    public static boolean isScreenOn(Context context) {
        if (context == null)
            return false;

        PowerManager pm = (PowerManager) (context.getSystemService(Context.POWER_SERVICE));
        // isInteractive exists from API 20 (KITKAT_WATCH), and older devices use isScreenOn
        // instead. Either way screenOff is stored as the inverse of the result, then returned
        // negated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            screenOff = !pm.isInteractive();//20
        else
            screenOff = !pm.isScreenOn();//under 20

        return !screenOff;
    }

    public synchronized static void loadPreferences(Context context) {
        if (context == null) return;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref == null) return;
        boolean b_show_treasure_chest = pref.getBoolean("b_show_treasure_chest", true);
        boolean b_show_fire = pref.getBoolean("b_show_fire", true);
        boolean b_apply_week = pref.getBoolean("apply_week", true);
        // clock_type is stored as a string, so it is parsed here. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException out of this method before any field is
        // assigned or the clock type is applied.
        int clock_type = Integer.parseInt(pref.getString("clock_type","0"));
        String lucky_string = pref.getString("lucky_string", context.getString(R.string.introduction));
        boolean show_white_dialog = pref.getBoolean("preference_name_show_white_dialog", false);

        AppSettings.showTreasureChest = b_show_treasure_chest;
        AppSettings.showFire = b_show_fire;
        AppSettings.applyWeek = b_apply_week;
        AppSettings.luckyString = lucky_string;
        AppSettings.whiteDialogShown = show_white_dialog;
        ClockTypeApplier.setClockType(context,clock_type);
    }
}
