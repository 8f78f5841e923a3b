/*
 * Background thread that builds a type-10 report from the submitted crash fields. Depending on the
 * device report mode, it uploads the report through CrashHandler.reportCrash or only saves it
 * locally.
 */
package com.testin.agent.crash;

import com.testin.agent.data.CrashReport;
import com.testin.agent.util.DeviceInfo;
import com.testin.agent.util.ReportFormatter;

class ReportThread extends Thread {
    final CrashHandler mCrashHandler;
	private final int crashID;
	private final String crashContent;
	private final String crashDescription;
	
	ReportThread(CrashHandler crashHandler, int crashID, String crashContent, String crashDescription) {
	    this.mCrashHandler = crashHandler;
		this.crashID = crashID;
		this.crashContent = crashContent;
		this.crashDescription = crashDescription;
	}

	public void run() {
        CrashReport crash = ReportFormatter.createReport(mCrashHandler.context, crashID, 10, "", crashContent, crashDescription);
		
		// 0: upload right away, 1: only store the report locally
		switch (DeviceInfo.getReportMode(mCrashHandler.context)) {	
		case 0:
			mCrashHandler.reportCrash(crash);			
			break;
	
		case 1:		
			try {
			    ReportFormatter.saveReport(mCrashHandler.context, crash);
			} catch (Exception e) {
				CrashHandler.reportException(e);
			} finally {
			    // Set in finally so that submitCrashSync's wait loop ends even if saving throws.
			    mCrashHandler.reported = true;
			}
			break;	
		}
		
		super.run();
	}
}
