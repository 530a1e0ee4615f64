/*
 * Exercises the ObriTo plugin through console and player commands, on a fresh server for each
 * test. It covers default file writing, config parsing and fallbacks, help, permissions, and the
 * start, status and stop cycle with the agent copied into the data folder. The type helper returns
 * only the console lines one command produced, and waitFor ticks the server so scheduled work
 * runs. Tunnel tests open a loopback listener and check that a byte sent to the public URL reaches
 * it. They then check that the URL refuses connections once the tunnel is stopped.
 */
package com.obrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObriToTest extends ServerTest {

    @Test
    void enableWritesDefaultsOnlyWhenTheFileIsMissing() throws Exception {
        ObriTo plugin = loadObriTo();
        String written = Files.readString(communicationFile(plugin).toPath());
        assertTrue(written.contains("auth_token=YOUR_AUTH_TOKEN_HERE\n"));
        assertTrue(written.contains("region=us\n") && written.contains("protocol=tcp\n") && written.contains("port=25565\n"));
        assertFalse(plugin.getConfigManager().isConfigured());

        stopServer();
        startServer();
        // The data folder survives the restart, so this file exists before the load. Enable must
        // then leave it byte for byte as written, without adding the missing protocol or port
        // keys.
        Files.writeString(communicationFile(plugin).toPath(), "auth_token=abc\nregion=jp\n");
        ObriTo reloaded = loadObriTo();
        assertEquals("auth_token=abc\nregion=jp\n", Files.readString(communicationFile(reloaded).toPath()));
        assertTrue(reloaded.getConfigManager().isConfigured());
        assertEquals("jp", reloaded.getConfigManager().getRegion());
    }

    @Test
    void helpNoArgumentAndUnknownSubcommand() throws Exception {
        loadObriTo();
        List<String> help = type("ngrok help");
        assertEquals("=== Ngrok Plugin Commands ===", help.get(0));
        // A header plus six lines. A bare "/ngrok", slash included, must give the same reply.
        assertEquals(7, help.size());
        assertEquals(help, type("/ngrok"));
        assertEquals(List.of("Unknown command! Use /ngrok help for available commands."), type("ngrok launch"));
    }

    @Test
    void configReloadInfoUsageAndUnknownAction() throws Exception {
        ObriTo plugin = loadObriTo();
        File file = communicationFile(plugin);
        assertEquals(List.of("Configuration file: " + file.getAbsolutePath(), "Configured: No"), type("ngrok config info"));

        Files.writeString(file.toPath(), "auth_token=abc\nregion=au\n");
        assertEquals(List.of("Configuration reloaded!"), type("ngrok config reload"));
        // The action is given in upper case here, so the test expects "info" to match regardless
        // of case.
        assertEquals(List.of("Configuration file: " + file.getAbsolutePath(), "Configured: Yes", "Region: au"),
            type("ngrok config INFO"));

        assertEquals(List.of("Usage: /ngrok config <reload|info>"), type("ngrok config"));
        assertEquals(List.of("Unknown config action! Use 'reload' or 'info'"), type("ngrok config save"));
    }

    @Test
    void statusAndStopWithNoTunnel() throws Exception {
        loadObriTo();
        assertEquals(List.of("Ngrok tunnel is INACTIVE", "Configuration status: NOT CONFIGURED"), type("ngrok status"));
        assertEquals(List.of("No tunnel is currently active!"), type("ngrok stop"));
    }

    @Test
    void startIsRefusedWhileNoTokenIsSet() throws Exception {
        loadObriTo();
        List<String> reply = type("ngrok start");
        assertEquals(3, reply.size());
        assertEquals("Ngrok is not configured yet!", reply.get(0));
        // No agent output log may appear, so the refusal has to happen before any agent is
        // launched.
        assertFalse(new File(dataFolder("ObriTo"), "ngrok-output.log").exists());
    }

    @Test
    void commandsNeedTheirPermissions() throws Exception {
        loadObriTo();
        Player guest = new Player();
        server.dispatchCommand(guest, "ngrok status");
        // A sender with no permissions is refused even the status subcommand.
        assertEquals(List.of("You don't have permission to use this command!"), guest.messages);

        Player user = new Player("ngrok.use");
        server.dispatchCommand(user, "ngrok config reload");
        // Holding only ngrok.use is not enough for config subcommands.
        assertEquals(List.of("You don't have permission to configure ngrok!"), user.messages);
    }

    @Test
    void settersAndSaveConfigAreReadBackByLoadConfig() throws Exception {
        ObriTo plugin = loadObriTo();
        ConfigManager config = plugin.getConfigManager();
        config.setAuthToken("secret");
        config.setRegion("ap");
        config.setSubdomain("mc");
        config.setProtocol("http");
        config.setPort(25570);
        config.saveConfig();

        ConfigManager loaded = new ConfigManager(plugin);
        loaded.loadConfig();
        assertTrue(loaded.isConfigured());
        assertEquals("secret", loaded.getAuthToken());
        assertEquals("ap", loaded.getRegion());
        assertEquals("mc", loaded.getSubdomain());
        assertEquals("http", loaded.getProtocol());
        assertEquals(25570, loaded.getPort());

        // No token and no subdomain are written so that they read back as none
        config.setAuthToken(null);
        config.setSubdomain(null);
        config.saveConfig();
        loaded.loadConfig();
        assertFalse(loaded.isConfigured());
        assertNull(loaded.getSubdomain());
    }

    @Test
    void loadConfigFallsBackOnBadValues() throws Exception {
        ObriTo plugin = loadObriTo();
        ConfigManager config = plugin.getConfigManager();
        File file = communicationFile(plugin);

        // A blank token counts as unset. The region is trimmed and lower-cased, so " EU " gives
        // eu. Protocol ftp and the non-numeric port fall back to tcp and 25565, and an empty
        // subdomain reads as null.
        Files.writeString(file.toPath(), "auth_token=  \nregion= EU \nprotocol=ftp\nport=minecraft\nsubdomain=\n");
        config.loadConfig();
        assertFalse(config.isConfigured());
        assertEquals("eu", config.getRegion());
        assertEquals("tcp", config.getProtocol());
        assertEquals(25565, config.getPort());
        assertNull(config.getSubdomain());

        // The placeholder token still counts as unconfigured, and unknown region mars falls back
        // to us. HTTPS is kept and lower-cased. Port 70000 is above 65535, so it falls back to
        // 25565.
        Files.writeString(file.toPath(), "auth_token=YOUR_AUTH_TOKEN_HERE\nregion=mars\nprotocol=HTTPS\nport=70000\n");
        config.loadConfig();
        assertFalse(config.isConfigured());
        assertEquals("us", config.getRegion());
        assertEquals("https", config.getProtocol());
        assertEquals(25565, config.getPort());
    }

    @Test
    void startStatusAndStopRunTheAgentFromTheDataFolder() throws Exception {
        try (ServerSocket minecraft = localListener()) {
            configure("ObriTo", "auth_token=test-token\nregion=eu\nport=" + minecraft.getLocalPort() + "\n");
            installAgent("ObriTo");
            ObriTo plugin = loadObriTo();
            NgrokManager manager = plugin.getNgrokManager();

            List<String> reply = type("ngrok start");
            assertEquals("Ngrok tunnel started successfully!", reply.get(1));
            // The URL is not known yet when start returns, so the third reply line must not print
            // null.
            assertFalse(reply.get(2).contains("null"), "the URL is not known yet: " + reply);
            // A second start before any tick, while the first agent has not yet reported a URL,
            // must fail rather than launch another agent. The single-agent check below confirms
            // this.
            assertEquals("Failed to start ngrok tunnel. Check console for details.", type("ngrok start").get(1));
            waitFor(() -> console.stream().anyMatch(line -> line.startsWith("[Ngrok] Tunnel established! Public URL: tcp://")));
            // The token must not appear on the agent's command line, which other users of the
            // machine can list.
            assertOneAgentHidingToken("test-token");
            String url = manager.getPublicUrl();
            assertTrue(console.contains("[Ngrok] Tunnel established! Public URL: " + url));
            assertEquals(List.of("A tunnel is already active!"), type("ngrok start"));
            assertEquals(List.of("Ngrok tunnel is ACTIVE", "Public URL: " + url, "Region: eu", "Configuration status: CONFIGURED"),
                type("ngrok status"));
            assertTunnelReaches(url, minecraft);

            type("ngrok stop");
            assertFalse(manager.isTunnelActive());
            assertTunnelClosed(url);

            // The server's stop ends the tunnel too
            type("ngrok start");
            waitFor(manager::isTunnelActive);
            String second = manager.getPublicUrl();
            // Disabling the plugins, as the server does on stop, must end the tunnel.
            server.disablePlugins();
            assertTunnelClosed(second);

            // Even before the URL is found
            stopServer();
            startServer();
            NgrokManager starting = loadObriTo().getNgrokManager();
            type("ngrok start");
            File output = new File(dataFolder("ObriTo"), "ngrok-output.log");
            // A non-empty output log shows the agent was launched, while the tunnel is not yet
            // active. Disabling must still end that agent, leaving no "ngrok tcp" process.
            waitFor(() -> output.length() > 0);
            assertFalse(starting.isTunnelActive());
            server.disablePlugins();
            assertEquals(List.of(), agents());
        }
    }

    @Test
    void aLinkInTheAgentsErrorIsNotTakenForTheUrl() throws Exception {
        configure("ObriTo", "auth_token=test-token\n");
        File agent = new File(dataFolder("ObriTo"), "ngrok");
        // The script at the agent's path prints one error line holding an https link, then sleeps.
        // The process stays alive but never reports a tunnel.
        Files.writeString(agent.toPath(), "#!/bin/sh\necho 'lvl=eror msg=\"failed to reconnect session\" "
            + "err=\"authentication failed: see https://ngrok.com/docs/errors/err_ngrok_107\"'\nexec sleep 60\n");
        agent.setExecutable(true);
        NgrokManager manager = loadObriTo().getNgrokManager();
        type("ngrok start");
        // A second poll of the log means the first found no URL in it
        waitFor(() -> List.copyOf(log).stream().filter(line -> line.startsWith("Reading from output file")).count() >= 2);
        // The link in the error must not be taken for a public URL, so the tunnel stays inactive.
        assertFalse(manager.isTunnelActive());
    }

    @Test
    void ngrokInstallationCheckLooksOnThePath() throws Exception {
        NgrokManager manager = loadObriTo().getNgrokManager();
        // The test expects no ngrok on the PATH, so the check must log the not-installed warning.
        assertFalse(manager.isNgrokInstalled());
        manager.checkNgrokInstallation();
        assertTrue(log.contains("Ngrok is not installed or not in PATH!"));
    }
}
