/*
 * Supplies a log file name prefix and one line of text to write.
 */
package com.renletro.log;

/**
 * 文件日志记录的接口
 *
 */
public interface LogEntry {

    public String getPrefix();

    public String getText();

}
