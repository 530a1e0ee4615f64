/*
 * Runs two tunnel tests against the local ngrok-cloud script, started once for the class and
 * destroyed after all tests. One test has "ngrok start" fetch the agent into an empty data folder.
 * The other drives NgrokApiManager directly. Setup fails, showing all the script printed, unless
 * its first output line mentions ready.
 */
package com.obrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against the stand-in for ngrok's servers, reached under their own names (see pom.xml). */
class NgrokCloudTest extends ServerTest {

    private static Process cloud;

    @BeforeAll
    static void startCloud() throws Exception {
        // Stderr is merged into stdout, so a startup error comes back from the same readLine and
        // appears in the failure message.
        cloud = new ProcessBuilder("python3", "stubs/ngrok-cloud/ngrok-cloud", "target/ngrok-cloud")
            .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(cloud.getInputStream()));
        // Blocks until the script prints a line; if it exits first, readLine gives null and the
        // assertion fails.
        String firstLine = output.readLine();
        assertTrue(firstLine != null && firstLine.contains("ready"),
            () -> "ngrok-cloud stand-in (it needs port 443): " + firstLine + "\n" + String.join("\n", output.lines().toList()));
    }

    @AfterAll
    static void stopCloud() {
        cloud.destroy();
    }

    @Test
    void startDownloadsTheAgentWhenItIsNowhere() throws Exception {
        configure("ObriTo", "auth_token=test-token\n");
        ObriTo plugin = loadObriTo();
        File agent = new File(plugin.getDataFolder(), "ngrok");
        // No agent file exists yet, so the start command has to download and extract one. Both
        // checks right after it pass only if that happened before the command returned.
        assertFalse(agent.exists());

        type("ngrok start");
        assertTrue(agent.canExecute());
        assertTrue(log.contains("Successfully extracted ngrok!"));
        waitFor(plugin.getNgrokManager()::isTunnelActive);
        type("ngrok stop");
    }

    @Test
    void apiManagerStartsAndStopsATunnelSession() throws Exception {
        ObriTo plugin = loadObriTo();
        NgrokApiManager api = new NgrokApiManager(plugin);
        // This test writes no communication file, so no token is set and the first startTunnel
        // call must be refused.
        assertFalse(api.startTunnel());
        assertTrue(log.contains("Ngrok is not configured! Please set your auth token."));

        try (ServerSocket minecraft = localListener()) {
            plugin.getConfigManager().setAuthToken("test-token");
            // The tunnel is pointed at the listener's ephemeral port, so assertTunnelReaches can
            // accept the forwarded connection on it.
            plugin.getConfigManager().setPort(minecraft.getLocalPort());
            assertTrue(api.startTunnel());
            assertTrue(api.getTunnelId().startsWith("ts_"));
            String url = api.getPublicUrl();
            // waitFor ticks the server, running scheduled tasks, until the console shows the line
            // for this exact URL.
            waitFor(() -> console.contains("[Ngrok] Tunnel established! Public URL: " + url));
            assertTunnelReaches(url, minecraft);

            api.stopTunnel();
            assertTrue(log.contains("Tunnel stopped via API"));
            assertNull(api.getTunnelId());
            assertTunnelClosed(url);
        }
    }
}
