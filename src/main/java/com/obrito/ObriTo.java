/*
 * Bukkit plugin entry point that routes the /ngrok command to a tunnel manager and a configuration
 * manager, both created in onEnable. onEnable builds both managers, writes a template settings
 * file into the plugin data folder when none exists, and then asks the configuration manager to
 * load it. Every use of /ngrok needs the ngrok.use permission, and the config subcommand also
 * needs ngrok.admin. Start is refused until the configuration manager reports it is configured.
 * onDisable asks the tunnel manager to stop its tunnel.
 */
package com.obrito;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class ObriTo extends JavaPlugin {

    /**
     * Set once in onEnable and shared through getNgrokManager; it stays null until then.
     */
    private NgrokManager ngrokManager;
    private ConfigManager configManager;
    /**
     * Points at ngrok-communication.txt in the data folder, and is used both for creating the
     * template and for the path shown by config info.
     */
    private File communicationFile;

    @Override
    public void onEnable() {
        // Initialize managers
        this.configManager = new ConfigManager(this);
        this.ngrokManager = new NgrokManager(this);
        
        // Create communication file if it doesn't exist
        this.communicationFile = new File(getDataFolder(), "ngrok-communication.txt");
        // Runs before loadConfig, so the template is already on disk by the time configuration is
        // loaded.
        createCommunicationFile();
        
        // Load configuration
        configManager.loadConfig();
        
        getLogger().info("ObriTo has been enabled!");
        getLogger().info("Please configure your auth token and region in the ngrok-communication.txt file");
    }

    @Override
    public void onDisable() {
        // Stop ngrok tunnel if running
        if (ngrokManager != null) {
            // ngrokManager is null if onEnable never reached its assignment, so the null check
            // keeps shutdown from throwing.
            ngrokManager.stopTunnel();
        }
        
        getLogger().info("ObriTo has been disabled!");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only other command names get false, which lets Bukkit print its usage text for them;
        // every /ngrok path returns true, so no usage text is added to these replies.
        if (command.getName().equalsIgnoreCase("ngrok")) {
            // The permission check comes before any argument is read, so a sender without
            // permission gets the same refusal whatever they typed, including a bare /ngrok.
            if (!sender.hasPermission("ngrok.use")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                return true;
            }

            if (args.length == 0) {
                sendHelpMessage(sender);
                return true;
            }

            // Lower-casing makes subcommands case-insensitive, so /ngrok START reaches the start
            // case; arguments after the first are read only by config.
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
                case "config":
                    handleConfigCommand(sender, args);
                    break;
                case "help":
                    sendHelpMessage(sender);
                    break;
                default:
                    sender.sendMessage(ChatColor.RED + "Unknown command! Use /ngrok help for available commands.");
                    break;
            }
            
            return true;
        }
        
        return false;
    }

    private void handleStartCommand(CommandSender sender) {
        // Configuration is checked before the active-tunnel check, so an unconfigured server
        // always gets the setup instructions rather than a status notice.
        if (!configManager.isConfigured()) {
            sender.sendMessage(ChatColor.YELLOW + "Ngrok is not configured yet!");
            sender.sendMessage(ChatColor.YELLOW + "Please edit the ngrok-communication.txt file with your auth token and region.");
            sender.sendMessage(ChatColor.YELLOW + "Then use /ngrok config reload to reload the configuration.");
            return;
        }

        if (ngrokManager.isTunnelActive()) {
            sender.sendMessage(ChatColor.YELLOW + "A tunnel is already active!");
            return;
        }

        sender.sendMessage(ChatColor.GREEN + "Starting ngrok tunnel...");
        // startTunnel runs on the thread that handled the command, and its boolean alone decides
        // which reply the sender sees.
        boolean success = ngrokManager.startTunnel();
        
        if (success) {
            sender.sendMessage(ChatColor.GREEN + "Ngrok tunnel started successfully!");
            sender.sendMessage(ChatColor.AQUA + "The public URL is broadcast once ngrok reports it; /ngrok status shows it too.");
        } else {
            sender.sendMessage(ChatColor.RED + "Failed to start ngrok tunnel. Check console for details.");
        }
    }

    private void handleStopCommand(CommandSender sender) {
        // The manager is only told to stop when it reports an active tunnel; otherwise the sender
        // just gets a notice.
        if (!ngrokManager.isTunnelActive()) {
            sender.sendMessage(ChatColor.YELLOW + "No tunnel is currently active!");
            return;
        }

        sender.sendMessage(ChatColor.YELLOW + "Stopping ngrok tunnel...");
        ngrokManager.stopTunnel();
        sender.sendMessage(ChatColor.GREEN + "Ngrok tunnel stopped!");
    }

    private void handleStatusCommand(CommandSender sender) {
        // URL and region are shown only while a tunnel is active; the configuration line below is
        // printed in both cases.
        if (ngrokManager.isTunnelActive()) {
            sender.sendMessage(ChatColor.GREEN + "Ngrok tunnel is ACTIVE");
            sender.sendMessage(ChatColor.AQUA + "Public URL: " + ngrokManager.getPublicUrl());
            sender.sendMessage(ChatColor.AQUA + "Region: " + configManager.getRegion());
        } else {
            sender.sendMessage(ChatColor.RED + "Ngrok tunnel is INACTIVE");
        }
        
        sender.sendMessage(ChatColor.GRAY + "Configuration status: " + 
            (configManager.isConfigured() ? ChatColor.GREEN + "CONFIGURED" : ChatColor.RED + "NOT CONFIGURED"));
    }

    private void handleConfigCommand(CommandSender sender, String[] args) {
        // This adds ngrok.admin on top of the ngrok.use that onCommand has already checked.
        if (!sender.hasPermission("ngrok.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to configure ngrok!");
            return;
        }

        // args[0] is always config here, so fewer than two arguments means no action was given.
        if (args.length < 2) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /ngrok config <reload|info>");
            return;
        }

        String configAction = args[1].toLowerCase();
        
        switch (configAction) {
            case "reload":
                // Reload only calls loadConfig, and the success reply is sent whatever that call
                // found.
                configManager.loadConfig();
                sender.sendMessage(ChatColor.GREEN + "Configuration reloaded!");
                break;
            case "info":
                sender.sendMessage(ChatColor.AQUA + "Configuration file: " + communicationFile.getAbsolutePath());
                sender.sendMessage(ChatColor.AQUA + "Configured: " + (configManager.isConfigured() ? "Yes" : "No"));
                // Region is shown only when configured, the same condition that start uses as its
                // gate.
                if (configManager.isConfigured()) {
                    sender.sendMessage(ChatColor.AQUA + "Region: " + configManager.getRegion());
                }
                break;
            default:
                sender.sendMessage(ChatColor.RED + "Unknown config action! Use 'reload' or 'info'");
                break;
        }
    }

    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== Ngrok Plugin Commands ===");
        sender.sendMessage(ChatColor.YELLOW + "/ngrok start" + ChatColor.WHITE + " - Start ngrok tunnel");
        sender.sendMessage(ChatColor.YELLOW + "/ngrok stop" + ChatColor.WHITE + " - Stop ngrok tunnel");
        sender.sendMessage(ChatColor.YELLOW + "/ngrok status" + ChatColor.WHITE + " - Check tunnel status");
        sender.sendMessage(ChatColor.YELLOW + "/ngrok config reload" + ChatColor.WHITE + " - Reload configuration");
        sender.sendMessage(ChatColor.YELLOW + "/ngrok config info" + ChatColor.WHITE + " - Show config info");
        sender.sendMessage(ChatColor.YELLOW + "/ngrok help" + ChatColor.WHITE + " - Show this help");
    }

    /**
     * The folder is made first because FileWriter cannot create missing parent folders.
     */
    private void createCommunicationFile() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
        
        // An existing file is never rewritten, so a user's edits survive restarts; an IOException
        // is logged and enabling carries on without the file.
        if (!communicationFile.exists()) {
            try (PrintWriter writer = new PrintWriter(new FileWriter(communicationFile))) {
                writer.println("# Ngrok Plugin Configuration File");
                writer.println("# This plugin automatically downloads ngrok if needed!");
                writer.println("# Edit this file to configure your ngrok settings");
                writer.println();
                writer.println("# Your ngrok auth token (get it from https://dashboard.ngrok.com/get-started/your-authtoken)");
                // The placeholder token has to be replaced by hand before the configuration can
                // count as set.
                writer.println("auth_token=YOUR_AUTH_TOKEN_HERE");
                writer.println();
                writer.println("# Region selection (us, eu, ap, au, sa, jp, in)");
                writer.println("region=us");
                writer.println();
                writer.println("# Additional options");
                writer.println("# subdomain=your-custom-subdomain");
                writer.println("protocol=tcp");
                writer.println("port=25565"); // Default Minecraft server port
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Could not create communication file", e);
            }
        }
    }

    /**
     * These accessors return state set in onEnable, and each returns null before onEnable has run.
     */
    public NgrokManager getNgrokManager() {
        return ngrokManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public File getCommunicationFile() {
        return communicationFile;
    }
}
