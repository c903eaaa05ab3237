package com.cyvirel.luckyclockfree2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.utils.AppSettings;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app keeps its state in static fields, which outlive a test in the host: each test starts from a fresh process' values. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void freshProcess() {
        app = RuntimeEnvironment.getApplication();
        ClockWidget.widgetEnabled = false;
        ClockWidget.skipUpdates = false;
        ClockWidget.releaseClockResources();
        ClockWidget.unregisterClockReceiver(app);
        WidgetService.isServiceRunning = false;
        AppSettings.screenOff = false;
        AppSettings.whiteDialogShown = false;
        ClockTypeApplier.setClockType(app, 0);
    }

    /** Runs the main looper for a few frames (with MainScreenTest's paused frames, drawing waits for the looper's clock). */
    protected static void runLooper() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    protected void setting(String key, Object value) {
        if (value instanceof Boolean)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
    }

    /** The phone's part: the widget-enabled broadcast to the provider, then one placed widget. */
    protected View placeWidget() {
        new ClockWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ClockWidget.class, R.layout.clock_widget);
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    /** Asserts that the view shows a time between start and now in the given pattern. */
    protected static void assertShowsNow(String pattern, long start, View view) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        Set<String> times = new HashSet<>();
        for (long t = start - 1000; t <= System.currentTimeMillis() + 1000; t += 500)
            times.add(format.format(t));
        String shown = ((TextView) view).getText().toString();
        assertTrue(shown + " not in " + times, times.contains(shown));
    }
}
