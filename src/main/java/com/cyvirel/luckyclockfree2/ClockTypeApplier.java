/*
 * Keeps the selected clock type as a process-wide static index and turns it into resources.
 * setClockType stores an index only when it is below the count of clock_type_entries, and
 * getClockDrawable uses the stored index to pick an entry of the clock_drawable array.
 * selectLayout chooses between the widget layout and the initial screen layout and clears
 * needsRedraw. getGlowDrawable picks an icon from the current second and AM/PM, and
 * sendUpdateBroadcast fires the update action at ClockWidget.
 */
package com.cyvirel.luckyclockfree2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.Calendar;

public class ClockTypeApplier {

 /**
  * Shared by every caller in the process; it starts at 0 and changes only through setClockType.
  */
 private static int clockType;
 public static boolean needsRedraw=false;

 static int selectLayout(int fromWhichActivity)
 {	
	 
	 getClockType();
	 needsRedraw=false;

	 // Any value other than 2 yields the widget layout.
	 if (fromWhichActivity != 2)
		 return R.layout.clock_widget;
	 else  //// iniital.java only
		 return R.layout.initial;

}

static Drawable getClockDrawable(Context wc)
{ 

    if (wc == null) return null;

    try {
        final TypedArray drawableIds = wc.getResources().obtainTypedArray(R.array.clock_drawable);
        if (drawableIds != null) {
                // Resource ids are copied out first so the TypedArray can be recycled before the
                // drawable lookup.
                final int[] iconIds = new int[drawableIds.length()];
                final int count = iconIds.length;
                for (int i = 0; i < count; ++i) {
                         iconIds[i] = drawableIds.getResourceId(i, 0);
                }
                drawableIds.recycle();

                // An index past the end of the array throws, and the exception is caught below,
                // giving null.
                return ContextCompat.getDrawable(wc,iconIds[getClockType()]);

        }

    } catch (Exception e) {
        e.printStackTrace();
    }

    return null;

}

    /////////////////////////////////////
    ///////// Glow icon chosen by the current second and AM/PM.
    public static int getGlowDrawable() {
        int drawableId=0;
        java.util.Calendar cal = java.util.Calendar.getInstance();
        int seconds = cal.get(java.util.Calendar.SECOND);
        // Even seconds up to 20 step through icons: 0, 2 and 4 give the gemstone; 6, 8 and 10 the
        // clover; 12 and 14 the dollar; 16, 18 and 20 the snowflake. Odd seconds and every second
        // past 20 fall through to the AM/PM pair, so second 7 in the morning gives fire and second
        // 30 in the evening gives the moon.
        if (seconds <= 5 && seconds%2==0)
            drawableId=R.drawable.gemstone_1f48ea;

        else if (seconds <= 10 && seconds%2==0)
            drawableId=R.drawable.four_leaf_clover_1f340a;

        else if (seconds <= 15 && seconds%2==0)
            drawableId=R.drawable.dollar_sign_1f4b5;

        else if (seconds <= 20 && seconds%2==0)
            drawableId=R.drawable.snowflake_2744;

        else if (cal.get(java.util.Calendar.AM_PM)==java.util.Calendar.AM) {
            if(seconds%2==0)
                drawableId=R.drawable.sun_with_face_1f31ea;
            else
                drawableId=R.drawable.fire_1f525a;
        }else {
            if(seconds%2==0)
                drawableId=R.drawable.moon_1f31b;
            else
                drawableId=R.drawable.christmas_star_100;
        }

        return drawableId;
    }

    public static int getClockType() {

    return clockType;
 }

    static void sendUpdateBroadcast(Context context)
    {
        if (context == null) return;

        try {

            Intent intent = new Intent(context, ClockWidget.class);
            intent.setAction("com.cyvirel.luckyclockfree2.update_widget");

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and send()
            // delivers it at once rather than scheduling it.
            final PendingIntent pendingIntent = android.app.PendingIntent.getBroadcast(context,
                    0, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);

            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

  }


 public static synchronized void setClockType(Context context, int ctype) {

     String[] arrays = context.getResources().getStringArray(R.array.clock_type_entries);
     if (arrays == null || arrays.length == 0) return;

        // Values at or above the entry count are ignored, leaving the previous type in place.
        if (ctype >= arrays.length) {
                //// no entry for this clock type.
                return;
        }

        clockType = ctype;

 }

}
