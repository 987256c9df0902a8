/* Stand-in for the Bukkit API, not the real one: only the members that PluginController and the stand-in server call. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * A plugin's plugin.yml: a map that names at least the plugin, its version and its main class.
 */
public class PluginDescriptionFile {

	private final Map<?, ?> map;

	public PluginDescriptionFile(InputStream stream)
			throws InvalidDescriptionException {
		Object yaml = new Yaml(new SafeConstructor()).load(stream);
		if (!(yaml instanceof Map)) {
			throw new InvalidDescriptionException(null, "plugin.yml is not a map");
		}
		map = (Map<?, ?>) yaml;
		for (String key : new String[] { "name", "version", "main" }) {
			if (map.get(key) == null) {
				throw new InvalidDescriptionException(null, key + " is not defined");
			}
		}
	}

	public String getName() {
		return map.get("name").toString();
	}

	public String getVersion() {
		return map.get("version").toString();
	}

	public String getMain() {
		return map.get("main").toString();
	}

	public List<?> getDepend() {
		// A depend that isn't a list throws ClassCastException here, and null items stay; Bukkit
		// rejects both on reading.
		return (List<?>) Objects.requireNonNullElse(map.get("depend"), List.of());
	}

	public Map<?, ?> getCommands() {
		return (Map<?, ?>) Objects.requireNonNullElse(map.get("commands"), Map.of());
	}
}
