/*
 * Stand-in for a Bukkit server, not a real one: it loads plugins/*.jar, runs console lines as
 * commands and has no world, players or network.
 */
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.UnknownDependencyException;

public class StandInServer implements Server, PluginManager {

	private final List<Plugin> plugins = new ArrayList<>();

	private final CommandSender console = new CommandSender() {
		@Override
		public void sendMessage(String message) {
			System.out.println(message);
		}

		@Override
		public boolean hasPermission(String name) {
			return true;
		}

		@Override
		public String getName() {
			return "CONSOLE";
		}
	};

	public StandInServer() {
		Bukkit.setServer(this);
		loadPlugins();
	}

	/** Runs each line of standard input as a console command, then disables every plugin. */
	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			server.dispatchCommand(server.console, line);
		}
		server.disablePlugins();
	}

	private void disablePlugins() {
		for (Plugin plugin : getPlugins()) {
			disablePlugin(plugin);
		}
	}

	private void loadPlugins() {
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars != null) {
			Arrays.sort(jars);
			for (File jar : jars) {
				try {
					loadPlugin(jar);
				} catch (Exception e) {
					System.out.println("Could not load " + jar + ": " + e);
				}
			}
		}
		for (Plugin plugin : getPlugins()) {
			enablePlugin(plugin);
		}
	}

	/** The first word is the label, the rest are the args. */
	public void dispatchCommand(CommandSender sender, String line) {
		String[] words = line.trim().split("\\s+");
		String label = words[0];
		for (Plugin plugin : getPlugins()) {
			if (!plugin.isEnabled()) {
				continue;
			}
			for (Map.Entry<?, ?> entry : plugin.getDescription().getCommands().entrySet()) {
				Map<?, ?> command = (Map<?, ?>) entry.getValue();
				List<?> aliases = (List<?>) Objects.requireNonNullElse(command.get("aliases"), List.of());
				if (entry.getKey().toString().equalsIgnoreCase(label)
						|| aliases.stream().anyMatch(alias -> alias.toString().equalsIgnoreCase(label))) {
					// The command's permission key in plugin.yml is never checked here, unlike
					// Bukkit, which tests it before calling onCommand.
					Command cmd = new Command(String.valueOf(command.get("usage")));
					if (!plugin.onCommand(sender, cmd, label, Arrays.copyOfRange(words, 1, words.length))) {
						// The usage is sent as one raw line, and as the text null when plugin.yml
						// gives none; Bukkit replaces <command> with the label and sends each line
						// of the usage.
						sender.sendMessage(cmd.getUsage());
					}
					return;
				}
			}
		}
		sender.sendMessage("Unknown command");
	}

	@Override
	public CommandSender getConsoleSender() {
		return console;
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public void broadcastMessage(String message) {
		console.sendMessage(message);
	}

	@Override
	public void reload() {
		disablePlugins();
		plugins.clear();
		loadPlugins();
	}

	@Override
	public Plugin getPlugin(String name) {
		for (Plugin plugin : plugins) {
			if (plugin.getName().equals(name)) {
				return plugin;
			}
		}
		return null;
	}

	@Override
	public Plugin[] getPlugins() {
		return plugins.toArray(new Plugin[0]);
	}

	@Override
	public void enablePlugin(Plugin plugin) {
		if (!plugin.isEnabled()) {
			((JavaPlugin) plugin).enabled = true;
			// An exception from onEnable reaches the caller here, while Bukkit catches and logs
			// it.
			plugin.onEnable();
		}
	}

	@Override
	public void disablePlugin(Plugin plugin) {
		if (plugin.isEnabled()) {
			((JavaPlugin) plugin).enabled = false;
			plugin.onDisable();
		}
	}

	@Override
	public Plugin loadPlugin(File file) throws InvalidPluginException,
			InvalidDescriptionException {
		try (JarFile jar = new JarFile(file)) {
			JarEntry entry = jar.getJarEntry("plugin.yml");
			if (entry == null) {
				// Ends as InvalidPluginException here; Bukkit reports a jar without plugin.yml as
				// InvalidDescriptionException.
				throw new IOException("no plugin.yml in " + file);
			}
			PluginDescriptionFile description = new PluginDescriptionFile(jar.getInputStream(entry));
			for (Object depend : description.getDepend()) {
				if (getPlugin(String.valueOf(depend)) == null) {
					throw new UnknownDependencyException(String.valueOf(depend));
				}
			}
			ClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() },
					getClass().getClassLoader());
			JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain())
					.getDeclaredConstructor().newInstance();
			plugin.description = description;
			plugins.add(plugin);
			return plugin;
		} catch (IOException | ReflectiveOperationException | ClassCastException e) {
			throw new InvalidPluginException(e);
		}
	}
}
