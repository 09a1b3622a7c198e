/*
 * A log entry that keeps a file prefix and the StringUtil.join of its arguments with commas,
 * computed once at construction.
 */
package com.renletro.reader.logging;

import com.renletro.common.util.StringUtil;

public class LogEntry implements com.renletro.log.LogEntry {
	private String tag;
	private String joinedArgs;

	public LogEntry(String tag, String... args) {
		super();
		this.tag = tag;
		joinedArgs = StringUtil.join(args, ",");
	}

	@Override
	public String getPrefix() {
		return this.tag;
	}

	@Override
	public String getText() {
		return this.joinedArgs;
	}
}
