/*
 * Runs a background loop while the service is not stopped. Whenever the network is available, it
 * refreshes the server list or re-checks the network once their intervals have passed, then saves
 * the service state to cache.
 */
package com.renletro.reader;

class NetworkCheckThread extends Thread {
	final ReaderManagerService service;

	public NetworkCheckThread(ReaderManagerService service) {
		super();
		this.service = service;
		setName("BACKGROUND-NET-CHACK-THREAD");
	}

	@Override
	public void run() {
		boolean isEnabled;
		try {
			while (!service.stopped) {
				isEnabled = service.isNetWorkEnable(service.context);
				if (isEnabled) {
					try {
						Thread.sleep(3000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Refresh the server list when due, otherwise re-check the network when due
					if (System.currentTimeMillis() - service.lastServiceRefresh > service.serviceRefreshInterval) {
						service.getService(true);
						service.saveToCache();
						// Timestamps are taken after the work finishes, so each interval counts
						// from the end of the last run.
						service.lastServiceRefresh = System.currentTimeMillis();
					} else if (System.currentTimeMillis() - service.lastNetworkCheck > service.networkCheckInterval) {
						service.checkNetwork(null);
						service.saveToCache();
						service.lastNetworkCheck = System.currentTimeMillis();
					}
					try {
						synchronized (service.lock) {
							// A notify on service.lock ends this wait early; otherwise each
							// enabled pass takes about 63 seconds, the 3 s sleep plus this 60 s
							// wait.
							service.lock.wait(60000L);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ReaderLog.log(ReaderManagerService.TAG, "退出管控系统");
	}
}
