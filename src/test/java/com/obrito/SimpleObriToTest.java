/*
 * Covers SimpleObriTo, which writes its own communication file with region eu by default. When the
 * file holds a token, it starts the tunnel itself 60 ticks after enable. Tests check help, status,
 * test and stop with no tunnel, and refusal without a token. They also check a manual start whose
 * replies give the host:port players enter, and the delayed auto-start. Tunnel tests end by
 * checking the public address closes.
 */
package com.obrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class SimpleObriToTest extends ServerTest {

    @Test
    void enableWritesItsOwnFileAndWaitsForAToken() throws Exception {
        SimpleObriTo plugin = loadSimpleObriTo();
        File file = communicationFile(plugin);
        String written = Files.readString(file.toPath());
        assertTrue(written.contains("auth_token=YOUR_AUTH_TOKEN_HERE\n"));
        assertTrue(written.contains("region=eu\n") && written.contains("port=25565\n"));
        assertTrue(log.contains("Communication file location: " + file.getAbsolutePath()));

        // 100 ticks go past the 60-tick auto-start point, but with only the placeholder token
        // nothing reaches the console.
        for (int tick = 0; tick < 100; tick++) {
            server.tick();
        }
        assertTrue(console.isEmpty());
    }

    @Test
    void helpAndUnknownSubcommand() throws Exception {
        loadSimpleObriTo();
        List<String> help = type("ngrok help");
        assertEquals("=== Simple Ngrok Plugin ===", help.get(0));
        assertEquals(6, help.size());
        assertEquals(help, type("ngrok"));
        assertEquals(List.of("Unknown command! Use /ngrok help"), type("ngrok config"));
    }

    @Test
    void statusTestAndStopWithNoTunnel() throws Exception {
        loadSimpleObriTo();
        assertEquals(List.of("Ngrok tunnel is INACTIVE"), type("ngrok status"));
        assertEquals(List.of("No tunnel is active!"), type("ngrok test"));
        assertEquals(List.of("No tunnel is currently active!"), type("ngrok stop"));
    }

    @Test
    void startIsRefusedWhileNoTokenIsSet() throws Exception {
        SimpleObriTo plugin = loadSimpleObriTo();
        assertEquals(List.of("Ngrok is not configured!",
            "Please edit the ngrok-communication.txt file with your auth token and region.",
            "File location: " + communicationFile(plugin).getAbsolutePath()), type("ngrok start"));
    }

    @Test
    void startGivesTheMinecraftAddress() throws Exception {
        try (ServerSocket minecraft = localListener()) {
            configure("SimpleObriTo", "auth_token=test-token\nport=" + minecraft.getLocalPort() + "\n");
            installAgent("SimpleObriTo");
            SimpleObriTo plugin = loadSimpleObriTo();

            // Typed before the auto-start is due, and waited for without ticks so that it stays not due
            assertEquals(List.of("Starting ngrok tunnel..."), type("ngrok start"));
            assertEquals(List.of("Tunnel is already starting!"), type("ngrok start"));
            // Polls with sleep only, so no tick runs and the scheduled auto-start stays pending
            // while the manual start completes.
            for (int i = 0; i < 200 && !plugin.isTunnelActive(); i++) {
                Thread.sleep(100);
            }
            assertOneAgentHidingToken("test-token");
            String url = plugin.getPublicUrl();
            String address = url.replace("tcp://", "");
            // waitFor ticks, so the auto-start now runs, finds the tunnel already up and says so
            // on the console.
            waitFor(() -> console.contains("Tunnel is already active!"));
            assertTrue(console.contains("[Ngrok] Use this address in Minecraft: " + address));
            assertTrue(log.contains("Players can connect using: " + address));

            assertEquals(List.of("Ngrok tunnel is ACTIVE", "Public URL: " + url, "Minecraft Address: " + address, "Region: eu"),
                type("ngrok status"));
            assertTrue(type("ngrok test").contains("Try connecting to: " + address));
            assertTunnelReaches(url, minecraft);

            type("ngrok stop");
            assertFalse(plugin.isTunnelActive());
            assertTunnelClosed(url);
        }
    }

    @Test
    void tokenInTheFileStartsTheTunnel60TicksAfterEnable() throws Exception {
        configure("SimpleObriTo", "auth_token=test-token\n");
        installAgent("SimpleObriTo");
        SimpleObriTo plugin = loadSimpleObriTo();
        // Ticks 1 to 59 leave the auto-start not yet due, so the console must stay empty; the tick
        // after the loop is the 60th and runs it.
        for (int tick = 1; tick < 60; tick++) {
            server.tick();
        }
        assertTrue(console.isEmpty());
        server.tick();
        assertEquals(List.of("Starting ngrok tunnel..."), console);

        waitFor(plugin::isTunnelActive);
        String url = plugin.getPublicUrl();
        server.disablePlugins();
        assertTunnelClosed(url);
    }
}
