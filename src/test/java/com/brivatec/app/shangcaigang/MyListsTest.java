/*
 * These tests cover the two list screens reached from the Mine tab: collected posts and the user's
 * own posts. Each test first seeds data with direct server posts. It then opens the screen through
 * fromMine, switches the pager with tab, and uses waitForRows until a page's adapter holds an
 * exact row count. Row taps are checked through the intent they start, and delete icons through a
 * second server query. The publish and search buttons are checked on both screens, and so is the
 * redirect to login when no user is logged in; that test calls no loginAs.
 */
package com.brivatec.app.shangcaigang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivatec.app.shangcaigang.ui.CollectListActivity;
import com.brivatec.app.shangcaigang.ui.JobInfoActivity;
import com.brivatec.app.shangcaigang.ui.LoginActivity;
import com.brivatec.app.shangcaigang.ui.MainActivity;
import com.brivatec.app.shangcaigang.ui.PushDiscountActivity;
import com.brivatec.app.shangcaigang.ui.PushHistoryListActivity;
import com.brivatec.app.shangcaigang.ui.PushSecondaryMarketGoodsActivity;
import com.brivatec.app.shangcaigang.ui.SearchActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyListsTest extends ServerTestBase {

    @Test
    public void collectedJobAppearsOnItsTabOpensAndIsDeleted() {
        // The job belongs to another user, so the collector's own post list stays empty and only
        // the collection links this job to them.
        int other = loginAs("13900000101");
        int job = addJob(other, "收藏的招聘");
        int me = loginAs("13900000102");
        // The action_type 2 used here is the value that waitForRows later matches against the page
        // arguments.
        post("/API/AddCollection.ashx", "user_id", "" + me, "action_type", "2", "info_id", "" + job); // the tap: BrowseTest

        FragmentActivity screen = fromMine(R.id.view_collect);
        assertTrue(screen instanceof CollectListActivity);
        tab(screen, 1);
        ListView list = waitForRows(screen, 2, 1);
        // The page whose arguments carry action_type 1 must load with zero rows, so the collection
        // shows only on its own tab.
        assertEquals(0, waitForRows(screen, 1, 0).getCount());
        // getView with a null convertView builds a fresh row with its listeners bound, and that
        // row is used below for both the item click and the delete tap.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("收藏的招聘", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());

        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(JobInfoActivity.class.getName(), next.getComponent().getClassName());
        // The extra must be the server's job id, or the detail screen would load a different post.
        assertEquals(job, next.getIntExtra("id", -1));

        row.findViewById(R.id.iv_del).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        // Re-reads the collection from the server, so a delete that only emptied the adapter fails
        // here.
        assertEquals(0, post("/API/MyCollection.ashx", "user_id", "" + me, "action_type", "2")
                .optJSONArray("collection_list").length());
    }

    @Test
    public void ownPostAppearsOpensWithEditBarAndIsDeleted() {
        int other = loginAs("13900000103");
        // Another user's job is added as well; waitForRows needs exactly one row, so the job would
        // make the wait time out if it leaked into this list.
        addJob(other, "别人的招聘");
        int me = loginAs("13900000104");
        int job = addJob(me, "我的招聘");

        FragmentActivity screen = fromMine(R.id.view_pushHistory);
        assertTrue(screen instanceof PushHistoryListActivity);
        tab(screen, 1);
        ListView list = waitForRows(screen, 2, 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("我的招聘", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());

        list.performItemClick(row, 0, 0);
        JobInfoActivity detail = open(shadowOf(screen).getNextStartedActivity());
        waitFor(() -> "我的招聘".equals(text(detail, R.id.tv_notice)));
        // The edit bar shows because the logged-in user is the post's owner.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.view_buttom).getVisibility());

        row.findViewById(R.id.iv_del).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        // A deleted post must vanish from the owner's list, from search results and from the
        // public job list.
        assertEquals(0, post("/API/MyAdd.ashx", "user_id", "" + me, "action_type", "2")
                .optJSONArray("publish_list").length());
        assertEquals(0, post("/API/Search.ashx", "keyword", "我的招聘", "action_type", "0")
                .optJSONArray("search_list").length());
        JSONArray jobs = post("/API/GetJobList.ashx").optJSONArray("job_list");
        // Every listed id is compared, so any copy of the deleted job left anywhere in the list
        // fails.
        for (int i = 0; i < jobs.length(); i++) assertTrue(jobs.optJSONObject(i).optInt("id") != job);
    }

    @Test
    public void publishAndSearchFollowTheShownTabOnBothScreens() {
        loginAs("13900000105");
        // Both screens are built directly with the same login, and each must pass the same button
        // checks.
        for (Class<? extends Activity> type : new Class[] {CollectListActivity.class, PushHistoryListActivity.class}) {
            FragmentActivity screen = (FragmentActivity) Robolectric.buildActivity(type).setup().get();
            pushAndSearch(screen, PushSecondaryMarketGoodsActivity.class, 1); // first tab, before any swipe
            tab(screen, 2);
            // After switching to position 2, the same two buttons must follow the shown page: the
            // discount form opens and search index 3 is passed.
            pushAndSearch(screen, PushDiscountActivity.class, 3);
        }
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each click's intent is read right
     * after that click and can't be confused with the next one.
     */
    private static void pushAndSearch(FragmentActivity screen, Class<? extends Activity> form, int searchIndex) {
        screen.findViewById(R.id.ll_push).performClick();
        assertEquals(form.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.ll_search).performClick();
        Intent search = shadowOf(screen).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(searchIndex, search.getIntExtra("Search_Index", -1));
    }

    @Test
    public void loggedOutBothEntriesSendToLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_mine).performClick();
        for (int entry : new int[] {R.id.view_collect, R.id.view_pushHistory}) {
            // The Mine fragment's views come up only after the looper idles, so the first pass
            // waits for the entry to exist; on the second pass it is already there.
            waitFor(() -> main.findViewById(entry) != null);
            main.findViewById(entry).performClick();
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertEquals("请先登陆", ShadowToast.getTextOfLatestToast());
        }
    }

    private static int addJob(int user, String title) {
        // The test treats ret_code 10000 as success and fails with the whole response as its
        // message otherwise; the returned id is the server's post id.
        JSONObject r = post("/API/AddJob.ashx", "user_id", "" + user, "area_id", "28", "job_type", "1", "title", title);
        assertEquals(r.toString(), "10000", r.optString("ret_code"));
        return r.optInt("id");
    }

    /** Mine tab of a fresh main screen, tap the entry, open the screen it starts. */
    private static FragmentActivity fromMine(int entry) {
        // A fresh main screen is built on each call, so no tab state from an earlier screen
        // carries over.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_mine).performClick();
        waitFor(() -> main.findViewById(entry) != null);
        main.findViewById(entry).performClick();
        return open(shadowOf(main).getNextStartedActivity());
    }

    /** Taps the indicator's tab at the position, as a user switching tabs, and waits until every made page has loaded. */
    private static void tab(FragmentActivity screen, int position) {
        // The indicator's first child is the row of tab views, so the child at the given position
        // is the tab that gets tapped.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.vp_indicator)).getChildAt(0);
        tabs.getChildAt(position).performClick();
        // Fragments without a view are skipped, so the wait only needs the pages the pager has
        // created to have their list adapters set.
        waitFor(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f != null && f.getView() != null
                        && ((ListView) f.getView().findViewById(R.id.lv_list)).getAdapter() == null) return false;
            }
            return true;
        });
    }

    /** The list of the page showing action_type, once its adapter holds the given number of rows. */
    private static ListView waitForRows(FragmentActivity screen, int actionType, int rows) {
        // A one-element array lets the lambda hand the found list back, since it can't assign a
        // captured local.
        ListView[] found = new ListView[1];
        waitFor(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                // Scans every fragment, and a later match overwrites an earlier one; pages with no
                // view yet are skipped.
                if (f != null && f.getView() != null && f.getArguments().getInt("action_type") == actionType) {
                    found[0] = (ListView) f.getView().findViewById(R.id.lv_list);
                }
            }
            // The count must be equal, not at least, so a list holding extra rows also makes the
            // wait time out.
            return found[0] != null && found[0].getAdapter() != null && found[0].getAdapter().getCount() == rows;
        });
        return found[0];
    }
}
