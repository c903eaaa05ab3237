/*
 * Static helpers shared by activities: an orientation gate, a version lookup, a network check and
 * two dialogs. isFinishingOrPortrait and isNetworkConnected are plain queries that AdBanner uses
 * to decide whether to show a banner. showGoToStoreDialog and showAboutDialog build AlertDialogs
 * and post them to the activity's UI thread. showAboutDialog takes its version line from
 * getAppVersion.
 */
package app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.util.Linkify;
import android.widget.TextView;

import com.cyvirel.luckyclockfree2.R;

/**
 * app global.
 */

public class AppHelper {
    /**
     * Returns true for a null or finishing activity as well as for portrait. Landscape, square and
     * undefined orientations return false, so AdBanner hides its banner in those cases when it
     * asks for the orientation check.
     */
    public static boolean isFinishingOrPortrait(Activity activity){
        if (activity== null || activity.isFinishing())
            return true;

        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation== Configuration.ORIENTATION_PORTRAIT)
            return  true;

        return false;
    }

    /**
     * Reads the versionName of this package. If the lookup throws NameNotFoundException or
     * NoSuchMethodError, it falls back to "0.0".
     */
    public static String getAppVersion(Activity activity){
        PackageManager pm= activity.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return  "0.0";
    }

    /**
     * Does nothing for a null or finishing activity. Cancel just closes the dialog. The positive
     * button fires an ACTION_VIEW intent at a store page with FLAG_ACTIVITY_NEW_TASK, so the page
     * opens as a separate task.
     */
    public static void showGoToStoreDialog(Activity activity) {
        if (activity==null || activity.isFinishing())
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String str_goto_google_play = activity.getString(R.string.goto_google_play);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(str_goto_google_play);
                builder.setNeutralButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.str_ok_goto_more_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Scans every network that ConnectivityManager reports and returns true on the first one in
     * the CONNECTED state. A missing manager, a null array or an empty array all yield false.
     */
    public static final boolean isNetworkConnected(Context ctx) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager != null) {
            NetworkInfo[] mNetworkInfo = mConnectivityManager.getAllNetworkInfo();
            if (mNetworkInfo != null) {
                for (int i = 0; i < mNetworkInfo.length; i++) {
                    if (mNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static final void showAboutDialog(final Activity activity) {
        if (activity==null)
            return;
        String about_content = "v" + getAppVersion(activity)+"\n"+
                activity.getString(R.string.app_name) + ".\n" +
                activity.getString(R.string.author_copyright) + "\n" +
                activity.getString(R.string.email) + "\n\n" +

                activity.getString(R.string.ad_desc) + "\n\n" +

                activity.getString(R.string.str_solve_clock_stop_setting1) + "\n" +
                activity.getString(R.string.str_solve_clock_stop_setting2) + "\n\n";

        TextView tv = new TextView(activity);
        tv.setPadding(50, 50, 50, 50);
        tv.setTypeface(null, Typeface.BOLD);

        // The EMAIL_ADDRESSES autolink mask makes the email line tappable. It is set before
        // setText so the text is linkified as it is assigned.
        tv.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
        tv.setText(about_content);
        // Below API 23 only the Context-taking form of setTextAppearance exists. From API 23 on,
        // the single-argument form is used.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            tv.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
        } else
            tv.setTextAppearance(android.R.style.TextAppearance_Medium);// api 23.

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.menu_about)
                        .setIcon(R.drawable.ic_launcher)
                        .setView(tv)
                        .setPositiveButton(R.string.str_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .show();
            }
        });
    }

}
