/*
 * Handles the /pc and /plugincontroller commands, which start, stop, reload, load and list server
 * plugins through the Bukkit plugin manager. onCommand sends any call with arguments to
 * useCommand. useCommand checks the permission node and argument count for the subcommand and then
 * calls one handler per action. A call without arguments shows help instead. Handlers look plugins
 * up by name and report each step to the sender, and a failed lookup is caught as a
 * NullPointerException and turned into a chat message. loadJar fills the shared depend field to
 * report missing dependencies read from the jar's plugin.yml.
 */
package com.dravobex.plugincontroller;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.UnknownDependencyException;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * PluginController plugin for Bukkit
 */
public class PluginController extends JavaPlugin {

	/**
	 * Filled only by loadJar when a plugin.yml has a depend key. It is cleared before each read,
	 * so it holds only the dependencies of the jar being loaded.
	 */
	List<String> depend = null;

	@Override
	public void onEnable() {
		Bukkit.getConsoleSender().sendMessage(
				ChatColor.GREEN + "PluginController successfully enabled.");
	}

	@Override
	public void onDisable() {
		Bukkit.getConsoleSender().sendMessage(
				ChatColor.RED + "PluginController successfully disabled.");
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd,
			String commandLabel, String[] args) {

		// The typed label decides the branch, not cmd, and both branches are identical, so the two
		// aliases behave the same. A bare label needs plugincontroller.help, while calls with
		// arguments are checked per subcommand inside useCommand.
		if (commandLabel.equalsIgnoreCase("pc")) {
			if (args.length > 0) { // Proper syntax
				useCommand(sender, cmd, commandLabel, args);
				return true;
			}
			// Check perms
			else if (sender.hasPermission("plugincontroller.help")) {
				showHelp(sender, commandLabel);
				return true;
			} else {
				sender.sendMessage(ChatColor.RED + "Insufficient permissions!");
				return true;
			}
		} else if (commandLabel.equalsIgnoreCase("plugincontroller")) {
			if (args.length > 0) { // Proper syntax
				useCommand(sender, cmd, commandLabel, args);
				return true;
			}
			// Check perms
			else if (sender.hasPermission("plugincontroller.help")) {
				showHelp(sender, commandLabel);
				return true;
			} else {
				sender.sendMessage(ChatColor.RED + "Insufficient permissions!");
				return true;
			}
		}

		// Any other label returns false, which Bukkit treats as an unhandled command and answers
		// with the usage text.
		return false;
	}

