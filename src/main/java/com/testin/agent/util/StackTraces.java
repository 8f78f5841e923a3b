package com.testin.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Stack trace text of a throwable; the last one is remembered until reset. */
public class StackTraces {

	private static Throwable last;
	private static String lastText;

	/** Forgets the remembered trace, or remembers throwable's (null: none). */
	public static synchronized void reset(Throwable throwable) {
		last = throwable;
		lastText = null;
		if (throwable != null) {
			StringWriter writer = new StringWriter();
			throwable.printStackTrace(new PrintWriter(writer));
			lastText = writer.toString();
		}
	}

	public static synchronized String getStackTrace(Throwable throwable) {
		if (throwable != last) {
			reset(throwable);
		}
		return lastText;
	}
}
