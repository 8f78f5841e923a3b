/*
 * A mutable holder for a packet type and its JSON data, which toJson writes out.
 * ReportFormatter.saveReport fills one per report, and ReportCache stores its JSON.
 */
package com.testin.agent.entity;

import org.json.JSONException;
import org.json.JSONObject;

/** One element of the upload: {"type": "submit"|"exception", "data": {...}}. */
public class ReportPacket {

	private String type;
	private JSONObject data;

	public void setType(String type) {
		this.type = type;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
