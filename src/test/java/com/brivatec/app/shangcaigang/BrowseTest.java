/*
 * Robolectric tests of the listing screens (market, jobs, loans, discounts, houses and convenience
 * services). Posts are created on the test server as OWNER and browsed as VIEWER, who is logged in
 * before each test. For each listing, listDetailCollect taps a row, checks the detail screen, its
 * call intent and collecting, the search type the list passes on, and the owner's edit bar. Waits
 * go through quiet, which also requires the app's Volley queue to have no unanswered request.
 * Further tests cover search, paging, repeated bottom reports, replies arriving after a tab
 * switch, uncollecting and collecting while logged out.
 */
package com.brivatec.app.shangcaigang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.android.volley.RequestQueue;
import com.brivatec.app.shangcaigang.ui.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends ServerTestBase {
    /**
     * OWNER creates every post and VIEWER browses and collects. PHONE is the contact number add
     * gives every post, which detail screens must show and dial.
     */
    private static final String OWNER = "13900000001", VIEWER = "13900000002", PHONE = "13812345678";
    private final AtomicInteger inFlight = new AtomicInteger();
    /**
     * VIEWER's server user id, used to add and read back collections.
     */
    private int viewer;

    /** Counts the app's requests still unanswered, so a wait can also wait for late replies. */
    @Before
    public void setUp() throws Exception {
        // Registered before any screen starts, so every request the app queues is counted.
        queue().addRequestEventListener((r, e) -> {
            if (e == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.incrementAndGet();
            if (e == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.decrementAndGet();
        });
        viewer = loginAs(VIEWER);
    }

    @Test
    public void marketCategoryTabListDetailCollect() {
        add("AddSecoMarket", "category_id", "1", "title", "二手手机", "price", "500");
        int id = add("AddSecoMarket", "category_id", "2", "title", "九成新冰箱", "price", "800");
        FragmentActivity list = open(intent(SecondaryMarketGoodsListActivity.class));
        // Tab index 1 is the second tab and lists category 2, so only the category-2 post may
        // appear. The 1 before id is the market's type for collections and search.
        Activity d = listDetailCollect(list, tab(list, 1, "家用电器"), "九成新冰箱", "二手手机", 1, id,
                SecondaryMarketGoodsInfoActivity.class);
        assertEquals("800", text(d, R.id.tv_cost));
        assertEquals("王先生", text(d, R.id.tv_linkMan));
    }

    @Test
    public void jobTypeTabsListDetailCollectCall() {
        add("AddJob", "job_type", "1", "title", "招聘保安");
        int id = add("AddJob", "job_type", "2", "title", "求职会计", "salary", "3000");
        Activity list = open(intent(JobListActivity.class));
        ListView lv = list.findViewById(R.id.lv_list);
        // The first tab loads job type 1. tv_sell then switches the same ListView to job type 2,
        // which listDetailCollect checks with type 2.
        quiet(() -> position(lv, "招聘保安") >= 0);
        list.findViewById(R.id.tv_sell).performClick();
        Activity d = listDetailCollect(list, lv, "求职会计", "招聘保安", 2, id, JobInfoActivity.class);
        assertEquals("3000", text(d, R.id.tv_salary));
    }

    @Test
    public void loanTypeTabsListDetailCollectCall() {
        add("AddLoan", "loan_type", "1", "title", "急需借款五万");
        int id = add("AddLoan", "loan_type", "2", "title", "低息放贷", "description", "月息三厘");
        Activity list = open(intent(DebitListActivity.class));
        ListView lv = list.findViewById(R.id.lv_list);
        // Same pattern for loans: type 1 shows first, tv_sell switches to type 2, and 5 is the
        // loan type for collections and search.
        quiet(() -> position(lv, "急需借款五万") >= 0);
        list.findViewById(R.id.tv_sell).performClick();
        Activity d = listDetailCollect(list, lv, "低息放贷", "急需借款五万", 5, id, DebitInfoActivity.class);
        assertEquals("月息三厘", text(d, R.id.tv_desc));
    }

    @Test
    public void discountListDetailCollect() {
        int id = add("AddComPreferential", "title", "火锅八折", "company_name", "老街火锅", "pre_condition", "满100元");
        Activity list = open(intent(DiscountListActivity.class));
        // Discounts have no categories, so there is no other post to rule out.
        Activity d = listDetailCollect(list, list.findViewById(R.id.lv_list), "火锅八折", null, 3, id,
                DiscountInfoActivity.class);
        assertEquals("满100元", text(d, R.id.tv_cost));
        assertEquals("老街火锅", text(d, R.id.tv_linkMan));
    }

    @Test
    public void houseCategoryTabListDetailCollect() {
        add("AddHouseSale", "house_type", "1", "title", "单间出租");
        int id = add("AddHouseSale", "house_type", "2", "title", "三室两厅出售", "price", "45万", "housearea", "120");
        FragmentActivity list = open(intent(HouseListActivity.class));
        ListView lv = tab(list, 1, "出售");
        Activity d = listDetailCollect(list, lv, "三室两厅出售", "单间出租", 4, id, HouseInfoActivity.class);
        // The 出售 tab holds only the house_type 2 post.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("45万", text(d, R.id.tv_cost));
        // The detail shows the area with ㎡ appended to the stored number.
        assertEquals("120㎡", text(d, R.id.tv_area));
    }

    @Test
    public void convenienceCategoryTabListDetailCollect_andPlainDetailShowsHtml() {
        add("AddFacPeople", "categoryid", "1", "title", "家庭保洁");
        int id = add("AddFacPeople", "categoryid", "2", "title", "同城搬家", "description", "<p>24小时<b>上门</b></p>");
        FragmentActivity list = open(intent(ConvenientListActivity.class));
        // The list opens CconvenientInfoActivity, while ConvenientInfoActivity, opened here
        // directly by id, must pass the description HTML to its WebView unchanged.
        listDetailCollect(list, tab(list, 1, "搬家运输"), "同城搬家", "家庭保洁", 6, id, CconvenientInfoActivity.class);

        Activity plain = open(intent(ConvenientInfoActivity.class).putExtra("id", id));
        quiet(() -> "同城搬家".equals(text(plain, R.id.tv_notice)));
        assertEquals(PHONE, text(plain, R.id.tv_linkPhone));
        assertEquals("<p>24小时<b>上门</b></p>",
                shadowOf((WebView) plain.findViewById(R.id.wv_web)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void searchFindsOnlyItsTypeAndOpensDetail_emptyKeywordRefused() {
        int byTitle = add("AddSecoMarket", "category_id", "3", "title", "实木餐桌");
        int byText = add("AddSecoMarket", "category_id", "3", "title", "旧家具一批", "description", "含实木餐桌椅");
        add("AddJob", "job_type", "1", "title", "实木餐桌木工");
        SearchActivity s = open(intent(SearchActivity.class).putExtra("Search_Index", 1));
        ListView lv = s.findViewById(R.id.lv_list);
        s.findViewById(R.id.btn_search).performClick();
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
        quiet(() -> true);
        // Checked after every request has finished, so no late reply can still set an adapter.
        assertNull(lv.getAdapter());

        ((EditText) s.findViewById(R.id.et_keyword)).setText("实木餐桌");
        s.findViewById(R.id.btn_search).performClick();
        quiet(() -> lv.getAdapter() != null);
        assertEquals(2, lv.getAdapter().getCount());
        // The post created later comes first.
        assertEquals(byText, row(lv, 0).optInt("id"));
        assertEquals(byTitle, row(lv, 1).optInt("id"));
        // Row 1 is the title match, and tapping it opens the market detail for that post.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(SecondaryMarketGoodsInfoActivity.class.getName(), next.getComponent().getClassName());
        Activity d = open(next);
        quiet(() -> "实木餐桌".equals(text(d, R.id.tv_notice)));
    }

    @Test
    public void jobListPagesPastTheFirstTenOnScrollAlsoAfterADetail() {
        for (int i = 1; i <= 11; i++) {
            add("AddJob", "job_type", "1", "area_id", "5", "title", "分页职位" + i);
        }
        context().getSharedPreferences("sp_config", Context.MODE_PRIVATE).edit().putInt("area_id", 5).commit();
        ActivityController<JobListActivity> screen = Robolectric.buildActivity(JobListActivity.class).setup();
        ListView lv = screen.get().findViewById(R.id.lv_list);
        quiet(() -> lv.getAdapter() != null);
        // The first page holds 10 rows.
        assertEquals(10, lv.getAdapter().getCount());
        lv.setSelection(9);
        for (int round = 0; round < 2; round++) {
            quiet(() -> {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // a frame: the list lays out, reports the scroll
                return lv.getAdapter().getCount() == 11;
            });
            // Row 10 holds the first post created, so rows run from newest to oldest.
            assertEquals("分页职位1", row(lv, 10).optString("title"));
            screen.pause().stop().restart().start().resume(); // back from the last row's detail: page 1, then page 2
        }
    }

    @Test
    public void bottomReportedAgainBeforeTheReplyLoadsOnePage_replyGoesToTheTabThatAsked() {
        for (int i = 1; i <= 21; i++) {
            add("AddJob", "job_type", "1", "area_id", "7", "title", "职位" + i);
            add("AddLoan", "loan_type", "1", "area_id", "7", "title", "借款" + i);
            add("AddComPreferential", "area_id", "7", "title", "优惠" + i);
            add("AddHouseSale", "house_type", "1", "area_id", "7", "title", "房屋" + i);
            add("AddFacPeople", "categoryid", "1", "areaid", "7", "title", "服务" + i);
        }
        // One type-2 post each for jobs and loans, so the second tab shows exactly one row.
        add("AddJob", "job_type", "2", "area_id", "7", "title", "求职");
        add("AddLoan", "loan_type", "2", "area_id", "7", "title", "放贷");
        context().getSharedPreferences("sp_config", Context.MODE_PRIVATE).edit().putInt("area_id", 7).commit();
        for (Class<?> screen : new Class<?>[] {JobListActivity.class, DebitListActivity.class,
                DiscountListActivity.class, HouseListActivity.class, ConvenientListActivity.class}) {
            Activity list = open(intent(screen));
            boolean tabs = screen == JobListActivity.class || screen == DebitListActivity.class;
            // Category pages are fragments created after the tabs arrive, so the test waits until
            // category 1's page is resumed with a view.
            if (list instanceof FragmentActivity) waitFor(() -> page((FragmentActivity) list, 1) != null);
            ListView lv = list instanceof FragmentActivity ? page((FragmentActivity) list, 1) : list.findViewById(R.id.lv_list);
            quiet(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 10);
            if (tabs) { // the second tab loaded, then back to the first
                list.findViewById(R.id.tv_sell).performClick();
                quiet(() -> true);
                list.findViewById(R.id.tv_rent).performClick();
            }
            // Kept because, on tabbed screens, a tab switch replaces lv's adapter, and page 2 must
            // still land in this one.
            ListAdapter first = lv.getAdapter();
            if (list instanceof FragmentActivity) { // page 2 lost to a network error: the next bottom asks it again
                String server = System.getProperty("shangcaigang.server");
                // Pointing the server property at an unreachable local port makes this page-2
                // request fail; the property is restored right after.
                System.setProperty("shangcaigang.server", "http://127.0.0.1:1");
                // Arguments are first visible row 0, 10 visible and 10 in all, so the last row is
                // showing and the list is at its bottom.
                shadowOf(lv).getOnScrollListener().onScroll(lv, 0, 10, 10);
                quiet(() -> true);
                System.setProperty("shangcaigang.server", server);
            }
            for (int k = 0; k < 3; k++) shadowOf(lv).getOnScrollListener().onScroll(lv, 0, 10, 10);
            if (tabs) list.findViewById(R.id.tv_sell).performClick(); // while page 2 is on its way
            quiet(() -> true);
            // 20 is page 1's 10 plus exactly one page of 10; a second extra page would add the
            // 21st post.
            assertEquals(screen.getName(), 20, first.getCount());
            // The second tab now shows only its single post, not the first tab's late page.
            if (tabs) assertEquals(1, lv.getAdapter().getCount());
        }
    }

    @Test
    public void secondTapUncollectsWithServerMessage() {
        int id = add("AddLoan", "loan_type", "1", "title", "取消收藏测试");
        post("/api/AddCollection.ashx", "user_id", "" + viewer, "action_type", "5", "info_id", "" + id);
        Activity d = open(intent(DebitInfoActivity.class).putExtra("id", id));
        quiet(() -> d.findViewById(R.id.iv_collect).getVisibility() == View.VISIBLE);
        d.findViewById(R.id.iv_collect).performClick();
        quiet(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已取消收藏", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        quiet(() -> d.findViewById(R.id.iv_collected).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, d.findViewById(R.id.iv_collect).getVisibility());
        assertFalse(collected(5).contains(id));
    }

    @Test
    public void collectingLoggedOutOpensLogin() {
        int id = add("AddHouseSale", "house_type", "1", "title", "未登录收藏");
        // Clearing the app's preferences drops the login, so collecting must open the login screen
        // and change nothing.
        context().getSharedPreferences("sp_config", Context.MODE_PRIVATE).edit().clear().commit();
        Activity d = open(intent(HouseInfoActivity.class).putExtra("id", id));
        quiet(() -> "未登录收藏".equals(text(d, R.id.tv_notice)));
        d.findViewById(R.id.iv_collected).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        assertEquals("请登录后再收藏", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, d.findViewById(R.id.iv_collected).getVisibility());
    }

    /** List row {@code title} (not {@code other}) -> {@code screen}: shows it, no edit bar, dials, collects (on the
     *  server); the list's search opens with {@code type}; the owner sees the edit bar. */
    private Activity listDetailCollect(Activity list, ListView lv, String title, String other, int type, int id,
            Class<? extends Activity> screen) {
        // Waits for the row, since the list fills only after the server replies.
        quiet(() -> position(lv, title) >= 0);
        // A post from another category or type must not be in this list.
        if (other != null) assertEquals(-1, position(lv, other));
        int i = position(lv, title);
        // performItemClick needs the row view, its position and its id, here all from row i.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getIntExtra("id", 0));
        Activity d = open(next);
        quiet(() -> title.equals(text(d, R.id.tv_notice)));
        assertEquals(PHONE, text(d, R.id.tv_linkPhone));
        // The viewer is not the owner, so the edit bar is hidden. iv_collect is hidden too,
        // because the post is not yet collected.
        assertEquals(View.GONE, d.findViewById(R.id.view_buttom).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.iv_collect).getVisibility());

        d.findViewById(R.id.tv_linkPhone).performClick();
        Intent call = shadowOf(d).getNextStartedActivity();
        // Tapping the phone number must start a direct call to PHONE.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + PHONE, call.getDataString());

        // Collecting swaps iv_collected for iv_collect, and the server must then list the post
        // under this type.
        d.findViewById(R.id.iv_collected).performClick();
        quiet(() -> d.findViewById(R.id.iv_collect).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, d.findViewById(R.id.iv_collected).getVisibility());
        assertTrue(collected(type).contains(id));

        list.findViewById(R.id.ll_search).performClick();
        Intent search = shadowOf(list).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The list's search button must open SearchActivity with this screen's type as
        // Search_Index.
        assertEquals(type, search.getIntExtra("Search_Index", 0));

        // Reopens the same detail as OWNER, whose edit bar must show, then switches back, so
        // callers continue as VIEWER.
        loginAs(OWNER);
        Activity mine = open(new Intent(d.getIntent()));
        quiet(() -> mine.findViewById(R.id.view_buttom).getVisibility() == View.VISIBLE);
        loginAs(VIEWER);
        return d;
    }

    /** Taps category tab {@code index} (checking its name) and returns the list of that category's page. */
    private static ListView tab(FragmentActivity a, int index, String name) {
        // The indicator's first child holds one view per tab, and those views are created only
        // once the categories arrive.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.vp_indicator)).getChildAt(0);
        waitFor(() -> tabs.getChildCount() > index);
        assertEquals(name, ((TextView) tabs.getChildAt(index)).getText().toString());
        tabs.getChildAt(index).performClick();
        // Tab index i shows category i + 1.
        waitFor(() -> page(a, index + 1) != null);
        return page(a, index + 1);
    }

    private static ListView page(FragmentActivity a, int category) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Only a resumed fragment with a view, whose category_id argument matches, counts as
            // the page.
            if (f.getArguments().getInt("category_id") == category && f.isResumed() && f.getView() != null) {
                return f.getView().findViewById(R.id.lv_list);
            }
        }
        return null;
    }

    /** Waits for the condition with every app request answered. */
    private void quiet(Callable<Boolean> condition) {
        // Both parts are checked on every poll, so a condition that is met while a reply is still
        // pending does not end the wait.
        waitFor(() -> inFlight.get() == 0 && condition.call());
    }

    private static int position(ListView lv, String title) {
        // Returns -1 while the list has no adapter or no row with that title.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            if (title.equals(row(lv, i).optString("title"))) return i;
        }
        return -1;
    }

    private static JSONObject row(ListView lv, int i) {
        return (JSONObject) lv.getAdapter().getItem(i);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static Intent intent(Class<?> screen) {
        return new Intent(context(), screen);
    }

    /** Item ids of one type in the viewer's collections, read back from the server. */
    private List<Integer> collected(int type) {
        // A page size of 100 fetches all of the viewer's collections of this type in one request.
        JSONArray rows = post("/api/MyCollection.ashx", "user_id", "" + viewer, "action_type", "" + type,
                "page_index", "1", "page_size", "100").optJSONArray("collection_list");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) ids.add(rows.optJSONObject(i).optInt("id"));
        return ids;
    }

    /** Creates a post of OWNER (area 28 unless kv says otherwise) through the server's Add endpoint. */
    private static int add(String endpoint, String... kv) {
        // AddFacPeople takes different field names for the user, area and phone.
        boolean fac = endpoint.equals("AddFacPeople");
        // Registers OWNER before logging in, so the account exists in every test; the reply is not
        // checked.
        post("/api/Register.ashx", "user_no", OWNER, "password", "123456");
        int owner = post("/api/Login.ashx", "user_no", OWNER, "password", "123456").optInt("UserID");
        List<String> all = new ArrayList<>(Arrays.asList(fac ? "userid" : "user_id", "" + owner,
                fac ? "areaid" : "area_id", "28", fac ? "telphone" : "link_phone", PHONE, "link_man", "王先生"));
        all.addAll(Arrays.asList(kv));
        JSONObject r = post("/api/" + endpoint + ".ashx", all.toArray(new String[0]));
        // Fails with the server's reply as the message when it carries no positive id.
        assertTrue(r.toString(), r.optInt("id") > 0);
        return r.optInt("id");
    }
}
