/*
 * Prompts the user to exempt the app from battery optimization. checkBatteryOptimization is the
 * entry point. On API 23 and later it returns quietly if the permission check fails. Otherwise it
 * asks PowerManager whether the package is already exempt, and only when it is not does it hand
 * off to showBatteryDialog. The dialog is gated by the shared AppSettings.whiteDialogShown flag,
 * which either button sets. Only the positive button also writes that flag to default preferences,
 * where AppSettings.loadPreferences reads it back.
 */
package app.ads;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.utils.AppSettings;

import com.cyvirel.luckyclockfree2.R;

public class BatteryOptimizationHelper {

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static synchronized void checkBatteryOptimization(Activity activity) {
        if (activity == null)
            return;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int check = ContextCompat.checkSelfPermission(activity, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                if (check == PackageManager.PERMISSION_DENIED) {
                    Log.e("FireClock", "error: REQUEST_IGNORE_BATTERY_OPTIMIZATIONS is PERMISSION_DENIED.");
                    return;//immediately return once denied.
                }

                PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                if (pm == null)
                    return;

                // isIgnoringBatteryOptimizations is true once the package is on the exemption
                // list, so an app that is already exempt never sees the dialog.
                if (!pm.isIgnoringBatteryOptimizations(activity.getPackageName()))//not in whitelist.
                    showBatteryDialog(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private static void showBatteryDialog(Activity activity) {
        if (activity == null)
            return;

        // The flag is static and shared. The cancel button sets it only in memory, so after
        // loadPreferences runs again it returns to the stored value. That value is false unless
        // the positive button was used, in which case the dialog can appear again.
        if (AppSettings.whiteDialogShown) {
            Log.d("FireClock", "bypass! no show dialog when b_has_show_battery_whitelist==true.");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)//api >= 23
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity == null)
                        return;

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    String dialog_message = activity.getString(R.string.str_solve_clock_stop_setting1_simple) + "\n" +
                            activity.getString(R.string.str_solve_clock_stop_setting2);

                    builder.setMessage(dialog_message);
                    builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppSettings.whiteDialogShown = true;
                        }
                    });
                    builder.setPositiveButton(R.string.str_go_setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (activity == null)
                                return;

                            //remember that the dialog has been shown.
                            AppSettings.whiteDialogShown = true;

                            // Persisting under this key is what lets the choice outlive the
                            // process. commit writes synchronously, on the UI thread here.
                            SharedPreferences app_pref = PreferenceManager.getDefaultSharedPreferences(activity);
                            if (app_pref != null) {
                                SharedPreferences.Editor editor = app_pref.edit();
                                if (editor != null) {
                                    editor.putBoolean("preference_name_show_white_dialog", AppSettings.whiteDialogShown);
                                    editor.commit();
                                }
                            }
                            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                            if (pm == null)
                                return;

                            // Exemption is checked again because it may have changed since the
                            // dialog was built. The system request screen is opened for this
                            // package through a package: URI.
                            if (!pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivity(intent);
                            }
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
    }

}
