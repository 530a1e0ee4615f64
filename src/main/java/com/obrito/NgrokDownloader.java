package com.obrito;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Makes sure an ngrok executable is there to run: the one on the PATH, else the one in the plugin
 * data folder, else a fresh download extracted into that folder.
 */
public class NgrokDownloader {

    private final JavaPlugin plugin;
    private String ngrokCommand;

    public NgrokDownloader(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true once a runnable agent is on the PATH, already in the data folder, or downloaded
     * and extracted there. When the PATH check fails, getNgrokCommand points at the data-folder
     * copy even if this then returns false.
     */
    public boolean ensureNgrokAvailable() {
        // First try system PATH
        if (isNgrokInPath()) {
            ngrokCommand = "ngrok";
            return true;
        }
        
        // Create plugin data directory
        File pluginDir = plugin.getDataFolder();
        if (!pluginDir.exists()) {
            pluginDir.mkdirs();
        }
        
        File ngrokFile = new File(pluginDir, "ngrok");
        ngrokCommand = ngrokFile.getAbsolutePath();
        // A file that exists but cannot be executed is downloaded again over the old one.
        if (ngrokFile.exists() && ngrokFile.canExecute()) {
            return true;
        }
        
        // Download ngrok
        plugin.getLogger().info("Downloading ngrok...");
        return downloadNgrok(ngrokFile);
    }

    private boolean isNgrokInPath() {
        try {
            // Counts as on the PATH only when which exits with 0. A failure to run which at all
            // also counts as not found.
            Process process = Runtime.getRuntime().exec("which ngrok");
            int exitCode = process.waitFor();
            return exitCode == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean downloadNgrok(File targetFile) {
        try {
            String downloadUrl = "https://bin.equinox.io/c/bNyj1mQVY4c/ngrok-v3-stable-linux-amd64.tgz";
            // The archive is written into the data folder and overwritten on each attempt. It is
            // deleted only after a successful extract.
            File tempFile = new File(plugin.getDataFolder(), "ngrok.tgz");
            
            URL url = new URL(downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // The timeouts are 30 s to connect and 60 s of silence on any single read, not a limit
            // on the whole download.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                plugin.getLogger().warning("Failed to download ngrok: HTTP " + responseCode);
                return false;
            }
            
            // Download tar.gz file
            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            
            plugin.getLogger().info("Downloaded tar.gz file, extracting...");
            
            // Extract using tar command
            ProcessBuilder extractBuilder = new ProcessBuilder(
                "tar", "-xzf", tempFile.getAbsolutePath(), "-C", plugin.getDataFolder().getAbsolutePath()
            );
            Process extractProcess = extractBuilder.start();
            int extractExitCode = extractProcess.waitFor();
            
            if (extractExitCode == 0) {
                plugin.getLogger().info("Successfully extracted ngrok!");
                // Make executable
                targetFile.setExecutable(true);
                // Clean up
                tempFile.delete();
                return true;
            } else {
                plugin.getLogger().warning("Failed to extract ngrok, exit code: " + extractExitCode);
                return false;
            }
            
        } catch (Exception e) {
            // Network, file and process failures all end here as false.
            plugin.getLogger().log(Level.SEVERE, "Failed to download and extract ngrok", e);
            return false;
        }
    }

    /**
     * The executable to run, once ensureNgrokAvailable has found it: "ngrok" when it is on the
     * PATH, else the absolute path of the data folder's copy.
     */
    public String getNgrokCommand() {
        return ngrokCommand;
    }
}
