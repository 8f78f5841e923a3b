package com.testin.agent.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.testin.agent.entity.ReportPacket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reports that could not be sent, kept on the device (oldest first) until an upload takes them along. */
public class ReportCache {

	private static final String KEY = "reports";
	private final SharedPreferences sp;

	public ReportCache(Context context) {
		sp = context.getSharedPreferences("testin_reports", Context.MODE_PRIVATE);
	}

	/** The oldest saved report, or null when none waits. */
	public ReportPacket getCachedPacket() {
		JSONObject json = load().optJSONObject(0);
		if (json == null) {
			return null;
		}
		ReportPacket packet = new ReportPacket();
		packet.setType(json.optString("type"));
		packet.setData(json.optJSONObject("data"));
		return packet;
	}

	public void add(ReportPacket packet) {
		synchronized (ReportCache.class) {
			store(load().put(packet.toJson()));
		}
	}

	/** The server took the report at index (-1: the one getCachedPacket gave): forget it. */
	public void markSent(int index) {
		synchronized (ReportCache.class) {
			JSONArray reports = load();
			reports.remove(index < 0 ? 0 : index);
			store(reports);
		}
	}

	/** The server refused the report at index (-1: the one getCachedPacket gave): keep it, behind the others. */
	public void markFailed(int index) {
		synchronized (ReportCache.class) {
			JSONArray reports = load();
			Object report = reports.remove(index < 0 ? 0 : index);
			if (report != null) {
				reports.put(report);
			}
			store(reports);
		}
	}

	private JSONArray load() {
		try {
			return new JSONArray(sp.getString(KEY, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private void store(JSONArray reports) {
		// commit: the process may be about to die
		sp.edit().putString(KEY, reports.toString()).commit();
	}
}
