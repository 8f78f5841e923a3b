/*
 * An immutable value for one collected report: id, type, tag, trace text, description, creation
 * time and the app's package and version name. ReportFormatter.createReport builds it, and format
 * turns it into JSON.
 */
package com.testin.agent.data;

/** One report as collected: type 10 = crash, 11 = caught exception. */
public class CrashReport {

	private final int id;
	private final int type;
	private final String tag;
	private final String content;
	private final String description;
	/**
	 * Epoch milliseconds, taken from System.currentTimeMillis when createReport builds the report.
	 */
	private final long time;
	private final String appPackage;
	private final String appVersion;

	public CrashReport(int id, int type, String tag, String content, String description, long time, String appPackage, String appVersion) {
		this.id = id;
		this.type = type;
		this.tag = tag;
		this.content = content;
		this.description = description;
		this.time = time;
		this.appPackage = appPackage;
		this.appVersion = appVersion;
	}

	public int getId() { return id; }
	public int getType() { return type; }
	public String getTag() { return tag; }
	public String getContent() { return content; }
	public String getDescription() { return description; }
	public long getTime() { return time; }
	public String getAppPackage() { return appPackage; }
	public String getAppVersion() { return appVersion; }
}
