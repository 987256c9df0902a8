/* Stand-in for the Bukkit API, not the real one: only the members that PluginController and the stand-in server call. */
package org.bukkit.plugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public interface Plugin {

	String getName();

	PluginDescriptionFile getDescription();

	boolean isEnabled();

	void onEnable();

	void onDisable();

	boolean onCommand(CommandSender sender, Command cmd, String commandLabel,
			String[] args);
}
