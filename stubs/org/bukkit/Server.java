// Stand-in for a Minecraft server: loads the plug-in named by plugin.yml, fires join events, runs its tasks
// 20 ticks to a second, and reads console lines: join <player>, perm <player> <node>, wait <seconds>,
// <command> [args...], as <player> <command> [args...], stop.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server implements CommandSender {
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private final Set<String> commands;
    private final JavaPlugin plugin;
    private int lastTaskId;
    private long tick;

    private static class Task {
        Runnable run;
        long next, period;
    }

    @SuppressWarnings("unchecked")
    public Server(File folder) throws Exception {
        Bukkit.server = this;
        Map<String, Object> yml = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        commands = ((Map<String, Object>) yml.get("commands")).keySet();
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).newInstance();
        plugin.init(this, yml.get("name") + " v" + yml.get("version"), new File(folder, "plugins/" + yml.get("name")));
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.line(line);
            } catch (Exception ex) {
                System.out.println("Error: " + ex);
            }
        }
        server.stop();
    }

    public void line(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("join")) {
            join(words[1]);
        } else if (words[0].equals("perm")) {
            players.get(words[1]).permissions.add(words[2]);
        } else if (words[0].equals("wait")) {
            for (long i = Long.parseLong(words[1]) * 20; i > 0; i--) {
                tick();
            }
        } else if (words[0].equals("as")) {
            command(players.get(words[1]), Arrays.copyOfRange(words, 2, words.length));
        } else if (!words[0].isEmpty()) {
            command(this, words);
        }
    }

    private void command(CommandSender sender, String[] words) {
        if (commands.contains(words[0])) {
            plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            sender.sendMessage("Unknown command");
        }
    }

    public Player join(String name) throws Exception {
        Player player = players.get(name);
        if (player == null) {
            players.put(name, player = new Player(name));
        }
        PlayerJoinEvent event = new PlayerJoinEvent(player);
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
        player.playedBefore = true;
        return player;
    }

    private void tick() {
        tick++;
        for (Map.Entry<Integer, Task> entry : new ArrayList<>(tasks.entrySet())) {
            Task task = entry.getValue();
            if (tasks.containsKey(entry.getKey()) && task.next <= tick) {
                task.run.run();
                task.next += task.period;
            }
        }
    }

    public void stop() {
        plugin.onDisable();
    }

    /**
     * Returns nothing and sends to the console and every player that ever joined, unlike Bukkit,
     * whose broadcastMessage returns the recipient count and reaches only online holders of
     * bukkit.broadcast.user.
     */
    public void broadcastMessage(String message) {
        sendMessage(message);
        for (Player player : players.values()) {
            player.sendMessage(message);
        }
    }

    /**
     * Returns the server itself, unlike Bukkit, which returns a separate PluginManager;
     * getScheduler likewise returns the server instead of a BukkitScheduler.
     */
    public Server getPluginManager() {
        return this;
    }

    /**
     * The plugin argument is ignored here, while Bukkit ties each listener to the plugin that
     * registers it.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    public Server getScheduler() {
        return this;
    }

    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable run, long delay, long period) {
        Task task = new Task();
        task.run = run;
        task.next = tick + delay;
        task.period = period;
        tasks.put(++lastTaskId, task);
        return lastTaskId;
    }

    public void cancelTask(int id) {
        tasks.remove(id);
    }

    @Override
    public void sendMessage(String message) {
        System.out.println(message.replaceAll("\u00a7.", ""));
    }

    @Override
    public boolean hasPermission(String node) {
        return true;
    }
}
