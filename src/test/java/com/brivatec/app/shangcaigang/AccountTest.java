/*
 * Robolectric tests that drive the app's account screens against the test server: registering,
 * logging in and out, resetting or recovering a password, and editing one's details and picture.
 * Each test types into views by id and clicks buttons. It then checks toasts, alert dialogs, the
 * "sp_config" preferences and the server's own state, read back through post. Anything that
 * depends on a server reply is checked inside waitFor. Screens the app starts are taken from the
 * activity shadow and opened with open. Each test uses its own phone number, so accounts made by
 * one test do not affect another.
 */
package com.brivatec.app.shangcaigang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brivatec.app.shangcaigang.fragment.MineFragment;
import com.brivatec.app.shangcaigang.ui.LoginActivity;
import com.brivatec.app.shangcaigang.ui.MainActivity;
import com.brivatec.app.shangcaigang.ui.RegistActivity;
import com.brivatec.app.shangcaigang.ui.UserInfoActivity;
import com.brivatec.app.shangcaigang.ui.UserPswActivity;
import com.brivatec.app.shangcaigang.view.CircleNetworkImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestBase {

    /**
     * The register link starts RegistActivity for a result. A successful commit finishes it with
     * RESULT_OK, and the login screen must then show the new number, which the server accepts with
     * the new password.
     */
    @Test
    public void registerReturnsPhoneToLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_register).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        RegistActivity reg = open(started.intent);
        type(reg, R.id.et_account, "13900000001");
        reg.findViewById(R.id.btn_ckeckCode).performClick();
        // Requesting a code must leave exactly six digits in the code field.
        assertTrue(text(reg, R.id.et_checkCode).matches("[0-9]{6}"));
        type(reg, R.id.et_password, "abc123");
        type(reg, R.id.et_confirmPassword, "abc123");
        reg.findViewById(R.id.btn_commit).performClick();
        waitFor(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        // Delivers RegistActivity's result intent to the login screen, as the system would for the
        // request it started.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
        assertEquals("13900000001", text(login, R.id.et_account));
        // ret_code "10000" is the server's success reply, while resetPasswordFromMoreTab expects
        // "10001" for a wrong password.
        assertEquals("10000", post("/api/Login.ashx", "user_no", "13900000001", "password", "abc123").optString("ret_code"));
    }

    /**
     * Local checks answer by toast, one per commit: phone format, empty password, short password,
     * mismatch and wrong code. The server's duplicate-number refusal comes later as a dialog.
     */
    @Test
    public void registerRefusals() {
        // Registers the number first, so the final valid commit reaches the server's
        // already-registered refusal.
        post("/api/Register.ashx", "user_no", "13900000002", "password", "123456");
        RegistActivity reg = Robolectric.buildActivity(RegistActivity.class).setup().get();
        type(reg, R.id.et_account, "1390000");
        reg.findViewById(R.id.btn_ckeckCode).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        // A malformed number must not produce a code.
        assertEquals("", text(reg, R.id.et_checkCode));
        type(reg, R.id.et_account, "13900000002");
        reg.findViewById(R.id.btn_ckeckCode).performClick();
        assertEquals("请输入密码", commit(reg, "", ""));
        assertEquals("密码不能少于6位", commit(reg, "12345", "12345"));
        assertEquals("两次输入密码不一致", commit(reg, "123456", "654321"));
        String code = text(reg, R.id.et_checkCode);
        // Picks a six-digit code that must differ from the real one: 000000, or 111111 when the
        // real code happens to be 000000.
        type(reg, R.id.et_checkCode, code.equals("000000") ? "111111" : "000000");
        assertEquals("验证码错误或已失效,请重新获取", commit(reg, "123456", "123456"));
        type(reg, R.id.et_checkCode, code);
        commit(reg, "123456", "123456");
        waitFor(() -> dialogSays("该手机号已注册"));
    }

    @Test
    public void loginStoresUserAndMineTabShowsDetails() throws Exception {
        // Creates the account and sets its name and address directly on the server, so the mine
        // tab has details to show after login.
        post("/api/Register.ashx", "user_no", "13900000003", "password", "123456");
        int id = post("/api/Login.ashx", "user_no", "13900000003", "password", "123456").optInt("UserID");
        post("/API/UpdateUser.ashx", "id", "" + id, "user_name", "张三", "address", "商城路1号");
        ActivityController<MainActivity> main = mineTab();
        View mine = mineView(main.get());
        // Before login, the mine tab shows its logged-out view.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.view_logout).getVisibility());
        mine.findViewById(R.id.btn_login).performClick();
        LoginActivity login = open(shadowOf(main.get()).getNextStartedActivity());
        type(login, R.id.et_account, "13900000003");
        type(login, R.id.et_password, "123456");
        ((CheckBox) login.findViewById(R.id.cb_remenberPassrod)).setChecked(true);
        login.findViewById(R.id.btn_commit).performClick();
        waitFor(login::isFinishing);
        // Login stores islogin and the server's user JSON, whose UserID must match the one the
        // server returned directly.
        assertTrue(sp().getBoolean("islogin", false));
        assertEquals(id, new JSONObject(sp().getString("user_info", "{}")).optInt("UserID"));
        // Pausing and resuming makes the mine tab load again, now as the logged-in user.
        main.pause().resume();
        waitFor(() -> text(mine, R.id.tv_name).equals("张三"));
        assertEquals("13900000003", text(mine, R.id.tv_phone));
        assertEquals("商城路1号", text(mine, R.id.tv_address));
        // A fresh login screen is pre-filled with the stored phone and password and has the box
        // checked.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("13900000003", text(again, R.id.et_account));
        assertEquals("123456", text(again, R.id.et_password));
        assertTrue(((CheckBox) again.findViewById(R.id.cb_remenberPassrod)).isChecked());
    }

    /**
     * Each signIn returns the newest toast. The wrong-password case gets no toast; the server
     * answers with a dialog, and the user stays logged out.
     */
    @Test
    public void loginRefusals() {
        post("/api/Register.ashx", "user_no", "13900000004", "password", "123456");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("请输入用户名!", signIn(login, "", "123456"));
        // Ten digits beginning with 2 are refused as a phone number.
        assertEquals("请输入正确的手机号码", signIn(login, "2390000000", "123456"));
        assertEquals("请输入密码!", signIn(login, "13900000004", ""));
        signIn(login, "13900000004", "wrong1");
        waitFor(() -> dialogSays("密码错误"));
        assertFalse(sp().getBoolean("islogin", false));
    }

    /**
     * After logout the tab shows its logged-out views, and tapping the collection row asks for
     * login by toast and starts LoginActivity.
     */
    @Test
    public void logoutShowsLoggedOutViewAndCollectAsksLogin() {
        loginAs("13900000005");
        ActivityController<MainActivity> main = mineTab();
        View mine = mineView(main.get());
        // Waits until the logged-in details have loaded, so logout changes a filled-in view.
        waitFor(() -> text(mine, R.id.tv_phone).equals("13900000005"));
        mine.findViewById(R.id.btn_logout).performClick();
        assertFalse(sp().getBoolean("islogin", true));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.view_logout).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.view_login).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.loginout).getVisibility());
        mine.findViewById(R.id.view_collect).performClick();
        assertEquals("请先登陆", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Logged in, the more tab opens the password screen as "重置密码" with the phone already filled
     * in. After a new password, the app logs out, opens login, and the server refuses the old
     * password and accepts the new one.
     */
    @Test
    public void resetPasswordFromMoreTab() {
        loginAs("13900000006");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_more).performClick();
        // The row exists only once the more tab's content is shown, so the test waits for it.
        waitFor(() -> main.findViewById(R.id.view_update_password) != null);
        main.findViewById(R.id.view_update_password).performClick();
        UserPswActivity psw = open(shadowOf(main).getNextStartedActivity());
        assertEquals("重置密码", text(psw, R.id.tv_title));
        assertEquals("13900000006", text(psw, R.id.et_account));
        psw.findViewById(R.id.btn_ckeckCode).performClick();
        type(psw, R.id.et_newpsw, "654321");
        psw.findViewById(R.id.btn_commit).performClick();
        waitFor(psw::isFinishing);
        assertFalse(sp().getBoolean("islogin", true));
        assertEquals(LoginActivity.class.getName(), shadowOf(psw).getNextStartedActivity().getComponent().getClassName());
        assertEquals("10001", post("/api/Login.ashx", "user_no", "13900000006", "password", "123456").optString("ret_code"));
        assertEquals("10000", post("/api/Login.ashx", "user_no", "13900000006", "password", "654321").optString("ret_code"));
    }

    /**
     * From login, the same screen opens as "找回密码". Refusals come in order: no phone, wrong code,
     * short password, then the server's unregistered-number dialog.
     */
    @Test
    public void forgotPasswordRefusals() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forgetPassword).performClick();
        UserPswActivity psw = open(shadowOf(login).getNextStartedActivity());
        assertEquals("找回密码", text(psw, R.id.tv_title));
        psw.findViewById(R.id.btn_commit).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(psw, R.id.et_account, "13900000099");
        type(psw, R.id.et_checkCode, "123");
        psw.findViewById(R.id.btn_commit).performClick();
        assertEquals("验证码错误或已失效,请重新获取", ShadowToast.getTextOfLatestToast());
        // Requesting a code fills in a valid one, so the next commit gets past the code check to
        // the password-length check.
        psw.findViewById(R.id.btn_ckeckCode).performClick();
        type(psw, R.id.et_newpsw, "12345");
        psw.findViewById(R.id.btn_commit).performClick();
        assertEquals("密码不能少于6位", ShadowToast.getTextOfLatestToast());
        type(psw, R.id.et_newpsw, "123456");
        psw.findViewById(R.id.btn_commit).performClick();
        waitFor(() -> dialogSays("该手机号未注册"));
    }

    /**
     * Sets the name and address on the server first, so the edit screen must load them before they
     * are changed. The picture is replaced through the gallery and crop flow, and both the server
     * and the mine tab must show the new logo and details.
     */
    @Test
    public void myDetailsAndPictureSavedAndShownOnMineTab() throws Exception {
        int id = loginAs("13900000007");
        post("/API/UpdateUser.ashx", "id", "" + id, "user_name", "王五", "address", "老街3号");
        ActivityController<MainActivity> main = mineTab();
        View mine = mineView(main.get());
        mine.findViewById(R.id.tv_edit).performClick();
        UserInfoActivity info = open(shadowOf(main.get()).getNextStartedActivity());
        waitFor(() -> text(info, R.id.et_name).equals("王五"));
        assertEquals("老街3号", text(info, R.id.et_address));
        // picture: gallery pick of a real PNG, then the crop result
        File png = new File(Environment.getExternalStorageDirectory(), "pick.png");
        // An 8×8 PNG on external storage stands as the picked gallery image.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        info.findViewById(R.id.iv_icon).performClick();
        ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // Clicks row 1 of the picture-source dialog; performItemClick needs the row view, its
        // position and its id.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        // Returns the PNG's URI as the gallery result; the app must then start the crop with that
        // same URI.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Uri.fromFile(png), crop.intent.getData());
        // The crop result carries the cropped bitmap in the "data" extra.
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", BitmapFactory.decodeFile(png.getPath())));
        waitFor(() -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // The server stores the uploaded picture under /upload/, and the icon's image URL must end
        // with that path.
        String logo = post("/API/GetUserDetail.ashx", "id", "" + id).getString("user_logo");
        assertTrue(logo.startsWith("/upload/"));
        assertTrue(url(info.findViewById(R.id.iv_icon)).endsWith(logo));
        // The uploaded file must begin with the PNG signature bytes 0x89 and 'P'.
        try (InputStream in = new URL(server.url() + logo).openStream()) {
            assertEquals(0x89, in.read());
            assertEquals('P', in.read());
        }
        // name and address
        type(info, R.id.et_name, "李四");
        type(info, R.id.et_address, "新街口2号");
        info.findViewById(R.id.btn_save).performClick();
        // Saving finishes the screen only after the server accepts, so the server details can be
        // checked right after.
        waitFor(info::isFinishing);
        JSONObject detail = post("/API/GetUserDetail.ashx", "id", "" + id);
        assertEquals("李四", detail.getString("user_name"));
        assertEquals("新街口2号", detail.getString("address"));
        // Pausing and resuming makes the mine tab load again and show the saved name, address and
        // picture.
        main.pause().resume();
        waitFor(() -> text(mine, R.id.tv_name).equals("李四"));
        assertEquals("新街口2号", text(mine, R.id.tv_address));
        assertTrue(url(mine.findViewById(R.id.iv_icon)).endsWith(logo));
    }

    // ---- helpers

    private static ActivityController<MainActivity> mineTab() {
        // Returns the controller rather than the activity, so tests can pause and resume the
        // screen to make the mine tab load again.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tab_mine).performClick();
        waitFor(() -> mineView(main.get()) != null);
        return main;
    }

    /**
     * Returns null until MineFragment has been added and has a view; mineTab waits on this.
     */
    private static View mineView(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) return f.getView();
        }
        return null;
    }

    /**
     * Returns the newest toast, which is an older one if this commit showed none.
     */
    private static String commit(RegistActivity reg, String password, String confirm) {
        type(reg, R.id.et_password, password);
        type(reg, R.id.et_confirmPassword, confirm);
        reg.findViewById(R.id.btn_commit).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String signIn(LoginActivity login, String phone, String password) {
        type(login, R.id.et_account, phone);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_commit).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * True only while the newest alert dialog is showing with exactly this message.
     */
    private static boolean dialogSays(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
    }

    /**
     * The preferences file the app keeps its login state in, as the assertions on islogin and
     * user_info show.
     */
    private static SharedPreferences sp() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Reads NetworkImageView's private mUrl by reflection. The field is declared there, so it is
     * looked up on that class, and the cast needs a CircleNetworkImageView.
     */
    private static String url(View icon) throws Exception {
        Field f = com.android.volley.toolbox.NetworkImageView.class.getDeclaredField("mUrl");
        f.setAccessible(true);
        return (String) f.get((CircleNetworkImageView) icon);
    }
}
