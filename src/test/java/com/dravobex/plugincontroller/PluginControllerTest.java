/*
 * Each test empties plugins/, writes jars for PluginController, from the test resource plugin.yml,
 * and for a sample plugin Alpha, then builds a StandInServer that loads and enables them. run
 * dispatches one line from a fresh Sender holding only the given permissions and returns what that
 * sender was sent. Standard output goes to a buffer until restore, so console lines can be
 * compared. The jars hold no classes, so each main class comes through the server's parent class
 * loader from the test classpath.
 */
package com.dravobex.plugincontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs PluginController from its plugin.yml in the stand-in server, with plugins/ under target/.
 */
class PluginControllerTest {

	/** A sample plugin that tells the console when it is turned on and off. */
	public static class Sample extends JavaPlugin {
		@Override
		public void onEnable() {
			// Printed through the console sender to System.out, so the reload test reads Alpha's
			// off and on lines from the buffer.
			Bukkit.getConsoleSender().sendMessage(getName() + " on");
		}

		@Override
		public void onDisable() {
			Bukkit.getConsoleSender().sendMessage(getName() + " off");
		}
	}

	/** Records what it is sent and holds only the permissions it is given. */
	static class Sender implements CommandSender {
		final List<String> messages = new ArrayList<>();
		final Set<String> permissions;

		Sender(String... permissions) {
			// Set.of throws on a repeated name, so each permission is given once; no arguments
			// give a sender holding none.
			this.permissions = Set.of(permissions);
		}

		@Override
		public void sendMessage(String message) {
			messages.add(message);
		}

		@Override
		public boolean hasPermission(String name) {
			return permissions.contains(name);
		}

		@Override
		public String getName() {
			return "Tester";
		}
	}

	final PrintStream stdout = System.out;
	final ByteArrayOutputStream console = new ByteArrayOutputStream();
	StandInServer server;

