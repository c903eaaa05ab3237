/*
 * Shows the in-app clock screen and pauses the home-screen widget while it is visible. onCreate
 * and onStart set ClockWidget.skipUpdates, which WidgetService checks to stop its timer, and
 * onCreate unregisters the widget's clock receiver. onStart then reloads AppSettings, builds the
 * layout, shows the banner and the lucky message, and starts a Handler loop that redraws the
 * digital clock every 250 ms. onStop reverses this: it clears skipUpdates, releases clock
 * resources, restarts the widget service and ends the loop. Tapping the analog clock opens the
 * color checker or an alarm app.
 */
package com.cyvirel.luckyclockfree2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.ads.AdBanner;
import app.ads.BatteryOptimizationHelper;
import app.utils.AppHelper;
import app.utils.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class initial extends AppCompatActivity {

    private TextView dateView;
    private TextView digitalClockView;
    private CustomAnalogClock_drop analogClock;
    private String timeText;
    private Handler handler;
    private ClockRefresher clockRefresher=new ClockRefresher();
    /**
     * The pattern gives 24-hour time, then the AM/PM marker and, after a comma, the time zone. The
     * instance is shared, and it is used only from main-thread code here.
     */
    private static final SimpleDateFormat TIME_FORMAT =
                          new SimpleDateFormat("HH:mm:ss a,z", Locale.getDefault());

   private static String formatDate(boolean withWeek) {
        SimpleDateFormat dFormat = new SimpleDateFormat("yyyy/MM/dd(EEE)",Locale.getDefault());
        String s1 = dFormat.format(new Date());

        // Appends the week-of-year number after the date and weekday; week 7 adds a space and then
        // w7.
        if (withWeek) {
            dFormat = new SimpleDateFormat("w",Locale.getDefault());
            String s2 = dFormat.format(new Date());

            return s1 + " w" + s2;
        }

        return s1;

    }

    //// View Event Listener.
    private void openSettings() {

        openSettingsActivity();
    }

    private void updateDateView() {
        dateView= findViewById(R.id.txt_date);

        if (dateView!=null)
              dateView.setText(formatDate(AppSettings.applyWeek));
    }

    private void resetWidgetState() {
            synchronized (this) {
              ClockWidget.skipUpdates= false;
            }                          //// 再回復桌面Clock Widget的更新
            ClockWidget.releaseClockResources();
           // skipUpdates must already be false here, because startServiceSafely refuses to start
           // while updates are paused.
           if (WidgetService.isServiceRunning == false)
                    WidgetService.startServiceSafely(this, getClass().getName());


    }


    private void openSettingsActivity() {

        startActivity(new Intent().setClass( this, SettingActivity.class));
        // This activity finishes, and SettingActivity starts a new instance when the user goes
        // back.
        finish();
    }

    private void setupClockView() {

     // Passing 2 selects the initial layout and clears ClockTypeApplier.needsRedraw.
     setContentView(ClockTypeApplier.selectLayout(2));

      analogClock=findViewById(R.id.analogClock_init);
      if (analogClock!=null) {
          analogClock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A tap with clock type 5 opens the color checker; every other type opens
                        // an alarm app.
                        if(ClockTypeApplier.getClockType()==5) {
                            openColorChecker();
                        } else {
                            if (view != null)
                                openAlarmApp(view.getContext());
                        }
                    }
          });
    }

      updateDateView();

      updateDigitalClock();

  }

  private void updateDigitalClock() {

             // Draws only while this screen has widget updates paused; once onStop clears the
             // flag, the refresher stops drawing too.
             if (! ClockWidget.skipUpdates)
                 return;

              timeText = TIME_FORMAT.format(Calendar.getInstance().getTime());
              digitalClockView= findViewById(R.id.txt_digitalClock);

              if (digitalClockView != null) {
                  digitalClockView.setText(timeText);

              }

      }

  protected void openColorChecker() {

        startActivityForResult(new Intent().setClass( this, colorchecker24.class),0);

    }
    
	protected void openAlarmApp(Context context)
	{
      if (context == null)
          return;

    		try {
		    	Intent intent = null;

		    	boolean hasFound=false;

		    	// Before KitKat a fixed list of clock app components is probed in order, and the
		    	// first one PackageManager knows is launched in a new task.
		    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
				    	final String[][] activities = {
				    			////////////////////////////////
				    			{"Standar Alarm Clock",
				    				"com.android.deskclock",
				    				"com.android.deskclock.AlarmClock"},
		    
				    			{"Standar Alarm Clock2",
				    				"com.google.android.deskclock", 
				    				"com.android.deskclock.AlarmClock"},
		    
				    			{"Froyo Nexus Alarm Clock", 
				    				"com.google.android.deskclock", 
				    				"com.android.deskclock.DeskClock"},
		    
				    			{"HTC Alarm Clock", 
				    				"com.htc.android.worldclock", 
				    				"com.htc.android.worldclock.WorldClockTabControl"},
		    
				    			{"Moto Blur Alarm Clock",
				    				"com.motorola.blur.alarmclock", 
				    				"com.motorola.blur.alarmclock.AlarmClock"},
	                    		
				    			{"Samsung Galaxy Clock", 
				    				"com.sec.android.app.clockpackage", 
				    				"com.sec.android.app.clockpackage.ClockPackage"}
		    
				    	}; 
		    
		                final PackageManager packageManager = context.getPackageManager();
		                if (packageManager == null) return;
		                
		    				intent = (new Intent(Intent.ACTION_MAIN)).addCategory(Intent.CATEGORY_LAUNCHER);
		    	            for (String[] i : activities) {                    
		    	                final String title = i[0];
		    	                final String packageName = i[1];
		    	                final String className = i[2];
		    	
		    		            try {
		    			        	//// if this app hasn't installed , will be an exception.
		    			        	ComponentName cn = new ComponentName(packageName, className);
		    			            // Throws NameNotFoundException when the component isn't
		    			            // installed, which moves the loop on to the next entry.
		    			            packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
		    			            intent.setComponent(cn);
		    			            hasFound=true;
		    			            break;
		    		                
		    		            } catch (PackageManager.NameNotFoundException e) {
		    
		    						continue;
		    		            }
		    	            }

		    				if (hasFound) {
		    					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	 	        	startActivity(intent);
		    				    return;
		    	            }
                    }

            // With no match, or on KitKat and later, this falls back to the generic set-alarm
            // action before KitKat and the show-alarms action afterwards; if no app handles it,
            // the exception is printed.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                 intent = new android.content.Intent(android.provider.AlarmClock.ACTION_SET_ALARM);


            } else
                 intent = new android.content.Intent("android.intent.action.SHOW_ALARMS");

			startActivity(intent);

    		} catch (Exception e) {
            e.printStackTrace();
    			
    	
    		}
    	
    }    
	        
    @Override
	public void onBackPressed()
    {
    	super.onBackPressed();

    	finish();

    } 


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      
  }
    
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  	
    if (getWindow() != null)
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    if (getSupportActionBar() != null)
		    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    ClockWidget.skipUpdates= true; //// 暫停桌面Clock Widget的更新

    // Placement is refreshed here because the battery check below and the later service restart
    // both depend on it.
    ClockWidget.widgetEnabled= ClockWidget.isWidgetPlaced(this);
    // The OR-assignment keeps a flag that is already true, even when the saved preference is
    // false.
    AppSettings.whiteDialogShown |= PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("preference_name_show_white_dialog", false); //// saved by "Go to settings" in an earlier run

    // The battery-optimization check runs only on Marshmallow and later, and only when a widget is
    // placed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ClockWidget.widgetEnabled)
        BatteryOptimizationHelper.checkBatteryOptimization(this);

    // The widget's clock receiver is removed while this screen is open; resetWidgetState restarts
    // the service when the screen stops.
    ClockWidget.unregisterClockReceiver(this);
	
  }
     
  @Override
   public boolean onCreateOptionsMenu(Menu menu) {

	      // Inflate the menu; this adds items to the action bar if it is present.
	      getMenuInflater().inflate(R.menu.main, menu);

	      return super.onCreateOptionsMenu(menu);
 }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
      
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      
      case R.id.action_exit:
      // Exit and Up both just finish this activity.
      case android.R.id.home: 
          finish();
            break;
      
      case R.id.action_about:
          AppHelper.showAboutDialog(this);
          break;

          case R.id.action_goto_alarm:
              openAlarmApp(this);
              break;

		
    	case R.id.action_moreapp:
              AppHelper.showGoToStoreDialog(this);
    		break;

    	case R.id.action_goto_setting:
    		openSettings();
    		break;
    		
    	default:
    		break;

    }
    
    return super.onOptionsItemSelected(item);
  }


  @Override
  protected void onPause() {
    super.onPause();
  }  
  
  @Override
  protected void onRestart() {
    super.onRestart();
      // A restarted instance is rebuilt entirely, so onCreate pauses widget updates again before
      // onStart runs.
      recreate();
  }

  @Override
  protected void onStart() {
    super.onStart();

      if (handler == null)
          handler = new Handler();

    ///// 再一次的即時讀取 應用程式的參數
      AppSettings.loadPreferences(this);

      ClockWidget.releaseClockResources();

      // Settings are loaded first because the date line reads AppSettings.applyWeek.
      setupClockView();

      AdBanner.showBannerAd(this,findViewById(R.id.ad_view_container),false);

      // Set again here because onStop clears it, and both updateDigitalClock and the refresher
      // draw only while it is true.
      synchronized(this) {
          ClockWidget.skipUpdates= true; //// 暫停桌面Clock Widget的更新
      }

      String luckyString= AppSettings.luckyString;

      //// 顯示自訂的Message。
      TextView introView = findViewById(R.id.intro);
                if(introView !=null)
                {
                    introView.setText(luckyString);
                    introView.setSelected(true);
                }

      updateDigitalClock();

      if (handler != null){
          if (clockRefresher == null)
              clockRefresher = new ClockRefresher();
          // Clearing all callbacks first means only one refresher loop runs at a time.
          handler.removeCallbacksAndMessages(null);
          handler.post(clockRefresher);
      }

  }

   @Override
   protected void onStop() {
    super.onStop();

      // Widget updates resume and the service restarts before the refresher is torn down.
      resetWidgetState();
      
      if (handler != null){
          handler.removeCallbacks(clockRefresher,null);
          // Nulling the handler also stops a refresher that is already running, because it reposts
          // only through a non-null handler.
          handler = null;
      }

      Log.d("FireClock", "300: call System.gc()");
      System.gc();

   }


    /**
     * Refreshes the digital clock four times a second while widget updates are paused, posting
     * itself again after each run.
     */
    private class ClockRefresher implements Runnable {
        @Override
        public void run() {

            if (! ClockWidget.skipUpdates)
                return;

            updateDigitalClock();
            if (handler != null)
		    	handler.postDelayed(this, 250);   //// handler interval 250
	
		}
	
 }


}
