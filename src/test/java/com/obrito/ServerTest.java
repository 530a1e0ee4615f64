package com.obrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.MinecraftServer;

/**
 * Runs each test on the stand-in server, in a server folder of its own, recording what the console
 * is sent (colour codes left out) and what the plugins log.
 */
abstract class ServerTest {

    @TempDir
    File tempFolder;
    /** Named with a space, as server folders often are. */
    File serverFolder;
    MinecraftServer server;
    final List<String> console = Collections.synchronizedList(new ArrayList<>());
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * Held in a field, so the handler stays on the same logger objects the plugins get by name.
     */
    private final List<Logger> loggers = List.of(Logger.getLogger("ObriTo"), Logger.getLogger("SimpleObriTo"));
    private final Handler recorder = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Only the raw message is kept, without formatting or level.
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /** A player holding only the given permissions. */
    static class Player implements CommandSender {
        final List<String> messages = new ArrayList<>();
        private final Set<String> permissions;

        Player(String... permissions) {
            // Set.of throws on a permission given twice.
            this.permissions = Set.of(permissions);
        }

        @Override
        public void sendMessage(String message) {
            // Drops each section sign together with the code character after it.
            messages.add(message.replaceAll("\u00a7.", ""));
        }

        @Override
        public boolean hasPermission(String name) {
            return permissions.contains(name);
        }
    }

    @BeforeEach
    void startServer() {
        // Loggers are global, so the handler is added per test and removed after it. Otherwise
        // records would pile up across tests.
        loggers.forEach(logger -> logger.addHandler(recorder));
        serverFolder = new File(tempFolder, "Minecraft Server");
        // Constructing it makes it the server that Bukkit's static methods use.
        server = new MinecraftServer(serverFolder) {
            @Override
            public void sendMessage(String message) {
                console.add(message.replaceAll("\u00a7.", ""));
            }
        };
    }

    @AfterEach
    void stopServer() {
        // Disabling lets each plugin stop whatever agent it started.
        server.disablePlugins();
        loggers.forEach(logger -> logger.removeHandler(recorder));
    }

    ObriTo loadObriTo() throws Exception {
        // target/classes must already hold the compiled plugin and its plugin.yml.
        return (ObriTo) server.load(new File("target/classes").toURI().toURL());
    }

    SimpleObriTo loadSimpleObriTo() throws Exception {
        // src/simple comes first, so its plugin.yml is found before the one in target/classes.
        return (SimpleObriTo) server.load(new File("src/simple").toURI().toURL(), new File("target/classes").toURI().toURL());
    }

    File dataFolder(String pluginName) {
        File folder = new File(serverFolder, "plugins/" + pluginName);
        // Created here, so files can be placed in it before the plugin loads.
        folder.mkdirs();
        return folder;
    }

    /** Writes the plugin's ngrok-communication.txt before the plugin is loaded. */
    void configure(String pluginName, String settings) throws IOException {
        Files.writeString(new File(dataFolder(pluginName), "ngrok-communication.txt").toPath(), settings);
    }

    /** Puts the agent stand-in where the plugin's own warning tells users to put ngrok. */
    void installAgent(String pluginName) throws IOException {
        Files.copy(Path.of("stubs/ngrok/ngrok"), new File(dataFolder(pluginName), "ngrok").toPath(),
            StandardCopyOption.COPY_ATTRIBUTES);
    }

    /** Types a line on the console and returns what the console is sent in reply. */
    List<String> type(String commandLine) {
        // The reply is only what the console gets while this command runs on the test thread.
        // Messages sent later from ticks or other threads are left out.
        int before = console.size();
        server.dispatchCommand(server.getConsoleSender(), commandLine);
        return new ArrayList<>(console.subList(before, console.size()));
    }

    /** Runs ticks of the main thread, 20 a second, until the condition holds. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of 50 ms, about 30 s. The condition is checked once more so that a
        // timeout fails with the console and log.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            server.tick();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "timed out; console: " + console + "; log: " + log);
    }

    static ServerSocket localListener() throws IOException {
        // Port 0 picks a free port, and only loopback is bound.
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // accept gives up after 10 s, so a tunnel that forwards nothing fails instead of hanging.
        listener.setSoTimeout(10000);
        return listener;
    }

    /** A byte sent to the public URL reaches the local listener through the tunnel. */
    static void assertTunnelReaches(String publicUrl, ServerSocket listener) throws IOException {
        URI uri = URI.create(publicUrl);
        try (Socket client = new Socket(uri.getHost(), uri.getPort()); Socket accepted = listener.accept()) {
            client.getOutputStream().write(42);
            assertEquals(42, accepted.getInputStream().read());
        }
    }

    /** The ngrok agents this test runs, by their command lines. */
    static List<String> agents() {
        // Covers every process started under this JVM. Where the OS hides a command line, it reads
        // as empty and is not counted.
        return ProcessHandle.current().descendants().map(process -> process.info().commandLine().orElse(""))
            .filter(line -> line.contains("ngrok tcp")).toList();
    }

    /** One agent runs, and its command line, which other users can list, holds no token. */
    static void assertOneAgentHidingToken(String token) {
        List<String> agents = agents();
        assertEquals(1, agents.size(), agents.toString());
        assertFalse(agents.get(0).contains(token), agents.get(0));
    }

    static void assertTunnelClosed(String publicUrl) {
        URI uri = URI.create(publicUrl);
        // A closed tunnel must refuse the connection outright, not time out.
        assertThrows(ConnectException.class, () -> new Socket(uri.getHost(), uri.getPort()).close());
    }

    static File communicationFile(JavaPlugin plugin) {
        return new File(plugin.getDataFolder(), "ngrok-communication.txt");
    }
}
