/* Stand-in for the Bukkit API, not the real one: only the members that PluginController and the stand-in server call. */
package org.bukkit.command;

public class Command {

	private final String usage;

	public Command(String usage) {
		// Takes the usage text; Bukkit's Command(String) takes the command's name.
		this.usage = usage;
	}

	public String getUsage() {
		return usage;
	}
}
