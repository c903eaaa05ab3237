/*
 * Draws an analog clock view into an offscreen bitmap and pushes that bitmap, along with a
 * date/time text, to every placed instance of this home-screen widget. Static fields cache the
 * view, bitmap and canvas across calls, and releaseClockResources drops them so the next
 * updateClock rebuilds them. The lifecycle callbacks set widgetEnabled, redraw, and start
 * WidgetService if it is not running. A dynamically registered ClockReceiver hands each broadcast
 * off to that service, or unregisters itself once the service is running.
 */
package com.cyvirel.luckyclockfree2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import app.utils.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ClockWidget extends AppWidgetProvider{
	/**
	 * Gates both registerClockReceiver and updateClock; onEnabled sets it and onDisabled clears
	 * it.
	 */
	public static boolean widgetEnabled = false;
	/**
	 * View, bitmap and canvas form one set: the canvas draws into the bitmap, and the bitmap is
	 * sized from the view's dial, so they are created and released together.
	 */
	private static CustomAnalogClock_drop  clockView;
	private static Bitmap clockBitmap;
	private static Canvas clockCanvas;
	/**
	 * Gives month and day without padding, 24-hour time with seconds, then the default locale's
	 * short weekday; it is only used inside the synchronized updateClock.
	 */
	private static final SimpleDateFormat TimeFormat = new SimpleDateFormat("M/d HH:mm:ss E");
	/**
	 * Non-null means a receiver has been created for registration, so registerClockReceiver makes
	 * at most one at a time.
	 */
	private static ClockReceiver clockReceiver;
	/**
	 * While set, the receiver removes itself on its next broadcast and updateClock returns false;
	 * only onEnabled clears it here.
	 */
	public static boolean skipUpdates = false;

	/**
	 * Lives only while registered; each branch either returns early or falls through to hand off
	 * to WidgetService.
	 */
	private static class ClockReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(@NonNull Context context, Intent intent) {
			if(skipUpdates) {
				unregisterClockReceiver(context);	
				return;
			}

			if(intent != null && intent.getAction() != null) {
				// The widget is gone, so the cached bitmap is recycled and the receiver removed
				// before a garbage collection is requested.
				if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
					Log.d("FireClock", "Widget onReceive: action=ACTION_APPWIDGET_DISABLED.");

					releaseClockResources();
					unregisterClockReceiver(context);
					Log.d("FireClock", "201: call System.gc()");
					System.gc();
					return;
				}
				else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					Log.d("FireClock", "Widget onReceive: action=ACTION_SCREEN_ON.");
					// Once the service runs, this receiver is no longer needed for screen-on
					// events.
					if(WidgetService.isServiceRunning) {
						unregisterClockReceiver(context);
						return;
					}
				}
				else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					// Returns without unregistering, so the receiver stays registered for the next
					// screen-on.
					Log.d("FireClock", "Widget onReceive: bypass! action=ACTION_SCREEN_OFF.");					
					return;
				}
				else if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
						|| intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {
					// Drops the cached view, bitmap and canvas so the next updateClock rebuilds
					// them, then falls through to the service hand-off below.
					releaseClockResources();
				}
					
			}

			AppSettings.isScreenOn(context);
			
			// Time ticks, battery and other actions reach this point: a running service means the
			// receiver removes itself, otherwise the service is started with a tag naming this
			// class.
			if(WidgetService.isServiceRunning) {
				unregisterClockReceiver(context);
			}	
			else {
				WidgetService.startServiceSafely(context, ClockReceiver.class.getName()  + ": start_clock_service()...");	
			}
			
		}

	}	
	/***
	 * 
	 * @return false = no widget is being placed in launcher.
	 */
	public static boolean isWidgetPlaced(final Context context) {
		if(context == null)
			return false;
		
		AppWidgetManager appWidgetManger =  AppWidgetManager.getInstance(context);
		if(appWidgetManger == null) {
			Log.e("FireClock", "ClockWidget: bypass! appWidgetManger == null.");
			return false;
		}
		
		// Lists the ids of this provider's placed instances; a null or empty array means none are
		// placed.
		int [] ids = appWidgetManger.getAppWidgetIds(new ComponentName(context, ClockWidget.class));
		if(ids == null) {
			Log.d("FireClock", "bypass: No ClockWidget is placed.");
			return false;
		}
		else if(ids.length <= 0){
			Log.d("FireClock", "bypass: No ClockWidget is placed.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Recycles the bitmap before dropping the reference. Being synchronized with updateClock, it
	 * cannot recycle the bitmap while a draw is in progress.
	 */
	public static synchronized void releaseClockResources() {
		if(clockView != null) {
			clockView = null;
		}
		
		if(clockBitmap != null) {
			if(! clockBitmap.isRecycled())
				clockBitmap.recycle();
			clockBitmap =  null;
		}
		
		
		if(clockCanvas != null) {
			clockCanvas = null;
		}
	}
	
	/**
	 * Does nothing while the widget is disabled or when a receiver already exists; it registers on
	 * the application context rather than the caller's context.
	 */
	public static synchronized void registerClockReceiver(@NonNull final Context context) {	
		if(context == null)
			return;

		if(! widgetEnabled) {
			Log.d("FireClock", "bypass: register mIntentReceiver_in_widget due to widget is disabled.");
			return;
		}

		if(clockReceiver != null)
			return;

		clockReceiver = new ClockReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);	
		filter.addAction(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED);
		filter.addAction(AppWidgetManager.ACTION_APPWIDGET_DELETED);

		if(context.getApplicationContext() != null) 
			context.getApplicationContext().registerReceiver(clockReceiver, filter);	
	}

	/**
	 * An unregister failure is printed and ignored, and the field is cleared either way so a later
	 * register creates a fresh receiver.
	 */
	public static synchronized void unregisterClockReceiver(@NonNull Context context) {
		if(context == null)
			return;
		
		if(clockReceiver != null) {
			try{
				context.unregisterReceiver(clockReceiver);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		clockReceiver = null;		
	}

	@Override
	public void onAppWidgetOptionsChanged(@NonNull Context context, AppWidgetManager appWidgetManager, int appWidgetId,Bundle newOptions) {
		if(context == null)
			return;
	
		updateClock(context);
		
		if(! WidgetService.isServiceRunning)
			WidgetService.startServiceSafely(context, this.getClass().getName());
	}	

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}
	
	@Override
	public void onDisabled(@NonNull Context context) {
		super.onDisabled(context);
		
		widgetEnabled = false;	
		unregisterClockReceiver(context);	
	}

	@Override
	public void onEnabled(@NonNull Context context) {
		super.onEnabled(context);
		
		ClockWidget.widgetEnabled = true;
		skipUpdates = false;
		updateClock(context);
		
		if(! WidgetService.isServiceRunning)
			WidgetService.startServiceSafely(context, this.getClass().getName());
	}

	@Override
	public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
		super.onRestored(context, oldWidgetIds, newWidgetIds);
	}	

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		if(context == null)
			return;
		
		updateClock(context);

		if(! WidgetService.isServiceRunning)
			WidgetService.startServiceSafely(context, this.getClass().getName());
	}

	/**
	 * Builds the view only once and measures and lays it out at its exact dial size, so draw has
	 * real bounds. Returns true only when a new view was made.
	 */
	private static boolean createClockView(Context context) {
		if(context == null)
			return false;
		
		if(clockView == null) {			
			clockView = new CustomAnalogClock_drop(context);		
			clockView.measure(View.MeasureSpec.makeMeasureSpec(clockView.dialWidth, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(clockView.dialHeight, View.MeasureSpec.EXACTLY));
			clockView.layout(0, 0, clockView.dialWidth, clockView.dialHeight);

			return true;
		}
		else
			return false;
	}

	/**
	 * Returns false without drawing when the screen is off, when updates are skipped or disabled,
	 * or when no instance is placed.
	 */
	public static synchronized boolean updateClock(@NonNull Context context) {
		if(context == null)
			return false;
		
		// no redraw while the screen is off
		if(AppSettings.screenOff) {
			return false;
		}
				
		if(skipUpdates || widgetEnabled == false) {
			return false;
		}
		
		createClockView(context);
		if(clockView == null) {
			return false;
		}
		
		int layout_resource_id = ClockTypeApplier.selectLayout(1);
		
		try {		
			if(clockBitmap == null) {
				// ARGB_8888 uses 4 bytes per pixel, so a 300x300 dial takes 360,000 bytes, reused
				// across updates until released.
				clockBitmap = Bitmap.createBitmap(clockView.dialWidth, clockView.dialHeight, Bitmap.Config.ARGB_8888);
			}
			
				
			if(clockCanvas == null) {
				if(clockBitmap != null) {
					// The canvas wraps the bitmap, so drawing the view writes straight into the
					// bitmap's pixels.
					clockCanvas = new Canvas(clockBitmap);
				}
			}
			
			if(clockCanvas == null) {
				Log.e("FireClock", "bypass: canvas == null.");
				return false;
			}
			
			clockView.draw(clockCanvas);

			AppWidgetManager appWidgetManger = AppWidgetManager.getInstance(context);
			if(appWidgetManger == null) {
				Log.e("FireClock", "appWidgetManger == null.");
				return false;
			}
			
			int[] appWidgetIds = appWidgetManger.getAppWidgetIds(new ComponentName(context, ClockWidget.class));
			if(appWidgetIds == null)
				return false;
			else if (appWidgetIds.length <= 0)
				return false;
			
			Intent clockIntent = new Intent(context, initial.class);
			clockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each
			// update; tapping the clock opens initial.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clockIntent, PendingIntent.FLAG_UPDATE_CURRENT);		
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout_resource_id);
			remoteViews.setOnClickPendingIntent(R.id.analogClock1, pendingIntent);
			
			remoteViews.setImageViewBitmap(R.id.analogClock1, clockBitmap);
			remoteViews.setTextViewText(R.id.tv_time1, TimeFormat.format(new Date().getTime()));
			// One call updates every placed instance with the same views.
			appWidgetManger.updateAppWidget(appWidgetIds, remoteViews);

			return true;
		}
		catch(Exception e) {	
			// Falls back to a fixed drawable in place of the clock image and still returns true;
			// exceptions thrown in this block are not caught.
			e.printStackTrace();

			// fall back to a static image on the widget
			Intent clockIntent = new Intent(context, initial.class);
			clockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clockIntent, PendingIntent.FLAG_UPDATE_CURRENT);		

			RemoteViews	remoteViews = new RemoteViews(context.getPackageName(), layout_resource_id);
			remoteViews.setOnClickPendingIntent(R.id.analogClock1, pendingIntent);
			remoteViews.setImageViewResource(R.id.analogClock1, R.drawable.content_remove);		

			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, ClockWidget.class));
			mgr.updateAppWidget(appWidgetIds, remoteViews);

			return true;
		}
	}
}
