/* Stand-in for the Bukkit API, not the real one: only the members that PluginController and the stand-in server call. */
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {

	private static Server server;

	public static Server getServer() {
		return server;
	}

	public static void setServer(Server server) {
		// Silently replaces an earlier server, where Bukkit throws once one is set.
		Bukkit.server = server;
	}

	public static CommandSender getConsoleSender() {
		return server.getConsoleSender();
	}

	public static PluginManager getPluginManager() {
		return server.getPluginManager();
	}

	public static void reload() {
		server.reload();
	}
}
