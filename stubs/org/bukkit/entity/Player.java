// Stand-in for the Bukkit API: a player of the stand-in server, whose messages go to the console.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    public final Set<String> permissions = new HashSet<>();
    private final String name;
    public boolean playedBefore;
    private double health = 20;

    public Player(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public double getHealth() {
        return health;
    }

    /**
     * Takes any value, unlike Bukkit, which throws for health below zero or above the maximum.
     */
    public void setHealth(double health) {
        this.health = health;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println(("[to " + name + "] " + message).replaceAll("\u00a7.", ""));
    }

    @Override
    public boolean hasPermission(String node) {
        return permissions.contains(node);
    }
}
