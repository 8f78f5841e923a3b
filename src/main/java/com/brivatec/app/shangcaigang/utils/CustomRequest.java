/*
 * Volley request that sends a String map as form parameters and delivers the reply body parsed as
 * a JSONObject. Parsing happens on Volley's worker side in parseNetworkResponse, and
 * deliverResponse then hands the object to the listener. A bad encoding or invalid JSON becomes a
 * ParseError, which goes to the error listener instead. Cache headers from the reply are kept
 * through HttpHeaderParser.
 */
package com.brivatec.app.shangcaigang.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

// 表单参数的POST请求, 返回JSON
public class CustomRequest extends Request<JSONObject> {

	private Map<String, String> params;
	private Response.Listener<JSONObject> listener;

	public CustomRequest(int method, String url, Map<String, String> params,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.params = params;
		this.listener = listener;
	}

	@Override
	protected Map<String, String> getParams() {
		// Volley encodes this map into the POST body; a null or empty map sends no body.
		return params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The body is decoded as UTF-8 whatever charset the response headers name.
			String json = new String(response.data, "UTF-8");
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		listener.onResponse(response);
	}
}
