/*
 * Starts the main screen once under Robolectric and dumps what it shows. After setup the main
 * looper is drained, and the ListView is made to build its rows. Each row's item_name text is then
 * printed. Finally the window is measured, laid out and drawn at a fixed size into a bitmap that
 * is saved as a PNG.
 */
package com.melnozo.application;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnozo.application.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: registers the device's providers (the stand-in), launches MainActivity in Robolectric
 * as Android does, prints the rows of the backup list and writes the screen to target/screen.png. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.registerProviders();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs queued main-thread tasks, so that work the activity posts while starting is done
        // before the list is read.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Robolectric does not lay out the ListView by itself; this creates the row views that
        // getChildCount and getChildAt rely on.
        shadowOf(list).populateItems();
        System.out.println("Backup list:");
        for (int i = 0; i < list.getChildCount(); i++) {
            // Expects every row to contain an item_name TextView; a row without one throws a
            // NullPointerException here.
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.item_name);
            System.out.println("  " + name.getText());
        }
        View screen = activity.getWindow().getDecorView();
        // No real display sizes the window, so it is measured and laid out at exactly 480 by 800
        // pixels to match the bitmap.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // Quality 100 has no effect here, because PNG is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
