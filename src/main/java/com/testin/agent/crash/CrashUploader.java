/*
 * Sends one report body by HTTP POST as UTF-8 JSON and reads the whole reply back as UTF-8 text.
 * Any I/O failure, such as a refused connection or a timeout, is logged and returned as null, and
 * the connection is always disconnected.
 */
package com.testin.agent.crash;

import com.testin.agent.base.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** POSTs a report body; kind ("submore", "sdkcatch") goes in the X-Report-Kind header. */
public class CrashUploader {

	/** The reply text, or null when the upload failed. */
	public static String upload(String url, String body, String kind, int timeout) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// The same timeout, in milliseconds, applies to connecting and to each read.
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("X-Report-Kind", kind);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// For an error status, getInputStream throws, so those replies also end as null.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} catch (IOException e) {
			Logger.warn("CrashUploader", "upload failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