	/**
	 * Subcommands are matched case-insensitively. The permission node
	 * plugincontroller.<subcommand> is checked before the argument count, so a sender without it
	 * gets the permission message even for bad syntax. For example, "/pc stop Foo Bar" has three
	 * arguments and gets the syntax message, while "/pc stop" stops everything.
	 */
	private void useCommand(CommandSender sender, Command cmd,
			String commandLabel, String[] args) {
		// args[0] always exists here because onCommand only calls this when args is non-empty.
		// With start, stop and reload, no name or the word "all" acts on every plugin (stop leaves
		// this one running), and more than one extra argument is a syntax error.
		if (args[0].equalsIgnoreCase("start")) {
			if (sender.hasPermission("plugincontroller.start")) {
				if (args.length == 2) {
					if (!args[1].equalsIgnoreCase("all")) {
						startPlugin(sender, args, commandLabel);
					} else {
						startAll(sender);
					}
				} else if (args.length == 1) {
					startAll(sender);
				} else {
					sender.sendMessage("Incorrect Syntax: /" + commandLabel
							+ " <start|stop> [pluginname]");
				}
			} else {
				sender.sendMessage(ChatColor.RED + "Insufficient permissions!");
			}
		} else if (args[0].equalsIgnoreCase("stop")) {
			if (sender.hasPermission("plugincontroller.stop")) {
				if (args.length == 2) {
					if (!args[1].equalsIgnoreCase("all")) {
						stopPlugin(sender, args, commandLabel);
					} else {
						stopAll(sender);
					}
				} else if (args.length == 1) {
					stopAll(sender);
				} else {
					sender.sendMessage(ChatColor.RED + "Incorrect Syntax: /"
							+ commandLabel + " <start|stop> [pluginname]");
				}
			} else {
				sender.sendMessage(ChatColor.RED + "Insufficient permissions!");
			}
		} else if (args[0].equalsIgnoreCase("load")) {
			if (sender.hasPermission("plugincontroller.load")) {
				// load needs exactly one name, and it is the jar's base filename, not the plugin's
				// declared name.
				if (args.length == 2) {
					loadJar(sender, args, commandLabel);
				} else {
					sender.sendMessage(ChatColor.RED
							+ "Incorrect Syntax: /"
							+ commandLabel
							+ " load <filename> (Filename is the name of the jarfile in your plugins directory. For example, the plugin Essentials would be \"Essentials\" without the \"\". Also ensure that there are no spaces in the filename.)");
				}
			} else {
				sender.sendMessage(ChatColor.RED + "Insufficient permissions!");
			}
		} else if (args[0].equalsIgnoreCase("reload")) {
			if (sender.hasPermission("plugincontroller.reload")) {
				if (args.length == 2) {
					if (!args[1].equalsIgnoreCase("all")) {
						reloadPlugin(sender, args);
					} else {
						reloadAll(sender);
					}
				} else if (args.length == 1) {
					reloadAll(sender);
				} else {
					sender.sendMessage(ChatColor.RED + "Incorrect Syntax: /"
							+ commandLabel
							+ " reload [pluginname|all] -- Specifying no args implies \"all\"");
				}
			} else {
				sender.sendMessage(ChatColor.RED + "Insufficient permissions!");
			}
		} else if (args[0].equalsIgnoreCase("list")) {
			// Any arguments after "list" are ignored.
			if (sender.hasPermission("plugincontroller.list")) {
				listPlugins(sender);
			} else {
				sender.sendMessage(ChatColor.RED + "Insufficient permissions!");
			}
		} else if (args[0].equalsIgnoreCase("help")) {
			if (sender.hasPermission("plugincontroller.help")) {
				showHelp(sender, commandLabel);
			} else {
				sender.sendMessage(ChatColor.RED + "Insufficient permissions!");
			}
		} else if (args[0].equalsIgnoreCase("derp")) {
			// The message goes to the whole server, not only to the sender.
			Bukkit.getServer().broadcastMessage(
					ChatColor.ITALIC + sender.getName()
							+ " is a derp :3");
		} else {
			// Reached for any first argument that matches none of the subcommands above.
			sender.sendMessage(ChatColor.RED + "Unknown command - Reference help");
		}
	}

	private void showHelp(CommandSender sender, String commandLabel) {
		sender.sendMessage(ChatColor.GREEN
				+ "=============== PluginController Help ===============");
		sender.sendMessage(ChatColor.GREEN
				+ "PluginController is designed for debugging, and in no circumstances should anyone other than a server technician have the permissions to run this plugin. If you can see this help screen, you are allowed too many permissions!");
		sender.sendMessage(ChatColor.WHITE + "/" + commandLabel
				+ " start [pluginname|all] " + ChatColor.GREEN
				+ "- Plugin name is optional, as leaving it blank will start all plugins.");
		sender.sendMessage(ChatColor.WHITE + "/" + commandLabel
				+ " stop [pluginname|all] " + ChatColor.GREEN
				+ "- Plugin name is optional, as leaving it blank will stop all plugins.");
		sender.sendMessage(ChatColor.WHITE + "/" + commandLabel
				+ " reload [pluginname|all] " + ChatColor.GREEN
				+ "- Plugin name is optional, as leaving it blank will reload all plugins.");
		sender.sendMessage(ChatColor.WHITE + "/" + commandLabel
				+ " load <filename> " + ChatColor.GREEN
				+ "- Used for loading freshly added plugin jarfiles, specify only the filename, not extension.");
		sender.sendMessage(ChatColor.WHITE + "/" + commandLabel + " list "
				+ ChatColor.GREEN
				+ "- Same output as /plugins but also includes version numbers.");
		// The help footer names whichever alias was not typed.
		if (commandLabel.equalsIgnoreCase("pc")) {
			sender.sendMessage(ChatColor.GREEN
					+ "Another alias for /pc is /plugincontroller -  All commands will work the same");
		} else {
			sender.sendMessage(ChatColor.GREEN
					+ "Another alias for /plugincontroller is /pc -  All commands will work the same");
		}
	}

	private void startPlugin(CommandSender sender, String[] args,
			String commandLabel) {
		try {
			// getPlugin returns null when no loaded plugin has this name. The first p.getName()
			// call then throws, so the catch sends the not-found message before anything is
			// enabled. A NullPointerException thrown inside enablePlugin would get the same
			// message.
			Plugin p = Bukkit.getPluginManager().getPlugin(args[1]);
			sender.sendMessage(ChatColor.GREEN + "Starting " + p.getName()
					+ " (v" + p.getDescription().getVersion() + ")");
			Bukkit.getPluginManager().enablePlugin(p);
			sender.sendMessage(ChatColor.GREEN + p.getName() + " (v"
					+ p.getDescription().getVersion() + ") has been started!");
		} catch (NullPointerException e) {
			sender.sendMessage(ChatColor.RED
							+ "That plugin does not exist! Please ensure you have proper capitalization. If you are trying to initialize a newly added plugin, instead use /"
							+ commandLabel + " load <filename>");
		}
	}

