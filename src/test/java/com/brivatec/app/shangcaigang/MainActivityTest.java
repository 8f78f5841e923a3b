/*
 * These tests start the app's screens under Robolectric against the stub server that
 * ServerTestBase runs. One test clicks through the three bottom tabs, checking after each click
 * which fragment shows. It then recreates the activity to check that the restored fragments are
 * reused. The other test starts every activity the package declares and checks that each one puts
 * a layout under the content frame.
 */
package com.brivatec.app.shangcaigang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.brivatec.app.shangcaigang.fragment.HomeFragment;
import com.brivatec.app.shangcaigang.fragment.MineFragment;
import com.brivatec.app.shangcaigang.fragment.MoreFragment;
import com.brivatec.app.shangcaigang.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTestBase {

    @Test
    public void startsOnHomeAndEachTabOpens() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // setup() drives the activity through resume, so the home tab has to be showing before any
        // click.
        assertTrue(visible(main, HomeFragment.class));
        main.findViewById(R.id.tab_mine).performClick();
        // Each wait checks both that the new tab shows and that the previous one is hidden, so a
        // switch that adds the new fragment without hiding the old one times out here.
        waitFor(() -> visible(main, MineFragment.class) && !visible(main, HomeFragment.class));
        main.findViewById(R.id.tab_more).performClick();
        waitFor(() -> visible(main, MoreFragment.class) && !visible(main, MineFragment.class));
        main.findViewById(R.id.tab_home).performClick();
        waitFor(() -> visible(main, HomeFragment.class) && !visible(main, MoreFragment.class));
        // recreated (e.g. rotated): the restored tabs are reused, not added again
        MainActivity again = controller.recreate().get();
        // Three fragments means one per tab; adding them again on restore would raise this count.
        assertEquals(3, again.getSupportFragmentManager().getFragments().size());
        assertTrue(visible(again, HomeFragment.class) && !visible(again, MineFragment.class));
    }

    @Test
    public void everyDeclaredActivityOpensWithItsLayout() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo[] activities = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        // Pins the number of activities in the package, so adding or removing one from the
        // manifest means changing this count.
        assertEquals(33, activities.length);
        for (ActivityInfo info : activities) {
            if (!info.name.startsWith(info.packageName)) continue; // UnionPay's stand-in has no layout
            Intent intent = new Intent().setComponent(new ComponentName(info.packageName, info.name));
            android.app.Activity activity = open(intent);
            // android.R.id.content is the frame that setContentView fills, so a frame with no
            // children means the activity set no layout.
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            assertNotNull(info.name, content);
            assertTrue(info.name, content.getChildCount() > 0);
        }
    }

    /**
     * A fragment counts only when it has the given type, is not hidden and already has a view, so
     * a fragment that is added but not yet created returns false.
     */
    static boolean visible(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            View view = f.getView();
            if (type.isInstance(f) && !f.isHidden() && view != null) return true;
        }
        return false;
    }
}
