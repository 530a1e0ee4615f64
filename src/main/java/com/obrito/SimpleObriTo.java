/*
 * Runs an ngrok TCP tunnel for the server. Settings come from a key=value file in the data folder,
 * the ngrok executable is launched as a child process forwarding localhost:port, and the public
 * address is read from ngrok's local web API or, failing that, from the process log. Starting
 * happens on a background thread while commands run on the server thread, so tunnelActive,
 * tunnelStarting and publicUrl are volatile and read by both. onEnable creates and loads the file
 * before asking isConfigured, then schedules an automatic start. Messages from the background
 * thread go back through the scheduler.
 */
package com.obrito;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class SimpleObriTo extends JavaPlugin {

    /**
     * Holds the child process from the latest start and is kept after the process exits, which is
     * why stopTunnel checks isAlive before destroying it.
     */
    private Process ngrokProcess;
    /**
     * Written before tunnelActive is set to true, so any thread that reads tunnelActive as true
     * through the volatile also sees this URL.
     */
    private volatile String publicUrl;
    private volatile boolean tunnelActive = false;
    // Set from a start until its background thread is done, so that a second start waits for it.
    private volatile boolean tunnelStarting = false;
    /**
     * authToken, region and port are filled only by loadConfiguration; port starts at 0 and is
     * replaced by 25565 if the file leaves it unset.
     */
    private String authToken;
    private String region;
    private int port;
    private File communicationFile;

    @Override
    public void onEnable() {
        getLogger().info("Simple Ngrok Plugin enabled!");
        
        // Initialize communication file
        communicationFile = new File(getDataFolder(), "ngrok-communication.txt");
        // The file has to exist before loadConfiguration, which otherwise only warns and returns
        // without reading any settings.
        createCommunicationFile();
        loadConfiguration();
        
        // Auto-start tunnel if configured
        if (isConfigured()) {
            getLogger().info("Configuration found! Auto-starting tunnel...");
            // The delay is counted in server ticks, and the start reports to the console sender
            // because no player issued it.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                handleStartCommand(getServer().getConsoleSender());
            }, 60L); // Start after 3 seconds
        } else {
            getLogger().warning("No configuration found! Please edit ngrok-communication.txt");
            getLogger().info("Communication file location: " + communicationFile.getAbsolutePath());
        }
    }

    @Override
    public void onDisable() {
        // Called unconditionally: stopTunnel only destroys a live process and otherwise just
        // clears the tunnel fields.
        stopTunnel();
        getLogger().info("Simple Ngrok Plugin disabled!");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("ngrok")) {
            // Subcommands are lower-cased below, so TEST reaches the test case; any other first
            // argument gets the unknown-command reply, and true is returned so Bukkit prints no
            // usage text.
            if (args.length == 0) {
                sendHelpMessage(sender);
                return true;
            }

            String subCommand = args[0].toLowerCase();
            
            switch (subCommand) {
                case "start":
                    handleStartCommand(sender);
                    break;
                case "stop":
                    handleStopCommand(sender);
                    break;
                case "status":
                    handleStatusCommand(sender);
                    break;
                case "test":
                    handleTestCommand(sender);
                    break;
                case "help":
                    sendHelpMessage(sender);
                    break;
                default:
                    sender.sendMessage(ChatColor.RED + "Unknown command! Use /ngrok help");
                    break;
            }
            
            return true;
        }
        
        return false;
    }

    private void handleStartCommand(CommandSender sender) {
        // Both guards read the volatile flags, so a second start that arrives while the first is
        // still waiting in the background gets a notice instead.
        if (tunnelActive) {
            sender.sendMessage(ChatColor.YELLOW + "Tunnel is already active!");
            return;
        }
        
        if (tunnelStarting) {
            sender.sendMessage(ChatColor.YELLOW + "Tunnel is already starting!");
            return;
        }
        
        if (!isConfigured()) {
            sender.sendMessage(ChatColor.RED + "Ngrok is not configured!");
            sender.sendMessage(ChatColor.YELLOW + "Please edit the ngrok-communication.txt file with your auth token and region.");
            sender.sendMessage(ChatColor.YELLOW + "File location: " + communicationFile.getAbsolutePath());
            return;
        }
        
        sender.sendMessage(ChatColor.GREEN + "Starting ngrok tunnel...");
        // Set on the server thread before the task is submitted, so the guard above already holds
        // for the next command; the finally block clears it after success and failure alike.
        tunnelStarting = true;
        
        // The task runs on a pool thread, which keeps the eight-second wait and the HTTP query in
        // startTunnel off the server thread.
        CompletableFuture.runAsync(() -> {
            try {
                startTunnel();
                // startTunnel logs its own failures; with no URL the start failed all the same
                if (!tunnelActive) {
                    throw new IllegalStateException("No tunnel URL was found; see ngrok-output.log");
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "Failed to start tunnel", e);
                // A process left with no URL is stopped, since the stop command sees no tunnel
                stopTunnel();
                // The reply is handed to the scheduler so sendMessage runs on the server thread
                // rather than on the pool thread.
                Bukkit.getScheduler().runTask(this, () -> {
                    sender.sendMessage(ChatColor.RED + "Failed to start tunnel!");
                });
            } finally {
                tunnelStarting = false;
            }
        });
    }

    private void handleStopCommand(CommandSender sender) {
        // A start still in progress has not yet set tunnelActive, so during that window stop
        // reports no tunnel and leaves the starting process to finish.
        if (!tunnelActive) {
            sender.sendMessage(ChatColor.YELLOW + "No tunnel is currently active!");
            return;
        }
        
        sender.sendMessage(ChatColor.YELLOW + "Stopping ngrok tunnel...");
        stopTunnel();
        sender.sendMessage(ChatColor.GREEN + "Ngrok tunnel stopped!");
    }

    private void handleStatusCommand(CommandSender sender) {
        if (tunnelActive) {
            sender.sendMessage(ChatColor.GREEN + "Ngrok tunnel is ACTIVE");
            sender.sendMessage(ChatColor.AQUA + "Public URL: " + publicUrl);
            sender.sendMessage(ChatColor.AQUA + "Minecraft Address: " + publicUrl.replace("tcp://", ""));
            sender.sendMessage(ChatColor.AQUA + "Region: " + region);
        } else {
            sender.sendMessage(ChatColor.RED + "Ngrok tunnel is INACTIVE");
        }
    }

    private void handleTestCommand(CommandSender sender) {
        if (!tunnelActive) {
            sender.sendMessage(ChatColor.RED + "No tunnel is active!");
            return;
        }
        
        // No connection is attempted here; the method only prints the derived address and the
        // configured port so the user can check them by hand.
        String minecraftAddress = publicUrl.replace("tcp://", "");
        sender.sendMessage(ChatColor.YELLOW + "Testing tunnel connection...");
        sender.sendMessage(ChatColor.AQUA + "Tunnel URL: " + publicUrl);
        sender.sendMessage(ChatColor.AQUA + "Minecraft Address: " + minecraftAddress);
        sender.sendMessage(ChatColor.GREEN + "Try connecting to: " + minecraftAddress);
        sender.sendMessage(ChatColor.GRAY + "If it doesn't work, check:");
        sender.sendMessage(ChatColor.GRAY + "1. Is your Minecraft server running on port " + port + "?");
        sender.sendMessage(ChatColor.GRAY + "2. Is your server configured to accept external connections?");
    }

    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== Simple Ngrok Plugin ===");
        sender.sendMessage(ChatColor.YELLOW + "/ngrok start" + ChatColor.WHITE + " - Start tunnel");
        sender.sendMessage(ChatColor.YELLOW + "/ngrok stop" + ChatColor.WHITE + " - Stop tunnel");
        sender.sendMessage(ChatColor.YELLOW + "/ngrok status" + ChatColor.WHITE + " - Check status");
        sender.sendMessage(ChatColor.YELLOW + "/ngrok test" + ChatColor.WHITE + " - Test connection");
        sender.sendMessage(ChatColor.YELLOW + "/ngrok help" + ChatColor.WHITE + " - Show this help");
    }

    /**
     * Runs on the background thread and signals failure only by logging and leaving tunnelActive
     * false; its own catch swallows exceptions, so the caller has to read the flag.
     */
    private void startTunnel() {
        try {
            // Determine ngrok executable path
            NgrokDownloader downloader = new NgrokDownloader(this);
            // If ensureNgrokAvailable returns false, no process is started and tunnelActive stays
            // false.
            if (!downloader.ensureNgrokAvailable()) {
                getLogger().severe("Failed to get ngrok executable!");
                return;
            }
            
            String executable = downloader.getNgrokCommand();
            
            // Build command with output redirection
            String[] command = {
                executable,
                "tcp",
                "--region=" + region,
                "--log=stdout",
                "localhost:" + port
            };
            
            // --log=stdout sends ngrok's log lines to standard output, which is redirected to the
            // log file that getUrlFromOutputFile scans; each array element is a separate argument,
            // so no shell quoting applies.
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // The token goes in the environment, which other users can't list as they can arguments
            processBuilder.environment().put("NGROK_AUTHTOKEN", authToken);
            // The working directory is the data folder, the same folder that holds the
            // communication and log files.
            processBuilder.directory(getDataFolder());
            
            // Redirect output to file for debugging
            File outputFile = new File(getDataFolder(), "ngrok-output.log");
            // Redirecting to a File truncates it on each start, so the fallback scan only sees
            // this run's output; stdout and stderr share the file.
            processBuilder.redirectOutput(outputFile);
            processBuilder.redirectError(outputFile);
            
            // If launching fails, start throws into the catch below and ngrokProcess keeps its
            // previous value.
            ngrokProcess = processBuilder.start();

            // Wait a bit for ngrok to start
            Thread.sleep(8000);

            // Try to get URL from ngrok API
            String url = getUrlFromApi();
            // The API answer is preferred; the log is only read when the API gives nothing, for
            // example because the agent had not answered by the end of the eight-second wait.
            if (url != null) {
                publicUrl = url;
                tunnelActive = true;
                
                String minecraftAddress = publicUrl.replace("tcp://", "");
                
                // Broadcast URL to all players
                Bukkit.getScheduler().runTask(this, () -> {
                    // Broadcasts and console logging run on the server thread through the
                    // scheduler; the § codes colour the text the same way ChatColor does
                    // elsewhere.
                    Bukkit.broadcastMessage("§a[Ngrok] §fTunnel established!");
                    Bukkit.broadcastMessage("§a[Ngrok] §fPublic URL: §b" + publicUrl);
                    Bukkit.broadcastMessage("§a[Ngrok] §fMinecraft Address: §b" + minecraftAddress);
                    Bukkit.broadcastMessage("§a[Ngrok] §fUse this address in Minecraft: §b" + minecraftAddress);
                    
                    getLogger().info("===============================================");
                    getLogger().info("NGROK TUNNEL ACTIVE!");
                    getLogger().info("Original server: 0.0.0.0:" + port);
                    getLogger().info("Public address: " + minecraftAddress);
                    getLogger().info("Players can connect using: " + minecraftAddress);
                    getLogger().info("===============================================");
                });
            } else {
                // This warning is logged even when the fallback below then succeeds.
                getLogger().warning("Tunnel started but couldn't get URL");
                // Try to get URL from output file
                url = getUrlFromOutputFile();
                // The log outlives the process, so its URL counts only while the process runs
                if (url != null && ngrokProcess.isAlive()) {
                    publicUrl = url;
                    tunnelActive = true;
                    getLogger().info("Got URL from output file: " + publicUrl);
                }
            }

        } catch (Exception e) {
            // Every failure in this method ends here, including an interrupted sleep, and is
            // logged rather than rethrown.
            getLogger().log(Level.SEVERE, "Failed to start tunnel", e);
        }
    }

    /**
     * Queries the ngrok agent's local web API on port 4040 and returns the first public_url found
     * in the JSON, or null on a non-200 status, on any exception such as a refused connection, or
     * when nothing matches.
     */
    private String getUrlFromApi() {
        try {
            URL url = new URL("http://localhost:4040/api/tunnels");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // With a five-second connect timeout and a five-second read timeout, a stalled agent
            // can add up to ten seconds after the fixed wait.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            // Lines are joined without separators; the regex below only looks within a single
            // key-value pair.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            
            // Simple JSON parsing
            Pattern pattern = Pattern.compile("\"public_url\":\"([^\"]+)\"");
            Matcher matcher = pattern.matcher(response.toString());
            
            if (matcher.find()) {
                return matcher.group(1);
            }
            
        } catch (Exception e) {
            // API not ready yet
        }
        
        return null;
    }

    private String getUrlFromOutputFile() {
        try {
            File outputFile = new File(getDataFolder(), "ngrok-output.log");
            if (!outputFile.exists()) {
                return null;
            }
            
            try (BufferedReader reader = new BufferedReader(new FileReader(outputFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("tcp://")) {
                        Pattern pattern = Pattern.compile("(tcp://[^\\s]+)");
                        Matcher matcher = pattern.matcher(line);
                        if (matcher.find()) {
                            return matcher.group(1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // File not ready or error reading
        }
        
        return null;
    }

    private void stopTunnel() {
        // destroy asks the process to end and waitFor allows it five seconds before
        // destroyForcibly; with no live process, only the fields below are reset.
        if (ngrokProcess != null && ngrokProcess.isAlive()) {
            ngrokProcess.destroy();
            try {
                boolean terminated = ngrokProcess.waitFor(5, TimeUnit.SECONDS);
                if (!terminated) {
                    ngrokProcess.destroyForcibly();
                }
            } catch (InterruptedException e) {
                // Re-setting the interrupt flag keeps the interruption visible to the caller, and
                // the fields below are still cleared.
                Thread.currentThread().interrupt();
            }
        }
        
        // Cleared on every call, including after a failed start, so status, stop and test all
        // report no tunnel afterwards.
        tunnelActive = false;
        publicUrl = null;
    }

    /**
     * These accessors read the volatile fields, so a caller on any thread sees the latest
     * completed start or stop.
     */
    public boolean isTunnelActive() {
        return tunnelActive;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    /**
     * Writes the template only when the file is missing, after making the folder, because
     * FileWriter won't create parent folders; this template defaults region to eu and has no
     * protocol line.
     */
    private void createCommunicationFile() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
        
        if (!communicationFile.exists()) {
            try (PrintWriter writer = new PrintWriter(new FileWriter(communicationFile))) {
                writer.println("# Ngrok Plugin Configuration File");
                writer.println("# Edit this file to configure your ngrok settings");
                writer.println();
                writer.println("# Your ngrok auth token (get it from https://dashboard.ngrok.com/get-started/your-authtoken)");
                // The placeholder equals the value that isConfigured rejects, so a freshly written
                // file never triggers the auto-start.
                writer.println("auth_token=YOUR_AUTH_TOKEN_HERE");
                writer.println();
                writer.println("# Region selection (us, eu, ap, au, sa, jp, in)");
                writer.println("region=eu");
                writer.println();
                writer.println("# Server port (default Minecraft port is 25565)");
                writer.println("port=25565");
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Could not create communication file", e);
            }
        }
    }

    /**
     * Reads trimmed lines and matches keys by exact prefix, so # comment lines never match and a
     * key repeated later overrides the earlier value; spacing matters, since region = us does not
     * start with region= and is ignored, leaving the eu default.
     */
    private void loadConfiguration() {
        if (!communicationFile.exists()) {
            getLogger().warning("Communication file not found!");
            return;
        }
        
        try (BufferedReader reader = new BufferedReader(new FileReader(communicationFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("auth_token=")) {
                    authToken = line.substring("auth_token=".length()).trim();
                } else if (line.startsWith("region=")) {
                    region = line.substring("region=".length()).trim();
                } else if (line.startsWith("port=")) {
                    try {
                        // port=abc throws NumberFormatException and falls back to 25565, while a
                        // negative or out-of-range number is kept as written.
                        port = Integer.parseInt(line.substring("port=".length()).trim());
                    } catch (NumberFormatException e) {
                        port = 25565; // Default Minecraft port
                    }
                }
            }
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not load configuration", e);
        }
        
        // Defaults are applied even when reading failed, so after this call region is non-empty
        // and port non-zero, while authToken may still be null.
        if (region == null || region.isEmpty()) {
            region = "eu";
        }
        // The field starts at 0, so 0 means no usable port line was seen; an explicit port=0 in
        // the file is likewise turned into 25565.
        if (port == 0) {
            port = 25565; // Default Minecraft port
        }
    }

    /**
     * Only the token decides whether the plugin counts as configured; region and port always have
     * defaults after loading.
     */
    private boolean isConfigured() {
        return authToken != null && !authToken.isEmpty() && !authToken.equals("YOUR_AUTH_TOKEN_HERE");
    }
}
