/*
 * Exercises ConfigKit's static registry of properties files against a temporary home directory,
 * using app.properties and other.properties from the test classpath. The cases cover copying into
 * home/app without overwriting edits, the first loaded file serving the static getters, aliases,
 * lookups across files, removal, {key} replacement and the error paths.
 */
package cn.com.velvirio.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConfigKitTest {

	@TempDir
	File home;

	private File appDir;

	@BeforeEach
	public void setUp() {
		// Clearing before init stops files loaded by one test from leaking into the next, since
		// ConfigKit's state is static.
		ConfigKit.clear();
		ConfigKit.init("app", home.getPath());
		appDir = new File(home, "app");
	}

	@Test
	public void copiesOnceKeepsEditsAndAddsMissingKeys() throws Exception {
		assertTrue(appDir.isDirectory());
		File edited = new File(appDir, "app.properties");
		// Writing the file before the first load simulates a user edit, which the copying load
		// must keep.
		Files.write(edited.toPath(), "name=edited\n".getBytes(StandardCharsets.UTF_8));

		ConfigKit.loadConfig("app.properties");
		ConfigKit.loadConfig("other.properties", "other");

		assertEquals("name=edited", new String(Files.readAllBytes(edited.toPath()), StandardCharsets.UTF_8).trim());
		assertTrue(new File(appDir, "other.properties").isFile());
		// The first file loaded is the default.
		assertEquals("edited", ConfigKit.get("name"));
		// The edited file holds only name, yet port, size and debug resolve, so keys the user's
		// file lacks are expected to come from the classpath copy while the file on disk stays
		// unchanged.
		assertEquals(Integer.valueOf(8080), ConfigKit.getInt("port"));
		assertEquals(Long.valueOf(12345678901L), ConfigKit.getLong("size"));
		assertTrue(ConfigKit.getBoolean("debug"));
		assertEquals("d", ConfigKit.get("missing", "d"));
		assertEquals(Integer.valueOf(5), ConfigKit.getInt("missing", 5));
		assertEquals(Long.valueOf(6L), ConfigKit.getLong("missing", 6L));
		assertFalse(ConfigKit.getBoolean("missing", false));
		assertNull(ConfigKit.getInt("missing"));
		assertFalse(ConfigKit.containsKey("host"));
		assertEquals("other", ConfigKit.use("other").get("name"));

		// A copying load keeps an alias already loaded.
		ConfigKit.loadConfig("app.properties", "other");
		assertEquals("other", ConfigKit.use("other").get("name"));
	}

	@Test
	public void projectOnlyLoadReadsClasspathAndReplacesAlias() {
		ConfigKit.loadConfig("other.properties", "conf");
		// The false argument reads the classpath only, without copying into home/app, and reusing
		// the alias conf replaces the other.properties entry: host, which app.properties lacks,
		// now comes back null.
		ConfigKit.loadConfig("app.properties", "conf", false);

		assertFalse(new File(appDir, "app.properties").exists());
		assertEquals("demo", ConfigKit.use("conf").get("name"));
		assertNull(ConfigKit.use("conf").get("host"));
	}

	@Test
	public void findsAcrossFilesAndRemoves() {
		ConfigKit.loadConfig("app.properties");
		ConfigKit.loadConfig("other.properties");

		assertEquals("value", ConfigKit.find("other.key", "d"));
		assertEquals("d", ConfigKit.find("missing", "d"));
		assertEquals(Integer.valueOf(8080), ConfigKit.findInt("port", 1));
		assertEquals(Long.valueOf(12345678901L), ConfigKit.findLong("size", 1L));
		assertTrue(ConfigKit.findBoolean("debug", false));
		assertEquals(new HashSet<String>(Arrays.asList("port", "portal")), ConfigKit.getByPrefix("port").keySet());
		assertTrue(ConfigKit.getByPrefix("").isEmpty());

		// Removing the default file leaves the static getters throwing IllegalStateException; the
		// next file loaded, even under a new alias, becomes the default.
		ConfigKit.remove("app.properties");
		assertThrows(IllegalStateException.class, () -> ConfigKit.get("name"));
		ConfigKit.loadConfig("other.properties", "again");
		assertEquals("other", ConfigKit.get("name"));
	}

	@Test
	public void replacesPlaceholders() {
		ConfigKit.loadConfig("app.properties");
		ConfigKit.loadConfig("other.properties");

		// Names are gathered into a set, so duplicates collapse and empty or blank braces are
		// dropped.
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), ConfigKit.parseReplaceKey("{a}{b}{a}{}{ }"));
		// findReplace takes each placeholder's value from any loaded file, so host comes from
		// other.properties.
		assertEquals("http://localhost:8080/x", ConfigKit.findReplace("url"));
		// Within one file, a key that file lacks becomes "".
		assertEquals("http://:8080/x", ConfigKit.getReplace("url"));
		assertEquals("http://:8080/x", ConfigKit.use("app.properties").getReplace("url"));
	}

	@Test
	public void errorPaths() {
		assertThrows(IllegalStateException.class, () -> ConfigKit.get("name"));
		assertThrows(IllegalArgumentException.class, () -> ConfigKit.init(" "));
		assertThrows(IllegalArgumentException.class, () -> ConfigKit.loadConfig("app.properties", ""));
		assertThrows(RuntimeException.class, () -> ConfigKit.use("unknown"));
	}
}
