/*
 * A background thread that builds a caught-exception report (type 11, empty tag) for the crash
 * handler. It uploads the report at once through reportCrash, or saves it to the device cache when
 * the report mode is store-only. On success it sets the handler's infoSent flag, and any exception
 * goes to CrashHandler.reportException. The handler's reported flag is read first and restored in
 * finally, so this report leaves the flag as it was even when building or sending fails.
 */
package com.testin.agent.crash;

import com.testin.agent.data.CrashReport;
import com.testin.agent.util.DeviceInfo;
import com.testin.agent.util.ReportFormatter;

/** Reports a caught exception (type 11) without blocking the caller. */
class AsyncReportThread extends Thread {
	private final CrashHandler mCrashHandler;
	private final int crashID;
	private final String crashContent;
	private final String crashDescription;

	AsyncReportThread(CrashHandler crashHandler, int crashID, String crashContent, String crashDescription) {
		this.mCrashHandler = crashHandler;
		this.crashID = crashID;
		this.crashContent = crashContent;
		this.crashDescription = crashDescription;
	}

	public void run() {
		// reportCrash marks "reported", which is about the crash: keep it as it was
		boolean crashReported = mCrashHandler.reported;
		try {
			CrashReport report = ReportFormatter.createReport(mCrashHandler.context, crashID, 11, "", crashContent, crashDescription);
			if (DeviceInfo.getReportMode(mCrashHandler.context) == 0) {
				mCrashHandler.reportCrash(report);
			} else {
				ReportFormatter.saveReport(mCrashHandler.context, report);
			}
			mCrashHandler.infoSent = true;
		} catch (Exception e) {
			CrashHandler.reportException(e);
		} finally {
			mCrashHandler.reported = crashReported;
		}
	}
}