	/**
	 * Writes plugins/<name>.jar holding only plugin.yml, relative to the working directory; a jar
	 * of the same name is overwritten.
	 */
	static void jar(String name, String yml) throws IOException {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream("plugins/" + name + ".jar"))) {
			out.putNextEntry(new ZipEntry("plugin.yml"));
			out.write(yml.getBytes());
		}
	}

	static void sample(String name, String more) throws IOException {
		// For sample("Beta", "") the yml is name: Beta, version: 1.0 and main:
		// com.dravobex.plugincontroller.PluginControllerTest$Sample, each on its own line; more
		// adds keys such as depend.
		jar(name, "name: " + name + "\nversion: 1.0\nmain: " + Sample.class.getName() + "\n" + more);
	}

	@BeforeEach
	void startServer() throws IOException {
		File plugins = new File("plugins");
		plugins.mkdir();
		// Clears jars left by an earlier test, such as Beta or Needy, so this test's server loads
		// only the two written below.
		for (File old : plugins.listFiles()) {
			old.delete();
		}
		jar("PluginController", new String(getClass().getResourceAsStream("/plugin.yml").readAllBytes()));
		sample("Alpha", "");
		// Swapped before the server is built so even its enable messages land in the buffer.
		System.setOut(new PrintStream(console, true));
		server = new StandInServer();
	}

	@AfterEach
	void restore() {
		System.setOut(stdout);
	}

	List<String> run(String line, String... permissions) {
		Sender sender = new Sender(permissions);
		server.dispatchCommand(sender, line);
		return sender.messages;
	}

	Plugin plugin(String name) {
		return Bukkit.getPluginManager().getPlugin(name);
	}

	@Test
	void enableAndDisable() throws IOException {
		// Clearing first means the enabled line can only come from the second server that main
		// builds below.
		console.reset();
		// Empty input ends main's read loop at once, so it goes straight to disabling every
		// plugin.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		StandInServer.main(new String[0]);
		assertTrue(console.toString().contains("\u00a7aPluginController successfully enabled."));
		assertTrue(console.toString().contains("\u00a7cPluginController successfully disabled."));
	}

	@Test
	void help() {
		List<String> pc = run("pc", "plugincontroller.help");
		assertEquals("\u00a7a=============== PluginController Help ===============", pc.get(0));
		assertEquals("\u00a7aAnother alias for /pc is /plugincontroller -  All commands will work the same", pc.get(7));
		assertEquals(pc, run("pc help", "plugincontroller.help"));
		// The alias line names the label that was typed, so /plugincontroller gets the mirrored
		// text.
		assertEquals("\u00a7aAnother alias for /plugincontroller is /pc -  All commands will work the same",
				run("plugincontroller", "plugincontroller.help").get(7));
		assertEquals(List.of("\u00a7cInsufficient permissions!"), run("pc"));
		assertEquals(List.of("\u00a7cInsufficient permissions!"), run("pc help"));
	}

	@Test
	void start() {
		// Disabled directly through the manager so start has a plugin to turn back on.
		Bukkit.getPluginManager().disablePlugin(plugin("Alpha"));
		assertEquals(List.of("\u00a7aStarting Alpha (v1.0)", "\u00a7aAlpha (v1.0) has been started!"),
				run("pc start Alpha", "plugincontroller.start"));
		assertTrue(plugin("Alpha").isEnabled());
		for (String line : new String[] { "pc start", "pc start all" }) {
			Bukkit.getPluginManager().disablePlugin(plugin("Alpha"));
			assertEquals(List.of("\u00a7aEnabling previously disabled plugin \"Alpha\"",
					"\u00a7aAlpha has been successfully enabled!"), run(line, "plugincontroller.start"));
			assertTrue(plugin("Alpha").isEnabled());
		}
		// Names are matched case-sensitively, so alpha is not found.
		assertTrue(run("pc start alpha", "plugincontroller.start").get(0)
				.startsWith("\u00a7cThat plugin does not exist!"));
		assertEquals(List.of("Incorrect Syntax: /pc <start|stop> [pluginname]"),
				run("pc start Alpha now", "plugincontroller.start"));
	}

	@Test
	void stop() {
		assertEquals(List.of("\u00a7aStopping Alpha (v1.0)", "\u00a7aAlpha (v1.0) has been stopped!"),
				run("pc stop Alpha", "plugincontroller.stop"));
		assertFalse(plugin("Alpha").isEnabled());
		run("pc start Alpha", "plugincontroller.start");
		// Alpha is the only other enabled plugin, so stop all sends one line and leaves
		// PluginController running.
		assertEquals(List.of("\u00a7cAlpha has been disabled!"), run("pc stop all", "plugincontroller.stop"));
		assertTrue(plugin("PluginController").isEnabled());
	}

	@Test
	void reload() throws IOException {
		// Reset so the buffer holds just the reload's output, Alpha's off line before its on line.
		console.reset();
		assertEquals(List.of("\u00a7aReloading Alpha (v1.0)", "\u00a7aAlpha (v1.0) has been reloaded!"),
				run("pc reload Alpha", "plugincontroller.reload"));
		assertEquals("Alpha off\nAlpha on\n", console.toString());
		// Beta.jar appears after startup, so the full reload below must rescan plugins/ to enable
		// it.
		sample("Beta", "");
		assertEquals(List.of("\u00a7aAll plugins reloading...", "\u00a7aAll plugins reloaded."),
				run("pc reload", "plugincontroller.reload"));
		assertTrue(plugin("Beta").isEnabled());
	}

	@Test
	void load() throws IOException {
		sample("Beta", "");
		assertEquals(List.of("\u00a7aLoading Beta.jar Please wait...",
				"\u00a7aBeta.jar has been successfully loaded! You may now enable it by using /pc start"),
				run("pc load Beta", "plugincontroller.load"));
		assertFalse(plugin("Beta").isEnabled());
		run("pc start Beta", "plugincontroller.start");
		assertTrue(plugin("Beta").isEnabled());

		// Nope.jar is never written; index 1 skips the Loading line that comes first.
		assertTrue(run("pc load Nope", "plugincontroller.load").get(1).startsWith("\u00a7cThe file Nope.jar is not a plugin"));
		jar("NoMain", "name: NoMain\nversion: 1\n");
		assertTrue(run("pc load NoMain", "plugincontroller.load").get(1).startsWith("\u00a7cThere is something wrong"));
		assertNull(plugin("NoMain"));

		sample("Needy", "depend: [Ghost]\n");
		assertEquals("\u00a7cYou're missing a dependency for Needy. Required plugin(s): \"Ghost\" ",
				run("pc load Needy", "plugincontroller.load").get(1));
		// A depend that loadJar cannot read names no dependency, not the previous jar's.
		sample("Broken", "depend: [~]\n");
		assertEquals("\u00a7cYou're missing a dependency for Broken. Required plugin(s): ",
				run("pc load Broken", "plugincontroller.load").get(2));
	}

	@Test
	void list() {
		Bukkit.getPluginManager().disablePlugin(plugin("Alpha"));
		// Disabled Alpha shows the red code c, enabled PluginController the green code a.
		assertEquals(List.of("\u00a7aPlugins\u00a7f (2): \u00a7cAlpha (v1.0)\u00a7f, \u00a7aPluginController (v1.0)"),
				run("pc list", "plugincontroller.list"));
	}

	@Test
	void derp() {
		console.reset();
		run("pc derp");
		assertEquals("\u00a7oTester is a derp :3\n", console.toString());
	}

	@Test
	void unknownAndForbidden() {
		assertEquals(List.of("\u00a7cUnknown command - Reference help"), run("pc what", "plugincontroller.help"));
		// Beta.jar is never written here, so the lone refusal shows permission is checked before
		// any file lookup.
		for (String sub : new String[] { "start", "stop", "reload", "load Beta", "list" }) {
			assertEquals(List.of("\u00a7cInsufficient permissions!"), run("pc " + sub));
		}
	}
}
