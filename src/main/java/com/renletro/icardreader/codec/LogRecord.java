package com.renletro.icardreader.codec;

/**
 * One log record: its level, data, error, the label it is logged under and where it was made.
 */
public class LogRecord {

    private int level;
    private Object data;
    private Throwable error;
    private String label = "";
    /** "thread://" and the name of the thread that made the record. */
    private final String source = "thread://" + Thread.currentThread().getName();

    public LogRecord setLevel(int level) {
        this.level = level;
        return this;
    }

    public LogRecord setData(Object data) {
        this.data = data;
        return this;
    }

    public LogRecord setError(Throwable error) {
        this.error = error;
        return this;
    }

    public LogRecord log(String label) {
        this.label = label;
        return this;
    }

    public Object getData() {
        return data;
    }

    public Throwable getError() {
        return error;
    }

    public String getLabel() {
        return label;
    }

    public String getSource() {
        return source;
    }
}
