/* Stand-in for the Bukkit API, not the real one: only the members that PluginController and the stand-in server call. */
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;

public interface Server {

	CommandSender getConsoleSender();

	PluginManager getPluginManager();

	void broadcastMessage(String message);

	void reload();
}