	/**
	 * Bukkit.reload() reloads the whole server's plugins. Only UnknownDependencyException is
	 * caught here, and it becomes a chat message.
	 */
	private void reloadAll(CommandSender sender) {
		sender.sendMessage(ChatColor.GREEN + "All plugins reloading...");
		try {
			Bukkit.reload();
		} catch (UnknownDependencyException e) {
			sender.sendMessage(ChatColor.RED
					+ "You're missing a dependency for an installed plugin. Please check plugin dependencies on bukkitdev page for all the required dependencies.");
		}
		// This line runs whether or not the exception above was caught, so the sender gets it
		// after the dependency warning as well.
		sender.sendMessage(ChatColor.GREEN + "All plugins reloaded.");
	}

	private void stopPlugin(CommandSender sender, String[] args,
			String commandLabel) {
		try {
			// A name with no loaded plugin gives a null result. It is handled as in startPlugin,
			// before disablePlugin is reached.
			Plugin p = Bukkit.getPluginManager().getPlugin(args[1]);
			sender.sendMessage(ChatColor.GREEN + "Stopping " + p.getName()
					+ " (v" + p.getDescription().getVersion() + ")");
			Bukkit.getPluginManager().disablePlugin(p);
			sender.sendMessage(ChatColor.GREEN + p.getName() + " (v"
					+ p.getDescription().getVersion() + ") has been stopped!");
		} catch (NullPointerException e) {
			sender.sendMessage(ChatColor.RED
							+ "That plugin does not exist! Please ensure you have proper capitalization. If you are trying to initialize a newly added plugin, instead use /"
							+ commandLabel + " load <filename>");
		}
	}

	private void reloadPlugin(CommandSender sender, String[] args) {
		try {
			Plugin p = Bukkit.getPluginManager().getPlugin(args[1]);
			sender.sendMessage(ChatColor.GREEN + "Reloading " + p.getName()
					+ " (v" + p.getDescription().getVersion() + ")");
			// The same Plugin object is disabled and then enabled again. Its onDisable runs before
			// its onEnable, in that order.
			Bukkit.getPluginManager().disablePlugin(p);
			Bukkit.getPluginManager().enablePlugin(p);
			sender.sendMessage(ChatColor.GREEN + p.getName() + " (v"
					+ p.getDescription().getVersion() + ") has been reloaded!");
		} catch (NullPointerException e) {
			// Unlike start and stop, this message gives no capitalization or load hint.
			sender.sendMessage(ChatColor.RED + "That plugin does not exist!");
		}
	}

	private void listPlugins(CommandSender sender) {
		StringBuilder pluginList = new StringBuilder();
		Plugin[] plugins = Bukkit.getPluginManager().getPlugins();

		for (Plugin plugin : plugins) {
			// A separator goes in before every entry except the first, because the builder is
			// still empty only at that point. Two plugins A 1.0 and B 2.0 give "A (v1.0), B
			// (v2.0)", with colour codes around each part.
			if (pluginList.length() > 0) {
				pluginList.append(ChatColor.WHITE);
				pluginList.append(", ");
			}

			// Enabled plugins in green, disabled ones in red
			pluginList.append(plugin.isEnabled() ? ChatColor.GREEN
					: ChatColor.RED);
			pluginList.append(plugin.getDescription().getName());
			pluginList.append(" (v" + plugin.getDescription().getVersion()
					+ ")");
		}

		// The count is the full array length, so disabled plugins are counted too.
		sender.sendMessage(ChatColor.GREEN + "Plugins" + ChatColor.WHITE + " ("
				+ plugins.length + "): "
				+ pluginList.toString());
	}

