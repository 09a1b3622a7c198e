package com.renletro.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The shared manager of the decode servers: keeps them ordered by their measured delay, fastest
 * first, and measures them again on its network check thread.
 */
public class ReaderManagerService {

    static final String TAG = "ReaderManager";
    private static final int CONNECT_TIMEOUT = 3000;
    private static ReaderManagerService manager;

    Context context;
    volatile boolean stopped;
    final Object lock = new Object();
    long lastServiceRefresh;
    long serviceRefreshInterval = 10 * 60 * 1000L;
    long lastNetworkCheck;
    long networkCheckInterval = 60 * 1000L;

    private ManagerInfo info;
    private final List<ReaderServerInfo> serverList = new ArrayList<ReaderServerInfo>();
    private volatile boolean busy;

    public static synchronized ReaderManagerService getManager() {
        if (manager == null) {
            manager = new ReaderManagerService();
            manager.loadCache();
            NetworkCheckThread thread = new NetworkCheckThread(manager);
            thread.setDaemon(true);
            thread.start();
        }
        return manager;
    }

    public ReaderManagerService setManagerInfo(ManagerInfo info) {
        this.info = info;
        getService(false);
        return this;
    }

    public ManagerInfo getManagerInfo() {
        return info;
    }

    /** The servers, fastest first. */
    public synchronized List<ReaderServerInfo> servers() {
        Collections.sort(serverList, new Comparator<ReaderServerInfo>() {
            @Override
            public int compare(ReaderServerInfo a, ReaderServerInfo b) {
                return Integer.compare(a.priority(), b.priority());
            }
        });
        return new ArrayList<ReaderServerInfo>(serverList);
    }

    public ReaderServerInfo fastServer() {
        List<ReaderServerInfo> list = servers();
        return list.isEmpty() ? null : list.get(0);
    }

    /** Marks the server unusable until it is measured again. */
    public synchronized void serverError(ReaderServerInfo server, int code) {
        ReaderLog.log(TAG, "服务器错误 " + server + " code " + code);
        int index = serverList.indexOf(server);
        if (index >= 0) serverList.get(index).priority(Integer.MAX_VALUE);
    }

    /** Measures each server's TCP connect time as its priority (the argument is not used). */
    public void checkNetwork(Object unused) {
        if (busy) return;
        for (ReaderServerInfo server : servers()) {
            long start = System.currentTimeMillis();
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(server.host(), server.port()), CONNECT_TIMEOUT);
                server.priority((int) (System.currentTimeMillis() - start));
            } catch (IOException e) {
                server.priority(Integer.MAX_VALUE);
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            ReaderLog.log(TAG, "服务器 " + server + " 延迟 " + server.priority());
        }
    }

    /**
     * Rebuilds the list from the ManagerInfo: its preferred servers, then its host and port when
     * set. Servers already known keep their measured priority. Measures them when refresh is true.
     */
    public void getService(boolean refresh) {
        List<ReaderServerInfo> fresh = new ArrayList<ReaderServerInfo>();
        if (info != null) {
            fresh.addAll(info.preferServers());
            if (info.host() != null && info.port() > 0) {
                ReaderServerInfo own = new ReaderServerInfo().host(info.host()).port(info.port());
                if (!fresh.contains(own)) fresh.add(own);
            }
        }
        synchronized (this) {
            for (ReaderServerInfo server : fresh) {
                int known = serverList.indexOf(server);
                if (known >= 0 && server.priority() == -1) server.priority(serverList.get(known).priority());
            }
            serverList.clear();
            serverList.addAll(fresh);
        }
        if (refresh) checkNetwork(null);
    }

    private static File cacheFile() {
        return new File(StorageLogger.getStorageDir() + File.separator + "sunrise" + File.separator
                + "btreader" + File.separator + "servers.txt");
    }

    /** Writes the measured list, a line "host port priority" each. */
    public void saveToCache() {
        if (StorageLogger.getStorageDir() == null) return;
        File file = cacheFile();
        file.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(file)) {
            for (ReaderServerInfo server : servers()) {
                out.println(server.host() + " " + server.port() + " " + server.priority());
            }
        } catch (IOException e) {
            ReaderLog.log(TAG, "保存服务器列表失败 " + e.getMessage());
        }
    }

    private void loadCache() {
        if (StorageLogger.getStorageDir() == null || !cacheFile().isFile()) return;
        try (BufferedReader in = new BufferedReader(new FileReader(cacheFile()))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.trim().split(" ");
                if (parts.length != 3) continue;
                serverList.add(new ReaderServerInfo().host(parts[0])
                        .port(Integer.parseInt(parts[1])).priority(Integer.parseInt(parts[2])));
            }
        } catch (IOException | NumberFormatException e) {
            ReaderLog.log(TAG, "读取服务器列表失败 " + e.getMessage());
        }
    }

    /** Keeps measuring out of the way while a read runs. */
    public void setIsBusy(boolean busy) {
        this.busy = busy;
    }

    /** True when Android reports a connected network; without a context it is assumed. */
    public boolean isNetWorkEnable(Context context) {
        if (context == null) return true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }
}
