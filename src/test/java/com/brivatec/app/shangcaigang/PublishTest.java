/*
 * These tests drive the seven publish forms from one table. Each Form names the form activity and
 * the screen whose push button opens it. It also holds the list endpoint and JSON key where the
 * result appears, the category spinner id, and the steps in the order the form checks them. setUp
 * logs in, stores area 3, creates the picture folder and fakes a location fix. openForm then walks
 * from the start screen to the form, waits for the spinners and the address, and sets the title.
 * publish applies the steps, submits and looks for the row on the server. Other tests reuse the
 * same table to trigger each refusal in turn, edit an existing market post, and check the offline
 * and logged-out cases.
 */
package com.brivatec.app.shangcaigang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.brivatec.app.shangcaigang.adapter.SingleChoseAdapter;
import com.brivatec.app.shangcaigang.ui.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

import javax.imageio.ImageIO;

/** The seven publish forms (new and edit) with pictures, location and their refusals. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest extends ServerTestBase {
    /**
     * ADDR is both what the fake location reports and what the location steps type, so the field
     * holds the same text either way.
     */
    static final String ADDR = "上蔡县重阳街道88号", PHONE = "13800138000";
    static final int GRID = R.id.nsgv_grid, ICON = R.id.iv_icon, CAT = R.id.sn_categoty;

    /** A publish form: where it starts, its list endpoint, category spinner (0: none), steps in check order. */
    static final class Form {
        /**
         * A cat of 0 means the form has no category spinner, and key is the name of the JSON array
         * in the list response.
         */
        final Class<?> form, start; final String list, key; final int cat; final Object[][] steps;
        Form(Class<?> form, Class<?> start, String list, String key, int cat, Object[]... steps) {
            this.form = form; this.start = start; this.list = list; this.key = key; this.cat = cat; this.steps = steps;
        }
        /**
         * The title contains the form's class name, so each form's post is unique and publish can
         * find its own row in a shared list.
         */
        String title() { return "测试" + form.getSimpleName(); }
    }

    /** Step: view, what is typed (null: add a picture), the refusal toast while it is missing (null: none). */
    static Object[] step(int id, String value, String toast) { return new Object[]{id, value, toast}; }
    /**
     * The two phone steps chain: with the field empty the first toast is expected, then "12345" is
     * typed, which triggers PHONE_OK's toast; only then is the valid number typed.
     */
    static final Object[] PHONE_EMPTY = step(R.id.et_linkPhone, "12345", "请输入联系人手机号码"),
            PHONE_OK = step(R.id.et_linkPhone, PHONE, "请输入正确的联系人电话"),
            LOCATION = step(R.id.et_location, ADDR, "请输入物品地址"), PICTURE = step(GRID, null, "请至少为该物品添加一张图片");

    /**
     * For example, the first refusal here comes with an empty price, so the price step runs first;
     * a form that checks its fields in another order fails the refusal test.
     */
    static final Form MARKET = new Form(PushSecondaryMarketGoodsActivity.class, SecondaryMarketGoodsListActivity.class,
            "GetSecMarkList", "secmark_list", CAT, step(R.id.et_cost, "300", "请输入物品标价"),
            step(R.id.et_linkMan, "张三", "请输入联系人"), PHONE_EMPTY, PHONE_OK, LOCATION, PICTURE,
            step(R.id.et_desc, "九成新", "请输入详情"));
    /**
     * The work experience step has no toast and the head picture step is optional, so the refusal
     * walk fills them without expecting a refusal.
     */
    static final Form JOB = new Form(PushJobActivity.class, JobListActivity.class, "GetJobList", "job_list",
            R.id.job_type, step(R.id.job_position, "厨师", "请输入岗位"), step(R.id.job_address, "城关", "请输入工作地址"),
            step(R.id.salary, "4000", "请输入待遇"), step(R.id.et_linkMan, "张三", "请输入联系人"), PHONE_EMPTY, PHONE_OK,
            step(R.id.work_experience, "两年", null), step(ICON, null, null));
    static final Form DISCOUNT = new Form(PushDiscountActivity.class, DiscountListActivity.class, "GetComPreList",
            "compre_list", 0, step(R.id.et_businessName, "老街饭店", "请输入商家名称"),
            step(R.id.et_discountConditions, "满100减20", "请输入商家优惠条件"), PHONE_EMPTY, PHONE_OK, LOCATION, PICTURE,
            step(R.id.et_desc, "周末有效", null));
    /**
     * The steps are shared by HOUSE and HOUSES, which differ only in the screen that opens the
     * form.
     */
    static final Object[][] HOUSE_STEPS = {step(R.id.et_cost, "20万", "请输入物品标价"), step(R.id.et_area, "90", "请输入面积"),
            step(R.id.et_linkMan, "张三", "请输入联系人"), PHONE_EMPTY, PHONE_OK, LOCATION, PICTURE, step(R.id.et_desc, "南北通透", null)};
    static final Form HOUSE = new Form(PushHouseActivity.class, HouseListActivity.class, "GetHouseSaleList",
            "housesale_list", CAT, HOUSE_STEPS);
    /**
     * The start screen is a house detail screen, so openForm first creates a house post to pass in
     * as its id.
     */
    static final Form HOUSES = new Form(PushHousesActivity.class, HouseInfoActivity.class, "GetHouseSaleList",
            "housesale_list", CAT, HOUSE_STEPS);
    static final Form DEBIT = new Form(PushDebitActivity.class, DebitListActivity.class, "GetLoanList", "loan_list",
            CAT, step(R.id.et_linkMan, "张三", "请输入联系人"), step(R.id.et_address, "城关", "请输入地址"), PHONE_EMPTY,
            PHONE_OK, step(R.id.et_desc, "月息一分", null), step(ICON, null, null));
    static final Form CONVENIENT = new Form(PushConvenientActivity.class, ConvenientListActivity.class,
            "GetFacPeopleList", "facpeople_list", CAT, PHONE_EMPTY, PHONE_OK, LOCATION, PICTURE,
            step(R.id.et_desc, "上门维修", null));
    static final Form[] FORMS = {MARKET, JOB, DISCOUNT, HOUSE, HOUSES, DEBIT, CONVENIENT};

    Context app;
    int userId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        userId = loginAs("13900000006");
        // The form should preselect this stored area; openForm and publish both assert id 3.
        app.getSharedPreferences("sp_config", Context.MODE_PRIVATE).edit().putInt("area_id", 3).commit();
        new File(Environment.getExternalStorageDirectory(), "shangcai/img").mkdirs(); // LoginActivity makes it
        BDLocation here = new BDLocation();
        here.setAddrStr(ADDR);
        // The faked address is what fills et_location; tearDown clears it so later test classes
        // get no fake fix.
        LocationClient.setTestLocation(here);
    }

    @After
    public void tearDown() {
        LocationClient.setTestLocation(null);
    }

    @Test public void marketPostIsPublished() throws Exception { publish(MARKET); }
    @Test public void jobPostIsPublished() throws Exception { publish(JOB); }
    @Test public void discountPostIsPublished() throws Exception { publish(DISCOUNT); }
    @Test public void housePostIsPublishedFromList() throws Exception { publish(HOUSE); }
    @Test public void housePostIsPublishedFromDetail() throws Exception { publish(HOUSES); }
    @Test public void loanPostIsPublished() throws Exception { publish(DEBIT); }
    @Test public void conveniencePostIsPublished() throws Exception { publish(CONVENIENT); }

    /** From the start screen's publish button: spinners and location filled, fields typed, published, listed. */
    private void publish(Form f) throws Exception {
        Activity form = openForm(f);
        for (Object[] step : f.steps) apply(form, step);
        form.findViewById(R.id.btn_push).performClick();
        // The form finishing is the sign that the publish request succeeded, and only then is the
        // toast read.
        waitFor(form::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // Only the first ten rows are read, so the new post has to be among them.
        JSONArray rows = post("/API/" + f.list + ".ashx", "page_index", "1", "page_size", "10").getJSONArray(f.key);
        JSONObject row = null;
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("title").equals(f.title())) row = rows.getJSONObject(i);
        assertNotNull(f.title(), row);
        assertEquals(userId, row.getInt("user_id"));
        assertEquals(3, row.getInt("area_id"));
        // Forms with a spinner had position 1 selected in openForm and must store category 2;
        // forms without one must send 0.
        assertEquals(f.cat == 0 ? 0 : 2, row.getInt("category_id"));
        assertPicture(row.getString("image"));
    }

    private Activity openForm(Form f) throws Exception {
        Intent startIntent = new Intent(app, f.start);
        // The house post the detail screen needs is created with its own area and title, separate
        // from the form's post.
        if (f.start == HouseInfoActivity.class) startIntent.putExtra("id", post("/API/AddHouseSale.ashx", "user_id",
                "" + userId, "area_id", "1", "house_type", "1", "title", "已有房源").getInt("id"));
        Activity start = open(startIntent);
        start.findViewById(R.id.ll_push).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(f.form.getName(), next.getComponent().getClassName());
        Activity form = open(next);
        Spinner area = (Spinner) form.findViewById(R.id.sn_area);
        Spinner cat = f.cat == 0 ? null : (Spinner) form.findViewById(f.cat);
        TextView location = (TextView) form.findViewById(R.id.et_location);
        // Forms without et_location get null here, so only forms that have the field wait for the
        // faked address.
        waitFor(() -> area.getAdapter() != null && (cat == null || cat.getAdapter() != null)
                && (location == null || location.getText().toString().equals(ADDR)));
        // The area adapter holds JSON objects, so the selected item's id field is what the stored
        // area must match.
        assertEquals(3, ((JSONObject) area.getSelectedItem()).getInt("id"));
        if (cat != null) cat.setSelection(1);
        ((EditText) form.findViewById(R.id.et_notice)).setText(f.title());
        return form;
    }

    private static void apply(Activity form, Object[] step) {
        // A null value marks a picture step; any other value is typed into the EditText.
        if (step[1] == null) addPicture(form, (Integer) step[0]);
        else ((EditText) form.findViewById((Integer) step[0])).setText((String) step[1]);
    }

    /** Add cell or head picture -> first source of the dialog -> its result -> the crop result. */
    private static void addPicture(Activity form, int target) {
        View v = form.findViewById(target);
        // A grid gets its cell 0 tapped, which is the add cell, while the head picture view is
        // clicked directly.
        if (v instanceof AdapterView) tap((AdapterView<?>) v, 0);
        else v.performClick();
        // The two dialogs list their picture sources in a different order, so the item index
        // depends on the target.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(target == ICON ? 1 : 0); // 相册
        ShadowActivity sa = shadowOf(form);
        Intent source = sa.getNextStartedActivityForResult().intent;
        // A made-up content URI is returned as the picked image, and the form must answer it by
        // starting a crop.
        sa.receiveResult(source, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = sa.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result carries an 8x8 green bitmap in the "data" extra, which the form takes as
        // the new picture.
        sa.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap(Color.GREEN)));
        // Runs the work posted by the result handlers, so the picture shows before the next step
        // reads the views.
        ShadowLooper.idleMainLooper();
    }

    private static void tap(AdapterView<?> grid, int i) {
        // Passes i as both position and id, as the grid's own click would.
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
    }

    @Test
    public void ownerEditsMarketPostKeepingAndDroppingPictures() throws Exception {
        // The post is created straight on the server with area 5, category 3 and two pictures, red
        // then blue, so the edit form has known values to preload.
        int id = post("/API/AddSecoMarket.ashx", "user_id", "" + userId, "area_id", "5", "category_id", "3",
                "title", "旧自行车", "price", "80", "link_man", "李四", "link_phone", PHONE, "address", "旧地址",
                "description", "旧", "images", png(Color.RED) + "," + png(Color.BLUE)).getInt("id");
        // The server stores picture paths comma-separated, so old[0] is the red picture and old[1]
        // the blue one.
        String[] old = detail(id).getString("images").split(",");
        Activity info = open(new Intent(app, SecondaryMarketGoodsInfoActivity.class).putExtra("id", id));
        waitFor(() -> ((TextView) info.findViewById(R.id.tv_notice)).getText().toString().equals("旧自行车"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.view_buttom).getVisibility());
        info.findViewById(R.id.ll_edit).performClick();
        Activity form = open(shadowOf(info).getNextStartedActivity());
        Spinner area = (Spinner) form.findViewById(R.id.sn_area), cat = (Spinner) form.findViewById(CAT);
        waitFor(() -> area.getAdapter() != null && cat.getAdapter() != null);
        assertEquals(5, area.getSelectedItemId());
        assertEquals(3, cat.getSelectedItemId());
        assertEquals("旧地址", ((EditText) form.findViewById(R.id.et_location)).getText().toString());
        AdapterView<?> grid = (AdapterView<?>) form.findViewById(GRID);
        // Three cells: the add cell at position 0 and the two pictures at positions 1 and 2.
        assertEquals(3, grid.getAdapter().getCount());
        tap(grid, 1); // drops the first picture
        assertEquals(2, grid.getAdapter().getCount());
        // Adding one picture brings the grid back to three cells, with the new picture after the
        // kept one.
        addPicture(form, GRID);
        ((EditText) form.findViewById(R.id.et_notice)).setText("新自行车");
        form.findViewById(R.id.btn_push).performClick();
        waitFor(form::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        JSONObject now = detail(id);
        assertEquals("新自行车", now.getString("title"));
        assertEquals(3, now.getInt("category_id"));
        String[] pics = now.getString("images").split(",");
        assertEquals(2, pics.length);
        // The kept blue picture keeps its path and moves to first place, while the new picture
        // gets a path different from the dropped red one.
        assertEquals(old[1], pics[0]);
        assertFalse(pics[1].equals(old[0]));
        assertPicture(pics[1]);
        JSONArray rows = post("/API/GetSecMarkList.ashx", "page_size", "50").getJSONArray("secmark_list");
        int same = 0;
        // endsWith matches both the old and the new title, so a second post created by the edit
        // would make the count 2.
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString("title").endsWith("自行车")) same++;
        assertEquals(1, same); // changed in place, no new post
    }

    @Test
    public void formsRefuseEachMissingOrWrongField() throws Exception {
        for (Form f : FORMS) {
            Activity form = openForm(f);
            ((EditText) form.findViewById(R.id.et_notice)).setText("");
            for (Object[] step : f.steps)
                if (step[1] != null) ((EditText) form.findViewById((Integer) step[0])).setText("");
            refused(form, "请输入标题");
            ((EditText) form.findViewById(R.id.et_notice)).setText(f.title());
            // Each step's toast is expected while that field is still empty, and then the field is
            // filled. The next submit therefore hits the next check; a step without a toast is
            // just filled.
            for (Object[] step : f.steps) {
                if (step[2] != null) refused(form, (String) step[2]);
                apply(form, step);
            }
            // Only the market form also checks the picture limit.
            if (f != MARKET) continue;
            AdapterView<?> grid = (AdapterView<?>) form.findViewById(GRID);
            // One picture from its steps plus five more makes six, and with the add cell the grid
            // shows 7 cells.
            for (int i = 1; i < 6; i++) addPicture(form, GRID);
            assertEquals(7, grid.getAdapter().getCount());
            // Clears earlier toasts, so the one read next can only come from tapping the add cell.
            ShadowToast.reset();
            tap(grid, 0);
            assertEquals("最多只能上传6张图片", ShadowToast.getTextOfLatestToast());
        }
    }

    /** The lists' requests refused, publish refuses the missing category, then the missing area. */
    @Test
    public void formsRefuseWhileAreaOrCategoryListIsMissing() throws Exception {
        for (Form f : FORMS) {
            ShadowToast.reset();
            // Changed only while the form opens, so its area and category requests fail; the
            // finally block restores it even if the wait fails.
            System.setProperty("shangcaigang.server", "http://127.0.0.1:1"); // nothing answers there
            Activity form;
            Spinner cat;
            try {
                form = open(new Intent(app, f.form));
                cat = f.cat == 0 ? null : (Spinner) form.findViewById(f.cat);
                // A spinner that already has an adapter holds fixed entries, so only the area
                // request fails and a single error toast is expected.
                boolean fetched = cat != null && cat.getAdapter() == null; // else fixed entries
                waitFor(() -> ShadowToast.shownToastCount() == (fetched ? 2 : 1)); // the network error(s)
            } finally {
                System.setProperty("shangcaigang.server", server.url());
            }
            ((EditText) form.findViewById(R.id.et_notice)).setText(f.title());
            // Pictures are skipped, so the category and area refusals must come before the form's
            // picture check for these toasts to appear.
            for (Object[] step : f.steps) if (step[1] != null) apply(form, step);
            if (cat != null && cat.getAdapter() == null) {
                refused(form, "请选择分类");
                // The adapter is filled from a direct server fetch, as if only the category list
                // had arrived; the area list is still missing.
                cat.setAdapter(new SingleChoseAdapter("id", "category_name", form,
                        post("/API/GetCategory.ashx", "gid", "1").getJSONArray("category_list"))); // only it came
            }
            refused(form, "请选择发布的区域");
        }
    }

    private static void refused(Activity form, String toast) {
        // Resets the toasts, so a refusal left from an earlier submit can't satisfy the check; the
        // form must also stay open.
        ShadowToast.reset();
        form.findViewById(R.id.btn_push).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void publishingLoggedOutOpensLogin() {
        // Clearing the prefs removes the login flag and user info that loginAs stored in setUp.
        app.getSharedPreferences("sp_config", Context.MODE_PRIVATE).edit().clear().commit();
        for (Form f : FORMS) {
            if (f.start == HouseInfoActivity.class) continue; // a detail screen, not a list
            Activity list = open(new Intent(app, f.start));
            list.findViewById(R.id.ll_push).performClick();
            // The start screen's name is the failure message, so a failing form can be told apart
            // in the loop.
            assertEquals(f.start.getName(), LoginActivity.class.getName(),
                    shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private static JSONObject detail(int id) {
        // Only market posts are read back, since only the market form is edited.
        return post("/API/GetSecMarkDetail.ashx", "id", "" + id);
    }

    private static Bitmap bitmap(int color) {
        // A small solid-colour bitmap is enough to be a decodable picture.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private static String png(int color) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        // The standard encoder adds no line breaks, so the strings can be joined with a comma for
        // the images field.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** The server serves the picture under its relative path as a decodable image. */
    private static void assertPicture(String path) throws Exception {
        assertFalse(path, path.isEmpty());
        // Picture paths are relative, so the server's base URL is put in front of them.
        try (InputStream in = new URL(server.url() + path).openStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads until read returns -1, collecting the whole body before decoding.
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            // ImageIO.read returns null when no reader understands the bytes, so a served body
            // that is not an image fails here.
            assertNotNull(path, ImageIO.read(new ByteArrayInputStream(b.toByteArray())));
        }
    }
}