	private void loadJar(CommandSender sender, String[] args,
			String commandLabel) {
		// The path is relative to the server's working directory, so "Essentials" becomes
		// plugins/Essentials.jar.
		File f = new File("plugins/" + args[1] + ".jar");

		try {
			sender.sendMessage(ChatColor.GREEN + "Loading " + args[1]
					+ ".jar Please wait...");
			// loadPlugin only registers the plugin, which is why the success message tells the
			// user to start it. Either start <name> or start all will then enable it, since it
			// shows up as disabled.
			Bukkit.getPluginManager().loadPlugin(f);
			sender.sendMessage(ChatColor.GREEN + args[1]
					+ ".jar has been successfully loaded! "
					+ "You may now enable it by using /" + commandLabel
					+ " start");
		} catch (UnknownDependencyException e) {
			// The field is reset first so that a failed read below cannot report a list left over
			// from an earlier load.
			depend = null;
			try {
				// SafeConstructor builds only standard YAML types such as maps, lists and strings,
				// so the depend value is one of those.
				Yaml yaml = new Yaml(new SafeConstructor());

				JarFile jarFile = new JarFile("plugins/" + args[1] + ".jar");
				JarEntry entry = jarFile.getJarEntry("plugin.yml");
				InputStream input = jarFile.getInputStream(entry);
				Map<String, Object> map = yaml.load(input);

				if (map.get("depend") != null) {
					ImmutableList.Builder<String> dependBuilder = ImmutableList
							.builder();
					try {
						// A YAML list such as "depend: [Vault, WorldEdit]" is iterated and each
						// element is stored with toString().
						for (Object dependency : (Iterable<?>) map.get("depend")) {
							dependBuilder.add(dependency.toString());
						}
					} catch (ClassCastException ex) {
						// A single scalar such as "depend: Vault" loads as a String, which is not
						// Iterable. The cast fails, and this is reported as a description error.
						throw new InvalidDescriptionException(ex,
								"depend is of wrong type");
					} catch (NullPointerException ex) {
						// A null list element makes toString() throw, and that is also reported as
						// a description error.
						throw new InvalidDescriptionException(ex,
								"invalid dependency format");
					}
					// The field is set only after every entry has been read, so a failure partway
					// through leaves it null.
					this.depend = dependBuilder.build();
				}

				jarFile.close();
			} catch (IOException ex) {
				sender.sendMessage(ChatColor.RED
						+ "IO Exception while checking dependencies in "
						+ args[1] + ".");
			} catch (InvalidDescriptionException ex) {
				sender.sendMessage(ChatColor.RED
						+ "InvalidDescriptionException Exception while checking dependencies in "
						+ args[1] + ".");
			}

			// Each name is quoted and followed by a space, so [Vault, WorldEdit] becomes "Vault"
			// "WorldEdit" with a space after each. A null field gives an empty list.
			StringBuilder formattedlist = new StringBuilder();
			if (depend != null) {
				for (String s : depend) {
					formattedlist.append("\"").append(s).append("\" ");
				}
			}

			// Sent on every UnknownDependencyException path, even after a read error, in which
			// case the list after the colon is empty.
			sender.sendMessage(ChatColor.RED + "You're missing a "
					+ "dependency for " + args[1] + ". Required plugin(s): "
					+ formattedlist.toString());
		} catch (InvalidPluginException e) {
			// Missing files end up here as well as files that are not plugins, so the message
			// covers both cases.
			sender.sendMessage(ChatColor.RED
					+ "The file "
					+ args[1]
					+ ".jar is not a plugin or does not exist! Please ensure you aren't adding the .jar extension and try again!");
		} catch (InvalidDescriptionException e) {
			sender.sendMessage(ChatColor.RED
					+ "There is something wrong with the selected plugin's description file. Nag the author to fix!");
		}
	}

	private void stopAll(CommandSender sender) {
		// Plugins are stopped in the order the plugin manager returns them.
		for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
			// Plugins that are already stopped are skipped, so no "disabled" line is sent for
			// them. This plugin keeps running, so its commands, such as start all, still work.
			if (plugin.isEnabled() && plugin != this) { // skip stopped plugins and this one
				Bukkit.getPluginManager().disablePlugin(plugin);
				sender.sendMessage(ChatColor.RED + plugin.getName()
						+ " has been disabled!");
			}
		}
	}

	private void startAll(CommandSender sender) {
		for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
			// only enables stopped plugins, running ones are left alone
			if (!plugin.isEnabled()) {
				// Plugins registered with load but never enabled also count as disabled here, so
				// start all enables them as well.
				sender.sendMessage(ChatColor.GREEN
						+ "Enabling previously disabled plugin \""
						+ plugin.getName() + "\"");
				Bukkit.getPluginManager().enablePlugin(plugin);
				sender.sendMessage(ChatColor.GREEN + plugin.getName()
						+ " has been successfully enabled!");
			}
		}
	}

}
