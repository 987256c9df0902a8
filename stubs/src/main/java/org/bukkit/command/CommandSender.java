/* Stand-in for the Bukkit API, not the real one: only the members that PluginController and the stand-in server call. */
package org.bukkit.command;

public interface CommandSender {

	void sendMessage(String message);

	boolean hasPermission(String name);

	String getName();
}
