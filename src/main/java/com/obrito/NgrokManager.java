package com.obrito;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs the ngrok executable as a child process and discovers the public URL by polling its local
 * web API, then its log output.
 */
public class NgrokManager {
    
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final NgrokDownloader downloader;
    private Process ngrokProcess;
    private volatile String publicUrl;
    private volatile boolean tunnelActive;
    private CompletableFuture<Void> tunnelMonitor;
    
    public NgrokManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.configManager = ((ObriTo) plugin).getConfigManager();
        this.downloader = new NgrokDownloader(plugin);
        this.tunnelActive = false;
    }
    
    public boolean startTunnel() {
        // A started process that has no URL yet counts too, so that it is never replaced and lost.
        if (tunnelActive || isProcessAlive()) {
            plugin.getLogger().warning("Tunnel is already active!");
            return false;
        }
        
        if (!configManager.isConfigured()) {
            plugin.getLogger().severe("Ngrok is not configured! Please set your auth token.");
            return false;
        }
        
        // The downloader must provide an executable before a command is built, since
        // buildNgrokCommand asks it for the command path.
        if (!downloader.ensureNgrokAvailable()) {
            plugin.getLogger().severe("Failed to ensure ngrok is available!");
            return false;
        }
        
        try {
            // Build ngrok command
            String[] command = buildNgrokCommand();
            
            // The auth token is not in the command, so it is logged as it is
            plugin.getLogger().info("Starting ngrok tunnel with command: " + String.join(" ", command));
            
            // Start ngrok process
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // The token goes in the environment, which other users can't list as they can arguments.
            processBuilder.environment().put("NGROK_AUTHTOKEN", configManager.getAuthToken());
            // Running in the data folder keeps relative paths, including the log files below,
            // inside the plugin folder.
            processBuilder.directory(plugin.getDataFolder());
            
            // Redirect output to log files for debugging
            File outputFile = new File(plugin.getDataFolder(), "ngrok-output.log");
            File errorFile = new File(plugin.getDataFolder(), "ngrok-error.log");
            // Output goes to a file because getPublicUrlFromOutput reads it back; it also keeps an
            // unread pipe from filling up.
            processBuilder.redirectOutput(outputFile);
            processBuilder.redirectError(errorFile);
            
            ngrokProcess = processBuilder.start();
            
            // Start monitoring the tunnel
            startTunnelMonitoring();
            
            // True only means the process started; tunnelActive turns true later, when the monitor
            // finds a URL.
            return true;
            
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to start ngrok tunnel", e);
            return false;
        }
    }
    
    public void stopTunnel() {
        // A started process is stopped too before the monitor finds a URL.
        if (!tunnelActive && !isProcessAlive()) {
            plugin.getLogger().info("No tunnel to stop.");
            return;
        }
        
        try {
            if (isProcessAlive()) {
                ngrokProcess.destroy();
                // Gives ngrok 5 seconds to exit after a normal destroy before forcing it.
                boolean terminated = ngrokProcess.waitFor(5, TimeUnit.SECONDS);
                
                if (!terminated) {
                    ngrokProcess.destroyForcibly();
                }
            }
            
            if (tunnelMonitor != null && !tunnelMonitor.isDone()) {
                tunnelMonitor.cancel(true);
            }
            
            tunnelActive = false;
            publicUrl = null;
            
            plugin.getLogger().info("Ngrok tunnel stopped.");
            
        } catch (InterruptedException e) {
            plugin.getLogger().log(Level.WARNING, "Interrupted while stopping tunnel", e);
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * One argument per value, so a value holding a space, such as the executable path, stays whole.
     * The auth token is not among them: startTunnel passes it as NGROK_AUTHTOKEN.
     */
    private String[] buildNgrokCommand() {
        List<String> command = new ArrayList<>();
        command.add(downloader.getNgrokCommand());
        command.add(configManager.getProtocol());
        command.add(String.valueOf(configManager.getPort()));
        command.add("--region=" + configManager.getRegion());
        
        if (configManager.getSubdomain() != null && !configManager.getSubdomain().isEmpty()) {
            command.add("--subdomain=" + configManager.getSubdomain());
        }
        
        // Add additional options for better output parsing
        command.add("--web-addr=localhost:4040");
        // Sends logs to stdout, which is redirected to ngrok-output.log for the file fallback.
        command.add("--log=stdout");
        
        return command.toArray(new String[0]);
    }
    
    private void startTunnelMonitoring() {
        // Runs on the common fork-join pool; cancel(true) on this future does not interrupt the
        // sleeping thread, so the loop ends on its own, or when this process has been stopped.
        Process process = ngrokProcess;
        tunnelMonitor = CompletableFuture.runAsync(() -> {
            try {
                // Wait for tunnel to be established
                Thread.sleep(5000);
                
                // Poll for the public URL
                int attempts = 0;
                int maxAttempts = 15;
                
                while (attempts < maxAttempts && !tunnelActive && process.isAlive()) {
                    String url = getPublicUrlFromOutput();
                    if (url != null && !url.isEmpty()) {
                        publicUrl = url;
                        tunnelActive = true;
                        
                        plugin.getLogger().info("Ngrok tunnel established!");
                        plugin.getLogger().info("Public URL: " + publicUrl);
                        
                        // Broadcast to chat
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            Bukkit.broadcastMessage("§a[Ngrok] §fTunnel established! Public URL: §b" + publicUrl);
                        });
                        
                        break;
                    }
                    
                    attempts++;
                    Thread.sleep(2000);
                }
                
                if (!tunnelActive) {
                    plugin.getLogger().warning("Failed to establish tunnel after " + maxAttempts + " attempts");
                    // With no URL the process serves no one, and a new start can run.
                    process.destroy();
                }
                
            } catch (InterruptedException e) {
                plugin.getLogger().log(Level.WARNING, "Tunnel monitoring interrupted", e);
                Thread.currentThread().interrupt();
            }
        });
    }
    
    /**
     * Tries the local API first; the log file is only a fallback.
     */
    private String getPublicUrlFromOutput() {
        try {
            // First try to get URL from web interface API
            String apiUrl = getPublicUrlFromAPI();
            if (apiUrl != null && !apiUrl.isEmpty()) {
                plugin.getLogger().info("Found URL via API: " + apiUrl);
                return apiUrl;
            }
            
            // Fallback to parsing ngrok output
            File outputFile = new File(plugin.getDataFolder(), "ngrok-output.log");
            if (outputFile.exists()) {
                plugin.getLogger().info("Reading from output file: " + outputFile.getAbsolutePath());
                try (BufferedReader reader = new BufferedReader(new FileReader(outputFile))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Every line is logged at info level on each poll, so the whole file
                        // repeats in the server log each attempt.
                        plugin.getLogger().info("Output line: " + line);
                        
                        // Look for tcp, https or http URLs in ngrok output
                        if (line.contains("tcp://") || line.contains("https://") || line.contains("http://")) {
                            // Only the url= field of a log line is the tunnel's; links in error
                            // text are not.
                            Pattern urlPattern = Pattern.compile("url=(tcp://[^\\s]+|https://[^\\s]+|http://[^\\s]+)");
                            Matcher matcher = urlPattern.matcher(line);
                            if (matcher.find()) {
                                String foundUrl = matcher.group(1);
                                plugin.getLogger().info("Found URL in output: " + foundUrl);
                                return foundUrl;
                            }
                        }
                    }
                }
            } else {
                plugin.getLogger().warning("Output file does not exist: " + outputFile.getAbsolutePath());
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not get public URL from output", e);
        }
        
        return null;
    }
    
    private String getPublicUrlFromAPI() {
        try {
            URL url = new URL("http://localhost:4040/api/tunnels");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Short timeouts keep one failed poll from stalling the 2 s loop for long.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()))) {
                    
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    
                    // Parse JSON response to extract public URL
                    return parsePublicUrlFromJson(response.toString());
                }
            }
        } catch (Exception e) {
            // Logged at FINE because failures are expected while ngrok is still starting.
            plugin.getLogger().log(Level.FINE, "Could not get public URL from API", e);
        }
        
        return null;
    }
    
    private String parsePublicUrlFromJson(String json) {
        try {
            // Simple JSON parsing for public_url
            Pattern pattern = Pattern.compile("\"public_url\":\"([^\"]+)\"");
            Matcher matcher = pattern.matcher(json);
            if (matcher.find()) {
                return matcher.group(1);
            }
            
            // Try alternative pattern
            pattern = Pattern.compile("\"url\":\"([^\"]+)\"");
            matcher = pattern.matcher(json);
            if (matcher.find()) {
                return matcher.group(1);
            }
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "Could not parse public URL from JSON", e);
        }
        
        return null;
    }
    
    private boolean isProcessAlive() {
        return ngrokProcess != null && ngrokProcess.isAlive();
    }
    
    public boolean isTunnelActive() {
        return tunnelActive;
    }
    
    public String getPublicUrl() {
        return publicUrl;
    }
    
    public boolean isNgrokInstalled() {
        try {
            // Checks for ngrok on the PATH only, not the executable the downloader manages.
            Process process = Runtime.getRuntime().exec("ngrok version");
            // waitFor has no timeout, so a hung ngrok blocks the caller.
            int exitCode = process.waitFor();
            return exitCode == 0;
        } catch (Exception e) {
            return false;
        }
    }
    
    public void checkNgrokInstallation() {
        if (!isNgrokInstalled()) {
            plugin.getLogger().warning("Ngrok is not installed or not in PATH!");
            plugin.getLogger().info("Please install ngrok from https://ngrok.com/download");
            plugin.getLogger().info("Or place ngrok executable in the plugin data folder");
        }
    }
}
