/*
 * Builds crash reports and uploads them, keeping the previous default uncaught-exception handler
 * for hand-off. In uncaughtException, the crash is submitted synchronously: a ReportThread builds
 * the report and then uploads it through reportCrash or saves it, while the crashing thread polls
 * the shared volatile reported flag. reportCrash sends the new packet along with any cached
 * packet. It saves the report locally when there is no network, an empty reply, a non-zero result
 * or an exception, and marks the cached packet sent or failed. Errors raised inside the reporter
 * itself go out separately through reportException.
 */
package com.testin.agent.crash;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.base.Logger;
import com.testin.agent.data.CrashReport;
import com.testin.agent.data.ReportCache;
import com.testin.agent.entity.ReportPacket;
import com.testin.agent.util.DeviceInfo;
import com.testin.agent.util.NetUtils;
import com.testin.agent.util.ReportFormatter;
import com.testin.agent.util.StackTraces;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler{

	/**
	 * Captured in the constructor, so it is whatever default handler was set before the first
	 * getInstance call.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private static CrashHandler instance;
	Context context;
	/**
	 * Written by the report thread and read by the polling thread, hence volatile. Nothing here
	 * sets it back to false.
	 */
	volatile boolean reported = false;
	boolean infoSent = false;
	
	private CrashHandler(Context context) {
		this.context = context;
		initDefaultHandler();
	}
	
	/**
	 * Lazily created; the Context from the first call is kept, and contexts passed later are
	 * ignored.
	 */
	public static CrashHandler getInstance(Context context) {
		if (instance == null) {
			instance = new CrashHandler(context);
		}
		return instance;
	}
	
	private void initDefaultHandler() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	void reportCrash(CrashReport crash) {			    
		
		ReportPacket reportPacket = new ReportPacket();
		ReportCache reportCache = new ReportCache(context);
		// Read before the network check so that a cached packet can go out in the same upload.
		ReportPacket reportCacheInfo = reportCache.getCachedPacket();

		if (!NetUtils.isNetworkAvailable(context)) {
			ReportFormatter.saveReport(context, crash);
			Logger.info("TesetinCrashHandler", "Current network is disconnected or disabled");
			// Set here because this return skips the finally block below, and the synchronous
			// caller waits on this flag.
			reported = true;
			return;
		} else {
			// Type 10 comes from ReportThread. Any type other than 10 or 11 leaves the packet with
			// no type or data set.
			switch (crash.getType()) {
			default:
				break;
			case 10:
				reportPacket.setType("submit");
				reportPacket.setData(ReportFormatter.formatCrash(crash));
				break;
			case 11:
				reportPacket.setType("exception");
				reportPacket.setData(ReportFormatter.formatException(crash));
				break;
			}
		}

		JSONArray reportSendArray = new JSONArray();
		reportSendArray.put(reportPacket.toJson());
		// The new packet goes first, at index 0, with the cached one after it.
		if (reportCacheInfo != null) {
			reportSendArray.put(reportCacheInfo.toJson());
		}
		
		try {
			StackTraces.reset(null);
			int timeout = DeviceInfo.getUploadTimeout(context);
			String responseBody = CrashUploader.upload(NetUtils.buildUrl("/cpi/crash"), reportSendArray.toString(), "submore", timeout);
			
			if (TextUtils.isEmpty(responseBody)) {
				ReportFormatter.saveReport(context, crash);
				return;
			}
			
			JSONObject resJson = new JSONObject(responseBody);
			// "en" is 0 when the server accepted the report
			switch (resJson.getInt("en")) {
			case 0:
				if (reportCacheInfo != null) {
					reportCache.markSent(-1);
				}
				break;
			default:
				ReportFormatter.saveReport(context, crash);
				if (reportCacheInfo != null) {
					reportCache.markFailed(-1);
				}
				break;
			}
		} catch (Exception e) {
			ReportFormatter.saveReport(context, crash);
			reportException(e);
		} finally {
			// Runs on every path past the offline check, including the early return on an empty
			// reply and any exception.
			reported = true;
		}
	}
	
	/**
	 * Static, so it works without an instance. It uses a fixed 30000 ms timeout and only logs its
	 * own failures, so it never throws back into the caller.
	 */
	public static void reportException(Exception e) {		
		try {
			JSONObject reportPacket = new JSONObject();
			reportPacket.put("et", StackTraces.getStackTrace(e));
			String reportSendString = reportPacket.toString();
			CrashUploader.upload(NetUtils.buildUrl("/cpi/crash"), reportSendString, "sdkcatch", 30000);
		} catch (Exception e2) {
			Logger.warn("TesetinCrashHandler", "Exception: " + e2.toString());
		}
	}
	
	public void submitCrashSync(int crashID, String crashContent, String crashDescription) {		
		if (context == null) {
			reportException(new Exception("mContext is null"));
		} else {
			StackTraces.reset(null);
			ReportThread reportClient = new ReportThread(this, crashID, crashContent, crashDescription);
			reportClient.start();
			// Polls every millisecond until the report thread finishes. If the context is null,
			// this branch is skipped and the method returns at once.
			while (reported == false) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
					reportException(e);
				}
			}
		}
	}
	
	public void submitCrashAsync(int crashID, String crashContent, String crashDescription) {		
		if (context == null) {
			return;
		} 
		if (infoSent){
			Logger.warn("TesetinCrashHandler", "Exception info is reported" );
			return;
		}
		StackTraces.reset(null);
		AsyncReportThread reportClient = new AsyncReportThread(this, crashID, crashContent, crashDescription);
		reportClient.start();
	}
	
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Once a report has finished, a later crash kills the process directly instead of reaching
		// the default handler.
		if (reported == true) {
			Logger.warn("TesetinCrashHandler", "Crash info is reported" );
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			// Uses crash id 0 with an empty description, then hands off to the previous handler.
			submitCrashSync(0, StackTraces.getStackTrace(e), "");
			defaultHandler.uncaughtException(t, e);
		}
	}
}
