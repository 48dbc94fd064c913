// Stand-in for the Bukkit API: the command handed to onCommand.
package org.bukkit.command;

/**
 * Empty here, unlike Bukkit's Command, which carries a name.
 */
public class Command {
}
