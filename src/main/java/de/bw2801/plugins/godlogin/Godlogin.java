/*
 * Runs as a Bukkit plugin that gives a player's first join a timed godmode. On enable it writes
 * default settings to config.yml and players.yml, then copies the message texts and on/off flags
 * into fields. The join handler and setGod read those fields. When a player joins for the first
 * time, setGod starts a repeating task on the main thread that restores the player's health every
 * tick until the configured seconds have passed. The /gl command shows version or help, switches
 * the feature on or off, and sets or shows the seconds, writing changes both to the fields and to
 * config.yml.
 */
package de.bw2801.plugins.godlogin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Godlogin extends JavaPlugin implements Listener {

    public HandleGod handleGod;
    public String prefix;
    public String loginMsg, godMsgB, ungodMsgB, godMsg, ungodMsg;
    /**
     * second is the godmode length in seconds. taskID is overwritten by each setGod call, so it
     * only holds the most recently scheduled task.
     */
    public int second, taskID;
    /**
     * These flags start false and onEnable only ever sets them to true. Each message flag guards
     * the use of its matching string field, which stays null while the message is disabled.
     */
    public boolean login, godB, ungodB, god, ungod, first;

    @Override
    public void onDisable() {
        System.out.println(this + " disabled!");
    }

    @Override
    public void onEnable() {
        try {
            Bukkit.broadcastMessage(this + " enableing...");
            // Verknüpfe den Listener
            getServer().getPluginManager().registerEvents(this, this);

            // Defaults must be registered and copied in before the values below are read, so
            // missing keys resolve to the built-in values instead of false, 0 or null.
            loadDefaultConfig();
            loadPlayerConfig();

            if (getConfig().getBoolean("config.messages.chat.prefix.enabled") == true) {
                // The prefix is the configured text in gold, then white with a trailing space, so
                // each message built from it starts in white.
                prefix = ChatColor.GOLD + getConfig().get("config.messages.chat.prefix.string").toString() + ChatColor.WHITE + " ";
            } else {
                prefix = "";
            }
            if (getConfig().getBoolean("config.messages.broadcast.first-login.enabled") == true) {
                loginMsg = prefix + getConfig().getString("config.messages.broadcast.first-login.string");
                login = true;
            }
            if (getConfig().getBoolean("config.messages.broadcast.god.enabled") == true) {
                godMsgB = prefix + getConfig().getString("config.messages.broadcast.god.string");
                godB = true;
            }
            if (getConfig().getBoolean("config.messages.broadcast.ungod.enabled") == true) {
                ungodMsgB = prefix + getConfig().getString("config.messages.broadcast.ungod.string");
                ungodB = true;
            }
            if (getConfig().getBoolean("config.messages.god.enabled") == true) {
                godMsg = prefix + getConfig().getString("config.messages.god.string");
                god = true;
            }
            if (getConfig().getBoolean("config.messages.ungod.enabled") == true) {
                ungodMsg = prefix + getConfig().getString("config.messages.ungod.string");
                ungod = true;
            }
            if (getConfig().getBoolean("config.first-login.enabled") == true) {
                first = true;
            }
            // The seconds are read even when the feature is disabled, so a later "/gl set enabled"
            // uses them without a reload.
            second = getConfig().getInt("config.first-login.seconds");
            Bukkit.broadcastMessage(this + " enabled!");
            System.out.println(this + " enabled!");
            return;
        } catch (Exception ex) {
            System.out.println(this + " - ERROR - " + ex.getMessage().toString());
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // hasPlayedBefore is false only on a player's very first join to this server, so rejoins
        // never trigger godmode.
        if (!player.hasPlayedBefore()) {
            if (login == true) {
                // With the default text and 900 seconds, "%player joined the game the first time."
                // becomes the gold player name, then white text; %time would become a red 900.
                Bukkit.broadcastMessage(loginMsg.replaceAll("%player", "" + ChatColor.GOLD + player.getName() + ChatColor.WHITE).replaceAll("%time", "" + ChatColor.RED + second + ChatColor.WHITE));
            }
            if (first == true) {
                setGod(player, second);
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        // Commands are routed by argument count first, then by the words themselves.
        if (args.length == 0) {
            // Each action accepts either its own permission or the catch-all gl.*.
            if (!sender.hasPermission("gl.help") && !sender.hasPermission("gl.*")) {
                sender.sendMessage(prefix + ChatColor.RED + "You don't have permissions to do this.");
            } else {
                // The plugin's own toString supplies the version text.
                sender.sendMessage(prefix + "Version: " + ChatColor.GOLD + this);
            }
        } else if (args.length == 1) {
            if (args[0].equals("help")) {
                if (!sender.hasPermission("gl.help") && !sender.hasPermission("gl.*")) {
                    sender.sendMessage(prefix + ChatColor.RED + "You don't have permissions to do this.");
                } else {
                    sender.sendMessage(prefix + "List with all commands:");
                    sender.sendMessage(ChatColor.GOLD + "/gl" + ChatColor.WHITE + " - shows actaully version");
                    sender.sendMessage(ChatColor.GOLD + "/gl ?" + ChatColor.WHITE + " - shows help");
                    sender.sendMessage(ChatColor.GOLD + "/gl help" + ChatColor.WHITE + " - shows help");
                    sender.sendMessage(ChatColor.GOLD + "/gl set time" + ChatColor.WHITE + " - setting first-login time (in seconds)");
                    sender.sendMessage(ChatColor.GOLD + "/gl set <enabled/disabled>" + ChatColor.WHITE + " - disables/enables first-login feature");
                    sender.sendMessage(ChatColor.GOLD + "/gl get time" + ChatColor.WHITE + " - getting setted first-login time");
                }
            } else if (args[0].equals("?")) {
                if (!sender.hasPermission("gl.help") && !sender.hasPermission("gl.*")) {
                    sender.sendMessage(prefix + ChatColor.RED + "You don't have permissions to do this.");
                } else {
                    sender.sendMessage(prefix + "List with all commands:");
                    sender.sendMessage(ChatColor.GOLD + "/gl" + ChatColor.WHITE + " - shows actaully version");
                    sender.sendMessage(ChatColor.GOLD + "/gl ?" + ChatColor.WHITE + " - shows help");
                    sender.sendMessage(ChatColor.GOLD + "/gl help" + ChatColor.WHITE + " - shows help");
                    sender.sendMessage(ChatColor.GOLD + "/gl set time <time>" + ChatColor.WHITE + " - setting first-login time (in seconds)");
                    sender.sendMessage(ChatColor.GOLD + "/gl set <enabled/disabled>" + ChatColor.WHITE + " - disables/enables first-login feature");
                    sender.sendMessage(ChatColor.GOLD + "/gl get time" + ChatColor.WHITE + " - getting setted first-login time");
                }
            } else {
                // Any other single word only gets a pointer to the help command.
                sender.sendMessage(prefix + ChatColor.GOLD + "/gl ?" + ChatColor.WHITE + " - shows help");
            }
        } else if (args.length == 2) {
            if (args[0].equals("set")) {
                // Enabling or disabling the feature needs the same permission as changing the
                // time.
                if (!sender.hasPermission("gl.*") && !sender.hasPermission("gl.time.change")) {
                    sender.sendMessage(prefix + ChatColor.RED + "You don't have permissions to do this.");
                } else if (args[1].equals("enabled")) {
                    // The field is updated along with the config, so the next first join uses the
                    // new setting without a restart.
                    getConfig().set("config.first-login.enabled", true);
                    first = true;
                    saveConfig();
                    sender.sendMessage(prefix + "First-Login Feature was " + ChatColor.GOLD + "enabled" + ChatColor.WHITE + ".");
                } else if (args[1].equals("disabled")) {
                    getConfig().set("config.first-login.enabled", false);
                    first = false;
                    saveConfig();
                    sender.sendMessage(prefix + "First-Login Feature was " + ChatColor.GOLD + "disabled" + ChatColor.WHITE + ".");
                } else {
                    // "/gl set time" with no number arrives here, because setting the time needs
                    // three arguments.
                    sender.sendMessage(ChatColor.GOLD + "/gl set time" + ChatColor.WHITE + " - setting first-login time (in seconds)");
                    sender.sendMessage(ChatColor.GOLD + "/gl set <enabled/disabled>" + ChatColor.WHITE + " - disables/enables first-login feature");
                }
            } else if (args[0].equals("get")) {
                if (!sender.hasPermission("gl.*") && !sender.hasPermission("gl.time.get")) {
                    sender.sendMessage(prefix + ChatColor.RED + "You don't have permissions to do this.");
                } else if (args[1].equals("time")) {
                    sender.sendMessage(prefix + "First-Login time: " + ChatColor.RED + second);
                } else {
                    sender.sendMessage(ChatColor.GOLD + "/gl get time" + ChatColor.WHITE + " - getting setted first-login time");
                }
            } else {
                // Two arguments starting with neither set nor get get the short command list.
                sender.sendMessage(ChatColor.GOLD + "/gl set time <time>" + ChatColor.WHITE + " - setting first-login time (in seconds)");
                sender.sendMessage(ChatColor.GOLD + "/gl set <enabled/disabled>" + ChatColor.WHITE + " - disables/enables first-login feature");
                sender.sendMessage(ChatColor.GOLD + "/gl get time" + ChatColor.WHITE + " - getting setted first-login time");
            }
        } else if (args.length == 3) {
            // Three arguments starting with anything other than set get no reply.
            if (args[0].equals("set")) {
                if (!sender.hasPermission("gl.*") && !sender.hasPermission("gl.time.change")) {
                    sender.sendMessage(prefix + ChatColor.RED + "You don't have permissions to do this.");
                } else if (args[1].equals("time")) {
                    try {
                        // parseInt throws for non-numeric input, which the catch below turns into
                        // a message. Negative values are accepted; for example -5 gives -100
                        // ticks, so godmode ends on the first run.
                        final int arg = Integer.parseInt(args[2]);
                        getConfig().set("config.first-login.seconds", arg);
                        saveConfig();
                        second = arg;
                        sender.sendMessage(prefix + "First-Login time was set to " + ChatColor.RED + args[2] + ChatColor.WHITE + ".");
                    } catch (Exception ex) {
                        sender.sendMessage(prefix + ChatColor.RED + args[2] + " is not an integer.");
                    }
                } else {
                    sender.sendMessage(ChatColor.GOLD + "/gl set time <time>" + ChatColor.WHITE + " - setting first-login time (in seconds)");
                    sender.sendMessage(ChatColor.GOLD + "/gl set <enabled/disabled>" + ChatColor.WHITE + " - disables/enables first-login feature");
                }
            }
        } else {
            sender.sendMessage(prefix + ChatColor.GOLD + "/gl ?" + ChatColor.WHITE + " - shows help");
        }
        // Every branch returns false, so Bukkit also sends the usage text defined for the command,
        // if there is one.
        return false;
    }

    public void setGod(final Player target, final int time) {
        // The %time placeholder is filled from the field second, not from the time argument.
        if (godB == true) {
            Bukkit.broadcastMessage(godMsgB.replaceAll("%player", "" + ChatColor.GOLD + target.getName() + ChatColor.WHITE).replaceAll("%time", "" + ChatColor.RED + second + ChatColor.WHITE));
        }
        if (god == true) {
            target.sendMessage(godMsg.replaceAll("%player", "" + ChatColor.GOLD + target.getName() + ChatColor.WHITE).replaceAll("%time", "" + ChatColor.RED + second + ChatColor.WHITE));
        }
        // A one-element array lets the anonymous task read its own id, which is only known after
        // scheduling returns; a captured local must be effectively final.
        final int[] id = new int[1];
        // With delay 0 and period 1 the task runs every tick from the next tick on. For 900
        // seconds, left starts at 18000, so the task restores health 18000 times and ends on the
        // 18001st run.
        taskID = id[0] = this.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            // remaining ticks (20 per second)
            long left = time * 20;

            @Override
            public void run() {
                // Once the counter reaches zero, the end messages are sent and the task stops
                // itself.
                if (left <= 0) {
                    if (ungodB == true) {
                        Bukkit.broadcastMessage(ungodMsgB.replaceAll("%player", "" + ChatColor.GOLD + target.getName() + ChatColor.WHITE).replaceAll("%time", "" + ChatColor.RED + second + ChatColor.WHITE));
                    }
                    if (ungod == true) {
                        target.sendMessage(ungodMsg.replaceAll("%player", "" + ChatColor.GOLD + target.getName() + ChatColor.WHITE).replaceAll("%time", "" + ChatColor.RED + second + ChatColor.WHITE));
                    }
                    // Cancelling by the captured id stops only this player's task, so several new
                    // players can be in godmode at once.
                    Godlogin.this.getServer().getScheduler().cancelTask(id[0]);
                } else {
                    // Health is reset to 20 on each tick while time remains.
                    target.setHealth(20);
                    left--;
                }
            }
        }, 0L, 1L);
    }

    /**
     * addDefault only registers fallback values. copyDefaults(true) then copies any missing keys
     * into the live config, and saveConfig writes them out, so existing user values are kept.
     */
    public void loadDefaultConfig() {
        // config.yml: First-Login
        getConfig().addDefault("config.first-login.enabled", true);
        // 900 seconds is 15 minutes of godmode.
        getConfig().addDefault("config.first-login.seconds", 900);

        // config.yml: Messages
        getConfig().addDefault("config.messages.chat.prefix.string", "[GodLogin]");
        getConfig().addDefault("config.messages.chat.prefix.enabled", true);
        getConfig().addDefault("config.messages.broadcast.first-login.string", "%player joined the game the first time.");
        getConfig().addDefault("config.messages.broadcast.first-login.enabled", true);
        getConfig().addDefault("config.messages.broadcast.god.string", "%player is now in godmode for %time seconds.");
        getConfig().addDefault("config.messages.broadcast.god.enabled", false);
        getConfig().addDefault("config.messages.broadcast.ungod.string", "%player is no longer in godmode.");
        getConfig().addDefault("config.messages.broadcast.ungod.enabled", false);
        getConfig().addDefault("config.messages.god.string", "You are now in godmode for %time seconds.");
        getConfig().addDefault("config.messages.god.enabled", true);
        getConfig().addDefault("config.messages.ungod.string", "You are no longer in godmode.");
        getConfig().addDefault("config.messages.ungod.enabled", true);

        getConfig().options().copyDefaults(true);
        saveConfig();
    }

    public void loadPlayerConfig() {
        // This only makes sure the players key exists in players.yml.
        getPlayerConfig().addDefault("players", "");
        getPlayerConfig().options().copyDefaults(true);
        savePlayerConfig();
    }

    /**
     * Both stay null until the first getPlayerConfig call loads them lazily.
     */
    private FileConfiguration playerConfig = null;
    private File playerFile = null;

    /**
     * The file lives in the plugin's data folder. Loading a file that does not exist yet produces
     * an empty configuration, which the defaults then fill.
     */
    public void reloadPlayerConfig() {
        if (playerFile == null) {
            playerFile = new File(getDataFolder(), "players.yml");
        }
        playerConfig = YamlConfiguration.loadConfiguration(playerFile);

        // Look for defaults in the jar
        InputStream defConfigStream = this.getResource("players.yml");
        if (defConfigStream != null) {
            // A players.yml bundled in the jar, if there is one, provides fallback values without
            // overwriting the loaded file.
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
            playerConfig.setDefaults(defConfig);
        }
    }

    /**
     * The first call loads the file, and later calls return the same cached object.
     */
    public FileConfiguration getPlayerConfig() {
        if (playerConfig == null) {
            this.reloadPlayerConfig();
        }
        return playerConfig;
    }

    public void savePlayerConfig() {
        // Saving before anything was loaded does nothing. loadPlayerConfig avoids that case by
        // calling getPlayerConfig first, which sets both fields.
        if (playerConfig == null || playerFile == null) {
            return;
        } else {
            try {
                playerConfig.save(playerFile);
            } catch (IOException ex) {
                // A failed write is logged as severe instead of being thrown, so startup
                // continues.
                Logger.getLogger(JavaPlugin.class.getName()).log(Level.SEVERE, "Could not save config to " + playerFile, ex);
            }
        }
    }
}
