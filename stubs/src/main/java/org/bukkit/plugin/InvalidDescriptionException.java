/* Stand-in for the Bukkit API, not the real one: only the members that PluginController and the stand-in server call. */
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {

	public InvalidDescriptionException(Throwable cause, String message) {
		super(message, cause);
	}
}
