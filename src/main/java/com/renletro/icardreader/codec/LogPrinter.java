/*
 * Turns a queued LogRecord into one printed line when the logger asks for its text. Byte payloads
 * become a length plus a hex dump, and other data goes through ObjectFormatter. The line is also
 * written to standard output and returned.
 */
package com.renletro.icardreader.codec;

import com.renletro.common.util.ObjectFormatter;
import com.renletro.log.LogEntry;

import java.util.Date;

class LogPrinter implements LogEntry {
    private LogRecord record;
    private int level = 3;

    public LogPrinter(LogRecord record, int level) {

        this.record = record;
        this.level = level;
    }


    @Override
    public String getPrefix() {
        return AppLog.tag;
    }

    @Override
    public String getText() {

        Object data = this.record.getData();
        Throwable err = this.record.getError();

        // Only the first 32 bytes are dumped, as two 16-byte rows. For example, a 40-byte array
        // shows "40)" and then rows at offsets 0 and 0x10.
        if (data instanceof byte[]) {
            data = String.valueOf(((byte[]) data).length)
                    + ")\r\n"
                    + HexUtil.hexDump((byte[]) data, 0, 32);
        }

        try {
            data = ObjectFormatter.format(data);

        } catch (Exception e) {
            data = String.valueOf(data);
        }

        // Levels 0 to 3 each pick their own label, and any other level falls through to the last
        // branch. The source's string form loses its first nine characters.
        String text = AppLog.timeFormat.format(new Date())
                + " " + (
                (this.level == 0) ? "" : (
                        (this.level == 1) ? "" : (
                                (this.level == 2) ? "" : (
                                        (this.level == 3) ? "" : ""
                                )
                        )
                )
        )
                + " [" + String.valueOf(this.record.getSource()).substring(9) + "]"
                + " " + this.record.getLabel() + "\t"
                + data + ((err == null) ? "" :
                "\r\n" + ObjectFormatter.format(err));

        System.out.println(text);
        return text;
    }
}
