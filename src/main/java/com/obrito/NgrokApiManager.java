/*
 * Opens and closes a remote tunnel through ngrok's HTTP API and reads its settings from the
 * plugin's ConfigManager. startTunnel refuses a second start or a missing token, POSTs a JSON body
 * built from the settings, and then pulls the tunnel id and public URL out of the reply with
 * regular expressions. The tunnel counts as active only when a public URL was found. stopTunnel
 * sends a DELETE for the stored id and then clears the state. The network calls run on whichever
 * thread calls these methods; only the chat broadcast is handed to the server scheduler.
 */
package com.obrito;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class NgrokApiManager {
    
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Set only from a parsed reply; cleared by stopTunnel.
     */
    private String publicUrl;
    /**
     * Becomes true only when parseTunnelResponse finds a public_url; an id alone does not set it.
     */
    private boolean tunnelActive;
    private String tunnelId;
    private CompletableFuture<Void> tunnelMonitor;
    
    public NgrokApiManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // The plugin must be a ObriTo whose ConfigManager already exists, or this cast or
        // later calls fail.
        this.configManager = ((ObriTo) plugin).getConfigManager();
        this.tunnelActive = false;
    }
    
    /**
     * Blocks on the HTTP request and returns true only when the reply held a public_url. A reply
     * with an id but no URL leaves tunnelId set while the tunnel stays inactive.
     */
    public boolean startTunnel() {
        if (tunnelActive) {
            plugin.getLogger().warning("Tunnel is already active!");
            return false;
        }
        
        if (!configManager.isConfigured()) {
            plugin.getLogger().severe("Ngrok is not configured! Please set your auth token.");
            return false;
        }
        
        try {
            plugin.getLogger().info("Creating ngrok tunnel via API...");
            
            // Create tunnel using ngrok API
            String tunnelResponse = createTunnelViaApi();
            if (tunnelResponse == null) {
                return false;
            }
            
            // Parse response and get tunnel info
            parseTunnelResponse(tunnelResponse);
            
            if (!tunnelActive) {
                return false;
            }
            
            plugin.getLogger().info("Ngrok tunnel established via API!");
            plugin.getLogger().info("Public URL: " + publicUrl);
            
            // runTask runs the broadcast on the main server thread on a later tick, not on the
            // calling thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Bukkit.broadcastMessage("§a[Ngrok] §fTunnel established! Public URL: §b" + publicUrl);
            });
            
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to start ngrok tunnel via API", e);
            return false;
        }
    }
    
    /**
     * The state is cleared even when the DELETE fails, because stopTunnelViaApi catches and logs
     * its own errors.
     */
    public void stopTunnel() {
        if (!tunnelActive) {
            plugin.getLogger().info("No tunnel to stop.");
            return;
        }
        
        try {
            // Stop tunnel via API
            if (tunnelId != null) {
                stopTunnelViaApi();
            }
            
            // Stop monitoring
            if (tunnelMonitor != null && !tunnelMonitor.isDone()) {
                tunnelMonitor.cancel(true);
            }
            
            tunnelActive = false;
            publicUrl = null;
            tunnelId = null;
            
            plugin.getLogger().info("Ngrok tunnel stopped.");
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error stopping tunnel", e);
        }
    }
    
    /**
     * Returns the reply body only on 201 Created. Any other status logs the error body and returns
     * null, and so does any exception. Lines are joined without separators, which the regex
     * parsing below does not need.
     */
    private String createTunnelViaApi() {
        try {
            // Create tunnel request
            URL url = new URL("https://api.ngrok.com/tunnel-sessions");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Uses the same token that ConfigManager loaded; startTunnel has already checked that
            // it is set.
            connection.setRequestProperty("Authorization", "Bearer " + configManager.getAuthToken());
            connection.setRequestProperty("Ngrok-Version", "2");
            connection.setDoOutput(true);
            
            // Build tunnel configuration
            String tunnelConfig = buildTunnelConfigJson();
            
            // Send request
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = tunnelConfig.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            
            // Read response
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    return response.toString();
                }
            } else {
                // Read error response
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getErrorStream()))) {
                    StringBuilder errorResponse = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        errorResponse.append(line);
                    }
                    plugin.getLogger().warning("API Error " + responseCode + ": " + errorResponse.toString());
                }
            }
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to create tunnel via API", e);
        }
        
        return null;
    }
    
    /**
     * Values are appended without JSON escaping; protocol and region stay well formed because they
     * pass the whitelists, and a subdomain is sent as the settings give it. Example output:
     * {"name":"minecraft-server","proto":"tcp","addr":"25565","region":"us"}.
     */
    private String buildTunnelConfigJson() {
        StringBuilder config = new StringBuilder();
        config.append("{");
        config.append("\"name\":\"minecraft-server\",");
        config.append("\"proto\":\"").append(configManager.getProtocol()).append("\",");
        // The local port is sent as a JSON string, for example "25565".
        config.append("\"addr\":\"").append(configManager.getPort()).append("\",");
        config.append("\"region\":\"").append(configManager.getRegion()).append("\"");
        if (configManager.getSubdomain() != null) {
            config.append(",\"subdomain\":\"").append(configManager.getSubdomain()).append("\"");
        }
        config.append("}");
        return config.toString();
    }
    
    private void parseTunnelResponse(String response) {
        try {
            // Extract tunnel ID from response
            Pattern tunnelIdPattern = Pattern.compile("\"id\":\"([^\"]+)\"");
            Matcher tunnelIdMatcher = tunnelIdPattern.matcher(response);
            if (tunnelIdMatcher.find()) {
                tunnelId = tunnelIdMatcher.group(1);
            }
            
            // Extract public URL from response
            Pattern urlPattern = Pattern.compile("\"public_url\":\"([^\"]+)\"");
            Matcher urlMatcher = urlPattern.matcher(response);
            if (urlMatcher.find()) {
                publicUrl = urlMatcher.group(1);
                tunnelActive = true;
            }
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to parse tunnel response", e);
        }
    }
    
    /**
     * Only 204 No Content is logged as success; any other status or exception is only logged, and
     * the fields are left for stopTunnel to clear.
     */
    private void stopTunnelViaApi() {
        if (tunnelId == null) return;
        
        try {
            URL url = new URL("https://api.ngrok.com/tunnel-sessions/" + tunnelId);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("DELETE");
            connection.setRequestProperty("Authorization", "Bearer " + configManager.getAuthToken());
            connection.setRequestProperty("Ngrok-Version", "2");
            
            // The DELETE is sent when the response code is requested; no body is written.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                plugin.getLogger().info("Tunnel stopped via API");
            } else {
                plugin.getLogger().warning("Failed to stop tunnel via API: " + responseCode);
            }
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error stopping tunnel via API", e);
        }
    }
    
    public boolean isTunnelActive() {
        return tunnelActive;
    }
    
    public String getPublicUrl() {
        return publicUrl;
    }
    
    /**
     * Can be non-null while isTunnelActive is false, after a reply that held an id but no URL.
     */
    public String getTunnelId() {
        return tunnelId;
    }
}
