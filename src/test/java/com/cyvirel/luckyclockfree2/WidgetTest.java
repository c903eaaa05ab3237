package com.cyvirel.luckyclockfree2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class WidgetTest extends AppTest {

    @Test
    public void placedWidgetShowsDialAndTimeAndOpensMainScreen() {
        long start = System.currentTimeMillis();
        View widget = placeWidget();

        ImageView clock = widget.findViewById(R.id.analogClock1);
        assertEquals(300, ((BitmapDrawable) clock.getDrawable()).getBitmap().getWidth());
        assertShowsNow("M/d HH:mm:ss E", start, widget.findViewById(R.id.tv_time1));

        clock.performClick();
        assertEquals(initial.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        new ClockWidget().onReceive(app, new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(ClockWidget.updateClock(app));
    }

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
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (before.equals(time.getText().toString()) && System.nanoTime() < deadline)
            Thread.sleep(100);
        assertNotEquals(before, time.getText().toString());

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        runLooper();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(WidgetService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        runLooper();
        assertFalse(WidgetService.isServiceRunning);
        assertTrue(shadowOf(service).isStoppedBySelf());
        boolean clockReceiverRegistered = false;
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver r = w.getBroadcastReceiver();
            clockReceiverRegistered |= r.getClass().getName().startsWith(ClockWidget.class.getName());
        }
        assertTrue(clockReceiverRegistered);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        runLooper();
        assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
