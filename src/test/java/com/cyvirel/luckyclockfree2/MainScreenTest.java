/*
 * Tests the launcher activity initial under Robolectric. Each test builds the screen, drives taps,
 * menu items, dialogs or settings, runs the main looper with runLooper where drawing or posted
 * work must happen, and then checks views, started intents or saved preferences. The static state
 * the app keeps between launches is reset by AppTest before every test. Frames stay paused
 * throughout, so layout and timers move only when the looper's clock does.
 */
package com.cyvirel.luckyclockfree2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.utils.AppSettings;

import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

public class MainScreenTest extends AppTest {

    @Before
    public void pauseFrames() {
        // The clock's animations never end: frames advance only with the looper's clock.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Gives the expected date line in the default locale, with " w" and the week number appended
     * when withWeek is set; for example, week seven adds " w7".
     */
    private static String today(boolean withWeek) {
        // A single Date feeds both formats, so the day and the week come from the same instant.
        Date now = new Date();
        return new SimpleDateFormat("yyyy/MM/dd(EEE)", Locale.getDefault()).format(now)
                + (withWeek ? " w" + new SimpleDateFormat("w", Locale.getDefault()).format(now) : "");
    }

    /**
     * Checks that the date, the live time, the lucky message and the analog clock are shown, that
     * the widget is paused while the screen is in front, and that apply_week switches the week
     * suffix.
     */
    @Test
    public void launcherShowsDateTimeMessageAndClockAndPausesTheWidget() throws Exception {
        placeWidget();
        // Placing the widget already starts a service, so that one is cleared here. The check
        // after the screen stops then sees only the service started on leaving.
        shadowOf(app).clearStartedServices();
        setting("lucky_string", "Seven stars");
        // Taken before setup, so the time first shown falls inside the window that assertShowsNow
        // accepts.
        long start = System.currentTimeMillis();
        ActivityController<initial> controller = Robolectric.buildActivity(initial.class).setup();
        initial main = controller.get();

        assertEquals(today(true), ((TextView) main.findViewById(R.id.txt_date)).getText().toString());
        TextView time = main.findViewById(R.id.txt_digitalClock);
        assertShowsNow("HH:mm:ss a,z", start, time);
        String before = time.getText().toString();
        // Sleeping over a second forces the seconds field to change, and runLooper lets the
        // screen's refresh run.
        Thread.sleep(1100);
        runLooper();
        assertNotEquals(before, time.getText().toString());
        assertEquals("Seven stars", ((TextView) main.findViewById(R.id.intro)).getText().toString());
        assertTrue(main.findViewById(R.id.analogClock_init).getWidth() > 0);

        // While the screen is open the widget does not update, and updateClock returns false.
        assertFalse(ClockWidget.updateClock(app));
        controller.pause().stop();
        assertFalse(ClockWidget.skipUpdates);
        assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Turning apply_week off takes effect on a newly built screen, which drops the week
        // suffix.
        setting("apply_week", false);
        main = Robolectric.buildActivity(initial.class).setup().get();
        assertEquals(today(false), ((TextView) main.findViewById(R.id.txt_date)).getText().toString());
    }

    /**
     * With the default clock type a tap asks for the alarms screen. With clock type 5 a tap opens
     * the colour chart, which is then built from that same intent and checked patch by patch.
     */
    @Test
    public void tappingTheClockOpensAlarmsOrTheColourChecker() {
        initial main = Robolectric.buildActivity(initial.class).setup().get();
        main.findViewById(R.id.analogClock_init).performClick();
        assertEquals("android.intent.action.SHOW_ALARMS", shadowOf(app).getNextStartedActivity().getAction());

        setting("clock_type", "5");
        main = Robolectric.buildActivity(initial.class).setup().get();
        main.findViewById(R.id.analogClock_init).performClick();
        Intent checker = shadowOf(main).getNextStartedActivity();
        assertEquals(colorchecker24.class.getName(), checker.getComponent().getClassName());

        colorchecker24 chart = Robolectric.buildActivity(colorchecker24.class, checker).setup().get();
        // The chart is the first child of the content frame, because setContentView put it there.
        LinearLayout rows = (LinearLayout) ((android.view.ViewGroup) chart.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, rows.getChildCount());
        for (int row = 0; row < 4; row++) {
            LinearLayout line = (LinearLayout) rows.getChildAt(row);
            assertEquals(6, line.getChildCount());
            for (int col = 0; col < 6; col++)
                assertEquals(colorchecker24.PATCHES[row * 6 + col], ((ColorDrawable) line.getChildAt(col).getBackground()).getColor());
        }
        // Only after the looper runs is the chart laid out, so the last patch has a width.
        runLooper();
        assertTrue(((LinearLayout) rows.getChildAt(3)).getChildAt(5).getWidth() > 0);
        chart.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(chart.isFinishing());
    }

    /**
     * The about dialog starts with "v", the version name, a newline and the app name. The
     * more-apps dialog leads to a view intent, settings opens SettingActivity and closes this
     * screen, and exit closes the screen.
     */
    @Test
    public void menuShowsAboutAndMoreAppsAndOpensSettingsOrExits() throws Exception {
        initial main = Robolectric.buildActivity(initial.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.action_about);
        String about = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(about, about.startsWith("v" + version + "\n" + app.getString(R.string.app_name)));

        shadowOf(main).clickMenuItem(R.id.action_moreapp);
        // The positive button of the more-apps dialog is what leads to the view intent checked
        // below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runLooper();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(main).clickMenuItem(R.id.action_goto_setting);
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Opening settings finishes this screen, so a fresh one is built to test exit.
        assertTrue(main.isFinishing());

        main = Robolectric.buildActivity(initial.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_exit);
        assertTrue(main.isFinishing());
    }

    /**
     * With the default network a single AdView is added and the container is shown. Once every
     * network reads as disconnected, a new screen hides the container entirely.
     */
    @Test
    public void adBannerLoadsOneAdOnlyWithANetwork() {
        FrameLayout ads = Robolectric.buildActivity(initial.class).setup().get().findViewById(R.id.ad_view_container);
        runLooper();
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);

        for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        ads = Robolectric.buildActivity(initial.class).setup().get().findViewById(R.id.ad_view_container);
        assertEquals(View.GONE, ads.getVisibility());
    }

