/*
 * Builds a CrashReport stamped with the current time and the app's package and version name, and
 * turns a report into the flat JSON sent upstream. saveReport wraps that JSON in a ReportPacket,
 * typed "exception" for type 11 and "submit" for any other type, including crash type 10. It then
 * appends the packet to ReportCache for a later upload. formatCrash and formatException share one
 * format, which also adds the device maker and model, OS release and SDK level.
 */
package com.testin.agent.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.testin.agent.data.CrashReport;
import com.testin.agent.data.ReportCache;
import com.testin.agent.entity.ReportPacket;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds reports, turns them into upload data and keeps unsent ones on the device. */
public class ReportFormatter {

	public static CrashReport createReport(Context context, int id, int type, String tag, String content, String description) {
		String version = "";
		try {
			// When the package lookup throws, version stays the empty string.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// keeps ""
		}
		return new CrashReport(id, type, tag, content, description, System.currentTimeMillis(), context.getPackageName(), version);
	}

	/** Keeps the report on the device; it goes with the next upload. */
	public static void saveReport(Context context, CrashReport crash) {
		ReportPacket packet = new ReportPacket();
		if (crash.getType() == 11) {
			packet.setType("exception");
			packet.setData(formatException(crash));
		} else {
			packet.setType("submit");
			packet.setData(formatCrash(crash));
		}
		new ReportCache(context).add(packet);
	}

	public static JSONObject formatCrash(CrashReport crash) {
		return format(crash);
	}

	public static JSONObject formatException(CrashReport crash) {
		return format(crash);
	}

	private static JSONObject format(CrashReport crash) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", crash.getId());
			json.put("tag", crash.getTag());
			json.put("st", crash.getContent());
			json.put("desc", crash.getDescription());
			json.put("time", crash.getTime());
			json.put("pkg", crash.getAppPackage());
			json.put("ver", crash.getAppVersion());
			json.put("model", Build.MANUFACTURER + " " + Build.MODEL);
			json.put("os", Build.VERSION.RELEASE);
			json.put("sdk", Build.VERSION.SDK_INT);
		} catch (JSONException e) {
			// The keys are fixed and the values are strings or numbers, so put is not expected to
			// throw; the checked exception is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		return json;
	}
}
