/*
 * Checks how ReaderManagerService ranks servers. After getService(true) the reachable server comes
 * first and the unreachable one sorts last with priority Integer.MAX_VALUE. serverError pushes the
 * leader aside, and checkNetwork measures again so the reachable server leads once more.
 */
package com.renletro.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderManagerServiceTest {

    @Test
    public void ordersByMeasuredDelayAndDropsAFailedServer() throws Exception {
        ReaderManagerService manager = ReaderManagerService.getManager();
        // A ManagerInfo with nothing set yields no server, so fastServer answers null.
        // setManagerInfo returns the manager, which lets the calls chain.
        assertNull(manager.setManagerInfo(new ManagerInfo()).fastServer());

        try (ServerSocket up = new ServerSocket(0)) {
            ServerSocket gone = new ServerSocket(0);
            int goneport = gone.getLocalPort();
            // Binding port 0 picks a free port, and closing it leaves that port with no listener,
            // so any connection to it fails.
            gone.close();
            ManagerInfo info = new ManagerInfo().host("127.0.0.1").port(goneport)
                    .preferServer(new ReaderServerInfo().host("127.0.0.1").port(up.getLocalPort()));
            manager.setManagerInfo(info).getService(true);

            List<ReaderServerInfo> servers = manager.servers();
            assertEquals(2, servers.size());
            assertEquals(up.getLocalPort(), servers.get(0).port());
            assertEquals(Integer.MAX_VALUE, servers.get(1).priority());
            assertEquals(servers.get(0), manager.fastServer());

            manager.serverError(servers.get(0), 0);
            assertEquals(Integer.MAX_VALUE, manager.fastServer().priority());
            // measured again, the working server leads once more
            manager.checkNetwork(null);
            assertEquals(up.getLocalPort(), manager.fastServer().port());
        }
    }
}
