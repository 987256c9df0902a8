/* Stand-in for the Bukkit API, not the real one: only the members that PluginController and the stand-in server call. */
package org.bukkit.plugin;

public class UnknownDependencyException extends RuntimeException {

	public UnknownDependencyException(String message) {
		super(message);
	}
}
