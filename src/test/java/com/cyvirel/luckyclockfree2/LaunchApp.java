package com.cyvirel.luckyclockfree2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start: does the phone's part (enables and places one widget, opens the launcher activity),
 * lets the app run a few seconds, writes target/screens/main.png and widget.png and prints what
 * they show. Run with: mvn test -Dtest=LaunchApp (the default test run skips it by its name).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends AppTest {
    @Test
    public void launch() throws Exception {
        // The clock's animations never end: frames advance only with the looper's clock.
        ShadowChoreographer.setPaused(true);
        // Drawn before the main screen opens: that recycles the widget's bitmap, which the host
        // shares with the pushed views instead of copying it as a phone does.
        View widget = placeWidget();
        widget.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 400, 400);
        save(widget, "widget");

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View screen = main.getWindow().getDecorView();
        save(screen, "main");

        for (int id : new int[] {R.id.txt_date, R.id.txt_digitalClock, R.id.intro})
            System.out.println("main screen: " + ((TextView) main.findViewById(id)).getText());
        System.out.println("widget: " + ((TextView) widget.findViewById(R.id.tv_time1)).getText());
    }

    private static void save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/screens/" + name + ".png (" + view.getWidth() + "x" + view.getHeight() + ")");
    }
}
