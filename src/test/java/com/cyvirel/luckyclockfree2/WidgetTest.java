/*
 * Tests the home-screen widget: ClockWidget's placed views, the drawing of CustomAnalogClock_drop,
 * and WidgetService, which keeps the time moving. Each test places or enables the widget first and
 * then acts as the system would, sending enable and disable broadcasts, building the service, and
 * sending time and screen broadcasts. The tests check views, scheduled alarms, notifications and
 * registered receivers. AppTest resets the shared static flags between tests.
 */
package com.cyvirel.luckyclockfree2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

public class WidgetTest extends AppTest {

    /**
     * The placed widget shows a 300-pixel dial and the current time in "M/d HH:mm:ss E" format,
     * and tapping the dial opens the main screen. Once the widget is disabled, updateClock returns
     * false.
     */
    @Test
    public void placedWidgetShowsDialAndTimeAndOpensMainScreen() {
        long start = System.currentTimeMillis();
        // As on a phone, each full update replaces the widget's views.
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
        View widget = placeWidget();

        ImageView clock = widget.findViewById(R.id.analogClock1);
        assertEquals(300, ((BitmapDrawable) clock.getDrawable()).getBitmap().getWidth());
        assertShowsNow("M/d HH:mm:ss E", start, widget.findViewById(R.id.tv_time1));

        clock.performClick();
        assertEquals(initial.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        new ClockWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(ClockWidget.updateClock(app));
    }

    /**
     * The Canvas subclass records each drawBitmap call instead of drawing it: the bitmap size, the
     * destination size and the destination centre. The expected list shows the dial and then three
     * hands, each drawn unscaled and centred on the dial.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dialAndHandsAreDrawnAtTheirOwnSizeAroundTheCentre() {
        ClockWidget.widgetEnabled = true;
        CustomAnalogClock_drop clock = new CustomAnalogClock_drop(app);
        // Laying the clock out at the dial's own size puts its centre at half the dial size,
        // 150,150 for a 300 by 300 dial.
        clock.layout(0, 0, clock.dialWidth, clock.dialHeight);
        List<String> drawn = new ArrayList<>();
        clock.draw(new Canvas(Bitmap.createBitmap(clock.dialWidth, clock.dialHeight, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn.add(bitmap.getWidth() + "x" + bitmap.getHeight() + " " + dst.width() + "x" + dst.height() + " at " + dst.centerX() + "," + dst.centerY());
            }
        });
        // The dial comes first at 300x300, followed by the three hands at 16x200, 10x200 and
        // 6x260, all centred at 150,150.
        assertEquals(Arrays.asList("300x300 300x300 at 150,150", "16x200 16x200 at 150,150", "10x200 10x200 at 150,150", "6x260 6x260 at 150,150"), drawn);
    }

    /**
     * Placing the widget starts WidgetService. The service goes to the foreground with
     * notification 1 and updates the time, and a minute tick schedules an alarm back to it. On
     * screen-off it stops itself but leaves a ClockWidget receiver registered, and on screen-on
     * the service starts again.
     */
    @Test
    public void serviceTicksTheWidgetAndSleepsWithTheScreen() throws Exception {
        TextView time = placeWidget().findViewById(R.id.tv_time1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WidgetService.class.getName(), started.getComponent().getClassName());

        ServiceController<WidgetService> controller = Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1);
        WidgetService service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));

        String before = time.getText().toString();
        // The loop polls real time for up to 20 seconds, with the deadline in nanoseconds. The
        // text has to change without the test idling the main looper.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (before.equals(time.getText().toString()) && System.nanoTime() < deadline)
            Thread.sleep(100);
        assertNotEquals(before, time.getText().toString());

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        runLooper();
        // The alarm's saved intent must target WidgetService, so the service can be brought back
        // later.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(WidgetService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        runLooper();
        assertFalse(WidgetService.isServiceRunning);
        assertTrue(shadowOf(service).isStoppedBySelf());
        boolean clockReceiverRegistered = false;
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver r = w.getBroadcastReceiver();
            // Matching by prefix also counts nested or anonymous classes of ClockWidget, such as
            // ClockWidget$1.
            clockReceiverRegistered |= r.getClass().getName().startsWith(ClockWidget.class.getName());
        }
        assertTrue(clockReceiverRegistered);

        // Screen-on starts the service again, through the receiver that stayed registered.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        runLooper();
        assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
