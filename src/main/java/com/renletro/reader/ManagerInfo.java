/*
 * Serializable settings holder for the reader manager, covering account, password, key, server
 * address, device serial and preferred servers. Each property has a pair of same-named methods:
 * one takes a value and returns this for chaining, the other reads it back. ReaderDriver decodes
 * the key from it and passes the object to ReaderManagerService and to ServerConnection.connect.
 */
package com.renletro.reader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagerInfo implements Serializable {

    private String account;
    private boolean authorised;
    private Map datas;
    private String deviceSn;
    private String driverVersion;
    private String host;
    private String key;
    private String name;
    private String password;
    private int port;
    private List<ReaderServerInfo> preferredServers;
    /**
     * Defaults to 3. Only setConnectMethod changes it, and unlike the other fields it has no
     * chaining setter.
     */
    private int connectMethod = 3;

    public ManagerInfo() {
        authorised = false;
        driverVersion = "2.0";
        preferredServers = new ArrayList<ReaderServerInfo>();
        datas = new HashMap();
    }

    public ManagerInfo accessAccount(String account) {
        this.account = account;
        return this;
    }

    public String accessAccount() {
        return account;
    }

    public ManagerInfo accessPassword(String password) {
        this.password = password;
        return this;
    }

    public String accessPassword() {
        return password;
    }

    public ManagerInfo authorise(boolean authorised) {
        this.authorised = authorised;
        return this;
    }

    public boolean authorise() {
        return authorised;
    }

    public int connectMethod() {
        return connectMethod;
    }

    /**
     * Merges the given entries into the existing map instead of replacing it, so earlier keys
     * survive unless the new map overwrites them.
     */
    public ManagerInfo datas(Map map) {
        this.datas.putAll(map);
        return this;
    }

    public Map datas() {
        return datas;
    }

    public ManagerInfo deviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
        return this;
    }

    public String deviceSn() {
        return deviceSn;
    }

    public ManagerInfo driverVersion(String version) {
        // Concatenating with an empty string turns a null argument into the text "null" rather
        // than storing null.
        this.driverVersion = version + "";
        return this;
    }

    public String driverVersion() {
        return driverVersion;
    }

    public ManagerInfo host(String host) {
        this.host = host;
        return this;
    }

    public String host() {
        return host;
    }

    public ManagerInfo key(String key) {
        this.key = key;
        return this;
    }

    public String key() {
        return key;
    }

    public ManagerInfo name(String name) {
        this.name = name;
        return this;
    }

    public String name() {
        return name;
    }

    public int port() {
        return port;
    }

    public ManagerInfo port(int port) {
        this.port = port;
        return this;
    }

    public ManagerInfo preferServer(ReaderServerInfo server) {
        // Relies on ReaderServerInfo equality. A new server goes to the front, so the no-argument
        // preferServer returns the most recently added one. Re-adding a known server leaves its
        // position unchanged.
        if (!preferredServers.contains(server)) {
            preferredServers.add(0, server);
        }
        return this;
    }

    public ReaderServerInfo preferServer() {
        if (preferredServers.size() > 0) {
            return preferredServers.get(0);
        }
        return null;
    }

    public List<ReaderServerInfo> preferServers() {
        return preferredServers;
    }

    public void setConnectMethod(int connectMethod) {
        this.connectMethod = connectMethod;
    }

    public String toString() {
        // A blank or whitespace-only name falls back to the host, which may itself be null.
        if ((name != null) && (name.trim().length() != 0)) return name;
        return host;
    }
}
