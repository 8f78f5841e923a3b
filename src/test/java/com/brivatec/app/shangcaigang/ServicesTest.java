package com.brivatec.app.shangcaigang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.brivatec.app.shangcaigang.fragment.HomeFragment;
import com.brivatec.app.shangcaigang.fragment.MoreFragment;
import com.brivatec.app.shangcaigang.service.UpdateVersionService;
import com.brivatec.app.shangcaigang.ui.GoodsReviewsActivity;
import com.brivatec.app.shangcaigang.ui.LoginActivity;
import com.brivatec.app.shangcaigang.ui.MainActivity;
import com.brivatec.app.shangcaigang.ui.QpayActivity;
import com.brivatec.app.shangcaigang.ui.SolicitListActivity;
import com.brivatec.app.shangcaigang.ui.WebIndex;
import com.brivatec.app.shangcaigang.utils.VolleyErrorHelper;
import com.testin.agent.crash.CrashHandler;
import com.testin.agent.data.ReportCache;
import com.unionpay.uppay.PayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends ServerTestBase {

    @Test
    public void lawyerPageCallsAndStoresALoggedInReview() {
        loginAs("13911110001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_solicitor).performClick();
        SolicitListActivity list = open(shadowOf(main).getNextStartedActivity());
        ListView lv = (ListView) list.findViewById(R.id.lv_list);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("李华律师", text(row, R.id.tv_name));
        lv.performItemClick(row, 1, 1);
        Intent toPage = shadowOf(list).getNextStartedActivity();
        assertEquals("2", toPage.getStringExtra("review"));
        assertEquals("13800000002", toPage.getStringExtra("tel"));
        WebIndex page = open(toPage);
        WebView web = (WebView) page.findViewById(R.id.webview1);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(toPage.getStringExtra("url"), url);
        assertEquals(server.url() + "/api/lawyerinfo.aspx?id=2", url);
        String other = server.url() + "/api/hotels.aspx"; // "tel" inside a word is no phone link
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, other);
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals(other, shadowOf(web).getLastLoadedUrl());
        page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(!page.isFinishing());
        List<String> links = links(url);
        assertEquals(2, links.size());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(0));
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(1));
        GoodsReviewsActivity review = open(shadowOf(page).getNextStartedActivity());
        assertTrue(page.isFinishing());
        ((RatingBar) review.findViewById(R.id.rb_review)).setRating(4);
        ((EditText) review.findViewById(R.id.et_review)).setText("律师很专业，解答耐心");
        review.findViewById(R.id.btn_commit).performClick();
        waitFor(() -> "评价成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(review.isFinishing());
        assertTrue(get(url).contains("评价：1 条，平均 4.0 星"));
    }

    @Test
    public void reviewRefusesEmptyOrShortTextAndSendsLoggedOutToLogin() {
        GoodsReviewsActivity review = open(new Intent(RuntimeEnvironment.getApplication(), GoodsReviewsActivity.class)
                .putExtra("Review", "3"));
        EditText et = (EditText) review.findViewById(R.id.et_review);
        et.setText("认真负责的律师");
        review.findViewById(R.id.btn_commit).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
        loginAs("13911110002");
        et.setText("");
        review.findViewById(R.id.btn_commit).performClick();
        assertEquals("请输入评价内容", ShadowToast.getTextOfLatestToast());
        et.setText("还不错");
        review.findViewById(R.id.btn_commit).performClick();
        assertEquals("请做出认真的评价.不少于5字", ShadowToast.getTextOfLatestToast());
        assertTrue(get("http://203.0.113.10:8086/api/lawyerinfo.aspx?id=3").contains("评价：0 条"));
    }

    @Test
    public void rechargeTabsShowTheirDiscountsAndATapPaysTheTappedOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_pay).performClick();
        QpayActivity pay = open(shadowOf(main).getNextStartedActivity());
        AdapterView<?> grid = (AdapterView<?>) pay.findViewById(R.id.nsgv_goods);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
        SwipeRefreshLayout srl = (SwipeRefreshLayout) pay.findViewById(R.id.srl_refresh);
        pull(srl);
        waitFor(() -> !srl.isRefreshing() && grid.getAdapter().getCount() == 6);
        assertEquals("充10元", text(grid.getAdapter().getView(0, null, grid), R.id.tv_title));
        pay.findViewById(R.id.tv_qq).performClick();
        waitFor(() -> grid.getAdapter().getCount() == 4);
        assertEquals("10个Q币", text(grid.getAdapter().getView(0, null, grid), R.id.tv_title));
        pay.findViewById(R.id.tv_web).performClick();
        waitFor(() -> grid.getAdapter().getCount() == 3);
        View row = grid.getAdapter().getView(1, null, grid);
        assertEquals("宽带3个月", text(row, R.id.tv_title));
        grid.performItemClick(row, 1, 1);
        assertEquals("请输入号码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pay).getNextStartedActivity());
        ((EditText) pay.findViewById(R.id.et_number)).setText("88886666");
        grid.performItemClick(row, 1, 1);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(pay).getNextStartedActivity()) != null);
        assertEquals(PayActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getStringExtra("tn").matches("\\d{20}"));
        PayActivity union = Robolectric.buildActivity(PayActivity.class, started[0]).setup().get();
        assertEquals("cancel", shadowOf(union).getResultIntent().getStringExtra("pay_result"));
    }

    @Test
    public void checkVersionSaysLatestOrDownloadsAndInstallsTheUpdate() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_more).performClick();
        waitFor(() -> MainActivityTest.visible(main, MoreFragment.class));
        main.findViewById(R.id.view_update_version).performClick();
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        File seed = File.createTempFile("seed", ".txt");
        Files.write(seed.toPath(), new String(Files.readAllBytes(new File("stubs/server/stubserver/seed.txt").toPath()), "UTF-8")
                .replaceAll("(?m)^version\\|1$", "version|2").getBytes("UTF-8"));
        System.setProperty("stubserver.seed", seed.getPath());
        StubServer newer = StubServer.start(0);
        System.clearProperty("stubserver.seed");
        System.setProperty("shangcaigang.server", newer.url());
        try {
            main.findViewById(R.id.view_update_version).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("有新版本,请即时更新", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent[] started = new Intent[1];
            waitFor(() -> (started[0] = shadowOf(main).getNextStartedService()) != null);
            assertEquals("service.updateversionservice", started[0].getAction());
            Robolectric.buildService(UpdateVersionService.class, started[0]).create().startCommand(0, 1);
            Intent[] install = new Intent[1];
            Application app = RuntimeEnvironment.getApplication();
            waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            File apk = new File(install[0].getData().getPath());
            assertTrue(apk.getPath().endsWith("shangcai/download/shangcaigang.apk"));
            assertArrayEquals(bytes(newer.url() + "/download/shangcaigang.apk"), Files.readAllBytes(apk.toPath()));
        } finally {
            System.setProperty("shangcaigang.server", server.url());
            newer.stop();
        }
    }

    @Test
    public void crashIsUploadedOrKeptOnTheDeviceUntilTheNextReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        try {
            shadowOf(cm).setActiveNetworkInfo(null);
            crashInNewProcess(app, "offline boom");
            assertTrue(new ReportCache(app).getCachedPacket().toJson().toString().contains("offline boom"));
            shadowOf(cm).setActiveNetworkInfo(up);
            crashInNewProcess(app, "online boom");
            assertNull(new ReportCache(app).getCachedPacket());
        } finally {
            instance().set(null, null);
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }

    @Test
    public void netErrorToastOnlyWhenNoNetworkIsLeft() {
        Application app = RuntimeEnvironment.getApplication();
        change(app, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED); // mobile still up
        change(app, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        change(app, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED); // wifi still up
        assertNull(ShadowToast.getTextOfLatestToast());
        change(app, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
    }

    private static void change(Application app, int type, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
    }

    @Test
    public void hotlineCallsAndBackKeyAsksThenExitFinishesEveryScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> home.getHomePW() != null);
        main.findViewById(R.id.ll_solicitor).performClick();
        SolicitListActivity lawyers = open(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.tab_more).performClick();
        waitFor(() -> MainActivityTest.visible(main, MoreFragment.class));
        main.findViewById(R.id.view_phone).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:400-0000000", call.getDataString());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认退出程序么?", shadowOf(dialog).getMessage().toString());
        assertTrue(!main.isFinishing() && !lawyers.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.isFinishing() && lawyers.isFinishing());
    }

    @Test
    public void serverErrorStatusesShowAServerErrorText() {
        Application app = RuntimeEnvironment.getApplication();
        for (int status : new int[]{401, 404, 422, 500}) {
            NetworkResponse reply = new NetworkResponse(status, new byte[0], false, 0, new ArrayList<>());
            VolleyError error = status == 401 ? new AuthFailureError(reply) : new ServerError(reply);
            assertEquals("服务器异常，请稍后重试", VolleyErrorHelper.getMessage(error, app));
        }
    }

    /** As at a new start of the app process: a fresh CrashHandler over the system's handler; then a thread dies. */
    private static void crashInNewProcess(Application app, String message) throws Exception {
        instance().set(null, null);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(app));
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join(20000);
    }

    private static Field instance() throws Exception {
        Field f = CrashHandler.class.getDeclaredField("instance");
        f.setAccessible(true);
        return f;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The page's links as the WebView resolves them against the page URL. */
    private static List<String> links(String pageUrl) {
        List<String> l = new ArrayList<>();
        Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(get(pageUrl));
        while (m.find()) l.add(URI.create(pageUrl).resolve(m.group(1)).toString());
        return l;
    }

    /** GET of an app URL from the server (same path and query). */
    private static String get(String appUrl) {
        try {
            return new String(bytes(server.url() + new URL(appUrl).getFile()), "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] bytes(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
