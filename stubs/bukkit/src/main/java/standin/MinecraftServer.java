// Stand-in for the Minecraft server and its Bukkit API: run with java -jar in a server folder, it
// loads each plugin jar in plugins/, then runs scheduled tasks and console lines on a main thread
// at 20 ticks a second until "stop" or the end of input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class MinecraftServer implements Server, BukkitScheduler, ConsoleCommandSender {

    private static final Logger LOGGER = Logger.getLogger("Server");

    private final File pluginsFolder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private volatile boolean running = true;

    private record Task(long dueTick, Runnable runnable) implements BukkitTask {
    }

    public MinecraftServer(File folder) {
        this.pluginsFolder = new File(folder, "plugins");
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: [%3$s] %5$s%6$s%n");
        MinecraftServer server = new MinecraftServer(new File(System.getProperty("user.dir")));
        File[] jars = server.pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(jar.toURI().toURL());
        }
        LOGGER.info("Done! Type a command, or stop");

        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String commandLine = line;
                    if (!commandLine.isBlank()) {
                        server.runTask(null, () -> server.dispatchCommand(server, commandLine));
                    }
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Console input failed", e);
            }
            server.runTask(null, () -> server.dispatchCommand(server, "stop"));
        });
        console.setDaemon(true);
        console.start();

        while (server.running) {
            server.tick();
            Thread.sleep(50);
        }
        server.disablePlugins();
        System.exit(0);
    }

    /** Loads the plugin whose plugin.yml and classes the classpath holds, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(URL... classpath) throws Exception {
        URLClassLoader loader = new URLClassLoader(classpath, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
            .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        for (String command : declared.keySet()) {
            commands.put(command.toLowerCase(), plugin);
        }
        plugins.add(plugin);
        plugin.getLogger().info("Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
        return plugin;
    }

    /** Runs one command line, with or without its leading slash, as the given sender. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        if (words[0].equalsIgnoreCase("stop")) {
            running = false;
            return true;
        }
        JavaPlugin plugin = commands.get(words[0].toLowerCase());
        if (plugin == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        // A false result is only returned here, unlike Bukkit, which then sends the sender the
        // command's usage from plugin.yml.
        return plugin.onCommand(sender, new Command(words[0].toLowerCase()), words[0],
            Arrays.copyOfRange(words, 1, words.length));
    }

    /** One tick of the main thread: runs the tasks that are due. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            tasks.removeIf(task -> task.dueTick() <= currentTick && due.add(task));
        }
        for (Task task : due) {
            try {
                task.runnable().run();
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "A scheduled task failed", e);
            }
        }
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Disabling " + plugin.getLogger().getName());
            plugin.onDisable();
        }
        plugins.clear();
        commands.clear();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        synchronized (tasks) {
            Task scheduled = new Task(currentTick + Math.max(1, delay), task);
            tasks.add(scheduled);
            return scheduled;
        }
    }

    @Override
    public int broadcastMessage(String message) {
        // Only the console receives the message and the count is always 1. Bukkit instead sends it
        // to every online player allowed to receive broadcasts, and returns how many received it.
        getConsoleSender().sendMessage(message);
        return 1;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    /** The console shows messages without their colour codes. */
    @Override
    public void sendMessage(String message) {
        System.out.println(message.replaceAll("\u00a7.", ""));
    }

    /** The console holds every permission. */
    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
