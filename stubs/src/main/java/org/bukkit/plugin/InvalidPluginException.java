/* Stand-in for the Bukkit API, not the real one: only the members that PluginController and the stand-in server call. */
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {

	public InvalidPluginException(Throwable cause) {
		super(cause);
	}
}
