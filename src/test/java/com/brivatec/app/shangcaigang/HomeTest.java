/*
 * Robolectric tests drive the app's main screen, house list and row adapters against a local stub
 * HTTP server whose base address the app reads from the "shangcaigang.server" system property.
 * Tests that point that property elsewhere put server.url() back in a finally block so later tests
 * reach the normal server. Counters hooked into the Volley request queue through
 * addRequestEventListener match requests by URL substring. Tests wait on those counters until a
 * request is queued or finished before asserting. Helpers seed posts through post(), build a ready
 * home screen, and read recommendation titles as the rows render them.
 */
package com.brivatec.app.shangcaigang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.brivatec.app.shangcaigang.adapter.AddPicsAdapter;
import com.brivatec.app.shangcaigang.adapter.CollectAdapter;
import com.brivatec.app.shangcaigang.fragment.HomeFragment;
import com.brivatec.app.shangcaigang.fragment.MoreFragment;
import com.brivatec.app.shangcaigang.ui.ConvenientListActivity;
import com.brivatec.app.shangcaigang.ui.DebitInfoActivity;
import com.brivatec.app.shangcaigang.ui.DebitListActivity;
import com.brivatec.app.shangcaigang.ui.DiscountInfoActivity;
import com.brivatec.app.shangcaigang.ui.DiscountListActivity;
import com.brivatec.app.shangcaigang.ui.HouseInfoActivity;
import com.brivatec.app.shangcaigang.ui.HouseListActivity;
import com.brivatec.app.shangcaigang.ui.JobInfoActivity;
import com.brivatec.app.shangcaigang.ui.JobListActivity;
import com.brivatec.app.shangcaigang.ui.MainActivity;
import com.brivatec.app.shangcaigang.ui.QpayActivity;
import com.brivatec.app.shangcaigang.ui.SecondaryMarketGoodsInfoActivity;
import com.brivatec.app.shangcaigang.ui.SecondaryMarketGoodsListActivity;
import com.brivatec.app.shangcaigang.ui.SolicitListActivity;
import com.brivatec.app.shangcaigang.ui.WebIndex;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ServerTestBase {

    @Test
    public void sameVersionOnServerShowsNoUpdateDialog() throws Exception {
        // The counter is registered before the activity is built, so the version check's finish
        // event cannot be missed.
        AtomicInteger checked = finished("getappinfo");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> checked.get() == 1);
        // With no dialog and no toast, an equal version finishes without any visible effect.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingMainCancelsItsVersionCheck() throws Exception {
        List<com.android.volley.Request<?>> checks = new ArrayList<>();
        // Keeps the queued request object itself, so its cancel flag can still be read after the
        // activity is gone.
        queue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("getappinfo")) checks.add(request);
        });
        try (ServerSocket silent = new ServerSocket(0)) { // never answers: the check is still pending
            System.setProperty("shangcaigang.server", "http://127.0.0.1:" + silent.getLocalPort());
            // The whole lifecycle runs in one chain while the version check is still waiting, so
            // destroy happens before any reply.
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            assertTrue(checks.get(0).isCanceled()); // else its late reply shows a dialog on the closed screen
        } finally {
            // Restored even if the assertion fails, so later tests reach the normal stub server.
            System.setProperty("shangcaigang.server", server.url());
        }
    }

    @Test
    public void higherVersionOnServerShowsUpdateDialog() throws Exception {
        // Writes a copy of the stub seed whose version line is raised from 1 to 2, so the server
        // reports a newer version than the app.
        File seed = File.createTempFile("seed", ".txt");
        String text = new String(Files.readAllBytes(Paths.get("stubs/server/stubserver/seed.txt")), StandardCharsets.UTF_8);
        Files.write(seed.toPath(), text.replace("\nversion|1", "\nversion|2").getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.seed", seed.getPath());
        StubServer newer = StubServer.start(0);
        // The seed property is cleared right after start, so other stub servers start from the
        // default seed.
        System.clearProperty("stubserver.seed");
        System.setProperty("shangcaigang.server", newer.url());
        try {
            AtomicInteger checked = finished("getappinfo");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> checked.get() == 1);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("有新版本,请即时更新", shadowOf(dialog).getMessage().toString());
            // Accepting the dialog starts the update service. Waiting is needed because the
            // service starts only after the click is handled.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> shadowOf(main).peekNextStartedService() != null);
            Intent update = shadowOf(main).getNextStartedService();
            assertEquals("service.updateversionservice", update.getAction());
            // The download address is built from the server's base URL, so it follows the
            // redirected server.
            assertEquals(newer.url() + "/download/shangcaigang.apk", update.getStringExtra("url"));
        } finally {
            System.setProperty("shangcaigang.server", server.url());
            newer.stop();
            seed.delete();
        }
    }

    @Test
    public void homeShowsServerBannersAndRecommendationsOfCurrentArea() throws Exception {
        // Two posts are seeded in areas 28 and 5. The home screen, showing 上蔡县, must list only the
        // area-28 one.
        int uid = loginAs("13900000001");
        addPost(uid, 1, 28, "县城闲置手机");
        addPost(uid, 2, 5, "黄埠镇招工");
        MainActivity main = home();
        assertEquals("上蔡县", ((TextView) main.findViewById(R.id.tv_currentArea)).getText().toString());
        ViewPager banner = (ViewPager) main.findViewById(R.id.vp_pager);
        // One banner page per entry of the server's ad_list.
        assertEquals(post("/API/GetADList.ashx").getJSONArray("ad_list").length(), banner.getAdapter().getCount());
        int shown = banner.getCurrentItem();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS); // the banner turns every 2 s
        // The modulo covers the wrap: with 3 ads shown at item 2, the next item is (2 + 1) % 3 =
        // 0.
        assertEquals((shown + 1) % banner.getAdapter().getCount(), banner.getCurrentItem());
        List<String> titles = titles(main);
        assertTrue(titles.contains("县城闲置手机"));
        assertFalse(titles.contains("黄埠镇招工"));
    }

    @Test
    public void choosingAnAreaStoresItAndReloadsItsRecommendations() throws Exception {
        int uid = loginAs("13900000002");
        addPost(uid, 3, 28, "县城商家优惠");
        addPost(uid, 4, 5, "黄埠镇房屋出租");
        MainActivity main = home();
        // The area popup exists only after the fragment has built it, so the test waits before
        // reading it.
        waitFor(() -> homeFragment(main).getHomePW() != null);
        PopupWindow popup = homeFragment(main).getHomePW();
        main.findViewById(R.id.tv_currentArea).performClick();
        assertTrue(popup.isShowing());
        ListView areas = (ListView) popup.getContentView().findViewById(R.id.lv_lists);
        // Scans the adapter for area id 5 rather than assuming its position in the list.
        int pos = 0;
        while (((JSONObject) areas.getAdapter().getItem(pos)).getInt("id") != 5) pos++;
        // performItemClick needs a row view, so a fresh one is taken from the adapter.
        areas.performItemClick(areas.getAdapter().getView(pos, null, areas), pos, pos);

        assertEquals("黄埠镇", ((TextView) main.findViewById(R.id.tv_currentArea)).getText().toString());
        SharedPreferences sp = main.getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // The choice is stored in the "sp_config" preferences under area_id and area_name.
        assertEquals(5, sp.getInt("area_id", 0));
        assertEquals("黄埠镇", sp.getString("area_name", ""));
        // The reload is asynchronous, so the test waits for the new area's post to appear and the
        // old area's post to leave.
        waitFor(() -> titles(main).contains("黄埠镇房屋出租") && !titles(main).contains("县城商家优惠"));
    }

    @Test
    public void bannerTapOpensItsWebPage() throws Exception {
        MainActivity main = home();
        ViewPager banner = (ViewPager) main.findViewById(R.id.vp_pager);
        waitFor(() -> banner.getChildCount() > 0);
        JSONArray ads = post("/API/GetADList.ashx").getJSONArray("ad_list");
        // Reads NetworkImageView's private mUrl field to learn which ad image each page shows,
        // because page order need not match ad order.
        Field shown = NetworkImageView.class.getDeclaredField("mUrl");
        shown.setAccessible(true);
        for (int c = 0; c < banner.getChildCount(); c++) {
            NetworkImageView page = (NetworkImageView) banner.getChildAt(c);
            String url = null;
            for (int i = 0; i < ads.length(); i++) {
                // Matches by suffix because the ad entry may hold only a path. If nothing matches,
                // url stays null and the intent must carry no url.
                if (((String) shown.get(page)).endsWith(ads.getJSONObject(i).getString("image"))) url = ads.getJSONObject(i).getString("url");
            }
            page.performClick();
            // getNextStartedActivity consumes started intents one at a time, so each tap is
            // checked against its own intent.
            Intent web = shadowOf(main).getNextStartedActivity();
            assertEquals(WebIndex.class.getName(), web.getComponent().getClassName());
            assertEquals(url, web.getStringExtra("url"));
        }
    }

    @Test
    public void recommendationTapOpensDetailScreenOfItsType() throws Exception {
        int uid = loginAs("13900000003");
        Class<?>[] screens = {SecondaryMarketGoodsInfoActivity.class, JobInfoActivity.class,
                DiscountInfoActivity.class, HouseInfoActivity.class, DebitInfoActivity.class};
        // Slot 0 stays unused so ids can be indexed by type 1 to 5. All five posts go to area 7.
        int[] ids = new int[6];
        for (int type = 1; type <= 5; type++) ids[type] = addPost(uid, type, 7, "洙湖镇信息" + type);
        // The area is stored before the activity starts, so the first load asks for area 7.
        RuntimeEnvironment.getApplication().getSharedPreferences("sp_config", Context.MODE_PRIVATE).edit()
                .putInt("area_id", 7).putString("area_name", "洙湖镇").commit();
        MainActivity main = home();
        ListView list = (ListView) main.findViewById(R.id.nslv_list);
        // Exactly five rows means area 7 holds only the posts seeded here.
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            JSONObject row = (JSONObject) list.getAdapter().getItem(i);
            int type = row.getInt("action_type");
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent detail = shadowOf(main).getNextStartedActivity();
            // Rows may come in any order, so the expected screen is looked up from the row's type:
            // action_type 3 maps to screens[2], DiscountInfoActivity.
            assertEquals(screens[type - 1].getName(), detail.getComponent().getClassName());
            assertEquals(ids[type], detail.getIntExtra("id", -1));
        }
    }

    @Test
    public void columnTileTapIsCountedAndOpensItsScreen() throws Exception {
        int uid = loginAs("13900000004");
        // tiles and screens are parallel arrays, and tile t reports column type t + 1.
        int[] tiles = {R.id.ll_secondaryMarket, R.id.ll_shop, R.id.ll_job, R.id.ll_pay, R.id.ll_house,
                R.id.ll_money, R.id.ll_convenient, R.id.ll_solicitor};
        Class<?>[] screens = {SecondaryMarketGoodsListActivity.class, DiscountListActivity.class, JobListActivity.class,
                QpayActivity.class, HouseListActivity.class, DebitListActivity.class, ConvenientListActivity.class,
                SolicitListActivity.class};
        MainActivity main = home();
        // Registered after home() so only tile-triggered visit reports are counted.
        AtomicInteger visits = finished("AddVisitStatistics");
        for (int t = 0; t < 8; t++) {
            // visitCount reports a visit itself. Before 4, the tap makes 5 and the second read
            // returns 6, hence before + 2.
            int before = visitCount(t + 1, uid);
            main.findViewById(tiles[t]).performClick();
            assertEquals(screens[t].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            int done = t + 1;
            // done is copied into a final local because the lambda cannot capture the changing t.
            waitFor(() -> visits.get() == done);
            assertEquals(before + 2, visitCount(t + 1, uid));
        }
    }

    @Test
    public void refusedRecommendationsShowTheServerMessage() throws Exception {
        // Area 999 is unknown to the server, and its refusal text must surface as a toast.
        RuntimeEnvironment.getApplication().getSharedPreferences("sp_config", Context.MODE_PRIVATE).edit()
                .putInt("area_id", 999).putString("area_name", "旧区域").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> "该区域不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void leavingAScreenBeforeItsRepliesLandIsQuiet() throws Exception {
        // "/API/Get" matches every Get endpoint, and the home screen issues three of them per
        // launch.
        AtomicInteger home = finished("/API/Get"), version = finished("getappinfo");
        // The activity is destroyed at once; waiting for all replies checks that late replies land
        // without failing.
        Robolectric.buildActivity(MainActivity.class).create().start().resume().pause().stop().destroy();
        waitFor(() -> home.get() == 3 && version.get() == 1); // ads, recommendations, areas

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tab_more).performClick();
        // Totals reach 6 and 2 after the second launch, and the More tab must be visible before
        // its update entry is tapped.
        waitFor(() -> home.get() == 6 && version.get() == 2 && MainActivityTest.visible(main.get(), MoreFragment.class));
        // Starts a manual version check, whose reply arrives after the destroy on the next line.
        main.get().findViewById(R.id.view_update_version).performClick();
        main.pause().stop().destroy();
        waitFor(() -> version.get() == 3);

        // Counting queued and finished requests separately lets the test wait until every request
        // the list issued has finished after destroy, however many pages it asked for.
        AtomicInteger asked = counted("GetHouseSaleList", RequestQueue.RequestEvent.REQUEST_QUEUED);
        AtomicInteger houses = finished("GetHouseSaleList");
        ActivityController<HouseListActivity> list = Robolectric.buildActivity(HouseListActivity.class).setup();
        waitFor(() -> asked.get() > 0);
        list.pause().stop().destroy();
        waitFor(() -> houses.get() == asked.get());
    }

    @Test
    public void failedRequestsCloseTheLoadingDialogAndStopTheRefresh() throws Exception {
        AtomicInteger asked = counted("GetHouseSaleList", RequestQueue.RequestEvent.REQUEST_QUEUED);
        AtomicInteger loaded = finished("GetHouseSaleList");
        HouseListActivity list = Robolectric.buildActivity(HouseListActivity.class).setup().get();
        // A one-element array lets the lambda store the fragment it finds. The wait also covers
        // the initial loads, so they are not mistaken for the refresh.
        Fragment[] page = new Fragment[1];
        waitFor(() -> (page[0] = list.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.isResumed() && f.getView() != null).findFirst().orElse(null)) != null
                && loaded.get() == asked.get());
        SwipeRefreshLayout refresh = page[0].getView().findViewById(R.id.srl_refresh);
        // Binding and then closing yields a port with nothing listening, so every request fails at
        // once.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("shangcaigang.server", "http://127.0.0.1:" + closed.getLocalPort());
        try {
            AtomicInteger houses = finished("GetHouseSaleList"), areas = finished("GetAreaList");
            // Triggers a pull-to-refresh, whose request now fails.
            pull(refresh);
            waitFor(() -> houses.get() == 1);
            // The refresh spinner must stop after a failed load.
            assertFalse(refresh.isRefreshing());

            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> areas.get() == 1);
            // The home screen's area request fails too, and its loading dialog must be closed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.setProperty("shangcaigang.server", server.url());
        }
    }

    @Test
    public void rowAdaptersBindRecycledRowsAfresh() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The second row has only an id, so binding it into a recycled row must clear the old
        // title.
        CollectAdapter collect = new CollectAdapter(app, new JSONArray()
                .put(new JSONObject("{id:1,title:'旧标题',add_time:'2020-01-01',image:'/a.jpg'}"))
                .put(new JSONObject("{id:2}")));
        int[] deleted = {-1};
        collect.setOnItemViewClickListener((view, position) -> deleted[0] = position);
        View row = collect.getView(0, null, null);
        // Reuses the view made for position 0, as a ListView does when it recycles a row.
        collect.getView(1, row, null);
        assertEquals("", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        row.findViewById(R.id.iv_del).performClick();
        // The delete click must report the row's current position 1, not the 0 it was first bound
        // with.
        assertEquals(1, deleted[0]);

        AddPicsAdapter pics = new AddPicsAdapter(app, new ArrayList<String>(
                Arrays.asList(Environment.getExternalStorageDirectory() + "/a.jpg")));
        // Three binds must not change the number of live Volley dispatcher threads.
        long before = dispatchers();
        for (int i = 0; i < 3; i++) pics.getView(1, null, null);
        assertEquals(before, dispatchers());
    }

    private static long dispatchers() {
        // Counts live NetworkDispatcher threads across the whole JVM, whichever queue owns them.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    /** Counts the app's finished requests whose URL holds the part. */
    private static AtomicInteger finished(String part) throws Exception {
        return counted(part, RequestQueue.RequestEvent.REQUEST_FINISHED);
    }

    /**
     * kind is a RequestQueue.RequestEvent constant. The listener stays on the queue, so each test
     * takes fresh counters.
     */
    private static AtomicInteger counted(String part, int kind) throws Exception {
        AtomicInteger n = new AtomicInteger();
        queue().addRequestEventListener((request, event) -> {
            if (event == kind && request.getUrl().contains(part)) n.incrementAndGet();
        });
        return n;
    }

    /** Reports one visit itself; the reply's count includes it. */
    private static int visitCount(int column, int user) throws Exception {
        return post("/API/AddVisitStatistics.ashx", "columntype", "" + column, "user_id", "" + user).getInt("count");
    }

    private static int addPost(int uid, int type, int area, String title) throws Exception {
        // type 1 to 5 selects the endpoint; any other type throws ArrayIndexOutOfBoundsException.
        String[] paths = {"AddSecoMarket", "AddJob", "AddComPreferential", "AddHouseSale", "AddLoan"};
        // Every type-specific field is sent on each call whatever the endpoint, and the reply's id
        // is the new post's id.
        return post("/API/" + paths[type - 1] + ".ashx", "user_id", "" + uid, "area_id", "" + area, "title", title,
                "category_id", "1", "job_type", "1", "house_type", "1", "loan_type", "1").getInt("id");
    }

    private static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager banner = (ViewPager) main.findViewById(R.id.vp_pager);
        ListView list = (ListView) main.findViewById(R.id.nslv_list);
        // Both adapters are set only after the banner and recommendation data arrive, so the
        // returned screen is ready to assert on.
        waitFor(() -> banner.getAdapter() != null && list.getAdapter() != null);
        return main;
    }

    private static HomeFragment homeFragment(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) return (HomeFragment) f;
        }
        // Fails the calling test if the main screen holds no HomeFragment.
        throw new AssertionError("no home");
    }

    /** Titles as the recommendation rows show them. */
    private static List<String> titles(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.nslv_list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row is built for each item so the title is read as the adapter binds it.
            TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }
}
