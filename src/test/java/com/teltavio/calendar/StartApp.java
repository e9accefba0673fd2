/*
 * Starts MainActivity the way Android does, with the calendar content provider registered, and
 * then follows each explicit activity launch in turn for up to five screens. After the looper
 * settles it saves a PNG of each screen. The loop ends early when a screen starts nothing or
 * starts an intent with no component.
 */
package com.teltavio.calendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CalendarContract;
import android.view.View;

import com.android.providers.calendar.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts MainActivity the way Android does, then each activity that it
 * starts in turn, and writes a screenshot of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Registers the calendar provider under its standard authority, so the app's calendar
        // queries resolve.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At most five screens, so launches that lead back to each other cannot loop for ever.
        for (int n = 1; activity != null && n <= 5; n++) {
            ShadowLooper.idleMainLooper();
            shoot(activity, n);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            // asSubclass throws if the component is not an Activity, which fails the run.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Built from the intent itself so the next screen receives its extras.
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
    }

    static void shoot(Activity activity, int n) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view with no size still gives a 1x1 bitmap, since createBitmap rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The step number leads the name, so the screenshots sort in launch order.
        try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
