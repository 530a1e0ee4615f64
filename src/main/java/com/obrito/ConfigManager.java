/*
 * Loads tunnel settings from a properties file in the plugin's data folder, checks each value
 * against its allowed set or range, and falls back to a default with a warning when a value fails.
 * It can write the current values back in the same key format. The constructor sets defaults only
 * for port and protocol, so region stays null until loadConfig or setRegion sets it. The
 * configured flag tracks whether a usable auth token is held, both after a load and after
 * setAuthToken. The setters keep the old value when the new one fails the same checks that loading
 * uses.
 */
package com.obrito;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {
    
    private final JavaPlugin plugin;
    /**
     * Reused across loads and filled only by loadConfig; the fields below hold the checked copies
     * that the getters return.
     */
    private final Properties config;
    private String authToken;
    private String region;
    private String subdomain;
    private String protocol;
    private int port;
    /**
     * True only when authToken is non-null and non-empty; loadConfig and setAuthToken both
     * recompute it.
     */
    private boolean configured;
    
    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.config = new Properties();
        this.configured = false;
        this.port = 25565;
        this.protocol = "tcp";
    }
    
    /**
     * A missing file returns early and leaves every field, configured included, as it was. Each
     * key falls back on its own. For example, "protocol= HTTP " trims and lowercases to "http" and
     * is kept, "port=70000" parses but is out of range and becomes 25565, and "port=abc" throws
     * NumberFormatException and also becomes 25565.
     */
    public void loadConfig() {
        File communicationFile = new File(plugin.getDataFolder(), "ngrok-communication.txt");
        
        if (!communicationFile.exists()) {
            plugin.getLogger().warning("Communication file not found!");
            return;
        }
        
        try (FileInputStream fis = new FileInputStream(communicationFile)) {
            // Cleared first, so a key taken out of the file does not keep its last loaded value.
            config.clear();
            config.load(fis);
            
            // Load auth token
            authToken = config.getProperty("auth_token", "").trim();
            // The placeholder counts the same as an empty value, so a file that saveConfig wrote
            // without a token reads back as unconfigured.
            if (authToken.equals("YOUR_AUTH_TOKEN_HERE") || authToken.isEmpty()) {
                authToken = null;
            }
            
            // Load region
            region = config.getProperty("region", "us").trim().toLowerCase();
            // Checked after lowercasing, so "EU" in the file is accepted as "eu".
            if (!isValidRegion(region)) {
                plugin.getLogger().warning("Invalid region: " + region + ". Using default: us");
                region = "us";
            }
            
            // Load subdomain
            subdomain = config.getProperty("subdomain", "").trim();
            // An empty value becomes null, so saveConfig writes the key commented out and callers
            // that test for null skip the subdomain.
            if (subdomain.isEmpty()) {
                subdomain = null;
            }
            
            // Load protocol
            protocol = config.getProperty("protocol", "tcp").trim().toLowerCase();
            if (!protocol.equals("tcp") && !protocol.equals("http") && !protocol.equals("https")) {
                plugin.getLogger().warning("Invalid protocol: " + protocol + ". Using default: tcp");
                protocol = "tcp";
            }
            
            // Load port
            try {
                String portStr = config.getProperty("port", "25565").trim();
                port = Integer.parseInt(portStr);
                if (port < 1 || port > 65535) {
                    plugin.getLogger().warning("Invalid port: " + port + ". Using default: 25565");
                    port = 25565;
                }
            } catch (NumberFormatException e) {
                plugin.getLogger().warning("Invalid port format. Using default: 25565");
                port = 25565;
            }
            
            // Check if configured
            configured = authToken != null && !authToken.isEmpty();
            
            if (configured) {
                plugin.getLogger().info("Configuration loaded successfully!");
                plugin.getLogger().info("Region: " + region);
                plugin.getLogger().info("Protocol: " + protocol);
                plugin.getLogger().info("Port: " + port);
                if (subdomain != null) {
                    plugin.getLogger().info("Subdomain: " + subdomain);
                }
            } else {
                plugin.getLogger().warning("Configuration incomplete! Please set your auth_token in ngrok-communication.txt");
            }
            
        } catch (IOException e) {
            // Properties.load failing leaves the fields at their earlier values, but configured is
            // forced false anyway.
            plugin.getLogger().log(Level.SEVERE, "Could not load configuration", e);
            configured = false;
        }
    }
    
    /**
     * Exact, case-sensitive match against seven codes; null matches none and returns false.
     */
    private boolean isValidRegion(String region) {
        String[] validRegions = {"us", "eu", "ap", "au", "sa", "jp", "in"};
        for (String validRegion : validRegions) {
            if (validRegion.equals(region)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Rewrites the whole file from the fields. A null token is written as the placeholder, so the
     * next loadConfig treats it as unset again. Write errors are logged, not thrown.
     */
    public void saveConfig() {
        File communicationFile = new File(plugin.getDataFolder(), "ngrok-communication.txt");
        
        try (PrintWriter writer = new PrintWriter(new FileWriter(communicationFile))) {
            writer.println("# Ngrok Plugin Configuration File");
            writer.println("# Edit this file to configure your ngrok settings");
            writer.println();
            writer.println("# Your ngrok auth token (get it from https://dashboard.ngrok.com/get-started/your-authtoken)");
            writer.println("auth_token=" + (authToken != null ? authToken : "YOUR_AUTH_TOKEN_HERE"));
            writer.println();
            writer.println("# Region selection (us, eu, ap, au, sa, jp, in)");
            writer.println("region=" + region);
            writer.println();
            writer.println("# Additional options");
            if (subdomain != null) {
                writer.println("subdomain=" + subdomain);
            } else {
                // Written as a comment, so loading finds no subdomain key and yields null.
                writer.println("# subdomain=your-custom-subdomain");
            }
            writer.println("protocol=" + protocol);
            writer.println("port=" + port);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save configuration", e);
        }
    }
    
    // Getters
    public String getAuthToken() { return authToken; }
    public String getRegion() { return region; }
    public String getSubdomain() { return subdomain; }
    public String getProtocol() { return protocol; }
    public int getPort() { return port; }
    public boolean isConfigured() { return configured; }
    
    // Setters
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
        this.configured = authToken != null && !authToken.isEmpty();
    }
    
    /**
     * A value that fails isValidRegion, null included, is ignored and the old region stays.
     */
    public void setRegion(String region) {
        if (isValidRegion(region)) {
            this.region = region.toLowerCase();
        }
    }
    
    public void setSubdomain(String subdomain) {
        this.subdomain = subdomain;
    }
    
    /**
     * Compared with lowercase literals, so only "tcp", "http" or "https" is applied; any other
     * value leaves protocol unchanged.
     */
    public void setProtocol(String protocol) {
        if (protocol.equals("tcp") || protocol.equals("http") || protocol.equals("https")) {
            this.protocol = protocol.toLowerCase();
        }
    }
    
    /**
     * Range is 1 to 65535 inclusive; anything outside it is ignored.
     */
    public void setPort(int port) {
        if (port >= 1 && port <= 65535) {
            this.port = port;
        }
    }
}
