package com.renletro.reader;

import java.io.Serializable;

/**
 * One decode server. The priority is its measured connect delay in ms: -1 until measured,
 * Integer.MAX_VALUE when unreachable.
 */
public class ReaderServerInfo implements Serializable {

    private String host;
    private int port;
    private int priority = -1;

    public ReaderServerInfo host(String host) {
        this.host = host;
        return this;
    }

    public String host() {
        return host;
    }

    public ReaderServerInfo port(int port) {
        this.port = port;
        return this;
    }

    public int port() {
        return port;
    }

    public ReaderServerInfo priority(int priority) {
        this.priority = priority;
        return this;
    }

    public int priority() {
        return priority;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReaderServerInfo)) return false;
        ReaderServerInfo other = (ReaderServerInfo) o;
        return port == other.port && String.valueOf(host).equals(String.valueOf(other.host));
    }

    @Override
    public int hashCode() {
        return String.valueOf(host).hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