    /**
     * With a widget placed and the permission granted, the screen prompts about battery
     * optimisation. Declining silences the prompt for the rest of this run only. Accepting saves
     * preference_name_show_white_dialog and sends the user to the exemption request for this
     * package, and after that no prompt appears in this run or a new one.
     */
    @Test
    public void batteryPromptCancelsForThisRunAndSendsToTheExemptionRequestOnce() {
        placeWidget();
        shadowOf(app).grantPermissions(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        Robolectric.buildActivity(initial.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runLooper();
        // After declining, another launch in the same run shows no prompt.
        assertEquals(0, launchAndCountPrompts(false));

        assertEquals(1, launchAndCountPrompts(true));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_name_show_white_dialog", false));
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.cyvirel.luckyclockfree2", request.getDataString());

        // The saved preference keeps the prompt away even after the run flag is cleared.
        assertEquals(0, launchAndCountPrompts(false) + launchAndCountPrompts(true));
    }

    /** Opens the main screen, in this run or in a new one, and counts the prompts it showed. */
    private int launchAndCountPrompts(boolean newRun) {
        // Clearing the static flag makes this launch behave like one in a new process.
        if (newRun)
            AppSettings.whiteDialogShown = false;
        // The reset makes getLatestAlertDialog return null when this launch shows no dialog,
        // rather than a dialog from an earlier launch.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(initial.class).setup();
        return ShadowAlertDialog.getLatestAlertDialog() == null ? 0 : 1;
    }
}
