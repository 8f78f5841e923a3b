/*
 * Static helpers shared by screens: toasts, login state and user info kept in the "sp_config"
 * shared preferences, the app's version code, a random six-digit code, image-to-Base64 conversion
 * and removal of one JSONArray item. Login info is stored as a JSON string under "user_info", and
 * getLoginId and getLoginValue parse it again on each call.
 */
package com.brivatec.app.shangcaigang.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Random;

public class Utils {

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static boolean isLogin(Context context) {
		return context.getSharedPreferences("sp_config", Context.MODE_PRIVATE).getBoolean("islogin", false);
	}

	// 登录返回的用户信息
	private static JSONObject getLoginInfo(Context context) {
		try {
			// A missing entry parses as "{}" and a malformed one falls back to an empty object, so
			// callers get defaults instead of exceptions.
			return new JSONObject(context.getSharedPreferences("sp_config", Context.MODE_PRIVATE).getString("user_info", "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	public static int getLoginId(Context context) {
		// 0 when nobody is logged in or UserID is absent.
		return getLoginInfo(context).optInt("UserID", 0);
	}

	public static Object getLoginValue(Context context, String key) {
		// null when the key is absent, since opt returns null.
		return getLoginInfo(context).opt(key);
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 when the package info cannot be found.
			return 0;
		}
	}

	// 6位数字验证码
	public static String getCheckCode() {
		Random random = new Random();
		String code = "";
		// Digits are appended one at a time, so leading zeros stay, e.g. "042917".
		for (int i = 0; i < 6; i++)
			code += random.nextInt(10);
		return code;
	}

	// 图片文件转为PNG的base64字符串
	public static String imgsToBase64(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// NO_WRAP keeps the whole Base64 string on one line.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	// 返回去掉 index 项的新数组
	public static JSONArray jsonArrayRemove(JSONArray array, int index) {
		JSONArray result = new JSONArray();
		// The input is left unchanged; e.g. [a, b, c] with index 1 gives [a, c], and an index
		// outside the range copies every item.
		for (int i = 0; i < array.length(); i++) {
			if (i != index)
				result.put(array.opt(i));
		}
		return result;
	}

	public static void sysout(String msg) {
		System.out.println(msg);
	}
}
