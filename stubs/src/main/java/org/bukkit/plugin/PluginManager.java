/* Stand-in for the Bukkit API, not the real one: only the members that PluginController and the stand-in server call. */
package org.bukkit.plugin;

import java.io.File;

public interface PluginManager {

	Plugin getPlugin(String name);

	Plugin[] getPlugins();

	void enablePlugin(Plugin plugin);

	void disablePlugin(Plugin plugin);

	Plugin loadPlugin(File file) throws InvalidPluginException,
			InvalidDescriptionException, UnknownDependencyException;
}
