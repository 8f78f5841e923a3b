/*
 * Starts the app's main screen against the in-process test server and shows what the home screen
 * loaded. The test waits until the banner pager and the recommended list have adapters. It prints
 * the area name, the banner and list counts and each list title. After letting pictures settle, it
 * draws the window's decor view into a bitmap and writes it as a PNG. Native graphics mode makes
 * the drawing produce real pixels.
 */
package com.brivatec.app.shangcaigang;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivatec.app.shangcaigang.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command (see README): the replacement server in-process, then the app from its manifest
 * (MyApplication, MainActivity) under Robolectric; prints what the home screen shows and saves
 * a screenshot to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ServerTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("server: " + server.url());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager banner = (ViewPager) main.findViewById(R.id.vp_pager);
        ListView list = (ListView) main.findViewById(R.id.nslv_list);
        // Both adapters are set only after the server's replies arrive, so the counts below are
        // read after that.
        waitFor(() -> banner.getAdapter() != null && list.getAdapter() != null);
        System.out.println("area: " + ((TextView) main.findViewById(R.id.tv_currentArea)).getText());
        System.out.println("banners: " + banner.getAdapter().getCount());
        System.out.println("recommended: " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each list item is the post's JSON object from the server, and its "title" is
            // printed.
            System.out.println("  - " + ((JSONObject) list.getAdapter().getItem(i)).getString("title"));
        }
        for (int i = 0; i < 20; i++) { // let the pictures arrive and be laid out
            // Each round advances the main looper by 50 ms and sleeps 50 ms of real time, so 20
            // rounds give about one second of each for image replies to arrive and be drawn.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the view must already have been laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/home.png");
    }
}
