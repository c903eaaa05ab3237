/*
 * Runs the home-screen widget's one-second refresh. A Timer task calls ClockWidget.updateClock, a
 * dynamically registered receiver reacts to screen, time and widget broadcasts, and AlarmManager
 * alarms restart the service if ticking stops. The static isServiceRunning flag is set in
 * onStartCommand and cleared in stopTimerAndReceiver, and ClockWidget.widgetEnabled,
 * ClockWidget.skipUpdates and AppSettings.screenOff gate every path. Starts go through
 * startServiceSafely; on screen off, widget removal or paused updates everything is torn down, and
 * ClockWidget.registerClockReceiver becomes the way back in.
 */
package com.cyvirel.luckyclockfree2;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import app.utils.AppSettings;
import app.utils.NotificationHelper;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetService extends Service {

	private final IBinder binder = new WidgetBinder();

	private WidgetReceiver receiver=null;
	public static volatile boolean isServiceRunning=false;
	private Timer timer;
	private TimerTask timerTask;

	/**
	 * Counts consecutive first-launch alarm requests to lengthen the alarm delay; every ordinary
	 * request resets it.
	 */
	private int tickCount=0;

	@RequiresApi(api = Build.VERSION_CODES.O)
 private void startForegroundNotification() {
		// ID 101 identifies this notification; if the helper returns null, the service is not
		// moved to the foreground.
		Notification notification = NotificationHelper.showNotification(this, "","",false);
		if(notification!=null)
			startForeground(101, notification); // ID of the notification

  }

	/**
	  ***** startService() Safely
	  ***** return true, if the Service has been started.
	  */
 public static synchronized boolean startServiceSafely(@NonNull Context context,String calledBy) {
		// Each guard returns false without starting anything: no context, no placed widget,
		// updates paused by the in-app clock screen, a run already active, or the screen off.
		if(context == null) {
			return false;
		}
		
		if (! ClockWidget.widgetEnabled) { 
			return false;
		}
		
		if(ClockWidget.skipUpdates) {
			return false;
		}
		
		if(isServiceRunning) {
			return false;
		}

		if(AppSettings.screenOff) {
			return false;
		}
		
		try{
			Intent intent= new Intent(context,WidgetService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a background start goes through startForegroundService, which is
                // paired with the startForeground call in onCreate.
                ContextCompat.startForegroundService(context,intent);
            }else{
                context.startService(intent);
            }
			// True means the start request was issued, not that onStartCommand has run yet.
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
 }

	private class WidgetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			if (intent.getAction() == null ) {
					    return;
			}

			// The checks run in order. Paused updates, widget removal and screen off all stop the
			// timer and receiver, and screen off also hands over to ClockWidget's receiver so the
			// service can be started again later.
			if (ClockWidget.skipUpdates) {
				stopTimerAndReceiver();
    	  return;
			}
			
			if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED )) {
					stopTimerAndReceiver();
					return;
			}
			
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				stopTimerAndReceiver();
				ClockWidget.registerClockReceiver(WidgetService.this);
				return;

			}

			// Refreshes AppSettings' screen state before the restart decision.
			AppSettings.isScreenOn(context);
			    
			// 當Service被系統Kill後，
			// 再由此啟動。
			if(isServiceRunning==false)	
				startServiceSafely(getBaseContext(),WidgetReceiver.class.getName()+"-UpdateClockWidget");
			
			// Any other action, such as a time tick or a widget update, pushes the restart alarm
			// 10 seconds out and makes sure the one-second timer is running.
			scheduleAlarm(context,true,false);
			startTimer();
			
		}

	} 

 private class ClockTickTask extends TimerTask {

   @Override
   public void run() {
 			
			// Runs once a second on the Timer's background thread, not the main thread.
			if (getBaseContext() == null) return;  

   		if (ClockWidget.widgetEnabled == false) {
   			stopTimerAndReceiver();
   			 return;
   		}     		

   		if(ClockWidget.skipUpdates) {
   			stopTimerAndReceiver();
       	return;
   		}
			
			if(AppSettings.screenOff) {
				stopTimerAndReceiver();
				
			  // 螢幕 OFF時，
			  // 由系統的螢幕 ON廣播事件、重開Service。
    		ClockWidget.registerClockReceiver(getBaseContext());
    		
 		 		return;
			}		  		
     		
  		// Each tick that passes the checks redraws the widget through ClockWidget.updateClock.
  		ClockWidget.updateClock(getBaseContext());
 			  
  		if(isServiceRunning==false)
 			  startServiceSafely(getBaseContext(),"WidgetService-UpdateClockWidget");
           		
 			// At wall-clock seconds divisible by 10 the restart alarm is set 10 seconds ahead
 			// again. It reuses the same PendingIntent, so each set replaces the last one, and the
 			// alarm fires only if ticking stops.
 			if(System.currentTimeMillis()/1000 % 10 == 0)
 	  		scheduleAlarm(getBaseContext(),true,false);
			
     }
 }

 @Override
 public void onCreate() {
 	super.onCreate();

	// Going foreground at once on O and later meets the startForegroundService contract used by
	// startServiceSafely.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		startForegroundNotification();

 }
	  
 
	@Override
	public void onDestroy() {
		Log.d("FireClock", "116: Service onDestroy(): call System.gc()");
		System.gc();
		
		// When updates aren't paused and a widget is still placed, ClockWidget's receiver takes
		// over so the service can be started again.
		if (ClockWidget.skipUpdates == false) {
			if (ClockWidget.widgetEnabled)
				ClockWidget.registerClockReceiver(this);
    }

		super.onDestroy();
	}
 
	@Override
	public void onLowMemory() { 
	    super.onLowMemory();
	}


  @Override
 public int onStartCommand(Intent intent, int flags, int startId) {

		// The check and set of isServiceRunning happen together under this lock, so a second start
		// command returns early instead of registering another receiver and timer.
		synchronized (this){
    if(isServiceRunning) {
    	Log.d("FireClock", "112 onStartCommand(): bypass. isServiceRunning==true.");
      return Service.START_NOT_STICKY;
		}

	    isServiceRunning=true;
	    // Widget placement is read again on every start that gets past the guard.
	    ClockWidget.widgetEnabled = ClockWidget.isWidgetPlaced(this);
		}

			try {

			  // The receiver is registered once per run; stopTimerAndReceiver nulls it so the next
			  // start registers a fresh one.
			  if(receiver==null){
			  	receiver=new WidgetReceiver();
			  	
			    IntentFilter filter = new IntentFilter();
			 		filter.addAction(Intent.ACTION_SCREEN_OFF);
	    		filter.addAction(Intent.ACTION_SCREEN_ON);
		 		  
					filter.addAction(Intent.ACTION_TIME_TICK);
					
					filter.addAction(Intent.ACTION_BATTERY_CHANGED);
					filter.addAction(Intent.ACTION_TIME_CHANGED);
					filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
					
					filter.addAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					filter.addAction(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED );
					filter.addAction(AppWidgetManager.ACTION_APPWIDGET_DISABLED );
					filter.addAction(AppWidgetManager.ACTION_APPWIDGET_DELETED);
					filter.addAction("com.cyvirel.luckyclockfree2.update_widget");    // for ClockTypeApplier.sendUpdateBroadcast()
					
			    getBaseContext().registerReceiver(receiver,filter);
			    
				}

	} catch (Exception e) {
		e.printStackTrace();
		
		// On failure the field is cleared so a later start retries registration; the timer still
		// starts.
		receiver = null;
	}

	startTimer();
  return super.onStartCommand(intent, START_STICKY, startId); 
 }  
    
 private synchronized void stopTimerAndReceiver() {
		// Guarded by the running flag, so the several paths that call this tear down only once.
		if(! isServiceRunning)
				return;
			
		isServiceRunning=false;
		
    // The flag is cleared first, then the timer stops, the service stops and the receiver is
    // unregistered; the finally block nulls the receiver even if unregistering throws.
    cancelTimer();
    
    stopSelf();

		try {
					if (receiver!=null)
        		unregisterReceiver(receiver);
      
   } catch (Exception e) {
       e.printStackTrace();
     
   } finally { 
			receiver = null; 
    } 
		        
 }


  private synchronized void cancelTimer() {

		if (timer!=null) {
				timer.cancel();
				// A cancelled Timer or TimerTask cannot be scheduled again, so both are dropped
				// and startTimer builds new ones.
				timer = null;
		}
		
		if (timerTask!=null) {
    		timerTask.cancel();
    		timerTask = null;
		}

	}

	private void startTimer() {
			if (ClockWidget.widgetEnabled == false) {
				return;
			}

			if(ClockWidget.skipUpdates) {
				return;
			}

			if(AppSettings.screenOff) {
	    	// With the screen off no timer runs; instead an alarm with backoff restarts the
	    	// service.
	    	scheduleAlarm(getBaseContext(),true,true);
    		return;
			}		  		
			
			/////////////
			if (timer!=null)
					return;
			/////////////   			
   			
			if (timer == null)
   				timer = new Timer();

			if (timerTask == null)
      		timerTask = new ClockTickTask();
			
   			if (timer != null) {
   					if (timerTask != null) {
   						// The first tick runs immediately, then every 1000 ms at a fixed rate.
   						timer.scheduleAtFixedRate(timerTask, 0, 1000);
   					}
   			}
   		}

	
	///// 以 Alarm方式，啟動 Service。
    
   public void scheduleAlarm(Context context,boolean enabled,boolean bLaunchFirstTime)
  {
		if (ClockWidget.widgetEnabled == false) {
			stopTimerAndReceiver();
			return;
		}

		if(ClockWidget.skipUpdates) {
   		stopTimerAndReceiver();
   	  return;
		}

   // Ordinary requests reset the backoff. First-launch requests count up and wrap from 1000 back
   // to 6, so the count stays in the long-delay range without growing.
   if(! bLaunchFirstTime)
		 tickCount=0;
   else {
	   ++tickCount;
	   if (tickCount >= 1000)
      	tickCount=6;
		}
   
     if(enabled)
     {
 					int lasting;
          // The delay is 10 s for ordinary requests. For first-launch requests it is 60 s while
          // tickCount is 1 to 5 and 600 s from 6 on; with the screen staying off, startTimer's
          // first five calls schedule 60 s ahead and the sixth 600 s ahead.
          if (!bLaunchFirstTime)
              lasting=10;
          else if (tickCount <= 5)
              lasting=60;
             else
              lasting=600;
         Calendar time =Calendar.getInstance();
         
         time.add(Calendar.SECOND, lasting);  
         
         AlarmManager am=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
         if(am != null) {
              
             Intent intent=new Intent(context, WidgetService.class);
                
             // The same request code and intent are used each time, so each set replaces the
             // pending alarm instead of adding another.
             PendingIntent pi=PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
             
              // RTC alarms don't wake the device; they are delivered once it is next awake.
              am.set(AlarmManager.RTC, time.getTimeInMillis(), pi);
								 
          }
      }	
		   				
   }     
  
  @Override
	public IBinder onBind(Intent intent) {

  	// The binder carries no methods, so binding only returns a handle.
  	return binder;

 	}  
	
  public class WidgetBinder extends Binder {
 	}


  @Override
  public void onTaskRemoved(Intent rootIntent) {
		if (ClockWidget.skipUpdates == false) {
			if (ClockWidget.widgetEnabled) {
				// When the app's task is removed, ClockWidget's receiver and a 10 s alarm are set
				// up so the widget keeps a way to restart the service.
				ClockWidget.registerClockReceiver(this);
				scheduleAlarm(this,true,false);
			}
		}
		
		super.onTaskRemoved(rootIntent);
	}

  @Override
  public void onTrimMemory(int level) {
		// Under memory pressure a 10 s alarm is set so the service can be started again if the
		// process is reclaimed.
		scheduleAlarm(this,true,false);
		super.onTrimMemory(level);
	}
	
	
	
}
