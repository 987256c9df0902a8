/* Stand-in for the Bukkit API, not the real one: only the members that PluginController and the stand-in server call. */
package org.bukkit;

public enum ChatColor {
	GREEN('a'), RED('c'), WHITE('f'), ITALIC('o');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
