package com.ralvidex.proxy.active.example;

import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;
import com.ralvidex.proxy.active.stubs.TestKeyStore;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * The host's part: starts the active proxy on the port given (4444 by default) with the test
 * keystore, authenticates and accepts every agent that logs in, logs the statistics every
 * 30 seconds and stops on Enter.
 */
public class ActiveProxyExample {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4444;
        Logger logger = Logger.getLogger("active-proxy", "com.ralvidex.proxy.active.messages");

        ActiveProxyServerSocket server = ActiveProxyServerSocket.start(port, "TLS",
                TestKeyStore.keyManagers(), TestKeyStore.trustManagers(), logger, true,
                client -> {
                    client.doAuthenticated();
                    client.doAcceptConnection(client.getPassCode().getBytes());
                },
                client -> System.out.println("Disconnected: " + client));

        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(server::keepConnectionAliveAndStatistics, 30, 30, TimeUnit.SECONDS);

        System.out.println("Active proxy listening on port " + port + ". Press Enter to stop.");
        System.in.read();
        timer.shutdownNow();
        server.stopServer();
    }
}
